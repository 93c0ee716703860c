/*
 * A scroll pane with a vertical scrollbar only when needed and no horizontal bar, whose vertical
 * bar answers keys while its window has focus. The constructor binds the chosen keys through
 * ActsOn to _ActionImpl instances: Ctrl+Home/End, Page Up/Down, and the arrow and keypad arrow
 * keys. It also subscribes weakly to the browser's integer publisher. The thumbnail size, read
 * first from the persister in addNotify and later from notifications, sets the scroll unit
 * increment. Resizes ask the browser's scrollery to recover the scroll position.
 */
package oz.zomg.fileaxy.gui.component;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

import oz.zomg.fileaxy._common.event.Mutator;
import oz.zomg.fileaxy._common.gui.ActsOn;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.NotificationHolder;

public class JScrollPane_Unfocused extends JScrollPane
	implements 
	FilesBrowser.Provider,
	Mutator.IntegerListenable<FilesBrowser,NotificationHolder.EStateMutation>
	{
	public JScrollPane_Unfocused(FilesBrowser regfiFrame, Component c) {
		this(regfiFrame , true, true, true, c);
		}
	public JScrollPane_Unfocused(
			FilesBrowser regfiFrame,
			boolean homeEnd,
			boolean pageUpDown, 
			boolean arrowUpDown, 
			Component c) 
		{
		super(c, 
			ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, 
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
			);
		set(regfiFrame);
		if (homeEnd) {
			actOn(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_DOWN_MASK));
			actOn(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK));
			}
		if (pageUpDown) {
			actOn(KeyEvent.VK_PAGE_UP);
			actOn(KeyEvent.VK_PAGE_DOWN);
			}
		if (arrowUpDown) {
			actOn(KeyEvent.VK_UP);
			actOn(KeyEvent.VK_DOWN);
			actOn(KeyEvent.VK_KP_UP);
			actOn(KeyEvent.VK_KP_DOWN);
			}
		regfiFrame.getNotifications().getPublisher_Integer().addListenerWeakly(this);
		}
	@Override
	public void addNotify() {
		super.addNotify();
		// One arrow step scrolls by the persisted thumbnail size in pixels.
		getVerticalScrollBar().setUnitIncrement(provideFilesBrowser().getPersister().getIconHxW());
		}
	private void actOn(final int keyCode) {
		// A bare key with no modifiers.
		actOn(KeyStroke.getKeyStroke(keyCode, 0));
		}
	@Override
	public void setBounds(int x, int y, int width, int height) {
		// This runs before super.setBounds, so getWidth and getHeight still give the old size.
		final int dW = width - getWidth();
		final int dH = height - getHeight();
		// Any width change or a height shrink restores the position. For example, 600 to 580 high
		// recovers, but 600 to 620 high at the same width does not.
		if (dW != 0 || dH < 0) {
			provideFilesBrowser().getScrollery().recoverScrollPosition();
			}
		super.setBounds(x, y, width, height);
		}
	private void actOn(KeyStroke keyStroke) {
		// Bound on the scrollbar, so the event source that _ActionImpl casts to JScrollBar is this
		// scrollbar.
		new ActsOn(getVerticalScrollBar(), ActsOn.EWhere.COMPONENT_WINDOW_HAS_FOCUS)
			.when(keyStroke)
			.what(new _ActionImpl(keyStroke.getKeyCode(), keyStroke.getModifiers()));
		}
	@Override
	public void notify(FilesBrowser param, NotificationHolder.EStateMutation what, Integer nu) {
		switch (what) {
			case THUMBNAIL_HxW_PIXEL: {	
				// A non-positive size falls back to a 40-pixel step.
				final int iconHxW = nu > 0 ? nu : 40;
				getVerticalScrollBar().setUnitIncrement(iconHxW);
			} break;
			default:
				break;
			}
		}
	// ===============================================
	private static class _ActionImpl extends AbstractAction {
		final int fKeyCode;
		final int fModifiersFlag;
		private _ActionImpl(int keyCode, int modifiersFlag) {
			fKeyCode = keyCode;
			fModifiersFlag = modifiersFlag;
			}
		@Override
		public void actionPerformed(final ActionEvent ev) {
			final JScrollBar scbar = (JScrollBar)ev.getSource();
			// Keys do nothing while the scrollbar or any of its ancestors is hidden.
			if (GuiUtil.isVisibleRecursively(scbar)) {
				final int scbH = scbar.getHeight();
				final int scbBlk = scbar.getBlockIncrement();
				// The arrow step is capped at the scrollbar height. For example, a height of 300
				// with a unit of 400 moves 300.
				final int scbUnit = Math.min(scbH, scbar.getUnitIncrement());
				final int inc;
				switch (fKeyCode) {
					// Home and End set the value directly and return, skipping the shared
					// increment step below.
					case KeyEvent.VK_HOME: scbar.setValue(0); return;
					case KeyEvent.VK_END: scbar.setValue(scbar.getMaximum()); return;
					// A page step is the scrollbar's pixel height, not its block increment.
					case KeyEvent.VK_PAGE_UP: inc = -scbH; break;
					case KeyEvent.VK_PAGE_DOWN: inc = scbH; break;
					case KeyEvent.VK_UP:
					case KeyEvent.VK_KP_UP: inc = -scbUnit; break;
					case KeyEvent.VK_DOWN:
					case KeyEvent.VK_KP_DOWN: inc = scbUnit; break;
					default: inc = 0; break;
					}
				final int motherFucking;
				{
				// For unlisted keys the increment is 0, so the value is set to itself.
				motherFucking = inc + scbar.getValue();
				}
				// The scrollbar model clamps the value. For example, a value of 50 with Page Up on
				// a 300-pixel bar asks for -250 and lands on 0.
				scbar.setValue(motherFucking);
				}
			}
		}
	}
