package oz.zomg.fileaxy._common.keyvalue;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

/** {@code WeakKeysSoftValues} does not implement {@link java.util.Map Map} interface. */
public class WeakKeysSoftValues<K,V> {

    /**
     * The WeakHashMap drops an entry once its key is no longer reachable elsewhere. Values sit
     * behind soft references the collector may clear under memory pressure, after which get maps
     * the key again.
     */
    private final Map<K,Reference<V>> fWeakKey_to_SoftValue_DelegateMap;
    private final Function<? super K,? extends V> fMappingFn;
    private final boolean fIsMappedIfNull;

    /**
     * @param isMappedIfNull false ensures {@code null} values are not put and the mapping fn is always reinvoked if a given key's associated value is garbage collected.
     */
    public WeakKeysSoftValues(final boolean isMappedIfNull, final Function<? super K,? extends V> mappingFn) {
        super();
        fWeakKey_to_SoftValue_DelegateMap = new WeakHashMap<>();
        fIsMappedIfNull = isMappedIfNull;
        fMappingFn = mappingFn;
    }

    public boolean has(final K key) {
        final Reference<V> reference = fWeakKey_to_SoftValue_DelegateMap.get(key);
        // True only while the value is still reachable; a stored null value also reports false.
        return (reference != null) && (reference.get() != null);
    }

    public V remove(final K key) {
        final Reference<V> reference = fWeakKey_to_SoftValue_DelegateMap.remove(key);
        // Returns null both for an absent key and for a value already collected.
        return (reference != null)
            ? reference.get()
            : null
        ;
    }

    V put(final K key, final V value) {
        final SoftReference<V> sr = new SoftReference<>(value);
        final Reference<V> reference = fWeakKey_to_SoftValue_DelegateMap.put(key, sr);
        return (reference != null)
            ? reference.get()
            : null
        ;
    }

    /**
     * When fIsMappedIfNull is false, a null result is not stored, so the next get calls the
     * mapping function again.
     */
    private V add(final K key) {
        final V v = fMappingFn.apply(key);
        if (fIsMappedIfNull || (v != null)) {
            fWeakKey_to_SoftValue_DelegateMap.put(key, new SoftReference<>(v));
        }
        return v;
    }

    public V get(final K key) {
        if (!fWeakKey_to_SoftValue_DelegateMap.containsKey(key)) {
            return add(key);
        }
        final Reference<V> reference = fWeakKey_to_SoftValue_DelegateMap.get(key);
        if (fIsMappedIfNull && (reference == null)) {
            return null;
        }
        // A cleared reference, or one holding a mapped null, yields null here and triggers a fresh
        // mapping.
        final V value = reference.get();
        return (value != null)
            ? value
            : add(key)
        ;
    }

    /**
     * Migrates the values associated with the old keys to the corresponding new keys.
     * @param ks_old original keys
     * @param ks_new keys to associate with the original keys' values
     */
    public void reassignValues(final K[] ks_old, final K[] ks_new) {
        _reassignValuesSoftly(ks_old, ks_new, fWeakKey_to_SoftValue_DelegateMap);
    }

    /**
     * Migrates the values associated with the old keys in the given map to the corresponding new keys.
     * @param ks_old original keys
     * @param ks_new keys to associate with the original keys' values
     * @return map associating each new key with its migrated value
     */
    private static <K,V> Map<K,V> _reassignValuesSoftly(final K[] ks_old, final K[] ks_new, final Map<K,Reference<V>> oldValue_delegateMap) {
        assert ks_old.length == ks_new.length;
        // Keyed by identity, so distinct but equal new keys stay separate here until they are put
        // into the delegate map.
        final Map<K,V> newKey_to_value = new IdentityHashMap<>(ks_old.length);
        for (int i = 0; i < ks_old.length; i++) {
            final K oldK = ks_old[i];
            final K newK = ks_new[i];
            // Old keys that are absent, or equal to their new key, are skipped. A new key must be
            // non-null whenever its old key is present, because equals is called on it.
            if (oldValue_delegateMap.containsKey(oldK)) {
                if (!newK.equals(oldK)) {
                    // Every old entry is removed before any new one is put, so a swap works: with
                    // a→b and b→a, both are removed in the loop and then both are put.
                    final Reference<V> oldValue_in_a_soft_reference = oldValue_delegateMap.remove(oldK);
                    if (oldValue_in_a_soft_reference != null) {
                        final V oldValue = oldValue_in_a_soft_reference.get();
                        if (oldValue != null) { // could still be alive, but may be in the process of being garbage collected; so check null
                            newKey_to_value.put(newK, oldValue);
                        }
                    } else {
                        // a previously null-valued key is being re-associated with another key
                        newKey_to_value.put(newK, null);
                    }
                }
            }
        }
        // New associations are written only after all old keys have been removed.
        _putAllSoftly(newKey_to_value, oldValue_delegateMap);
        return newKey_to_value;
    }

    /** Associate the given values with a new soft-reference into the given map. */
    private static <K,V> void _putAllSoftly(final Map<K,V> newKey_to_value, final Map<K,Reference<V>> oldValue_delegateMap) {
        newKey_to_value
            .forEach((final K newK, final V newValue)
                -> {
                    final Reference<V> newValue_in_a_soft_reference = oldValue_delegateMap.put(newK, new SoftReference<>(newValue));
                }
            )
        ;
    }

}
