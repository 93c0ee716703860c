/*
 * Holds Actionable, a functional interface for handlers that take no event and return nothing,
 * such as () -> refresh().
 */
package oz.zomg.fileaxy._common.gui;

import oz.zomg.fileaxy._common.Design;

/**
 * Event handlers
 */
public class Receivers implements Design.NameSpace {
	
	private Receivers() {
		super();
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * The most primitive {@link java.lang.FunctionalInterface} event handler
	 */
	@FunctionalInterface
	public static interface Actionable {
		/**
		 * Takes no arguments, so a handler gets no details about what triggered it.
		 */
		void action();
	}
	//-------------------------------------------------------------------------------------------------------------------------------------------------------

}
