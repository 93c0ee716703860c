/*
 * Finds groups of visually similar images among the viewable files. run starts the shared
 * pixelizer, and doPixelizerPass turns each file into a PixelScore holding its ARGB ints. It can
 * collapse byte-identical pixel arrays first, then doAllScorePass compares nearby pairs in
 * grayscale order and records each file's best match in fSimilarityMap. That map and the identical
 * list feed PixelSimilarityGraph, whose ordered groups are filtered by domain and series rules
 * before the completion callback runs on the Swing event thread. One Progression spans both
 * passes.
 */
package oz.zomg.fileaxy.task;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.cache.CachedEmptyArray;
import oz.zomg.fileaxy._common.gui.image.ImageUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Persister;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.HashBic;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfKnownDuplicate;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.gui.icon.RfThumbnailIcon;
import oz.zomg.fileaxy.gui.pixel.PixelScore;
import oz.zomg.fileaxy.gui.pixel.PixelSimilarity;
import oz.zomg.fileaxy.gui.pixel.PixelSimilarityGraph;
import oz.zomg.fileaxy.gui.pixel.TheArgbPixelizer;

import sun.security.util.BitArray;

public class CancelTask_SimilarPixels extends ABrowserCancelTask {
	private static final boolean _IS_PARALLEL_OP = true;
	private static final boolean _IS_PRELOAD_NON_ARGB16_DUPLICATE = HashBic.IS_USABLE && (false);
	private static final boolean _DEBUG = false;
	private static final int _NOTIFY_EVERY_MILLISEC = 10000;


	//WARNING :: Must use ConcurrentMap for Parallel-ops!
	private final Map<Regfi,PixelScore> fSimilarityMap;
	private final Persister.SimilarityConfig fSimilarityConfig;
	private final int fIconPixelHxW;
	private final boolean fIsIconHighQuality;
	/**
	 * Viewable input files only, sorted; doCompletion compares this array with fInDomainOfRfs to
	 * decide whether the domain filter runs.
	 */
	private final Regfi[] fViewableRfs;
	/**
	 * Files that a result group must touch; this is the same reference as fViewableRfs when none
	 * is given or the input equals it, so doCompletion then skips the filter.
	 */
	private final Regfi[] fInDomainOfRfs;
	private final BiConsumer<FilesBrowser,List<Regfi[]>> fCompletedFuture;
	private final Runnable fCancelationFuture;
	private long mNextNotificationEpoch;
	private int mPrevMapSize;
	private int mPrevThroughput;


	public CancelTask_SimilarPixels(	final FilesBrowser fb, final Persister.SimilarityConfig config
									,	final Regfi[] viewableRfs, final Regfi[] inDomainOfRfs
									,	final Runnable onCancelationFuture
									,	final BiConsumer<FilesBrowser,List<Regfi[]>> onCompletedFuture
	) {
		super(config.fScoringAlgorithm +" Similarity search", fb);

		fSimilarityMap = new ConcurrentHashMap();
		fSimilarityConfig = config;
		fIconPixelHxW = config.fIconPixelHxW;
		fIsIconHighQuality = config.fIsIconHighQuality;
		fCompletedFuture = onCompletedFuture;
		fCancelationFuture = onCancelationFuture;
		mNextNotificationEpoch = 0L;
		// The equality check below uses the unfiltered input, while doCompletion later compares
		// this filtered, sorted copy.
		fViewableRfs = Stream.of(viewableRfs)
			.filter(RfPredicates.RF_VIEWABLE_PREDICATE)
			.sorted()
			.toArray(Regfi.ARRAY_FACTORY);

		//Verify same RF data-set
		fInDomainOfRfs = Util.isNullOrEmpty(inDomainOfRfs) || Arrays.equals(viewableRfs, inDomainOfRfs)
			? fViewableRfs	//same
			: inDomainOfRfs;	//filter
	}


	/**
	 * The progress maximum is two steps per viewable file, e.g. 50 files give 100: the Progression
	 * is the filter predicate of the pixelize stream, and the score pass calls progress() once per
	 * file.
	 */
	@Override
	public void run() {
		if (fViewableRfs.length == 0) {
			cancel();
		}
		TheArgbPixelizer.INSTANCE.start();

		final long timetick = System.currentTimeMillis();
		final int maxProgress = 2 * fViewableRfs.length;
		final Progression<Regfi> progression = new Progression(maxProgress);
		doPixelizerPass(progression);
		StrUtil.formatDecimal_1_2((System.currentTimeMillis() - timetick) / 1000.0d);

		// The cancelation callback runs only after doPixelizerPass has returned.
		if (isCanceled() && fCancelationFuture != null) {
			fCancelationFuture.run();
		}
	}


	//============================================
	private void doPixelizerPass(final Progression<Regfi> progression) {
		final TheArgbPixelizer argbPixelizer = TheArgbPixelizer.INSTANCE;

		//=== PRE-LOAD ===
		if (_IS_PRELOAD_NON_ARGB16_DUPLICATE && HashBic.isUseIconDuplcate()) {
			final long dupCount = Stream.of(fViewableRfs)
				.filter(rf -> !rf.isInfoAvailable(ContentAccess.EAvailable.ARGB_PIXELS))
				.filter(RfKnownDuplicate::isDuplicated)
				.map(Regfi::access)
				.map(rfContent -> rfContent.getIcon(fIconPixelHxW, fIsIconHighQuality))
				.filter(RfThumbnailIcon.class::isInstance).map(RfThumbnailIcon.class::cast)
				.filter(Fn.not(RfThumbnailIcon::isFail))
				.filter(Fn.not(RfThumbnailIcon::isImagedAndAvailableNow))
				.count();
		}

		//Filters exclusion-rules for Pixelizer-ABLE content
		final PixelScore[] pixelScoreArray = Stream.of(fViewableRfs)
			.filter(progression)
			.map(rf -> new PixelScore(rf, argbPixelizer.getArgbInts(rf, fIconPixelHxW, fIsIconHighQuality)))
			.filter(pixscore -> pixscore.getArgbInts() != null)
			.toArray(PixelScore[]::new);

		// Canceled during pixelization: no scoring, no graph and no completion callback.
		if (isCanceled()) {
			return;
		}
		// _scoreIdenticals reorders pixelScoreArray by pixels and marks identical entries, so it
		// must run before doAllScorePass, which re-sorts by grayscale and reads those marks.
		final Regfi[] identicals = fSimilarityConfig.fIsNoTransform
			? _scoreIdenticals(fSimilarityMap, pixelScoreArray)
			:  Regfi.NO_RFS;
		doAllScorePass(progression, pixelScoreArray);
		doCompletion(createSimilarityOrderedRfGroupList(identicals));
	}
	//============================================


	private void doAllScorePass(final Progression<Regfi> progression, final PixelScore[] pixelScoreArray) {
		// Simple matching stops here, so the graph sees only entries that _scoreIdenticals put in
		// the map.
		if (fSimilarityConfig.isSimpleMatch()) {
			return;
		}
		mPrevThroughput = progression.getIndex();

		//=== SORT DATA ===
		Arrays.sort(pixelScoreArray,PixelScore.GRAYSCALE_COMPARATOR);
		// gscaleArray is index-aligned with pixelScoreArray after the GRAYSCALE_COMPARATOR sort,
		// and the window loop below depends on that alignment.
		final int[] gscaleArray = Stream.of(pixelScoreArray)
			.mapToInt(PixelScore::getAverageGray)
			.toArray();

		final int len = pixelScoreArray.length;
		// Copies into primitive arrays so the predicate reads plain ints; pyramid values come from
		// indices 256 to 259, so every ARGB array needs at least 260 ints.
		final int[] argbArray = new int[len];
		final int[] pyrdArray0 = new int[len];
		final int[] pyrdArray1 = new int[len];
		final int[] pyrdArray2 = new int[len];
		final int[] pyrdArray3 = new int[len];
		// A set bit means that entry was already made identical to another file.
		final BitArray bitArray = new BitArray(len);

		for (int c = 0; c < len; ++c) {
			final PixelScore pixscore = pixelScoreArray[c];
			argbArray[c] = pixscore.getAverageArgb();
			final int[] argbs = pixscore.getArgbInts();
			pyrdArray0[c] = argbs[256];
			pyrdArray1[c] = argbs[257];
			pyrdArray2[c] = argbs[258];
			pyrdArray3[c] = argbs[259];
			if (pixscore.isIdenticalToSomeRf()) {
				bitArray.set(c, true);
			}
		}


		//=== SCORE DATA ===
		final boolean hasScoreLimit = (fSimilarityConfig.fScoreLimit != Integer.MAX_VALUE);
		final int diffLimitInc;
		int ndxEnd;
		if (hasScoreLimit) {
			ndxEnd = 1;
			// The grayscale window width uses integer division, e.g. a limit of 5000 gives 1 + 4 =
			// 5, and any limit under 1024 gives 1.
			diffLimitInc = 1 + (fSimilarityConfig.fScoreLimit / 1024);
		}
		else {
			ndxEnd = len;
			diffLimitInc = Integer.MAX_VALUE;
		}

		// Each ndx is compared only with later indices, so each unordered pair is tried at most
		// once.
		for (int ndx = 0; (ndx < len) && !isCanceled(); ++ndx) {
			progression.progress();

			final PixelScore bgnScore = pixelScoreArray[ndx];
			final Regfi bgnRF = bgnScore.getRf();
			final boolean isBgnIdt = bitArray.get(ndx);
			final PixelSimilarity.TransformationScores bgnTranScore = new PixelSimilarity.TransformationScores(fSimilarityConfig, bgnRF);
			final int argb = bgnTranScore.getSourceAverage_Argb();
			final int bgnRed = ImageUtil.getRed(argb);
			final int bgnGrn = ImageUtil.getGrn(argb);
			final int bgnBlu = ImageUtil.getBlu(argb);
			final int bgnDistLimit = bgnTranScore.getDistanceSqrdLimit();

			// Grays [10,12,14,20] with an increment of 5 at ndx 0: ndxEnd moves from 1 to 3 and
			// stops at 20 (20-10 > 5), so only indices 1 and 2 are scored.
			final int ndxBgn = ndx + 1;
			final int ppfGray = gscaleArray[ndx];
			//End index carries over between passes and only advances
			for (	; (ndxEnd < len)
					&& (gscaleArray[ndxEnd] - ppfGray <= diffLimitInc)
				;	++ndxEnd
			) {
			}


			//=== SIMILARITY COMPARE ===
			final IntPredicate intPredicate = ndxPpf -> {
				// Pairs whose two members are both already identical to some file are skipped.
				if (isBgnIdt && bitArray.get(ndxPpf)) {
					return false;
				}
				if (!hasScoreLimit) {
					return true;
				}

				final int ppfArgb = argbArray[ndxPpf];
				// Masks before shifting so the alpha byte cannot sign-extend into the red value.
				final int ppfRed = (ppfArgb & 0xff0000) >> 16;
				final int ppfGrn = (ppfArgb & 0xff00) >> 8;
				final int ppfBlu = ppfArgb & 0xff;
				final int redDif = bgnRed - ppfRed;
				final int grnDif = bgnGrn - ppfGrn;
				final int bluDif = bgnBlu - ppfBlu;

				// Squared RGB distance of the averages, e.g. differences (10,20,5) give 100+400+25
				// = 525, checked against this file's limit.
				if (redDif * redDif + grnDif * grnDif + bluDif * bluDif > bgnDistLimit) {
					return false;
				}

				// A last quick check on the four pyramid values before the full score is computed.
				return bgnTranScore.isSomePyramidTransformsMatch(
						pyrdArray0[ndxPpf], pyrdArray1[ndxPpf]
					,	pyrdArray2[ndxPpf], pyrdArray3[ndxPpf]
				);
			};
			//=== Runnable for parallel OR in line Consumer
			final Consumer<PixelScore> scoreConsumer = pixScrPP -> {
				final int[] pixelInts = pixScrPP.getArgbInts();

				// Integer.MAX_VALUE from getScoreNow means no acceptable match.
				final int bgnTIndex = bgnTranScore.getScoreNow(false, pixelInts);
				if (bgnTIndex == Integer.MAX_VALUE) {
					return;
				}

				final Regfi ppfRF = pixScrPP.getRf();
				// The same score is offered to both files, so either or both may take the other as
				// their closer match.
				final boolean isABgnBest = bgnScore.isCloserMatch(ppfRF,bgnTIndex);
				final boolean isAPpfBest = pixScrPP.isCloserMatch(bgnRF,bgnTIndex);

				if (isABgnBest || isAPpfBest) {
					// The lock covers each check-then-put, so parallel threads scoring the same
					// file cannot interleave between the check and the put.
					synchronized (fSimilarityMap) {
						if (isABgnBest && !bgnScore.wasInSimilarityMap()) {
							fSimilarityMap.put(bgnRF,bgnScore);
						};
						if (isAPpfBest && !pixScrPP.wasInSimilarityMap()) {
							fSimilarityMap.put(ppfRF,pixScrPP);
						};
					}
				}
			};


			//=== PARALLEL PROCESS ===
			final IntStream gscaleStream = IntStream.range(ndxBgn, ndxEnd).filter(intPredicate);
			final Stream<PixelScore> scoreStream = (_IS_PARALLEL_OP)
				? gscaleStream.mapToObj(ndx2 -> pixelScoreArray[ndx2]).parallel()
				: gscaleStream.mapToObj(ndx2 -> pixelScoreArray[ndx2]).peek(scoreConsumer);
			// forEach is the terminal operation that drives the parallel stream, so every pair for
			// this ndx finishes before the next ndx starts.
			if (_IS_PARALLEL_OP) {
				scoreStream.forEach(scoreConsumer);
			}
		}
		//=== PARALLEL PROCESS ===

		doPartiallyProcessed(progression.getIndex(), true);
		progression.finish();
	}


	/**
	 * Sorting by PIXELS_COMPARATOR makes equal arrays adjacent, and this method also reorders the
	 * caller's array. With arrays A,A,B,C,C it finds the runs [0,2) and [3,5), skips the lone B,
	 * and returns two best RFs; an empty array returns none.
	 */
	private static Regfi[] _scoreIdenticals(final Map<Regfi,PixelScore> simiMap, final PixelScore[] pixScrArr) {
		final Stream.Builder<Regfi> builder = Stream.builder();

		Arrays.sort(pixScrArr, PixelScore.PIXELS_COMPARATOR);
		final int len = pixScrArr.length;
		int ndx = 0;
		int ndxBgn = 0;
		int[] ppAry = (len != 0)
			? pixScrArr[0].getArgbInts()
			: CachedEmptyArray.NO_INTS;
		for (++ndx; ndx < len; ++ndx) {
			final int[] bgnAry = pixScrArr[ndx].getArgbInts();
			if (!Arrays.equals(bgnAry,ppAry)) {
				// Only runs of two or more count as identical.
				if (ndx - ndxBgn > 1) {
					//Select/populate best RF
					final Regfi bestRf = _scoreAsIdentical(ndxBgn, ndx, pixScrArr, simiMap);
					builder.accept(bestRf);
				}
				ppAry = bgnAry;
				ndxBgn = ndx;
			}
		}
		//Trailing run of identical pixels
		if (len - ndxBgn > 1) {
			builder.accept(_scoreAsIdentical(ndxBgn, len, pixScrArr, simiMap));
		}
		return builder.build()
			.toArray(Regfi.ARRAY_FACTORY);
	}


	/**
	 * Links each entry of the run to its predecessor, and the first to the last, forming a ring:
	 * with X,Y,Z, X→Z, Y→X, Z→Y. Each entry goes into the map, and the first RF is returned as
	 * best.
	 */
	private static Regfi _scoreAsIdentical(final int ndxBgn, final int ndxEnd, final PixelScore[] pixScrArr, final Map<Regfi,PixelScore> simiMap) {
		final Regfi bestRF = pixScrArr[ndxBgn].getRf();
		final Regfi bgnRF = pixScrArr[ndxEnd - 1].getRf(); //Copy "original" state of RF array

		for (int ndx = ndxBgn; ndx < ndxEnd; ++ndx) {
			final PixelScore pixscore = pixScrArr[ndx];
			//First match references last original item while mutating non-original references after
			final Regfi otherRF = (ndx != ndxBgn) ? pixScrArr[ndx - 1].getRf() : bgnRF;
			final Regfi thisRF = pixscore.getRf();

			pixScrArr[ndx].setIdenticalTo(otherRF);
			simiMap.put(thisRF,pixscore);

			TheArgbPixelizer.INSTANCE.tidy(bestRF, thisRF);
		}
		return bestRF;
	}


	/**
	 * The graph receives a read-only view, so it cannot change the scores.
	 */
	private List<Regfi[]> createSimilarityOrderedRfGroupList(final Regfi[] identicals) {
		final PixelSimilarityGraph simjoiner = new PixelSimilarityGraph(this, identicals, Collections.unmodifiableMap(fSimilarityMap));
		return simjoiner.getRelatedOrderedRfList();
	}

	/**
	 * removeIf with the negated predicate keeps only groups that have at least one member in
	 * fInDomainOfRfs.
	 */
	private void applyDomainFilter(final List<Regfi[]> similarList) {
		final Set<Regfi> hashSet = SetFactory.createHashing(fInDomainOfRfs);
		similarList.removeIf(((Predicate<Regfi[]>) rfArray -> Stream.of(rfArray).anyMatch(hashSet::contains))
			.negate()
		);
	}


	//Philosophy :: ONLY content originating from Sequence are excluded... Relations to themselves & third party content are included
	private static void _applySameSeriesExclusionFilter(final List<Regfi[]> similarList) {
		// Drops groups of fewer than two members. It also drops groups whose later members are all
		// sequenced, share the first member's parent path and share its alpha prefix; the first
		// member's own sequencing is not checked.
		similarList.removeIf(((Predicate<Regfi[]>) rfArray -> {
				if (rfArray.length < 2) {
					return false;
				}
				final String PATH_NAME = rfArray[0].getParentPathName();
				final String PFX_NAME = rfArray[0].getAlphaPrefix();

				return Stream.of(rfArray).skip(1)
					.anyMatch(rf -> !rf.isAlphanumSequenced()
									|| !PathNameUtil.isEqual(PATH_NAME, rf.getParentPathName())
									|| !PFX_NAME.equals(rf.getAlphaPrefix()) );
			})
			.negate()
		);
	}


	private void doPartiallyProcessed(final int reached, final boolean isFinal) {
	}


	/**
	 * Both filters change the list in place before the callback receives it, and the callback is
	 * skipped when the task is canceled.
	 */
	private void doCompletion(final List<Regfi[]> similarList) {
		if (!Arrays.equals(fViewableRfs, fInDomainOfRfs)) {
			applyDomainFilter(similarList);
		}
		if (fSimilarityConfig.fIsExcludeSameSeries) {
			_applySameSeriesExclusionFilter(similarList);
		}

		if (fCompletedFuture != null && !isCanceled()) {
			SwingUtilities.invokeLater(() -> fCompletedFuture.accept(provideFilesBrowser(), similarList));
		}
	}

}
