/*
 * Collects folders whose existence needs checking and checks them on a worker thread. deferCheck
 * batches folders in a set behind a two-second one-shot Swing timer, and check sends a single
 * folder at once. The worker task keeps only folders reporting a change, splits them into existing
 * and missing directories, and passes the results back to FolderCentral on the Swing event thread.
 */
package oz.zomg.fileaxy.core.folder;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.task.TheWorker;

@Deprecated
class FolderExistChecker implements Design.Service {
	/**Minimum time between restarts of the stand off timer.*/
	private static final int _NEXT_TIMER_RESTART_MILLISEC = 1000;
	/**Amount of time to wait for notifications to stand off before executing
	 * the work.*/
	private static final int _STAND_OFF_MILLISEC = 2000;
	
	private final Set<Folder> fFolderSet = SetFactory.createHashing(128);
	/**
	 * A Swing timer fires on the event thread; the constructor makes it one-shot and coalescing.
	 */
	private final Timer fStandoffTimer = new Timer(_STAND_OFF_MILLISEC, this::bang);
	private volatile long vRestartAfterEpoch = 0L;
	
	FolderExistChecker() {
		fStandoffTimer.setRepeats(false);
		fStandoffTimer.setCoalesce(true);
	}
	
	void check(Folder folder) {
		TheWorker.offerMediaDaemonWork(new Task_CheckFolders(false, folder));
	}
	
	/**
	 * The timer is restarted at most once per second. Calls at 0 ms and 500 ms give a single
	 * firing at 2000 ms for both folders, while a call at 1500 ms restarts it so it fires at 3500
	 * ms.
	 */
	void deferCheck(Folder folder) {
		synchronized (fFolderSet) {
			fFolderSet.add(folder);
			long now = System.currentTimeMillis();
			if (vRestartAfterEpoch < now) {
				fStandoffTimer.restart();
				vRestartAfterEpoch = now + _NEXT_TIMER_RESTART_MILLISEC;
			}
		}
	}
	
	private void bang(ActionEvent event) {
		// The batch is copied and cleared under the same lock, so folders deferred afterwards
		// start a new batch.
		synchronized (fFolderSet) {
			Folder[] folders = Util.createArray(Folder.class, fFolderSet);
			fFolderSet.clear();
			TheWorker.offerMediaDaemonWork(new Task_CheckFolders(false, folders));
		}
	}
	
	private class Task_CheckFolders extends Tasklette.ATask
	{
		private final boolean fIsRemovingRfs;
		private final Folder[] fFolders;
		
		private Task_CheckFolders(boolean isRemoving, Folder ... folders)
		{
			super("Checkinging Folders");
			this.fFolders = folders;
			this.fIsRemovingRfs = isRemoving;
		}
		
		@Override
		public void run()
		{
			// partitioningBy always yields both keys, so neither list below is null.
			Map<Boolean, List<File>> chkMap = Stream.of(fFolders)
					.sorted().filter(Folder::hasChanged).map(Folder::toDir)
					.collect(Collectors.partitioningBy(File::exists));
			List<File> existT = chkMap.get(Boolean.TRUE);
			List<File> existF = chkMap.get(Boolean.FALSE);
			File[] ezFiles = FileUtil.toFiles(existT);
			File[] ezFilesF = FileUtil.toFiles(existF);
			SwingUtilities.invokeLater(() -> {
				FolderCentral.INSTANCE.modified(FolderExistChecker.this, true, ezFiles);
				// Missing directories are reported as deleted only when this flag is set.
				if (fIsRemovingRfs) {
					FolderCentral.INSTANCE.deleted(FolderExistChecker.this, true, ezFilesF);
				}
			});
		}
	}
}
