/*
 * Abstract menu base that keeps one associator, asserted non-null at construction, and gives
 * subclasses in this package access to it and, through it, to the files browser.
 */
package oz.zomg.fileaxy.gui.menu.associator;

import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.Associatable;

abstract class AJMenu_Associator extends JMenu_
{
	private final Associatable fAssociator;

	AJMenu_Associator(final Associatable zAssociator)
	{
		super();
		assert zAssociator != null;
		fAssociator = zAssociator;
	}

	FilesBrowser getFilesBrowser() { return fAssociator.getFilesBrowser(); }
	Associatable getAssociator() { return fAssociator; }
}
