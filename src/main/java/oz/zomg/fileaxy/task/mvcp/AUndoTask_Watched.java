/*
 * Pauses path watching on folders a task is about to write to, and resumes it afterwards.
 * deferWatched must be called before restoreWatched. It keeps only the paths that isUnregister
 * accepted, so only those are registered again.
 */
package oz.zomg.fileaxy.task.mvcp;

import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.io.PathWatcherService;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.folder.FolderCentral;
import oz.zomg.fileaxy.task.ABrowserUndoTask;

abstract class AUndoTask_Watched extends ABrowserUndoTask {
    /// CONSTS
    private static final PathWatcherService _PATH_WATCHER_SERVICE = FolderCentral.INSTANCE.getPathWatcherService();

    /// FIELDS

    private volatile Path[] vRegisteredWatchedPaths = FileUtil.NO_PATHS;

    /// CONSTRUCTOR

    AUndoTask_Watched(String taskName, FilesBrowser fb) {
        super(taskName, fb);
    }

    void deferWatched(Stream<Path> watchedPathsStream) {
        vRegisteredWatchedPaths = watchedPathsStream
            .filter(_PATH_WATCHER_SERVICE::isUnregister)
            .toArray(Path[]::new);
    }

    void restoreWatched() {
        // Registration is queued on the Swing event thread, not done on the caller's thread.
        SwingUtilities.invokeLater(() -> Stream.of(vRegisteredWatchedPaths).forEach(_PATH_WATCHER_SERVICE::register));
    }
}
