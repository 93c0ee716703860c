/*
 * Checks the choices of the "by Other..." dialog on one browser over eleven files, each made in
 * start to suit one choice. assertChoice clears the selection and opens the dialog from a queued
 * event. It then clicks the named choice and waits until the selected names equal the expected
 * set. answerFolderSize does the same for the choice that asks a further question. Each test
 * starts with nothing selected and closes leftover dialogs afterwards.
 */
package oz.zomg.fileaxy.browser;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import oz.zomg.fileaxy.TestSupport;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_SelectByOther;

/** The "by Other..." choices: by name and path, by access through the inventory task, and by change. */
public class SelectOtherRulesTest {

   private static File dir;
   private static FilesBrowser fb;

   @BeforeClass
   public static void start() throws Exception {
      // Two names differ only in case, n.txt occurs twice, one name has a non-ASCII letter and one
      // a question mark. With bad.jpg and the link.txt symlink to target.txt, that makes 11 files.
      dir = TestSupport.folder("other", "Case.txt", "case.txt", "n.txt", "sub/n.txt", "na\u00efve.txt", "what?.txt", "run.sh", "grow.txt", "target.txt");
      Files.writeString(new File(dir, "bad.jpg").toPath(), "not an image");
      // POSIX permissions and the symbolic link need a file system that supports them; run.sh is
      // made executable.
      Files.setPosixFilePermissions(new File(dir, "run.sh").toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
      Files.createSymbolicLink(new File(dir, "link.txt").toPath(), new File(dir, "target.txt").toPath());
      TestSupport.launch(dir.getPath());
      fb = TestSupport.newest();
      TestSupport.waitUntil("11 files are imported", () -> fb.getInventory().getCount() == 11);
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
   public void byNameAndPath() throws Exception {
      assertChoice("only Case Differ", "Case.txt", "case.txt");
      // Two files are named n.txt, but names() is a set, so both appear as the single name n.txt.
      assertChoice("only same Name", "n.txt");
      assertChoice("only non-ASCII", "na\u00efve.txt");
      assertChoice("only non-MSWin", "what?.txt", "na\u00efve.txt"); // non-ASCII is barred there too
   }

   @Test
   public void byAccessThroughTheInventoryTask() throws Exception {
      assertChoice("only Executable", "run.sh");
      assertChoice("only " + oz.zomg.fileaxy.core.Constants.SYM_LINKS, "link.txt");
      assertChoice("only Linked to", "target.txt");
   }

   @Test
   public void byChange() throws Exception {
      // Every file is accessed first, and the test waits until all their info is known, so a later
      // change can be seen against it.
      for (final Regfi rf : fb.getInventory().copyRfs()) rf.access();
      TestSupport.waitUntil("info is known", () -> fb.getInventory().stream().allMatch(Regfi::isAccessAvailableNow));
      // grow.txt changes after its info was read, which Refreshed is expected to catch. bad.jpg
      // holds text rather than an image, so Damaged picks it.
      Files.writeString(new File(dir, "grow.txt").toPath(), "longer text than before");
      assertChoice("only Refreshed", "grow.txt");
      assertChoice("only Damaged", "bad.jpg");
   }

   @Test
   public void byFolderSizeAndOtherBrowsers() throws Exception {
      // A reply that is not a number selects nothing.
      answerFolderSize("x");
      assertEquals("a reply that is no number changes nothing", 0, fb.getInventory().getSelectionCount());
      answerFolderSize("1");
      // Folder size 1 selects the n.txt alone in sub. The count of 1 tells this apart from
      // selecting both n.txt files, which names() alone could not.
      TestSupport.waitUntil("the file alone in its folder is selected", () -> names().equals(Set.of("n.txt")) && fb.getInventory().getSelectionCount() == 1);

      // A second browser holding run.sh makes it the file present in two browsers.
      TestSupport.onEdt(() -> BrowserFactory.create("other", new Regfi[] {rf("run.sh")}));
      assertChoice("only Poly-resident", "run.sh");
   }

   // ------------------------------------------------------------------------------------ helpers

   private static void answerFolderSize(final String reply) throws Exception {
      TestSupport.onEdt(() -> fb.getCommander().selectNone());
      // The dialog and its button are driven through queued events, so this thread stays free to
      // wait for the question and answer it.
      SwingUtilities.invokeLater(() -> YDialog_Fb_SelectByOther.show(fb, RfPredicates.ENegate.DISABLE));
      TestSupport.waitUntil("the dialog shows", () -> showing() != null);
      final AbstractButton b = TestSupport.onEdt(() -> find(showing(), AbstractButton.class, x -> "only Folder size...".equals(x.getText())));
      SwingUtilities.invokeLater(() -> b.doClick(0));
      // The question is found by its title, Folder Size, among the showing dialogs.
      TestSupport.waitUntil("the question shows", () -> titled("Folder Size") != null);
      TestSupport.onEdt(() -> {
         final Window q = titled("Folder Size");
         find(q, javax.swing.JTextField.class, t -> true).setText(reply);
         find(q, AbstractButton.class, x -> "OK".equals(x.getText())).doClick(0);
         return null;
      });
      // After OK, the test waits until neither the question nor the dialog is showing.
      TestSupport.waitUntil("the dialogs close", () -> showing() == null);
   }

   private static Window titled(final String title) {
      return Stream.of(Window.getWindows()).filter(w -> w instanceof java.awt.Dialog && w.isShowing())
         .filter(w -> title.equals(((java.awt.Dialog) w).getTitle())).findFirst().orElse(null);
   }

   private static Regfi rf(final String name) {
      return fb.getInventory().stream().filter(r -> r.getFileName().equals(name)).findFirst().get();
   }


   private static void assertChoice(final String choice, final String... expected) throws Exception {
      // Each choice starts from an empty selection, so the result holds only what this choice
      // selected.
      TestSupport.onEdt(() -> fb.getCommander().selectNone());
      SwingUtilities.invokeLater(() -> YDialog_Fb_SelectByOther.show(fb, RfPredicates.ENegate.DISABLE));
      TestSupport.waitUntil("the dialog shows", () -> showing() != null);
      final Window d = showing();
      TestSupport.onEdt(() -> {
         final AbstractButton b = find(d, AbstractButton.class, x -> choice.equals(x.getText()));
         b.doClick(0);
         return null;
      });
      final Set<String> want = new TreeSet<>(List.of(expected));
      try {
         TestSupport.waitUntil(choice + " selects " + want, () -> names().equals(want));
      } catch (final AssertionError e) {
         throw new AssertionError(choice + " selected " + names() + " of " + all());
      }
   }

   private static Window showing() {
      // The first showing dialog, or null when none shows.
      return Stream.of(Window.getWindows()).filter(w -> w instanceof java.awt.Dialog && w.isShowing()).findFirst().orElse(null);
   }

   private static Set<String> all() {
      return fb.getInventory().stream().map(Regfi::getFileName).collect(Collectors.toCollection(TreeSet::new));
   }

   private static Set<String> names() {
      return Stream.of(fb.getInventory().copySelectedRfs()).map(Regfi::getFileName).collect(Collectors.toCollection(TreeSet::new));
   }

   private static <T extends Component> T find(final Container c, final Class<T> type, final Predicate<T> p) {
      final List<T> found = new ArrayList<>();
      collect(c, type, found);
      // Gathers every component of the type, then filters, throwing an AssertionError naming the
      // type when none matches.
      return found.stream().filter(p).findFirst().orElseThrow(() -> new AssertionError("no such " + type.getSimpleName()));
   }

   private static <T extends Component> void collect(final Container c, final Class<T> type, final List<T> found) {
      for (final Component child : c.getComponents()) {
         if (type.isInstance(child)) found.add(type.cast(child));
         if (child instanceof Container) collect((Container) child, type, found);
      }
   }
}
