package oz.zomg.fileaxy.core.file.ui;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.gui.Controllable;

/**
 * A component hierarchically near a <code>FileControl</code>,
 * or a part of a <code>FileControl</code> reasonably considered as a standalone component.
 * 
 *
 */
public interface FileControllable extends Controllable, Regfi.Providable, Design.GrUi {
	
	/**
	 * This shared array has no elements, so it can be handed to any caller.
	 */
	public static final FileControllable[] NO_FILE_CONTROLLABLES = new FileControllable[0];
	
	
	
	/**
	 * Associate controllable with a file control.
	 * <p>
	 * Seems like a single point of provision would be helpful;
	 * however, the association almost certainly exists for a duration,
	 * potentially even with multiple.
	 * 
	 */
	@FunctionalInterface
	public static interface Providable {
		
		/**
		 * This is the single abstract method, so a lambda or method reference can serve as a
		 * provider.
		 */
		FileControllable provideFileControllable();
		
	}
	
	
	
	boolean isMinimized();
	
	void setMinimized(final boolean isMinimized);

	boolean isSelected();

	void setSelected(final boolean isSelected);
	
	void setIsNamed(final boolean isNamed);
	
	void setIsParented(final boolean isParented);

	void setIsVolumed(final boolean isVolumed);

	void setIsSized(final boolean isSized);

	void setIsDateTimed(final boolean isDateTimed);

	void setIsTimed(final boolean isTimed);

	void setIsAged(final boolean isAged);
	
	void setIsCreated(final boolean isCreated);
	
	void setIsOwned(final boolean isOwned);
	
	void setIsMimed(final boolean isMimed);
	
	void setIsDimensioned(final boolean isDimensioned);
	
	void setIsShaded(final boolean isShaded);
	
	void setThumbnailQuality(final boolean isHighQuality);
	
	void setThumbnailHxW(final int hxw);
	
	
	
}
