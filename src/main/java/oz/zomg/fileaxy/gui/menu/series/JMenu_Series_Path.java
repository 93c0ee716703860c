/*
 * Builds the popup menu for a path series column, i.e. one directory. A BrowserFolderAttributes
 * snapshot passed in decides which items are shown, enabled or added. The constructor enables the
 * rename, refresh, view and open items from those attributes and adds partition info for
 * filesystem roots. After building the menu, it asks the series' folder to refresh its child
 * folders. actionPerformed handles rename, refresh and trash itself and passes other sources to
 * the superclass.
 */
package oz.zomg.fileaxy.gui.menu.series;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;

import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.impl.JMenu_RevealParentDirs;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.series.SeriesController_Path;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.folder.BrowserFolderAttributes;
import oz.zomg.fileaxy.gui.component.JMenuItem_ByteSize;
import oz.zomg.fileaxy.gui.factory.MenuFactory;
import oz.zomg.fileaxy.gui.factory.MenuItemFactory;

/**
 * Offers directory actions when the user clicks on a path column.
 */
public class JMenu_Series_Path extends AJMenu_Series {

    private static final boolean _IS_DIFF_ITEM_REPARENTED_HERE = false;

    private final AbstractButton
            jItem_RenameDirectory = new ButtonUtil.JItem("Rename...", "Change only this folder's name"),
            jItem_RefreshDirectory = new ButtonUtil.JItem("Refresh", "Catch up this path and all its sub-folders with files on media", Constants.ICON_REFRESH_MANUAL, Constants.DISABLE_ICON_REFRESH),
            jItem_TrashDirectoryOrFiles,
            jItem__InfoChildByteSize;

    /**
     * Attributes of the clicked directory, captured once at construction and reused by the trash
     * handler.
     */
    private final BrowserFolderAttributes fBfa;

    // ------------------------------------------------------------------------
    // PUBLIC ~ INSTANTIATORS
    // ------------------------------------------------------------------------
    //
    public JMenu_Series_Path(SeriesController_Path sControl, BrowserFolderAttributes bfa, MouseEvent ev, FileUtil.EPathOperation operation) {
        super(sControl);
        // Only MOVE or COPY is accepted, and this is checked only when assertions are enabled.
        assert operation == FileUtil.EPathOperation.MOVE || operation == FileUtil.EPathOperation.COPY;
        fBfa = bfa;
        boolean isDirExist = bfa.isDirExist;
        // A missing directory still gets a menu, marked with a not-found border.
        if (!isDirExist)
            setBorder(Constants.BORDER_FILE_NOT_FOUND);

        jItem_TrashDirectoryOrFiles = MenuFactory.createJMenu_TrashPath(fBfa, true);
        jItem_RenameDirectory.setMnemonic(KeyEvent.VK_F2);
        jItem_RefreshDirectory.setMnemonic(KeyEvent.VK_F5);

        // Rename is refused for protected or trash dirs and for filesystem roots. Refresh is
        // disabled while a path watcher is registered for the dir.
        jItem_RenameDirectory.setEnabled(bfa.isNotProtectOrTrash && !bfa.isFsRootDir);
        jItem_RefreshDirectory.setEnabled(isDirExist && !bfa.isPathWatcherServiceRegistered());
        jItem_ViewContent.setEnabled(isDirExist && bfa.isDirReadable && bfa.isOneOrMoreRfViewable);
        // Opening is allowed in a non-crucial dir even if not every file is viewable; in a crucial
        // dir every file must be viewable.
        jItem_OpenFiles.setEnabled(isDirExist && bfa.isDirReadable && (bfa.isAllRfViewable || !bfa.isDirCrucial));

        jItem_RenameDirectory.setVisible(!bfa.isTheTrashDir && !bfa.isFsRootDir);
        jItem__InfoChildByteSize = new JMenuItem_ByteSize(bfa.childRfs);

        JMenu_TitleSeries_Path mTitle = new JMenu_TitleSeries_Path(sControl, ev, bfa, operation);

        // Exactly one of the next two entries is non-null: a root gets its partition info, and any
        // other dir gets a gap.
        add(mTitle)
                .add(!bfa.isFsRootDir ? null : MenuFactory.createJMenu_PartitionInfo(bfa.dir, mTitle.getToolTipText()))
                .add(!bfa.isFsRootDir ? GuiFactory.createGap() : null)
                .add(jItem_RenameDirectory)
                .add((Component) null)
                .addJSeparator()
                .add(jItem_ViewContent)
                .add(new JMenu_RevealParentDirs(bfa.dir))
                .add(jItem_RefreshDirectory)
                .addJSeparator(!bfa.isTheTrashDir)
                .add(new JMenu_Fb_DirsRelated(sControl, bfa))
                .addJSeparator()
                .add(jItem__InfoChildByteSize)
                .add(jItem_TrashDirectoryOrFiles)
                .addJSeparator()
                .add(jItem__InfoSeriesCount)
                .add(MenuItemFactory.createJMenuItem_DropPaths(bfa))
        ;
        // Called after the menu is assembled; the items above were built from the attributes
        // captured beforehand.
        sControl.getFolder().refreshChildFolders();

        registerAsListener();
    }

    private String getDirectoryPathName() {
        return getSC().toString();
    }

    private void doMoveToTrash() {
        FilesBrowser fb = getFilesBrowser();
        // Does nothing for protected or trash dirs, or for a dir that no longer exists.
        if (fBfa.isNotProtectOrTrash && fBfa.isDirExist) {
            // If at least one child file still exists, the files are sent to the trash through the
            // UI. Otherwise only a file-less dir tree remains, so the dir and its empty subdirs
            // are deleted.
            if (fBfa.isOneOrMoreChildRf && RfPredicates.anyMatch(fBfa.childRfs, RfPredicates.RF_EXISTS_PREDICATE))
                fb.getFsCommand().moveFilesToTrashUi(this, fBfa.childRfs);
            else // may have dirs but no RF files
                fb.getFsCommand().deleteFileslessDirAndEmptySubdirs(fBfa);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final Object src = e.getSource();
        if (src == jItem_RenameDirectory)
            CommanderUtil.renameDirectoryUi(this, getDirectoryPathName());
        else if (src == jItem_RefreshDirectory)
            fBfa.getScPath().refreshSubirectoriesAndFiles();
        else if (src == MenuItemFactory.getFirstSubOrArg(jItem_TrashDirectoryOrFiles))
            doMoveToTrash();
        else
            super.actionPerformed(e);
    }

}
// JMenu_Series_Path
