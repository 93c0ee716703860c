/*
 * Groups image files into series by a similarity group id. deferFindSimilar disables the analyze
 * button and offers a CancelTask_SimilarPixels. On completion, notifyCompletion numbers the
 * returned match arrays 0, 1, 2 and so on, records each file's group in a weak map, associates the
 * files and annotates correlations. When files are updated, each group id moves from the old file
 * instance to the new one returned by the inventory, correlation buttons get an old-to-new map,
 * and the new files are re-associated. reset and unleak clear the weak map as well as the
 * superclass state.
 */
package oz.zomg.fileaxy.browser.associator;

import java.awt.Container;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import javax.swing.AbstractButton;

import oz.zomg.fileaxy._common.cache.CachedInteger;
import oz.zomg.fileaxy._common.event.Elementor;
import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.impl.JButton_DismissableHelp;
import oz.zomg.fileaxy._common.gui.util.OrderedGuiUtil;
import oz.zomg.fileaxy._common.keyvalue.KeyValueUtil;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyable;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyedLists;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.series.ASeriesController_Ui_Correlated;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.browser.series.SeriesController_Similar;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.gui.factory.ToolButtonFactory;
import oz.zomg.fileaxy.task.CancelTask_SimilarPixels;

public class Associator_Similar extends AAssociator_Series_Ui<Integer>
{
	private static final Comparator<Regfi> _RF_SIMILARITY_COMPARATOR = new _RfSimilarity_Comparator();
	private static class _RfSimilarity_Comparator implements Comparator<Regfi>
	{
		@Override
		public int compare(final Regfi a, final Regfi b)
		{
			return 0;
		}
	}



	///////////////////////////////////
	// Fields
	///////////////////////////////////

	private final Map<Regfi, Integer> fWeakSimilarRf_to_GroupId_Map;
	/**
	 * The superclass's series map; keys are the group ids stored in the weak map.
	 */
	private final Map<Integer, SeriesControllable> fGroupId_to_SeriesControlMap;
	/**
	 * Disabled while an analysis runs and enabled again when it completes.
	 */
	private final AbstractButton ab_AnalyzeNow;



	///////////////////////////////////
	// Constructor
	///////////////////////////////////

	public Associator_Similar(final FilesBrowser fb)
	{
		super(fb,
			"Only images that share look-alike areas appear here",
			RfComparators.ESortBy.SIZE, EnumSet.allOf(RfComparators.ESortBy.class),
			Integer.class, _RF_SIMILARITY_COMPARATOR, OrderedGuiUtil.COMPONENT_TO_STRING_COMPARATOR);

		// Weak keys let an entry vanish once its Regfi is no longer strongly referenced elsewhere,
		// so replaced file instances drop out.
		fWeakSimilarRf_to_GroupId_Map = new WeakHashMap<>();
		fGroupId_to_SeriesControlMap = getScMap();
		ab_AnalyzeNow = ToolButtonFactory.createSimilar_AnalyzeNow(this);
	}



	///////////////////////////////////
	// Abstract implementations
	///////////////////////////////////

	@Override
	public EAssociation getPurpose()
	{
		return EAssociation.SIMILAR;
	}

	@Override
	public void addToolComponents(final Container c, final boolean showHelp)
	{
		c.add(GuiFactory.createSlop());
		c.add(ToolButtonFactory.createSimilar_AllPopper(this));
		c.add(new JButton_DismissableHelp(JButton_DismissableHelp.EBorder.WEST,
			"<HTML>Controls for gathering similar images.  To limit<BR>wrong correlations, move slider left, or remove<BR>non-applicables from view with [right-click] menu.", showHelp));
		c.add(ab_AnalyzeNow);
	}

	@Override
	public boolean isProbablyPresent(final Regfi r)
	{
		// A file counts as present when it has a group id and that group has a series; whether the
		// series holds a control for this file is not checked.
		final Integer gid = fWeakSimilarRf_to_GroupId_Map.get(r);
		return gid != null ?
			fGroupId_to_SeriesControlMap.get(gid) != null:
			false;
	}

	@Override
	public void notify(final Elementor.EElemental emut, final Regfi[] updatedFiles)
	{
		super.notify(emut, updatedFiles);

		if (emut == Elementor.EElemental.UPDATED)
		{
			final Regfi[] rcv = updatedFiles;
			// Returns the current versions of the updated files, paired with the received ones by
			// index.
			final Regfi[] cur = getFilesBrowser().getInventory().transactUpdates(updatedFiles);

			// Pairing by index only makes sense when the counts match; e.g. rcv {x,y} and cur
			// {x',y'} with x in group 2 gives {2:[x']}.
			if (cur.length == rcv.length)
			{
				final ValuesKeyable<Integer, Regfi> sim_old_new = new ValuesKeyedLists<>();

				for (int i = 0; i < rcv.length; i++)
				{
					final Regfi f_old = rcv[i];
					final Regfi f_new = cur[i];
					final Integer gid = fWeakSimilarRf_to_GroupId_Map.get(f_old);
					// Files with no recorded group are skipped and do not join any series.
					if (gid != null) sim_old_new.addMulti(gid, f_new);
				}
				// Old-to-new map used by the correlation buttons to follow replaced files.
				final Map<Regfi, Regfi> rcvCur_map = KeyValueUtil.createHashMap(rcv, cur);

				for (final Map.Entry<Integer, Collection<Regfi>> pair : sim_old_new.iterateMapEntries())
				{
					final Integer gid = pair.getKey();

					// Refresh the group keys
					for (final Regfi f_cur : pair.getValue()) fWeakSimilarRf_to_GroupId_Map.put(f_cur, gid);

					// Refresh only the correlation display
					final SeriesControllable scon = fGroupId_to_SeriesControlMap.get(gid);
					// Only correlated series controllers have a correlation button to update.
					if (scon instanceof ASeriesController_Ui_Correlated)
						((ASeriesController_Ui_Correlated) scon).updateCorrelationButton(rcvCur_map);
				}

				// Passes a copy of the current files for re-association.
				wakingAssociate(cur.clone());
			}
		}
	}

	@Override
	void wakingAssociate(final Regfi[] iterate)
	{
		// Association goes through AssociatorsUtil with the group map, the drop container and
		// apply for any series that is missing.
		AssociatorsUtil.associate(this,
			iterate, null,
			this,
			fGroupId_to_SeriesControlMap, getOrderedFileDropContainer(), this::apply);
	}

	@Override
	SeriesControllable apply(final FilesBrowser fb, final Integer groupId)
	{
		return new SeriesController_Similar(fb, groupId, getSeriesOrdering().getComponentComparator());
	}

	@Override
	public Integer provideKey(final Regfi r)
	{
		// Returns the recorded group id, or null for an untracked file; for an untracked file it
		// also inserts a null-valued entry.
		return fWeakSimilarRf_to_GroupId_Map.putIfAbsent(r, null);
	}

	@Override
	public void reset()
	{
		super.reset();
		fWeakSimilarRf_to_GroupId_Map.clear();
	}

	@Override
	public void unleak()
	{
		fWeakSimilarRf_to_GroupId_Map.clear();
		super.unleak();
	}



	///////////////////////////////////
	// Unique implementations
	///////////////////////////////////

	public void deferFindSimilar(final Regfi[] files)
	{
		// Stays disabled until the task calls back.
		ab_AnalyzeNow.setEnabled(false);

		final FilesBrowser browser = getFilesBrowser();
		// One callback re-enables the button; the other is notifyCompletion, which also re-enables
		// it before grouping.
		new CancelTask_SimilarPixels(browser, browser.getPersister().recallSimilarityConfig(), files, null,
			() -> ab_AnalyzeNow.setEnabled(true),
			this::notifyCompletion).offer();
	}

	private boolean isNoFileControlAvailable(final Regfi f)
	{
		final SeriesControllable sc = getSeriesControllable(f);
		// True when the file's key has no series, or that series holds no control for the file.
		return sc == null || sc.getAssociation(f) == null;
	}

	private void notifyCompletion(final FilesBrowser browser, final List<Regfi[]> matching)
	{
		ab_AnalyzeNow.setEnabled(true);

		// Track file aliases for later refreshes
		int matchGroupId = 0;
		// Ids restart at 0 on each completion; e.g. [[a,b],[c,d,e]] maps a,b to 0 and c,d,e to 1,
		// overwriting earlier ids for those files.
		for (final Regfi[] match : matching)
		{
			final Integer integer = CachedInteger.valueOf(matchGroupId++);
			for (final Regfi f : match) fWeakSimilarRf_to_GroupId_Map.put(f, integer);
		}

		// Flattens every match array into one array, five files in the example above.
		final Regfi[] result = matching.stream().flatMap(Stream::of).toArray(Regfi.ARRAY_FACTORY);

		// Re-associate with new identifiers/associations (and re-annotate)
		wakingAssociate(
			getOrderedFileDropContainer().getComponentCount() == 0 ?
				result :
				Stream.of(result).filter(this::isNoFileControlAvailable).toArray(Regfi.ARRAY_FACTORY)
		);
		// Correlations are annotated only after the association above has placed the files.
		AssociatorsUtil.annotateCorrelations(this);
		AssociatorsUtil.conformDifferenceIndications(this);
	}
}
