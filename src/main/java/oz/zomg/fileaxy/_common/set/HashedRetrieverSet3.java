/*
 * Keeps a hash set in two parallel power-of-two arrays. Each Object cell holds a single element or
 * an array of colliding elements, and the byte in the same position tells which and, for an array,
 * how many elements it holds. add grows both arrays at three quarters load, deletes any equal
 * element from the target cell, then inserts. has and remove hash to one cell, switch on its byte
 * and compare with equals. Adds, successful deletes and clears of an allocated table bump a
 * modification tick that setCapacity and the iterator check, and the iterator reads a collided
 * cell's array by count before moving on.
 */
package oz.zomg.fileaxy._common.set;

import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import oz.zomg.fileaxy._common.cache.CachedEmptyArray;

class HashedRetrieverSet3<E> extends AbstractRetrieverSet<E> {
    /**
     * Length of a fresh collision array. A count one less than this, 2, is where deleteElement
     * collapses the cell back to a single element.
     */
    private static final int _INIT_LEN_SO_OBJ_FITS_32_BYTE = 3;

    /*
        slot states: empty, a sole object, or a count (2 and up) of collided elements held in an array
     */
    private static final byte _NONE                             = 0;
    private static final byte _ONE_NO_COLLISION                 = 1;
    /**
     * Count stored when a second element first collides into a cell.
     */
    private static final byte _COLLISION_NEXT_SLOT              = 2;

    /**
     * With 16 cells the limit is 12.
     */
    private static final float _LOADING_FACTOR = 0.75F;

    private static final boolean _DEBUG = false;

    /**
     * Starts with 16 cells and grows when the count reaches 12.
     */
    HashedRetrieverSet3() {
        this(16);
    }

    HashedRetrieverSet3(int initialCapacity) {
        setCapacity(initialCapacity);
    }

    /*
        the Object[] and the byte slots[] always have the same capacity,
        a cell represents the same address in both arrays.
        A slot of 0 means empty.
     */
    private Object[] mObjs = CachedEmptyArray.NO_OBJECTS;
    /**
     * Counts above 127 wrap to negative bytes and are read back with Byte.toUnsignedInt. Any value
     * other than 0 or 1 takes the collision branches of the switches.
     */
    private byte[]   mSlots= CachedEmptyArray.NO_BYTES;
    /**
     * add grows the table when mCount reaches this.
     */
    private int mRehashLimit = 0;
    private int mCount = 0;
    /**
     * Compared by setCapacity and the iterator to detect changes.
     */
    private transient int mModificationTick = 0;

    private Object[] getTable() {
        return mObjs;
    }

    @Override
    int getCapacity() {
        return mObjs.length;
    }

    @Override
    public final void setCapacity(int capacity) {
        int len, oldTick;

        // Rounds up to a power of two so _indexFor can mask. For example, 20 becomes 32.
        len = 1;
        while( len < capacity ) len <<= 1;

        if( len <= getCapacity() ) return; // current table is already large enough

        // An empty set only allocates both arrays; otherwise createRehashedTable replaces both
        // arrays and sets the limit itself.
        if( mCount == 0 ) {
            mObjs = new Object[len];
            mSlots= new byte[len];
            mRehashLimit = (int)(getCapacity() * _LOADING_FACTOR);
        } else {
            oldTick = mModificationTick;
            createRehashedTable(len);
            // Throws if the tick moved while the table was being rebuilt.
            if( oldTick != mModificationTick ) throw new ConcurrentModificationException();
        }
    }

    @Override
    public void clear() {
        // Both arrays drop to length 0 and the limit to 0, so the next add grows them from length
        // 1.
        if( mObjs.length != 0 ) {
            mModificationTick++;
        }

        mCount = 0;
        mObjs  = CachedEmptyArray.NO_OBJECTS;
        mSlots = CachedEmptyArray.NO_BYTES;

        mRehashLimit = 0;
    }

    @Override
    public int size() {
        return mCount;
    }

    @Override
    public Iterator<E> iterator() {
        return !isEmpty() ? new SetIterator() : Collections.emptyIterator();
    }

    @Override
    public boolean remove(Object o) {
        if( mCount == 0 ) return false;
        // Unchecked cast; deleteElement only passes the argument to equals.
        return deleteElement((E) o, _indexFor(o, getCapacity()));
    }

    @Override
    public E has(E key) {
        byte slot;
        {
            if (mCount == 0) return null;
        }

        Object candidate;
        {
            // A null query returns null before hashing.
            if( key == null ) return null;
            int index;
            {
                index = _indexFor(key, getCapacity());
            }
            slot = mSlots[index];
            switch(slot) {
                case _NONE: {
                    return null;
                }
                // A single element that is not equal breaks out to the null return.
                case _ONE_NO_COLLISION:
                    candidate = mObjs[index];
                    if( key.equals(candidate) )
                        return (E)candidate;
                break;
                default:
                    Object[] fTableObjs;

                    {
                        fTableObjs = (Object[]) mObjs[index];
                    }

                    // The slot holds the count, and the elements sit at indexes 0 through count -
                    // 1 with no header slot.
                    int rangeMax = Byte.toUnsignedInt(slot);
                    for(int i=0; i<rangeMax; i++) {
                        candidate = fTableObjs[i];
                        if( key.equals(candidate) )
                            return (E)candidate;
                    }
                break;
            }
        }

        return null;
    }

    @Override
    public boolean add(E element) {
        // The growth check runs before hashing so that the index uses the final capacity. After
        // clear, the arrays grow from 0 to 1, then to 2, then 4.
        if( size() >= mRehashLimit ) setCapacity( getCapacity() << 1 );

        int indexForElement = _indexFor(element, getCapacity());

        // drop an equal element first so the new one replaces it
        if(mSlots[indexForElement] != _NONE)
            deleteElement(element, indexForElement);
        _insertInto(mObjs, mSlots, indexForElement, element);

        // Replacing an equal element already decremented the count in deleteElement, so the size
        // stays unchanged; the method returns true either way.
        mCount++;
        mModificationTick++;

        return true;
    }

    // a collided cell holds [ ele0, ele1, .... ], its slot holds the element count
    @SuppressWarnings("ConstantConditions")
    private boolean deleteElement( E element, int in ) {
        // A null element is reported as not found.
        if( element == null ) return false;

        byte slot = mSlots[in];
        switch (slot) {
            case _NONE:
                return false;
            // A single element that is not equal breaks out to the false return.
            case _ONE_NO_COLLISION:
                if (element.equals(mObjs[in])) {
                    mObjs[in] = null;
                    mSlots[in] = _NONE;
                    mCount--;
                    mModificationTick++;
                    return true;
                }
            break;
            default:
                Object[] fTableObjs;
                int final_element_in;
                {
                    fTableObjs = (Object[]) mObjs[in];
                    final_element_in = Byte.toUnsignedInt(slot);
                }

                for (int i = 0; i < final_element_in; i++) {
                    if (element.equals(fTableObjs[i])) {

                        // two elements left: collapse the cell back to the remaining plain element
                        if (final_element_in == _INIT_LEN_SO_OBJ_FITS_32_BYTE - 1) {
                            // With count 2 the survivor is at the other index. It replaces the
                            // array in the cell, and the slot goes back to 1.
                            int iElem = i == 0 ? 1 : 0;
                            mObjs[in] = fTableObjs[iElem];
                            mSlots[in] = _ONE_NO_COLLISION;
                        } else {
                            int last = final_element_in - 1;

                            // Example: count 4 with a match at index 0 copies index 3 into index
                            // 0, clears index 3 and stores count 3.
                            fTableObjs[i] = fTableObjs[last];
                            fTableObjs[last] = null;

                            // last equals the new count, one less than before.
                            mSlots[in] = (byte)last;
                        }

                        mCount--;
                        mModificationTick++;

                        return true;
                    }
                }
                break;
        }

        return false;
    }

    // a collided cell holds [ ele0, ele1, .... ], its slot holds the element count
    private static void _insertInto(final Object[] objs, byte slots[], final int in, Object element)
    {
        final Object occupier;
        byte slot;
        {
            occupier = objs[in];
        }

        int i;
        Object[] fTableObjs;
        slot = slots[in];
        switch( slot ) {
            case _NONE:
                objs[in] = element;
                slots[in] = _ONE_NO_COLLISION;
            break;
            case _ONE_NO_COLLISION:
                // A second element creates a length-3 array with the newcomer at index 0, the old
                // occupant at index 1 and a count of 2, leaving index 2 free for a third.
                Object[] ao = new Object[_INIT_LEN_SO_OBJ_FITS_32_BYTE];
                ao[0] = element;
                ao[1] = occupier;
                objs[in] = ao;
                slots[in] = _COLLISION_NEXT_SLOT;
            break;
            default:
                {
                    fTableObjs = (Object[])objs[in];
                    i = Byte.toUnsignedInt(slot);
                }

                {
                    // A full array doubles. For example, count 3 in length 3 becomes length 6, and
                    // the new element goes to index 3. The cell is repointed because copyOf
                    // returns a new array.
                    if (i == fTableObjs.length) {
                        fTableObjs = Arrays.copyOf(fTableObjs, i << 1);
                        objs[in] = fTableObjs;
                    }
                }
                fTableObjs[i] = element;
                // The count is stored as a byte and read back unsigned.
                slots[in] = (byte) (1 + i);
            break;
        }
    }

    @SuppressWarnings("Duplicates")
    private void createRehashedTable(int capacity) {
        // Reinserts every element by its hash under the new capacity into fresh arrays, because
        // elements that shared a cell may land in different cells.
        Object[] fTableObjs = this.mObjs;
        Object[] newTableObjs = new Object[capacity];

        byte[] fSlots = this.mSlots;
        byte[] newSlots = new byte[capacity];

        Object occupier;
        Object[] collided;

        byte slot;
        int range;

        if(mCount != 0)
        {
            for( int i=0; i<fSlots.length; i++ ) {
                slot = fSlots[i];
                switch( slot ) {
                    case _NONE: break;
                    case _ONE_NO_COLLISION:
                        occupier = fTableObjs[i];
                        _insertInto(newTableObjs, newSlots, _indexFor(occupier, capacity), occupier);
                    break;
                    default:
                        {
                            collided = (Object[]) fTableObjs[i];
                            range = Byte.toUnsignedInt(slot);
                        }
                        {
                            // Only the first count entries are read, so the null padding past the
                            // count is never reached.
                            for (int j = 0; j < range; j++) {
                                occupier = collided[j];
                                _insertInto(newTableObjs, newSlots, _indexFor(occupier, capacity), occupier);
                            }
                        }
                    break;
                }
            }
        }

        mObjs = newTableObjs;
        mSlots= newSlots;
        // Example: 32 cells give a limit of 24.
        mRehashLimit = (int)(capacity * _LOADING_FACTOR);
    }

    private static int _indexFor(final Object element, int capacity) {
        // capacity is a power of two, so capacity - 1 masks the hash into 0 .. capacity - 1
        return element.hashCode() & (capacity - 1);
    }

    void dumpStat() {
    }

    @SuppressWarnings("ObjectEquality")
    private class SetIterator implements Iterator<E> {
        /**
         * References to both arrays taken at creation; a later rehash replaces the set's arrays
         * but not these.
         */
        private final Object[] fTableObjs;
        private final byte[] fSlots;

        /**
         * The collision array being walked, or null while walking single cells; mPos is the next
         * index to read and mEnd is its count.
         */
        private E[] mObjs = null;
        private int mTick, mTableIndex, mEnd;
        private int mPos = 0;

        private E mNextElement = null;
        private E mRemoveElement = null;

        /**
         * Primes mNextElement one ahead so hasNext only tests it for null.
         */
        private SetIterator() {
            fTableObjs = HashedRetrieverSet3.this.mObjs;
            fSlots     = HashedRetrieverSet3.this.mSlots;
            mTick = HashedRetrieverSet3.this.mModificationTick;

            E next;

            if(!HashedRetrieverSet3.this.isEmpty()) {
                next = seekNextObj();
                mNextElement = next;
            }
        }

        private E seekNextObj() {
            final byte[] slots = this.fSlots;
            byte slot;
            E element;

            int i = mTableIndex;

            while (i < slots.length) {
                slot = slots[i];
                switch (slot) {
                    // For a collided cell, its first element becomes the lookahead and reading
                    // resumes at index 1. Example: with count 2, index 0 is returned now; next()
                    // then reads index 1, mPos reaches 2, which equals mEnd, and the walk leaves
                    // the array.
                    default:
                        this.mPos = 1;
                        this.mEnd = Byte.toUnsignedInt(slot);
                        element = (E) this.fTableObjs[i++];
                        mTableIndex = i;
                        mObjs = (E[]) (Object[]) element;
                        return mObjs[0];
                    // A single element is returned directly, and mTableIndex moves past it.
                    case _ONE_NO_COLLISION:
                        element = (E) this.fTableObjs[i++];
                        mTableIndex = i;
                        return element;
                    case _NONE: i++; break;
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

            if( mObjs == null ) {
                this.mNextElement = seekNextObj();          // set mTableIndex and peek
            } else {
                this.mNextElement = mObjs[mPos++];

                if( mPos == mEnd )
                    mObjs = null;
            }

            // Checked after the lookahead, so a change made between calls surfaces here.
            if( mTick != HashedRetrieverSet3.this.mModificationTick )
                throw new ConcurrentModificationException();

            // Remembered so that remove() can delete the element just returned.
            mRemoveElement = elementReturn;

            return elementReturn;
        }

        @Override
        public void remove() {
            if(mRemoveElement == null)
                throw new IllegalStateException();

            HashedRetrieverSet3.this.remove( mRemoveElement );

            if( mObjs != null && mPos > 1 ) {
                // The array now holds one element fewer, so its end moves down.
                mEnd--;

                // The set moved the bucket's last element into the removed cell. It is swapped
                // behind the peeked element so the walk still reaches it.
                E moved = mObjs[mPos - 2];
                mObjs[mPos - 2] = mObjs[mPos - 1];
                mObjs[mPos - 1] = moved;
                mPos--;
            }

            // A successful removal bumps the set's tick once; matching it keeps the next call from
            // throwing.
            mTick++;
            mRemoveElement = null;
        }
    }
}
