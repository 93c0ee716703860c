/*
 * Checks the entries of the selection popup built by JMenu_Fb_DefineRfSelection against one shared
 * browser. The setup imports six fixture files, then a file in the application's trash and a
 * hidden dot file, for eight in all, and shows the PATH tab. Each check starts with nothing
 * selected. assertSelects builds a fresh menu on the EDT, may tick Inverse, and clicks the named
 * entry. It then polls until the selected file names match, and clears the selection again.
 * Favorites, protection, the deleted gone.txt and the search hits stay on the shared browser once
 * a check sets them.
 */
package oz.zomg.fileaxy.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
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
import javax.swing.JMenu;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import oz.zomg.fileaxy.TestSupport;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.gui.menu.file.JMenu_Fb_DefineRfSelection;

/** The selection popper's "only ..." entries, its Inverse check, and the selection history they feed. */
public class SelectPopperRulesTest {

   /**
    * Temporary folder holding the fixtures, including the fav and sub subfolders that the favorite
    * and folder entries rely on.
    */
   private static File dir;
   /**
    * The browser that every check drives; it is static and shared, so the selection is reset
    * before each check and after each assertSelects.
    */
   private static FilesBrowser fb;

   @BeforeClass
   public static void start() throws Exception {
      // Six fixture paths, two of them in subfolders; star+.txt and a1.jpg are the names that the
      // Promoted and Alphanumeric entries are expected to pick out.
      dir = TestSupport.folder("popper", "a1.jpg", "star+.txt", "plain.txt", "gone.txt", "fav/f.txt", "sub/s.txt");
      TestSupport.launch(dir.getPath());
      fb = TestSupport.newest();
      // The first six must be in before more are added; otherwise the later wait for eight could
      // not tell the two extra imports apart.
      TestSupport.waitUntil("6 files are imported", () -> fb.getInventory().getCount() == 6);
      // A file inside the application's trash directory gives "only in Trash" a hit; that
      // directory also sits in a dot folder, so it counts as hidden too.
      final File trash = new File(TheApplication.INSTANCE.getGlobalPersister().getTrashDirectory(), "t.txt");
      // The trash directory may not exist yet, and writeString needs the parent in place.
      trash.getParentFile().mkdirs();
      Files.writeString(trash.toPath(), "trashed");
      Files.writeString(new File(dir, ".hid.txt").toPath(), "hidden");
      // Hidden import is switched on in the same chain, before the two single files are imported
      // without recursion, so the dot file is not skipped.
      TestSupport.onEdt(() -> fb.getCommander().setImportHidden(true).nonrecursiveImport(new File[] {trash, new File(dir, ".hid.txt")}));
      TestSupport.waitUntil("8 files are imported", () -> fb.getInventory().getCount() == 8);
      TestSupport.onEdt(() -> fb.getCommander().viewTab(EAssociation.PATH));
   }

   @Before
   public void none() throws Exception {
      // Clears any selection left by the previous check.
      TestSupport.onEdt(() -> fb.getCommander().selectNone());
   }

   @Test
   public void onlyEntriesSelectByProperty() throws Exception {
      assertSelects("only Promoted", false, "star+.txt");
      assertSelects("only Alphanumeric", false, "a1.jpg");
      assertSelects("only in Trash", false, "t.txt");
      // Hidden matches both the dot file and the trashed file, since the latter's path passes
      // through a dot folder.
      assertSelects("only in Hidden", false, ".hid.txt", "t.txt"); // the trash lies in a dot folder
      // fav becomes a favorite only here, so "only in Favorite" has exactly f.txt under it.
      TestSupport.onEdt(() -> fb.getPathsFavorited().addFavorites(new File(dir, "fav").getPath()));
      assertSelects("only in Favorite", false, "f.txt");
      TestSupport.onEdt(() -> {
         // Protection is toggled on the favorite just added, so "only in Protected" matches the
         // same single file.
         fb.getPathsFavorited().getFavoriteDir(new File(dir, "fav")).toggleProtect(fb.getPathsFavorited());
         return null;
      });
      assertSelects("only in Protected", false, "f.txt");
      // The file is removed from disk after import, so the inventory still lists it but it now
      // counts as missing.
      Files.delete(new File(dir, "gone.txt").toPath());
      assertSelects("only Missing", false, "gone.txt");
      // A name search for "plain" leaves plain.txt as the only search hit.
      TestSupport.onEdt(() -> fb.getCommander().search("plain", oz.zomg.fileaxy.browser.Searcher.ESearchWhere.Name));
      assertSelects("only Search Hits", false, "plain.txt");
   }

   @Test
   public void inverseCheckSelectsTheRest() throws Exception {
      // With Inverse ticked, "only Promoted" selects every file except star+.txt: the other seven
      // of the eight, including the missing gone.txt.
      assertSelects("only Promoted", true, "a1.jpg", "plain.txt", "gone.txt", "f.txt", "s.txt", "t.txt", ".hid.txt");
   }

   @Test
   public void childrenInSelectsTheFilesUnderAnImportedFolder() throws Exception {
      // The submenu is found by the start of its text, because its full text goes on past "only
      // children in".
      final JMenu children = TestSupport.onEdt(() -> find(menu(), JMenu.class, m -> m.getText() != null && m.getText().startsWith("only children in")));
      // The folder items are filled in by a worker task.
      TestSupport.waitUntil("the imported folder is listed", () -> Stream.of(children.getMenuComponents()).anyMatch(Component::isEnabled));
      TestSupport.onEdt(() -> {
         // Clicking the first enabled folder entry should select every file under the imported
         // folder.
         find(children, AbstractButton.class, Component::isEnabled).doClick(0);
         return null;
      });
      // 8 files minus the trashed t.txt, which lies outside the imported folder, gives 7.
      TestSupport.waitUntil("all but the trashed file are selected", () -> fb.getInventory().getSelectionCount() == 7 && !names().contains("t.txt"));
   }

   @Test
   public void historyKeepsOnlyPartialChangedSelectionsAndInverseTakesTheRest() throws Exception {
      TestSupport.onEdt(() -> {
         // The history is emptied first, so the count checked below comes only from this sequence.
         fb.getPrevSelection().clearAll();
         fb.getCommander().selectAll();
         fb.getCommander().selectNone(); // a full selection is not kept
         // A single file is a partial selection, so clearing it afterwards records it.
         fb.getCommander().select(true, rf("a1.jpg"));
         fb.getCommander().selectNone();
         fb.getCommander().select(true, rf("a1.jpg"));
         fb.getCommander().selectNone(); // the same selection again is kept once
         return null;
      });
      // One entry: the full selection was skipped, and the repeated {a1.jpg} was stored once.
      assertEquals(1, fb.getPrevSelection().getAllPrevSelectedRfs().length);
      // Inverting selects exactly the files that were not selected.
      TestSupport.onEdt(() -> {
         fb.getCommander().select(true, rf("a1.jpg"));
         return null;
      });
      TestSupport.onEdt(() -> {
         // Inverting {a1.jpg} among 8 files should leave the other 7 selected.
         fb.getCommander().selectInverse();
         return null;
      });
      assertFalse(names().contains("a1.jpg"));
      assertEquals(7, fb.getInventory().getSelectionCount());
   }

   // ------------------------------------------------------------------------------------ helpers

   private static void assertSelects(final String item, final boolean inverse, final String... expected) throws Exception {
      // The menu is built and clicked on the EDT, while the wait below runs outside it, because
      // the selection may change after the click returns.
      TestSupport.onEdt(() -> {
         final JMenu_Fb_DefineRfSelection m = menu();
         // Inverse is ticked on the same menu instance before the entry is clicked, so the entry
         // sees it.
         if (inverse) find(m, AbstractButton.class, b -> "Inverse".equals(b.getText())).doClick(0);
         final AbstractButton b = find(m, AbstractButton.class, x -> item.equals(x.getText()));
         // A greyed-out entry fails here by name, rather than through the wait for the selection.
         assertTrue(item + " is enabled", b.isEnabled());
         b.doClick(0);
         return null;
      });
      // A TreeSet keeps the expected names sorted, so the wait's message lists them in a stable
      // order.
      final Set<String> want = new TreeSet<>(List.of(expected));
      TestSupport.waitUntil(item + " selects " + want, () -> names().equals(want));
      TestSupport.onEdt(() -> fb.getCommander().selectNone());
   }

   private static JMenu_Fb_DefineRfSelection menu() {
      final Component source = fb.getUi().getOwningWindow();
      // Synthetic left-button press at (1,1) on the owning window, one click, not flagged as a
      // popup trigger.
      return new JMenu_Fb_DefineRfSelection(fb, new MouseEvent(source, MouseEvent.MOUSE_PRESSED, 0L, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
   }

   private static Regfi rf(final String name) {
      // Takes the first inventory file with that name; get() throws NoSuchElementException if
      // there is none.
      return fb.getInventory().stream().filter(r -> r.getFileName().equals(name)).findFirst().get();
   }

   private static Set<String> names() {
      // Duplicate names collapse into one entry, so this set can be smaller than the selection
      // count.
      return Stream.of(fb.getInventory().copySelectedRfs()).map(Regfi::getFileName).collect(Collectors.toCollection(TreeSet::new));
   }

   private static <T extends Component> T find(final Container c, final Class<T> type, final Predicate<T> p) {
      final List<T> found = new ArrayList<>();
      collect(c, type, found);
      // Matches are tested in depth-first order and the first one wins; if nothing matches, an
      // AssertionError names the wanted type.
      return found.stream().filter(p).findFirst().orElseThrow(() -> new AssertionError("no such " + type.getSimpleName()));
   }

   private static <T extends Component> void collect(final Container c, final Class<T> type, final List<T> found) {
      // A JMenu keeps its items in its popup rather than as children, so getMenuComponents is
      // needed to reach them.
      final Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
      for (final Component child : children) {
         if (type.isInstance(child)) found.add(type.cast(child));
         if (child instanceof Container) collect((Container) child, type, found);
      }
   }
}
