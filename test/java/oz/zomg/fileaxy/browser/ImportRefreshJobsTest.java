/*
 * Checks that a browser's inventory follows the disk after a refresh, and that the drop commands
 * remove files from the browser while leaving them on disk. Each test imports a folder through
 * imported, which also brings the Path tab to the front, changes files with Files.writeString and
 * TestSupport.delete, then triggers F5, Refresh Each, a single folder's refresh or the folder
 * watcher, and waits until the file names from ImportJobsTest.names match. The drop test runs four
 * commands one after another on the same browser, each shrinking the inventory, and then checks
 * that all five files still exist.
 */
package oz.zomg.fileaxy.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;

import org.junit.BeforeClass;
import org.junit.Test;

import oz.zomg.fileaxy.TestSupport;
import oz.zomg.fileaxy.browser.associator.Associator_Path;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.SeriesController_Path;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.folder.BrowserFolderAttributes;
import oz.zomg.fileaxy.gui.factory.MenuItemFactory;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_Application;
import oz.zomg.fileaxy.gui.menu.associator.JMenu_ChoosePath;

/** Refresh (F5, the Path tab, a folder, Automatic Refresh) and the Drop commands. */
public class ImportRefreshJobsTest {

   @BeforeClass
   public static void start() throws Exception {
      // Runs once for the class; each test opens its own browser.
      TestSupport.launch();
   }

   @Test
   public void f5ReadsNewFilesAndDropsVanishedOnes() throws Exception {
      final File dir = TestSupport.folder("f5", "keep.txt", "gone.txt", "sub/s.txt");
      final FilesBrowser fb = imported(dir, 3);
      // One file is added inside the sub-folder and one deleted at the top, so F5 must both add
      // and remove, recursively.
      Files.writeString(new File(dir, "sub/new.txt").toPath(), "new");
      TestSupport.delete(new File(dir, "gone.txt"));

      // Pressed directly, not queued, since F5 opens no dialog.
      TestSupport.pressKey(fb, 0, KeyEvent.VK_F5);
      TestSupport.waitUntil("the inventory matches the disk", () -> ImportJobsTest.names(fb).equals(Set.of("keep.txt", "s.txt", "new.txt")));
   }

   @Test
   public void pathTabRefreshEachAndAFoldersRefreshCatchUpWithTheDisk() throws Exception {
      final File dir = TestSupport.folder("pt", "p1.txt", "p2.txt", "in/i1.txt");
      final FilesBrowser fb = imported(dir, 3);
      Files.writeString(new File(dir, "p3.txt").toPath(), "p3");
      TestSupport.delete(new File(dir, "p1.txt"));

      // The Path associator, needed to build the imported-path refresh menu.
      final Associator_Path paths = (Associator_Path) fb.getAssociatorCast(EAssociation.PATH);
      // Builds the refresh menu from a synthetic press and takes its item starting with "Refresh
      // Each".
      final AbstractButton each = TestSupport.onEdt(() -> ImportJobsTest.find(
         JMenu_ChoosePath.createImportedPath_Refresh(paths, click(fb)), AbstractButton.class, b -> b.getText().startsWith("Refresh Each")));
      TestSupport.onEdt(() -> {
         each.doClick();
         return null;
      });
      // p1 is gone and p3 has come in; the sub-folder's file is unchanged.
      TestSupport.waitUntil("Refresh Each catches up", () -> ImportJobsTest.names(fb).equals(Set.of("p2.txt", "p3.txt", "i1.txt")));

      // A folder's Refresh catches up that folder and its sub-folders.
      final File in = new File(dir, "in");
      Files.writeString(new File(in, "i2.txt").toPath(), "i2");
      TestSupport.delete(new File(in, "i1.txt"));
      TestSupport.onEdt(() -> {
         // Refreshes only the in folder and its sub-folders.
         Associator_Path.get(fb, in).refreshSubirectoriesAndFiles();
         return null;
      });
      // i1 is replaced by i2, while the top-level files stay as they were.
      TestSupport.waitUntil("the folder catches up", () -> ImportJobsTest.names(fb).equals(Set.of("p2.txt", "p3.txt", "i2.txt")));
   }

   @Test
   public void automaticRefreshFollowsChangesMadeOutsideTheProgram() throws Exception {
      final File dir = TestSupport.folder("auto", "a1.txt", "a2.txt");
      final FilesBrowser fb = imported(dir, 2);
      final SeriesController_Path scp = TestSupport.onEdt(() -> Associator_Path.get(fb, dir));
      TestSupport.onEdt(() -> {
         // watch toggles the watcher: this first call switches it on, and the second call below
         // switches it off.
         scp.watch();
         return null;
      });
      assertTrue(fb.getPathsFavorited().isWatcher(dir));

      Files.writeString(new File(dir, "a3.txt").toPath(), "a3");
      // The file is added while the watcher runs, so no refresh command is needed.
      TestSupport.waitUntil("a created file appears", () -> ImportJobsTest.names(fb).contains("a3.txt"));
      TestSupport.delete(new File(dir, "a1.txt"));
      // The deletion also reaches the inventory through the watcher alone.
      TestSupport.waitUntil("a deleted file leaves", () -> ImportJobsTest.names(fb).equals(Set.of("a2.txt", "a3.txt")));

      // Switched off again, the watcher no longer imports.
      TestSupport.onEdt(() -> {
         scp.watch();
         return null;
      });
      assertFalse(fb.getPathsFavorited().isWatcher(dir));
   }

   @Test
   public void dropCommandsLeaveTheBrowserAndKeepTheDisk() throws Exception {
      final File dir = TestSupport.folder("drop", "d1.txt", "d2.txt", "d3.txt", "sub/s1.txt", "sub/s2.txt");
      final FilesBrowser fb = imported(dir, 5);
      final Commander cmdr = fb.getCommander();

      // Drop Selection, of a part of the files.
      TestSupport.onEdt(() -> {
         // d1 is selected first, so removeSelection drops just that one file.
         cmdr.select(true, pick(fb, "d1.txt"));
         cmdr.removeSelection();
         return null;
      });
      assertEquals(Set.of("d2.txt", "d3.txt", "s1.txt", "s2.txt"), ImportJobsTest.names(fb));

      // Drop 1
      TestSupport.onEdt(() -> {
         // Drops the first file named d2.txt.
         cmdr.remove(pick(fb, "d2.txt")[0]);
         return null;
      });
      assertEquals(Set.of("d3.txt", "s1.txt", "s2.txt"), ImportJobsTest.names(fb));

      // Drop Paths of the sub-folder takes its files and its imported path.
      final File sub = new File(dir, "sub");
      // The sub-folder's controller is wrapped in folder attributes, from which the Drop Paths
      // item is built.
      final JMenuItem dropPaths = TestSupport.onEdt(() -> MenuItemFactory.createJMenuItem_DropPaths(new BrowserFolderAttributes(Associator_Path.get(fb, sub))));
      TestSupport.onEdt(() -> {
         dropPaths.doClick();
         return null;
      });
      // Dropping the path takes both of the sub-folder's files.
      assertEquals(Set.of("d3.txt"), ImportJobsTest.names(fb));

      // Drop All from the Application menu.
      final JMenu_Fb_Application menu = TestSupport.onEdt(() -> new JMenu_Fb_Application(fb, null));
      // The Application menu is built for this browser, and its item is found by its exact text.
      final AbstractButton dropAll = ImportJobsTest.find(menu, AbstractButton.class, b -> "Drop All".equals(b.getText()));
      TestSupport.onEdt(() -> {
         dropAll.doClick();
         return null;
      });
      // Drop All empties the inventory.
      assertTrue(fb.getInventory().isEmpty());
      // Every file, including those dropped earlier, is still a regular file on disk.
      for (final String f : new String[] {"d1.txt", "d2.txt", "d3.txt", "sub/s1.txt", "sub/s2.txt"}) {
         assertTrue(f, new File(dir, f).isFile());
      }
   }

   // -- helpers --------------------------------------------------------------------------------

   private static FilesBrowser imported(final File dir, final int count) throws Exception {
      // Waits for all count files, so later disk changes are not mixed up with the first import.
      final FilesBrowser fb = TestSupport.onEdt(() -> BrowserFactory.create(new File[] {dir}));
      TestSupport.waitUntil(count + " files are imported", () -> fb.getInventory().getCount() == count);
      // The folder commands live on the Path tab, so it is the one showing.
      TestSupport.onEdt(() -> fb.getCommander().viewTab(EAssociation.PATH));
      return fb;
   }

   private static Regfi[] pick(final FilesBrowser fb, final String name) {
      // Every inventory file with that name, as an array, since the Commander calls take arrays.
      return fb.getInventory().stream().filter(rf -> rf.createFileSpec().getName().equals(name)).toArray(Regfi[]::new);
   }

   private static MouseEvent click(final FilesBrowser fb) {
      // A plain left-button press at (1,1) on the browser's window, used only as the event the
      // refresh menu is built from.
      return new MouseEvent(fb.getUi().getOwningWindow(), MouseEvent.MOUSE_PRESSED, 0L, 0, 1, 1, 1, false, MouseEvent.BUTTON1);
   }
}
