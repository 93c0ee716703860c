/*
 * Builds the Select popup for a files browser and carries out the selection the user picks from
 * it. The constructor reads the browser's inventory, its selected associator, whether search hits
 * exist and whether a predicate task is running, and uses these to enable or disable each item. It
 * then lays the items out and registers the menu as their listener. actionPerformed reads the
 * Inverse checkbox as an ENegate and handles the clicked item in one of three ways: it calls a
 * Commander method directly, it opens a dialog that takes that ENegate, or it collects a Regfi[]
 * of matches, which is handed at the end to selectExclusively on the event thread. Hidden,
 * protected and missing selections go through cancellable tasks instead of returning matches here.
 */
package oz.zomg.fileaxy.gui.menu.file;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.inum.EnumNamingConvention;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.browser.CommandKeys;
import oz.zomg.fileaxy.browser.Commander;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.browser.associator.Associatable;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.gui.factory.MenuItemFactory;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_PathsReceiver;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_SelectByFileDate;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_SelectByFileSize;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_SelectByMeta;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_SelectByOther;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_SelectByTerm;
import oz.zomg.fileaxy.task.CancelTask_FileNotFound;
import oz.zomg.fileaxy.task.CancelTask_PredicateInventory;
import oz.zomg.fileaxy.task.TheWorker;

public class JMenu_Fb_DefineRfSelection extends JMenu_Fb implements ActionListener {

	/* *************************************************************
	 *  C o n s t a n t s
	 ***************************************************************
	 */
	private static final Icon _DISABLE_FILE_ICON = Constants.DISABLE_ICON_FILE;
	private static final Icon _DISABLE_FOLDER_ICON = Constants.DISABLE_ICON_FOLDER;
	/**
	 * Both tooltips are HTML, so the keyboard mnemonic from CommandKeys can be shown after the
	 * text in teletype font.
	 */
	private static final String _SELECT_ALL_TIP = Concat.toStr("<HTML>Select all imported files in this view  <TT>", CommandKeys.MNEMONIC_SELECT_ALL, "</TT>");
	private static final String _SELECT_NONE_TIP = Concat.toStr("<HTML>Deselect all files  <TT>", CommandKeys.MNEMONIC_SELECT_NONE, "</TT>");
	private static final String _SELECT_HIDDEN_TIP = Concat.toStr("Select imported files that are normally not shown by ", Constants.HOST_WINDOW_MANAGER);

	/**
	 * While this stays false, hasSearchHits depends only on the UI's search state; setting it true
	 * forces the Search Hits item to stay disabled.
	 */
	private static final boolean _IS_FIXED_AND_NOT_TIMING_ISSUE = false;

	/* *************************************************************
	 *  I n s t a n c e   f i e l d s
	 ***************************************************************
	 */
	private final AbstractButton jItem_SelectAll = new ButtonUtil.JItem("Select All", _SELECT_ALL_TIP, Constants.ICON_SELECTION, Constants.DISABLE_ICON_SELECTION);
	private final AbstractButton jItem_SelectNone = new ButtonUtil.JItem("Select None", _SELECT_NONE_TIP, Constants.ICON_CLOSE);
	private final AbstractButton jItem_SelectByMetaInfo = new ButtonUtil.JItem("by Info...", "Select only imported files that have acquired certain file metadata");
	private final AbstractButton jItem_SelectByOther = new ButtonUtil.JItem("by Other...", "Select only imported files that match an attribute or characteristic");
	private final AbstractButton jItem_SelectByRangedDate = new ButtonUtil.JItem("by Dates...", "Select only imported files modified within calendar dates");
	private final AbstractButton jItem_SelectByRangedSize = new ButtonUtil.JItem("by Sizes...", "Select only imported files with content of specified sizes");
	private final AbstractButton jItem_SelectByTerm = new ButtonUtil.JItem("by Words...", "Select only imported files that match your Search terms or path name qualifier");
	private final AbstractButton jItem_SelectInFavoriteDir = new ButtonUtil.JItem("only in Favorite", "Select imported files that reside in your Favorite folders", Constants.ICON_FOLDER_FAVORITE, _DISABLE_FOLDER_ICON);
	private final AbstractButton jItem_SelectInHidden = new ButtonUtil.JItem("only in Hidden", _SELECT_HIDDEN_TIP, Constants.ICON_FOLDER_HIDDEN, _DISABLE_FOLDER_ICON);
	private final AbstractButton jItem_SelectInProtected = new ButtonUtil.JItem("only in Protected", "Select imported files that are not writable or in protected or non-writable folders", Constants.ICON_FOLDER_PROTECT, _DISABLE_FOLDER_ICON);;
	private final AbstractButton jItem_SelectInTrash = new ButtonUtil.JItem("only in Trash", "Select imported files that have been moved to the Trash", Constants.ICON_TRASH_A_FOLDER, Constants.DISABLE_ICON_TRASH);
	private final AbstractButton jItem_SelectOnlyAlphanum = new ButtonUtil.JItem("only Alphanumeric", "Select imported files that end with a number before any dot extension", Constants.ICON_ALPHANUM, Constants.DISABLE_ICON_ALPHANUM);
	private final AbstractButton jItem_SelectOnlyFnf = new ButtonUtil.JItem("only Missing", "Select imported files that can not be found and deselect all others", Constants.ICON_MISSING_FILE, _DISABLE_FILE_ICON);
	private final AbstractButton jItem_SelectOnlyPromoted = new ButtonUtil.JItem("only Promoted", "Select '+.' tagged files and deselect all others", FileIconConstants.PROMOTED_FILE_ICON, Constants.DISABLE_ICON_PROMOTE);
	private final AbstractButton jItem_SelectOnlySearchHit = new ButtonUtil.JItem("only Search Hits", "Select imported files that match search criteria", Constants.ICON_SEARCH, Constants.DISABLE_ICON_SEARCH);
	private final AbstractButton jItem_RemoveSelection = new ButtonUtil.JItem("Drop Selection", "<HTML>Clear selected files from being shown in this window<BR><I>Does NOT delete files off drive media", Constants.ICON_REMOVE);
	private final AbstractButton jCheck_Inverse = new ButtonUtil.JCheck("Inverse", "Reverse Selection");

	/* *************************************************************
	 *  C o n s t r u c t o r s
	 ***************************************************************
	 */
	public JMenu_Fb_DefineRfSelection(FilesBrowser pFilesBrowser, MouseEvent pEvent) {

		super(pFilesBrowser, "Select");

		jItem_SelectNone.setMnemonic(KeyEvent.VK_0);

		jItem_SelectAll.setMnemonic(KeyEvent.VK_A);

		// inverse

		jCheck_Inverse.setFocusable(false);
		// The checkbox is kept out of keyboard focus and gets the same inset as other menu
		// entries.
		jCheck_Inverse.setMargin(UiConstants.MENU_INSET);

		// enable / disable items

		final Inventory inventory = pFilesBrowser.getInventory();
		final Associatable selectedAssociator = pFilesBrowser.getUi().getSelectedAssociator();

		final boolean hasInventory = !inventory.isEmpty();
		final boolean selection = inventory.isSelection();
		final boolean hasAssociator = selectedAssociator != null;

		final boolean hasSearchHits =
				 (true != _IS_FIXED_AND_NOT_TIMING_ISSUE)
			&&	pFilesBrowser.getUi().hasSearchHits();

		// findAny stops at the first favorited path, so this is true as soon as one exists and
		// nothing is counted.
		final boolean anyFavorited = pFilesBrowser.getPathsFavorited().stream().findAny().isPresent();
		// The Hidden, Protected and Missing items are gated on this flag, so they are disabled
		// while a CancelTask_PredicateInventory is in progress.
		final boolean notRunning = !TheWorker.isCurrentlyRunning(CancelTask_PredicateInventory.class);

		// Select All needs a non-empty inventory that is not already fully selected, a selected
		// associator whose purpose is not REORDER, and at least one element in at least one of its
		// series. For example, an associator whose two series are both empty makes flatMap yield
		// nothing, so the item stays disabled.
		final boolean canSelectAll = hasInventory
			&& !inventory.isSelectionAll()
			&& hasAssociator
			&& selectedAssociator.getPurpose() != EAssociation.REORDER
			&& selectedAssociator.stream().flatMap(SeriesControllable::stream).findAny().isPresent()
			;

		// An empty inventory disables the whole Select menu, not just its items.
		setEnabled(hasInventory);
		jItem_SelectAll.setEnabled(canSelectAll);
		jItem_SelectNone.setEnabled(selection);

		jItem_SelectByRangedDate.setEnabled(hasInventory);
		jItem_SelectByMetaInfo.setEnabled(hasInventory);
		jItem_SelectByOther.setEnabled(hasInventory);
		jItem_SelectByRangedSize.setEnabled(hasInventory);
		jItem_SelectByTerm.setEnabled(hasInventory);

		jItem_SelectInFavoriteDir.setEnabled(hasInventory && anyFavorited);
		jItem_SelectInHidden.setEnabled(hasInventory && notRunning);
		jItem_SelectInProtected.setEnabled(hasInventory && notRunning);
		// These three items are enabled by scanning the inventory with the same predicate that
		// actionPerformed later selects with, so each is enabled only when that predicate can
		// match something.
		jItem_SelectInTrash.setEnabled(inventory.anyMatch(RfPredicates.RF_TRASHED_PREDICATE));
		jItem_SelectOnlyAlphanum.setEnabled(inventory.anyMatch(RfPredicates.RF_ALPHANUM_PREDICATE));

		jItem_SelectOnlyFnf.setEnabled(hasInventory && notRunning);
		jItem_SelectOnlyPromoted.setEnabled(inventory.anyMatch(RfPredicates.RF_PROMOTED_PREDICATE));
		jItem_SelectOnlySearchHit.setEnabled(hasSearchHits);

		jItem_RemoveSelection.setEnabled(selection);

		// The alphanumeric colour is applied only when the item is enabled, so a disabled item
		// keeps the default look.
		if (jItem_SelectOnlyAlphanum.isEnabled())
			jItem_SelectOnlyAlphanum.setForeground(Constants.COLOR_ALPHA_NUM);

		// layout

		final Component menuChildren = JMenu_Fb_PathsReceiver.createChildSelector(
			pFilesBrowser, pFilesBrowser.getPathsImported().getPathNames());

		// The location-based choices are grouped in a nested Select submenu: the child selector
		// built from imported path names, Trash, Favorite, Protected, Hidden and previous
		// selections.
		final JMenu_ selectWhereJMenu = new JMenu_("Select", Constants.ICON_VERT_SPACER)
			.add(menuChildren)
			.add(jItem_SelectInTrash)
			.add(jItem_SelectInFavoriteDir)
			.add(jItem_SelectInProtected)
			.add(jItem_SelectInHidden)
			.addJSeparator()
			.add(new JMenu_Fb_PreviousSelections(pFilesBrowser));

		// The by Info item is added only when Alt is down on the mouse event that opened the menu;
		// otherwise null is passed in its place.
		this
			.add(MenuItemFactory.createJMenuItem_InfoSelection(pFilesBrowser))
			.add(jItem_SelectAll)
			.addGap()
			.addJSeparator()
			.add(selectWhereJMenu)
			.add(jItem_SelectOnlyFnf)
			.add(jItem_SelectOnlyAlphanum)
			.add(jItem_SelectOnlyPromoted)
			.add(jItem_SelectOnlySearchHit)
			.addJSeparator()
			.add(jItem_SelectByRangedDate)
			.add(jItem_SelectByRangedSize)
			.add(jItem_SelectByTerm)
			.add(jItem_SelectByOther)
			.add(GuiUtil.isAltDown(pEvent) ? jItem_SelectByMetaInfo : null)
			.addJSeparator()
			.add(jCheck_Inverse);

		// Registration comes after layout, once every item has been created and added.
		this.registerAsListener();
	}

	/**
	 * invokeLater runs the Commander call on the Swing event thread, whichever thread calls this;
	 * the CancelTask_FileNotFound callback below is one such caller.
	 */
	private void selectExclusively (Regfi[] pMatches) {
		SwingUtilities.invokeLater(()-> provideFilesBrowser().getCommander().selectExclusively(pMatches));
	}

	/* *************************************************************
	 *  d e r i v e d     M e t h o d s
	 ***************************************************************
	 */
	@Override
	public void actionPerformed(ActionEvent pEvent) {

		final Object source = pEvent.getSource();

		final boolean inverse = jCheck_Inverse.isSelected();
		// The Inverse state is mapped to an ENegate and passed to every dialog and predicate
		// match; the Search Hits branch uses the raw boolean instead.
		final RfPredicates.ENegate negate = EnumNamingConvention.AbleName.toEnum(RfPredicates.ENegate.class, inverse);

		final FilesBrowser filesBrowser = provideFilesBrowser();
		final Inventory inventory = filesBrowser.getInventory();
		final Commander commander = filesBrowser.getCommander();
		// Only branches that compute matches set this; branches that act directly, open a dialog
		// or start a task leave it null, so no selection is made at the end for them.
		Regfi[] matches = null;

		if (source == jItem_SelectAll) {
			commander.selectAll();
		}
		else if (source == jItem_SelectNone) {
			commander.selectNone();
		}
		else if (source == jItem_SelectByRangedDate) {
			YDialog_Fb_SelectByFileDate.show(filesBrowser, negate);
		}
		else if (source == jItem_SelectByRangedSize) {
			YDialog_Fb_SelectByFileSize.show(filesBrowser, negate);
		}
		else if (source == jItem_SelectByTerm) {
			YDialog_Fb_SelectByTerm.show(filesBrowser, negate);
		}
		else if (source == jItem_SelectByMetaInfo) {
			YDialog_Fb_SelectByMeta.show(filesBrowser, negate);
		}
		else if (source == jItem_SelectByOther) {

			// An Alt-click on by Other opens the metadata dialog instead. This gives a route to
			// that dialog when by Info was not added to the menu.
			if (!GuiUtil.isAltDown(pEvent)) {
				YDialog_Fb_SelectByOther.show(filesBrowser, negate);
			}
			else {
				YDialog_Fb_SelectByMeta.show(filesBrowser, negate);
			}
		}
		else if (source == jItem_SelectInFavoriteDir) {
			// A new favorites predicator is built from the browser on each click, unlike the
			// shared predicate constants used for Trash, Alphanumeric and Promoted.
			matches = inventory.matches(negate, new RfPredicates.InFavoritesPredicator(filesBrowser));
		}
		else if (source == jItem_SelectInHidden) {
			CancelTask_PredicateInventory.selectExclusively("hidden", filesBrowser, negate, RfPredicates.RF_HIDDEN_PREDICATE);
		}
		else if (source == jItem_SelectInProtected) {
			// A constructor reference is passed as the factory here, whereas Hidden passes a
			// single shared predicate.
			CancelTask_PredicateInventory.selectExclusively("protected", filesBrowser, negate, RfPredicates.WriteProtectedPredicator::new);
		}
		else if (source == jItem_SelectInTrash) {
			matches = inventory.matches(negate, RfPredicates.RF_TRASHED_PREDICATE);
		}
		else if (source == jItem_SelectOnlyAlphanum) {
			matches = inventory.matches(negate, RfPredicates.RF_ALPHANUM_PREDICATE);
		}
		else if (source == jItem_SelectOnlyFnf) {

			// The task label reads "missing" when negate.isDisable() holds, and "not missing"
			// otherwise.
			new CancelTask_FileNotFound("Selecting " + (negate.isDisable() ? "missing" : "not missing"),
				filesBrowser, negate, (browser, matched)-> {
					// Each matched file's existence info is force-refreshed before it is selected
					// and before the browser is revalidated.
					Stream.of(matched).map(Regfi::access).forEach(ContentAccess::forceRefreshInfoCheck_IsExist);

					selectExclusively(matched);
					browser.getUi().revalidateBrowser();
				})
				.offer();
		}
		else if (source == jItem_SelectOnlyPromoted) {
			matches = inventory.matches(negate, RfPredicates.RF_PROMOTED_PREDICATE);
		}
		else if (source == jItem_SelectOnlySearchHit) {

			// The search is run again before the hits are copied, so the selection uses the
			// current results. copyMaxiMinimized takes the inverse flag directly.
			filesBrowser.getSearcher().doSearchAgain();
			matches = filesBrowser.getUi().copyMaxiMinimized(inverse);
		}
		else if (source == jItem_RemoveSelection) {
			commander.removeSelection();
		}
		else if (source == jCheck_Inverse) {
			// inverse was read after the click toggled the checkbox, so Select All is disabled
			// while Inverse is checked and re-enabled when it is cleared.
			jItem_SelectAll.setEnabled(!inverse);
		}

		// Matches from every direct-predicate branch go through the deferred selectExclusively,
		// which replaces the current selection.
		if (matches != null)
			selectExclusively(matches);
	}

}
