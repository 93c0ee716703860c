package oz.zomg.fileaxy.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ContainerEvent;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.Test;

import oz.zomg.fileaxy.TestSupport;
import oz.zomg.fileaxy.browser.associator.EAssociation;

/** Start with folder or file arguments: the files are imported recursively, hidden folders skipped. */
public class StartJobTest {

   @Test
   public void startWithFolderImportsItsFilesAndDropsMissingArguments() throws Exception {
      final File dir = TestSupport.folder("start", "a.jpg", "b.png", "notes.txt", "README", "sub/c.jpg", ".hidden/h.txt");
      // A title set off the event thread while the window is being made is lost on screen, so the
      // title that carries the count must come on the event thread.
      final List<String> offEdtTitles = new CopyOnWriteArrayList<>();
      Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
         if (((ContainerEvent) e).getContainer() instanceof Frame f && e.getID() == ContainerEvent.COMPONENT_ADDED) {
            f.addPropertyChangeListener("title", p -> {
               if (!SwingUtilities.isEventDispatchThread()) offEdtTitles.add(String.valueOf(p.getNewValue()));
            });
         }
      }, AWTEvent.CONTAINER_EVENT_MASK);
      TestSupport.launch(dir.getPath(), new File(dir, "no-such-file").getPath());

      assertEquals(1, Browsers.countRemaining());
      final FilesBrowser fb = TestSupport.newest();
      TestSupport.waitUntil("5 files are imported", () -> fb.getInventory().getCount() == 5);
      for (final EAssociation a : EAssociation.ENUMS) {
         assertTrue(a + " tab", fb.getAssociator(a) != null);
      }
      final Frame frame = (Frame) fb.getUi().getOwningWindow();
      TestSupport.waitUntil("the title shows the count", () -> frame.getTitle().contains("(5)"));
      assertTrue(frame.isShowing());
      assertFalse(offEdtTitles.toString(), offEdtTitles.stream().anyMatch(t -> t.contains("(5)")));
   }
}
