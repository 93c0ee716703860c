package oz.zomg.fileaxy._common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import oz.zomg.fileaxy._common.Design;

/** Utility for basic {@link Iterator} functionality. */
public class IteratorUtil implements Design.Utility, Design.NameSpace
{
    private IteratorUtil() { } // prevent instantiation

    
    // Iterator / Iterable   ====================================================================================================

    public static <E> Stream<E> streamOf(Iterable<E> iterable)
    {
        return StreamSupport.stream(iterable.spliterator(), false);
    }

    /**
     * One shared instance serves all element types. Each iteration gets a fresh empty iterator.
     */
    private static final Iterable<?> _EMPTY_ITERABLE = () -> Collections.emptyIterator();

    public static <E> Iterable<E> getEmptyIterable()
    {
        // The unchecked cast holds for any E, because the iterable never yields an element.
        return (Iterable<E>) _EMPTY_ITERABLE;
    }
    
    /** Add all elements in iterator to the given Collection.
     * @return 'Any added'.  0-length Iterator, false. */
    public static <E> boolean add(Collection<E> collection, Iterator<E> it)
    {
        // The result is true if any add changed the collection. A Set receiving only elements it
        // already holds returns false.
        boolean isAny = false;
        while (it.hasNext())  
            if (collection.add(it.next()))
                isAny = true;
        return isAny;
    }

    /** Merge two ascending iterators into one ascending list; an element equal in both is added once.
     * @param capacity  Initial capacity of the resulting list */
    public static <E extends Comparable<E>> List<E> combine(int capacity, Iterator<E> itA, Iterator<E> itB)
    {
        // Both iterators must be ascending. When a and b compare equal, only a is added and both
        // advance, so an element present in both appears once. Duplicates within one iterator are
        // kept. For example, [1,3] and [2,3] give [1,2,3].
        List<E> list = new ArrayList<>(capacity);
        if (itA.hasNext() && itB.hasNext())
        {
            E a = itA.next(),
              b = itB.next();
            while (true)
            {
                int comparison = a.compareTo(b);
                list.add(comparison <= 0 ? a : b);
                if (comparison <= 0)
                {
                    // When comparison is 0, b equals the a just added, so it is not added again.
                    if (!itA.hasNext())
                    {
                        // b is still pending unless it equals the element just added
                        if (comparison < 0)
                            list.add(b);
                        break;
                    }
                    a = itA.next();
                }
                if (comparison >= 0)
                {
                    if (!itB.hasNext())
                    {
                        // a is still pending
                        list.add(a);
                        break;
                    }
                    b = itB.next();
                }
            }
        }
        // At most one side still has elements here. If either side was empty from the start, the
        // other is copied as is.
        if (itA.hasNext())
            add(list, itA);
        if (itB.hasNext())
            add(list, itB);
        return list;
    }

    /** Same as {@link #combine(int, Iterator, Iterator)}, but into an array of the given element class. */
    public static <E extends Comparable<E>> E[] combine(int capacity, Class<E> elementClass, Iterator<E> itA, Iterator<E> itB)
    {
        return Util.createArray(elementClass, combine(capacity, itA, itB));
    }
    

    // Iterator / Iterable / UNORDERED   +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    
    public static class SingletonIterator<E> implements Iterator<E>
    {
        private final E fTheElement;
        private boolean mHasNext = true;
        private SingletonIterator(E e)
        {
            fTheElement = e;
        }
        @Override
        public boolean hasNext()
        {
            return mHasNext;
        }
        @Override
        public E next()
        {
            if (!mHasNext)
                throw new NoSuchElementException();
            mHasNext = false;
            return fTheElement;
        }
        @Override
        public void remove()
        {
            // There is no backing storage, so remove only ends the iteration.
            mHasNext = false;
        }

        public static <E> Iterable<E> create(E e)
        {
            // Each iterator() call gives a fresh iterator, so the Iterable can be traversed
            // repeatedly.
            return () -> new SingletonIterator(e);
        }
    }
    
    public static class ArrayIterator<E> implements Iterator<E>
    {
        private final E[] fObjs;
        private int mIndex = 0;
        
        private ArrayIterator(E[] objs)
        {
            assert objs != null; // empty okay, null NO!!
            fObjs = objs;
        }
        @Override
        public boolean hasNext()
        {
            return mIndex < fObjs.length;
        }
        @Override
        public E next()
        {
            // Reading past the end is turned into NoSuchElementException, as the Iterator contract
            // requires.
            try { return fObjs[mIndex++]; } catch (ArrayIndexOutOfBoundsException aioobe) { throw new NoSuchElementException(aioobe.getMessage()); }
        }
        
        public static <E> Iterable<E> create(E[] objs)
        {
            // An empty array reuses the shared empty iterable instead of allocating one.
            return objs.length != 0
                    ? () -> new ArrayIterator(objs)
                    : getEmptyIterable();    
        }
    };

    
    // Iterator / Iterable / ordered   ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    /** For-all iterator, roughly equivalent to {@code for (... : new Multirator(iterator1, iterator2*))} */
    public static class Multirator<E> implements Iterator<E>
    {
        private final Iterator<E>[]  fIterators;
        private boolean              mIsIterator;
        private int                  mIndex = 0;
        
        /** Iterates all of fr, then all of to. */
        public Multirator(Iterator<E> fr, Iterator<E> to)
        {
            // Java cannot create a generic array, so a raw Iterator[] is used.
            this(new Iterator[] { fr, to });
        }

        /** Iterates each of the iterators in turn; null entries are skipped. */
        public Multirator(Iterator<E>[] iterators)
        {
            fIterators = iterators;
            mIsIterator = fIterators.length != 0;
        }

        /** @see Iterator#hasNext() */
        @Override
        public boolean hasNext()
        {
            if (!mIsIterator)
                return false;

            do
            {
                // Null entries count as exhausted. Exhausted entries are set to null in the array
                // the caller passed in.
                if (fIterators[mIndex] != null && fIterators[mIndex].hasNext())
                    return true;

                fIterators[mIndex] = null;
                ++mIndex;
                        
            } while (mIndex != fIterators.length);

            // Once all iterators are exhausted, the result stays false without scanning again.
            return mIsIterator = false;
        }

        /** @see Iterator#next() */
        @Override
        public E next()
        {
            // This relies on hasNext() having moved mIndex to a live iterator, so hasNext() must
            // be called first.
            return fIterators[mIndex].next();
        }
    };


    /** Merges already-ordered iterators, each time yielding the least pending element among them. */
    public static class OrderedMultirator<C extends Comparable<C>> implements Iterator<C>
    {
        private final Iterator<C>[] fOrderedIterators;
        private final C[] fTandemCandidates;
        private int mLogicalSize; // number of live iterators, each with its next element held in fTandemCandidates
        
        public OrderedMultirator(Iterator<C> fr, Iterator<C> to)
        {
            this(new Iterator[] { fr, to });
        }

        OrderedMultirator(Iterator<C>[] iterators)
        {
            mLogicalSize = iterators.length;
            fOrderedIterators = iterators;
            // C's class is unknown at runtime, so the array is created with Comparable as its
            // element class.
            fTandemCandidates = (C[]) Util.createArray(Comparable.class, mLogicalSize);

            // The scan runs from the end because drop() pulls in the last live entry, which has
            // then already been checked. The caller's array is reordered and partly set to null.
            for (int i = mLogicalSize; i != 0; --i)
            {
                Iterator<C> itr = iterators[i-1];
                if (itr == null || !itr.hasNext())
                {
                    drop(i-1);
                }
                else
                {
                    fTandemCandidates[i-1] = itr.next();
                }
            }
        }
        
        /** Removes the iterator at index by moving the last live one into its place. */
        private void drop(int index)
        {
            // Live order is not kept. This is acceptable because next() scans every candidate.
            --mLogicalSize;
            fOrderedIterators[index] = fOrderedIterators[mLogicalSize];
            fTandemCandidates[index] = fTandemCandidates[mLogicalSize];
            fOrderedIterators[mLogicalSize] = null;
            fTandemCandidates[mLogicalSize] = null;
        }

        /** @see Iterator#hasNext() */
        @Override
        public boolean hasNext()
        {
            return mLogicalSize != 0;
        }

        /** @see Iterator#next() */
        @Override
        public C next()
        {
            // With no live iterators, vIndex stays -1 and null is returned.
            Comparable<C> v = null;
            int vIndex = -1;
            int i = mLogicalSize;
            
            while (i != 0)
            {
                C e;
                --i; 
                e = fTandemCandidates[i];
                // Equal candidates are not merged. Each is returned on a later call, unlike
                // combine(), which keeps one.
                if (v != null && e.compareTo((C) v) >= 0)
                    continue;

                v = e;
                vIndex = i;
            }

            // advance only the iterator whose candidate is returned
            if (vIndex != -1)
            {
                Iterator<C> itr = fOrderedIterators[vIndex];
                if (itr.hasNext())
                    fTandemCandidates[vIndex] = itr.next();
                else
                    drop(vIndex);
            }
            
            return (C) v;
        }
    };
}
