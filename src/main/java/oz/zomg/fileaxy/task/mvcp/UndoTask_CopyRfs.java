package oz.zomg.fileaxy.task.mvcp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.BrowserFactory;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.UiUtil;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.task.ABrowserCancelTask;

/**
 * Support for Undo of COPY task(s).
 *
 */
public class UndoTask_CopyRfs extends AUndoTask_Watched
    implements Tasklette.Writable {

    /// FIELDS

    private final String fDestinationPathName;
    private final boolean fIsExclusiveSelectCopies;
    private final Regfi[] fSourceRfs;
    private final List<Regfi> fUndoingList;

    /// CONS

    /**
     * @param srcRfs
     *            Array of files to copy.
     */
    public UndoTask_CopyRfs(final FilesBrowser fb, final String destinationPathName,
        final boolean isExclusiveSelectCopies, Regfi... srcRfs) {


        // super runs before the sort, and only the count goes into the task name, so the order
        // does not matter there.
        super(Concat.toStr("Copying ", StrUtil.formatCountOf(srcRfs), " files"), fb);

        fDestinationPathName = destinationPathName;
        fIsExclusiveSelectCopies = isExclusiveSelectCopies;
        // This holds the caller's array itself, so the in-place sort below also reorders the array
        // the caller passed in.
        fSourceRfs = srcRfs;

        /// LIST: ORDER, UNDO LIST

        // Order files.
        Arrays.sort(srcRfs);

        // Copies that can be undone.
        fUndoingList = Collections.synchronizedList(new ArrayList<>(srcRfs.length));
    }

    /// OFFERED COPY

    @Override
    public synchronized void run() {
        // DETERMINE WHICH FILES FAIL COPY AND WHICH ARE DUPE.
        // Non-Dupes complete first.

        final var fb = provideFilesBrowser();

        // Destination folder, files.
        File dstFolder = new File(fDestinationPathName);

        // Entires to be manipulated as things move along.
        final var successCopyFileSpecs = new ArrayList<File>(fSourceRfs.length);
        final var failCopyFileSpecs = new ArrayList<File>();

        // Watch system to dismiss.
        deferWatched(Stream.of(dstFolder.toPath()));

        /*
         * Collect destination files ONCE and then quickly compare files in sequence
         * to find which copies would overwrite.
         */
        final var dstFolderFilesWeHope =
            Stream.of(dstFolder)
                .map(File::listFiles)
                .filter(Objects::nonNull)
                .flatMap(Stream::of)
                .collect(SetFactory.into());
        // Sources whose file name already exists in the destination. listFiles returns null if the
        // folder cannot be listed, which leaves the set empty, so every file is then copied in the
        // first pass.
        final var copyFilesOverwiteRfsSet = dstFolderFilesWeHope.isEmpty()
            ? Collections.<Regfi>emptySet()
            : Stream.of(fSourceRfs)
                .filter((rf) -> dstFolderFilesWeHope.contains(new File(dstFolder, rf.getFileName())))
                .collect(SetFactory.into());

        // COPY : FIRST NON-DUPES, THEN OVERWRITES.
        final var totalProgression = new ABrowserCancelTask.Progression<Object>(fSourceRfs.length);
        // Pass false copies files that clash with nothing; pass true then copies the overwrites.
        // Each source matches exactly one pass.
        for (final var isOverwritePass : new boolean[]{false, true}) {
            for (final var rf : fSourceRfs) {
                if (copyFilesOverwiteRfsSet.contains(rf) == isOverwritePass) {
                    /// CANCEL TEST, PROGRESSION, EXTENT UI EFFECT.

                    if (isCanceled()) {
                        // break only leaves the current pass; the next pass breaks again at its
                        // first matching file.
                        break;
                    }

                    totalProgression.progress();
                    UiUtil.hiliteAll(rf);

                    /// COPY

                    final var fileSpec = rf.createFileSpec();
                    // A null result counts as a failed copy.
                    final var copiedDstFileSpec = FileUtil.copyFileIntoDirectory(false, fileSpec, dstFolder);

                    if (copiedDstFileSpec != null) {
                        successCopyFileSpecs.add(copiedDstFileSpec);
                    } else {
                        failCopyFileSpecs.add(fileSpec);
                    }
                }
            }
        }

        // Finally, if some actually have been copied, select and "undo" with deselect source.

        // There are new file copy destinations.
        if (!successCopyFileSpecs.isEmpty()) {
            final var newFiles = FileUtil.toFiles(successCopyFileSpecs);

            successCopyFileSpecs.clear();

            // The Regfi values returned by doAdd are what undo later removes and deletes.
            final var added = fb.getInventory().doAdd(this, newFiles);

            // Set UNDO COPY data...
            // DO THIS BEFORE SWING WORKER.
            fUndoingList.addAll(Arrays.asList(added));

            // Exclusively select the copies instead of the sources.
            if (fIsExclusiveSelectCopies) {
                // Selection changes are posted to the Swing event thread; this only happens when
                // the task was created with isExclusiveSelectCopies.
                SwingUtilities.invokeLater(() -> {
                    final var inventory = provideFilesBrowser().getInventory();

                    inventory.doDeselect(this, fSourceRfs);
                    inventory.doSelect(this, added);
                });
            }
        }
        // Beep if nothing copied.
        else {
            GuiUtil.beep();
        }

        // Report failures when copying several files.
        if (!failCopyFileSpecs.isEmpty() && fSourceRfs.length > 1) {
            final var msg = Concat.toStr("<HTML><I>", StrUtil.formatCountOf(failCopyFileSpecs), " files failed to COPY.<BR><B>Show a New Browser with these files?</B>");

            BrowserFactory.showErrorUi(
                provideFilesBrowser().getUi().getOwningWindow(),
                "Partial COPY",
                msg,
                FileUtil.toFiles(failCopyFileSpecs));
        }

        /// RESTORE WATCHED FOLDERS

        restoreWatched();
    }

    /// ABROWSERUNDOTASK OVERRIDE

    @Override
    public boolean canUndo() {
        return !fUndoingList.isEmpty();
    }

    @Override
    public synchronized void undo() {
        // Both run and undo are synchronized, so undo cannot interleave with a copy in progress.
        // The list is emptied first, so canUndo turns false and a repeated undo has nothing to
        // delete.
        final var undoingRfs = RfUtil.createArray(fUndoingList);

        fUndoingList.clear();

        // Remove copies from the browser before deleting them.
        provideFilesBrowser().getCommander().remove(undoingRfs);

        // For each COPIED file...
        for (final var rf : undoingRfs) {
            // The result of delete is not checked; a file that fails to delete is not tried again.
            rf.createFileSpec().delete();
        }
    }

    @Override
    public String getUndoMessage() {
        return fUndoingList.size() > 1 ? Concat.toStr("Undo ", StrUtil.formatCountOf(fUndoingList), " files copied") : "Undo single file copy";
    }
}
