package oz.zomg.fileaxy._common.gui.cell;

import java.awt.Dimension;
import java.awt.Font;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.cache.CachedEmptyArray;
import oz.zomg.fileaxy._common.gui.Providers;
import oz.zomg.fileaxy._common.gui.factory.JScrollPaneFactory_;

/**
 * Enum-columned table model whose rows are held in an array, one element a
 * row, in model order.
 */
@SuppressWarnings("serial")
public abstract class AEnumTableModel_Array<E, C extends Enum<C> & Providers.WidthProvidable>
extends AEnumTableModel<E, C>
   {
   // +=================================================================+
   // | DATA
   // +=================================================================+

   /**
    * No initializer: the base constructor builds the table, which reads the
    * row count before this class's initializers would run.
    */
   private E[] mRows;

   // +=================================================================+
   // | CTOR
   // +=================================================================+

   /**
    * Scrolls vertically with a header, header-click sorting and no grid,
    * size or font of its own.
    */
   protected AEnumTableModel_Array (final Class<E> rowClass,
                                    final EEditable editable,
                                    final ERowSelection rowSelection,
                                    final JScrollPaneFactory_.ERequestFocusLater requestFocusLater,
                                    final EColorize colorize,
                                    final C[] columns)
      {
      this (rowClass, NO_DIMENSION, editable, rowSelection,
            EScrolling.VERTICALLY_ONLY, EShowHeader.ENABLE, EAutoSorter.ENABLE, EAutoMenu.DISABLE, EShowGrid.DISABLE,
            requestFocusLater, colorize, null, columns);
      }

   protected AEnumTableModel_Array (final Class<E> rowClass,
                                    final Dimension dim,
                                    final EEditable editable,
                                    final ERowSelection rowSelection,
                                    final EScrolling scrolling,
                                    final EShowHeader showHeader,
                                    final EAutoSorter autoSorter,
                                    final EAutoMenu autoMenu,
                                    final EShowGrid showGrid,
                                    final JScrollPaneFactory_.ERequestFocusLater requestFocusLater,
                                    final EColorize colorize,
                                    final Font font,
                                    final C[] columns)
      {
      super (rowClass, dim, editable, rowSelection, scrolling, showHeader, autoSorter, autoMenu, showGrid,
             requestFocusLater, colorize, font, columns);
      mRows = CachedEmptyArray.get (rowClass);
      }

   // +=================================================================+
   // | API
   // +=================================================================+

   /**
    * Shows these rows instead of the previous ones, sorted by the current
    * sort column. The array is kept, not copied.
    */
   public void setRows (final E[] rows)
      {
      mRows = rows;
      fireTableDataChanged();
      }

   /**
    * @return the rows in model order; the array is not copied
    */
   public E[] getRows()
      {
      return mRows;
      }

   public Stream<E> streamRows()
      {
      return Stream.of (mRows);
      }

   // +=================================================================+
   // | Overridden
   // +=================================================================+

   @Override
   public E provideRow (final int modelRow)
      {
      return mRows[modelRow];
      }

   @Override
   public int getRowCount()
      {
      // Null only while the base constructor runs.
      return (mRows != null) ? mRows.length
                             : 0;
      }
   }
/* eof */
