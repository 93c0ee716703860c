/*
 * Keeps a Swing list model sorted by the comparator given at construction, with no two entries
 * comparing equal. Every lookup goes through searchIndex, whose binary-search result either
 * locates an existing entry or encodes the insertion point for a new one. The list is changed only
 * through these methods, so it stays in comparator order. Each single insertion or removal fires a
 * one-row event.
 */
package oz.zomg.fileaxy._common.gui.cell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.IntStream;

import javax.swing.AbstractListModel;

import oz.zomg.fileaxy._common.util.OrderedUtil;

/**
 * <pre>
 * ArrayList-based {@link ListModel} implementation, array
 * sorted using {@link OrderedUtil#bsearchIndex(...)}.
 * </pre>
 */
@Deprecated
class OrderedListModel<E> extends AbstractListModel<E> {
    private final ArrayList<E> fList = new ArrayList<>();
    private final Comparator<E> fComparator;

    @Deprecated
    OrderedListModel(Comparator<E> comparator) {
        fComparator = comparator;
    }

    @Override
    public int getSize() {
        return fList.size();
    }

    @Override
    public E getElementAt(int index) {
        return fList.get(index);
    }

    public boolean isEmpty() {
        return fList.isEmpty();
    }

    public void clear() {
        if (! isEmpty()) {
            // The last index is read before clearing because the removal event must cover the old
            // range 0..size-1, and the size is zero afterwards.
            final int lastIndex = getSize() - 1;
            fList.clear();
            fireIntervalRemoved(this, 0, lastIndex);
        }
        fList.trimToSize();
    }

    public boolean remove(E element) {
        int index = searchIndex(element);

        if (index >= 0) {
            fList.remove(index);
            fireIntervalRemoved(this, index, index);
            if (isEmpty()) {
                clear(); // releases spare capacity
            }
            return true;
        } else {
            return false;
        }
    }

    public void remove(E[] elements) {
        if (isEmpty()) {
            return;
        }

        switch (elements.length) {
        case 0:
            return;
        case 1:
            remove(elements[0]);
            return;
        default:
            final E[] sorted = elements.clone();
            Arrays.sort(sorted, fComparator);

            final int size = getSize();
            // The list is cleared in one event only when the sorted input equals the list position
            // by position. For example, list [a,b] with input [b,a] sorts to [a,b] and takes this
            // path.
            final boolean hasSameElements
                    = (size == elements.length)
                    && IntStream
                            .range(0, size)
                            .allMatch(index -> sorted[index].equals(fList.get(index)));
            if (hasSameElements) {
                clear(); // avoids bulk remove when eqivalent
            } else {
                // Each element is searched again after the previous removal, so no index goes
                // stale. Elements that are absent are skipped, and each hit fires its own one-row
                // event.
                for (int index = sorted.length - 1; index >= 0; --index) {
                    final int foundIndex = searchIndex(sorted[index]);

                    if (foundIndex >= 0) {
                        fList.remove(foundIndex);
                        fireIntervalRemoved(this, foundIndex, foundIndex);
                    }
                }
            }
            return;
        }
    }

    public void add(E element) {
        assert element != null;

        int index = searchIndex(element);

        if (index < 0) {
            // Decodes the not-found result: an insertion point of 3 comes back as -4, and -(-4)-1
            // gives 3 again. An element that is already present is ignored, which keeps entries
            // unique.
            index = -index - 1;
            fList.add(index, element);
            fireIntervalAdded(this, index, index);
        }
    }

    public void add(E[] elements) {
        switch (elements.length) {
        case 0:
            return;
        case 1:
            add(elements[0]);
            return;
        default:
            final E[] sorted = elements.clone();
            Arrays.sort(sorted, fComparator);

            // On an empty model the sorted input is appended directly, skipping anything that
            // compares equal to the last appended element, and one event covers all of it. For
            // example, [c,a,c] becomes [a,c] with an event for 0..1.
            if (isEmpty()) {
                for (final E element : sorted) {
                    if (isEmpty() || fComparator.compare(fList.get(getSize() - 1), element) != 0) {
                        fList.add(element);
                    }
                }
                fireIntervalAdded(this, 0, getSize() - 1);
            } else {
                // Otherwise each element goes in at its own search position with one event per
                // insertion. Capacity is reserved for the case where no element is present yet.
                fList.ensureCapacity(getSize() + elements.length);

                for (final E element : sorted) {
                    int index = searchIndex(element);

                    if (index < 0) {
                        index = -index - 1;
                        fList.add(index, element);
                        fireIntervalAdded(this, index, index);
                    }
                }
            }
            return;
        }
    }

    /**
     * Binary Search
     *
     * @see Arrays#binarySearch(Object[], Object)
     */
    public int searchIndex(E element) {
        // Searches over getElementAt. As the add methods decode it, the result is the index when
        // found, or -(insertion point)-1 when not.
        return OrderedUtil.bsearchIndex(element, getSize(), fComparator, this::getElementAt);
    }

    @Override
    public String toString() {
        return fList.toString();
    }
}
