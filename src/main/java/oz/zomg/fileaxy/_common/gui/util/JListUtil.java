/*
 * Helpers that map between JList model elements and indices. getIndices binary-searches a sorted
 * model for several elements, and getIndex searches linearly for one. getElement picks the cell
 * under a mouse point, and getSelectedElements returns the selection as a typed array.
 * setSelectedElements runs getIndices, drops negative results as not found and selects the rest.
 */
package oz.zomg.fileaxy._common.gui.util;

import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.function.ToIntFunction;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.cache.CachedEmptyArray;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.OrderedUtil;
import oz.zomg.fileaxy._common.util.Util;

public class JListUtil {
    private JListUtil() {}

    /**
     * The model must be sorted by comparator_ for the binary search; each element maps to the
     * index OrderedUtil.bsearchIndex returns. Zero and one element skip the stream.
     */
    public static <E> int[] getIndices(final ListModel<E> listModel_,
                                       final Comparator<E> comparator_,
                                       final E[] elements_) {
        ToIntFunction<E> fn = e_ -> OrderedUtil.bsearchIndex(
            e_,
            listModel_.getSize(),
            comparator_,
            listModel_::getElementAt);
        switch (elements_.length) {
            case 0 : return CachedEmptyArray.NO_INTS;
            case 1 : return new int[] { fn.applyAsInt(elements_[0]) };
            default: return Stream.of(elements_).mapToInt(fn).toArray();
        }
    }

    /**
     * Null finds nothing. A DefaultListModel uses its own indexOf. Other models are scanned with
     * equals called on each model element, so those elements must be non-null.
     */
    public static <E> int getIndex(final ListModel<E> listModel_, final E element_) {
        if (element_ == null) {
            return -1;
        }
        if (listModel_ instanceof DefaultListModel) {
            return ((DefaultListModel<E>) listModel_).indexOf(element_);
        }
        for (int i = 0, I = listModel_.getSize(); i < I; i++) {
            if (listModel_.getElementAt(i).equals(element_)) {
                return i;
            }
        }
        return -1;
    }

    public static <E> E getElement(
        final JList<E> component_,
        final MouseEvent event_) {
        // A disabled or empty list gives null before any hit test.
        if (!component_.isEnabled() || component_.getModel().getSize() == 0) {
            return null;
        }
        int i = component_.locationToIndex(event_.getPoint());
        if (i == -1) {
            return null;
        }
        // locationToIndex can return the nearest cell rather than one under the point; that cell
        // is scrolled into view before it is returned.
        component_.ensureIndexIsVisible(i);
        return component_.getModel().getElementAt(i);
    }

    public static <E> E[] getSelectedElements(final JList<E> component_,
                                              final Class<E> elementClass_) {
        // An empty selection returns the cached empty array of the element class.
        if (component_.isSelectionEmpty()) {
            return CachedEmptyArray.get(elementClass_);
        }
        ListModel<E> lm = component_.getModel();
        return IntStream
            .of(component_.getSelectedIndices())
            .mapToObj(lm::getElementAt)
            .toArray(s_ -> Util.<E>createArray(elementClass_, s_));
    }

    /**
     * When no element is found, the selection is cleared. Otherwise the found indices are
     * selected, and the first one is scrolled into view later on the event dispatch thread. The
     * returned array holds the indices actually selected.
     */
    public static <E> int[] setSelectedElements(
        final JList<E> component_,
        final Comparator<E> comparator_,
        final E[] elements_) {
        int[] indices = IntStream
            .of(getIndices(component_.getModel(), comparator_, elements_))
            .filter(Fn.GE_ZERO_INT)
            .toArray();
        if (indices.length == 0) {
            component_.clearSelection();
        } else {
            component_.setSelectedIndices(indices);
            SwingUtilities.invokeLater(() -> component_.ensureIndexIsVisible(indices[0]));
        }
        return indices;
    }
}
