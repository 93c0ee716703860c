/*
 * Binds a browser window's keyboard shortcuts to file-browser actions and holds the display labels
 * shown for those shortcuts. The constructor registers all bindings once on the root pane through
 * ActsOn's fluent when/what chain, and they fire while that window has focus. Most handlers flash
 * one of four popper buttons as a visual cue, then call the inventory, commander,
 * filesystem-command or UI object taken from the browser. File actions first check that there is a
 * selection or that the inventory is not empty. Closing the last browser goes through a
 * confirmation that hides the window while the dialog is up.
 */
package oz.zomg.fileaxy.browser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.ActsOn;
import oz.zomg.fileaxy._common.gui.factory.ModalDialogFactory;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy.browser.associator.Associatable;
import oz.zomg.fileaxy.browser.associator.Associator_Reorder;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.gui.component.JTabs_Secondary;
import oz.zomg.fileaxy.gui.component.JTabs_Thumbler;
import oz.zomg.fileaxy.gui.window.YFrame_BrowsersOverview;
import oz.zomg.fileaxy.task.CancelTask_GuaranteeFreshness;
import oz.zomg.fileaxy.task.CancelTask_Import;

public class CommandKeys extends AFBer {

	//
	// KEY COMMANDS
	//

	public final static String MNEMONIC_NEW_EMPTY_BROWSER = _prefix('N');
	/**
	 * Display labels only: _prefix puts Constants.COMMAND before one key character, and the
	 * handlers registered in the constructor do the actual key matching.
	 */
	public final static String MNEMONIC_BROWSER_OF_SELECT = _prefix('T');
	public final static String MNEMONIC_EVERY_FB_OVERVIEW = _prefix('E');
	public final static String MNEMONIC_IMPORT_FILES_DIRS = _prefix('I');
	public final static String MNEMONIC_PRESENT_ALL = _prefix('P');
	public final static String MNEMONIC_HIDE_ALL_THUMBS = "[Esc]";
	/**
	 * Picks the platform's name for the modifier, matching the Command/Alt+Escape binding below.
	 */
	public final static String MNEMONIC_HIDE_ALL = PlatformUtil.IS_JVM_ON_MAC ? "Option Esc" : "Alt+Esc";
	public final static String MNEMONIC_MINIMIZE_BROWSER = _prefix('M');
	/**
	 * Built directly with Concat because it names two alternative keys, which the one-char _prefix
	 * cannot express.
	 */
	public final static String MNEMONIC_CLOSE_BROWSER = Concat.toStr(Constants.COMMAND, "W or Alt+F4");
	public final static String MNEMONIC_QUIT_APPLICATION = _prefix('Q');
	public final static String MNEMONIC_SELECT_NONE = _prefix('0');
	public final static String MNEMONIC_SELECT_ALL = _prefix('A');
	public final static String MNEMONIC_SELECT_UNIQUE = _prefix('U');
	public final static String MNEMONIC_SELECTION_MOVE = _prefix(';');
	public final static String MNEMONIC_SELECTION_OPEN = _prefix('O');
	public final static String MNEMONIC_SELECTION_PRESENT = _prefix('S');
	public final static String MNEMONIC_SELECTION_PROMOTE = _prefix('*');
	public final static String MNEMONIC_SELECTION_REVEAL = _prefix('R');
	public final static String MNEMONIC_SELECTION_TRASH = _prefix('\u232b');
	public final static String MNEMONIC_UNDO_MOVE_COPY = _prefix('Z');
	public final static String MNEMONIC_UI_OPTIONS = _prefix(',');
	public final static String MNEMONIC_UI_RENAME_FILES = Concat.toStr(Constants.COMMAND, "\\ or F2");
	public final static String MNEMONIC_UI_SEARCH = _prefix('F');
	public final static String MNEMONIC_ADD_FAVORITE_DIR = _prefix('D');
	public final static String MNEMONIC_SNAP_BACK = _prefix('B');
	public final static String MNEMONIC_REFRESH_FOLDERS = "[F5]";
	public final static String MNEMONIC_HELP = "[F1]";

	/**
	 * Concat joins the command-key label with the given character.
	 */
	private static String _prefix(final char c) {
		return Concat.toStr(Constants.COMMAND, c);
	}

	/**************************************************************************/

	private final Inventory fInventory;
	private final Commander fCommander;
	private final FsCommand fFsCommand;

	private final Ui fUi;

	// Every mnemonic must act on one of the following:
	private final JRootPane jrp;
	/**
	 * Flashed by handlers so the user sees which menu holds the equivalent command.
	 */
	private final AbstractButton ab_ApplicationPopper, ab_SelectionPopper, ab_OptionsPopper, ab_MoveCopyUndoPopper;

	/**
	 * Reads the inventory, commander and filesystem command from the browser once, so every
	 * handler lambda shares the same instances.
	 */
	CommandKeys(final FilesBrowser fileborwser, final Ui ui, final JRootPane jrp,
		final AbstractButton ab_ApplicationPopper, final AbstractButton ab_SelectionPopper,
		final AbstractButton ab_OptionsPopper, final AbstractButton ab_MoveCopyUndoPopper) {

		super(fileborwser);
		fInventory = fileborwser.getInventory();
		fCommander = fileborwser.getCommander();
		fFsCommand = fileborwser.getFsCommand();

		fUi = ui;
		this.jrp = jrp;
		this.ab_ApplicationPopper = ab_ApplicationPopper;
		this.ab_SelectionPopper = ab_SelectionPopper;
		this.ab_OptionsPopper = ab_OptionsPopper;
		this.ab_MoveCopyUndoPopper = ab_MoveCopyUndoPopper;

		// Checked only when assertions are enabled, and the popper buttons are not included.
		assert this.jrp != null && fInventory != null && fCommander != null && fFsCommand != null;

		/**************************************************************************/

		new ActsOn(this.jrp, ActsOn.EWhere.COMPONENT_WINDOW_HAS_FOCUS)

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_Z).what(ae -> {
				// Does nothing, not even flash, when there is nothing to undo.
				if (fFsCommand.isUndoable()) {
					GuiUtil.flash(this.ab_MoveCopyUndoPopper);
					fFsCommand.undoUi();
				}
			})

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_N).what(ae -> {
				GuiUtil.flash(this.ab_ApplicationPopper);
				// An empty name with Regfi.NO_RFS opens a browser with no files.
				BrowserFactory.create("", Regfi.NO_RFS);
			})

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_T).what(ae -> {
				if (fInventory.isSelection()) {
					GuiUtil.flash(this.ab_SelectionPopper);
					// Seeds the new browser with a copy of the selection and selects all of it
					// there.
					BrowserFactory.create("", fInventory.copySelectedRfs()).getCommander().selectAll();
				}
			})

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_E).what(ae -> {
				// The only browser-level command here that does not flash a popper.
				YFrame_BrowsersOverview.showOnly(getFilesBrowser());
			})

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_I).what(ae -> {
				GuiUtil.flash(this.ab_ApplicationPopper);
				fCommander.chooserUi_Imports();
			})

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_P).what(ae -> {
				if (!fInventory.isEmpty()) {
					GuiUtil.flash(this.ab_ApplicationPopper);
					fCommander.present();
				}
			})

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_W).when(ActsOn.EMods.ALT, KeyEvent.VK_F4).what(ae -> {
				GuiUtil.flash(this.ab_ApplicationPopper);
				if (_isConfirmedWhenLast(this.jrp)) {
					fCommander.disposeBrowser();
				}
			})

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_M).what(ae -> {
				GuiUtil.flash(this.ab_ApplicationPopper);
				this.fUi.minimizeBrowser();
			})

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_Q).when(ActsOn.EMods.CTRL, KeyEvent.VK_Q).what(ae -> {
				GuiUtil.flash(this.ab_ApplicationPopper);
				CommanderUtil.quitApplication();
				return; // Final break.
			})

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_D).what(ae -> {
				GuiUtil.flash(this.ab_ApplicationPopper);
				getFilesBrowser().getPathsFavorited().chooserUi_AddFavoritePath(this.jrp, false);
			})

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_O).what(ae -> {
				if (fInventory.isSelection()) {
					GuiUtil.flash(this.ab_SelectionPopper);
					CommanderUtil.openInHostOsUi(fInventory.copySelectedRfs());
				}
			})

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_S).what(ae -> {
				if (fInventory.isSelection()) {
					GuiUtil.flash(this.ab_SelectionPopper);
					// Present a single (likely first) selected file or all selected files if more than one.
					final Regfi[] regfis = fInventory.copySelectedRfs();
					fCommander.viewContent(regfis);
				}
			})

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_0).when(ActsOn.EMods.COMMAND, KeyEvent.VK_NUMPAD0).what(ae -> {
				if (fInventory.isSelection()) {
					GuiUtil.flash(this.ab_SelectionPopper);
					fCommander.selectNone();
				}
			})

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_A).what(ae -> {
				if (!fInventory.isEmpty()) {
					GuiUtil.flash(this.ab_SelectionPopper);
					fCommander.selectAll();
				}
			})

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_U).what(ae -> {
				if (!fInventory.isEmpty()) {
					GuiUtil.flash(this.ab_SelectionPopper);
					fCommander.selectNonDuplicate();
				}
			})

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_R).what(ae -> {
				if (fInventory.isSelection()) {
					int iFirstSelected = 0;
					GuiUtil.flash(this.ab_SelectionPopper);
					// Only the first selected file is revealed. Index 0 relies on isSelection
					// meaning the copied array has at least one element.
					CommanderUtil.reveal(fInventory.copySelectedRfs()[iFirstSelected].createFileSpec());
				}
			})

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_DELETE).when(ActsOn.EMods.COMMAND, KeyEvent.VK_BACK_SPACE).what(ae -> {
				if (fInventory.isSelection()) {
					GuiUtil.flash(this.ab_MoveCopyUndoPopper);
					// Files inside protected favourites are dropped before the selection is handed
					// to the trash dialog.
					final Regfi[] regfis = copySelectedUnprotectedRfs();
					fFsCommand.moveFilesToTrashUi(this.jrp, regfis);
				}
			})

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_SEMICOLON).what(ae -> {
				if (fInventory.isSelection()) {
					GuiUtil.flash(this.ab_MoveCopyUndoPopper);
					// Always recall the persisted directory so when the user changes it the change is immediate.
					final String toRecall = TheApplication.INSTANCE.getGlobalPersister().recallMoveToPathName();
					final Regfi[] regfis = copySelectedUnprotectedRfs();
					// When every selected file is protected, for example 3 selected and all 3
					// protected, the array is empty and no chooser opens.
					if (regfis.length != 0) fFsCommand.chooserUi_MoveTo(toRecall, regfis);
				}
			})

			.when(ActsOn.EMods.ALT, KeyEvent.VK_SEMICOLON).what(ae -> {
				if (fInventory.isSelection()) {
					GuiUtil.flash(this.ab_MoveCopyUndoPopper);
					// Always recall the persisted directory so when the user changes it the change is immediate.
					final String toRecall = TheApplication.INSTANCE.getGlobalPersister().recallMoveToPathName();
					// Copy takes the whole selection, protected files included.
					final Regfi[] regfis = fInventory.copySelectedRfs();
					fFsCommand.chooserUi_CopyTo(toRecall, regfis);
				}
			})

			.when(KeyEvent.VK_F2).when(ActsOn.EMods.COMMAND, KeyEvent.VK_BACK_SLASH)
			.what(ae -> {
				if (fInventory.isSelection()) {
					GuiUtil.flash(this.ab_SelectionPopper);
					// With one file selected it renames in place. With more it opens the reorder
					// tab, where several files are reordered and renamed.
					switch (fInventory.getSelectionCount()) {
						case 0: {
							return; // Illegal at the moment.
						}

						case 1: {
							// Iterates the filtered array, so if the single selected file is
							// protected the loop never runs and nothing is renamed.
							for (final Regfi rf : copySelectedUnprotectedRfs()) getFilesBrowser().getFsCommand().renameUi(rf);
							break; // Single: Rename selected file.
						}

						default: {
							fCommander.viewTab(JTabs_Thumbler.EView.REORDER_TAB); // Multiple: Reorder and rename.
							break;
						}
					}
				}
			})

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_COMMA).what(ae -> {
				GuiUtil.flash(this.ab_OptionsPopper);
				fCommander.viewSecondaryTab(JTabs_Secondary.ESecondaryTab.Options);
			})

			.when(KeyEvent.VK_HELP).when(KeyEvent.VK_F1).what(ae -> {
				GuiUtil.flash(this.ab_OptionsPopper);
				fCommander.viewSecondaryTab(JTabs_Secondary.ESecondaryTab.Help);
			})

			.when(KeyEvent.VK_F5).what(ae -> {
				// Marks every showing window for relayout, even when the inventory is empty and no
				// import refresh follows.
				Stream.of(Window.getWindows()).filter(Window::isShowing).forEach(Container::invalidate);

				if (!fInventory.isEmpty()) {
					GuiUtil.flash(this.ab_ApplicationPopper);
					// Re-imports exhaustively and checks modification times, and leaves nothing
					// selected afterwards.
					fCommander.refreshImports(
						CancelTask_GuaranteeFreshness.EExhaustivePathImport.ENABLE,
						CancelTask_GuaranteeFreshness.EFileModificationCheck.ENABLE,
						CancelTask_Import.EInventorySelect.NONE);
				}
			})

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_F).what(ae -> {
				// Clearing first means the search field always opens empty.
				fUi.clearSearchTerms();
				this.fUi.showSearchSubmitter(true);
			})

			.when(ActsOn.EMods.CTRL, KeyEvent.VK_SPACE).what(ae -> {
				// Ctrl+Space and Ctrl+Alt+Space differ only in the flag passed to viewContent.
				if (!fInventory.isEmpty()) {
					GuiUtil.flash(this.ab_SelectionPopper);
					// Present a single (likely first) selected file or all selected files if more than one.
					fCommander.viewContent(false);
				}
			})

			.when(ActsOn.EMods.CTRL_ALT, KeyEvent.VK_SPACE).what(ae -> {
				if (!fInventory.isEmpty()) {
					GuiUtil.flash(this.ab_SelectionPopper);
					// Show always (even if appears annoying) for debugging or for test of formats' ability.
					fCommander.viewContent(true);
				}
			})

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_PLUS)
			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_EQUALS).what(ae -> {
				// Bound to both VK_PLUS and VK_EQUALS because on common layouts + is typed on the
				// = key.
				GuiUtil.flash(this.ab_OptionsPopper);
				fCommander.zoomThumbnails(true);
			})

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_MINUS).what(ae -> {
				GuiUtil.flash(this.ab_OptionsPopper);
				fCommander.zoomThumbnails(false);
			})

			.when(KeyEvent.VK_ESCAPE).what(ae -> {
				GuiUtil.flash(this.ab_OptionsPopper);
				// Plain Escape only hides thumbnails; with Command or Alt it tidies every window
				// through CommanderUtil.tidyAll.
				fCommander.showThumbnails(false);
			})

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_ESCAPE)
			.when(ActsOn.EMods.ALT, KeyEvent.VK_ESCAPE).what(ae -> {
				GuiUtil.flash(this.ab_ApplicationPopper);
				CommanderUtil.tidyAll();
			})

			.when(ActsOn.EMods.COMMAND, KeyEvent.VK_B).what(ae -> {
				// Snap-back applies only to a reorder associator; for any other associator the key
				// does nothing.
				final Associatable associator = this.fUi.getSelectedAssociator();
				if (associator instanceof Associator_Reorder) {
					((Associator_Reorder) associator).reselect();
				}
			})

			.when(ActsOn.EMods.SHIFT, KeyEvent.VK_RIGHT)
			.when(ActsOn.EMods.SHIFT, KeyEvent.VK_LEFT).what(ae -> {
				// Prevent default tab-traverse action.
			});

	} // Ctor.

	/**
	 * The selection less the files inside a protected favourite, which the menus neither rename,
	 * move nor trash.
	 */
	private Regfi[] copySelectedUnprotectedRfs() {
		final PathsFavorited favorited = getFilesBrowser().getPathsFavorited();
		// Keeps the selection order and returns a new array on each call.
		return fInventory.streamSelected().filter(rf -> !favorited.isResidentOfProtectedFavorite(rf)).toArray(Regfi[]::new);
	}

	/**************************************************************************/

	private static boolean _isConfirmedWhenLast(final Component c) {
		// With other browsers still open, closing needs no confirmation.
		if (Browsers.countRemaining() > 1) {
			return true;
		}

		// Hides the window while the modal question is up. A frame is iconified and its previous
		// extended state saved; any other window is made invisible, and -1 is never read back
		// because restoring uses the same instanceof test.
		final Window w = SwingUtilities.windowForComponent(c);
		final int extendedState;
		if (w instanceof Frame) {
			final Frame wasFrame = ((Frame) w);
			extendedState = wasFrame.getExtendedState();
			wasFrame.setExtendedState(Frame.ICONIFIED); // Go away.
		}
		else {
			w.setVisible(false);
			extendedState = -1;
		}

		// YES quits the application and reports confirmed, so the caller also disposes the
		// browser.
		if (ModalDialogFactory.showConfirmationQuestion(ModalDialogFactory.APPLICATION_MODAL, "Exit Fileaxy", "<HTML><FONT size=+0><B>Save</B> this last Fileaxy browser and quit?")
			== ModalDialogFactory.EUserResponse.YES_OK) {
			CommanderUtil.quitApplication();
			return true;
		}

		// Restores the saved state, so a maximized frame comes back maximized.
		if (w instanceof Frame) {
			((Frame) w).setExtendedState(extendedState); // Restore.
		}
		else {
			w.setVisible(true);
		}

		// Declined: the window is back and the caller keeps the browser open.
		return false;
	}

}
