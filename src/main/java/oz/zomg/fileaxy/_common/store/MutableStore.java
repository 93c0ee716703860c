/*
 * Layers uncommitted changes over a Committed snapshot of a key/value store and folds them into a
 * new snapshot on commit. Puts go to an upsert map, removals of committed keys go to a removal
 * set, and a third set records committed keys shadowed by an upsert so counts stay right; reads
 * check these layers before the snapshot. Committed reads may be deferred through the
 * LoadStoreMultiplexor, which calls back into load, and each new upsert key reports to it so
 * auto-commit can fire. Commit, compaction, key filtering and key reassignment each replace the
 * volatile snapshot reference with a new Committed built from the old one.
 */
package oz.zomg.fileaxy._common.store;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.keyvalue.KeyValueUtil;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Fn;

@SuppressWarnings({"ForLoop", "unchecked"})
class MutableStore<K> implements Retrieval.Storable<K> {

    private static final boolean _IS_IDENTICAL_DBL_KEY_HAPPENING = false;
    private static final boolean _IS_COMMIT_FAILS_INTERMITTENTLY = true;

    // ------------------
    // Private Data Fields
    // ------------------

    private final LoadStoreMultiplexor fLoadStoreMultiplexor;
    // Total byte length of the values in the upsert map, read by the multiplexor when judging
    // memory.
    private final AtomicLong fUncommittedSizeAtom = new AtomicLong();
    private final Map<K, byte[]> fUncommittedUpsertMap = new HashMap<>(128);
    private final Set<K> fRemoveCommittedSet = SetFactory.createHashing();
    // A key is never in this set and the removal set at once: put clears the removal mark and
    // remove clears the overwrite mark.
    private final Set<K> fOverwriteOfCommittedSet = SetFactory.createHashing();
    private volatile Committed<K> vCommitted;

    MutableStore(final String storageName, final Path indexPath, final LoadStoreMultiplexor loadStoreMultiplexor, final Retrieval.Keyable<K> keyable) throws IOException {
        fLoadStoreMultiplexor = loadStoreMultiplexor;

        final AtomicBoolean isRewrite = new AtomicBoolean();
        // The snapshot's retrieve request calls back into load, and the Committed constructor sets
        // isRewrite when its index must be rebuilt before use.
        vCommitted = new Committed<>(storageName, indexPath, keyable, new RetrieveRequest<>(fLoadStoreMultiplexor, this, this::load), isRewrite);
        if (isRewrite.get()) {
            vCommitted = Committed.rewriteIndex(vCommitted);
        }
    }

    // ------------------
    // Private Methods
    // ------------------

    private synchronized byte[] doGetBytes(final K key, final Retrieval.BlobConsumable<K> blobConsumer) {
        assert key != null;

        // An uncommitted value wins and is handed to the consumer at once, with false as the first
        // argument.
        if (fUncommittedUpsertMap.containsKey(key)) {
            final byte[] bytes = fUncommittedUpsertMap.get(key);
            if (blobConsumer != null) {
                blobConsumer.accept(false, getStorageName(), Collections.singletonMap(key, bytes));
            }

            return bytes;
        }

        // Otherwise the snapshot answers, now or by deferring, unless the key is marked removed.
        if (!fRemoveCommittedSet.contains(key)) {
            return (blobConsumer == null) ?
                vCommitted.getBytesNow(key) :
                vCommitted.getBytesOrDefer(key, blobConsumer);
        }

        return null; // marked for removal
    }

    // ------------------
    // Concrete Methods
    // ------------------

    @Override
    public String getStorageName() {
        return vCommitted.getStorageName();
    }

    @Override
    public void rollback() {
        clear();
    }

    private synchronized void clear() {
        fUncommittedUpsertMap.clear();
        fRemoveCommittedSet.clear();
        fOverwriteOfCommittedSet.clear();

        fUncommittedSizeAtom.set(0);
    }

    @Override
    public synchronized boolean hasUncommittedChanges() {
        // Also true when the snapshot holds key reassignments not yet written, so commit runs even
        // with no pending puts or removals.
        return !fUncommittedUpsertMap.isEmpty() || !fRemoveCommittedSet.isEmpty() || vCommitted.isUnwrittenReassignedKeys();
    }

    @Override
    public synchronized long getSizeOfUncommittedChanges() {
        return fUncommittedSizeAtom.get();
    }

    @Override
    public synchronized int getCountOfUncommittedChanges() {
        return fUncommittedUpsertMap.size() + fRemoveCommittedSet.size();
    }

    @Override
    public synchronized int getTotalCount() {
        final int committedCount = vCommitted.getCommittedCount();
        // Shadowed and removed committed keys are subtracted to avoid counting them twice; with 10
        // committed, 3 upserts of which 1 overwrites, and 2 removed, the total is 3 + 10 - 2 - 1 =
        // 10.
        return fUncommittedUpsertMap.size() + committedCount - fRemoveCommittedSet.size() - fOverwriteOfCommittedSet.size();
    }

    @Override
    public synchronized boolean commit() {
        if (hasUncommittedChanges()) {
            try {
                // The new snapshot is built from the old one and the three pending collections,
                // which are cleared only once it exists.
                vCommitted = new Committed<>(vCommitted, fUncommittedUpsertMap, fOverwriteOfCommittedSet, fRemoveCommittedSet);

                clear();

                return true;
            }
            catch (final IOException e) {
                // After an I/O failure the pending changes remain and the method answers false.
                e.printStackTrace();
            }
            catch (final AssertionError e) {
                // After an assertion failure the pending changes are discarded and the method
                // still answers false.
                clear();

                e.printStackTrace();

                System.err.println(">>> COMMIT FAILED BUT ASSERT IGNORED");
            }
        }

        return false;
    }

    @Override
    public synchronized void compact(final Cancel.Cancelable cancelable) {
        if (!isClosed()) {
            try {
                // Commits first so the compacted snapshot includes pending changes. The compaction
                // holds the lock, so no commit replaces the snapshot meanwhile, and it is installed
                // only if not canceled.
                commit();

                final Committed<K> committed = new Committed<>(vCommitted, cancelable);

                if (!cancelable.isCanceled()) {
                    synchronized (this) {
                        vCommitted = committed;
                    }
                }
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void keepOnly(final Predicate<K> keepPredicate) {
        try {
            commit();
            // Commits first so the filter sees pending changes.
            vCommitted = new Committed<>(vCommitted, true, keepPredicate);
        }
        catch (final IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCommittedCount() {
        return vCommitted.getCommittedCount();
    }

    @Override
    public long getCommittedSizeOnDisk() {
        return vCommitted.getCommittedSizeOnDisk();
    }

    @Override
    public synchronized boolean has(final K key) {
        // A key is visible in either layer unless marked removed; put clears that mark, so a
        // re-put key shows again.
        return (vCommitted.has(key) || fUncommittedUpsertMap.containsKey(key)) && !fRemoveCommittedSet.contains(key);
    }

    @Override
    public byte[] getBytesNow(final K key) {
        return doGetBytes(key, null);
    }

    @Override
    public byte[] getBytesOrDefer(final K key, final Retrieval.BlobConsumable<K> blobConsumable) {
        return doGetBytes(key, blobConsumable);
    }

    @Override
    public synchronized byte[] getBytesIfCached(final K key) {
        // Checks the uncommitted value first, then only what the snapshot already has cached,
        // without starting a load.
        return fUncommittedUpsertMap.containsKey(key) ? fUncommittedUpsertMap.get(key) : vCommitted.getBytesIfCached(key);
    }

    @Override
    public synchronized boolean isPending(final K key) {
        return vCommitted.isPending(key);
    }

    Map<K, byte[]> load(final RetrieveRequest<K> retrieveRequest, final K[] keys) {
        assert retrieveRequest != null;

        // An empty batch or a closed store answers an empty map without touching the snapshot.
        if (keys.length == 0 || isClosed()) {
            return Collections.emptyMap();
        }

        return vCommitted.load(retrieveRequest, keys);
    }

    @Override
    public synchronized void put(final K key, final byte[] bytes) {
        assert key != null;
        assert bytes != null;

        if (!isClosed()) {
            final byte[] replaced = fUncommittedUpsertMap.put(key, bytes);
            // Values are never null, so null here means the key had no upsert since the last
            // commit or clear.
            if (replaced == null) {
                if (vCommitted.has(key)) {
                    // A committed key being overwritten drops its cached bytes and is marked
                    // shadowed.
                    vCommitted.unload(key);
                    fOverwriteOfCommittedSet.add(key);
                    fRemoveCommittedSet.remove(key); // in case it was marked removed
                }

                fUncommittedSizeAtom.getAndAdd(bytes.length);

                // Only new keys report to the multiplexor; replacements adjust the size alone.
                fLoadStoreMultiplexor.autoCommitCheck(this);
            }
            else {
                // Adjusts by the difference, so a 100-byte value replaced by a 40-byte one
                // subtracts 60.
                fUncommittedSizeAtom.getAndAdd(bytes.length - replaced.length);
            }
        }
    }

    @Override
    public synchronized void remove(final K[] keys) {
        for (final Object key : keys) {
            // Keys already marked removed are skipped, so repeated removals change nothing.
            if (!fRemoveCommittedSet.contains(key)) {
                final boolean isCommitted = vCommitted.has((K) key);

                if (isCommitted) {
                    vCommitted.unload((K) key);
                    fRemoveCommittedSet.add((K) key);
                }

                if (fUncommittedUpsertMap.containsKey(key)) {
                    final byte[] removedBytes = fUncommittedUpsertMap.remove(key);

                    fUncommittedSizeAtom.getAndAdd(-removedBytes.length);

                    // The removal mark now covers this committed key, so its overwrite mark is
                    // dropped.
                    if (isCommitted) {
                        fOverwriteOfCommittedSet.remove(key);
                    }
                }
            }
        }
    }

    @Override
    public synchronized void reassignKeys(final K[] oldKeys, final K[] newKeys) {
        assert oldKeys.length == newKeys.length;

        if (!isClosed() && oldKeys.length != 0) {
            try {
                // The snapshot reassigns first; if that fails the method returns and the
                // uncommitted layer keeps its old keys.
                vCommitted = vCommitted.reassignKeys(oldKeys, newKeys);
            }
            catch (final IOException e) {
                e.printStackTrace();
                return;
            }

            KeyValueUtil.reassignValues(oldKeys, newKeys, fUncommittedUpsertMap);

            if (!fRemoveCommittedSet.isEmpty()) {
                // Carries each removal mark from an old key to the new key at the same index,
                // collected before any mark is dropped.
                final List<K> transferredRemovals = IntStream.range(0, oldKeys.length).filter(i -> fRemoveCommittedSet.contains(oldKeys[i])).mapToObj(i -> newKeys[i]).collect(Collectors.toList());

                // Dropping all old keys before adding lets swaps work: old [a, b], new [b, a] with
                // a marked gives transfer [b], the set empties, then b is marked.
                fRemoveCommittedSet.removeAll(Arrays.asList(oldKeys));
                fRemoveCommittedSet.addAll(transferredRemovals);
            }
        }
    }

    @Override
    public boolean isClosed() {
        return vCommitted.isClosed();
    }

    @Override
    public Stream<K> streamKeys() {
        // Uncommitted keys come first, then committed keys neither removed nor shadowed, so each
        // visible key appears once.
        return Stream.concat(fUncommittedUpsertMap.keySet().stream(), vCommitted.streamKeys().filter(Fn.not(fRemoveCommittedSet::contains)).filter(Fn.not(fUncommittedUpsertMap::containsKey)));
    }

    @Override
    public Retrieval.Keyable<K> getKeyer() {
        return vCommitted.getKeyer();
    }

    void close(final boolean isSaveUncommittedChanges) throws IOException {
        // A failed commit leaves its changes uncommitted. They are reported once the snapshot is
        // closed, not discarded as if saved.
        boolean isCommitFailed = false;
        if (isSaveUncommittedChanges) {
            isCommitFailed = !commit() && hasUncommittedChanges();
        }

        // Remaining changes are dropped whether or not they were saved, before the snapshot
        // closes.
        clear();
        vCommitted.close(true);
        if (isCommitFailed) {
            throw new IOException("Uncommitted changes were not saved");
        }
    }

    @Override
    public synchronized String toString() {
        final StringBuilder stringBuilder = new StringBuilder(vCommitted != null ? vCommitted.toString() : "");

        stringBuilder.append("removeCommitted.length=").append(fRemoveCommittedSet.size()).append('\n');
        stringBuilder.append("overwriteOfCommitted.length=").append(fOverwriteOfCommittedSet.size()).append('\n');

        // uncommitted

        stringBuilder.append("---------------\n");
        stringBuilder.append("uncommitted.count=").append(fUncommittedUpsertMap.size()).append('\n');
        stringBuilder.append("uncommitted.size=").append(fUncommittedSizeAtom.get()).append('\n');
        // Shows at most ten uncommitted entries, ordered by the keyer used as comparator.
        fUncommittedUpsertMap.entrySet().stream().sorted(Map.Entry.comparingByKey(vCommitted.getKeyer())).limit(10).forEach(entry -> {
            stringBuilder.append("key=").append(entry.getKey());
            stringBuilder.append("  bytes.length=").append(entry.getValue().length).append('\n');
        });
        if (fUncommittedUpsertMap.size() > 10) {
            stringBuilder.append("... ").append(fUncommittedUpsertMap.size() - 10).append(" more...\n");
        }

        return stringBuilder.toString();
    }
}
