/*
 * Shows a series of files that share one content key, which is how the browser groups duplicates.
 * Construction, layout and file association all come from the correlated UI controller base. This
 * class names the series after the key, greys its title, reports the DUPLICATES association and
 * supplies the duplicates context menu.
 */
package oz.zomg.fileaxy.browser.series;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Comparator;

import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.file.FileContentKey;
import oz.zomg.fileaxy.gui.menu.series.JMenu_Series_Duplicates;

@SuppressWarnings("WeakerAccess")
public class SeriesController_Duplicates extends ASeriesController_Ui_Correlated {

    @SuppressWarnings("UnusedParameters")
    public SeriesController_Duplicates(FilesBrowser filesBrowser,
                                       FileContentKey identity,
                                       Comparator<Component> comparator) {
        // The key is used only for its string form, which becomes the series name shown in the
        // head panel.
        super(filesBrowser, identity.toString(), comparator);
        // The base constructor must build the head panel before this line recolours its name text.
        getControllerHeadPanel().setNameForeColor(Color.GRAY);
    }

    @Override
    public EAssociation getPurpose() {
        return EAssociation.DUPLICATES;
    }

    @Override
    public JMenu_ createContextMenu(MouseEvent mouseEvent) {
        return new JMenu_Series_Duplicates(this);
    }

}
