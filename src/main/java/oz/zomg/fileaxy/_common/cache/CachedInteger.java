package oz.zomg.fileaxy._common.cache;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.util.Util;

public class CachedInteger implements Design.Cache {
	public static final Integer ZERO = 0, ONE = 1;

	private static final int _MIN_CACHED = -1, _MAX_CACHED = 1 << 16/* 65536 */;
	/**
	 * Holds -1 to 65536 at index value + 1, so 65538 slots: -1 goes to slot 0 and 65536 to slot
	 * 65537.
	 */
	private final static Integer[] _INTEGERS = new Integer[_MAX_CACHED + 2];

	private CachedInteger() {}

	/**
	 * Boxes an int, reusing cached instances for values from -1 to 65536
	 * inclusive. Other values, such as negated pixel sizes, are boxed as usual.
	 * 
	 * @param intPrimitive
	 * @return the boxed value
	 */
	public static Integer valueOf(final int intPrimitive) {
		if (intPrimitive == 0)
			return ZERO;
		if (intPrimitive >= _MIN_CACHED && intPrimitive <= _MAX_CACHED) {
			final int index = intPrimitive - _MIN_CACHED;
			Integer result = _INTEGERS[index];
			// Filled lazily. A race may box the same value twice, but both copies are equal.
			if (result == null) {
				result = intPrimitive;
				_INTEGERS[index] = result;
			}
			return result;
		}
		return intPrimitive;
	}

	/**
	 * Boxed values from the first to the second argument inclusive, in
	 * descending order when the second is less than the first.
	 * 
	 * @param leastInt
	 * @param greatestInt
	 * @return
	 */
	public static Integer[] slice(final int leastInt, final int greatestInt) {
		// Count is max − min + 1. For example, slice(5, 2) builds 2,3,4,5 and reverses it to
		// 5,4,3,2.
		final int min, leastCapacity = 1 + (Math.max(leastInt, greatestInt)) - (min = (Math.min(leastInt, greatestInt)));
		final Integer[] result = new Integer[leastCapacity];
		for (int i = 0, ind = min; i < leastCapacity; ++i, ++ind)
			result[i] = valueOf(ind);
		if (greatestInt < leastInt)
			Util.reverseOrderInPlace(result);
		return result;
	}
}
