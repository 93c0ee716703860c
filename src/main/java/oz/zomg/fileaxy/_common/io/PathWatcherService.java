/*
 * Watches registered directories for entries being created, modified or deleted, and turns each
 * batch of file-system events into listener callbacks. Registration and unregistration go through
 * one map from directory to watch key, and that map is also the lock for the lazily created watch
 * service. The first registration of a new directory, or begin(), creates the service and starts
 * the single daemon thread. That thread blocks for ready keys and hands their events to process(),
 * which reports a same-directory delete-then-create pair as one rename and every other event
 * separately. It also drops keys that stop being valid. Callbacks run on the watcher thread or,
 * when the constructor asks for it, on the Swing event thread.
 */
package oz.zomg.fileaxy._common.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.Watchable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.event.Notification;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy._common.service.TheQuitter;

public class PathWatcherService implements Design.Service {

	private final static boolean _IS_CRUD_FODs_GROUPING = false;

	private final static boolean     _DEBUG = false;
	private final Thread fThread =
			new Thread(this::run, PathWatcherService.class.getSimpleName());

	/**
	 * Maps each registered directory to its key, guarded by synchronizing on the map itself; the
	 * watcher thread removes entries whose keys go invalid.
	 */
	private final Map<Watchable, WatchKey> fPathWatchable_to_WatchMap =
			new HashMap<>();
	private final _Notifier         fNotifier;
	/**
	 * Volatile so that the unsynchronized null check in lazyInit() sees a service published by
	 * another thread; it stays null until first needed, after end(), or when creation failed.
	 */
	private volatile WatchService vWatchService = null;


	/**
	 * When the flag is true, every listener callback is moved onto the Swing event thread; the
	 * watcher thread is a daemon so it does not keep the JVM alive.
	 */
	public PathWatcherService(boolean isAsyncnotification) {
		fNotifier = new _Notifier(this, isAsyncnotification);
		fThread.setDaemon(true);
	}

	/**
	 * Double-checked creation: the outer test avoids locking once the service exists, and the
	 * inner test under the map lock lets only one caller create it and start the thread. Returns
	 * null after the application has quit or if creation threw, which makes register() return
	 * false.
	 */
	private WatchService lazyInit() {
		if (vWatchService == null && !TheQuitter.hasQuit()) {
			try {
				synchronized (fPathWatchable_to_WatchMap) {
					if (vWatchService == null) {
						vWatchService =
								FileSystems.getDefault()
								           .newWatchService();
						// The thread is started only after the field is assigned, because run()
						// reads vWatchService once at its start.
						fThread.start();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return vWatchService;
	}

	/**
	 * Only a key that is still valid counts, so a directory whose key was cancelled or invalidated
	 * but not yet dropped by the watcher thread reads as unregistered.
	 */
	public boolean isRegistered(Path path) {
		synchronized (fPathWatchable_to_WatchMap) {
			WatchKey key = fPathWatchable_to_WatchMap.get(path);
			return (key != null && key.isValid());
		}
	}

	/**
	 * Returns true only when a directory (links followed) not already in the map gets a valid key
	 * for create, modify and delete events; a non-directory, a duplicate, a missing service or an
	 * IOException gives false.
	 */
	public boolean register(Path path) {
		if (Files.isDirectory(path, FileUtil.FOLLOW_LINK_OPTIONS)) {
			synchronized (fPathWatchable_to_WatchMap) {
				if (!fPathWatchable_to_WatchMap.containsKey(path)) {
					WatchService watcher = lazyInit();
					if (watcher != null) {
						try {
							WatchKey key = path.register(watcher,
									StandardWatchEventKinds.ENTRY_CREATE,
									StandardWatchEventKinds.ENTRY_MODIFY,
									StandardWatchEventKinds.ENTRY_DELETE);

							if (key.isValid()) {
								fPathWatchable_to_WatchMap.put(path, key);
								return true;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return false;
	}//register()

	/**
	 * Removes and cancels the key, which makes it invalid; returns false when the path was not in
	 * the map.
	 */
	public boolean isUnregister(Path path) {
		synchronized (fPathWatchable_to_WatchMap) {
			WatchKey key = fPathWatchable_to_WatchMap.remove(path);
			if (key != null) {
				key.cancel();
				return true;
			} else {
				return false;
			}
		}
	}//isUnregister()

	public void toggleRegistration(Path path) {
		// The whole check-then-act holds the map lock, so no other thread can register or
		// unregister the same path in between; the nested calls re-enter the same monitor.
		synchronized (fPathWatchable_to_WatchMap) {
			if (!isRegistered(path))
				register(path);        //TODO handle result
			else
				isUnregister(path);
		}
	}//toggleRegistration()

//WatchEvent --------------------------------------------------------------|
//------------------------------------------------------------------------|
	private static File _getContextFile(WatchKey key, WatchEvent<?> event) {
		// Event contexts are normally paths relative to the watched directory, so a relative one
		// is resolved against the key's directory, while an absolute one is used as it is.
		Path sub = (Path) event.context();
		if (sub.isAbsolute()) {
			return sub.toFile();
		} else {
			Path dir = (Path) key.watchable();
			return new File(dir.toFile(), sub.toString());
		}
	}

	/**
	 * Receives one batch polled from one key. Example: renaming a.txt to b.txt may arrive as
	 * [DELETE a.txt, CREATE b.txt]; both resolve to the same parent, so listeners get one
	 * renamed(a.txt, b.txt) and nothing else. Any other batch, including three events or CREATE
	 * before DELETE, is reported event by event.
	 */
	private void process(WatchKey key, List<WatchEvent<?>> events) {
		Path src = (Path) key.watchable();

		//rename is DELETE|CREATE pair within the same directory
		if (events.size() == 2) {
			WatchEvent deletion = events.get(0);
			WatchEvent creation = events.get(1);
			if (deletion.kind() == StandardWatchEventKinds.ENTRY_DELETE &&
			    creation.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
				if (deletion.kind()
				            .type()
				            .equals(Path.class) &&
				    creation.kind()
				            .type()
				            .equals(Path.class)) {
					File fileDel = _getContextFile(key, deletion);
					File fileNew = _getContextFile(key, creation);
					if (Objects.equals(fileDel.getParent(),
							fileNew.getParent())) {
						fNotifier.causeRenamed(fileDel, fileNew);
						return;
					}
				}
			}
		}


		for (WatchEvent evt : events) {
			WatchEvent.Kind kind = evt.kind();
			// An overflow means events were lost and it carries no path, so it is only logged and
			// no listener learns which files changed.
			if (kind == StandardWatchEventKinds.OVERFLOW) {
				System.err.println(PathWatcherService.class +
				                   " OVERFLOW src=" + src);

			} else if (kind.type().equals(Path.class)) {
				File dst = _getContextFile(key, evt);

				if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
					fNotifier.causeCreated(dst);
				} else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
					fNotifier.causeModified(dst);
				} else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
					fNotifier.causeDeleted(dst);
				}
			}
		}                                                //events
	}//process()

	/**
	 * Captures the service once, because end() may null the field while this loop still has to
	 * close it. The interrupt from end() wakes take() with InterruptedException, which ends the
	 * loop, and finally closes the service.
	 */
	private void run() {
		WatchService watcher = vWatchService;

		try {
			while (!fThread.isInterrupted()) {
				WatchKey key = watcher.take();    //block

				process(key, key.pollEvents());

				// reset() must follow processing, or the key is not queued again and later changes
				// in that directory go unreported.
				boolean isValid = key.reset();
				if (!isValid) {
					// the watcher is invalid
				}
				//drop the key once it is no longer valid
				if (!key.isValid()) {
					// A key becomes invalid when cancelled, when the service closes or when its
					// directory is no longer accessible; removing it lets a later register() of
					// the same path succeed.
					synchronized (fPathWatchable_to_WatchMap) {
						fPathWatchable_to_WatchMap.remove(key.watchable());
					}
				}
			}
		} catch (InterruptedException e) {
			//graceful exit
		} finally {
			IoUtil.close(watcher);
		}

	}


	public void begin() {
		lazyInit();
	}

	/**
	 * Does nothing unless the watcher thread is running; cancels and clears every key under the
	 * lock before interrupting the thread and nulling the service.
	 */
	public void end() {
		if (fThread.isAlive()) {
			synchronized (fPathWatchable_to_WatchMap) {
				fPathWatchable_to_WatchMap
						.values()
						.forEach(WatchKey::cancel);
				fPathWatchable_to_WatchMap.clear();
				fThread.interrupt();
				vWatchService = null;
			}
		}
	}


	/**
	 * Each callback receives this service as src; the arrays this class passes always hold exactly
	 * one file, and isDir is evaluated when the callback is made.
	 */
	public interface Listenable extends Notification.NotificationListenable {
		void renamed(Object src, boolean isDir, File fromOlder, File toNewer);

		void created(Object src, boolean isDir, File[] createdFc);

		void deleted(Object src, boolean isDir, File[] deletedFc);

		void modified(Object src, boolean isDir, File[] modifiedFc);
	}//Listenable


	/**
	 * Fans events out to the listeners held by the base class; each cause method is synchronized,
	 * so two threads never run listener loops of this notifier at the same time.
	 */
	private static class _Notifier extends Notification.ANotifier<Listenable> {

		private final Object  fSourceService;
		private final boolean fIsSwingSafeNotification;

		private _Notifier(Object src, boolean isSwingSafeNotification) {
			fSourceService = src;
			fIsSwingSafeNotification = isSwingSafeNotification;
		}

		private synchronized void causeRenamed(File fromOlderFile,
		                                       File toNewerFile) {
			// In Swing-safe mode off the event thread, the same call is re-posted with invokeLater
			// and returns at once; when it runs again on the event thread this test fails and the
			// listeners are called there.
			if (fIsSwingSafeNotification && !SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(() -> causeRenamed(fromOlderFile, toNewerFile));
			}
			else {
				for (Enumeration<Listenable> e = createEnumeration();
				     e.hasMoreElements(); )
					e
							.nextElement()
							.renamed(fSourceService,
									DirectoryUtil.isDirectory(toNewerFile),
									fromOlderFile,
									toNewerFile);
			}
		}

		private synchronized void causeCreated(File createdNewerFile) {
			if (fIsSwingSafeNotification && !SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(() -> causeCreated(createdNewerFile));
			}
			else {
				boolean          isDirectory = DirectoryUtil.isDirectory(createdNewerFile);
				File[] createdFc    =
						new File[]{createdNewerFile};
				for (Enumeration<Listenable> e = createEnumeration();
				     e.hasMoreElements(); )
					e
							.nextElement()
							.created(fSourceService, isDirectory, createdFc);
			}
		}

		private synchronized void causeDeleted(File deletedOlderFile) {
			if (fIsSwingSafeNotification && !SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(() -> causeDeleted(deletedOlderFile));
			}
			else {
				boolean          isDirectory = DirectoryUtil.isDirectory(deletedOlderFile);
				File[] deletedFc    =
						new File[]{deletedOlderFile};
				for (Enumeration<Listenable> e = createEnumeration();
				     e.hasMoreElements(); )
					e
							.nextElement()
							.deleted(fSourceService, isDirectory, deletedFc);
			}
		}

		private synchronized void causeModified(File modifiedFile) {
			if (fIsSwingSafeNotification && !SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(() -> causeModified(modifiedFile));
			}
			else {
				boolean           isDirectory = DirectoryUtil.isDirectory(modifiedFile);
				File[] modifiedFc    =
						new File[]{modifiedFile};
				for (Enumeration<Listenable> e = createEnumeration();
				     e.hasMoreElements(); )
					e
							.nextElement()
							.modified(fSourceService, isDirectory, modifiedFc);
			}
		}

	}//_Notifier

	/**
	 * Listeners subscribe through the returned notifier.
	 */
	public Notification.Notifiable<Listenable> getPublisher() {
		return fNotifier;
	}

}//PathWatcherService
