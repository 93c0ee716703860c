/*
 * Opens a modeless similarity-search dialog for a set of source files. The static entry point
 * picks which files browser to work in and hands the inventory scan to TheWorker. Only when
 * viewable candidates remain does it build a dialog on the Swing event thread. With several
 * sources and the flag set, that dialog is the per-series overview; otherwise it is a
 * YDialog_Fb_SelectSimilar, whose content and button handling are given to JPanel_SelectSimilar.
 */
package oz.zomg.fileaxy.gui.window;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.util.Set;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.impl.YDialog_Modal;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.Browsers;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.gui.panel.dialog.JPanel_SelectSimilar;
import oz.zomg.fileaxy.task.TheWorker;

public class YDialog_Fb_SelectSimilar extends AYDialog_Fb {
    private static final boolean _IS_MULTI_ALPHANUM_UI = true;

    private static final String
                _SELECT_TIP =
            "<HTML>Selects files hilighted here in Browser.<BR>"+
            "To exclude originating source, toggle<BR>"+
            "'OFF' upper-left, preview button.";



    //
    // CONSTRUCTORS
    //
    YDialog_Fb_SelectSimilar(FilesBrowser browser, Regfi[] candidates, Regfi[] ofFiles) {
        // The south panel's OK button is this Select button, held as ab_Ok, and it is passed with
        // ab_Cancel to JPanel_SelectSimilar below.
        super(browser, Concat.toStr("Similarity Search of ",StrUtil.formatCountOf(candidates)),
                YDialog_Modal.EResizable.ENABLE,
                YDialog_Modal.ESouthPanel.CANCEL_OK,
                    new ButtonUtil.JButton_("Select",_SELECT_TIP, Constants.ICON_SELECTION, Constants.DISABLE_ICON_SELECTION));
        // Modeless, so the browser behind stays usable while the dialog is open.
        this.setModalityType(Dialog.ModalityType.MODELESS);

        JPanel_SelectSimilar panelSimilar =
                new JPanel_SelectSimilar(browser, this.getRootPane(), ab_Ok, ab_Cancel, candidates, ofFiles);
        add(panelSimilar, BorderLayout.CENTER);
        registerAsListener(panelSimilar);
        pack();
    }

    /**
     * Main entry point/gateway for this class/dialog.
     * @param browser given browser; the most populated browser is used instead if this is null, or if preferGiven and it holds fewer files
     * @param multiAlphaNum shows the per-series overview when more than one source file is given
     */
    public static FilesBrowser createAndShowIfCandidates(final FilesBrowser browser, boolean preferGiven,
                                                             final boolean multiAlphaNum, final Regfi ...ofFiles) {

        // No source files means no dialog and a null result.
        if (ofFiles.length==0)
            { return null; }

        FilesBrowser msgBrowser = null;
        if (browser==null || preferGiven) {
            msgBrowser = Browsers.getMostPopulatedFilesBrowser(ofFiles);
        }

        // Worked case: with preferGiven, a given browser of 10 files and a most populated one of
        // 40, the latter is picked. With preferGiven false, msgBrowser stays null and the
        // short-circuit keeps the given browser without reading it.
        final FilesBrowser selectedBrowser = (browser==null || preferGiven && browser.getInventory().getCount() < msgBrowser.getInventory().getCount())
                    ? msgBrowser : browser;

        // When a different browser was chosen, the sources alone are selected there and its window
        // is raised.
        if (selectedBrowser != browser) {
            selectedBrowser.getCommander().selectExclusively(ofFiles);
            selectedBrowser.getUi().toFront();
        }

        // The scan runs as a TheWorker task, and the method returns selectedBrowser straight away,
        // before any dialog exists.
        TheWorker.offerTask("Gathering Viewable", ofFiles, (ofFiileSources)-> {
            final Set<Regfi> ofSourceFiles = SetFactory.createHashing(ofFiileSources);
            // Candidates are the browser's viewable files minus the sources themselves, in natural
            // Regfi order.
            Regfi[] viewableRf =
                selectedBrowser.getInventory().stream()
                        .filter(RfPredicates.RF_VIEWABLE_PREDICATE)
                        .filter(Fn.not(ofSourceFiles::contains))
                        .sorted()
                        .toArray(Regfi.ARRAY_FACTORY);

            // With nothing to compare against, no dialog is shown.
            if (viewableRf.length == 0)
                { return; }

            // Dialog construction is posted back to the Swing event thread.
            SwingUtilities.invokeLater(()->{
                // A single source always gets the plain dialog, since there is only one series to
                // pick.
                if (multiAlphaNum && ofFiileSources.length!=1) {
                    new YDialog_Fb_SimilarAlphaNumsOverview(selectedBrowser, viewableRf, ofFiileSources)
                            .showWithinScreen();
                } else {
                    new YDialog_Fb_SelectSimilar(selectedBrowser, viewableRf, ofFiileSources)
                            .showWithinScreen();
                }
            });
        });

        return selectedBrowser;
    }

}
