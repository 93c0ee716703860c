package oz.zomg.fileaxy._common.set;

import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import oz.zomg.fileaxy._common.cache.CachedEmptyArray;

/**
 * Chained hash set. Each table slot holds null, a bare element, or the head of a Linkable chain.
 */
public class HashedRetrieverSet<E> 
extends AbstractRetrieverSet<E> {
	private static final float
	_LOADING_FACTOR = 0.75F;
	
	private static final boolean
	_DEBUG = false;
	
	private Object[]
	mObjs = CachedEmptyArray.NO_OBJECTS;
	
	/**
	 * Growth threshold, capacity × 0.75. For example, 16 slots give 12.
	 */
	private int
	mRehashLimit = 0;
	
	private int // size
	mCount = 0;
	
	/** fail-fast */
	private transient int
	mModificationTick = 0;
	
	public HashedRetrieverSet() {
		this(16);
	}
	
	public HashedRetrieverSet(final int aInitialCapacity) {
		super();
		
		setCapacity(aInitialCapacity);
	}
	
    /** return the internal array buffer */
    Object[]
    getTable() { 
    	return mObjs;
    }
    
	void 
	dumpStat() {
	}
	
	@Override
	int
	getCapacity() {
		return mObjs.length;
	}
	
	@Override
    public final void
    setCapacity(final int aSz) {
		// round up to a power of 2
		int newSize = 1;
		
		while (newSize < aSz) {
			newSize <<= 1;
		}
		
		// Never shrinks; a smaller request is ignored.
		if (newSize > getCapacity()) {
			int modTick = mModificationTick;
			
			mObjs = createRehashedTable(mObjs, newSize, this);
			
			mRehashLimit = (int) (getCapacity() * _LOADING_FACTOR);
			
			// The new table is already installed when this throws.
			if (modTick != mModificationTick) {
				throw new ConcurrentModificationException();
			}
		}
    }

	@Override
    public void 
	clear() {
		if (mObjs.length != 0) {
			++mModificationTick;
		}
		
		Arrays.fill(mObjs, null);
		mCount = 0;
		// Capacity drops to 0. Later adds grow the table to 1, 2, 4, … because the limit is
		// (int)(cap × 0.75): 0, 1, 3, ….
		mObjs = CachedEmptyArray.NO_OBJECTS;
		mRehashLimit = 0;
	}

	@Override
	public int
	size() {
		return mCount;
	}
	
	@Override
	public Iterator<E>
	iterator() {
		if (!isEmpty()) {
			return new SetIterator();
		} else {
			return Collections.emptyIterator();
		}
	}

	@Override
    public boolean
	remove(Object aObj) {
		if (mCount == 0) {
			return false;
			
		} else {
			int index = _indexFor(aObj, getCapacity());
			
			return deleteElement((E) aObj, index);
		}
	}
	
	@Override
    public E 
	has(final E aObj) {
		if (mCount == 0) {
			return null;
			
		} else {
			E ret = null;
			
			if (aObj != null) {
				int index = _indexFor(aObj, getCapacity());
				
				Object obj1 = mObjs[index];
				
				if (obj1 != null) {
					if (obj1 instanceof Linkable) {
						Linkable ll1 = (Linkable) obj1;
						
						do {
							if (ll1.getElement().equals(aObj)) {
								ret = (E) ll1.getElement();
								break;
							}
							ll1 = ll1.getNext();
						} while(ll1 != null);
						
					} else if (obj1.equals(aObj)) {
						ret = (E) obj1;
					}
				}
			}

			return ret;
		}
    }

	@Override
    public boolean
	add(final E aObj) {
		final int capacity = getCapacity();
		
		// Checked against the size before inserting. With 16 slots, the 13th add (size 12 ≥ 12)
		// doubles the table to 32.
		if (size() >= mRehashLimit) {
			setCapacity(capacity << 1);
		}
		
		// A null element throws NullPointerException from hashCode, so nulls are never stored.
		final int index = _indexFor(aObj, getCapacity());
		
		// Deleting an equal element first keeps one copy. The new instance replaces it, and the
		// size is unchanged once mCount is incremented below.
		if (mObjs[index] != null) {
			// remove an equal element first, if present
			this.deleteElement(aObj, index);
		}
		
		insertInto(mObjs, index, aObj);
		
		++mCount;
		
		++mModificationTick;
		
        return true;
    }

    private boolean
    deleteElement(final E aObject, final int anIndex) {
    	if (aObject == null) {
    		return false;
    	}
    	
		Object obj1 = mObjs[anIndex];

		if (obj1 != null) {

			if (obj1 instanceof Linkable) {
				Linkable ll1 = (Linkable) obj1;
				Linkable  ll2 = null;
				
				do {
					if (ll1.getElement().equals(aObject)) {
						// found so delete
						if (ll2 != null) {
							ll2.setNext(ll1.getNext());
							
						} else {
							// head of the chain sits in the table
							mObjs[anIndex] = ll1.getNext();
						}
						
						--mCount;
						++mModificationTick;

						return true;
					}
					
					ll2  = ll1;
					ll1 = ll1.getNext();
				} while(ll1 != null);
				
			} else {
				if (obj1.equals(aObject)) {
					// found so delete
					mObjs[anIndex] = null;
					--mCount;
					++mModificationTick;

					return true;
				}
			}
		}
		
    	return false;
    }
    
	/**
	 * The new element always becomes the head of the chain.
	 */
	private static <E> Linkable<E>
	linkForm(final E aObj1, final Linkable<E> aLink2) {
        return new _LinkImpl<E>(aObj1, aLink2);
	}
	
    /**
     * Given a key, insert it in the correct slot of the given table
     */
    void
    insertInto(final Object[] aHashTable, final int anIndex, final E aObj) {
        final Object obj1 = aHashTable[anIndex];
        
        if (obj1 == null) {
            aHashTable[anIndex] = aObj;
            
        } else if (obj1 instanceof Linkable) {
            aHashTable[anIndex] = linkForm(aObj, (Linkable) obj1);
            
        } else {
            // A second element in a slot turns the bare element into a two-link chain, with the
            // new element first.
            aHashTable[anIndex] = linkForm(aObj, linkForm(obj1, null));
        }
    }

	
	/**
	 * Create a new table of the given size holding all elements of the given table.
	 */
	private static <E> Object[]
	createRehashedTable(final Object[] aArray, final int aSz, final HashedRetrieverSet<E> aSet) {
		// Reads only the old table. insertInto does not touch mCount or mModificationTick, so the
		// counts stay valid.
		Object[] tbl = new Object[aSz];
		
		if (aSet.mCount == 0) {
			return tbl;
		}
		
		// loop through all keys of the passed Table and cycle through each Link in each list
		for (Object obj1 : aArray) {
			if (obj1 != null) {
				if (obj1 instanceof Linkable) {
					Linkable ll1 = (Linkable) obj1;
					
					do {
						Object obj2 = ll1.getElement();
						ll1 = ll1.getNext();
						
						int index = _indexFor(obj2, aSz);
						
						aSet.insertInto(tbl, index, (E) obj2);

					} while(ll1 != null);
					
				} else {
					// non-linkList
					Object obj2 = obj1;
					
					int index = _indexFor(obj2, aSz);
					
					aSet.insertInto(tbl, index, (E) obj2);
				}
			}
		}
		
		return tbl;
	}
	
	/**
	 * return the table index for the given Object
	 * @param aObj the object whose index has to be found
	 * @param aLen the table length
	 * @return the table index for the given Object
	 */	
	private static int
	_indexFor(final Object aObj, final int aLen) {
		// length power of 2
		return aObj.hashCode() & (aLen - 1);
	}

	/**
	 * Linkable is a Link link.
	 * This class implements the {@link Linkable} interface
	 */	
	private static class _LinkImpl<E> implements Linkable<E> {
		private final E fElement;
		private Linkable<E> mNextLink;
		
					
		private _LinkImpl(final E aElement, final Linkable<E> aNextLink) {
			super();
			
			fElement = aElement;
			mNextLink = aNextLink;
		}

		public E
		getElement() {
			return fElement;
		}
		
		public Linkable<E>
		getNext() {
			return mNextLink;
		}
		
		public void 
		setNext(final Linkable<E> anotherLink) {
			mNextLink = anotherLink;
		}

		public String
		toString() {
			return 	"Link[" +
					fElement.toString()
					+ ']' +
					(mNextLink == null ? "" : "==>[" + mNextLink.toString() + ']');
		}
	}	// _LinkImpl ends 
	
	/**
	 * The Iterator for the table.
	 * not synchronized, therefore not thread-safe
	 */
	private class SetIterator 
	implements Iterator<E> {
		/** table being iterated */
		private final Object[]
		fTableObjs;
		
		private int
		mTick; // fail-fast
		
		/** Table location */
		private int // next table position to be read
		mTableIndex = 0;
	
		/** Link List in each Location */
		private Linkable<E> // link list walker	
		mLink = null;
		
		/** value to return at next call of next() */
		private E
		mNextElement = null;
		
		/** value to return at next call of remove() */
		private E
		mRemoveElement = null;
		
		private SetIterator() {
			super();
			
			// Keeps the table present at creation. If a later add rehashes, the tick check in
			// next() reports it.
			fTableObjs = mObjs;
			mTick = mModificationTick;
			
			if (!isEmpty()) {
				Object obj = seekNextObj();

				if (obj instanceof Linkable) {
					mLink = (Linkable) obj;
					mNextElement = mLink.getElement();
					mLink = mLink.getNext();	// advance 1 for next()
				} else {
					mNextElement = (E) obj;
				}
			}
		}
	
		private Object
		seekNextObj() {
			Object retObj = null;
			
			for (int i = mTableIndex, sz = fTableObjs.length; i < sz; ++i) {
				final Object obj = fTableObjs[i];
				
				if (obj != null) {
					retObj = obj;
					mTableIndex = i + 1;
					break;
				}
			}
			
			return retObj;		
		}
		
		public boolean 
		hasNext() {
			// A null element marks the end; this holds because the set never stores null.
			return mNextElement != null;
		}
	
		public E 
		next() {
			final E nextElement = mNextElement;
	
			if (nextElement == null) {
				throw new NoSuchElementException();
			}
			
			if (mLink != null) {
				mNextElement = mLink.getElement();
				mLink = mLink.getNext();
			} else {
				// no links so seek next object through Table entries
				Object obj = seekNextObj();

				if (obj instanceof Linkable) {
					mLink = (Linkable) obj;
					mNextElement = mLink.getElement();
					mLink = mLink.getNext();	// advance 1 for next()
				} else {
					mNextElement = (E) obj;
				}
			}
			
			// Checked after prefetching, so a stale read of the table is detected before the
			// element is returned.
			if (mTick != mModificationTick) {
				throw new ConcurrentModificationException();
			}
	
			mRemoveElement = nextElement;
			
			return nextElement;
		}
	
		/**
		 * Removes the object last picked up from the hashtable.
		 * It is the same object as returned by previous next() call
		 */
		public void
		remove() {
			final E removeElement = mRemoveElement;
	
			if (removeElement == null) {
				throw new IllegalStateException();
			}
			
			HashedRetrieverSet.this.remove(removeElement);
			
			// Keeps pace with the single tick made by the removal, so iteration can continue. The
			// prefetched link remains reachable because deletion relinks the predecessor.
			++mTick;
			
			mRemoveElement = null;
		}
		
	}	// SetIterator ends 
	
	/**
	 * The interface for nodes into Link List.
	 */
	interface Linkable<E> {
		public E getElement();    
		public Linkable<E> getNext();
		public void setNext(Linkable<E> anotherLinkable);
	}	// Linkable ends 
}
