/*
 * Builds the context menu for one file shown in the content presenter and carries out its
 * commands. The constructor derives enablement and visibility from the file's attributes and from
 * the browser, if one was passed: whether the file exists, is writable, is outside the trash, or
 * is protected. It then chains the items, including a preview submenu, into the menu.
 * actionPerformed dispatches on the source item. Rename and trash go through the presenter's
 * invoking browser when there is one, and through standalone dialogs or utilities otherwise.
 */
package oz.zomg.fileaxy.presenter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.border.Border;

import oz.zomg.fileaxy._common.gui.icon.IconFactory2;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.browser.CommandKeys;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfAttributes;
import oz.zomg.fileaxy.gui.component.JMenuItem_ByteSize;
import oz.zomg.fileaxy.gui.factory.MenuItemFactory;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb;
import oz.zomg.fileaxy.gui.menu.file.JMenu_Fb_PreviewRf;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_SelectSimilar;
import oz.zomg.fileaxy.gui.window.YDialog_Mod_FileRename;

class JMenu_Fb_PresenterFile extends JMenu_Fb implements ActionListener {
	/**
	 * Seven-pixel squares: an outline marks Deselect and a filled square marks Select.
	 */
	private static final Icon _ICON_DESELECT_1 = IconFactory2.EShape.RECTANGLE_OUTLINE.createIcon(7, Color.GRAY);
	private static final Icon _ICON_SELECT_1 = IconFactory2.EShape.RECTANGLE_FILLED.createIcon(7, Color.DARK_GRAY);
	/**
	 * Each HTML tip ends with its command key in teletype font.
	 */
	private static final String _OPEN_TIP =
			Concat.toStr("<HTML>"
					+ "Open this file with your default editor or viewer  "
					+ "<TT>", CommandKeys.MNEMONIC_SELECTION_OPEN);
	private static final String _REORDER_TIP = Concat.toStr("<HTML>"
			+ "Return to browser for sequential renaming  "
			+ "<TT>", CommandKeys.MNEMONIC_SNAP_BACK);
	private static final String _REVEAL_TIP = Concat.toStr("<HTML>"
			+ "Open parent folder in ", Constants.HOST_WINDOW_MANAGER,
			"  <TT>", CommandKeys.MNEMONIC_SELECTION_REVEAL);
	/**
	 * Remove only drops the file from the presenter; the text says so because it sits next to
	 * Trash.
	 */
	@SuppressWarnings("SpellCheckingInspection")
	private static final String _DROP_TIP =
			"<HTML>" + "Clear this content from Presenter  [DEL]"
					+ "<BR>Does NOT delete file off drive media or remove from Browser";
	private static final String _RENAME_TIP =
			Concat.toStr("<HTML>"
					+ "Change this file's name  "
					+ "<TT>", CommandKeys.MNEMONIC_UI_RENAME_FILES);
	private static final String _PROMOTE_TIP = "Prefix this file's dot extension with '+'";
	private static final String _DEMOTE_TIP = "Remove the '+' prefixing this file's dot extension";
	private static final String _TRASH_TIP =
			Concat.toStr("<HTML>" + "Move this file to Trash  <TT>", CommandKeys.MNEMONIC_SELECTION_TRASH);
	private final JMenuItem jItem_OpenFile = new ButtonUtil.JItem("Open...", _OPEN_TIP, Constants.ICON_OPEN);
	private final JMenuItem jItem_ReorderAlphanum = new ButtonUtil.JItem("Reorder...", _REORDER_TIP,
			Constants.ICON_ALPHANUM, Constants.DISABLE_ICON_ALPHANUM);
	private final JMenuItem jItem_Reveal = new ButtonUtil.JItem("Reveal...", _REVEAL_TIP, Constants.ICON_REVEAL_DIR,
			Constants.DISABLE_ICON_FOLDER);
	private final JMenuItem jItem_Drop = new ButtonUtil.JItem("Remove", _DROP_TIP, Constants.ICON_CLOSE);
	private final JMenuItem jItem_RenameFile = new ButtonUtil.JItem("Rename...", _RENAME_TIP);
	private final JMenuItem jItem_Promote = new ButtonUtil.JItem("Promote", _PROMOTE_TIP, Constants.ICON_PROMOTION,
			Constants.DISABLE_ICON_PROMOTE);
	private final JMenuItem jItem_Demote = new ButtonUtil.JItem("Demote", _DEMOTE_TIP, Constants.ICON_DEMOTE,
			Constants.DISABLE_ICON_DEMOTE);
	private final JMenuItem jItem_TrashFile = new ButtonUtil.JItem("Trash", _TRASH_TIP, Constants.ICON_TRASH,
			Constants.DISABLE_ICON_TRASH);
	private final JMenuItem jItem_Deselect =
			new ButtonUtil.JItem("Deselect", "Deselect this file", _ICON_DESELECT_1);
	private final JMenuItem jItem_Select =
			new ButtonUtil.JItem("Select", "Select this file", _ICON_SELECT_1);
	/**
	 * Built in the constructor from the attributes; when visible, it hides Rename, Promote and
	 * Demote.
	 */
	private final JMenuItem jItem__InfoLocation;

	private final JFrame_ContentPresenter jFrame_ContentPresenter;
	private final Regfi fRegFile;

	/**
	 * filesBrowser may be null when the presenter was not opened from a browser, so every browser
	 * check below allows for that.
	 */
	JMenu_Fb_PresenterFile(JFrame_ContentPresenter jFrame_ContentPresenter, FilesBrowser filesBrowser,
			MouseEvent event, Regfi regfi) {
		super(filesBrowser);
		this.jFrame_ContentPresenter = jFrame_ContentPresenter;
		fRegFile = regfi;
		jItem_RenameFile.setMnemonic(KeyEvent.VK_BACK_SLASH);
		jItem_Reveal.setMnemonic(KeyEvent.VK_R);
		jItem_TrashFile.setMnemonic(KeyEvent.VK_DELETE);
		// enablement
		RfAttributes rfAttr = regfi.access().getAttributes();
		boolean isExistingFile = rfAttr.isExisting;
		boolean isBrowsed = filesBrowser != null;
		// Selection only has meaning for files still in the browser's inventory, so
		// isBrowsedSelected requires that.
		boolean isBrowsedFileExisting = isBrowsed && filesBrowser.getInventory().contains(regfi);
		boolean isBrowsedSelected = isBrowsedFileExisting && filesBrowser.getInventory().isSelected(regfi);
		// && binds tighter than ||, so protected favorites are checked only when a browser exists,
		// while OS-crucial files are always unmutable.
		boolean isUnmutable = rfAttr.isOsCrucial
				|| isBrowsed && filesBrowser.getPathsFavorited().isResidentOfProtectedFavorite(regfi);
		// Gates Rename, Promote, Demote and Trash: the file must exist, be writable, be outside
		// the trash and not be unmutable.
		boolean isModifiable = isExistingFile && rfAttr.isWritable && rfAttr.isNot_InTrash && !isUnmutable;
		jItem__InfoLocation = MenuItemFactory.createJMenuItem_InfoLocation(rfAttr, isUnmutable);
		jItem_Reveal.setEnabled(rfAttr.isDirExist);
		jItem_Deselect.setEnabled(isBrowsedSelected);
		jItem_Select.setEnabled(!isBrowsedSelected);
		jItem_OpenFile.setEnabled(rfAttr.isOpenable);
		jItem_RenameFile.setEnabled(isModifiable);
		jItem_Promote.setEnabled(isModifiable && !regfi.isPromoted());
		jItem_Demote.setEnabled(isModifiable && regfi.isPromoted());
		jItem_TrashFile.setEnabled(isModifiable);
		// Reorder needs only writability and an alphanumeric sequence, not the full isModifiable
		// test.
		jItem_ReorderAlphanum.setEnabled(rfAttr.isWritable && regfi.isAlphanumSequenced());
		// Exactly one of Promote and Demote is visible, chosen by whether the file is already
		// promoted.
		jItem_Promote.setVisible(!regfi.isPromoted());
		jItem_Demote.setVisible(regfi.isPromoted());
		if (jItem__InfoLocation.isVisible()) {
			jItem_RenameFile.setVisible(false);
			jItem_Promote.setVisible(false);
			jItem_Demote.setVisible(false);
		}
		@SuppressWarnings("MagicConstant")
		Border border = regfi.provideBorder(rfAttr);
		if (border != null) {
			setBorder(border);
		}
		// Find-similar exists only for viewable files with a browser; otherwise null is passed to
		// the preview submenu. Holding Alt changes the flag passed to the dialog.
		ActionListener actionListener_FindSimilar = isBrowsed && regfi.isViewable()
				? event1 -> {
			boolean isAltDown = GuiUtil.isAltDown(event1);
			YDialog_Fb_SelectSimilar.createAndShowIfCandidates(provideFilesBrowser(), isAltDown,
					false, fRegFile);
		}
				: null;
		ActionListener actionListener_Rebrowse = invokEvent -> jFrame_ContentPresenter.snapBack();
		JMenu_Fb_PreviewRf jMenuAttn = new JMenu_Fb_PreviewRf(filesBrowser,
				event, regfi, rfAttr, isModifiable, actionListener_FindSimilar, actionListener_Rebrowse);
		// Null when the file is not in the browser's inventory; the separator after it is added
		// only when it is.
		JMenuItem jItem_Selection = !isBrowsedFileExisting ? null : isBrowsedSelected ? jItem_Deselect : jItem_Select;
		add(jMenuAttn)
				.add(jItem__InfoLocation)
				.add(jItem_Selection).addJSeparator(isBrowsedFileExisting).addGap()
				.add(jItem_RenameFile).add(jItem_Promote).add(jItem_Demote).addJSeparator().add(jItem_ReorderAlphanum)
				.add(jItem_Reveal).add(jItem_OpenFile).addJSeparator().add(new JMenuItem_ByteSize(regfi))
				.add(jItem_TrashFile)
				.addJSeparator().addSlop().add(jItem_Drop);
		registerAsListener();
	}

	@SuppressWarnings("Duplicates")
	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		Object source = actionEvent.getSource();
		FilesBrowser filesBrowser = jFrame_ContentPresenter.getInvokingBrowser();
		if (source == jItem_RenameFile) {
			if (filesBrowser != null) {
				filesBrowser.getFsCommand().renameUi(fRegFile);
			}
			else {
				// Without a browser, the rename dialog is shown on top of the presenter frame.
				new YDialog_Mod_FileRename(jFrame_ContentPresenter, fRegFile).showWithinScreen();
			}
		}
		else if (source == jItem_Promote) {
			CommanderUtil.promoteUi(this, true, fRegFile);
		}
		else if (source == jItem_Demote) {
			CommanderUtil.promoteUi(this, false, fRegFile);
		}
		else if (source == jItem_Drop) {
			jFrame_ContentPresenter.removeContent(fRegFile);
		}
		else if (source == jItem_ReorderAlphanum) {
			// Reorder simply returns to the browser, where the sequential renaming is done.
			jFrame_ContentPresenter.snapBack();
		}
		else if (source == jItem_Reveal) {
			CommanderUtil.reveal(fRegFile.createFileSpec());
		}
		else if (source == jItem_OpenFile) {
			CommanderUtil.openInHostOsUi(fRegFile);
		}
		else if (source == jItem_TrashFile) {
			if (filesBrowser != null) {
				filesBrowser.getFsCommand().moveFilesToTrashUi(this, fRegFile);
			}
			else {
				// Without a browser, the file is trashed directly through the utility.
				CommanderUtil.moveFileToTrash(this, fRegFile);
			}
		}
		else if (source == jItem_Deselect) {
			// Select and Deselect do nothing without a browser, since selection belongs to the
			// browser's inventory.
			if (filesBrowser != null) {
				filesBrowser.getCommander().select(false, fRegFile);
			}
		}
		else if (source == jItem_Select) {
			if (filesBrowser != null) {
				filesBrowser.getCommander().select(true, fRegFile);
			}
		}
	}
}
