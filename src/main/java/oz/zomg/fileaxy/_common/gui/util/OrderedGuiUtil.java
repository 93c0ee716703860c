/*
 * Keeps Swing containers and list or combo-box models sorted by putting each new element where a
 * binary search over the current contents says it belongs. OrderedUtil.bsearchIndex reads the
 * elements through an index accessor: getComponent for containers, getElementAt for models. The
 * target must already be sorted by the same comparator. An element that compares equal to one
 * already present is not added.
 */
package oz.zomg.fileaxy._common.gui.util;

import java.awt.Component;
import java.awt.Container;
import java.util.Comparator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JMenu;
import javax.swing.ListModel;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.util.OrderedUtil;

public class OrderedGuiUtil implements Design.Utility {
  
  /**
   * Orders by the full toString() text, case-sensitively; two components with identical text
   * compare equal and count as duplicates.
   */
  public static final Comparator<Component>
    COMPONENT_TO_STRING_COMPARATOR = Comparator.comparing(Component::toString);
  /**
   * A container kept in this order must also be searched with this comparator, or the binary
   * search finds wrong positions.
   */
  public static final Comparator<Component>
    REVERSE_COMPONENT_TO_STRING_COMPARATOR = COMPONENT_TO_STRING_COMPARATOR.reversed();
  
  /**
   * Components whose text differs only in case compare equal here, so only the first of them is
   * inserted.
   */
  public static final Comparator<Component>
    COMPONENT_TO_STRING_CASELESS_COMPARATOR =
        Comparator.comparing(Component::toString, String.CASE_INSENSITIVE_ORDER);
  
  private OrderedGuiUtil() {
  }
  
  public static void orderedInsert(final Container target,
                                   final Comparator<Component> elementComparator,
                                   final Component element)
  {
    // The null constraints leave placement to the layout manager's default.
    orderedInsert(target, null, elementComparator, element);
  }
  
  public static void orderedInsert(final Container target,
                                   final Object constraints,
                                   final Comparator<Component> elementComparator,
                                   final Component element)
  {
    assert (elementComparator != null);
    final int index = searchIndex(target, elementComparator, element);
    // A non-negative result means an equal component is already present, so nothing is added; a
    // result of -3 adds the element at index 2.
    if (index < 0) {
      // a negative index encodes the insertion point as (-1 - insertionPoint)
      target.add(element, constraints, -1 -index);
    }
  }
  
  public static int searchIndex(final Container target,
                                final Comparator<Component> componentComparator,
                                final Component component)
  {
    // Holds only when assertions are enabled; JMenu targets are excluded.
    assert ( !(target instanceof JMenu) );
    return OrderedUtil.bsearchIndex(
        component,
        target.getComponentCount(),
        componentComparator,
        target::getComponent
    );
  }
  
  /**
   * Same contract as the container variant; the list model shifts later elements up by one.
   */
  public static <E> void orderedInsert(final DefaultListModel<E> target,
                                       final Comparator<E> comparator,
                                       final E element)
  {
    final int index = searchIndex(target, comparator, element);
    if (index < 0) {
      target.add(-1 -index, element);
    }
  }
  
  /**
   * Same contract as the list-model variant, for combo-box models.
   */
  public static <E> void orderedInsert(final DefaultComboBoxModel<E> target,
                                       final Comparator<E> comparator,
                                       final E element)
  {
    final int index = searchIndex(target, comparator, element);
    if (index < 0) {
      target.insertElementAt(element, -1 -index);
    }
  }
  
  public static <E> int searchIndex(final ListModel<E> target,
                                    final Comparator<E> comparator,
                                    final E element)
  {
    // Returns the index of an equal element, or the negative encoded insertion point; an empty
    // model gives -1, which inserts at 0.
    return OrderedUtil.bsearchIndex(
        element,
        target.getSize(),
        comparator,
        target::getElementAt
    );
  }
}
