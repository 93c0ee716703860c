package oz.zomg.fileaxy._common.gui.cell;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.JScrollPane;

import oz.zomg.fileaxy._common.gui.factory.JScrollPaneFactory_;

public abstract class AJList_MultiColumn<E> extends AJList<E>
   {
   public AJList_MultiColumn (final E selectedItem, final E[] items, final Consumer<E> listener)
      {
      super (selectedItem, items, listener);
      /**
       * At most 30 visible rows; items wrap into further columns.
       */
      setVisibleRowCount (Math.min (items.length, 30));
      // VERTICAL_WRAP fills each column top to bottom before starting the next, so the visible row
      // count set here is the column height.
      setLayoutOrientation (VERTICAL_WRAP);
      }

   /**
    * Lays the list out in columns that fit the screen height of {@code win}; if
    * the result is wider than {@code 1/columnWishNum} of the screen width, the
    * list is wrapped in a horizontally scrolling pane.
    */
   static public <E> Component createScrollPane (final Window win,
                                                 final AJList<E> listUi,
                                                 final int columnWishNum,
                                                 final int uia_lastRowOffset)
      {
      // Uses the bounds of the screen the window is on, not the window's own size.
      final Dimension dim = win.getGraphicsConfiguration().getBounds().getSize();

      /*
       * JList allows an empty model, hence the #getElementAt() is only
       * called when there is at least one element.
       */
      final int cellUiCount = listUi.getModel().getSize();

      // Renders a sample cell to measure row height. An empty model gets a null element at index
      // 0, which the renderer must tolerate.
      final Component cellUiSamp = listUi.getListCellRendererComponent (listUi, (cellUiCount != 0) ? listUi.getModel().getElementAt (0) : null,
                                                                        0, false, false);
      final int cellUiH = cellUiSamp.getPreferredSize().height;

      // Rows that fit the screen height, minus uia_lastRowOffset. Example: height 900, cell 18,
      // offset 2 gives 48. A zero cell height falls back to 1.
      final int cellUiPerColumnNumAtMost = (cellUiH != 0) ? ((dim.height / cellUiH) - uia_lastRowOffset)
                                                                   : 1;
      if (cellUiCount > cellUiPerColumnNumAtMost && cellUiPerColumnNumAtMost != 0)
         {
         /**
          * The visible row count has to be validated into the layout before
          * the preferred size (width,height) is effective.
          */
         final int cellUiInLastColumnNum = cellUiCount % cellUiPerColumnNumAtMost;
         // Column count rounds up. Example: 100 items at 48 per column leaves 4 in the last
         // column, so 3 columns.
         final int columnNum = (cellUiCount / cellUiPerColumnNumAtMost) + ((cellUiInLastColumnNum == 0) ? 0 : 1);

         // Spreads the last column's shortfall over all columns so they come out about even.
         // Example: 48 - (48 - 4) / 3 = 34 rows, and 3 x 34 = 102 still holds all 100 items.
         final int needVisRowNum = (cellUiInLastColumnNum != 0 && columnNum != 0)
                                   ? (cellUiPerColumnNumAtMost
                                      - ((cellUiPerColumnNumAtMost - cellUiInLastColumnNum) / columnNum))
                                   : cellUiPerColumnNumAtMost;
         listUi.setVisibleRowCount (needVisRowNum);

         listUi.validate();
         final Dimension uia_preferred = listUi.getPreferredSize();

         /**
          * The screen width shared by the wished number of columns.
          */
         final Dimension view = new Dimension (dim.width / columnWishNum, uia_preferred.height);
         // columnWishNum must be positive, or the width division throws. The pane is 16 pixels
         // taller than the list, which leaves room for the always-shown horizontal bar.
         final Dimension uia = new Dimension (Math.min (uia_preferred.width, view.width), view.height + 16);
         if (uia_preferred.width > uia.width)
            {
            final JScrollPane scrollPane = JScrollPaneFactory_.create (listUi, JScrollPaneFactory_.EScrollPolicy.VERT_NONE__HORIZ_ALWAYS);
            scrollPane.setPreferredSize (uia);
            scrollPane.setMinimumSize (uia);
            // The maximum keeps the list's own height, without the extra 16 pixels.
            scrollPane.setMaximumSize (view);
            scrollPane.setBorder (null);
            return scrollPane;
            }
         else
            {
            return listUi;
            }
         }
      else
         {
         // Everything fits in one column, so every row is shown.
         listUi.setVisibleRowCount (cellUiCount);
         return listUi;
         }
      }
   }
/* eof */
