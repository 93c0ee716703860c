package oz.zomg.fileaxy._common.gui.cell;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.Providers;
import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.gui.util.JListUtil;

/**
 * List that renders its own cells, highlights the cell under the mouse and
 * hands a clicked, enabled element to its listener. A subclass that is also
 * {@link Providers.ContextualMouseJMenuProvidable} gets that menu on a
 * right-click.
 */
@SuppressWarnings("serial")
public abstract class AJList<E> extends JList<E> implements ListCellRenderer<E>, Design.GrUi
   {
   // +=================================================================+
   // | DATA
   // +=================================================================+

   /**
    * Receives each activated element; must not be {@code null}.
    */
   private final Consumer<E> fListener;

   /**
    * Index of the cell under the mouse, or -1 when the mouse is over no cell.
    */
   private int mMouseOverIndex = -1;

   // +=================================================================+
   // | CTOR
   // +=================================================================+

   /**
    * @param selectedItem
    *        {@code null} or an element not in {@code items} selects nothing.
    */
   protected AJList (final E selectedItem, final E[] items, final Consumer<E> listener)
      {
      super (GuiFactory.createImmutableListModel (items));

      fListener = listener;

      final int selectedIndex = JListUtil.getIndex (getModel(), selectedItem);
      if (selectedIndex != -1)
         {
         setSelectedIndex (selectedIndex);
         ensureIndexIsVisible (selectedIndex);
         }

      // Set after the selection, which lays the cells out, so a subclass's renderer does not run
      // before the subclass constructor has set its fields.
      setCellRenderer (this);

      final MouseAdapter mouseOver = new _MouseOver();
      addMouseListener (mouseOver);
      addMouseMotionListener (mouseOver);

      if (this instanceof Providers.ContextualMouseJMenuProvidable)
         {
         @SuppressWarnings("unchecked")
         final Providers.ContextualMouseJMenuProvidable<E> menuProvider = (Providers.ContextualMouseJMenuProvidable<E>) this;
         // The element nearest the pointer gets the menu; a disabled or empty list gets none.
         GuiFactory.addPopupFactoryListener (this, e ->
            {
            final E element = JListUtil.getElement (this, e);
            return (element != null) ? menuProvider.provideJMenu (e, element)
                                     : null;
            });
         }
      }

   // +=================================================================+
   // | API
   // +=================================================================+

   /**
    * @return {@code false} gives the element the disabled look and ignores its
    *         clicks.
    */
   public abstract boolean provideIsEnabled (E element);

   /**
    * @return index of the cell under the mouse, or -1
    */
   public int getMouseOverIndex()
      {
      return mMouseOverIndex;
      }

   /**
    * Replaces every element; the selection and the mouse-over highlight are
    * cleared.
    */
   public void setElements (final E[] elements)
      {
      mMouseOverIndex = -1;
      setModel (GuiFactory.createImmutableListModel (elements));
      }

   // +=================================================================+
   // | Internal
   // +=================================================================+

   /**
    * Unlike {@link #locationToIndex(Point)}, a point past the last cell gives
    * -1 rather than the nearest cell.
    */
   private int _indexAt (final Point point)
      {
      final int index = locationToIndex (point);
      if (index == -1)
         {
         return -1;
         }
      final Rectangle cellBounds = getCellBounds (index, index);
      return (cellBounds != null && cellBounds.contains (point)) ? index
                                                                 : -1;
      }

   private void _setMouseOverIndex (final int index)
      {
      if (index != mMouseOverIndex)
         {
         mMouseOverIndex = index;
         repaint();
         }
      }

   // +=================================================================+
   // | _MouseOver
   // +=================================================================+

   private final class _MouseOver extends MouseAdapter
      {
      @Override
      public void mouseMoved (final MouseEvent event)
         {
         _setMouseOverIndex (_indexAt (event.getPoint()));
         }

      @Override
      public void mouseExited (final MouseEvent event)
         {
         _setMouseOverIndex (-1);
         }

      @Override
      public void mouseClicked (final MouseEvent event)
         {
         // Only a single left click activates, so the second click of a double click does not
         // act again on a list its first click may have changed.
         if (!isEnabled() || !SwingUtilities.isLeftMouseButton (event) || GuiUtil.isPopupMenuTrigger (event)
             || event.getClickCount() != 1)
            {
            return;
            }

         final int index = _indexAt (event.getPoint());
         if (index != -1)
            {
            final E element = getModel().getElementAt (index);
            if (provideIsEnabled (element))
               {
               // Acts like a menu item: a list inside a popup menu closes it before the listener
               // runs.
               GuiUtil.hideAllPopupMenus (AJList.this);
               fListener.accept (element);
               }
            }
         }
      }//_MouseOver
   }
/* eof */
