/*
 * Keeps a Swing list model in comparator order with no two entries comparing equal, locating
 * everything through searchIndex's binary-search result. Single adds and removes fire one-row
 * events. Array adds and removes sort their input first and group it into runs of adjacent rows:
 * isAddBulk inserts each run, and removeRanges deletes each run, with one list call and one event.
 * The private _RRAL list opens ArrayList's protected range removal to this class.
 */
package oz.zomg.fileaxy._common.gui.cell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.stream.IntStream;

import javax.swing.AbstractListModel;

import oz.zomg.fileaxy._common.util.OrderedUtil;

/**
 * <p>
 * ArrayList-based {@link ListModel} implementation, array sorted using {@link OrderedUtil#bsearchIndex(...)}.
 *
 */
public class OrderedListModel2< E >
        extends AbstractListModel<E>
{
    private final static boolean _IS_BULK_ADD = true;

    private final _RRAL< E > fList = new _RRAL<>();

    private final Comparator< E > fComparator;

    public OrderedListModel2(Comparator< E > comparator) {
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
        if (!isEmpty()) {
            // Captured before clearing so the removal event can still span the old rows 0..size-1.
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

                // Clearing in one event is used only when the sorted input equals the whole list
                // position by position; any other input goes through the run-by-run removal.
                final boolean hasSameElements =
                        size == elements.length
                                && IntStream
                                .range(0, size)
                                .allMatch(i -> sorted[i].equals(fList.get(i)));

                if (hasSameElements) {
                    clear(); // avoids bulk remove when eqivalent
                } else {
                    removeRanges(sorted);
                }

                return;
        }
    }

    public boolean add(E element) {
        assert element != null;

        int index = searchIndex(element);

        if (index < 0) {
            index = -index - 1; // convert negative index from bsearch to add index

            fList.add(index, element);

            fireIntervalAdded(this, index, index);

            // Returns true only when the element was inserted; a present element leaves the model
            // unchanged and returns false.
            return true;

        } else {
            return false;
        }
    }

    public boolean add(E[] elements) {
        switch (elements.length) {
            case 0:
                return false;
            case 1:
                return add(elements[0]);
            default:
                final E[] sorted = elements.clone();
                Arrays.sort(sorted, fComparator);

                // An empty model takes the sorted input in one pass, dropping anything that
                // compares equal to the last appended element, and reports true with a single
                // event.
                if (isEmpty()) {
                    for (E element : sorted) {
                        if (isEmpty() || fComparator.compare(element, fList.get(getSize() - 1)) != 0) {
                            fList.add(element);
                        }
                    }

                    fireIntervalAdded(this, 0, getSize() - 1);
                } else {
                    // For a non-empty model the result tells whether at least one element was
                    // inserted.
                    return isAddBulk(sorted);
                }

                return true;
        }
    }

    /**
     * Binary Search
     *
     * @see Arrays#binarySearch(Object[], Object)
     */
    public int searchIndex(E element) {
        return OrderedUtil.bsearchIndex(element, getSize(), fComparator, this::getElementAt);
    }

    //<editor-fold defaultstate="collapsed" desc="Bulk Update Support">
    private void clobber(int startIndex, int endIndex) {
        if (startIndex == endIndex) {

            fList.remove(endIndex);
        } else {
            fList.removeRange(startIndex, endIndex + 1);
        }

        fireIntervalRemoved(this, startIndex, endIndex);
    }

    /**
     * Expects elements in comparator order. It walks the input from its end; for each element
     * found, it extends the match backwards while the previous input element equals the previous
     * list entry, then deletes that run with one clobber. For example, with list [a,b,c,d] and
     * input [b,c], c is found at 2 and b matches index 1, so clobber(1,2) fires one event.
     */
    private void removeRanges(E[] elements) {
        for (int i = elements.length - 1; i >= 0; --i) { // iterate in reverse order
            final int index = searchIndex(elements[i]);

            if (index >= 0) { // intersection found

                int iBegin = index; // mark start of range
                int iEnd = index;

                // determine extent of elements that clobber (flow-through closure)

                int tail = i;
                int head = index;

                for (; tail > 0 && head > 0; ) {

                    if (elements[tail - 1].equals(fList.get(head - 1))) {
                        --head;
                        --tail;
                    } else {
                        break;
                    }
                }

                iBegin = head;
                // Setting i to tail makes the outer loop resume with the input element just before
                // the matched run.
                i = tail;

                clobber(iBegin, iEnd);
            }
        }
    }
    //</editor-fold>

    private boolean isAddBulk(E[] elements) {
        // Each missing element starts a block that also takes the following inputs still below the
        // entry at its insertion point. For example, with list [b,f] and input [a,c,d,g]: a goes
        // in alone at 0 because c is not below b; c and d go in together at 2 with one event for
        // 2..3; g goes in at 5 past the end.
        final int eCount = elements.length;
        boolean isAdded = false;

        // Reserves room for the case where every input element is new.
        fList.ensureCapacity(getSize() + eCount);

        final Collection< E > enqueue = new ArrayList<>(eCount);

        for (int i = 0; i < eCount; ) {
            final E element = elements[i++];

            int index = searchIndex(element);

            if (index < 0) {
                index = -index - 1; // decode
                enqueue.add(element);

                final E target;

                // An insertion point past the end has no upper bound, so every remaining input
                // element up to the first repeat joins the block.
                if (index < fList.size()) {
                    // The entry at the insertion point is the first one greater than element;
                    // inputs below it can share the block without breaking order.
                    target = fList.get(index);
                } else {
                    target = null; // tail edge case
                }

                // gather subsequent elements (if any)

                for (
                        E elenext;
                        i < eCount
                                && ((elenext = elements[i]) != null)
                                && (target == null || fComparator.compare(elenext, target) < 0)
                                && fComparator.compare(elenext, elements[i - 1]) != 0;
                        ++i) {
                    enqueue.add(elenext);
                }

                // batch insert elements starting at index

                fList.addAll(index, enqueue);

                // One event covers the whole block, index..index+size-1; enqueue is then emptied
                // for the next block.
                fireIntervalAdded(this, index, index + enqueue.size() - 1);

                enqueue.clear();

                isAdded = true;
            }

        }

        return isAdded;
    }

    //<editor-fold defaultstate="collapsed" desc="Misc">
    @Override
    public String toString() {
        return fList.toString();
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="_RRAL">
    private static class _RRAL< E >
            extends ArrayList< E > {
        /**
         * Widens ArrayList's protected removeRange to public so clobber, which is outside this
         * subclass, can call it.
         */
        @Override
        public void removeRange(int fromIndex, int toIndex) {
            super.removeRange(fromIndex, toIndex);
        }
    }

    //</editor-fold>
}
