/*
 * Cancel button with an X icon that disposes the window holding it; addCancelListener also maps
 * Alt+F4, Command+W and Escape on the root pane to a visible click. When the constructor flag is
 * false the caller must call addCancelListener, and since it reads getRootPane the button must
 * already sit inside a root pane by then.
 */
package oz.zomg.fileaxy._common.gui.impl;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.ActsOn;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.icon.IconFactory2;

public class JButton_Cancel
		extends JButton
		implements ActionListener {

	private static final Icon _ENABLE_X_ICON  = IconFactory2.EShape.X.createIcon(9,Color.DARK_GRAY),
                              _DISABLE_X_ICON = IconFactory2.EShape.X.createIcon(9,Color.LIGHT_GRAY);

	/** Optionally defers installing the cancel listener to the end of the AWT event queue. */
	public JButton_Cancel( final boolean installCancelListenerAtEndOfAwtEventQueue ) {
		super("Cancel",_ENABLE_X_ICON);
		setDisabledIcon( _DISABLE_X_ICON );
		setFocusable(false);
		setMargin(UiConstants.ZERO_INSET);
		// invokeLater runs the install after the events already queued on the AWT event thread.
		if ( installCancelListenerAtEndOfAwtEventQueue )
			SwingUtilities.invokeLater(this::addCancelListener);

	}
	public void addCancelListener() {
		addActionListener(this);
		new ActsOn(getRootPane(), ActsOn.EWhere.COMPONENT_WINDOW_HAS_FOCUS)
			.when( ActsOn.EMods.ALT, KeyEvent.VK_F4 ) //windows modal dialog(s)
			.when( ActsOn.EMods.COMMAND, KeyEvent.VK_W ) //mac os x
			.when( KeyEvent.VK_ESCAPE )
			.what(
			       keyEvent -> doClick(UiConstants.CLICK_DURATION_MILLISEC) );
	}

	@ Override
	public void actionPerformed( final ActionEvent actionEvent ) {
		final Window w = SwingUtilities.windowForComponent(this);
		// With no window a click does nothing and the button stays enabled.
		if ( w!=null ) {
			setEnabled(false); //in case users hammer on button
			w.dispose();
		}
	}

} //class
