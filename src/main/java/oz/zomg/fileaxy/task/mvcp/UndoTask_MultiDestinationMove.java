/*
 * Moves files to several destination folders as an undoable task. Each map key names a folder, and
 * its value holds the files to move there. The package-private constructor marks a run as an undo
 * of an earlier move: it then ignores cancellation and, once done, runs the completion callback.
 * Watching of every destination and source folder is paused for the run. Files that stay put are
 * counted and logged to standard error.
 */
package oz.zomg.fileaxy.task.mvcp;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.folder.Folder;
import oz.zomg.fileaxy.task.ABrowserCancelTask;

public class UndoTask_MultiDestinationMove extends AUndoTask_Move implements Tasklette.Writable
{
private final Map<String, Regfi[]> fDestPathName_to_rfsMap;
private final boolean fIsUndoing;
private final Runnable fCompletionFuture;


public UndoTask_MultiDestinationMove(final FilesBrowser browser, final boolean isUserRequest, final int fileCount,
										final Map<String, Regfi[]> destPathName_to_rfsMap) 
{
	this(browser, isUserRequest, fileCount, destPathName_to_rfsMap, false, null);
}

UndoTask_MultiDestinationMove(final FilesBrowser browser, final boolean isUserRequest, final int fileCount,
								final Map<String, Regfi[]> destPathName_to_rfsMap,
								final boolean isUndoing, final Runnable completionFuture)
{
	super(browser, isUserRequest, fileCount);
	fDestPathName_to_rfsMap = destPathName_to_rfsMap;
	fIsUndoing = isUndoing;
	fCompletionFuture = completionFuture;
}

private Stream<Path> parentPathCandidateStream() {
	final Stream<File> destPathsStream = 
		fDestPathName_to_rfsMap.keySet().stream().distinct().map(File::new);
	
	// Flattens every file array and takes each distinct containing folder as a directory.
	final Stream<File> sourceFileContainerPathsStream = 
		fDestPathName_to_rfsMap.values().stream().flatMap(Stream::of).map(Regfi::getFolder).distinct()
			.map(Folder::toDir);
	
	return
		Stream.concat(destPathsStream, sourceFileContainerPathsStream).map(f -> f.toPath());
}

@Override
public void run() {
	deferWatched(parentPathCandidateStream());
	
	int stayed = 0;
	for (final Map.Entry<String, Regfi[]> entry : fDestPathName_to_rfsMap.entrySet()) {
		final String destPathName = entry.getKey();
		final Regfi[] rfs = entry.getValue();
		
		final File destDir = new File(destPathName);
		// Progress is counted per destination, out of that destination's file count.
		final ABrowserCancelTask.Progression progression = new ABrowserCancelTask.Progression<>(rfs.length);
		
		for (final Regfi rf : rfs) {
			// An undo ignores cancel so the reversal completes. For a normal move, a cancel stops
			// this folder, and each later folder stops at its first file.
			if (fIsUndoing || ! isCanceled()) {
				progression.progress();
				
				final File destFile = FileUtil.moveFileToDirectory(false, rf.createFileSpec(), destDir);
				
				if (destFile != null) {
					addToMoved(rf, destPathName, destFile.getName());
				} else {
					stayed++;
				}
			} else {
				break;
			}
		}
	}
	
	if (stayed != 0) {
		System.err.println(UndoTask_MultiDestinationMove.class+"  stayed="+stayed);
	}
	
	// A canceled normal move is rolled back. An undo, or a move with something undoable, refreshes
	// the UI. Anything else only beeps.
	if ( ! fIsUndoing && isCanceled()) {
		rollback(null);
	} else if (fIsUndoing || canUndo()) {
		updateUi();
		// The callback runs only on this successful path.
		if (fCompletionFuture != null) {
			fCompletionFuture.run();
		}
	} else {
		GuiUtil.beep();
	}
	
	restoreWatched();
}

}
