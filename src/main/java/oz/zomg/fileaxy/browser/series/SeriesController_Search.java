/*
 * Shows the hits of a search query as a series. The query is turned into the series name before
 * the UI controller base is built. The title is then coloured dark green. This class also reports
 * the SEARCH association and supplies the search context menu.
 */
package oz.zomg.fileaxy.browser.series;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Comparator;

import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.gui.menu.series.JMenu_Series_Search;

@SuppressWarnings("WeakerAccess")
public class SeriesController_Search extends ASeriesController_UI {

    /**
     * RGB (0, 0x77, 0) is used for the series name text.
     */
    private static final Color _DARK_GREEN_COLOR = new Color(0, 0x77, 0);

    public SeriesController_Search(FilesBrowser filesBrowser,
                                   String query, Comparator<Component> comparator) {
        super(filesBrowser, _getSeriesName(query), comparator);
        getControllerHeadPanel().setNameForeColor(_DARK_GREEN_COLOR);
    }

    @Override
    public EAssociation getPurpose() {
        return EAssociation.SEARCH;
    }

    @Override
    public JMenu_ createContextMenu(MouseEvent mouseEvent) {
        return new JMenu_Series_Search(this);
    }

    private static String _getSeriesName(String query) {
        // The query and "* hits" are joined into the series title, with the suffix after the
        // query.
        return Concat.toStr(query, "* hits");
    }

}
