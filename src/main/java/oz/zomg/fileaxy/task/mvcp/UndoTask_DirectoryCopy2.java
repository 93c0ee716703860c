/*
 * Copies a folder tree into a destination folder as an undoable task run on a worker thread. run
 * chains its steps with short-circuit checks: the permission report, a space estimate, creating
 * the directory tree, copying each file into it, and restoring the directory dates. Any false
 * result stops the chain and beeps. Each copied file's destination is recorded so undo can delete
 * the files before removing the result tree. vIsSuccess is set only after every step passes; it
 * gates canUndo and is cleared by undo.
 */
package oz.zomg.fileaxy.task.mvcp;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.ModalDialogFactory;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.FV_PermissionReport;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy._common.util.CliUtil2;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.BrowserFactory;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.UiUtil;
import oz.zomg.fileaxy.core.folder.FolderCentral;
import oz.zomg.fileaxy.task.ABrowserCancelTask;

/**
 * Copies source dir (along with all files and sub-folders within) to destination.
 */
public class UndoTask_DirectoryCopy2 extends AUndoTask_Watched implements Tasklette.Writable {
	/** Collected upon successful copy. */
	private final Map<Path, FileTime> fDestDirPath_to_SrcFtMap = new ConcurrentHashMap<>();
	/**
	 * Filled by the file visitor only after a copy succeeds; undo deletes each entry, then clears
	 * the list.
	 */
	private final List<Path> fDestinationRegFilePathList = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Source paths whose copy threw an IOException; checkCopyFailedUi reports them and then
	 * empties the list.
	 */
	private final List<Path> fCopyFailedPathList = Collections.synchronizedList(new ArrayList<>());

	private final File fSourceDir;
	private final File fToHereDir;
	private final File fResultDir;
	private final Path fSourceDirPath;
	private final Path fToHereDirPath;
	private final Path fResultPath;
	/**
	 * Scanned over the source tree. It supplies the permission verdict, the file and folder
	 * counts, and the content size used by the dialog, the space estimate and the progress bar.
	 */
	private final FV_PermissionReport fPermsReport;
	private final UiConstants.EUi fUserInteractionPossibleEnum;
	/**
	 * Volatile because it is written by the worker thread in run and undo, and read through
	 * canUndo.
	 */
	private volatile boolean vIsSuccess = false;


	public UndoTask_DirectoryCopy2(FilesBrowser browser, File sourceDir, File toHereDir, UiConstants.EUi userInteractionPossibleEnum) {
		super(Concat.toStr("Copying ", PathNameUtil.getName(sourceDir), " folder"), browser);
		fUserInteractionPossibleEnum = userInteractionPossibleEnum;
		// The result folder keeps the source folder's own name, as the copied tree does.
		fResultDir = new File(toHereDir, sourceDir.getName());
		fSourceDir = sourceDir;
		fToHereDir = toHereDir;
		fSourceDirPath = sourceDir.toPath();
		fToHereDirPath = toHereDir.toPath();
		fResultPath = fResultDir.toPath();
		// The task itself is passed as the cancel source for the permission scan.
		fPermsReport = new FV_PermissionReport(fSourceDirPath, true, false, /*fCancelable*/this);
	}


	/**
	 * Does nothing when no copy failed. Otherwise it shows the failed files in an error UI and
	 * clears the list, so a later call will not report them twice.
	 */
	private void checkCopyFailedUi() {
		if (fCopyFailedPathList.isEmpty()) return;

		String message = Concat.toStr("<HTML>Could not copy ", StrUtil.formatCountOf(fCopyFailedPathList),
			" files.<BR>Show New Browser of these files?");
		BrowserFactory.showErrorUi(provideFilesBrowser().getUi().getOwningWindow(), "Partial COPY",
			message, fCopyFailedPathList.stream().map(Path::toFile).toArray(FileUtil.ARRAY_FACTORY));
		fCopyFailedPathList.clear();
	}


	//====================================================================================================
	//region Init Copy (on worker thread)

	@Override public void run() {
		// During copy, have selection management defer processing until operation completes.
		deferWatched(Stream.of(fToHereDirPath));

		// If a folder with the source's name already exists at the destination, nothing is copied
		// and no beep sounds. Watching is still restored below.
		if (!fResultDir.exists()) {
			// The && order matters: each step runs only if the previous one returned true. File
			// population needs the created tree, and date restoring needs the files already
			// written.
			if (    isVerifiedPermissionUi()
			     && isSpaceAvailableUi(fSourceDir, fToHereDir)
			     && isDirTreeCopySuccessful(fSourceDirPath, fToHereDirPath)
			     && isFilePopulateSuccessful(fSourceDirPath, fToHereDirPath)
			     && isRestoreDirDates() ) {
				vIsSuccess = true;
				// The browser's commander imports the new tree only after every step has
				// succeeded.
				provideFilesBrowser().getCommander().recursiveImport(fResultDir);
				checkCopyFailedUi();
				// Announce the new folder on the EDT.
				SwingUtilities.invokeLater(() -> FolderCentral.INSTANCE.createdDirectory(fResultDir));
			} else {
				GuiUtil.beep();
			}
		}
		// Runs on every path, pairing the deferWatched call at the top of run.
		restoreWatched();
	}

	/**
	 * @return false if user ABORTs/Cancels
	 */
	private boolean isVerifiedPermissionUi() {
		// A fully readable source tree needs no dialog.
		if (fPermsReport.isTreePermissionVerified()) return true;

		// Without ENABLE, or once the task is canceled, a partial-permission tree falls through to
		// false and aborts the copy.
		if (fUserInteractionPossibleEnum == UiConstants.EUi.ENABLE && !isCanceled()) {
			AtomicReference<ModalDialogFactory.EUserResponse> response = new AtomicReference<>();
			try {
				assert !SwingUtilities.isEventDispatchThread();
				// invokeAndWait blocks this worker until the user answers. It may not be called
				// from the EDT, which is why the assert is there.
				SwingUtilities.invokeAndWait(() -> {
					FV_PermissionReport fPermsReport = this.fPermsReport;
					// The total is everything the scan found. For example, 4 folders plus 36 files
					// gives an offer to copy the other 40.
					int totalCount = fPermsReport.getDirCount() + fPermsReport.getFileCount();
					String message = Concat.toStr("<HTML><I>", PathNameUtil.USER_NAME, "</I> lacks 'Read' access permission on ",
						StrUtil.formatWhole(fPermsReport.getLackPermissionCount()), " folders or files.<BR>",
						"<B>Continue by copying other ", StrUtil.formatWhole(totalCount), "?</B>");
					response.set(ModalDialogFactory.showConfirmationWarning(provideFilesBrowser().getUi().getOwningWindow(),
						"Ungranted Access Permission", message));
				});
				// Only YES_OK continues. Any other answer returns false.
				return response.get() == ModalDialogFactory.EUserResponse.YES_OK;
			} catch (InterruptedException | InvocationTargetException ex) {
				// Interrupted or dialog failed -- treat as not verified.
			}
		}
		return false;
	}

	/**
	 * @return false if user ABORTs or insufficient space available.
	 */
	private boolean isSpaceAvailableUi(final File sourceDir, final File toHereDir) {
		int CLUSTER_SIZE_4K = 4096;
		int CLUSTER_PER_DIR_OPTIMISTIC = 2; // optimistic estimate
		// The required bytes are the content size plus two 4096-byte clusters per folder. For
		// example, 1,000,000 bytes of content and 3 folders gives 1,000,000 + 8,192 * 3 =
		// 1,024,576. The long cast keeps the product from overflowing int.
		return provideFilesBrowser().getFsCommand().isSpaceAvailable(FileUtil.EPathOperation.COPY, sourceDir, toHereDir,
			fPermsReport.getFileContentSize() + (CLUSTER_PER_DIR_OPTIMISTIC * (long) CLUSTER_SIZE_4K) * fPermsReport.getDirCount(),
			fUserInteractionPossibleEnum);
	}

	private boolean isDirTreeCopySuccessful(final Path sourceDirPath, final Path toHereDirPath) {
		// Creates the folders under the destination, skipping inaccessible ones, and records each
		// destination folder's source modification time for isRestoreDirDates. The
		// source-to-destination map is not kept.
		return DirectoryUtil.copyDirectoryTree(sourceDirPath, toHereDirPath,
			DirectoryUtil.ENoAccess.IGNORE_AND_CONTINUE, true, /*fCancelable*/this,
			new HashMap<>(), fDestDirPath_to_SrcFtMap);
	}

	/**
	 * Copies the regular files into the already created directory tree; undoes the copy on failure or cancel.
	 */
	@SuppressWarnings("CaughtExceptionImmediatelyRethrown")
	private boolean isFilePopulateSuccessful(final Path sourceDirPath, final Path toHereDirPath) {
		// Source in form: root (or /Volume) + all but last name component
		final Path sourceParentPath = (sourceDirPath.getParent() != null) ? sourceDirPath.getParent() : sourceDirPath;

		// The progress is sized by the scanned file count. When isContinue turns false, the
		// CancellationException leaves the walk and is caught below.
		ABrowserCancelTask.Progression progression = new ABrowserCancelTask.Progression(fPermsReport.getFileCount());
		FileVisitor<Path> fileVisitor = new SimpleFileVisitor<Path>() {
			@Override public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) throws IOException {
				if (! progression.isContinue()) throw new CancellationException();
				progression.progress();

				// Files the report marks as lacking permission are skipped without error, because
				// the user already agreed to copy only the others.
				if (! fPermsReport.isLackingPermission(filePath)) {
					if (PlatformUtil.isMac_DS_Store(filePath)) return FileVisitResult.CONTINUE;

					UiUtil.hiliteAll(filePath);
					// The path is relativized against the source's parent, so it keeps the source
					// folder's name. For example, source /a/src, file /a/src/x/f.txt and
					// destination /b give /b/src/x/f.txt, which is inside fResultDir.
					Path destPath = toHereDirPath.resolve(sourceParentPath.relativize(filePath));
					try {
						if (! PlatformUtil.isMacResourceForked(filePath)) {
							Files.copy(filePath, destPath, FileUtil.COPY_ATTRIBUTES_NO_FOLLOW_LINK_OPTIONS);
						} else {
							// -p preserves the original modification & access dates.
							CliUtil2.executeCommand("/bin/cp", "-p", "-n", "-v",
								filePath.toString(), destPath.toString());
							// The cp command's outcome is not checked directly here, so the
							// destination's existence is the test of success.
							if (! Files.exists(destPath, FileUtil.NO__FOLLOW_LINK_OPTIONS)) {
								throw new IOException("copy Mac resource fork failed");
							}
						}
						fDestinationRegFilePathList.add(destPath);
					} catch (IOException ex) {
						// The failed source is recorded, then the rethrow ends the walk.
						fCopyFailedPathList.add(filePath);
						throw ex;
					}
				}
				return FileVisitResult.CONTINUE;
			}

			@Override public FileVisitResult visitFileFailed(Path filePath, IOException ex) throws IOException {
				// Only AccessDeniedException is tolerated. A denied folder is skipped whole, and a
				// denied file is passed over.
				if (! (ex instanceof AccessDeniedException)) throw ex;
				if (Files.isDirectory(filePath, FileUtil.FOLLOW_LINK_OPTIONS)) {
					return FileVisitResult.SKIP_SUBTREE;
				}
				return FileVisitResult.CONTINUE;
			}
		};

		try {
			DirectoryUtil.walkFileTree_NoFollowLinks(sourceDirPath, fileVisitor);
			// A walk that completes after a cancel still counts as a failure and is undone.
			if (! isCanceled()) return true;
		} catch (IOException ex) {
			ex.printStackTrace();
			// On an IOException the failed file is shown to the user before the partial copy is
			// removed.
			checkCopyFailedUi();
		} catch (CancellationException ce) {
		}
		// Removes every file copied so far and the result tree. vIsSuccess stays false, so canUndo
		// stays false.
		undo();
		return false;
	}

	/**
	 * Restore the created directories attributes (mod date).
	 */
	private boolean isRestoreDirDates() {
		// Dates don't follow links -- regular directory only.
		DirectoryUtil.restoreModificationStamp(fDestDirPath_to_SrcFtMap);
		// Always true. This step runs last because writing entries into a folder changes its
		// modification time.
		return true;
	}

	//endregion
	//====================================================================================================
	//region Undo

	@Override public String getUndoMessage() {
		return Concat.toStr("Undo copy of ", PathNameUtil.getName(fSourceDir));
	}

	@Override public boolean canUndo() {
		return vIsSuccess;
	}

	@Override public void undo() {
		try {
			// Files are deleted first, then the tree is removed. A failed delete is reported after
			// the remaining deletes and the tree removal have been attempted.
			IOException deleteEx = null;
			// One failed delete does not stop the others. Only the last exception is kept and
			// rethrown after the tree removal has been attempted.
			for (Path fileCopyPath : fDestinationRegFilePathList) {
				try {
					Files.delete(fileCopyPath);
				} catch (IOException ex) {
					deleteEx = ex;
				}
			}
			// Cleared so a second undo does not try to delete the same paths again.
			fDestinationRegFilePathList.clear();
			if (DirectoryUtil.removeDirectoryTree(fResultPath)) {
				// Announce the removed folder on the EDT.
				SwingUtilities.invokeLater(() -> FolderCentral.INSTANCE.deletedDirectory(fResultDir));
			}
			// The rethrow is caught just below and only printed, so undo never throws.
			if (deleteEx != null) throw deleteEx;
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			// Cleared even when deletion failed, so canUndo reports false from now on.
			vIsSuccess = false;
		}
	}

	//endregion
	//====================================================================================================
}
