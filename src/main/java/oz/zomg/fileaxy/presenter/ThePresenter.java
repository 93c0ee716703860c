/*
 * Keeps at most one content-presenter frame in an atomic reference, created lazily, and exposes
 * static calls that act on it. Only setVisible(true) and viewContent create the frame. clearAll,
 * update and setVisible(false) do nothing while no frame exists.
 */
package oz.zomg.fileaxy.presenter;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.file.Regfi;

public class ThePresenter implements Design.Singleton {
	private static final AtomicReference<JFrame_ContentPresenter> _PRESENTER_ATOM = new AtomicReference<>();

	private ThePresenter() {
	}

	/**
	 * Creates and stores the frame on the first call; later calls return the stored one.
	 */
	private static JFrame_ContentPresenter getPresenterFrame() {
		if (!isPresenterFrameAvailable())
			_PRESENTER_ATOM.set(new JFrame_ContentPresenter());

		return _PRESENTER_ATOM.get();
	}

	private static boolean isPresenterFrameAvailable() {
		return _PRESENTER_ATOM.get() != null;
	}

	public static void setVisible(boolean b) {
		// Hiding never creates a frame just to hide it; showing creates one if needed.
		if (b || isPresenterFrameAvailable())
			getPresenterFrame().setVisible(b);
	}

	public static void clearAll() {
		if (isPresenterFrameAvailable())
			getPresenterFrame().clearAll();
	}


	public static void update(Regfi[] toDisplayRfs, Regfi[] skipRfs) {
		if (isPresenterFrameAvailable())
			getPresenterFrame().update(toDisplayRfs, skipRfs);
	}

	public static void viewContent(FilesBrowser browser, Regfi[] rfs) {
		// An empty selection leaves everything untouched, without creating the frame. With two or
		// more files the old content is cleared first, while a single file is added to what is
		// already shown.
		if (rfs.length == 0) return;
		if (rfs.length > 1) clearAll();
		JFrame_ContentPresenter presenter = getPresenterFrame();
		presenter.setSnapBack(browser);
		presenter.addContent(rfs);
		presenter.setVisible(true);
		// Deferred to the event dispatch thread, so the frame is raised after the events already
		// queued there have run.
		SwingUtilities.invokeLater(getPresenterFrame()::toFront);
	}

}
