package oz.zomg.fileaxy._common.cache;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.util.Util;

public class CachedLong implements Design.Cache {
	public static final Long ZERO = 0L, ONE = 1L, MINI = Long.MIN_VALUE, MAXI = Long.MAX_VALUE,
			NEG_ONE = -1L;

	private static final int _MIN_CACHED = -1, _MAX_CACHED = 1 << 16/* 65536 */;
	/**
	 * Holds -1 to 65536 at index value + 1, so 65538 slots: -1 goes to slot 0 and 65536 to slot
	 * 65537.
	 */
	private final static Long[] _LONGS = new Long[_MAX_CACHED + 2];

	private CachedLong() {}

	/**
	 * Boxes a long, reusing cached instances for values from -1 to 65536
	 * inclusive and for the extreme values.
	 * 
	 * @param longPrimitive
	 * @return the boxed value
	 */
	public static Long valueOf(final long longPrimitive) {
		if (longPrimitive == 0L)
			return ZERO;
		if (longPrimitive >= _MIN_CACHED && longPrimitive <= _MAX_CACHED) {
			final int index = (int) longPrimitive - _MIN_CACHED;
			Long result = _LONGS[index];
			// Filled lazily. A race may box the same value twice, but both copies are equal.
			if (result == null) {
				result = longPrimitive;
				_LONGS[index] = result;
			}
			return result;
		}
		if (longPrimitive == Long.MIN_VALUE)
			return MINI;
		if (longPrimitive == Long.MAX_VALUE)
			return MAXI;
		return longPrimitive;
	}

	/**
	 * Boxed values from the first to the second argument inclusive, in
	 * descending order when the second is less than the first.
	 * 
	 * @param leastInt
	 * @param greatestInt
	 * @return
	 */
	public static Long[] slice(final int leastInt, final int greatestInt) {
		// Count is max − min + 1. For example, slice(5, 2) builds 2,3,4,5 and reverses it to
		// 5,4,3,2.
		final int min, leastCapacity = 1 + (Math.max(leastInt, greatestInt)) - (min = (Math.min(leastInt, greatestInt)));
		final Long[] result = new Long[leastCapacity];
		for (int i = 0, ind = min; i < leastCapacity; ++i, ++ind)
			result[i] = valueOf(ind);
		if (greatestInt < leastInt)
			Util.reverseOrderInPlace(result);
		return result;
	}
}
