/*
 * Launches the program on a three-file folder, then drives the per-file menu and the selection
 * menu to copy MD5, SHA-1 or SHA-256 digests, answering the question that follows with OK or
 * Cancel. Each test first puts a known text on the clipboard, then polls the clipboard until it
 * holds the expected lines, which are computed independently with MessageDigest. All tests share
 * one browser and one folder.
 */
package oz.zomg.fileaxy.browser;

import static org.junit.Assert.assertEquals;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JMenu;

import org.junit.BeforeClass;
import org.junit.Test;

import oz.zomg.fileaxy.TestSupport;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.gui.menu.file.JMenu_Fb_Rf;
import oz.zomg.fileaxy.gui.menu.file.JMenu_Fb_RfsSelected;

/**
 * Checksums to the clipboard: the file menu's and the selection menu's "Clipboard MD5 / SHA-1 /
 * SHA-256" put one digest line per file on the system clipboard once the user agrees.
 */
public class ChecksumJobsTest {

   private static File dir;
   private static FilesBrowser fb;

   @BeforeClass
   public static void start() throws Exception {
      // sub/c.png is written as an image, and the import takes in the subfolder as well, so the
      // inventory count reaches 3.
      dir = TestSupport.folder("checksums", "a.txt", "b.txt", "sub/c.png");
      TestSupport.launch(dir.getPath());
      fb = TestSupport.newest();
      TestSupport.waitUntil("3 files are imported", () -> fb.getInventory().getCount() == 3);
   }

   @Test
   public void fileMenuClipboardMd5PutsTheFilesDigestLine() throws Exception {
      final File a = new File(dir, "a.txt");
      // Starting from a known text means a digest left by an earlier test cannot satisfy the wait
      // below.
      clip("before");
      click(TestSupport.onEdt(() -> new JMenu_Fb_Rf(fb, mouse(), rf("a.txt"))), "Clipboard MD5");
      answer("OK");
      // The single-file form is MD5 (absolute path) = lowercase hex.
      final String expected = "MD5 (" + a.getAbsolutePath() + ") = " + digest("MD5", a);
      TestSupport.waitUntil("the MD5 line is on the clipboard", () -> expected.equals(clipboard()));
   }

   @Test
   public void selectionMenuClipboardSha1AndSha256PutOneLinePerSelectedFile() throws Exception {
      TestSupport.onEdt(() -> { fb.getCommander().selectExclusively(rf("a.txt"), rf("c.png")); return null; });
      for (final String algorithm : List.of("SHA-1", "SHA-256")) {
         clip("before");
         click(TestSupport.onEdt(() -> new JMenu_Fb_RfsSelected(fb, mouse(), null)), "Clipboard " + algorithm);
         answer("OK");
         final Set<String> expected = Stream.of(new File(dir, "a.txt"), new File(dir, "sub/c.png"))
               .map(f -> digest(algorithm, f) + "  " + f.getAbsolutePath()).collect(Collectors.toSet());
         // Lines are split on any line break and compared as a set, so their order does not
         // matter.
         TestSupport.waitUntil(algorithm + " lines are on the clipboard", () -> expected.equals(Set.of(clipboard().split("\\R"))));
      }
   }

   @Test
   public void cancellingTheQuestionLeavesTheClipboardAlone() throws Exception {
      clip("before");
      click(TestSupport.onEdt(() -> new JMenu_Fb_Rf(fb, mouse(), rf("b.txt"))), "Clipboard SHA-256");
      answer("Cancel");
      // Running the queued events before reading shows that Cancel really left the seeded text in
      // place.
      TestSupport.flushEdt();
      assertEquals("before", clipboard());
   }

   // ---- helpers

   private static Regfi rf(final String name) {
      // The first inventory file with this exact name; throws if no file matches.
      return fb.getInventory().stream().filter(rf -> rf.getFileName().equals(name)).findFirst().orElseThrow();
   }

   private static MouseEvent mouse() {
      // A press at (1,1) on the browser window, flagged as a popup trigger, which the menus are
      // built from.
      return new MouseEvent(fb.getUi().getOwningWindow(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, 1, true);
   }

   private static String digest(final String algorithm, final File f) {
      try {
         // HexFormat.of() gives lowercase hex with no separators, as both line forms expect.
         return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(Files.readAllBytes(f.toPath())));
      } catch (final Exception e) {
         throw new IllegalStateException(e);
      }
   }

   private static void clip(final String text) throws Exception {
      TestSupport.onEdt(() -> { Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null); return null; });
   }

   private static String clipboard() {
      try {
         // Any failure, such as a clipboard with no text on it, gives null, so waitUntil simply
         // polls again.
         return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
      } catch (final Exception e) {
         return null;
      }
   }

   private static void click(final JMenu menu, final String text) throws Exception {
      // Takes the first button whose text starts with the given text; String.valueOf turns a null
      // text into the word null instead of throwing.
      final AbstractButton item = (AbstractButton) TestSupport.find(menu, c -> c instanceof AbstractButton && String.valueOf(((AbstractButton) c).getText()).startsWith(text));
      TestSupport.onEdt(() -> { item.doClick(); return null; });
   }

   /** Answers the question that the digest task asks when it is done. */
   private static void answer(final String button) throws Exception {
      // Any showing dialog with this button counts, and the click runs on the event thread and is
      // waited for.
      TestSupport.waitUntil("the question shows", () -> TestSupport.dialogButton(button) != null);
      TestSupport.onEdt(() -> { TestSupport.dialogButton(button).doClick(); return null; });
   }

}
