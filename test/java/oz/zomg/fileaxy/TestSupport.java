package oz.zomg.fileaxy;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy.browser.Browsers;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.Associator_Path;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.SeriesController_Path;
import oz.zomg.fileaxy.gui.cell.JList_MC_Foldery;
import oz.zomg.fileaxy.gui.panel.about.JPanel_FolderChooser;

/**
 * Starts the program as its users do (Fileaxy.main) and drives it the way its keys and menus do.
 * Surefire forks a new JVM for each test class, so each class starts the program once, in a home
 * folder of its own under target/.
 */
public final class TestSupport {

   public static final File HOME = new File(System.getProperty("user.home"));
   public static final File APP_DIR = new File(HOME, ".fileaxy");
   public static final long TIMEOUT_MS = 60_000L;

   private TestSupport() {}

   /** Fileaxy.main(args) with a fresh ~/.fileaxy, then waits for its first browser. */
   public static void launch(final String... args) throws Exception {
      delete(APP_DIR);
      resume(args);
   }

   /** Fileaxy.main(args) keeping what ~/.fileaxy holds, then waits for its first browser. */
   public static void resume(final String... args) throws Exception {
      final int before = Browsers.countRemaining();
      // With assertions on, main goes on to watch for deadlocks until quit, so it runs on a thread of its own.
      final java.lang.reflect.Method main = Class.forName("Fileaxy").getMethod("main", String[].class);
      final Thread t = new Thread(() -> {
         try {
            main.invoke(null, (Object) args);
         } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
         }
      }, "main");
      t.setDaemon(true);
      t.start();
      waitUntil("a browser opens", () -> Browsers.countRemaining() > before);
      flushEdt();
   }

   /** The newest browser, the one a command just opened. */
   public static FilesBrowser newest() {
      final FilesBrowser[] fbs = Browsers.getFilesBrowsers();
      return fbs[fbs.length - 1];
   }

   /** Runs the action that a browser window binds to the key, as the key press does. */
   public static void pressKey(final FilesBrowser fb, final int modifiers, final int keyCode) throws Exception {
      onEdt(() -> {
         keyAction(fb, modifiers, keyCode);
         return null;
      });
      flushEdt();
   }

   /** pressKey, queued on the event thread and not waited for: for keys that open a modal dialog. */
   public static void pressKeyLater(final FilesBrowser fb, final int modifiers, final int keyCode) {
      SwingUtilities.invokeLater(() -> keyAction(fb, modifiers, keyCode));
   }

   private static void keyAction(final FilesBrowser fb, final int modifiers, final int keyCode) {
      final Window w = fb.getUi().getOwningWindow();
      final JRootPane rp = ((RootPaneContainer) w).getRootPane();
      final Object key = rp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(keyCode, modifiers));
      if (key == null) throw new AssertionError("no binding for " + KeyStroke.getKeyStroke(keyCode, modifiers));
      final Action action = rp.getActionMap().get(key);
      action.actionPerformed(new ActionEvent(rp, ActionEvent.ACTION_PERFORMED, String.valueOf(key)));
   }

   /** Waits for a showing dialog whose title starts with titleStart. */
   public static Dialog dialog(final String titleStart) throws Exception {
      final AtomicReference<Dialog> found = new AtomicReference<>();
      waitUntil("a dialog " + titleStart + " shows", () -> {
         for (final Window w : Window.getWindows()) {
            if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().startsWith(titleStart)) {
               found.set((Dialog) w);
               return true;
            }
         }
         return false;
      });
      return found.get();
   }

   /** Waits for a showing dialog that holds a file chooser, and returns the chooser. */
   public static JFileChooser chooser() throws Exception {
      final AtomicReference<JFileChooser> found = new AtomicReference<>();
      waitUntil("a file chooser shows", () -> {
         for (final Window w : Window.getWindows()) {
            final Component fc = w instanceof JDialog && w.isShowing() ? find(w, c -> c instanceof JFileChooser) : null;
            if (fc != null) found.set((JFileChooser) fc);
         }
         return found.get() != null;
      });
      return found.get();
   }

   /** The button with this text in a showing dialog; null if none. */
   public static AbstractButton dialogButton(final String text) {
      for (final Window w : Window.getWindows()) {
         if (w instanceof JDialog && w.isShowing()) {
            final Component b = find(w, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
            if (b != null) return (AbstractButton) b;
         }
      }
      return null;
   }

   /** Presses Yes or OK on a confirmation that shows within a second, if one does. */
   public static void answerIfAsked() throws Exception {
      for (int i = 0; i < 10; i++) {
         Thread.sleep(100L);
         for (final Window w : Window.getWindows()) {
            if (w instanceof Dialog && w.isShowing() && ((Dialog) w).isModal()) {
               final Component yes = find(w, c -> c instanceof AbstractButton b && b.isEnabled() && b.getText() != null
                  && b.getText().matches("(?i)yes|ok.*|move.*"));
               if (yes != null) {
                  SwingUtilities.invokeLater(() -> ((AbstractButton) yes).doClick(0));
                  flushEdt();
                  return;
               }
            }
         }
      }
   }

   /** Waits for a showing dialog whose title contains titlePart, such as a help note, then closes it. */
   public static void closeDialog(final String titlePart) throws Exception {
      final AtomicReference<Dialog> found = new AtomicReference<>();
      waitUntil("a dialog " + titlePart + " shows", () -> {
         for (final Window w : Window.getWindows()) {
            if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().contains(titlePart)) found.set((Dialog) w);
         }
         return found.get() != null;
      });
      SwingUtilities.invokeLater(found.get()::dispose);
      waitUntil("the dialog closes", () -> !found.get().isShowing());
   }

   /** Disposes every showing dialog. */
   public static void closeDialogs() throws Exception {
      onEdt(() -> {
         Stream.of(Window.getWindows()).filter(w -> w instanceof Dialog && w.isShowing()).forEach(Window::dispose);
         return null;
      });
   }

   /** Clicks, later on the event thread, the first button under c whose text starts with textStart, once it is enabled. */
   public static void click(final Container c, final String textStart) throws Exception {
      final AbstractButton b = onEdt(() -> find(c, AbstractButton.class, x -> x.getText() != null && x.getText().startsWith(textStart)));
      waitUntil(textStart + " is enabled", b::isEnabled);
      SwingUtilities.invokeLater(() -> b.doClick(0));
      flushEdt();
   }

   /** Opens the folder header's menu in the Path tab and clicks the named item, later, once it is enabled. */
   public static void menuItemLater(final FilesBrowser fb, final File folder, final String text) throws Exception {
      onEdt(() -> fb.getCommander().viewTab(EAssociation.PATH));
      waitUntil(folder.getName() + " is in the Path tab", () -> ((Associator_Path) fb.getAssociatorCast(EAssociation.PATH)).has(folder));
      final AbstractButton item = onEdt(() -> {
         final SeriesController_Path sc = Associator_Path.get(fb, folder);
         final JMenu menu = (JMenu) sc.createContextMenu(new MouseEvent(sc.getComponent(), MouseEvent.MOUSE_PRESSED, 0L, 0, 1, 1, 1, true));
         return findItem(menu.getPopupMenu(), text);
      });
      waitUntil(text + " is enabled", item::isEnabled);
      SwingUtilities.invokeLater(() -> item.doClick(0));
   }

   /** The first button under c, submenus' items included, whose text starts with text; null if none. */
   public static AbstractButton findItem(final Container c, final String text) {
      return find(c, AbstractButton.class, b -> String.valueOf(b.getText()).startsWith(text));
   }

   /** Clicks the folder in the chooser's Folders on Drive list, as the user does. */
   public static void chooseFolder(final Dialog d, final File dir) throws Exception {
      onEdt(() -> {
         final JList<?> list = find(d, JList_MC_Foldery.class, x -> true);
         int i = 0;
         while (!dir.equals(list.getModel().getElementAt(i))) i++;
         final Rectangle r = list.getCellBounds(i, i);
         list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0L, 0, r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
         return null;
      });
      waitUntil("the chooser is in " + dir.getName(), () -> dir.equals(find(d, JPanel_FolderChooser.class, x -> true).getCurrentDirectory()));
   }

   /** The first component of the type under root, menus' items included, that p accepts; null if none. */
   public static <T extends Component> T find(final Component root, final Class<T> type, final Predicate<T> p) {
      return type.cast(find(root, c -> type.isInstance(c) && p.test(type.cast(c))));
   }

   /** The first component under root, menus' items included, that p accepts; null if none. */
   public static Component find(final Component root, final Predicate<Component> p) {
      if (p.test(root)) return root;
      final Component[] kids = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
            : root instanceof Container ? ((Container) root).getComponents() : new Component[0];
      for (final Component kid : kids) {
         final Component found = find(kid, p);
         if (found != null) return found;
      }
      return null;
   }

   public static <T> T onEdt(final Callable<T> callable) throws Exception {
      final AtomicReference<T> result = new AtomicReference<>();
      final AtomicReference<Exception> failure = new AtomicReference<>();
      SwingUtilities.invokeAndWait(() -> {
         try {
            result.set(callable.call());
         } catch (final Exception e) {
            failure.set(e);
         }
      });
      if (failure.get() != null) throw failure.get();
      return result.get();
   }

   public static void flushEdt() throws Exception {
      SwingUtilities.invokeAndWait(() -> {});
   }

   public static void waitUntil(final String what, final BooleanSupplier condition) throws Exception {
      final long end = System.currentTimeMillis() + TIMEOUT_MS;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting until " + what);
         Thread.sleep(100L);
         flushEdt();
      }
   }

   /** A new folder under target/ holding the named files; .jpg and .png names become images. */
   public static File folder(final String name, final String... relativeFiles) throws IOException {
      final File dir = new File(HOME.getParentFile(), "data/" + name);
      delete(dir);
      for (final String relative : relativeFiles) {
         final File f = new File(dir, relative);
         f.getParentFile().mkdirs();
         if (relative.endsWith(".jpg") || relative.endsWith(".png")) {
            image(f, relative.hashCode());
         } else {
            Files.writeString(f.toPath(), "text of " + relative);
         }
      }
      dir.mkdirs();
      return dir;
   }

   public static void image(final File f, final int seed) throws IOException {
      final BufferedImage bi = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < 48; y++) {
         for (int x = 0; x < 64; x++) {
            bi.setRGB(x, y, (seed * 31 + x * 4 * (seed & 7) + y * 5 * ((seed >> 3) & 7)) & 0xFFFFFF);
         }
      }
      final String name = f.getName();
      ImageIO.write(bi, name.substring(name.lastIndexOf('.') + 1).replace("jpg", "jpeg"), f);
   }

   public static void delete(final File f) throws IOException {
      if (!f.exists()) return;
      try (Stream<java.nio.file.Path> walk = Files.walk(f.toPath())) {
         walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
      }
   }
}
