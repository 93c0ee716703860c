/*
 * Makes a Swing component accept dropped files and hands them to a FilesListener as an array. Each
 * register method builds a DragNDrop.ADropTarget for DataFlavor.javaFileListFlavor and attaches it
 * with a new DropTarget. It then stores both the DropTarget and the listener on the component
 * under the DropTarget and DropTargetListener class keys. DragNDrop.unregister looks them up there
 * to detach the listener and clear both entries.
 */
package oz.zomg.fileaxy._common.gui;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;

import oz.zomg.fileaxy._common.gui.util.GuiUtil;

public class DragNDropDirsFiles {
	
	@FunctionalInterface
	public static interface FilesListener {
		public void notify(final DragNDrop.ChildDropTargetDropEvent childDropTargetDropEvent, final File[] files);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	private DragNDropDirsFiles() {
		super();
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	public static void unregister(final JComponent component) {
		DragNDrop.unregister(component);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Register component as a drop target and also as its own {@link FilesListener#}.
	 * 
	 * @param jComponent
	 */
	public static <SELF extends JComponent & FilesListener> void register(final SELF jComponent) {
		// The component serves as both drop target and listener; NONE means no proxy label is
		// inserted while dragging.
		DragNDropDirsFiles.register(DragNDrop.EDropCursor.NONE, jComponent, jComponent);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	public static void register(final JComponent jComponent, final FilesListener filesListener) {
		DragNDropDirsFiles.register(DragNDrop.EDropCursor.NONE, jComponent, filesListener);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	public static void register(final DragNDrop.EDropCursor dropCursor, final JComponent jComponent, final FilesListener filesListener) {
		final _FilesDropTargetListenerImpl filesDropListener = new _FilesDropTargetListenerImpl(DataFlavor.javaFileListFlavor, jComponent, dropCursor, filesListener);
		// Creating the DropTarget with the component installs it as that component's drop target.
		final DropTarget dropTarget = new DropTarget(jComponent, filesDropListener);

		// Kept on the component so unregister can later find and remove this same listener
		// instance.
		GuiUtil.putDuckType(jComponent, DropTarget.class, dropTarget);
		GuiUtil.putDuckType(jComponent, DropTargetListener.class, filesDropListener);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	@SuppressWarnings("unused")
	private static class _FilesDropTargetListenerImpl extends DragNDrop.ADropTarget<List<File>> {

		private final FilesListener fListener;
		
		private _FilesDropTargetListenerImpl(final DataFlavor dataFlavor, final JComponent dragIntoJComponent, final DragNDrop.EDropCursor dropCursor, final FilesListener listener) {
			super(dataFlavor, dragIntoJComponent, dropCursor);
			assert listener != null;
			this.fListener = listener;
		}
		@Override
		public void flavorDrop(DragNDrop.ChildDropTargetDropEvent childDropTargetDropEvent, List<File> fileList) {
			// An empty list returns without calling the listener, so notify never receives a
			// zero-length array.
			if (!fileList.isEmpty()) {
				File[] files = new File[fileList.size()];
				// toArray fills the array sized to the list and returns it, keeping the files in
				// list order.
				this.fListener.notify(childDropTargetDropEvent, fileList.toArray(files));
			}
		}
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

}
