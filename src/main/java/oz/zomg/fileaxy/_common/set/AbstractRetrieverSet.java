/*
 * Implements the bulk, array, stream, equality and hashing parts of a Set on top of the subclass's
 * size, has, add, remove, clear, iterator and capacity members. Lookups go through has, so an
 * element counts as present only when has returns a non-null match. equals and hashCode follow the
 * java.util.Set contract: membership with equal sizes, and the sum of element hashes.
 */
package oz.zomg.fileaxy._common.set;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import oz.zomg.fileaxy._common.cache.CachedEmptyArray;
import oz.zomg.fileaxy._common.util.Util;

abstract class AbstractRetrieverSet<E> 
implements SetRetrievable<E> {
	
	/**
	 * Number of slots the subclass holds, not the element count; addAll compares it with the
	 * expected size.
	 */
	abstract int
	getCapacity();
	
	@Override
	public boolean
	contains(Object aObj) {
		// The cast is unchecked, so any Object reaches has.
		return has((E) aObj) != null;
	}
	
	@Override
	public boolean
	isEmpty() {
		return size() == 0;
	}
	
	@Override
	public Stream<E>
	stream() {
		return !isEmpty() ? StreamSupport.stream(spliterator(), false) : Stream.empty();
	}

	@Override
	public Object[]
	toArray() {
		if (isEmpty()) {
			return CachedEmptyArray.NO_OBJECTS;
		}
		
		Object[] array = new Object[size()];
		int count = 0;
		
		for (E e : this) {
			array[count++] = e;
		}
		
		assert (count == array.length);
		
		return array;
	}
	
	@Override
	public <T> T[]
	toArray(T[] aArrayUserProvided) {
		final T[] returnArray;
		
		// A too-short array is replaced by a new one of its component type; a big enough array is
		// reused and every slot past the elements is nulled, e.g. 2 elements into length 5 nulls
		// indices 2 to 4.
		if (aArrayUserProvided.length < size()) {
			returnArray = Util.createArray(Util.getElementalClass(aArrayUserProvided), size());
			 
		} else {
			returnArray = aArrayUserProvided;
		}
		
		int count = 0;
		
		if (!isEmpty()) {
			for (E e : this) {
				returnArray[count++] = (T) e;
			}
		}
		
		if (count != returnArray.length) {
			Arrays.fill(returnArray, count, returnArray.length, null);
		}
		
		return returnArray;
	}
	
	@Deprecated
	@Override
	public boolean
	containsAll(Collection<?> c) {
		for (Object value : c) {
			if (!contains(value)) {
				return false;	
			}
		}
		
		return true;
	}
	
	@Override
	public boolean 
	addAll(Collection<? extends E> aCollection) {
		if (!aCollection.isEmpty()) {
			int sz = size();
			// Capacity is raised once to the sum of both sizes, even if some items are duplicates,
			// so the loop does not regrow step by step.
			int newSz = sz + aCollection.size();
			
			if (newSz > getCapacity()) {
				setCapacity(newSz);
			}
			
			for (E e : aCollection) {
				add(e);
			}
			
			// Change is judged by size alone, e.g. adding an element already present leaves size
			// unchanged and returns false.
			return sz != size();
			
		} else {
			return false;
		}
	}
	
	@Override
	public boolean 
	removeAll(Collection<?> aCollection) {
		if (!aCollection.isEmpty()) {
			int sz = size();
			Iterator it = aCollection.iterator();
			
			while (it.hasNext()) {
				Object obj = it.next();
				
				remove(obj);
			}
			
			int newSz = size();
			
			return sz != newSz;
			
		} else {
			return false;
		}
	}
	
	@Deprecated
	@Override
	public boolean 
retainAll(Collection<?> aCollection) {
		boolean change = false;

		if (!aCollection.isEmpty()) {
			int sz = size();
			
			// iterate over a snapshot so removal does not disturb the iteration
			for (Object e : toArray()) {
				if (!aCollection.contains(e)) {
					remove(e);
				}
			}
			
			int newSz = size();
			
			change = sz != newSz;
			
		} else {
			// remove everything
			change = !isEmpty();
			
			clear();
		}
		
		return change;
	}

	@SuppressWarnings({ "rawtypes", "unused", "unchecked" })
	@Override
	public boolean 
	equals(Object aCollection) {
		if (this == aCollection) {
			return true;
		}

		if (aCollection instanceof Set) {
			Set collection = (Set) aCollection;
			
			// Equal sizes plus every element here being in the other set suffice, without checking
			// the reverse direction.
			if (size() == collection.size()) {
				for (E element : this) {
					if (!collection.contains(element)) {
						return false;
					}
				}
				
				return true;
				
			} else {
				return false;
			}
			
		} else {
			return false;
		}
	}
	
	@Override
	public int 
	hashCode() {
		// Summing wraps on overflow and makes the value independent of iteration order.
		int hashCode = 0;
		
		for (E element : this) {
			hashCode += element.hashCode();
		}
		
		return hashCode;
	}
	
	@Override
	public String
	toString() {
		// Reports capacity and size, not the elements.
		return getClass().getSimpleName() + "  capacity=" + getCapacity() + "  size=" + size();
	}
}
