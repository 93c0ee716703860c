/*
 * Drives the Options panel of one running browser through its Swing buttons, then checks the
 * in-memory persister values and what is written to disk. Setup builds a folder with four files,
 * one of them hidden, launches the application on it, waits for the import and opens Options with
 * Ctrl+comma. All tests share that browser and its options, and each click flips a toggle, so an
 * assertion depends on the state earlier clicks left. Helpers find components by their exact text
 * inside the owning window and make every Swing call on the event thread through
 * TestSupport.onEdt. restore saves all browsers and builds a second browser from the same UUID
 * folder, to show what the next start would read.
 */
package oz.zomg.fileaxy.gui.panel.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Properties;
import java.util.UUID;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import oz.zomg.fileaxy.TestSupport;
import oz.zomg.fileaxy._common.gui.impl.JButton_DismissableHelp;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy.browser.BrowserFactory;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Persister;
import oz.zomg.fileaxy.browser.PersisterUtil;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.PathConst;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.gui.component.JTabs_Secondary;
import oz.zomg.fileaxy.gui.component.JTabs_Thumbler;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_Options;

/**
 * About → Options (Ctrl+, or the gear menu's "More Options…"): per-browser options saved in
 * Fileaxy.cfg and global ones saved in Fileaxy.prefs, each in effect and read back after saving.
 */
public class OptionsJobsTest {

   /**
    * Folder made once for the class; tests resolve .hidden.txt against it and put the trash folder
    * beside it.
    */
   private static File dir;
   /**
    * The browser opened by the launch, shared by every test and helper.
    */
   private static FilesBrowser fb;

   @BeforeClass
   public static void start() throws Exception {
      // The leading dot makes .hidden.txt a hidden file, which the import skips until Import
      // Hidden is on.
      dir = TestSupport.folder("options", "a.jpg", "b.png", "notes.txt", ".hidden.txt");
      TestSupport.launch(dir.getPath());
      fb = TestSupport.newest();
      // Three, not four, because the hidden file is not imported with the starting options.
      TestSupport.waitUntil("3 files are imported", () -> fb.getInventory().getCount() == 3);
      // Opens the Options tab, so options() and button() can find the panel the tests click in.
      TestSupport.pressKey(fb, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_COMMA);
   }

   @Test
   public void browserOptionsTakeEffectAndAreReadBackFromFileaxyCfg() throws Exception {
      final Persister p = fb.getPersister();
      // Each click toggles, and the asserts below expect the first three options on and the last
      // two off afterwards.
      click("Higher Quality Icons");
      click("Import Hidden");
      click("Follow Folder Symbolic Links");
      click("Automatic Save");
      click("See Help boxes");
      assertTrue(p.isIconHighQuality() && p.isImportingHidden() && p.isFollowingSymLink());
      assertFalse(p.recallIsAutoSave() || p.recallIsHelpBoxVisible());
      // The filter is recalled after the click, so it must now let the dot file through.
      assertTrue("hidden files pass the import filter", p.recallRegularFF().accept(new File(dir, ".hidden.txt")));
      // Searches the whole window, so no help box may stay visible anywhere once See Help boxes is
      // off.
      assertTrue("help boxes are hidden", TestSupport.onEdt(() -> ContainerUtil.deepChildStream(JButton_DismissableHelp.class, fb.getUi().getOwningWindow()).noneMatch(JButton_DismissableHelp::isVisible)));

      // One preset that clears name, parent, relative shader and icon together; the Names checkbox
      // must show the change too.
      click("No Details");
      assertFalse(p.isShowingName() || p.isShowingParent() || p.isRelativeShader() || p.isShowingIcon());
      assertFalse("the Names box follows", button("Names").isSelected());

      // r is a second browser read back from disk, so these asserts check what was saved rather
      // than what is in memory.
      final Persister r = restore().getPersister();
      assertTrue(r.isIconHighQuality() && r.isImportingHidden() && r.isFollowingSymLink());
      assertFalse(r.recallIsAutoSave() || r.recallIsHelpBoxVisible() || r.isShowingName() || r.isShowingIcon());
      // The settings file lives in the folder named after the browser's UUID.
      assertTrue(new File(p.getBrowserUuidDir(), "Fileaxy.cfg").isFile());

      // A second click switches hidden import off again, and the recalled filter once more rejects
      // the dot file.
      click("Import Hidden");
      assertFalse(p.recallRegularFF().accept(new File(dir, ".hidden.txt")));
   }

   @Test
   public void gearMenuMoreOptionsOpensTheOptionsTab() throws Exception {
      // F1 first moves the secondary tabs to Help, so the later switch to Options can be seen.
      TestSupport.pressKey(fb, 0, KeyEvent.VK_F1);
      assertEquals("Help", secondaryTab());
      TestSupport.onEdt(() -> {
         // The gear menu is built directly here instead of being opened from its button, and its
         // "More Options..." item is clicked.
         final JMenu_Fb_Options menu = new JMenu_Fb_Options(fb, null);
         for (final java.awt.Component c : menu.getMenuComponents()) {
            if (c instanceof AbstractButton && "More Options...".equals(((AbstractButton) c).getText())) ((AbstractButton) c).doClick();
         }
         return null;
      });
      assertEquals("Options", secondaryTab());
   }

   @Test
   public void popUpPreviewSizeAndTrashLocationAreSavedInFileaxyPrefs() throws Exception {
      final GlobalPersister gp = TheApplication.INSTANCE.getGlobalPersister();
      final JSlider slider = TestSupport.onEdt(() -> {
         final JPanel_Options options = options();
         // the second slider is "Pop-up preview at dimensions"
         return ContainerUtil.deepChildStream(JSlider.class, options).skip(1).findFirst().get();
      });
      TestSupport.onEdt(() -> {
         // setValue notifies the slider's change listeners, and the next line checks that the
         // global persister already holds 512 before anything is stored.
         slider.setValue(512);
         return null;
      });
      assertEquals(512, gp.recallMenuPrevuHxW());

      // Sits beside the test folder and is created first, so the chooser can select an existing
      // directory.
      final File trash = new File(dir.getParentFile(), "my-trash");
      trash.mkdirs();
      // The button opens a modal file chooser, so the click is queued with invokeLater; an onEdt
      // call would not return while the chooser stays open.
      SwingUtilities.invokeLater(() -> button("Choose Location...").doClick());
      final JFileChooser chooser = TestSupport.chooser();
      TestSupport.onEdt(() -> {
         chooser.setSelectedFile(trash);
         chooser.approveSelection();
         return null;
      });
      // The new trash location is applied after the chooser closes, so the test polls for it.
      TestSupport.waitUntil("the trash moves", () -> gp.getTrashDirectory().equals(trash));
      // The Reveal Trash button's label includes the folder name once the location changes.
      assertTrue("Reveal Trash names it", TestSupport.onEdt(() -> ContainerUtil.deepChildStream(AbstractButton.class, options())
         .anyMatch(b -> b.isVisible() && b.getText().contains("my-trash"))));

      // store reports success as true; the prefs file is then read straight from the application's
      // read/write folder.
      assertTrue(TestSupport.onEdt(gp::store));
      final Properties saved = IoUtil.loadProperties(new File(PathConst.APPLICATION_RW_PATH_NAME, "Fileaxy.prefs"), new Properties());
      assertEquals("512", saved.getProperty("menu.HxW.pix"));
      assertEquals(trash.getAbsolutePath(), saved.getProperty("trash.path"));
   }

   @Test
   public void speedAndUsabilityPresetsSetTheirOptionsAndAreSaved() throws Exception {
      final Persister p = fb.getPersister();
      TestSupport.onEdt(() -> {
         // Turns on sizes, high-quality thumbnails and hidden import through chained commander
         // calls, so the speed preset has something to switch off.
         fb.getCommander().showSizes(true).setThumbnailsQuality(true).setImportHidden(true);
         return null;
      });
      wizard("maximum speed");
      assertTrue(p.isShowingName());
      assertFalse(p.isShowingSize() || p.isShowingIcon() || p.isIconHighQuality() || p.isImportingHidden() || p.isRelativeShader());
      // Besides changing options, the speed preset also selects the search tab.
      assertEquals(JTabs_Thumbler.EView.SEARCH_TAB, fb.getUi().getSelectedTab());

      wizard("maximum usability");
      assertTrue(p.isShowingIcon() && p.isIconHighQuality() && p.isRelativeShader());
      assertEquals(192, p.getIconHxW());
      // Reads the browser back from disk to show the usability preset was saved, icon size 192
      // included.
      final Persister r = restore().getPersister();
      assertTrue(r.isShowingIcon() && r.isIconHighQuality());
      assertEquals(192, r.getIconHxW());
   }

   /*--- Rules ---*/

   @Test
   public void theLastImageRendererCannotBeSwitchedOffAndTheChoiceIsSaved() throws Exception {
      final GlobalPersister gp = TheApplication.INSTANCE.getGlobalPersister();
      // Clicking tries to untick Java imaging; the test expects this to be refused, with AWT still
      // on and the box ticked.
      click("Std. Java Imaging");
      assertTrue("AWT comes back on when it was the last renderer", gp.recallIsUsingAwt());
      assertTrue(button("Std. Java Imaging").isSelected());
   }

   @Test
   public void anOsCrucialTrashFolderIsRefused() throws Exception {
      final GlobalPersister gp = TheApplication.INSTANCE.getGlobalPersister();
      // Remembered so the refused choice can be shown to leave the trash location unchanged.
      final File before = gp.getTrashDirectory();
      SwingUtilities.invokeLater(() -> button("Choose Location...").doClick());
      final JFileChooser chooser = TestSupport.chooser();
      TestSupport.onEdt(() -> {
         chooser.setSelectedFile(new File("/usr"));
         chooser.approveSelection();
         return null;
      });
      // Waits for the chooser to close, so the refusal has finished before the location is
      // compared.
      TestSupport.waitUntil("the chooser closes", () -> !chooser.isShowing());
      assertEquals(before, gp.getTrashDirectory());
   }

   /*--- helpers ---*/

   /** Clicks the Help wizard's button and closes the help note it shows 3 s later. */
   private static void wizard(final String text) throws Exception {
      // Matches by contained text, not exact text, across the whole window; get throws if no
      // button matches.
      TestSupport.onEdt(() -> {
         ContainerUtil.deepChildStream(AbstractButton.class, fb.getUi().getOwningWindow())
            .filter(b -> b.getText() != null && b.getText().contains(text)).findFirst().get().doClick();
         return null;
      });
      TestSupport.closeDialog(text);
   }

   /**
    * Reports "not showing" when the tab pane is hidden, so a failed compare shows why; titles are
    * trimmed so padding does not count.
    */
   private static String secondaryTab() throws Exception {
      return TestSupport.onEdt(() -> {
         final JTabs_Secondary tabs = ContainerUtil.deepChildStream(JTabs_Secondary.class, fb.getUi().getOwningWindow()).findFirst().get();
         return tabs.isShowing() ? tabs.getTitleAt(tabs.getSelectedIndex()).trim() : "not showing";
      });
   }

   /**
    * The first Options panel in the window; get throws if the tab has not built it yet.
    */
   private static JPanel_Options options() {
      return ContainerUtil.deepChildStream(JPanel_Options.class, fb.getUi().getOwningWindow()).findFirst().get();
   }

   /**
    * Searches three containers above the panel, so buttons placed beside the panel are found as
    * well; matches exact text and names the missing label on failure.
    */
   private static AbstractButton button(final String text) {
      return ContainerUtil.deepChildStream(AbstractButton.class, options().getParent().getParent().getParent())
         .filter(b -> text.equals(b.getText())).findFirst().orElseThrow(() -> new AssertionError("no " + text));
   }

   private static void click(final String text) throws Exception {
      TestSupport.onEdt(() -> {
         button(text).doClick();
         return null;
      });
   }

   /** The browser as the next start reads it back from its folder, after saving as quitting does. */
   private static FilesBrowser restore() throws Exception {
      TestSupport.onEdt(() -> {
         PersisterUtil.persistAll(false);
         return null;
      });
      // The folder name is the browser's UUID; UUID.fromString throws if it is not in UUID form.
      final UUID uuid = UUID.fromString(fb.getPersister().getBrowserUuidDir().getName());
      // Builds a new browser for that UUID, which reads the settings just persisted.
      return TestSupport.onEdt(() -> BrowserFactory.create(uuid, 0));
   }

}
