/*
 * Groups files into one series per modification day, using the year-month-day string from TimeUtil
 * as the key. apply builds a calendar series controller for each new day. Files in a series are
 * ordered by modification epoch, and series components by their reversed toString. Removal sorts
 * the removed files and then hands them to AssociatorsUtil.lostCheckDisassociate, with this
 * associator as the key provider.
 */
package oz.zomg.fileaxy.browser.associator;

import java.awt.Container;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;

import oz.zomg.fileaxy._common.gui.impl.JButton_DismissableHelp;
import oz.zomg.fileaxy._common.gui.util.OrderedGuiUtil;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.browser.series.SeriesController_Calendar;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.gui.factory.ScrollPopperButtonFactory;

/**
 * Groups files by the UTC day of their modification.
 */
public class Associator_Calendar extends AAssociator_Series_Ui<String>
{

        // ----------------------------------------
        // Volatiles
        // ----------------------------------------

    /**
     * The date mapped series controllers.
     */
    private final Map<String, SeriesControllable> fDate_to_SeriesControlMap = getScMap();

        // ----------------------------------------
        // Constructor
        // ----------------------------------------

    Associator_Calendar(FilesBrowser inFilesBrowser)
    {
        // Default sort is by kind; files use the modification-epoch comparator and series
        // components are ordered by reversed toString.
        super(inFilesBrowser,
                "Files are grouped by their modification day in UTC",
                RfComparators.ESortBy.KIND,
                EnumSet.of(RfComparators.ESortBy.CHECKSUM), String.class,
                RfComparators.FILE_MODIFIED_EPOCH_COMPARATOR,
                OrderedGuiUtil.REVERSE_COMPONENT_TO_STRING_COMPARATOR);
    }/*C*/

        // ----------------------------------------
        // API
        // ----------------------------------------

    @Override
    public EAssociation getPurpose()
    {
        return EAssociation.CALENDAR;
    }/*getPurpose*/

    @Override
    public void addToolComponents(Container inHeaderContainer, boolean inHideHelpText)
    {
        inHeaderContainer.add(ScrollPopperButtonFactory.createCalendar_SPB(this));
        inHeaderContainer.add(new JButton_DismissableHelp(JButton_DismissableHelp.EBorder.WEST, "Scroll to different dates", inHideHelpText));
    }/*addToolComponents*/

    @Override
    void wakingDisassoc(Regfi[] inRegfis)
    {
        // Sorts the caller's array in place, in the reverse of the series' file comparator, before
        // the lost check runs.
        Arrays.sort(inRegfis, this.getSeriesOrdering().getRfComparator().reversed());
        // Passing this as the key provider means each removed file is looked up under its
        // provideKey date string.
        AssociatorsUtil.lostCheckDisassociate(this, inRegfis, this.getScMap(), this.iterateSeriesControllers());
    }/*wakingDisassoc*/

    @Override
    SeriesControllable apply(FilesBrowser inFilesBrowser,
            String inKey)
    {
        return new SeriesController_Calendar(inFilesBrowser, inKey, getSeriesOrdering().getComponentComparator());
    }/*apply*/

    /**
     * The key is the year, month and day of the file's modification.
     */
    @Override
    public String provideKey(Regfi inRegfi)
    {
        // Files modified on the same day produce the same string and so land in the same series.
        return TimeUtil.getYearMonthDay(inRegfi.access().getFileModificationEpochMillisec());
    }/*provideKey*/

}/*Associator_Calendar*/
