/*
 * Reads missing file info for the entries a FileControlConfig needs and reports those for which
 * the read returns false. The static assess methods are the entry points; under one lock they
 * merge the new config with that of the task still gathering, then build a task over only the
 * info-deficient entries. If none are deficient, the callback gets an empty result at once.
 * Otherwise the running task is canceled and the new one queued. _COMBINE_TASK_ATOM holds the
 * current task until its run ends.
 */
package oz.zomg.fileaxy.task;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.NapReducer;
import oz.zomg.fileaxy.browser.associator.Associatable;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.ui.FileControlConfig;

public class CancelTask_GatherFileInfo extends ABrowserCancelTask {
	private static final boolean _DEBUG = false;

	/** on|off - TheWorker { canceling <- playing | queuing } */
	public static final boolean IS_AUTO_CANCEL_WHEN_MORE_INFO_REQ = true;
	/** @see #assess(Associatable, Regfi[], Runnable, BiConsumer) */
	private static final AtomicReference<CancelTask_GatherFileInfo> _COMBINE_TASK_ATOM = new AtomicReference<>();

	private final FileControlConfig fFileControlConfig;
	private final Regfi[] fOrderedInfoDeficientRfs;
	private final Runnable fCancelationFuture;
	private final BiConsumer<FilesBrowser, Regfi[]> fMissingRfsFuture;

	private CancelTask_GatherFileInfo(FilesBrowser filesBrowser, FileControlConfig fileControlConfig, Stream<Regfi> rfStream, Runnable cancelationFuture, BiConsumer<FilesBrowser, Regfi[]> missingRfsFuture) {
		super("Gathering info", filesBrowser);
		fFileControlConfig = fileControlConfig;
		fCancelationFuture = cancelationFuture;
		fMissingRfsFuture = missingRfsFuture;
		// Deficient entries are picked when the task is built, inside assess's lock, so assess can
		// tell at once whether any work is needed.
		fOrderedInfoDeficientRfs = NapReducer.gatherInfoDeficientRfs(fileControlConfig, rfStream);
	}

	private boolean isSomeInfoMissing() {
		return fOrderedInfoDeficientRfs.length != 0;
	}

	@Override
	public void run() {
		try {
			Progression<Regfi> p = new Progression<>(fOrderedInfoDeficientRfs.length);
			// Each entry passes Progression, then its info is read, and only entries whose
			// readInfo_IsExist returns false are kept; for example, five deficient entries with
			// two returning false yield a two-element array.
			Regfi[] rfsPendingInfoRead = Stream.of(fOrderedInfoDeficientRfs)
							.filter(p)
							.map(Regfi::access)
							.filter(Fn.not(fFileControlConfig::readInfo_IsExist))
							.map(ContentAccess::getRf)
							.toArray(Regfi.ARRAY_FACTORY);
			// At most one callback runs: the missing-files future after a full run, or the
			// cancelation future after a cancel.
			if (!isCanceled()) {
				if (fMissingRfsFuture != null)
					fMissingRfsFuture.accept(provideFilesBrowser(), rfsPendingInfoRead);
			} else {
				if (fCancelationFuture != null)
					fCancelationFuture.run();
			}
		} finally {
			// Cleared, when still holding this task, however run ends, so the next assess starts from
			// its own config instead of merging.
			_COMBINE_TASK_ATOM.compareAndSet(this, null);
		}
	}


	/**
	 * screen the given files; the future receives them as given
	 */
	public static void assess(Associatable associatable, Regfi[] missingRf, Runnable cancelationFuture, BiConsumer<FilesBrowser, Regfi[]> missingRfsFuture) {
		// The wrapper ignores the screened result and hands the future the caller's original
		// array; a null future stays null.
		assess(associatable.getFileControlConfig(), Stream.of(missingRf), cancelationFuture, missingRfsFuture == null ?
			null :
			(fb, rfs)-> missingRfsFuture.accept(fb, missingRf));
	}

	/**
	 * screen ALL & RECURSIVE
	 */
	public static void assess(FileControlConfig fcc, Runnable cancelationFuture, BiConsumer<FilesBrowser, Regfi[]> missingRfsFuture) {
		// Streams every entry of every series in the config's associator.
		assess(fcc,
			fcc.fAssociator.stream().flatMap(SeriesControllable::stream),
			cancelationFuture,
			missingRfsFuture);
	}

	/**
	 * screen partial scope
	 */
	public static void assess(FileControlConfig fcc, Stream<Regfi> rfStream, Runnable cancelationFuture, BiConsumer<FilesBrowser, Regfi[]> missingRfsFuture) {
		// Holding the lock makes reading the running task's config, canceling that task and
		// storing the new one a single step for concurrent callers.
		synchronized(_COMBINE_TASK_ATOM) {
			final FileControlConfig previousFcc = currentlyGatheringFcc();
			@SuppressWarnings("LocalVariableHidesMember")
			final FileControlConfig fcc2;
			if (previousFcc == null) {
				fcc2 = fcc;
			} else {
				// Built from the running task's config and the new one; the new task and its entry
				// screening use this combined config.
				fcc2 = new FileControlConfig(previousFcc, fcc);
			}

			final CancelTask_GatherFileInfo c = new CancelTask_GatherFileInfo(fcc2.fFilesBrowser, fcc2, rfStream, cancelationFuture, missingRfsFuture);
			// Nothing is deficient, so the future gets NO_RFS, no task is queued and any running
			// task keeps going.
			if (!c.isSomeInfoMissing()) {
				if (missingRfsFuture != null)
					missingRfsFuture.accept(fcc2.fFilesBrowser, Regfi.NO_RFS);

			} else {
				// the combined config replaces the task still gathering
				final CancelTask_GatherFileInfo tGatheringCurrently = _COMBINE_TASK_ATOM.get();
				if (tGatheringCurrently != null) {
					// c is stored just after, so when the canceled task's run ends its
					// compareAndSet no longer matches and c stays in place.
					TheWorker.cancelMediaDaemonWork(tGatheringCurrently);
				}

				_COMBINE_TASK_ATOM.set(c);

				c.offer();
			}
		}
	}

	/** config of the task currently gathering, else null */
	public static FileControlConfig currentlyGatheringFcc() {
		// Locks the same monitor as assess, so the call from inside assess re-enters that lock
		// rather than blocking.
		synchronized(_COMBINE_TASK_ATOM) {
			final CancelTask_GatherFileInfo currentTask = _COMBINE_TASK_ATOM.get();
			return currentTask != null ? currentTask.fFileControlConfig : null;
		}
	}
}
