package oz.zomg.fileaxy._common.gui.cell;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import oz.zomg.fileaxy._common.gui.Providers;
import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.factory.JScrollPaneFactory_;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.inum.EnumNamingConvention;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Util;

/**
 * Table model whose columns are the constants of an enum, in declaration
 * order. It owns the {@link JTable} showing it and, when scrolling, the
 * scroll pane around that table. A column constant may also provide its
 * header text, value class, header tip and whether it is editable.
 */
@SuppressWarnings("serial")
public abstract class AEnumTableModel<E, C extends Enum<C> & Providers.WidthProvidable>
extends AbstractTableModel
   {
   // +=================================================================+
   // | Options
   // +=================================================================+

   /**
    * Leaves the table's preferred viewport size at its default.
    */
   static public final Dimension NO_DIMENSION = new Dimension();

   static public enum EEditable implements EnumNamingConvention.AbleName
      {
      ENABLE,
      DISABLE;
      }//EEditable

   /**
    * NO_SELECTION still records the clicked row, so it can be read back, but
    * never highlights it.
    */
   static public enum ERowSelection
      {
      NO_SELECTION,
      MULTIPLE_INTERVAL_SELECTION;
      }//ERowSelection

   /**
    * DISABLE gives no scroll pane; the table is added by itself.
    */
   static public enum EScrolling
      {
      DISABLE,
      VERTICALLY_ONLY;
      }//EScrolling

   static public enum EShowHeader implements EnumNamingConvention.AbleName
      {
      ENABLE,
      DISABLE;
      }//EShowHeader

   /**
    * ENABLE sorts on a header click; {@link AEnumTableModel#toggelSortColumn}
    * sorts either way.
    */
   static public enum EAutoSorter implements EnumNamingConvention.AbleName
      {
      ENABLE,
      DISABLE;
      }//EAutoSorter

   /**
    * No automatic menu is installed; menus come from
    * {@link AEnumTableModel#addPopupFactoryListener}.
    */
   static public enum EAutoMenu
      {
      DISABLE;
      }//EAutoMenu

   /**
    * The grid lines are always off.
    */
   static public enum EShowGrid
      {
      DISABLE;
      }//EShowGrid

   /**
    * ALT_BAR_1 shades every second row.
    */
   static public enum EColorize
      {
      DISABLE,
      ALT_BAR_1;
      }//EColorize

   // +=================================================================+
   // | DATA
   // +=================================================================+

   private final Class<E> fRowClass;
   private final C[] fColumns;
   private final boolean fIsEditable;
   private final EScrolling fScrolling;
   private final JScrollPaneFactory_.ERequestFocusLater fRequestFocusLater;
   private final TableRowSorter<AEnumTableModel<E, C>> fRowSorter;
   private final JTable_ jTable;

   /**
    * Created on first request, so the row height a subclass sets is its
    * scroll step.
    */
   private JScrollPane mJScrollPane = null;

   // +=================================================================+
   // | CTOR
   // +=================================================================+

   /**
    * @param font
    *        {@code null} keeps the table's default font.
    */
   protected AEnumTableModel (final Class<E> rowClass,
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
      fRowClass = rowClass;
      fColumns = columns;
      fIsEditable = editable.isEnable();
      fScrolling = scrolling;
      fRequestFocusLater = requestFocusLater;

      // The table asks this model for its columns here, so every field it reads is set above.
      jTable = new JTable_ (colorize == EColorize.ALT_BAR_1);

      fRowSorter = new TableRowSorter<> (this);
      for (int i = 0; i < fColumns.length; i++)
         {
         fRowSorter.setSortable (i, autoSorter.isEnable());
         }
      jTable.setRowSorter (fRowSorter);

      for (final C column : fColumns)
         {
         final int width = column.provideWidth();
         // -1 leaves the column resizable, so it takes whatever width the fixed columns leave.
         if (width != -1)
            {
            final TableColumn jColumn = jTable.getColumnModel().getColumn (column.ordinal());
            jColumn.setMinWidth (width);
            jColumn.setMaxWidth (width);
            jColumn.setPreferredWidth (width);
            }
         }

      if (rowSelection == ERowSelection.MULTIPLE_INTERVAL_SELECTION)
         {
         jTable.setSelectionMode (ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
         }
      else
         {
         jTable.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
         jTable.setRowSelectionAllowed (false);
         }

      if (!showHeader.isEnable())
         {
         jTable.setTableHeader (null);
         }
      if (dim != NO_DIMENSION)
         {
         jTable.setPreferredScrollableViewportSize (dim);
         }
      if (font != null)
         {
         jTable.setFont (font);
         }
      jTable.setShowGrid (false);
      }

   // +=================================================================+
   // | Row access
   // +=================================================================+

   /**
    * @param modelRow
    *        index in model order, not in the sorted view order
    */
   public abstract E provideRow (int modelRow);

   public abstract Object getValueOf (E row, C column);

   /**
    * Receives an edit of an editable cell; ignored unless overridden.
    */
   public void setValueOf (final Object edited, final E row, final C column)
      {
      // OFF
      }

   // +=================================================================+
   // | API
   // +=================================================================+

   public JTable_ getJTable()
      {
      return jTable;
      }

   /**
    * @return {@code null} when built with {@link EScrolling#DISABLE}
    */
   public JScrollPane getJScrollPane()
      {
      if (mJScrollPane == null && fScrolling == EScrolling.VERTICALLY_ONLY)
         {
         mJScrollPane = JScrollPaneFactory_.create (jTable,
                                                    JScrollPaneFactory_.EScrollPolicy.VERT_AS_NEEDED__HORIZ_NONE,
                                                    JScrollPaneFactory_.EUsingInternalBorder.DEFAULT,
                                                    fRequestFocusLater,
                                                    jTable.getRowHeight());
         }
      return mJScrollPane;
      }

   /**
    * Sorts by the column, ascending; when it is already the ascending sort
    * column, descending.
    */
   public void toggelSortColumn (final C column)
      {
      final int columnIndex = column.ordinal();
      final List<? extends RowSorter.SortKey> sortKeys = fRowSorter.getSortKeys();
      final boolean isAscendingNow = !sortKeys.isEmpty()
                                     && sortKeys.get (0).getColumn() == columnIndex
                                     && sortKeys.get (0).getSortOrder() == SortOrder.ASCENDING;
      final SortOrder order = (isAscendingNow) ? SortOrder.DESCENDING
                                               : SortOrder.ASCENDING;
      fRowSorter.setSortKeys (List.of (new RowSorter.SortKey (columnIndex, order)));
      }

   /**
    * @return selected rows in view order; empty when none
    */
   public E[] getSelection()
      {
      final int[] viewRows = jTable.getSelectedRows();
      final E[] selection = Util.createArray (fRowClass, viewRows.length);
      for (int i = 0; i < viewRows.length; i++)
         {
         selection[i] = provideRow (jTable.convertRowIndexToModel (viewRows[i]));
         }
      return selection;
      }

   /**
    * @return the first selected row, or {@code null}
    */
   public E getSingleSelection()
      {
      final int viewRow = jTable.getSelectedRow();
      return (viewRow != -1) ? provideRow (jTable.convertRowIndexToModel (viewRow))
                             : null;
      }

   public void clearSelection()
      {
      jTable.clearSelection();
      }

   /**
    * Shows the menu built for the row under the mouse; no row, or a
    * {@code null} menu, shows nothing.
    */
   public void addPopupFactoryListener (final GuiFactory.EContextMenuGesture gesture,
                                        final Function<E, JMenu_> rowMenuFn)
      {
      GuiFactory.addPopupFactoryListener (gesture, jTable, e ->
         {
         final int viewRow = jTable.rowAtPoint (e.getPoint());
         return (viewRow != -1) ? rowMenuFn.apply (provideRow (jTable.convertRowIndexToModel (viewRow)))
                                : null;
         });
      }

   // +=================================================================+
   // | Overridden
   // +=================================================================+

   @Override
   public int getColumnCount()
      {
      return fColumns.length;
      }

   @Override
   public String getColumnName (final int columnIndex)
      {
      final C column = fColumns[columnIndex];
      return (column instanceof Providers.DisplayTextProvidable) ? ((Providers.DisplayTextProvidable) column).provideDisplayText()
                                                                 : column.name();
      }

   @Override
   public Class<?> getColumnClass (final int columnIndex)
      {
      final C column = fColumns[columnIndex];
      return (column instanceof Providers.ClassProvidable) ? ((Providers.ClassProvidable) column).provideClass()
                                                           : Object.class;
      }

   /**
    * Editable only when the model is and the column provides itself as
    * enabled.
    */
   @Override
   public boolean isCellEditable (final int rowIndex, final int columnIndex)
      {
      final C column = fColumns[columnIndex];
      return fIsEditable
             && (column instanceof Providers.EnabledProvidable)
             && ((Providers.EnabledProvidable) column).provideIsEnabled();
      }

   @Override
   public Object getValueAt (final int rowIndex, final int columnIndex)
      {
      return getValueOf (provideRow (rowIndex), fColumns[columnIndex]);
      }

   @Override
   public void setValueAt (final Object edited, final int rowIndex, final int columnIndex)
      {
      setValueOf (edited, provideRow (rowIndex), fColumns[columnIndex]);
      fireTableCellUpdated (rowIndex, columnIndex);
      }

   // +=================================================================+
   // | JTable_
   // +=================================================================+

   /**
    * The table of this model: row tips, column header tips and the
    * alternating row shade.
    */
   public final class JTable_ extends JTable
      {
      private final boolean fIsAltBar;

      /**
       * {@code null} leaves cell tips to the renderers.
       */
      private BiFunction<MouseEvent, E, String> mRowTipFn = null;

      private JTable_ (final boolean isAltBar)
         {
         super (AEnumTableModel.this);
         fIsAltBar = isAltBar;
         }

      /**
       * @param rowTipFn
       *        tip for the row under the mouse
       */
      public void setTipBehavior (final BiFunction<MouseEvent, E, String> rowTipFn)
         {
         mRowTipFn = rowTipFn;
         }

      @Override
      public String getToolTipText (final MouseEvent event)
         {
         if (mRowTipFn != null)
            {
            final int viewRow = rowAtPoint (event.getPoint());
            if (viewRow != -1)
               {
               return mRowTipFn.apply (event, provideRow (convertRowIndexToModel (viewRow)));
               }
            }
         return super.getToolTipText (event);
         }

      @Override
      public Component prepareRenderer (final TableCellRenderer renderer, final int row, final int column)
         {
         final Component cell = super.prepareRenderer (renderer, row, column);
         if (fIsAltBar && !isCellSelected (row, column))
            {
            // Set on every row, because one renderer component serves all the cells.
            cell.setBackground ((row % 2 == 0) ? getBackground()
                                               : _shade (getBackground()));
            }
         return cell;
         }

      @Override
      protected JTableHeader createDefaultTableHeader()
         {
         return new JTableHeader (columnModel)
            {
            @Override
            public String getToolTipText (final MouseEvent event)
               {
               final int viewColumn = columnAtPoint (event.getPoint());
               if (viewColumn != -1)
                  {
                  final C column = fColumns[convertColumnIndexToModel (viewColumn)];
                  if (column instanceof Providers.TipProvidable)
                     {
                     final String tip = ((Providers.TipProvidable) column).provideTipText();
                     // Column tips are HTML fragments such as "a<BR>b".
                     return (tip != null) ? Concat.toStr ("<HTML>", tip)
                                          : null;
                     }
                  }
               return super.getToolTipText (event);
               }
            };
         }
      }//JTable_

   /**
    * About 6% darker, e.g. white gives (239, 239, 239).
    */
   static private Color _shade (final Color color)
      {
      return new Color (color.getRed() * 15 / 16, color.getGreen() * 15 / 16, color.getBlue() * 15 / 16);
      }
   }
/* eof */
