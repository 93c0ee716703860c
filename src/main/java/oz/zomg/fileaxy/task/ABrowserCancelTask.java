/*
 * Base for cancelable tasks bound to one files browser. Each task owns a Cancel button, reports
 * progress through that browser's Ui and is queued on TheWorker's media daemon by offer. A click
 * on Cancel disables the button, flags the task and asks TheWorker to cancel it from a separate
 * thread. The inner Progression counts the steps of a stream pipeline and, used as a filter, drops
 * every later item once the task is canceled.
 */
package oz.zomg.fileaxy.task;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;

import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Ui;

/** Facade */
public abstract class ABrowserCancelTask extends Tasklette.ACancelTask implements FilesBrowser.Providable, ActionListener {
	/**
	 * Read in actionPerformed to choose whether the canceling thread is a daemon.
	 */
	private static final boolean _IS_CLEAN_CANCEL_REQUIRES_NON_DAEMON_THREAD = true;

	private final AbstractButton fCancelButton = new JButton("Cancel") {{
		// Attaches this task to the button under the Taskable class key.
		GuiUtil.putDuckType(this, Tasklette.Taskable.class, ABrowserCancelTask.this);
	}};
	private final FilesBrowser fFilesBrowser;
	private final Ui fUi;

	public ABrowserCancelTask(String taskName, FilesBrowser filesBrowser) {
		super(taskName);
		assert filesBrowser != null;
		fFilesBrowser = filesBrowser;
		// The Ui is fetched once; setProgress and every Progression report to it.
		fUi = filesBrowser.getUi();

		fCancelButton.setToolTipText(Concat.toStr("Cancel cleanly ", taskName));
		fCancelButton.addActionListener(this);
	}

	/**
	 * @see #run()
	 * @return this task
	 */
	public ABrowserCancelTask offer() {
		TheWorker.offerMediaDaemonWork(this);
		return this;
	}

	public Component getCancelComponent() {
		return fCancelButton;
	}

	protected void setProgress(int progress, int total) {
		fUi.setProgress(this, progress, total);
	}

	@Override
	public FilesBrowser provideFilesBrowser() {
		return fFilesBrowser;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		final Object source = ev.getSource();
		if (source == fCancelButton) {
			// Disabled first, so further clicks on the same button can't start more canceling
			// threads.
			fCancelButton.setEnabled(false);

			cancel();

			// The worker-side cancel runs on its own thread, so the click handler does not wait on
			// the worker call.
			Runnable canceling = ()-> TheWorker.cancelMediaDaemonWork(this);
			Thread tCanceler = new Thread(canceling, "Canceling "+super.toString());
			// writing tasks keep the JVM alive until their cancel completes
			tCanceler.setDaemon(!(_IS_CLEAN_CANCEL_REQUIRES_NON_DAEMON_THREAD && this instanceof Tasklette.Writable));
			tCanceler.start();
		}
	}

	/**
	 * Progress counter against a fixed total; as a Predicate, each test reports one step and then
	 * passes the item only while the task is not canceled.
	 */
	public class Progression<T> implements Predicate<T>{
		private final int fTotal;
		/**
		 * Incremented atomically, so concurrent test calls each report a distinct index.
		 */
		private final AtomicInteger fIndexAtom = new AtomicInteger();

		@Deprecated
		public Progression(int total) {
			fTotal = total;
		}

		public Cancel.Cancelable getCancelable() {
			return ABrowserCancelTask.this;
		}

		int getIndex() {
			return fIndexAtom.get();
		}

		public boolean isContinue() {
			return !isCanceled();
		}
		/** Step to completed */
		public void progress() {
			// Reports the index before it is incremented, so the first call reports 0 of total and
			// the fifth 4 of total; finish then reports total of total.
			fUi.setProgress(ABrowserCancelTask.this, fIndexAtom.getAndIncrement(), fTotal);
		}

		public void finish() {
			fUi.setProgress(ABrowserCancelTask.this, fTotal, fTotal);
		}

		@Override
		public boolean test(T t) {
			progress();
			return isContinue();
		}

		@Override
		public String toString() {
			return Concat.toStr(String.valueOf(fTotal), " of ", fIndexAtom.toString());
		}
	}

}
