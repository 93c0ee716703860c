/*
 * Caches icons of one pixel size in a WeakHashMap keyed by Regfi and guarded by its own monitor,
 * and tracks at most one pending creation task per Regfi in a concurrent map. getIconOrDefer
 * returns the cached icon or queues a task on TheWorker's media daemon that builds the icon,
 * stores it, then notifies a consumer or updates a component; putIntoCache clears the pending
 * entry so a later miss can schedule again. update, clear and limitCache cancel tasks or drop
 * entries. The serialization pair reads and writes a header string, the pixel size and a count,
 * followed by the icon objects.
 */
package oz.zomg.fileaxy.gui.icon;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import javax.swing.AbstractButton;
import javax.swing.Icon;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.TheRepVal;
import oz.zomg.fileaxy._common.gui.icon.IconFileable;
import oz.zomg.fileaxy._common.gui.icon.ThumbnailIcon;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy._common.keyvalue.KeyValueUtil;
import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.core.MiscUtil;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.task.TheWorker;

/** Instance/Session (non-singleton) icon cache.  There exists one ThumbnailIconCache per image size. */
class ThumbnailIconCache implements Design.Cache {

	private static final boolean _DEBUG = false;

	/**
	 * An entry means a task is queued or running for that rf; it keeps repeated misses from
	 * queuing duplicate work.
	 */
	private final Map<Regfi, Tasklette.Taskable> fRf_to_TaskPendingMap = new ConcurrentHashMap<>();
	/**
	 * Weak keys let entries disappear once a Regfi is no longer referenced elsewhere; WeakHashMap
	 * is not thread-safe, so every access synchronizes on this map.
	 */
	private final Map<Regfi, Icon>               fWeakRf_to_IconMap    = new WeakHashMap<>();
	private final int                            fPixelHxW;

	ThumbnailIconCache(final int pixelHxW) {
		super();
		// With assertions enabled, the size must lie in 1 to 65535.
		assert pixelHxW > 0 && pixelHxW < (1<<16);
		fPixelHxW = pixelHxW;
	}

	void update(final Regfi[] rfs, final Regfi[] nrfs) {
		for (final Regfi rf : rfs) {
			// Pending tasks are cancelled before remapping so none stores an icon under an rf that
			// is being replaced.
			cancelPendingIconTask(rf);
		}
		synchronized (fWeakRf_to_IconMap) {
			final Map<Regfi, Icon> n_to_TicMap = KeyValueUtil.reassignValues(rfs, nrfs, fWeakRf_to_IconMap);
			for (final Map.Entry<Regfi, Icon> entry : n_to_TicMap.entrySet()) {
				final Regfi rf = entry.getKey();
				final Icon icon = entry.getValue();
				// Only ThumbnailIcons are rebuilt with the new parent path and file name and
				// stored under the returned key.
				if (icon instanceof ThumbnailIcon) {
					final ThumbnailIcon newThumb = new ThumbnailIcon((ThumbnailIcon)icon, rf.getParentPathName(), rf.getFileName());
					fWeakRf_to_IconMap.put(rf, newThumb);
				}
			}
		}
	}

	void verify(final Regfi rf, final long partialUid) {
		final Icon icon = getIfCached(rf);
		if (icon instanceof IconFileable) {
			((IconFileable)icon).isCurrent(partialUid);
		}
	}

	Icon getIfCached(final Regfi rf) {
		synchronized (fWeakRf_to_IconMap) {
			return fWeakRf_to_IconMap.get(rf);
		}
	}

	/**
	 * Builds and stores the icon on a miss and cancels any pending task for rf, so the caller
	 * always receives a non-null icon.
	 */
	synchronized Icon getIconNow(final Regfi rf, final boolean needHighQuality) {
		Icon icon = getIfCached(rf);
		if (icon == null) {
			icon = FileconFactory.createFileIconNow(rf, fPixelHxW, needHighQuality);
			cancelPendingIconTask(rf);
			putIntoCache(rf, icon);
		}
		assert icon != null;
		return icon;
	}

	Icon getIconOrDefer(final Regfi rf, final boolean needHighQuality, final Component actualSizedRepaintComponent, final BiConsumer<Icon, Boolean> actualSizedRepaintConsumer) {
		Icon icon = getIfCached(rf);
		if (icon == null) {
			// Only the first miss schedules; later misses return null until the task stores the
			// icon.
			if (!fRf_to_TaskPendingMap.containsKey(rf)) {
				final Tasklette.ACancelTask task = new Tasklette.ACancelTask("Making icon") {
					@Override public void run() {
						// A consumer takes precedence over a component when both are given.
						if (actualSizedRepaintConsumer != null) {
							final Icon icon2 = FileconFactory.createFileIconNow(rf, fPixelHxW, needHighQuality);
							// An icon finished after cancellation is discarded; the canceller has
							// already removed the pending entry.
							if (!isCanceled()) {
								putIntoCache(rf, icon2);
								// Anticipate that the 'actualSizedRepaintConsumer' pushes the new image/icon into UI or whatever.
								actualSizedRepaintConsumer.accept(icon2, Boolean.TRUE);
							}
						} else if (actualSizedRepaintComponent != null) {
							// Nothing is built for a component that is not showing; the pending
							// entry is dropped so a later request can reschedule.
							if (actualSizedRepaintComponent.isShowing()) {
								final Icon icon2 = FileconFactory.createFileIconNow(rf, fPixelHxW, needHighQuality);
								if (!isCanceled()) {
									putIntoCache(rf, icon2);
									// Descendants can be possibly made safe if needed by defining 'ThumbnailPixelSizeProvidable'.
									if (actualSizedRepaintComponent instanceof AbstractButton) {
										((AbstractButton)actualSizedRepaintComponent).setIcon(icon2);
									} else {
										// Components other than buttons are only repainted; the
										// new icon is already in the cache for their next lookup.
										TheRepVal.repaint(actualSizedRepaintComponent);
									}
									// Revalidates the component when the built icon's size differs
									// from the thumbnail size the component provides.
									ThumbnailPixelSizeProvidable.invalidateIfMismatch(icon2.getIconWidth(), icon2.getIconHeight(), actualSizedRepaintComponent);
								} else {
									fRf_to_TaskPendingMap.remove(rf);
								}
							} else {
								fRf_to_TaskPendingMap.remove(rf);
							}
						}
					}
				};
				// Registered before the task is offered; otherwise a fast task could remove its
				// entry before the put, leaving a stale entry that blocks rescheduling.
				fRf_to_TaskPendingMap.put(rf, task);
				TheWorker.offerMediaDaemonWork(task);
			}
		} else {
			if (actualSizedRepaintConsumer != null) {
				// FALSE marks an icon delivered immediately, as opposed to TRUE from the
				// background task.
				actualSizedRepaintConsumer.accept(icon, Boolean.FALSE);
			}
		}
		return icon;
	} //getIconOrDefer(Regfi,boolean,Component,BiConsumer)

	private void putIntoCache(final Regfi rf, final Icon icon) {
		assert icon != null;
		synchronized (fWeakRf_to_IconMap) {
			fWeakRf_to_IconMap.put(rf, icon);
		}
		// Removed only after storing, so a concurrent miss finds the icon rather than scheduling
		// again.
		fRf_to_TaskPendingMap.remove(rf);
	}

	private void cancelPendingIconTask(final Regfi rf) {
		final Tasklette.Taskable task = fRf_to_TaskPendingMap.get(rf);
		if (task != null) {
			TheWorker.cancelMediaDaemonWork(task);
			fRf_to_TaskPendingMap.remove(rf);
		}
	}

	void cancelAnyPendingIconTasks() {
		// Values are copied to an array so cancelling does not iterate the live map.
		final Tasklette.Taskable[] tasks = Util.createArray(Tasklette.Taskable.class, fRf_to_TaskPendingMap.values());
		for (final Tasklette.Taskable task : tasks) {
			TheWorker.cancelMediaDaemonWork(task);
		}
		fRf_to_TaskPendingMap.clear();
	}

	void limitCache(final int lowerCacheSizeLimit, final float upperMemoryLimit) {
		final int cacheSize;
		synchronized (fWeakRf_to_IconMap) {
			cacheSize = fWeakRf_to_IconMap.size();
		}
		// Example: with limits 500 and 0.2, a cache of 800 icons in a heap with 150 MB free of
		// 1000 MB gives ratio 0.15 and is cleared entirely; 500 icons or fewer are never cleared,
		// whatever the memory.
		if (cacheSize > lowerCacheSizeLimit) {
			final long freeMemory = Runtime.getRuntime().freeMemory();
			final long totalMemory = Runtime.getRuntime().totalMemory();
			final double ratio = freeMemory / (double)totalMemory;
			if (ratio < upperMemoryLimit) {
				synchronized (fWeakRf_to_IconMap) {
					fWeakRf_to_IconMap.clear();
				}
			}
		}
	}

	void clear() {
		// Tasks are cancelled first so none refills the map after it is emptied.
		cancelAnyPendingIconTasks();
		synchronized (fWeakRf_to_IconMap) {
			fWeakRf_to_IconMap.clear();
		}
	}

	//====--------------------------------------------------------------------
	//   Serialization
	//====--------------------------------------------------------------------

	void readCacheFromMedia(final File ticFile, final Map<File, Regfi> fileToRfMap) {
		try (final ObjectInputStream ois = IoUtil.createDeserializer(ticFile.toPath())) {
			// Shows a wait cursor on the active window during loading; the finally block restores
			// it.
			final Window activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
			if (activeWindow != null) {
				activeWindow.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
			ois.readUTF(); // version header, not checked
			final int pixelHxW = ois.readInt();
			// A file for another size is rejected; the exception is caught below, printed, and
			// nothing is loaded.
			if (pixelHxW != fPixelHxW) {
				throw new IllegalArgumentException();
			}
			final int size = ois.readInt();
			int size0 = 0;
			MiscUtil.pressureMemory(1<<25);
			try {
				synchronized (fWeakRf_to_IconMap) {
					for (int i = 0; i < size; i++) {
						final IconFileable fileIcon = (IconFileable)ois.readObject();
						final File fileSpec = new File(fileIcon.getParentPathName(), fileIcon.getFileName());
						// Icons whose file has no current Regfi are skipped; size0 counts the ones
						// kept.
						final Regfi rf = fileToRfMap.get(fileSpec);
						if (rf != null) {
							fWeakRf_to_IconMap.put(rf, fileIcon);
							size0++;
						}
					}
				}
			} catch (final OutOfMemoryError oome) {
				System.err.println("OUT OF MEMORY! Icon cache size reduced from " + size + " to " + size0);
			} finally {
				if (activeWindow != null) {
					activeWindow.setCursor(Cursor.getDefaultCursor());
				}
			}
			// Post-processing covers whatever was loaded, including after an out-of-memory stop.
			ThumbnailIcon.deserializationPostProcess(fWeakRf_to_IconMap.values());
		} catch (final ClassNotFoundException | IllegalArgumentException | IOException ioae) {
			ioae.printStackTrace();
		}
	}

	void writeCacheToMedia(final File ticFile) {
		IoUtil.ensurePath(ticFile);
		// Pending tasks are cancelled so queued work does not change the map around the write.
		cancelAnyPendingIconTasks();
		synchronized (fWeakRf_to_IconMap) {
			/*prune*/final int size = ThumbnailIcon.serializationPreProcess(fWeakRf_to_IconMap.values());
			try (final ObjectOutputStream oos = IoUtil.createSerializer(ticFile.toPath())) {
				oos.writeUTF("Fileaxy 1.4.3");
				oos.writeInt(fPixelHxW);
				oos.writeInt(size);
				for (final Icon icon : fWeakRf_to_IconMap.values()) {
					if (icon instanceof IconFileable && icon instanceof Serializable) {
						final IconFileable fileIcon = (IconFileable)icon;
						if (fileIcon.isImagedAndAvailableNow()) {
							oos.writeObject(fileIcon);
						}
					}
				}
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
}
