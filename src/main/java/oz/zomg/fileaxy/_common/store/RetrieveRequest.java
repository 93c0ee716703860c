/*
 * Gathers keys and consumers waiting on one store, then loads the keys in one batch and gives the
 * result to each consumer. add queues the request with the Deferable and records key and consumer.
 * retrieve, run later, snapshots and clears both sets under the lock, loads outside it, then
 * notifies each consumer, on the Swing event thread when the deferer asks for it. Equality, hash
 * and ordering use only the store's name, so requests for stores with the same name compare equal.
 */
package oz.zomg.fileaxy._common.store;

import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Util;

final class RetrieveRequest<K> implements Comparable<RetrieveRequest<K>> {
    private final Retrieval.Deferable fDeferer;
    private final Retrieval.Storable<K> fStore;
    private final Retrieval.BulkLoadable<K> fBulkLoader;


    /**
     * Hash sets, so a key asked for twice is loaded once per batch.
     */
    private final Set<K> fRequestedKeySet = SetFactory.createHashing();
    private final Set<Retrieval.BlobConsumable<K>> fRequestingConsumerSet = SetFactory.createHashing();


    RetrieveRequest(Retrieval.Deferable deferer, Retrieval.Storable<K> storable, Retrieval.BulkLoadable<K> bulkLoadable) {
        fDeferer = deferer;
        fStore = storable;
        fBulkLoader = bulkLoadable;
    }

    ////////////////////////////////////////////////////////////////////////////////
    synchronized boolean containsKey(K requestedKey) {
        return fRequestedKeySet.contains(requestedKey);
    }

    synchronized void remove(K requestedKey) {
        fRequestedKeySet.remove(requestedKey);
    }


    ////////////////////////////////////////////////////////////////////////////////
    synchronized void add(K requestedKey, Retrieval.BlobConsumable<K> requestingConsumer) {
        // The deferer is told on every add, before the key is recorded, while this request's lock
        // is held.
        fDeferer.deferLoad(this);

        fRequestedKeySet.add(requestedKey);
        if (!fRequestingConsumerSet.contains(requestingConsumer)) { // avoid duplicates
            fRequestingConsumerSet.add(requestingConsumer);
        }
    }


    ////////////////////////////////////////////////////////////////////////////////
    void retrieve() {
        K[] requestHasKeyArray;
        Retrieval.BlobConsumable<K>[] requestingConsumerArray;
        synchronized (this) {
            // With no keys or no consumers nothing is loaded, and both sets are left as they are,
            // so keys added without a consumer stay queued.
            if (fRequestedKeySet.isEmpty() || fRequestingConsumerSet.isEmpty()) {
                return;
            }

            // Snapshotting then clearing under the lock means adds that arrive during the load
            // start a new batch.
            requestHasKeyArray = Util.createArray(fStore.getKeyer().getKeyClass(), fRequestedKeySet);
            fRequestedKeySet.clear();

            requestingConsumerArray = Util.createArray(Retrieval.BlobConsumable.class, fRequestingConsumerSet);
            fRequestingConsumerSet.clear();
        }

        // Loading runs outside the lock, so add, containsKey and remove are not blocked while
        // bytes are read.
        Map<K, byte[]> loadedValueByKeyMap = fBulkLoader.load(this, requestHasKeyArray);
        // Notification is posted to the event thread only if the deferer requires it and this is
        // another thread; otherwise consumers run on this thread.
        if (fDeferer.isLoadNotificationOnEDT() && !SwingUtilities.isEventDispatchThread()) {
            //noinspection ConstantConditions
            SwingUtilities.invokeLater(() -> _notify(requestingConsumerArray, loadedValueByKeyMap));
        } else {
            _notify(requestingConsumerArray, loadedValueByKeyMap);
        }
    }

    private void _notify(Retrieval.BlobConsumable<K>[] requesterArray, Map<K, byte[]> loadedBytesByKeyMap) {
        for (Retrieval.BlobConsumable<K> requester : requesterArray) {
            // Each consumer gets the whole map, including keys other consumers asked for.
            requester.accept(true, fStore.getStorageName(), loadedBytesByKeyMap);
        }
    }


    ////////////////////////////////////////////////////////////////////////////////
    @Override
    public int hashCode() {
        return fStore.getStorageName().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        // Comparing the name hashes first rejects most unequal requests before the strings are
        // compared.
        if ((obj == null) || (obj.hashCode() != hashCode()) || (obj.getClass() != getClass())) { return false; }

        @SuppressWarnings("unchecked")
        RetrieveRequest<K> request2 = (RetrieveRequest<K>) obj;
        return fStore.getStorageName().equals(request2.fStore.getStorageName());
    }

    @Override
    public int compareTo(RetrieveRequest<K> o) {
        if (this == o) { return 0; }

        // Orders by storage name, matching equals.
        return fStore.getStorageName().compareTo(o.fStore.getStorageName());
    }
}
