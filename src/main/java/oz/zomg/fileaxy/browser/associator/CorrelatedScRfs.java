/*
 * Finds groups of duplicate- or similarity-purpose controllers linked through the alpha prefixes
 * of their alphanumeric Regfis, and gives each group one sorted array of related Regfis. The
 * constructor builds four indexes: relevant controller to its Regfis, controller to its distinct
 * prefixes, prefix to the inventory's alphanumeric Regfis sharing it, and prefix to the
 * controllers holding a sequenced Regfi with it. getCorrelationsMap then starts from each
 * controller not yet grouped, recursively collects the linked controllers and prefixes, and maps
 * every member to the group's combined Regfis.
 */
package oz.zomg.fileaxy.browser.associator;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyable;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyedLists;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyedSets;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.series.ASeriesController;
import oz.zomg.fileaxy.browser.series.ASeriesController_Ui_Correlated;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.RfUtil;

/**
 * Currently used only for similarity and duplicate associations.
 * @param <C> Correlating SeriesControllable
 */
class CorrelatedScRfs<C extends ASeriesController_Ui_Correlated> implements Design.Factory {

	/**
	 * Controllers passing hasAlphaNumericNoSeqRf, each mapped to a copy of all its Regfis; its key
	 * set drives the grouping.
	 */
	private final Map<C, Regfi[]>	fRelevantScc_to_AlphaNumRfsMap;
	private final Map<C, String[]>	fRelevantScc_to_AlphaPrefixesMap = new HashMap<>(); // Album1 -> { "Album"}
	/**
	 * Holds only prefixes of sequenced Regfis, so a prefix absent here links no controllers.
	 */
	private final Map<String, C[]>	fAlphaPrefix_to_SccsMap = new HashMap<>();
	/**
	 * Seeded with every prefix mapped to the empty array, then filled from the inventory; a prefix
	 * with no matching inventory Regfi keeps the empty array.
	 */
	private final Map<String, Regfi[]>	fAlphaPrefix_to_AlphaNumRfsMap;

	private CorrelatedScRfs(Associatable associatable) {
		assert associatable.getPurpose() == EAssociation.DUPLICATES || associatable.getPurpose() == EAssociation.SIMILAR;

		// Controllers of other types, or failing hasAlphaNumericNoSeqRf, are left out of every
		// index.
		fRelevantScc_to_AlphaNumRfsMap =
				associatable.stream()
				.filter(ASeriesController_Ui_Correlated.class::isInstance).map(ASeriesController_Ui_Correlated.class::cast)
				.filter(ASeriesController_Ui_Correlated::hasAlphaNumericNoSeqRf)
				.map(c -> (C) c)
				.collect(Collectors.toMap(UnaryOperator.identity(), ASeriesController::copyRfs));
		for (Entry<C, Regfi[]> scEntry : fRelevantScc_to_AlphaNumRfsMap.entrySet()) {
			// The "#" prefix is excluded, so Regfis carrying it link to nothing.
			String[] prefixes =
					Stream.of(scEntry.getValue())
					.filter(RfPredicates.RF_ALPHANUM_PREDICATE)
					.map( Regfi::getAlphaPrefix ).filter( Fn.not("#"::equals) )
					.distinct()
					.toArray(StrUtil.ARRAY_FACTORY);
			fRelevantScc_to_AlphaPrefixesMap.put(scEntry.getKey(), prefixes);
		}

		// Seeding the keys first lets the inventory filter below test prefix membership with
		// containsKey.
		fAlphaPrefix_to_AlphaNumRfsMap =
				fRelevantScc_to_AlphaNumRfsMap.values().stream()
				.flatMap(Stream::of)
				.filter(RfPredicates.RF_ALPHANUM_PREDICATE)
				.map(Regfi::getAlphaPrefix).filter( Fn.not("#"::equals) )
				.distinct()
				.collect(Collectors.toMap(UnaryOperator.identity(), (any) -> Regfi.NO_RFS));
		Stream<Regfi> rfiStream =
				associatable.getFilesBrowser().getInventory().stream()
				.filter(RfPredicates.RF_ALPHANUM_PREDICATE)
				.filter( (rfi) -> fAlphaPrefix_to_AlphaNumRfsMap.containsKey(rfi.getAlphaPrefix()) );
		ValuesKeyable<String,Regfi> vk = new ValuesKeyedLists<>();
		// The lazy inventory stream is consumed here, grouping the matching Regfis by prefix.
		vk = ValuesKeyable.populateVK(vk, rfiStream, Regfi::getAlphaPrefix);
		for (Entry<String, Collection<Regfi>> entry : vk.iterateMapEntries()) {
			String prefix = entry.getKey();
			Regfi[] rfis = RfUtil.createArray(entry.getValue());
			fAlphaPrefix_to_AlphaNumRfsMap.put(prefix, rfis);
		}

		// Index sequenced prefixes to their controllers:
		ValuesKeyable<String,C> vk2 = new ValuesKeyedSets<>();
		for (Entry<C, Regfi[]> scEntry : fRelevantScc_to_AlphaNumRfsMap.entrySet()) {
			C scc = scEntry.getKey();
			for (Regfi rfi : scEntry.getValue()) {
				// A controller is indexed under a prefix only through its sequenced Regfis.
				if ( rfi.isAlphanumSequenced() ) {
					vk2.addMulti(rfi.getAlphaPrefix(), scc);
				}
			}
		}
		for (Entry<String, Collection<C>> entry : vk2.iterateMapEntries()) {
			String key = entry.getKey();
			Collection<C> collection = entry.getValue();
			@SuppressWarnings("unchecked")
			C[] sccs = (C[]) Util.createArray(ASeriesController_Ui_Correlated.class, collection);
			fAlphaPrefix_to_SccsMap.put(key, sccs);
		}
	}

	// Transitively gathers the controllers and prefixes linked through shared alpha prefixes.
	private void accumulateCorrelations(C remainingScc, Set<C> remainingSccs, Set<C> deckSc, Set<String> deckPrefix) {
		// Removing the controller before recursing stops cycles, since a controller reached again
		// fails the contains check below.
		remainingSccs.remove(remainingScc);
		deckSc.add(remainingScc);
		deckPrefix.addAll( Arrays.asList(fRelevantScc_to_AlphaPrefixesMap.get(remainingScc)) );
		for (String prefix : StrUtil.toStrings(deckPrefix)) { // Iterates a copy since recursion grows the prefix set;
			C[] sccs = fAlphaPrefix_to_SccsMap.get(prefix);
			if (sccs == null) continue; // No controller holds this prefix sequenced.
			for (ASeriesController_Ui_Correlated nextScc : sccs) {
				if ( remainingSccs.contains(nextScc) ) {
					@SuppressWarnings("unchecked")
					C nextCorrelated = (C) nextScc;
					accumulateCorrelations(nextCorrelated, remainingSccs, deckSc, deckPrefix);
				}
			}
		}
	}

	/**
	 * Maps each correlated controller to the sorted Regfis of its correlation group.
	 */
	static <C extends ASeriesController_Ui_Correlated> Map<C,Regfi[]> getCorrelationsMap(Associatable associatable) {
		CorrelatedScRfs<C> crs = new CorrelatedScRfs<>(associatable);
		Map<String,Regfi[]>	fAlphaPrefix_to_AlphaNumRfsMap = crs.fAlphaPrefix_to_AlphaNumRfsMap;
		Map<C,Regfi[]> fRelevantScc_to_AlphaNumRfsMap = crs.fRelevantScc_to_AlphaNumRfsMap;

		Map<C, Regfi[]> correlatedScRfis = new HashMap<>();
		Set<C> remainingSccs = new HashSet<>(crs.fRelevantScc_to_AlphaNumRfsMap.keySet());
		Set<C> deckScc = new HashSet<>();
		Set<String> deckPrefix = new HashSet<>();
		Set<Regfi> groupRfs = new HashSet<>(128);
		// Controllers pulled into an earlier group are skipped here; e.g. if A and B share a
		// sequenced prefix, whichever is iterated first starts the group and the other joins it.
		for (C scc : fRelevantScc_to_AlphaNumRfsMap.keySet()) {
			if ( remainingSccs.contains(scc) ) { // Start another correlation group.
				deckPrefix.clear();
				deckScc.clear();
				crs.accumulateCorrelations(scc, remainingSccs, deckScc, deckPrefix);

				groupRfs.clear();
				for (String prefix : deckPrefix) {
					// Gathers every inventory Regfi with one of the group's prefixes plus every
					// Regfi of the member controllers; the set drops repeats.
					groupRfs.addAll( Arrays.asList(fAlphaPrefix_to_AlphaNumRfsMap.get(prefix)) );
				}
				for (C deckS : deckScc) {
					groupRfs.addAll( Arrays.asList(fRelevantScc_to_AlphaNumRfsMap.get(deckS)) );
				}
				// A lone controller holding all of the gathered Regfis has nothing to correlate with:
				if (deckScc.size() == 1 && groupRfs.size() == deckScc.iterator().next().getCount() ) continue;

				// Each member of a group gets the same array instance, sorted by alphanumeric
				// sequence; a skipped lone controller gets no entry, so annotateCorrelations gives
				// it the empty array.
				Regfi[] notNoRfis = RfUtil.createArray(groupRfs);
				Arrays.sort(notNoRfis, RfComparators.ALPHANUM_SEQUENCE_COMPARATOR);
				for (C deckS : deckScc) {
					correlatedScRfis.put(deckS, notNoRfis);
				}
			}
		}
		return correlatedScRfis;
	}
}
