/*
 * Keeps several parallel arrays, where position i in each belongs together, aligned while they are
 * sorted, filtered or searched. Sorting works on indices. An IndexComparator compares positions in
 * the key data, and TandemQuickSort orders an identity index array with it. The resulting order
 * array is then applied to every member array, either in place for Object arrays or into new
 * copies for primitive or reference arrays through a class-keyed factory map. Because the order is
 * computed fully before any array is rearranged, a comparator may read the very arrays being
 * sorted. createTandemArrays builds such a key/value pair of arrays from a Map.
 */
package oz.zomg.fileaxy._common.util;

import java.lang.reflect.Array;
import java.util.AbstractMap;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;

import oz.zomg.fileaxy._common.Design;

public class TandemUtil implements Design.Utility {

  /**
   * Compares two rows by position, so the comparator decides which array and field form the key
   * while the sort itself only moves int indices.
   */
  public interface IndexComparator {
    /**
     @param indexA index of member in source array "a"
     @param indexB index of member in source array "b"
     @return the value <code>0</code> if a == b;
              a value less than <code>0</code> if a &lt; b; and
              a value greater than <code>0</code> if a &gt; b
     */
    int compare(int indexA, int indexB);
  }

  /**
   * Maps an exact array class to a function that reorders an array of that class by an order
   * array; Object[].class matches only arrays whose runtime class is exactly Object[], so other
   * reference arrays such as String[] take the fallback path in tandemSort.
   */
  private static final Map<Class<?>, BiFunction<int[], ?, ?>>
          _CLASS_TO_ORDERED_PRIMITIVE_ARRAY_FACTORY_MAP
          = new HashMap<>();

  static {
    Map<Class<?>, BiFunction<int[], ?, ?>> m = _CLASS_TO_ORDERED_PRIMITIVE_ARRAY_FACTORY_MAP;
    // Each lambda casts to the concrete array type so that the matching primitive overload of
    // _createOrderedBy is chosen at compile time.
    m.put(byte[].class, (BiFunction<int[], Object, Object>) (order, o) -> _createOrderedBy(order, (byte[])o));
    m.put(short[].class, (BiFunction<int[], Object, Object>) (order, o) -> _createOrderedBy(order, (short[])o));
    m.put(int[].class, (BiFunction<int[], Object, Object>) (order, o) -> _createOrderedBy(order, (int[])o));
    m.put(long[].class, (BiFunction<int[], Object, Object>) (order, o) -> _createOrderedBy(order, (long[])o));
    m.put(float[].class, (BiFunction<int[], Object, Object>) (order, o) -> _createOrderedBy(order, (float[])o));
    m.put(double[].class, (BiFunction<int[], Object, Object>) (order, o) -> _createOrderedBy(order, (double[])o));
    m.put(char[].class, (BiFunction<int[], Object, Object>) (order, o) -> _createOrderedBy(order, (char[])o));
    m.put(Object[].class, (BiFunction<int[], Object, Object>) (order, o) -> _createOrderedBy(order, (Object[])o));
  }

  private TandemUtil()
  { }


  // -- Searching

  private static <R> R getTandem(final R value, final R[] keys, final R[] values)
  {
      assert keys.length == values.length;
      // Linear scan by reference identity (==), not equals, so an equal but distinct key is not
      // found; null is returned when no key matches.
      for (int iX = 0; iX < keys.length; iX++)
      {
        if (keys[iX] == value)
        {
          return values[iX];
        }
      }
      return null;
  }

  private static <R> R getTandem(final R value, final R[] keys, final R[] values, final Comparator<R> sortMethod)
  {
      assert keys.length == values.length;
      // Binary search requires keys already sorted by the same sortMethod; a result of -1 means
      // not found and yields null.
      int bSearchIndex = OrderedUtil.bsearchIndex(value, keys.length, sortMethod, ix -> keys[ix]);
      return bSearchIndex != -1 ? values[bSearchIndex] : null;
  }

  /**
   * Reports whether each neighbouring pair already compares in order. With false, lowerBound is 1,
   * so only compare(a, b) > 0 breaks the order and equal neighbours pass; with true, lowerBound is
   * 0, so equal neighbours also count as unordered. Only the length of memArrays[0] is read here,
   * because the comparator does all data access.
   */
  private static boolean _isOrderedTandem(
      final Boolean includeAllowDuplicates,
      final IndexComparator checkerFunc,
      final Object[][] memArrays)
  {
      final int lowerBound;
      if (includeAllowDuplicates)
      {
          lowerBound = 0;
      }
      else
      {
          lowerBound = 1;
      }
      final int length = memArrays[0].length;
      int aIndex = 0, bIndex = 1;
      for (; bIndex < length; aIndex++, bIndex++)
      {
          if (checkerFunc.compare(aIndex, bIndex) >= lowerBound)
              return false;
      }
    return true;
  }

  /**
   * Same check for an array of arrays that may be primitive, using reflection to read the length.
   */
  private static <C> boolean _isOrderedTandem(
          final Boolean includeAllowDuplicates,
          final IndexComparator checkerFunc,
          final C[] memArrays)
  {
      final int lowerBound;
      if (includeAllowDuplicates)
      {
          lowerBound = 0;
      }
      else
      {
          lowerBound = 1;
      }
      final int length = Array.getLength(memArrays[0]);
      int aIndex = 0, bIndex = 1;
      for (; bIndex < length; aIndex++, bIndex++)
      {
          if (checkerFunc.compare(aIndex, bIndex) >= lowerBound)
              return false;
      }
      return true;
  }

  /**
   * True when every member array has the length of the first; zero or one array is trivially
   * equal. The value -1 marks that no length has been taken yet, which works because array lengths
   * are never negative.
   */
  private static boolean _isEqualLengths(final Object[][] memArrays)
  {
    if (memArrays.length <= 1)
        return true;
    int sameLength = -1;
    for (final Object[] arrayX : memArrays)
    {
      final int arrayXLength = arrayX.length;
      if (sameLength == -1)
      {
        sameLength = arrayXLength;
        continue;
      }

      if (arrayXLength != sameLength)
        return false;
    }
    return true;
  }

  /**
   * Reflective variant that also accepts primitive arrays; an empty argument returns true because
   * the loop never runs.
   */
  private static <C> boolean _isEqualLengths(final C[] memArrays)
  {
    int sameLength = -1;
    for (final Object arrayX : memArrays)
    {
      final int arrayXLength = Array.getLength(arrayX);
      if (sameLength == -1)
      {
        sameLength = arrayXLength;
        continue;
      }

      if (arrayXLength != sameLength)
        return false;
    }
    return true;
  }


  // -- Data Filtering


  @Deprecated
  private static Object[][] tandemFilter(final IntPredicate filter, final Object[]... memArrays)
  {
    // The input itself is returned when there are no arrays, and also below when the filter keeps
    // every index, so callers cannot assume they get a copy.
    if (memArrays.length == 0)
      return memArrays;

    assert _isEqualLengths(memArrays);

    final int length = memArrays[0].length;
    // A set bit marks an index the filter rejected; kept indices are those where filter.test
    // returns true.
    final BitSet filteredBitSet = new BitSet(length);

    for (int asmX = 0; asmX < length; asmX++)
    {
      if (filter.test(asmX))
        continue;

      // Excludes.
      filteredBitSet.set(asmX);
    }

    final int firstFoundIndex = filteredBitSet.nextSetBit(0);
    if (firstFoundIndex == -1)
      // Nothing filtered.
      return memArrays;

    final Object[][] filteredTandem = new Object[memArrays.length][];
    // Each output array holds only the kept positions; for example, length 5 with indices 1 and 3
    // rejected gives arrays of length 3.
    final int filteredLength = length - filteredBitSet.cardinality();

    for (int asmX = 0; asmX < memArrays.length; asmX++)
    {
      final Object[] source = memArrays[asmX];
      final Class<?> elementalClass = Util.getElementalClass(source);
      final Object[] newCopy = Util.createArray(elementalClass, filteredLength);
      filteredTandem[asmX] = newCopy;
      int filteredX = 0;
      for (int sourceX = 0; sourceX < length; sourceX++)
      {
        // Indices below the first rejected one are known to be kept, which skips the BitSet lookup
        // for them.
        if (sourceX < firstFoundIndex || !filteredBitSet.get(sourceX))
        {
          final Object dataObject = source[sourceX];
          newCopy[filteredX++] = dataObject;
        }
      }
    }

    return filteredTandem;
  }

  // -- Tandem Sorting

  /**
   Key-value type sorting via {@code "indexComparator"}. Members of the {@code "memArrays"}
   parameter will have their order permuted by the function.
   @param indexComparator
   @param memArrays
   */
  public static void tandemSortInPlace(final IndexComparator indexComparator, final Object[]... memArrays)
  {
      final int memArraysLength = memArrays.length;
      if (memArraysLength == 0)
          return;
      assert _isEqualLengths(memArrays);
      final int keySortedLength = memArrays[0].length;
      // Nothing to do for fewer than two rows, or below when the rows are already ordered with
      // equal neighbours allowed.
      if (keySortedLength < 2)
          return;
      if (_isOrderedTandem(false, indexComparator, memArrays))
          return;
      // orderArray[i] is the original row that moves to position i; for example, keys [c, a, b]
      // give [1, 2, 0] and the key array becomes [a, b, c]. It is computed before any array
      // changes, so the comparator still sees the original positions.
      final int[] orderArray = _createOrderedIndexArray(keySortedLength, indexComparator);
      // One scratch buffer serves all arrays because each pass overwrites all keySortedLength
      // slots before copying them back.
      Object[] sortedArray = new Object[keySortedLength];
      for (int iX = 0; iX < memArraysLength; iX++)
      {
          Object[] currentMemArray = memArrays[iX];
          for (int mX = 0; mX < keySortedLength; mX++)
          {
              sortedArray[mX] = currentMemArray[orderArray[mX]];
          }
          System.arraycopy(sortedArray, 0, currentMemArray, 0, keySortedLength);
          // Keys should not be null.
          assert iX != 0 || Util.indexOfNull(sortedArray) == -1;
      }
      return;
  }

  @SuppressWarnings("unchecked")
  static <C> C[] tandemSort(final IndexComparator indexComparator, C... memArrays)
  {
      // Unlike tandemSortInPlace, leaves the input arrays untouched and returns a new outer array
      // of reordered copies, except that memArrays itself is returned when nothing needs sorting.
      final int memArraysLength = memArrays.length;
      if (memArraysLength == 0)
          return memArrays;
      assert _isEqualLengths(memArrays);
      final int keySortedLength = Array.getLength(memArrays[0]);
      if (keySortedLength < 2)
          return memArrays;
      if (_isOrderedTandem(false, indexComparator, memArrays))
          return memArrays;
      final int[] orderArray = _createOrderedIndexArray(keySortedLength, indexComparator);
      // The clone only supplies an outer array of the same runtime type; each slot is replaced
      // below.
      Object[] copyArray = memArrays.clone();
      Object curOrObjArray;
      for (int iX = 0; iX < memArrays.length; iX++)
      {
          final C currentMemArray = memArrays[iX];
          final Class<?> currentMemArrayClass = currentMemArray.getClass();
          // Classes missing from the map take the reference-array path through a cast to Object[].
          if (!_CLASS_TO_ORDERED_PRIMITIVE_ARRAY_FACTORY_MAP.containsKey(currentMemArrayClass))
              curOrObjArray = _createOrderedBy(orderArray, (Object[]) currentMemArray);
          else
              curOrObjArray = _getOrderedPrimitiveArrayFactory(currentMemArrayClass).apply(orderArray, currentMemArray);
          copyArray[iX] = curOrObjArray;
      }
      return (C[]) copyArray;
  }

  @SuppressWarnings("unchecked")
  private static <C> BiFunction<int[], C, C> _getOrderedPrimitiveArrayFactory(final Class<?> arrayClass)
  {
      return (BiFunction<int[], C, C>) _CLASS_TO_ORDERED_PRIMITIVE_ARRAY_FACTORY_MAP.get(arrayClass);
  }

  private static int[] _createOrderedIndexArray(int keySortedLength, IndexComparator indexComparator)
  {
      // Starts from the identity indices 0..n-1 and sorts those, so the data arrays are not
      // touched here.
      final int[] keySortedArray = IntStream.range(0, keySortedLength).toArray();
      TandemQuickSort.inPlace(keySortedArray, indexComparator);
      return keySortedArray;
  }

  @SuppressWarnings("unchecked")
  private static <C> C[] _createOrderedBy(final int[] order, final C[] o)
  {
      // The copy is built through Util.createArray with the source's elemental class instead of a
      // plain Object[], so the result can be returned as C[].
      final Class<?> elementalClass = Util.getElementalClass(o);
      return IntStream.of(order)
              .mapToObj(index -> o[index])
              .toArray(size -> (C[]) Util.createArray(elementalClass, size));
  }

  /**
   * Each primitive overload gathers o[order[i]] into a new array; order must be a permutation of
   * o's indices, as _createOrderedIndexArray produces.
   */
  private static byte[] _createOrderedBy(final int[] order, final byte[] o)
  {
      final byte[] n = new byte[o.length];
      for (int iX = 0; iX < o.length; iX++)
          n[iX] = o[order[iX]];
      return n;
  }

  private static short[] _createOrderedBy(final int[] order, final short[] o)
  {
      final short[] n = new short[o.length];
      for (int iX = 0; iX < o.length; iX++)
          n[iX] = o[order[iX]];
      return n;
  }

  private static int[] _createOrderedBy(final int[] order, final int[] o)
  {
      return IntStream.of(order).map(index -> o[index]).toArray();
  }

  private static long[] _createOrderedBy(final int[] order, final long[] o)
  {
      return IntStream.of(order).mapToLong(index -> o[index]).toArray();
  }

  private static float[] _createOrderedBy(final int[] order, final float[] o)
  {
      final float[] n = new float[o.length];
      for (int iX = 0; iX < o.length; iX++)
          n[iX] = o[order[iX]];
      return n;
  }

  private static double[] _createOrderedBy(final int[] order, final double[] o)
  {
      return IntStream.of(order).mapToDouble(index -> o[index]).toArray();
  }

  private static char[] _createOrderedBy(final int[] order, final char[] o)
  {
      final char[] n = new char[o.length];
      for (int iX = 0; iX < o.length; iX++)
          n[iX] = o[order[iX]];
      return n;
  }


  // -- Key-Value Pair

  public static <K,V> Map.Entry<K[],V[]> createTandemArrays(Class<K> keyType, Class<V> valueType, Map<K,V> map)
  {
    // keys[i] and values[i] come from the same entry in the map's iteration order, so a sorted map
    // yields sorted keys; an empty map gives two empty arrays.
    final int mapSize = map.size();
    final K[] keys = Util.createArray(keyType, mapSize);
    final V[] values = Util.createArray(valueType, mapSize);
    if (mapSize != 0) {
      int index = 0;
      for (final Map.Entry<K,V> entry : map.entrySet()) {
        K k = entry.getKey();
        V v = entry.getValue();
        keys[index] = k;
        values[index] = v;
        index++;
      }
    }
    // The entry itself is immutable, but its two arrays can still be changed in place.
    return new AbstractMap.SimpleImmutableEntry<>(keys, values);
  }

  /**
   Swap-data rearrangement for Quick Sort.
   */
  private static class TandemQuickSort {
    /**
     * Holds the index array being permuted; the comparator is given these index values, never
     * positions within this array.
     */
    private final int[] fIndexes;
    private final IndexComparator fIndexComparator;

    private TandemQuickSort(int[] indexes, IndexComparator indexComparator) {
      fIndexes = indexes;
      fIndexComparator = indexComparator;
    }

    /**
     Sorts the index range in place with Quick Sort.
     @param beginOffset
     @param endOffset
     */
    private void doSort(int beginOffset, int endOffset) {
      // Keeps the original bounds because beginOffset and endOffset move during partitioning, and
      // the inner scans must not pass the ends of the range.
      final int beginOffsetOriginal = beginOffset, endOffsetOriginal = endOffset;
      if (endOffset > beginOffset) {
        // The unsigned shift halves the sum without turning it negative if the addition overflows
        // int.
        int pivotIndex = (beginOffset + endOffset) >>> 1;
        // The pivot is the row index held at the middle, read before any swap so that later swaps
        // cannot change it.
        int pivot = fIndexes[pivotIndex];
        // Hoare-style partition: the left cursor stops at an entry not less than the pivot, the
        // right cursor at one not greater, and the two are swapped. Entries equal to the pivot
        // stop both cursors and get swapped, which spreads duplicates across both sides.
        while (beginOffset <= endOffset) {
          while (endOffsetOriginal > beginOffset && greaterThan(pivot, fIndexes[beginOffset])) beginOffset++;
          while (endOffset > beginOffsetOriginal && greaterThan(fIndexes[endOffset], pivot)) endOffset--;
          if (beginOffset <= endOffset) {
            swap(beginOffset, endOffset);
            beginOffset++;
            endOffset--;
          }
        }
        // After the cursors cross, [beginOffsetOriginal, endOffset] holds entries not greater than
        // the pivot and [beginOffset, endOffsetOriginal] entries not less than it; each side
        // recurses only when it spans at least two entries.
        if (beginOffsetOriginal < endOffset) {
          doSort(beginOffsetOriginal, endOffset);
        }
        if (endOffsetOriginal > beginOffset) {
          doSort(beginOffset, endOffsetOriginal);
        }
      }
    }

    @Deprecated
    private boolean lessThanOrEqualTo(int x, int y) {
      return fIndexComparator.compare(x, y) <= 0;
    }

    private boolean greaterThan(int x, int y) {
      return fIndexComparator.compare(x, y) > 0;
    }

    /**
     * Swaps index values only; the data arrays are rearranged later from the finished order.
     */
    private void swap(int left, int right) {
      int original = fIndexes[left];
      fIndexes[left] = fIndexes[right];
      fIndexes[right] = original;
    }

    private static void inPlace(int[] indexes, IndexComparator indexComparator) {
      final TandemQuickSort tandemQuickSort = new TandemQuickSort(indexes, indexComparator);
      // An empty array calls doSort(0, -1), which does nothing because endOffset is not greater
      // than beginOffset.
      tandemQuickSort.doSort(0, indexes.length - 1);
    }
  }
}
