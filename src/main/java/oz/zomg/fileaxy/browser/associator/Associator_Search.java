/*
 * Groups the browser's files into series keyed by the first character of each file name, run
 * through StrUtil.stripDiacritical, and shows only files that the browser's Searcher accepts. A
 * new search predicate reaches notify; if this view is awake and the search is stale, doSearch
 * walks the whole inventory and sorts files into three keyed buckets. It then deselects,
 * disassociates and creates file controls, in that order, and refreshes every series it touched.
 * wake trims the current selection down to search hits, and wakingAssociate hands the superclass
 * only files that pass the search. A null predicate clears the selection and resets the view.
 */
package oz.zomg.fileaxy.browser.associator;

import java.awt.Container;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.impl.JButton_DismissableHelp;
import oz.zomg.fileaxy._common.gui.util.OrderedGuiUtil;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyable;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyedSpines;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.Commander;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.NotificationHolder;
import oz.zomg.fileaxy.browser.Searcher;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.browser.series.SeriesController_Search;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.core.file.ui.Component_FileControlLite;
import oz.zomg.fileaxy.core.file.ui.FileControlConfig;
import oz.zomg.fileaxy.core.file.ui.FileControllable;
import oz.zomg.fileaxy.gui.factory.ToolButtonFactory;

/**
 * Manages per-instance search results.
 */
@SuppressWarnings({"DuplicatedCode", "unused"})
public class Associator_Search extends AAssociator_Series_Ui<String>
{
	// Static, so every instance shares it: each distinct first character goes through
	// stripDiacritical only once, and the cached key string is interned.
	private static final Map<Character, String> _CHAR_TO_UC_LETTER_MAP = new HashMap<>(64);

	// The superclass's series map, keyed by provideKey's string; doSearch also adds newly created
	// series to it directly.
	private final Map<String, SeriesControllable> fCharName_to_SeriesControlMap;



	Associator_Search(FilesBrowser fb)
	{
		// Within a series, files compare by case-insensitive name and then by parent; series
		// components compare by their caseless string.
		super(fb,
			"Only files matching your search terms appear here",
			RfComparators.ESortBy.CI_NAME, EnumSet.of(RfComparators.ESortBy.CHECKSUM),
			String.class, RfComparators.FILE_CI_NAME_PARENT_COMPARATOR, OrderedGuiUtil.COMPONENT_TO_STRING_CASELESS_COMPARATOR);

		fCharName_to_SeriesControlMap = getScMap();
	}

	/**
	 * Note: Caller must manage creation and disposal of graphical contents, accessible through the returned object.
	 */
	private FileControllable createAndAssociate(final Regfi regfi, final short showBits, final int pixelHxW)
	{
		final FileControllable fileControllable = new Component_FileControlLite(regfi, showBits, pixelHxW);
		final SeriesControllable seriesControllable = getSeriesControllable(regfi);

		// With no series for the file's key, the control is still built and returned but is placed
		// in no container.
		if (seriesControllable != null)
		{
			seriesControllable.associate(regfi, fileControllable);
			seriesControllable.getContainer().add(fileControllable.getComponent());
		}

		return fileControllable;
	}



	///////////////////////////////////
	// Abstract implementations
	///////////////////////////////////

	@Override
	public EAssociation getPurpose()
	{
		return EAssociation.SEARCH;
	}

	@Override
	public void addToolComponents(final Container c, final boolean showHelp)
	{
		c.add(GuiFactory.createSlop());
		c.add(ToolButtonFactory.createSearch_TagWordPopperButton(this));
		c.add(ToolButtonFactory.createSearch_FolderPopperButton(this));
		c.add(ToolButtonFactory.createSearch_ExtensionPopperButton(this));
		c.add(ToolButtonFactory.createSearch_FilePurposePopperButton(this));
		c.add(new JButton_DismissableHelp(JButton_DismissableHelp.EBorder.WEST,
			"<HTML>Search for files by<BR>tag word, folder,<BR>extension, or kind", showHelp));
	}

	@Override
	public synchronized void wake()
	{
		super.wake();
		final FilesBrowser f = getFilesBrowser();
		final Commander commander = f.getCommander();

		// Selection is read after super.wake(); every selected file that the searcher rejects is
		// deselected one call at a time.
		final Regfi[] current = f.getInventory().copySelectedRfs();
		final Searcher searcher = f.getSearcher();
		final Regfi[] reduced = searcher.reduce(current);

		// If no selected file passes, a single selectNone replaces the per-file deselection.
		if (reduced.length != 0)
		{
			// A hash set makes each membership test constant time; e.g. selection {a,b,c} reduced
			// to {b} deselects a and c.
			final Set<Regfi> found = SetFactory.createHashing(reduced);

			for (final Regfi r : current)
			{
				if (!found.contains(r)) commander.select(false, r);
			}
		}
		else commander.selectNone();
	}

	@Override
	void wakingAssociate(final Regfi[] iterate)
	{
		// Only search hits reach the superclass, so waking never shows a file the current search
		// rejects.
		super.wakingAssociate(getFilesBrowser().getSearcher().reduce(iterate));
	}

	@Override
	SeriesControllable apply(final FilesBrowser fb, final String alphaCharacter)
	{
		return new SeriesController_Search(fb, alphaCharacter, getSeriesOrdering().getComponentComparator());
	}

	@Override
	public String provideKey(final Regfi rf)
	{
		// The key depends only on the first character, so an empty file name throws
		// StringIndexOutOfBoundsException here.
		final Character display = rf.getFileName().charAt(0);
		return _CHAR_TO_UC_LETTER_MAP.computeIfAbsent(
			display, ch -> String.valueOf(StrUtil.stripDiacritical(ch, true)).intern());
	}



	///////////////////////////////////
	// Unique implementations
	///////////////////////////////////

	private void doSearch(final Searcher.SearchPredicator pred)
	{
		final FilesBrowser browser = getFilesBrowser();
		if (pred != null)
		{
			// The hit count is reset so that it counts only this pass; every inventory file is
			// tested, and hits are counted even if no series exists for them yet.
			pred.resetHitCount();
			final ValuesKeyable<String, Regfi> searchHitFs = new ValuesKeyedSpines<>();
			final ValuesKeyable<String, Regfi> nonSearchHitFs = new ValuesKeyedSpines<>();
			final ValuesKeyable<String, Regfi> nonSearchHitFsSel = new ValuesKeyedSpines<>();
			final Set<SeriesControllable> associatedControllers = SetFactory.createHashing();

			for (final Regfi rf : browser.getInventory().iterateRfs())
			{
				final boolean doesSearchScreen = pred.test(rf);
				if (doesSearchScreen) pred.incrementSearchHitCount(rf);

				final String key = provideKey(rf);
				final SeriesControllable sc = fCharName_to_SeriesControlMap.get(key);

				// Existing series: a hit without a control is queued for creation, a shown non-hit
				// is queued for removal (and for deselection if selected), and a shown hit is left
				// alone. No series: only hits matter.
				if (sc != null)
				{
					final FileControllable fc = sc.getAssociation(rf);

					if (fc == null)
					{
						if (doesSearchScreen) searchHitFs.addMulti(key, rf);
						continue;
					}
					if (!doesSearchScreen)
					{
						nonSearchHitFs.addMulti(key, rf);
						if (fc.isSelected()) nonSearchHitFsSel.addMulti(key, rf);
					}
				}
				else if (doesSearchScreen)
				{
					// Creating the series inside the loop means later files with the same key find
					// it in the map and take the no-control path.
					final SeriesControllable sc_new = new SeriesController_Search(browser, key, getSeriesOrdering().getComponentComparator());

					fCharName_to_SeriesControlMap.put(key, sc_new);
					searchHitFs.addMulti(key, rf);
					getOrderedFileDropContainer().add(sc_new.getComponent());
					associatedControllers.add(sc_new);
				}
			}

			// Deselect disassociating files that were also selected
			for (final Map.Entry<String, Collection<Regfi>> entriesSelected : nonSearchHitFsSel.iterateMapEntries())
			{
				// This runs before the disassociation loop, while these files still have controls
				// in their series.
				final SeriesControllable sc = fCharName_to_SeriesControlMap.get(entriesSelected.getKey());
				final Regfi[] removingSelected = RfUtil.createArray(entriesSelected.getValue());

				browser.getCommander().select(false, removingSelected);
				associatedControllers.add(sc);
			}
			// Disassociate non-searched files
			for (final Map.Entry<String, Collection<Regfi>> entriesUnselected : nonSearchHitFs.iterateMapEntries())
			{
				final SeriesControllable sc = fCharName_to_SeriesControlMap.get(entriesUnselected.getKey());
				final Regfi[] removing = RfUtil.createArray(entriesUnselected.getValue());
				// Removal uses the reverse of the order in which controls are added below.
				Arrays.sort(removing, RfComparators.FILE_CI_NAME_PARENT_COMPARATOR.reversed());

				sc.disassoc_AnyRemain(removing);
				associatedControllers.add(sc);
			}
			// Associate different partitions of searched files
			final FileControlConfig fileConfig = getFileControlConfig();
			// Size and show bits are computed once and shared by every new control in this pass.
			final int fPixelHxW = fileConfig.fPixelHxW;
			final short fShow = Component_FileControlLite.getShowBits(this, fileConfig);

			for (final Map.Entry<String, Collection<Regfi>> entriesNotYetAss : searchHitFs.iterateMapEntries())
			{
				final Collection<Regfi> files = entriesNotYetAss.getValue();
				final SeriesControllable sc = fCharName_to_SeriesControlMap.get(entriesNotYetAss.getKey());
				final Regfi[] sortedRfs = RfUtil.createArray(files);
				// Ascending name-then-parent order, so controls are added to each series in sorted
				// sequence.
				Arrays.sort(sortedRfs, RfComparators.FILE_CI_NAME_PARENT_COMPARATOR);

				for (final Regfi rf : sortedRfs) createAndAssociate(rf, fShow, fPixelHxW);
				associatedControllers.add(sc);
			}
			// A series that ends up empty is hidden, not removed, so it stays in the map and can
			// be reused by a later search.
			for (final SeriesControllable sc : associatedControllers)
			{
				sc.refreshDescriptiveText();
				sc.getComponent().setVisible(!sc.isEmpty());
			}
			getOrderedFileDropContainer().invalidate();
		}
		else
		{
			// A null predicate means no search: the selection is cleared and the view reset.
			browser.getCommander().selectNone();
			reset();
		}
	}



	///////////////////////////////////
	// Overrides
	///////////////////////////////////

	@Override
	public void notify(final FilesBrowser browser, final NotificationHolder.EStateMutation emut,
		final Searcher.SearchPredicator searchPredicate)
	{
		switch (emut)
		{
			case SEARCH_PREDICATE:
				// A sleeping view ignores predicate changes; a predicate that is not stale is only
				// marked current.
				if (!isSleeping())
				{
					if (isSearchStale(searchPredicate)) doSearch(searchPredicate);
					else if (searchPredicate != null) searchPredicate.setWasCurrent();
				}
				break;

			default:
				// Every other mutation kind goes to the superclass.
				super.notify(browser, emut, searchPredicate);
		}
	}
}
