/*
 * Carries out the file-system commands of one browser: creating folders, renaming, trashing,
 * moving, copying, syncing and comparing directories. Each command checks readability,
 * writability, symbolic links, protection and name clashes. It asks the user to confirm through
 * modal dialogs, then offers an undo task to TheWorker's media daemon queue; a refused command
 * beeps. The last Undoable offered is kept in kUndoer for undoUi, and every method touching it
 * holds this object's monitor. Destination folders go into a static recent set shared by all
 * browsers, read back sorted by getOrderedRecentDirs.
 */
package oz.zomg.fileaxy.browser;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.ModalDialogFactory;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.series.SeriesController_Path;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.folder.BrowserFolderAttributes;
import oz.zomg.fileaxy.core.folder.Folder;
import oz.zomg.fileaxy.core.folder.FolderCentral;
import oz.zomg.fileaxy.gui.component.JTabs_Secondary;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_DestPathSync;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_FolderChooser;
import oz.zomg.fileaxy.gui.window.YDialog_Mod_FileRename;
import oz.zomg.fileaxy.task.TheWorker;
import oz.zomg.fileaxy.task.Undoable;
import oz.zomg.fileaxy.task.diff.CancelTask_DirectoryScout;
import oz.zomg.fileaxy.task.mvcp.UndoTask_CopyRfs;
import oz.zomg.fileaxy.task.mvcp.UndoTask_DirectoryCopy2;
import oz.zomg.fileaxy.task.mvcp.UndoTask_DirectoryMove;
import oz.zomg.fileaxy.task.mvcp.UndoTask_DirectoryTrash;
import oz.zomg.fileaxy.task.mvcp.UndoTask_MoveRfs;
import oz.zomg.fileaxy.task.mvcp.UndoTask_MultiDestinationMove;
import oz.zomg.fileaxy.task.mvcp.UndoTask_RenameRf;

public class FsCommand extends AFBer {

  /**
   * Passed through to FileUtil.isSpaceAvailable on every space check.
   */
  private static final boolean _IS_GUARANTEE_SPACE_ALLOCATE = false;

  /**
   * Static, so recents from every browser mix; the set collapses repeated folders into one entry.
   */
  private static final Set<Folder> _RECENT_FOLDER_SET = SetFactory.createHashing();

  /////////////

  private Undoable kUndoer = null;

  FsCommand(FilesBrowser browser) {
    super(browser);
  }

  /////////////

  /**
   * Returns whether space is available, showing an error to the user if not and the UI is enabled.
   */
  public boolean isSpaceAvailable(FileUtil.EPathOperation operation, File srcDir, File dstDir, long spaceNeeded,
      UiConstants.EUi ui) {
    // Only MOVE and COPY are meaningful; other operations trip the assertion when assertions are
    // enabled.
    assert operation == FileUtil.EPathOperation.MOVE || operation == FileUtil.EPathOperation.COPY;

    // A move within one file store needs no new space, so it passes without measuring.
    if (operation == FileUtil.EPathOperation.MOVE && DirectoryUtil.isSameFileStore(srcDir, dstDir)) {
      return true;
    }
    if (FileUtil.isSpaceAvailable(dstDir, spaceNeeded, _IS_GUARANTEE_SPACE_ALLOCATE)) {
      return true;
    }

    if (ui == UiConstants.EUi.ENABLE) {
      // The error reports the destination's free space next to the humanized amount needed.
      final long usableSpace = dstDir.getFreeSpace();
      final String verb = operation == FileUtil.EPathOperation.COPY ? "Copy" : "Move";
      final String text = Concat.toStr("Can not ", verb, " ", FileUtil.humanizeByteSize(spaceNeeded),
          " onto ",
          FileUtil.humanizeByteSize(usableSpace), " remaining media.");
      ModalDialogFactory.showError(getFilesBrowser().getUi().getOwningWindow(),
          Concat.toStr("Low space for ", verb),
          text);
    }
    return false;
  }

  ///////////// FOLDERS /////////////

  public File createFolderFromUi(Folder folder) {
    final Component parent = getFilesBrowser().getUi().getOwningWindow();
    return createFolderFromUi(folder, parent);
  }

  /**
   * Presents the user with a dialog querying for a directory name in which to create a new
   * directory as a modifiable child of the given {@link Folder} if it is modifiable, then creates
   * and returns the {@link File}.
   *
   * @param parent
   *          Component on which to center the dialog.
   * @return the newly created directory, or null if our efforts failed.
   */
  public File createFolderFromUi(Folder folder, Component parent) {
    File file = null;
    // A folder that is not modifiable or not writable gets no dialog, and null is returned.
    if (folder.isModifiable(getFilesBrowser())) {
      if (folder.isWritable()) {
        final String fmt =
            "<HTML><FONT size=+0>Name of new folder</FONT><BR><SMALL><I>By convention, naming with a prefix of == and a postfix of == any already<BR>known folder names, designates a Portal into them.  Ex. ==images==";
        final String folderName =
            ModalDialogFactory.showFillInTheBlankQuestion(parent, "Create Folder", Constants.ICON_FOLDER, fmt, "");
        // Null (dialog cancelled) and an empty answer both leave the result null without a beep.
        if (folderName != null && !folderName.isEmpty()) {
          // The sanitized name is used both to create the directory and to build the returned
          // File, so they match.
          final String sanitizedFolderName = PathNameUtil.sanitize(folderName);
          if (folder.makeNewSubdirectory(sanitizedFolderName)) {
            file = new File(folder.getAbsolutePathName(), sanitizedFolderName);
            _addRecent(file);
          } else {
            // A failed mkdir beeps, records no recent folder and returns null.
            GuiUtil.beep();
          }
        }
      }
    }
    return file;
  }

  ///////////// FILES /////////////

  public void renameUi(Regfi regfi) {
    final Window c = getFilesBrowser().getUi().getOwningWindow();
    renameUi(regfi, c);
  }

  public void renameUi(Regfi regfi, Window window) {
    // The dialog calls back with the chosen name, and the rename is queued as the new undoable
    // command.
    YDialog_Mod_FileRename r = new YDialog_Mod_FileRename(window, regfi, (nearest, newFileName) -> {
      UndoTask_RenameRf kommand = new UndoTask_RenameRf(getFilesBrowser(), newFileName, nearest);
      offerUndoableMediaDaemonWork(kommand);
    });
    r.showWithinScreen();
  }

  public void deleteFileslessDirAndEmptySubdirs(BrowserFolderAttributes kAtts) {
    final File dirFile = kAtts.dir;
    // Nothing happens for protected or trash folders or for missing directories.
    if (kAtts.isNotProtectOrTrash && kAtts.isDirExist) {
      // Any existing child regular file blocks the delete with a beep.
      if (kAtts.isOneOrMoreChildRf
          && RfPredicates.anyMatch(kAtts.childRfs, RfPredicates.RF_EXISTS_PREDICATE)) {
        GuiUtil.beep();
      } else if (!DirectoryUtil.isContainingAnything(dirFile)) {
        moveDirsToTrash(dirFile, FileUtil.NO_FILES);
      } else if (!DirectoryUtil.isContainingAnyFiles(dirFile) &&
          DirectoryUtil.isContainingAnyChildDirs(dirFile) &&
          !DirectoryUtil.isContaingAny(dirFile, kAtts.passReguSymbOrNonEmptySubdirsFilter())) {
        moveDirsToTrash(dirFile, dirFile.listFiles(DirectoryUtil.DIRECTORY_FF));
      }
    }
  }

  private void moveDirsToTrash(File dirFile, File... emptySubdirs) {
    final File[] emptySubdirsOrNone;
    final boolean isTrashableDir;
    // listFiles can return null, so null is normalized to an empty array.
    if (emptySubdirs == null) {
      emptySubdirsOrNone = FileUtil.NO_FILES;
    } else {
      emptySubdirsOrNone = emptySubdirs;
    }
    {
      final Path dirPath = dirFile.toPath();
      // A null parent rules out a file-system root.
      isTrashableDir = dirFile.getParent() != null &&
          dirFile.exists() &&
          Files.isDirectory(dirPath) &&
          Files.isWritable(dirPath) &&
          !Files.isSymbolicLink(dirPath);
    }
    // Entries that are not direct children, or are missing, unwritable or symbolic links, are
    // filtered out rather than checked. So with NO_FILES the test reduces to the directory being
    // trashable and holding no files.
    final boolean isAllEmptyEffectiveChildDirs = isTrashableDir &&
        !DirectoryUtil.isContainingAnyFiles(dirFile) &&
        Stream
            .of(emptySubdirsOrNone)
            .filter(c -> c.getParentFile().equals(dirFile))
            .filter(File::exists)
            .map(File::toPath)
            .filter(Files::isDirectory)
            .filter(Files::isWritable)
            .filter(Fn.not(Files::isSymbolicLink))
            .map(Path::toFile)
            .allMatch(Fn.not(DirectoryUtil::isContainingAnything));

    if (!isAllEmptyEffectiveChildDirs) {
      GuiUtil.beep();
    } else {
      UndoTask_DirectoryTrash kommand =
          new UndoTask_DirectoryTrash(getFilesBrowser(), dirFile, emptySubdirsOrNone);
      offerUndoableMediaDaemonWork(kommand);
    }
  }

  /**
   * Offers a directory move, confirming with the user first when it crosses file stores.
   */
  public void moveDir(SeriesController_Path path, File srcDir, File dstDir) {
    // An entry with the source's name already in the destination blocks the move.
    final File nameFile = new File(dstDir, PathNameUtil.getName(srcDir));
    final boolean isEnabled =
        _isReadableSrcWritableDst(srcDir, dstDir) &&
            Files.isWritable(srcDir.toPath()) &&
            !getFilesBrowser().getPathsFavorited().isProtected(srcDir) &&
            !getFilesBrowser().getPathsFavorited().isProtected(dstDir) &&
            !nameFile.exists();

    if (isEnabled) {
      // Confirm moves across file stores.
      final File trashedDstDir = _addRecent(dstDir);
      final boolean isSameFileStore = DirectoryUtil.isSameFileStore(srcDir, trashedDstDir);
      if (!isSameFileStore) {
        final String caption = Concat.toStr("Confirm cross ", Constants.PARTITION, " move...");
        final String text = Concat.toStr("<HTML>Insteady of copying, <B>move</B> folder from one ",
            Constants.PARTITION, " to another?");
        final ModalDialogFactory.EUserResponse response =
            ModalDialogFactory.showConfirmationWarning(getFilesBrowser().getUi().getOwningWindow(),
                caption,
                text);
        // Any answer other than YES_OK abandons the move without a beep.
        if (response != ModalDialogFactory.EUserResponse.YES_OK) {
          return;
        }
      }
      final UndoTask_DirectoryMove kommand =
          new UndoTask_DirectoryMove(path, false, srcDir, dstDir, UiConstants.EUi.ENABLE);
      offerUndoableMediaDaemonWork(kommand);
    } else {
      GuiUtil.beep();
    }
  }

  ///////////// ENABLED /////////////

  private static boolean _isReadableSrcWritableDst(File srcDir, File dstDir) {
    // Path.startsWith compares whole name elements: moving /a into /a/b is refused, but /ab does
    // not start with /a and is allowed.
    final Path dstPath = dstDir.toPath();
    final Path srcPath = srcDir.toPath();
    // @formatting:off
    return !dstPath.startsWith(srcPath) &&
        dstDir.isDirectory() &&
        Files.isReadable(dstPath) &&
        Files.isWritable(dstPath) &&
        !Files.isSymbolicLink(dstPath) &&
        srcDir.isDirectory() &&
        Files.isReadable(srcPath) &&
        !Files.isSymbolicLink(srcPath);
    // @formatting:on
  }

  ///////////// OTHER OPS /////////////

  /**
   * Offers a directory copy when source and destination allow it, otherwise beeps.
   */
  public void copyDir(File srcDir, File dstDir) {
    final File nameFile = new File(dstDir, PathNameUtil.getName(srcDir));
    // Unlike moveDir, the source's protection and writability are not checked. An empty source,
    // the trash directory as destination, or a same-named entry already there disables the copy.
    final boolean isEnabled =
        _isReadableSrcWritableDst(srcDir, dstDir) &&
            !_isTrash(dstDir) &&
            DirectoryUtil.isContainingAnything(srcDir) &&
            !getFilesBrowser().getPathsFavorited().isProtected(dstDir) &&
            !nameFile.exists();

    if (isEnabled) {
      final UndoTask_DirectoryCopy2 kommand = new UndoTask_DirectoryCopy2(getFilesBrowser(),
          srcDir, _addRecent(dstDir), UiConstants.EUi.ENABLE);
      offerUndoableMediaDaemonWork(kommand);
    } else {
      GuiUtil.beep();
    }
  }

  public void syncDir(File srcDir, File dstDir) {
    // Unlike copyDir, a same-named entry already in the destination does not block a sync.
    final boolean isEnabled =
        _isReadableSrcWritableDst(srcDir, dstDir) &&
            !_isTrash(dstDir) &&
            DirectoryUtil.isContainingAnything(srcDir) &&
            !getFilesBrowser().getPathsFavorited().isProtected(dstDir);

    if (isEnabled) {
      // Sync scouts with isIntoBest false; differenceDir uses true. Both present the scout result
      // in YDialog_Fb_DestPathSync.
      final boolean isIntoBest = false;
      final CancelTask_DirectoryScout task = new CancelTask_DirectoryScout(getFilesBrowser(),
          srcDir, _addRecent(dstDir),
          isIntoBest,
          (m, n) -> YDialog_Fb_DestPathSync
              .show(getFilesBrowser(), m, n, isIntoBest));
      task.offer();
    } else {
      GuiUtil.beep();
    }
  }

  public void differenceDir(File srcDir, File dstDir) {
    final boolean isIntoBest = true;
    // No precondition checks are made here, so this never beeps.
    final CancelTask_DirectoryScout task = new CancelTask_DirectoryScout(getFilesBrowser(),
        srcDir, _addRecent(dstDir),
        isIntoBest,
        (m, n) -> YDialog_Fb_DestPathSync.show(getFilesBrowser(), m, n, isIntoBest));
    task.offer();
  }

  public void moveFilesToTrashUi(Component parent, Regfi regfi) {
    moveFilesToTrashUi(parent, new Regfi[]{regfi});
  }

  public void moveFilesToTrashUi(Component parent, Regfi[] regfis) {
    // An empty selection returns before the trash-path lookup can show any dialog.
    if (regfis.length == 0)
      return;

    // A null trash path sends the user to the Options tab instead of moving anything.
    final String targetDirPathName = CommanderUtil.getTrashPathNameUi(parent);
    if (targetDirPathName != null) {
      moveFilesUi(parent, targetDirPathName, true, regfis);
    } else {
      // No trash folder available; show the Options tab.
      getFilesBrowser().getCommander().viewSecondaryTab(JTabs_Secondary.ESecondaryTab.Options);
    }
  }

  private static boolean _confirmCaselessCollisionUi(Component parent, String targetDirPathName,
      Regfi[] movingRfs) {
    // Compares lowercased names (default locale) of existing files that live outside the target
    // with the target's current entries. It returns false when nothing is left to place. Example:
    // moving Photo.JPG into a folder holding photo.jpg counts one conflict and asks. A target that
    // cannot be listed counts as empty.
    final Set<String> movingNames = Stream
        .of(movingRfs)
        .filter(regfi -> !PathNameUtil.isEqual(regfi.getParentPathName(), targetDirPathName))
        .map(Regfi::createFileSpec)
        .sorted()
        .filter(File::exists)
        .map(File::getName)
        .map(s -> s.toLowerCase())
        .collect(SetFactory.into());
    final Set<String> curTargNames = Stream
        .of(targetDirPathName)
        .map(File::new)
        .map(File::listFiles)
        .filter(Objects::nonNull)
        .flatMap(Stream::of)
        .map(File::getName)
        .map(s -> s.toLowerCase())
        .collect(SetFactory.into());
    if (movingNames.isEmpty()) {
      return false;
    }
    if (Collections.disjoint(movingNames, curTargNames)) {
      return true;
    } else {
      final String question = Concat.toStr("<HTML>Rename ",
          StrUtil.formatWhole(movingNames.stream().filter(curTargNames::contains).count()),
          " conflicting file names when placing in <BR><SMALL>",
          HtmlUtil.sanitizeToHtml(targetDirPathName), "</SMALL> ?");
      return ModalDialogFactory.showConfirmationWarning(parent, "Confirm file name resolution...",
          question) == ModalDialogFactory.EUserResponse.YES_OK;
    }
  }

  private static boolean _isTrash(File dstDir) {
    return TheApplication.INSTANCE.getGlobalPersister().getTrashDirectory().equals(dstDir);
  }

  private static Regfi[] _getNotPresentRfs(String targetDirPathName, Regfi[] movingRfs) {
    // Drops files whose parent already equals the target, so they are neither moved nor copied
    // onto themselves.
    return Stream
        .of(movingRfs)
        .filter(regfi -> !PathNameUtil.isEqual(regfi.getParentPathName(), targetDirPathName))
        .toArray(Regfi.ARRAY_FACTORY);
  }

  public void moveFilesUi(Component parent, String targetDirPathName, boolean forceTrashing,
      Regfi... movingRfs) {
    final Regfi[] notPresentRfs = _getNotPresentRfs(targetDirPathName, movingRfs);
    // When every file is already in the target, it returns here and kUndoer is kept.
    if (notPresentRfs.length == 0)
      return;

    // Cleared before the checks, so a later beep or a declined dialog still loses the previous
    // undo.
    clearUndo();

    final File targetDir = new File(targetDirPathName);
    if (!targetDir.exists() || !Files.isWritable(targetDir.toPath())) {
      GuiUtil.beep();
      return;
    }

    if (_confirmCaselessCollisionUi(parent, targetDirPathName, notPresentRfs)) {
      // && binds tighter than ||: all-trashed files skip all three confirmations. A trash target
      // skips only the partial-alphanumeric confirmation, and the other two still apply.
      final boolean alreadyConfirmedPartialAlnum =
          RfPredicates.allMatch(notPresentRfs, RfPredicates.RF_TRASHED_PREDICATE);
      if (alreadyConfirmedPartialAlnum
          || (_isTrash(targetDir) || CommanderUtil.confirmPartialAlphanumericUi(parent,
              FileUtil.EPathOperation.MOVE, notPresentRfs))
              && CommanderUtil.confirmMoveFilesUi(parent, targetDirPathName, notPresentRfs.length)
              && CommanderUtil.confirmMoveAcrossFileStoreUi(parent,
                  Collections.singletonMap(targetDirPathName, notPresentRfs))) {
        UndoTask_MoveRfs kommand = new UndoTask_MoveRfs(getFilesBrowser(), forceTrashing,
            targetDirPathName,
            notPresentRfs);
        offerUndoableMediaDaemonWork(kommand);
      }
    }
    // Recorded whenever the collision check is reached, even if a confirmation is declined; the
    // early beep returns skip it.
    _addRecent(targetDirPathName);
  }

  public void moveFilesUi(Component parent, boolean forceTrashing,
      Map<String, Regfi[]> destPathName_to_Rfs_Map) {
    if (destPathName_to_Rfs_Map.isEmpty())
      return;

    clearUndo();

    // rfs is the flattened selection, and count sums the array lengths, e.g. {A:[2 files], B:[3
    // files]} gives 5. todir joins the destination names with newlines for the confirmation text.
    final Regfi[] rfs = destPathName_to_Rfs_Map
        .values()
        .stream()
        .flatMap(Stream::of)
        .toArray(Regfi.ARRAY_FACTORY);
    final int count = destPathName_to_Rfs_Map.values()
        .stream()
        .mapToInt(Fn.ARRAY_LENGTH)
        .sum();
    final String todir = Concat.separateWith("\n", destPathName_to_Rfs_Map.keySet());

    final boolean isAllTrashedTargets = destPathName_to_Rfs_Map.values()
        .stream()
        .flatMap(Stream::of)
        .allMatch(RfPredicates.RF_TRASHED_PREDICATE);
    // Same precedence as the single-target move; this path does no collision check, no filtering
    // of files already in place and no recording of recents.
    if (isAllTrashedTargets ||
        CommanderUtil.confirmPartialAlphanumericUi(parent, FileUtil.EPathOperation.MOVE, rfs) &&
            CommanderUtil.confirmMoveFilesUi(parent, todir, count) &&
            CommanderUtil.confirmMoveAcrossFileStoreUi(parent, destPathName_to_Rfs_Map)) {
      UndoTask_MultiDestinationMove kommand =
          new UndoTask_MultiDestinationMove(getFilesBrowser(), forceTrashing, count,
              destPathName_to_Rfs_Map);
      offerUndoableMediaDaemonWork(kommand);
    }
  }

  public void chooserUi_CopyTo(String targetDirPathName, Regfi[] copyingRfs) {
    final File targetDir = new File(targetDirPathName);
    chooserUi_CopyTo(targetDir, copyingRfs);
  }

  public void chooserUi_CopyTo(File targetDir, Regfi[] copyingRfs) {
    YDialog_Fb_FolderChooser.showCopyRfsDialog(getFilesBrowser(), targetDir, copyingRfs);
  }

  public void chooserUi_MoveTo(String targetDirPathName, Regfi[] movingRfs) {
    final File targetDir = new File(targetDirPathName);
    chooserUi_MoveTo(targetDir, movingRfs);
  }

  public void chooserUi_MoveTo(File targetDir, Regfi[] movingRfs) {
    YDialog_Fb_FolderChooser.showMoveRfsDialog(getFilesBrowser(), targetDir, movingRfs);
  }

  public void copyFilesUi(Component parent, String targetDirPathName, boolean forceTrashing,
      Regfi... copyingRfs) {
    // Same gatekeeping as moveFilesUi, but every refusal returns at once, and the target is
    // recorded as recent only when the copy is actually queued.
    final Regfi[] notPresentRfs = _getNotPresentRfs(targetDirPathName, copyingRfs);
    if (notPresentRfs.length == 0)
      return;

    clearUndo();

    final File targetDir = new File(targetDirPathName);
    if (!targetDir.exists() || !Files.isWritable(targetDir.toPath())) {
      GuiUtil.beep();
      return;
    }

    if (!_confirmCaselessCollisionUi(parent, targetDirPathName, notPresentRfs)) {
      return;
    }

    if (!CommanderUtil.confirmPartialAlphanumericUi(parent, FileUtil.EPathOperation.COPY,
        notPresentRfs)) {
      return;
    }

    if (CommanderUtil.confirmCopyFilesUi(parent, targetDirPathName, notPresentRfs.length)) {
      UndoTask_CopyRfs kommand = new UndoTask_CopyRfs(getFilesBrowser(), targetDirPathName,
          forceTrashing, notPresentRfs);
      offerUndoableMediaDaemonWork(kommand);
      _addRecent(targetDirPathName);
    }
  }

  private synchronized void clearUndo() {
    this.kUndoer = null;
  }

  /**
   * With no command it beeps. A command that can no longer undo is dropped silently. Confirmation
   * is asked only when the command requires it. A command still queued as media daemon work is
   * cancelled before undo() runs. kUndoer is cleared whatever the answer, so each command can be
   * undone at most once.
   */
  public synchronized void undoUi() {
    if (kUndoer == null) {
      GuiUtil.beep();
    } else {
      if (kUndoer.canUndo()) {
        final ModalDialogFactory.EUserResponse response;
        if (!kUndoer.isConfirmUndo()) {
          response = ModalDialogFactory.EUserResponse.YES_OK;
        } else {
          response = ModalDialogFactory.showConfirmation(ModalDialogFactory.APPLICATION_MODAL,
              "Confirm Undo...",
              ModalDialogFactory.EPurpose.QUESTION,
              Concat.toStr(kUndoer.getUndoMessage(), '?'),
              ModalDialogFactory.EChoices.YES_NO);
        }
        if (response == ModalDialogFactory.EUserResponse.YES_OK) {
          if (kUndoer instanceof Tasklette.Taskable) {
            TheWorker.cancelMediaDaemonWork((Tasklette.Taskable) kUndoer);
          }
          kUndoer.undo();
        }
      }
      kUndoer = null;
    }
  }

  public synchronized String getUndoMessage() {
    // Falls back to the plain label "Undo" when nothing can be undone.
    return isUndoable() ? kUndoer.getUndoMessage() : "Undo";
  }

  public synchronized boolean isUndoable() {
    return kUndoer != null && kUndoer.canUndo();
  }

  private synchronized void offerUndoableMediaDaemonWork(Tasklette.Taskable kommand) {
    // The task is queued first; only Undoable tasks replace kUndoer, so other tasks leave the
    // previous undo in place.
    TheWorker.offerMediaDaemonWork(kommand);
    if (kommand instanceof Undoable) {
      kUndoer = (Undoable) kommand;
    }
  }

  ///////////// RECENTS /////////////

  public static File[] getOrderedRecentDirs() {
    // Ordered by Folder's natural ordering, then turned back into directories.
    return _RECENT_FOLDER_SET
        .stream()
        .sorted()
        .map(Folder::toDir)
        .toArray(FileUtil.ARRAY_FACTORY);
  }

  private static void _addRecent(String targetDirPathName) {
    // Folders come from FolderCentral, so repeats of the same path collapse in the set.
    _RECENT_FOLDER_SET.add(FolderCentral.getFolder(targetDirPathName));
  }

  /**
   * Returns its argument so callers can record and pass on a destination in one expression.
   */
  private static File _addRecent(File file) {
    _RECENT_FOLDER_SET.add(FolderCentral.getFolder(file));
    return file;
  }

}
