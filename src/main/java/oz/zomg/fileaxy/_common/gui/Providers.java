package oz.zomg.fileaxy._common.gui;

import java.awt.event.MouseEvent;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;

/**
 * Providers of a value that a caller asks for, such as a column's width or a pooled window's
 * owner.
 */
public class Providers implements Design.NameSpace {

	private Providers() {
		super();
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * The object standing behind this one, such as the wrapper that a pooled window serves.
	 */
	public static interface ReferenceProvidable<T> {
		T provideReference();
	}

	/**
	 * A context menu for the element under the mouse.
	 */
	public static interface ContextualMouseJMenuProvidable<E> {
		JMenu_ provideJMenu(MouseEvent event, E element);
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Width in pixels; -1 takes the width that is left over.
	 */
	public static interface WidthProvidable {
		int provideWidth();
	}

	public static interface DisplayTextProvidable {
		String provideDisplayText();
	}

	public static interface ClassProvidable {
		Class<?> provideClass();
	}

	/**
	 * True when the user may edit it.
	 */
	public static interface EnabledProvidable {
		boolean provideIsEnabled();
	}

	public static interface TipProvidable {
		String provideTipText();
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

}
