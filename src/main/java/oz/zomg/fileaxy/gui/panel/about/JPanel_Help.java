/*
 * Builds the About panel: an inventory tally in the center, keyboard shortcut help loaded from a
 * bundled HTML resource beneath it, and a wizard to the east that shares the same tally instance.
 */
package oz.zomg.fileaxy.gui.panel.about;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JLabel;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.impl.JLabel_Help;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.gui.panel.AJPanel_Fb;

/** aka About.  Displays some special files from Classloader-owned JAR container. */
public class JPanel_Help extends AJPanel_Fb {

    public JPanel_Help( FilesBrowser fb ) {
        super( fb, new BorderLayout() );

        JPanel_InventoryTally inventoryTally = new JPanel_InventoryTally( fb );
        inventoryTally.setMinimumSize( UiConstants.SMALL_DIM );

        // The label's text starts as the resource path, which is used to load the HTML that then
        // replaces it.
        final JLabel label1 = new JLabel_Help( "/keyboard-shortcut.html", Constants.FONT_SERIF_12 );
        try {
            // Bytes are decoded with the platform default charset.
            String t = new String( IoUtil.retrieveResourceBytes( label1.getText() ) );
            if( PlatformUtil.IS_JVM_ON_MAC )
                t = t.replace( "<I>Ctrl</I>+", Constants.COMMAND );
            // Runs after the Mac substitution, so the uppercase spelling becomes Ctrl on every
            // platform.
            t = t.replace( "<I>CTRL</I>+", "<I>Ctrl</I>+" );
            label1.setText( t );
        }
        catch( IOException ex ) { ex.printStackTrace(); }

        JPanel_ panelCenter = JPanelFactory
            .createBorderPanel()
            .add( inventoryTally, BorderLayout.CENTER )
            .add( label1, BorderLayout.SOUTH );

        final JPanel_Wizard wizard = new JPanel_Wizard( fb, inventoryTally );

        add( panelCenter, BorderLayout.CENTER ).add( wizard, BorderLayout.EAST );
    }
}
