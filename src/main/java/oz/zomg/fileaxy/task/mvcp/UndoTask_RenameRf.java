/*
 * Renames one file as an undoable task. The rename happens at once in the constructor, so run does
 * nothing. An empty or unchanged name creates no Renamer and counts as a failure, and any failure
 * beeps. canUndo reports the rename's success, and undo asks the Renamer to reverse it.
 */
package oz.zomg.fileaxy.task.mvcp;

import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.Renamer;
import oz.zomg.fileaxy.task.ABrowserUndoTask;

public class UndoTask_RenameRf extends ABrowserUndoTask implements Tasklette.Writable
{
private final Regfi fPrevRf;
private final Renamer fRenamer;
private final boolean fIsSuccess;


public UndoTask_RenameRf(final FilesBrowser browser, final String newTrimmedName, final Regfi prevRf) {
	super("Rename", browser);
	fPrevRf = prevRf;
	
	// Here fRenamer stays null, which leaves canUndo false.
	if (newTrimmedName.isEmpty() || newTrimmedName.equals(prevRf.getFileName())) {
		fRenamer = null;
		fIsSuccess = false;
	} else {
		fRenamer = new Renamer(prevRf, newTrimmedName);
		fIsSuccess = fRenamer.doIt();
	}
	if ( ! fIsSuccess) {
		GuiUtil.beep();
	}
}

@Override
public void run() {
	// initial do-only happens at construction; see ctor
}

@Override
public String getUndoMessage() {
	return Concat.toStr("Undo rename of ", fPrevRf.getFileName());
}

@Override
public boolean canUndo() {
	return fIsSuccess;
}

@Override
public void undo() {
	// fRenamer exists only if a rename was tried, and canUndo is true only after one succeeded.
	fRenamer.undoRename();
}

@Override
public boolean isConfirmUndo() {
	return false;
}

}
