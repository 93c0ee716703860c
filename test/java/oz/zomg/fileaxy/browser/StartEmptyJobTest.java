/*
 * Launches with no arguments and nothing saved, and expects exactly one browser, with an empty
 * inventory, the About tab showing and Help recalled as the secondary tab.
 */
package oz.zomg.fileaxy.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import oz.zomg.fileaxy.TestSupport;
import oz.zomg.fileaxy.gui.component.JTabs_Secondary;
import oz.zomg.fileaxy.gui.component.JTabs_Thumbler;

/** Start with no arguments and nothing saved: one empty browser on About, Help. */
public class StartEmptyJobTest {

   @Test
   public void startWithNothingSavedOpensOneEmptyBrowserOnHelp() throws Exception {
      TestSupport.launch();
      // Counted right after launch, so a second browser opened at start would fail here.
      assertEquals(1, Browsers.countRemaining());
      final FilesBrowser fb = TestSupport.newest();
      assertTrue(fb.getInventory().isEmpty());
      assertEquals(JTabs_Thumbler.EView.ABOUT_TAB, TestSupport.onEdt(() -> fb.getUi().getSelectedTab()));
      assertEquals(JTabs_Secondary.ESecondaryTab.Help, fb.getPersister().recallSelected_SecondaryTab());
   }
}
