/*
 * Keeps a hash set whose elements are held only through weak references, so an element nothing
 * else references drops out after garbage collection. Each element is wrapped in a _WeakLink that
 * is both the weak reference and a chained bucket entry of a delegate HashedRetrieverSet. Stored
 * links are registered with one shared reference queue, and has, add, size, iterator, remove,
 * clear and stream first drain that queue to remove collected links from the delegate. Lookups
 * wrap the probe in an unregistered link and return the instance already stored. A counter bumped
 * by adds, removes and clears, but not by collection, lets iterators detect changes made around
 * them.
 */
package oz.zomg.fileaxy._common.set;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.cache.CachedEmptyArray;
import oz.zomg.fileaxy._common.util.Concat;

public class WeakHashedRetrieverSet<E> extends AbstractRetrieverSet<E> {

    /**
     * Receives each stored link once its referent is collected; probe links are created with no
     * queue, so they never arrive here.
     */
    private final ReferenceQueue<E> fReferenceQueue = new ReferenceQueue<>();
    /**
     * Holds the links, not the elements, so hashing and equality go through _WeakLink.
     */
    private final HashedRetrieverSet<_WeakLink<E>> fDelegate;

    /**
     * Compared by WeakSetIterator against its snapshot; collected entries leave without touching
     * it, so garbage collection alone never causes a ConcurrentModificationException.
     */
    private transient int mWeakModificationTick = 0;

    public WeakHashedRetrieverSet() {
        this(16);
    }

    public WeakHashedRetrieverSet(final int capacity) {
        // Overrides bucket insertion so a new link is pushed onto the front of the chain stored at
        // endIndex.
        fDelegate = new HashedRetrieverSet<_WeakLink<E>>(capacity) {

            @SuppressWarnings({"unchecked"})
            @Override
            void insertInto(final Object[] objs, final int endIndex, final _WeakLink<E> link) {

                // The current head, or null for an empty bucket, becomes the new link's successor
                // before the link replaces it as head.
                final Object obj = objs[endIndex];
                if (obj == null) {
                    link.setNext(null);
                }
                else {
                    link.setNext((_WeakLink<E>) obj);
                }

                objs[endIndex] = link;
            }
        };
    }

    // ----------------
    // Private Methods
    // ----------------

    private void cleanGcQueue() {
        // Each polled reference is a link this set stored, and equals matches it by identity even
        // after its referent is cleared.
        Reference<?> ref;
        while ((ref = fReferenceQueue.poll()) != null) {
            fDelegate.remove(ref);
        }
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public E has(final E e) {
        // A null probe is answered at once, without draining the queue.
        if (e == null) {
            return null;
        }

        cleanGcQueue();

        // The probe link hashes and compares like e, so the delegate returns the equal link
        // already stored.
        final _WeakLink<E> hasLink = fDelegate.has(new _WeakLink<>(e, null, null));
        // Returns the stored instance, which may differ from e; it is null if the referent was
        // cleared but not yet drained.
        return (hasLink != null) ? hasLink.get() : null;
    }

    @Override
    public boolean add(final E e) {
        cleanGcQueue();

        // If an equal element is already present the delegate rejects the new link, which is
        // dropped and leaves the counter unchanged.
        if (fDelegate.add(new _WeakLink<>(e, null, fReferenceQueue))) {
            ++mWeakModificationTick;

            return true;
        }

        return false;
    }

    @Override
    int getCapacity() {
        return fDelegate.getCapacity();
    }

    @Override
    public void setCapacity(final int newCapacity) {
        fDelegate.setCapacity(newCapacity);
    }

    @Override
    public int size() {
        // The count can still include links the collector has cleared but not yet enqueued.
        cleanGcQueue();

        return fDelegate.size();
    }

    @Override
    public Iterator<E> iterator() {
        cleanGcQueue();

        return (!isEmpty()) ? new WeakSetIterator<>() : Collections.emptyIterator();
    }

    @Override
    public boolean remove(final Object objToRemove) {
        cleanGcQueue();

        if (fDelegate.remove(objToRemove)) {
            ++mWeakModificationTick;

            return true;
        }

        return false;
    }

    @Override
    public void clear() {
        // The counter moves only when the delegate held entries, so clearing an empty set does not
        // disturb iterators.
        if (!fDelegate.isEmpty()) {
            ++mWeakModificationTick;
        }

        cleanGcQueue();

        fDelegate.clear();
    }

    private ArrayList<E> toList() {
        final ArrayList<E> list = new ArrayList<>(size());
        for (final E e : this) {
            list.add(e);
        }

        return list;
    }

    @Override
    public Object[] toArray() {
        // An empty set returns a shared empty array rather than allocating one.
        if (isEmpty()) {
            return CachedEmptyArray.NO_OBJECTS;
        }

        return toList().toArray();
    }

    @Override
    public <T> T[] toArray(final T[] a) {
        return toList().toArray(a);
    }

    @Override
    public Stream<E> stream() {
        cleanGcQueue();

        return super.stream();
    }

    /**
     * Serves as the weak reference, the bucket chain node and, through getElement, the stored
     * element of the delegate.
     */
    private static class _WeakLink<E> extends WeakReference<E> implements HashedRetrieverSet.Linkable<_WeakLink<E>> {

        // --------------------
        // Private Data Fields
        // --------------------

        private _WeakLink<E> mNextLink;
        /**
         * Captured from the referent at construction, since the referent may later be cleared.
         */
        private final int fHashCode;

        // ----------------
        // Private Methods
        // ----------------

        private _WeakLink(final E referent, final _WeakLink<E> nextLink, final ReferenceQueue<E> rQ) {
            super(referent, rQ);
            mNextLink = nextLink;
            fHashCode = Objects.hashCode(referent);
        }

        // ---------------------
        // Concrete Methods
        // ---------------------

        @Override
        public _WeakLink<E> getElement() {
            return this;
        }

        @Override
        public HashedRetrieverSet.Linkable<_WeakLink<E>> getNext() {
            return mNextLink;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void setNext(final HashedRetrieverSet.Linkable<_WeakLink<E>> linkable) {
            mNextLink = (_WeakLink<E>) linkable;
        }

        @Override
        public boolean equals(final Object o) {
            // The identity check lets a cleared link still equal itself, which is how cleanGcQueue
            // removes it.
            if (this == o) {
                return true;
            }

            // A cleared link equals nothing else, so lookups never match it.
            final Object thisObj = get();
            if (thisObj == null) {
                return false;
            }

            // Comparing two links compares their referents; a plain object is compared with this
            // link's referent.
            if (o instanceof Reference) {
                return thisObj.equals(((Reference<?>) o).get());
            }

            return thisObj.equals(o);
        }

        @Override
        public int hashCode() {
            // Kept from insertion, so a link whose referent was collected is still found in its
            // bucket and can be removed.
            return fHashCode;
        }

        @Override
        public String toString() {
            final Object referent = get();
            if (referent != null) {
                return Concat.toStr("Link[", referent.toString(), "]", (mNextLink == null) ? "" : "==>[" + mNextLink.toString() + "]");
            }

            return "Link<GC'd>" + ((mNextLink == null) ? "" : "==>[" + mNextLink.toString() + "]");
        }
    }

    /**
     * Walks the delegate's bucket table, holding a strong reference to the next element so it
     * cannot be collected between hasNext and next.
     */
    @SuppressWarnings("unchecked")
    private class WeakSetIterator<E> implements Iterator<E> {

        private final Object[] fObjs;

        private int mWeakTick;
        private int mIndex = 0;
        private _WeakLink<E> mWeakLink = null;
        private E mNextHardRef = null;
        private E mRemoveHardRef = null;

        private WeakSetIterator() {
            // The table is captured once, so buckets that are rehashed later are not revisited.
            fObjs = fDelegate.getTable();
            mWeakTick = mWeakModificationTick;

            // Calls the enclosing set's isEmpty; for an empty set the iterator starts exhausted.
            if (!isEmpty()) {
                mWeakLink = seekNextHeadLink();
                mNextHardRef = seekNext();
            }
        }

        // ----------------
        // Private Methods
        // ----------------

        private E seekNext() {
            E seekNextObj = null;

            if (mWeakLink != null) {
                // Takes a strong reference to each referent in turn, skipping links whose referent
                // has been cleared.
                do {
                    seekNextObj = mWeakLink.get();
                    mWeakLink = mWeakLink.mNextLink;
                } while (seekNextObj == null && mWeakLink != null);

                // At the end of a chain, moves to the head of the next non-empty bucket.
                if (mWeakLink == null) {
                    mWeakLink = seekNextHeadLink();
                }

                // A chain holding only cleared links yields nothing, so the search repeats from
                // the next bucket head.
                if (seekNextObj == null) {
                    seekNextObj = seekNext();
                }
            }

            return seekNextObj;
        }

        private _WeakLink<E> seekNextHeadLink() {
            _WeakLink<E> weakLink;

            final Object[] objs = fObjs;
            while (mIndex < objs.length) {
                weakLink = (_WeakLink<E>) objs[mIndex++];
                if (weakLink != null) {
                    return weakLink;
                }
            }

            return null;
        }

        // ---------------------
        // Concrete Methods
        // ---------------------

        @Override
        public boolean hasNext() {
            return mNextHardRef != null;
        }

        @Override
        public E next() {
            final E nextObj = mNextHardRef;
            if (nextObj == null) {
                throw new NoSuchElementException();
            }

            // The following element is fetched before the counter check, so the exception is
            // raised on the call after the change.
            mNextHardRef = seekNext();

            if (mWeakTick != mWeakModificationTick) {
                throw new ConcurrentModificationException();
            }

            mRemoveHardRef = nextObj;

            return nextObj;
        }

        @Override
        public void remove() {
            if (mRemoveHardRef == null) {
                throw new IllegalStateException();
            }

            // The enclosing remove bumps the set counter, so the iterator bumps its own copy to
            // match and keeps iterating.
            WeakHashedRetrieverSet.this.remove(mRemoveHardRef);
            ++mWeakTick;

            mRemoveHardRef = null;
        }
    }
}
