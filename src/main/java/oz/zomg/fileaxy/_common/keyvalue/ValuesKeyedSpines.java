/*
 * Collects values for each key in a Stream.Builder and turns them into lists only when the data is
 * first read. Adds append to a builder and raise a running value count. get, stream and
 * iterateMapEntries call buildAll, which collects each builder into a list stored in the inherited
 * values map just once. All adds must therefore come before the first read. countKeys,
 * countValues() and has read only the builders and the counter, so they never trigger a build.
 * Removal methods throw.
 */
package oz.zomg.fileaxy._common.keyvalue;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.cache.CachedEmptyArray;

public class ValuesKeyedSpines<K,V> extends ValuesKeyedLists<K,V> {

    private final Map<K,Stream.Builder<V>> fKey_to_SpineMap;
    private int mValueCount = 0;
    /**
     * Set once by buildAll; after that the builders have been consumed, and a Stream.Builder
     * accepts nothing more after build.
     */
    private boolean mIsBuilt = false;

    public ValuesKeyedSpines() {
        fKey_to_SpineMap = new HashMap<>(INITIAL_KEY_CAPACITY);
    }

    public ValuesKeyedSpines(final EOrdering UNINITIALIZED_OBJECT_IN_DEBUGGER_APP, final Class<V> MAYBE_FOR_DEBUGGING) {
        super(UNINITIALIZED_OBJECT_IN_DEBUGGER_APP, MAYBE_FOR_DEBUGGING);
        try {
            // spine map uses the same map type as the underlying values map
            @SuppressWarnings("unchecked")
            final Class<Map<K,Stream.Builder<V>>> cls = (Class<Map<K,Stream.Builder<V>>>)fKey_to_ValuesCollection.getClass();
            // Creates the spine map by calling the no-argument constructor of whatever Map class
            // the base class chose, so both maps share one type; any reflective failure becomes
            // IllegalArgumentException.
            fKey_to_SpineMap = cls.getConstructor(CachedEmptyArray.NO_CLASSES).newInstance(CachedEmptyArray.NO_OBJECTS);
        } catch (InvocationTargetException | NoSuchMethodException | InstantiationException | IllegalAccessException ex) {
            throw new IllegalArgumentException();
        }
    }

    private Stream.Builder<V> getStreamer(final K key) {
        // Creates a builder the first time a key appears, which is how keys come into being here.
        return fKey_to_SpineMap.computeIfAbsent(key, k -> Stream.builder());
    }

    private synchronized void buildAll() {
        // The guard matters because calling build a second time on a Stream.Builder throws
        // IllegalStateException.
        if (!mIsBuilt) {
            for (final Map.Entry<K,Stream.Builder<V>> spine_entry : fKey_to_SpineMap.entrySet()) {
                final K key = spine_entry.getKey();
                final Stream<V> spine = spine_entry.getValue().build();
                // The builder's accept order is kept, so each list holds its values in insertion
                // order.
                final Collection<V> collection = spine.collect(Collectors.toList());
                fKey_to_ValuesCollection.put(key, collection);
            }
            mIsBuilt = true;
        }
    }

    @Override
    public int countKeys() {
        return fKey_to_SpineMap.size();
    }

    @Override
    public int countValues() {
        return mValueCount;
    }

    @Override
    public int countValues(final K key) {
        // Goes through get, so counting a single key triggers the one-time build.
        return get(key).size();
    }

    @Override
    public boolean has(final K key) {
        return fKey_to_SpineMap.containsKey(key);
    }

    @Override
    public Collection<V> get(final K key) {
        buildAll();
        return super.get(key);
    }

    @Override
    public boolean addMulti(final K key, final V value) {
        // Adds are only valid before the first read has built the lists.
        assert !mIsBuilt;
        getStreamer(key).accept(value);
        ++mValueCount;
        return true;
    }

    @Override
    public void addAll(final K key, final Collection<V> values) {
        // The early return keeps getStreamer from creating an empty builder, which would count as
        // a key in countKeys and has.
        if (values.isEmpty()) {
            return;
        }
        values.forEach(getStreamer(key)::accept);
        // Counts every element of the collection, duplicates included, since each one is accepted.
        mValueCount += values.size();
    }

    @Override
    @Deprecated // Not supported
    public boolean removeValue(final K key, final V value) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated // Not supported
    public Collection<V> removeKey(final K key) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated // Not supported
    public void removeAll() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Stream<K> stream() {
        buildAll();
        return super.stream();
    }

    @Override
    public Iterable<Map.Entry<K,Collection<V>>> iterateMapEntries() {
        buildAll();
        return super.iterateMapEntries();
    }

}
