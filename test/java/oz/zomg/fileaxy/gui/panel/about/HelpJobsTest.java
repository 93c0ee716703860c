/*
 * Covers the About help page that F1 opens: the wizard buttons, the inventory tally with its go-to
 * button, and the shortcut list. One browser on four files, one .jpg and three .txt, is shared by
 * the tests. Buttons and tables are found by text or type with ContainerUtil.deepChildStream and
 * clicked on the event thread through TestSupport.onEdt. Where a result appears later, such as
 * tally rows, dialogs or highlighted menu items, the test polls with TestSupport.waitUntil. The
 * import test clicks through invokeLater and then drives the file chooser it opens.
 */
package oz.zomg.fileaxy.gui.panel.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import oz.zomg.fileaxy.TestSupport;
import oz.zomg.fileaxy._common.gui.impl.JLabel_Help;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy.browser.BrowserFactory;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.gui.component.JTabs_Secondary;
import oz.zomg.fileaxy.gui.component.JTabs_Thumbler.EView;

/**
 * About → Help or F1: the "I want to…" wizard, the inventory tally with "Go to .ext", and the
 * keyboard-shortcut page.
 */
public class HelpJobsTest {

   /**
    * Every test drives this browser; the empty-browser test also makes one more.
    */
   private static FilesBrowser fb;

   @BeforeClass
   public static void start() throws Exception {
      // One .jpg and three .txt files, one of them in a subfolder, so the tally counts 3 for .txt.
      final File dir = TestSupport.folder("help", "a.jpg", "b.txt", "c.txt", "sub/d.txt");
      TestSupport.launch(dir.getPath());
      fb = TestSupport.newest();
      TestSupport.waitUntil("4 files are imported", () -> fb.getInventory().getCount() == 4);
   }

   @Test
   public void f1ShowsShortcutsAndTheTallyWhoseGoToOpensTheKind() throws Exception {
      // Starting from the path tab makes F1's switch to the About tab visible.
      TestSupport.onEdt(() -> fb.getCommander().viewTab(EAssociation.PATH));
      TestSupport.pressKey(fb, 0, KeyEvent.VK_F1);
      assertEquals(EView.ABOUT_TAB, fb.getUi().getSelectedTab());
      assertEquals(JTabs_Secondary.ESecondaryTab.Help.toString(), secondaryTab());
      // The help labels are HTML, so the Ctrl key shows inside <I> tags in the shortcut text.
      final String shortcuts = TestSupport.onEdt(() -> ContainerUtil.deepChildStream(JLabel_Help.class, fb.getUi().getOwningWindow())
         .map(JLabel_Help::getText).filter(t -> t.contains("Keyboard shortcuts")).findFirst().orElse(""));
      assertTrue(shortcuts, shortcuts.contains("<I>Ctrl</I>+D") && shortcuts.contains("F1"));

      // The tally fills after the click returns, so its rows are polled.
      click("Tally Available");
      final JTable tally = tally();
      TestSupport.waitUntil("the tally shows", () -> tally.getRowCount() > 0);
      final int row = TestSupport.onEdt(() -> {
         // The row is found by the .txt text in its first column; if none matches, the test fails
         // showing the first row.
         for (int i = 0; i < tally.getRowCount(); i++) if (tally.getValueAt(i, 0).toString().contains(".txt")) return i;
         throw new AssertionError("no .txt row in " + tally.getValueAt(0, 0));
      });
      // b.txt, c.txt and sub/d.txt make 3.
      assertEquals("3", TestSupport.onEdt(() -> tally.getValueAt(row, 1).toString().trim()));

      TestSupport.onEdt(() -> {
         // The press is placed 5 pixels inside the row's first cell, as a left click there.
         final Rectangle r = tally.getCellRect(row, 0, true);
         tally.dispatchEvent(new MouseEvent(tally, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
            r.x + 5, r.y + 5, 1, false, MouseEvent.BUTTON1));
         return null;
      });
      TestSupport.onEdt(() -> {
         // "Go to .txt" is searched for across all windows by exact text.
         showing("Go to .txt").doClick();
         return null;
      });
      // Going to the kind makes the kind tab the selected one.
      assertEquals(EView.KIND_TAB, fb.getUi().getSelectedTab());
   }

   @Test
   public void wizardButtonsJumpToTheirTabs() throws Exception {
      // F1 is pressed before each wizard button because the previous jump moved away from the help
      // page.
      TestSupport.pressKey(fb, 0, KeyEvent.VK_F1);
      wizard("View a day calendar");
      assertEquals(EView.CALENDAR_TAB, fb.getUi().getSelectedTab());

      TestSupport.pressKey(fb, 0, KeyEvent.VK_F1);
      wizard("Protect a favorite");
      assertEquals(EView.ABOUT_TAB, fb.getUi().getSelectedTab());
      // "Protect a favorite" stays on the About tab but selects its Options page.
      assertEquals(JTabs_Secondary.ESecondaryTab.Options.toString(), secondaryTab());

      TestSupport.pressKey(fb, 0, KeyEvent.VK_F1);
      // This wizard also highlights a menu item whose HTML text ends with "<U>by Other...", which
      // is waited for before the note is closed.
      wizard("Select lonely files", "<U>by Other...");
      assertEquals(EView.PATH_TAB, fb.getUi().getSelectedTab());
   }

   @Test
   public void wizardImportAddsTheChosenFolderAndTalliesIt() throws Exception {
      final File more = TestSupport.folder("help-more", "e.png", "f.png");
      TestSupport.pressKey(fb, 0, KeyEvent.VK_F1);
      // The button is looked up first, then clicked with invokeLater so the test does not wait for
      // the click to return and can go on to find the chooser.
      final AbstractButton importButton = button(fb, "Have Fileaxy work with");
      SwingUtilities.invokeLater(importButton::doClick);
      final JFileChooser chooser = TestSupport.chooser();
      TestSupport.onEdt(() -> {
         chooser.setSelectedFiles(new File[] { more });
         // The folder is chosen and approved as if the user had done it.
         chooser.approveSelection();
         return null;
      });
      // The "Import" dialog is found while it is still showing.
      final JDialog ask = dialog("Import");
      TestSupport.waitUntil("the new files are imported", () -> fb.getInventory().stream().anyMatch(rf -> rf.getFileName().equals("f.png")));
      final JTable tally = tally();
      // The tally is read after the import and must already list .png.
      TestSupport.waitUntil("the tally is taken", () -> tally.getRowCount() > 0);
      TestSupport.onEdt(() -> {
         boolean png = false;
         for (int i = 0; i < tally.getRowCount(); i++) png |= tally.getValueAt(i, 0).toString().contains(".png");
         assertTrue(png);
         return null;
      });
      // Both dialogs are closed on the event thread; the second one is found by the dialog call on
      // this thread first.
      SwingUtilities.invokeLater(ask::dispose);
      SwingUtilities.invokeLater(dialog("Have Fileaxy work with")::dispose);
   }

   /*--- Rules ---*/

   @Test
   public void aChangedInventoryClearsTheTallyAndAnEmptyOneOffersOnlyImportAndSettings() throws Exception {
      // A fresh tally is taken so there are rows to see cleared.
      TestSupport.pressKey(fb, 0, KeyEvent.VK_F1);
      click("Tally Available");
      final JTable tally = tally();
      TestSupport.waitUntil("a tally", () -> tally.getRowCount() > 0);
      TestSupport.onEdt(() -> {
         final Regfi jpg = fb.getInventory().stream().filter(rf -> rf.getFileName().equals("a.jpg")).findAny().get();
         // Removing a.jpg changes the inventory.
         fb.getCommander().remove(new Regfi[] { jpg });
         return null;
      });
      // A change to the inventory empties the tally rather than updating it.
      TestSupport.waitUntil("the tally is cleared", () -> tally.getRowCount() == 0);
      // The button stays enabled, so the tally can be taken again.
      assertTrue(button(fb, "Tally Available").isEnabled());

      // A new browser with nothing imported is made on the event thread.
      final FilesBrowser empty = TestSupport.onEdt(BrowserFactory::create);
      TestSupport.pressKey(empty, 0, KeyEvent.VK_F1);
      // With no files there is nothing to tally or show by day, so those two buttons are disabled,
      // while import and the speed setting stay enabled.
      assertFalse(button(empty, "Tally Available").isEnabled());
      assertFalse(button(empty, "View a day calendar").isEnabled());
      assertTrue(button(empty, "Have Fileaxy work with").isEnabled());
      assertTrue(button(empty, "maximum speed").isEnabled());
   }

   /*--- helpers ---*/

   private static String secondaryTab() throws Exception {
      return TestSupport.onEdt(() -> {
         // The title of the selected page of the first secondary tab set in the window.
         final JTabs_Secondary tabs = ContainerUtil.deepChildStream(JTabs_Secondary.class, fb.getUi().getOwningWindow()).findFirst().get();
         return tabs.getTitleAt(tabs.getSelectedIndex());
      });
   }

   private static JTable tally() throws Exception {
      // The table inside the first inventory tally panel of the window.
      return TestSupport.onEdt(() -> ContainerUtil.deepChildStream(JTable.class,
         ContainerUtil.deepChildStream(JPanel_InventoryTally.class, fb.getUi().getOwningWindow()).findFirst().get()).findFirst().get());
   }

   private static AbstractButton button(final FilesBrowser b, final String text) throws Exception {
      // Substring match, first in search order; a missing button fails naming the text.
      return TestSupport.onEdt(() -> ContainerUtil.deepChildStream(AbstractButton.class, b.getUi().getOwningWindow())
         .filter(x -> x.getText() != null && x.getText().contains(text)).findFirst().orElseThrow(() -> new AssertionError("no " + text)));
   }

   private static AbstractButton showing(final String text) {
      // Exact text, showing only, searched over every window.
      for (final Window w : Window.getWindows()) {
         final AbstractButton b = ContainerUtil.deepChildStream(AbstractButton.class, w)
            .filter(x -> x.isShowing() && text.equals(x.getText())).findFirst().orElse(null);
         if (b != null) return b;
      }
      throw new AssertionError("no " + text + " showing");
   }

   private static void click(final String text) throws Exception {
      final AbstractButton b = button(fb, text);
      // onEdt waits until the click has been handled.
      TestSupport.onEdt(() -> {
         b.doClick();
         return null;
      });
   }

   /** The showing dialog whose title starts with the text. */
   private static JDialog dialog(final String title) throws Exception {
      // The lambda needs a holder it can set; later matches replace earlier ones.
      final AtomicReference<JDialog> found = new AtomicReference<>();
      TestSupport.waitUntil("the dialog " + title, () -> {
         for (final Window w : Window.getWindows()) {
            // Dialogs that contain a file chooser are skipped, so the chooser's own dialog is
            // never returned.
            if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().startsWith(title)
               && ContainerUtil.deepChildStream(JFileChooser.class, w).findAny().isEmpty()) found.set((JDialog) w);
         }
         return found.get() != null;
      });
      return found.get();
   }

   /** Clicks the wizard's button, waits for the menu items it highlights, then closes its help note. */
   private static void wizard(final String text, final String... highlighted) throws Exception {
      // The click waits for its handling, so highlighted items are looked for only afterwards.
      click(text);
      for (final String h : highlighted) {
         TestSupport.waitUntil(h + " shows", () -> Stream.of(Window.getWindows()).anyMatch(w -> ContainerUtil.deepChildStream(AbstractButton.class, w)
            .anyMatch(b -> b.isShowing() && String.valueOf(b.getText()).endsWith(h))));
      }
      // The help note has the button's text as its title and is closed by it.
      TestSupport.closeDialog(text);
   }
}
