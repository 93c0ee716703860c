/*
 * Builds Swing menu widgets for a file browser. One is a partition menu that summarises free space
 * and media flags for a directory. Another is a trash entry whose label, tooltip and enabled state
 * follow the folder's protection and contents. A third is a menu that embeds a scrollable list of
 * files. The trash-path builder hands its choice to the generic trash builder, and the short
 * file-list builder fills in display defaults before calling the full one; every method is static
 * and returns a newly built component.
 */
package oz.zomg.fileaxy.gui.factory;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.function.BiConsumer;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.factory.JMenuItemFactory;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.io.MsWinDriveUnMount;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.folder.BrowserFolderAttributes;
import oz.zomg.fileaxy.core.folder.PartitionAttribute;
import oz.zomg.fileaxy.gui.cell.Component_FileconCellPainter;
import oz.zomg.fileaxy.gui.cell.JList_MC_Rf;

/** Create menu items, and menu item widgets */
public class MenuFactory implements Design.Factory {

    private static final boolean _IS_SHOW_PARTITION_TYPE_IN_PROGRESS_BAR = false;

    private MenuFactory() {
    }

    /**
     * Returns a sub-menu of partition details when attributes can be created for the directory;
     * when creation yields null it returns a single red informational item whose tooltip is the
     * unmount text for that directory.
     */
    public static AbstractButton createJMenu_PartitionInfo(final File dir, final String tooltip) {
        final PartitionAttribute partInfo = PartitionAttribute.create(dir);
        final AbstractButton component;
        if (partInfo != null) {
            final String _hqBytesAvail = FileUtil.humanizeByteSize(partInfo.partitionFreeSize);
            final String _hqByteSize = FileUtil.humanizeByteSize(partInfo.partitionByteSize);
            final String hqFreeVsSizeStr =
                Concat.toStr(_hqBytesAvail, " free of ", _hqByteSize);

            final String partitionName = partInfo.fsName;
            final String typeOfFs = partInfo.fsType;
            // Prefers the file system name as the label and falls back to the type when the name
            // is empty or equals it, so an empty name with type X gives the label X.
            final String partitionLabel =
                ! partitionName.isEmpty() && ! partitionName.equals(typeOfFs)
                ? partitionName
                : typeOfFs;

            final String exactFreeVsSizeStr =
                Concat.toStr(StrUtil.formatWhole(partInfo.partitionFreeSize), " free of ", StrUtil.formatWhole(partInfo.partitionByteSize), " bytes");
            final String freePercentStr =
                Concat.toStr(Integer.toString(partInfo.freePercentage), "% free");
            final String usedPercentStr =
                Concat.toStr(Integer.toString(partInfo.usedPercentage), "% used");
            // Writable file systems put the free percentage in the bar's tooltip and others put
            // the used percentage, while the bar value itself is always the used percentage.
            final String progBarStatus =
                partInfo.isFsWriteCapable
                ? freePercentStr
                : usedPercentStr;

            final String label_hexSN = Concat.toStr("#", partInfo.snText);

            final JMenuItem hqFreeVsSizeStrItem = JMenuItemFactory.createJMenuItem_Info(
                hqFreeVsSizeStr, exactFreeVsSizeStr);
            final JMenuItem fsTypeItem = JMenuItemFactory.createJMenuItem_Info(typeOfFs, tooltip);
            final AbstractButton roItem = JMenuItemFactory.createJMenuItem_Info("Read-only", tooltip);
            final AbstractButton removableItem = JMenuItemFactory.createJMenuItem_Info("Removable", tooltip);
            final AbstractButton cdRomItem = JMenuItemFactory.createJMenuItem_Info("Optical Media", tooltip);
            final AbstractButton snItem = JMenuItemFactory.createJMenuItem_Info(label_hexSN, tooltip);

            final int progBarMin = 0;
            final int progBarMax = 100;
            final JProgressBar freeSpaceProgBar = new JProgressBar(progBarMin, progBarMax);
            // The bar is greyed out for a read-only partition or when zero bytes are free.
            freeSpaceProgBar.setEnabled(! partInfo.isFsReadOnly && partInfo.partitionFreeSize != 0);
            freeSpaceProgBar.setValue(partInfo.usedPercentage);
            freeSpaceProgBar.setToolTipText(progBarStatus);

            // Each flag item is always added to the menu but is visible only when its attribute
            // holds; the serial item hides when the serial number is zero.
            roItem.setVisible(partInfo.isFsReadOnly);
            removableItem.setVisible(partInfo.isRemovableMedia);
            cdRomItem.setVisible(partInfo.isCdRom);
            snItem.setVisible(partInfo.volumeSerialNumber != 0);

            final AbstractButton menu = new JMenu_(partitionLabel, tooltip)
                .add((Component) hqFreeVsSizeStrItem)
                .add(freeSpaceProgBar)
                .add((Component) fsTypeItem)
                .add(roItem)
                .add(removableItem)
                .add(cdRomItem)
                .add(snItem);
            menu.setFont(Constants.FONT_SANS_13_BOLD_ITALIC);
            component = menu;
        } else {
            final AbstractButton unMountedItem = JMenuItemFactory.createJMenuItem_Info(
                Concat.toStr("Unavailable ", Constants.PARTITION, "  ", Character.toString(Constants.GLYPH_INFORM)),
                MsWinDriveUnMount.getUnmountedText(dir)
            );
            unMountedItem.setForeground(Color.RED);
            component = unMountedItem;
        }
        return component;
    }

    /**
     * Picks the trash entry's label, tooltip and enabled state. The three enabled outcomes are
     * trashing the folder's files, trashing an empty folder, and trashing the folder with its
     * empty sub-folders; only the first builds the Move To Trash sub-menu.
     */
    public static AbstractButton createJMenu_TrashPath(final BrowserFolderAttributes attributes, final boolean isTrashMenu) {
        final File dirDir = attributes.dir;

        boolean enabledMenu = true;
        final String menuLabel;
        final String menuTooltip;
        boolean supportMoveToTrash = false;
        // A protected, trash or missing directory skips to a disabled Trash Folder item, whose
        // tooltip tells a missing directory apart from a protected one.
        if (attributes.isNotProtectOrTrash && attributes.isDirExist) {
            // Trashing files needs the trash-menu flag, at least one child file, and at least one
            // of those files still existing; otherwise the folder itself is considered.
            if (isTrashMenu && attributes.isOneOrMoreRf && RfPredicates.anyMatch(attributes.childRfs, RfPredicates.RF_EXISTS_PREDICATE)) {
                final String countStr = StrUtil.formatWhole(attributes.childRfCount);
                menuLabel = Concat.toStr("Trash ", countStr, " Files");
                menuTooltip = "Move imported files and child files to Trash";
                supportMoveToTrash = true;
            } else if (! DirectoryUtil.isContainingAnything(dirDir)) {
                menuLabel = "Trash Empty Folder";
                menuTooltip = "Delete empty directory";
            } else if (! (attributes.isDirReadable)
                || (attributes.getDirEphemera().isContainingAnyFiles())
                || (! attributes.getDirEphemera().isContainingAnyChildDirs())
                || (DirectoryUtil.isContaingAny(dirDir, attributes.passReguSymbOrNonEmptySubdirsFilter()))) {
                // Reached when the directory is unreadable, holds files, has no child directories
                // despite not being empty, or has a child passing the filter from
                // passReguSymbOrNonEmptySubdirsFilter, so the entry is shown but disabled.
                menuLabel = "Trash Path";
                menuTooltip = "<HTML>Can not delete when non-empty sub-folders or non-imported files are present<BR><I>You could move directory elsewhere from parent";
                enabledMenu = false;
            } else {
                // Counts the directory itself plus the child directories returned, so a folder
                // with two empty sub-folders gives Trash 3 Empty Folders.
                final String trashCountStr =
                    StrUtil.formatWhole(1 + attributes.getDirEphemera().getChildDirs(false, false).length);
                menuLabel = Concat.toStr("Trash ", trashCountStr, " Empty Folders");
                menuTooltip = "Delete directory and empty sub-folders";
            }
        } else {
            menuLabel = "Trash Folder";
            menuTooltip = attributes.isDirExist
                ? "Can not delete protected directory"
                : "Directory not available";
            enabledMenu = false;
        }
        final AbstractButton item = createJMenu_Trash(menuLabel, menuTooltip, supportMoveToTrash);
        item.setMnemonic(127);
        item.setEnabled(enabledMenu);
        return item;
    }

    /**
     * @param moveToTrash when true, the trash item becomes a "Move To Trash" entry inside a sub-menu that forwards its action listeners to it
     */
    public static AbstractButton createJMenu_Trash(final String menuLabel, final String menuTooltip, final boolean moveToTrash) {
        final JMenuItem jmi = new ButtonUtil.JItem(menuLabel, menuTooltip, Constants.ICON_TRASH, Constants.DISABLE_ICON_TRASH);
        if (! moveToTrash) {
            return jmi;
        } else {
            jmi.setText("Move To Trash");
            final JMenu_ menu = new JMenu_(menuLabel, menuTooltip, Constants.ICON_TRASH, Constants.DISABLE_ICON_TRASH) {
                @Override
                public void addActionListener(ActionListener l) {
                    // Listeners added to the sub-menu go to the inner item instead, and one
                    // already registered there, compared by identity, is skipped so repeated adds
                    // do not make one click fire it twice.
                    if (Util.indexOfIdentity(l, jmi.getActionListeners()) == -1) {
                        jmi.addActionListener(l);
                    }
                }
            };
            // The chained add returns the sub-menu now holding the relabelled item, and the
            // sub-menu is what callers receive.
            return menu.add(jmi);
        }
    }

    /**
     * Takes the icon setting from the persisted preferences, always shows file names with the
     * normal perimeter, builds a select-similar-image item from the other files, and delegates to
     * the full overload.
     */
    public static JMenu_ createJMenu_RfMcList(final FilesBrowser browser, final String menuLabel,
        final Regfi selectedRf, final Regfi[] otherRfs,
        final BiConsumer<FilesBrowser, Regfi> onMenuItemClicked
    ) {
        final boolean isShowIcon = browser.getPersister().isShowingIcon();
        final Component_FileconCellPainter.EFileName showName = Component_FileconCellPainter.EFileName.ENABLE;
        final Component_FileconCellPainter.EPerimeter perimeterColor = Component_FileconCellPainter.EPerimeter.NORMAL;
        final JMenuItem fsExtraClickEcho = MenuItemFactory.createJMenuItem_SelectSimilarImage(browser, otherRfs);
        final JMenu_ jMenu = createJMenu_RfMcList(
            browser, isShowIcon, showName, perimeterColor,
            menuLabel, fsExtraClickEcho, selectedRf, otherRfs, onMenuItemClicked);
        return jMenu;
    }

    public static JMenu_ createJMenu_RfMcList(final FilesBrowser browser, final boolean isShowIcon,
        final Component_FileconCellPainter.EFileName showName, final Component_FileconCellPainter.EPerimeter perimeterColor,
        final String menuLabel, final JMenuItem fsExtraClickEcho,
        final Regfi selectedRf, final Regfi[] otherRfs, final BiConsumer<FilesBrowser, Regfi> onMenuItemClicked
    ) {
        final JList_MC_Rf jlistRfMc = new JList_MC_Rf(browser, isShowIcon, showName, perimeterColor, selectedRf, otherRfs, onMenuItemClicked);
        // Wraps the list in a scroll pane tied to the browser's owning window, passing 3 rather
        // than 5 as the last argument when icons are shown.
        final Component jScrollPane = JList_MC_Rf.createScrollPane(browser.getUi().getOwningWindow(), jlistRfMc, 4, isShowIcon ? 3 : 5);
        final Icon bullet = otherRfs.length != 0 ? Constants.ICON_VERT_SPACER : null;
        final JMenu_ menu = new JMenu_(menuLabel, bullet)
            .add(fsExtraClickEcho)
            .addJSeparator(fsExtraClickEcho != null)
            .add(jScrollPane);
        menu.setFont(Constants.FONT_SANS_13_BOLD_ITALIC);
        // With no other files the menu has no bullet icon and is disabled, so an empty list cannot
        // be opened.
        menu.setEnabled(otherRfs.length != 0);
        return menu;
    }
}
