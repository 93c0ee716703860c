package oz.zomg.fileaxy.browser;

import static org.junit.Assert.assertFalse;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;

import org.junit.Test;

import oz.zomg.fileaxy.TestSupport;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.folder.Folder;
import oz.zomg.fileaxy.core.folder.FolderCentral;
import oz.zomg.fileaxy.gui.menu.file.JMenu_Fb_DefineRfSelection;

/** A drive folder under /media/USER that vanishes is flagged missing until it is mounted again. */
public class DriveMountJobTest {

   /** The existence check runs 9 s after the last file is queued for it. */
   private static final long CHECK_PASS_MS = 12_000L;

   @Test
   public void aVanishedDriveStaysMissingThroughTheExistenceCheckUntilRemounted() throws Exception {
      // The watcher registers only the mount folders that exist when FolderCentral is made.
      final File media = new File("/media", System.getProperty("user.name"));
      final boolean madeMedia = media.mkdirs();
      final File drive = new File(media, "DRIVE-" + ProcessHandle.current().pid());
      final File away = new File(media.getParentFile(), drive.getName() + "-away");
      try {
         new File(drive, "photos").mkdirs();
         for (final String name : new String[] {"f1.txt", "f2.txt", "f3.txt"}) {
            Files.writeString(new File(drive, "photos/" + name).toPath(), name);
         }
         TestSupport.launch(drive.getPath());
         final FilesBrowser fb = TestSupport.newest();
         TestSupport.waitUntil("3 files are imported", () -> fb.getInventory().getCount() == 3);
         final Folder photos = FolderCentral.getFolder(new File(drive, "photos"));
         // Drawing the file tiles queues the files for the existence check, which then runs after the drive is gone.
         TestSupport.onEdt(() -> fb.getCommander().viewTab(EAssociation.PATH));
         TestSupport.waitUntil("the tiles are drawn", () -> TestSupport.find(fb.getUi().getOwningWindow(), AbstractButton.class,
               b -> b.isShowing() && String.valueOf(b.getText()).contains("f1.txt")) != null);
         TestSupport.flushEdt();

         Files.move(drive.toPath(), away.toPath()); // the drive is unplugged
         TestSupport.waitUntil("photos is missing", () -> !photos.isExists());
         TestSupport.onEdt(() -> {
            final JMenu_Fb_DefineRfSelection menu = new JMenu_Fb_DefineRfSelection(fb, new MouseEvent(fb.getUi().getOwningWindow(),
                  MouseEvent.MOUSE_PRESSED, 0L, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
            TestSupport.find(menu, AbstractButton.class, b -> "only Missing".equals(b.getText())).doClick(0);
            return null;
         });
         TestSupport.waitUntil("the 3 files are selected", () -> fb.getInventory().getSelectionCount() == 3);
         final long end = System.currentTimeMillis() + CHECK_PASS_MS;
         while (System.currentTimeMillis() < end) {
            assertFalse("photos is marked present while the drive is gone", photos.isExists());
            Thread.sleep(100L);
         }

         Files.move(away.toPath(), drive.toPath()); // and plugged in again
         TestSupport.waitUntil("photos is present", photos::isExists);
      } finally {
         TestSupport.delete(drive);
         TestSupport.delete(away);
         if (madeMedia) media.delete();
      }
   }
}
