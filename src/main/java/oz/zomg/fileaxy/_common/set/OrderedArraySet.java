package oz.zomg.fileaxy._common.set;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Spliterator;

import oz.zomg.fileaxy._common.util.OrderedUtil;

/**
 * A set kept as a list sorted by the given comparator; lookups use a binary search.<p>
 * The attributes responsible for ordering must not change while an element is held.
 */
@Deprecated
class OrderedArraySet<E> extends AbstractSet<E> {
    @Deprecated
    public static <T extends Comparable<? super T>> OrderedArraySet<T> createNaturalOrder() {
        return new OrderedArraySet<>( Comparator.<T>naturalOrder() );
    }

    private final Comparator<E> fComparator;
    private final ArrayList<E> fDelegateAL;

    OrderedArraySet( Comparator<E> comparator ) {
        fComparator = comparator;
        fDelegateAL = new ArrayList<>();
    }

    OrderedArraySet(Comparator<E> comparator, E[] eRef ) {
        fComparator = comparator;
        fDelegateAL = new ArrayList<>( Arrays.asList(eRef) );
        fDelegateAL.sort(comparator);
    }

    /**
     * A negative result encodes the insertion point as -(point) - 1, which add decodes.
     */
    private int searchIndex( final E query ) {
        return OrderedUtil.bsearchIndex( query, size(), fComparator, fDelegateAL::get );
    }


    public void trimToSize() {
        fDelegateAL.trimToSize();
    }


    /**
     * Searches the set for the given item using the comparator.
     */
    @Override
    public boolean contains( final Object entry ) {
        // Membership is decided by the comparator, not by equals().
        return searchIndex((E) entry ) >= 0;
    }

    @Override
    public boolean remove( final Object toRemove ) {
        int index = searchIndex((E) toRemove);
        if(index >= 0) {
            fDelegateAL.remove(index);
            return true;
        }
        return false;
    }

    @Override
    public boolean add( E entry ) {
        int idx;
        if( ( idx = searchIndex(entry) ) < 0) {
            fDelegateAL.add( -idx - 1, entry );
            return true;
        } else fDelegateAL.set( idx, entry );
        return false;
    }

    /**
     * Inserts the items of another collection into this set.
     * @param universe  items to insert
     * @return  true when some of the items were not held before, false otherwise
     */
    @Override
    public boolean addAll( Collection<? extends E> universe ) {
        final int incomingSize = universe.size(), dupeCount;
        switch(incomingSize) {
            case 0:
                return false;
            case 1:
                return add( universe.iterator().next() );
            default:
                // Duplicates are counted only against current members; an empty set has none.
                if(!isEmpty())
                    dupeCount = (int)universe.stream().filter(this::contains).count();
                else
                    dupeCount = 0;


                // With no overlap, per-element insertion is replaced by one bulk append and a
                // single sort.
                if( dupeCount == 0 ) {
                    final boolean result = fDelegateAL.addAll(universe);
                    fDelegateAL.sort(fComparator);
                    for( int i = size() - 1; i > 0; i-- )
                        if( fComparator.compare( fDelegateAL.get(i - 1), fDelegateAL.get(i) ) == 0 )
                            fDelegateAL.remove(i - 1);
                    return result;
                } else {
                    // Reserves room for the new members only: 10 held plus 5 incoming with 2
                    // already held reserves 13.
                    fDelegateAL.ensureCapacity( size() + (incomingSize-dupeCount) );
                    for(E el : universe)
                        add(el);
                    // True when at least one incoming item was not held before.
                    return incomingSize != dupeCount;
                }
        }
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        if(isEmpty())
            return false;
        else
            switch( collection.size() ) {
                case 0:
                    return false;
                case 1:
                    // These removals match by the comparator, not by equals().
                    return remove(collection.iterator().next());
                default:
                    boolean modified = false;
                    for( Object o : collection )
                        modified |= remove(o);
                    return modified;
            }
    }

    @Override
    public void clear() {
        fDelegateAL.clear();
    }

    @Override
    public int size() {
        return fDelegateAL.size();
    }

    @Override
    public boolean isEmpty() {
        return fDelegateAL.isEmpty();
    }

    @Override
    public <T> T[] toArray(T[] seedObject) {
        return fDelegateAL.toArray(seedObject);
    }

    @Override
    public Object[] toArray() {
        return fDelegateAL.toArray();
    }

    @Override
    public Iterator<E> iterator() {
        return fDelegateAL.iterator();
    }

    @Override
    public Spliterator<E> spliterator() {
        return fDelegateAL.spliterator();
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash follow the set contract, so they do not depend on element order.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
