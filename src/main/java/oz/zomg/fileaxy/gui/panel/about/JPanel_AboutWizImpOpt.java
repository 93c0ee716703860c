package oz.zomg.fileaxy.gui.panel.about;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.MiscUtil;
import oz.zomg.fileaxy.gui.component.JTabs_Secondary;
import oz.zomg.fileaxy.gui.panel.AJPanel_Fb;

/**
 * The About tab. It hosts the secondary tabs (Help with its wizard, Importer and Options) above a
 * line naming the application and its build date.
 */
public class JPanel_AboutWizImpOpt extends AJPanel_Fb {

    public JPanel_AboutWizImpOpt( FilesBrowser fb, JTabs_Secondary secondaryTabs ) {
        super( fb, new BorderLayout() );

        final JLabel jLabel_Build = new JLabel( "Fileaxy  built " + MiscUtil.getBuildDate().trim(),
                Constants.ICON_APPLICATION, SwingConstants.LEFT );
        jLabel_Build.setFont( Constants.FONT_SANS_11 );

        add( secondaryTabs, BorderLayout.CENTER ).add( jLabel_Build, BorderLayout.SOUTH );
    }
}
