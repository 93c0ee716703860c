/*
 * Moves a set of regular files into one destination folder as an undoable task, and notes whether
 * that folder is the trash. run pauses watching of the destination and of each source folder,
 * moves the files one at a time while reporting progress, records each success with addToMoved,
 * and collects the failures. A cancel rolls the finished moves back. Otherwise the UI is refreshed
 * if anything can be undone, or a beep sounds. When a multi-file move has failures, a dialog
 * offers to open the failed files in a new browser.
 */
package oz.zomg.fileaxy.task.mvcp;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.BrowserFactory;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.folder.Folder;

public class UndoTask_MoveRfs extends AUndoTask_Move implements Tasklette.Writable
{
private final String fDestinationPathName;
private final Regfi[] fSourceRfs;
private final boolean fIsTrashing;


public UndoTask_MoveRfs(final FilesBrowser browser, final boolean isUserRequest, final String destinationPathName, final Regfi... rfs) {
	super(browser, isUserRequest, rfs.length);
	
	fDestinationPathName = destinationPathName;
	fSourceRfs = rfs;
	// Compares the destination with the trash path. The result picks the undo message and skips
	// the undo confirmation.
	fIsTrashing = PathNameUtil.isEqual(destinationPathName, TheApplication.INSTANCE.getGlobalPersister().getTrashPathName());
	
	// Sorts the same array that fSourceRfs refers to, so files are moved in sorted order.
	Arrays.sort(rfs);
}

/**
 * Lists the destination directory first, then each distinct folder that holds a source file, as
 * Paths.
 */
private Stream<Path> parentPathCandidateStream(final File destDir) {
	return
		Stream.concat(
			Stream.of(destDir),
			Stream.of(fSourceRfs).map(Regfi::getFolder).distinct().map(Folder::toDir)
		).map(f -> f.toPath());
}

@Override
public void run() {
	final File destDir = new File(fDestinationPathName);
	// Paired with restoreWatched at the end of run, so the folders involved stay unwatched while
	// files move.
	deferWatched(parentPathCandidateStream(destDir));
	
	final List<File> failedFiles = new ArrayList<>();
	
	for (int i = 0; i < fSourceRfs.length; i++) {
		if (isCanceled()) {
			break;
		}
		setProgress(i, fSourceRfs.length);
		
		final Regfi rf = fSourceRfs[i];
		final File sourceFile = rf.createFileSpec();
		// A null result means this file was not moved. It is kept for the failure dialog.
		final File destFile = FileUtil.moveFileToDirectory(false, rf.createFileSpec(), destDir);
		
		if (destFile != null) {
			addToMoved(rf, fDestinationPathName, destFile.getName());
		} else {
			failedFiles.add(sourceFile);
		}
	}
	
	if (isCanceled()) {
		rollback(null);
	} else {
		if (canUndo()) {
			updateUi();
		} else {
			GuiUtil.beep();
		}
	}
	// Only moves of more than one file show this dialog, so a single failed file gets none.
	if ( ! failedFiles.isEmpty() && fSourceRfs.length > 1) {
		final String msg = Concat.toStr(
			"<HTML><I>", StrUtil.formatCountOf(failedFiles), " files failed to Move.",
			"<BR><B>Show a New Browser with these files?</B>");
		BrowserFactory.showErrorUi(provideFilesBrowser().getUi().getOwningWindow(),
			"Partial Move", msg, FileUtil.toFiles(failedFiles));
	}
	
	restoreWatched();
}


/* Over-rides
 */

@Override
public String getUndoMessage() {
	// For example, trashing 3 files gives "Undo " plus the formatted count of 3 plus " files to
	// Trash".
	return (fIsTrashing 
		?  ((fSourceRfs.length > 1)
			? Concat.toStr("Undo ", StrUtil.formatCountOf(fSourceRfs), " files to Trash")
			: "Undo file to Trash")
		: super.getUndoMessage());
}

@Override
public boolean isConfirmUndo() {
	// no confirm-undo dialog when the move was to the trash
	return ( ! fIsTrashing);
}

}
