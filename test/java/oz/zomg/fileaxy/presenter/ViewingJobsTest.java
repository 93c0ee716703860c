/*
 * Exercises viewing features against a live application: the presenter window, thumbnails made by
 * Java imaging and by the ffmpeg, ImageMagick and GraphicsMagick programs, the preview cache and
 * its management dialogs, image meta info and the file details of the context menu. Setup fills a
 * folder with named files, adds a one-second video made by ffmpeg and a WebP image made by
 * convert, marks "ls" executable and waits for all twelve to be imported. Every test shares that
 * browser, and renderer ticks and presenter content are global, so tests first set the renderers
 * they need and clear selections they made. Windows are driven by finding components by type and
 * text, by running key-bound actions and menu items directly on the event thread, and by polling
 * with waitUntil for work that finishes later.
 */
package oz.zomg.fileaxy.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;

import oz.zomg.fileaxy.TestSupport;
import oz.zomg.fileaxy._common.gui.window.YWindow;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.util.CliUtil2;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.gui.component.JTabs_Secondary;
import oz.zomg.fileaxy.gui.icon.IconStoresService;
import oz.zomg.fileaxy.gui.icon.RfThumbnailIcon;
import oz.zomg.fileaxy.gui.menu.file.JMenu_Fb_Rf;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_IconStoreOverview;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_ImageMeta;

/**
 * Viewing jobs from the start: the presenter, thumbnails and their disk cache (with the ffmpeg,
 * ImageMagick and GraphicsMagick programs for real), meta info, cache management and the file
 * details of the file-name submenu.
 */
public class ViewingJobsTest {

   /**
    * Modifier mask for the Ctrl shortcuts sent to the browser.
    */
   private static final int CTRL = InputEvent.CTRL_DOWN_MASK;
   /**
    * The launched browser, used by every test and helper.
    */
   private static FilesBrowser fb;

   @BeforeClass
   public static void start() throws Exception {
      // Ten plain files; "ls" carries the name of a system command, so its whatis line can be
      // checked in the file-name submenu.
      final File dir = TestSupport.folder("viewing", "a.png", "b.jpg", "c.jpg", "notes.txt", "ls", "x1.jpg", "x2.jpg", "y1.jpg", "z1.jpg", "gone.jpg");
      // Builds a 160x120 test-pattern video of 1 s at 5 frames per second; -y overwrites an older
      // copy, and the thumbnail test expects width 160.
      run("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=5", "-pix_fmt", "yuv420p", new File(dir, "clip.mp4").getPath());
      // A 90x60 gradient WebP image, which Java imaging is not expected to read; tests expect
      // width 90 from the external renderers.
      run("convert", "-size", "90x60", "gradient:red-blue", new File(dir, "w.webp").getPath());
      // setExecutable returns false on failure, so the assert catches a file system that ignores
      // the bit.
      assertTrue(new File(dir, "ls").setExecutable(true));
      TestSupport.launch(dir.getPath());
      fb = TestSupport.newest();
      // Ten files from the folder plus the video and the WebP image make twelve.
      TestSupport.waitUntil("12 files are imported", () -> fb.getInventory().getCount() == 12);
   }

   // ---------------------------------------------------------------- jobs

   @Test
   public void presenterShowsAllBrowsesZoomsRemovesAndSavesItsBounds() throws Exception {
      // Ctrl+P fills the presenter with every viewable file in the inventory.
      TestSupport.pressKey(fb, CTRL, KeyEvent.VK_P);
      final JFrame_ContentPresenter p = presenter();
      // Counted the same way the presenter title counts: only files that Regfi::isViewable
      // accepts; for example three viewable files give "Presenter  [3]", with two spaces before
      // the bracket.
      final int viewable = TestSupport.onEdt(() -> (int) Stream.of(fb.getInventory().copyRfs()).filter(Regfi::isViewable).count());
      assertTrue(viewable >= 3);
      assertEquals("Presenter  [" + viewable + "]", p.getTitle());

      final Regfi first = preview(p).getViewingRf();
      // Right then left must return to the first file, so browsing is reversible.
      presenterKey(p, 0, KeyEvent.VK_RIGHT);
      assertFalse(first.equals(preview(p).getViewingRf()));
      presenterKey(p, 0, KeyEvent.VK_LEFT);
      assertEquals(first, preview(p).getViewingRf());

      // Plus doubles the scale to 2.0 and minus brings it back to 1.0; the delta of 0.0 demands
      // exact values.
      presenterKey(p, 0, KeyEvent.VK_PLUS);
      assertEquals(2.0, preview(p).getScaledTo(), 0.0);
      presenterKey(p, 0, KeyEvent.VK_MINUS);
      assertEquals(1.0, preview(p).getScaledTo(), 0.0);

      // Remove from the viewed file's context menu drops it from the content: the count falls by
      // one and the view moves to another file.
      clickPresenterMenu(p, "Remove");
      assertEquals("Presenter  [" + (viewable - 1) + "]", p.getTitle());
      assertFalse(first.equals(preview(p).getViewingRf()));
      // The Delete key removes the next viewed file the same way.
      presenterKey(p, 0, KeyEvent.VK_DELETE);
      assertEquals("Presenter  [" + (viewable - 2) + "]", p.getTitle());

      // After the bounds change, storing the global persister writes them as four pixel properties
      // in Fileaxy.prefs.
      TestSupport.onEdt(() -> { p.setBounds(40, 50, 500, 400); return null; });
      TheApplication.INSTANCE.getGlobalPersister().store();
      final Properties prefs = new Properties();
      try (FileReader r = new FileReader(new File(TestSupport.APP_DIR, "Fileaxy.prefs"))) {
         prefs.load(r);
      }
      assertEquals("40", prefs.getProperty("presenter.window.left.pix"));
      assertEquals("50", prefs.getProperty("presenter.window.top.pix"));
      assertEquals("500", prefs.getProperty("presenter.window.width.pix"));
      assertEquals("400", prefs.getProperty("presenter.window.height.pix"));
      // A presenter constructed afterwards takes its bounds from those saved values; it is
      // disposed so that it does not count as a showing presenter later.
      final JFrame_ContentPresenter next = TestSupport.onEdt(JFrame_ContentPresenter::new);
      assertEquals(new Rectangle(40, 50, 500, 400), next.getBounds());
      TestSupport.onEdt(() -> { next.dispose(); return null; });
      // Escape hides the presenter rather than leaving it showing.
      presenterKey(p, 0, KeyEvent.VK_ESCAPE);
      assertFalse(p.isShowing());
   }

   @Test
   public void thumbnailsComeFromJavaAndTheTickedRenderersAndAreStoredOnDisk() throws Exception {
      // Ticks all three renderers, so the PNG, the video and the WebP each have one that can read
      // them.
      tick("Std. Java Imaging", true);
      tick("FFmpeg", true);
      tick("ImageMagick", true);
      final Regfi png = rf("a.png"), video = rf("clip.mp4"), webp = rf("w.webp");
      // Source widths are the original sizes: 64 for a.png (the file-name test sees 64 x 48), 160
      // for the video and 90 for the WebP.
      assertEquals(64, thumbnail(png).getSourceWidth());
      assertEquals(160, thumbnail(video).getSourceWidth());
      assertEquals(90, thumbnail(webp).getSourceWidth());

      final IconStoresService stores = TheApplication.INSTANCE.getIconStoresService();
      // The store name comes from icon size and quality, and the same name picks the disk folder
      // and blob file under previews.
      final String name = IconStoresService.getStorageName(fb.getPersister().getIconHxW(), fb.getPersister().isIconHighQuality());
      // Previews are written to the store in the background, so the test polls until all three are
      // there.
      TestSupport.waitUntil("the previews are stored", () -> Stream.of(png, video, webp).allMatch(stores.access(name)::has));
      // closeAll closes the open stores, so the blob must be on disk and the next access opens the
      // store again from its files.
      stores.closeAll();
      assertTrue(new File(TestSupport.APP_DIR, "previews/" + name + "/" + name + ".blob").length() > 0);
      // reopened from the disk files, as at the next start
      assertTrue(Stream.of(png, video, webp).allMatch(stores.access(name)::has));
   }

   @Test
   public void showMetaInfoOpensTheImagesMetadata() throws Exception {
      final Regfi png = rf("a.png");
      // item searches nested menus as well, so the meta entry is found wherever it sits inside the
      // file-name submenu.
      final JMenu fileName = fileNameSubmenu(png);
      final AbstractButton showMeta = item(fileName, "Show meta info...");
      assertNotNull(showMeta);
      TestSupport.onEdt(() -> { showMeta.doClick(); return null; });
      // The meta dialog is titled with the image's full path.
      final JDialog dialog = waitForY(YDialog_Fb_ImageMeta.class);
      assertEquals(png.getAbsolutePathName(), dialog.getTitle());
      assertTrue(texts(dialog).contains("ColorSpaceType"));
      TestSupport.onEdt(() -> { dialog.dispose(); return null; });
   }

   @Test
   public void manageCacheWritesAuditsDefragmentsAndDeletesTheCacheFiles() throws Exception {
      tick("Std. Java Imaging", true);
      final Regfi a = rf("a.png"), b = rf("b.jpg");
      thumbnail(a);
      thumbnail(b);
      final IconStoresService stores = TheApplication.INSTANCE.getIconStoresService();
      final String name = IconStoresService.getStorageName(fb.getPersister().getIconHxW(), fb.getPersister().isIconHighQuality());
      TestSupport.waitUntil("the previews are stored", () -> stores.access(name).has(a) && stores.access(name).has(b));
      final File blob = new File(TestSupport.APP_DIR, "previews/" + name + "/" + name + ".blob");

      // Queued instead of run through onEdt, because showing the overview may not return until the
      // dialog is closed.
      SwingUtilities.invokeLater(() -> YDialog_Fb_IconStoreOverview.show(fb));
      final JDialog overview = waitForY(YDialog_Fb_IconStoreOverview.class);
      final JTable table = TestSupport.onEdt(() -> find(overview, JTable.class).get(0));
      TestSupport.onEdt(() -> {
         // Selecting every row makes Write All act on every store, so the blob must have content
         // afterwards.
         table.selectAll();
         button(overview, "Write All").doClick();
         return null;
      });
      assertTrue(blob.length() > 0);

      TestSupport.onEdt(() -> { table.selectAll(); return null; });
      // Audit opens a modal dialog, so click() queues the press; the label ends with the Option
      // key sign.
      click(overview, "Audit... \u2325");
      // The keys dialog lists one entry per stored preview; only a.png is selected, so only its
      // preview is removed and b's stays.
      final JDialog keys = waitForWindow(JDialog.class, w -> "Remove Previews".equals(((JDialog) w).getTitle()));
      TestSupport.onEdt(() -> {
         @SuppressWarnings("unchecked")
         final JList<String> list = find(keys, JList.class).get(0);
         list.clearSelection();
         list.setSelectedValue("a.png", false);
         button(keys, "Remove Selection").doClick();
         return null;
      });
      assertFalse(stores.access(name).has(a));
      assertTrue(stores.access(name).has(b));

      final long before = blob.length();
      TestSupport.onEdt(() -> { button(overview, "Defragment").doClick(); return null; });
      // Defragmenting runs in the background with the table disabled; the blob shrinks once the
      // space of a's removed preview is reclaimed.
      TestSupport.waitUntil("the store is compacted", () -> blob.length() < before && table.isEnabled());

      TestSupport.onEdt(() -> { table.selectAll(); return null; });
      click(overview, "Delete");
      // The confirmation is taken as any other showing dialog, excluding both the overview and the
      // keys dialog in case the latter is still up.
      final Window question = waitForWindow(JDialog.class, w -> w != overview && w != keys);
      TestSupport.onEdt(() -> { button(question, "OK").doClick(); return null; });
      // OK deletes the selected stores, so the blob file disappears from disk.
      TestSupport.waitUntil("the cache files are deleted", () -> !blob.exists());
      TestSupport.onEdt(() -> { overview.dispose(); return null; });
   }

   @Test
   public void fileNameSubmenuShowsFileBriefAndWhatis() throws Exception {
      // The first line is the file type brief for a.png; the second is the whatis summary found
      // for the name "ls".
      assertTrue(texts(fileNameSubmenu(rf("a.png"))).contains("PNG image data, 64 x 48"));
      assertTrue(texts(fileNameSubmenu(rf("ls"))).contains("list directory contents"));
   }

   // ---------------------------------------------------------------- rules

   /** One file adds to the held content, several replace it; browsing wraps; removing the last hides. */
   @Test
   public void presenterAddsOneReplacesManyWrapsAndHidesWhenEmpty() throws Exception {
      final Regfi a = rf("a.png"), b = rf("b.jpg"), c = rf("c.jpg");
      // Clears both presenter and selection, so Ctrl+S with nothing selected must leave no
      // presenter showing.
      TestSupport.onEdt(() -> { ThePresenter.clearAll(); fb.getCommander().selectNone(); return null; });
      TestSupport.pressKey(fb, CTRL, KeyEvent.VK_S);
      assertTrue(Stream.of(Window.getWindows()).noneMatch(w -> w instanceof JFrame_ContentPresenter && w.isShowing()));

      // Selecting several files and pressing Ctrl+S replaces the content with them, giving 2.
      TestSupport.onEdt(() -> { fb.getCommander().select(true, a, b); return null; });
      TestSupport.pressKey(fb, CTRL, KeyEvent.VK_S);
      final JFrame_ContentPresenter p = presenter();
      assertEquals("Presenter  [2]", p.getTitle());

      // viewContent with one file adds it to the held content and shows it: 3 files, c at the end.
      TestSupport.onEdt(() -> fb.getCommander().viewContent(c));
      assertEquals("Presenter  [3]", p.getTitle());
      assertEquals(c, preview(p).getViewingRf());
      // Right from the last file c wraps to the first, a.
      presenterKey(p, 0, KeyEvent.VK_RIGHT);
      assertEquals(a, preview(p).getViewingRf());

      // a and b are still selected, so Ctrl+S replaces the three with those two.
      TestSupport.pressKey(fb, CTRL, KeyEvent.VK_S);
      assertEquals("Presenter  [2]", p.getTitle());
      clickPresenterMenu(p, "Remove");
      assertEquals("Presenter  [1]", p.getTitle());
      // Removing the last file hides the window and drops the count from the title.
      clickPresenterMenu(p, "Remove");
      assertFalse(p.isShowing());
      assertEquals("Presenter", p.getTitle());
      // Leaves nothing selected for the tests that follow.
      TestSupport.onEdt(() -> { fb.getCommander().selectNone(); return null; });
   }

   /** Audit with Alt finds the previews whose files are gone and removes only those. */
   @Test
   public void auditWithAltRemovesOnlyPreviewsOfMissingFiles() throws Exception {
      tick("Std. Java Imaging", true);
      final Regfi a = rf("a.png"), gone = rf("gone.jpg");
      thumbnail(a);
      thumbnail(gone);
      final IconStoresService stores = TheApplication.INSTANCE.getIconStoresService();
      final String name = IconStoresService.getStorageName(fb.getPersister().getIconHxW(), fb.getPersister().isIconHighQuality());
      TestSupport.waitUntil("the previews are stored", () -> stores.access(name).has(a) && stores.access(name).has(gone));
      // The file is deleted only after its preview is stored, so the audit has one preview without
      // a file.
      assertTrue(gone.createFileSpec().delete());

      SwingUtilities.invokeLater(() -> YDialog_Fb_IconStoreOverview.show(fb));
      final JDialog overview = waitForY(YDialog_Fb_IconStoreOverview.class);
      final AbstractButton audit = TestSupport.onEdt(() -> {
         find(overview, JTable.class).get(0).selectAll();
         return button(overview, "Audit... \u2325");
      });
      // doClick cannot add Alt, so each listener gets an event carrying ALT_MASK, queued because
      // the audit opens a modal dialog.
      SwingUtilities.invokeLater(() -> {
         for (final ActionListener l : audit.getActionListeners()) {
            l.actionPerformed(new ActionEvent(audit, ActionEvent.ACTION_PERFORMED, "", ActionEvent.ALT_MASK));
         }
      });
      // With Alt the audit asks through a dialog titled "Audit Preview Cache" instead of listing
      // keys.
      final Window question = waitForWindow(JDialog.class, w -> "Audit Preview Cache".equals(((JDialog) w).getTitle()));
      TestSupport.onEdt(() -> { button(question, "OK").doClick(); return null; });
      TestSupport.waitUntil("the missing file's preview is removed", () -> !stores.access(name).has(gone));
      assertTrue(stores.access(name).has(a));
      TestSupport.onEdt(() -> { overview.dispose(); return null; });
      // Writes an image back at gone.jpg's path, so later tests that use that file find it on
      // disk.
      TestSupport.image(gone.createFileSpec(), 1);
   }

   /** PgDn goes to the next run of equal alphanumeric prefixes, PgUp to the start of the run before. */
   @Test
   public void presenterPagesBetweenAlphanumericSeries() throws Exception {
      // Prefixes x, y and z form three runs: x1 x2, y1, z1.
      final Regfi x1 = rf("x1.jpg"), x2 = rf("x2.jpg"), y1 = rf("y1.jpg"), z1 = rf("z1.jpg");
      TestSupport.onEdt(() -> { fb.getCommander().selectNone(); fb.getCommander().select(true, x1, x2, y1, z1); return null; });
      TestSupport.pressKey(fb, CTRL, KeyEvent.VK_S);
      final JFrame_ContentPresenter p = presenter();
      assertEquals(x1, preview(p).getViewingRf());
      presenterKey(p, 0, KeyEvent.VK_PAGE_DOWN);
      assertEquals(y1, preview(p).getViewingRf());
      presenterKey(p, 0, KeyEvent.VK_PAGE_DOWN);
      assertEquals(z1, preview(p).getViewingRf());
      // From z1, PgUp goes to the start of the run before (y1), then to x1, then wraps to z1, the
      // start of the last run.
      presenterKey(p, 0, KeyEvent.VK_PAGE_UP);
      assertEquals(y1, preview(p).getViewingRf());
      presenterKey(p, 0, KeyEvent.VK_PAGE_UP);
      assertEquals(x1, preview(p).getViewingRf());
      presenterKey(p, 0, KeyEvent.VK_PAGE_UP);
      assertEquals(z1, preview(p).getViewingRf());
      presenterKey(p, 0, KeyEvent.VK_ESCAPE);
      TestSupport.onEdt(() -> { fb.getCommander().selectNone(); return null; });
   }

   /** The ticked renderers decide which kinds can be read; the last one cannot be unticked. */
   @Test
   public void renderersDecideReadableKindsAndOneAlwaysStays() throws Exception {
      // locateExec returns the program's path, or the name followed by "NOT FOUND" in brackets
      // when it is absent; gm is expected at /usr/bin.
      assertEquals("/usr/bin/gm", CliUtil2.locateExec("gm"));
      assertEquals("[no-such-renderer NOT FOUND]", CliUtil2.locateExec("no-such-renderer"));

      // Only Java imaging and GraphicsMagick stay on: the WebP is read through gm at width 90,
      // while .mp4 is unreadable with FFmpeg off.
      tick("Std. Java Imaging", true);
      tick("FFmpeg", false);
      tick("ImageMagick", false);
      tick("GraphicsMagick", true);
      final File webp = rf("w.webp").createFileSpec();
      final BufferedImage bi = TheApplication.INSTANCE.getGlobalPersister().getBuffImageCreator().createBuffImage(webp, Cancel.NO_CANCELER);
      assertEquals(90, bi.getWidth());
      assertFalse(TheApplication.INSTANCE.getGlobalPersister().getBuffImageCreator().isReadableKind(".mp4"));

      // With gm off no ticked renderer reads WebP, so the kind is rejected and createBuffImage
      // gives null.
      tick("GraphicsMagick", false);
      assertFalse(TheApplication.INSTANCE.getGlobalPersister().getBuffImageCreator().isReadableKind(".webp"));
      assertNull(TheApplication.INSTANCE.getGlobalPersister().getBuffImageCreator().createBuffImage(webp, Cancel.NO_CANCELER));

      // Unticking the last renderer is refused: the box stays ticked and .png stays readable.
      tick("Std. Java Imaging", false);
      assertTrue(TestSupport.onEdt(() -> checkBox("Std. Java Imaging").isSelected()));
      assertTrue(TheApplication.INSTANCE.getGlobalPersister().getBuffImageCreator().isReadableKind(".png"));
   }

   // ---------------------------------------------------------------- helpers

   private static void run(final String... cmd) throws IOException, InterruptedException {
      // inheritIO sends the program's output to the test log; a nonzero exit code fails the setup.
      assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
   }

   private static Regfi rf(final String name) throws Exception {
      // First inventory file whose name matches exactly; get throws if the name was not imported.
      return TestSupport.onEdt(() -> Stream.of(fb.getInventory().copyRfs()).filter(r -> r.getFileName().equals(name)).findFirst().get());
   }

   private static JFrame_ContentPresenter presenter() throws Exception {
      return waitForWindow(JFrame_ContentPresenter.class);
   }

   private static JComponent_ScalingPreview preview(final JFrame_ContentPresenter p) throws Exception {
      return TestSupport.onEdt(() -> shownPreview(p));
   }

   /** The main pane's preview; the left pane stays hidden while its divider is closed. */
   private static JComponent_ScalingPreview shownPreview(final JFrame_ContentPresenter p) {
      // The presenter holds two previews; the one whose grandparent is visible is in the main
      // pane.
      return find(p, JComponent_ScalingPreview.class).stream().filter(c -> c.getParent().getParent().isVisible()).findFirst().get();
   }

   /** Runs the action that the presenter binds to the key. */
   private static void presenterKey(final JFrame_ContentPresenter p, final int modifiers, final int keyCode) throws Exception {
      // Looks up the keystroke in each component's WHEN_IN_FOCUSED_WINDOW map and runs the first
      // bound action directly, so no focus or real key event is needed.
      TestSupport.onEdt(() -> {
         final KeyStroke ks = KeyStroke.getKeyStroke(keyCode, modifiers);
         for (final JComponent c : find(p, JComponent.class)) {
            final Object key = c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(ks);
            final Action action = key == null ? null : c.getActionMap().get(key);
            if (action != null) {
               action.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, ""));
               return null;
            }
         }
         throw new AssertionError("no binding for " + ks);
      });
      // Lets the work queued by the action finish before the caller asserts.
      TestSupport.flushEdt();
   }

   /** Clicks an item of the right-click menu of the viewed file, as the popup factory builds it. */
   private static void clickPresenterMenu(final JFrame_ContentPresenter p, final String text) throws Exception {
      TestSupport.onEdt(() -> {
         final JComponent_ScalingPreview view = shownPreview(p);
         // A right-button press at (5, 5) marked as popup trigger, as the menu constructor would
         // get from a real right click.
         final MouseEvent e = new MouseEvent(view, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, true, MouseEvent.BUTTON3);
         // The menu is built for the file the main pane is viewing, and the item is clicked
         // without showing the popup.
         item(new JMenu_Fb_PresenterFile(p, p.getInvokingBrowser(), e, view.getViewingRf()), text).doClick();
         return null;
      });
      TestSupport.flushEdt();
   }

   /** The file-name submenu at the top of a file's context menu in the browser. */
   private static JMenu fileNameSubmenu(final Regfi rf) throws Exception {
      return TestSupport.onEdt(() -> {
         final Component at = fb.getUi().getOwningWindow();
         final MouseEvent e = new MouseEvent(at, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, true, MouseEvent.BUTTON3);
         final JMenu_Fb_Rf menu = new JMenu_Fb_Rf(fb, e, rf);
         // The submenu whose text equals the file name is the file-name submenu; get throws if it
         // is missing.
         return (JMenu) Stream.of(menu.getMenuComponents()).filter(c -> c instanceof JMenu && rf.getFileName().equals(((JMenu) c).getText()))
               .findFirst().get();
      });
   }

   /**
    * Depth-first through nested menus; returns null when no item has the text, so callers must
    * check before use.
    */
   private static AbstractButton item(final JMenu menu, final String text) {
      for (final Component c : menu.getMenuComponents()) {
         if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
         if (c instanceof JMenu) {
            final AbstractButton inner = item((JMenu) c, text);
            if (inner != null) return inner;
         }
      }
      return null;
   }

   /**
    * Gathers every label, button and text field text, one per line, so tests can search a window's
    * or menu's text with contains.
    */
   private static String texts(final Container root) throws Exception {
      return TestSupport.onEdt(() -> {
         final StringBuilder sb = new StringBuilder();
         final List<Component> all = new ArrayList<>(find(root, Component.class));
         // A JMenu keeps its items in its popup rather than as its own children, so they are
         // walked separately.
         if (root instanceof JMenu) {
            for (final Component c : ((JMenu) root).getMenuComponents()) all.addAll(find((Container) c, Component.class));
         }
         for (final Component c : all) {
            if (c instanceof JLabel) sb.append(((JLabel) c).getText()).append('\n');
            if (c instanceof AbstractButton) sb.append(((AbstractButton) c).getText()).append('\n');
            if (c instanceof JTextComponent) sb.append(((JTextComponent) c).getText()).append('\n');
         }
         return sb.toString();
      });
   }

   /** Ticks or clears an Options tab checkbox as the user does, by clicking it when it differs. */
   private static void tick(final String text, final boolean selected) throws Exception {
      // Selecting the Options tab makes the browser build the panel that holds the renderer
      // checkboxes.
      TestSupport.onEdt(() -> {
         final JTabs_Secondary tabs = find((Container) fb.getUi().getOwningWindow(), JTabs_Secondary.class).get(0);
         tabs.setSelectedTab(JTabs_Secondary.ESecondaryTab.Options);
         return null;
      });
      // Polls until the checkbox exists; an exception while the panel is still being built counts
      // as not ready.
      TestSupport.waitUntil("the options are built", () -> {
         try {
            return checkBox(text) != null;
         } catch (final Exception e) {
            return false;
         }
      });
      TestSupport.onEdt(() -> {
         final AbstractButton box = checkBox(text);
         // A disabled box would ignore the click, so it is reported by name.
         assertTrue(text + " usable", box.isEnabled());
         // Clicks only when the state differs, so tick(x, true) twice leaves the box ticked
         // instead of toggling it back.
         if (box.isSelected() != selected) box.doClick();
         return null;
      });
      TestSupport.flushEdt();
   }

   /**
    * Exact-text match over the whole window; null when missing, which the wait in tick relies on.
    */
   private static AbstractButton checkBox(final String text) {
      return find((Container) fb.getUi().getOwningWindow(), JCheckBox.class).stream()
            .filter(b -> text.equals(b.getText())).findFirst().orElse(null);
   }

   private static RfThumbnailIcon thumbnail(final Regfi rf) throws Exception {
      // Asks for the icon at the persister's size and quality, the same pair that names the
      // preview store.
      final RfThumbnailIcon icon = TestSupport.onEdt(() -> (RfThumbnailIcon) rf.access().getIcon(fb.getPersister().getIconHxW(), fb.getPersister().isIconHighQuality()));
      // The label serves as the component to repaint when a deferred image arrives.
      final JLabel tile = new JLabel(icon);
      // getBufferedImageOrDefer is polled until it returns an image instead of null.
      TestSupport.waitUntil("a preview of " + rf.getFileName(), () -> icon.getBufferedImageOrDefer(tile) != null);
      return icon;
   }

   private static AbstractButton button(final Container root, final String text) {
      // Exact-text match; get throws when no button has that text.
      return find(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
   }

   /** Clicks later, for buttons that open a modal dialog. */
   private static void click(final Container root, final String text) throws Exception {
      // Looks the button up on the event thread, then queues the click so a modal dialog it opens
      // does not block the caller.
      final AbstractButton b = TestSupport.onEdt(() -> button(root, text));
      SwingUtilities.invokeLater(b::doClick);
   }

   /** The window of the newest showing dialog of a YWindow class. */
   private static <YW extends YWindow> JDialog waitForY(final Class<YW> type) throws Exception {
      // Waits for a showing instance of the YWindow type and returns the dialog it wraps.
      TestSupport.waitUntil(type.getSimpleName() + " shows", () -> YWindow.streamInstances(type, Window::isShowing).findAny().isPresent());
      return (JDialog) YWindow.streamInstances(type, Window::isShowing).findAny().get().getDelegateWindow();
   }

   private static <T extends Window> T waitForWindow(final Class<T> type) throws Exception {
      return waitForWindow(type, w -> true);
   }

   /**
    * Returns the first showing window that is of the type and passes the extra test, after polling
    * until one appears.
    */
   private static <T extends Window> T waitForWindow(final Class<T> type, final Predicate<Window> also) throws Exception {
      TestSupport.waitUntil(type.getSimpleName() + " shows",
            () -> Stream.of(Window.getWindows()).anyMatch(w -> type.isInstance(w) && w.isShowing() && also.test(w)));
      return type.cast(Stream.of(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing() && also.test(w)).findFirst().get());
   }

   /**
    * Depth-first list including the root itself, in component order, so get(0) is the outermost
    * match.
    */
   private static <T> List<T> find(final Container root, final Class<T> type) {
      final List<T> found = new ArrayList<>();
      if (type.isInstance(root)) found.add(type.cast(root));
      for (final Component c : root.getComponents()) {
         if (c instanceof Container) found.addAll(find((Container) c, type));
         else if (type.isInstance(c)) found.add(type.cast(c));
      }
      return found;
   }
}
