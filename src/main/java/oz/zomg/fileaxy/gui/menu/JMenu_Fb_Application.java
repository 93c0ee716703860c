/*
 * Builds the top-level Browser/Application menu each time it is constructed, using the browser's
 * state at that moment: the current inventory, the selected tab's associator, how many browsers
 * remain, how many files are selected across all of them, and whether a closed browser can be
 * restored. These values decide which items are enabled or visible. The items are laid out under a
 * "New Browser" submenu followed by import, notes, presentation, show/hide, drop, close and quit
 * entries. A single actionPerformed tells the clicked item apart by comparing the event source
 * with the item fields, and sends the work to BrowserFactory, PreviousFilesBrowser, CommanderUtil
 * or the browser's Commander.
 */
package oz.zomg.fileaxy.gui.menu;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Icon;

import oz.zomg.fileaxy._common.gui.factory.ModalDialogFactory;
import oz.zomg.fileaxy._common.gui.icon.IconConstants;
import oz.zomg.fileaxy._common.gui.icon.IconFactory2;
import oz.zomg.fileaxy._common.gui.icon.StringIcon;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.BrowserFactory;
import oz.zomg.fileaxy.browser.Browsers;
import oz.zomg.fileaxy.browser.CommandKeys;
import oz.zomg.fileaxy.browser.Commander;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.browser.PreviousFilesBrowser;
import oz.zomg.fileaxy.browser.associator.Associatable;
import oz.zomg.fileaxy.browser.associator.AssociatorsUtil;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.ui.FileControllable;
import oz.zomg.fileaxy.gui.factory.MenuItemFactory;

/**
 * Toplevel menu for Browser and Application.
 */
public class JMenu_Fb_Application extends JMenu_Fb implements ActionListener {

	private static final Icon _CLOSE_BROWSER_ICON = IconFactory2.EShape.X.createAntibossedIcon( 9, Color.PINK);
	private static final Icon _UNCLOSE_ICON = new StringIcon( Constants.FONT_SERIF_14, '\u2b4d');
	private static final String _NEW_EMPTY_BROWSER_TIP  = Concat.toStr( "<HTML>Create an empty window  <TT>", CommandKeys.MNEMONIC_NEW_EMPTY_BROWSER, "</TT>");
	private static final String _NEW_BROWSER_SELECT_TIP = Concat.toStr( "<HTML>Create new window from selected files  <TT>", CommandKeys.MNEMONIC_BROWSER_OF_SELECT, "</TT>");
	private static final String _PRESENT_ALL_TIP        = Concat.toStr( "<HTML>Slideshow presentation of all files  <TT>", CommandKeys.MNEMONIC_PRESENT_ALL, "</TT>");
	private static final String _HIDE_ALL_TIP           = Concat.toStr( "<HTML>Hide file details and previews  <TT>", CommandKeys.MNEMONIC_HIDE_ALL, "</TT>");
	private static final String _IMPORT_TIP             = Concat.toStr( "<HTML>Examine files from a folder and its sub-folders with this window  <TT>", CommandKeys.MNEMONIC_IMPORT_FILES_DIRS, "</TT>");
	private static final String _CLOSE_TIP              = Concat.toStr( "<HTML>Last closed Browser can be restored with '<U>New Browser...of closed</U>'  <TT>", CommandKeys.MNEMONIC_CLOSE_BROWSER, "</TT>");
	private static final String _QUIT_TIP               = Concat.toStr( "<HTML>Save all Browsers, sleeping this application for later waking  <TT>", CommandKeys.MNEMONIC_QUIT_APPLICATION, "</TT>");
	private static final String _NOTE_TIP               =               "<HTML>Enter your note for these files which<BR>appears as this Browser's name";
	private static final String _ALL_IMPORTED_TIP       =               "<HTML>Create new window from every Browser's<BR>imported files, selections, and favorite folders";
	private static final String _ALL_SELECTED_TIP       =               "<HTML>Create new window of -all-<BR>selections from every Browser";
	private static final String _NEW_BROWSER_COPY_TIP   =               "<HTML>Clone window, i.e. create new Browser with<BR>same files and favorites as this window";
	private static final String _NEW_BROWSER_PREV_TIP   =               "Restore last previously closed Browser";

	private static final boolean _IS_CONFIRM_IN_NON_ENUM_ORDER = true;

	private static final boolean _IS_FUNCTIONALITY_NOW_FOUND_IN_SELECTION_REFRESH = true;

	/** Create new empty Browser window. */
	private final AbstractButton jItem_NewEmptyBrowser = new ButtonUtil.JItem(  "New...",           _NEW_EMPTY_BROWSER_TIP,               Constants.ICON_APPLICATION );

	/** Create new Browser from current tab's files. */
	private final AbstractButton jItem_NewBrowserView  = new ButtonUtil.JItem(  "of Tab...",        "Create new window from current tab's files");

	/** Create new Browser with files cloned from this. */
	private final AbstractButton jItem_NewBrowserCopy  = new ButtonUtil.JItem(  "of this Browser...", _NEW_BROWSER_COPY_TIP,             Constants.ICON_CLONE                  );

	/** Create new Browser with restored files (from previous last window that was closed). */
	private final AbstractButton jItem_NewBrowserPrevious = new ButtonUtil.JItem("of Closed...",     _NEW_BROWSER_PREV_TIP, _UNCLOSE_ICON);

	/** Create new Browser with files imported by all existing windows. */
	private final AbstractButton jItem_NewBrowserAllImport = new ButtonUtil.JItem(  "of all Imports...", _ALL_IMPORTED_TIP, Constants.ICON_GATHER );

	/** Create new Browser with files selected from all existing windows. Distinct list. */
	private final AbstractButton jItem_NewBrowAllSelection = new ButtonUtil.JItem(  "of all Selections...",   _ALL_SELECTED_TIP );

	/** Create new Browser with selected files. */
	private final AbstractButton jItem_NewBrowserSelection;

	/** Show import dialog. */
	private final AbstractButton jItem_Import          = new ButtonUtil.JItem(  "Import...",        _IMPORT_TIP,         Constants.ICON_IMPORT);

	/** Show dialog for entering text note for these files. */
	private final AbstractButton jItem_UserNote        = new ButtonUtil.JItem(  "Notes...",         _NOTE_TIP                                );

	/** Manually invoke presentation. */
	private final AbstractButton jItem_PresenterAll    = new ButtonUtil.JItem(  "Present All...",   _PRESENT_ALL_TIP,                             Constants.ICON_VIEW);

	/** Make details and previews visible again. */
	private final AbstractButton jItem_ShowAll         = new ButtonUtil.JItem(  "Maximize All",         "Show file details and clear search"      );

	/** Hide details and preview from files. */
	private final AbstractButton jItem_HideAll         = new ButtonUtil.JItem(  "Minimize All",         _HIDE_ALL_TIP,                                Constants.ICON_MINIMIZED);

	/** Remove every file from Browser. */
	private final AbstractButton jItem_RemoveAll       = new ButtonUtil.JItem(  "Drop All",         "<HTML>Clear Browser of all imported files<BR><I>Does NOT delete files off drive media", Constants.ICON_REMOVE);

	/** Close current Browser window. */
	private final AbstractButton jItem_CloseBrowser    = new ButtonUtil.JItem(  "Close Browser",    _CLOSE_TIP,                                   _CLOSE_BROWSER_ICON   );

	/** Quit the application. */
	private final AbstractButton jItem_Quit            = new ButtonUtil.JItem(  Constants.QUIT,        _QUIT_TIP,           Constants.ICON_QUIT      );

	/** Alternate item for reloading file info; not placed in the menu. */
	private final AbstractButton jItem_Quit_ALT        = new ButtonUtil.JItem(  "Reload info",        "<HTML>Forget file metadata and Quit<BR>[CTRL]+Click for this Browser only"                                   );

	/** Associator of the currently selected tab, may be null. */
	private final Associatable fSelectedAssociator;



	/**
	 * The evt argument is not read here; the whole menu is built and configured from fb inside the
	 * constructor.
	 */
	public JMenu_Fb_Application(
				 final FilesBrowser fb
				,final MouseEvent evt
	) {
      super(fb);
		// This item is built by the factory rather than in a field initializer because it needs
		// fb, which is only available inside the constructor. actionPerformed never tests for it.
		jItem_NewBrowserSelection = MenuItemFactory.createJMenuItem_NewBrowserSelection( fb, "of Selection...", _NEW_BROWSER_SELECT_TIP, Constants.ICON_SELECTION);

		// With a tab selected, the "of Tab..." item takes that tab's purpose text and icons, e.g.
		// "of Images Tab...". With no tab selected it keeps its generic label and, as shown below,
		// is hidden.
		this.fSelectedAssociator = fb.getUi().getSelectedAssociator();
		if (fSelectedAssociator != null) {
         final EAssociation assoc = fSelectedAssociator.getPurpose();
			jItem_NewBrowserView.setText("of " + assoc.getText() + " Tab...");
			jItem_NewBrowserView.setToolTipText("Create new window from current tab's files");
			jItem_NewBrowserView.setDisabledIcon(assoc.getDisabledIcon());
			jItem_NewBrowserView.setIcon(assoc.getIcon());
		}

		// Sets the keyboard mnemonics only for the items that have one; the rest are reached by
		// mouse or by their CommandKeys shortcuts named in the tooltips.
		jItem_NewBrowserSelection.setMnemonic(KeyEvent.VK_T);
		jItem_NewEmptyBrowser.setMnemonic(KeyEvent.VK_N);
		jItem_Import.setMnemonic(KeyEvent.VK_I);
		jItem_CloseBrowser.setMnemonic(KeyEvent.VK_W);
		jItem_PresenterAll.setMnemonic(KeyEvent.VK_P);
		jItem_Quit.setMnemonic(KeyEvent.VK_Q);

		final Inventory inv = fb.getInventory();
		final boolean isInvNotEmpty               = !inv.isEmpty();
		final boolean isPrevClosedBrowserRestorable = PreviousFilesBrowser.isRestorable();
		final boolean isAnyMinimized;
		final boolean isAnyNotMinimized;

		// The minimized flags are only computed when files exist and a tab is selected. Otherwise
		// both are false, which disables both "Maximize All" and "Minimize All".
		if ( isInvNotEmpty && fSelectedAssociator != null) {
			// A single tab can hold both states at once, so both flags can be true and both items
			// enabled together.
			isAnyMinimized    = fSelectedAssociator.stream().anyMatch(each -> each.anyMatch(FileControllable::isMinimized));
			isAnyNotMinimized = fSelectedAssociator.stream().anyMatch(each -> each.anyMatch(ctl -> !ctl.isMinimized()));
		} else {
			isAnyNotMinimized = isAnyMinimized = false;
		}

		final int countBrowserRemaining     = Browsers.countRemaining();
		// Adds up the selection counts of every browser, this one included. A file selected in two
		// browsers is counted twice here, although the action later removes duplicates.
		final int countSelectedAllBrowsers  = Browsers.stream().map(FilesBrowser::getInventory).mapToInt(Inventory::getSelectionCount).sum();

		// Presenting is only offered when at least one file in the inventory passes the viewable
		// predicate.
		jItem_PresenterAll.setEnabled( isInvNotEmpty && inv.anyMatch(RfPredicates.RF_VIEWABLE_PREDICATE));

		jItem_ShowAll.setEnabled( isAnyMinimized    );
		jItem_HideAll.setEnabled( isAnyNotMinimized );

		jItem_RemoveAll.setEnabled( isInvNotEmpty );

		// Needs more than one remaining browser, so the last open browser cannot be closed from
		// this menu.
		jItem_CloseBrowser.setEnabled( countBrowserRemaining > 1);
		// Shown only when the selected tab holds just part of the inventory; a tab that already
		// shows every file would give the same result as cloning the whole browser.
		jItem_NewBrowserView.setVisible( isInvNotEmpty && fSelectedAssociator != null && AssociatorsUtil.isPartialInventory(fSelectedAssociator));

		jItem_NewBrowserPrevious.setVisible( isPrevClosedBrowserRestorable);

		// Shown only when more than two browsers remain, e.g. with 3 open browsers the item
		// appears, with 2 it stays hidden.
		jItem_NewBrowserAllImport.setVisible( countBrowserRemaining > 2);
		// Shown only if other browsers add selections beyond this one's. For example, if this
		// browser has 3 selected and all browsers together have 5, the item appears; if the total
		// is also 3, it stays hidden.
		jItem_NewBrowAllSelection.setVisible( countSelectedAllBrowsers > inv.getSelectionCount());

		if ( isPrevClosedBrowserRestorable) {
			// The char plus String concatenation produces text such as "Restore last previously
			// closed Browser of (4)", telling how many closed browsers can be restored.
			final String tipAppend = ' '
				+ "of (" + StrUtil.formatWhole(PreviousFilesBrowser.getRestorableCount()) + ')';
			jItem_NewBrowserPrevious.setToolTipText( _NEW_BROWSER_PREV_TIP + tipAppend );
		}

		// Items hidden or disabled above still take part in this layout; only their visibility or
		// enabled state changes what the user sees.
		add( new JMenu_( "New Browser" , Constants.ICON_VERT_SPACER )

				 .add( jItem_NewBrowserPrevious )
				 .add( jItem_NewBrowserSelection )
				 .add( jItem_NewBrowserView )
				 .add( jItem_NewBrowserCopy )
				 .add( jItem_NewBrowserAllImport )
				 .add( jItem_NewBrowAllSelection )
				.addGap()
				.addJSeparator()
				 .add( jItem_NewEmptyBrowser )
		).add( jItem_Import )
		 .add( new JMenu_Fb_Import(fb) )
		
       .addJSeparator()
		 .add( jItem_UserNote )

		.addGap()
		 .add( jItem_PresenterAll )

		.addGap()
		 .add( jItem_ShowAll )
		 .add( jItem_HideAll )

		.addJSeparator().addSlop()
		 .add( jItem_RemoveAll )


		.addSlop().addJSeparator()
		 .add( jItem_CloseBrowser )

		.addSlop()
		 .add( jItem_Quit )
		 
		.add( (Component)null );
		// Runs last, once every item has been added to the menu.
		registerAsListener();
	}//new


	@Override
	public void actionPerformed( final ActionEvent evt) {
		// Items are matched by identity against the fields of this instance, so only events from
		// this menu's own items take a branch.
		final Object cause = evt.getSource();
		// The browser is fetched again through the provider on each event instead of being held in
		// a field.
		final FilesBrowser fb = provideFilesBrowser();
		final Commander commander = fb.getCommander();
		/* Create new empty Application Window. */
		if ( cause == jItem_NewEmptyBrowser) {
			// Empty note and no files give a blank browser window.
			BrowserFactory.create( "", Regfi.NO_RFS);

		} else if ( cause == jItem_NewBrowserCopy) {
			// Naming rule: an empty note gives "Clone", while a note "Trip" gives "Clone of Trip".
			// The clone copies the files, the imported path names and the favorite folders.
			final String userNote = fb.getPersister().recallUserNote();
			BrowserFactory.create(
				 userNote.isEmpty() ? "Clone" : "Clone of " + userNote
				,fb.getInventory().copyRfs()
				,fb.getPathsImported().getPathNames()
				,fb.getPathsFavorited().getFavoriteDirs()
			);
		} else if ( cause == jItem_NewBrowserView) {
			// Naming rule, traced with note "Trip" and tab purpose "Images": a full-inventory
			// purpose gives "Clone of Trip", and a partial one gives "Partial clone of Trip
			// Images". An empty note always gives an empty name. Only the tab's files are copied,
			// without imported paths or favorites.
			final boolean isFull = fSelectedAssociator.getPurpose().isAlwaysFullInventory();
			final String userNote = fb.getPersister().recallUserNote();
			final String p1 = isFull ? "Clone of "         : "Partial clone of ";
			final String p2 = isFull ? ""                  : (' ' + fSelectedAssociator.getPurpose().getText());
			BrowserFactory.create(
				userNote.isEmpty() ? "" : ( p1 + userNote + p2)
				,fSelectedAssociator.copyRfs()
			);

		} else if ( cause == jItem_NewBrowserPrevious) {
			PreviousFilesBrowser.restore();

		} else if ( cause == jItem_NewBrowserAllImport) {
			BrowserFactory.create( Browsers.getFilesBrowsers());

		}  else if ( cause == jItem_NewBrowAllSelection) {
			// distinct() keeps one copy of a file selected in several browsers. The new browser
			// then selects all of its files, so it starts with everything selected.
			BrowserFactory
				.create(
					 "Selections from every Browser"
					,Browsers
						.stream()
						.map(FilesBrowser::getInventory)
						.flatMap(Inventory::streamSelected)
						.distinct()
						.toArray(Regfi.ARRAY_FACTORY)
				)
				.getCommander()
				.selectAll()
			;
		/* Show file chooser dialog for importing files. */
		} else if ( cause == jItem_Import) {
			// Commander actions act on the browser that owns this menu.
			commander.chooserUi_Imports();

		} else if ( cause == jItem_CloseBrowser) {
			commander.disposeBrowser();

		} else if ( cause == jItem_UserNote) {
			_doUserNoteUi( fb);

		} else if ( cause == jItem_PresenterAll) {
			commander.present();

		} else if ( cause == jItem_ShowAll) {
			commander.showAll();

		} else if ( cause == jItem_HideAll) {
			commander.minimizeAll();

		} else if ( cause == jItem_RemoveAll) {
			commander.removeAll();

		} else if ( cause == jItem_Quit) {
			if ( GuiUtil.isAltDown(evt)) {
			}
			// Quitting goes through CommanderUtil at application level rather than through this
			// browser's commander.
			CommanderUtil.quitApplication();
		} else if ( cause == jItem_Quit_ALT) {
		}
	}//actionPerformed
	
	


	/**
	 * Shows a fill-in dialog prefilled with the stored note. Cancelling returns null and leaves
	 * the note unchanged. An empty string is a real answer and is stored, which clears the note.
	 */
	private static void _doUserNoteUi( final FilesBrowser fb) {
		final String note = ModalDialogFactory.showFillInTheBlankQuestion(
			 fb.getUi().getOwningWindow()
			,"Notes"
			,IconConstants.ALERT_QUESTION_ICON
			,_NOTE_TIP
			,fb.getPersister().recallUserNote()
		);
		if (note != null) {
         final Commander cmd = fb.getCommander();
			cmd.setUserNote( note);
		}
	}//_doUserNoteUi
	
	


	private static ModalDialogFactory.EUserResponse _showPurgeFileInfoUi
							(
								 final FilesBrowser fb
								,final boolean isQuit
							) {
		final ModalDialogFactory.EUserResponse ures;

		ures = ModalDialogFactory.EUserResponse.CANCEL;

		return ures;
	}//_showPurgeFileInfoUi




	/**
	 * Orders two keys by the Long values they map to, e.g. with {A=5, B=9} comparing A to B gives
	 * a negative result. Both keys must be present in the map, because a missing key yields null
	 * and compareTo on it throws.
	 */
	private static int _compareByValue(
				 final Map<ContentAccess.EAvailable,Long> zeit
				,final ContentAccess.EAvailable k1
				,final ContentAccess.EAvailable k2
	) {
		return zeit.get(k1).compareTo(zeit.get(k2));
	}//_compareByValue




	private boolean isPurgeFileInfo( final boolean isQuit) {
		return false;
	}//isPurgeFileInfo




	/**
	 * Keeps, in array order, only the entries for which rf reports info is available. An empty
	 * array gives an empty stream.
	 */
	private static Stream _streamInfoAvailable(
				 final ContentAccess.EAvailable[] availables
				,final Regfi rf
	) {
		return Stream.of(availables).filter( rf::isInfoAvailable );
	}//_streamInfoAvailable


}//JMenu_Fb_Application
