/*
 * Scrollable vertical panel of file components that sizes itself to the viewport width and scrolls
 * in steps tied to the icon size. It listens to the browser's boolean and integer notifications.
 * When a listed file-display property or the thumbnail size changes, it asks the browser's
 * scrollery to recover the scroll position, but only if the user had scrolled more than one view
 * height down. Preferred size is computed by the layout against a shadow container. The
 * viewport-tracking methods let the panel fill the width while scrolling vertically.
 */
package oz.zomg.fileaxy.gui.panel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.util.Comparator;

import javax.swing.JViewport;
import javax.swing.Scrollable;

import oz.zomg.fileaxy._common.event.Mutator;
import oz.zomg.fileaxy._common.gui.impl.ShadowContainer;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.NotificationHolder;
import oz.zomg.fileaxy.browser.associator.Associatable;

public class JPanel_OFD_Scrollable
		extends JPanel_Ordered_FileDrop
		implements FilesBrowser.Provider, Scrollable
{
	//
	// ----------------------------------------------------------------------------
	//
	private final Mutator.BooleanListenable<FilesBrowser, NotificationHolder.EStateMutation> fBooleanListenable = (fb,e,b) ->
	{
		switch (e)
		{
			case FILE_IS_MINIMIZED:
			case FILE_IS_NAMED:
			case FILE_IS_PARENTED:
			case FILE_IS_VOLUMED:
			case FILE_IS_SIZED:
			case FILE_IS_DATE_TIMED:
			case FILE_IS_AGED:
			case FILE_IS_CREATED:
			case FILE_IS_OWNED:
			case FILE_IS_MIMED:
			case FILE_IS_DIMENSIONED:
			{
				preserveUserScrollPosition();
			}
		}
	};
	//
	private final Mutator.IntegerListenable<FilesBrowser, NotificationHolder.EStateMutation> fIntegerListenable = (fb,e,i) ->
	{
		switch (e)
		{
			case THUMBNAIL_HxW_PIXEL:
			{
				preserveUserScrollPosition();
			}
		}
	};
	//
	private final Container fShadowContainer = new ShadowContainer(this);
	//
	// ----------------------------------------------------------------------------
	//
	public JPanel_OFD_Scrollable(FilesBrowser filesBrowser, Associatable associatable, Comparator<Component> comparator)
	{
		super(filesBrowser, associatable, comparator);
		set(filesBrowser);

		// Only listeners present once the superclass constructors finish are removed; any added
		// later stay in place.
		for (MouseListener m : getMouseListeners()) removeMouseListener(m);  // empty space click does nothing

		filesBrowser.getNotifications().getPublisher_Boolean().addListenerWeakly(fBooleanListenable);
		filesBrowser.getNotifications().getPublisher_Integer().addListenerWeakly(fIntegerListenable);
	}

	private void preserveUserScrollPosition()
	{
		final JViewport viewport = ContainerUtil.getParentContainer(JViewport.class, this);
		// Assumes the panel sits inside a viewport; with assertions off, a missing viewport fails
		// at getViewRect.
		assert viewport != null;

		final Rectangle viewRect = viewport.getViewRect();
		{
			// Example: with a view height of 600, y 700 triggers recovery, while y 400 leaves the
			// position alone.
			if (viewRect.y > viewRect.height)  // scrolled further down than one view height
			{
				provideFilesBrowser().getScrollery().recoverScrollPosition();
			}
		}
	}
	//
	// ----------------------------------------------------------------------------
	//

	@Override
	public int getWidth()
	{
		// Reports the parent's width when attached, so the vertical flow layout wraps to the
		// visible width rather than the panel's own.
		return getParent() != null
				? getParent().getWidth()
				: super.getWidth();
	}

	@Override
	public Dimension getPreferredSize()
	{
		// Delegated so preferred size and preferred viewport size always report the same value.
		return getPreferredScrollableViewportSize();
	}
	//
	// ----------------------------------------------------------------------------
	//
	@Override
	public Dimension getPreferredScrollableViewportSize()
	{
		if (getParent() != null)
			return getLayout().preferredLayoutSize(fShadowContainer);
		else
			return getSize();
	}
	//
	// ----------------------------------------------------------------------------
	//  ScrollableUnits* settings most of all affect scroll jump distances
	//
	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		// Each arrow or wheel step moves at least 64 pixels, or the icon size when larger, e.g.
		// 128 for 128-pixel icons.
		return Math.max(64, provideFilesBrowser().getPersister().getIconHxW());
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		// A block step is one full parent height, falling back to the unit step when the panel has
		// no parent.
		return (getParent() != null)
				? getParent().getHeight()
				: getScrollableUnitIncrement(visibleRect,orientation,direction);
	}

	@Override
	public boolean getScrollableTracksViewportWidth()
	{
		// Stretches to the viewport width only when the viewport is wider than the preferred
		// width; otherwise the rest is reached by horizontal scrolling.
		return (getParent() != null)
				? getParent().getWidth() > getPreferredSize().width
				: true;
	}
	//
	public @Override boolean getScrollableTracksViewportHeight()
	{
		// Never stretched to the viewport height, so content taller than the view scrolls
		// vertically.
		return false;
	}
	//
	// ----------------------------------------------------------------------------
}
