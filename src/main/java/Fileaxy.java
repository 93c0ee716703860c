/*
 * Starts the application in two threads. The event thread runs TheApplication.begin, first waiting
 * for FolderCentral to finish loading when there are no arguments. Meanwhile the main thread loads
 * the folders, starts auto-save, checks the arguments against imported folders and, on Windows,
 * starts MsWinDriveUnMount.
 */
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.io.MsWinDriveUnMount;
import oz.zomg.fileaxy._common.service.TheQuitter;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy.browser.PersisterUtil;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.folder.FolderCentral;

public class Fileaxy {

   private static final boolean _IS_STREAM_PRIMITIVE_BOXING_TRIPWIRE= false;
   private static final boolean _IS_CHECK_DEADLOCK=true;
   private static final boolean _DEBUG=false;

   private Fileaxy() {}

   public static void main(final String[] ARGS) {
      // Tripwire property is only set when assertions are enabled and Fn.NOP is null
      assert Fn.NOP!=null
         || System.setProperty("org.openjdk.java.util.stream.tripwire", Boolean.TRUE.toString())==null;

      final String[] ARGS_0=ARGS;
      SwingUtilities.invokeLater(()-> {
         try {
            // Prepare for user interaction
            TheApplication.INSTANCE.begin(ARGS,ARGS_0,ARGS.length==0? FolderCentral.INSTANCE.waitUntilLoaded() :null);
         } catch(final InterruptedException ignore) {
            // Being interrupted while waiting for the folders ends the process, since begin cannot
            // run without them.
            System.exit(-1);}
      });

      // Runs on the main thread after begin is queued, so a no-argument begin blocks until this
      // load completes.
      FolderCentral.INSTANCE.load();

      PersisterUtil.startAutoSave();

      // An interrupt here is ignored, so any later steps are skipped.
      try {
         FolderCentral.checkExistingImported(ARGS_0);

         if (PlatformUtil.IS_JVM_ON_MSWIN) {
            MsWinDriveUnMount.INSTANCE.begin();
         }

         // Deadlock detection only when assertions are enabled
         if (_IS_CHECK_DEADLOCK && !_DEBUG) {
            assert TheQuitter.isDetectingDeadlock();
         }
      } catch(final InterruptedException ignore) {}
   }
}
