/*
 * Builds the popup menu for a folder-named series column: a title submenu, a Difference submenu
 * and the actions every series menu shares. The constructor reads the global quick-match setting.
 * It also decides whether there is a single destination folder for moving or copying the browser's
 * selection, then lays out the items. addMatrixOfDiff fills the Difference submenu with one
 * submenu per readable source path, each listing the same-named folders it can be compared
 * against. actionPerformed routes clicks from this menu's own items and passes the rest to the
 * superclass.
 */
package oz.zomg.fileaxy.gui.menu.series;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.stream.Stream;

import javax.swing.AbstractButton;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.JMenuItemFactory;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy.browser.series.SeriesController_Folder;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.folder.BrowserFolderAttributes;
import oz.zomg.fileaxy.core.folder.Folder;
import oz.zomg.fileaxy.core.folder.FolderCentral;
import oz.zomg.fileaxy.gui.cell.JList_MC_Foldery;
import oz.zomg.fileaxy.gui.component.JMenuItem_ByteSize;
import oz.zomg.fileaxy.gui.factory.MenuItemFactory;
import oz.zomg.fileaxy.task.TheWorker;

/**
 * Offers {@linkplain Folder} actions when the user clicks on a folder column.
 */
public class JMenu_Series_Folder extends AJMenu_Series {

    private static final boolean
            _IS_SYNC_DIFF_FROM_TO = true,
            _IS_MOVE_COPY_SELECTION = true;

    private static final String
            _DIFFERENCE_PATHS_TIP = "<HTML>Compare file structures of two available folders" +
                    "<BR><I>Read-only and non-destructive",
            _SYNC_DIFF_FROM_TIP = "<HTML>Compare drive media to another available path's" +
                    "<BR>file structure by choosing a source path first",
            _QUICK_MATCH_TIP = "<HTML>Find likely identical files using fast <B>partial</B> 8KB head plus 8KB tail" +
                    "<BR>Adler checksums instead of slower, but <B>complete</B>, SHA-1 match",
            _SEARCH_TIP = "<HTML>Search for files that share" +
                    "<BR>a word from this folder name",
            _MOVE_TIP = Concat.toStr("<HTML>Relocate selected files to folder<HR>", Constants.OPT_CLICK, " to copy");

    /**
     * Read in the constructor to set the Quick Match default, and written back whenever that
     * checkbox is toggled.
     */
    private static final GlobalPersister _GLOBAL_PERSISTER = TheApplication.INSTANCE.getGlobalPersister();

    // ------------------------------------------------------------------------
    // PRIVATE ~ FIELDS
    // ------------------------------------------------------------------------
    //
    private final AbstractButton jItem_DifferencePath = new ButtonUtil.JItem("Difference...", _DIFFERENCE_PATHS_TIP,
            Constants.ICON_FOLDER_DIFFERENCE, Constants.DISABLE_ICON_FOLDER);

    /**
     * Alt-click on this item copies instead of moving; see actionPerformed.
     */
    private final AbstractButton jItem_MoveSelection = new ButtonUtil.JItem("Move Selection Here \u2325", _MOVE_TIP, Constants.ICON_MOVE, Constants.DISABLE_ICON_MOVE, _IS_MOVE_COPY_SELECTION);

    private final AbstractButton jItem_CopySelection = new ButtonUtil.JItem("COPY Selection Here", "Duplicate selected files to folder", Constants.ICON_COPY, Constants.DISABLE_ICON_COPY);

    /**
     * Its checked state is the inverse of the persisted SHA-1 setting: checked means SHA-1 is not
     * calculated.
     */
    private final AbstractButton jCheck_QuickMatch = new ButtonUtil.JCheck("Quick Match", _QUICK_MATCH_TIP);

    /**
     * Non-null only when a transfer operation was passed and the series has exactly one parent
     * path. The move and copy items are added only in that case, and their handlers dereference
     * this field.
     */
    private final File fDestinationDir;

    public JMenu_Series_Folder(SeriesController_Folder sControlFolder, FileUtil.EPathOperation optTransferOp) {
        super(sControlFolder);
        boolean isSha1Calculated = _GLOBAL_PERSISTER.isSyncDiff_Sha1Calculated();
        jCheck_QuickMatch.setSelected(!isSha1Calculated);
        jCheck_QuickMatch.setFocusable(false);
        jCheck_QuickMatch.setMargin(UiConstants.MENU_INSET);

        JMenu_ mTitle = new JMenu_TitleSeries(sControlFolder);
        JMenu_ mDifference = new JMenu_("Difference...", _SYNC_DIFF_FROM_TIP);

        // The Difference submenu is not filled here: addMatrixOfDiff is handed to
        // TheWorker.offerTask under the label 'Diff Matrixing', together with the submenu it
        // receives.
        TheWorker.offerTask("Diff Matrixing", mDifference, this::addMatrixOfDiff);

        jItem_DifferencePath.setVisible(false);
        // Example: with two parent paths, or a null operation, no destination is chosen and no
        // transfer item appears. With the single path '/x', the destination is new File("/x").
        fDestinationDir = (optTransferOp == null || getScParentPathNames().length != 1) ?
                null : new File(getScParentPathNames()[0]);
        if (fDestinationDir != null) {
            // If the destination folder exists and is not a portal,
            // then offer the transfer item for the current selection.
            BrowserFolderAttributes dirA = new BrowserFolderAttributes(getFilesBrowser(), fDestinationDir);
            if (dirA.isDirExist && !dirA.isPortal) {
                jItem_MoveSelection.setEnabled(dirA.isExternalSelMoveEligible);
                jItem_CopySelection.setEnabled(dirA.isExternalSelCopyEligible);
                // Only one of the two transfer items is shown, chosen by the requested operation.
                // Its enabled state comes from the folder attributes computed just above.
                AbstractButton optTransferItem = optTransferOp == FileUtil.EPathOperation.MOVE ? jItem_MoveSelection : jItem_CopySelection;
                mTitle.addSlop()
                        .addJSeparator()
                        .add(MenuItemFactory.createJMenuItem_InfoExternalSelection(dirA))
                        .add(optTransferItem)
                ;
            }
        }
        add(mTitle)
                .add(mDifference)
                .addJSeparator()
                .add(jItem_ViewContent)
                .add(fFoldersRevealComponent)
                .add(jItem_RefreshDirs)
                .addJSeparator()
                .add(new JMenuItem_ByteSize(sControlFolder))
                .add(jItem_TrashSeriesFiles)
                .addJSeparator()
                .add(jItem__InfoSeriesCount)
                .add(jItem_RemoveSeries)
        ;
        jCheck_QuickMatch.addActionListener(this);
        registerAsListener();
    }

    private void addMatrixOfDiff(JMenu_ mDifference) {
        // Only readable parent paths become diff sources; if none are readable, the whole
        // Difference submenu is disabled.
        File[] srcDirs = Stream.of(getScParentPathNames())
                .map(File::new)
                .filter(File::canRead)
                .toArray(FileUtil.ARRAY_FACTORY);
        if (srcDirs.length != 0) {
            mDifference.add(MenuItemFactory.createJMenuItem_Label("From source path"));
            // Candidate destinations are the known folders whose name equals the series name
            // ignoring case, in their natural sort order. For example, series 'Photos' matches
            // both '/a/Photos' and '/b/photos'.
            File[] dirs = FolderCentral.INSTANCE.stream()
                    .filter(c -> String.CASE_INSENSITIVE_ORDER.compare(getSC().toString(), c.getFolderName()) == 0)
                    .sorted()
                    .map(Folder::toDir)
                    .toArray(FileUtil.ARRAY_FACTORY);
            // Requires more than one matching folder, otherwise the Difference submenu is
            // disabled. A source is filtered out of its own destination list, so a single match
            // could leave nothing to compare against.
            if (dirs.length > 1) {
                int count = 0;
                for (File src : srcDirs) {
                    UiConstants.EFileLabel _pathLabeller = UiConstants.EFileLabel.ABSOLUTE_PATH;
                    String pathName = _pathLabeller.getText(src);
                    JMenu_ subMenu = new JMenu_(pathName, _SYNC_DIFF_FROM_TIP, Constants.ICON_FOLDER_DIFFERENCE)
                            .add(MenuItemFactory.createJMenuItem_Label("To destination (see item tip)"));
                    subMenu.setFont(Constants.FONT_SERIF_12);
                    // Example: sources '/a/Photos' and '/b/photos', with those same two matches,
                    // each get a list holding only the other folder.
                    File[] dstDirs = Stream.of(dirs).filter(Fn.not(src::equals)).toArray(FileUtil.ARRAY_FACTORY);
                    // Entries are enabled through the READABLE_AND_WRITABLE dir predicate.
                    // Choosing one calls differenceDir on the clicked browser, from this source
                    // into that destination.
                    JList_MC_Foldery.embedScrollingFoldery(getSC().getFilesBrowser(), subMenu, 2,
                            Constants.ICON_FOLDER_COPY_INTO, dstDirs,
                            UiConstants.EEnableWhen.READABLE_AND_WRITABLE.createCachedPredicateOfDirContext(),
                            (browser, dstDir) -> browser.getFsCommand().differenceDir(src, dstDir));
                    mDifference.add(subMenu);
                    // count is tested before it is incremented, so the check first passes on the
                    // 27th source: that submenu is added, then a truncation item, and the loop
                    // stops.
                    if (count++ > 25) {
                        mDifference.add(JMenuItemFactory.createJMenuItem_Truncated());
                        break; // cap the number of source path submenus
                    }
                }

                // Added only when comparisons are offered, placed after all source submenus.
                mDifference
                        .addJSeparator()
                        .add(jCheck_QuickMatch)
                ;
            } else
                mDifference.setEnabled(false);
        } else
            mDifference.setEnabled(false);
    }

    /**
     * Needs at least two parent paths and uses the first two; the first writable one becomes the
     * destination, with index 0 tried first. Example: if path 0 is writable, path 1 is compared
     * into path 0. Otherwise path 0 is compared into path 1, even when path 1 is not writable
     * either.
     */
    private void doDifferenceDir() {
        String[] pathNames = getScParentPathNames();
        File file1 = new File(pathNames[1]);
        File file0 = new File(pathNames[0]);
        File dstFile = file0.canWrite() ? file0 : file1;
        File srcFile = dstFile == file0 ? file1 : file0;
        getFilesBrowser().getFsCommand().differenceDir(srcFile, dstFile);
    }

    private void doSelectionMoveUi() {
        // Depends on fDestinationDir being non-null, which holds whenever the move or copy item
        // was added to the menu.
        getFilesBrowser().getFsCommand().moveFilesUi(this, fDestinationDir.getAbsolutePath(), false, getFilesBrowser().getInventory().copySelectedRfs());
    }

    private void doSelectionCopyUi() {
        getFilesBrowser().getFsCommand().copyFilesUi(this, fDestinationDir.getAbsolutePath(), false, getFilesBrowser().getInventory().copySelectedRfs());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final Object src = e.getSource();
        // Identity checks pick out this menu's own items; any other source, such as the shared
        // series items, goes to the superclass.
        if (src == jItem_DifferencePath)
            doDifferenceDir();
        else if (src == jCheck_QuickMatch) {
            boolean value = jCheck_QuickMatch.isSelected();
            // Stores the inverse: checking Quick Match turns SHA-1 calculation off.
            _GLOBAL_PERSISTER.setSyncDiff_CalcSha1(!value);
        } else if (src == jItem_MoveSelection) {
            // Holding Alt while clicking turns the move into a copy.
            if (!GuiUtil.isAltDown(e))
                doSelectionMoveUi();
            else
                doSelectionCopyUi();
        } else if (src == jItem_CopySelection)
            doSelectionCopyUi();
        else
            super.actionPerformed(e);
    }

}
// JMenu_Series_Folder
