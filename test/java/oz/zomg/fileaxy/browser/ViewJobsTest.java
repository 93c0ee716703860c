/*
 * Drives the view tabs, display options and go-to commands of one browser that every test shares.
 * The class setup builds an eleven-file tree, stamps the four series images with modified times in
 * four different months, launches on the tree and polls until all files are in. Each test switches
 * tabs through _view, which waits until the tab's series hold files and the event queue has
 * drained, then reads or clicks components on the event thread through TestSupport.onEdt. Buttons
 * and menu items are found by text with _find, which also walks the items of submenus.
 */
package oz.zomg.fileaxy.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

import oz.zomg.fileaxy.TestSupport;
import oz.zomg.fileaxy._common.gui.impl.JToggle_Popper;
import oz.zomg.fileaxy.browser.associator.Associatable;
import oz.zomg.fileaxy.browser.associator.Associator_Calendar;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.ui.FileControllable;
import oz.zomg.fileaxy.core.folder.Folder;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_Options;
import oz.zomg.fileaxy.gui.menu.associator.JMenu_ScrollDateYMD;
import oz.zomg.fileaxy.gui.menu.file.JMenu_Fb_Rf;

/**
 * The view tabs, the display options and the go-to commands, on a folder with a numbered image
 * series over several days, two folders named photos, several extensions and a file without one.
 */
public class ViewJobsTest {

   /**
    * Root of the imported tree; _p resolves relative paths against it because the path tab names
    * each series by its folder's full path.
    */
   private static File sDir;
   /**
    * The one browser every test drives; the shown tests never reset it, so a sort, preview or icon
    * size set by one test is still set for any test that runs after it.
    */
   private static FilesBrowser sFb;

   /**
    * Runs once before the first test, so the import cost is paid once for the whole class.
    */
   @BeforeClass
   public static void start() throws Exception {
      // The tree gives one numbered series in one folder plus one member elsewhere, two folders
      // both named photos, four kinds of extension and one file with no extension.
      sDir = TestSupport.folder("views",
            "series/IMG_0001.jpg", "series/IMG_0002.jpg", "series/IMG_0003.jpg", "series/IMG_0004.jpg",
            "other/IMG_0005.jpg", "a/photos/p1.png", "b/c/photos/p2.png",
            "docs/notes.txt", "docs/README", "docs/data.csv", "docs/single1.txt");
      // Image i gets month i and day 10 + i, so i = 3 gives the third month's 13th day, and each
      // image lands on its own day in the calendar tab.
      for (int i = 1; i <= 4; i++) {
         new File(sDir, "series/IMG_000" + i + ".jpg").setLastModified(_millis(LocalDate.of(2024, i, 10 + i)));
      }
      // The tree's root is the only launch argument.
      TestSupport.launch(sDir.getPath());
      sFb = TestSupport.newest();
      // The count is polled rather than read once, because the files are still being imported
      // after the browser exists.
      TestSupport.waitUntil("11 files are imported", () -> sFb.getInventory().getCount() == 11);
   }

   // ---------------------------------------------------------------- jobs

   @Test
   public void pathTabGroupsByParentWithChildFolderButtonsPopperAndHeaderMenu() throws Exception {
      // _view also waits until the tab shows files, so _names reads filled series.
      final Associatable path = _view(EAssociation.PATH);
      // The root shows as a series of its own, while a, b and b/c, which hold folders but no
      // files, do not; both sides are sets, so order is not checked.
      assertEquals(_set(sDir.getPath(), _p("a/photos"), _p("b/c/photos"), _p("docs"), _p("other"), _p("series")),
            _set(_names(path).toArray(new String[0])));
      final SeriesControllable root = _series(path, sDir.getPath());
      // Child-folder buttons are recognised as Folder.Providable components inside the root
      // series, and the folder each one provides gives its name.
      final List<String> childButtons = TestSupport.onEdt(() -> _find((Container) root.getComponent(), c -> c instanceof Folder.Providable)
            .stream().map(c -> ((Folder.Providable) c).provideFolder().getFolderName()).collect(Collectors.toList()));
      assertTrue(childButtons.toString(), childButtons.containsAll(Arrays.asList("a", "b", "docs", "other", "series")));

      // The popper's item texts are read by opening its menu as a click does.
      final List<String> scrollTo = _popperItems("Scroll to Path");
      assertTrue(scrollTo.toString(), scrollTo.stream().anyMatch(t -> t.contains(sDir.getName())));

      // Browsers are counted before the click so the new window shows up as exactly one more.
      final int before = Browsers.countRemaining();
      TestSupport.onEdt(() -> {
         // A synthetic press on the tab serves as the event the series context menu is built for;
         // its "New Browser of" item opens a browser of just that folder.
         _item(_series(path, _p("series")).createContextMenu(_press(path.getComponent())), "New Browser of").doClick();
         return null;
      });
      // The new window appears after the click returns, so the count is polled.
      TestSupport.waitUntil("a browser of the path opens", () -> Browsers.countRemaining() == before + 1);
      final FilesBrowser opened = TestSupport.newest();
      // The series folder holds the four numbered images, so the new browser must import exactly
      // 4.
      TestSupport.waitUntil("it holds the 4 files", () -> opened.getInventory().getCount() == 4);
      // The extra browser is closed on the event thread so it does not stay open beside the shared
      // one.
      TestSupport.onEdt(() -> { opened.close(); return null; });
   }

   @Test
   public void folderTabMergesFoldersOfTheSameName() throws Exception {
      // The folder tab keys on the folder name alone, so a/photos and b/c/photos collapse into one
      // series named photos.
      final Associatable folder = _view(EAssociation.FOLDER);
      assertEquals(_set("docs", "other", "photos", "series"), _set(_names(folder).toArray(new String[0])));
      // The merged series holds the file from each of the two photos folders.
      assertEquals(_set("p1.png", "p2.png"), _files(_series(folder, "photos")));
   }

   @Test
   public void kindTabGroupsByExtensionAndTallyAllPutsCsvOnTheClipboard() throws Exception {
      final Associatable kind = _view(EAssociation.KIND);
      // A file with no dot lands in a series whose name carries a space on each side, and _series
      // needs the exact text.
      assertEquals(_set("README"), _files(_series(kind, " NO EXTENSION ")));
      // The four series images plus the one in other make 5 files ending in .jpg.
      assertEquals(5, _series(kind, ".jpg").getCount());

      // Only a showing button counts, since other tabs may hold a button with the same text.
      final AbstractButton tally = TestSupport.onEdt(() -> _buttons(sFb.getUi().getOwningWindow(),
            b -> "Tally All...".equals(b.getText()) && b.isShowing()).get(0));
      TestSupport.onEdt(() -> { tally.doClick(); return null; });
      // The dialog is found by polling the open windows, because it appears after the click
      // returns.
      TestSupport.waitUntil("the tally dialog opens", () -> _tallyDialog() != null);
      final Window dialog = _tallyDialog();
      final JTable table = (JTable) TestSupport.onEdt(() -> _find(dialog, c -> c instanceof JTable).get(0));
      // The kinds are .jpg, .png, .txt, .csv and no extension, and one more row holds the total.
      assertEquals("5 kinds and the total", 6, table.getRowCount());
      // Largest shows above one file and median above two: .jpg 5, .png 2, .csv 1.
      final int largest = table.getColumnModel().getColumnIndex("Largest Size");
      final int median = table.getColumnModel().getColumnIndex("Median Size");
      assertFalse(_cell(table, ".jpg", median).isEmpty());
      assertFalse(_cell(table, ".png", largest).isEmpty());
      assertTrue(_cell(table, ".png", median).isEmpty());
      assertTrue(_cell(table, ".csv", largest).isEmpty());
      TestSupport.onEdt(() -> {
         _buttons(dialog, b -> "Put CSV on Clipboard".equals(b.getText())).get(0).doClick();
         return null;
      });
      // Clicking the button put the table on the system clipboard as plain text, read back here.
      final String csv = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
      assertTrue(csv, csv.startsWith("#[EXTENSION,COUNT,"));
      assertTrue(csv, csv.contains(".jpg,5,"));
      assertTrue(csv, csv.contains("NO EXTENSION,1,"));
      // One header line, five kinds and the total give 7 lines; splitting on \R accepts any line
      // ending.
      assertEquals(csv, 7, csv.split("\\R").length);
      // The same click also closes the dialog, which is no longer displayable.
      assertFalse(dialog.isDisplayable());
   }

   @Test
   public void calendarTabShowsDaysNewestFirstWithYearMonthDayScroller() throws Exception {
      // The cast gives the calendar type that JMenu_ScrollDateYMD takes.
      final Associator_Calendar calendar = (Associator_Calendar) _view(EAssociation.CALENDAR);
      final List<String> days = _names(calendar);
      // Every file but the four restamped images keeps the modified time it was created with, so
      // the newest day is today.
      assertEquals(LocalDate.now().toString(), days.get(0));
      // After today the four image days follow, newest first.
      assertEquals(Arrays.asList("2024-04-14", "2024-03-13", "2024-02-12", "2024-01-11"), days.subList(1, 5));

      // The year/month/day scroller is built on the event thread for the calendar tab.
      final JMenu_ScrollDateYMD ymd = TestSupport.onEdt(() -> new JMenu_ScrollDateYMD(calendar));
      // A year submenu's text starts with its year.
      final JMenu year2024 = (JMenu) _menuChildren(ymd).stream()
            .filter(c -> c instanceof JMenu && ((JMenu) c).getText().startsWith("2024")).findFirst().orElse(null);
      assertNotNull("a 2024 year menu", year2024);
      final List<JMenu> months = _menuChildren(year2024).stream().filter(c -> c instanceof JMenu)
            .map(c -> (JMenu) c).collect(Collectors.toList());
      // One month submenu for each image day, and the newest month comes first.
      assertEquals(4, months.size());
      assertTrue(months.get(0).getText(), months.get(0).getText().startsWith("04"));
      // The newest month's day item carries its day number, 14.
      assertTrue("a day under the month", _menuChildren(months.get(0)).stream()
            .anyMatch(c -> c instanceof AbstractButton && ((AbstractButton) c).getText().contains("14")));
   }

   @Test
   public void alphanumTabGroupsByPrefixAndDislocatedSelectsAcrossFolders() throws Exception {
      final Associatable alpha = _view(EAssociation.ALPHANUM);
      // The four series images and the one in other share the IMG_ prefix, so the prefix series
      // counts 5.
      assertEquals(5, _series(alpha, "IMG_").getCount());
      // The series named by a single space holds single1.txt.
      assertTrue(_files(_series(alpha, " ")).contains("single1.txt"));

      TestSupport.onEdt(() -> {
         // Only a showing "Dislocated?" button counts, because other tabs may carry one too.
         _buttons(sFb.getUi().getOwningWindow(), b -> b.getText() != null && b.getText().startsWith("Dislocated?") && b.isShowing())
               .get(0).doClick();
         return null;
      });
      // The selection is read right after the click, with no polling.
      final Regfi[] selected = sFb.getInventory().copySelectedRfs();
      final List<String> folders = Arrays.stream(selected).filter(rf -> rf.getFileName().startsWith("IMG_"))
            .map(Regfi::getFolderName).distinct().collect(Collectors.toList());
      // The selected IMG_ files all come from a single folder, not from both folders of the
      // series.
      assertEquals("only the members outside one folder of the series", 1, folders.size());
      // Something is selected, but not all 11 files.
      assertTrue(selected.length > 0 && selected.length < 11);
      // The selection is cleared so later tests start with nothing selected.
      TestSupport.onEdt(() -> sFb.getCommander().selectNone());
   }

   @Test
   public void displayOptionsChangeTilesAndAreSavedInTheBrowserConfiguration() throws Exception {
      final Associatable path = _view(EAssociation.PATH);
      // The docs series holds four files with different names and no numbering, so its tile order
      // shows the sort.
      final SeriesControllable docs = _series(path, _p("docs"));

      // The options menu is built fresh each time, so the item is clicked on a new menu whose
      // state matches the browser.
      _optionsItem("Show Size").doClick();
      // With sizes shown, each tile's text contains "bytes".
      TestSupport.waitUntil("tiles show sizes", () -> _tileTexts(docs).stream().allMatch(t -> t.contains("bytes")));

      TestSupport.onEdt(() -> {
         // The menu is built for a press on the path tab, so its "Sorting Files" submenu is the
         // path tab's sort.
         final JMenu sort = (JMenu) _find(new JMenu_Fb_Options(sFb, _press(path.getComponent())),
               c -> c instanceof JMenu && ((JMenu) c).getText().startsWith("Sorting Files")).get(0);
         _item(sort, "by Size").doClick();
         return null;
      });
      // _order reads the tiles as the container lays them out, so this checks the on-screen order.
      TestSupport.waitUntil("tiles are by size", () -> _order(docs).equals(Arrays.asList("README", "data.csv", "notes.txt", "single1.txt")));
      TestSupport.onEdt(() -> {
         // Once sorted by size, the submenu's text contains "Size", and that is how it is found
         // again to click Reverse.
         _item((JMenu) _find(new JMenu_Fb_Options(sFb, _press(path.getComponent())),
               c -> c instanceof JMenu && ((JMenu) c).getText().contains("Size")).get(0), "Reverse").doClick();
         return null;
      });
      // Reversing gives the same four files in the opposite order.
      TestSupport.waitUntil("tiles are reversed", () -> _order(docs).equals(Arrays.asList("single1.txt", "notes.txt", "data.csv", "README")));

      final SeriesControllable series = _series(path, _p("series"));
      // Escape is sent through the browser's key handling, not a method call.
      TestSupport.pressKey(sFb, 0, KeyEvent.VK_ESCAPE);
      // Every tile of the series has no icon once previews are hidden.
      assertTrue("Esc hides the previews", _icons(series).stream().allMatch(i -> !i));
      // Tiles made while previews are hidden, as search hits are, show them again too.
      TestSupport.onEdt(() -> sFb.getCommander().search("IMG*", Searcher.ESearchWhere.Name));
      // The search tab's first non-empty series holds the hits made while previews were hidden.
      final SeriesControllable hits = _view(EAssociation.SEARCH).stream().filter(sc -> !sc.isEmpty()).findFirst().get();
      _optionsItem("Show Preview").doClick();
      // Turning previews back on must give icons both to the older tiles and to the search hits.
      TestSupport.waitUntil("previews show again", () -> _icons(hits).stream().allMatch(i -> i) && _icons(series).stream().allMatch(i -> i));
      // An empty search clears the hits.
      TestSupport.onEdt(() -> sFb.getCommander().search("", Searcher.ESearchWhere.Name));
      TestSupport.pressKey(sFb, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_EQUALS);
      // After one step up the icon size is 160 pixels.
      assertEquals(160, sFb.getPersister().getIconHxW());
      TestSupport.pressKey(sFb, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_MINUS);
      TestSupport.pressKey(sFb, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_MINUS);
      // After two steps down from there it is 96.
      assertEquals(96, sFb.getPersister().getIconHxW());

      // Settings are written out first so the browser's configuration file can be read back.
      PersisterUtil.persistAll(false);
      final String cfg = Files.readString(new File(sFb.getPersister().getBrowserUuidDir(), "Fileaxy.cfg").toPath());
      assertTrue(cfg, cfg.contains("thumbnail.is.sized=true"));
      // The path tab's sort is saved under its tab name as reversed size.
      assertTrue(cfg, cfg.contains("sort.PATH.name=SIZE_REV"));
      assertTrue(cfg, cfg.contains("thumbnail.HxW.pix=96"));
   }

   @Test
   public void relatedAndGoToPathScrollToTheFileOrFolder() throws Exception {
      final Associatable path = _view(EAssociation.PATH);
      // The Regfi of p2.png is taken from the inventory, since the file menu is built for a file
      // object.
      final Regfi p2 = sFb.getInventory().stream().filter(rf -> rf.getFileName().equals("p2.png")).findFirst().get();
      TestSupport.onEdt(() -> {
         // The file menu is built for p2 with a press on the path tab, and its "Related..."
         // submenu is found by exact text.
         final JMenu related = (JMenu) _find(new JMenu_Fb_Rf(sFb, _press(path.getComponent()), p2),
               c -> c instanceof JMenu && "Related...".equals(((JMenu) c).getText())).get(0);
         _item(related, "in Folder").doClick();
         return null;
      });
      // "in Folder" switches the browser to the folder tab.
      assertEquals(EAssociation.FOLDER, sFb.getUi().getSelectedAssociator().getPurpose());

      // Back to the path tab, which the click above left.
      _view(EAssociation.PATH);
      final List<String> goTo = TestSupport.onEdt(() -> {
         // The "Go to Path" submenu of b/c/photos lists the folders along its path.
         final JMenu menu = (JMenu) _find(_series(path, _p("b/c/photos")).createContextMenu(_press(path.getComponent())),
               c -> c instanceof JMenu && "Go to Path".equals(((JMenu) c).getText())).get(0);
         return _menuChildren(menu).stream().filter(c -> c instanceof AbstractButton && c.isEnabled())
               .map(c -> ((AbstractButton) c).getText()).collect(Collectors.toList());
      });
      // The root and photos each have a series on the path tab, so their items are enabled.
      assertTrue("imported lineage folders are enabled: " + goTo, goTo.containsAll(Arrays.asList(sDir.getName(), "photos")));
      // c holds a folder but no files, so it has no path series and its item is disabled.
      assertFalse("a folder with no path series is not: " + goTo, goTo.contains("c"));

      _view(EAssociation.KIND);
      // The kind tab's scroll popper lists exactly one entry for .png.
      assertEquals(1, _popperItems("Scroll to a file dot extension").stream().filter(t -> t.contains(".png")).count());
   }

   // ---------------------------------------------------------------- helpers

   private static long _millis(final LocalDate d) {
      // Noon in the local zone keeps the day the same when the calendar tab reads the time back in
      // that zone.
      return d.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
   }

   private static String _p(final String relative) {
      // The result matches the full-path names of path-tab series.
      return new File(sDir, relative).getPath();
   }

   private static java.util.Set<String> _set(final String... s) {
      // A sorted set, so assertions compare contents and ignore order.
      return new java.util.TreeSet<>(Arrays.asList(s));
   }

   private static Associatable _view(final EAssociation tab) throws Exception {
      // The tab switch runs on the event thread; the wait then needs at least one file in any of
      // the tab's series.
      TestSupport.onEdt(() -> sFb.getCommander().viewTab(tab));
      final Associatable a = sFb.getAssociator(tab);
      TestSupport.waitUntil(tab + " shows its files", () -> a.stream().mapToInt(SeriesControllable::getCount).sum() > 0);
      // flushEdt lets work queued by the switch run before callers read components.
      TestSupport.flushEdt();
      return a;
   }

   /** Series names in the order the tab shows them. */
   private static List<String> _names(final Associatable a) throws Exception {
      // Only visible series are kept, ordered by where each one's component sits among its
      // parent's children; toString gives the series name.
      return TestSupport.onEdt(() -> a.stream().filter(sc -> sc.getComponent().isVisible())
            .sorted(Comparator.comparingInt(sc -> Arrays.asList(sc.getComponent().getParent().getComponents()).indexOf(sc.getComponent())))
            .map(Object::toString).collect(Collectors.toList()));
   }

   private static SeriesControllable _series(final Associatable a, final String name) {
      // The first series whose name is an exact match; a missing name fails with that name in the
      // message.
      return a.stream().filter(sc -> sc.toString().equals(name)).findFirst()
            .orElseThrow(() -> new AssertionError("no series " + name));
   }

   private static java.util.Set<String> _files(final SeriesControllable sc) {
      // A sorted set of file names, so order within the series does not matter.
      return sc.stream().map(Regfi::getFileName).collect(Collectors.toCollection(java.util.TreeSet::new));
   }

   private static List<String> _order(final SeriesControllable sc) {
      // Each tile component is mapped to its file name, then the container's children are read in
      // order and anything not a tile is dropped as null.
      final Map<Component, String> names = new java.util.HashMap<>();
      for (final Map.Entry<Regfi, FileControllable> e : sc.iterate_Rf_Fc_Entries()) {
         names.put(e.getValue().getComponent(), e.getKey().getFileName());
      }
      return Arrays.stream(sc.getContainer().getComponents()).map(names::get).filter(n -> n != null).collect(Collectors.toList());
   }

   private static List<String> _tileTexts(final SeriesControllable sc) {
      final List<String> texts = new ArrayList<>();
      // Each tile is a button whose text is its label.
      for (final FileControllable fc : sc.iterateFileControllers()) texts.add(((AbstractButton) fc.getComponent()).getText());
      return texts;
   }

   private static List<Boolean> _icons(final SeriesControllable sc) {
      final List<Boolean> icons = new ArrayList<>();
      // A tile shows a preview when its button has an icon.
      for (final FileControllable fc : sc.iterateFileControllers()) icons.add(((AbstractButton) fc.getComponent()).getIcon() != null);
      return icons;
   }

   private static AbstractButton _optionsItem(final String text) throws Exception {
      // The item is matched by prefix on a fresh options menu built for a press on the browser
      // window.
      return TestSupport.onEdt(() -> _item(new JMenu_Fb_Options(sFb, _press(sFb.getUi().getOwningWindow())), text));
   }

   private static MouseEvent _press(final Component c) {
      // A left press at 0,0 with one click and popupTrigger true, used as the event menus are
      // built for.
      return new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 0, 0, 1, true);
   }

   /** Opens the popper of the tool tip as a click does, and lists the texts of its menu. */
   private static List<String> _popperItems(final String toolTip) throws Exception {
      return TestSupport.onEdt(() -> {
         // The popper is the showing one whose tool tip matches exactly.
         final JToggle_Popper popper = (JToggle_Popper) _find(sFb.getUi().getOwningWindow(),
               c -> c instanceof JToggle_Popper && toolTip.equals(((JToggle_Popper) c).getToolTipText()) && c.isShowing()).get(0);
         popper.showMenu(MouseEvent.BUTTON1, "");
         // The opened menu is taken as the first showing popup in any window.
         final JPopupMenu popup = Arrays.stream(Window.getWindows()).flatMap(w -> _find(w, c -> c instanceof JPopupMenu && c.isShowing()).stream())
               .map(c -> (JPopupMenu) c).findFirst().orElseThrow(() -> new AssertionError("no menu"));
         final List<String> texts = _find(popup, c -> c instanceof AbstractButton).stream()
               .map(c -> ((AbstractButton) c).getText()).filter(t -> t != null).collect(Collectors.toList());
         // The popup is hidden before returning, so the next call does not find it still showing.
         popup.setVisible(false);
         return texts;
      });
   }

   private static String _cell(final JTable table, final String ext, final int column) throws Exception {
      return TestSupport.onEdt(() -> {
         for (int r = 0; r < table.getRowCount(); r++) {
            // The first column may hold HTML, so tags are stripped and the text trimmed before it
            // is compared; if no row matches, the call fails.
            if (String.valueOf(table.getValueAt(r, 0)).replaceAll("<[^>]*>", "").trim().equals(ext)) {
               return String.valueOf(table.getValueAt(r, column)).trim();
            }
         }
         throw new AssertionError("no row " + ext);
      });
   }

   private static Window _tallyDialog() {
      // The tally dialog is the showing dialog that holds a "Put CSV on Clipboard" button; null
      // lets waitUntil keep polling.
      return Arrays.stream(Window.getWindows()).filter(w -> w instanceof java.awt.Dialog && w.isShowing()
            && !_buttons(w, b -> "Put CSV on Clipboard".equals(b.getText())).isEmpty()).findFirst().orElse(null);
   }

   private static List<Component> _menuChildren(final JMenu menu) {
      // A JMenu keeps its items in its popup, so getMenuComponents is needed instead of
      // getComponents.
      return Arrays.asList(menu.getMenuComponents());
   }

   private static AbstractButton _item(final Container menu, final String prefix) {
      // Item texts may carry HTML, so tags are stripped before the prefix test; the first match in
      // search order wins.
      return (AbstractButton) _find(menu, c -> c instanceof AbstractButton && ((AbstractButton) c).getText() != null
            && ((AbstractButton) c).getText().replaceAll("<[^>]*>", "").startsWith(prefix)).stream().findFirst()
            .orElseThrow(() -> new AssertionError("no item " + prefix));
   }

   private static List<AbstractButton> _buttons(final Container root, final Predicate<AbstractButton> p) {
      return _find(root, c -> c instanceof AbstractButton && p.test((AbstractButton) c)).stream()
            .map(c -> (AbstractButton) c).collect(Collectors.toList());
   }

   /** Components under root, looking into menus as well as containers. */
   private static List<Component> _find(final Container root, final Predicate<Component> p) {
      final List<Component> found = new ArrayList<>();
      // Depth-first, parent before children; a matching container is still searched into, so
      // nested matches are found too.
      final Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
      for (final Component c : children) {
         if (p.test(c)) found.add(c);
         if (c instanceof Container) found.addAll(_find((Container) c, p));
      }
      return found;
   }
}
