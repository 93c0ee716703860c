/*
 * Checks how the Words, Dates, Sizes and Gather dialogs enable their buttons and what they select,
 * on one browser over four files. Each test opens a dialog through open, which shows it from a
 * queued event and waits until a dialog is showing. The test then finds fields, buttons and check
 * boxes by type or text and drives them on the event thread. Selections are read back as a sorted
 * set of names. Before each test nothing is selected, and after each test dialogs are closed.
 */
package oz.zomg.fileaxy.browser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import oz.zomg.fileaxy.TestSupport;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_Gather;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_SelectByFileDate;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_SelectByFileSize;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_SelectByTerm;

/** The checks and branches of the Words, Dates, Sizes and Gather dialogs. */
public class SelectDialogRulesTest {

   private static FilesBrowser fb;

   @BeforeClass
   public static void start() throws Exception {
      // Case.txt and case.txt differ only in letter case, and lone.txt shares its folder but not
      // its name. big.bin is written with 5000 bytes and is the file the Largest choice is
      // expected to pick.
      final File dir = TestSupport.folder("dialogs", "Case.txt", "case.txt", "lone.txt");
      Files.write(new File(dir, "big.bin").toPath(), new byte[5000]);
      TestSupport.launch(dir.getPath());
      fb = TestSupport.newest();
      TestSupport.waitUntil("4 files are imported", () -> fb.getInventory().getCount() == 4);
   }

   @Before
   public void none() throws Exception {
      TestSupport.onEdt(() -> fb.getCommander().selectNone());
   }

   @After
   public void closeDialogs() throws Exception {
      TestSupport.closeDialogs();
   }

   @Test
   public void wordsNeedATermAndAValidRegexAndFollowLetterCase() throws Exception {
      // ENegate.DISABLE asks for a plain selection, unlike the inverse used later in the Sizes
      // test.
      Window d = open(() -> YDialog_Fb_SelectByTerm.show(fb, RfPredicates.ENegate.DISABLE));
      final JTextField field = find(d, JTextField.class, t -> true);
      final AbstractButton select = button(d, "Select");
      TestSupport.onEdt(() -> {
         field.setText("");
         // Select is checked right after each text change; an empty term disables it.
         assertFalse("an empty term", select.isEnabled());
         // Regex is switched on for the broken pattern and off again before CASE, so CASE is a
         // plain term.
         button(d, "Regex").doClick(0);
         field.setText("[case");
         assertFalse("a broken regex", select.isEnabled());
         button(d, "Regex").doClick(0);
         field.setText("CASE");
         select.doClick(0);
         return null;
      });
      // Without Case Sensitive, CASE selects both Case.txt and case.txt.
      TestSupport.waitUntil("both letter cases are selected", () -> names().equals(Set.of("Case.txt", "case.txt")));

      final Window d2 = open(() -> YDialog_Fb_SelectByTerm.show(fb, RfPredicates.ENegate.DISABLE));
      TestSupport.onEdt(() -> {
         button(d2, "Case Sensitive").doClick(0);
         find(d2, JTextField.class, t -> true).setText("Case");
         button(d2, "Select").doClick(0);
         return null;
      });
      // With Case Sensitive on, Case matches only Case.txt.
      TestSupport.waitUntil("only the same letter case is selected", () -> names().equals(Set.of("Case.txt")));
   }

   @Test
   public void datesRefuseAReversedRangeAndYearsOutOfRange() throws Exception {
      final Window d = open(() -> YDialog_Fb_SelectByFileDate.show(fb, RfPredicates.ENegate.DISABLE));
      TestSupport.onEdt(() -> {
         // all returns the fields in depth-first component order, and that order decides which
         // index is which field.
         final JTextField[] fields = all(d, JTextField.class); // after year, after day, before year, before day
         final AbstractButton select = button(d, "Select");
         // After 2030 with before 2025 is a reversed range, so Select is off.
         fields[0].setText("2030");
         fields[2].setText("2025");
         assertFalse("before earlier than after", select.isEnabled());
         // 1970 is refused as out of range, while 2020 to 2025 enables Select.
         fields[0].setText("1970");
         assertFalse("a year before 1981", select.isEnabled());
         fields[0].setText("2020");
         assertTrue(select.isEnabled());
         // Clicking the first two check boxes leaves no bound at all, and Select turns off.
         all(d, JCheckBox.class)[0].doClick(0);
         all(d, JCheckBox.class)[1].doClick(0);
         assertFalse("no bound at all", select.isEnabled());
         return null;
      });
   }

   @Test
   public void sizesLargestAndRangeBounds() throws Exception {
      final Window d = open(() -> YDialog_Fb_SelectByFileSize.show(fb, RfPredicates.ENegate.DISABLE));
      TestSupport.onEdt(() -> {
         final JTextField[] fields = all(d, JTextField.class); // at least, at most, top count
         final AbstractButton select = button(d, "Select");
         // At least 100 with at most 1 is refused. At most 200 makes the range valid, yet a top
         // count of 0 is still refused.
         fields[0].setText("100");
         fields[1].setText("1");
         assertFalse("at least above at most", select.isEnabled());
         fields[1].setText("200");
         fields[2].setText("0");
         assertFalse("a count below one", select.isEnabled());
         fields[2].setText("1");
         // Tab 1 holds the Largest choice; with a top count of 1 it selects only big.bin.
         find(d, JTabbedPane.class, t -> true).setSelectedIndex(1);
         select.doClick(0);
         return null;
      });
      TestSupport.waitUntil("the largest file is selected", () -> names().equals(Set.of("big.bin")));

      // Under Inverse, "Largest" takes the rest.
      final Window d2 = open(() -> YDialog_Fb_SelectByFileSize.show(fb, RfPredicates.ENegate.ENABLE));
      // Tab 1 again, now under ENABLE, so the rest are selected: the three files other than
      // big.bin.
      TestSupport.onEdt(() -> {
         find(d2, JTabbedPane.class, t -> true).setSelectedIndex(1);
         button(d2, "Select").doClick(0);
         return null;
      });
      TestSupport.waitUntil("all but the largest are selected", () -> fb.getInventory().getSelectionCount() == 3 && !names().contains("big.bin"));
   }

   @Test
   public void gatherOffersOnlyRelationsThatOtherFilesShare() throws Exception {
      // Gather opens for lone.txt, whose name no other file has.
      final Window d = open(() -> new YDialog_Fb_Gather(fb, rf("lone.txt")).showWithinScreen());
      final AbstractButton byName = button(d, "by File Name");
      final AbstractButton byDir = button(d, "by Directory");
      final AbstractButton gather = find(d, AbstractButton.class, b -> b.getText().startsWith("Relations to"));
      TestSupport.onEdt(() -> {
         // A check box is clicked only when its state differs from the wanted one, which leaves by
         // File Name as the only relation on.
         for (final AbstractButton b : all(d, JCheckBox.class)) {
            if (b.isSelected() != (b == byName)) b.doClick(0);
         }
         return null;
      });
      // No other file is named lone.txt, but others share its folder.
      TestSupport.waitUntil("the name relation is disabled", () -> !byName.isEnabled());
      TestSupport.onEdt(() -> {
         // With its only chosen relation disabled there is nothing to gather by, until by
         // Directory is turned on.
         assertFalse("nothing to gather by", gather.isEnabled());
         assertTrue(byDir.isEnabled());
         byDir.doClick(0);
         assertTrue(gather.isEnabled());
         return null;
      });
   }

   // ------------------------------------------------------------------------------------ helpers

   private static Window open(final Runnable opener) throws Exception {
      // The show call is queued on the event thread rather than awaited, so this thread only waits
      // for some dialog to show.
      SwingUtilities.invokeLater(opener);
      TestSupport.waitUntil("the dialog shows", () -> showing() != null);
      return showing();
   }

   private static Window showing() {
      // The first showing dialog in Window.getWindows order, or null when none shows.
      return Stream.of(Window.getWindows()).filter(w -> w instanceof java.awt.Dialog && w.isShowing()).findFirst().orElse(null);
   }

   private static Regfi rf(final String name) {
      // Throws when no file has that name.
      return fb.getInventory().stream().filter(r -> r.getFileName().equals(name)).findFirst().get();
   }

   private static Set<String> names() {
      // Set equality compares members only, so the sorted set equals a Set.of with the same names.
      return Stream.of(fb.getInventory().copySelectedRfs()).map(Regfi::getFileName).collect(Collectors.toCollection(TreeSet::new));
   }

   private static AbstractButton button(final Container c, final String text) {
      return find(c, AbstractButton.class, b -> text.equals(b.getText()));
   }

   private static <T extends Component> T find(final Container c, final Class<T> type, final Predicate<T> p) {
      // A missing control fails with an AssertionError naming its type.
      return Stream.of(all(c, type)).filter(p).findFirst().orElseThrow(() -> new AssertionError("no such " + type.getSimpleName()));
   }

   @SuppressWarnings("unchecked")
   private static <T extends Component> T[] all(final Container c, final Class<T> type) {
      final List<T> found = new ArrayList<>();
      collect(c, type, found);
      // Array.newInstance gives an array of the real component type, so callers get JTextField[]
      // or JCheckBox[]; that cast is the unchecked one.
      return found.toArray((T[]) java.lang.reflect.Array.newInstance(type, 0));
   }

   private static <T extends Component> void collect(final Container c, final Class<T> type, final List<T> found) {
      // Depth first over plain children, each parent before its children; menu contents are not
      // reached.
      for (final Component child : c.getComponents()) {
         if (type.isInstance(child)) found.add(type.cast(child));
         if (child instanceof Container) collect((Container) child, type, found);
      }
   }
}
