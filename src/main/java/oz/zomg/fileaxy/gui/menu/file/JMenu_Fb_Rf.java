/*
 * Builds the context menu for one file in a files browser and carries out whichever item the user
 * picks. The constructor chooses one of three layouts: a single "Go to updated" item when the
 * file's parent folder path is reported as changed externally, a single "Go to renamed" item when
 * the inventory holds a replacement for this file, or otherwise the full menu with enablement and
 * visibility derived from the file's attributes. The final fields set in the constructor are the
 * shared state that actionPerformed later reads, and actionPerformed picks its action by comparing
 * the event source with each item.
 */
package oz.zomg.fileaxy.gui.menu.file;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.border.Border;

import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.BrowserFactory;
import oz.zomg.fileaxy.browser.Browsers;
import oz.zomg.fileaxy.browser.CommandKeys;
import oz.zomg.fileaxy.browser.Commander;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.FsCommand;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfAttributes;
import oz.zomg.fileaxy.core.file.RfCentral;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.RfGroupAttributes;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.core.folder.FolderUtil;
import oz.zomg.fileaxy.gui.component.JMenuItem_ByteSize;
import oz.zomg.fileaxy.gui.component.JTabs_FolderChooser;
import oz.zomg.fileaxy.gui.factory.MenuItemFactory;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_SelectSimilar;

/**
 * Acts as the ActionListener for its own items, so every handled item must be one of these fields.
 */
public class JMenu_Fb_Rf extends JMenu_Fb implements ActionListener {

	static private final String
		_DESELECT_TIP = Concat.toStr("<HTML>Deselect this file  <TT>",CommandKeys.MNEMONIC_SELECT_NONE,"</TT><HR>",Constants.OPT_CLICK," to invert selection"),
		_MOVE_TIP = Concat.toStr("<HTML>Starting in the parent folder, choose where<BR>to move currently selected files  <TT>",CommandKeys.MNEMONIC_SELECTION_MOVE),
		_COPY_TIP = "<HTML>Starting in the parent folder, choose where<BR>to COPY currently selected files",
		_RENAME_TIP = Concat.toStr("<HTML>Change this file's name  <TT>",CommandKeys.MNEMONIC_UI_RENAME_FILES),
		_PROMOTE_TIP = "Prefix this file's dot extension with '+'",
		_VIEW_TIP = Concat.toStr("<HTML>View this file's content in a separate window  <TT>",CommandKeys.MNEMONIC_SELECTION_PRESENT),
		_REVEAL_TIP = Concat.toStr("<HTML>Open parent folder in ",Constants.HOST_WINDOW_MANAGER,"  <TT>",CommandKeys.MNEMONIC_SELECTION_REVEAL),
		_OPEN_TIP = Concat.toStr("<HTML>Open this file with your default editor or viewer  <TT>",CommandKeys.MNEMONIC_SELECTION_OPEN),
		_TRASH_TIP = Concat.toStr("<HTML>Move this file to Trash  <TT>",CommandKeys.MNEMONIC_SELECTION_TRASH),
		_DEMOTE_TIP = "Remove the '+' prefixing this file's dot extension",
		_REMOVE_TIP = "<HTML>Clear this file from Browser views<BR><I>Does NOT delete file off drive media",
		_RECASED_TIP = "<HTML>Scroll to file whose name was<BR>changed external to this program",
		_UPDATED_TIP = "<HTML>Scroll to relocated file whose folder<BR>was changed external to this program"
	;

	private final AbstractButton jItem_Deselect = new ButtonUtil.JItem(
		"Deselect 1 ⌥",_DESELECT_TIP,Constants.ICON_CLOSE,Constants.DISABLE_ICON_CLOSE,true
	),		jItem_Deselect_ALT = new ButtonUtil.JItem("Invert Selection","Reverse selection")
	,		jItem_MoveSelection = new ButtonUtil.JItem(
		"Move Selection Nearby...",_MOVE_TIP,Constants.ICON_MOVE,Constants.DISABLE_ICON_MOVE
	),		jItem_CopySelection = new ButtonUtil.JItem(
		"COPY Selection Nearby...",_COPY_TIP,Constants.ICON_COPY,Constants.DISABLE_ICON_COPY
	),		jItem_RenameFile = new ButtonUtil.JItem("Rename...",_RENAME_TIP)
	,		jItem_Promote = new ButtonUtil.JItem(
		"Promote",_PROMOTE_TIP,Constants.ICON_PROMOTION,Constants.DISABLE_ICON_PROMOTE
	),		jItem_Demote = new ButtonUtil.JItem(
		"Demote",_DEMOTE_TIP,Constants.ICON_DEMOTE,Constants.DISABLE_ICON_DEMOTE
	),		jItem_ViewDuplicate = new ButtonUtil.JItem(
		"View DUPLICATE...",_VIEW_TIP,Constants.ICON_VIEW,Constants.DISABLE_ICON_VIEW
	),		jItem_ViewContent = new ButtonUtil.JItem(
		"View content...",_VIEW_TIP,Constants.ICON_VIEW,Constants.DISABLE_ICON_VIEW
	),		jItem_RevealInHostOs = new ButtonUtil.JItem(
		"Reveal...",_REVEAL_TIP,Constants.ICON_REVEAL_DIR,Constants.DISABLE_ICON_FOLDER	
	),		jItem_OpenFile = new ButtonUtil.JItem(
		"Open...",_OPEN_TIP,Constants.ICON_OPEN,Constants.DISABLE_ICON_OPEN
	),		jItem_OpenDuplicate = new ButtonUtil.JItem(
		"Open DUPLICATE...",_OPEN_TIP,Constants.ICON_OPEN,Constants.DISABLE_ICON_OPEN
	),		jItem_TrashFile = new ButtonUtil.JItem(
		"Trash 1",_TRASH_TIP,Constants.ICON_TRASH,Constants.DISABLE_ICON_TRASH
	),		jItem_Remove = new ButtonUtil.JItem(
		"Drop 1",_REMOVE_TIP,Constants.ICON_REMOVE
	),		jItem_RecasedRf = new ButtonUtil.JItem(
		"Go to renamed",_RECASED_TIP,Constants.ICON_GO_TO
	),		jItem_ChangedPpn = new ButtonUtil.JItem(
		"Go to updated",_UPDATED_TIP,Constants.ICON_GO_TO
	),		jItem__InfoLocation
	;
	/**
	 * Empty (NO_RFS) except in the "Go to renamed" layout, where it is filled from the reference
	 * passed to RfUtil.getReplacementRf.
	 */
	private final Regfi
		[]	fObsoleteRfs//	(AKA originals) These RFs are now outdated and must be replaced by fRenamedRf
	;
	/**
	 * fAvailableDuplicateRf is set only in the full layout, and only when this file is missing but
	 * one of its known duplicates passes RF_READABLE_PREDICATE.
	 */
	private final Regfi
		fRegFile
	,	fRenamedRf//		AKA replacement for fObsoleteRfs, same ppn as fObsoleteRfs but changed fileName
	,	fAvailableDuplicateRf
	;
	/**
	 * Non-null only when FolderUtil.renamedExternallyTo returns a path for this file's parent.
	 * That selects the "Go to updated" layout, and the value is later used as the new prefix in
	 * _getActualRf.
	 */
	private final String
		fActualPpn
	;	
	public JMenu_Fb_Rf(FilesBrowser browser, MouseEvent e, Regfi rf) {
		super(browser);
		fRegFile = rf;
		// Checked first, so an externally changed parent folder takes priority over the
		// renamed-file check below.
		fActualPpn = FolderUtil.renamedExternallyTo(false, rf.createPath().getParent());
		// Every final field must be assigned before each early return, which is why unused ones
		// are set to null or NO_RFS here.
		if( fActualPpn != null ) {
			jItem__InfoLocation = null;
			fRenamedRf = null;
			fObsoleteRfs = Regfi.NO_RFS;
			add(jItem_ChangedPpn);
			// Early-return layouts never reach registerAsListener, so their single item is wired
			// to this listener directly.
			jItem_ChangedPpn.addActionListener(this);
			fAvailableDuplicateRf = null;
			return;
		}
		AtomicReference<Regfi[]> ref = new AtomicReference<>();
		// The replacement search receives a fresh stream of the browser's inventory and reports
		// the outdated entries through ref.
		fRenamedRf = RfUtil.getReplacementRf(rf, browser.getInventory().stream(), ref);
		if( fRenamedRf != null ) {
			jItem__InfoLocation = null;
			fObsoleteRfs = ref.get();
			add(jItem_RecasedRf);
			jItem_RecasedRf.addActionListener(this);
			fAvailableDuplicateRf = null;
			return;
		}
		fObsoleteRfs = Regfi.NO_RFS;

		// Mnemonics are assigned only in the full layout, since the other layouts never add these
		// items.
		jItem_RenameFile.setMnemonic(KeyEvent.VK_BACK_SLASH);
		jItem_RevealInHostOs.setMnemonic(KeyEvent.VK_R);
		jItem_ViewContent.setMnemonic(KeyEvent.VK_S);
		jItem_TrashFile.setMnemonic(KeyEvent.VK_DELETE);
		jItem_Deselect.setMnemonic(KeyEvent.VK_0);
		jItem_MoveSelection.setMnemonic(KeyEvent.VK_SEMICOLON);

		final Inventory inv = browser.getInventory();
		final RfAttributes a = rf.access().getAttributes();
		final boolean isInInventory = inv.contains(rf);
		final boolean isExisting = a.isExisting;
		// Inventory membership is tested first, so selection is never queried for a file the
		// inventory does not hold.
		final boolean isSelected = isInInventory && inv.isSelected(rf);
		final boolean isViewable = rf.isViewable();

		final boolean isPromoted = rf.isPromoted();
		final boolean isProtectedBase = a.isOsCrucial || browser.getPathsFavorited().isResidentOfProtectedFavorite(rf);
		// Editing (rename, promote, demote, trash) needs an existing, writable file outside the
		// trash, not flagged OS-crucial and not inside a protected favorite.
		final boolean isEditable = isExisting && a.isWritable && a.isNot_InTrash && !isProtectedBase;
		final boolean isOpenable = isViewable || (a.isOpenable && a.isNot_OsCrucial);
		jItem__InfoLocation = MenuItemFactory.createJMenuItem_InfoLocation(a,isProtectedBase);

		// A duplicate is only looked for when this file no longer exists. The first readable known
		// duplicate stands in for it, or null if none is readable.
		fAvailableDuplicateRf = !isExisting && a.isKnownDuplicate? Stream.of(a.knownDuplicateRfs)
			.filter(RfPredicates.RF_READABLE_PREDICATE)
		.findAny().orElse(null) : null;
		final boolean isAvailableDuplicate = fAvailableDuplicateRf != null;

		// An existing entry that is really a directory ends construction here, leaving only the
		// Drop item that _isFixMe added.
		if( isExisting && _isFixMe(a) )
			return;

		jItem_Deselect.setEnabled(isSelected);
		jItem_Deselect_ALT.setEnabled(isSelected);
		jItem_RevealInHostOs.setEnabled(a.isDirExist);
		// With a readable duplicate, each view and open pair shows exactly one variant: the
		// DUPLICATE item when the file qualifies, else the plain item. Their tooltips name the
		// duplicate's folder.
		if( isAvailableDuplicate ) {
			jItem_ViewDuplicate.setVisible(isViewable);
			jItem_ViewContent.setVisible(!isViewable);
			jItem_OpenDuplicate.setVisible(isOpenable);
			jItem_OpenFile.setVisible(!isOpenable);
			String info = Concat.toStr("<HTML>Using copy in ",HtmlUtil.sanitizeToHtml(fAvailableDuplicateRf.getParentPathName()),"<BR>");
			jItem_ViewDuplicate.setToolTipText(Concat.toStr(info,_VIEW_TIP));
			jItem_OpenDuplicate.setToolTipText(Concat.toStr(info,_OPEN_TIP));
		} else {
			jItem_ViewContent.setEnabled(a.isReadable && isViewable);
			jItem_OpenFile.setEnabled(a.isReadable && isOpenable);
			jItem_OpenDuplicate.setVisible(false);
			jItem_ViewDuplicate.setVisible(false);
		}
		jItem_RenameFile.setEnabled(isEditable);
		jItem_Promote.setEnabled(isEditable && !isPromoted);
		jItem_Demote.setEnabled(isEditable && isPromoted);
		jItem_TrashFile.setEnabled(isEditable);
		jItem_Deselect.setVisible( isSelected || !isExisting );
		jItem_Deselect_ALT.setVisible( isSelected || !isExisting );
		jItem_Promote.setVisible(!isPromoted);
		jItem_Demote.setVisible(isPromoted);

		// While the location info item is visible, rename, promote and demote are hidden
		// regardless of their enabled state.
		if( jItem__InfoLocation.isVisible() ) {
			jItem_RenameFile.setVisible(false);			
			jItem_Promote.setVisible(false);
			jItem_Demote.setVisible(false);
		}

		final Border border = rf.provideBorder(a);
		if( border != null )
			setBorder(border);

		// Moving needs a readable file in an existing folder, an editable file and at least one
		// selected file. Otherwise the item is disabled and its tooltip gives the reason.
		if( !a.isDirExist || !a.isReadable || a.isOsCrucial || !isEditable || inv.getSelectionCount() == 0 ) {
			jItem_MoveSelection.setEnabled(false);
			jItem_MoveSelection.setToolTipText("No selection or protected folder");
		} else {
			// Group attributes describe the whole selection. The label is enriched only when some
			// selected file exists, none sits in a protected folder and not all are in the trash.
			final RfGroupAttributes g = new RfGroupAttributes(browser);
			if( g.isOneOrMoreExist && !g.isOneOrMoreDirProtected && !g.isAllInTrash )
				jItem_MoveSelection.setText("Move Selection of "+g.toString()+" Nearby...");
		}

		// Null for files that are not viewable. Otherwise Alt held during the click is passed to
		// the select-similar dialog.
		final ActionListener escapeHatchAction = !isViewable? null : ee -> {
			final boolean altDown = GuiUtil.isAltDown(ee);
			YDialog_Fb_SelectSimilar.createAndShowIfCandidates(provideFilesBrowser(), altDown, false, fRegFile);
		},
		viewRfAction = (ee) -> {
			final FilesBrowser dad = provideFilesBrowser();
			Regfi target = fRegFile;

			Regfi[] rfs = Util.createArrayWrapper(Regfi.class,target);
			if( GuiUtil.isAltDown(ee) ) {
				if( GuiUtil.isCtrlDown(ee) ) {
					rfs = dad.getNapReducer().queryRelatedAlphaPrefix(target);
					Arrays.sort(rfs, RfComparators.ALPHANUM_SEQUENCE_COMPARATOR);
					CommanderUtil.viewContent(dad,rfs);
				} else {
					BrowserFactory.create("",rfs,Util.createArrayWrapper(target.getParentPathName()),dad.getPathsFavorited().getFavoriteDirs());
				}
			} else {
				CommanderUtil.viewContent(dad,rfs);
			}
		};
		// The preview submenu receives both actions, so the behaviors above run from inside it.
		final JMenu_Fb_PreviewRf jStats = new JMenu_Fb_PreviewRf(browser,e,rf,a, isEditable, escapeHatchAction, viewRfAction);
		add(
			jStats.addJSeparator().add(jItem_MoveSelection)
		).add(jItem__InfoLocation).addGap();
		// The invert item is added only when Alt was down in the mouse event that opened this
		// menu. The following separator appears only for editable files.
		if( isSelected )
			add(
				jItem_Deselect
			).add(GuiUtil.isAltDown(e)? jItem_Deselect_ALT : null).addGap().addJSeparator(isEditable);
		add
		(	jItem_RenameFile )
		.add( jItem_Promote ).add(jItem_Demote).addJSeparator()
		.add( jItem_ViewDuplicate ).add(jItem_ViewContent).add(jItem_RevealInHostOs)
		.add( jItem_OpenFile ).add( jItem_OpenDuplicate ).addJSeparator()
		.add( new JMenu_Fb_GoTo(browser,rf,1) ).addJSeparator()
		.add( new JMenuItem_ByteSize(rf) )
		.add( jItem_TrashFile ).addSlop().addJSeparator()
		.addSlop().add(jItem_Remove)
		;
		// Only the full layout reaches this call.
		this.registerAsListener();
	}

	/**
	 * Returns true after removing this entry from every open browser's commander, so a real folder
	 * wrongly listed as a file is cleared everywhere. Symbolic links to folders are left alone.
	 */
	private boolean _isFixMe(RfAttributes a) {
		// A real folder listed as a file is dropped from every browser
		if( a.basicFileAttributes != null && a.basicFileAttributes.isDirectory() && !a.basicFileAttributes.isSymbolicLink() ) {
			Browsers.stream().map(FilesBrowser::getCommander)
			.forEach((Commander c) -> c.remove(fRegFile))
			;
			add(jItem_Remove);
			return true;
		}
		return false;
	}

	@Override
	public void actionPerformed( ActionEvent evt ) {
		final Object source = evt.getSource();
		final FilesBrowser b = provideFilesBrowser();
		final Commander c = b.getCommander();
		final FsCommand fs = b.getFsCommand();
		if( source == jItem_RenameFile ) {
			fs.renameUi(fRegFile);
		} else if( source==jItem_Promote ) {
			CommanderUtil.promoteUi(this,true, fRegFile);
		} else if( source==jItem_Demote ) {
			CommanderUtil.promoteUi(this,false, fRegFile);
		} else if( source == jItem_Deselect ) {
			// Alt on Deselect inverts the whole selection instead of deselecting just this file.
			if( GuiUtil.isAltDown(evt) ) c.selectInverse(); else c.select(false, fRegFile);
		} else if( source == jItem_Deselect_ALT ) {
			c.selectInverse();
		} else if( source == jItem_Remove ) {
			c.remove(fRegFile);
		} else if( source == jItem_ViewDuplicate ) {
			c.viewContent(fAvailableDuplicateRf);
		} else if( source == jItem_ViewContent ) {
			c.viewContent(fRegFile);
		} else if( source == jItem_RevealInHostOs ) {
			CommanderUtil.reveal(fRegFile.createFileSpec());
		} else if( source == jItem_OpenFile ) {
			CommanderUtil.openInHostOsUi(fRegFile);
		} else if( source == jItem_OpenDuplicate ) {
			CommanderUtil.openInHostOsUi(fAvailableDuplicateRf);
		} else if( source == jItem_TrashFile ) {
			fs.moveFilesToTrashUi(this, fRegFile);
		} else if( source == jItem_MoveSelection ) {
			// The folder chooser tab is set before the chooser opens, starting from this file's
			// parent with a copy of the current selection.
			CommanderUtil.setFolderChooserTab(JTabs_FolderChooser.EFolderTab.CHILDREN_ON_DRIVE);
			fs.chooserUi_MoveTo( fRegFile.getParentPathName(), b.getInventory().copySelectedRfs() );
		} else if( source == jItem_RecasedRf ) {
			RfUtil.replaceObsolete(b, fRenamedRf, fObsoleteRfs);
		} else if( source == jItem_ChangedPpn ) {
			// Rebuilds the file under its current folder path so the browser can scroll to it.
			Regfi rf = _getActualRf(fRegFile, fActualPpn);
			b.getScrollery().scrollTo(rf);
		}
	}

	/**
	 * Treats the first actual.length() characters of the stored parent path as the outdated
	 * prefix. For example, parent "/a/old/sub" with actual "/a/new" gives obsolete "/a/old" and
	 * new parent "/a/new/sub". renamedExternallyTo is then called with true on the outdated prefix
	 * before the file is looked up by its new parent and unchanged file name.
	 */
	static private Regfi _getActualRf(Regfi rf, String actual) {
		// Swap the outdated folder prefix of the parent path for the actual one
		String obsolete = rf.getParentPathName().substring(0,actual.length());
		String actualParentPathName = Concat.toStr(
			actual,
			rf.getParentPathName().substring(actual.length())
		);
		FolderUtil.renamedExternallyTo(true, FileUtil.getDefaultPath(obsolete));
		return RfCentral.getRf(actualParentPathName, rf.getFileName());
	}

}
