/*
 * Shows candidate Regfi items as square tiles that wrap horizontally. A selected tile gets a badge
 * that colours per-pixel similarity against the best-matching file, along with the numeric score.
 * The caller's function supplies that best score for each candidate, and the persisted similarity
 * config drives the ratio calculation. When the model switches between empty and populated, the
 * background animates between grey and dark. A mouse press scrolls the browser to the item, then
 * either opens a context menu or, on a double left click, views the item's content. The painter
 * and the scratch buffers are static and shared by every instance.
 */
package oz.zomg.fileaxy.gui.cell;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.Animate;
import oz.zomg.fileaxy._common.gui.EventConsumer;
import oz.zomg.fileaxy._common.gui.factory.ComponentStubFactory;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.gui.util.JListUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Persister;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.gui.menu.file.JMenu_Fb_Rf;
import oz.zomg.fileaxy.gui.pixel.PixelSimilarity;
import oz.zomg.fileaxy.gui.pixel.TheArgbPixelizer;

public class JList_SimilarRf
      extends JList<Regfi>
      implements ListCellRenderer<Regfi>, Regfi.Providable, FilesBrowser.Provider {

   private static final boolean _IS_ANIMATED_TRANSITION = true,
                                _IS_SIMILARITY_BADGE    = true;

   private static final Font     _SCORE_FONT          = Font.decode("SansSerif 9");
   private static final int      _CELL_MARGIN         = 4;
   /**
    * This scratch array is shared by all instances and handed to the ratio calculation for each
    * selected tile.
    */
   private static final float [] _SCRATCH_RATIOS      = new float[256];
   /**
    * This shared painter has its badge context set immediately before each setContext call.
    */
   private static final Component_FileconCellPainter
                                 _CELL_PAINTER_COMPONENT
                                                      = new Component_FileconCellPainter
                                                            (Component_FileconCellPainter.EFileName.DISABLE,
                                                             Component_FileconCellPainter.EPerimeter.NORMAL);
   private static final Color    _EMPTY_COLOR         = Color.GRAY,
                                 _POPULATED_COLOR     = new Color(0x22, 0x22, 0x22);

   private final int             fIconPixelHxW;
   private final boolean         fIsIconHighQuality;
   private final Function<Regfi, PixelSimilarity.SimilarRfScore>
                                 fRf_to_BestScoreFn;

   public JList_SimilarRf(FilesBrowser browser,
         Function<Regfi, PixelSimilarity.SimilarRfScore> Rf_to_BestScoreFn)
   {
      // The list starts empty, so it first shows the grey empty background.
      super(Regfi.NO_RFS);
      fRf_to_BestScoreFn = Rf_to_BestScoreFn;

      final Persister persister = browser.getPersister();
      set(browser);

      fIsIconHighQuality = persister.isIconHighQuality();
      fIconPixelHxW = persister.getIconHxW();

      setToolTipText("Use [SHIFT] to extend selection");
      setSelectionForeground(Color.CYAN);
      setSelectionBackground(_POPULATED_COLOR);
      setForeground(Color.WHITE);
      setBackground(_EMPTY_COLOR);
      setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      setLayoutOrientation(JList.HORIZONTAL_WRAP);
      // With HORIZONTAL_WRAP, a row count of 0 lets JList fit as many tiles per row as the width
      // allows.
      setVisibleRowCount(0);
      setFixedCellHeight(_CELL_MARGIN + fIconPixelHxW);
      setFixedCellWidth(_CELL_MARGIN + fIconPixelHxW);
      setCellRenderer(this);

      addMouseListener(EventConsumer.mousePressed(this::mousePressed));
   }

   @Override
   public Regfi provideRf() {
      final Point pt = MouseInfo.getPointerInfo().getLocation();
      SwingUtilities.convertPointFromScreen(pt, this);
      
      final int index = locationToIndex(pt);
      
      return index != -1 ? getModel().getElementAt(index) : null;
   }

   private final Icon getTemporaryBadgeIcon
         (final Regfi candidateRf,
               boolean isSelected)
   {
      final PixelSimilarity.SimilarRfScore score;

      // The score function is called only for selected tiles. A null score means no badge.
      if(!_IS_SIMILARITY_BADGE || !isSelected ||
         (score = fRf_to_BestScoreFn.apply(candidateRf)) == null)
      {
         return null;
      }

      final Regfi similarToRf = score.getSimilarToRf();
      // A null ratio array also means no badge.
      final float ratios[] = PixelSimilarity.TransformationScores
            .getSimilarityRatios(provideFilesBrowser().getPersister().recallSimilarityConfig(),
                  similarToRf, candidateRf, _SCRATCH_RATIOS);

      if(ratios == null)
         return null;
      else {
         final int [] pixels = TheArgbPixelizer.getScratchBufferedInts();

         int i = 0;
         // Each pixel reads ratios[i], so the ratios must have at least as many entries as the
         // scratch pixel buffer.
         for(; i < pixels.length; ++i) {
            // r is one minus the ratio. The lower half ramps from black to green, and the upper
            // half from green to white. For example, ratio 1.0 gives opaque black, 0.75 gives
            // 0xFF007F00, and 0.0 gives 0xFFFFFFFF.
            final float r = 1.0f - ratios[i];
            if(r < 0.5f) pixels[i] = 0xFF000000 | ((int) (2.0f * r * 255)) << 8;
            else {
               int val = (int) ((r - 0.5f) * 2.0f * 255);
               pixels[i] = 0xFF00FF00 | val << 16 | val;
            }
         }

         // The icon reports a square size equal to the configured tile size.
         return new ImageIcon(TheArgbPixelizer.SCRATCH_BI) {

            @Override
            public int getIconWidth() {return fIconPixelHxW;}

            @Override
            public int getIconHeight() {return fIconPixelHxW;}

            @Override
            public void paintIcon(Component cellPaintComp, Graphics g, int x, int y) {
               // size the badge like the candidate's cached icon
               final Icon candidateRawIc = candidateRf.access()
                     .getCachedIcon(fIconPixelHxW, fIsIconHighQuality);

               // The badge is stretched to the candidate's cached icon size so it covers the
               // preview, falling back to the square tile size when nothing is cached.
               final int cellIconWidth = (candidateRawIc != null
                     ? candidateRawIc.getIconWidth() : fIconPixelHxW),

                         cellIconHeight = (candidateRawIc != null
                               ? candidateRawIc.getIconHeight() : fIconPixelHxW);

               // paint badge
               Image img = getImage();
               assert img != null;
               g.drawImage(img, x, y, cellIconWidth, cellIconHeight, null);

               String scoreText = StrUtil.formatWhole(score.getScore());
               g.setFont(_SCORE_FONT);
               // The score is drawn 2 pixels in and on an 11-pixel baseline, inside the tile's
               // top-left corner.
               g.drawString(scoreText, x + 2, y + 11);
            }
         };
      }
   }

   @Override
   public Component getListCellRendererComponent(JList<? extends Regfi> list,
         Regfi candidateRf,
         int index,
         boolean isSelected,
         boolean cellHasFocus) {
      if(candidateRf != null) {
         final Icon badgeIc = getTemporaryBadgeIcon(candidateRf, isSelected);
         // This is set on every call, including null, so a badge from another tile never carries
         // over through the shared painter.
         _CELL_PAINTER_COMPONENT.setBadgeContext(badgeIc);

         return _CELL_PAINTER_COMPONENT.setContext(
                  fIconPixelHxW, fIsIconHighQuality, isSelected,
                  cellHasFocus, list, candidateRf);
      }

      return ComponentStubFactory.create();
   }

   @Override
   public void setModel(ListModel<Regfi> newModel) {
      // The animation runs only when emptiness changes. Going from 0 to 5 items fades grey to
      // dark, while going from 5 to 8 does nothing.
      final boolean isPopOld = getModel().getSize() != 0,
                      isPop = newModel.getSize() != 0;

      if(_IS_ANIMATED_TRANSITION && isPop != isPopOld)
         Animate.animateBackground(this, 500,
            isPop ? _EMPTY_COLOR: _POPULATED_COLOR,
            isPop ? _POPULATED_COLOR : _EMPTY_COLOR
         );

      super.setModel(newModel);
   }
   
   private void mousePressed(MouseEvent evt) {
      final FilesBrowser browser = provideFilesBrowser();
      final Regfi rf = JListUtil.getElement(this, evt);

      if(rf != null) {
         // Any press on an item scrolls the browser to it first, before the menu or double-click
         // handling.
         browser.getScrollery().scrollTo(rf);

         if(GuiUtil.isPopupMenuTrigger(evt))
            new JMenu_Fb_Rf(browser, evt, rf).showPopup(this, evt);
         else if(evt.getClickCount() == 2 && evt.getButton() == MouseEvent.BUTTON1)
             browser.getCommander().viewContent(rf);
      }
   }
}
