/*
 * Drives window handling on one browser that all tests share, launched on three files. Tests send
 * shortcuts through TestSupport.pressKey and compare Browsers.countRemaining before and after to
 * see windows open and close. Menu items are found by exact text with item, which searches into
 * submenus.
 */
package oz.zomg.fileaxy.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import oz.zomg.fileaxy.TestSupport;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_Application;

/** More browser windows (Ctrl+N, Ctrl+T, Ctrl+E), closing one (Ctrl+W, "of Closed..."), and errors in the title. */
public class WindowsJobTest {

   /**
    * Every shortcut is sent to this browser, while the windows it opens are read through
    * TestSupport.newest.
    */
   private static FilesBrowser first;

   @BeforeClass
   public static void start() throws Exception {
      // The three files give the counts the tests check.
      TestSupport.launch(TestSupport.folder("windows", "a.jpg", "b.png", "c.txt").getPath());
      first = TestSupport.newest();
      TestSupport.waitUntil("3 files are imported", () -> first.getInventory().getCount() == 3);
   }

   @Test
   public void newBrowsersOverviewCloseAndReopen() throws Exception {
      // Counts are taken relative to n, so windows left open by other tests do not matter.
      final int n = Browsers.countRemaining();
      TestSupport.pressKey(first, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_N);
      assertEquals(n + 1, Browsers.countRemaining());
      // Ctrl+N opens a browser with nothing imported.
      assertTrue(TestSupport.newest().getInventory().isEmpty());

      TestSupport.onEdt(() -> first.getCommander().selectAll());
      // Ctrl+T opens a browser of the selection, so all three must be selected first.
      TestSupport.waitUntil("all are selected", () -> first.getInventory().getSelectionCount() == 3);
      TestSupport.pressKey(first, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_T);
      final FilesBrowser ofSelection = TestSupport.newest();
      assertEquals(n + 2, Browsers.countRemaining());
      assertEquals(3, ofSelection.getInventory().getSelectionCount());

      TestSupport.pressKey(first, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_E);
      // The overview is found among all windows by the start of its frame title.
      TestSupport.waitUntil("the overview shows", () -> Stream.of(Window.getWindows())
            .anyMatch(w -> w instanceof Frame && w.isShowing() && ((Frame) w).getTitle().startsWith("Browser Import Overview")));

      // Settings are written first so the browser's saved folder exists before it is closed.
      PersisterUtil.persistAll(false);
      final File saved = ofSelection.getPersister().getBrowserUuidDir();
      assertTrue(saved.isDirectory());
      TestSupport.pressKey(ofSelection, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_W);
      assertEquals(n + 1, Browsers.countRemaining());
      // Closing with Ctrl+W also deletes that browser's saved folder.
      assertFalse("the closed browser's saved folder goes", saved.exists());

      TestSupport.onEdt(() -> {
         // The menu is built with null for its second argument, and "of Closed..." brings the
         // closed browser back.
         item(new JMenu_Fb_Application(first, null), "of Closed...").doClick();
         return null;
      });
      TestSupport.waitUntil("the closed browser is back", () -> Browsers.countRemaining() == n + 2);
      // The reopened browser imports its three files again.
      TestSupport.waitUntil("with its files", () -> TestSupport.newest().getInventory().getCount() == 3);
   }

   @Test
   public void notesSetTheTitle() throws Exception {
      // The note is set on the event thread; the window title and the saved note both reflect it.
      TestSupport.onEdt(() -> first.getCommander().setUserNote("Trip"));
      final Frame frame = (Frame) first.getUi().getOwningWindow();
      TestSupport.waitUntil("the title shows the note", () -> frame.getTitle().contains("Trip"));
      assertEquals("Trip", first.getPersister().recallUserNote());
   }

   @Test
   public void uncaughtExceptionIsShownInTheActiveTitle() throws Exception {
      TestSupport.onEdt(() -> {
         // Raising the window makes it the active frame whose title gets the error.
         first.getUi().toFront();
         return null;
      });
      TestSupport.waitUntil("a frame is active", () -> active() instanceof Frame);
      final Frame frame = (Frame) active();
      // The exception is thrown on the event thread, outside any test code, so only the uncaught
      // handling can report it.
      SwingUtilities.invokeLater(() -> { throw new IllegalStateException("boom"); });
      TestSupport.waitUntil("the title shows the error", () -> frame.getTitle().contains("IllegalStateException: boom"));
   }

   private static Window active() {
      // The window with keyboard focus, or null when none has it.
      return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
   }

   /**
    * Exact text, depth-first through submenus; null when nothing matches.
    */
   private static AbstractButton item(final JMenu menu, final String text) {
      for (final Component c : menu.getMenuComponents()) {
         if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
         if (c instanceof JMenu) {
            final AbstractButton b = item((JMenu) c, text);
            if (b != null) return b;
         }
      }
      return null;
   }
}
