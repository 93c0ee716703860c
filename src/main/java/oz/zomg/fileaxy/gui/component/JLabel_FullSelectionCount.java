/*
 * Shows a centered summary of the browser's inventory with a popup icon, in black when the
 * inventory has a selection and gray otherwise. The constructor builds the first text and icon
 * straight from the inventory, then subscribes weakly to the element, selection and reset
 * publishers of the browser's notification holder. Those notifications rebuild the icon and text
 * on the event thread, and selection changes also recolor the label. A left or right click opens
 * the browser UI's contextual selection popup. Every text change goes through the overridden
 * setText, which picks the font by text length.
 */
package oz.zomg.fileaxy.gui.component;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.event.Elementor;
import oz.zomg.fileaxy._common.event.Reseter;
import oz.zomg.fileaxy._common.event.Selectator;
import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.browser.NotificationHolder;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;

public class JLabel_FullSelectionCount extends JLabel implements
	Elementor.Listenable<Regfi>, 
	Selectator.Listenable<Regfi>, 
	Reseter.Resetable,
	FilesBrowser.Provider
	{
	
	public JLabel_FullSelectionCount(FilesBrowser regfiFrame) {
		// Text and icon come from the argument because set(regfiFrame) has not run yet. Since
		// setText is overridden, this call already picks the font.
		super(
			_getText(regfiFrame), 
			_getIcon(regfiFrame),
			JLabel.CENTER);
		set(regfiFrame);
		// Must follow set(regfiFrame), because setForeground reads the inventory through
		// provideFilesBrowser.
		setForeground();
		NotificationHolder notifications = regfiFrame.getNotifications();
		notifications.getPublisher_RfElements().addListenerWeakly(this);
		notifications.getPublisher_RfSelection().addListenerWeakly(this);
		notifications.getPublisher_Reset().addListenerWeakly(this);
		GuiFactory.addPopupFactoryListener(GuiFactory.EContextMenuGesture.LEFT_OR_RIGHT_CLICK, this, evt->
			provideFilesBrowser().getUi().createContextualSelectionPopup(false, evt));
	}	
	/*
	=========================================
	*		Setters
	*=========================================
	*/ 	
	private void setForeground() {
		// The color tracks only whether a selection exists, not its size, so it matches the icon
		// choice in _getIcon.
		setForeground(provideFilesBrowser().getInventory().isSelection() ? Color.BLACK : Color.GRAY);
	}
	/*
	=========================================
	*		Listening impl
	*=========================================
	*/ 
	@Override
	public void notify(Selectator.ESelect what, Regfi[] regfis) {
		// Workers broadcast while they hold the inventory's lock, and setFont takes the AWT tree
		// lock that a layout on the event thread holds while it reads the inventory: so the label
		// changes on the event thread only.
		if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(() -> notify(what, regfis)); return; }
		setIcon(_getIcon(provideFilesBrowser()));
		setText(_getText(provideFilesBrowser()));
		setForeground();
		}
	@Override
	public void notify(Elementor.EElemental what, Regfi[] regfis) {
		// Element changes refresh the icon and text but leave the color as it is. Only selection
		// notifications recolor.
		if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(() -> notify(what, regfis)); return; }
		setIcon(_getIcon(provideFilesBrowser()));
		setText(_getText(provideFilesBrowser()));
		}
	@Override
	public void reset() {
		// Clearing the text also restores the 13pt bold italic font through the setText override.
		setIcon(null);
		setText(null);	
		}
	
	@Override
	public void setText(String text) {
		// Texts of 17 or more characters switch to the smaller font. For example, a 16-character
		// text stays 13pt bold italic, a 17-character text becomes 11pt bold, and null keeps 13pt.
		setFont((text != null && text.length() >= 17) ? 
				Constants.FONT_SANS_11_BOLD : 
				Constants.FONT_SANS_13_BOLD_ITALIC);
		super.setText(text);
		}
	
	/*
	=========================================
	*		Statics
	*=========================================
	*/ 
	private static String _getText(FilesBrowser regfiFrame) {
		final String text;
		final Inventory inv = regfiFrame.getInventory();
		// An empty inventory gives null text, so the label shows nothing instead of a summary.
		if (inv.isEmpty()) {
			text = null;
			}
		else {
			// humanize is always called with false here; the named local only labels the boolean
			// argument.
			final boolean selectedOrAll = false;
			text = inv.humanize(selectedOrAll);
			}
		return text;
		}
	
	private static Icon _getIcon(FilesBrowser regfiFrame) {
		final Icon icon;
		final Inventory inv = regfiFrame.getInventory();
		if (inv.isEmpty()) {
			icon = null;
			}
		else {
			// Non-empty inventories get the enabled popup icon only while something is selected,
			// otherwise its disabled variant.
			icon = inv.isSelection() 
					? Constants.ICON_POPUP
					: Constants.DISABLE_ICON_POPUP
					;
			}
		return icon;
		}
	}
