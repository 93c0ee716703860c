/*
 * Drives one browser over a nine-file folder through search. It uses Ctrl+F, the Search tab's
 * pickers and hits menu, a saved search run again by a restored browser, and direct term checks
 * through the commander. Most tests go through _search or _clickInPopper, which act on the event
 * thread and then flush it. Hit counts are read from the searcher, or from the Search tab's series
 * through _shown. start builds the shared folder and browser once. searchTab clears the selection
 * and shows the Search tab before each test, because the popper lookup only finds components that
 * are showing.
 */
package oz.zomg.fileaxy.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import oz.zomg.fileaxy.TestSupport;
import oz.zomg.fileaxy._common.gui.impl.JToggle_Popper;
import oz.zomg.fileaxy.browser.Searcher.ESearchWhere;
import oz.zomg.fileaxy.browser.associator.Associatable;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.gui.menu.file.JMenu_Fb_Rf;
import oz.zomg.fileaxy.gui.panel.tool.JPanel_SearchSubmit2;

/**
 * Search from Ctrl+F, the hits menu, the pickers of the Search tab, the saved search, and the rules
 * of the search terms.
 */
public class SearchJobsTest {

   private static File sDir;
   private static FilesBrowser sFb;

   @BeforeClass
   public static void start() throws Exception {
      // Four IMG_ jpgs (three under series, one under other) and a png under each of two photos
      // folders at different depths. The three docs files include one name with spaces and one
      // with no extension.
      sDir = TestSupport.folder("search",
            "series/IMG_0001.jpg", "series/IMG_0002.jpg", "series/IMG_0003.jpg", "other/IMG_0004.jpg",
            "a/photos/p1.png", "b/c/photos/p2.png", "docs/notes.txt", "docs/about the moon.txt", "docs/README");
      TestSupport.launch(sDir.getPath());
      sFb = TestSupport.newest();
      TestSupport.waitUntil("9 files are imported", () -> sFb.getInventory().getCount() == 9);
   }

   @Before
   public void searchTab() throws Exception {
      TestSupport.onEdt(() -> sFb.getCommander().selectNone().viewTab(EAssociation.SEARCH));
   }

   // ---------------------------------------------------------------- jobs

   @Test
   public void ctrlFThenTermsAndEnterShowTheHitsInTheSearchTabAndSaveTheSearch() throws Exception {
      TestSupport.pressKey(sFb, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_F);
      // After Ctrl+F, the submit panel is the first showing one under the browser's window. The
      // place is chosen before the text is submitted, because the action event on the field starts
      // the search.
      final JPanel_SearchSubmit2 submit = TestSupport.onEdt(() -> (JPanel_SearchSubmit2) _find(sFb.getUi().getOwningWindow(),
            c -> c instanceof JPanel_SearchSubmit2 && c.isShowing()).get(0));
      TestSupport.onEdt(() -> {
         ((JComboBox<?>) _find(submit, c -> c instanceof JComboBox).get(0)).setSelectedItem(ESearchWhere.Folder);
         final JTextField field = (JTextField) _find(submit, c -> c instanceof JTextField).get(0);
         field.setText("photos");
         field.postActionEvent();
         return null;
      });
      // The hits reach the Search tab later, hence the wait. Folder with photos matches the two
      // files whose immediate parent is named photos.
      TestSupport.waitUntil("the Search tab shows 2 hits", () -> _shown() == 2);
      assertEquals(2, sFb.getSearcher().getSearchHitCount());
      // Submitting from the panel also stores the terms and the place, as the persister recalls
      // them afterwards.
      assertEquals("photos", sFb.getPersister().recallSearchWhatText());
      assertEquals(ESearchWhere.Folder, sFb.getPersister().recallSearchWhereEnum());
   }

   @Test
   public void hitsMenuSelectsOpensABrowserOfAndClearsTheHits() throws Exception {
      _search("IMG*", ESearchWhere.Name);
      // IMG* by name hits the four IMG_ files, so selecting only the hits selects 4.
      _clickInPopper("Go to search hit", "Select only Hits");
      assertEquals(4, sFb.getInventory().getSelectionCount());

      // The count is taken first so the wait can tell that exactly one more browser opened.
      final int before = Browsers.countRemaining();
      _clickInPopper("Go to search hit", "New Browser of Hits");
      TestSupport.waitUntil("a browser of the hits opens", () -> Browsers.countRemaining() == before + 1);
      final FilesBrowser hits = TestSupport.newest();
      TestSupport.waitUntil("it holds the 4 hits", () -> hits.getInventory().getCount() == 4);
      // The hits browser is closed so only the shared browser stays open for later tests.
      TestSupport.onEdt(() -> { hits.close(); return null; });

      _clickInPopper("Go to search hit", "Clear Search");
      // Clearing drops the predicator entirely, and the Search tab then shows nothing.
      TestSupport.waitUntil("the hits are cleared", () -> sFb.getSearcher().getSearchPredicator() == null);
      assertEquals(0, _shown());
   }

   @Test
   public void pickersOfTheSearchTabEachStartASearch() throws Exception {
      // The tag word IMG searches by Path and finds the four IMG_ files.
      _clickInPopper("Search by tag word", "IMG");
      TestSupport.waitUntil("the tag word finds its files", () -> _shown() == 4);
      assertEquals(ESearchWhere.Path, sFb.getSearcher().getSearchPredicator().getSearchWhere());

      _clickInPopper("Search by immediate parent folder name", "photos");
      TestSupport.waitUntil("the folder name finds both photos folders", () -> _shown() == 2);

      // The extension picker turns .png into the wildcard term *.png, which matches the two png
      // files.
      _clickInPopper("Search by file name dot extension", ".png");
      TestSupport.waitUntil("the extension finds 2", () -> _shown() == 2 && "*.png".equals(sFb.getSearcher().getSearchPredicator().getSearchText()));

      _clickInPopper("Search by group of file name dot extensions", "Image files");
      // The image group covers both jpg and png: 4 + 2 = 6.
      TestSupport.waitUntil("the group finds the 6 images", () -> _shown() == 6);
   }

   @Test
   public void savedSearchIsRunAgainWhenTheBrowserIsRestored() throws Exception {
      _search("\"notes.txt\"", ESearchWhere.Name);
      // Writes the browser's state, search included, so a browser created from the same folder can
      // read it back. That folder's name is the browser's UUID.
      PersisterUtil.persistAll(false);
      final UUID uuid = UUID.fromString(sFb.getPersister().getBrowserUuidDir().getName());
      final FilesBrowser restored = TestSupport.onEdt(() -> BrowserFactory.create(uuid, 1));
      TestSupport.waitUntil("the restored browser runs the search", () -> restored.getSearcher().getSearchPredicator() != null);
      // The restored browser carries the exact text, quotes kept.
      assertEquals("\"notes.txt\"", restored.getSearcher().getSearchPredicator().getSearchText());
      TestSupport.onEdt(() -> { restored.close(); return null; });
   }

   @Test
   public void fileMenuSearchByWordsGetsItsTipOfNamesSharingWordsOnTheEventThread() throws Exception {
      final File dir = TestSupport.folder("searchtip", "holiday beach sunset.txt", "holiday beach party.txt");
      final FilesBrowser fb = TestSupport.onEdt(() -> BrowserFactory.create(new File[] {dir}));
      TestSupport.waitUntil("2 files are imported", () -> fb.getInventory().getCount() == 2);
      // A concurrent list, because the property listener may run on another thread while the test
      // thread reads it.
      final List<Boolean> onEdt = new CopyOnWriteArrayList<>();
      final AbstractButton item = TestSupport.onEdt(() -> {
         // Holding the inventory keeps the tip's scan waiting until the listener is on the item.
         synchronized (fb.getInventory()) {
            final Regfi sunset = fb.getInventory().stream().filter(rf -> rf.getFileName().contains("sunset")).findFirst().orElseThrow();
            // A file menu for the sunset file, built as if from a popup-trigger press at (1,1).
            // Its "Search by words" item later changes its text to a richer tip.
            final AbstractButton words = TestSupport.findItem(new JMenu_Fb_Rf(fb, new MouseEvent(fb.getUi().getOwningWindow(),
                  MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, 1, true), sunset), "Search by words");
            words.addPropertyChangeListener("text", e -> onEdt.add(SwingUtilities.isEventDispatchThread()));
            return words;
         }
      });
      // The lock is released when onEdt returns, so the scan can go on and change the item's text.
      TestSupport.waitUntil("the item marks its richer tip", () -> !onEdt.isEmpty());
      // Exactly one text change is expected, and it must arrive on the event thread.
      assertEquals("the item is changed on the event thread", List.of(true), onEdt);
      TestSupport.onEdt(() -> { fb.close(); return null; });
   }

   // ---------------------------------------------------------------- rules

   @Test
   public void termsMatchByQuotesAndWildcardsAndAmpersandInEachPlace() throws Exception {
      // Terms ignore letter case: img* matches the IMG_ names, giving 4.
      assertEquals("prefix wildcard", 4, _search("img*", ESearchWhere.Name));
      assertEquals("suffix wildcard", 2, _search("*.png", ESearchWhere.Name));
      assertEquals("quotes match the whole name", 1, _search("\"notes.txt\"", ESearchWhere.Name));
      // Quotes demand the whole name, so "notes" misses notes.txt.
      assertEquals(0, _search("\"notes\"", ESearchWhere.Name));
      // Space-separated terms match any of them: IMG_0003.jpg plus the two png names give 3.
      assertEquals("any term", 3, _search("0003 png", ESearchWhere.Name));
      // & requires every term, which leaves only IMG_0003.jpg.
      assertEquals("& needs each term", 1, _search("img & 0003", ESearchWhere.Name));
      assertEquals(2, _search("\"photos\"", ESearchWhere.Folder));
      // Directory compares the full folder path; docs holds notes.txt, about the moon.txt and
      // README.
      assertEquals(3, _search("\"" + new File(sDir, "docs").getPath() + "\"", ESearchWhere.Directory));
      // Path takes in the folders, so photos finds both png files, while Name alone finds none.
      assertEquals("the path holds the folders", 2, _search("photos", ESearchWhere.Path));
      assertEquals(0, _search("photos", ESearchWhere.Name));
   }

   @Test
   public void emptyTermsClearTheSearchAndItsHits() throws Exception {
      _search("img*", ESearchWhere.Name);
      // Blank terms count as no search: 0 hits, no predicator, and reducing the whole inventory
      // gives an empty array.
      assertEquals(0, _search("   ", ESearchWhere.Name));
      assertNull(sFb.getSearcher().getSearchPredicator());
      assertEquals(0, sFb.getSearcher().reduce(sFb.getInventory().copyRfs()).length);
   }

   @Test
   public void tagWordsLeaveOutTheChosenStopWords() throws Exception {
      // Words come from names. EXCLUDE_MOST drops both "about" and "the", and EXCLUDE_SOME keeps
      // "about" but drops "the". Words from Folder include photos but not the name word moon.
      final List<String> most = Arrays.asList(new TagWords(sFb, TagWords.EStopWord.EXCLUDE_MOST, ESearchWhere.Name).getOrderedTagWords());
      assertTrue(most.toString(), most.contains("moon") && most.contains("notes"));
      assertFalse(most.toString(), most.contains("about") || most.contains("the"));
      final List<String> some = Arrays.asList(new TagWords(sFb, TagWords.EStopWord.EXCLUDE_SOME, ESearchWhere.Name).getOrderedTagWords());
      assertTrue(some.toString(), some.contains("about") && !some.contains("the"));
      final List<String> folders = Arrays.asList(new TagWords(sFb, TagWords.EStopWord.INCLUDE_ALL, ESearchWhere.Folder).getOrderedTagWords());
      assertTrue(folders.toString(), folders.contains("photos") && !folders.contains("moon"));
   }

   // ---------------------------------------------------------------- helpers

   private static int _search(final String text, final ESearchWhere where) throws Exception {
      // The search starts on the event thread, and queued work is flushed before the hit count is
      // read, so the count belongs to this search.
      TestSupport.onEdt(() -> sFb.getCommander().search(text, where));
      TestSupport.flushEdt();
      return sFb.getSearcher().getSearchHitCount();
   }

   /** Files that the Search tab shows. */
   private static int _shown() {
      // Each series under the Search association holds part of the hits, so their counts are
      // summed.
      final Associatable search = sFb.getAssociator(EAssociation.SEARCH);
      return search.stream().mapToInt(SeriesControllable::getCount).sum();
   }

   /** Opens the popper as a click does and clicks the entry, a menu item or a cell of a list. */
   private static void _clickInPopper(final String toolTip, final String entry) throws Exception {
      TestSupport.onEdt(() -> {
         // The popper is matched by its tool tip and must be showing, which is why searchTab shows
         // the Search tab first.
         final JToggle_Popper popper = (JToggle_Popper) _find(sFb.getUi().getOwningWindow(),
               c -> c instanceof JToggle_Popper && toolTip.equals(((JToggle_Popper) c).getToolTipText()) && c.isShowing()).get(0);
         // Button 1 opens the popup as a left click would. The popup may sit in another window, so
         // every window is searched for a showing JPopupMenu.
         popper.showMenu(MouseEvent.BUTTON1, "");
         final JPopupMenu popup = Arrays.stream(Window.getWindows()).flatMap(w -> _find(w, c -> c instanceof JPopupMenu && c.isShowing()).stream())
               .map(c -> (JPopupMenu) c).findFirst().orElseThrow(() -> new AssertionError("no menu"));
         // Lists are tried first, matching the entry anywhere in a cell's text. The click lands
         // one pixel inside the cell's top-left corner, so it hits that cell.
         for (final Component c : _find(popup, c -> c instanceof JList)) {
            final JList<?> list = (JList<?>) c;
            for (int i = 0; i < list.getModel().getSize(); i++) {
               if (String.valueOf(list.getModel().getElementAt(i)).contains(entry)) {
                  final Rectangle r = list.getCellBounds(i, i);
                  list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                        r.x + 1, r.y + 1, 1, false, MouseEvent.BUTTON1));
                  return null;
               }
            }
         }
         for (final Component c : _find(popup, c -> c instanceof AbstractButton)) {
            final String text = ((AbstractButton) c).getText();
            // Button text may be HTML, so tags are stripped before the leading text is compared
            // with the entry.
            if (text != null && text.replaceAll("<[^>]*>", "").trim().startsWith(entry)) {
               // Some items act on the press of the mouse, others on a click.
               if (c.getClass().getName().endsWith("_ActionInvoker")) {
                  c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
               } else {
                  ((AbstractButton) c).doClick();
               }
               // The popup is hidden after a button is used, whereas a list click returns without
               // hiding it.
               popup.setVisible(false);
               return null;
            }
         }
         // Nothing matched in any list or button under this popper.
         throw new AssertionError("no entry " + entry + " under " + toolTip);
      });
      // Flushing lets the work started by the click finish before the caller checks its result.
      TestSupport.flushEdt();
   }

   /** Components under root, looking into menus as well as containers. */
   private static List<Component> _find(final Container root, final Predicate<Component> p) {
      final List<Component> found = new ArrayList<>();
      // A JMenu keeps its items in its popup rather than as children, so getMenuComponents reaches
      // them. The root itself is never tested, only what lies under it.
      final Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
      for (final Component c : children) {
         if (p.test(c)) found.add(c);
         if (c instanceof Container) found.addAll(_find((Container) c, p));
      }
      return found;
   }
}
