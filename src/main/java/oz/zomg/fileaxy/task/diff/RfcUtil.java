/*
 * Sets comparison flags on the Fod entries of two file trees being diffed (left/right, FROM/TO):
 * same relative path, empty-file clones, relative size, content clones, duplicates within one
 * side, relative modification time, and move/rename candidates. Most methods put one side into a
 * map keyed by relative path, stream the other side through it, and flag both members of each
 * matched pair. Content checks go from cheap to costly: size, then checksum, then SHA-1 with
 * isEquivalent, and each stage passes through the Progression predicate so cancellation stops
 * further reads. Later methods filter on isOtherRelative, so flagRelativePath has to run before
 * them. When isMultiDiskRelative is set, ExchangerThread splits the hashing of the two sides
 * between threads.
 */
package oz.zomg.fileaxy.task.diff;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.cache.CachedLong;
import oz.zomg.fileaxy._common.io.Sha1;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyable;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyedLists;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.service.ExchangerThread;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy.core.file.RfCentral;
import oz.zomg.fileaxy.task.ABrowserCancelTask.Progression;
import oz.zomg.fileaxy.task.diff.Fod.RelFileContent;

public class RfcUtil implements Design.Utility {
    /**
     * Every member is static; the private constructor keeps the class from being instantiated.
     */
    private RfcUtil() {}

    /** When true, multi-disk relatives are read sequentially as well instead of in parallel. */
    private static final boolean _IS_NON_PARALLELIZED_MULTI_DISK_READS_CORRECTLY = false;
    private static final boolean _DEBUG = false;

    /**
     * Pairs each left entry with the right entry at the same relative path, when both are
     * directories or both are files, and marks both with setIsOtherRelative; unmatched entries are
     * left untouched.
     */
    static <AF extends Fod.AFodder> void flagRelativePath(final Stream<AF> leftStream, final Stream<AF> rightStream) {
        // Collectors.toMap throws IllegalStateException if two right entries share a relative
        // path, so each side must have unique paths.
        final Map<Path, AF> rightsByPath = rightStream.collect(Collectors.toMap(Fod::getRelativePath, UnaryOperator.identity()));
        final UnaryOperator<AF> rightOf = (AF af) -> rightsByPath.get(af.getRelativePath());
        // Compares the paths' string forms, so the pair must also match textually, not only as
        // Path keys in the map.
        final Predicate<AF> isSamePath = (AF af) -> rightOf.apply(af).getRelativePath().toString().equals(af.getRelativePath().toString());
        // peek flags the left entry, then the pipeline maps back through its path to the right
        // entry and flags that one too; forEach is the terminal operation that makes the peek run.
        leftStream
                .filter(af -> rightOf.apply(af) != null)
                .filter(isSamePath)
                .filter(af -> rightOf.apply(af).isDirectory() == af.isDirectory())
                .map(Fod.AFodder.class::cast)
                .peek(Fod.AFodder::setIsOtherRelative)
                .map(Fod::getRelativePath)
                .map(rightsByPath::get)
                .forEach(Fod.AFodder::setIsOtherRelative);
    }

    /**
     * Treats two empty files at the same relative path as clones without reading them; both must
     * already be other-relatives and not yet clones, and toMap throws on duplicate paths.
     */
    static void flagRelativeZero(final Stream<Fod.RelFileContent> empties, final Stream<Fod.RelFileContent> otherContentsNonclone) {
        final Map<Path, Fod.RelFileContent> emptiesByPath = otherContentsNonclone
                .filter(Fod.RelFileContent::isEmpty)
                .filter(Fod.AFodder::isOtherRelative)
                .filter(Fn.not(Fod.RelFileContent::isClone))
                .collect(Collectors.toMap(Fod::getRelativePath, UnaryOperator.identity()));
        empties
                .filter(Fod.RelFileContent::isEmpty)
                .filter(Fod.AFodder::isOtherRelative)
                .filter(Fn.not(Fod.RelFileContent::isClone))
                .filter(em -> emptiesByPath.containsKey(em.getRelativePath()))
                .peek(Fod.RelFileContent::setIsCloneOf)
                .map(Fod::getRelativePath)
                .map(emptiesByPath::get)
                .forEach(Fod.RelFileContent::setIsCloneOf);
    }

    /**
     * Despite the names, the first stream becomes the path map and the second becomes the array
     * that is walked; only other-relatives with size above zero take part. Flags describe the
     * counterpart: for a 100-byte entry whose relative has 250 bytes, the entry gets
     * setIsRelativeLarger and the relative gets setIsRelativeSmaller.
     */
    static void flagRelativeSize(final Stream<Fod.RelFileContent> candidatesZo, final Stream<Fod.RelFileContent> otherContentsZo) {
        final Map<Path, Fod.RelFileContent> otherContentsByPath = candidatesZo
                .filter(Fod.AFodder::isOtherRelative)
                .filter(rfc -> rfc.getSize() > 0)
                .collect(Collectors.toMap(Fod::getRelativePath, UnaryOperator.identity()));

        // Materialised as an array because a stream can be consumed only once, and the three
        // passes below each walk it.
        final Fod.RelFileContent[] otherContentZo = otherContentsZo
                .filter(Fod.AFodder::isOtherRelative)
                .filter(rfc -> rfc.getSize() > 0)
                .toArray(RFC_ARRAY_FACTORY);
        // Holds only when every nonempty other-relative on one side has a nonempty partner on the
        // other.
        assert otherContentsByPath.size() == otherContentZo.length;

        final Predicate<Fod.RelFileContent> hasPath = (final Fod.RelFileContent rfc) -> otherContentsByPath.containsKey(rfc.getRelativePath());
        final ToLongFunction<Fod.RelFileContent> sizeOther = (final Fod.RelFileContent rfc) -> otherContentsByPath.get(rfc.getRelativePath()).getSize();

        // Equal sizes: both entries of the pair get setIsRelativeEqSize.
        Stream.of(otherContentZo)
                .filter(hasPath)
                .filter(rfc -> rfc.getSize() == sizeOther.applyAsLong(rfc))
                .peek(Fod.RelFileContent::setIsRelativeEqSize)
                .map(Fod::getRelativePath)
                .map(otherContentsByPath::get)
                .forEach(Fod.RelFileContent::setIsRelativeEqSize);

        // Entries for which isRelativeSameSize holds are skipped before the strictly-smaller and
        // strictly-larger passes.
        Stream.of(otherContentZo)
                .filter(Fn.not(Fod.RelFileContent::isRelativeSameSize))
                .filter(hasPath)
                .filter(rfc -> rfc.getSize() < sizeOther.applyAsLong(rfc))
                .peek(Fod.RelFileContent::setIsRelativeLarger)
                .map(Fod::getRelativePath)
                .map(otherContentsByPath::get)
                .forEach(Fod.RelFileContent::setIsRelativeSmaller);

        Stream.of(otherContentZo)
                .filter(Fn.not(Fod.RelFileContent::isRelativeSameSize))
                .filter(hasPath)
                .filter(rfc -> rfc.getSize() > sizeOther.applyAsLong(rfc))
                .peek(Fod.RelFileContent::setIsRelativeSmaller)
                .map(Fod::getRelativePath)
                .map(otherContentsByPath::get)
                .forEach(Fod.RelFileContent::setIsRelativeLarger);
    }

    /**
     * Confirms content equality of same-path relatives that are nonempty, not yet clones and
     * same-sized, escalating from checksum to SHA-1, and marks confirmed pairs with setIsCloneOf.
     * Returns early if progress already says stop or no left entry qualifies.
     */
    static void flagClonedRelatives(final Stream<Fod.RelFileContent> left, final Stream<Fod.RelFileContent> right,
                                    final Progression<Fod.RelFileContent> progress, final boolean isMultiDiskRelative) {
        if (!progress.isContinue()) return;

        // Right side keyed by path; toMap throws if a path appears twice.
        final Map<Path, Fod.RelFileContent> rightByLeftPath = right
                .filter(Fn.not(Fod.RelFileContent::isEmpty))
                .filter(Fod.AFodder::isOtherRelative)
                .filter(Fn.not(Fod.RelFileContent::isClone))
                .collect(Collectors.toMap(Fod::getRelativePath, UnaryOperator.identity()));
        final UnaryOperator<Fod.RelFileContent> rightOfLeft = (final Fod.RelFileContent leftRfc) -> rightByLeftPath.get(leftRfc.getRelativePath());

        final Fod.RelFileContent[] left2 = left
                .filter(Fn.not(Fod.RelFileContent::isEmpty))
                .filter(Fod.AFodder::isOtherRelative)
                .filter(Fn.not(Fod.RelFileContent::isClone))
                .filter(Fod.RelFileContent::isRelativeSameSize)
                .toArray(RFC_ARRAY_FACTORY);

        if (left2.length == 0) {
            return;
        }

        // hashLeft computes a SHA-1 with the progression's cancelable; hashLeftRight applies it to
        // the right counterpart of a left entry instead.
        final Consumer<Fod.RelFileContent> hashLeft = (final Fod.RelFileContent leftRfc) -> leftRfc.getSha1(progress.getCancelable());
        final Consumer<Fod.RelFileContent> hashLeftRight = (final Fod.RelFileContent leftRfc) -> hashLeft.accept(rightOfLeft.apply(leftRfc));

        if (!isMultiDiskRelative || _IS_NON_PARALLELIZED_MULTI_DISK_READS_CORRECTLY) {
            // Each sorted stage is stateful and buffers every upstream element before emitting
            // any, so all left checksums are read, then compared, then all left SHA-1s, then the
            // right ones, in batches rather than interleaved per file. progress is tested again
            // after each barrier so a cancel stops the next batch.
            Stream.of(left2)
                    .sorted()
                    .filter(progress)
                    .peek(Fod.RelFileContent::getChecksum)
                    .filter(Fod.RelFileContent::isChecksumAvailableNow)
                    .sorted(Fn.encounterOrderComparator())
                    .filter(progress)
                    .filter((rfc) -> rfc.getChecksum() == rightOfLeft.apply(rfc).getChecksum())
                    .sorted(Fn.encounterOrderComparator())
                    .filter(progress)
                    .peek(hashLeft)
                    .filter(Fod.RelFileContent::isCryptHashAvailableNow)
                    .sorted(Fn.encounterOrderComparator())
                    .filter(progress)
                    .peek(hashLeftRight)
                    .filter((rfc) -> rightOfLeft.apply(rfc).isCryptHashAvailableNow())
                    .filter(rfc -> rightOfLeft.apply(rfc).isEquivalent(rfc))
                    .peek(Fod.RelFileContent::setIsCloneOf)
                    .map(rightOfLeft::apply)
                    .peek(Fod.RelFileContent::setIsCloneOf)
                    .count();
            return;
        }

        // left and right sides are read in parallel threads
        final Set<Path> fodPaths = Stream.of(left2).map(Fod.AFodder::getRelativePath).collect(SetFactory.into());
        // Mutates rightByLeftPath, dropping right entries that have no qualifying left;
        // rightOfLeft sees the pruned map, but every left2 path stays.
        rightByLeftPath.keySet().retainAll(fodPaths);
        final Stream<Fod.RelFileContent> rightChecksumming = rightByLeftPath.values().stream();

        // Checksums the remaining right entries on a separate thread; its array result is
        // collected later through exchange(null).
        final var chkThread =
                new ExchangerThread<>(
                        "checksumRelatives",
                        progress,
                        rightChecksumming,
                        (who, comparisonRelatives)
                                -> comparisonRelatives.sorted().filter(who).peek(Fod.RelFileContent::getChecksum).filter(Fod.RelFileContent::isChecksumAvailableNow).toArray(RFC_ARRAY_FACTORY)
                );
        // Meanwhile the current thread checksums the left entries and groups them by checksum;
        // despite its name, rightByArg holds left entries.
        final Map<Long, List<Fod.RelFileContent>> rightByArg = Stream.of(left2)
                .sorted()
                .filter(progress)
                .peek(Fod.RelFileContent::getChecksum)
                .filter(Fod.RelFileContent::isChecksumAvailableNow)
                .collect(Collectors.groupingBy(RelFileContent::getChecksum));

        try {
            // Blocks until the right-side checksums are ready; may throw InterruptedException.
            final Stream<Fod.RelFileContent> sha1Relatives = Stream.of(chkThread.exchange(null));
            final BlockingQueue<Fod.RelFileContent> leftRightCompareds = new LinkedBlockingQueue<>();
            final String chk = "FROM sha1Relatives";
            // A producer thread takes left entries whose checksum equals any right checksum (a
            // value match, not a path match), hashes them and queues those with a SHA-1. A left
            // can be queued more than once when several rights share its checksum; the path-based
            // isEquivalent check below decides the result.
            final ExchangerThread<BlockingQueue<Fod.RelFileContent>, Stream<Fod.RelFileContent>, Fod.RelFileContent[]> sha1Thread
                    = new ExchangerThread<>(
                    chk,
                    leftRightCompareds,
                    sha1Relatives
                            .mapToLong(RelFileContent::getChecksum)
                            .filter(rightByArg::containsKey)
                            .mapToObj(rightByArg::get)
                            .flatMap(List::stream)
                            .filter(progress),
                    (c, comparisonRelatives) -> {
                        comparisonRelatives
                                .peek(hashLeft)
                                .filter(Fod.RelFileContent::isCryptHashAvailableNow)
                                .forEach(c::offer);
                        // Sentinel marking the end of production; the consumer compares it by
                        // identity.
                        c.offer(Fod.RelFileContent.NONE);
                        return null;
                    }
            );
            Fod.RelFileContent leftX;
            // Consumer on the current thread: while the producer hashes further lefts, this hashes
            // each queued left's right counterpart and flags the pair when the hashes are
            // equivalent. It stops at the sentinel or when progress rejects an entry.
            while ((leftX = leftRightCompareds.take()) != Fod.RelFileContent.NONE && progress.test(leftX)) {
                hashLeftRight.accept(leftX);
                final Fod.RelFileContent rightX = rightOfLeft.apply(leftX);
                if (rightX.isCryptHashAvailableNow() && leftX.isEquivalent(rightX)) {
                    leftX.setIsCloneOf();
                    rightX.setIsCloneOf();
                }
            }
            // Waits for the producer thread to finish before the method returns.
            sha1Thread.exchange(null);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Finds content duplicates within one side: groups nonempty files by size, then by checksum,
     * then sorts by SHA-1 so identical files sit next to each other, and marks each equivalent
     * neighbouring pair with setIsIntraDuplicate.
     */
    static void flagIntraDuplicates(final Progression<Fod.RelFileContent> progress, final Stream<Fod.RelFileContent> right) {
        if (!progress.isContinue()) return;

        final ValuesKeyable<Long, Fod.RelFileContent> bySize = new ValuesKeyedLists<>();
        final ValuesKeyable<Long, Fod.RelFileContent> byArg = new ValuesKeyedLists<>();

        right
                .filter(Fn.not(Fod.RelFileContent::isEmpty))
                .forEach(rb -> bySize.addMulti(CachedLong.valueOf(rb.getSize()), rb));
        // Prunes the size groups before any checksum is read.
        bySize.removeOnesies();

        final Fod.RelFileContent[] arraySize = bySize.stream()
                .map(bySize::get)
                .flatMap(Collection::stream)
                .sorted()
                .filter(progress)
                .peek(Fod.RelFileContent::getChecksum)
                .filter(Fod.RelFileContent::isChecksumAvailableNow)
                .toArray(RFC_ARRAY_FACTORY);
        Stream.of(arraySize)
                .forEach(rb -> byArg.addMulti(CachedLong.valueOf(rb.getChecksum()), rb));
        byArg.removeOnesies();

        // The inner toArray finishes all SHA-1 hashing, under the progression's cancelable, before
        // sorting starts; only entries with a crypt hash available reach _CRYPT_HASH_COMPARATOR,
        // which itself calls getSha1 with Cancel.NO_CANCELER.
        final Fod.RelFileContent[] array = Stream.of(byArg.stream()
                        .map(byArg::get)
                        .flatMap(Collection::stream)
                        .sorted()
                        .filter(progress)
                        .peek(rb -> rb.getSha1(progress.getCancelable()))
                        .filter(Fod.RelFileContent::isCryptHashAvailableNow)
                        .toArray(RFC_ARRAY_FACTORY))
                .sorted(_CRYPT_HASH_COMPARATOR)
                .toArray(RFC_ARRAY_FACTORY);
        if (array.length == 0) return;

        // Only neighbours are compared: for equivalent A, B, C in a row, A–B and then B–C match,
        // so all three get flagged.
        RelFileContent prevRb = array[0];
        for (int rx = 1; rx < array.length; rx++) {
            final RelFileContent rightX = array[rx];
            if (prevRb.isEquivalent(rightX)) {
                prevRb.setIsIntraDuplicate();
                rightX.setIsIntraDuplicate();
            }
            prevRb = rightX;
        }
    }

    /**
     * Compares the modification times of same-path, non-empty, non-clone relatives on both sides
     * and flags them via {@code setIsRelativeNewer}.
     */
    static void flagNewer(final Stream<Fod.RelFileContent> left, final Stream<Fod.RelFileContent> right) {
        // Entries with a modification time at or below the cutoff constant are excluded, as are
        // non-relatives, clones and empty files; toMap below throws if a path repeats on one side.
        final Predicate<Fod.RelFileContent> FLAGGER_PREDICATE
                = ((Predicate<Fod.RelFileContent>) (rfc -> rfc.getModifEpochMillisec() > 347133600000L)) // 1981/1/1
                .and(Fod.AFodder::isOtherRelative)
                .and(Fn.not(Fod.RelFileContent::isClone))
                .and(Fn.not(Fod.RelFileContent::isEmpty));
        final Map<Path, Fod.RelFileContent> lefts = left.filter(FLAGGER_PREDICATE).collect(Collectors.toMap(Fod::getRelativePath, UnaryOperator.identity()));
        final Map<Path, Fod.RelFileContent> rights = right.filter(FLAGGER_PREDICATE).collect(Collectors.toMap(Fod::getRelativePath, UnaryOperator.identity()));

        // An entry is flagged when its relative's time plus 2000 ms exceeds its own. Example: left
        // 10_000, right 20_000 flags only left (22_000 > 10_000, 12_000 ≤ 20_000); left 10_000,
        // right 11_000 flags both, so times within 2 s mark both sides.
        rights.entrySet().stream()
                .filter(entry -> lefts.containsKey(entry.getKey()))
                .filter(entry -> lefts.get(entry.getKey()).getModifEpochMillisec() + 2_000 > entry.getValue().getModifEpochMillisec())
                .map(Map.Entry::getValue)
                .forEach(Fod.RelFileContent::setIsRelativeNewer);

        lefts.entrySet().stream()
                .filter(entry -> rights.containsKey(entry.getKey()))
                .filter(entry -> rights.get(entry.getKey()).getModifEpochMillisec() + 2_000 > entry.getValue().getModifEpochMillisec())
                .map(Map.Entry::getValue)
                .forEach(Fod.RelFileContent::setIsRelativeNewer);
    }

    /**
     * Expects xs ordered so that equivalent entries are adjacent, as getMoveRenameCandidates
     * returns them. Pairs neighbours from different sources whose content is equivalent, marks
     * both as clones, and maps the FROM entry to the other one.
     */
    static Map<Fod, Fod> createFromToMoveRenameFodMap(final Fod.RelFileContent[] xs) {
        final Map<Fod, Fod> result = new HashMap<>(128);
        for (int ix = 1; ix < xs.length; ix++) {
            final Fod.RelFileContent prev = xs[ix - 1];
            final Fod.RelFileContent next = xs[ix];
            if (prev.getSource() != next.getSource()
                    && !result.containsKey(prev) // if prev is already in the k:v, its next-equivalent is already in
                    && prev.isEquivalent(next)) {
                // Skips next so it cannot also be paired with its own successor; in FROM, TO, TO
                // only the first TO is paired.
                ++ix;
                prev.setIsCloneOf();
                next.setIsCloneOf();
                // The key is always the FROM-side entry, whichever of the two came first in the
                // sort order.
                if (prev.getSource() == Fod.ESource.FROM) {
                    result.put(prev, next);
                } else {
                    result.put(next, prev);
                }
                if (Fod.RelFileContent.isUseCryptHash()) Fod.RelFileContent.shareMemory(prev, next);
            }
        }

        return result;
    }

    /**
     * Builds the sorted list of possible moves or renames: entries without a same-path relative
     * and not yet clones, checksummed, and kept only when their checksum is shared and a
     * same-sized partner exists. The kept entries are SHA-1 hashed, sequentially or split by side
     * across threads, and sorted with _CRYPT_HASH_COMPARATOR. Returns the shared empty array on
     * cancellation or when there are no candidates.
     */
    static Fod.RelFileContent[] getMoveRenameCandidates(
            final ValuesKeyable<Long, Fod.RelFileContent> ogSizeToRightRelatives,
            final Progression<Fod.RelFileContent> progress,
            final boolean isMultiDiskRelative
    ) {
        if (!progress.isContinue()) return _NO_RFCS;

        final Fod.RelFileContent[] ogMoveRenameCandidates = ogSizeToRightRelatives.stream()
                .map(ogSizeToRightRelatives::get)
                .flatMap(Collection::stream)
                .filter(Fn.not(Fod.AFodder::isOtherRelative))
                .filter(Fn.not(Fod.RelFileContent::isClone))
                .sorted()
                .filter(progress)
                .peek(Fod.RelFileContent::getChecksum)
                .filter(Fod.RelFileContent::isChecksumAvailableNow)
                .toArray(RFC_ARRAY_FACTORY);
        if (ogMoveRenameCandidates.length <= 0 || !progress.isContinue()) return _NO_RFCS;

        final ValuesKeyable<Long, Fod.RelFileContent> ogSortedChecksumToRightRelatives = new ValuesKeyedLists<>();
        for (final Fod.RelFileContent ogCand : ogMoveRenameCandidates)
            ogSortedChecksumToRightRelatives.addMulti(CachedLong.valueOf(ogCand.getChecksum()), ogCand);

        final Set<Fod.RelFileContent> leftsWithDupeSizes = SetFactory.createHashing(128);
        for (final Map.Entry<Long, Collection<Fod.RelFileContent>> ogEntry : ogSortedChecksumToRightRelatives.iterateMapEntries()) {
            final Collection<Fod.RelFileContent> right = ogEntry.getValue();
            // A checksum seen only once among the candidates cannot pair, so it is skipped.
            if (right.size() < 2) continue;
            for (final Fod.RelFileContent rfc : right) {
                final long mySize = rfc.getSize();
                if (leftsWithDupeSizes.contains(rfc)) continue;

                // rfc2 comes from the whole size group of the input map, so it need not be a
                // candidate or share the checksum; the first non-clone, different entry of equal
                // size adds both to the set.
                for (final Fod.RelFileContent rfc2 : ogSizeToRightRelatives.get(CachedLong.valueOf(mySize))) {
                    if (rfc != rfc2
                            && !rfc2.isClone()
                            && mySize == rfc2.getSize()) {
                        leftsWithDupeSizes.add(rfc);
                        leftsWithDupeSizes.add(rfc2);
                        break;
                    }
                }
            }
        }

        final Stream<Fod.RelFileContent> toProcess = leftsWithDupeSizes.stream();
        final Stream<Fod.RelFileContent> toPh2;
        if (!isMultiDiskRelative || _IS_NON_PARALLELIZED_MULTI_DISK_READS_CORRECTLY) {
            toPh2 = _getMoveRenameCandidates_Phase2(progress, toProcess);
        } else {
            toPh2 = _parallelPhase2(progress, toProcess);
        }
        // The set's hashing order is arbitrary; this sort puts equivalent contents side by side
        // for createFromToMoveRenameFodMap.
        return toPh2
                .sorted(_CRYPT_HASH_COMPARATOR)
                .toArray(RFC_ARRAY_FACTORY);
    }

    /**
     * Splits the entries by Fod::isTo: the TO group is hashed on a separate thread, the other
     * group through the current thread's stream.
     */
    private static Stream<Fod.RelFileContent> _parallelPhase2(
            final Progression<Fod.RelFileContent> progress,
            final Stream<Fod.RelFileContent> toProcess) {
        // partitioningBy always yields both the FALSE and TRUE keys, so the get calls below never
        // return null.
        final Map<Boolean, List<Fod.RelFileContent>> relatives = toProcess
                .sorted()
                .collect(Collectors.partitioningBy(Fod::isTo));

        final Stream<Fod.RelFileContent> fromList = relatives.get(Boolean.FALSE).stream();
        final Stream<Fod.RelFileContent> toList = relatives.get(Boolean.TRUE).stream();

        @SuppressWarnings("unchecked")
        final ExchangerThread<Progression<Fod.RelFileContent>, Stream<Fod.RelFileContent>, Fod.RelFileContent[]> toThread
                = new ExchangerThread<>(
                "TO GetMoveRenameCandidates_Phase2",
                progress,
                toList,
                (me, toLeftRelatives) ->
                        RfcUtil._getMoveRenameCandidates_Phase2(me, toLeftRelatives).toArray(RFC_ARRAY_FACTORY)
        );

        try {
            // The FROM pipeline is only built here and runs when the caller consumes the
            // concatenated stream; exchange(null) blocks until the TO thread returns its array.
            return Stream.concat(
                    RfcUtil._getMoveRenameCandidates_Phase2(progress, fromList),
                    Stream.of(toThread.exchange(null))
            );
        } catch (InterruptedException ie) {
            // On interruption the flag is restored and an empty stream returned, so the caller
            // ends with no candidates.
            ie.printStackTrace();
            Thread.currentThread().interrupt();
            return Stream.empty();
        }
    }

    /**
     * Lazy pipeline: nothing is read until a terminal operation consumes it, and it keeps only
     * entries whose SHA-1 became available.
     */
    private static Stream<Fod.RelFileContent> _getMoveRenameCandidates_Phase2(
            final Progression<Fod.RelFileContent> progress, final Stream<Fod.RelFileContent> toProcess
    ) {
        return toProcess
                .sorted()
                .filter(progress)
                .peek(x -> x.getSha1(progress.getCancelable()))
                .filter(Fod.RelFileContent::isCryptHashAvailableNow);
    }

    /**
     * Orders by size, checksum, SHA-1, relative path, then source, so files with identical content
     * are adjacent and ties still sort the same way on every run.
     */
    private static final Comparator<RelFileContent> _CRYPT_HASH_COMPARATOR =
            Comparator.<RelFileContent>comparingLong(Fod.AFodder::getSize)
                    .thenComparingLong(RelFileContent::getChecksum)
                    .thenComparing(x -> x.getSha1(Cancel.NO_CANCELER), Sha1.COMPARATOR)
                    .thenComparing(Fod.AFodder::getRelativePath) // may need smarter parent handling?
                    .thenComparing(Fod::getSource);

    private static final RelFileContent[] _NO_RFCS = new RelFileContent[0];
    /**
     * Every zero-length request returns the same shared empty array instead of allocating a new
     * one.
     */
    static final IntFunction<RelFileContent[]> RFC_ARRAY_FACTORY
        = (int size) -> size != 0 ? new RelFileContent[size] : _NO_RFCS;

    /**
     * Only when crypt hashing is enabled: stores modification time, size and SHA-1 of each
     * nonempty hashed entry into the central record looked up by its absolute path, passing
     * parentWhoErrs along.
     */
    static void putContentInfo_IntoRf(final Object parentWhoErrs, final Stream<RelFileContent> xs) {
        if (!Fod.RelFileContent.isUseCryptHash()) return;
        xs.filter(Fn.not(RelFileContent::isEmpty))
                .filter(RelFileContent::isCryptHashAvailableNow)
                .forEach(rfc -> {
                    RfCentral.getRf(rfc.getAbsolutePath())
                            .access()
                            .setContentInfo(parentWhoErrs, rfc.getModifEpochMillisec(), rfc.getSize(), rfc.getSha1(Cancel.NO_CANCELER));
                });
    }
}
