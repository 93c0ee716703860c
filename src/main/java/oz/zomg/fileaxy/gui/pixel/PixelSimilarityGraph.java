/*
 * Groups items into ordered groups of similar items, where each item's PixelScore names the item
 * it is closest to. The constructor runs every pass. First it follows closest-item chains from
 * each seed in the given array, each seed opening a new group id. Then it repeatedly opens or
 * joins a group for the item that the most remaining items point at. Last it pairs items that are
 * each other's closest. After each pass, remaining items whose closest item already has a group
 * join that group. All passes share the remaining set, the item-to-group map and the
 * group-to-scores multimap, and the canceler can cut the later passes short.
 */
package oz.zomg.fileaxy.gui.pixel;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import oz.zomg.fileaxy._common.cache.CachedInteger;
import oz.zomg.fileaxy._common.keyvalue.Histogram32;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyable;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyedLists;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfUtil;

public class PixelSimilarityGraph
{
	private static final boolean _DEBUG = false;
	private static final boolean _DEBUG_VERBOSE = false;
	
	
	
	private static final AtomicInteger _ID_ATOM = new AtomicInteger();
	/**
	 * Ids come from one static counter, so they are unique across every graph built in the
	 * process.
	 */
	private static final Supplier<Integer> _GROUP_ID_SUPPLIER = () -> CachedInteger.valueOf(_ID_ATOM.getAndIncrement());
	
	
	
	/**
	 * Maps group ids to their members' scores in the order added; getRelatedOrderedRfList reads it
	 * back in that order.
	 */
	final ValuesKeyable<Integer,PixelScore> fGroupId_to_PssVk = new ValuesKeyedLists<>(ValuesKeyable.EOrdering.INSERTION, PixelScore.class);
	
	private final Comparator<Regfi> fRfScoreComparator;
	private final Map<Regfi,PixelScore> fRf_to_PixelScoreMap;
	private final Map<Regfi,Integer> fRf_to_GroupIdMap;
	/**
	 * Items not yet in any group; it starts as every key of the score map, in that map's iteration
	 * order, and every pass walks it in that order.
	 */
	private final Set<Regfi> fRemainingRfSet;
	private final Cancel.Cancelable fCanceler;
	
	
	

	public PixelSimilarityGraph(final Cancel.Cancelable aCanceler, final Regfi[] aRegfi_Array, final Map<Regfi,PixelScore> aRf_to_PixelScoreMap)
	{
		fCanceler = aCanceler;
		fRf_to_PixelScoreMap = aRf_to_PixelScoreMap;
		fRf_to_GroupIdMap = new HashMap<>(aRf_to_PixelScoreMap.size());
		fRemainingRfSet = new LinkedHashSet<>(aRf_to_PixelScoreMap.keySet());
		
		// Orders items by their PixelScores through SCORE_COMPARATOR; the identity check returns 0
		// without any map lookup. It is used only to sort mutual pairs before they get group ids.
		fRfScoreComparator = (rf1, rf2) ->
		{
			if (rf1 == rf2)
			{
				return 0;
			}
			else
			{
				final PixelScore tPixelScore1 = fRf_to_PixelScoreMap.get(rf1);
				final PixelScore tPixelScore2 = fRf_to_PixelScoreMap.get(rf2);
				
				return PixelScore.SCORE_COMPARATOR.compare(tPixelScore1, tPixelScore2);
			}
		};
		
		
		
		// NOTE  Chain-from favored areas.
		
		long tChainerHash = 0;
		for (final Regfi tRf : aRegfi_Array)
		{
			// A seed already taken by an earlier chain still uses up a fresh id, and that group
			// gets no members.
			final Integer tGroupId = _GROUP_ID_SUPPLIER.get();
			
			unchainRecursion(tGroupId, tRf);
		}
		attachRelevantRemainingToGroupRecursion();
		
		
		// NOTE  Check for popular groups.
		
		final Histogram32<Regfi> tClosestTallier = new Histogram32<>(Regfi.class);
		// Each call anchors the most-pointed-at item and returns true while some item is still the
		// closest of two or more remaining items.
		while (isPopularityContinuing(tClosestTallier) && !fCanceler.isCanceled())
		{}
		
		tClosestTallier.clear();
		
		
		// NOTE  Check for 1-to-1's.
		
		addOneToOneMatches();
		// Picks up remaining items whose closest item was just placed in a one-to-one pair.
		attachRelevantRemainingToGroupRecursion();
	}

	
	
	
	
	/** Well-ordered group of ascending or descending comparisons */
	public List<Regfi[]> getRelatedOrderedRfList()
	{
		// Members come out in attach order: a seed's chain first (seed, its closest, that one's
		// closest), then later joiners; groups with no members are dropped.
		final List<Regfi[]> tOrdered_AryList = fGroupId_to_PssVk.stream().map(fGroupId_to_PssVk::get).filter(Fn.NOT_EMPTY_COLLECTION).map(pssCl ->
		{
			return pssCl.stream().map(PixelScore::getRf).toArray(Regfi.ARRAY_FACTORY);
		})
		.collect(Collectors.toList());
		
		
		return tOrdered_AryList;
	}
	
	
	
	
	/**
	 * Walks the closest-item chain: with A→B, B→C and C→B, seed A puts A, B and C in one group and
	 * stops when the walk reaches B again, because B is no longer remaining. Recursion depth grows
	 * with chain length.
	 */
	private void unchainRecursion(final Integer aGroupId, final Regfi aRf)
	{
		/* Remove Regfi that are attached OR that have no relationship. */
		
		if (fRemainingRfSet.contains(aRf))
		{
			fRemainingRfSet.remove(aRf);
			fRf_to_GroupIdMap.put(aRf, aGroupId);
			
			final PixelScore tPixelScore = fRf_to_PixelScoreMap.get(aRf);
			fGroupId_to_PssVk.addMulti(aGroupId, tPixelScore);
			
			
			// NOTE  Recursion.
			
			final Regfi tClosestRf = tPixelScore.getClosestRf();
			
			unchainRecursion(aGroupId, tClosestRf);
		}
	}
	
	
	
	
	/** Attaches each remaining item whose closest item already belongs to a group, until nothing more attaches */
	private void attachRelevantRemainingToGroupRecursion()
	{
		// NOTE  Initial check.
		
		if (fRemainingRfSet.isEmpty())
		{
			return;
		}
		
		if (fCanceler.isCanceled())
		{
			return;
		}
		
		
		// NOTE  Repeat while anything attaches.
		
		boolean tIsContinuing = false;
		do
		{
			tIsContinuing = false;
			
			final Iterator<Regfi> tIterator = fRemainingRfSet.iterator();
			while (tIterator.hasNext())
			{
				final Regfi tRf = tIterator.next();
				final Regfi tClosestRf = getClosestRf(tRf);
				
				// A null id means the closest item has no group yet; a later pass of the do-loop
				// may still attach this item.
				final Integer tGroupId = fRf_to_GroupIdMap.get(tClosestRf);
				if (tGroupId != null)
				{
					tIsContinuing = true;
					// Removing through the iterator lets the set shrink during the walk without a
					// concurrent-modification failure.
					tIterator.remove();
					fRf_to_GroupIdMap.put(tRf, tGroupId);
					
					final PixelScore tPixelScore = fRf_to_PixelScoreMap.get(tRf);
					fGroupId_to_PssVk.addMulti(tGroupId, tPixelScore);
				}
			}
		}
		while (tIsContinuing && !fCanceler.isCanceled());
	}
	
	
	
	
	private Regfi getClosestRf(final Regfi aRf)
	{
		final PixelScore tPixelScore = fRf_to_PixelScoreMap.get(aRf);
		final Regfi tClosestRf = tPixelScore.getClosestRf();
		
		return tClosestRf;
	}
	
	
	
	
	/** Combines remove-from-scoring-scheme and add-to-group. */
	private void attach(final Integer aGroupId, final Regfi aRf)
	{
		// remove returns false for an item already grouped, so no item is added to a group twice.
		if (fRemainingRfSet.remove(aRf))
		{
			fRf_to_GroupIdMap.put(aRf, aGroupId);
			
			final PixelScore tPixelScore = fRf_to_PixelScoreMap.get(aRf);
			fGroupId_to_PssVk.addMulti(aGroupId, tPixelScore);
		}
	}
	
	
	
	
	/**
	 * Returns true whenever aRf has a group id, even when attach changes nothing because aRf is no
	 * longer remaining.
	 */
	private boolean isDidAttach(final Regfi aRf)
	{
		final Integer tGroupId = fRf_to_GroupIdMap.get(aRf);
		
		if (tGroupId != null)
		{
			attach(tGroupId, aRf);
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	
	
	/** Attach new group. */
	private Integer attachNewGroup(final Regfi aRf)
	{
		final Integer tGroupId = _GROUP_ID_SUPPLIER.get();
		// Mapping the id before attach makes aRf an anchor even when it is not a key of the score
		// map, so items pointing at it can still join.
		fRf_to_GroupIdMap.put(aRf, tGroupId);
		attach(tGroupId, aRf);
		
		return tGroupId;
	}
	
	
	
	
	private boolean isPopularityContinuing(final Histogram32<Regfi> aTallier)
	{
		// Counts how often each item is the closest of a remaining item; if X and Y both point at
		// Z, Z counts 2 and becomes the next anchor.
		aTallier.clear();
		
		for (final Regfi tRf : fRemainingRfSet)
		{
			final Regfi tClosestRf = getClosestRf(tRf);
			aTallier.increment(tClosestRf);
		}
		
		
		final Map.Entry<Regfi,Integer> tRfCountEntry = aTallier.getMaximumFrequencyEntry();
		if (tRfCountEntry != null)
		{
			final int tRfCount = tRfCountEntry.getValue();
			// A top count of 1 means no item is shared, so pairs and singles are left for
			// addOneToOneMatches.
			if (tRfCount > 1)
			{
				final Regfi tThisGroupRf = tRfCountEntry.getKey();
				
				if (!isDidAttach(tThisGroupRf)) // NOTE  Attach or else create a new-group.
				{
					attachNewGroup(tThisGroupRf);
				}
				
				// Pulls in every remaining item that points at the anchor, so the anchor's count
				// drops and the next call finds another item.
				attachRelevantRemainingToGroupRecursion();
				
				return true;
			}
		}
		
		
		return false;
	}
	
	
	
	
	private void addOneToOneMatches()
	{
		// NOTE  Initial check.
		
		if (fRemainingRfSet.isEmpty())
		{
			return;
		}
		
		if (fCanceler.isCanceled())
		{
			return;
		}
		
		
		final Map<Regfi,Regfi> tClosestRf_to_ThisRf_Map = new HashMap<>(fRemainingRfSet.size()/2);
		
		for (final Regfi tThisRf : fRemainingRfSet)
		{
			// Keys are the partner halves of pairs already found, so each mutual pair is recorded
			// once.
			if (tClosestRf_to_ThisRf_Map.containsKey(tThisRf))
			{
				continue;
			}
			
			final Regfi tClosestRf = getClosestRf(tThisRf);
			if (tClosestRf == null)
			{
				continue;
			}
			
			
			final Regfi tClosestClosestRf = getClosestRf(tClosestRf);
			// With A→B and B→A, meeting A first stores B→A.
			if (tClosestClosestRf == tThisRf)
			{
				tClosestRf_to_ThisRf_Map.put(tClosestRf, tThisRf);
			}
		}
		
		
		// NOTE  Attach.
		
		final Regfi[] a1_rf_Array = RfUtil.createArray(tClosestRf_to_ThisRf_Map.keySet());
		// Sorting by score sets the order in which pair groups get ids, and so their listing
		// order.
		Arrays.sort(a1_rf_Array, fRfScoreComparator);
		for (final Regfi a1_rf : a1_rf_Array)
		{
			final Integer a1_rf_NEW_GroupId = attachNewGroup(a1_rf); // NOTE  New group for this.
			final Regfi a2_rf = tClosestRf_to_ThisRf_Map.get(a1_rf);
			// The key opens the group and its partner follows, so the pair from the example above
			// lists as [B, A].
			attach(a1_rf_NEW_GroupId, a2_rf); // NOTE  Attach to group.
		}
	}
	
}
