/*
 * Wraps an Iterable's iterator so that one object acts as both Iterable and Iterator, and counts
 * next calls so callers can read the zero-based position of the element last returned.
 */
package oz.zomg.fileaxy._common.inum;

import java.util.Iterator;

/**
 * Simple integer indexing Iterator
 */
@Deprecated
public class II<E> implements Iterator<E>, Iterable<E> {
	private final Iterator<E> fDeletgateIterator;
	/**
	 * Stays -1 until the first next call; after the first element it reads 0.
	 */
	private int mIndex = -1;

	private II( final Iterable<E> iterable ) {
		fDeletgateIterator = iterable.iterator();
	}

	public int index() {
		return mIndex;
	}

	@Override
	public Iterator<E> iterator() {
		// Returns itself rather than a fresh iterator, so an instance can be looped over only
		// once.
		return this;
	}

	@Override
	public boolean hasNext() {
		return fDeletgateIterator.hasNext();
	}

	@Override
	public E next() {
		++mIndex;
		return fDeletgateIterator.next();
	}

	@Override
	public void remove() {
		fDeletgateIterator.remove();
	}

	@Deprecated
	public static <E> II<E> iterateWithIndex( final Iterable<E> iterable ) {
		return new II<>( iterable );
	}
}
