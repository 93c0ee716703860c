/*
 * Runs one daemon timer thread that batches deferred reads and schedules automatic commits for
 * stores. deferLoad collects requests and fires one task 250 ms after the first of a batch, which
 * retrieves them in sorted order. Stores report uncommitted changes through autoCommitCheck; by
 * the options given at construction they are committed by a periodic 3- or 5-minute task, by a
 * one-shot task when uncommitted bytes crowd the heap, or not tracked at all. Shared state is
 * swapped out under this object's lock, and commits and retrievals run outside it.
 */
package oz.zomg.fileaxy._common.store;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListSet;

import oz.zomg.fileaxy._common.service.TheTimerService;
import oz.zomg.fileaxy._common.util.Util;

class LoadStoreMultiplexor extends Timer implements Retrieval.Deferable {

    private static final int _READ_DELAY_MILLISEC = 250;
    private static final int _LOW_MEM_CHECK_EVERY_MILLISEC = 10_000;
    private static final int _AUTOCOMMIT_3_MIN_DELAY_MILLISEC = 3 * 60_000;
    private static final int _AUTOCOMMIT_5_MIN_DELAY_MILLISEC = 5 * 60_000;

    private static final boolean _DEBUG = false;

    // ----------------
    // Private Fields
    // ----------------

    private final boolean fIsAutoCommitOnLowMemory;
    private final boolean fIsLoadNotificationOnEDT;
    private final Set<RetrieveRequest<?>> fRequestSet = new HashSet<>();
    /**
     * Ordered and deduplicated by storage name, so two stores with the same name count as one
     * entry; the set is concurrent because stores add to it without this object's lock.
     */
    private final Set<Retrieval.Storable<?>> fUncommittedStoreSet = new ConcurrentSkipListSet<>((final Retrieval.Storable<?> storable1, final Retrieval.Storable<?> storable2) -> storable1.getStorageName().compareTo(storable2.getStorageName()));
    private final TimerTask fPeriodicAutoCommitTimerTask;

    // ----------------
    // Volatile Fields
    // ----------------

    private volatile TimerTask vReadTimerTask = null;
    /**
     * Non-null while a low-memory commit is scheduled; commitStores resets it.
     */
    private volatile TimerTask vLowMemoryAutoCommitTimerTask = null;
    /**
     * Earliest time for the next heap check, which limits checks to one per ten seconds.
     */
    private volatile long vNextLowMemCheckEpoch = 0;

    // ----------------
    // Constructor
    // ----------------

    LoadStoreMultiplexor(final Set<Retrieval.EAutoCommit> autoCommits, final boolean isLoadNotificationOnEDT) {
        // The timer thread is a daemon, so it does not keep the JVM alive.
        super(LoadStoreMultiplexor.class.getSimpleName(), true);

        fIsLoadNotificationOnEDT = isLoadNotificationOnEDT;

        fIsAutoCommitOnLowMemory = autoCommits.contains(Retrieval.EAutoCommit.WHEN_UNCOMITTED_IS_HALF_MEMORY);

        if (autoCommits.contains(Retrieval.EAutoCommit.WHEN_3_MINUTES) || autoCommits.contains(Retrieval.EAutoCommit.WHEN_5_MINUTES)) {
            // The periodic task yields to a pending low-memory commit and does nothing when no
            // store is waiting.
            fPeriodicAutoCommitTimerTask = new TheTimerService.TimerTaskRunner(() -> {
                if (isUncommitted() && !isAutoCommitPending()) {
                    commitStores();
                }
            });

            // When both periodic options are given, the 3-minute one wins.
            final long commitDelayMillis = autoCommits.contains(Retrieval.EAutoCommit.WHEN_3_MINUTES) ? _AUTOCOMMIT_3_MIN_DELAY_MILLISEC : _AUTOCOMMIT_5_MIN_DELAY_MILLISEC;
            schedule(fPeriodicAutoCommitTimerTask, commitDelayMillis, commitDelayMillis);
        }
        else {
            fPeriodicAutoCommitTimerTask = null;
        }
    }

    // ----------------
    // Private Methods
    // ----------------

    private boolean isUncommitted() {
        return !fUncommittedStoreSet.isEmpty();
    }

    private long getUncommittedSize() {
        return isUncommitted() ? fUncommittedStoreSet.stream().mapToLong(Retrieval.Storable::getSizeOfUncommittedChanges).sum() : 0;
    }

    private boolean isLowMemoryCondition() {
        // Between checks this answers false, so at most one low-memory commit can be triggered per
        // ten seconds.
        if (System.currentTimeMillis() > vNextLowMemCheckEpoch) {
            final Runtime runtime = Runtime.getRuntime();
            // Low memory means the heap has grown past half its maximum and the pending bytes
            // exceed half of the free heap; with a 1024 MB maximum, 600 MB total and 100 MB free,
            // more than 50 MB uncommitted qualifies.
            final boolean isLowMemoryCondition = (runtime.totalMemory() > (runtime.maxMemory() / 2)) && (getUncommittedSize() > (runtime.freeMemory() / 2));

            vNextLowMemCheckEpoch = System.currentTimeMillis() + _LOW_MEM_CHECK_EVERY_MILLISEC;

            return isLowMemoryCondition;
        }

        return false;
    }

    // -----------
    // Package/Protected Methods
    // -----------

    void autoCommitCheck(final Retrieval.Storable<?> storable) {
        // Low-memory mode takes precedence; without either mode the store is not tracked, so its
        // changes wait for an explicit commit.
        if (fIsAutoCommitOnLowMemory) {
            lowMemoryAutoCommit(storable);
        }
        else if (fPeriodicAutoCommitTimerTask != null) {
            fUncommittedStoreSet.add(storable);
        }
    }

    private boolean isAutoCommitPending() {
        return fIsAutoCommitOnLowMemory && vLowMemoryAutoCommitTimerTask != null;
    }

    private void lowMemoryAutoCommit(final Retrieval.Storable<?> storable) {
        // The store is tracked even when no commit is scheduled, so the periodic task, if enabled,
        // still commits it.
        fUncommittedStoreSet.add(storable);

        if (!isAutoCommitPending() && isLowMemoryCondition()) {
            vLowMemoryAutoCommitTimerTask = new TheTimerService.TimerTaskRunner(() -> {
                if (isUncommitted()) {
                    commitStores();
                }
            });

            schedule(vLowMemoryAutoCommitTimerTask, _LOW_MEM_CHECK_EVERY_MILLISEC);
        }
    }

    private void commitStores() {
        final Retrieval.Storable<?>[] storables;
        synchronized (this) {
            // Snapshots and removes exactly the stores present now; a store added during the
            // commits below stays for the next round.
            storables = Util.createArray(Retrieval.Storable.class, fUncommittedStoreSet);
            fUncommittedStoreSet.removeAll(Arrays.asList(storables));
            vLowMemoryAutoCommitTimerTask = null;
        }

        for (final Retrieval.Storable<?> storable : storables) {
            storable.commit();
        }
    }

    // -----------
    // Concrete Methods
    // -----------

    @Override
    public synchronized void deferLoad(final RetrieveRequest<?> requestHandle) {
        fRequestSet.add(requestHandle);
        // Only the first request of a batch schedules a task; later ones join the set until the
        // task runs.
        if (vReadTimerTask == null) {
            vReadTimerTask = new TheTimerService.TimerTaskRunner(() -> {
                final RetrieveRequest<?>[] requestHandles;
                // Takes and clears the batch under the lock and resets the task field, so the next
                // deferLoad starts a new batch.
                synchronized (LoadStoreMultiplexor.this) {
                    requestHandles = Util.createArray(RetrieveRequest.class, fRequestSet);
                    fRequestSet.clear();
                    vReadTimerTask = null;
                }

                // Sorting needs RetrieveRequest to be Comparable, or Arrays.sort throws
                // ClassCastException.
                Arrays.sort(requestHandles);

                for (final RetrieveRequest<?> pendingRequestHandle : requestHandles) {
                    pendingRequestHandle.retrieve();
                }
            });

            schedule(vReadTimerTask, _READ_DELAY_MILLISEC);
        }
    }

    @Override
    public boolean isLoadNotificationOnEDT() {
        return fIsLoadNotificationOnEDT;
    }

}
