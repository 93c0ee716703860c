/*
 * Groups files of one kind into a series, labelled by that kind. The constructor hands the name
 * and ordering to the shared UI controller base. It then tries to put the host OS small icon for
 * the kind on the head panel. It also reports the KIND association and supplies the kind context
 * menu.
 */
package oz.zomg.fileaxy.browser.series;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Comparator;

import javax.swing.Icon;

import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.gui.icon.FileconFactory;
import oz.zomg.fileaxy.gui.menu.series.JMenu_Series_Kind;

@SuppressWarnings({"WeakerAccess"})
public class SeriesController_Kind extends ASeriesController_UI {

    public SeriesController_Kind(FilesBrowser filesBrowser,
                                 String kind, Comparator<Component> comparator) {
        super(filesBrowser, kind, comparator);
        // When no icon is found for the kind, the head panel is left without a name icon.
        final Icon icon = FileconFactory.getSmallHostOsIconNow(kind);
        if (icon != null)
            getControllerHeadPanel().setNameIcon(icon);
    }

    @Override
    public EAssociation getPurpose() {
        return EAssociation.KIND;
    }

    @Override
    public Icon getIcon() {
        // The lookup runs again on every call, keyed by this controller's string form rather than
        // by the kind passed to the constructor.
        return FileconFactory.getSmallHostOsIconNow(this.toString());
    }

    @Override
    public JMenu_ createContextMenu(MouseEvent mouseEvent) {
        return new JMenu_Series_Kind(this);
    }

}
