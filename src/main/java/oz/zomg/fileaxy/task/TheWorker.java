/*
 * Singleton that owns three thread teams and routes each task by type. Writable tasks go to the
 * FIFO write team, other cancel tasks to the LIFO read team, and everything else to the
 * high-priority team. Cancel uses the same routing, so a task is canceled on the team it was
 * offered to. A shared listener logs exceptions and forwards begin and end events to the browser
 * UI on the event thread.
 */
package oz.zomg.fileaxy.task;

import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy._common.service.ThreadTeam;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.gui.panel.tool.JPanel_TaskProgress;

public class TheWorker implements Design.Service, Design.Singleton {
	/**
	 * Declared before INSTANCE so it is already set when the constructor's team initializers use
	 * it.
	 */
	private static final ThreadTeam.Listenable _THREAD_WORKER_LISTENER = new _ThreadTeamListener();

	//SINGLETON
	public static final TheWorker INSTANCE = new TheWorker();
	//=== INSTANCE ===

	private final ThreadTeam fReadDiskIoTeam = new ThreadTeam(ThreadTeam.EDaemon.ALL, ThreadTeam.EPriority.NORMAL, ThreadTeam.EQueuedAs.LIFO, TheWorker.class.getSimpleName() +".Read", 2, _THREAD_WORKER_LISTENER);
	/**
	 * Non-daemon threads keep the JVM alive until queued writes have finished.
	 */
	private final ThreadTeam fWriteDiskIoTeam = new ThreadTeam(ThreadTeam.EDaemon.NONE, ThreadTeam.EPriority.LOWER, ThreadTeam.EQueuedAs.FIFO, TheWorker.class.getSimpleName() +".Write", 2, _THREAD_WORKER_LISTENER);
	private final ThreadTeam fHighPriorityTeam = new ThreadTeam(ThreadTeam.EDaemon.ALL, ThreadTeam.EPriority.HIGHER, ThreadTeam.EQueuedAs.FIFO, TheWorker.class.getSimpleName() +".HiPri", 2, _THREAD_WORKER_LISTENER);


	private TheWorker() {}


	/**
	 * Wraps the consumer in a task that goes through offerMediaDaemonWork like any other taskable.
	 */
	public static <T> Tasklette.Taskable offerTask(final String taskName, final T argument, final Consumer<T> argumentConsumer) {
		final Tasklette.ATask task = new Tasklette.ATask(taskName) {
			@Override public void run() {
				argumentConsumer.accept(argument);
			}
		};
		offerMediaDaemonWork(task);

		return task;
	}


	public static void offerMediaDaemonWork(final Tasklette.Taskable taskable) {
		// Writable is tested first, so a cancel task that is also Writable, such as
		// CancelTask_Untouch, goes to the write team.
		if (taskable instanceof Tasklette.Writable) {
			INSTANCE.fWriteDiskIoTeam.offer(taskable);
		}
		else if (taskable instanceof Tasklette.ACancelTask) {
			INSTANCE.fReadDiskIoTeam.offer(taskable);
		}
		else {
			INSTANCE.fHighPriorityTeam.offer(taskable);
		}
	}


	/**
	 * Must keep the same test order as offerMediaDaemonWork to reach the team that holds the task.
	 */
	public static void cancelMediaDaemonWork(final Tasklette.Taskable taskable) {
		try {
			if (taskable instanceof Tasklette.Writable) {
				INSTANCE.fWriteDiskIoTeam.cancel(taskable);
			}
			else if (taskable instanceof Tasklette.ACancelTask) {
				INSTANCE.fReadDiskIoTeam.cancel(taskable);
			}
			else {
				INSTANCE.fHighPriorityTeam.cancel(taskable);
			}
		}
		catch (InterruptedException ignore) {
		}
	}


	public void cancelAll() {
		fWriteDiskIoTeam.cancelAll();
		fReadDiskIoTeam.cancelAll();
		fHighPriorityTeam.cancelAll();
	}


	public static boolean isCurrentlyRunning(final Class<? extends Runnable> runnableClass) {
		return
			INSTANCE.fReadDiskIoTeam.isCurrentlyRunning(runnableClass)
		||	INSTANCE.fWriteDiskIoTeam.isCurrentlyRunning(runnableClass)
		||	INSTANCE.fHighPriorityTeam.isCurrentlyRunning(runnableClass)
		;
	}


	/**
	 * Lists each team's getRunners(false) first, then each team's getRunners(true). It drops empty
	 * arrays and non-Taskable runners; progressIndicator is only asserted.
	 */
	public Stream<Tasklette.Taskable> getTaskStream(final JPanel_TaskProgress progressIndicator) {
		assert (progressIndicator != null);

		return Stream.of(
			fReadDiskIoTeam.getRunners(false)
		,	fWriteDiskIoTeam.getRunners(false)
		,	fHighPriorityTeam.getRunners(false)
		,	fReadDiskIoTeam.getRunners(true)
		,	fWriteDiskIoTeam.getRunners(true)
		,	fHighPriorityTeam.getRunners(true)
		)
			.filter(Fn.NOT_EMPTY_OBJECTS)
			.flatMap(Stream::of) //Flatten runner array
			.filter(Tasklette.Taskable.class::isInstance).map(Tasklette.Taskable.class::cast);
	}


	@Override
	public String toString() {
		final String readText = fReadDiskIoTeam.toString();
		final String writeText = fWriteDiskIoTeam.toString();
		final String hiPriText = fHighPriorityTeam.toString();

		// Only non-empty teams get a section, with writes listed first.
		final StringBuilder sb = StrUtil.getThreadLocal_StringBuilder();
		if (!writeText.isEmpty()) {
			sb.append("WRITE tasks\n").append(writeText).append('\n');
		}
		if (!readText.isEmpty()) {
			sb.append("READ  tasks\n").append(readText).append('\n');
		}
		if (!hiPriText.isEmpty()) {
			sb.append("HiPri tasks\n").append(hiPriText).append('\n');
		}

		return sb.toString();
	}


	private static class _ThreadTeamListener implements ThreadTeam.Listenable {
		@Override
		public void notifyWorkException(final Runnable runnable, final Exception ex) {
			System.err.print(">>>  ");
			System.err.print(TimeUtil.humanizeDateTime(System.currentTimeMillis()));
			System.err.print("  >>>  ");
			ex.printStackTrace();
		}

		@Override
		public void notifyWorkBegin(final Runnable runnable) {
			// Only tasks that are also FilesBrowser.Providable reach a UI, and invokeLater moves
			// the call off the worker thread.
			if (	(runnable instanceof Tasklette.Taskable)
				&&	(runnable instanceof FilesBrowser.Providable)
			) {
				SwingUtilities.invokeLater(
					() -> ((FilesBrowser.Providable) runnable).provideFilesBrowser().getUi().progressBegin( ((Tasklette.Taskable) runnable) )
				);
			}
		}

		@Override
		public void notifyWorkEnd(final Runnable runnable) {
			if (	(runnable instanceof Tasklette.Taskable)
				&&	(runnable instanceof FilesBrowser.Providable)
			) {
				SwingUtilities.invokeLater(
					() -> ((FilesBrowser.Providable) runnable).provideFilesBrowser().getUi().progressEnd( ((Tasklette.Taskable) runnable) )
				);
			}
		}

		@Override
		public void notifyIdle() {}

	}//EOCls

}//EOCls
