/*
 * Contract for reversible actions, which ask for confirmation unless they override it.
 */
package oz.zomg.fileaxy.task;

public interface Undoable {
	default boolean isConfirmUndo() { return true; }

	String getUndoMessage();

	boolean canUndo();

	void undo();

}//EOInt
