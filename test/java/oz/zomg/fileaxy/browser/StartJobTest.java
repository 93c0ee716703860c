package oz.zomg.fileaxy.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;

import org.junit.Test;

import oz.zomg.fileaxy.TestSupport;
import oz.zomg.fileaxy.browser.associator.EAssociation;

/** Start with folder or file arguments: the files are imported recursively, hidden folders skipped. */
public class StartJobTest {

   @Test
   public void startWithFolderImportsItsFilesAndDropsMissingArguments() throws Exception {
      final File dir = TestSupport.folder("start", "a.jpg", "b.png", "notes.txt", "README", "sub/c.jpg", ".hidden/h.txt");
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
   }
}
