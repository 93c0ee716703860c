/*
 * Builds the right-click menu for one folder in a files browser. It computes a
 * `BrowserFolderAttributes` snapshot once in the constructor and keeps it in `fBfa`, so both the
 * item enable flags and the later clicks use the folder state from when the menu opened. The
 * constructor builds a titled submenu: context jumps, a new-browser item, the modified time, info
 * about the external selection, and a move, copy or portal entry chosen by `movePathOperation`. It
 * then adds rename, import, reveal, scroll, trash and drop-paths items, and finally registers
 * listeners. `actionPerformed` tells the items apart by the identity of the event source. All move
 * and copy actions, portal ones included, go through `doSelectionMoveUi` or `doSelectionCopyUi`.
 */
package oz.zomg.fileaxy.gui.menu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JMenu;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.browser.BrowserFactory;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Scrollery;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.RfTextUtil;
import oz.zomg.fileaxy.core.folder.BrowserFolderAttributes;
import oz.zomg.fileaxy.gui.factory.MenuFactory;
import oz.zomg.fileaxy.gui.factory.MenuItemFactory;

/**
 * Context menu for a folder.
 */
@SuppressWarnings("MagicCharacter")
public class JMenu_Fb_Directory extends JMenu_Fb implements ActionListener {

  /**
   * Tooltip for both import items, written as HTML so a rule separates the plain action from the
   * option-click variant that opens a new browser.
   */
  private static final String
        _IMPORT_TIP
      = Concat.toStr(
                      "<HTML>"
                    , "Examine files in this folder and its sub-folders with this window"
                    , "<HR>"
                    , Constants.OPT_CLICK
                    , " into new Browser alone")
      ;

  /**
   * Tooltip for the move item; it notes that option-click copies instead, which matches
   * `actionPerformed` calling `doSelectionCopyUi` when Alt is down.
   */
  private static final String
        _MOVE_TIP
      = Concat.toStr(
                      "<HTML>"
                    , "Relocate selected files to folder"
                    , "<HR>"
                    , Constants.OPT_CLICK
                    , " to copy")
      ;

  private static final String
        _REVEAL_TIP
      = Concat.toStr("Open folder in ", Constants.HOST_WINDOW_MANAGER);

  private static final String
        _IMPORT_TEXT       = "Import... \u2325"
      , _MOVE_TEXT         = "Move Selection Here \u2325"
      ;

  /**
   * Most items are built as field initializers, which run before the constructor body sets their
   * enablement. `jItem_TrashDir` is left for the constructor because its factory needs the folder
   * attributes.
   */
  private final AbstractButton
        jItem_Rename         = new ButtonUtil.JItem(
                                  "Rename...",
                                  "Change only this folder's name")
      , jItem_NewBrowserOf   = new ButtonUtil.JItem(
                                  "New Browser of...",
                                  "Create a new window with this and all its contained folders",
                                  Constants.ICON_APPLICATION)
      , jItem_Import         = new ButtonUtil.JItem(
                                  _IMPORT_TEXT,
                                  _IMPORT_TIP,
                                  Constants.ICON_IMPORT,
                                  Constants.DISABLE_ICON_IMPORT,
                                  true)
      , jItem_Import_ALT     = new ButtonUtil.JItem(
                                  "Import into new Browser",
                                  _IMPORT_TIP)
      , jItem_Reveal         = new ButtonUtil.JItem(
                                  "Reveal...",
                                  _REVEAL_TIP,
                                  Constants.ICON_REVEAL_DIR,
                                  Constants.DISABLE_ICON_FOLDER)
      , jItem_Scroll         = new ButtonUtil.JItem(
                                  "Go to Path",
                                  "Scroll directly to folder",
                                  Constants.ICON_GO_TO,
                                  Constants.DISABLE_ICON_GO_TO)
      , jItem_MoveSelection  = new ButtonUtil.JItem(
                                  _MOVE_TEXT,
                                  _MOVE_TIP,
                                  Constants.ICON_MOVE,
                                  Constants.DISABLE_ICON_MOVE,
                                  true)
      , jItem_CopySelection  = new ButtonUtil.JItem(
                                  "COPY Selection Here",
                                  "Duplicate selected files to folder",
                                  Constants.ICON_COPY,
                                  Constants.DISABLE_ICON_COPY)
      , jItem_TrashDir
      ;

  /**
   * Folder attributes captured at construction; `actionPerformed` reads the directory, path and
   * flags from here rather than re-querying the file system.
   */
  private final BrowserFolderAttributes
      fBfa;


  /**
   * `movePathOperation` may be null (no move or copy entry is shown), MOVE or COPY, as the assert
   * requires; `menuInvocationMouseEvent` may be null, which counts as Alt not held.
   */
  public JMenu_Fb_Directory(
          final FilesBrowser                  filesBrowser,
          final MouseEvent                    menuInvocationMouseEvent,
          final File                          dirLeastCanonicalRep,
          final FileUtil.EPathOperation   movePathOperation) {
    super(filesBrowser);
    assert movePathOperation == null
            || movePathOperation == FileUtil.EPathOperation.MOVE
            || movePathOperation == FileUtil.EPathOperation.COPY;

    // Stores the snapshot in the field for `actionPerformed` and keeps a short local alias for the
    // many flag reads below.
    final BrowserFolderAttributes
          bfa           =  this.fBfa = new BrowserFolderAttributes(filesBrowser, dirLeastCanonicalRep)
      ;


    // A border on the whole menu marks a folder that no longer exists; the title submenu is also
    // disabled in that case.
    if (!bfa.isDirExist)
      this.setBorder(Constants.BORDER_FILE_NOT_FOUND);

    this.jItem_Rename        .setMnemonic(KeyEvent.VK_F2);
    this.jItem_NewBrowserOf  .setMnemonic(KeyEvent.VK_N);
    this.jItem_Reveal        .setMnemonic(KeyEvent.VK_R);

    // The trash item must be assigned before it is added to the menu and before
    // `registerAsListener` runs.
    this.jItem_TrashDir = MenuFactory.createJMenu_TrashPath(bfa, false);

    // Portal UI needs both the portal flag and at least one destination path; a portal with an
    // empty `portalIntoPathNames` falls back to the plain move or copy item.
    final boolean
          isSelectionMove   = movePathOperation == FileUtil.EPathOperation.MOVE
        , isPortalUi        = bfa.isPortal  &&  bfa.portalIntoPathNames.length != 0
        , isPrimaryClickAlt = menuInvocationMouseEvent != null  &&  GuiUtil.isAltDown(menuInvocationMouseEvent)
      ;

    // Rename is refused for protected or trash folders and for file-system roots; for the trash
    // folder itself the item is also hidden.
    this.jItem_Rename       .setEnabled(bfa.isNotProtectOrTrash  &&  !bfa.isFsRootDir);
    this.jItem_NewBrowserOf .setEnabled(bfa.isDirExist);
    this.jItem_Import       .setEnabled(bfa.isDirExist  &&  bfa.isDirReadable);
    this.jItem_Import_ALT   .setEnabled(bfa.isDirExist  &&  bfa.isDirReadable);
    this.jItem_Reveal       .setEnabled(bfa.isDirExist  &&  bfa.isDirReadable);

    this.jItem_MoveSelection.setEnabled(bfa.isExternalSelMoveEligible);
    this.jItem_CopySelection.setEnabled(bfa.isExternalSelCopyEligible);

    // When the folder is already reachable in the browser's scroll view, the import item is
    // relabelled and re-iconed as a refresh.
    this.jItem_Scroll.setEnabled(bfa.isAvailableAsSc);
    if (bfa.isAvailableAsSc) {
      // Folder is already shown, so importing it again means refreshing it.
      this.jItem_Import.setText("Refresh \u2325");
      this.jItem_Import.setIcon        (Constants.ICON_REFRESH_MANUAL);
      this.jItem_Import.setDisabledIcon(Constants.DISABLE_ICON_REFRESH);
    }

    this.jItem_Rename.setVisible(!bfa.isTheTrashDir);

    // The preview submenu gets an Add Favorite item inserted at index 0, so it appears above the
    // preview content.
    final JMenu
          jm_ContextJumps  = new JMenu_Fb_DirPreview(filesBrowser, bfa);


    jm_ContextJumps.add(
        MenuItemFactory.createJMenuItem_AddFavorite(
          filesBrowser,
          dirLeastCanonicalRep),
        0);


    // The title submenu's tooltip is the folder's POSIX permission table.
    final String
        tipText = RfTextUtil.getPermissionsTable(true, bfa.posixFileAttr);

    // -- Construct this menu w/ given separators and items.
    final JMenu_
        f_andClose =
      new JMenu_(
          bfa.folderName,
          tipText,
          bfa.getIcon());
        // A bold serif font sets the folder-name title apart from the action items.
        f_andClose.setFont   (Constants.FONT_SERIF_13_BOLD);
        f_andClose.setEnabled(bfa.isDirExist);

    // A portal submenu is built only when the folder is a usable portal and a move or copy was
    // requested. The MOVE variant is gated by `isSelectionMovable` and the COPY variant by
    // `isExternalSelCopyEligible`. Each callback ignores the browser argument and passes the
    // chosen portal destination to the matching do…Ui method.
    final JMenu
        jmPortal = (isPortalUi  &&  movePathOperation != null)
            ?
                   (isSelectionMove
                      ? new JMenu_Fb_PathsReceiver(
                            Constants.ICON_MOVE
                          , "Move Selection thru Portal"
                          , "Relocate selected files to Portal's destination folder"
                          , filesBrowser
                          , UiConstants.EFileLabel.ABSOLUTE_PATH
                          , JMenu_Fb_PathsReceiver.ETruncator.ENABLE
                          , JMenu_Fb_PathsReceiver.EGoToPathOption.DISABLE
                          , UiConstants.EEnableWhen.WRITABLE
                          , bfa.isSelectionMovable
                          , bfa.portalIntoPathNames
                          , (final FilesBrowser portalBrowser, final File portalDir) -> this.doSelectionMoveUi(portalDir)
                          )
                      : new JMenu_Fb_PathsReceiver(
                            Constants.ICON_COPY
                          , "COPY Selection thru Portal"
                          , "Duplicate selected files to Portal's destination folder"
                          , filesBrowser
                          , UiConstants.EFileLabel.ABSOLUTE_PATH
                          , JMenu_Fb_PathsReceiver.ETruncator.ENABLE
                          , JMenu_Fb_PathsReceiver.EGoToPathOption.DISABLE
                          , UiConstants.EEnableWhen.WRITABLE
                          , bfa.isExternalSelCopyEligible
                          , bfa.portalIntoPathNames
                          , (final FilesBrowser portalBrowser, final File portalDir) -> this.doSelectionCopyUi(portalDir)
                          )
                   )
            : null
      ;

    if (jmPortal != null) {
      assert movePathOperation != null;

      // The disabled icon and enable flag repeat the constructor's choice per operation, so a
      // disabled portal entry still shows a move or copy glyph.
      jmPortal.setDisabledIcon(isSelectionMove ? Constants.DISABLE_ICON_MOVE : Constants.DISABLE_ICON_COPY);

      jmPortal.setEnabled(isSelectionMove ? bfa.isSelectionMovable : bfa.isExternalSelCopyEligible);

      // The portal border goes on the portal entry, the title submenu and this menu, so every
      // level shows that the folder is a portal.
      jmPortal. setBorder(Constants.BORDER_PORTAL);
      f_andClose.setBorder(Constants.BORDER_PORTAL);

      this.setBorder(Constants.BORDER_PORTAL);
    }

    // Picks the entry for the title submenu. Null means no operation was requested; a portal menu
    // takes priority; otherwise the choice follows the operation. For example, COPY with no portal
    // yields `jItem_CopySelection`.
    final AbstractButton
        jItem_Move =
            movePathOperation == null
              ? null
              : jmPortal != null
                    ? jmPortal
                    : isSelectionMove
                        ? jItem_MoveSelection
                        : jItem_CopySelection;

    // Title submenu contents; `jItem_Move` may be null here when `movePathOperation` was null.
    f_andClose
        .add(jm_ContextJumps)
        .add(this.jItem_NewBrowserOf)
        .addJSeparator()
        .add(
          MenuItemFactory.createJMenuItem_Shaded(
            bfa.lastModifiedEpochMs))
        .addJSeparator()
        .add(
          MenuItemFactory.createJMenuItem_InfoExternalSelection(
            bfa))
        .add(
          jItem_Move)
        ;

    // The second import item is passed only when the invoking mouse event had Alt down; otherwise
    // null is passed in its slot.
    this.add(f_andClose)
        .addSlop()
        .add(this.jItem_Rename)
        .addJSeparator()
        .add(this.jItem_Import)
        .add(menuInvocationMouseEvent == null || !GuiUtil.isAltDown(menuInvocationMouseEvent) ? null : this.jItem_Import_ALT)
        .add(this.jItem_Reveal)
        .add(this.jItem_Scroll)
        .addJSeparator()
        .addSlop()
        .add(this.jItem_TrashDir)
        .addSlop()
        .addJSeparator()
        .add(
          MenuItemFactory.createJMenuItem_DropPaths(
            bfa));


    // -- Register listeners.
    this.registerAsListener();
  }



  /**
   * Dispatches on which item fired, by reference comparison against the fields; sources that are
   * none of them are ignored.
   */
  @Override
  public void actionPerformed(final ActionEvent actionEvent) {
    final Object
        src     = actionEvent.getSource()
      ;

    // Alt is read from the click itself, independently of whether Alt was held when the menu was
    // opened.
    final boolean
        altDown   = GuiUtil.isAltDown       (actionEvent)
      ;

    final
        FilesBrowser
          filesBrowser     = this.provideFilesBrowser()
        ;

    // The target folder comes from the snapshot, so a click acts on the folder the menu was built
    // for.
    final File
        dirLcRep = fBfa.dir;


         // Rename uses the snapshot's absolute path name, while New Browser uses its scroll-view
         // path.
         if (src == this.jItem_Rename)       CommanderUtil.renameDirectoryUi(this, fBfa.absPathName);
    else if (src == this.jItem_NewBrowserOf) BrowserFactory.create(fBfa.getScPath());
    else if (src == this.jItem_Import)       {              //   Import into this or new Browser solely.
      // Without Alt, the current browser's import chooser is opened on this folder without
      // selecting the imported files. With Alt, a fresh browser is created for the folder and
      // shows its PATH tab, the same as the second import item.
      if (!altDown)
        filesBrowser.getCommander().chooserUi_Imports(/* bSelect */ false, dirLcRep.getAbsolutePath());
      else
        BrowserFactory.create(dirLcRep)
            .getCommander().viewTab(EAssociation.PATH);
    }
    else if (src == this.jItem_Import_ALT)
      BrowserFactory.create(dirLcRep)
            .getCommander().viewTab(EAssociation.PATH);
    else if (src == this.jItem_Reveal)        CommanderUtil.reveal(dirLcRep);   // Open folder with host-os's native file-explorer.
    else if (src == this.jItem_Scroll) {
      // Repeats the availability check, although the item is only enabled when it holds; the
      // scroll view then falls back to a directory picker if the folder has no file.
      if (fBfa.isAvailableAsSc)
          filesBrowser.getScrollery().show(
                dirLcRep
              , Scrollery.EWhenFolderContainsNoFile.DIR_PICKER);
    }
    else if (src == this.jItem_TrashDir) {
      // Hands the whole attribute snapshot, not just the directory, to the browser's file-system
      // command.
      filesBrowser.getFsCommand().deleteFileslessDirAndEmptySubdirs(fBfa);
    }
    else if (src == this.jItem_MoveSelection)
      if (!altDown)
        doSelectionMoveUi (dirLcRep);
      else
        doSelectionCopyUi (dirLcRep);
    else if (src == this.jItem_CopySelection)  {  // Duplicate Browser's selection into this folder.
      doSelectionCopyUi (dirLcRep);
    }
  }





  /**
   * Moves the browser's currently selected files into `dest`, with this menu as the UI parent. It
   * is used by the move item and by the portal MOVE callback, so a portal move targets the portal
   * destination instead of this folder.
   */
  private void doSelectionMoveUi(final File dest) {
    this.provideFilesBrowser()
        .getFsCommand()
        .moveFilesUi(
          this,
          dest.getAbsolutePath(),
          false,
          this.provideFilesBrowser().getInventory().copySelectedRfs());
  }

  /**
   * Copy counterpart of `doSelectionMoveUi`. It is reached from the copy item, from the move item
   * with Alt, and from the portal COPY callback.
   */
  private void doSelectionCopyUi(final File dest) {
    this.provideFilesBrowser()
        .getFsCommand()
        .copyFilesUi(
          this,
          dest.getAbsolutePath(),
          false,
          this.provideFilesBrowser().getInventory().copySelectedRfs());
  }

}
