/*
 * Stores each key's values in a set whose kind is picked by a value-ordering mode fixed at
 * construction. HASH_CODE gives a HashSet, INSERTION a LinkedHashSet, COMPARABLE a natural-order
 * TreeSet, and COMPARATOR a TreeSet using a replaceable comparator. As in the list variant, a
 * key's first value is held in an immutable singleton set, and createValueSet supplies a growable
 * set once a second value arrives. setValuesComparator rebuilds existing sets so that they follow
 * the new order.
 */
package oz.zomg.fileaxy._common.keyvalue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ValuesKeyedSets<K,V> extends AValuesKeyedCollection<K,V,Set<V>> {

    /**
     * Four is also the hash size the public no-argument constructor passes, used when HASH_CODE
     * sets are created.
     */
    private static final int _INITIAL_VALUE_CAPACITY = 4;

    private final EOrdering fValuesOrdering;
    /**
     * Initial capacity for hash-based value sets; -1 is passed for sorted modes, where no capacity
     * applies.
     */
    private final int fValuesHashSize;
    /**
     * Guarded by this object's monitor: written in setValuesComparator and read under synchronized
     * in createValueSet.
     */
    private Comparator<V> mValuesComparator = null;

    private ValuesKeyedSets(final EOrdering MAYBE_FOR_DEBUGGING, final Class<V> UNINITIALIZED_THIS_IS_EXCEPTION_IN_DEBUGGER_APP, final EOrdering fValuesOrdering, final int fValuesHashSize) {
        super(MAYBE_FOR_DEBUGGING, UNINITIALIZED_THIS_IS_EXCEPTION_IN_DEBUGGER_APP);
        this.fValuesOrdering = fValuesOrdering;
        this.fValuesHashSize = fValuesHashSize;
    }

    public ValuesKeyedSets() {
        // Hash ordering for both keys and values, with value sets starting at capacity 4.
        this(EOrdering.HASH_CODE, null, EOrdering.HASH_CODE, 4);
    }

    ValuesKeyedSets(final EOrdering UNINITIALIZED_OBJECT_IN_DEBUGGER_APP, final Class<V> MAYBE_FOR_DEBUGGING, final Comparator<V> values_comparator) {
        this(UNINITIALIZED_OBJECT_IN_DEBUGGER_APP, MAYBE_FOR_DEBUGGING, EOrdering.COMPARATOR, -1);
        // COMPARATOR mode needs a comparator up front, since createValueSet passes it straight to
        // the TreeSet.
        assert values_comparator != null;
        mValuesComparator = values_comparator;
    }

    ValuesKeyedSets(final EOrdering MAYBE_FOR_DEBUGGING, final Class<V> UNINITIALIZED_THIS_IS_EXCEPTION_IN_DEBUGGER_APP, final int fValuesHashSize) {
        this(MAYBE_FOR_DEBUGGING, UNINITIALIZED_THIS_IS_EXCEPTION_IN_DEBUGGER_APP, EOrdering.HASH_CODE, fValuesHashSize);
    }

    public <CV extends Comparable<V>> ValuesKeyedSets(final EOrdering UNINITIALIZED_OBJECT_IN_DEBUGGER_APP, final Class<CV> MAYBE_FOR_DEBUGGING) {
        // The class token is only cast so that it fits the shared constructor; the values must be
        // Comparable, which the natural-order TreeSet relies on.
        this(UNINITIALIZED_OBJECT_IN_DEBUGGER_APP, (Class<V>)MAYBE_FOR_DEBUGGING, EOrdering.COMPARABLE, -1);
    }

    public synchronized void setValuesComparator(final Comparator<V> values_comparator) {
        assert fValuesOrdering == EOrdering.COMPARATOR;
        // The comparator is compared by identity, so passing the current instance again skips the
        // rebuild.
        if (mValuesComparator != values_comparator) {
            // This must be assigned before the loop, because createValueSet reads it; otherwise
            // the rebuilt sets would keep the old order.
            mValuesComparator = values_comparator;
            // re-sort every existing value set with the new comparator
            for (final Map.Entry<K,Collection<V>> entry : fKey_to_ValuesCollection.entrySet()) {
                // Each set, including singletons, is copied into a new TreeSet and written back
                // through setValue, which changes values without altering the map's structure.
                final Set<V> set = createValueSet();
                set.addAll(entry.getValue());
                entry.setValue(set);
            }
        }
    }

    /** @return null if ordering is not supported */
    private Set<V> createValueSet() {
        switch(fValuesOrdering) {
        case HASH_CODE:
            // A non-positive size, such as the -1 used by sorted modes, falls back to HashSet's
            // default capacity.
            return (fValuesHashSize > 0)
                ? new HashSet<>(fValuesHashSize)
                : new HashSet<>()
            ;
        case INSERTION:
            return new LinkedHashSet<>(fValuesHashSize);
        case COMPARABLE:
            return new TreeSet<>();
        case COMPARATOR:
            synchronized(this) {
                // The lock makes sure the latest comparator written by setValuesComparator is
                // read.
                return new TreeSet<>(mValuesComparator);
            }
        default:
            return null;
        }
    }

    @Override
    public boolean addMulti(final K key, final V value) {
        final Collection<V> existingValues = fKey_to_ValuesCollection.get(key);
        final int initialValueCount = (existingValues != null)
            ? existingValues.size()
            : 0
        ;
        // Case 0 stores a singleton, case 1 swaps it for a growable set, and 2 or more adds in
        // place.
        switch(initialValueCount) {
        case 0:
            final Set<V> newSet = Collections.singleton(value);
            fKey_to_ValuesCollection.put(key, newSet);
            return true;
        case 1:
            // replace the immutable singleton with a growable set
            final Set<V> growingSet = createValueSet();
            final V onlyValue = existingValues.iterator().next();
            growingSet.add(onlyValue);
            // Can be false for a duplicate; for example, {a} plus a yields {a} and returns false,
            // yet the singleton is still replaced by a growable set.
            final boolean modifiedGrowingSet = growingSet.add(value);
            fKey_to_ValuesCollection.put(key, growingSet);
            return modifiedGrowingSet;
        default:
            // Set add returns false when the value is already present.
            return existingValues.add(value);
        }
    }

    @Override
    public void addAll(final K key, final Collection<V> newSet) {
        switch(newSet.size()) {
        case 0:
            return;
        case 1:
            addMulti(key, newSet.iterator().next());
            return;
        default:
            final Collection<V> existingValues = fKey_to_ValuesCollection.get(key);
            final int initialValueCount = (existingValues != null)
                ? existingValues.size()
                : 0
            ;
            switch(initialValueCount) {
            case 0:
                // createValueSet removes duplicates among the incoming values; for example, [a, a,
                // b] becomes {a, b}.
                final Set<V> newSet2 = createValueSet();
                newSet2.addAll(newSet);
                fKey_to_ValuesCollection.put(key, newSet2);
                return;
            case 1:
                final V onlyValue = existingValues.iterator().next();
                final Set<V> addedToSet = createValueSet();
                addedToSet.add(onlyValue);
                addedToSet.addAll(newSet);
                fKey_to_ValuesCollection.put(key, addedToSet);
                return;
            default:
                final boolean modified = existingValues.addAll(newSet);
                return;
            }
        }
    }

    /** Removes the value from every key, or only from the first key holding it when {@code ONE} is set. */
    private synchronized boolean removeValue(final boolean ONE, final V value) {
        boolean result_modified = false;
        // Loops over a snapshot array rather than the live map, so removals made through
        // super.removeValue do not disturb the iteration.
        final Map.Entry<K,Collection<V>>[] mapEntries = KeyValueUtil.createMapEntryArray(fKey_to_ValuesCollection);
        for (final Map.Entry<K,Collection<V>> entry : mapEntries) {
            final boolean modified = super.removeValue(entry.getKey(), value);
            if (modified) {
                result_modified = true;
                // With ONE set, the search stops at the first key whose collection changed.
                if (ONE) {
                    return result_modified;
                }
            }

        }
        return result_modified;
    }

    private void addAll(final K key, final V[] newSet) {
        switch(newSet.length) {
        case 0:
            return;
        case 1:
            addMulti(key, newSet[0]);
            return;
        default:
            // Arrays.asList wraps the array without copying, and the two-or-more path then copies
            // the values into a set.
            addAll(key, Arrays.asList(newSet));
            return;
        }
    }

}
