/*
 * Builds the right-click menu for a browser's current file selection and carries out the chosen
 * action on it. The public constructor takes a group-attributes summary of the browser once. That
 * summary supplies both the file array `fRfs` and the flags that enable or disable each item. The
 * items are then laid out, with a nested per-file listing and action submenu shown only when the
 * selection is not every loaded file. `actionPerformed` matches the event source by identity and
 * sends the work to the commander, `CommanderUtil`, dialogs, or background tasks, all over `fRfs`.
 */
package oz.zomg.fileaxy.gui.menu.file;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JMenuItem;

import oz.zomg.fileaxy._common.gui.factory.ModalDialogFactory;
import oz.zomg.fileaxy._common.gui.icon.IconConstants;
import oz.zomg.fileaxy._common.gui.icon.MultIcon;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil.JItem;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.Browsers;
import oz.zomg.fileaxy.browser.CommandKeys;
import oz.zomg.fileaxy.browser.Commander;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.browser.Ui;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.Renamer;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.RfGroupAttributes;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.gui.cell.Component_FileconCellPainter;
import oz.zomg.fileaxy.gui.component.JMenuItem_ByteSize;
import oz.zomg.fileaxy.gui.factory.MenuFactory;
import oz.zomg.fileaxy.gui.factory.MenuItemFactory;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_PathsReceiver;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_Gather;
import oz.zomg.fileaxy.task.CancelTask_FileNotFound;
import oz.zomg.fileaxy.task.hash.CancelTask_MessageDigest;

/**
 * Context menu for the current file selection.
 */
public class JMenu_Fb_RfsSelected extends JMenu_Fb implements ActionListener {

    /**
     * Passed to `MenuFactory.createJMenu_Trash`; `actionPerformed` matches the trash action
     * through `MenuItemFactory.getFirstSubOrArg(jItem_TrashFiles)` rather than through this field
     * directly.
     */
    private static final boolean _IS_DBL_NESTED_MENU = true;

    /**
     * Combined file and manual-refresh icon, shown on the Revalidate item.
     */
    private static final Icon _FILE_REFRESH_ICON =
            new MultIcon(Constants.ICON_FILE, Constants.ICON_REFRESH_MANUAL);

    /**
     * The tooltip names both behaviours of Select None: a plain click clears the selection and an
     * Option click inverts it, matching the `isAltDown` branch in `actionPerformed`.
     */
    private static final String _DESELECT_TIP =
            Concat.toStr("<HTML>Deselect all  <TT>",
                    CommandKeys.MNEMONIC_SELECT_NONE, "</TT><HR>",
                    Constants.OPT_CLICK, " to invert selection");

    private static final String _OPEN_TIP =
            Concat.toStr("<HTML>Open selected files with your default editors / viewers  <TT>",
                    CommandKeys.MNEMONIC_SELECTION_OPEN);

    private static final String _VIEW_TIP =
            Concat.toStr("<HTML>View selected content in a separate window  <TT>",
                    CommandKeys.MNEMONIC_SELECTION_PRESENT);

    private static final String _PROMOTE_TIP =
            "Prefix file selection's dot extensions with '+'";

    private static final String _RENAME_TIP =
            Concat.toStr("<HTML>Rename selected files as an alphanumeric series...  <TT>",
                    CommandKeys.MNEMONIC_UI_RENAME_FILES);

    private static final String _TRASH_TIP =
            Concat.toStr("<HTML>Move selected files to Trash  <TT>",
                    CommandKeys.MNEMONIC_SELECTION_TRASH);

    private static final String _SELECTION_TIP =
            Concat.toStr("<HTML>Create a new window from this selection  <TT>",
                    CommandKeys.MNEMONIC_BROWSER_OF_SELECT);

    private static final String _HASH_TIP = "<HTML>Place selected file's cryptographic<BR>hash on the OS paste buffer";

    private static final String _GATHER_TIP = "<HTML>Choose criteria to match related imports<BR>in every Browser to this selection";

    private static final String _SEARCH_TIP = "<HTML>Search for files that share a<BR>word from selection file names";


    /**
     * The label carries the Option-key sign to hint at the Alt-click inversion.
     */
    private final AbstractButton jItem_DeselectAll =
            new JItem("Select None \u2325", _DESELECT_TIP, Constants.ICON_CLOSE, Constants.DISABLE_ICON_CLOSE, true);

    /**
     * Added to the menu only when the mouse event that opened it had Alt down; otherwise `null` is
     * passed in its place.
     */
    private final AbstractButton jItem_Deselect_ALT =
            new JItem("Invert Selection", "Reverse selection");

    private final AbstractButton jItem_OpenFiles =
            new JItem("Open...", _OPEN_TIP, Constants.ICON_OPEN, Constants.DISABLE_ICON_OPEN);

    private final AbstractButton jItem_ViewContent =
            new JItem("View Content...", _VIEW_TIP, Constants.ICON_VIEW, Constants.DISABLE_ICON_VIEW);

    private final AbstractButton jItem_Promote =
            new JItem("Promote", _PROMOTE_TIP, Constants.ICON_PROMOTION, Constants.DISABLE_ICON_PROMOTE);

    private final AbstractButton jItem_Demote =
            new JItem("Demote", "Remove the '+' prefixing file selection's dot extensions", Constants.ICON_DEMOTE, Constants.DISABLE_ICON_DEMOTE);

    private final AbstractButton jItem_RenameFiles =
            new JItem("Rename...", _RENAME_TIP, Constants.ICON_REORDER, Constants.DISABLE_ICON_REORDER);

    private final AbstractButton jItem_Remove =
            new JItem("Drop Selection", "<HTML>Clears selection from Browser views<BR><I>Does NOT delete files off drive media", Constants.ICON_REMOVE);

    private final AbstractButton jItem_TrashFiles =
            MenuFactory.createJMenu_Trash("Trash Selection", _TRASH_TIP, _IS_DBL_NESTED_MENU);

    private final AbstractButton jItem_SearchWords =
            new JItem("Search by words", _SEARCH_TIP, Constants.ICON_SEARCH);

    private final AbstractButton jItem_Gather =
            new JItem("Gather All...", _GATHER_TIP, Constants.ICON_GATHER, Constants.DISABLE_ICON_GATHER);

    /**
     * The three hash items share one tooltip and pass `null` as their disabled icon.
     */
    private final AbstractButton jItem_ClipMd5 =
            new JItem("Clipboard MD5", _HASH_TIP, FileIconConstants.MD5_ICON, null);

    private final AbstractButton jItem_ClipSha1 =
            new JItem("Clipboard SHA-1", _HASH_TIP, FileIconConstants.SHA1_ICON, null);

    private final AbstractButton jItem_ClipSha256 =
            new JItem("Clipboard SHA-256", _HASH_TIP, FileIconConstants.SHA256_ICON, null);

    private final AbstractButton jItem_Revalidate =
            new JItem("Revalidate", "Forget selection's gathered content information", _FILE_REFRESH_ICON, Constants.DISABLE_ICON_REFRESH);

    /**
     * The files every action works on, taken from the group attributes. Its order is not fixed:
     * the constructor sorts it alphanumerically when a listing is built, and `doFileNameAppend`
     * re-sorts it in natural order before renaming.
     */
    private final Regfi[] fRfs;


    /**
     * Computes `RfGroupAttributes` from the browser's current state and delegates, so one summary
     * feeds both `fRfs` and all enable flags.
     */
    public JMenu_Fb_RfsSelected(final FilesBrowser browser, final MouseEvent event, final Regfi rf) {
        this(browser, event, rf, new RfGroupAttributes(browser));
    }



    /**
     * `rf` is the file under the click; it is handed only to the alphabetical list menu.
     */
    private JMenu_Fb_RfsSelected(final FilesBrowser browser, final MouseEvent event, final Regfi rf, final RfGroupAttributes rfg) {
        super(browser);

        // An empty selection is a precondition violation, but this is checked only when assertions
        // are enabled.
        assert (rfg.count != 0);

        fRfs = rfg.getCopyRfs();

        // Key mnemonics: 0 for Select None, S for View Content, Delete for Trash, F2 for Rename.
        jItem_DeselectAll.setMnemonic(KeyEvent.VK_0);
        jItem_ViewContent.setMnemonic(KeyEvent.VK_S);
        jItem_TrashFiles.setMnemonic(KeyEvent.VK_DELETE);
        jItem_RenameFiles.setMnemonic(KeyEvent.VK_F2);

        // Renaming is allowed only if no directory is protected, not every file is already in
        // Trash, and every parent directory is writable. This one flag also gates Trash, Promote
        // and Demote.
        final boolean isSelectionRenamable = !rfg.isOneOrMoreDirProtected && !rfg.isAllInTrash && rfg.isAllDirWritable;
        // Revalidate is offered if at least one file passes the access-available-now predicate.
        final boolean isAccessAvail = Stream.of(fRfs).anyMatch(RfPredicates.RF_ACCESS_AVAIL_NOW_PREDICATE);
        final boolean isAllExistOK = rfg.isOneOrMoreExist;
        // `isAllExistOK` holds `rfg.isOneOrMoreExist`. SHA-1 is also offered when no file exists
        // but some file already has a SHA-1 available now, whereas MD5 and SHA-256 require the
        // existence flag.
        final boolean isSha1Avail = isAllExistOK || Stream.of(fRfs).anyMatch(RfPredicates.RF_SHA1_AVAIL_NOW);

        jItem_RenameFiles.setEnabled(isSelectionRenamable);

        jItem_TrashFiles.setEnabled(isSelectionRenamable);

        // Promote is hidden in effect when every file is already promoted. For example, three
        // files that all carry the '+' prefix leave Promote disabled, while Demote stays enabled
        // if they are renamable.
        jItem_Promote.setEnabled(isSelectionRenamable && !rfg.isAllPromoted);

        jItem_Demote.setEnabled(isSelectionRenamable && !rfg.isAllDemoted);

        jItem_ViewContent.setEnabled(rfg.isOneOrMoreViewable);

        jItem_OpenFiles.setEnabled(rfg.isAllOpenable);

        jItem_ClipSha1.setEnabled(isSha1Avail);

        jItem_ClipSha256.setEnabled(isAllExistOK);

        jItem_ClipMd5.setEnabled(isAllExistOK);

        jItem_Revalidate.setEnabled(isAccessAvail);

        // folder reveal sub-menu for the selection's parent paths
        final Component jMenu_FolderReveal =
                JMenu_Fb_PathsReceiver.createFolderReveal(browser, JMenu_Fb_PathsReceiver.ETruncator.DISABLE, rfg.parentPathNames);

        //
        // Create and show the 'selected rf' specific menu items.
        //
        // If selection is not same as all loaded files, add...
        final JMenuItem jMenusAndSubMenus;
        // A nested listing plus an action submenu is built only for a partial selection; selecting
        // everything gets a single info item instead.
        if (!browser.getInventory().isSelectionAll()) {
            // Sort the selected files alphanumerically for the listing.
            Arrays.sort(fRfs, RfComparators.ALPHANUM_SEQUENCE_COMPARATOR);

            final JMenuItem jItem_NewBrWithSelection =
                    MenuItemFactory.createJMenuItem_NewBrowserSelection(browser, "New Browser of...", _SELECTION_TIP, Constants.ICON_APPLICATION);
            final JMenuItem jItem_Gather = (JMenuItem) this.jItem_Gather;
            final JMenuItem jItem_SelectSimilarImages =
                    MenuItemFactory.createJMenuItem_SelectSimilarImage(browser, fRfs);
            final JMenuItem jItem_CorrelationExpand =
                    MenuItemFactory.createJMenuItem_CorrelationExpand(browser, fRfs);

            final JMenu_ jMenu_Rfs = new JMenu_("This Selection", Constants.ICON_VERT_SPACER);
            // The list menu receives `jMenu_Rfs`, so the action submenu is reached through it.
            // Choosing a listed file scrolls the browser to that file.
            final JMenu_ jMenu_List_Alphabetically =
                    MenuFactory.createJMenu_RfMcList(browser, browser.getPersister().isShowingIcon(),
                            Component_FileconCellPainter.EFileName.DISABLE, Component_FileconCellPainter.EPerimeter.HALVED,
                            browser.getInventory().humanize(true),
                            jMenu_Rfs, rf, fRfs, (thisFilesBrowser, thisRegfi) -> {
                                thisFilesBrowser.getScrollery().scrollTo(thisRegfi);
                            });

            // FILE action sub-menu.
            jMenu_Rfs
                    .add(jItem_NewBrWithSelection)
                    .add(jItem_SearchWords)
                    .add(this.jItem_Gather)
                    .addSlop()
                    .addJSeparator()
                    .add(jItem_SelectSimilarImages)
                    .add(jItem_CorrelationExpand)
                    .addJSeparator()
                    .addSlop()
                    .add(jItem_ClipMd5)
                    .add(jItem_ClipSha1)
                    .add(jItem_ClipSha256)
                    .addSlop()
                    .addJSeparator()
                    .add(jItem_Revalidate);

            // The list menu becomes the first entry of this menu; `jMenu_Rfs` is not added to this
            // menu directly.
            jMenusAndSubMenus = jMenu_List_Alphabetically;
        }
        else {
            // In this branch the search, gather, similar-image, correlation, hash and revalidate
            // items are never added, so their enable flags have no visible effect.
            jMenusAndSubMenus = MenuItemFactory.createJMenuItem_InfoSelection(browser);
        }

        //
        // add all the sub menu items.
        //
        this
                .add((Component) jMenusAndSubMenus)
                .add(jItem_DeselectAll)
                .add(GuiUtil.isAltDown(event) ? jItem_Deselect_ALT : null)
                .addGap()
                .addJSeparator()
                .add(jItem_RenameFiles)
                .add(jItem_Promote)
                .add(jItem_Demote)
                .addJSeparator()
                .add(jItem_ViewContent)
                .add(jMenu_FolderReveal)
                .add(jItem_OpenFiles)
                .addJSeparator()
                .add(new JMenuItem_ByteSize(fRfs))
                .add(jItem_TrashFiles)
                .addSlop()
                .addJSeparator()
                .addSlop()
                .add(jItem_Remove);

        // Add some supplemental text to menu items.
        final String sDesc = rfg.toString();

        // An enabled item gets the group description appended, e.g. "Trash " followed by
        // `rfg.toString()`. A disabled item keeps its base label.
        if (jItem_TrashFiles.isEnabled()) {
            jItem_TrashFiles.setText(Concat.toStr("Trash ", sDesc));
        }

        if (jItem_Remove.isEnabled()) {
            jItem_Remove.setText(Concat.toStr("Drop ", sDesc));
        }

        // Registration happens last, after every item has been created and placed.
        registerAsListener();
    }






    /**
     * Starts a digest task over the whole `fRfs` selection for the chosen algorithm, with a
     * completion UI in the providing browser.
     */
    private void offerHashingTask(final CancelTask_MessageDigest.EMessageDigest messageDigest) {
        CancelTask_MessageDigest.withCompletionUi(provideFilesBrowser(), messageDigest, fRfs);
    }





    /**
     * First marks each selected file's contents as changed. It then offers a file-not-found task
     * with `ENegate.ENABLE` over the same files.
     */
    private void doRevalidateInfo() {
        Stream
                .of(fRfs)
                .forEach(Regfi::fileContentsChanged);

        final CancelTask_FileNotFound reval =
                new CancelTask_FileNotFound("Revalidating Selection", provideFilesBrowser(), RfPredicates.ENegate.ENABLE, fRfs, (thisBrowser, whatEver) -> {
                    // Repaint every Browser whose inventory holds any of the selected files.
                    Browsers
                            .stream()
                            .map(FilesBrowser::getInventory)
                            .filter((inventory) -> inventory.containsAny(fRfs))
                            .peek(Inventory::setPersistRewrite)
                            .map(Inventory::getFilesBrowser)
                            .map(FilesBrowser::getUi)
                            .forEach(Ui::repaintBrowser);
                });

        reval.offer();
    }





    /**
     * Reached by Alt-clicking Rename: asks for text to append to each selected file name.
     */
    private void doFileNameAppend() {
        final String extString = ModalDialogFactory.showFillInTheBlankQuestion(
                this,
                "Bulk file rename",
                IconConstants.ALERT_WARN_ICON,
                "<HTML>What text to <B>append</B> to selected files names?<BR><I>This is usually a dot extension.",
                "");

        // A cancelled dialog or an empty answer leaves all files unchanged.
        if ((extString != null) && !extString.isEmpty()) {
            // Natural-order sort replaces any alphanumeric order set by the constructor before
            // `Renamer` runs over the array.
            Arrays.sort(fRfs);
            new Renamer(fRfs, extString).doIt();
        }
    }





    /**
     * Dispatches on source identity; the first matching branch wins, and an event from any other
     * source does nothing.
     */
    @Override
    public void actionPerformed(final ActionEvent event) {

        final Object source = event.getSource();
        final FilesBrowser browser = provideFilesBrowser();
        final Commander commander  = browser.getCommander();

        if (source == jItem_DeselectAll) {
            // Option click inverts the selection instead of clearing it.
            if (GuiUtil.isAltDown(event)) {
                commander.selectInverse();
            }
            else {
                commander.selectNone();
            }
        }
        else if (source == jItem_Deselect_ALT) {
            commander.selectInverse();
        }
        else if (source == jItem_Promote) {
            CommanderUtil.promoteUi(this, true, fRfs);
        }
        else if (source == jItem_Demote) {
            CommanderUtil.promoteUi(this, false, fRfs);
        }
        else if ((source == jItem_RenameFiles) && GuiUtil.isAltDown(event)) {
            doFileNameAppend();
        }
        else if (source == jItem_RenameFiles) {
            // Selections larger than 250 files need confirmation. For example, 251 files prompts
            // and 250 does not; any answer other than `YES_OK` aborts before the tab opens.
            if (fRfs.length > 250) {
                final ModalDialogFactory.EUserResponse response = ModalDialogFactory.showConfirmationWarning(
                        this,
                        "Confirm Rename...",
                        Concat.toStr("<HTML>Prepare <B>", StrUtil.formatCountOf(fRfs), "</B> files for Rename?"));

                if (response != ModalDialogFactory.EUserResponse.YES_OK) {
                    return;
                }
            }
            // Rename itself is not done here; the reorder view tab is opened for it.
            commander.viewTab(EAssociation.REORDER);
        }
        else if (source == jItem_Remove) {
            commander.removeSelection();
        }
        else if (source == jItem_ViewContent) {
            commander.viewContent(fRfs);
        }
        else if (source == jItem_OpenFiles) {
            CommanderUtil.openInHostOsUi(fRfs);
        }
        else if (source == jItem_Gather) {
            new YDialog_Fb_Gather(browser, fRfs).showWithinScreen();
        }
        else if (source == jItem_SearchWords) {
            commander.searchTags(false, fRfs);
        }
        else if (source == MenuItemFactory.getFirstSubOrArg(jItem_TrashFiles)) {
            browser.getFsCommand().moveFilesToTrashUi(this, fRfs);
        }
        else if (source == jItem_ClipMd5) {
            // Each clipboard item maps to its own digest: MD5, SHA-256 or SHA-1.
            offerHashingTask(CancelTask_MessageDigest.EMessageDigest.MD5);
        }
        else if (source == jItem_ClipSha256) {
            offerHashingTask(CancelTask_MessageDigest.EMessageDigest.SHA256);
        }
        else if (source == jItem_ClipSha1) {
            offerHashingTask(CancelTask_MessageDigest.EMessageDigest.SHA1);
        }
        else if (source == jItem_Revalidate) {
            doRevalidateInfo();
        }
    }
}
