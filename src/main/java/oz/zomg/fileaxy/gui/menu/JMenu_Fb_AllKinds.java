/*
 * Builds a menu with one item per file extension gathered from the browser's inventory at
 * construction time. The extensions are sorted, and each item shows the host OS small icon for
 * that extension, is drawn in a bold monospaced font, and invokes the shared showTray listener
 * when chosen.
 */
package oz.zomg.fileaxy.gui.menu;

import java.awt.Font;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JMenuItem;

import oz.zomg.fileaxy._common.gui.factory.JMenuFactory;
import oz.zomg.fileaxy._common.gui.factory.JMenuItemFactory;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.gui.icon.FileconFactory;

/**
 * Menu of every kind of file in Browser.
 */
public class JMenu_Fb_AllKinds extends JMenu_Fb {

	/** Menu item bold font. */
	private static final Font _KIND_FONT = Font.decode("Monospaced BOLD 13");

	public JMenu_Fb_AllKinds(
				 final FilesBrowser fb
				,final ActionListener showTray
	) {
		super(fb);

      final String[] fileExts = RfUtil.gatherFileExtensions(fb.getInventory().stream());
		// Natural String order, so the items appear in case-sensitive alphabetical order of their
		// extension.
		Arrays.sort( fileExts);

		JMenuFactory.populateMenu(
			 this
			,null
			,Stream.of(fileExts).map( fileExt -> createItem( fileExt, showTray)).toArray( JMenuItem[]::new)
		);

	}//new

   private JMenuItem createItem( final String fileExt, final ActionListener showTray) {

      final Icon li = FileconFactory.getSmallHostOsIconNow( fileExt);

      // The label drops the first character, so ".jpg" is labelled "jpg"; each gathered extension
      // must therefore be non-empty.
      final JMenuItem jmi = JMenuItemFactory.createJMenuItem_ActionInvoker(
			 li
			,fileExt
			,fileExt.substring(1)
			,showTray);
      jmi.setFont(  _KIND_FONT );
      return jmi;
	}
}//JMenu_Fb_AllKinds
