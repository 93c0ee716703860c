/*
 * Counts observations per key using long totals. Each key maps to a mutable Count63Bit holder that
 * is updated in place instead of being replaced. A running total holds the sum of all amounts
 * added. A key that is absent from the map counts as 0.
 */
package oz.zomg.fileaxy._common.keyvalue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class Histogram64<K> {

	public static enum EFrequency {
		ASCENDING,
		DESCENDING,
		HASHED,
		;
	}

	private static Histogram64<?> EMPTY  = new Histogram64();

	private final Class<K> fKeysOfClassType;
	/**
	 * The holders are mutable, so an entry taken from stream() sees later increments of the same
	 * key.
	 */
	private final Map<K,Count63Bit> fKey_to_CountMap;
	/**
	 * Sum of every amount passed to increment; clear resets it together with the map.
	 */
	private long mTotal = 0;

	@SuppressWarnings( "unchecked" )
	private Histogram64() {
		fKeysOfClassType = (Class<K>)Object.class;
		fKey_to_CountMap = Collections.emptyMap();
	}

	public Histogram64( Class<K> pKeysOfClassType ) {
		assert pKeysOfClassType != null;
		fKeysOfClassType = pKeysOfClassType;
		fKey_to_CountMap = new HashMap<>();
	}

	public Stream<Map.Entry<K,Count63Bit>> stream() {
		return fKey_to_CountMap.entrySet().stream();
	}

	public void clear() {
		fKey_to_CountMap.clear();
		mTotal = 0;
	}

	public void increment( K pKey ) {
		mTotal++;
		// A new key starts at 1. For a known key, addOne changes the stored holder, so no second
		// put is needed.
		if( !fKey_to_CountMap.containsKey(pKey) ) {
			fKey_to_CountMap.put( pKey, new Count63Bit(1L) );
		} else {
			fKey_to_CountMap.get( pKey ).addOne();
		}
	}

	public void increment( K pKey, long pExtraCount ) {
		assert pExtraCount >= 0; // always shift up!
		// An amount of 1 reuses the single-step path, and 0 changes nothing and adds no key.
		// Larger amounts add to both the total and the holder; for example, a key at 3 incremented
		// by 5 ends at 8, and the total rises by 5.
		if( pExtraCount == 1 ) {
			increment( pKey );
		} else if( pExtraCount == 0 ) {
			return;
		} else {
			mTotal = mTotal + pExtraCount;
			if( !fKey_to_CountMap.containsKey(pKey) ) {
				fKey_to_CountMap.put( pKey, new Count63Bit(pExtraCount) );
			} else {
				fKey_to_CountMap.get( pKey ).add( pExtraCount );
			}
		}
	}

	private long countOf( K pKey ) {
		return( fKey_to_CountMap.containsKey(pKey)
				? fKey_to_CountMap.get(pKey).longValue()
				: 0 );
	}

	private int size() {
		return fKey_to_CountMap.size();
	}

	public long total() {
		return mTotal;
	}

	public boolean isEmpty() {
		return fKey_to_CountMap.isEmpty();
	}

	public boolean isSingular() {
		return( fKey_to_CountMap.size() == 1 );
	}

	@Override public String toString() {
		return fKey_to_CountMap.toString();
	}

	/**
	 * A long counter whose constructor and mutators are private, so only the enclosing histogram
	 * can change it. equals accepts only another Count63Bit with the same current value.
	 */
	public static final class Count63Bit extends Number implements Comparable<Number> {
		private long mValue;

		private Count63Bit( long value ) {
			mValue = value;
		}

		private void addOne() {
			mValue++;
		}

		private void add( long pValue ) {
			mValue += pValue;
		}

		@Override public int hashCode() {
			return Long.hashCode( mValue );
		}

		@Override public boolean equals( Object pObj ) {
			if( this == pObj ) {
				return true;
			} else if( pObj == null || pObj.getClass() != getClass() ) {
				return false;
			} else {
				final Count63Bit other = (Count63Bit)pObj;
				if( this.mValue == other.mValue ) {
					return true;
				} else {
					return false;
				}
			}
		}

		/**
		 * Compares with any Number by its long value; for example, a count of 5 against Integer 7
		 * gives a negative result.
		 */
		@Override public int compareTo( Number pValue ) {
			if( this == pValue ) {
				return 0;
			}
			return Long.compare( mValue, pValue.longValue() );
		}

		@Override public String toString() {
			return String.valueOf( mValue );
		}

		@Override public int intValue() {
			// A narrowing cast keeps only the low 32 bits, so counts above Integer.MAX_VALUE come
			// out wrong here.
			return (int)mValue;
		}

		@Override public long longValue() {
			return mValue;
		}

		@Override public float floatValue() {
			return mValue;
		}

		@Override public double doubleValue() {
			return mValue;
		}
	}
}
