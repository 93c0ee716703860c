/*
 * Keeps a hash set in one power-of-two Object array where each cell is empty, a single element, or
 * an Object[] bucket whose slot 0 holds a boxed end index and whose later slots hold colliding
 * elements. add grows the table once the count reaches three quarters of capacity, deletes any
 * equal element from the target cell, then inserts. has and remove hash to one cell and compare
 * with equals. Adds, successful deletes and clears of an allocated table bump a modification tick
 * that setCapacity and the iterator compare to detect changes. The iterator reads one element
 * ahead and walks a bucket's slots before moving on to the next cell.
 */
package oz.zomg.fileaxy._common.set;

import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import oz.zomg.fileaxy._common.cache.CachedEmptyArray;
import oz.zomg.fileaxy._common.cache.CachedInteger;

public class HashedRetrieverSet2<E> extends AbstractRetrieverSet<E> {
    /**
     * Returns the boxed end index stored in slot 0 of a bucket: 1 through 7 come from the shared
     * constants below, and any other value comes from CachedInteger.valueOf. Callers read it back
     * with an (int) unboxing cast.
     */
    static Object _getEnd( int i )
    {
        switch( i ) {
            case 1:
                return _ONE;
            case 2:
                return _TWO;
            case 3:
                return _THREE;
            case 4:
                return _FOUR;
            case 5:
                return _FIVE;
            case 6:
                return _SIX;
            case 7:
                return _SEVEN;
        }

        return CachedInteger.valueOf( i );
    }

    /**
     * Boxed end values handed out by _getEnd; _THREE also seeds each new two-element bucket in
     * _insertInto.
     */
    private static final Integer _ONE    = CachedInteger.valueOf( 1 );
    private static final Integer _TWO    = CachedInteger.valueOf( 2 );
    private static final Integer _THREE = CachedInteger.valueOf( 3 );
    private static final Integer _FOUR   = CachedInteger.valueOf( 4 );
    private static final Integer _FIVE   = CachedInteger.valueOf( 5 );
    private static final Integer _SIX    = CachedInteger.valueOf( 6 );
    private static final Integer _SEVEN  = CachedInteger.valueOf( 7 );

    /**
     * A bucket is recognised by comparing getClass() with this exact class, so only a plain
     * Object[] counts as a bucket.
     */
    private static final Class<?> _OBJECT_ARRAY_CLASS = Object[].class;
    /**
     * Length of a fresh bucket: the end slot plus two elements. A bucket whose end equals this
     * holds exactly two elements, which is when deleteElement collapses it.
     */
    private static final int _INIT_LEN_SO_OBJ_FITS_32_BYTE = 3;
    /**
     * Rehash threshold fraction: a 16-cell table grows when the count reaches 12.
     */
    private static final float _LOADING_FACTOR = 0.75F;

    private static final boolean _DEBUG = false;

    /**
     * Starts with 16 cells, so the first growth happens at 12 elements.
     */
    HashedRetrieverSet2() {
        this(16);
    }

    @SuppressWarnings("WeakerAccess")
    public HashedRetrieverSet2(int initialCapacity) {
        setCapacity(initialCapacity);
    }

    /**
     * Each cell is null, a single element or a bucket array; the length is a power of two once
     * setCapacity has run.
     */
    private Object[] mObjs = CachedEmptyArray.NO_OBJECTS;
    /**
     * add grows the table when mCount reaches this; it is 0 after clear.
     */
    private int mRehashLimit = 0;
    private int mCount = 0;
    /**
     * Bumped by add, by each successful delete, and by clear when a table was allocated.
     */
    private transient int mModificationTick = 0;

    @Override
    int getCapacity() {
        return mObjs.length;
    }

    @Override
    public final void setCapacity(int capacity) {
        Object[] table;
        int len, oldTick;

        // Rounds the request up to a power of two so _indexFor can mask instead of divide. For
        // example, 20 becomes 32, and any value of 1 or less becomes 1.
        len = 1;
        while( len < capacity ) len <<= 1;

        if( len <= getCapacity() ) return; // current table is already large enough

        oldTick = mModificationTick;
        // An empty set skips rehashing and only allocates the new table.
        if( mCount == 0 )
            table = new Object[len];
        else
            table = _createRehashedTable(mObjs, len);

        mObjs = table;
        // With 32 cells the limit becomes 24; with 1 cell it becomes 0, so the next add grows
        // again.
        mRehashLimit = (int)(getCapacity() * _LOADING_FACTOR);

        // Throws if the tick moved while the table was being rebuilt.
        if( oldTick != mModificationTick ) throw new ConcurrentModificationException();
    }

    @Override
    public void clear() {
        // Bumps the tick only when a table existed. Afterwards the capacity and the limit are 0,
        // so the next add grows the table from length 1.
        if( mObjs.length != 0 ) {
            mModificationTick++;
        }

        mCount = 0;
        mObjs  = CachedEmptyArray.NO_OBJECTS;
        mRehashLimit = 0;
    }

    @Override
    public int size() {
        return mCount;
    }

    @Override
    public Iterator<E> iterator() {
        // An empty set hands out the shared empty iterator instead of allocating a SetIterator.
        return !isEmpty() ? new SetIterator() : Collections.emptyIterator();
    }

    @Override
    public boolean remove(Object o) {
        if( mCount == 0 ) return false;
        // Unchecked cast; deleteElement only passes the argument to equals and never stores it.
        return deleteElement((E) o, _indexFor(o, getCapacity()));
    }

    @Override
    public E has(E o) {
        Object[] fObjs;

        // Returns the held member rather than the query, so callers get the stored instance equal
        // to a lookup key; a null query returns null.
        if( mCount == 0 ) return null;
        if( o != null ) {
            int index = _indexFor(o, getCapacity());
            Object objCell = mObjs[index];

            if (objCell != null) {
                int rangeMax;

                if (_OBJECT_ARRAY_CLASS == objCell.getClass()) {
                    fObjs = (Object[])objCell;
                    // Slot 0 holds the end index, so the elements sit at slots 1 through end - 1.
                    rangeMax = (int)fObjs[0];
                    for(int i=1; i<rangeMax; i++) {
                        Object ans = fObjs[i];
                        if( o.equals(ans) ) return (E) ans;
                    }
                } else {
                    if( o.equals(objCell) )  return (E) objCell;
                }
            }
        }
        return null;
    }

    @Override
    public boolean add(E element) {
        // The growth check runs before hashing so that the index is computed against the final
        // capacity. For example, 12 elements in 16 cells double the table to 32 before the 13th
        // insert. After clear, the table grows from 0 cells to 1, then 2, then 4.
        if( size() >= mRehashLimit ) setCapacity( getCapacity() << 1 );

        int indexForElement = _indexFor(element, getCapacity());
        Object occupied = mObjs[indexForElement];

        // drop an equal element first so the new one replaces it
        if(occupied != null) deleteElement(element, indexForElement);
        _insertInto(mObjs, indexForElement, element);

        // When an equal element was deleted above, its decrement and this increment cancel, so a
        // replacement leaves the size unchanged; the method returns true either way.
        mCount++;
        mModificationTick++;

        return true;
    }

    // a collided cell holds [ end, ele0, ele1, .... ] where end is the next free index
    @SuppressWarnings("ConstantConditions")
    private boolean deleteElement( E element, int in ) {
        // A null element never matches and is reported as not found.
        if( element == null ) return false;

        Object occupier = mObjs[in];
        if( occupier == null ) return false;

        if (_OBJECT_ARRAY_CLASS == occupier.getClass()) {
            int final_element_in;
            Object[] fTableObjs = (Object[]) occupier;

            final_element_in = (int)fTableObjs[0];

            // Scans only the used slots 1 through end - 1.
            for(int i=1; i<final_element_in; i++) {
                if(element.equals(fTableObjs[i])) {

                    // two elements left: collapse the cell back to the remaining plain element
                    if(final_element_in == _INIT_LEN_SO_OBJ_FITS_32_BYTE) {
                        // With end 3 the bucket holds slots 1 and 2. The other slot's element
                        // survives and replaces the whole bucket in the table cell.
                        int iElem = i == 1 ? 2 : 1;
                        mObjs[in] = fTableObjs[iElem];
                    } else {
                        int last = final_element_in - 1;

                        // Example: end 5 with a match at slot 1 copies slot 4 into slot 1, clears
                        // slot 4 and stores end 4, which keeps the used slots contiguous.
                        fTableObjs[0] = _getEnd(final_element_in - 1);
                        fTableObjs[i] = fTableObjs[last];
                        // The vacated slot is cleared because the rehash stops reading a bucket at
                        // its first null.
                        fTableObjs[last] = null;
                    }

                    mCount--;
                    mModificationTick++;

                    return true;
                }
            }
        } else {
            if( element.equals(occupier) ) {

                // A plain cell is emptied outright.
                mObjs[in] = null;
                mCount--;

                mModificationTick++;

                return true;
            }

        }

        return false;
    }

    // a collided cell holds [ end, ele0, ele1, .... ] where end is the next free index
    private static void _insertInto(final Object[] objs, final int in, Object element) {
        Object occupier;
        occupier = objs[in];

        if(occupier == null)
            objs[in] = element;
        else {
            if (_OBJECT_ARRAY_CLASS == occupier.getClass()) {
                Object[] ao = (Object[]) occupier;
                // i is the end index, which is the next free slot.
                int i = ((int) ao[0]);

                // A full bucket doubles. For example, a length-3 bucket with end 3 becomes length
                // 6, and the new element goes to slot 3.
                if (i == ao.length) {
                    ao = Arrays.copyOf(ao, i << 1);
                    // copyOf returns a new array, so the table cell must be repointed at it.
                    objs[in] = ao;
                }

                ao[0] = _getEnd(1 + i);             // [0] houses the real length + 1
                ao[i] = element;
            } else {
                // A second element turns the plain cell into a bucket with end 3, the old occupant
                // in slot 1 and the newcomer in slot 2.
                objs[in] = new Object[] { _THREE, occupier, element };
            }
        }
    }

    void dumpStat() {
    }

    @SuppressWarnings("Duplicates")
    private static Object[] _createRehashedTable(Object[] fTableObjs, int capacity) {
        // Reinserts every element by its hash under the new capacity. Buckets are rebuilt rather
        // than copied because elements that shared a cell may land in different cells.
        Object[] newTableObjs = new Object[capacity];

        for( Object obj : fTableObjs ) {

            if (obj == null) continue;

            if (_OBJECT_ARRAY_CLASS == obj.getClass()) {
                final Object[] arrayObj = (Object[]) obj;

                // Reads the bucket up to its array length rather than its end index, relying on
                // the null check below to stop.
                for( int i=1; i<arrayObj.length; i++ ) {
                    Object element = arrayObj[i];

                    // the used part of a collided cell ends at the first null
                    if( element == null ) {
                        break;
                    }

                    _insertInto(newTableObjs, _indexFor(element, capacity), element);
                }
            } else {
                final Object element = obj;
                _insertInto(newTableObjs, _indexFor(element, capacity), element);
            }
        }

        return newTableObjs;
    }


    /**
     * Example: a hash of 37 with capacity 16 gives 37 & 15 = 5. A negative hash also lands in
     * range because the mask clears the sign bit.
     */
    private static int _indexFor(final Object element, int cap) {
        // cap is a power of two, so cap - 1 masks the hash into 0 .. cap - 1
        return element.hashCode() & (cap - 1);
    }

    @SuppressWarnings("ObjectEquality")
    private class SetIterator implements Iterator<E> {
        /**
         * Reference to the set's table taken at creation; a later rehash replaces the set's table
         * but not this reference.
         */
        private final Object[] fTableObjs;

        /**
         * The bucket currently being walked, or null while walking plain cells; mPos is the next
         * slot to read in it and mEnd is its end index.
         */
        private Object[] mObjs = null;
        private int mTick, mTableIndex, mEnd;
        private int mPos = 0;

        private E mNextElement = null;
        private E mRemoveElement = null;

        /**
         * Primes mNextElement one element ahead, so hasNext only needs to test it for null.
         */
        private SetIterator() {
            fTableObjs = HashedRetrieverSet2.this.mObjs;
            mTick = HashedRetrieverSet2.this.mModificationTick;

            Object next;

            if(!HashedRetrieverSet2.this.isEmpty())
                next = seekNextObj();
            else
                return;

            if( next != null ) {
                if (_OBJECT_ARRAY_CLASS == next.getClass())
                    mNextElement = peekArray((Object[]) next);
                else
                    mNextElement = (E) next;
            } else
                mNextElement = null;
        }

        private Object seekNextObj() {
            final Object[] localTable = this.fTableObjs;
            // Resumes from mTableIndex and leaves it one past the cell returned.
            int i = mTableIndex;

            while( i < localTable.length ) {
                Object obj = localTable[ i++ ];
                if( obj != null ) {
                    mTableIndex = i;
                    return obj;
                }
            }

            return null;
        }

        @Override
        public boolean hasNext() {
            return mNextElement != null;
        }

        @Override
        public E next() {

            E elementReturn = mNextElement;
            if( elementReturn == null )
                throw new NoSuchElementException();

            // Outside a bucket, the lookahead moves on to the next occupied cell.
            if( mObjs == null ) {
                // set mTableIndex and peek
                Object next = seekNextObj();
                if( next != null ) {
                    if (_OBJECT_ARRAY_CLASS == next.getClass())
                        this.mNextElement = peekArray((Object[])next);
                    else
                        this.mNextElement = (E) next;
                } else
                    this.mNextElement = null;
            } else {
                // Example: a bucket with end 3 was peeked at slot 1, leaving mPos at 2. This call
                // reads slot 2, and mPos becomes 3, which equals mEnd, so the following call
                // leaves the bucket.
                this.mNextElement = (E) mObjs[mPos++];
                if( mPos == mEnd )
                    mObjs = null;
            }

            // The tick is checked after the lookahead, so a change made between calls surfaces
            // here.
            if( mTick != HashedRetrieverSet2.this.mModificationTick )
                throw new ConcurrentModificationException();

            // Remembered so that remove() can delete the element just returned.
            mRemoveElement = elementReturn;

            return elementReturn;
        }

        @Override
        public void remove() {
            if(mRemoveElement == null)
                throw new IllegalStateException();

            // Deletes through the set's own hash lookup on the set's current table.
            HashedRetrieverSet2.this.remove( mRemoveElement );

            // mPos above 2 means the removed element came from the current bucket.
            if( mObjs != null && mPos > 2 ) {
                mPos--;
                mEnd--;
                // The bucket's last element now fills the removed slot, so it is returned next.
                mNextElement = (E) mObjs[mPos - 1];

                if( mEnd == 1 )
                    mObjs = null;
            }

            // A successful removal bumps the set's tick by one; matching it keeps the next call
            // from throwing.
            mTick++;
            mRemoveElement = null;
        }

        private E peekArray( Object[] arr ) {
            mObjs = arr;
            // Slot 1 is returned as the lookahead, so reading resumes at slot 2.
            mPos = 2;
            mEnd = (int)arr[0];
            return (E)arr[1];
        }
    }
}
