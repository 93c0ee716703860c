/*
 * Drives two folder operations through the menus the browser builds, then checks the result on
 * disk and in the browser's inventory. Each test makes a small folder tree, opens a FilesBrowser
 * on it through browse, and only then reaches the menus. Difference compares folder a with b
 * through a chooser and a results dialog, and must leave the disk as it was. The Correlations
 * tests press the Duplicates tab's Correlations button, pick a move menu through correlationsMenu,
 * click a folder item, and check where the IMG files land, including undo with Ctrl+Z. The last
 * test changes two global persister settings and sets them back in a finally block, so the next
 * test sees the defaults.
 */
package oz.zomg.fileaxy.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static oz.zomg.fileaxy.TestSupport.find;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import oz.zomg.fileaxy.TestSupport;
import oz.zomg.fileaxy._common.gui.impl.JMenuItem_File;
import oz.zomg.fileaxy.browser.associator.EAssociation;

/**
 * Difference of two folders and the Correlations moves, each run from the menu item that the
 * program builds and checked on disk.
 */
public class FileOperationMoreJobsTest {

   @BeforeClass
   public static void start() throws Exception {
      // Runs once for the class; every test below opens its own browser on top of this launch.
      TestSupport.launch();
   }

   @Test
   public void folderMenuDifferenceOpensATabPerOperationWithTheRightRows() throws Exception {
      // Four files over two folders: x only in a, y in both, z only in b, so comparing a with b
      // yields one file for each of three operations.
      final File dir = TestSupport.folder("diff", "a/x.txt", "a/y.txt", "b/y.txt", "b/z.txt");
      // Waits until all 4 files are in the inventory, so the folder's menu is built over a
      // complete import.
      final FilesBrowser fb = browse(dir, 4);

      // The Later form lets the test thread go on to look for the chooser dialog that the item
      // opens.
      TestSupport.menuItemLater(fb, new File(dir, "a"), "Difference...");
      final Dialog chooser = TestSupport.dialog("Select Path");
      final AbstractButton compare = TestSupport.onEdt(() -> find(chooser, AbstractButton.class, x -> "Difference...".equals(x.getText())));
      assertFalse("the chooser starts in a's parent, which is refused", TestSupport.onEdt(compare::isEnabled));
      // Choosing b, a sibling of a, is what the chooser accepts, unlike the parent it started in.
      TestSupport.chooseFolder(chooser, new File(dir, "b"));
      TestSupport.click(chooser, "Difference...");
      final Dialog diff = TestSupport.dialog("Differences to");
      // The first tabbed pane in the dialog; the predicate accepts any.
      final JTabbedPane tabs = TestSupport.onEdt(() -> find(diff, JTabbedPane.class, x -> true));
      // Joins every title with '|' so a failed assertion prints all of them.
      final String titles = TestSupport.onEdt(() -> {
         final StringBuilder sb = new StringBuilder();
         for (int i = 0; i < tabs.getTabCount(); i++) sb.append(tabs.getTitleAt(i)).append('|');
         return sb.toString();
      });
      assertEquals(titles, 3, tabs.getTabCount());
      // Titles are HTML with the count in bold after two non-breaking spaces, so matching up to
      // "<" pins each count at exactly 1.
      assertTrue(titles, titles.contains("TO DELETE FILE&nbsp;&nbsp;<B>1<") && titles.contains("TO OVERWRITE FILE&nbsp;&nbsp;<B>1<") && titles.contains("COPY FILE FROM&nbsp;&nbsp;<B>1<"));
      // z is still in b and x was not copied there: the dialog only lists what would be done.
      assertTrue("nothing changes on disk", new File(dir, "b/z.txt").exists() && !new File(dir, "b/x.txt").exists());
      // Disposed so the dialog does not linger into later tests.
      TestSupport.onEdt(() -> { diff.dispose(); return null; });
   }

   @Test
   public void correlationsIntoFolderGathersTheRelatedSeriesAndCtrlZMovesThemBack() throws Exception {
      final File dir = TestSupport.folder("corr", "a/IMG1.txt", "a/IMG2.txt", "b/IMG3.txt", "b/IMG4.txt");
      // IMG4 becomes a byte copy of IMG1, which relates the two series as duplicates.
      java.nio.file.Files.copy(new File(dir, "a/IMG1.txt").toPath(), new File(dir, "b/IMG4.txt").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      // IMG3 gets a fixed noon timestamp, which shows up as the date part of b's tag folder name
      // checked below.
      new File(dir, "b/IMG3.txt").setLastModified(java.time.LocalDate.of(2021, 1, 2).atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
      final FilesBrowser fb = browse(dir, 4);

      final JMenu intoFolder = correlationsMenu(fb, "into Folder");
      // The item whose file path is folder a makes a the destination of the move.
      final AbstractButton item = TestSupport.onEdt(() -> find(intoFolder.getPopupMenu(), JMenuItem_File.class, f -> new File(dir, "a").equals(f.getFilePath())));
      // doClick(0) presses with no delay; queued so answerIfAsked can deal with any question the
      // move raises.
      SwingUtilities.invokeLater(() -> item.doClick(0));
      TestSupport.answerIfAsked();
      // By default each series goes into a folder tagged with its old parent, under one series folder in a.
      final File into = new File(dir, "a/[( IMG Duplicates )]");
      // tagged needs exactly one tag folder per old parent, holding the listed files, so both
      // series must be moved in full.
      TestSupport.waitUntil("both series are gathered in a", () -> tagged(into, "b", "IMG3.txt", "IMG4.txt") && tagged(into, "a", "IMG1.txt", "IMG2.txt"));
      assertTrue("b's tag carries its earliest date", new File(into, "([ IMG, b, 2021-01-02 ])").isDirectory());
      // The originals are gone from both folders: the files were moved, not copied.
      assertFalse(new File(dir, "b/IMG3.txt").exists() || new File(dir, "a/IMG1.txt").exists());

      // Undo is only tried once the command reports the move as undoable.
      TestSupport.waitUntil("the move can be undone", () -> fb.getFsCommand().isUndoable());
      final javax.swing.JRootPane rp = TestSupport.onEdt(() -> ((javax.swing.RootPaneContainer) fb.getUi().getOwningWindow()).getRootPane());
      // Looks up the action bound to Ctrl+Z in the root pane's focused-window map and fires it
      // directly, so neither focus nor a real key press is needed.
      final Object key = rp.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).get(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK));
      SwingUtilities.invokeLater(() -> rp.getActionMap().get(key).actionPerformed(new java.awt.event.ActionEvent(rp, java.awt.event.ActionEvent.ACTION_PERFORMED, String.valueOf(key))));
      TestSupport.answerIfAsked();
      TestSupport.waitUntil("undo moves them back", () -> new File(dir, "b/IMG3.txt").exists() && new File(dir, "b/IMG4.txt").exists() && new File(dir, "a/IMG1.txt").exists());
      // b's tag folder no longer holds IMG3 after the undo.
      assertFalse(tagged(into, "b", "IMG3.txt"));
      // The inventory's parent paths must follow the files back: exactly two under b.
      TestSupport.waitUntil("the browser holds them back in b", () -> holds(fb, new File(dir, "b"), 2));
   }

   @Test
   public void correlationsWithoutSubFoldersMoveEveryOtherSeriesIntoTheChosenSeriesFolder() throws Exception {
      // Same four files and the same duplicate pair as above, without the timestamp.
      final File dir = TestSupport.folder("corr2", "a/IMG1.txt", "a/IMG2.txt", "b/IMG3.txt", "b/IMG4.txt");
      java.nio.file.Files.copy(new File(dir, "a/IMG1.txt").toPath(), new File(dir, "b/IMG4.txt").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      final FilesBrowser fb = browse(dir, 4);
      final JMenu intoFolder = correlationsMenu(fb, "into Folder");
      // "No Sub-folders" sits beside the "into Folder" menu under its parent; the finally block
      // below sets both series-folder settings back to true.
      final AbstractButton noFolder = TestSupport.onEdt(() -> TestSupport.findItem(intoFolder.getParent(), "No Sub-folders"));
      SwingUtilities.invokeLater(() -> noFolder.doClick(0));
      // Flushes the click and then clears the menu selection, so the Correlations menu can be
      // opened again from a closed state.
      TestSupport.flushEdt();
      TestSupport.onEdt(() -> { javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath(); return null; });

      final JMenu oldest = correlationsMenu(fb, "into Oldest Series");
      // The first file item of the oldest-series menu is the destination; which of a and b that is
      // is read from the item, and other is the remaining folder.
      final JMenuItem_File item = TestSupport.onEdt(() -> find(oldest.getPopupMenu(), JMenuItem_File.class, f -> true));
      final File into = item.getFilePath();
      final File other = new File(dir, into.getName().equals("a") ? "b" : "a");
      try {
         SwingUtilities.invokeLater(() -> item.doClick(0));
         TestSupport.answerIfAsked();
         // With no sub-folders all four files sit directly in the destination, and the other
         // folder ends up empty.
         TestSupport.waitUntil("every file is in " + into.getName(), () -> into.list().length == 4);
         assertEquals(0, other.list().length);
         TestSupport.waitUntil("the browser holds them in " + into.getName(), () -> holds(fb, into, 4));
      } finally {
         // back to the default, series folders tagged with their old parent
         oz.zomg.fileaxy.core.TheApplication.INSTANCE.getGlobalPersister().setCorrelationsMove_CreateSeriesFolder(true);
         oz.zomg.fileaxy.core.TheApplication.INSTANCE.getGlobalPersister().setCorrelationsMove_TagWithPrevParentFolder(true);
      }
   }

   /** Presses the Correlations button in the Duplicates tab and returns the named move menu once it is ready. */
   private static JMenu correlationsMenu(final FilesBrowser fb, final String text) throws Exception {
      // The Correlations button is only found while the Duplicates tab shows.
      TestSupport.onEdt(() -> fb.getCommander().viewTab(EAssociation.DUPLICATES));
      // Matched by class-name suffix and isShowing, anywhere in the browser's window.
      final Component button = waitFor("the Correlations button shows", () -> find((Container) fb.getUi().getOwningWindow(), Component.class,
         c -> c.getClass().getName().endsWith("_CorrelationButton") && c.isShowing()));
      // A synthetic left-button press at (2,2) with click count 1, dispatched straight to the
      // button.
      SwingUtilities.invokeLater(() -> button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED, 0L, 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
      // Returns null until a showing button whose text starts with text is enabled, so waitFor
      // keeps polling; the found button is cast to JMenu.
      return waitFor(text + " is ready", () -> {
         final AbstractButton b = findShowing(text);
         return b != null && b.isEnabled() ? (JMenu) b : null;
      });
   }

   private static boolean holds(final FilesBrowser fb, final File folder, final int count) {
      // Counts only inventory files whose parent path equals the folder's absolute path, so files
      // in sub-folders are not counted.
      return java.util.stream.Stream.of(fb.getInventory().copyRfs()).filter(rf -> folder.getAbsolutePath().equals(rf.getParentPathName())).count() == count;
   }

   /** Whether the folder holds a "([ IMG, parent, date ])" folder with the named files. */
   private static boolean tagged(final File into, final String parent, final String... names) {
      // listFiles returns null when into does not exist, which the check below turns into false.
      final File[] tags = into.listFiles(f -> f.getName().startsWith("([ IMG, " + parent + ", "));
      // Exactly one tag folder for that parent, and every name must exist directly in it.
      return tags != null && tags.length == 1 && java.util.stream.Stream.of(names).allMatch(n -> new File(tags[0], n).exists());
   }

   //
   // The program's own calls, driven as its menus and buttons are.
   //

   private static FilesBrowser browse(final File dir, final int count) throws Exception {
      // Created through onEdt, then polled until the inventory reaches count, since the import
      // runs on after create returns.
      final FilesBrowser fb = TestSupport.onEdt(() -> BrowserFactory.create(new File[] {dir}));
      TestSupport.waitUntil(count + " files are imported", () -> fb.getInventory().getCount() == count);
      return fb;
   }

   private static <T> T waitFor(final String what, final java.util.concurrent.Callable<T> found) throws Exception {
      // Holds the last value found, so the result can be returned after waitUntil stops polling.
      final AtomicReference<T> t = new AtomicReference<>();
      TestSupport.waitUntil(what, () -> {
         try {
            t.set(TestSupport.onEdt(found));
         } catch (final Exception e) {
            // Wraps any exception from onEdt so the polling lambda declares no checked exception.
            throw new IllegalStateException(e);
         }
         return t.get() != null;
      });
      // Non-null here, since the wait only ends once the found value is set.
      return t.get();
   }

   private static AbstractButton findShowing(final String text) {
      for (final Window w : Window.getWindows()) {
         // String.valueOf keeps a null button text from throwing; hidden windows are skipped.
         final AbstractButton b = w.isShowing() ? find(w, AbstractButton.class, x -> x.isShowing() && String.valueOf(x.getText()).startsWith(text)) : null;
         if (b != null) return b;
      }
      // Null when no showing window has a matching button; correlationsMenu then keeps waiting.
      return null;
   }
}
