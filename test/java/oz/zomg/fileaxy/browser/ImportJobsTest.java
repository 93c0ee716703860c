package oz.zomg.fileaxy.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import oz.zomg.fileaxy.TestSupport;
import oz.zomg.fileaxy._common.gui.impl.JMenuItem_File;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.gui.cell.JList_BrowserSelectionPreview;
import oz.zomg.fileaxy.gui.component.JTabs_Secondary;
import oz.zomg.fileaxy.gui.component.JTabs_Thumbler;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_Application;
import oz.zomg.fileaxy.gui.panel.about.JPanel_Import;

/** Import with a chooser, the Importer sub-tab, drag and drop, and Drop All from the Application menu. */
public class ImportJobsTest {

   @BeforeClass
   public static void start() throws Exception {
      // Runs once for the class; each test makes its own browser.
      TestSupport.launch();
   }

   @Test
   public void ctrlIImportsChosenFoldersRecursivelyAndRemembersTheChooserFolder() throws Exception {
      // Three files in two folders, one of them in a sub-folder, so the import must recurse to
      // find b.jpg.
      final File d1 = TestSupport.folder("ci/d1", "a.txt", "sub/b.jpg");
      final File d2 = TestSupport.folder("ci/d2", "c.png");
      final FilesBrowser fb = emptyBrowser();

      TestSupport.pressKeyLater(fb, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_I);
      final JFileChooser fc = TestSupport.chooser();
      TestSupport.onEdt(() -> {
         // The chooser's current folder is set to the parent of both folders, which is what the
         // prefs must remember.
         fc.setCurrentDirectory(d1.getParentFile());
         fc.setSelectedFiles(new File[] {d1, d2});
         fc.approveSelection();
         return null;
      });

      TestSupport.waitUntil("3 files are imported", () -> names(fb).equals(Set.of("a.txt", "b.jpg", "c.png")));
      // store writes the settings out; the prefs file is then read back as text.
      assertTrue(TheApplication.INSTANCE.getGlobalPersister().store());
      final String prefs = Files.readString(new File(TestSupport.APP_DIR, "Fileaxy.prefs").toPath());
      // The remembered chooser folder is written under the import.path key as an absolute path.
      assertTrue(prefs, prefs.contains("import.path=" + d1.getParentFile().getAbsolutePath()));
   }

   @Test
   public void chooserApprovedWithNothingSelectedImportsItsFolderAndCancelImportsNothing() throws Exception {
      final File dir = TestSupport.folder("cx", "x.txt", "y.txt");
      final FilesBrowser fb = emptyBrowser();

      // The first chooser is cancelled, and the inventory must still be empty once it closes.
      later(() -> fb.getCommander().chooserUi_Imports(false, dir.getPath()));
      final JFileChooser cancelled = TestSupport.chooser();
      TestSupport.onEdt(() -> {
         cancelled.cancelSelection();
         return null;
      });
      TestSupport.waitUntil("the chooser closes", () -> !cancelled.isShowing());
      assertTrue(fb.getInventory().isEmpty());

      later(() -> fb.getCommander().chooserUi_Imports(true, dir.getPath()));
      final JFileChooser fc = TestSupport.chooser();
      TestSupport.onEdt(() -> {
         // With an empty selection the approve button is clicked itself, rather than calling
         // approveSelection, so the chooser's own button handling runs.
         fc.setSelectedFiles(new File[0]);
         approveButton(fc).doClick();
         return null;
      });
      // Both files of the folder, x and y, come in selected, giving a selection count of 2.
      TestSupport.waitUntil("the folder is imported and selected", () -> fb.getInventory().getSelectionCount() == 2);
   }

   @Test
   public void applicationMenuImportFromAFavouriteOpensTheChooserThereAndFolderShowsTheImporter() throws Exception {
      final File fav = TestSupport.folder("fav", "f1.txt", "f2.txt");
      final FilesBrowser fb = emptyBrowser();
      // The favourite must exist before the menu is built so Import From lists it.
      TestSupport.onEdt(() -> fb.getPathsFavorited().addFavorites(fav.getAbsolutePath()));

      // The menu is built directly for this browser, with null as its second argument.
      final JMenu_Fb_Application menu = TestSupport.onEdt(() -> new JMenu_Fb_Application(fb, null));
      final JMenu importFrom = find(menu, JMenu.class, m -> "Import From...".equals(m.getText()));
      // Import From stays disabled until its items are filled in, so the test waits for it.
      TestSupport.waitUntil("Import From is filled", importFrom::isEnabled);
      final JMenuItem_File favItem = find(importFrom, JMenuItem_File.class, i -> fav.equals(i.getFilePath()));
      later(favItem::doClick);
      final JFileChooser fc = TestSupport.chooser();
      // A favourite opens the chooser in that folder itself.
      assertEquals(fav.getAbsoluteFile(), fc.getCurrentDirectory().getAbsoluteFile());
      TestSupport.onEdt(() -> {
         fc.setSelectedFiles(new File[] {fav});
         fc.approveSelection();
         return null;
      });
      TestSupport.waitUntil("the favourite is imported", () -> fb.getInventory().getCount() == 2);

      // Folder... opens no chooser; it brings up the Importer panel, which must then be showing.
      final AbstractButton folderItem = find(importFrom, AbstractButton.class, b -> "Folder...".equals(b.getText()));
      TestSupport.onEdt(() -> {
         folderItem.doClick();
         return null;
      });
      assertTrue(find(fb.getUi().getOwningWindow(), JPanel_Import.class, Component::isShowing) != null);

      // The plain Import... opens where the last chooser was left: the favourite's parent, once it was selected.
      final AbstractButton plainImport = find(menu, AbstractButton.class, b -> "Import...".equals(b.getText()));
      // Queued because it opens a chooser, which the test thread waits for.
      later(plainImport::doClick);
      final JFileChooser again = TestSupport.chooser();
      final File opened = again.getCurrentDirectory().getAbsoluteFile();
      TestSupport.onEdt(() -> {
         again.cancelSelection();
         return null;
      });
      assertEquals(fav.getParentFile().getAbsoluteFile(), opened);
   }

   @Test
   public void importerTalliesTheHighlightedFolderAndImportsItHereOrAloneInANewBrowser() throws Exception {
      // The Importer starts on the home folder, so the files are put there.
      final File home = TestSupport.HOME;
      // 21,850 bytes / 1024 = 21.34 KiB, which the Importer's size column shows rounded as 21.3KB.
      Files.writeString(new File(home, "README").toPath(), "x".repeat(21_850)); // 21.34 KiB
      // Three .txt files and a .png at the top, plus one .txt in a sub-folder.
      for (final String name : new String[] {"h1.txt", "h2.txt", "h3.txt", "p.png", "deep/d.txt"}) {
         final File f = new File(home, name);
         f.getParentFile().mkdirs();
         // The .png is written by TestSupport.image with 7 as its argument; the others hold their
         // own name as text.
         if (name.endsWith(".png")) TestSupport.image(f, 7); else Files.writeString(f.toPath(), name);
      }
      final FilesBrowser fb = emptyBrowser();
      // Shows the Importer sub-tab so its table is built and showing.
      TestSupport.onEdt(() -> fb.getCommander().viewSecondaryTab(JTabs_Secondary.ESecondaryTab.Importer));
      final JPanel_Import importer = find(fb.getUi().getOwningWindow(), JPanel_Import.class, c -> true);
      final JTable table = find(importer, JTable.class, JComponent::isShowing);
      // Column 0 holds the extension, 1 the file count and 2 the total size; files without an
      // extension share the NO EXTENSION row.
      TestSupport.waitUntil("the tally shows .txt, .png and none", () -> rowOf(table, ".txt") >= 0 && rowOf(table, ".png") >= 0 && rowOf(table, "NO EXTENSION") >= 0);
      // The .txt count is 3, not 4: deep/d.txt in the sub-folder is not tallied.
      assertEquals(3, table.getValueAt(rowOf(table, ".txt"), 1));
      assertEquals("21.3KB", String.valueOf(table.getValueAt(rowOf(table, "NO EXTENSION"), 2)));

      // Right-click on the .txt row imports only this folder's .txt files, on NO EXTENSION only those without one.
      importRow(table, ".txt");
      // Only the three top-level .txt files come in; deep/d.txt and the .png stay out.
      TestSupport.waitUntil("the 3 .txt files are imported", () -> names(fb).equals(Set.of("h1.txt", "h2.txt", "h3.txt")));
      // The Importer is shown again and its table waited for, since importRow needs it showing to
      // place the right-click and find the popup.
      TestSupport.onEdt(() -> fb.getCommander().viewSecondaryTab(JTabs_Secondary.ESecondaryTab.Importer));
      TestSupport.waitUntil("the tally shows again", () -> table.isShowing() && rowOf(table, "NO EXTENSION") >= 0);
      importRow(table, "NO EXTENSION");
      // README is the only file with no extension, so it alone joins the inventory.
      TestSupport.waitUntil("README is imported", () -> names(fb).equals(Set.of("h1.txt", "h2.txt", "h3.txt", "README")));

      // The button's text ends with the Option-key symbol, matched here exactly.
      final AbstractButton importFolder = find(importer, AbstractButton.class, b -> "Import Folder ⌥".equals(b.getText()));
      TestSupport.onEdt(() -> {
         importFolder.doClick();
         return null;
      });
      // containsAll, because the folder import also brings in the .png and the sub-folder's d.txt
      // on top of the files already held.
      TestSupport.waitUntil("the folder is imported recursively", () -> names(fb).containsAll(Set.of("p.png", "d.txt")));

      // The browser count before the Alt click, so one new browser can be detected.
      final int before = Browsers.countRemaining();
      TestSupport.onEdt(() -> {
         // Calls the listeners directly with ALT_MASK, since doClick cannot set modifiers; this
         // variant opens the folder in a new browser.
         Arrays.stream(importFolder.getActionListeners()).forEach(l -> l.actionPerformed(
            new ActionEvent(importFolder, ActionEvent.ACTION_PERFORMED, "", ActionEvent.ALT_MASK)));
         return null;
      });
      TestSupport.waitUntil("a new browser opens", () -> Browsers.countRemaining() == before + 1);
      // The newest browser must hold the same file names as the first one.
      final FilesBrowser alone = TestSupport.newest();
      TestSupport.waitUntil("the new browser holds the folder", () -> names(alone).equals(names(fb)));
   }

   @Test
   public void droppingFilesOnTheWindowImportsThemAndOnTheSelectionLaneAlsoSelectsThem() throws Exception {
      final File dir = TestSupport.folder("dnd", "w1.txt", "w2/w3.jpg", "lane.txt", "r.txt");
      final FilesBrowser fb = emptyBrowser();
      // The window's root pane is the drop target for a drop on the window.
      final JRootPane rp = ((RootPaneContainer) fb.getUi().getOwningWindow()).getRootPane();

      // One file and one folder are dropped; the folder's w3.jpg comes in through recursion.
      drop(rp, new File(dir, "w1.txt"), new File(dir, "w2"));
      TestSupport.waitUntil("the dropped files are imported", () -> names(fb).equals(Set.of("w1.txt", "w3.jpg")));
      // A drop on the window imports without selecting.
      assertEquals(0, fb.getInventory().getSelectionCount());

      final JList_BrowserSelectionPreview lane = find(fb.getUi().getOwningWindow(), JList_BrowserSelectionPreview.class, c -> true);
      drop(lane, new File(dir, "lane.txt"));
      // The lane drop selects the new file, so exactly one is selected and it is lane.txt.
      TestSupport.waitUntil("the lane's file is imported and selected", () -> fb.getInventory().getSelectionCount() == 1
         && fb.getInventory().copySelectedRfs()[0].createFileSpec().getName().equals("lane.txt"));

      // Dropped on the window while the Reorder tab shows, the files come in selected too.
      TestSupport.onEdt(() -> fb.getCommander().viewTab(JTabs_Thumbler.EView.REORDER_TAB));
      drop(rp, new File(dir, "r.txt"));
      // The selection grows to 2: lane.txt from before plus r.txt.
      TestSupport.waitUntil("r.txt is imported and selected", () -> fb.getInventory().getSelectionCount() == 2);
   }

   // -- helpers --------------------------------------------------------------------------------

   private static FilesBrowser emptyBrowser() throws Exception {
      // An empty title and no files give a browser with an empty inventory.
      return TestSupport.onEdt(() -> BrowserFactory.create("", Regfi.NO_RFS));
   }

   static Set<String> names(final FilesBrowser fb) {
      // A set, so files sharing a name count once.
      return fb.getInventory().stream().map(rf -> rf.createFileSpec().getName()).collect(Collectors.toSet());
   }

   private static void later(final Runnable r) {
      SwingUtilities.invokeLater(r);
   }

   private static AbstractButton approveButton(final JFileChooser fc) {
      // The approve button is found by the chooser's own approve text.
      return find(fc, AbstractButton.class, b -> fc.getApproveButtonText().equals(b.getText()));
   }

   /**
    * Returns -1 when no row ends with the extension; callers poll or assert until it is found.
    */
   private static int rowOf(final JTable table, final String extension) {
      for (int r = 0; r < table.getRowCount(); r++) {
         // The cell is HTML that ends with the extension.
         if (String.valueOf(table.getValueAt(r, 0)).endsWith(extension)) return r;
      }
      return -1;
   }

   /** Right-clicks the extension's row and clicks its "Import this folder's" item. */
   private static void importRow(final JTable table, final String extension) throws Exception {
      TestSupport.onEdt(() -> {
         // The cell rectangle of the extension's first column; the press goes 5 pixels inside it.
         final Rectangle r = table.getCellRect(rowOf(table, extension), 0, true);
         // A right-button press with the popup-trigger flag set, dispatched straight to the table.
         table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
            r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
         return null;
      });
      // A null root searches every window, since the popup is not part of the table; the item must
      // be showing.
      final AbstractButton kindItem = find(null, AbstractButton.class, b -> ("Import this folder's " + extension).equals(b.getText()) && b.isShowing());
      TestSupport.onEdt(() -> {
         kindItem.doClick();
         return null;
      });
   }

   private static void drop(final JComponent target, final File... files) throws Exception {
      TestSupport.onEdt(() -> {
         // The component's own DropTarget receives the drop with no drag session.
         final DropTarget dt = target.getDropTarget();
         // Offers only the Java file-list flavor and returns the given files as a List.
         final Transferable t = new Transferable() {
            @Override public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {DataFlavor.javaFileListFlavor}; }
            @Override public boolean isDataFlavorSupported(final DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
            @Override public Object getTransferData(final DataFlavor f) { return List.of(files); }
         };
         // getTransferable is overridden because the event has no real drag to read from; the drop
         // action is COPY, with COPY_OR_MOVE as the source actions.
         dt.drop(new DropTargetDropEvent(dt.getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY_OR_MOVE) {
            @Override public Transferable getTransferable() { return t; }
         });
         return null;
      });
   }

   /** The first component under root (every window when null), menus included, that is a T and passes the test. */
   static <T> T find(final Container root, final Class<T> type, final Predicate<T> test) {
      // A JMenu's items live in its popup, so getMenuComponents is used instead of getComponents
      // to reach them.
      final Component[] children = root == null ? Window.getWindows()
         : root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
      for (final Component c : children) {
         // Depth-first: a component is tested before its children, so the outermost match wins.
         if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
         if (c instanceof Container) {
            final T found = find((Container) c, type, test);
            if (found != null) return found;
         }
      }
      // Null when nothing under root matches.
      return null;
   }
}
