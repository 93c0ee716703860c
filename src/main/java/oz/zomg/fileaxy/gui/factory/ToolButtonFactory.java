/*
 * Builds the toolbar buttons for the file browser's associator panels: large text-and-icon buttons
 * that run a callback when clicked, and small icon toggles that pop up a menu built on demand.
 * Each public factory method supplies icons, title, tooltip HTML and an enabling rule, then goes
 * through _conformIAB for the common setup. When an associator is given, _conformIAB registers the
 * button with the browser's NotificationHolder so its enabled state follows whether the inventory
 * is non-empty or has a selection. Popper buttons hand the menu-building BiFunction to a
 * JToggle_Popper, which calls it with the mouse event.
 */
package oz.zomg.fileaxy.gui.factory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.icon.IconConstants;
import oz.zomg.fileaxy._common.gui.icon.MultIcon;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.impl.JToggle_Popper;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.inum.EnumNamingConvention;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.browser.CommandKeys;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.NotificationHolder;
import oz.zomg.fileaxy.browser.Searcher;
import oz.zomg.fileaxy.browser.associator.Associatable;
import oz.zomg.fileaxy.browser.associator.Associator_AlphanumSeq;
import oz.zomg.fileaxy.browser.associator.Associator_Duplicate;
import oz.zomg.fileaxy.browser.associator.Associator_Kind;
import oz.zomg.fileaxy.browser.associator.Associator_Path;
import oz.zomg.fileaxy.browser.associator.Associator_Reorder;
import oz.zomg.fileaxy.browser.associator.Associator_Search;
import oz.zomg.fileaxy.browser.associator.Associator_Similar;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_AllKinds;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_MoveCopyUndo;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_SearchExtensions;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_SearchFolders;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_TagWords;
import oz.zomg.fileaxy.gui.menu.associator.JMenu_ChoosePath;
import oz.zomg.fileaxy.gui.menu.associator.JMenu_Excluder;
import oz.zomg.fileaxy.gui.menu.associator.JMenu_InventoryDuplicates;
import oz.zomg.fileaxy.gui.menu.associator.JMenu_InventorySimilars;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_ExtensionTally;

/**
 * Holds only static factory methods; the private constructor keeps it from being instantiated.
 */
public class ToolButtonFactory implements Design.Factory {

	/**
	 * Picks which inventory state drives a button's enabled flag. ALWAYS registers nothing, and no
	 * value has any effect when the associator is null.
	 */
	enum EEnablingWhen {
		ALWAYS, HAS_INVENTORY, HAS_SELECTION;
	}


	private ToolButtonFactory() {}


/**
 * The clicker receives the same associator passed here plus the ActionEvent. The button is
 * disabled while the clicker runs synchronously and is set enabled again once it returns.
 */
private static <A extends Associatable> AbstractButton _createIAB_Large(
		A ass,
		Icon activeIcon,
		Icon disableIcon,
		String title,
		String toolTipHtml,
		EEnablingWhen enabling,
		final BiConsumer<A,ActionEvent> clicker) {
	
	AbstractButton ab = _conformIAB(ass, new JButton(), activeIcon, disableIcon, title, toolTipHtml, enabling);
	if (clicker != null) {
		ab.addActionListener(event -> {
			ab.setEnabled(false);
			clicker.accept(ass, event);
			ab.setEnabled(true);
			}
		);
	}
	return ab;
}


static <A extends Associatable> AbstractButton createIconPopper(
		A ass,
		Icon activeIcon,
		Icon disableIcon,
		String toolTipHtml,
		String actionCommand,
		EEnablingWhen enabling,
		final BiFunction<A,MouseEvent,JMenu_> function) {
	
	// With an associator, JPopper_Associator binds it into the menu function. Without one, the
	// function is called with null as its first argument, so such callers must ignore it, as the
	// move/copy button does with its unused parameter.
	AbstractButton ab = (ass != null) ? new JPopper_Associator<>(ass, function) : new JToggle_Popper(event -> function.apply(null, event));
	ab.setActionCommand(actionCommand);
	
	// A null title leaves the small button showing only its icon.
	return _conformIAB_Small(ass, ab, activeIcon, disableIcon, null, toolTipHtml, enabling);
}


/**
 * Fixing both preferred and maximum size to SMALL_BUTTON_DIMENSION keeps layouts from stretching
 * the button beyond that size before the common setup runs.
 */
private static AbstractButton _conformIAB_Small(
		Associatable ass,
		AbstractButton ab,
		Icon activeIcon,
		Icon disableIcon,
		String title,
		String toolTipHtml,
		EEnablingWhen enabling) {
	
	ab.setPreferredSize(Constants.SMALL_BUTTON_DIMENSION);
	ab.setMaximumSize(Constants.SMALL_BUTTON_DIMENSION);
	
	return _conformIAB(ass, ab, activeIcon, disableIcon, title, toolTipHtml, enabling);
}


private static AbstractButton _conformIAB(
		Associatable ass,
		AbstractButton ab,
		Icon activeIcon,
		Icon disableIcon,
		String title,
		String toolTipHtml,
		EEnablingWhen enabling) {
	
	ab.setText(title);
	ab.setIcon(activeIcon);
	ab.setToolTipText(toolTipHtml);
	// A non-focusable button does not take keyboard focus when clicked, so focus stays where it
	// was.
	ab.setFocusable(false);
	
	// Without a disabled icon the look and feel derives one from the active icon.
	if (disableIcon != null) {
		ab.setDisabledIcon(disableIcon);
	}
	
	// Enabling is tied to inventory notifications only through an associator's browser; otherwise
	// the button stays enabled as constructed.
	if (ass != null) {
		NotificationHolder noter = ass.getFilesBrowser().getNotifications();
		switch (enabling) {
		case HAS_INVENTORY:
			noter.enableWhenInventoryNonEmpty(ab);
			break;
			
		case HAS_SELECTION:
			noter.enableWhenInventorySelection(ab);
			break;
			
		default:
			break;
		}
	}
	
	return ab;
}


/**
 * Builds a write-protection predicate from the parent folder names of at most the first 32
 * selected files, which bounds the work on large selections. It passes Cancel.NO_CANCELER as the
 * cancel source.
 */
private static Predicate<Regfi> _balkicate(FilesBrowser browser) {
	final Stream<Regfi> regfis = browser.getInventory().streamSelected().limit(32L);
	return new RfPredicates.WriteProtectedPredicator(
			browser,
			Cancel.NO_CANCELER,
			RfUtil.gatherParentPathNames(regfis));
}


/**
 * Not bound to an associator, so enabling is ALWAYS and the menu function ignores its null first
 * argument.
 */
public static AbstractButton createSelection_MoveCopyUndoButton(final FilesBrowser browser) {
	AbstractButton ab = createIconPopper(
			null,
			Constants.ICON_MOVE,
			Constants.DISABLE_ICON_MOVE,
			Concat.toStr(
				"<HTML>", "Undo a previous move/copy or move selected files to folder",
				"<HR>", Constants.OPT_CLICK, " to Copy files, leaving originals in place"),
			"move-copy",
			EEnablingWhen.ALWAYS,
			(non,mouse) -> {
				// The Alt state of the click that opens the menu decides the operation: Alt held
				// gives COPY, otherwise MOVE.
				final FileUtil.EPathOperation pathOperation = GuiUtil.isAltDown(mouse) ? FileUtil.EPathOperation.COPY : FileUtil.EPathOperation.MOVE;
				return new JMenu_Fb_MoveCopyUndo(browser, mouse, pathOperation);
			});
	
	// Previews the operation through the icon. The Alt state is read only when the pointer enters,
	// so pressing Alt after entering does not change the icon until the pointer leaves and
	// re-enters.
	ab.addMouseListener(new MouseAdapter() {
		@Override public void mouseEntered(MouseEvent mouse) {
			boolean isMove = !GuiUtil.isAltDown(mouse);
			ab.setIcon(isMove ? Constants.ICON_MOVE : Constants.ICON_COPY);
			ab.setDisabledIcon(isMove ? Constants.DISABLE_ICON_MOVE : Constants.DISABLE_ICON_COPY);
			}
		
		// Leaving always restores the move icons, matching the icons set at creation.
		@Override public void mouseExited(MouseEvent mouse) {
			ab.setIcon(Constants.ICON_MOVE);
			ab.setDisabledIcon(Constants.DISABLE_ICON_MOVE);
			}
		});
	return ab;
}


public static AbstractButton createAlphanumSeq_SelectDislocationButton(Associator_AlphanumSeq ass) {
	return _createIAB_Large(
			ass,
			Constants.ICON_FOLDER,
			Constants.DISABLE_ICON_FOLDER,
			"Dislocated? \u2325",
			Concat.toStr(
				"<HTML>", "Select only alphanumeric series files that are -not- in the same folder",
				"<HR>", Constants.OPT_CLICK, " to select only alphanumeric series file names of mixed-case"),
			EEnablingWhen.HAS_INVENTORY,
			(assoc,event) -> {
				FilesBrowser browser = assoc.getFilesBrowser();
				// The selection is cleared first, so afterwards only the series chosen below are
				// selected.
				browser.getCommander().selectNone();
				if (!GuiUtil.isAltDown(event)) {
					// Passes the ENegate constant that the AbleName convention maps from false.
					// Holding Alt picks the mixed-case selection instead.
					assoc.selectDislocatedAlphaNumericSeries(EnumNamingConvention.AbleName.toEnum(RfPredicates.ENegate.class, false));
				} else {
					assoc.selectMixedCaseAlphaNumericSeries();
				}
			});
}


/**
 * Opens the extension tally dialog for the associator's browser; the ActionEvent is unused.
 */
public static AbstractButton createKind_ShowTally(Associator_Kind ass) {
	return _createIAB_Large(
			ass,
			Constants.ICON_KIND,
			Constants.DISABLE_ICON_KIND,
			"Tally All...",
			"<HTML>Show imported and available file extension<BR>counts, sizes, and recent modification dates",
			EEnablingWhen.HAS_INVENTORY,
			(assoc,unused) -> YDialog_Fb_ExtensionTally.createAndShowInventory(assoc.getFilesBrowser()));
}


/**
 * The method reference must match BiFunction<Associator_Path,MouseEvent,JMenu_>, taking the
 * associator and the mouse event.
 */
public static AbstractButton createPath_RefreshPopperButton(Associator_Path ass) {
	return createIconPopper(
			ass,
			Constants.ICON_REFRESH_MANUAL,
			Constants.DISABLE_ICON_REFRESH,
			"Refresh Paths of missing files",
			"refresh",
			EEnablingWhen.HAS_INVENTORY,
			JMenu_ChoosePath::createImportedPath_Refresh);
}


/**
 * The constructor reference receives the associator and the mouse event as its two arguments.
 */
public static AbstractButton createDuplicates_AllPopper(Associator_Duplicate ass) {
	return createIconPopper(
			ass,
			Constants.ICON_DUPLICATES,
			Constants.DISABLE_ICON_DUPLICATE,
			"Commands on all these groups of duplicates",
			"duplicates",
			EEnablingWhen.HAS_INVENTORY,
			JMenu_InventoryDuplicates::new);
}


public static AbstractButton createSimilar_AllPopper(Associator_Similar ass) {
	return createIconPopper(
			ass,
			Constants.ICON_SIMILAR,
			Constants.DISABLE_ICON_SIMILAR,
			"Commands and settings for gathering similar images",
			"similar",
			EEnablingWhen.HAS_INVENTORY,
			(assoc,event) -> new JMenu_InventorySimilars(assoc));
}


/**
 * Wired by hand rather than through _createIAB_Large. The button disables itself, forces an
 * immediate repaint so the disabled look appears before the synchronous similarity check runs, and
 * is not re-enabled in this method.
 */
public static AbstractButton createSimilar_AnalyzeNow(Associator_Similar ass) {
	AbstractButton ab = _conformIAB(
			ass,
			new JButton(),
			Constants.ICON_WARN,
			Constants.DISABLE_ICON_WARN,
			"Check Now!",
			"<HTML>Search this window for similar<BR>images by slider score<BR>and image transformation",
			EEnablingWhen.HAS_INVENTORY);
	// Mouse presses within 500 ms of the last fired action produce no further ActionEvents.
	ab.setMultiClickThreshhold(500);
	ab.addActionListener(event -> {
		ab.setEnabled(false);
		GuiUtil.paintImmediately(ab);
		ass.getFilesBrowser().getCommander().checkForSimilarPixels();
		});
	return ab;
}


/**
 * Requires a selection, not just a non-empty inventory, to be enabled.
 */
public static AbstractButton createReorderMore_SelectExcluderPopper(Associator_Reorder ass) {
	return createIconPopper(
			ass,
			Constants.ICON_EXCLUDER,
			Constants.DISABLE_ICON_ALPHANUM,
			"Choose which exclusion group deselections go",
			"exclude",
			EEnablingWhen.HAS_SELECTION,
			(assoc,event) -> new JMenu_Excluder(assoc));
}


public static AbstractButton createReorderMore_ReselectButton(Associator_Reorder ass) {
	// The tooltip shows the snap-back mnemonic key in typewriter font.
	return _createIAB_Large(
			ass,
			Constants.ICON_RETURN,
			Constants.DISABLE_ICON_RETURN,
			"Reselect...",
			Concat.toStr(
				"<HTML>", "Choose different files that need reordering ", " <TT>" + CommandKeys.MNEMONIC_SNAP_BACK + "</TT>"),
			EEnablingWhen.HAS_INVENTORY,
			(assoc,unused) -> assoc.reselect());
}


public static AbstractButton createReorderMore_ViewIncludesButton(Associator_Reorder ass) {
	return _createIAB_Large(
			ass,
			Constants.ICON_VIEW,
			Constants.DISABLE_ICON_VIEW,
			"View...",
			Concat.toStr(
				"<HTML>", "Slideshow presentation in current order ", " <TT>" + CommandKeys.MNEMONIC_SELECTION_PRESENT + "</TT>"),
			EEnablingWhen.HAS_SELECTION,
			(assoc,unused) -> {
				// Only viewable files from the include collection are presented, in their current
				// order. If none qualify, an empty array is passed.
				Regfi[] includes = assoc.getIncludeSC().stream().filter(RfPredicates.RF_VIEWABLE_PREDICATE).toArray(Regfi.ARRAY_FACTORY);
				assoc.getFilesBrowser().getCommander().viewContent(includes);
			});
}


public static AbstractButton createSearch_ExtensionPopperButton(Associator_Search ass) {
	// A single listener, created once, is shared by every menu the popper builds. It reads the
	// extension from the clicked item's action command. For example, a command of jpg searches
	// file names for "*.jpg".
	ActionListener clicker = event -> {
		JMenuItem mi = (JMenuItem)event.getSource();
		String path = Concat.toStr("*.", mi.getActionCommand());
		ass.getFilesBrowser().getCommander().search(path, Searcher.ESearchWhere.Name);
	};
	return createIconPopper(
			ass,
			new MultIcon(MultIcon.EAxis.LINE, Constants.ICON_KIND, Constants.ICON_SEARCH),
			Constants.DISABLE_ICON_SEARCH,
			"Search by file name dot extension",
			"search-kind",
			EEnablingWhen.HAS_INVENTORY,
			(assoc,unused) -> new JMenu_Fb_AllKinds(assoc.getFilesBrowser(), clicker));
}


public static AbstractButton createSearch_FilePurposePopperButton(Associator_Search ass) {
	return createIconPopper(
			ass,
			new MultIcon(MultIcon.EAxis.LINE, Constants.ICON_FILE, Constants.ICON_SEARCH),
			Constants.DISABLE_ICON_SEARCH,
			"Search by group of file name dot extensions",
			"search-extensions",
			EEnablingWhen.HAS_INVENTORY,
			(assoc,unused) -> new JMenu_Fb_SearchExtensions(assoc.getFilesBrowser()));
}


public static AbstractButton createSearch_FolderPopperButton(Associator_Search ass) {
	// Wraps the folder name in double quotes before searching, so Photos becomes "Photos" in
	// Folder scope.
	Consumer<String> clicker = folder -> {
		folder = Concat.toStr("\"", folder, "\"");
		ass.getFilesBrowser().getCommander().search(folder, Searcher.ESearchWhere.Folder);
	};
	return createIconPopper(
			ass,
			new MultIcon(MultIcon.EAxis.LINE, IconConstants.FILE_DIRECTORY_ICON, Constants.ICON_SEARCH),
			Constants.DISABLE_ICON_SEARCH,
			"Search by immediate parent folder name",
			"search-folder",
			EEnablingWhen.HAS_INVENTORY,
			(assoc,unused) -> new JMenu_Fb_SearchFolders(assoc.getFilesBrowser(), clicker));
}


public static AbstractButton createSearch_TagWordPopperButton(Associator_Search ass) {
	// Only the tag word, the entry's key, is searched in Path scope; its numeric value is ignored.
	Consumer<Map.Entry<String,Number>> clicker = entry -> {
		String key = entry.getKey();
		ass.getFilesBrowser().getCommander().search(key, Searcher.ESearchWhere.Path);
	};
	return createIconPopper(
			ass,
			new MultIcon(MultIcon.EAxis.LINE, Constants.ICON_POPUP, Constants.ICON_SEARCH),
			Constants.DISABLE_ICON_SEARCH,
			"Search by tag word",
			"search-tag",
			EEnablingWhen.HAS_INVENTORY,
			(assoc,unused) -> new JMenu_Fb_TagWords(assoc.getFilesBrowser(), clicker));
}


/**
 * Exists so that the associator, not null, reaches the menu function.
 */
private static class JPopper_Associator<A extends Associatable> extends JToggle_Popper {
	
	private JPopper_Associator(A ass, final BiFunction<A,MouseEvent,JMenu_> function) {
		super(event -> function.apply(ass, event));
		// The assert must follow the super call. It is checked only when assertions are enabled at
		// runtime.
		assert(ass != null);
	}
}


}
