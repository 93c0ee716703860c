package oz.zomg.fileaxy._common.util;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.cache.CachedEmptyArray;

/**
 * General utility methods.
 */
public class Util implements Design.Utility {

  /**
   * An {@code int}-type value commonly used as an index.
   * If used as an index, it is the result of a canonical search result or returned in an illegal state.
   *
   * <p>Do not use this number in bitwise anything. This value is intentionally a signed 0xFFFFFFFF and not {@link Integer#MAX_VALUE}.
   */
  public static final int INVALID_INDEX = 0xFFFF_FFFF;

  /**
   * For non-boolean variables which need to be false/true/unknown.
   */
  public enum ETriState {
    /**
     * UNKNOWN has no boolean counterpart, so valueOf(boolean) below only ever yields FALSE or
     * TRUE.
     */
    FALSE, TRUE, UNKNOWN;

    public static ETriState valueOf(final boolean b) {
      return b ? ETriState.TRUE : ETriState.FALSE;
    }
  }

  /*/////////////////////////////////////////////////////////////////////////////////////////////////////////
  Fields
  /////////////////////////////////////////////////////////////////////////////////////////////////////////*/

  private static final AtomicInteger _SEQUENTIAL_ID_ATOM;

  static {

    /*
    Create a random starting point so that the IDs are not deterministic.
     */
    final double nextWeightedDouble = Math.random(); // in the range [0.0, 1.0)
    // The starting ID is in [0, 8_388_606] after truncation, e.g. 0.5 gives 4_194_303, which
    // leaves room before nextId has to wrap.
    final double nextDoubleInRange = nextWeightedDouble * 8_388_607;
    _SEQUENTIAL_ID_ATOM = new AtomicInteger((int)nextDoubleInRange);
  }

  /**
   * get() on this reference always returns null, so one shared instance can serve every caller of
   * getNullReference.
   */
  private static final SoftReference<?> _NULL_SOFT_REFERENCE = new SoftReference<>(null);

  /**
   * Compares byte arrays element by element as unsigned values; on a common prefix the shorter array comes first.
   */
  public static final Comparator<byte[]> UNSIGNED_BYTE_ARRAY_COMPARATOR = (o1, o2) -> {

    // The same instance, or two nulls, compares equal without a scan; a single null array throws
    // NullPointerException at length.
    if (o1 == o2) return 0;
    final int limit = Math.min(o1.length, o2.length);

    for (int i = 0; i < limit; i++) {
      final byte b1 = o1[i], b2 = o2[i];
      // Masking with 0xFF makes bytes 0x80..0xFF sort above 0x7F, e.g. (byte)0x80 gives 128 versus
      // 127; the difference stays within -255..255, so it cannot overflow.
      if (b1 != b2) return (b1 & 0xFF) - (b2 & 0xFF); // Unsigned comparison
    }
    // Lengths are never negative, so this difference cannot overflow.
    return o1.length - o2.length;
  };

  /**
   * Lexicographic order on signed ints; on a common prefix the shorter array comes first.
   */
  public static final Comparator<int[]> INTS_COMPARATOR = (it1, it2) -> {

    if (it1 == it2) return 0;
    final int limit = Math.min(it1.length, it2.length);

    for (int i = 0; i < limit; i++) {
      final int v1 = it1[i], v2 = it2[i];
      // Integer.compare is used instead of subtraction because v1 - v2 overflows for values far
      // apart, e.g. Integer.MIN_VALUE - 1.
      if (v1 != v2) return Integer.compare(v1, v2);
    }
    return it1.length - it2.length;
  };

  /*/////////////////////////////////////////////////////////////////////////////////////////////////////////
  Constructor
  /////////////////////////////////////////////////////////////////////////////////////////////////////////*/

  private Util() {} // Util should not be instantiated.

  /*/////////////////////////////////////////////////////////////////////////////////////////////////////////
  JDK threading
  /////////////////////////////////////////////////////////////////////////////////////////////////////////*/

  public static <T> Reference<T> getNullReference() {
    // Cast is safe because nulls have no static type
    return (Reference<T>)_NULL_SOFT_REFERENCE;
  }

  /**
   * Returns true when the full sleep ran and false when interrupted; a negative millis makes
   * Thread.sleep throw IllegalArgumentException.
   */
  public static boolean sleep(final long millis) {//NOSONAR

    try {
      Thread.sleep(millis);
      return true;
    }
    catch (final InterruptedException exception) {
      // The interrupt flag is set again so that callers further up still see the interruption
      // after it is swallowed here.
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /*/////////////////////////////////////////////////////////////////////////////////////////////////////////
  Arrays-related non-reflective methods
  /////////////////////////////////////////////////////////////////////////////////////////////////////////*/

   public static <E> boolean isNullOrEmpty(final E[] items) {

    return items == null || items.length == 0;
  }

  public static <E> boolean isOneOrMore(final E[] items) {

    return items != null && items.length != 0;
  }

  /**
   * Finds the index of an object instance by identity.
   * @param element To be looked for by identity.
   * @param array To be inspected to find the element.
   * @param <E> The element type.
   * @return The index of the exact reference within the array, or -1 if not found.
   */
  public static <E> int indexOfIdentity(final E element, final E[] array) {

    // Matching is by reference, so a null element finds the first null slot and equal-but-distinct
    // objects are never found.
    switch (array.length) {
      case 0:
        return -1;
      case 1:
        return element == array[0] ? 0 : -1;
      default:
        for (int i = 0; i < array.length; i++) {
          if (element == array[i]) return i;
        }
        return -1;
    }
  }

  private static <E> int indexOfIdentity(final E element, final Reference<E>[] references) {

    switch (references.length) {
      case 0:
        return -1;
      case 1:
        return element == references[0].get() ? 0 : -1;
      default:
        for (int i = 0; i < references.length; i++) {
          if (element == references[i].get()) return i;
        }   ///CLOVER:OFF
        return -1;
    }
  }

  /**
   * Finds the index of an object instance by its {@code equals} method.
   *
   * @param element To be found by {@code equals}, or null.
   * @param array To be inspected to find the element.
   * @param <E> The element type.
   * @return The index of the exact reference within the array, >=0, or -1 if not found.
   */
  public static <E> int indexOf(final E element, final E[] array) {
    // A null element is handed off because element.equals would throw; equals runs on the element,
    // so null slots in the array are fine.
    if (element == null) return indexOfNull(array);

    switch (array.length) {
      case 0:
        return -1;
      case 1:
        return element.equals(array[0]) ? 0 : -1;
      default:
        for (int i = 0; i < array.length; i++) {
          if (element.equals(array[i])) return i;
        }
        return -1;
    }
  }

  public static <E> int indexOfNull(final E[] array) {

    switch (array.length) {
      case 0:
        return -1;
      case 1:
        return array[0] == null ? 0 : -1;
      default:
        for (int i = 0; i < array.length; i++) {
          if (array[i] == null) return i;
        }
        return -1;
    }
  }

  public static void reverseOrderInPlace(final Object[] items) {

    final int n = items.length;
    // Zero or one element is already in reversed order.
    if (n <= 1) return;

    // For an odd length the middle element is never swapped and stays in place.
    for (int i = 0, j = n - 1; i < j; i++, j--) {
      final Object swap = items[i];
      items[i] = items[j];
      items[j] = swap;
    }
  }

  @SuppressWarnings("unchecked")
  public static <E> E[] reverseOrder(final E[] items) {

    // Zero or one element returns the same array instance and not a copy, so callers must not rely
    // on getting a fresh array.
    final int n = items.length;
    switch (n) {
      case 0:
      case 1:
        return items;
      default:
        // The copy keeps the runtime component type of items, so the cast to E[] matches what the
        // caller passed.
        final Object[] temp = createArray(getElementalClass(items), n);
        int i = 0, j = n - 1;
        while (i < n) {
          temp[i++] = items[j--];
        }
        return (E[])temp;
    }
  }

  public static <E> E[] insertAtIndex(final E element, final int index, final E[] array) {
    // index == length is allowed and appends at the end.
    if (index < 0 || index > array.length) {
      throw new IndexOutOfBoundsException(Integer.toString(index) + " > " + array.length);
    }

    final Class<E> type = getElementalClass(array);
    final int capacity = array.length;
    final Object[] result = createArray(type, capacity + 1);
    result[index] = element;

    if (index != 0) {
      System.arraycopy(array, 0, result, 0, index);
    }
    if (index != capacity) {
      // With length 3 and index 1, elements 1..2 move to 2..3, leaving slot 1 for the new element.
      System.arraycopy(array, index, result, index + 1, capacity - index);
    }

    @SuppressWarnings("unchecked")
    final E[] outputAsE = (E[])result;
    return outputAsE;
  }

  public static <E> E[] removeAtIndex(final int index, final E[] array) {
    if (index < 0 || index >= array.length) {
      throw new IndexOutOfBoundsException(Integer.toString(index) + " >= " + array.length);
    }

    final Class<E> type = getElementalClass(array);
    final int capacity;

    switch (array.length) {
      case 1:
        // Removing the only element returns the shared cached empty array and not a new one.
        return CachedEmptyArray.get(type);
      default:
        capacity = array.length - 1;
        final Object[] result = createArray(type, capacity);

        if (index != 0) {
          System.arraycopy(array, 0, result, 0, index);
        }
        if (index != capacity) {
          // With length 4 and index 1, capacity is 3 and elements 2..3 shift down to 1..2.
          System.arraycopy(array, index + 1, result, index, capacity - index);
        }

        @SuppressWarnings("unchecked")
        final E[] outputAsE = (E[])result;
        return outputAsE;
    }
  }

  /*/////////////////////////////////////////////////////////////////////////////////////////////////////////
  Number-related non-reflective methods
  /////////////////////////////////////////////////////////////////////////////////////////////////////////*/

  /**
   * Adds the blocks with integer overflow allowed.
   * @see #sum64bit(int[])
   */
  public static int sum32bit(final int... blocks) {
    // The sum wraps silently, e.g. sum32bit(Integer.MAX_VALUE, 1) returns Integer.MIN_VALUE.
    switch (blocks.length) {
      case 0:
        return 0;
      case 1:
        return blocks[0];
      default:
        int sum = 0; // MUST default to 32 bits
        for (final int block : blocks) {
          sum += block;
        }
        return sum;
    }
  }

  /**
   * Adds the blocks in 64 bits so that the sum does not overflow.
   *
   * @see #sum32bit(int[])
   */
  @SuppressWarnings("unused")
  private static long sum64bit(final int... blocks) {
    switch (blocks.length) {
      case 0:
        return 0L; // MUST default to 64 bits
      case 1:
        return blocks[0];
      default:
        long sum = 0L; // MUST default to 64 bits

        for (final int block : blocks) {
          // Each block is widened before it is added, so sum64bit(Integer.MAX_VALUE, 1) is
          // 2_147_483_648L.
          sum += (long)block;
        }
        return sum;
    }    ///CLOVER:OFF
  }

  /*/////////////////////////////////////////////////////////////////////////////////////////////////////////
  Reflective methods
  /////////////////////////////////////////////////////////////////////////////////////////////////////////*/

  /**
   * Create an enum constant using the invalid/fallback option when an exception occurs.
   *
   * @param enumClass Must be an enum type.
   * @param name A well-known enum constant name; can be null.
   * @param invalid The enum constant to return if the name is null, empty or invalid.
   */
  public static <E extends Enum<E>> E valueOf(final Class<E> enumClass, final String name, final E invalid) {

    // This check is needed because Enum.valueOf throws NullPointerException on a null name; an
    // empty name can never match a constant.
    if (name == null || name.isEmpty()) return invalid;

    try {
      // The match is exact and case-sensitive; any other name ends up in the catch.
      return Enum.valueOf(enumClass, name);
    }
    catch (final IllegalArgumentException illegal) {
      return invalid;
    }
  }

  /**
   * Sequential number identity that does not throw exceptions so that it can be used without worry.
   *
   * @return A hex-string for readability.
   */
  public static String nextId() {

    /*
    Wraps around to zero instead of continuing into the negative IDs.
     */
    // The atomic update wraps to zero after MAX_VALUE - 1, so IDs stay in 0..7fffffff, a negative
    // hex such as "80000000" is never produced and MAX_VALUE itself is never returned.
    return Integer.toHexString(_SEQUENTIAL_ID_ATOM.getAndUpdate(id -> id >= Integer.MAX_VALUE - 1 ? 0 : id + 1));
  }

  /**
   * Find the array's embedded type.
   *
   * @param array Can be any non-null array.
   * @param <E> The type of the elements.
   * @return The elemental class, the hard way.
   */
  @SuppressWarnings("unchecked")
  public static <E> Class<E> getElementalClass(final E[] array) {
    // This is the runtime component type, which may be narrower than E, e.g. a String[] passed as
    // Object[] yields String.class.
    return (Class<E>)array.getClass().getComponentType();
  }

  public static <S, T extends S> S[] createArrayWrapper(final Class<S> type, final T element) {

    final Object[] output;

    if (type != Object.class) {
      @SuppressWarnings("unchecked")
      final S[] lessCheckedType = (S[])Array.newInstance(type, 1);
      output = lessCheckedType;
    }
    else {
      output = new Object[1];
    }
    // The element must be assignable to the runtime component type, or the store throws
    // ArrayStoreException.
    output[0] = element;

    @SuppressWarnings("unchecked")
    final S[] result = (S[])output;
    return result;
  }

  public static <T> T[] createArrayWrapper(final T element) {

    @SuppressWarnings("unchecked")
    final Class<T> elementClass = (Class<T>)element.getClass();
    return createArrayWrapper(elementClass, element);
  }

  public static <T> T[] createArray(final Class<T> type, final int length) {

    // A zero length returns the shared cached empty array, so callers cannot rely on identity or a
    // fresh instance.
    if (length == 0) return CachedEmptyArray.get(type);

    if (type != Object.class) {
      @SuppressWarnings("unchecked")
      final T[] result = (T[])Array.newInstance(type, length);
      return result;
    }

    @SuppressWarnings("unchecked")
    final T[] result = (T[])new Object[length];
    return result;
  }

  @SuppressWarnings("unchecked")
  public static <S, T extends S> S[] createArray(final Class<S> type, final Collection<T> c) {

    final Object[] output;
    final int size = c.size();

    switch (size) {
      case 0:
        return CachedEmptyArray.get(type);
      case 1:
        final T first = c.iterator().next();
        return createArrayWrapper(type, first);
      default:
        if (type != Object.class) {
          output = (S[])Array.newInstance(type, size);
          // output already has the collection's size, so toArray fills it in place.
          c.toArray(output);
        }
        else {
          output = c.toArray();
        }
    }

    return (S[])output;
  }

  /**
   * Combines the hash of the items with the hash of their reversed order into 64 bits.
   * The array is reversed temporarily and then restored.
   */
  public static long hash64(final Object[] items) {

    // An empty array gives 1 for both hashes (Arrays.hashCode of no elements), so the result is
    // 0x0000_0001_0000_0001L.
    if (items == null) return 0L;

    final int hash1 = Arrays.hashCode(items);
    // The caller's array stays reversed between these two calls, so nothing else may read it
    // during this method.
    reverseOrderInPlace(items);
    final int hash2 = Arrays.hashCode(items);
    reverseOrderInPlace(items); // Restore intended order

    // The reversed-order hash fills the high 32 bits and the forward hash fills the low 32 bits.
    final long leftSide = (long)hash2 << 32L;
    // The mask stops sign extension; without it a hash1 of -1 would set all high bits and erase
    // hash2.
    final long rightSide = hash1 & 0xFFFF_FFFFL;
    return leftSide | rightSide;
  }
}
