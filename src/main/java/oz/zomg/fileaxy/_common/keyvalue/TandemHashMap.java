/*
 * Map that keeps most of its entries in two parallel arrays sorted by fComparator, so lookups can
 * binary-search, with newly inserted keys held in a delegate map. compact() appends the delegate's
 * entries to the arrays, sorts both arrays together through compare(int,int), and resets the
 * delegate to the shared empty map. Each instance registers with one static Compactor, and put
 * also compacts once the delegate outgrows both the initial size and half the array length. Reads
 * check the arrays first and then the delegate, while key, entry and values views read through to
 * both stores. Subclasses may replace the delegate map type and the way the two key iterators are
 * combined.
 */
package oz.zomg.fileaxy._common.keyvalue;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.cache.CachedEmptyArray;
import oz.zomg.fileaxy._common.event.Compactor;
import oz.zomg.fileaxy._common.util.IteratorUtil;
import oz.zomg.fileaxy._common.util.TandemUtil;
import oz.zomg.fileaxy._common.util.Util;

import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.Collections.emptySet;
import static oz.zomg.fileaxy._common.util.TandemUtil.createTandemArrays;
import static oz.zomg.fileaxy._common.util.Util.createArray;
import static oz.zomg.fileaxy._common.util.Util.createArrayWrapper;
import static oz.zomg.fileaxy._common.util.Util.getElementalClass;
import static oz.zomg.fileaxy._common.util.Util.removeAtIndex;

/**
 * Map kept as sorted tandem key and value arrays, with a delegate map holding
 * newly added entries until they are compacted into the arrays.
 */
public class TandemHashMap<K, V> extends AbstractMap<K, V>
		implements TandemUtil.IndexComparator, Compactor.Compactable {
	
	/**
	 * When true, instances register with the Compactor and values() uses AbstractMap's view; the
	 * two private flags below are set from it.
	 */
	public static final boolean IS_CONFIDENCE_HIGH = true;
	
	private static final int _INITIAL_SIZE_DEFAULT = 64;
	
	private static final boolean _IS_USING_ABSTRACT_MAP_IMPL = IS_CONFIDENCE_HIGH;
	private static final boolean _IS_COMPACTOR = IS_CONFIDENCE_HIGH;

	private static final boolean _DEBUG = false;

	/** delay between automatic compactions */
	private static final int _DELAY_MS = 45 * 1_000;

	/**
	 * Shared by every instance and built with _DELAY_MS.
	 */
	private static final Compactor<TandemHashMap<?, ?>> _COMPACTOR = new Compactor<>(_DELAY_MS);


	/**
	 * Debug-only dump; case 3 prints totals across all maps and then falls through to case 2,
	 * which prints the sizes of each map.
	 */
	private static void _dump(Supplier<Stream<TandemHashMap<?, ?>>> streamSupplier) {
		if (_DEBUG) {
			Stream<TandemHashMap<?, ?>> stream = streamSupplier.get();

			switch(3) { default:
			case 3:
				System.out.println("\n\t. _dump");
				System.out.println("\t. dmap elements: " + stream.map(TandemHashMap::delegateMapOf).mapToInt(Map::size).sum());
				System.out.println("\t. okeys elements: " + stream.map(TandemHashMap::orderedKeysOf).mapToInt(array -> array.length).sum());
				System.out.println();
			case 2:
				stream.forEach(map -> {
					System.out.println("\t. dmap elements: " + delegateMapOf(map).size());
					System.out.println("\t. okeys elements: " + orderedKeysOf(map).length);
					System.out.println();
				});
			case 1:
				break;
			}
		}
	}
	
	/**
	 * Compares by index into mOrderedKeys, which lets TandemUtil.tandemSortInPlace permute the key
	 * and value arrays in step.
	 */
	@Override public int compare(int firstIndex, int secondIndex) {
		return fComparator.compare(mOrderedKeys[firstIndex], mOrderedKeys[secondIndex]);
	}

	
	private final Comparator<K> fComparator;
	
	private final int fInitialSize;
	private final Class<K> fKeyClass; // provides arrays post-init
	private final Class<V> fValueClass; // provides arrays post-init


	/**
	 * Starts as the shared immutable empty map. enlivenMap swaps in a writable map on first
	 * insert, and remove and compact swap the empty map back in.
	 */
	private Map<K, V> mDelegateMap = emptyMap();

	/**
	 * mOrderedKeys stays sorted by fComparator, and mValues[i] is the value for mOrderedKeys[i].
	 */
	private K[] mOrderedKeys;
    private V[] mValues;

    
	private boolean isCompact() {
		final int size = mDelegateMap.size();
		
		// Compacts only when the delegate exceeds both fInitialSize and half the array length.
		// Example: with an initial size of 64 and 200 array keys, it takes 101 delegate entries;
		// with an empty array, it takes 65. Returns whether compaction ran.
		if ((size > fInitialSize) && (size > (mOrderedKeys.length >>> 1))) {
			compact();
			return true;
		} else {
			return false;
		} }
	
    @Override public synchronized void compact() {
    	if (mDelegateMap.isEmpty()) { return; }

		final int vl = mOrderedKeys.length;
		final int size = mDelegateMap.size();

		// A single entry and empty arrays build one-element arrays directly, with no sort needed.
		if ((vl == 0) && (size == 1)) {
			Map.Entry<K, V> e = mDelegateMap.entrySet().iterator().next();
			
			mDelegateMap = emptyMap();
			
			mOrderedKeys = createArrayWrapper(fKeyClass, e.getKey());
			mValues = createArrayWrapper(fValueClass, e.getValue());
			
		} else {
	
	    	Map.Entry<K[], V[]> tandem = createTandemArrays(fKeyClass, fValueClass, mDelegateMap);
			
			// The delegate can be reset here because tandem already holds its entries.
			mDelegateMap = emptyMap();
							
			// k->ka, v->va
			final Object[] ka = tandem.getKey();
			final Object[] k = mOrderedKeys;
	        // Old sorted keys go first and the delegate's keys are appended. Example: [b,d] plus
	        // {a,c} gives [b,d,a,c], which the sort turns into [a,b,c,d], moving values in step.
	        K[] nk = createArray(fKeyClass, size + vl);
	        System.arraycopy(k, 0, nk, 0, vl);
	        System.arraycopy(ka, 0, nk, vl, size);
	        // mOrderedKeys must point at the new array before sorting, because compare reads keys
	        // through this field.
	        mOrderedKeys = nk;
			final Object[] va = tandem.getValue();
			final Object[] v = mValues;
			V[] nv = createArray(fValueClass, nk.length);
			System.arraycopy(v, 0, nv, 0, vl);
			System.arraycopy(va, 0, nv, vl, size);
	        mValues = nv;
	        TandemUtil.tandemSortInPlace(this, nk, nv);
		}
    }
	
	private TandemHashMap() {
		fComparator = null;
		fInitialSize = 0;
		fKeyClass = null;
		mOrderedKeys = null;
		fValueClass = null;
		mValues = null;
	}
	@SuppressWarnings({"unchecked", "rawtypes"})
	public TandemHashMap(Class<K> keyClass, Class<V> valueClass) {
		// Natural ordering requires Comparable keys; otherwise compare throws ClassCastException.
		this((Comparator<K>) (Comparator) Comparator.naturalOrder(), keyClass, valueClass);
	}
	public TandemHashMap(
			Comparator<K> comparator
			, Class<K> keyClass, Class<V> valueClass) {
		this(comparator, keyClass, valueClass, _INITIAL_SIZE_DEFAULT);
	}
	/** @param initialCapacity may be at least value, pending load disposition */
	TandemHashMap(Comparator<K> comparator
			, Class<K> keyClass, Class<V> valueClass, int initialCapacity) {
		fComparator = comparator;

		// A non-positive capacity becomes 64. This value sizes the delegate map and sets the
		// compaction threshold.
		fInitialSize = (initialCapacity > 0) ? initialCapacity : _INITIAL_SIZE_DEFAULT;

		fKeyClass = keyClass;
		mOrderedKeys = CachedEmptyArray.get(keyClass);
        fValueClass = valueClass;
        mValues = CachedEmptyArray.get(valueClass);

        if (_IS_COMPACTOR) {
        	_COMPACTOR.add(this);
        }
	}
	
	TandemHashMap(Comparator<K> comparator
			, Class<K> keyClass, Class<V> valueClass, Map<K, V> map) {
		this(comparator, createTandemArrays(keyClass, valueClass, map));
	}
	
	private TandemHashMap(Comparator<K> comparator, Map.Entry<K[], V[]> tandem) {
		this(comparator, tandem.getKey(), tandem.getValue());
	}
	TandemHashMap(Comparator<K> comparator, K[] keys, V[] values) {
		fComparator = comparator;

		fInitialSize = _INITIAL_SIZE_DEFAULT;

		// The given arrays become the map's storage and are sorted in place, so the caller's
		// arrays are reordered too. The element classes are taken from the arrays.
		fValueClass = getElementalClass(values);
		fKeyClass = getElementalClass(keys);
		mOrderedKeys = keys;
		mValues = values;
		
		// Sorting has to finish before any lookup, because indexOf binary-searches the keys.
		TandemUtil.tandemSortInPlace(this, keys, values);

        if (_IS_COMPACTOR) {
        	_COMPACTOR.add(this);
        }
	}
	
	/** Override this with another map impl as possible. */
	Map<K, V> createDelegateMap() {
		return new HashMap<>(fInitialSize);
	}
	
	private Map<K, V> enlivenMap() {
    	final Map<K, V> delegate;
		
		if (!mDelegateMap.isEmpty()) {
    		delegate = mDelegateMap;
    	} else {
    		// The shared empty map cannot be written to, so the first insert replaces it with a
    		// fresh delegate.
    		mDelegateMap = delegate = createDelegateMap();
    	}
    	return delegate;
    }
	
	
	private int indexOf(K k) {
		// A null key never reaches the array side. A miss returns binarySearch's negative
		// insertion point, so only i >= 0 means the key was found.
		if (k == null) { // prevent null pointer
			return -1;
		} else {
			final K[] keys = mOrderedKeys;
			return (keys.length != 0)
					? Arrays.binarySearch(keys, k, fComparator)
					: -1;
		}
	}
	

	private V getValue(K k) {
		final int i = indexOf(k);
		
		// A hit in the arrays wins; otherwise the delegate answers.
		return (i >= 0)
				? mValues[i]
				: mDelegateMap.get(k);
	}
	@Override
	public V get(Object key) {
		// The cast is unchecked, so a key of another type may make the comparator throw
		// ClassCastException.
		return getValue((K) key);
	}

    @Override
	public boolean containsKey(Object key) {
		return (indexOf((K) key) >= 0) || mDelegateMap.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		// The delegate is checked first, then the value array by a linear scan with equals; a null
		// value is searched for with Util.indexOfNull.
		if (mDelegateMap.containsValue(value)) {
			return true;
		} else if (value != null) {
			for (V v : mValues) {
				if (value.equals(v)) {
					return true;
				}
			}
			return false;
		} else {
			return Util.indexOfNull(mValues) != -1;
		} }
	
	public synchronized V put(final K key, V value) {
		assert key != null;
		V oldValue; // Do not manipulate old value!
		
		final int i = indexOf(key);
		// A key already in the array is updated in place. It compares equal to the stored key, so
		// the sort order is kept.
		if (i >= 0) {
			oldValue = mValues[i];
			mValues[i] = value;
			mOrderedKeys[i] = key;
		} else {
    		oldValue = enlivenMap().put(key, value);
    		// A null old value means a new delegate entry, or one that was mapped to null; only
    		// then is the compaction threshold checked.
    		if ((oldValue == null) && IS_CONFIDENCE_HIGH) {
    			// isCompact always runs and may compact; the assert is reached only when the
    			// compactor is off.
    			if (isCompact() && !_IS_COMPACTOR) { // automation deactivated
    				assert (mDelegateMap.isEmpty());
    			}
    		}
		}
		return oldValue;
	}

	
	/** @param map cannot add NULL entries. */
	public void putAll(Map<? extends K, ? extends V> map) {
		// An empty argument returns before any delegate is created.
		if (map.isEmpty()) {
			return;
		}
		
		assert (!map.containsKey(null));

		synchronized (this) {
    	Map<K, V> delegate = enlivenMap();

		Object[] ka = mOrderedKeys;
		// With empty arrays, everything goes to the delegate in one putAll. Otherwise each entry
		// is routed to its array slot or to the delegate, so every key lives in only one store.
		if (ka.length == 0) {
			delegate.putAll(map);

		} else {
			for (Entry<? extends K, ? extends V> e : map.entrySet()) {
				final K k = e.getKey();
				final V v = e.getValue();
				
				final int index = indexOf(k);
				if (index >= 0) {
					mOrderedKeys[index] = k;
					mValues[index] = v;
				} else {
					delegate.put(k, v);
				}
			}
		}
		}
		// putAll does not check the threshold itself and instead registers the map with the
		// compactor again.
		if (_IS_COMPACTOR) {
			_COMPACTOR.add(this);
		}
    }
	
	public synchronized V remove(final Object key) {
		V old;
		
		final int i = indexOf((K) key);
		if (i >= 0) {
			old = mValues[i];
			// Removing the same index from both arrays keeps the pairs aligned and the order
			// sorted.
			mValues = removeAtIndex(i, mValues);
			mOrderedKeys = removeAtIndex(i, mOrderedKeys);			
		} else {
			old = mDelegateMap.remove(key);
			// An emptied delegate is replaced by the shared empty map so it can be released.
			if (mDelegateMap.isEmpty()) {
				mDelegateMap = emptyMap();
			}
		}	
		return old;
	}
	
	@Override
    public void clear() {
		// Both stores are reset to the cached empty arrays and the empty map.
		if (isEmpty()) {
			return;
		}
        mOrderedKeys = CachedEmptyArray.get(fKeyClass);
        mValues = CachedEmptyArray.get(fValueClass);
        mDelegateMap = emptyMap();
   }

	
	@Override public Collection<V> values() {
		if (isEmpty()) {
			return emptyList();
		}
		final Object[] vals = mValues;
		final int vl = vals.length;
		// Four cases. An empty map gives emptyList. With only the delegate, its live values are
		// returned. With both stores, AbstractMap's view over entrySet is used. With only the
		// arrays, a fixed-size list backed by the current mValues array is returned.
		if (vl == 0) {
			return mDelegateMap.values();
		} else if (!mDelegateMap.isEmpty()) {
			if (_IS_USING_ABSTRACT_MAP_IMPL) {
				return super.values();
			} else {
				Collection<V> vlist = new NonRemovableList(this, vl + mDelegateMap.size());
				vlist.addAll(mDelegateMap.values());
				vlist.addAll(Arrays.asList(mValues));
				return vlist;
			}
		} else {
			return Arrays.asList(mValues);
		}
	}

	@Override
	public Set<K> keySet() {
		if (isEmpty()) {
			return emptySet();
		}
		// With only the delegate, its key set is returned directly; otherwise a view that reads
		// through the whole map is built.
		if (mOrderedKeys.length == 0) {
			return mDelegateMap.keySet();
		} else {
			return new ThDelegateKeySet<K>();
		}
	}
	
	
	/// MAP API
	
	public Set<Entry<K, V>> entrySet() { synchronized (this) {
		if (isEmpty()) {
			return emptySet();
		} else {
			// Same split as keySet; the combined view yields entries built from the key iterator.
			if (mOrderedKeys.length == 0) {
				return mDelegateMap.entrySet();
			}
			else {
				return new ThDelegateKeySet<K>().new ThEntrySet<Entry<K, V>>();
			} } } }

	@Override public int size() {
		// The sum is exact because no key is held in both the arrays and the delegate.
		return (mOrderedKeys.length + mDelegateMap.size());
	}

	@Override
	public String toString() {
		return "size=" + size();
	}


	
	
	Iterator<K> createDelegateIterator(Iterator<K> orderedIterator, Iterator<K> delegateIterator) {
			// Subclasses override this to change how the array iterator and the delegate iterator
			// are combined.
			return new IteratorUtil.Multirator<K>(orderedIterator, delegateIterator);
	}
	
	private Iterator<K> keyIterator() {
		return createDelegateIterator(
				IteratorUtil.ArrayIterator.create(mOrderedKeys).iterator(),
				mDelegateMap.keySet().iterator());
	}
	
	
	/**
	 * Set view that forwards to the enclosing map; its type parameter K shadows the map's K.
	 */
	private class ThDelegateKeySet<K> extends AbstractSet<K> {

		@Override
		public boolean remove(Object key) {
			// Success is judged by the change in size, since the map's remove returns a value that
			// may itself be null.
			int start = size();
			TandemHashMap.this.remove(key);
			return (start != size());
		}

		@Override
		public boolean contains(Object key) {
			return TandemHashMap.this.containsKey(key);
		}

		@Override
		public void clear() {
			TandemHashMap.this.clear();
		}

		@Override
		public int size() {
			return TandemHashMap.this.size();
		}

		@Override
		public String toString() {
			return TandemHashMap.this.toString();
		}

		@Override @SuppressWarnings("unchecked")
		public Iterator<K> iterator() {
			return (Iterator<K>) keyIterator();
		}
		
		private class ThEntrySet<E> extends ThDelegateKeySet<E> {

			@Override
			public boolean contains(Object o) {
				if (!(o instanceof Map.Entry)) {
					return false;
				}
				final Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
				final Object key = e.getKey();
				// An entry is contained only if its key is present and the value mapped to it is
				// equal.
				return TandemHashMap.this.containsKey(key)
						&& Objects.equals(TandemHashMap.this.get(key), e.getValue());
			}

			@Override
			public boolean remove(Object o) {
				if (!contains(o)) {
					return false;
				}
				// Reached only after contains has confirmed both the key and the value.
				TandemHashMap.this.remove(((Map.Entry<?, ?>) o).getKey());
				return true;
			}

			@Override @SuppressWarnings("unchecked")
			public Iterator<E> iterator() {
				final Iterator<K> it = (Iterator<K>) super.iterator();
				
				return new Iterator<E>() {
	
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}
	
					@Override
					public E next() {
						// Each entry is looked up when next() is called and returned as an
						// immutable SimpleImmutableEntry, so its setValue throws
						// UnsupportedOperationException.
						K key = it.next();
						V value = TandemHashMap.this.get(key);
						return (E) new SimpleImmutableEntry<K, V>(key, value);
					}
				};
			}
		}
	}
	
	/**
	 * Static accessors used by _dump to read another map's fields.
	 */
	private static Map delegateMapOf(TandemHashMap m) { return m.mDelegateMap; }
	private static Object[] orderedKeysOf(TandemHashMap m) { return m.mOrderedKeys; }

}
