package oz.zomg.fileaxy.gui.menu.series;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.factory.JMenuItemFactory;
import oz.zomg.fileaxy._common.gui.icon.IconFactory2;
import oz.zomg.fileaxy._common.gui.icon.MultIcon;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.BrowserFactory;
import oz.zomg.fileaxy.browser.Commander;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.Associator_Path;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.SeriesController_Path;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.MiscUtil;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.ExtensionHistogram;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfCentral;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.RfTextUtil;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.core.file.ui.FileControlConfig;
import oz.zomg.fileaxy.core.folder.BrowserFolderAttributes;
import oz.zomg.fileaxy.gui.cell.JList_MC_Rf;
import oz.zomg.fileaxy.gui.factory.MenuItemFactory;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_FolderChooser;
import oz.zomg.fileaxy.task.TheWorker;
import oz.zomg.fileaxy.task.diff.CancelTask_DirectoryScout;
import oz.zomg.fileaxy.task.diff.CancelTask_DirectorySync;
import oz.zomg.fileaxy.task.mvcp.UndoTask_DirectoryCopy2;
import oz.zomg.fileaxy.task.mvcp.UndoTask_DirectoryMove;

class JMenu_TitleSeries_Path //
     extends AJMenu_Fb_TitleSeries {
   /**
    * When true, the constructor calls checkModified right after reading the folder's modification
    * time; as false that call is skipped.
    */
   private final static boolean _IS_CHECK_FOR_FILE_MODIFICATIONS = false;
   /**
    * Copied into isGatheringInfo in the constructor; only when true is the gather-missing-info
    * item built from the controller's Regfi stream and added to the menu.
    */
   private final static boolean _IS_EXTENSION_HISTOGRAM_TASK = false;
   private final static boolean _IS_REPURPOSE_INFO_EXTENSION_UI = false;
   private final static boolean _IS_AUTOMATICALLY_GATHER_INFO_WHEN_MISSING_SOME_INFO = true;
   private final static Icon    _DIR_REFRESH_ICON = new MultIcon(
                                                               IconFactory2.EShape.OVAL_FILLED
                                                                        .createIcon(21,
                                                                                    Color.WHITE),
                                                               Constants.ICON_REFRESH_MANUAL);
   private final static String  _HTML = "<HTML>";
   /**
    * Concat.toStr joins the HTML prefix, the main text, the Option-click marker and the alternate
    * action's wording into one tooltip string; the same pattern builds the move, move-folder and
    * difference tips below.
    */
   private final static String  _NEW_BROWSER_TIP = Concat.toStr(_HTML,
                                                                "Create a new window with this path and all its contained folders<HR>",
                                                                Constants.OPT_CLICK,
                                                                " of its parent folder");
   private final static String  _MOVE_SELECTION_HERE_TIP = Concat.toStr(_HTML,
                                                                        "Relocate selected files into this folder<HR>",
                                                                        Constants.OPT_CLICK,
                                                                        " to copy them");
   private final static String  _MOVE_DIR_TIP = Concat.toStr(_HTML,
                                                             "Relocate this folder, all its sub-folders, and all contained files<HR>",
                                                             Constants.OPT_CLICK,
                                                             " to <B>Copy</B> it OR 1-way Synchronize<BR>another folder with <B>same name</B>");
   private final static String  _NEW_FOLDER_TIP = "<HTML>Create new sub-folder here<BR><SMALL><I>By convention, naming with a prefix of == and a postfix of == any already<BR>known folder names, designates a Portal into them.  Ex. ==images==";
   private final static String  _COPY_DIR_TIP = "<HTML>Duplicate this folder, all its sub-folders, and all contained files<BR>OR 1-way Synchronize another folder with <B>same name</B>";
   private final static String  _IMPORT_NEARBY_TIP = "<HTML>Examine files in a nearby folder and<BR>its sub-folders with this window";
   private final static String  _IMPORT_REFRESH_TIP = "<HTML>Import missing files from this folder or<BR>Use '<U>Refresh</U>' to catch up this path and all its sub-folders<BR><I>Import Hidden files by changing Options";
   private final static String  _REMOVE_UNFRESH_TIP = "<HTML>Drop missing files in this view or<BR>Use '<U>Refresh</U>' to catch up this path and all its sub-folders";
   private final static String  _DIFFERENCE_PATHS_TIP = Concat.toStr(_HTML,
                                                                     "Compare drive media to another available path's file structure<HR>",
                                                                     Constants.OPT_CLICK,
                                                                     " to use fast <B>partial</B> 8KB head plus 8KB tail Adler<BR>checksums instead of slower, but <B>complete</B>, SHA-1 match");
   private final static String  _WATCH_TIP = "<HTML>Folder files refreshed when OS indicates change<BR><I>But changes in sub-folders will be ignored";
   /**
    * Gives package code the Difference item component itself, so it can be located within this
    * menu.
    */
   Component getDifferenceItem() {
      return jItem_DifferencePath;
   }
   /**
    * Series files that are no longer on drive, sorted; written by checkUnfresh from the worker
    * task and read by actionPerformed when "Drop these" is clicked. It stays null until
    * checkUnfresh has run, and volatile makes the array written by the task visible to the click
    * handler.
    */
   private volatile Regfi[]                          vRemoveOutOfSyncRfs = null;
   private final AbstractButton                      jItem_NewBrowser = new ButtonUtil.JItem("New Browser of... \u2325", //
                                                                                             _NEW_BROWSER_TIP, //
                                                                                             Constants.ICON_APPLICATION, //
                                                                                             null, //
                                                                                             true);
   private final AbstractButton                      jItem_NewBrowser_ALT = new ButtonUtil.JItem("New Browser of Parent... ", //
                                                                                                 _NEW_BROWSER_TIP);
   private final AbstractButton                      jItem_WatchDir = new ButtonUtil.JItem("Automatic Refresh",
                                                                                           _WATCH_TIP,
                                                                                           Constants.ICON_UPDATE);
   private final AbstractButton                      jItem_Import = new ButtonUtil.JItem("Import Nearby...", //
                                                                                         _IMPORT_NEARBY_TIP, //
                                                                                         Constants.ICON_IMPORT, //
                                                                                         Constants.DISABLE_ICON_IMPORT);
   private final AbstractButton                      jItem_CreateNewDirectory = new ButtonUtil.JItem("Create Folder...",
                                                                                                     _NEW_FOLDER_TIP,
                                                                                                     Constants.ICON_FOLDER_CREATE,
                                                                                                     Constants.DISABLE_ICON_FOLDER);
   private final AbstractButton                      jItem_MoveSelectionHere = new ButtonUtil.JItem("Move Selection Here \u2325", //
                                                                                                    _MOVE_SELECTION_HERE_TIP, //
                                                                                                    Constants.ICON_MOVE, //
                                                                                                    Constants.DISABLE_ICON_MOVE, //
                                                                                                    true);
   private final AbstractButton                      jItem_CopySelectionHere = new ButtonUtil.JItem("COPY Selection Here", //
                                                                                                    "Duplicate selected files into this folder", //
                                                                                                    Constants.ICON_COPY, //
                                                                                                    Constants.DISABLE_ICON_COPY);
   private final AbstractButton                      jItem_SelectChildren = new ButtonUtil.JItem("Select Paths", //
                                                                                                 "Select only this path and all its sub-folder files", //
                                                                                                 Constants.ICON_SELECTION, //
                                                                                                 Constants.DISABLE_ICON_SELECTION);
   private final AbstractButton                      jItem_DifferencePath = new ButtonUtil.JItem("Difference... \u2325", //
                                                                                                 _DIFFERENCE_PATHS_TIP, //
                                                                                                 Constants.ICON_FOLDER_DIFFERENCE, //
                                                                                                 Constants.DISABLE_ICON_FOLDER, //
                                                                                                 true);
   private final AbstractButton                      jItem_DifferencePath_ALT = new ButtonUtil.JItem("Difference... ", //
                                                                                                     _DIFFERENCE_PATHS_TIP);
   private final AbstractButton                      jItem_MoveDirectory = new ButtonUtil.JItem("Move this Folder... \u2325", //
                                                                                                _MOVE_DIR_TIP, //
                                                                                                Constants.ICON_MOVE_DIR, //
                                                                                                Constants.DISABLE_ICON_MOVE_DIR, //
                                                                                                true);
   private final AbstractButton                      jItem_CopyDirectory = new ButtonUtil.JItem("COPY this Folder...", //
                                                                                                _COPY_DIR_TIP, //
                                                                                                Constants.ICON_COPY_DIR, //
                                                                                                Constants.DISABLE_ICON_COPY_DIR);
   private final AbstractButton                      jItem_ImportAll_Refresh = new ButtonUtil.JItem("Import these",
                                                                                                    _IMPORT_REFRESH_TIP,
                                                                                                    Constants.ICON_IMPORT);
   private final AbstractButton                      jItem_RemoveAll_Unfresh = new ButtonUtil.JItem("Drop these",
                                                                                                    _REMOVE_UNFRESH_TIP,
                                                                                                    Constants.ICON_REMOVE);
   private final AbstractButton                      jItem__InfoChildSelection = JMenuItemFactory.createJMenuItem_Info();
   private final AbstractButton                      jItem__InfoModified = JMenuItemFactory.createJMenuItem_Info();
   private final AbstractButton                      jItem__InfoNoFileHere = JMenuItemFactory.createJMenuItem_Info("No files here");
   /**
    * Sub-menu for files on drive that the series lacks; it starts hidden and
    * isDidIncludeOutOfSyncItems only shows it when there is at least one such file.
    */
   private final AbstractButton                      jMenu_Import_Refresh = new JMenu_("more",
                                                                                       "Drive media contains files missing from this folder view",
                                                                                       Constants.ICON_VERT_SPACER);
   /**
    * Sub-menu for series files absent from the drive; hidden by default and shown only under the
    * same rule as the "more" sub-menu.
    */
   private final AbstractButton                      jMenu_Remove_Unfresh = new JMenu_("less",
                                                                                       "Drive media contains fewer files than in this folder view",
                                                                                       Constants.ICON_VERT_SPACER);
   /**
    * Holds folder details and folder-level actions; it exists only when the folder exists and is
    * null otherwise, so code reached only from the existing-folder branch may use it.
    */
   private final JMenu_                              jMenu_ChildDirs;
   /**
    * Totals from the series histogram and the on-disk histogram, each written by a different
    * callback; whichever arrives second sees the other as non-null and triggers checkModified.
    */
   private volatile ExtensionHistogram.ExtensionInfo vSeriesExtensionInfoTotal = null;
   private volatile ExtensionHistogram.ExtensionInfo vOnDiskExtensionInfoTotal = null;
   private final BrowserFolderAttributes             fBfa;
   /**
    * True when this folder's childRfCount equals the whole inventory count; Select Paths then
    * selects everything instead of only this path's children.
    */
   private final boolean                             fIsSelectAll;
   JMenu_TitleSeries_Path(  final SeriesController_Path pathController,
                            final MouseEvent event,
                            final BrowserFolderAttributes bfa,
                            final FileUtil.EPathOperation pathOperation) {
      // The folder name becomes the menu title and the path controller becomes the superclass's
      // series controller.
      super(bfa.folderName,
            pathController);
      // Only move and copy are accepted; isMove below treats anything other than MOVE as copy.
      assert pathOperation == FileUtil.EPathOperation.MOVE || pathOperation == FileUtil.EPathOperation.COPY;
      fBfa = bfa;
      final FilesBrowser filesBrowser = provideFilesBrowser();
      setIcon(bfa.getIcon());
      setDisabledIcon(Constants.DISABLE_ICON_FOLDER);
      setFont(pathController.getPurpose().getFont());
      jMenu_Import_Refresh.setFont(Constants.FONT_SANS_13_BOLD_ITALIC);
      jMenu_Remove_Unfresh.setFont(Constants.FONT_SANS_13_BOLD_ITALIC);
      // Out-of-sync sub-menus and the modified/no-files info items start hidden; the worker task
      // and checkUnfresh reveal them only when the folder listing calls for it.
      jMenu_Import_Refresh.setVisible(false);
      jMenu_Remove_Unfresh.setVisible(false);
      jItem__InfoModified.setVisible(false);
      jItem__InfoNoFileHere.setVisible(false);
      // Only an existing folder gets items and the background examination; the else branch
      // disables the menu, and both branches must assign the final fields fIsSelectAll and
      // jMenu_ChildDirs.
      if (bfa.isDirExist) {
         jItem_NewBrowser.setMnemonic(KeyEvent.VK_N);
         // If a path watcher is already registered, the same item is relabeled and given the
         // disabled update icon so that a click stops watching instead of starting it.
         if (bfa.isPathWatcherServiceRegistered()) {
            jItem_WatchDir.setText("Stop Automatic Refresh");
            jItem_WatchDir.setIcon(Constants.DISABLE_ICON_UPDATE);
         }
         // The permissions table becomes both this menu's tooltip and an argument to the date-time
         // and age info items below.
         final String permissionInfoId = RfTextUtil.getPermissionsTable(true, fBfa.posixFileAttr);
         setToolTipText(permissionInfoId);
         // Placeholder label; the worker task replaces it with the child-folder count, or with "No
         // Directory Info" when the folder cannot be read.
         jMenu_ChildDirs = new JMenu_("w o r k i n g   ...   ...   ...   ",
                                      Constants.ICON_VERT_SPACER);
         jMenu_ChildDirs.setFont(Constants.FONT_SANS_13_BOLD_ITALIC);
         final boolean isAlt = GuiUtil.isAltDown(event);
         final boolean isMove = pathOperation == FileUtil.EPathOperation.MOVE;
         // A folder can be a copy or difference source only if it holds something and is copyable;
         // an empty folder disables Copy and Difference.
         final boolean isCopySource = bfa.getDirEphemera().isContainingAnything() && bfa.isDirCopyable;
         // The bitwise | evaluates all four running-task queries; if any directory move, copy,
         // scout or sync task is running, the folder move, copy and difference items are disabled.
         final boolean isUndoRunning = TheWorker.isCurrentlyRunning(UndoTask_DirectoryMove.class) //
                                       | TheWorker.isCurrentlyRunning(UndoTask_DirectoryCopy2.class)//
                                       | TheWorker.isCurrentlyRunning(CancelTask_DirectoryScout.class)//
                                       | TheWorker.isCurrentlyRunning(CancelTask_DirectorySync.class);
         jMenu_ChildDirs.setEnabled(true);
         // Each item's enabled state comes straight from a BrowserFolderAttributes flag, so
         // eligibility rules are decided there rather than in this menu.
         jItem_MoveSelectionHere.setEnabled(bfa.isExternalSelMoveEligible);
         jItem_CopySelectionHere.setEnabled(bfa.isExternalSelCopyEligible);
         jItem_CreateNewDirectory.setEnabled(bfa.isNotProtectOrTrash);
         jItem_NewBrowser.setEnabled(true);
         jItem_NewBrowser_ALT.setEnabled(true);
         jItem_WatchDir.setEnabled(bfa.isDirReadable);
         jItem_Import.setEnabled(bfa.isDirReadable);
         jItem_MoveDirectory.setEnabled(bfa.isDirMovable && !isUndoRunning);
         jItem_CopyDirectory.setEnabled(isCopySource && !isUndoRunning);
         jItem_DifferencePath.setEnabled(isCopySource && !isUndoRunning);
         jItem_DifferencePath_ALT.setEnabled(isCopySource && !isUndoRunning);
         // Move Folder shows only for a MOVE operation on a movable folder.
         jItem_MoveDirectory.setVisible(isMove && bfa.isDirMovable);
         // && binds tighter than ||: Copy Folder shows for any COPY operation, or for MOVE when
         // the folder is a copy source that is not movable. Example: MOVE with isCopySource true
         // and isDirMovable false hides Move Folder and shows Copy Folder instead.
         jItem_CopyDirectory.setVisible(!isMove || isCopySource && !bfa.isDirMovable);
         // Read once and reused by the date-time, age and shaded items; File.lastModified returns
         // 0L when the time cannot be read.
         final long modifiedTime = bfa.dir.lastModified();
         if (_IS_CHECK_FOR_FILE_MODIFICATIONS) {
            checkModified();
         }
         final boolean isGatheringInfo = _IS_EXTENSION_HISTOGRAM_TASK;
         // The lambda receives the menu passed as the second argument as c, so c.accept reaches
         // the accept override below; the task lists the drive once and feeds both the label and
         // checkUnfresh from that listing.
         TheWorker.offerTask(  "Examining folder",
                               this,
                               c -> {
                                  final FilesBrowser fb = c.provideFilesBrowser();
                                  final BrowserFolderAttributes bfa_ = fBfa;
                                  // An unreadable folder gets no listing, no histogram and no
                                  // out-of-sync check; only the child-folder label is replaced and
                                  // colored as non-existent.
                                  if (bfa_.isDirReadable) {
                                     final File[] dirs = bfa_.getDirEphemera()
                                                             .getChildDirs(true,
                                                                           true);
                                     // A folder with no sub-folders is labeled "This Folder";
                                     // otherwise the label carries the count produced by
                                     // StrUtil.formatCountOf.
                                     final String labelText = dirs.length == 0 ? "This Folder"
                                              : Concat.toStr("Contains ",
                                                             StrUtil.formatCountOf(dirs),
                                                             " folders on drive");
                                     jMenu_ChildDirs.setText(labelText);
                                     final ExtensionHistogram eh = new ExtensionHistogram();
                                     final File[] files = bfa_.getDirEphemera()
                                                              .getFiles(true, true);
                                     // Run before the histogram so the out-of-sync sub-menus are
                                     // filled from the same file array that is counted.
                                     checkUnfresh(files);
                                     // Each file on drive increments the histogram once, keyed by
                                     // what ExtensionHistogram derives from the File.
                                     Stream.of(files).forEach(eh::increment);
                                     // Passes the histogram to this menu's accept, which records
                                     // the on-disk total after the superclass has handled it.
                                     c.accept(fb, eh);
                                     // An empty histogram means no files were listed, so the "No
                                     // files here" item is revealed.
                                     if (eh.isEmpty()) {
                                        jItem__InfoNoFileHere.setVisible(true);
                                     }
                                  } else {
                                     jMenu_ChildDirs.setIcon(null);
                                     jMenu_ChildDirs.setText("No Directory Info");
                                     jMenu_ChildDirs.setForeground(Constants.COLOR_NON_EXIST);
                                  }
                               });
         // childRfCount is the folder's count from the attributes, not from the drive listing, so
         // the "Containing N files" text can differ from what the task finds on drive.
         final int dirFileCount = bfa.childRfCount;
         final String text = Concat.toStr("Containing ",
                                          StrUtil.formatWhole(dirFileCount),
                                          " files");
         // Example: a folder with 12 child Regfis in a browser whose inventory holds exactly 12
         // makes Select Paths call selectAll.
         fIsSelectAll = dirFileCount == filesBrowser.getInventory().getCount();
         // The add calls are chained, so JMenu_.add and addJSeparator are used here as returning
         // the menu; the order of this chain is the order the items appear.
         jMenu_ChildDirs.add(MenuItemFactory.createJMenuItem_InfoOwningUser(bfa.path))//
                        .add(
                             JMenuItemFactory.createJMenuItem_DateTimeInfo(  modifiedTime,
                                                                             permissionInfoId))//
                        .add(jItem_CreateNewDirectory)//
                        .addJSeparator()//
                        .add(
                             JMenuItemFactory.createJMenuItem_AgeInfo(modifiedTime,
                                                                      permissionInfoId))//
                        .add(jItem_DifferencePath)//
                        .add(GuiUtil.isAltDown(event) ? jItem_DifferencePath_ALT : null) //
                        .add(jItem_Import)//
                        .add(jItem_WatchDir)//
                        .add(MenuItemFactory
                                            .createJMenuItem_AddFavorite(filesBrowser,
                                                                         bfa.dir))//
                        .addJSeparator()//
                        .add(JMenuItemFactory.createJMenuItem_Info(text,
                                                                   "If view is outdated, more will be moved"))//
                        .add(jItem_CopyDirectory)//
                        .add(jItem_MoveDirectory);
         // Chained the same way for the top level: details sub-menu, then New Browser, and its
         // parent variant when Alt is held.
         add(jMenu_ChildDirs)//
                             .add(jItem_NewBrowser)//
                             .add(GuiUtil.isAltDown(event) ? jItem_NewBrowser_ALT : null)//
                             .addJSeparator()//
                             .addGap();
         // The selection summary and Select Paths appear only when the controller's count is below
         // childRfCount. Example: a count of 4 with childRfCount 10 shows them; 10 with 10 does
         // not.
         if (pathController.getCount() < dirFileCount) {
            final int selectionCount = filesBrowser.getNapReducer()
                                                   .countSelection(bfa.childRfs);
            jItem__InfoChildSelection.setText(MiscUtil.getSelectionTotalText(selectionCount,
                                                                             dirFileCount));
            // Select Paths is disabled when every child Regfi is already selected, for example 10
            // selected out of 10.
            jItem_SelectChildren.setEnabled(selectionCount != dirFileCount);
            add(jItem__InfoChildSelection)//
                                          .add(jItem_SelectChildren);
         }
         if (isGatheringInfo) {
            final FileControlConfig timedTaskConfig = new FileControlConfig(filesBrowser, //
                                                                            true, //
                                                                            true);
            final Stream<Regfi> childRfStream = pathController.stream();
            add((Component) MenuItemFactory.createJMenuItem_GatherMissingInfo(timedTaskConfig,
                                                                              childRfStream));
         }
         // Informational items sit above the out-of-sync sub-menus; all of these except
         // jItem__InfoExtension start hidden and are revealed by the worker task.
         add(jItem__InfoExtension)//
                                   .add(jItem__InfoNoFileHere)//
                                   .add(jItem__InfoModified)//
                                   .add(jMenu_Import_Refresh)//
                                   .add(jMenu_Remove_Unfresh)//
                                   .addJSeparator()//
                                   .add(MenuItemFactory.createJMenuItem_Shaded(modifiedTime))//
                                   .addJSeparator()//
                                   .add(MenuItemFactory
                                                        .createJMenuItem_InfoExternalSelection(bfa))//
                                   .add(isMove ? jItem_MoveSelectionHere : jItem_CopySelectionHere)//
                                   .addGap();
         // Every item listed routes to this menu's actionPerformed, which tells them apart by
         // identity; an item left out here would do nothing when clicked.
         ButtonUtil.addActionListener(this,
                                      jItem_NewBrowser,
                                      jItem_NewBrowser_ALT,
                                      jItem_WatchDir,
                                      jItem_Import,
                                      jItem_CreateNewDirectory,
                                      jItem_MoveSelectionHere,
                                      jItem_CopySelectionHere,
                                      jItem_SelectChildren,
                                      jItem_DifferencePath,
                                      jItem_DifferencePath_ALT,
                                      jItem_MoveDirectory,
                                      jItem_CopyDirectory,
                                      jItem_ImportAll_Refresh,
                                      jItem_RemoveAll_Unfresh);
      } else {
         // A missing folder gets a disabled menu with the non-existent color and border; with no
         // sub-menu and no listeners, no action can start.
         setEnabled(false);
         setForeground(Constants.COLOR_NON_EXIST);
         setBorder(Constants.BORDER_FILE_NOT_FOUND);
         fIsSelectAll = false;
         jMenu_ChildDirs = null;
      }
   }
   private void checkModified() {
      // detection of modified files is not implemented
   }
   private void checkUnfresh(final File[] files) {
      // Starts as a hashed copy of the series' Regfis; it is used first as the exclusion set for
      // drive files and then reduced in place to series files missing from the drive.
      final Set<Regfi> unfreshRfs = SetFactory.createHashing(fBfa.getScPath().copyRfs());
      // Each file on drive is mapped to its central Regfi so it can be compared with the series
      // set by Regfi equality.
      final Stream<Regfi> fileStream = Stream.of(files).map(RfCentral::getRf);
      final Stream<Regfi> selectedRfStream = fileStream//
                                              .filter(Fn.not(unfreshRfs::contains))
                                              .sorted(RfComparators.ARCHETYPE_COMPARATOR);
      final Regfi[] unfreshRfArray = selectedRfStream.toArray(Regfi[]::new);
      // Each row of the list imports its file without recursion; a true result means at least one
      // file was found and the sub-menu is being populated.
      if (isDidIncludeOutOfSyncItems(unfreshRfArray, //
                                     jMenu_Import_Refresh, //
                                     (fb, rf) -> fb.getCommander().nonrecursiveImport(rf.createFileSpec()))) {
         // Both inserts go to index 0, so "Import these" ends up above the separator, and the list
         // added later by invokeLater is appended below both.
         jMenu_Import_Refresh.add(new JPopupMenu.Separator(), 0);
         jMenu_Import_Refresh.add(jItem_ImportAll_Refresh, 0);
         final FilesBrowser filesBrowser = provideFilesBrowser();
         // Import all is enabled if hidden files are imported anyway, or if at least one missing
         // file is not hidden. Example: only hidden files missing and hidden import off leaves it
         // disabled.
         final boolean isImportHidden = filesBrowser.getPersister()
                                                    .isImportingHidden()//
                                        || Stream.of(unfreshRfArray).anyMatch(RfPredicates.RF_HIDDEN_PREDICATE.negate());
         jItem_ImportAll_Refresh.setEnabled(isImportHidden);
      }
      // Removing every Regfi found on drive leaves the series files that are gone. Example: series
      // {a, b, d} with drive a, b, c leaves {d} for the "less" sub-menu.
      unfreshRfs.removeAll(Arrays.asList(RfUtil.transformToRfs(files)));
      // Sorted by Regfi natural ordering, then published through the volatile field for "Drop
      // these" before the sub-menu is built.
      final Regfi[] removeOutOfSyncRfs = RfUtil.createArray(unfreshRfs);
      Arrays.sort(removeOutOfSyncRfs);
      vRemoveOutOfSyncRfs = removeOutOfSyncRfs;
      // Each row of the "less" list removes just its Regfi from the browser; the header, separator
      // and list are ordered the same way as for the "more" sub-menu.
      if (isDidIncludeOutOfSyncItems(removeOutOfSyncRfs, //
                                     jMenu_Remove_Unfresh,//
                                     (fb, rf) -> fb.getCommander().remove(rf))) {
         jMenu_Remove_Unfresh.add(new JPopupMenu.Separator(), 0);
         jMenu_Remove_Unfresh.add(jItem_RemoveAll_Unfresh, 0);
      }
   }
   /**
    * Returns whether rfArray was non-empty; on true it has set the sub-menu's title immediately
    * and queued the list, color and visibility changes on the Swing event thread.
    */
   private boolean isDidIncludeOutOfSyncItems(  final Regfi[] rfArray,
                                                final AbstractButton jMenuToReport,
                                                final BiConsumer<FilesBrowser, Regfi> listSelectionFn) {
      // With no files the sub-menu keeps its constructor state, hidden, and the caller adds no
      // header items.
      if (rfArray.length == 0) { return false; }
      // The sub-menu reference alone decides the direction: the import sub-menu means extra files
      // on drive, and any other means fewer.
      final boolean isShowingExtraMediaFiles = jMenuToReport == jMenu_Import_Refresh;
      final String direction = isShowingExtraMediaFiles ? "more" : "less";
      // Example: three extra files give a title of the formatted count followed by " more files on
      // drive".
      final String titleText = Concat.toStr(StrUtil.formatCountOf(rfArray),
                                            " ",
                                            direction,
                                            " files on drive");
      jMenuToReport.setText(titleText);
      // Building the list and making the sub-menu visible are deferred with invokeLater, so they
      // run on the Swing event thread after the current event finishes.
      SwingUtilities.invokeLater(() -> {
         final FilesBrowser filesBrowser = provideFilesBrowser();
         // Icons are shown only in the "more" list and only when the browser's persister enables
         // icons; the scroll pane's sizing arguments change with that choice.
         final boolean isDisplayIcon = isShowingExtraMediaFiles && filesBrowser.getPersister()
                                                                               .isShowingIcon();
         final JList_MC_Rf rfList = new JList_MC_Rf(  filesBrowser,
                                                      isDisplayIcon,
                                                      null,
                                                      rfArray,
                                                      listSelectionFn);
         jMenuToReport.add(JList_MC_Rf.createScrollPane(filesBrowser.getUi()
                                                                    .getOwningWindow(),
                                                        rfList,
                                                        3,
                                                        isDisplayIcon ? 2 : 5));
         jMenuToReport.setForeground(Constants.COLOR_UNSYNCHED);
         jMenuToReport.setVisible(true);
         // invalidate marks the sub-menu for relayout after its contents and visibility changed.
         jMenuToReport.invalidate();
         // The "less" list uses the non-existent color, since its files are no longer on drive.
         if (!isShowingExtraMediaFiles) {
            rfList.setForeground(Constants.COLOR_NON_EXIST);
         }
      });
      return true;
   }
   /**
    * The series controller's string form is used as the destination path for moving or copying the
    * selection.
    */
   private String getDirectoryPathName() {
      return fBfa.getScPath().toString();
   }
   /**
    * Moves the inventory's currently selected Regfis into this folder through the browser's
    * file-system command, with this menu as its first argument.
    */
   private void doMoveSelectionUi() {
      final FilesBrowser filesBrowser = provideFilesBrowser();
      final String pathName = getDirectoryPathName();
      final boolean copy = false;
      final Regfi[] selectedRfs = filesBrowser.getInventory().copySelectedRfs();
      filesBrowser.getFsCommand().moveFilesUi(this,
                                              pathName,
                                              copy,
                                              selectedRfs);
   }
   /**
    * Sends the inventory's currently selected Regfis to copyFilesUi with this folder's path as the
    * destination.
    */
   private void doCopySelectionUi() {
      final FilesBrowser filesBrowser = provideFilesBrowser();
      final String pathName = getDirectoryPathName();
      final boolean copy = false;
      final Regfi[] selectedRfs = filesBrowser.getInventory().copySelectedRfs();
      filesBrowser.getFsCommand().copyFilesUi(this,
                                              pathName,
                                              copy,
                                              selectedRfs);
   }
   /**
    * Opens a browser on the parent folder holding the parent path's child Regfis, keeping their
    * selection; a folder with no parent, such as a root, does nothing.
    */
   private void doNewBrowserOfParentAndImport() {
      final File dir = fBfa.dir;
      final File parentDir = dir.getParentFile();
      if (parentDir != null) {
         final FilesBrowser filesBrowser = fSeriesControllable.getFilesBrowser();
         final Associator_Path associatorPath = (Associator_Path) filesBrowser.getAssociatorCast(EAssociation.PATH);
         final String parentPath = parentDir.getAbsolutePath();
         // Child Regfis come from this browser's path associator, so only files already known to
         // this browser carry over, not a fresh listing of the parent folder.
         final Regfi[] childRfs = associatorPath.getChildRfs(parentPath);
         // Of those children, the ones currently selected in this browser are selected again in
         // the new browser.
         final Regfi[] childRfSelected = filesBrowser.getNapReducer().querySelected(childRfs);
         createParentBrowser(parentDir,
                             childRfs,
                             childRfSelected);
      }
   }
   /**
    * Creates a browser over childRfs, selects selectedRfs in it, and registers dir both with its
    * path associator and as an imported path so the new browser treats that folder as its root.
    */
   private static void createParentBrowser(final File dir,
                                           final Regfi[] childRfs,
                                           final Regfi[] selectedRfs) {
      final FilesBrowser parentBrowser = BrowserFactory.create("",
                                                               childRfs);
      final Commander cm = parentBrowser.getCommander();
      cm.select(true,
                selectedRfs);
      final Associator_Path associatorPath = (Associator_Path) parentBrowser.getAssociatorCast(EAssociation.PATH);
      final String dirPathName = dir.getAbsolutePath();
      associatorPath.add(dirPathName);
      parentBrowser.getPathsImported().addPath(dirPathName);
   }
   /**
    * Records the on-disk total after the superclass processes the histogram from the worker task;
    * checkModified runs only once the series total has been recorded as well.
    */
   @Override
   public void accept(  final FilesBrowser filesBrowser,
                        final ExtensionHistogram extensionHistogram) {
      super.accept(  filesBrowser,
                     extensionHistogram);
      vOnDiskExtensionInfoTotal = extensionHistogram.getTotal();
      if (vSeriesExtensionInfoTotal != null) {
         checkModified();
      }
   }
   /**
    * Dispatches by comparing the event source with each item reference; Alt held at click time
    * switches New Browser, Move Selection Here and Move Folder to their alternate action and makes
    * Difference skip SHA-1.
    */
   @Override
   public void actionPerformed(final ActionEvent actionEvent) {
      final Object source = actionEvent.getSource();
      final boolean altDown = GuiUtil.isAltDown(actionEvent);
      final FilesBrowser filesBrowser = provideFilesBrowser();
      final Commander cm = filesBrowser.getCommander();
      final SeriesController_Path dirPathController = fBfa.getScPath();
      if (source == jItem_NewBrowser) {
         if (!altDown) {
            // A plain click opens a browser on this path's controller; with Alt it opens the
            // parent-folder browser.
            BrowserFactory.create(dirPathController);
         } else {
            doNewBrowserOfParentAndImport();
         }
      } else if (source == jItem_NewBrowser_ALT) {
         doNewBrowserOfParentAndImport();
      } else if (source == jItem_CreateNewDirectory) {
         filesBrowser.getFsCommand().createFolderFromUi(fBfa.folder);
      } else if (source == jItem_WatchDir) {
         dirPathController.watch();
      } else if (source == jItem_Import) {
         cm.chooserUi_Imports(false, dirPathController.toString());
      } else if (source == jItem_SelectChildren) {
         // Selects only this path's children unless the folder's count matched the whole
         // inventory, in which case selecting all gives the same result.
         if (!fIsSelectAll) {
            dirPathController.selectChildren();
         } else {
            cm.selectAll();
         }
      } else if (source == jItem_MoveSelectionHere) {
         if (!altDown) {
            doMoveSelectionUi();
         } else {
            doCopySelectionUi();
         }
      } else if (source == jItem_CopySelectionHere) {
         doCopySelectionUi();
      } else if (source == jItem_MoveDirectory) {
         if (!altDown) {
            YDialog_Fb_FolderChooser.showMovePathDialog(dirPathController);
         } else {
            YDialog_Fb_FolderChooser.showCopyPathDialog(dirPathController);
         }
      } else if (source == jItem_CopyDirectory) {
         YDialog_Fb_FolderChooser.showCopyPathDialog(dirPathController);
      } else if (source == jItem_DifferencePath) {
         if (altDown) {
            // With Alt, the application-wide persister's SHA-1 flag is switched off before the
            // dialog opens, so the comparison uses the partial checksums described in the tooltip.
            TheApplication.INSTANCE.getGlobalPersister().setSyncDiff_CalcSha1(false);
         }
         YDialog_Fb_FolderChooser.showDifferencePathDialog(dirPathController);
      } else if (source == jItem_DifferencePath_ALT) {
         TheApplication.INSTANCE.getGlobalPersister().setSyncDiff_CalcSha1(false);
         YDialog_Fb_FolderChooser.showDifferencePathDialog(dirPathController);
      } else if (source == jItem_ImportAll_Refresh) {
         // Imports the folder without recursion, which brings in the files listed under "more".
         cm.nonrecursiveImport(fBfa.dir);
      } else if (source == jItem_RemoveAll_Unfresh) {
         // Removes the array captured by the last checkUnfresh run, which can differ from the
         // drive if files changed since the menu was built.
         cm.remove(vRemoveOutOfSyncRfs);
      } else {
         // Any other source, such as items added by the superclass, is handled there.
         super.actionPerformed(actionEvent);
      }
   }
   /**
    * Counterpart of accept for the series side: it records the series histogram total and runs
    * checkModified only when the on-disk total is already present.
    */
   private void updateSeriesExtensionInfo(   final FilesBrowser fb,
                                             final ExtensionHistogram eh) {
      vSeriesExtensionInfoTotal = eh.getTotal();
      if (vOnDiskExtensionInfoTotal != null) {
         checkModified();
      }
   }
   /**
    * Matches a BiConsumer of FilesBrowser and File array and forwards the files to checkUnfresh,
    * ignoring the browser argument.
    */
   private void checkUnfreshFiles(final FilesBrowser fb,
                                  final File[] files) {
      checkUnfresh(files);
   }
}
