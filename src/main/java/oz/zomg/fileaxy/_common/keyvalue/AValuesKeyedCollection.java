/*
 * Maps each key to a collection of values, held in one map whose type the constructors pick: a
 * hash map, an insertion-ordered map, or a tree map sorted by the keys' natural order or by a
 * given comparator. Counting, lookup and removal all read and change that one map. removeValue
 * drops a key together with its last value. A value collection can be cast to the subclass's
 * collection type C.
 */
package oz.zomg.fileaxy._common.keyvalue;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.util.Util;

/**
 * Methods are unsynchronized - use at own discretion!<br>
 *
 * @param <K>
 * @param <V>
 * @param <C> The collection type which has its own methods
 */
abstract class AValuesKeyedCollection<K,V,C extends Collection<V>> implements ValuesKeyable<K,V> {

	/**
	 * Package-visible map from each key to its values; it is the only state these methods read,
	 * and its type sets the order in which keys are iterated and streamed.
	 */
	final Map<K,Collection<V>> fKey_to_ValuesCollection;
	private final Class<V> fValueElementOfClassType;

	/**
	 * Key element type must be {@link Comparable} for the COMPARABLE ordering.
	 * The COMPARATOR ordering requires the (Comparator,Class) constructor.
	 */
	AValuesKeyedCollection( ValuesKeyable.EOrdering pOrdering, Class<V> pValueElementOfClassType ) {
		fValueElementOfClassType = pValueElementOfClassType;
		// HASH_CODE gives no fixed order, INSERTION keeps first-put order and COMPARABLE sorts by
		// the keys' natural order, so a TreeMap put with keys that are not Comparable fails.
		// COMPARATOR throws because this constructor gets no comparator to sort with.
		switch( pOrdering ) {
			case HASH_CODE:
				fKey_to_ValuesCollection = new HashMap<>( 64 );
				break;
			case INSERTION:
				fKey_to_ValuesCollection = new LinkedHashMap<>( 64 );
				break;
			case COMPARABLE:
				fKey_to_ValuesCollection = new TreeMap<>();
				break;
			case COMPARATOR:
				throw new IllegalArgumentException( "Use the "+AValuesKeyedCollection.class.getSimpleName()+"(Comparator,Class) constructor" );
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * @param pKeyComparator must be non-<code>null</code>
	 */
	AValuesKeyedCollection( Comparator<K> pKeyComparator, Class<V> pValueElementOfClassType ) {
		assert pKeyComparator != null;
		fValueElementOfClassType = pValueElementOfClassType;
		// The comparator alone decides key equality here, so two keys it rates as 0 share one
		// values collection.
		fKey_to_ValuesCollection = new TreeMap<>( pKeyComparator );
	}

	@Override public int countKeys() {
		return fKey_to_ValuesCollection.size();
	}

	@Override public int countValues() {
		if( fKey_to_ValuesCollection.isEmpty() ) { return 0; }
		int valsCount = 0;
		// Sums the size of each key's collection; for example a→{1,2} and b→{3} give 3.
		for( Map.Entry<K,Collection<V>> mapEntry : iterateMapEntries() ) {
			valsCount += mapEntry.getValue().size();
		}
		return valsCount;
	}

	@Override
	public int countValues( K pKey ) {
		if( fKey_to_ValuesCollection.isEmpty() ) { return 0; }
		final Collection<V> vals = fKey_to_ValuesCollection.get( pKey );
		return( vals != null ? vals.size() : 0 );
	}

	@Override
	public boolean has( K pKey ) {
		return( !fKey_to_ValuesCollection.isEmpty() && fKey_to_ValuesCollection.containsKey(pKey) );
	}

	@Override
	public Collection<V> get( K pKey ) {
		// Returns null both for an unknown key and for an empty map, never an empty collection.
		return( !fKey_to_ValuesCollection.isEmpty() ? fKey_to_ValuesCollection.get(pKey) : null );
	}

	@Override
	public boolean removeValue( K pKey, V pValue ) {
		Collection<V> values = fKey_to_ValuesCollection.get( pKey );
		if( values == null ) {
			return false;
		}
		// If the key has exactly one value and it matches, the whole key is removed, so no key is
		// left behind with an empty collection. With more values only pValue is removed, by the
		// collection's own remove, and the key stays. An already empty collection returns false
		// and keeps its key.
		switch( values.size() ) {
			case 0: {
				return false;
			}
			case 1: {
				if( values.contains(pValue) ) {
					removeKey( pKey );
					return true;
				} else {
					return false;
				}
			}
			default: {
				return values.remove( pValue );
			}
		}
	}

	@Override
	public Collection<V> removeKey( K pKey ) {
		return( fKey_to_ValuesCollection.remove(pKey) );
	}

	@Override
	public void removeAll() {
		fKey_to_ValuesCollection.clear();
	}

	@Override
	public Stream<K> stream() {
		return fKey_to_ValuesCollection.keySet().stream();
	}

	@Override
	public Iterable<Map.Entry<K,Collection<V>>> iterateMapEntries() {
		return fKey_to_ValuesCollection.entrySet();
	}

	private C getValuesCollection( K pKey ) {
		// Unchecked cast; it relies on every stored collection being of type C.
		return( (C)fKey_to_ValuesCollection.get(pKey) );
	}

	private V[] getValues( K pKey ) {
		// Uses the element class kept from construction to build a typed array of this key's
		// values.
		return Util.createArray( fValueElementOfClassType, fKey_to_ValuesCollection.get(pKey) );
	}

	private Map.Entry<K,Collection<V>>[] getEntries() {
		return KeyValueUtil.createMapEntryArray( fKey_to_ValuesCollection );
	}

	@Override
	public String toString() {
		return(	this.getClass().getSimpleName()+" key count="+countKeys() );
	}

}
