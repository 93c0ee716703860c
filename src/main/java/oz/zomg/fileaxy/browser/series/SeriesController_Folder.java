/*
 * Shows the files of one container as a series and counts how many distinct parent directories
 * they come from. Every associate and disassociate call updates a histogram keyed by parent path
 * name before delegating to the base. refreshDescriptiveText shows that count on a go-to button in
 * the head panel. The button appears only when the files span more than one directory. Pressing it
 * pops up a menu of those directories, and picking one scrolls the browser to it.
 */
package oz.zomg.fileaxy.browser.series;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Comparator;

import oz.zomg.fileaxy._common.gui.impl.AJButton_Mute;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.keyvalue.Histogram32;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.MiscUtil;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.core.file.ui.FileControllable;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_PathsReceiver;
import oz.zomg.fileaxy.gui.menu.series.JMenu_Series_Folder;

@SuppressWarnings({"WeakerAccess", "ConstantConditions"})
public class SeriesController_Folder extends ASeriesController_UI {

    // The flag is always true, so the histogram and the paths button are always active.
    @SuppressWarnings("PointlessBooleanExpression")
    private static final boolean _IS_PATH_HISTO_BUTTON = true;

    // Counts files per parent path name; its size is the number of distinct parent directories
    // currently in the series.
    private final Histogram32<String> fPathNameHistogram = new Histogram32<>(String.class);
    // Created with the controller, then added to the head panel in the constructor.
    private final _ScrollToPathButton jPathsButton = new _ScrollToPathButton(this);

    public SeriesController_Folder(FilesBrowser filesBrowser,
                                   String containerName, Comparator<Component> comparator) {
        super(filesBrowser, containerName, comparator);
        final JPanel_SeriesController_Head controllerHeadPanel = getControllerHeadPanel();
        controllerHeadPanel.setNameBackColor(Constants.COLOR_PATH);

        if (_IS_PATH_HISTO_BUTTON) {
            jPathsButton.setVisible(false);
            // The button is inserted before the head panel's last two components and starts hidden
            // until refreshDescriptiveText finds more than one path.
            controllerHeadPanel.add(jPathsButton, controllerHeadPanel.getComponentCount() - 2);
        }
    }

    @Override
    public EAssociation getPurpose() {
        return EAssociation.FOLDER;
    }

    @Override
    public JMenu_ createContextMenu(MouseEvent mouseEvent) {
        return new JMenu_Series_Folder(this, MiscUtil.getMoveOrCopy(mouseEvent));
    }

    @Override
    public void reset() {
        // The counts are cleared together with the base reset, so a reused series starts from zero
        // directories.
        if (_IS_PATH_HISTO_BUTTON) fPathNameHistogram.clear();
        super.reset();
    }

    @Override
    public boolean disassoc_AnyRemain(Regfi[] rfs) {
        if (_IS_PATH_HISTO_BUTTON) {
            // Each removed file lowers the count for its parent path, mirroring the increment in
            // associate, so the two calls must stay balanced per file.
            for (Regfi rf : rfs) fPathNameHistogram.decrement(rf.getParentPathName());
        }
        return super.disassoc_AnyRemain(rfs);
    }

    @Override
    public void associate(Regfi rf, FileControllable fileController) {
        if (_IS_PATH_HISTO_BUTTON)
            fPathNameHistogram.increment(rf.getParentPathName());
        super.associate(rf, fileController);
    }

    @Override
    public void refreshDescriptiveText() {
        // Example: files under two parent directories give two keys, so the button reads 2 and
        // becomes visible; with files from a single directory it stays hidden.
        final int nPaths = fPathNameHistogram.size();
        final String s = StrUtil.formatWhole(nPaths);

        jPathsButton.setText(s);
        jPathsButton.setVisible(nPaths > 1);

        super.refreshDescriptiveText();
    }

    // Icon-only button whose text is the directory count set by the outer controller.
    private static class _ScrollToPathButton extends AJButton_Mute {

        private final transient SeriesControllable fSeriesController;

        private _ScrollToPathButton(SeriesController_Folder seriesController) {
            super(null, Constants.ICON_GO_TO);
            fSeriesController = seriesController;
            setPreferredSize(BUTTON_DIM);
        }

        @Override protected void processMouseEvent(MouseEvent e) {
            super.processMouseEvent(e);

            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                // The path names are gathered from the controller's files when the button is
                // pressed, so the menu reflects the current contents of the series.
                final String[] pathNames = RfUtil.gatherParentPathNames(fSeriesController);
                new JMenu_Fb_PathsReceiver(Constants.ICON_FOLDER, "Go to Path", "Scroll to directory in Path tab", fSeriesController.getFilesBrowser(), pathNames,
                        (browser, file) -> browser.getScrollery().scrollTo(file))
                .showPopup(this, e);
            }
        }

    }

}
