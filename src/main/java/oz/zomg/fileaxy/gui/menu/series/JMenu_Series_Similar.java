/*
 * Builds the popup menu for a similar-files series column. It shows a title with age info for its
 * files, then view, reveal and open items, the byte size, and the series count and remove items.
 * It has no refresh or trash item and no click handling of its own.
 */
package oz.zomg.fileaxy.gui.menu.series;

import oz.zomg.fileaxy.browser.series.SeriesController_Similar;
import oz.zomg.fileaxy.gui.component.JMenuItem_ByteSize;
import oz.zomg.fileaxy.gui.factory.MenuItemFactory;

public class JMenu_Series_Similar extends AJMenu_Series {

    public JMenu_Series_Similar(SeriesController_Similar sControlSimilar) {
        super(sControlSimilar);

        add(new JMenu_TitleSeries(sControlSimilar, sControlSimilar.toString(), false))
                .add(MenuItemFactory.createJMenuItem_InfoAge(sControlSimilar.copyRfs()))
                .addJSeparator()
                .add(jItem_ViewContent)
                .add(fFoldersRevealComponent)
                .add(jItem_OpenFiles)
                .addJSeparator()
                .add(new JMenuItem_ByteSize(sControlSimilar))
                .addJSeparator()
                .add(jItem__InfoSeriesCount)
                .add(jItem_RemoveSeries)
        ;
        registerAsListener();
    }
}
