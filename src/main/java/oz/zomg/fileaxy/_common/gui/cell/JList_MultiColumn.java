/*
 * Shows arbitrary elements in vertically wrapped columns and draws its own cells through a shared
 * DefaultListCellRenderer. The displayed text comes from that renderer, while the stringer
 * function only produces the texts compared with the previous cell to decide on a gray separator
 * line. Selected and hovered cells take the selection colors, unselected ones keep the default
 * look, and a disabled list grays all cells out.
 */
package oz.zomg.fileaxy._common.gui.cell;

import java.awt.Color;
import java.awt.Component;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

import oz.zomg.fileaxy._common.gui.UiConstants;

/**
 * Multi-column list that draws a separator line where the first or second
 * character of the element text changes.
 */
public class JList_MultiColumn<E> extends AJList_MultiColumn<E>
   {
   // +=================================================================+
   // | Dynamic CONST
   // +=================================================================+

   private static final ListCellRenderer _CELL_RENDER_COMPONENT = new DefaultListCellRenderer();

   /**
    * This 1-pixel empty top edge matches the height of the separator line, so unseparated rows
    * line up with separated ones.
    */
   private static final Border _NO_TRANS_BORDER = BorderFactory.createEmptyBorder (1, 0, 0, 0);
   private static final Border _TRANSIT_BORDER = BorderFactory.createMatteBorder (1, 0, 0, 0, Color.LIGHT_GRAY);

   // +=================================================================+
   // | DATA
   // +=================================================================+

   /**
    * Produces the text compared for separators; must not be {@code null}.
    */
   private final Function<E, String> fElementStringer;

   // +=================================================================+
   // | CTOR
   // +=================================================================+

   public JList_MultiColumn (final E[] items, final Consumer<E> listener)
      {
      // Object::toString matches what the default renderer displays, so separators follow the
      // visible text.
      this (Object::toString, items, listener);
      }

   /**
    * @param elementStringerFn
    *        {@code null} is not allowed.
    */
   public JList_MultiColumn (final Function<E, String> elementStringerFn,
                             final E[] items,
                             final Consumer<E> listener)
      {
      // No item is preselected; the parent caps the visible rows at 30 and wraps items into
      // columns.
      super (null, items, listener);

      // The assert runs only with assertions enabled; a null stringer otherwise fails on the first
      // rendered cell.
      assert (elementStringerFn != null);
      fElementStringer = elementStringerFn;

      setBorder (UiConstants.FIVE_TEN_5_10_BORDER);
      /**
       * This list renders its own cells.
       */
      setCellRenderer (this);
      }

   // +=================================================================+
   // | Overridden
   // +=================================================================+

   @Override
   public boolean provideIsEnabled (final E entry)
      {
      // Every element counts as enabled, so only the list's enabled state selects the gray look.
      return true;
      }

   @Override
   public Component getListCellRendererComponent (final JList<? extends E> list,
                                                  final E element,
                                                  final int index,
                                                  final boolean isSelected,
                                                  final boolean cellHasFocus)
      {
      /*
       * The default renderer prepares the component, which is then adjusted
       * and returned.
       */
      final Component cellRet = _CELL_RENDER_COMPONENT.getListCellRendererComponent (list, element,
                                                                                     index, isSelected,
                                                                                     cellHasFocus);

      // A null element arrives when createScrollPane samples an empty model; the default component
      // is returned unchanged.
      if (element != null)
         {
         // DefaultListCellRenderer is itself a JLabel, so this cast holds.
         final JLabel uiCell_asLabel = (JLabel) cellRet;

         // These texts are compared but never displayed; the label keeps the default renderer's
         // text.
         final String eleDisplText_forCurr = fElementStringer.apply (element);
         //@formatter:off
         final String eleDisplText_forAfter =
               (index != 0) ? fElementStringer.apply (list.getModel().getElementAt (index - 1))
                            : "";
         //@formatter:on

         /**
          * Separate when the first or second character changes from the
          * previous cell.
          */
         final boolean is2Vs3 = ((eleDisplText_forCurr != null && eleDisplText_forAfter != null) && //
               (((!eleDisplText_forCurr.isEmpty() && !eleDisplText_forAfter.isEmpty()) && //
                     (//
                           (eleDisplText_forCurr.charAt (0) != eleDisplText_forAfter.charAt (0))))
               || //
               ((eleDisplText_forCurr.length() >= 2 && eleDisplText_forAfter.length() >= 2) && //
                     ( //
                           (eleDisplText_forCurr.charAt (1) != eleDisplText_forAfter.charAt (1))))));

         // For example, "cat" after "bird" differs at the first character and gets the gray line;
         // "cow" after "cat" differs at the second; "c" after "cat" gets none. Index 0 compares
         // with an empty string and never gets a line.
         final Border uiCell_asBorder = (is2Vs3) ? _TRANSIT_BORDER
                                                 : _NO_TRANS_BORDER;
         uiCell_asLabel.setBorder (uiCell_asBorder);

         if (list.isEnabled() && provideIsEnabled (element))
            {

            // Hovered cells take the same colors as selected ones; other cells keep the default
            // renderer's unselected colors.
            if ((isSelected || (index == getMouseOverIndex())))
               {
               /**
                * For both mouse-over and selected, set highlight.
                */
               uiCell_asLabel.setForeground (list.getSelectionForeground());
               uiCell_asLabel.setBackground (list.getSelectionBackground());
               }
            }

         /**
          * Disabled look.
          */
         else
            {
            // A disabled list shows light gray text on the list background.
            uiCell_asLabel.setForeground (Color.LIGHT_GRAY);
            uiCell_asLabel.setBackground (list.getBackground());
            }
         }

      // One static component is shared by all cells and instances, so each call resets the border
      // it relies on.
      return cellRet;
      }
   }
/* eof */
