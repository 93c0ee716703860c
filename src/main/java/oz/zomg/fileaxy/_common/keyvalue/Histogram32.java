package oz.zomg.fileaxy._common.keyvalue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.cache.CachedInteger;
import oz.zomg.fileaxy._common.set.SetFactory;

/**
 * Counts observations per key.
 *
 * @param <K>
 */
public class Histogram32<K> {

	public static enum EFrequency {
		ASCENDING,
		DESCENDING,
		HASHED,
		;
	}

	/**
	 * Backed by Collections.emptyMap(), so any increment on it throws
	 * UnsupportedOperationException.
	 */
	private static Histogram32<?> EMPTY  = new Histogram32();

	private final Class<K> fKeysOfClassType;
	private final Map<K,Integer> fKey_to_IntegerMap;
	private int mTotal = 0;

	@SuppressWarnings( "unchecked" )
	private Histogram32() {
		fKeysOfClassType = (Class<K>)Object.class;
		fKey_to_IntegerMap = Collections.emptyMap();
	}

	public Histogram32( Class<K> pKeysOfClassType ) {
		assert pKeysOfClassType != null;
		fKeysOfClassType = pKeysOfClassType;
		fKey_to_IntegerMap = new HashMap<>();
	}

	public Stream<Map.Entry<K,Integer>> stream() {
		return fKey_to_IntegerMap.entrySet().stream();
	}

	public void clear() {
		fKey_to_IntegerMap.clear();
		mTotal = 0;
	}

	/**
	 * @return count of observed instance
	 */
	public int increment( K pKey ) {
		// Total rises by one per call, whether the key is new or not.
		mTotal++;
		if( !fKey_to_IntegerMap.containsKey(pKey) ) {
			fKey_to_IntegerMap.put( pKey, CachedInteger.ONE );
			return 1;
		} else {
			final int count = 1+fKey_to_IntegerMap.get( pKey );
			fKey_to_IntegerMap.put( pKey, CachedInteger.valueOf(count) );
			return count;
		}
	}

	/**
	 * @return count of observed instance
	 */
	public int increment( K pKey, int pExtraCount ) {
		assert pExtraCount >= 0; // always shift up!
		// An extra count of 0 returns 0 without looking at the key's current count.
		switch( pExtraCount ) {
			case 0: {
				return 0;
			}
			case 1: {
				return increment( pKey );
			}
			default: {
				mTotal = mTotal + pExtraCount;
				if( !fKey_to_IntegerMap.containsKey(pKey) ) {
					fKey_to_IntegerMap.put( pKey, CachedInteger.valueOf(pExtraCount) );
					return pExtraCount;
				} else {
					final int count = pExtraCount+ fKey_to_IntegerMap.get( pKey );
					fKey_to_IntegerMap.put( pKey, CachedInteger.valueOf(count) );
					return count;
				}
			}
		}
	}

	/**
	 * @return non-negative count of observed instance
	 */
	public int decrement( K pKey ) {
		final Integer intO = fKey_to_IntegerMap.get( pKey );
		if( intO == null ) {
			return 0;
		}
		// Is non-null, read its value
		final int i = intO.intValue();
		mTotal--;
		switch( i ) {
			case 0: {
				// Increment stores at least 1 and decrement removes a key at 1, so a stored 0 is
				// never expected.
				throw new IllegalArgumentException(); // who in right mind would put in 0?!
			}
			case 1: {
				// Keys leave the map at zero, so size() counts only keys with a positive count.
				fKey_to_IntegerMap.remove( pKey );
				return 0;
			}
			case 2: {
				fKey_to_IntegerMap.put( pKey, CachedInteger.ONE );
				return 1;
			}
			default: {
				final int count = i-1;
				fKey_to_IntegerMap.put( pKey, CachedInteger.valueOf(count) );
				return count;
			}
		}
	}

	/**
	 * @return count of key observed, or 0 if not yet observed
	 */
	public int countOf( K pKey ) {
		final Integer intO = fKey_to_IntegerMap.get( pKey );
		return( intO != null ? intO.intValue() : 0 );
	}

	public int size() {
		return fKey_to_IntegerMap.size();
	}

	/**
	 * @return Sum of all observations of all keys
	 */
	public int total() {
		return mTotal;
	}

	public boolean isEmpty() {
		return fKey_to_IntegerMap.isEmpty();
	}

	public boolean isSingular() {
		return( fKey_to_IntegerMap.size() == 1 );
	}

	/**
	 * @return the <u>first</u> key encountered in iteration having highest observation count,
	 *         or <code>null</code> if never observed
	 */
	public Map.Entry<K,Integer> getMaximumFrequencyEntry() {
		if( fKey_to_IntegerMap.isEmpty() ) {
			return null;
		}
		Map.Entry<K,Integer> maxEntry = null;
		// Any stored count is at least 1, so the first entry always wins the initial compare. Ties
		// keep the first in HashMap iteration order, which is unspecified.
		int maxVal = -1; // increment sets to positive 1
		for( Map.Entry<K,Integer> e : fKey_to_IntegerMap.entrySet() ) {
			final int i = e.getValue();
			if( i > maxVal ) {
				maxVal = i;
				maxEntry = e;
			}
		}
		return maxEntry;
	}

	/**
	 * Removes all entries with 1 count (~uniques)
	 * @return <code>true</code> if list was tweeked
	 */
	public boolean removeOnesies() {
		boolean was = false;
		Iterator<Map.Entry<K,Integer>> iter = fKey_to_IntegerMap.entrySet().iterator();
		while( iter.hasNext() ) {
			if( iter.next().getValue() == 1 ) {
				iter.remove();
				// Each removed key had count 1, so the total drops by exactly one per key.
				mTotal--;
				was = true;
			}
		}
		return was;
	}

	public Set<K> getKeySet() {
		// An empty histogram returns the immutable Collections.emptySet().
		return !fKey_to_IntegerMap.isEmpty()
				? SetFactory.createHashing(fKey_to_IntegerMap.keySet())
				: Collections.emptySet();
	}

	@Override public String toString() {
		return fKey_to_IntegerMap.toString();
	}
}
