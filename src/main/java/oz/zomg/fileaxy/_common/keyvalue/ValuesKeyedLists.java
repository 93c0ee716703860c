/*
 * Stores each key's values in insertion order with a growth scheme that saves memory for keys
 * holding one value. A first value is stored as an immutable singleton list. The second value
 * replaces it with an ArrayList, and later values are appended to that list. addAll follows the
 * same steps, so a key holding two or more values is always an ArrayList that this class built.
 */
package oz.zomg.fileaxy._common.keyvalue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds each key's values in a list, maintaining insertion ordering.
 */
public class ValuesKeyedLists<K,V> extends AValuesKeyedCollection<K,V,List<V>> {

    /**
     * Two fits exactly the existing single value plus the one that forces the switch to a growable
     * list.
     */
    private static final int _INITIAL_VALUE_CAPACITY = 2;

    public ValuesKeyedLists() {
        super(EOrdering.HASH_CODE, null);
    }

    @Deprecated
    private ValuesKeyedLists(final Class<V> MAYBE_FOR_DEBUGGING) {
        super(EOrdering.HASH_CODE, MAYBE_FOR_DEBUGGING);
    }

    public ValuesKeyedLists(final EOrdering UNINITIALIZED_OBJECT_IN_DEBUGGER_APP, final Class<V> MAYBE_FOR_DEBUGGING) {
        super(UNINITIALIZED_OBJECT_IN_DEBUGGER_APP, MAYBE_FOR_DEBUGGING);
    }

    public ValuesKeyedLists(final Comparator<K> comparator, final Class<V> MAYBE_FOR_DEBUGGING) {
        super(comparator, MAYBE_FOR_DEBUGGING);
    }

    @Override
    public boolean addMulti(final K key, final V value) {
        final Collection<V> existingValues = fKey_to_ValuesCollection.get(key);
        final int existingValueCount = (existingValues != null)
            ? existingValues.size()
            : 0
        ;
        // Branches on the current size: 0 (absent key) stores a singleton, 1 replaces the
        // singleton, and 2 or more appends in place.
        switch(existingValueCount) {
        case 0:
            // Singleton lists reject add, which is why the case-1 branch below must copy the value
            // out rather than append to it.
            final List<V> growingList = Collections.singletonList(value);
            fKey_to_ValuesCollection.put(key, growingList);
            return true;
        case 1:
            // replace the immutable singleton with a growable list
            final List<V> new_values_list = new ArrayList<>(_INITIAL_VALUE_CAPACITY);
            final V onesy = existingValues.iterator().next();
            new_values_list.add(onesy);
            final boolean modified = new_values_list.add(value);
            fKey_to_ValuesCollection.put(key, new_values_list);
            return modified;
        default:
            // Only reached when the key holds an ArrayList from the case-1 step, so add succeeds
            // and returns true.
            return existingValues.add(value);
        }
    }

    @Override
    public void addAll(final K key, final Collection<V> additionValues) {
        // An empty addition is a no-op and creates no key; a single value reuses addMulti's
        // singleton logic.
        switch(additionValues.size()) {
        case 0:
            return;
        case 1:
            addMulti(key, additionValues.iterator().next());
            return;
        default:
            final Collection<V> existingValues = fKey_to_ValuesCollection.get(key);
            final int existingValueCount = (existingValues != null)
                ? existingValues.size()
                : 0
            ;
            switch(existingValueCount) {
            case 0:
                // Copying the additions into a new ArrayList keeps later appends independent of
                // the caller's collection.
                final List<V> new_collection = new ArrayList<>(additionValues);
                fKey_to_ValuesCollection.put(key, new_collection);
                return;
            case 1:
                // The old value goes first so insertion order is kept; for example, existing [a]
                // plus [b, c] becomes [a, b, c].
                final V onesy = existingValues.iterator().next();
                final List<V> new_values_list = new ArrayList<>(additionValues.size() + 1);
                new_values_list.add(onesy);
                new_values_list.addAll(additionValues);
                fKey_to_ValuesCollection.put(key, new_values_list);
                return;
            default:
                final boolean modified = existingValues.addAll(additionValues);
                return;
            }
        }
    }

}
