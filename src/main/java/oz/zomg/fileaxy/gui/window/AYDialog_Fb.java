/*
 * Base for modal dialogs tied to a FilesBrowser. The constructor parents the dialog on the
 * browser's owning window and keeps the browser for subclasses. Registering listeners also binds
 * Command+Escape and Alt+Escape to CommanderUtil.tidyAll.
 */
package oz.zomg.fileaxy.gui.window;

import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;

import oz.zomg.fileaxy._common.gui.ActsOn;
import oz.zomg.fileaxy._common.gui.impl.YDialog_Modal;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.CommanderUtil;

/** YDialog_Fb, intended to have a {@link FilesBrowser} and have a "tidy all" action event listener. */
abstract class AYDialog_Fb  extends YDialog_Modal
{
	private final FilesBrowser fFilesBrowser;

	AYDialog_Fb(FilesBrowser filesBrowser, String dialogTitle, EResizable canResize, ESouthPanel southPanel, AbstractButton component) {
		super( filesBrowser.getUi().getOwningWindow(), dialogTitle, canResize, southPanel, component );
		fFilesBrowser = filesBrowser;
	}

	FilesBrowser getFilesBrowser() {
		return fFilesBrowser;
	}

	@Override
	protected void registerAsListener() {
		super.registerAsListener();
		// Chained after the superclass registration, so the tidy-all keys are bound whenever a
		// subclass calls registerAsListener.
		addTidyAllListener();
	}

	protected void addTidyAllListener() {
		// Bound on the root pane with the window-has-focus scope; both key chords run the same
		// tidy-all.
		new ActsOn(getRootPane(), ActsOn.EWhere.COMPONENT_WINDOW_HAS_FOCUS)
								.when( ActsOn.EMods.COMMAND, KeyEvent.VK_ESCAPE )
								.when( ActsOn.EMods.ALT, KeyEvent.VK_ESCAPE )
								.what( anEvent -> CommanderUtil.tidyAll() );
	}
}
