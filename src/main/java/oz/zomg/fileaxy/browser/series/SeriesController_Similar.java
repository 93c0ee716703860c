/*
 * Shows a group of files correlated by a canonical id as a series. The correlated UI controller
 * base receives a name made of "Simi" plus the id in base 36. The title is drawn in white, and a
 * view button is inserted into the head panel. This class also reports the SIMILAR association and
 * supplies the similar context menu.
 */
package oz.zomg.fileaxy.browser.series;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Comparator;

import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.gui.menu.series.JMenu_Series_Similar;

@SuppressWarnings({"WeakerAccess", "ConstantConditions"})
public class SeriesController_Similar extends ASeriesController_Ui_Correlated {

    // Always true, so every similar series gets a view button.
    private static final boolean _IS_VIEW_BUTTON = true;

    public SeriesController_Similar(FilesBrowser filesBrowser,
                                    Integer canonicalId, Comparator<Component> comparator) {
        // Only the base-36 form of the id appears in the name, so the id itself is not kept by
        // this class.
        super(filesBrowser, Concat.toStr("Simi", StrUtil.base36Encode(true, canonicalId)), comparator);
        final JPanel_SeriesController_Head controllerHeadPanel = getControllerHeadPanel();
        controllerHeadPanel.setNameForeColor(Color.WHITE);

        if (_IS_VIEW_BUTTON) {
            final ViewButton viewButton = new ViewButton(this);
            // The button is inserted before the head panel's last two components, the same slot
            // the folder series uses for its paths button.
            controllerHeadPanel.add(viewButton, controllerHeadPanel.getComponentCount() - 2);
        }
    }

    @Override
    public EAssociation getPurpose() {
        return EAssociation.SIMILAR;
    }

    @Override
    public JMenu_ createContextMenu(MouseEvent mouseEvent) {
        return new JMenu_Series_Similar(this);
    }
    
}
