/*
 * Moves a folder tree into a destination folder as an undoable task. run first tries to move the
 * whole folder with one Files.move. If that throws, run0 creates the directory tree at the
 * destination, moves each file, restores the folder dates and removes the emptied source tree.
 * vWasAtomicCatalogMove records which route succeeded, so undo reverses the same way: either one
 * move back, or the same tree-and-files procedure with source and destination swapped and cancel
 * turned off. The maps filled while creating the tree give updateUi each old-to-new subfolder pair
 * for updating favorites.
 */
package oz.zomg.fileaxy.task.mvcp;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.ModalDialogFactory;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.FV_PermissionReport;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.Browsers;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.series.SeriesController_Path;
import oz.zomg.fileaxy.core.folder.FolderCentral;
import oz.zomg.fileaxy.task.ABrowserCancelTask;

/**
 * Moves source dir (along with all files and sub-folders within) to destination.
 */
public class UndoTask_DirectoryMove extends AUndoTask_Move implements Tasklette.Writable {
	/**
	 * Filled only by the tree copy on the fallback route, so it stays empty after a single
	 * whole-folder move.
	 */
	private final Map<Path, Path> fSrcDirPath_to_DstDirPathMap = new ConcurrentHashMap<>();
	/**
	 * Maps each destination folder to its source modification time, for isRestoreDirDates.
	 */
	private final Map<Path, FileTime> fDestDirPath_to_SrcFtMap = new ConcurrentHashMap<>();

	private final File fSourceDir;
	private final File fToHereDir;
	private final File fResultDir;
	private final Path fSourceDirPath;
	private final Path fToHereDirPath;
	private final Path fResultPath;
	private final FV_PermissionReport fPermsReport;
	private final UiConstants.EUi fUserInteractionPossibleEnum;
	/**
	 * True only when the single Files.move succeeded; it makes undo take undo0.
	 */
	private volatile boolean vWasAtomicCatalogMove = false;
	private volatile boolean vIsSuccess = false;

	public UndoTask_DirectoryMove(SeriesController_Path scp, boolean isCancelable, File sourceDir, File toHereDir, UiConstants.EUi userInteractionPossibleEnum) {
		super(scp.getFilesBrowser(), isCancelable, Concat.toStr("Moving ", PathNameUtil.getName(sourceDir), " folder"), scp.countChildren());
		fUserInteractionPossibleEnum = userInteractionPossibleEnum;
		fResultDir = new File(toHereDir, sourceDir.getName());
		fSourceDir = sourceDir;
		fToHereDir = toHereDir;
		fSourceDirPath = sourceDir.toPath();
		fToHereDirPath = toHereDir.toPath();
		fResultPath = fResultDir.toPath();
		fPermsReport = new FV_PermissionReport(fSourceDirPath, true, true, /*fCancelable*/this);
	}

	//====================================================================================================
	//region Init Move (on worker thread)

	@Override public synchronized void run() {
		// If a folder with the source's name already exists at the destination, run does nothing,
		// not even a beep. The synchronized run and undo never overlap on one task.
		if (! fResultDir.exists()) {
			deferWatched(Stream.of(fSourceDirPath, fToHereDirPath));
			try {
				// May throw DirectoryNotEmptyException if destination is non-empty, or AtomicMoveNotSupportedException if cannot be moved
				Files.move(fSourceDirPath, fResultPath);
				vWasAtomicCatalogMove = true;
				vIsSuccess = true;
				updateUi();
			} catch (IOException ex) {
				// Any IOException from the whole-folder move switches to the file-by-file fallback
				// while watching is still deferred.
				run0();
			}
			restoreWatched();
		}
	}

	/**
	 * Fallback move: copies the directory tree, moves the files one by one, then removes the source tree.
	 */
	private void run0() {
		// The forward move can be canceled, which triggers the rollback in
		// isPopulateTreeSuccessful.
		boolean isUserCancelable = true;
		if (isVerifiedPermissionUi()
			&& isSpaceAvailableUi(fSourceDir, fToHereDir)
			&& isCopyDirTreeSuccessful(fSourceDirPath, fToHereDirPath, isUserCancelable)
			&& isPopulateTreeSuccessful(fSourceDirPath, fToHereDirPath, isUserCancelable)
			&& isRestoreDirDates()) {
			// Delete source directory tree.
			if (DirectoryUtil.removeDirectoryTree(fSourceDirPath)) {
				// Success is set only if the source tree was removed. Otherwise the method falls
				// through to the beep and vIsSuccess stays false.
				vIsSuccess = true;
				updateUi();
				return;
			}
		}
		GuiUtil.beep();
	}

	/**
	 * @return false if permissions are lacking
	 */
	private boolean isVerifiedPermissionUi() {
		// Unlike the copy task, missing permission here always aborts. The dialog only informs the
		// user and offers no way to continue.
		if (fPermsReport.isTreePermissionVerified()) return true;

		if (fUserInteractionPossibleEnum == UiConstants.EUi.ENABLE && !isCanceled()) {
			String message = Concat.toStr("<HTML><I>", PathNameUtil.USER_NAME, "</I> lacks 'Read/Write' access permission on ",
				StrUtil.formatWhole(fPermsReport.getLackPermissionCount()), " folders or files.");
			ModalDialogFactory.showError(provideFilesBrowser().getUi().getOwningWindow(), "Insufficient Access Permission", message);
		}
		return false;
	}

	/**
	 * @return false if user ABORTs or insufficient space available.
	 */
	private boolean isSpaceAvailableUi(final File sourceDir, final File toHereDir) {
		int CLUSTER_SIZE_4K = 4096;
		int CLUSTER_PER_DIR_OPTIMISTIC = 2; // optimistic estimate
		// This uses the same estimate as the copy task: for example, 1,000,000 bytes and 3 folders
		// needs 1,024,576 bytes.
		return provideFilesBrowser().getFsCommand().isSpaceAvailable(FileUtil.EPathOperation.MOVE, sourceDir, toHereDir,
			fPermsReport.getFileContentSize() + (CLUSTER_PER_DIR_OPTIMISTIC * (long) CLUSTER_SIZE_4K) * fPermsReport.getDirCount(),
			fUserInteractionPossibleEnum);
	}

	private boolean isCopyDirTreeSuccessful(final Path sourceDirPath, final Path toHereDirPath, boolean isUserCancelable) {
		// An inaccessible folder aborts the tree copy. When the move is not cancelable, as during
		// undo, Cancel.NO_CANCELER is passed instead of this task.
		return DirectoryUtil.copyDirectoryTree(sourceDirPath, toHereDirPath,
			DirectoryUtil.ENoAccess.ABORT, isUserCancelable, /*fCancelable*/(isUserCancelable) ? this : Cancel.NO_CANCELER,
			fSrcDirPath_to_DstDirPathMap, fDestDirPath_to_SrcFtMap);
	}


	/**
	 * Moves the regular files into the already created directory tree; rolls back on failure or cancel when cancelable.
	 */
	@SuppressWarnings("CaughtExceptionImmediatelyRethrown")
	private boolean isPopulateTreeSuccessful(final Path srcPath, final Path toHereDirPath, final boolean isUserCancelable) {
		// Source in form: root (or /Volume) + all but last name component
		final Path sourceParentPath = (srcPath.getParent() != null) ? srcPath.getParent() : srcPath;

		ABrowserCancelTask.Progression progression = new ABrowserCancelTask.Progression(fPermsReport.getFileCount());
		FileVisitor<Path> fileVisitor = new SimpleFileVisitor<Path>() {
			@Override public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) throws IOException {
				// The cancel check happens only on the forward move, but progress is still
				// advanced on both routes.
				if (isUserCancelable && ! progression.isContinue()) throw new CancellationException();
				progression.progress();

				if (PlatformUtil.isMac_DS_Store(filePath)) return FileVisitResult.CONTINUE;

				// This uses the same mapping as the copy task. For example, /a/src/f moved to /b
				// gives /b/src/f, and on undo /b/src/f moved to /a gives /a/src/f again.
				Path destPath = toHereDirPath.resolve(sourceParentPath.relativize(filePath));
				try {
					Files.move(filePath, destPath);

					String oldParent = filePath.getParent().toString();
					String oldName = filePath.getFileName().toString();
					String newParent = destPath.getParent().toString();
					String newName = destPath.getFileName().toString();
					// Each file is recorded through addToMoved only after its move succeeded, as
					// old and new parent and name strings.
					addToMoved(oldParent, oldName, newParent, newName);
				} catch (IOException ex) {
					// The rethrow ends the walk. Because visitFileFailed is not overridden, an
					// unreadable entry also ends it.
					throw ex;
				}
				return FileVisitResult.CONTINUE;
			}
		};
		try {
			DirectoryUtil.walkFileTree_NoFollowLinks(srcPath, fileVisitor);
			// A non-cancelable walk that finishes without an exception always succeeds.
			if (! isUserCancelable || !isCanceled()) {
				return true;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (CancellationException ex) {
		}
		// Roll back -- catalog copy failed.
		if (isUserCancelable) {
			// Remove newly created destination folder, and anything else added by Move.
			rollback(() -> DirectoryUtil.removeDirectoryTree(fResultPath));
		}
		// A failure during undo's non-cancelable run returns false without a rollback, and undo
		// ignores the return value.
		return false;
	}

	/**
	 * Restore the created directories attributes (mod date).
	 */
	private boolean isRestoreDirDates() {
		// Dates don't follow links -- regular directory only.
		DirectoryUtil.restoreModificationStamp(fDestDirPath_to_SrcFtMap);
		// Always true. This step runs after the files are moved, because adding entries changes a
		// folder's modification time.
		return true;
	}

	//endregion
	//====================================================================================================
	//region Undo

	@Override void updateUi() {
		GuiUtil.conditionallyInvokeLater(() -> {
			FolderCentral fcn = FolderCentral.INSTANCE;
			// The folder registry is told that the top folder was renamed from the source to the
			// result.
			fcn.renamedDirectory(fSourceDir, fResultDir);

			// Update every browser's favorites to the moved subdirectories.
			for (FilesBrowser fb : Browsers.getFilesBrowsers()) {
				// Each subfolder pair recorded by the tree copy updates every open browser's
				// favorites. After a single whole-folder move the map is empty, so only the top
				// rename above applies.
				for (Map.Entry<Path, Path> src_to_dst : fSrcDirPath_to_DstDirPathMap.entrySet()) {
					Path srcNamePath = src_to_dst.getKey();
					Path dstNamePath = src_to_dst.getValue();
					File srcNameFile = srcNamePath.toFile();
					File dstNameFile = dstNamePath.toFile();
					fb.getPathsFavorited().renamedDirectory(srcNameFile, dstNameFile);
				}
			}
		});
	}

	@Override public String getUndoMessage() {
		return Concat.toStr("Undo move of ", PathNameUtil.getName(fSourceDir));
	}

	@Override public boolean canUndo() {
		return vIsSuccess;
	}

	@Override public synchronized void undo() {
		// The fallback undo creates the tree again under the source's original parent, moves the
		// files back, then removes the result tree.
		if (! vWasAtomicCatalogMove) {
			// Move everything back the same way, without user cancel.
			boolean isUserCancelable = false;
			// Resolving under the source's parent works because the result folder keeps the
			// source's name. For example, /b/src is rebuilt as /a/src.
			Path parentPath = fSourceDirPath.getParent();
			isCopyDirTreeSuccessful(fResultPath, parentPath, isUserCancelable);
			isPopulateTreeSuccessful(fResultPath, parentPath, isUserCancelable);
			DirectoryUtil.removeDirectoryTree(fResultPath);
			// Restore file listing with original name.
			FolderCentral.INSTANCE.renamedDirectory(fResultDir, fSourceDir);
			provideFilesBrowser().getUi().progressEnd(this);

			// Cleared only after the reverse steps ran, whatever their outcome.
			vIsSuccess = false;
		} else {
			undo0();
		}
	}

	@Deprecated private void undo0() {
		try {
			// This is the same path as fResultDir: the destination plus the source's name.
			File oldNameDir = new File(fToHereDir, fSourceDir.getName());
			Path oldNamePath = oldNameDir.toPath();
			// May throw DirectoryNotEmptyException if destination is non-empty, or AtomicMoveNotSupportedException if cannot be moved
			Files.move(oldNamePath, fSourceDirPath);
			// The folder registry is updated on the EDT only after the move back succeeded.
			SwingUtilities.invokeLater(() -> {
				// Restore folder listing with original name.
				FolderCentral.INSTANCE.deletedDirectory(oldNameDir);
				FolderCentral.INSTANCE.createdDirectory(fSourceDir);
			});
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			// Cleared even when the move back failed, so canUndo reports false afterwards.
			vIsSuccess = false;
		}
	}

	//endregion
	//====================================================================================================
}
