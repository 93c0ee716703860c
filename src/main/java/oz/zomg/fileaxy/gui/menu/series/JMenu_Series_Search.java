/*
 * Builds the popup menu for a search-result series column, holding the standard series actions.
 * Removing the series reruns the browser's search.
 */
package oz.zomg.fileaxy.gui.menu.series;

import java.awt.event.ActionEvent;

import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.gui.component.JMenuItem_ByteSize;

/**
 * Offers search series actions when the user clicks on a search column.
 */
public class JMenu_Series_Search extends AJMenu_Series {

    // ------------------------------------------------------------------------
    // PUBLIC ~ INSTANTIATORS
    // ------------------------------------------------------------------------
    //
    public JMenu_Series_Search(SeriesControllable ctrlSearch) {
        super(ctrlSearch);
        add(new JMenu_TitleSeries(ctrlSearch))
                .addJSeparator()
                .add(jItem_ViewContent)
                .add(fFoldersRevealComponent)
                .add(jItem_RefreshDirs)
                .addJSeparator()
                .add(new JMenuItem_ByteSize(ctrlSearch))
                .add(jItem_TrashSeriesFiles)
                .addJSeparator()
                .add(jItem__InfoSeriesCount)
                .add(jItem_RemoveSeries)
        ;

        registerAsListener();
    }

    // ------------------------------------------------------------------------
    // PUBLIC ~ ActionListener Interface
    // ------------------------------------------------------------------------
    //
    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent ev) {
        // The removal runs first through the superclass, then the search is repeated. Other
        // sources go straight to the superclass.
        if (ev.getSource() == jItem_RemoveSeries) {
            super.actionPerformed(ev);
            getFilesBrowser().getSearcher().doSearchAgain();
            return;
        }
        super.actionPerformed(ev);
    }

}
// JMenu_Series_Search
