/*
 * Builds a folder of thirteen files in which five pairs are byte-identical, launches the program
 * on it, and drives the Duplicates tab's menus, Ctrl+U and Ctrl+Z, checking the files on disk and
 * in the trash folder under the home folder. The tests run in name order and share state: a_ forms
 * the groups that the later group menus are built from. f_ expects the trash to hold only its own
 * two files, which holds because d_ moves nothing and e_ undoes its move. The helpers name files,
 * adding the folder to x.txt and y.txt, and click menu items on the event thread.
 */
package oz.zomg.fileaxy.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import oz.zomg.fileaxy.TestSupport;
import oz.zomg.fileaxy._common.gui.impl.JMenuItem_File;
import oz.zomg.fileaxy.browser.associator.Associator_Duplicate;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.browser.series.SeriesController_Duplicates;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.gui.menu.associator.JMenu_InventoryDuplicates;
import oz.zomg.fileaxy.gui.menu.file.JMenu_Fb_Rf;
import oz.zomg.fileaxy.gui.menu.series.JMenu_Series_Duplicates;

/**
 * Duplicates tab: "Check Again" groups byte-identical files, Ctrl+U and the file menu select by
 * duplication, and the group menu moves surplus copies to the trash, undoably.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DuplicateJobsTest {

   /**
    * Emptied and recreated before the launch, so each test's listing of it shows only the moves
    * made here.
    */
   private static final File TRASH = new File(TestSupport.HOME, ".local/share/Trash/files");
   private static File dir;
   private static FilesBrowser fb;

   @BeforeClass
   public static void start() throws Exception {
      // unrel.png must end up in no group, as a_ and b_ check; the copy made below is the byte
      // copy of orig.png.
      dir = TestSupport.folder("dups", "orig.png", "unrel.png");
      new File(dir, "other").mkdir();
      Files.copy(new File(dir, "orig.png").toPath(), new File(dir, "other/copy-of-orig.png").toPath());
      // t1 and t2 are both eight bytes long yet differ, so a group needs equal bytes, not just
      // equal size.
      write("t1.txt", "abcdefgh", 0);
      write("t2.txt", "zyxwvuts", 0);
      // An age of 1,000,000 moves the time 10,000,000 ms (about 2.8 hours) back, and 2,000,000
      // moves it 20,000,000 ms back.
      write("keep/k1.txt", "kept words", 1_000_000L);
      write("keep/k2.txt", "kept words", 2_000_000L);
      write("news/n1.txt", "newer words", 1_000_000L);
      write("news/n2.txt", "newer words", 2_000_000L);
      write("a/x.txt", "pair in two folders", 0);
      write("b/x.txt", "pair in two folders", 0);
      write("a/y.txt", "other pair in two folders", 0);
      write("b/y.txt", "other pair in two folders", 0);
      TestSupport.delete(TRASH);
      TRASH.mkdirs();
      TestSupport.launch(dir.getPath());
      fb = TestSupport.newest();
      TestSupport.waitUntil("13 files are imported", () -> fb.getInventory().getCount() == 13);
   }

   @Test
   public void a_checkAgainShowsGroupsOfByteIdenticalFilesOnly() throws Exception {
      final Associator_Duplicate ass = fb.getAssociatorCast(EAssociation.DUPLICATES);
      // The inventory menu is built on the event thread with a null second argument, and its Check
      // Again item is clicked.
      click(TestSupport.onEdt(() -> new JMenu_InventoryDuplicates(ass, null)), "Check Again");
      final Set<Set<String>> expected = Set.of(Set.of("orig.png", "copy-of-orig.png"), Set.of("k1.txt", "k2.txt"),
            Set.of("n1.txt", "n2.txt"), Set.of("a/x.txt", "b/x.txt"), Set.of("a/y.txt", "b/y.txt"));
      // A set of sets, so neither the order of the groups nor the order of files within them
      // counts; t1, t2 and unrel.png must appear in none.
      TestSupport.waitUntil("the five groups show", () -> expected.equals(groups(ass)));
   }

   @Test
   public void b_ctrlUSelectsTheFilesThatHaveNoDuplicate() throws Exception {
      TestSupport.onEdt(() -> fb.getCommander().selectNone());
      TestSupport.pressKey(fb, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_U);
      // These are the three files that belong to no group in the a_ result.
      TestSupport.waitUntil("the unique files are selected", () -> Set.of("t1.txt", "t2.txt", "unrel.png").equals(selected()));
   }

   @Test
   public void c_fileMenuSelectsOnlyOneFilesCopies() throws Exception {
      // unrel.png starts selected, so the check below also proves that the command replaces the
      // selection.
      TestSupport.onEdt(() -> { fb.getCommander().selectExclusively(rf("unrel.png")); return null; });
      click(TestSupport.onEdt(() -> new JMenu_Fb_Rf(fb, mouse(), rf("orig.png"))), "Select only duplicates");
      TestSupport.waitUntil("the copies are selected", () -> Set.of("orig.png", "copy-of-orig.png").equals(selected()));

      // A file with no other file of its size offers no such search.
      final JMenu menu = TestSupport.onEdt(() -> new JMenu_Fb_Rf(fb, mouse(), rf("unrel.png")));
      // The item is still in unrel.png's menu, but it is disabled.
      assertFalse(TestSupport.find(menu, c -> c instanceof AbstractButton && "Select only duplicates".equals(((AbstractButton) c).getText())).isEnabled());
   }

   @Test
   public void d_groupMenuWithoutTrashFolderWarnsAndMovesNothing() throws Exception {
      final File away = new File(TRASH.getParentFile(), "away");
      // With the trash folder renamed away, the move has nowhere to go; the finally block restores
      // it for the later tests.
      assertTrue(TRASH.renameTo(away));
      try {
         final AbstractButton item = folderItem(groupMenu("a/x.txt"), "Trash Folder", new File(dir, "a"));
         // Queued and not waited for, so the test thread can find and press the OK of the dialog
         // that the click raises.
         SwingUtilities.invokeLater(item::doClick);
         TestSupport.waitUntil("the error shows", () -> TestSupport.dialogButton("OK") != null);
         TestSupport.onEdt(() -> { TestSupport.dialogButton("OK").doClick(); return null; });
      } finally {
         assertTrue(away.renameTo(TRASH));
      }
      assertTrue(new File(dir, "a/x.txt").exists() && new File(dir, "b/x.txt").exists());
      assertEquals(0, TRASH.list().length);
   }

   @Test
   public void e_groupMenuKeepFolderTrashesCopiesElsewhereUndoably() throws Exception {
      final File copy = new File(dir, "other/copy-of-orig.png");
      // Keeping the top folder trashes the copy under other/ and leaves orig.png in place.
      click(folderItem(groupMenu("orig.png"), "Keep Folder", dir));
      TestSupport.waitUntil("the copy is in the trash", () -> !copy.exists() && new File(TRASH, copy.getName()).exists());
      assertTrue(new File(dir, "orig.png").exists());

      // Undo must bring the copy back and take it out of the trash, which leaves the trash empty
      // for f_.
      TestSupport.pressKey(fb, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_Z);
      TestSupport.waitUntil("undo restores the copy", () -> copy.exists() && !new File(TRASH, copy.getName()).exists());
   }

   @Test
   public void f_groupMenuKeepOldestOrNewestTrashesTheOtherCopy() throws Exception {
      // k2 and n2 are the older copies.
      click(groupMenu("k1.txt"), "Keep Oldest");
      TestSupport.waitUntil("the newer copy is trashed", () -> !new File(dir, "keep/k1.txt").exists());
      assertTrue(new File(dir, "keep/k2.txt").exists());

      click(groupMenu("n1.txt"), "Keep Newest");
      TestSupport.waitUntil("the older copy is trashed", () -> !new File(dir, "news/n2.txt").exists());
      assertTrue(new File(dir, "news/n1.txt").exists());
      // Exactly the two trashed files are there, so neither menu trashed the copy it keeps.
      assertEquals(Set.of("k1.txt", "n2.txt"), Set.of(TRASH.list()));
   }

   @Test
   public void g_groupMenuTrashFolderTrashesTheCopiesWithinItOfThisOrEveryGroup() throws Exception {
      // Trashing folder a from the x group takes only a/x.txt; b/x.txt and a/y.txt stay.
      click(folderItem(groupMenu("a/x.txt"), "Trash Folder", new File(dir, "a")));
      TestSupport.waitUntil("the copy in a/ is trashed", () -> !new File(dir, "a/x.txt").exists());
      assertTrue(new File(dir, "b/x.txt").exists() && new File(dir, "a/y.txt").exists());

      // The option to trash the other groups' copies too stays in the menu once its folders are listed.
      final JMenu menu = groupMenu("b/x.txt");
      final AbstractButton folderA = folderItem(menu, "Trash Folder", new File(dir, "a"));
      ((AbstractButton) TestSupport.find(menu, c -> c instanceof AbstractButton && "Trash any other duplicates also in folder".equals(((AbstractButton) c).getText()))).setSelected(true);
      click(folderA);
      TestSupport.waitUntil("the other group's copy in a/ is trashed", () -> !new File(dir, "a/y.txt").exists());
      // a/y.txt, which the first step left in place, now goes, while both copies in b/ stay.
      assertTrue(new File(dir, "b/x.txt").exists() && new File(dir, "b/y.txt").exists());
   }

   // ---- helpers

   private static void write(final String relative, final String text, final long ageMillis) throws Exception {
      final File f = new File(dir, relative);
      f.getParentFile().mkdirs();
      Files.writeString(f.toPath(), text);
      // An age of zero leaves the write time as it is, as for the t files and the x and y pairs.
      if (ageMillis != 0) {
         Files.setLastModifiedTime(f.toPath(), FileTime.fromMillis(System.currentTimeMillis() - 10 * ageMillis));
      }
   }

   /** The name of a file, with its folder when two files share it. */
   private static String name(final Regfi rf) {
      // x.txt and y.txt each exist in both a and b, so they take their folder's name, giving
      // a/x.txt; every other name in the fixture is unique.
      return rf.getFileName().matches("[xy]\\.txt") ? rf.createFileSpec().getParentFile().getName() + "/" + rf.getFileName() : rf.getFileName();
   }

   private static Set<Set<String>> groups(final Associator_Duplicate ass) {
      return ass.stream().map(sc -> Stream.of(sc.copyRfs()).map(DuplicateJobsTest::name).collect(Collectors.toSet()))
            .collect(Collectors.toSet());
   }

   private static Set<String> selected() {
      return Stream.of(fb.getInventory().copySelectedRfs()).map(DuplicateJobsTest::name).collect(Collectors.toSet());
   }

   private static Regfi rf(final String name) {
      // The first inventory file whose name, in the form above, matches; throws if none does.
      return fb.getInventory().stream().filter(rf -> name(rf).equals(name)).findFirst().orElseThrow();
   }

   private static MouseEvent mouse() {
      return new MouseEvent(fb.getUi().getOwningWindow(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, 1, true);
   }

   private static JMenu groupMenu(final String member) throws Exception {
      return TestSupport.onEdt(() -> {
         // The first duplicate group that holds the named file; throws if no group holds it.
         final SeriesControllable sc = fb.getAssociatorCast(EAssociation.DUPLICATES).stream()
               .filter(s -> Stream.of(s.copyRfs()).map(DuplicateJobsTest::name).anyMatch(member::equals)).findFirst().orElseThrow();
         return new JMenu_Series_Duplicates((SeriesController_Duplicates) sc);
      });
   }

   /** The folder's item, once the submenu has gathered its folders and is enabled. */
   private static AbstractButton folderItem(final JMenu menu, final String submenu, final File folder) throws Exception {
      final JMenu sub = (JMenu) TestSupport.find(menu, c -> c instanceof JMenu && submenu.equals(((JMenu) c).getText()));
      TestSupport.waitUntil(submenu + " lists its folders", sub::isEnabled);
      // Items are matched by the folder's absolute path, so a relative folder argument still
      // matches.
      return (AbstractButton) TestSupport.find(sub, c -> c instanceof JMenuItem_File && ((JMenuItem_File) c).getFilePath().equals(folder.getAbsoluteFile()));
   }

   private static void click(final JMenu menu, final String text) throws Exception {
      // Matches the item's whole text exactly, unlike the prefix match in TestSupport.findItem.
      click((AbstractButton) TestSupport.find(menu, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())));
   }

   private static void click(final AbstractButton item) throws Exception {
      // The click runs on the event thread and is waited for, so callers then poll only for the
      // file moves it starts.
      TestSupport.onEdt(() -> { item.doClick(); return null; });
   }

}
