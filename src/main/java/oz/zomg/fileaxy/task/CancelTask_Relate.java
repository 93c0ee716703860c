/*
 * Finds files related to a selection, either by shared attributes or by identical content, as a
 * cancelable browser task. The constructor fixes which attributes count, removes repeats from the
 * selection and sorts it, and sorts the candidates with the selected files taken out. run first
 * collects candidates that share any enabled attribute value with the selection, then selected
 * files that share one with those candidates. When duplicates are requested, it narrows both sides
 * by byte size, limited checksum and SHA-1, then adds files recorded as known duplicates. Unless
 * canceled, both result sets are handed to the callback on the Swing event thread.
 */
package oz.zomg.fileaxy.task;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.cache.CachedInteger;
import oz.zomg.fileaxy._common.cache.CachedLong;
import oz.zomg.fileaxy._common.io.Sha1;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyable;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyedLists;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyedSpines;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfKnownDuplicate;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.RfUtil;

public class CancelTask_Relate extends ABrowserCancelTask {
	private static final boolean _IS_ALL_SHA1_EVER_KNOWN = false;

	private final boolean fIsRelateFileName;
	private final boolean fIsRelateFolderName;
	private final boolean fIsRelateDirectory;
	private final boolean fIsRelateKind;
	private final boolean fIsRelateAlphanum;
	private final boolean fIsRelateDate;
	private final boolean fIsRelateCreation;
	private final boolean fIsRelateOwner;
	private final boolean fIsRelateMime;
	private final boolean fIsRelateDuplicate;
	private final boolean fIsRelateDimension;

	/**
	 * Always equals the false constant above, so the attribute pass never matches by SHA-1 and
	 * run's duplicate stages are used whenever duplicates are requested.
	 */
	private final boolean fIsGuaranteedAllSha1;

	/**
	 * Serves as scratch space in the constructor, where it removes repeated selections and drives
	 * the candidate exclusion; run clears it before it collects the related result.
	 */
	private final Set<Regfi> fRelatedRfSet = SetFactory.createHashing(128);
	/**
	 * Collects selected files that themselves match a related candidate or have a duplicate among
	 * the candidates; it becomes the first array passed to the callback.
	 */
	private final Set<Regfi> fToBeSelectedHitSet = SetFactory.createHashing(64);

	private final Regfi[] fOrderedSelectedRfs;
	private final Regfi[] fOrderedCandidateRfs;

	private final Progression<Regfi> fProgression;

	private final BiConsumer<Regfi[], Regfi[]> fRelatedRfsFuture;

	public CancelTask_Relate(FilesBrowser browser,
			boolean isRelateFileName,
			boolean isRelateFolderName,
			boolean isRelateDirectory,
			boolean isRelateKind,
			boolean isRelateAlphanum,
			boolean isRelateDate,
			boolean isRelateCreation,
			boolean isRelateOwner,
			boolean isRelateMime,
			boolean isRelateDuplicate,
			boolean isRelateDimension,
			Regfi[] rfsSelected,
			Stream<Regfi> candidates,
			BiConsumer<Regfi[], Regfi[]> rfsRelatedFuture) {
		super("Relating", browser);

		fIsRelateFileName = isRelateFileName;
		fIsRelateFolderName = isRelateFolderName;
		fIsRelateDirectory = isRelateDirectory;
		fIsRelateKind = isRelateKind;
		fIsRelateAlphanum = isRelateAlphanum;
		fIsRelateDate = isRelateDate;
		// Creation-date and MIME relations are switched off on platforms that don't report them,
		// so later checks need only these fields.
		fIsRelateCreation = isRelateCreation && Constants.IS_PLATFORM_CREATION_DATE_AWARE;
		fIsRelateOwner = isRelateOwner;
		fIsRelateMime = isRelateMime && Constants.IS_PLATFORM_MIME_AWARE;
		fIsRelateDuplicate = isRelateDuplicate;
		fIsRelateDimension = isRelateDimension;

		// Adding through the set drops repeated selections before the sorted array is built.
		fRelatedRfSet.addAll(Arrays.asList(rfsSelected));
		fOrderedSelectedRfs = RfUtil.createArray(fRelatedRfSet);
		Arrays.sort(fOrderedSelectedRfs);
		// Candidates that are already selected are filtered out so a file never appears on both
		// sides.
		fOrderedCandidateRfs = candidates
				.filter(Fn.not(fRelatedRfSet::contains))
				.sorted()
				.toArray(Regfi.ARRAY_FACTORY);

		fIsGuaranteedAllSha1 = _IS_ALL_SHA1_EVER_KNOWN;

		int size = fOrderedCandidateRfs.length + fOrderedSelectedRfs.length;
		// The matching passes progress each selected and candidate file once, and the three
		// duplicate stages can each progress every file once more, hence factor 4; e.g. 10
		// candidates plus 2 selected, with duplicates on, give a total of 12 * 4 = 48.
		int factor = (_IS_ALL_SHA1_EVER_KNOWN || !fIsRelateDuplicate) ? 1 : 4;
		fProgression = new Progression<>(size * factor);

		fRelatedRfsFuture = rfsRelatedFuture;
	}

	@Override
	public void run() {
		// Clears what the constructor left in the set so it can collect results.
		fRelatedRfSet.clear();

		// Hits among unselected
		accumulateMatches(fOrderedCandidateRfs, fRelatedRfSet, ()->Stream.of(fOrderedSelectedRfs));

		// Hits among selected
		accumulateMatches(fOrderedSelectedRfs, fToBeSelectedHitSet, fRelatedRfSet::stream);

		// Selected files join only after both passes, so the second pass compared the selection
		// against candidate hits alone; adding them earlier would make every selected file match
		// itself.
		fRelatedRfSet.addAll(Arrays.asList(fOrderedSelectedRfs));

		// Matched selected files go into the hit set and matching candidates into the related set,
		// first through computed checksums, then through the known-duplicate registry.
		if (!fIsGuaranteedAllSha1 && fIsRelateDuplicate) {
			Collection<Regfi> dbDuplicates = accumulateDuplicate(fToBeSelectedHitSet);
			fRelatedRfSet.addAll(dbDuplicates);

			Collection<Regfi> blDuplicates = accumulateUnavailableDuplicate(fToBeSelectedHitSet);
			fRelatedRfSet.addAll(blDuplicates);
		}

		// The callback runs on the Swing event thread, where both arrays are built from the sets;
		// nothing is sent once the task is canceled.
		if (fRelatedRfsFuture != null && !isCanceled()) {
			SwingUtilities.invokeLater(()->
					fRelatedRfsFuture.accept(
							RfUtil.createArray(fToBeSelectedHitSet),
							RfUtil.createArray(fRelatedRfSet)));
		}
	}

	/**
	 * Joins the source image width, "x" and height, e.g. 640 and 480 give "640x480".
	 */
	private static String _toWxH_String(Regfi rf) {
		ContentAccess ca = rf.access();
		return Concat.toStr(
				Integer.toString(ca.getSourceImageWidth()), "x",
				Integer.toString(ca.getSourceImageHeight()));
	}

	/**
	 * Returns the strings toStr yields for the files whose content access passes toInclude, or an
	 * empty set when isRelate is off. A result of zero or one element is replaced by
	 * Collections.emptySet or a singleton. rfs is a supplier, so each call gets a fresh stream.
	 */
	private static Set<String> _gatherSet(Supplier<Stream<Regfi>> rfs,
			boolean isRelate,
			Predicate<ContentAccess> toInclude,
			Function<Regfi, String> toStr) {
		if (!isRelate) {
			return Collections.emptySet();
		}

		Set<String> strs = rfs.get()
				.map(Regfi::access)
				.filter(toInclude)
				.map(ContentAccess::getRf)
				.map(toStr)
				.collect(SetFactory.into());

		switch (strs.size()) {
		case 0:
			return Collections.emptySet();
		case 1:
			return Collections.singleton(strs.iterator().next());
		default:
			return strs;
		}
	}

	/**
	 * Adds to acc each file in rfs that shares an enabled attribute value with the files from
	 * othr. Value sets are gathered once before the loop, so additions to acc during the loop
	 * don't change them. Tests run in a fixed order and stop at the first hit; name, folder,
	 * directory, extension and alphanumeric prefix come first because they don't need content
	 * access.
	 */
	private void accumulateMatches(Regfi[] rfs, Set<Regfi> acc, Supplier<Stream<Regfi>> othr) {
		// Trivial
		Predicate<ContentAccess> isContentPresent = Fn.truePredicate();

		Predicate<ContentAccess> isNoExt = ca->ca.getRf().getExtension().isEmpty();
		// Modification and creation times at or below this fixed threshold are left out of the
		// date sets.
		Predicate<ContentAccess> isModTime = ca->ca.getFileModificationEpochMillisec() > 347133600000L;
		Predicate<ContentAccess> isCreTime = ca->ca.getFileCreationEpochMillisec() > 347133600000L;
		// Owner and MIME values equal to these placeholder strings are excluded, so unknown values
		// don't relate files to each other.
		Predicate<ContentAccess> isUnknownOwner = ca->"Owner?".equals(ca.getOwnerName());
		Predicate<ContentAccess> isUnknownMime = ca->"Mime?".equals(ca.getMime());
		Predicate<ContentAccess> isViewable = ca->ca.getRf().isViewable() && ca.getSourceImageHeight() >= 0;

		Set<String> fileNames = _gatherSet(othr, fIsRelateFileName, isContentPresent, Regfi::getFileName);
		Set<String> folderNames = _gatherSet(othr, fIsRelateFolderName, isContentPresent, Regfi::getFolderName);
		Set<String> parentPathNames = _gatherSet(othr, fIsRelateDirectory, isContentPresent, Regfi::getParentPathName);
		Set<String> extensions = _gatherSet(othr, fIsRelateKind, isNoExt.negate(), Regfi::getExtension);
		Set<String> alphanums = _gatherSet(othr, fIsRelateAlphanum, ca->ca.getRf().isAlphanumSequenced(), Regfi::getAlphaPrefix);
		Set<String> modDates = _gatherSet(othr, fIsRelateDate, isModTime, rf->TimeUtil.getYearMonthDay(rf.access().getFileModificationEpochMillisec()));
		Set<String> creDates = _gatherSet(othr, fIsRelateCreation, isCreTime, rf->TimeUtil.getYearMonthDay(rf.access().getFileCreationEpochMillisec()));
		Set<String> owners = _gatherSet(othr, fIsRelateOwner, isUnknownOwner.negate(), rf->rf.access().getOwnerName());
		Set<String> mimes = _gatherSet(othr, fIsRelateMime, isUnknownMime.negate(), rf->rf.access().getMime());
		Set<String> wxhs = _gatherSet(othr, fIsRelateDimension, isViewable, CancelTask_Relate::_toWxH_String);
		Set<String> sha1s = Collections.emptySet();

		// A relation with no gathered values is skipped entirely; the name, folder and directory
		// checks go without such a flag because contains on an empty set simply fails.
		boolean useEx = fIsRelateKind && !extensions.isEmpty();
		boolean useAn = fIsRelateAlphanum && !alphanums.isEmpty();
		boolean useMd = fIsRelateDate && !modDates.isEmpty();
		boolean useCd = fIsRelateCreation && !creDates.isEmpty();
		boolean useOw = fIsRelateOwner && !owners.isEmpty();
		boolean useMi = fIsRelateMime && !mimes.isEmpty();
		boolean useWH = fIsRelateDimension && !wxhs.isEmpty();
		boolean useS1 = fIsGuaranteedAllSha1 && !sha1s.isEmpty();

		for (Regfi rf : rfs) {
			if (isCanceled()) {
				return;
			}
			// Progress advances once per file, whether or not any test matches.
			fProgression.progress();

			ContentAccess ca;
			if (fIsRelateFileName && fileNames.contains(rf.getFileName())) {
				acc.add(rf);

			} else if (fIsRelateFolderName && folderNames.contains(rf.getFolderName())) {
				acc.add(rf);

			} else if (fIsRelateDirectory && parentPathNames.contains(rf.getParentPathName())) {
				acc.add(rf);

			} else if (useEx && extensions.contains(rf.getExtension())) {
				acc.add(rf);

			} else if (useAn && alphanums.contains(rf.getAlphaPrefix())) {
				acc.add(rf);

			} else if ((ca = rf.access()) == null) {
				// Without content access the file is counted as related
				acc.add(rf);

			} else if (useMd && modDates.contains(
							TimeUtil.getYearMonthDay(ca.getFileModificationEpochMillisec()))) {
				acc.add(rf);

			} else if (useCd && creDates.contains(
							TimeUtil.getYearMonthDay(ca.getFileCreationEpochMillisec()))) {
				acc.add(rf);

			} else if (useOw && owners.contains(ca.getOwnerName())) {
				acc.add(rf);

			} else if (useMi && mimes.contains(ca.getMime())) {
				acc.add(rf);

			} else if (useWH && rf.isViewable() && wxhs.contains(_toWxH_String(rf))) {
				acc.add(rf);

			} else if (useS1 && sha1s.contains(ca.getSha1(this).toString())) {
				acc.add(rf);
			}
		}
	}

	/**
	 * Narrows both sides in three stages: byte size, limited content checksum, then SHA-1. At each
	 * stage candidates are kept only if their key occurs among the selected files, and the
	 * selected keys are then cut to those found among candidates, so the checksum and SHA-1 are
	 * computed only for files that still could match. E.g. selected sizes {100, 200} and candidate
	 * sizes {100, 300}: the 300 candidates are filtered out, retainAll drops the 200 selected, and
	 * only size-100 files reach the checksum. Selected files left at the end go into acc; the
	 * remaining candidates are returned.
	 */
	private Collection<Regfi> accumulateDuplicate(Set<Regfi> acc) {
		Map<Long, Collection<Regfi>> sizesSelected =
				_createSizeMultiMap(Stream.of(fOrderedSelectedRfs), Fn.truePredicate());
		Map<Long, Collection<Regfi>> sizesCandidates =
				_createSizeMultiMap(Stream.of(fOrderedCandidateRfs), ca->sizesSelected.containsKey(CachedLong.valueOf(ca.getFileContentByteSize())));
		// Keep only keys that match
		sizesSelected.keySet().retainAll(sizesCandidates.keySet());

		Map<Integer, Collection<Regfi>> sumsSelected =
				_createChecksumMultiMap(_flattenOrderedStream(fProgression, sizesSelected), Fn.truePredicate());
		Map<Integer, Collection<Regfi>> sumsCandidates =
				_createChecksumMultiMap(_flattenOrderedStream(fProgression, sizesCandidates), ca->sumsSelected.containsKey(CachedInteger.valueOf(ca.getLimitedContentChecksum())));
		sumsSelected.keySet().retainAll(sumsCandidates.keySet());

		Map<Sha1, Collection<Regfi>> crypSelected =
				_createCryptMultiMap(this, _flattenOrderedStream(fProgression, sumsSelected), Fn.truePredicate());
		Map<Sha1, Collection<Regfi>> crypCandidates =
				_createCryptMultiMap(this, _flattenOrderedStream(fProgression, sumsCandidates), ca->crypSelected.containsKey(ca.getSha1(this)));
		crypSelected.keySet().retainAll(crypCandidates.keySet());

		acc.addAll(_flattenOrderedStream(null, crypSelected).collect(Collectors.toList()));

		return _flattenOrderedStream(null, crypCandidates).collect(Collectors.toList());
	}

	/**
	 * Looks up the known-duplicate registry for selected files whose SHA-1 is available now and
	 * returns the candidates listed as their duplicates. The peek records each selected SHA-1 that
	 * had such a candidate; the first stream must finish collecting before the second reads
	 * selectedSha1s and adds those selected files to acc.
	 */
	private Collection<Regfi> accumulateUnavailableDuplicate(Set<Regfi> acc) {
		Set<Sha1> selectedSha1s = SetFactory.createHashing();
		Set<Regfi> candidateSet = SetFactory.createHashing(fOrderedCandidateRfs);

		Set<Regfi> unavailableDuplicates =
				Stream.of(fOrderedSelectedRfs)
				.filter(RfPredicates.RF_SHA1_AVAIL_NOW)
				.map(Regfi::access)
				.map(ca->ca.getSha1(this))
				.flatMap(sha1->RfKnownDuplicate.streamDuplicateRfs(sha1)
						.filter(candidateSet::contains)
						.peek(rf->selectedSha1s.add(sha1)))
				.collect(SetFactory.into());
		acc.addAll(Stream.of(fOrderedSelectedRfs)
				.filter(RfPredicates.RF_SHA1_AVAIL_NOW)
				.map(Regfi::access)
				.filter(ca->selectedSha1s.contains(ca.getSha1(this)))
				.map(ContentAccess::getRf)
				.collect(SetFactory.into()));

		return unavailableDuplicates;
	}

	/**
	 * Flattens the map's groups into one stream in Regfi natural order. When prog is given, each
	 * file passes through it as a filter as the stream is consumed, which advances the progress
	 * count for the duplicate stages; with null nothing is counted.
	 */
	private static <K> Stream<Regfi> _flattenOrderedStream(Progression<Regfi> prog, Map<K, Collection<Regfi>> size) {
		Predicate<Regfi> then = prog != null ? prog : Fn.truePredicate();
		return size.values().stream()
				.flatMap(Collection::stream)
				.sorted()
				.filter(then);
	}

	private static Map<Long, Collection<Regfi>> _createSizeMultiMap(
			Stream<Regfi> rfs, Predicate<ContentAccess> pred) {
		ValuesKeyable<Long, Regfi> vkey = new ValuesKeyedSpines<>();
		// Files of zero size are left out, so empty files are not matched as duplicates here.
		rfs.map(Regfi::access)
				.filter(pred)
				.filter(ca->ca.getFileContentByteSize() > 0L)
				.forEach(ca->vkey.addMulti(CachedLong.valueOf(ca.getFileContentByteSize()), ca.getRf()));
		return vkey.toHashMap();
	}

	private static Map<Integer, Collection<Regfi>> _createChecksumMultiMap(
			Stream<Regfi> rfs, Predicate<ContentAccess> pred) {
		ValuesKeyable<Integer, Regfi> vkey = new ValuesKeyedLists<>();
		rfs.map(Regfi::access)
				.filter(pred)
				.forEach(ca->vkey.addMulti(CachedInteger.valueOf(ca.getLimitedContentChecksum()), ca.getRf()));
		return vkey.toHashMap();
	}

	private static Map<Sha1, Collection<Regfi>> _createCryptMultiMap(
			Cancel.Cancelable cancel, Stream<Regfi> rfs, Predicate<ContentAccess> pred) {
		ValuesKeyable<Sha1, Regfi> vkey = new ValuesKeyedLists<>();
		rfs.map(Regfi::access)
				.filter(pred)
				.filter(ca->ca.getSha1(cancel)!=null)
				.forEach(ca->vkey.addMulti(ca.getSha1(cancel), ca.getRf()));
		return vkey.toHashMap();
	}

	@SuppressWarnings("unused")
	private String sha1String(Regfi candidate) {
		return candidate.access().getSha1(this).toString();
	}

}
