/*
 * Cancelable browser task marked Undoable; it only passes its name and browser upward.
 */
package oz.zomg.fileaxy.task;

import oz.zomg.fileaxy.browser.FilesBrowser;

public abstract class ABrowserUndoTask extends ABrowserCancelTask implements Undoable {

	protected ABrowserUndoTask(String taskName, FilesBrowser filesBrowser) {
		super(taskName, filesBrowser);
	}

}
