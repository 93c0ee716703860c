/*
 * Wraps MutableStore so keys can be renamed without moving stored bytes until commit. It keeps a
 * map from each new name to the name the superclass stores under. Every lookup, put and remove
 * translates the caller's key through that map before delegating. streamKeys shows the new names
 * in place of the originals, and load translates a batch of keys and maps the results back. commit
 * hands the pending renames to the superclass and clears the map, while rollback clears it without
 * applying them. Every public override is synchronized, so the map and the superclass calls share
 * the instance lock.
 */
package oz.zomg.fileaxy._common.store;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.keyvalue.KeyValueUtil;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.TandemUtil;
import oz.zomg.fileaxy._common.util.Util;

@Deprecated
@SuppressWarnings("UnusedDeclaration")
class ReassigningMutableStore<K> extends MutableStore<K> {
    // fails on class load when assertions are enabled
    static {
        assert false;
    }

    /**
     * Hash map: a reassigned key resolves for any equal key instance passed back,
     * since lookups use equals.
     */
    private final Map<K, K> fReassignKey_to_OriginalKeyMap = new HashMap<>();


    /**
     * Everything goes to MutableStore, and the rename map starts empty, so the store acts like its
     * superclass until reassignKeys records an entry.
     */
    @Deprecated
    ReassigningMutableStore(String storageName, Path directoryPath, LoadStoreMultiplexor loadStoreMultiplexor, Retrieval.Keyable<K> keyable) throws IOException {
        super(storageName, directoryPath, loadStoreMultiplexor, keyable);
    }


    ////////////////////////////////////////////////////////////////////////////////
    private synchronized K getOriginalKey(K requestReassigned) {
        K originalKey = fReassignKey_to_OriginalKeyMap.get(requestReassigned);
        // A key with no entry passes through unchanged; e.g. with {B→A}, B yields A and C yields
        // C.
        return (originalKey != null) ? originalKey : requestReassigned;
    }

    private synchronized K[] getOriginalKeys(K[] requestReassignedArray) {
        // The result has the input's element class and length, and index i holds the translation
        // of input i, so the two arrays stay paired by position.
        K[] originalKeyArray = Util.createArray(Util.getElementalClass(requestReassignedArray), requestReassignedArray.length);
        for (int i = 0; i < requestReassignedArray.length; i++) {
            originalKeyArray[i] = getOriginalKey(requestReassignedArray[i]);
        }
        return originalKeyArray;
    }


    private synchronized boolean isAnyKeyReassigned(K[] requestReassignedArray) {
        // An empty map skips the scan; otherwise the first requested key found among the new names
        // ends it with true.
        if (isReassignment()) {
            for (K key : requestReassignedArray) {
                if (fReassignKey_to_OriginalKeyMap.containsKey(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    private synchronized boolean isReassignment() {
        return !fReassignKey_to_OriginalKeyMap.isEmpty();
    }


    ////////////////////////////////////////////////////////////////////////////////
    @Override
    public synchronized boolean has(K reassignedKey) {
        return super.has(getOriginalKey(reassignedKey));
    }

    @Override
    public synchronized byte[] getBytesNow(K reassignedKey) {
        return super.getBytesNow(getOriginalKey(reassignedKey));
    }

    @Override
    public synchronized byte[] getBytesIfCached(K reassignedKey) {
        return super.getBytesIfCached(getOriginalKey(reassignedKey));
    }

    @Override
    public synchronized byte[] getBytesOrDefer(K reassignedKey, Retrieval.BlobConsumable<K> blobConsumer) {
        return super.getBytesOrDefer(getOriginalKey(reassignedKey), blobConsumer);
    }

    @Override
    public synchronized boolean isPending(K reassignedKey) {
        return super.isPending(getOriginalKey(reassignedKey));
    }

    @Override
    public synchronized Stream<K> streamKeys() {
        // With no pending renames the superclass stream is returned unfiltered.
        if (!isReassignment()) {
            return super.streamKeys();
        }

        // The values are copied into a HashSet so the filter can look them up by equals.
        Set<K> reassignedValues = new HashSet<>(fReassignKey_to_OriginalKeyMap.values());
        // New names come first, then stored keys not already listed and not renamed away; e.g. map
        // {B→A, A→C} with stored keys {A, C} streams B, A: stored A is dropped as a map key
        // (already listed) and C as a renamed original.
        return Stream.concat(
                fReassignKey_to_OriginalKeyMap.keySet().stream(), // add reassigned keys
                super.streamKeys().filter(Fn.not(fReassignKey_to_OriginalKeyMap::containsKey)) // filter out original-keys
                                  .filter(Fn.not(reassignedValues::contains)) // if a key was both reassigned and re-used, with a key that was later reassigned again
        );
    }

    @Override
    public synchronized void put(K reassignedKey, byte[] bytes) {
        // Bytes go under the original name, so writing to B after A was renamed to B replaces A's
        // entry; a key with no entry is stored under itself.
        super.put(getOriginalKey(reassignedKey), bytes);
    }

    @Override
    public synchronized void remove(K[] reassignedKeyArray) {
        // None of the keys is a new name, so they can be removed exactly as given.
        if (!isAnyKeyReassigned(reassignedKeyArray)) {
            super.remove(reassignedKeyArray);
        } else {
            K[] originalKeyArray = getOriginalKeys(reassignedKeyArray);
            super.remove(originalKeyArray);

            // Once the data is gone, the entries for the removed names are dropped so they no
            // longer point at deleted originals; names that never had an entry are ignored.
            fReassignKey_to_OriginalKeyMap.keySet().removeAll(Arrays.asList(reassignedKeyArray));
        }
    }

    @Override
    public synchronized void reassignKeys(K[] reassignedFromKeyArray, K[] reassignedToKeyArray) {
        // from[i] pairs with to[i]; the lengths are checked only when assertions are enabled.
        assert reassignedFromKeyArray.length == reassignedToKeyArray.length;


        // The returned map is used only after the loop, to find entries whose key equals their
        // value.
        Map<K, K> newReassignKey_to_OriginalKeyMap = KeyValueUtil.reassignValues(reassignedFromKeyArray, reassignedToKeyArray, fReassignKey_to_OriginalKeyMap);

        // match up from-keys to to-keys, and key them back to their original key
        for (int i = 0; i < reassignedFromKeyArray.length; i++) {
            // Each pair is recorded only if it is not a self-rename, its to-key is not already a
            // new name, and the superclass holds its from-key.
            K reassignedFromKey = reassignedFromKeyArray[i];
            K reassignedToKey = reassignedToKeyArray[i];

            // skip keys reassigned to themselves
            if (!reassignedFromKey.equals(reassignedToKey)) {
                // 2nd sanity check
                if (!fReassignKey_to_OriginalKeyMap.containsKey(reassignedToKey)) {
                    // it is NOT an explicitly reassigned key, so it must be a full key from original store (if it exists)
                    if (super.has(reassignedFromKey)) {
                        // The entry maps new to stored name; e.g. renaming stored key A to B
                        // records B→A, while renaming an unstored A records nothing.
                        fReassignKey_to_OriginalKeyMap.put(reassignedToKey, reassignedFromKey);
                    }
                }
            }
        }
        // remove all keys that reassigned back to their own key names (e.g. K1 -> K1' -> k1)
        newReassignKey_to_OriginalKeyMap.entrySet().stream()
                .filter(entry -> entry.getKey().equals(entry.getValue()))
                .map(Map.Entry::getKey)
                .forEach(fReassignKey_to_OriginalKeyMap::remove);

        // Checked only with assertions on: no two new names share one original, and no name maps
        // to itself.
        assert _isUniqueValuesSanity(fReassignKey_to_OriginalKeyMap);
        assert _isNotAnyFromToSame(fReassignKey_to_OriginalKeyMap);
    }

    @Override
    public synchronized boolean hasUncommittedChanges() {
        // Pending renames count as uncommitted even when no bytes have changed.
        return isReassignment() || super.hasUncommittedChanges();
    }

    @Override
    public synchronized int getCountOfUncommittedChanges() {
        // Each recorded rename counts as one change, added to the superclass count.
        return fReassignKey_to_OriginalKeyMap.size() + super.getCountOfUncommittedChanges();
    }

    @Override
    public synchronized void rollback() {
        // Renames are dropped before the superclass discards its own changes, so names and data
        // both revert.
        fReassignKey_to_OriginalKeyMap.clear();

        super.rollback();
    }

    @Override
    public synchronized boolean commit() {
        if (isReassignment()) {
            Class<K> keyClass = getKeyer().getKeyClass();
            // The entry's value array is passed as from-keys and its key array as to-keys,
            // matching the map's new-name→stored-name direction.
            Map.Entry<K[], K[]> tandemArrays = TandemUtil.createTandemArrays(keyClass, keyClass, fReassignKey_to_OriginalKeyMap);

            super.reassignKeys(tandemArrays.getValue(), tandemArrays.getKey());
            // Clearing after the superclass has taken the renames stops later lookups from
            // translating a name a second time to an original that no longer exists.
            fReassignKey_to_OriginalKeyMap.clear();
        }

        return super.commit();
    }


    ////////////////////////////////////////////////////////////////////////////////
    @Override
    Map<K, byte[]> load(RetrieveRequest<K> requester, K[] reassignedKeyArray) {
        // This method is not synchronized itself; the helpers it calls each take the lock in turn.
        if (!isAnyKeyReassigned(reassignedKeyArray)) {
            return super.load(requester, reassignedKeyArray);
        }

        K[] originalKeyArray = getOriginalKeys(reassignedKeyArray);

        Map<K, byte[]> bytesByOriginalKey = super.load(requester, originalKeyArray);
        Map<K, byte[]> bytesByReassignedKey = new HashMap<>(bytesByOriginalKey);
        // A copy of the superclass result is handed to KeyValueUtil.reassignValues with both key
        // arrays, so the map the superclass returned is left as it was.
        KeyValueUtil.reassignValues(originalKeyArray, reassignedKeyArray, bytesByReassignedKey);

        assert _isUniqueValuesSanity(bytesByReassignedKey);

        // Callers get a read-only view of the copy.
        return Collections.unmodifiableMap(bytesByReassignedKey);
    }


    ////////////////////////////////////////////////////////////////////////////////
    private static boolean _isUniqueValuesSanity(Map<?, ?> map) {
        // True when no value repeats; e.g. {B→A, C→A} has size 2 but one distinct value, so it
        // fails.
        return (map.size() == new HashSet<>(map.values()).size());
    }

    private static boolean _isNotAnyFromToSame(Map<?, ?> map) {
        // True when no entry maps a key to an equal value.
        return map.entrySet().stream().noneMatch(entry -> entry.getKey().equals(entry.getValue()));
    }

}
