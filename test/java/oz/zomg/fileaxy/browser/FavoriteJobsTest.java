/*
 * Drives one shared browser, opened on a scratch folder of six files, through favorites from end
 * to end: adding folders with Ctrl+D and a file chooser, flagging them in the favorites table, and
 * checking the effect in the move menu, in the saved favorites file and in a browser rebuilt from
 * its saved folder. The three job tests share the static dir and fb set up once in start, so
 * favorites added by one test stay for the others, and each test that sets a flag clears it again
 * at its end. The rule tests make their own PathsFavorited on fb and check loading, storing,
 * prefix protection, duplicate adds and renames directly. savedFavoriteLines and restore are the
 * two ends of the save-then-read-back path.
 */
package oz.zomg.fileaxy.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

import oz.zomg.fileaxy.TestSupport;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.folder.FolderCentral;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_MoveCopyUndo;

/**
 * Favorites: Ctrl+D adds folders, which then appear in the move menu and in Fileaxy-favorite.dirs;
 * "Protected" blocks moves inside the folder; "Automatic" follows the folder through the watcher.
 */
public class FavoriteJobsTest {

   /**
    * Scratch folder holding alpha, beta and gamma subfolders plus top.txt; the automatic test
    * later adds an auto subfolder inside it.
    */
   private static File dir;
   /**
    * The browser launched on dir; every job test and the hasFile and setFlag helpers act on this
    * one instance.
    */
   private static FilesBrowser fb;

   @BeforeClass
   public static void start() throws Exception {
      // Six file paths give the six files counted below; the alpha, beta and gamma folders come
      // from the paths' parents.
      dir = TestSupport.folder("favorites", "alpha/one.txt", "alpha/two.txt", "beta/x.jpg", "beta/y.txt", "gamma/z.txt", "top.txt");
      TestSupport.launch(dir.getPath());
      fb = TestSupport.newest();
      // The import can still be running when launch returns, so tests wait on the inventory count
      // instead of reading it at once.
      TestSupport.waitUntil("6 files are imported", () -> fb.getInventory().getCount() == 6);
   }

   @Test
   public void ctrlDAddsChosenFoldersWhichAppearInTheMoveMenuAndAreSaved() throws Exception {
      final File alpha = new File(dir, "alpha"), beta = new File(dir, "beta");
      // The key is pressed later so this thread is still free to reach the chooser that Ctrl+D
      // opens, instead of being held by it.
      TestSupport.pressKeyLater(fb, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_D);
      final JFileChooser chooser = TestSupport.chooser();
      // Selecting and approving run on the Swing event thread; choosing two folders at once checks
      // that a multiple selection adds each one.
      TestSupport.onEdt(() -> {
         chooser.setSelectedFiles(new File[] { alpha, beta });
         chooser.approveSelection();
         return null;
      });
      // Favorites are added after the chooser closes, so the test polls for both instead of
      // asserting at once.
      TestSupport.waitUntil("both are favorites", () -> fb.getPathsFavorited().isFavorite(alpha) && fb.getPathsFavorited().isFavorite(beta));

      // Builds a fresh move menu as opening it would, and keeps only the text of its items;
      // favorites are listed by folder name, so alpha and beta appear as bare names.
      final List<String> items = TestSupport.onEdt(() -> Stream.of(new JMenu_Fb_MoveCopyUndo(fb, null, FileUtil.EPathOperation.MOVE).getMenuComponents())
         .filter(JMenuItem.class::isInstance).map(c -> ((JMenuItem) c).getText()).collect(Collectors.toList()));
      assertTrue(items.toString(), items.contains("alpha") && items.contains("beta"));

      final List<String> lines = Arrays.asList(savedFavoriteLines());
      // A saved line reads protected;auto-sync;path, so a newly added favorite is saved as
      // false;false followed by its absolute path.
      assertTrue(lines.toString(), lines.contains("false;false;" + alpha.getAbsolutePath()) && lines.contains("false;false;" + beta.getAbsolutePath()));
      // Rebuilding from the saved folder proves the favorites survive a restart and are not only
      // held in memory.
      final FilesBrowser restored = restore();
      assertTrue(restored.getPathsFavorited().isFavorite(alpha) && restored.getPathsFavorited().isFavorite(beta));
   }

   @Test
   public void protectedFavoriteBlocksMovesAndRenamesInsideIt() throws Exception {
      final File gamma = new File(dir, "gamma");
      final PathsFavorited favs = fb.getPathsFavorited();
      // Adds gamma directly instead of through the chooser; it runs on the event thread because
      // the favorites table changes with it.
      TestSupport.onEdt(() -> favs.addFavorites(gamma.getAbsolutePath()));
      setFlag(gamma, 0, true); // the Protected column, as a click on its check box

      // z.txt is the one file under gamma, found in the shared inventory by name.
      final Regfi z = TestSupport.onEdt(() -> fb.getInventory().stream().filter(rf -> rf.getFileName().equals("z.txt")).findAny().get());
      assertTrue(favs.isResidentOfProtectedFavorite(z));
      // The keys refuse what the menus refuse: F2 renames, Ctrl+; moves and Ctrl+Delete trashes nothing inside it.
      TestSupport.onEdt(() -> { fb.getCommander().selectExclusively(new Regfi[] { z }); return null; });
      TestSupport.pressKeyLater(fb, 0, KeyEvent.VK_F2);
      TestSupport.pressKeyLater(fb, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_SEMICOLON);
      TestSupport.pressKeyLater(fb, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_DELETE);
      // The keys are posted later and any dialog would open asynchronously, so the test waits a
      // second and flushes the event thread before looking for one.
      Thread.sleep(1000L);
      TestSupport.flushEdt();
      // A rename, move or trash that was not refused would show its dialog, so no showing dialog
      // means each key was refused.
      assertFalse("no dialog asks", Stream.of(Window.getWindows()).anyMatch(w -> w instanceof java.awt.Dialog && w.isShowing()));
      assertTrue(new File(gamma, "z.txt").exists());
      TestSupport.onEdt(() -> {
         // Calls moveDir directly with gamma itself as the source, so protection is checked for
         // the folder and not only for files inside it.
         fb.getFsCommand().moveDir(null, gamma, new File(dir, "alpha"));
         return null;
      });
      TestSupport.flushEdt();
      assertTrue("a protected folder stays", gamma.isDirectory() && !new File(dir, "alpha/gamma").exists());
      final List<String> items = TestSupport.onEdt(() -> Stream.of(new JMenu_Fb_MoveCopyUndo(fb, null, FileUtil.EPathOperation.MOVE).getMenuComponents())
         .filter(JMenuItem.class::isInstance).map(c -> ((JMenuItem) c).getText()).collect(Collectors.toList()));
      // alpha and beta from the other test may still be listed; only the protected gamma must be
      // missing.
      assertFalse("a protected favorite is no move target: " + items, items.contains("gamma"));

      // The protected flag is the first field, so gamma is now saved as true;false.
      assertTrue(Arrays.asList(savedFavoriteLines()).contains("true;false;" + gamma.getAbsolutePath()));

      // Clearing the flag lifts protection from z at once and leaves gamma unprotected on the
      // shared browser.
      setFlag(gamma, 0, false);
      assertFalse(favs.isResidentOfProtectedFavorite(z));
   }

   @Test
   public void automaticFavoriteFollowsNewFilesAndIsWatchedAgainAfterARestart() throws Exception {
      final File auto = new File(dir, "auto");
      // The auto folder is made after the import, so first.txt reaches the inventory only once the
      // Automatic flag takes the folder in.
      auto.mkdirs();
      Files.writeString(new File(auto, "first.txt").toPath(), "1");
      final PathsFavorited favs = fb.getPathsFavorited();
      TestSupport.onEdt(() -> favs.addFavorites(auto.getAbsolutePath()));
      // Column 3 of the favorites table holds the Automatic check box.
      setFlag(auto, 3, true); // the Automatic column
      TestSupport.waitUntil("the folder is imported", () -> hasFile("first.txt"));
      // Following the folder means its path is registered with the shared path watcher service.
      assertTrue(FolderCentral.INSTANCE.getPathWatcherService().isRegistered(auto.toPath()));

      // second.txt is written after watching began, so only the watcher can bring it into the
      // inventory.
      Files.writeString(new File(auto, "second.txt").toPath(), "2");
      TestSupport.waitUntil("a new file in the folder is imported", () -> hasFile("second.txt"));

      // auto-sync is the second field, so the line reads false;true and the path.
      assertTrue(Arrays.asList(savedFavoriteLines()).contains("false;true;" + auto.getAbsolutePath()));
      final FilesBrowser restored = restore();
      // The restored browser reads the flag back and re-imports the folder on its own.
      assertTrue(restored.getPathsFavorited().isWatcher(auto));
      TestSupport.waitUntil("the restored browser re-imports the folder",
         () -> restored.getInventory().stream().anyMatch(rf -> rf.getFileName().equals("second.txt")));

      // Clears the Automatic flag again on the shared browser.
      setFlag(auto, 3, false);
   }

   /*--- Rules ---*/

   @Test
   public void storedLinesAreReadBackWithFlagsSeparatorsInPathsAndShortLinesDropped() throws Exception {
      // The rules file sits in the test home, away from any browser's folder, and is loaded into
      // its own PathsFavorited so fb's favorites are untouched.
      final File file = new File(TestSupport.HOME, "rules-favorite.dirs");
      // A folder name holding a semicolon checks that only the first two separators split a line
      // and the rest belongs to the path.
      final File semi = new File(dir, "semi;colon");
      // Four lines: a header comment, TRUE in capitals, yes in the auto-sync field, and a line
      // with only two fields, then an empty line.
      Files.writeString(file.toPath(), String.join("\n",
         "# protected ; auto-sync ; favorite path [UTF-8]",
         "TRUE;false;" + new File(dir, "alpha").getAbsolutePath(),
         "false;yes;" + semi.getAbsolutePath(),
         "true;" + dir.getAbsolutePath(),
         ""));
      final PathsFavorited favs = TestSupport.onEdt(() -> {
         final PathsFavorited p = new PathsFavorited(fb);
         p.load(file);
         return p;
      });
      // The two-field line for dir is dropped, leaving alpha and the semicolon folder.
      assertEquals(2, favs.getFavoriteDirs().length);
      // TRUE counts as protected, so case is ignored when the flag is read.
      assertTrue(favs.getFavoriteDir(new File(dir, "alpha")).isProtect());
      assertFalse("only \"true\" is true", favs.getFavoriteDir(semi).isAutoSync());
      assertTrue(favs.isFavorite(semi));

      // changed lines are rewritten in the program's own form, unchanged ones are not written again
      assertTrue(favs.store(file));
      // The header comment is written back as the first line.
      assertEquals("# protected ; auto-sync ; favorite path [UTF-8]", Files.readAllLines(file.toPath()).get(0));
      assertTrue(Files.readAllLines(file.toPath()).contains("true;false;" + new File(dir, "alpha").getAbsolutePath()));
      // Back-dates the file to 1000 ms; storing again with nothing changed must leave that time,
      // showing the file was not rewritten although store still returns true.
      assertTrue(file.setLastModified(1000L));
      assertTrue(favs.store(file));
      assertEquals(1000L, file.lastModified());
   }

   @Test
   public void protectionCoversChildFoldersButNotSiblingsThatShareAPrefix() throws Exception {
      // A fresh PathsFavorited on fb, not fb's own, so the protection set here reaches no other
      // test.
      final PathsFavorited favs = new PathsFavorited(fb);
      final File beta = new File(dir, "beta");
      // addFavorites returns what it added, which setAllFavorites then takes as the full list.
      favs.setAllFavorites(favs.addFavorites(beta.getAbsolutePath()));
      assertFalse("a new favorite is unprotected", favs.isProtected(beta));
      TestSupport.onEdt(() -> {
         // Toggling runs on the event thread, as a click in the table would.
         favs.getFavoriteDir(beta).toggleProtect(favs);
         return null;
      });
      assertTrue(favs.isProtected(beta));
      // Protection covers any path below beta, however deep.
      assertTrue(favs.isProtected(new File(beta, "child/deeper")));
      // betamax starts with the same letters as beta but is not under it, so it stays unprotected.
      assertFalse(favs.isProtected(new File(dir, "betamax")));
      // A null file is simply not protected.
      assertFalse(favs.isProtected((File) null));

      favs.removeFavorites(favs.getFavoriteDir(beta));
      assertFalse("removing the favorite lifts protection", favs.isProtected(new File(beta, "child")));
   }

   @Test
   public void addingAFolderThatIsAlreadyAFavoriteAddsNothing() throws Exception {
      final PathsFavorited favs = new PathsFavorited(fb);
      final String alpha = new File(dir, "alpha").getAbsolutePath();
      // alpha twice in one call is added once, and a later call with it adds nothing.
      assertEquals(1, favs.addFavorites(alpha, alpha).length);
      assertEquals(0, favs.addFavorites(alpha).length);
      assertEquals(1, favs.getFavoriteDirs().length);
   }

   @Test
   public void aRenamedFavoriteKeepsItsFlags() throws Exception {
      final PathsFavorited favs = new PathsFavorited(fb);
      final File old = new File(dir, "old-name"), renamed = new File(dir, "new-name");
      // Both folders exist on disk before the rename is reported.
      old.mkdirs();
      renamed.mkdirs();
      TestSupport.onEdt(() -> {
         favs.addFavorites(old.getAbsolutePath());
         favs.getFavoriteDir(old).toggleProtect(favs);
         // Reports old as renamed to renamed, as after a rename on disk; the favorite moves to the
         // new path and keeps its protect flag.
         favs.renamedDirectory(old, renamed);
         return null;
      });
      assertFalse(favs.isFavorite(old));
      assertTrue(favs.getFavoriteDir(renamed).isProtect());
      assertTrue(favs.isProtected(renamed));
   }

   /*--- helpers ---*/

   private static boolean hasFile(final String name) {
      // Checks the shared browser's inventory by file name.
      return fb.getInventory().stream().anyMatch(rf -> rf.getFileName().equals(name));
   }

   /** Sets a check box column of the favorites table as the table's editor does. */
   private static void setFlag(final File folder, final int column, final boolean value) throws Exception {
      TestSupport.onEdt(() -> {
         final JTable table = fb.getPathsFavorited().getTableModel().getJTable();
         for (int row = 0; row < table.getModel().getRowCount(); row++) {
            // Column 2 holds the path text; the first row whose text contains the folder's name is
            // set, and an AssertionError is thrown when none does.
            if (table.getModel().getValueAt(row, 2).toString().contains(folder.getName())) {
               // Sets the value on the table model, as the check box editor does.
               table.getModel().setValueAt(value, row, column);
               return null;
            }
         }
         throw new AssertionError("no row for " + folder);
      });
   }

   /** Saves every browser as quitting does, and returns this browser's favorite lines. */
   private static String[] savedFavoriteLines() throws Exception {
      TestSupport.onEdt(() -> {
         // Writes every browser's state at once, as quitting does.
         PersisterUtil.persistAll(false);
         return null;
      });
      // Each browser keeps its favorites file in its own folder, named by its UUID.
      final File file = new File(fb.getPersister().getBrowserUuidDir(), "Fileaxy-favorite.dirs");
      // Drops header comments and empty lines, leaving one entry per favorite.
      return Files.readAllLines(file.toPath()).stream().filter(s -> !s.startsWith("#") && !s.isEmpty()).toArray(String[]::new);
   }

   /** The browser as the next start reads it back from its folder. */
   private static FilesBrowser restore() throws Exception {
      // The folder name is the browser's UUID, which create uses to rebuild the browser from that
      // folder.
      final UUID uuid = UUID.fromString(fb.getPersister().getBrowserUuidDir().getName());
      return TestSupport.onEdt(() -> BrowserFactory.create(uuid, 0));
   }

}
