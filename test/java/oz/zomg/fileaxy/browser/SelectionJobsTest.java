/*
 * Runs each selection job through the controls a user reaches: tile clicks, Ctrl keys, the lane's
 * None button, the contextual selection popup and the dialogs it opens. The setup imports eight
 * files into one shared browser. The two same.txt files get identical content, and a1.jpg and
 * notes.txt are backdated to 2020-03-04 for the date check. popper builds the popup from a
 * synthetic press, with Alt held when asked. clickPopperForDialog clicks an entry from a later EDT
 * task, then polls for a showing dialog whose title starts with the given text. Each check starts
 * with nothing selected, and any dialogs are closed after it.
 */
package oz.zomg.fileaxy.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import oz.zomg.fileaxy.TestSupport;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.ui.FileControllable;
import oz.zomg.fileaxy.gui.cell.JList_BrowserSelectionPreview;

/** The selection jobs, run through the popper menu, keys, buttons and dialogs that a user reaches. */
public class SelectionJobsTest {

   /**
    * Temporary folder with the fixtures and the sub subfolder that holds the second same.txt and
    * b3.jpg.
    */
   private static File dir;
   /**
    * The shared browser that every check drives; its selection is cleared before each check.
    */
   private static FilesBrowser fb;

   @BeforeClass
   public static void start() throws Exception {
      dir = TestSupport.folder("select", "a1.jpg", "a2.jpg", "big.png", "notes.txt", "same.txt", "sub/b3.jpg", "sub/same.txt");
      // An eighth file written with no bytes; the Sizes check expects it to be selected alone.
      Files.writeString(new File(dir, "empty.txt").toPath(), "");
      // Both same.txt files get the same content, so "only Unique" leaves both out and "by Words"
      // can find both by name.
      Files.writeString(new File(dir, "same.txt").toPath(), "identical content");
      Files.writeString(new File(dir, "sub/same.txt").toPath(), "identical content");
      // Midnight of 2020-03-04 in the local zone, in milliseconds since the epoch; after
      // 2020-03-05 excludes it.
      final long old = java.time.LocalDate.of(2020, 3, 4).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
      for (final String old1 : new String[] {"a1.jpg", "notes.txt"}) {
         Files.setLastModifiedTime(new File(dir, old1).toPath(), FileTime.fromMillis(old));
      }
      TestSupport.launch(dir.getPath());
      fb = TestSupport.newest();
      // Seven folder fixtures plus empty.txt make 8.
      TestSupport.waitUntil("8 files are imported", () -> fb.getInventory().getCount() == 8);
      // The lane follows the view that the user looks at.
      TestSupport.onEdt(() -> fb.getCommander().viewTab(oz.zomg.fileaxy.browser.associator.EAssociation.PATH));
   }

   @Before
   public void none() throws Exception {
      TestSupport.onEdt(() -> fb.getCommander().selectNone());
   }

   @org.junit.After
   public void closeDialogs() throws Exception {
      // Closes any dialog a check left open, so a failed check does not leave a modal window
      // blocking the next one.
      TestSupport.closeDialogs();
   }

   // ------------------------------------------------------------------------------------ jobs

   @Test
   public void basicSelectionByTileKeysButtonPopperAndPreviousMenu() throws Exception {
      // The selection preview lane; the always-true predicate takes the first one found.
      final JList_BrowserSelectionPreview lane = find(fb.getUi().getOwningWindow(), JList_BrowserSelectionPreview.class, c -> true);
      // Picks a tile by its file: the tile must hold the exact Regfi that rf returns for a2.jpg.
      final Predicate<AbstractButton> a2Tile = t -> t instanceof FileControllable && ((FileControllable) t).provideRf() == rf("a2.jpg");
      // Tiles appear after the import, so the check polls until the a2.jpg tile exists.
      TestSupport.waitUntil("the tiles show", () -> Stream.of(all(fb.getUi().getOwningWindow(), AbstractButton.class)).anyMatch(a2Tile));
      TestSupport.onEdt(() -> {
         // A plain click on a tile selects only that file, which the next line checks.
         find(fb.getUi().getOwningWindow(), AbstractButton.class, a2Tile).doClick(0);
         return null;
      });
      assertEquals(Set.of("a2.jpg"), names());
      TestSupport.waitUntil("the lane lists the clicked tile", () -> lane.getModel().getSize() == 1);
      // Ctrl+A selects all 8; Ctrl+0 below selects none.
      TestSupport.pressKey(fb, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_A);
      assertTrue(fb.getInventory().isSelectionAll());
      TestSupport.waitUntil("the lane lists all", () -> lane.getModel().getSize() == 8);
      TestSupport.pressKey(fb, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_0);
      assertEquals(0, fb.getInventory().getSelectionCount());

      // The Alphanumeric entry is expected to pick a1.jpg, a2.jpg and b3.jpg out of the 8.
      clickPopper("only Alphanumeric");
      TestSupport.waitUntil("alphanumerics are selected", () -> names().equals(Set.of("a1.jpg", "a2.jpg", "b3.jpg")));
      TestSupport.waitUntil("the lane lists them", () -> lane.getModel().getSize() == 3);

      // Alt on the lane's None button inverts the selection.
      final AbstractButton noneButton = find(fb.getUi().getOwningWindow(), AbstractButton.class, b -> "None".equals(b.getText()));
      TestSupport.onEdt(() -> {
         // The listeners are called directly, so that the event can carry ALT_MASK; doClick would
         // not send the Alt modifier.
         for (final ActionListener l : noneButton.getActionListeners()) {
            l.actionPerformed(new ActionEvent(noneButton, ActionEvent.ACTION_PERFORMED, "None", ActionEvent.ALT_MASK));
         }
         return null;
      });
      final Set<String> inverted = names();
      // Inverting 3 of 8 leaves 5 selected.
      assertEquals(5, fb.getInventory().getSelectionCount());
      assertFalse(inverted.contains("a1.jpg"));

      // Cleared, then restored from "previous".
      TestSupport.pressKey(fb, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_0);
      TestSupport.onEdt(() -> {
         // The popup's "previous" submenu lists earlier selections.
         final JMenu previous = find(popper(false), JMenu.class, m -> "previous".equals(m.getText()));
         // The first item is taken as the latest entry, the inverted selection just cleared by
         // Ctrl+0.
         final JMenu latest = (JMenu) previous.getMenuComponent(0);
         find(latest, AbstractButton.class, b -> "Select these".equals(b.getText())).doClick(0);
         return null;
      });
      // Restoring brings back exactly the names and count that were cleared.
      assertEquals(inverted, names());
      assertEquals(5, fb.getInventory().getSelectionCount());
   }

   @Test
   public void selectByDates() throws Exception {
      // The Dates dialog is modal, so it is filled in from a separate EDT task once it shows.
      final Window d = clickPopperForDialog("by Dates...", "Select File Dates");
      TestSupport.onEdt(() -> {
         // After 2020-03-05, no upper bound: the two files set back to 2020-03-04 stay out.
         final JTextField[] fields = all(d, JTextField.class);
         // The year field, month combo index 2 and day field together give the 2020-03-05 of the
         // comment above; the second checkbox click gives its open upper bound.
         fields[0].setText("2020");
         all(d, JComboBox.class)[0].setSelectedIndex(2);
         fields[1].setText("5");
         all(d, javax.swing.JCheckBox.class)[1].doClick(0);
         button(d, "Select").doClick(0);
         return null;
      });
      // 8 files minus the two backdated ones gives 6.
      TestSupport.waitUntil("files changed since 2020-03-05 are selected", () -> fb.getInventory().getSelectionCount() == 6);
      assertFalse(names().contains("a1.jpg") || names().contains("notes.txt"));
   }

   @Test
   public void selectBySizes() throws Exception {
      final Window d = clickPopperForDialog("by Sizes...", "Select File Sizes");
      TestSupport.onEdt(() -> {
         // The third tab of the Sizes dialog is expected to pick out the zero-byte file.
         find(d, JTabbedPane.class, t -> true).setSelectedIndex(2);
         button(d, "Select").doClick(0);
         return null;
      });
      TestSupport.waitUntil("the empty file is selected", () -> names().equals(Set.of("empty.txt")));
   }

   @Test
   public void selectByWords() throws Exception {
      final Window d = clickPopperForDialog("by Words...", "Select by Words");
      TestSupport.onEdt(() -> {
         // "same" matches the name of both same.txt files.
         find(d, JTextField.class, t -> true).setText("same");
         button(d, "Select").doClick(0);
         return null;
      });
      // The count is 2 while the name set holds one entry, because names() merges the two
      // identical names.
      TestSupport.waitUntil("both same.txt are selected", () -> fb.getInventory().getSelectionCount() == 2 && names().equals(Set.of("same.txt")));
   }

   @Test
   public void selectByInfo() throws Exception {
      // The entry is looked up in the Alt popup, since clickPopperForDialog passes true to popper
      // when the entry's text contains "Info".
      final Window d = clickPopperForDialog("by Info...", "Select Files");
      TestSupport.onEdt(() -> {
         button(d, "SIZE").doClick(0);
         return null;
      });
      // Every file's size is known, so all 8 are selected.
      TestSupport.waitUntil("files of known size are selected", () -> fb.getInventory().getSelectionCount() == 8);
   }

   @Test
   public void selectByOtherUniqueAndAltered() throws Exception {
      final Window d = clickPopperForDialog("by Other...", "Select Files");
      TestSupport.onEdt(() -> {
         // Only the two identical same.txt files share content, so 8 minus 2 gives 6.
         button(d, "only Unique").doClick(0);
         return null;
      });
      TestSupport.waitUntil("the unique files are selected", () -> fb.getInventory().getSelectionCount() == 6 && !names().contains("same.txt"));

      // A first run keeps each known SHA-1; it finds nothing altered, so the selection empties.
      for (final Regfi rf : fb.getInventory().copyRfs()) rf.access().getSha1(Cancel.NO_CANCELER);
      // Clears the unique selection before the Altered run.
      TestSupport.onEdt(() -> fb.getCommander().selectNone());
      final Window d1 = clickPopperForDialog("by Other...", "Select Files");
      TestSupport.onEdt(() -> {
         // Everything is selected first; with nothing altered, the job leaves nothing selected.
         fb.getCommander().selectAll();
         button(d1, "only Altered").doClick(0);
         return null;
      });
      TestSupport.waitUntil("nothing is altered yet", () -> fb.getInventory().getSelectionCount() == 0);
      // Same size and date, other content.
      final File notes = new File(dir, "notes.txt");
      // The old modification time is kept, so it can be put back after the rewrite.
      final FileTime time = Files.getLastModifiedTime(notes.toPath());
      // Upper-casing keeps the length of ASCII text, so only the content differs while the size
      // stays the same.
      Files.writeString(notes.toPath(), Files.readString(notes.toPath()).toUpperCase());
      // With size and date restored, only the stored SHA-1 can reveal the change.
      Files.setLastModifiedTime(notes.toPath(), time);
      final Window d2 = clickPopperForDialog("by Other...", "Select Files");
      TestSupport.onEdt(() -> {
         button(d2, "only Altered").doClick(0);
         return null;
      });
      // Only notes.txt differs from its recorded SHA-1, so it alone is selected.
      TestSupport.waitUntil("the altered file is selected", () -> names().equals(Set.of("notes.txt")));
   }

   @Test
   public void gatherRelatedOpensBrowserWithHitsSelected() throws Exception {
      TestSupport.onEdt(() -> {
         // rf returns the first file named same.txt in the inventory, which becomes the subject of
         // the gather.
         fb.getCommander().select(true, rf("same.txt"));
         return null;
      });
      // The browser count before the gather, so exactly one new browser can be waited for.
      final int before = Browsers.countRemaining();
      final Window d = clickPopperForDialog("Gather All...", "New Browser of...");
      TestSupport.onEdt(() -> {
         for (final AbstractButton b : all(d, javax.swing.JCheckBox.class)) {
            // Toggles every checkbox whose state differs from the wanted one, leaving only "by
            // File Name" ticked.
            if (b.isSelected() != "by File Name".equals(b.getText())) b.doClick(0);
         }
         find(d, AbstractButton.class, b -> b.getText().startsWith("Relations to")).doClick(0);
         return null;
      });
      TestSupport.waitUntil("a new browser opens", () -> Browsers.countRemaining() == before + 1);
      // The new browser holds the chosen file and its namesake; the chosen one, a hit, is selected.
      final FilesBrowser gathered = TestSupport.newest();
      // The chosen file and its namesake in sub make 2.
      TestSupport.waitUntil("both namesakes are imported", () -> gathered.getInventory().getCount() == 2);
      // The gathered browser's selection must be exactly the Regfi that rf returns from the first
      // browser.
      assertEquals(Set.of(rf("same.txt")), Set.of(gathered.getInventory().copySelectedRfs()));
   }

   // ------------------------------------------------------------------------------------ helpers

   private static Regfi rf(final String name) {
      // First file with that name; get() throws if there is none.
      return fb.getInventory().stream().filter(r -> r.getFileName().equals(name)).findFirst().get();
   }

   private static Set<String> names() {
      return Stream.of(fb.getInventory().copySelectedRfs()).map(Regfi::getFileName).collect(Collectors.toCollection(TreeSet::new));
   }

   private static JMenu popper(final boolean alt) {
      final Component source = fb.getUi().getOwningWindow();
      // Synthetic left-button press at (1,1); Alt in the modifiers gives the popup variant that
      // holds the Alt-only entries.
      final MouseEvent e = new MouseEvent(source, MouseEvent.MOUSE_PRESSED, 0L, alt ? InputEvent.ALT_DOWN_MASK : 0, 1, 1, 1, false, MouseEvent.BUTTON1);
      return fb.getUi().createContextualSelectionPopup(false, e);
   }

   private static void clickPopper(final String item) throws Exception {
      TestSupport.onEdt(() -> {
         find(popper(false), AbstractButton.class, b -> item.equals(b.getText())).doClick(0);
         return null;
      });
      // Lets the EDT finish the click's follow-up events before the caller reads the selection.
      TestSupport.flushEdt();
   }

   /** Clicks a popper item that opens a modal dialog, and returns the dialog once it shows. */
   private static Window clickPopperForDialog(final String item, final String title) throws Exception {
      // Only the lookup runs inside onEdt; the button is returned so it can be clicked afterwards.
      final AbstractButton b = TestSupport.onEdt(() -> find(popper(item.contains("Info")), AbstractButton.class, x -> item.equals(x.getText())));
      // Clicked from a later EDT task, because a modal dialog's show does not return until the
      // dialog closes.
      SwingUtilities.invokeLater(() -> b.doClick(0));
      // Polls until a showing dialog has a title starting with the given text.
      TestSupport.waitUntil("the dialog " + title + " shows", () -> showing(title) != null);
      return showing(title);
   }

   private static Window showing(final String title) {
      // Only showing dialogs count, and titles are matched by prefix, since some titles go on past
      // the given text.
      return Stream.of(Window.getWindows()).filter(w -> w instanceof java.awt.Dialog && w.isShowing())
         .filter(w -> ((java.awt.Dialog) w).getTitle().startsWith(title)).findFirst().orElse(null);
   }

   private static AbstractButton button(final Container c, final String text) {
      return find(c, AbstractButton.class, b -> text.equals(b.getText()));
   }

   private static <T extends Component> T find(final Container c, final Class<T> type, final Predicate<T> p) {
      // First match in depth-first order; if none matches, an AssertionError names the type and
      // the container.
      return Stream.of(all(c, type)).filter(p).findFirst().orElseThrow(() -> new AssertionError("no " + type.getSimpleName() + " in " + c));
   }

   @SuppressWarnings("unchecked")
   private static <T extends Component> T[] all(final Container c, final Class<T> type) {
      final java.util.List<T> found = new java.util.ArrayList<>();
      collect(c, type, found);
      // Java cannot create a generic array directly, so one of the runtime component type is made
      // through reflection.
      return found.toArray((T[]) java.lang.reflect.Array.newInstance(type, 0));
   }

   private static <T extends Component> void collect(final Container c, final Class<T> type, final java.util.List<T> found) {
      // A JMenu's items sit in its popup, so getMenuComponents is used instead of getComponents.
      final Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
      for (final Component child : children) {
         if (type.isInstance(child)) found.add(type.cast(child));
         if (child instanceof Container) collect((Container) child, type, found);
      }
   }
}
