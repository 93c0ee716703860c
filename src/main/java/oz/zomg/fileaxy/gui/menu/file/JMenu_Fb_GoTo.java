/*
 * Builds a "Related..." submenu for one file that jumps to that file in each view tab of a files
 * browser. The constructor disables items that cannot apply, then queues a background task that
 * appends to each item label how many inventory files share the same aspect. pDepth controls
 * recursion: with depth above zero, each other browser holding the file gets its own nested menu
 * at pDepth-1, and at depth 1 an import-and-scroll link is appended. actionPerformed maps the
 * clicked item to an EAssociation and hands it to scrollToFc, which switches the tab, brings the
 * window to the front and scrolls to the file.
 */
package oz.zomg.fileaxy.gui.menu.file;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JMenu;

import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.Browsers;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Searcher;
import oz.zomg.fileaxy.browser.associator.Associator_Calendar;
import oz.zomg.fileaxy.browser.associator.Associator_Duplicate;
import oz.zomg.fileaxy.browser.associator.Associator_Similar;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.gui.component.JTabs_Thumbler;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb;
import oz.zomg.fileaxy.task.TheWorker;

class JMenu_Fb_GoTo extends JMenu_Fb implements ActionListener {

	/* *************************************************************
	 *  C o n s t a n t s
	 ***************************************************************
	 */
	private static final boolean _IS_ALWAYS_MATCH_AGAINST_DATES = true;

	private static final boolean _IS_SHOW_INITIAL_FB_GO_TO = false;

	/* *************************************************************
	 *  I n s t a n c e   f i e l d s
	 ***************************************************************
	 */

	private final AbstractButton jItem_GoPath = new ButtonUtil.JItem("in Path", "Go to file in Path view", Constants.ICON_GO_TO);
	private final AbstractButton jItem_GoFolder = new ButtonUtil.JItem("in Folder", "Go to file in Folder view", Constants.ICON_GO_TO);
	private final AbstractButton jItem_GoKind = new ButtonUtil.JItem("in Kind", "Go to file in Kind view", Constants.ICON_GO_TO);
	private final AbstractButton jItem_GoCalendar = new ButtonUtil.JItem("in Calendar", "Go to file in Calendar view", Constants.ICON_GO_TO);
	private final AbstractButton jItem_GoAlphanum = new ButtonUtil.JItem("in Alphanumeric", "Go to file in Alphanumeric view", Constants.ICON_GO_TO);
	private final AbstractButton jItem_GoDuplicate = new ButtonUtil.JItem("in Duplicate", "Go to file in Duplicate view", Constants.ICON_GO_TO);
	private final AbstractButton jItem_GoSimilar = new ButtonUtil.JItem("in Similar", "Go to file in Similar view", Constants.ICON_GO_TO);
	private final AbstractButton jItem_GoSearch = new ButtonUtil.JItem("in Search", "Go to file in Search view", Constants.ICON_GO_TO);
	private final AbstractButton jItem__InfoThisBrowser = null;

	private final Regfi fRegFile;

	/* *************************************************************
	 *  C o n s t r u c t o r s
	 ***************************************************************
	 */
	JMenu_Fb_GoTo(FilesBrowser  pFilesBrowser, Regfi pRegFile, int pDepth) {

		// The icon depends on depth: the go-to icon at depth 1, and the application icon
		// otherwise, including for nested cousin menus.
		super(pFilesBrowser, "Related...", (pDepth==1) ? Constants.ICON_GO_TO : Constants.ICON_APPLICATION);

		this.fRegFile = pRegFile;

		/*
		 * You can't view what you are already viewing
		 */
		Associator_Similar associatorSlow;
		JTabs_Thumbler.EView eView;

		eView = pFilesBrowser.getUi().getSelectedTab();

		// The item for the tab already being viewed is disabled only when pDepth > 0. For example,
		// a top menu at depth 1 disables its current tab, but a cousin menu at depth 0 keeps it
		// enabled because it targets a different browser.
		AbstractButton activeTabItem = getViewTabButton(eView);

		if ( ( activeTabItem != null)
			&&	(pDepth > 0))
		{
			activeTabItem.setEnabled(false);
		}

		jItem_GoAlphanum.setEnabled(pRegFile.isAlphanumSequenced());

		// The casts require the DUPLICATES and SIMILAR associators to be these concrete types.
		// Both checks are "probably present" tests, so an enabled item does not guarantee a match.
		final Associator_Duplicate associatorDuplicate = (Associator_Duplicate) pFilesBrowser.getAssociatorCast(EAssociation.DUPLICATES);
		if (!associatorDuplicate.isProbablyPresent(pRegFile))
		{
			jItem_GoDuplicate.setEnabled(false);
		}

		associatorSlow = (Associator_Similar) pFilesBrowser.getAssociatorCast(EAssociation.SIMILAR);
		// The Similar item also requires the file to be viewable, in addition to the associator's
		// presence test.
		if ( !pRegFile.isViewable()
			|| !associatorSlow.isProbablyPresent(pRegFile))
		{
			jItem_GoSimilar.setEnabled(false);
		}

		/*
		 * Verify there's something to match against
		 */
		if (!pFilesBrowser.getInventory().contains(pRegFile)) {

			// If the file is not in this browser's inventory, every go-to item is disabled and no
			// counting task is queued.
			jItem_GoPath.setEnabled(false);
			jItem_GoFolder.setEnabled(false);
			jItem_GoKind.setEnabled(false);
			jItem_GoCalendar.setEnabled(false);
			jItem_GoAlphanum.setEnabled(false);
			jItem_GoDuplicate.setEnabled(false);
			jItem_GoSimilar.setEnabled(false);
			jItem_GoSearch.setEnabled(false);
		}
		else {
			final String name = "Count matches";

			// The task receives this menu as longrunner and reaches the browser and items through
			// it. It counts against a copy of the inventory from copyRfs. Duplicate and Similar
			// get no count, and Alphanumeric is counted only for sequenced files.
			TheWorker.offerTask(name, this, (longrunner)-> {

				final FilesBrowser browser = longrunner.provideFilesBrowser();
				final Regfi[] regfis = browser.getInventory().copyRfs();

				final Associator_Calendar associator = (Associator_Calendar) browser.getAssociatorCast(EAssociation.CALENDAR);

				longrunner.appendMatchCount(longrunner.jItem_GoPath, regfis, Regfi::getParentPathName);
				longrunner.appendMatchCount(longrunner.jItem_GoFolder, regfis, Regfi::getFolderName);
				longrunner.appendMatchCount(longrunner.jItem_GoKind, regfis, Regfi::getExtension);
				longrunner.appendMatchCount(longrunner.jItem_GoSearch, regfis, Regfi::getFileName);
				// The calendar count compares the date keys the Calendar associator provides,
				// rather than a Regfi field.
				longrunner.appendMatchCount(longrunner.jItem_GoCalendar, regfis, associator::provideKey);

				if (longrunner.fRegFile.isAlphanumSequenced()) {
					longrunner.appendMatchCount(longrunner.jItem_GoAlphanum, regfis, Regfi::getAlphaPrefix);
				}
			});
		}

		/*
		 * Layout
		 */
		add((Component) null)
			.add(jItem_GoPath)
			.add(jItem_GoFolder)
			.add(jItem_GoKind)
			.add(jItem_GoCalendar)
			.add(jItem_GoAlphanum)
			.add(jItem_GoDuplicate)
			.add(jItem_GoSimilar)
			.add(jItem_GoSearch);

		// for each other FB with file

		final FilesBrowser[] cousins = Browsers.getFilesBrowsers();

		// Cousins are listed only when more than one browser exists and depth remains. Each nested
		// menu gets pDepth-1, so from depth 1 the cousins are built at depth 0 and add no cousins
		// of their own.
		if ((cousins.length > 1) && (pDepth > 0)) {

			addSlop();

			for (FilesBrowser cousin : cousins) {

				if (cousin != pFilesBrowser)
				if (cousin.getInventory().contains(pRegFile)) {

					JMenu cousinMenuItem = new JMenu_Fb_GoTo(cousin, pRegFile, pDepth - 1);

					// Each cousin submenu is labelled with its browser's toString text in italic,
					// replacing the "Related..." title.
					cousinMenuItem.setText(cousin.toString());

					cousinMenuItem.setFont(Constants.FONT_SANS_12_ITALIC);

					this.add(cousinMenuItem);
				}
			}
		}

		/*
		 * Goto possibly unimported
		 */
		if (pDepth == 1) {

			// Only the depth-1 menu offers the link that imports the file's absolute path and
			// scrolls to it, so cousin menus at depth 0 do not repeat it.
			this.addJSeparator()
				.add(new JMenu_Fb_Other._JMenuItem_ImportScrollToLink(pFilesBrowser, pRegFile.getAbsolutePathName()));
		}

		this.registerAsListener();

	} // C ' str

	/**
	 * The aspect of fRegFile is compared with that aspect of every inventory file. The count
	 * includes the file itself, so 1 is shown as "(self)", while 3 is shown as "   (3)" and 0 as "
	 * (0)". The suffix is appended to the item's current text.
	 */
	private void appendMatchCount (AbstractButton pItem, Regfi[] pInventory, Function<Regfi, String> pAspect) {

		final String mine = pAspect.apply(fRegFile);
		final long matches = Stream.of(pInventory).map(pAspect).filter(mine::equals).count();
		final String appendage = Concat.toStr("   ", ((matches != 1) ? Concat.toStr("(", StrUtil.formatWhole(matches), ')') : "(self)"));

		pItem.setText(Concat.toStr(pItem.getText(), appendage));
	}

	/**
	 * Tabs with no matching item return null, in which case the constructor disables nothing.
	 */
	private AbstractButton getViewTabButton (JTabs_Thumbler.EView pView) {

		switch (pView) {

			case PATH_TAB: return jItem_GoPath;
			case FOLDER_TAB: return jItem_GoFolder;
			case KIND_TAB: return jItem_GoKind;
			case CALENDAR_TAB: return jItem_GoCalendar;
			case ALPHANUM_TAB: return jItem_GoAlphanum;
			case DUPLICATES_TAB: return jItem_GoDuplicate;
			case SIMILAR_TAB: return jItem_GoSimilar;
			case SEARCH_TAB: return jItem_GoSearch;

			default:
				return null;
		}
	}

	private void scrollToFc (EAssociation pForTab) {

		FilesBrowser browser;
		// A null tab falls back to PATH.
		final EAssociation forTab = pForTab == null ? EAssociation.PATH : pForTab;

		browser = this.provideFilesBrowser();

		// The tab is switched and the window brought to the front before the scroll to the file is
		// requested.
		browser.getCommander().viewTab(forTab);
		browser.getUi().toFront();

		browser.getScrollery().scrollToFuture(fRegFile);

	} // scrollToFc

	/* *************************************************************
	 *  d e r i v e d     M e t h o d s
	 ***************************************************************
	 */
	@Override
	public void actionPerformed(ActionEvent pEvent) {

		String searchTerm;
		final Object source = pEvent.getSource();

		if (source == jItem_GoPath) {
			scrollToFc(EAssociation.PATH);
		}
		else if (source == jItem_GoFolder) {
			scrollToFc(EAssociation.FOLDER);
		}
		else if (source == jItem_GoKind) {
			scrollToFc(EAssociation.KIND);
		}
		else if (source == jItem_GoCalendar) {
			scrollToFc(EAssociation.CALENDAR);
		}
		else if (source == jItem_GoAlphanum) {
			scrollToFc(EAssociation.ALPHANUM);
		}
		else if (source == jItem_GoDuplicate) {
			scrollToFc(EAssociation.DUPLICATES);
		}
		else if (source == jItem_GoSimilar) {
			scrollToFc(EAssociation.SIMILAR);
		}
		else if (source == jItem_GoSearch) {
			// The file name is wrapped in double quotes and searched by name. Only then is the
			// Search tab shown and scrolled to the file.
			searchTerm = Concat.toStr("\"",fRegFile.getFileName(),'"');
			provideFilesBrowser().getCommander().search(searchTerm, Searcher.ESearchWhere.Name);
			scrollToFc(EAssociation.SEARCH);
		}
	}

}
