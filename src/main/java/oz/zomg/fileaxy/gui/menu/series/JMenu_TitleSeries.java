/*
 * Builds the title submenu that heads each series menu. It offers a new browser window for the
 * series, selection info and select/deselect items, and optionally an extension histogram of the
 * series' files. An empty series gets a disabled title with no items. Clicks on the new-browser
 * and extension items are handled here; other sources go to the superclass.
 */
package oz.zomg.fileaxy.gui.menu.series;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;

import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy.browser.BrowserFactory;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.ExtensionHistogram;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.gui.factory.MenuItemFactory;

class JMenu_TitleSeries extends AJMenu_Fb_TitleSeries {

    private static final boolean
            _IS_GATHER_INFO_TASK_WHEN_MISSING = true,
            _IS_GO_TO_SERIES_ARCHETYPE = false,
            _IS_EXTENSION_HISTOGRAM_TASK = false;

    private final AbstractButton jItem_NewBrowser = new ButtonUtil.JItem("New Browser of...", "Create a new window with this series", Constants.ICON_APPLICATION);

    // ------------------------------------------------------------------------
    // INSTANTIATORS (PACKAGE-INTERNAL VISIBILITY)
    // ------------------------------------------------------------------------
    //
    JMenu_TitleSeries(SeriesControllable sControlTitle) {
        // Uses the series' own name as the title and includes the extension histogram.
        this(sControlTitle, sControlTitle.toString(), true);
    }

    JMenu_TitleSeries(SeriesControllable sControlTitle, String titleText, boolean isExtensionHistogram) {
        super(titleText, sControlTitle);
        FilesBrowser fb = provideFilesBrowser();

        // Items, icons and font are set only for a non-empty series; an empty one leaves the title
        // disabled.
        if (!sControlTitle.isEmpty()) {
            setIcon(sControlTitle.getIcon());
            setDisabledIcon(sControlTitle.getPurpose().getDisabledIcon());
            setFont(sControlTitle.getPurpose().getFont());

            jItem_NewBrowser.setMnemonic(KeyEvent.VK_N);
            jItem_NewBrowser.setEnabled(!sControlTitle.isEmpty());

            add(jItem_NewBrowser)
                    .addJSeparator()
                    .addGap()
                    .add(MenuItemFactory.createJMenuItem_InfoSelection(sControlTitle))
                    .add(MenuItemFactory.createJMenuItem_Deselect(sControlTitle))
                    .add(MenuItemFactory.createJMenuItem_Select(sControlTitle))
            ;

            // Disables this title menu and fills the extension info item from a histogram that
            // counts every file of the series. The histogram is passed with the browser to accept.
            if (isExtensionHistogram) {
                setEnabled(false);
                addGap().add(jItem__InfoExtension);

                ExtensionHistogram histogram = new ExtensionHistogram();
                fSeriesControllable.stream().forEach(histogram::increment);
                accept(fb, histogram);
            }

            jItem_NewBrowser.addActionListener(this);
        } else
            setEnabled(false);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object oSource = e.getSource();
        // The extension info item toggles selection of the whole series: if all of it is selected
        // it is deselected, otherwise all of it is selected.
        if (oSource == jItem_NewBrowser)
            BrowserFactory.create(fSeriesControllable);
        else if (oSource == jItem__InfoExtension)
            fSeriesControllable.selectSeries(!fSeriesControllable.isEntireSeriesSelected());
        else
            super.actionPerformed(e);
    }

    private static void scrollTo(FilesBrowser b, Regfi rf) {
        b.getScrollery().scrollTo(rf);
    }

}
// JMenu_TitleSeries
