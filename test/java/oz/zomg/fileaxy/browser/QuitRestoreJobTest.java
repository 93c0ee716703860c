/*
 * Checks quit and restore across two separate JVMs that share one home folder. Each test deletes
 * its home folder and then runs this class's main in a child process through run. It then inspects
 * the printed TITLE and NOTE lines and the files left under .fileaxy/browsers. The first child
 * builds a browser and quits with Ctrl+Q, which must end with status 0. The second child starts
 * with no folder argument, so its files and note can only come from what the first run saved.
 */
package oz.zomg.fileaxy.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import oz.zomg.fileaxy.TestSupport;

/**
 * Quit (Ctrl+Q) writes every browser and ends the process with status 0; the next start with no
 * arguments brings the browser back with its files and note. Each run is a process of its own.
 */
public class QuitRestoreJobTest {

   @Test
   public void quitSavesAndStartWithoutArgumentsRestores() throws Exception {
      // A home folder of its own, beside the shared test home, so browsers saved by other tests
      // cannot turn up in the restore.
      final File home = new File(TestSupport.HOME.getParentFile(), "quit-home");
      TestSupport.delete(home);
      final File dir = TestSupport.folder("quit", "a.jpg", "b.png", "c.txt");

      final String first = run(home, "start", dir.getPath());
      assertTrue(first, first.contains("NOTE Trip"));
      // The first run imported 3 files from one folder, so exactly one saved browser folder is
      // expected. It holds its file list, next to the listing of all browser folders.
      final File[] saved = new File(home, ".fileaxy/browsers").listFiles(File::isDirectory);
      assertEquals(1, saved.length);
      assertTrue(new File(saved[0], "Fileaxy.files").isFile());
      assertTrue(new File(home, ".fileaxy/browsers/all-browser.dirs").isFile());

      // "3" makes the child wait for the three files of the first run to come back.
      final String second = run(home, "restore", "3");
      assertTrue(second, second.contains("NOTE Trip"));
      assertTrue(second, second.contains("TITLE ") && second.contains("Trip"));
   }

   @Test
   public void quitWithAnEmptyBrowserThenRestartLeavesNoBrokenFolder() throws Exception {
      final File home = new File(TestSupport.HOME.getParentFile(), "quit-empty-home");
      TestSupport.delete(home);
      // With nothing saved and no arguments, the child waits for 0 files. The restart must then
      // cope with what that empty quit wrote: no exception text and at most one browser folder.
      run(home, "empty");
      final String second = run(home, "restore", "0");
      assertFalse(second, second.contains("Exception"));
      assertTrue(new File(home, ".fileaxy/browsers").listFiles(File::isDirectory).length <= 1);
   }

   /** Runs main below in a new JVM and returns what it printed; it must end with status 0. */
   private static String run(final File home, final String... args) throws Exception {
      final List<String> cmd = new ArrayList<>();
      // The child runs on the same Java installation as this test and takes over any --add-
      // options, so module access matches.
      cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
      for (final String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
         if (arg.startsWith("--add-") || arg.equals("-ea")) cmd.add(arg);
      }
      cmd.add("-ea");
      cmd.add("-Duser.home=" + home);
      cmd.add("-cp");
      cmd.add(System.getProperty("java.class.path"));
      cmd.add(QuitRestoreJobTest.class.getName());
      cmd.addAll(List.of(args));
      final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      // Reading to the end of the merged output returns only once the child closes it, which also
      // keeps the child from stalling on a full pipe.
      final byte[] out = p.getInputStream().readAllBytes();
      assertTrue("the program ends", p.waitFor(120, TimeUnit.SECONDS));
      final String text = new String(out, StandardCharsets.UTF_8);
      assertEquals(text, 0, p.exitValue());
      return text;
   }

   /**
    * start FOLDER: a browser of FOLDER, note "Trip", then Ctrl+Q.  empty: no arguments and nothing
    * saved, then Ctrl+Q.  restore N: no arguments, N files back, then Ctrl+Q.
    */
   public static void main(final String[] args) throws Exception {
      if (args[0].equals("start")) {
         TestSupport.launch(args[1]);
      } else if (args[0].equals("empty")) {
         TestSupport.launch();
      } else {
         TestSupport.resume();
      }
      final FilesBrowser fb = TestSupport.newest();
      // start waits for the 3 files of the quit folder, empty waits for 0, and restore takes N
      // from the second argument; "restore 3" waits for 3.
      final int count = args[0].equals("start") ? 3 : args[0].equals("empty") ? 0 : Integer.parseInt(args[1]);
      TestSupport.waitUntil(count + " files", () -> fb.getInventory().getCount() == count);
      if (args[0].equals("start")) {
         TestSupport.onEdt(() -> fb.getCommander().setUserNote("Trip"));
      }
      final Frame frame = (Frame) fb.getUi().getOwningWindow();
      // With zero files, neither the empty run nor the restore-0 run has set a note, so this wait
      // could only time out.
      if (count > 0) TestSupport.waitUntil("the note in the title", () -> frame.getTitle().contains("Trip"));
      System.out.println("TITLE " + frame.getTitle());
      System.out.println("NOTE " + fb.getPersister().recallUserNote());
      TestSupport.pressKey(fb, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_Q);
      // Ctrl+Q is expected to end the process within this minute. If it does not, exit status 3
      // fails run's status-0 check, and run's 120-second wait outlasts this sleep.
      Thread.sleep(60_000L);
      System.exit(3);
   }
}
