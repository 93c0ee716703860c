package oz.zomg.fileaxy._common.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.function.IntFunction;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.cache.CachedEmptyArray;

/** Static utility methods for {@link Comparator}-ordered arrays.
 * <p>
 * Results stay ordered so that elements can be found by {@link Arrays#binarySearch(Object[], Object, Comparator)}. */
public class OrderedUtil implements Design.Utility
{
    private static final boolean _IS_OPTIMIZE_END_CHECK = true;

    private OrderedUtil() { }  // prevent instantiation

    
    /** Same as the likes of {@link java.util.Arrays#binarySearch(Object[], Object)}, but allows for other means of accessing elements.
     * @param <E>  Element type
     * @param elementChecked  Element for comparison, checked against the accessed elements
     * @param lengthIndexChecked  The number of accessible elements, i.e. the ceiling of the index
     * @param comparator  Defined order of the elements
     * @param elementAt  Access potentially non-random elements by index
     * @return See {@link java.util.Arrays#binarySearch(Object[], Object)} */
    public static <E> int bsearchIndex(E elementChecked, int lengthIndexChecked, Comparator<? super E> comparator, IntFunction<E> elementAt)
    {
        assert lengthIndexChecked >= 0;
        assert comparator != null;
        assert elementAt != null;
        
        int low = 0,
            high = lengthIndexChecked - 1;

        // An empty range returns -1, which encodes insertion point 0.
        if (lengthIndexChecked == 0)
            return high;
        
        // check against the last element first
        int comparability = comparator.compare(elementChecked, elementAt.apply(high));
        if (comparability >= 0)
        {
            if (comparability > 0)
                return -1 - lengthIndexChecked;
            // With duplicates at the end, this returns the last index.
            return high; 
        }

        while (low <= high)
        {
            // The unsigned shift keeps the midpoint correct even if low + high overflows int.
            int mid = (low + high) >>> 1;
            int midComparability = comparator.compare(elementAt.apply(mid), elementChecked); 

            if (midComparability < 0)
                low = mid + 1;
            else if (midComparability > 0)
                high = mid - 1;
            else
                return mid;
        }
        
        // This encodes the insertion point p as -(p+1).
        return -(low + 1); 
    }

    
    /**
     * @return if successive elements are strictly ascending by the comparator, or the array has fewer than two elements */
    public static <O> boolean isUniquelyOrdered(O[] objects, Comparator<O> comparator)
    {
        return _isOrdered(true, objects, comparator); 
    }
    
    /**
     * @return if successive elements are non-descending by the comparator, or the array has fewer than two elements */
    public static <O> boolean isOrdered(O[] objects, Comparator<O> comparatorBy)
    {
        return _isOrdered(false, objects, comparatorBy); 
    }
    
    /**
     * @return if {@link Comparator#compare(Object, Object)} of successive elements stays below 0 (unique) or 1 (non-unique) */
    private static <O> boolean _isOrdered(boolean isUniquelyOrdered, O[] objects, Comparator<O> comparator)
    {
        // Unique order fails on equal neighbours (0); non-unique order fails only on a positive
        // result. Arrays of 0 or 1 elements are always ordered.
        final int low = isUniquelyOrdered ? 0 : 1; // smallest comparison result that breaks the order
        
        for (int i = 0, iNext = 1; iNext < objects.length; ++i, ++iNext)
            if (comparator.compare(objects[i], objects[iNext]) >= low)
                return false;

        return true;
    }

    
    /**
     * @return if successive elements are strictly ascending by {@link Comparable#compareTo(Object)}, or the array has fewer than two elements */
    public static <C extends Comparable<C>> boolean isUniquelyOrdered(C[] comparables)
    {
        return _isOrdered(true, comparables); 
    }
    
    /**
     * @return if successive elements are non-descending by {@link Comparable#compareTo(Object)}, or the array has fewer than two elements */
    public static <C extends Comparable<C>> boolean isOrdered(C[] comparables)
    {
        return _isOrdered(false, comparables); 
    }
    
    /**
     * @return if {@link Comparable#compareTo(Object)} of successive elements stays below 0 (unique) or 1 (non-unique) */
    private static <C extends Comparable<C>> boolean _isOrdered(boolean isUniquelyOrdered, C[] comparables)
    {
        final int low = isUniquelyOrdered ? 0 : 1; // smallest comparison result that breaks the order
        
        for (int i = 0, iNext = 1; iNext < comparables.length; ++i, ++iNext)
            if (comparables[i].compareTo(comparables[iNext]) >= low)
                return false;

        return true;
    }
    
    /**
     * Insert combinand into the naturally ordered array, unless an equal element is already present.
     * @param combinand  Comparable intended to be added to comparables
     * @param comparables  Ordered Comparable array; see {@link #isUniquelyOrdered(Comparable[])}.  Stays IMMUTABLE.
     * @return A new array with combinand at its ordered position, or comparables itself if already present
     */
    public static <C extends Comparable<C>> C[] combine(C combinand, C[] comparables)
    {
        return combine(combinand, comparables, Comparator.naturalOrder());
    }
    
    /**
     * Insert combinand into the array ordered by comparator, unless an equal element is already present.
     * @param combinand  Element intended to be added to comparables
     * @param comparables  Array ordered by comparator.  Stays IMMUTABLE.
     * @return A new array with combinand at its ordered position, or comparables itself if already present
     */
    public static <E> E[] combine(E combinand, E[] comparables, Comparator<E> comparator)
    {
        Class eClass = Util.getElementalClass(comparables);
        
        switch (comparables.length)
        {
        case 0: Object[] _e = Util.createArray(eClass, 1); _e[0] = combinand; return (E[]) _e;
        }

        // comparables must be ordered by the same comparator, or the binary search result is
        // undefined.
        final int inx = Arrays.binarySearch(comparables, combinand, comparator);
        if (inx < 0)
        {
            // This is the insertion point; for example, inx -3 means index 2.
            return Util.insertAtIndex(combinand, -inx - 1, comparables);
        }
        else
        {
            return comparables;
        }
    }
    
    /**
     * Combine 2 ordered Comparable arrays into one ordered array.
     * <br>(Uses {@link IteratorUtil#combine(int, java.util.Iterator, java.util.Iterator)}.)
     * @param a  Comparable array; see {@link #isOrdered(Comparable[])}.  Stays IMMUTABLE.
     * @param b  Comparable array; see {@link #isOrdered(Comparable[])}.  Stays IMMUTABLE.
     * @return The other array if one is empty; otherwise the combined array
     */
    public static <C extends Comparable<C>> C[] combine(C[] a, C[] b)
    {
        final int $$$_a = a.length,
                  $$$_b = b.length;

        // The other array is returned itself, not a copy.
        if ($$$_a == 0)
            return b;
        if ($$$_b == 0)
            return a;

        // A single element goes through the insert path, which likewise skips an element already
        // present.
        if ($$$_a == 1)
            return combine(a[0], b);
        else if ($$$_b == 1)
            return combine(b[0], a);
            
        // both arrays have at least two elements
        return IteratorUtil.combine($$$_a + $$$_b, Util.getElementalClass(a), IteratorUtil.ArrayIterator.create(a).iterator(), IteratorUtil.ArrayIterator.create(b).iterator());
    }

    
    /**
     * Remove the element equal to withdrawend from the naturally ordered array.
     * @param withdrawend  Comparable intended to be removed from comparables
     * @param comparables  Ordered Comparable array; see {@link #isUniquelyOrdered(Comparable[])}.  Stays IMMUTABLE.
     * @return A new array without withdrawend, or comparables itself if not present
     */
    public static <C extends Comparable<C>> C[] withdraw(C withdrawend, C[] comparables)
    {
        return withdraw(withdrawend, comparables, Comparator.naturalOrder());
    }

    
    /**
     * Remove the element equal to withdrawend from the array ordered by comparator.
     * @param withdrawend  Comparable intended to be removed from comparables
     * @param comparables  Array ordered by comparator.  Stays IMMUTABLE.
     * @return A new array without withdrawend, or comparables itself if not present
     */
    public static <E extends Comparable<E>> E[] withdraw(E withdrawend, E[] comparables, Comparator<E> comparator)
    {
        Class eClass = Util.getElementalClass(comparables); 
        switch (comparables.length)
        {
        case 0: return comparables;
        case 1:
            // With one element, the comparator decides, as it does for larger arrays.
            return comparator.compare(withdrawend, comparables[0]) == 0 ? (E[]) CachedEmptyArray.get(eClass) : comparables;
        }

        // If equal elements repeat, only the one the binary search finds is removed.
        int inx = Arrays.binarySearch(comparables, withdrawend, comparator);
        if (inx >= 0)
        {
            return Util.removeAtIndex(inx, comparables);
        }
        else
        {
            // not present, so nothing changes
            return comparables;
        }
    }
    
}
