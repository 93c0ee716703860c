package oz.zomg.fileaxy.gui.menu;

import javax.swing.Icon;

import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy.browser.FilesBrowser;

/**
 * Menu that provides the Files Browser it belongs to.
 */
public class JMenu_Fb extends JMenu_ implements FilesBrowser.Provider {

	/**
	 * Every constructor ends up here; text and icon may be null.
	 */
	public JMenu_Fb( final FilesBrowser fb) {
      this( fb, null);
	}//new

	public JMenu_Fb( final FilesBrowser fb, final String text) {
      this( fb, text, null);
	}//new

	/**
	 * The browser is stored with set() only after the superclass has built the menu with its text
	 * and icon.
	 */
	public JMenu_Fb( final FilesBrowser fb, final String text, final Icon icon) {
		super( text, icon);
      set(fb);
	}//new


}//JMenu_Fb
