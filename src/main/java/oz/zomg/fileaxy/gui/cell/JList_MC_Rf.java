/*
 * Lists Regfi items in a multi-column list, either as text rows with the small host icon or as
 * square preview tiles drawn by a cell painter. Tile mode is used only when previews are requested
 * and at least one item is viewable. Tile size comes from the browser's persisted icon size and is
 * halved for the HALVED perimeter. The browser is bound into the consumer passed to the
 * superclass. provideRf reports the item under the mouse pointer.
 */
package oz.zomg.fileaxy.gui.cell;

import java.awt.Color;
import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.cell.AJList_MultiColumn;
import oz.zomg.fileaxy._common.gui.factory.ComponentStubFactory;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Persister;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;

public class JList_MC_Rf extends AJList_MultiColumn<Regfi> implements Regfi.Providable {

   private static final int _CELL_MARGIN = 4;
   private static final ListCellRenderer _CELL_RENDER_COMPONENT = new DefaultListCellRenderer();

   private final boolean fIsShowingPreviewIcon,
                         fIsIconHighQuality;
   private final int fIconHxW;
   private final Component_FileconCellPainter fCellPainterComponent;


   //----------------------------------------------------------------------------------CONS

   public JList_MC_Rf(FilesBrowser browser,
         boolean isShowingPreviewIcon,
         Regfi selectedRf,
         Regfi[] rfs,
         BiConsumer<FilesBrowser, Regfi> rfConsumer)
   {
      // Defaults to showing file names with a normal perimeter.
      this(
            browser,
            isShowingPreviewIcon,
            Component_FileconCellPainter.EFileName.ENABLE,
            Component_FileconCellPainter.EPerimeter.NORMAL,
            selectedRf, rfs, rfConsumer
      );
   }

   public JList_MC_Rf(FilesBrowser browser,
         boolean isShowingPreviewIcon,
         Component_FileconCellPainter.EFileName fileNameOrientation,
         Component_FileconCellPainter.EPerimeter perimeterOrientation,
         Regfi selectedRf,
         Regfi[] rfs,
         BiConsumer<FilesBrowser, Regfi> rfConsumer)
   {
      super(selectedRf, rfs, rf -> rfConsumer.accept(browser, rf));

      final Persister persister = browser.getPersister();

      int iconPixels = persister.getIconHxW();
      // Only sizes above 32 are halved: a stored 128 becomes 64, while 32 or less is kept.
      if(perimeterOrientation == Component_FileconCellPainter.EPerimeter.HALVED && iconPixels > 32)
         iconPixels /= 2;

      // Even when previews are requested, text rows are used if no item is viewable.
      fIsShowingPreviewIcon = isShowingPreviewIcon &&
                              Stream.of(rfs).anyMatch(RfPredicates.RF_VIEWABLE_PREDICATE);
      fIsIconHighQuality = persister.isIconHighQuality();
      fIconHxW = iconPixels;
      fCellPainterComponent = new Component_FileconCellPainter(fileNameOrientation, perimeterOrientation);

      setFont(Constants.FONT_SERIF_13);
      setBorder(UiConstants.FIVE_TEN_5_10_BORDER);
      setCellRenderer(this);

      // Each tile is the icon size plus a 4-pixel margin, so a 64-pixel icon gives 68x68 cells.
      if(fIsShowingPreviewIcon) {
         setBackground(Color.BLACK);
         setFixedCellHeight(_CELL_MARGIN + iconPixels);
         setFixedCellWidth(_CELL_MARGIN + iconPixels);
      }
   }

   @Override
   public Regfi provideRf() {
      // This uses the global pointer position rather than a mouse event, converted into this
      // list's coordinates. JList.locationToIndex returns the nearest cell, so a pointer below the
      // last cell still yields the last item; -1 comes only from an empty list.
      final Point pt = MouseInfo.getPointerInfo().getLocation();
      SwingUtilities.convertPointFromScreen(pt, this);
      
      final int index = locationToIndex(pt);
      
      return index != -1 ? getModel().getElementAt(index) : null;
   }

   @Override
   public boolean provideIsEnabled(Regfi rf) {return true;}

   @Override
   public Component getListCellRendererComponent(JList<? extends Regfi> list, Regfi rf, int index, boolean isSelected, boolean cellHasFocus) {
      if(rf != null) {
         if(fIsShowingPreviewIcon) {
            if(isSelected || index == getMouseOverIndex())
               list.setToolTipText(UiConstants.EFileLabel.ABSOLUTE_PATH_HTML.getText(rf.createFileSpec()));
            else
               list.setToolTipText("");

            // A single painter component per list is reconfigured for each cell and returned.
            return fCellPainterComponent.setContext(fIconHxW, fIsIconHighQuality, isSelected, cellHasFocus, list, rf);
         }

         final Component comp = _CELL_RENDER_COMPONENT.getListCellRendererComponent(list, rf, index, isSelected, cellHasFocus);
         assert comp instanceof JLabel;
         final JLabel label = (JLabel) comp;

         label.setText(rf.getFileName());
         label.setIcon(rf.getSmallHostOsIcon());

         // A disabled list greys every row and clears the tooltip.
         if(!list.isEnabled() || !provideIsEnabled(rf)) {
            label.setForeground(Color.LIGHT_GRAY);
            label.setBackground(list.getBackground());
            list.setToolTipText("");
         }
         else if(isSelected || index == getMouseOverIndex()) {
            label.setForeground(list.getSelectionForeground());
            label.setBackground(list.getSelectionBackground());
            list.setToolTipText(UiConstants.EFileLabel.ABSOLUTE_PATH_HTML.getText(rf.createFileSpec()));
         }
         return comp;
      }

      // A null element renders as a stub component rather than a label.
      return ComponentStubFactory.create();
   }
}
