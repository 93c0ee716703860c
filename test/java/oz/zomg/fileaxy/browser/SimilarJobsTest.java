/*
 * Writes five PNG fixtures next to notes.txt: a red-to-blue gradient with a yellow oval, a
 * half-size copy, a copy with slightly more red, and two unrelated line drawings. The first check
 * runs "Check Now!" on the Similar tab and expects one group of exactly the three related images.
 * It then stops the pixelizer and expects a non-empty pixel cache file. The second check opens the
 * file menu for orig.png and runs "Select by resemblance...". The ranked list must hold the two
 * copies and neither drawing; picking resized.png and pressing Select selects it together with
 * orig.png.
 */
package oz.zomg.fileaxy.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JMenu;

import org.junit.BeforeClass;
import org.junit.Test;

import oz.zomg.fileaxy.TestSupport;
import oz.zomg.fileaxy.browser.associator.Associatable;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.gui.cell.JList_SimilarRf;
import oz.zomg.fileaxy.gui.menu.file.JMenu_Fb_Rf;
import oz.zomg.fileaxy.gui.pixel.TheArgbPixelizer;

/**
 * Similar tab: "Check Now!" groups an image with its resized and recoloured copies and caches the
 * pixels; the file menu's "Select by resemblance..." ranks look-alikes and selects the chosen ones.
 */
public class SimilarJobsTest {

   /**
    * Temporary folder holding notes.txt, the images and their sub and other subfolders.
    */
   private static File dir;
   private static FilesBrowser fb;

   @BeforeClass
   public static void start() throws Exception {
      dir = TestSupport.folder("similar", "notes.txt");
      // The 200x150 source image that the other two related images are made from.
      final BufferedImage orig = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = orig.createGraphics();
      g.setPaint(new GradientPaint(0, 0, Color.RED, 200, 150, Color.BLUE));
      g.fillRect(0, 0, 200, 150);
      g.setColor(Color.YELLOW);
      g.fillOval(40, 30, 80, 60);
      g.dispose();
      write(orig, "orig.png");

      // Half size in both dimensions (100x75), scaled with bilinear interpolation.
      final BufferedImage resized = new BufferedImage(100, 75, BufferedImage.TYPE_INT_RGB);
      g = resized.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.drawImage(orig, 0, 0, 100, 75, null);
      g.dispose();
      write(resized, "sub/resized.png");

      final BufferedImage recolored = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < 150; y++) {
         for (int x = 0; x < 200; x++) {
            final int p = orig.getRGB(x, y);
            // Keeps the low 16 bits (green and blue) and raises red by 8, capped at 255; for
            // example 0xFFC01040 has red 0xC0 = 192, so it becomes 0xC81040.
            recolored.setRGB(x, y, (p & 0xFFFF) | Math.min(255, ((p >> 16) & 255) + 8) << 16);
         }
      }
      write(recolored, "other/recolor.png");

      // Two images unrelated to the gradient: k = 0 on green and k = 1 on white, with black lines
      // at different spacing.
      for (int k = 0; k < 2; k++) {
         final BufferedImage u = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
         g = u.createGraphics();
         g.setColor(k == 0 ? Color.GREEN : Color.WHITE);
         g.fillRect(0, 0, 160, 120);
         g.setColor(Color.BLACK);
         // Line i runs from x = i*16*(k+1) at the top to x = 160 - 7*i at the bottom; for k = 1
         // the top ends from i = 5 on lie beyond the 160-pixel width.
         for (int i = 0; i < 10; i++) g.drawLine(i * 16 * (k + 1), 0, 160 - i * 7, 120);
         g.dispose();
         write(u, "unrel" + k + ".png");
      }
      TestSupport.launch(dir.getPath());
      fb = TestSupport.newest();
      // Five images plus notes.txt make 6.
      TestSupport.waitUntil("6 files are imported", () -> fb.getInventory().getCount() == 6);
   }

   @Test
   public void checkNowGroupsLookAlikesAndCachesTheirPixels() throws Exception {
      // The associator behind the Similar tab, whose series controllers are the groups.
      final Associatable ass = fb.getAssociator(EAssociation.SIMILAR);
      final AbstractButton checkNow = TestSupport.onEdt(() -> {
         fb.getCommander().viewTab(EAssociation.SIMILAR);
         return (AbstractButton) TestSupport.find(fb.getUi().getOwningWindow(), c -> c instanceof AbstractButton && "Check Now!".equals(((AbstractButton) c).getText()));
      });
      // The click runs on the EDT; the grouping is then awaited outside it.
      TestSupport.onEdt(() -> { checkNow.doClick(); return null; });
      // Exactly one group is expected, since the two drawings are not like the gradient.
      TestSupport.waitUntil("the look-alikes are grouped", () -> ass.getSeriesControllerCount() == 1);
      final Set<String> group = TestSupport.onEdt(() -> names(ass.iterateSeriesControllers().iterator().next().copyRfs()));
      assertEquals(Set.of("orig.png", "resized.png", "recolor.png"), group);

      // Quitting saves the pixels that the check gathered.
      TheArgbPixelizer.INSTANCE.stop();
      // The cache file under the application folder that the stop above is expected to have
      // written.
      final File cache = new File(TestSupport.APP_DIR, "argb-16.jobj");
      assertTrue(cache.length() > 0);
   }

   @Test
   public void selectByResemblanceRanksLookAlikesAndSelectsTheChosen() throws Exception {
      final Regfi orig = fb.getInventory().stream().filter(rf -> rf.getFileName().equals("orig.png")).findFirst().orElseThrow();
      TestSupport.onEdt(() -> fb.getCommander().selectNone());
      // Menu for orig.png, built from a synthetic press flagged as a popup trigger.
      final JMenu menu = TestSupport.onEdt(() -> new JMenu_Fb_Rf(fb,
            new MouseEvent(fb.getUi().getOwningWindow(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, 1, true), orig));
      final AbstractButton item = (AbstractButton) TestSupport.find(menu, c -> c instanceof AbstractButton && String.valueOf(((AbstractButton) c).getText()).startsWith("Select by resemblance"));
      TestSupport.onEdt(() -> { item.doClick(); return null; });

      // dialog() finds any showing window that contains the ranked list, so this waits for the
      // window and its first rows.
      TestSupport.waitUntil("the ranked list shows", () -> dialog() != null && list(dialog()).getModel().getSize() > 0);
      final Window dialog = dialog();
      final JList<?> list = list(dialog);
      final Set<String> ranked = TestSupport.onEdt(() -> names(IntStream.range(0, list.getModel().getSize())
            .mapToObj(i -> (Regfi) list.getModel().getElementAt(i)).toArray(Regfi[]::new)));
      assertTrue(ranked.toString(), ranked.containsAll(Set.of("resized.png", "recolor.png")));
      // orig.png is the subject of the search, so it is left out of its own ranking.
      assertFalse(ranked.toString(), ranked.contains("unrel0.png") || ranked.contains("unrel1.png") || ranked.contains("orig.png"));

      TestSupport.onEdt(() -> {
         // Selects the rows whose file is resized.png before pressing Select.
         list.setSelectedIndices(IntStream.range(0, list.getModel().getSize())
               .filter(i -> ((Regfi) list.getModel().getElementAt(i)).getFileName().equals("resized.png")).toArray());
         ((AbstractButton) TestSupport.find(dialog, c -> c instanceof AbstractButton && "Select".equals(((AbstractButton) c).getText()))).doClick();
         return null;
      });
      // The subject orig.png is selected together with the chosen look-alike.
      TestSupport.waitUntil("the chosen image and its source are selected",
            () -> Set.of("orig.png", "resized.png").equals(names(fb.getInventory().copySelectedRfs())));
      // Pressing Select closes the dialog.
      assertFalse(dialog.isShowing());
   }

   private static void write(final BufferedImage image, final String relative) throws Exception {
      final File f = new File(dir, relative);
      // The sub and other subfolders must exist before ImageIO writes into them.
      f.getParentFile().mkdirs();
      ImageIO.write(image, "png", f);
   }

   private static Set<String> names(final Regfi[] rfs) {
      // A plain set of names, so duplicates merge and order is ignored.
      return Stream.of(rfs).map(Regfi::getFileName).collect(Collectors.toSet());
   }

   /** The showing window of the ranked list that YDialog_Fb_SelectSimilar opens. */
   private static Window dialog() {
      // A window qualifies only when it is showing and list finds a JList_SimilarRf in it.
      return Stream.of(Window.getWindows()).filter(w -> w.isShowing() && list(w) != null).findFirst().orElse(null);
   }

   private static JList<?> list(final Window dialog) {
      return (JList<?>) TestSupport.find(dialog, c -> c instanceof JList_SimilarRf);
   }

}
