/*
 * Polls the mounted volumes every ten seconds on its own daemon thread and tells listeners which
 * volumes appeared or disappeared, by diffing each scan against the previous one. On Windows each
 * scan also records the FileStore of every root under its volume id and under its drive letter.
 * Other threads look these up through getFileStore(). The loop stops when end() interrupts it, or
 * once the application has quit.
 */
package oz.zomg.fileaxy._common.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.event.Elementor;
import oz.zomg.fileaxy._common.event.Notification;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.service.Serviceable;
import oz.zomg.fileaxy._common.service.TheQuitter;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.PlatformUtil;

@Deprecated
class TheFrequentFiler extends Thread implements Serviceable, Design.Singleton {

	@Deprecated final static TheFrequentFiler INSTANCE = new TheFrequentFiler();

	private final static int                           _POLL_DELAY_MILLISEC = 10_000;
	private final        Elementor.Notifier<File> fNotifier            =
			new Elementor.Notifier<>();

	/**
	 * Concurrent maps because the polling thread writes while callers read; scans only add or
	 * replace entries, so a volume that goes away stays in them until end() clears them.
	 */
	private final Map<Integer, FileStore> fVolumeId_to_FsMap     = new ConcurrentHashMap<>();
	private final Map<Character, FileStore> fDriveLetter_to_FsMap = new ConcurrentHashMap<>();

	//   - - - - - - - - - - - - - - - - -

	private TheFrequentFiler() {
		super("drive un/mount");
		setDaemon(true);
	}

	@Override public void run() {
		try {
			run(/*notifyOfOldFiles=*/false);
		} catch (InterruptedException e) {
			//NOP *hard exit*
		}
	}

	private void run(boolean isInitiallyEmpty) throws InterruptedException {
		Set<File>                       prev      =
				isInitiallyEmpty ? Collections.emptySet() : null;
		Set<File> curr;

		// Thread.interrupted() clears the flag as it reports it; an interrupt during sleep
		// surfaces instead as InterruptedException, which the no-argument run() catches.
		while (!Thread.interrupted()) {
			if (TheQuitter.hasQuit()) return;

			curr = SetFactory.createHashing(DirectoryUtil.getMountedVolumes(false));

			if (PlatformUtil.IS_JVM_ON_MSWIN)
				for (File root : curr) {
					// An IOException from reading the store or its volume id skips this root for
					// both maps; a null volume id still lets the drive letter be recorded.
					try {
						FileStore fs = Files.getFileStore(root.toPath());
						Integer volumeId = (Integer) fs.getAttribute(DirectoryUtil.VOLUME_ID_MSWIN_ATTR_KEY);
						if (volumeId != null) {
							fVolumeId_to_FsMap.put(volumeId, fs);
						}

						// The first character of the root's absolute path is taken as the drive
						// letter, for example C for C:\.
						Character driveLetter = root.getAbsolutePath()
						                            .charAt(0);
						fDriveLetter_to_FsMap.put(driveLetter, fs);

					} catch (IOException ign) {}
				}

			//first pass compares against itself so nothing is reported unless initially empty
			Elementor.isDifferenceEngineNotifier(File.class, fNotifier, prev != null ? prev : curr, curr);

			prev = curr;
			Thread.sleep(_POLL_DELAY_MILLISEC);
		}

	}//run()

	//TODO revise with SWING-Observer
	public FileStore getFileStore(int volumeId) {
		return fVolumeId_to_FsMap.get(volumeId);
	}

	//TODO revise with SWING-Observer
	public FileStore getFileStore(char driveLetter) {
		return fDriveLetter_to_FsMap.get(driveLetter);
	}

	public Notification.Notifiable<Elementor.Listenable<File>> getPublisher() {
		return fNotifier;
	}

	//-------------------------

	private void clear() {
		fVolumeId_to_FsMap.clear();
		fDriveLetter_to_FsMap.clear();
	}

	@Override public boolean isBegun() {
		return isAlive();
	}

	/**
	 * Clears the lookup maps, then interrupts the loop; isBegun() stays true until the thread has
	 * actually exited.
	 */
	@Override public void end() {
		clear();
		interrupt();
	}

}//TheFrequentFiler
