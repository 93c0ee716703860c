/*
 * Static helpers that reshape maps and arrays of entries, keys and values. They shrink maps to
 * unmodifiable, empty or singleton forms, zip parallel key and value arrays into a HashMap, and
 * turn entry collections into typed arrays. They also invert maps into one-to-one or one-to-many
 * form and move values from old keys to new ones in place. Arrays are built through
 * Util.createArray, and empty results come from shared cached empty arrays or emptyMap. No state
 * is kept apart from two constants.
 */
package oz.zomg.fileaxy._common.keyvalue;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.cache.CachedEmptyArray;

import static java.util.Collections.emptyMap;
import static java.util.Collections.singletonMap;
import static java.util.Collections.unmodifiableMap;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.mapping;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static oz.zomg.fileaxy._common.util.Util.createArray;

public class KeyValueUtil implements Design.Utility {
	
	private KeyValueUtil() {}

	
	// runtime class of Collections.unmodifiableMap wrappers, so an already wrapped map is not wrapped again
	private static final Class<?> _UNMODIFIABLE_MAP_CLASS
			= Collections.unmodifiableMap(Collections.emptyMap()).getClass();

	/** @return an unmodifiable map with contents of map */
	public static <K, V> Map<K, V> createUnmodifiableMap(Map<K, V> map) {
		// A map that is already an unmodifiableMap view is returned as it is, not wrapped again.
		if (map.getClass() == _UNMODIFIABLE_MAP_CLASS) {
			return map;
		} else { switch (map.size()) {
			// Maps with two or more entries get a view rather than a copy, so later changes to the
			// argument still show through it. Sizes 0 and 1 get a snapshot instead: emptyMap, or a
			// singletonMap of the current entry that is no longer tied to the argument.
			default:
				return unmodifiableMap(map);
			case 0:
				return emptyMap();
			case 1: {
				Map.Entry<K, V> e = map.entrySet().iterator().next();
				return singletonMap(e.getKey(), e.getValue());
			}
		}}
	}

	public static <K, V> Map<K, V> createHashMap(K[] keys, V[] values) {
		// Every pair is accepted.
		return createHashMap(keys, values, (k, v) -> true);
	}

	/**
	 * @param predicate (key, value) should be added?
	 *
	 * @return new HashMap<>() with compatible predicated [key, value] as entries.
	 */
	public static <K, V> Map<K, V> createHashMap(K[] keys, V[] values, BiPredicate<K, V> predicate) {
		// The assert only runs with assertions enabled. The loop is bounded by keys.length, so a
		// shorter values array throws ArrayIndexOutOfBoundsException and extra values are ignored.
		// With duplicate keys, the later index wins.
		assert (keys.length == values.length);

		Map<K, V> map = new HashMap<>();
		for (int i = 0; i < keys.length; ++i) {
			K k = keys[i];
			V v = values[i];

			if (predicate.test(k, v)) {
				map.put(k, v);
			}
		}
		// When no pair passes the predicate, the shared immutable empty map is returned; otherwise
		// the caller gets a mutable HashMap. Example: keys {a,b}, values {1,null} with the
		// predicate v != null gives {a=1}.
		return map.isEmpty() ? emptyMap() : map;
	}


	@SuppressWarnings("unchecked")
	private static final Map.Entry<?, ?>[] _NO_ENTRIES = new Map.Entry[]{};

	@SuppressWarnings("unchecked")
	public static <K, V> Map.Entry<K, V>[] getEmptyMapEntryArray() {
		// Casting the shared zero-length array does no harm, since nothing can ever be stored in
		// it.
		return (Map.Entry<K, V>[]) _NO_ENTRIES;
	}

	/** @return map.entrySet()->array */
	public static <K, V> Map.Entry<K, V>[] createMapEntryArray(Collection<Map.Entry<K, V>> map) {
		return createArray(Map.Entry.class, map);
	}

	/** @return map.entrySet()->array */
	public static <K, V> Map.Entry<K, V>[] createMapEntryArray(Map<K, V> map) {
		final Map.Entry<K, V>[] fEntries;

		// Size 0 shares the empty array, and size 1 fills a one-element array straight from the
		// iterator. Larger maps get an exactly sized array that toArray fills in entry-set
		// iteration order.
		switch (map.size()) {
		case 0:
			fEntries = getEmptyMapEntryArray();
			break;
		case 1:
			fEntries = createArray(Map.Entry.class, 1);
			fEntries[0] = map.entrySet().iterator().next();
			break;
		default:
			fEntries = createArray(Map.Entry.class, map.size());
			map.entrySet().toArray(fEntries);
			break;
		}
		return fEntries;
	}

	@SuppressWarnings("unchecked")
	private static <K, V> K[] createKeyArray(Class<K> keyClass, Map.Entry<K, V>[] entries) {
		// Keys are collected in entry order into an array whose runtime element type is keyClass.
		// An empty input returns the cached empty array instead.
		return (entries.length == 0)
				? CachedEmptyArray.get(keyClass)
				: Stream.of(entries)
						.map(Map.Entry::getKey)
						.toArray(size -> createArray(keyClass, size));
	}

	@SuppressWarnings("unchecked")
	private static <K, V> K[] createKeyArray(Class<K> keyClass, Set<Map.Entry<K, V>> entrySet) {
		return entrySet.isEmpty()
				? CachedEmptyArray.get(keyClass)
				: entrySet.stream()
						.map(Map.Entry::getKey)
						.toArray(size -> createArray(keyClass, size));
	}

	@SuppressWarnings("unchecked")
	private static <K, V> V[] createValueArray(Class<V> valueClass, Map.Entry<K, V>[] entries) {
		return (entries.length == 0)
				? CachedEmptyArray.get(valueClass)
				: Stream.of(entries)
						.map(Map.Entry::getValue)
						.toArray(size -> createArray(valueClass, size));
	}

	/** Use for ONE-TO-MANY mapping where getKey() is multi-mapped to getValue() */
	public static <K, V> Map<V, K[]> createInverseMultiMappingUsingArrays(Map<K, V> map, Class<K> keyClass) {
		// Entries are grouped by value into lists of keys, and each list is then turned into a
		// keyClass array. Example: {a=1,b=1,c=2} becomes {1=[a,b], 2=[c]}. A null value makes
		// groupingBy throw NullPointerException.
		return map.entrySet().stream()
				.collect(groupingBy(
						Map.Entry::getValue,
						mapping(Map.Entry::getKey, toList())
				)).entrySet().stream()
						.collect(toMap(
								Map.Entry::getKey,
								entry -> createArray(keyClass, entry.getValue())
						));
	}

	/** Use for ONE-TO-ONE mapping where only the original map {@code K -> V} is unique. */
	public static <K, V> Map<V, K> createInverseUniqueMapping(Map<K, V> map) {
		// Sizes 0 and 1 return immutable empty or singleton maps. Larger maps go through toMap,
		// which throws IllegalStateException when two keys share a value. Example: {a=1,b=2} gives
		// {1=a,2=b}, while {a=1,b=1} throws.
		switch (map.size()) {
		case 0:
			return emptyMap();
		case 1: { // perf: "efficient" construction
			Map.Entry<K, V> first = map.entrySet().iterator().next();
			return singletonMap(first.getValue(), first.getKey());
		}
		default: // constructs inverse mapping with distinct V as distinct K in returned map
			return map.entrySet().stream().collect(toMap(Map.Entry::getValue, Map.Entry::getKey));
		}
	}

	/**
	 * Updates appropriate entry values to, by default, tandem changes in keys.
	 *
	 * @return {@code union}
	 */
	public static <K, V> Map<K, V> reassignValues(K[] fromKeys, K[] toKeys, Map<K, V> keyValue) {
		assert(fromKeys.length == toKeys.length);

		// An empty map returns the shared empty map, and the argument is left untouched.
		if (keyValue.isEmpty()) {
			return emptyMap();
		}
		// Moved values are staged in union and only put back after the loop, so a value placed on
		// a key that is also a later from-key is not moved twice. Swap example: {a=1,b=2} with
		// a->b, b->a stages b=1 and then a=2, and the final putAll gives {a=2,b=1}. The returned
		// map holds only the moved entries.
		Map<K, V> union = new HashMap<>(2 * fromKeys.length);

		for (int i = 0; i < fromKeys.length; ++i) {
			K fk = fromKeys[i];
			K tk = toKeys[i];
			// A key equal to its target is skipped, so its value is not removed and then put back.
			// A null to-key throws NullPointerException here.
			if ((keyValue.containsKey(fk)) && (!tk.equals(fk))) {
				union.put(tk, keyValue.remove(fk));
			}
		}
		keyValue.putAll(union);
		return union;
	}

}
