/*
 * Non-cancelable task base that keeps the files browser it was made for and queues itself on
 * TheWorker's media daemon through offer, which returns the task so calls can chain.
 */
package oz.zomg.fileaxy.task;

import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy.browser.FilesBrowser;

/** Facade */
@Deprecated
abstract class ABrowserTask extends Tasklette.ATask implements FilesBrowser.Providable {
	private final FilesBrowser fFilesBrowser;

	@Deprecated
	ABrowserTask(final String taskName, final FilesBrowser filesBrowser) {
		super(taskName);
		assert filesBrowser != null;
		fFilesBrowser = filesBrowser;
	}

	/**
	 * @see #run()
	 * @return this task
	 */
	ABrowserTask offer() {
		TheWorker.offerMediaDaemonWork(this);
		return this;
	}

	@Override
	public FilesBrowser provideFilesBrowser() {
		return fFilesBrowser;
	}

}
