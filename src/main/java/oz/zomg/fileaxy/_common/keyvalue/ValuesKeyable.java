/*
 * Defines a multimap in which each unique key holds a collection of zero or more values. Default
 * methods are built only from the abstract calls: removeOnesies drops keys with exactly one value,
 * and toHashMap copies the entries. The static populateVK helpers derive a key from each value and
 * add the value under it.
 */
package oz.zomg.fileaxy._common.keyvalue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.util.Fn;

/**
 * Association of zero (0) or many values (V) to unique-keys (K).
 * @param <K> Unique-key type
 * @param <V> Element-value type
 */
public interface ValuesKeyable <K,V> {

    static final int INITIAL_KEY_CAPACITY = 64;
    static final boolean DEBUG = false;

    enum EOrdering { HASH_CODE, INSERTION, COMPARABLE, COMPARATOR, }

    int countKeys();

    int countValues();

    int countValues(K key);

    boolean has(K key);

    Collection<V> get(K key);

    boolean addMulti(K key, V value);

    void addAll(K key, Collection<V> values);

    boolean removeValue(K key, V value);

    Collection<V> removeKey(K key);

    void removeAll();

    /** Streams keys ({@link K}) in an arbitrary encounter order. */
    Stream<K> stream();

    /**
     * Iterate map entries.
     */
    Iterable<Map.Entry<K,Collection<V>>> iterateMapEntries();

    /**
     * The sort step buffers every single-valued key before forEach runs, so removeKey runs only
     * after the key stream has been fully read, all under this object's monitor.
     */
    default void removeOnesies() {
        synchronized(this) {
            stream()
                .filter(key -> countValues(key) == 1)
                .sorted(Fn.encounterOrderComparator())
                .forEach(this::removeKey)
            ;
        }
    }

    default Map<K,Collection<V>> toHashMap() {
        // Twice the key count keeps the map below the default 0.75 load factor (10 keys give 20
        // buckets), so filling it never rehashes; each value collection is put as returned, not
        // copied here.
        final Map<K,Collection<V>> map = new HashMap<>(2 * countKeys());
        for (Map.Entry<K,Collection<V>> previous_entry : iterateMapEntries()) {
            map.put(previous_entry.getKey(), previous_entry.getValue());
        }
        return map;
    }

    default void dump() {
    }

    static <K,V> ValuesKeyable<K,V> populateVK(
        final ValuesKeyable<K,V> vk,
        final V[] values,
        final Function<V,K> vkeyer
    ) {
        return populateVK(vk, Stream.of(values), vkeyer);
    }

    static <K,V> ValuesKeyable<K,V> populateVK(
        final ValuesKeyable<K,V> vk,
        final Stream<V> values,
        final Function<V,K> vkeyer
    ) {
        // Each value is added under the key vkeyer computes for it, and vk itself is returned so
        // calls can be chained.
        values.forEach(v -> vk.addMulti(vkeyer.apply(v), v));
        return vk;
    }

}
