package oz.zomg.fileaxy._common.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.util.Util;

/**
 * Provide feedback to users during a drag operation 
 */
public class DragNDrop implements Design.NameSpace {
	
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	public static enum EDropCursor {
		/**
		 * NONE turns off the drop proxy in dragOver. PROXY_FILE shows it among the children.
		 */
		NONE,
		PROXY_FILE,
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Marks a container whose children may have the drop proxy inserted among them.
	 */
	public interface DropChildTargetable extends Design.Tag { 
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	private final static Icon _DROP_DESTINATION_FILE_ICON = UIManager.getIcon("FileView.fileIcon");
	
	/**
	 * Insert this label as a place holder.
	 */
	private final static JLabel _JLABEL_PROXY = new JLabel(_DROP_DESTINATION_FILE_ICON);
	static {
		// A single shared label. A component has one parent, so only one proxy shows at a time
		// across all drop targets. It is opaque so its background is painted for the blink.
		_JLABEL_PROXY.setOpaque(true);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	private DragNDrop() {
		super();
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	public static void unregister(final JComponent component) {
		// Reads the DropTarget and listener stored as client properties keyed by their class at
		// registration.
		final DropTarget dropTarget = GuiUtil.getDuckType(component, DropTarget.class);
		final DropTargetListener dropTargetListener = GuiUtil.getDuckType(component, DropTargetListener.class);
		if (dropTarget != null && dropTargetListener != null) {
			dropTarget.removeDropTargetListener(dropTargetListener);
		}
		if (dropTarget != null) {
			// Each stored reference is cleared only if it was found.
			component.putClientProperty(DropTarget.class, null);
		}
		if (dropTargetListener != null) {
			component.putClientProperty(DropTargetListener.class, null);
		}
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Iconify files dragged over any component implementing {@link DropChildTargetable#}
	 */
	public static abstract class ADropTarget<T> extends DropTargetAdapter {
		
		private final DataFlavor fDataFlavor;
		private final JComponent fDragIntoJComponent;
		/**
		 * The border at construction time. dragEnter decorates it and dragExit puts it back.
		 */
		private final Border fRestoreBorder;
		private Component mDroppedOnSiblingComponent = null;
		/**
		 * The last insertion point found in dragOver. dragEnter sets it to null and -1 until one is
		 * found, and it is passed to flavorDrop as it stands.
		 */
		private int mSiblingInsertionIndex = -1;
		private final EDropCursor fDropCursor;
		
		/** 
		 * @param dataFlavor file data type is {@link DataFlavor#javaFileListFlavor}
		 * @param jComponent drop target 
		 * @param dropCursor drop iconify method
		 */
		public ADropTarget(final DataFlavor dataFlavor, final JComponent jComponent, final EDropCursor dropCursor) {
			super();
			assert dataFlavor != null; assert jComponent != null; assert dropCursor != null;
			
			this.fDataFlavor = dataFlavor;
			this.fDragIntoJComponent = jComponent;
			this.fRestoreBorder = jComponent.getBorder();
			this.fDropCursor = dropCursor;
		}
		//-------------------------------------------------------------------------------------------------------------------------------------------------------

		/**
		 * @param childDropTargetDropEvent drop event with the sibling insertion position
		 * @param t dropped data of this target's flavor
		 */
		public abstract void flavorDrop(final ChildDropTargetDropEvent childDropTargetDropEvent, final T t);
		//-------------------------------------------------------------------------------------------------------------------------------------------------------

		@Override
		public void drop(final DropTargetDropEvent dropTargetDropEvent) {
			final Transferable transferable = dropTargetDropEvent.getTransferable();
			final DataFlavor[] flavors = transferable.getTransferDataFlavors();
			
			// Clears the green border and the proxy label before the data is handled, whether the
			// drop is accepted or rejected.
			this.dragExit(dropTargetDropEvent);
			
			// Rejects transfers that carry no flavors, or not this target's flavor.
			if (flavors.length == 0 || !transferable.isDataFlavorSupported(this.fDataFlavor)) { 
				dropTargetDropEvent.rejectDrop();
				return;
			}
			try {
				// The drop is accepted before the data is read, as the drag-and-drop API requires.
				dropTargetDropEvent.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

				// Unchecked cast: T must match the object the flavor yields, e.g. List<File> for
				// javaFileListFlavor.
				@SuppressWarnings("unchecked") final T d = (T) transferable.getTransferData(this.fDataFlavor);
				flavorDrop(new ChildDropTargetDropEvent(dropTargetDropEvent, this.mDroppedOnSiblingComponent, this.mSiblingInsertionIndex), d);
			} catch (UnsupportedFlavorException | IOException e) {
				dropTargetDropEvent.dropComplete(false);
			}
		}
		//-------------------------------------------------------------------------------------------------------------------------------------------------------
		
		@Override
		public void dragEnter(final DropTargetDragEvent dropTargetDragEvent) {
			// Notify the drop target that the cursor is entering the
			//   area over which the drop target is active
			dropTargetDragEvent.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
			this.mDroppedOnSiblingComponent = null;
			this.mSiblingInsertionIndex = -1;
			// Draw a visual indicator to let user know we are over the
			//   drop area
			CompoundBorder border = BorderFactory.createCompoundBorder(
					this.fRestoreBorder,
					BorderFactory.createLineBorder(Color.GREEN, 3)
			);
			// The green line sits inside the original border, so dragExit can restore the original
			// unchanged.
			this.fDragIntoJComponent.setBorder(border);
		}
		//-------------------------------------------------------------------------------------------------------------------------------------------------------
		
		@Override
		public void dragExit(final DropTargetEvent dte) {
			this.fDragIntoJComponent.setBorder(this.fRestoreBorder);
			
			// Remove unused label from viewport
			final Container oldParent = _JLABEL_PROXY.getParent();
			if (oldParent != null) {
				// Validate lays out the parent again once the label is taken out.
				oldParent.remove(_JLABEL_PROXY);
				oldParent.validate();
			}
		}
		//-------------------------------------------------------------------------------------------------------------------------------------------------------
		
		@Override
		public void dragOver(final DropTargetDragEvent DropTargetDragEvent) {
			
			// Proxy placement runs only when a cursor style is set and the target is marked
			// DropChildTargetable.
			if (this.fDropCursor != EDropCursor.NONE && this.fDragIntoJComponent instanceof DropChildTargetable) {
				
				// Get the current mouse cursor position in component space
				final Point pt = DropTargetDragEvent.getLocation();
				
				// Find component against the new point.
				final Component componentFound = this.fDragIntoJComponent.findComponentAt(pt);
				if (componentFound != null) {
					
					// cursor is inside parent
					if (componentFound != this.fDragIntoJComponent) {
						
						// cursor is NOT over an existing label
						if (componentFound != _JLABEL_PROXY) {

							// Remove unused label from viewport
							final Container oldParent = _JLABEL_PROXY.getParent();
							// Removing first keeps the sibling index below correct, since the
							// proxy may sit earlier in the same parent.
							if (oldParent != null) {
								oldParent.remove(_JLABEL_PROXY);
							}

							// cursor is over a component
							final Component siblingComponent = componentFound;
							
							// Only insert drop proxy next to DropChildTargetable
							// components i.e. whole parent view gets highlighted
							final Container siblingParent = siblingComponent.getParent();
							// Only children of a DropChildTargetable parent get the proxy.
							// Otherwise the whole target stays marked by its border alone.
							if (siblingParent instanceof DropChildTargetable) {
								
								// find insertion index among children
								final int siblingIndex = Util.indexOfIdentity(siblingComponent, siblingParent.getComponents());
								
								// -1 means the hovered component was not found among its parent's
								// children, so nothing is inserted.
								if (siblingIndex != -1) {
									// add place holder UI into model position
									this.mDroppedOnSiblingComponent = siblingComponent;
									this.mSiblingInsertionIndex = siblingIndex;
									// Inserted at the sibling's index, so the proxy appears before
									// the hovered component and pushes it one place on.
									siblingParent.add(_JLABEL_PROXY, siblingIndex);
									siblingParent.validate();
								}
							}
						}
						
					} else {
						// cursor is over parent (not any components) 
						
						if (this.fDragIntoJComponent.getComponentCount() > 0) {
							final Component lastSibling = this.fDragIntoJComponent.getComponent(this.fDragIntoJComponent.getComponentCount() - 1);
							// A point right of the last child's right edge and below its top
							// counts as the empty area after it.
							if (DropTargetDragEvent.getLocation().getX() > (lastSibling.getX() + lastSibling.getWidth())
									&& DropTargetDragEvent.getLocation().getY() > lastSibling.getY()
								) {
								
								// cursor is over fill (empty area) after last sibling
								this.fDragIntoJComponent.add(_JLABEL_PROXY);
								this.fDragIntoJComponent.validate();
								// Only the index changes here. The proxy is now last, at count -
								// 1.
								this.mSiblingInsertionIndex = this.fDragIntoJComponent.getComponentCount() - 1;
							}
						}
					}
					
					// blink the proxy every 500 ms, only restyling when the color changes
					final Color myColor = System.currentTimeMillis() / 500 % 2 == 0 ? Color.GREEN : this.fDragIntoJComponent.getBackground(); 
					// Alternates every 500 ms: 1000 to 1499 ms gives an even quotient and green,
					// 1500 to 1999 gives the target's background. Restyling only on a change
					// avoids building a new border on every dragOver.
					if (!myColor.equals(_JLABEL_PROXY.getBackground())) {
						_JLABEL_PROXY.setBackground(myColor);
						_JLABEL_PROXY.setBorder(BorderFactory.createLineBorder(myColor, 3));
					}
				} 
			}
		}
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Wrapper insulates GUI code from underlying API. 
	 */
	public static class ChildDropTargetDropEvent {
		/**
		 * The raw event stays available for callers that need more than the insertion position.
		 */
		public final DropTargetDropEvent dtde;
		public final Component droppedOnSiblingComponent;
		public final int siblingComponentIndex;
		
		public ChildDropTargetDropEvent(final DropTargetDropEvent dtde, final Component droppedOnSiblingComponent, final int siblingComponentIndex) {
			super();
			this.dtde = dtde;
			this.droppedOnSiblingComponent = droppedOnSiblingComponent;
			this.siblingComponentIndex = siblingComponentIndex;
		}
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

}
