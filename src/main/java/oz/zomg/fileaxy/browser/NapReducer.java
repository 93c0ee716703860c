/*
 * Answers queries about one browser's file inventory and returns the files that match. Matches can
 * be by containment, selection, series archetype, search words, date or size range, or a shared
 * alphanumeric prefix. It can also find which other open browser's inventory overlaps most with
 * this one. Most queries read the inventory and its selection predicate, both taken once at
 * construction. Queries that stream the whole inventory hold the inventory's monitor, or a lock
 * the caller supplies, while streaming. The static helpers work on any stream of files, so other
 * code can use them without an instance.
 */
package oz.zomg.fileaxy.browser;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.SearchTerm3;
import oz.zomg.fileaxy._common.inum.EnumNamingConvention;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyable;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyedSets;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.associator.Associatable;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.core.file.ui.FileControlConfig;

/**
 * One instance is bound to a single FilesBrowser and reads that browser's inventory for every
 * query.
 */
public class NapReducer extends AFBer
{	
	/**
	 * Decides whether a file counts as related when it shares an alpha prefix with an originating
	 * file but sits in a different parent directory.
	 */
	public static enum EAlphaPrefixCrossDirectoryBoundary	implements EnumNamingConvention.AbleName {ENABLE, DISABLE}
	/**
	 * Decides whether the originating files themselves are in the related set that is returned.
	 */
	public static enum EOriginatingFiles					{INCLUDE, EXCLUDE}


	private final Inventory						fInventory;
	/**
	 * Cached method reference, so each filter tests the inventory's live selection state rather
	 * than a snapshot.
	 */
	private final Predicate<Regfi>				fRfSelectedPredicator;
	
	NapReducer(FilesBrowser filesBrowser)
	{
		super(filesBrowser);
		fInventory		= filesBrowser.getInventory();
		fRfSelectedPredicator = fInventory::isSelected;
	}

	
	public FilesBrowser getMostAlikeFilesBrowser()
	{
		// Overlap ratio: streams whichever inventory is not larger, counts its files that the
		// other one contains, and divides by the other inventory's count. With this inventory at 3
		// files and the other at 6 sharing 3, the ratio is 3/6 = 0.5; with 10 here and 4 there,
		// all shared, it is 4/4 = 1.0.
		final Function<Inventory, Double> alikeRatioFxn	= inventry ->
		{
			return ((double) (fInventory.getCount() <= inventry.getCount()
				? fInventory.stream().filter(inventry::contains).count()
				: inventry.stream().filter(fInventory::contains).count())) / inventry.getCount();
		};
			
		// Drops this browser itself and browsers whose inventory is empty, which also keeps the
		// divisor in the ratio above nonzero.
		final Map<FilesBrowser, Double> alikePercents_Map	=
			Browsers.stream()
				.map(FilesBrowser::getNapReducer)
				.filter(napper -> napper != this)
				.map (NapReducer::getFilesBrowser)
				.map (FilesBrowser::getInventory)
				.filter(Fn.not(Inventory::isEmpty))
				.collect(Collectors.toMap(AFBer::getFilesBrowser, alikeRatioFxn));
		
		// Ranks by ratio first and then by inventory size, so max() breaks a tie in ratio in
		// favour of the larger inventory.
		Comparator<Map.Entry<FilesBrowser, Double>> alikePercents_Similarity_Byratio_BySize	= Map.Entry.<FilesBrowser, Double>comparingByValue()
			.thenComparingInt(entry -> entry.getKey().getInventory().getCount());
		
		final Map.Entry<FilesBrowser, Double> notableResult_Entry	= alikePercents_Map.entrySet()
			.stream().max(alikePercents_Similarity_Byratio_BySize).orElse(null);

		// Returns null when there is no other non-empty browser or when the best candidate shares
		// no files at all.
		return notableResult_Entry != null && notableResult_Entry.getValue() != 0
			? notableResult_Entry.getKey() : null;
	}
	
	public Regfi[] queryContains(Regfi[] rfs)
	{
		if (fInventory.isEmpty())
			return Regfi.NO_RFS;
		
		// Keeps only the given files that are in the inventory; an empty inventory skips the
		// stream entirely.
		Regfi[] contained	= Stream.of(rfs)
			.filter(fInventory::contains).toArray(Regfi.ARRAY_FACTORY);
		
		// When every file matched, the caller gets back the very array it passed in rather than a
		// copy.
		return rfs.length == contained.length ? rfs : contained;
	}
	
	public int countSelection(Regfi[] rfs)
	{
		return (int) Stream.of(rfs).filter(fRfSelectedPredicator).count();
	}

	public Regfi[] querySelected(Regfi[] rfs)
	{
		if (!fInventory.isSelection())
			return Regfi.NO_RFS;
		
		Regfi[] selected = Stream.of(rfs)
			.filter(fRfSelectedPredicator).toArray(Regfi.ARRAY_FACTORY);
		
		// As in queryContains, the input array itself is returned when all of it is selected.
		return rfs.length == selected.length ? rfs : selected;
	}

	public Regfi[] querySelected(SeriesControllable series)
	{
		if (!fInventory.isSelection() || series.getSelectionCount() == 0)
			return Regfi.NO_RFS;

		// A fully selected series is copied directly, with no filtering against the inventory's
		// selection.
		if (series.isEntireSeriesSelected())
			return series.copyRfs();
		
		return series.stream()
			.filter(fRfSelectedPredicator)
			.toArray(Regfi.ARRAY_FACTORY);
	}
	
	public Regfi[] querySelected(RfPredicates.ENegate isNegated)
	{
		// Without negation this is just the selection. With negation it gathers unselected files
		// across every series of the UI's current associator, or none when no associator is
		// chosen.
		if (isNegated == RfPredicates.ENegate.DISABLE)
			return fInventory.copySelectedRfs();		
		
		Associatable associatable	= getFilesBrowser().getUi().getSelectedAssociator();
		
		return associatable != null
			? associatable.stream().flatMap(SeriesControllable::stream)
				.filter(fRfSelectedPredicator.negate())
				.toArray(Regfi.ARRAY_FACTORY)
			: Regfi.NO_RFS;
	}	
	
	public Regfi[] queryArchetype(RfPredicates.ENegate isNegated)
	{
		final Associatable associatable	= getFilesBrowser().getUi().getSelectedAssociator();
		if (associatable != null)
		{
			// Series with no archetype contribute null, which is dropped here.
			final Regfi[] archetypes = associatable.stream().map(SeriesControllable::getArchetypeRf)
				.filter(Objects::nonNull).toArray(Regfi.ARRAY_FACTORY);

			if (isNegated == RfPredicates.ENegate.DISABLE)
				return archetypes;
			
			// The negated form returns every inventory file that is not an archetype. It uses a
			// hash set for the lookups and holds the inventory's monitor while streaming.
			Set<Regfi> archetypeSet	= SetFactory.createHashing(archetypes);
			synchronized (fInventory)
			{
				return fInventory.stream().filter(Fn.not(archetypeSet::contains))
					.toArray(Regfi.ARRAY_FACTORY);
			}
		}
		return Regfi.NO_RFS;
	}
	
	
	
	public Regfi[] queryWords(RfPredicates.ENegate isNegated, String words, Searcher.ESearchWhere whereToSearch, boolean isCaseMatched, boolean isWholeWord)
	{
		SearchTerm3<String> searchTerm	= new SearchTerm3<>(words, isCaseMatched, isWholeWord);
		// An empty search term matches nothing, rather than everything.
		if (searchTerm.isEmptyTerm())
			return Regfi.NO_RFS;
		
		Predicate<Regfi> rfTextPredicate;
		// The same test is given the BlockingPredicate type only when the search location does not
		// report itself as non-blocking, so matches() receives the two kinds as different types.
		if (whereToSearch.isNonBlocking())
			rfTextPredicate = regfi -> whereToSearch.doesMatch(searchTerm, regfi);
		else
			rfTextPredicate = (RfPredicates.BlockingPredicate) regfi -> whereToSearch.doesMatch(searchTerm, regfi);
		
		return fInventory.matches(isNegated, rfTextPredicate);
	}		

	public Regfi[] queryDateRange(RfPredicates.ENegate isNegated, long fromTimestamp_Epoch_MilliSec, long toTimestamp_Epoch_MilliSec)
	{
		RfPredicates.BlockingPredicate rfDatesPredicate	= regfi ->
		{
			final long dateModif	= regfi.access().getFileModificationEpochMillisec();
			// Both bounds are inclusive: with a range of 1000 to 2000, a file modified at 2000
			// matches.
			return fromTimestamp_Epoch_MilliSec <= dateModif && dateModif <= toTimestamp_Epoch_MilliSec;
		};
			
		return fInventory.matches(isNegated, rfDatesPredicate);
	}	

	public Regfi[] queryFileSizeRange(RfPredicates.ENegate isNegated, long fileLength_min_bytes, long fileLength_max_bytes)
	{
		RfPredicates.BlockingPredicate rfFileSizesPredicate	= regfi ->
		{
			final long contentSize	= regfi.access().getFileContentByteSize();
			// Inclusive on both ends as well, so a minimum and maximum of 0 select only
			// zero-length files.
			return fileLength_min_bytes <= contentSize && contentSize <= fileLength_max_bytes;
		};
			
		return fInventory.matches(isNegated, rfFileSizesPredicate);
	}	
	
	/**
	 * @return sorted array of any files that have (some) info deficiency
	 */
	public static Regfi[] gatherInfoDeficientRfs(FileControlConfig fileControlConfig, Stream<Regfi> streamOfRfs)
	{
		return streamOfRfs
			.filter(regfi -> !regfi.isAllInfoAvailable(fileControlConfig))
			.sorted()
			.toArray(Regfi.ARRAY_FACTORY);
	}
	
	/**
	 * @return <code>true</code> if some modification date info is missing
	 */
	public static boolean isSomeDateInfoMissing(Stream<Regfi> streamOfRfs)
	{
		return streamOfRfs.anyMatch(regfi -> !regfi.isInfoAvailable(ContentAccess.EAvailable.DATE_MODIF));
	}
	
	/**
	 * @return <code>true</code> if some size info is missing
	 */
	public static boolean isSomeSizeInfoMissing(Stream<Regfi> streamOfRfs)
	{
		return streamOfRfs.anyMatch(regfi -> !regfi.isInfoAvailable(ContentAccess.EAvailable.SIZE));
	}
	
	/**
	 * @return <code>true</code> if some modification date or size info is missing
	 */
	public static boolean isSomeInfoMissing(Stream<Regfi> streamOfRfs)
	{
		final EnumSet<ContentAccess.EAvailable> optionInfos	= EnumSet.of(ContentAccess.EAvailable.DATE_MODIF, ContentAccess.EAvailable.SIZE);
		// A file counts as missing info if it lacks either of the two, not only if it lacks both.
		return streamOfRfs.anyMatch(regfi -> !regfi.isAllInfoAvailable(optionInfos));
	}
	
	
	/**
	 * Maps each alpha prefix to the set of parent directories where it occurs, taking only files
	 * that pass the alphanumeric predicate; other files are skipped.
	 */
	private static ValuesKeyable<String, String> _createAlphaNum_to_ParentPathNameVk(Regfi[] rfs)
	{
		ValuesKeyedSets<String, String> alphaNum_ParentPathName_vks	= new ValuesKeyedSets<>();
		Stream.of(rfs).filter(RfPredicates.RF_ALPHANUM_PREDICATE)
			.forEach(regfi	-> alphaNum_ParentPathName_vks.addMulti(regfi.getAlphaPrefix(), regfi.getParentPathName()));
		return alphaNum_ParentPathName_vks;
	}		
	
	public static Set<Regfi> queryRelatedAlphaPrefixSet(
		EAlphaPrefixCrossDirectoryBoundary crossBoundaryPerm,
		EOriginatingFiles includePerm,
		Regfi[] filesToSelect,
		Stream<Regfi> streamOfRfs,
		Object syncLock)
	{
		// Returns an immutable empty set here, so callers must not try to add to the result when
		// no originating files were given.
		if (filesToSelect.length == 0)
			return Collections.emptySet();

		final ValuesKeyable<String, String> alphaNum_ParentPathName_vks	= _createAlphaNum_to_ParentPathNameVk(filesToSelect);
		// unless crossing directories is enabled, related files must share a parent directory with an originating file of the same prefix
		final Predicate<Regfi> parentPathName_Predicate	= crossBoundaryPerm == EAlphaPrefixCrossDirectoryBoundary.ENABLE
			? Fn.truePredicate()
			: regfi -> alphaNum_ParentPathName_vks.get(regfi.getAlphaPrefix()).contains(regfi.getParentPathName());
		
		final Set<Regfi>		allRelatedRfs;
		synchronized (syncLock)
		{
			// The has() filter runs before parentPathName_Predicate, so that predicate's get() is
			// only reached for prefixes present in the map. Example: an originating file with
			// prefix p in d1, and candidates with prefix p in d1 and in d2. With DISABLE only the
			// d1 candidate survives; with ENABLE both do.
			allRelatedRfs	= streamOfRfs
				.filter(RfPredicates.RF_ALPHANUM_PREDICATE)
				.filter(regfi -> alphaNum_ParentPathName_vks.has(regfi.getAlphaPrefix()))
				.filter(parentPathName_Predicate)
				.collect(SetFactory.into());
		}

		switch (includePerm)
		{
			case INCLUDE:
				// INCLUDE adds the originating files even when they would fail the alphanumeric
				// filter above.
				allRelatedRfs.addAll(Arrays.asList(filesToSelect));
				break;
			case EXCLUDE:
				// EXCLUDE leaves only the related files the caller did not already pass in.
				allRelatedRfs.removeAll(SetFactory.createHashing(filesToSelect));
				break;
		}
			
		return allRelatedRfs;
	}

	public Regfi[] queryRelatedAlphaPrefix(Regfi regfi)
	{
		// A null file, or one without an alphanumeric sequence, has no relatives.
		if (regfi == null || !regfi.isAlphanumSequenced())
			return Regfi.NO_RFS;
		// Looks only within the same directory, includes the file itself, and locks on the
		// inventory while streaming it.
		return RfUtil.createArray(queryRelatedAlphaPrefixSet(
			EAlphaPrefixCrossDirectoryBoundary.DISABLE,
			EOriginatingFiles.INCLUDE,
			Util.createArrayWrapper(Regfi.class, regfi),
			fInventory.stream(),
			fInventory));
	}
	
	public Regfi[] queryRemainingCorrelations(Regfi[] files)
	{
		// Same search as above over several files, but excludes the given files, leaving only
		// their same-directory prefix relatives.
		return RfUtil.createArray(queryRelatedAlphaPrefixSet(
			EAlphaPrefixCrossDirectoryBoundary.DISABLE,
			EOriginatingFiles.EXCLUDE,
			files,
			fInventory.stream(),
			fInventory));
	}
}
