package oz.zomg.fileaxy._common.keyvalue;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import oz.zomg.fileaxy._common.util.IteratorUtil;

/**
 * Tandem map in natural key order, with a sorted delegate map and ordered iteration.
 */
class TandemTreeMap<K extends Comparable<K>, V> extends TandemHashMap<K, V> {

	public TandemTreeMap(Class<K> keyClass, Class<V> valueClass) {
		super(keyClass, valueClass);
	}
	
	/** Use to create Tandem Tree Map with a predetermined set of elements. */
	TandemTreeMap(Class<K> keyClass, Class<V> valueClass, Map<K, V> map) {
		// Given entries go straight into the sorted arrays; the delegate starts empty.
		super(Comparator.<K>naturalOrder(), keyClass, valueClass, map);
	}
	
	/** Use to create Tandem Tree Map from tandem key and value arrays. */
	TandemTreeMap(K[] keys, V[] values) {
		super(Comparator.<K>naturalOrder(), keys, values);
	}


	@Override
	Map<K, V> createDelegateMap() {
		// The TreeMap keeps pending entries in natural order, so both sources handed to the
		// iterator are ascending.
		return new TreeMap<>();
	}
	
	@Override
	Iterator<K> createDelegateIterator(Iterator<K> orderedIterator, Iterator<K> delegateIterator) {
		// Replaces the parent's array-then-delegate sequence so iteration stays in key order.
		return new IteratorUtil.OrderedMultirator<>(orderedIterator, delegateIterator);
	}
}
