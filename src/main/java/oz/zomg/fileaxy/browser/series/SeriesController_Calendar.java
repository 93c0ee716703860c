/*
 * Groups files into a calendar series in the browser. The browser, the display name and the
 * component ordering go straight to the shared UI controller base, which does all the work. This
 * class only reports the CALENDAR association and supplies the calendar series context menu.
 */
package oz.zomg.fileaxy.browser.series;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Comparator;

import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.gui.menu.series.JMenu_Series_Calendar;

@SuppressWarnings("WeakerAccess")
public class SeriesController_Calendar extends ASeriesController_UI {

    public SeriesController_Calendar(FilesBrowser filesBrowser,
                                     String calendarName, Comparator<Component> comparator) {
        super(filesBrowser, calendarName, comparator);
    }

    @Override
    public EAssociation getPurpose() {
        return EAssociation.CALENDAR;
    }

    @Override
    public JMenu_ createContextMenu(MouseEvent mouseEvent) {
        // The mouse event is not used; the menu is built around this controller alone.
        return new JMenu_Series_Calendar(this);
    }

}
