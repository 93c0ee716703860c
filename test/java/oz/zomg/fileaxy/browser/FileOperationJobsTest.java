/*
 * Exercises each file operation the way a user reaches it, through keys, the folder and selection
 * menus, and the dialogs they open, against real files in a fresh scratch folder per test,
 * checking the disk after the operation and again after its undo. Each test opens its own browser
 * with browse, which waits for the import, then picks files with select and drives dialogs from
 * this thread through TestSupport while the actions run on the Swing event thread. Trash
 * operations land in TRASH under the test home, which start creates and one test deletes and
 * recreates. Ctrl+Z undos go through undo, while the reorder tests press the panel's own Undo
 * button.
 */
package oz.zomg.fileaxy.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static oz.zomg.fileaxy.TestSupport.find;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;

import oz.zomg.fileaxy.TestSupport;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;

/**
 * File operations from the keys and menus: rename, move, copy and trash, each checked on disk
 * and again after its undo.
 */
public class FileOperationJobsTest {

   private static final int CTRL = InputEvent.CTRL_DOWN_MASK;
   /**
    * The trash folder under the test home; the trash tests look for moved files in it by their own
    * names.
    */
   private static final File TRASH = new File(TestSupport.HOME, ".local/share/Trash/files");

   @BeforeClass
   public static void start() throws Exception {
      // The trash folder exists before launch so moving to trash has a destination.
      TRASH.mkdirs();
      TestSupport.launch();
   }

   @Test
   public void f2RenamesOneFileKeepingItsExtensionAndCtrlZUndoes() throws Exception {
      final File dir = TestSupport.folder("rename", "a.jpg", "b.jpg");
      final FilesBrowser fb = browse(dir, 2);
      select(fb, "a.jpg");

      TestSupport.pressKeyLater(fb, 0, KeyEvent.VK_F2);
      Dialog d = TestSupport.dialog("Rename a.jpg");
      // Typing b asks to rename a.jpg to b.jpg, which already exists, so the dialog closes with
      // a.jpg still in place.
      type(d, "b");
      TestSupport.click(d, "Rename");
      TestSupport.waitUntil("the dialog closes", () -> !d.isShowing());
      assertTrue("a name that exists is refused", new File(dir, "a.jpg").exists());

      // Ctrl+\ opens the same rename dialog as F2.
      TestSupport.pressKeyLater(fb, CTRL, KeyEvent.VK_BACK_SLASH);
      final Dialog d2 = TestSupport.dialog("Rename a.jpg");
      type(d2, "cover");
      TestSupport.click(d2, "Rename");
      // The extension is kept, so typing cover turns a.jpg into cover.jpg.
      TestSupport.waitUntil("a.jpg becomes cover.jpg", () -> new File(dir, "cover.jpg").exists());
      assertFalse(new File(dir, "a.jpg").exists());
      // The disk changes first; the browser's inventory catches up later, so it is polled
      // separately.
      TestSupport.waitUntil("the browser holds cover.jpg", () -> names(fb).contains("cover.jpg"));

      undo(fb);
      TestSupport.waitUntil("undo restores a.jpg", () -> new File(dir, "a.jpg").exists());
      assertFalse(new File(dir, "cover.jpg").exists());
   }

   @Test
   public void ctrlSemicolonMovesIntoTheChosenFolderAndCtrlZMovesBack() throws Exception {
      final File dir = TestSupport.folder("move", "a.jpg", "b.png", "c.txt", "to/keep.txt");
      final FilesBrowser fb = browse(dir, 4);
      select(fb, "a.jpg", "b.png");
      final File to = new File(dir, "to");

      // Sets the remembered move folder, so the chooser opens in to/ and needs only its button
      // clicked.
      startChooserIn(to);
      TestSupport.pressKeyLater(fb, CTRL, KeyEvent.VK_SEMICOLON);
      final Dialog d = TestSupport.dialog("Select Path");
      // The button text carries the count of selected files, here 2.
      TestSupport.click(d, "Move 2");
      TestSupport.waitUntil("both files are in to/", () -> new File(to, "a.jpg").exists() && new File(to, "b.png").exists());
      assertFalse(new File(dir, "a.jpg").exists());

      undo(fb);
      TestSupport.waitUntil("undo moves them back", () -> new File(dir, "a.jpg").exists() && new File(dir, "b.png").exists());
      assertFalse(new File(to, "a.jpg").exists());
   }

   @Test
   public void altSemicolonCopiesIntoTheChosenFolderAndUndoDeletesTheCopies() throws Exception {
      final File dir = TestSupport.folder("copy", "a.jpg", "b.png", "to/keep.txt");
      final FilesBrowser fb = browse(dir, 3);
      select(fb, "a.jpg", "b.png");
      final File to = new File(dir, "to");

      startChooserIn(to);
      TestSupport.pressKeyLater(fb, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_SEMICOLON);
      final Dialog d = TestSupport.dialog("Select Path");
      // The copy button is labelled COPY with the count, here 2.
      TestSupport.click(d, "COPY 2");
      TestSupport.waitUntil("both copies are in to/", () -> new File(to, "a.jpg").exists() && new File(to, "b.png").exists());
      assertTrue(new File(dir, "a.jpg").exists());
      // Three original files plus two copies give five, since to/ lies inside the browsed folder.
      TestSupport.waitUntil("the browser holds the copies", () -> fb.getInventory().getCount() == 5);

      undo(fb);
      TestSupport.waitUntil("undo deletes the copies", () -> !new File(to, "a.jpg").exists() && !new File(to, "b.png").exists());
      assertTrue(new File(dir, "a.jpg").exists() && new File(dir, "b.png").exists());
   }

   @Test
   public void ctrlDeleteMovesToTheTrashAndCtrlZBringsBack() throws Exception {
      final File dir = TestSupport.folder("trash", "a.jpg", "b.png", "c.txt");
      final FilesBrowser fb = browse(dir, 3);
      select(fb, "a.jpg", "c.txt");

      TestSupport.pressKeyLater(fb, CTRL, KeyEvent.VK_DELETE);
      // Answers the confirmation if one appears, as moving to trash may ask.
      TestSupport.answerIfAsked();
      TestSupport.waitUntil("both files are in the trash", () -> new File(TRASH, "a.jpg").exists() && new File(TRASH, "c.txt").exists());
      assertFalse(new File(dir, "a.jpg").exists());
      assertTrue(new File(dir, "b.png").exists());

      undo(fb);
      TestSupport.waitUntil("undo brings them back", () -> new File(dir, "a.jpg").exists() && new File(dir, "c.txt").exists());
      // Undo takes the files out of the trash, not merely copying them back.
      assertFalse(new File(TRASH, "a.jpg").exists());
   }

   @Test
   public void f2OnSeveralFilesOpensReorderWhoseRenameNumbersThemAndWhoseUndoRestores() throws Exception {
      final File dir = TestSupport.folder("reorder", "a.jpg", "b.jpg", "c.png");
      final FilesBrowser fb = browse(dir, 3);
      select(fb, "a.jpg", "b.jpg", "c.png");

      // Pressed and waited on here, since F2 with several files opens a panel in the browser
      // window, found below, not a modal dialog.
      TestSupport.pressKey(fb, 0, KeyEvent.VK_F2);
      // The panel is found by its prefix field's tool tip; the field's parent also holds the
      // Rename, Reorder and Undo buttons.
      final Container head = TestSupport.onEdt(() -> find((Container) fb.getUi().getOwningWindow(), JTextField.class,
         f -> f.getToolTipText() != null && f.getToolTipText().startsWith("Type the prefix")).getParent());
      type(head, "pic");
      TestSupport.click(head, "Rename");
      // Each file gets the prefix and a number from 1 and keeps its extension: a.jpg, b.jpg and
      // c.png become pic1.jpg, pic2.jpg and pic3.png.
      TestSupport.waitUntil("the files are numbered", () -> Stream.of("pic1.jpg", "pic2.jpg", "pic3.png").allMatch(n -> new File(dir, n).exists()));
      assertFalse(new File(dir, "a.jpg").exists());

      // The panel's own Undo button, not Ctrl+Z.
      TestSupport.click(head, "Undo");
      TestSupport.waitUntil("undo restores the names", () -> Stream.of("a.jpg", "b.jpg", "c.png").allMatch(n -> new File(dir, n).exists()));
      assertFalse(new File(dir, "pic1.jpg").exists());
   }

   @Test
   public void reorderUndoRestoresEachFileWhenANewNameWasAnotherFilesOldName() throws Exception {
      // pic2.txt already holds a name the numbering hands out, so one file's new name is the
      // other's old name.
      final File dir = TestSupport.folder("rechain", "pic2.txt", "x.txt");
      final FilesBrowser fb = browse(dir, 2);
      select(fb, "pic2.txt", "x.txt");

      TestSupport.pressKey(fb, 0, KeyEvent.VK_F2);
      final Container head = TestSupport.onEdt(() -> find((Container) fb.getUi().getOwningWindow(), JTextField.class,
         f -> f.getToolTipText() != null && f.getToolTipText().startsWith("Type the prefix")).getParent());
      type(head, "pic");
      // Reorder numbers the files and moves pic2.txt to pic1.txt, freeing pic2.txt for x.txt.
      TestSupport.click(head, "Reorder");
      TestSupport.waitUntil("pic2 becomes pic1 and x becomes pic2", () -> new File(dir, "pic1.txt").exists() && !new File(dir, "x.txt").exists());
      // The folder helper writes "text of" and the name into each file, so content shows which
      // file ended up with which name.
      assertEquals("text of pic2.txt", Files.readString(new File(dir, "pic1.txt").toPath()));

      TestSupport.click(head, "Undo");
      // Undoing pic1 to pic2 before pic2 to x would collide with the file now named pic2.txt, so
      // the contents check that each file got its own name back.
      TestSupport.waitUntil("undo restores both names", () -> new File(dir, "x.txt").exists() && !new File(dir, "pic1.txt").exists());
      assertEquals("text of pic2.txt", Files.readString(new File(dir, "pic2.txt").toPath()));
      assertEquals("text of x.txt", Files.readString(new File(dir, "x.txt").toPath()));
   }

   @Test
   public void folderMenuRenamesAndCreatesFolders() throws Exception {
      final File dir = TestSupport.folder("folders", "old/a.jpg", "old/b.txt", "taken/c.txt");
      final FilesBrowser fb = browse(dir, 3);

      // The first answer, taken, names an existing sibling folder and is refused, leaving old/ in
      // place.
      TestSupport.menuItemLater(fb, new File(dir, "old"), "Rename...");
      answer("Rename old", "taken");
      assertTrue("a name that exists is refused", new File(dir, "old/a.jpg").exists());
      TestSupport.menuItemLater(fb, new File(dir, "old"), "Rename...");
      answer("Rename old", "new");
      TestSupport.waitUntil("old/ becomes new/", () -> new File(dir, "new/a.jpg").exists() && new File(dir, "new/b.txt").exists());
      assertFalse(new File(dir, "old").exists());

      // Create Folder on taken/ makes the new folder inside it.
      TestSupport.menuItemLater(fb, new File(dir, "taken"), "Create Folder...");
      answer("Create Folder", "made");
      TestSupport.waitUntil("taken/made is created", () -> new File(dir, "taken/made").isDirectory());
   }

   @Test
   public void folderMenuMovesAndCopiesFoldersUndoably() throws Exception {
      final File dir = TestSupport.folder("dirmove", "src/a.jpg", "src/b.txt", "dst/c.txt");
      final FilesBrowser fb = browse(dir, 3);
      final File src = new File(dir, "src");
      final File dst = new File(dir, "dst");

      copyAndMoveFolderUndoably(fb, src, dst, "a.jpg", "b.txt");
   }

   @Test
   public void aFolderWithAColonInItsNameIsCopiedAndMovedUndoably() throws Exception {
      // A colon in the folder name must survive both the copy and the move and their undos.
      final File dir = TestSupport.folder("dircolon", "x:y/a.txt", "dst/c.txt");
      final FilesBrowser fb = browse(dir, 2);
      final File src = new File(dir, "x:y");
      final File dst = new File(dir, "dst");

      copyAndMoveFolderUndoably(fb, src, dst, "a.txt");
   }

   @Test
   public void copyFolderOntoTheSameNameShowsTheDifferenceAndOneWaySyncMakesTheDestinationMatch() throws Exception {
      // dst/src already exists with its own y.jpg and an extra z.txt, so copying src into dst
      // meets a folder of the same name: x.txt missing, y.jpg modified, z.txt extra.
      final File dir = TestSupport.folder("sync", "src/x.txt", "src/y.jpg", "dst/src/y.jpg", "dst/src/z.txt");
      // Rewrites dst/src/y.jpg as an image so it differs from src/y.jpg.
      TestSupport.image(new File(dir, "dst/src/y.jpg"), 99);
      final FilesBrowser fb = browse(dir, 4);
      final File dst = new File(dir, "dst/src");

      TestSupport.menuItemLater(fb, new File(dir, "src"), "COPY this Folder...");
      final Dialog chooser = TestSupport.dialog("Select Path");
      // Steps into dst and then dst/src, so the chosen target is the existing folder named src.
      TestSupport.chooseFolder(chooser, new File(dir, "dst"));
      TestSupport.chooseFolder(chooser, dst);
      // 1-way Sync in the chooser opens the difference dialog instead of copying at once.
      TestSupport.click(chooser, "1-way Sync");
      final Dialog diff = TestSupport.dialog("~MODIFY~");
      TestSupport.click(diff, "1-way Sync...");
      TestSupport.answerIfAsked();
      // The sync adds x.txt, removes z.txt and overwrites y.jpg with the source's bytes.
      TestSupport.waitUntil("dst/src matches src", () -> new File(dst, "x.txt").exists() && !new File(dst, "z.txt").exists());
      assertEquals(new File(dir, "src/y.jpg").length(), new File(dst, "y.jpg").length());
      assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(new File(dir, "src/y.jpg").toPath()), java.nio.file.Files.readAllBytes(new File(dst, "y.jpg").toPath())));
      // After the sync a comparison dialog reports the folders as the same.
      final Dialog same = TestSupport.dialog("=Same= as");
      TestSupport.click(same, "OK");
      TestSupport.waitUntil("the difference closes", () -> !same.isShowing());
   }

   @Test
   public void trashWithoutATrashFolderShowsTheErrorAndOpensOptions() throws Exception {
      final File dir = TestSupport.folder("notrash", "a.jpg", "b.png");
      final FilesBrowser fb = browse(dir, 2);
      select(fb, "a.jpg");
      // Removing the trash folder makes the move to trash fail; the finally block recreates it for
      // later tests.
      TestSupport.delete(TRASH);
      try {
         TestSupport.pressKeyLater(fb, CTRL, KeyEvent.VK_DELETE);
         final Dialog error = TestSupport.dialog("Move To Trash");
         // The error dialog's enabled button leads to the Options tab of the About view.
         final AbstractButton ok = TestSupport.onEdt(() -> find(error, AbstractButton.class, AbstractButton::isEnabled));
         SwingUtilities.invokeLater(() -> ok.doClick(0));
         TestSupport.waitUntil("the Options tab opens", () -> {
            final javax.swing.JTabbedPane tabs = find((Container) fb.getUi().getOwningWindow(), oz.zomg.fileaxy.gui.component.JTabs_Secondary.class, x -> true);
            return fb.getUi().getSelectedTab() == oz.zomg.fileaxy.gui.component.JTabs_Thumbler.EView.ABOUT_TAB && tabs.getTitleAt(tabs.getSelectedIndex()).contains("Options");
         });
         // The failed trash leaves the file where it was.
         assertTrue(new File(dir, "a.jpg").exists());
      } finally {
         TRASH.mkdirs();
      }
   }

   @Test
   public void folderMenuTrashesAnEmptiedFolderAndCtrlZRecreatesIt() throws Exception {
      final File dir = TestSupport.folder("emptied", "gone/a.txt", "kept/b.txt");
      final FilesBrowser fb = browse(dir, 2);
      final File gone = new File(dir, "gone");
      // Emptying gone/ after the import lets Trash Empty Folder apply to it.
      TestSupport.delete(new File(gone, "a.txt"));

      TestSupport.menuItemLater(fb, gone, "Trash Empty Folder");
      TestSupport.waitUntil("gone/ is removed", () -> !gone.exists());
      assertTrue(new File(dir, "kept/b.txt").exists());

      undo(fb);
      TestSupport.waitUntil("undo recreates gone/", gone::isDirectory);
   }

   @Test
   public void dateSeriesFromEarliestGivesDuplicatesTheEarliestModificationTime() throws Exception {
      final File dir = TestSupport.folder("dates", "a.txt", "other.txt");
      final File copy = new File(dir, "b.txt");
      java.nio.file.Files.copy(new File(dir, "a.txt").toPath(), copy.toPath());
      // early is a time in milliseconds; the copy is set one day later, 86,400,000 ms.
      final long early = 1_500_000_000_000L;
      assertTrue(new File(dir, "a.txt").setLastModified(early) && copy.setLastModified(early + 86_400_000L));
      // b.txt is a byte copy of a.txt while other.txt holds different text, so exactly two files
      // are duplicates.
      final FilesBrowser fb = browse(dir, 3);

      TestSupport.onEdt(() -> fb.getCommander().viewTab(oz.zomg.fileaxy.browser.associator.EAssociation.DUPLICATES));
      final oz.zomg.fileaxy.browser.associator.Associator_Duplicate dups = (oz.zomg.fileaxy.browser.associator.Associator_Duplicate) fb.getAssociatorCast(oz.zomg.fileaxy.browser.associator.EAssociation.DUPLICATES);
      TestSupport.waitUntil("a.txt and b.txt are found as duplicates", () -> dups.getRfCount() == 2);
      final AbstractButton item = TestSupport.onEdt(() -> {
         // A mouse press built here, marked as a popup trigger, is handed to the menu as the click
         // that opened it.
         final java.awt.event.MouseEvent me = new java.awt.event.MouseEvent(fb.getUi().getOwningWindow(), java.awt.event.MouseEvent.MOUSE_PRESSED, 0L, 0, 1, 1, 1, true);
         return TestSupport.findItem(((javax.swing.JMenu) new oz.zomg.fileaxy.gui.menu.associator.JMenu_InventoryDuplicates(dups, me)).getPopupMenu(), "Date Series from Earliest");
      });
      // Clicked later because the action may ask a question, which answerIfAsked then answers.
      SwingUtilities.invokeLater(() -> item.doClick(0));
      TestSupport.answerIfAsked();
      // The duplicate b.txt takes the earliest time among its group, the one from a.txt, which
      // stays unchanged.
      TestSupport.waitUntil("b.txt takes the earliest time", () -> copy.lastModified() == early);
      assertEquals(early, new File(dir, "a.txt").lastModified());
   }

   @Test
   public void selectionMenuPromotesDemotesAndAltRenameAppendsSkippingNamesThatEndWithIt() throws Exception {
      // b.txt.bak already ends with .bak and c has no extension, covering both edge cases of the
      // append.
      final File dir = TestSupport.folder("append", "a.jpg", "b.txt.bak", "c");
      final FilesBrowser fb = browse(dir, 3);
      select(fb, "a.jpg", "c");
      // Promote adds + before the extension: a.jpg becomes a+.jpg and c, having none, becomes c+;
      // Demote takes it off again.
      selectionMenuItem(fb, "Promote", 0);
      TestSupport.waitUntil("both are promoted", () -> new File(dir, "a+.jpg").exists() && new File(dir, "c+").exists());
      select(fb, "a+.jpg", "c+");
      selectionMenuItem(fb, "Demote", 0);
      TestSupport.waitUntil("both are demoted", () -> new File(dir, "a.jpg").exists() && new File(dir, "c").exists());

      select(fb, "a.jpg", "b.txt.bak", "c");
      // The Alt modifier turns Rename... into the bulk rename that appends the typed text.
      selectionMenuItem(fb, "Rename...", ActionEvent.ALT_MASK);
      answer("Bulk file rename", ".bak");
      TestSupport.waitUntil("the others gain .bak", () -> new File(dir, "a.jpg.bak").exists() && new File(dir, "c.bak").exists());
      // b.txt.bak already ends with .bak, so it is not turned into b.txt.bak.bak.
      assertTrue("a name that ends with it is left alone", new File(dir, "b.txt.bak").exists());
      TestSupport.waitUntil("the browser holds the new names", () -> names(fb).containsAll(Arrays.asList("a.jpg.bak", "b.txt.bak", "c.bak")));
   }

   //
   // The program's own calls, driven as its keys and buttons are.
   //

   private static FilesBrowser browse(final File dir, final int count) throws Exception {
      // Opens a new browser on the folder, on the event thread, then waits until count files are
      // imported.
      final FilesBrowser fb = TestSupport.onEdt(() -> BrowserFactory.create(new File[] {dir}));
      TestSupport.waitUntil(count + " files are imported", () -> fb.getInventory().getCount() == count);
      return fb;
   }

   private static void select(final FilesBrowser fb, final String... names) throws Exception {
      TestSupport.onEdt(() -> {
         // Names not found in the inventory are simply dropped, so the wait below catches a
         // misspelled name through the count.
         fb.getCommander().selectExclusively(Stream.of(fb.getInventory().copyRfs())
            .filter(rf -> Arrays.asList(names).contains(rf.getFileName())).toArray(Regfi[]::new));
         return null;
      });
      TestSupport.waitUntil("the selection is made", () -> fb.getInventory().getSelectionCount() == names.length);
   }

   private static java.util.List<String> names(final FilesBrowser fb) {
      // Reads file names from a copy of the inventory's files, taken at the moment of the call.
      return Stream.of(fb.getInventory().copyRfs()).map(Regfi::getFileName).toList();
   }

   private static void type(final Container c, final String text) throws Exception {
      TestSupport.onEdt(() -> {
         // Fills the first editable text field found in the container.
         find(c, JTextField.class, JTextComponent::isEditable).setText(text);
         return null;
      });
   }

   /** The folder chooser opens in the folder that the last move or copy went to. */
   private static void startChooserIn(final File dir) {
      TheApplication.INSTANCE.getGlobalPersister().setMoveToPathName(dir.getAbsolutePath());
   }

   /** Types into a question dialog and presses its OK. */
   private static void answer(final String titleStart, final String text) throws Exception {
      final Dialog d = TestSupport.dialog(titleStart);
      type(d, text);
      // Matches the confirming button by its label, ignoring case, since the dialogs use OK, Yes,
      // Create or Rename.
      final AbstractButton ok = TestSupport.onEdt(() -> find(d, AbstractButton.class, b -> b.getText() != null && b.getText().matches("(?i)ok|yes|create.*|rename.*")));
      // Clicked later so a modal reply opened by the click cannot hold this thread.
      SwingUtilities.invokeLater(() -> ok.doClick(0));
      TestSupport.waitUntil("the question closes", () -> !d.isShowing());
      // Flushing the event thread lets the action started by the click run before the caller
      // checks its result.
      TestSupport.flushEdt();
   }

   /** Clicks an item of the selection's menu, later, with the given modifiers. */
   private static void selectionMenuItem(final FilesBrowser fb, final String text, final int modifiers) throws Exception {
      final oz.zomg.fileaxy.gui.menu.file.JMenu_Fb_RfsSelected menu = TestSupport.onEdt(() -> new oz.zomg.fileaxy.gui.menu.file.JMenu_Fb_RfsSelected(fb,
         new java.awt.event.MouseEvent(fb.getUi().getOwningWindow(), java.awt.event.MouseEvent.MOUSE_PRESSED, 0L, 0, 1, 1, 1, true), null));
      final AbstractButton item = TestSupport.onEdt(() -> TestSupport.findItem(menu.getPopupMenu(), text));
      // Calls actionPerformed directly so the event can carry the modifiers, such as Alt, that
      // select a variant of the item.
      SwingUtilities.invokeLater(() -> menu.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, text, modifiers)));
      TestSupport.flushEdt();
   }

   /** Ctrl+Z once the finished task offers its undo, answering its question if it asks one. */
   /**
    * Copies src into dst from the folder menu and undoes, then moves it there and undoes, checking
    * the disk and, after the copy, the browser.
    */
   private static void copyAndMoveFolderUndoably(final FilesBrowser fb, final File src, final File dst, final String... files) throws Exception {
      // The folder lands in dst under its own name.
      final File into = new File(dst, src.getName());
      // The count before the copy; it must grow by one per copied file, showing the browser
      // imported the copies.
      final int count = names(fb).size();
      TestSupport.menuItemLater(fb, src, "COPY this Folder...");
      final Dialog copy = TestSupport.dialog("Select Path");
      TestSupport.chooseFolder(copy, dst);
      TestSupport.click(copy, "COPY Folder");
      TestSupport.waitUntil(src.getName() + "/ is copied into dst/", () -> Stream.of(files).allMatch(f -> new File(into, f).exists()));
      TestSupport.waitUntil("the copy is imported", () -> names(fb).size() == count + files.length);
      // Copying leaves the source in place.
      assertTrue(new File(src, files[0]).exists());
      undo(fb);
      TestSupport.waitUntil("undo deletes the copy", () -> !into.exists());

      TestSupport.menuItemLater(fb, src, "Move this Folder...");
      final Dialog move = TestSupport.dialog("Select Path");
      TestSupport.chooseFolder(move, dst);
      TestSupport.click(move, "Move Folder");
      // After the move the source folder is gone and its files are under dst.
      TestSupport.waitUntil(src.getName() + "/ is moved into dst/", () -> new File(into, files[0]).exists() && !src.exists());
      undo(fb);
      TestSupport.waitUntil("undo moves it back", () -> new File(src, files[0]).exists() && !into.exists());
   }

   private static void undo(final FilesBrowser fb) throws Exception {
      // Waits until the finished operation has registered its undo, so Ctrl+Z is not pressed
      // before there is anything to undo.
      TestSupport.waitUntil("the task can be undone", () -> fb.getFsCommand().isUndoable());
      TestSupport.pressKeyLater(fb, CTRL, KeyEvent.VK_Z);
      TestSupport.answerIfAsked();
   }
}
