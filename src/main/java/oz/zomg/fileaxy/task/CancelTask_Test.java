/*
 * Test task that runs up to 40 half-second steps and prints each one. Only every third instance by
 * creation count reports progress, and isIgnoreCancel keeps the loop running after a cancel.
 */
package oz.zomg.fileaxy.task;

import java.util.concurrent.atomic.AtomicInteger;

import oz.zomg.fileaxy.browser.FilesBrowser;

public class CancelTask_Test extends ABrowserCancelTask {
	private static final AtomicInteger _COUNT_ATOM = new AtomicInteger();
	private static final int _MAX = 40;
	private static final int _SLEEP_MS = 500;


	private final int mCount = _COUNT_ATOM.getAndIncrement();
	private final boolean isIgnoreCancel;


	public CancelTask_Test(final FilesBrowser fb, final boolean isIgnoreCancel) {
		// super() runs before the mCount initializer, so the name shows the same number that
		// mCount then takes.
		super("CANCEL TEST "+ _COUNT_ATOM.get(), fb);

		this.isIgnoreCancel = isIgnoreCancel;
	}


	@Override
	public void run() {
		final Progression progression = new Progression(_MAX);
		int i = 0;

		for (; (i < _MAX) && (isIgnoreCancel || progression.isContinue()); ++i) {
			if (mCount % 3 == 0) {
				progression.progress();
			}

			try {
				Thread.sleep(_SLEEP_MS);
				System.out.println(toString() +"  #"+ i);
			}
			catch (InterruptedException ex) {
				// Restores the interrupt flag so the check below skips DONE.
				Thread.currentThread().interrupt();
				break;
			}
		}

		if (isCanceled()) {
			System.out.println(toString() +"  CANCEL");
		}
		else if (!Thread.currentThread().isInterrupted()) {
			System.out.println(toString() +"  DONE");
			setDone();
		}
	}

}//EOCls
