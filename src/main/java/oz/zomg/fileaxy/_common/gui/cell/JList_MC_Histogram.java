/*
 * Lists map entries of key and count in vertically wrapped columns, and the list acts as its own
 * cell renderer. The main constructor records the text, tip and hue settings and finds the largest
 * count above 1. Rendering then tints each unselected, unhovered cell with a saturation of count
 * divided by that maximum, can draw a gray line where the first two characters change from the
 * previous cell, and applies selection colors or a grayed look. Static factories supply three text
 * formats.
 */
package oz.zomg.fileaxy._common.gui.cell;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.inum.EnumNamingConvention;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.StrUtil;

/**
 * Multi-column list of (key, frequency) entries, optionally colorized by
 * frequency.
 */
public class JList_MC_Histogram<K, E extends Map.Entry<K, Number>>
extends AJList_MultiColumn<E>
   {
   // +=================================================================+
   // | AlphaSeparator
   // +=================================================================+
   static public enum EAlphaSeparator implements EnumNamingConvention.AbleName
      {
      /**
       * The main constructor reads the choice through tf.isEnable() into fIsAlphaSeparator.
       */
      ENABLE,
      DISABLE;
      }//AlphaSeparator

   // +=================================================================+
   // | Dynamic CONST
   // +=================================================================+

   private static final ListCellRenderer _CELL_RENDER_COMPONENT = new DefaultListCellRenderer();

   /**
    * A tint is applied only when the ratio exceeds this value; with a maximum of 100, a count of 7
    * stays plain and a count of 8 is tinted.
    */
   private static final float _COLORIZE_CUTOFF = 0.07f;

   /**
    * This 1-pixel empty top edge gives unseparated cells the same height as separated ones, so
    * rows stay aligned across columns.
    */
   private static final Border _NO_TRANS_BORDER = BorderFactory.createEmptyBorder (1, 0, 0, 0);
   private static final Border _TRANSIT_BORDER = BorderFactory.createMatteBorder (1, 0, 0, 0, Color.LIGHT_GRAY);

   private static final boolean _IS_CLUTTERED = false;

   // +=================================================================+
   // | DATA
   // +=================================================================+

   /**
    * Produces the displayed text of an entry.
    */
   private final Function<E, String> fEntryStringer;

   /**
    * {@code null} means no tool tips.
    */
   private final Function<E, String> fEntryTipper;

   /**
    * When set, a cell whose text differs from the previous cell's in its first
    * or second character gets a separator line on top.
    */
   private final boolean fIsAlphaSeparator;

   /**
    * This is the HSB hue for tinting; any negative value, such as the -999 passed by the
    * convenience constructors, turns tinting off.
    */
   private final float fHue;
   /**
    * The largest count above 1, or 0 when there is none; a value of 0 also turns tinting off.
    */
   private final float fMaxFreq;

   // +=================================================================+
   // | CTOR
   // +=================================================================+

   /**
    * Convenient variation with plain text labels and no colorizing. No
    * selected index/cell/item is assumed.
    */
   private JList_MC_Histogram (final EAlphaSeparator tf,
                               final E[] entrys,
                               final Consumer<E> listener)
      {
      // Delegates with the plain-text stringer; the next constructor then adds hue -999, which
      // disables tinting.
      this (JList_MC_Histogram.<K, E> getPlainTextEntryStringerFn(), tf, entrys, listener);
      }

   /**
    * Convenient variation without colorizing. No selected index/cell/item is
    * assumed.
    *
    * @param entryStringerFn
    *        {@code null} is not allowed.
    */
   private JList_MC_Histogram (final Function<E, String> entryStringerFn,
                               final EAlphaSeparator tf,
                               final E[] entrys,
                               final Consumer<E> listener)
      {
      // The hue of -999 fails the fHue >= 0 test during rendering, and the null tipper leaves tool
      // tips off.
      this (entryStringerFn,
            -999.0f,
            tf,
            entrys,
            null,
            listener);
      }

   /**
    * Keeps tinting, using plain-text labels and no tool tips.
    */
   private JList_MC_Histogram (final float entryFreqHue,
                               final EAlphaSeparator tf,
                               final E[] entrys,
                               final Consumer<E> listener)
      {
      this (getPlainTextEntryStringerFn(),
            entryFreqHue,
            tf,
            entrys,
            null,
            listener);
      }

   /**
    * Convenient variation without tool tips. No selected index/cell/item is
    * assumed.
    *
    * @param entryStringerFn
    *        {@code null} is not allowed.
    */
   public JList_MC_Histogram (final Function<E, String> entryStringerFn,
                              final float entryFreqHue,
                              final EAlphaSeparator tf,
                              final E[] entrys,
                              final Consumer<E> listener)
      {
      // A null tipper means getToolTipText always returns null.
      this (entryStringerFn,
            entryFreqHue,
            tf,
            entrys,
            null,
            listener);
      }

   /**
    * General variation. No selected index/cell/item is assumed.
    *
    * @param entryFreqHue
    *        Provide non-negative to enable ratio'd colorizing.
    * @param entryTipperFn
    *        {@code null} means no tool tips.
    */
   public JList_MC_Histogram (final Function<E, String> entryStringerFn,
                              final float entryFreqHue,
                              final EAlphaSeparator tf,
                              final E[] entrys,
                              final Function<E, String> entryTipperFn,
                              final Consumer<E> listener)
      {
      // No item is preselected; the parent caps the visible rows at 30 and wraps items into
      // columns.
      super (null, entrys, listener);

      assert (entryStringerFn != null);
      fEntryStringer = entryStringerFn;
      fEntryTipper = entryTipperFn;
      fIsAlphaSeparator = tf.isEnable();
      fHue = entryFreqHue;

      // For example, counts {1, 5, 12} give 12, and counts that are all 0 or 1 give 0. A count of
      // 1 can still be tinted against a larger maximum.
      fMaxFreq = Stream.of (entrys)
                       .map (e -> e.getValue())
                       .mapToLong (Number::longValue)
                       .filter (v -> v > 1) // frequencies of 0 or 1 are ignored
                       .max()
                       .orElse (0);

      setBorder (UiConstants.FIVE_TEN_5_10_BORDER);
      /**
       * This list renders its own cells.
       */
      setCellRenderer (this);

      // Any non-null tip text registers the list with the tool tip manager; the per-cell text then
      // comes from getToolTipText(MouseEvent).
      if (entryTipperFn != null)
         {
         /**
          * Registers the list with the tool tip manager.
          */
         setToolTipText ("...");
         }
      }

   // +=================================================================+
   // | Overridden
   // +=================================================================+

   @Override
   public String getToolTipText (final MouseEvent event)
      {
      // locationToIndex returns the cell closest to the point, and -1 only for an empty model, so
      // blank space beside the cells shows the tip of the nearest cell.
      if (fEntryTipper != null)
         {
         int listIndexToTip;
         if (  //
         (listIndexToTip = this.locationToIndex (event.getPoint())) != -1)
            {
            final E entry = getModel().getElementAt (listIndexToTip);
            return fEntryTipper.apply (entry);
            }
         }
      return null;
      }

   /**
    * Every entry counts as enabled, so only the list's own enabled state selects the gray look.
    */
   @Override
   public boolean provideIsEnabled (final E entry)
      {
      return true;
      }

   /**
    * The shared default renderer sets up the label, then text, separator border and colors are
    * applied on top of it.
    */
   @Override
   public Component getListCellRendererComponent (final JList<? extends E> list,
                                                  final E entry,
                                                  final int index,
                                                  final boolean isSelected,
                                                  final boolean cellHasFocus)
      {
      /*
       * The default renderer prepares the component, which is then adjusted
       * and returned.
       */
      final Component cellRet = _CELL_RENDER_COMPONENT.getListCellRendererComponent (list, entry,
                                                                                     index, isSelected,
                                                                                     cellHasFocus);

      // A null entry arrives when createScrollPane samples an empty model; the default component
      // is then returned unchanged.
      if (entry != null)
         {
         final Map.Entry<K, Number> entryRefined = entry;

         // DefaultListCellRenderer is itself a JLabel, so this cast holds.
         final JLabel uiCell_asLabel = (JLabel) cellRet;

         final String entryDisplText_forCurr = fEntryStringer.apply (entry);
         uiCell_asLabel.setText (entryDisplText_forCurr);

         if (fIsAlphaSeparator)
            {
            // The comparison uses the previous model index, which is the cell above or, at the top
            // of a column, the bottom of the previous column. Index 0 compares against an empty
            // string, so the first cell never gets a line.
            final String entryDisplText_forAfter = (index != 0) ? fEntryStringer.apply (list.getModel().getElementAt (index - 1))
                                                                : "";

            /**
             * Separate when the first or second character changes from the
             * previous cell.
             */
            final boolean isNeedOuter_id1On2Vs3 =
                                                ((entryDisplText_forCurr != null && entryDisplText_forAfter != null) &&
                                                 (((!entryDisplText_forCurr.isEmpty() && !entryDisplText_forAfter.isEmpty()) &&
                                                   (entryDisplText_forCurr.charAt (0) != entryDisplText_forAfter.charAt (0)))
                                                  ||
                                                  ((entryDisplText_forCurr.length() >= 2 && entryDisplText_forAfter.length() >= 2) &&
                                                   (entryDisplText_forCurr.charAt (1) != entryDisplText_forAfter.charAt (1)))));

            // For example, "apple" after "banana" differs at the first character and gets a line;
            // "apple" after "avocado" differs at the second; "ab" after "abc" gets none.
            // HTML-stringed texts all begin "<H", so they never separate.
            final Border uiCell_asBorder = isNeedOuter_id1On2Vs3 ? _TRANSIT_BORDER
                                                                 : _NO_TRANS_BORDER;
            uiCell_asLabel.setBorder (uiCell_asBorder);
            }

         if (list.isEnabled() && provideIsEnabled (entry))
            {

            // Only cells that are neither selected nor hovered get a tint; the rest take the
            // selection colors.
            if ((!isSelected && (index != getMouseOverIndex())))
               {

               if ((fMaxFreq != 0.00f) && (fHue >= 0.00f))
                  {
                  final Number entryFreq = entryRefined.getValue();
                  // With a maximum of 40, a count of 10 gives 0.25 and a pale tint of HSB(hue,
                  // 0.25, 1.0); a count of 40 gives full saturation. Negative counts give negative
                  // ratios and stay untinted.
                  final float entryFreqRatio = entryFreq.floatValue() / fMaxFreq;
                  if (entryFreqRatio > _COLORIZE_CUTOFF)
                     {
                     /**
                      * Saturation follows the frequency ratio.
                      */
                     final Color color = Color.getHSBColor (fHue, entryFreqRatio, 1.00f);
                     uiCell_asLabel.setBackground (color);
                     }
                  }
               }

            /**
             * For both mouse-over and selected, set highlight.
             */
            else
               {
               // Hovered cells reuse the selection colors, so they look like selected ones.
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

      // One static renderer component is shared by every cell and every instance, so each call
      // must set any state it relies on.
      return cellRet;
      }

   // +=================================================================+
   // | Extra Cell Stringer Variants
   // +=================================================================+

   /**
    * Key, followed by the frequency in parentheses unless it is 1.
    */
   static public <K, M extends Map.Entry<K, Number>>
   Function<M, String>
   getPlainTextEntryStringerFn()
      {
      // Key "txt" with count 12 gives "txt  (12)"; with count 1 it gives "txt". The test uses
      // intValue, so any count that truncates to 1 is also left out.
      return (entry) ->
         {
         final Number freq = entry.getValue();
         final String id = entry.getKey().toString();

         final String cellVal = (freq.intValue() != 1) ? Concat.toStr (id, "  ",
                                                                       "(", StrUtil.formatWhole (freq.longValue()),
                                                                       ")")
                                                       : id;
         return cellVal;
         };
      }

   /**
    * This variant always shows the count, even 1, after the HTML-sanitized key, in smaller italic
    * monospace; the leading <HTML> makes Swing render the text as HTML.
    */
   static public <K, M extends Map.Entry<K, Number>>
   Function<M, String>
   getHtmlEntryStringerFn()
      {
      return (entry) ->
         {
         final Number freq = entry.getValue();
         final String id = entry.getKey().toString();
         final String cellUiVal = Concat.toStr ("<HTML>",
                                                HtmlUtil.sanitizeToHtml (id),
                                                " &nbsp;",
                                                "<FONT size=-1><I><TT>",
                                                "(", StrUtil.formatWhole (freq.longValue()), ")",
                                                "</TT></I></FONT>");
         return cellUiVal;
         };
      }

   /**
    * This variant appends StrUtil.formatBubble of the count, truncated to int, after the key and
    * two spaces.
    */
   static public <K, M extends Map.Entry<K, Number>>
   Function<M, String>
   getBubbblesEntryStringerFn()
      {
      return (entry) ->
         {
         final Number freq = entry.getValue();
         final String id = entry.getKey().toString();
         final String cellUiVal = Concat.toStr (id,
                                                "  ",
                                                StrUtil.formatBubble (freq.intValue()));
         return cellUiVal;
         };
      }
   }
/* eof */
