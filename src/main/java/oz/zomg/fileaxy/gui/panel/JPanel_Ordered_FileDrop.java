/*
 * Ordered vertical panel that stops taking in components once the browser is closing. When the
 * browser publishes a file scroll notification, it scrolls to and highlights that file's
 * component. The comparator goes to the ordered superclass. The associator supplies the browser,
 * the sleeping state and the components tracked for a given file.
 */
package oz.zomg.fileaxy.gui.panel;

import java.awt.Component;
import java.util.Comparator;

import oz.zomg.fileaxy._common.event.Mutator;
import oz.zomg.fileaxy._common.gui.impl.JPanel_Ordered;
import oz.zomg.fileaxy._common.gui.layout.VerticalFlowLayout;
import oz.zomg.fileaxy._common.gui.util.AwtAccessorUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.NotificationHolder;
import oz.zomg.fileaxy.browser.associator.Associatable;
import oz.zomg.fileaxy.core.file.Regfi;

class JPanel_Ordered_FileDrop
		extends JPanel_Ordered
		implements Mutator.Listenable<FilesBrowser,NotificationHolder.EStateMutation,Regfi>
{
	//
	// ----------------------------------------------------------------------------
	//
	private static final boolean _IS_CONTAINER_REMOVEALL_PERFORMANT = false;
	//
	// ----------------------------------------------------------------------------
	//
	private final Associatable fAssociator;
	//
	// ----------------------------------------------------------------------------
	//
	JPanel_Ordered_FileDrop(FilesBrowser filesBrowser, Associatable associatable, Comparator<Component> comparator)
	{
		super(new VerticalFlowLayout(1,0,0,true,false),comparator);
		fAssociator = associatable;

		filesBrowser.getNotifications().getPublisher_Scroll().addListenerWeakly(this);
	}
	//
	// ----------------------------------------------------------------------------
	//
	@Override
	public Component add(Component component)
	{
		// While the browser is closing, the component is returned without being added, so no new
		// children build up during shutdown.
		return !fAssociator.getFilesBrowser().isClosing()
				? super.add(component)
				: component;
	}

	@Override
	public void removeAll()
	{
		// During closing the container is emptied through AwtAccessorUtil.nilContainer instead of
		// the normal removeAll path.
		if (!fAssociator.getFilesBrowser().isClosing())
			super.removeAll();
		else
			AwtAccessorUtil.nilContainer(this);
	}
	//
	// ----------------------------------------------------------------------------
	//
	@Override
	public void notify(FilesBrowser notifier, NotificationHolder.EStateMutation mutation, Regfi subject)
	{
		// Only FILE_SCROLL is handled; every other mutation is ignored.
		switch (mutation)
		{
			case FILE_SCROLL:
			{
				// Scroll requests are dropped while the associator is sleeping.
				if (!fAssociator.isSleeping())
				{
					// The single subject is wrapped in a one-element array, the form forEach takes
					// for the files to match.
					final Regfi[] focusKeeper = Util.createArrayWrapper(Regfi.class, subject);

					// scroll to and highlight the component showing the subject file
					fAssociator.forEach(focusKeeper, trackedComponent ->
					{
						final Component comp = trackedComponent.getComponent();
						GuiUtil.scrollTo(comp);
						GuiUtil.hilite(comp);
					});
				}
			}
		}
	}
	//
	// ----------------------------------------------------------------------------
}
