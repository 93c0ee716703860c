package oz.zomg.fileaxy.task.mvcp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyedLists;
import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfCentral;
import oz.zomg.fileaxy.core.file.RfUtil;

/**
 * Underlying Abstract and support for UNDO of FILE MOVE task(s).
 * <HR>
 * In the case where a user SELECTS a list of file for a MULTI-destination
 * MOVE perform, the UNDO needs to move files from each destination back to the original
 * parent location. However, some of those original parent folders may no longer exist
 * and must be restored as well.
 * <P>
 * And of course the parent-src/child-dst lists need to provided enough information
 * to be able to remove from inventory/UI, the UNDO from a MOVE operation.
 *
 * @see UndoTask_MultiDestinationMove
 */
abstract class AUndoTask_Move extends AUndoTask_Watched
    implements Tasklette.Writable {
    /// CONSTS
    private static final boolean _DEBUG = false;

    /// FIELDS

    private final boolean fNeedDeselect;
    /**
     * fSrcList and fDstList are parallel: index i in both lists forms one completed move.
     */
    private final List<Regfi> fSrcList;
    private final List<Regfi> fDstList;

    /// CONS

    AUndoTask_Move(FilesBrowser fb, boolean needDeselect, int listSize) {
        this(fb, needDeselect, Concat.toStr("Moving ", StrUtil.formatWhole(listSize), " files"), listSize);
    }

    AUndoTask_Move(FilesBrowser fb, boolean needDeselect, String taskName, int listSize) {
        super(taskName, fb);

        fNeedDeselect = needDeselect;

        // Both lists are synchronized and addToMoved also holds the object lock, so a pair is
        // always appended to both lists together and indexes stay aligned.
        fSrcList = Collections.synchronizedList(new ArrayList<>(listSize));
        fDstList = Collections.synchronizedList(new ArrayList<>(listSize));
    }

    /// SEND COMPLETED MOVE TO SRC/DST LISTS

    /**
     * Add an src and dst node pair to this UNDO Task. When calling
     * <code>canUndo()</code> a non-empty src/dst means that an Undo may be attempted.
     * However, when calling <code>undo()</code> the contents of the src/dst list(s)
     * are removed, leaving it empty. Only add pairs for completed moves.
     *
     * @see #canUndo()
     */
    void addToMoved(String srcPathName, String srcFileName, String dstPathName, String dstFileName) {
        addToMoved(RfCentral.getRf(srcPathName, srcFileName), dstPathName, dstFileName);
    }

    /**
     * Add an src and dst node pair to this UNDO Task. When calling
     * <code>canUndo()</code> a non-empty src/dst means that an Undo may be attempted.
     * However, when calling <code>undo()</code> the contents of the src/dst list(s)
     * are removed, leaving it empty. Only add pairs for completed moves.
     *
     * @see #canUndo()
     */
    void addToMoved(Regfi srcRf, String dstPathName, String dstFileName) {
        addToMoved(srcRf, RfCentral.getRf(dstPathName, dstFileName));
    }

    /**
     * Add an src and dst node pair to this UNDO Task. When calling
     * <code>canUndo()</code> a non-empty src/dst means that an Undo may be attempted.
     * However, when calling <code>undo()</code> the contents of the src/dst list(s)
     * are removed, leaving it empty. Only add pairs for completed moves.
     *
     * @see #canUndo()
     */
    synchronized void addToMoved(Regfi srcRf, Regfi dstRf) {
        fSrcList.add(srcRf);
        fDstList.add(dstRf);
    }

    synchronized void updateUi() {
        // Source and destination arrays are passed in the same order, so matching indexes still
        // describe one move.
        RfCentral.updateRfReferences(fNeedDeselect, RfUtil.createArray(fSrcList), RfUtil.createArray(fDstList));
    }

    /// ABROWSERUNDOTASK OVERRIDE

    @Override
    public boolean canUndo() {
        // True while at least one pair is recorded; rollback clears both lists, so after an undo
        // this returns false.
        return !fSrcList.isEmpty();
    }

    @Override
    public void undo() {
        rollback(null); // no completion runnable
    }

    /**
     * optionalRunnable may be null and is handed on to the reverse move task. With no recorded
     * pairs this returns without doing anything.
     */
    void rollback(final Runnable optionalRunnable) {
        if (fSrcList.isEmpty()) {
            return;
        }

        final var fb = provideFilesBrowser();

        /// ROLLBACK MOVED

        // Perform ROLLBACK of moved files... but need to prepare for some original parent folders to not exist.
        // Use a list map to accomplish this.

        final var src_ParentPathName2_DstList = new ValuesKeyedLists<String, Regfi>();
        final var listSize = fSrcList.size();
        // Groups destination files by their original parent folder. For example, /a/x to /d1/x,
        // /a/y to /d2/y and /b/z to /d1/z give /a: [d1/x, d2/y] and /b: [d1/z].
        for (int i = 0; i < listSize; ++i) {
            final var srcRf = fSrcList.get(i);
            final var dstRf = fDstList.get(i);

            src_ParentPathName2_DstList.addMulti(srcRf.getParentPathName(), dstRf);
        }

        // Now convert to array version, sorted.

        final var sorted_Src_ParentPathName2DstRfs = new TreeMap<String, Regfi[]>(PathNameUtil.SLASH_AWARE_CI_PATH_NAME_COMPARATOR);
        for (final var me : src_ParentPathName2_DstList.iterateMapEntries()) {
            sorted_Src_ParentPathName2DstRfs.put(me.getKey(), RfUtil.createArray(me.getValue()));
        }

        // Iterate according to sorted orders ensuring original parent folders exist.

        for (final var me : sorted_Src_ParentPathName2DstRfs.entrySet()) {
            final var srcParentFileSpec = new File(me.getKey());
            if (!srcParentFileSpec.exists()) {
                final var regfis = me.getValue();
                // A missing original parent is recreated with the modification time of the first
                // grouped file's current parent folder. mkdirs also creates any missing ancestors.
                final var originalDstParentFolder = new File(regfis[0].getParentPathName());
                final var lastModified = originalDstParentFolder.lastModified();

                // Create it now... cuz then it will be moved via MOVE task.
                srcParentFileSpec.mkdirs();
                srcParentFileSpec.setLastModified(lastModified);
            }
        }

        // Move back to original src parts.
        // UI updates will still be necessary.
        final var undoMoveUi = new UndoTask_MultiDestinationMove(fb, true, listSize, sorted_Src_ParentPathName2DstRfs, true,
            optionalRunnable);
        // The reverse move is only queued here; the lists are cleared right after, so a second
        // undo returns at the empty check.
        undoMoveUi.offer();

        /// CLEAR

        synchronized (this) {
            fSrcList.clear();
            fDstList.clear();
        }
    }

    @Override
    public String getUndoMessage() {
        // The plural text is used only for more than one pair; zero and one both read as a single
        // move.
        return fSrcList.size() > 1 ? Concat.toStr("Undo ", StrUtil.formatCountOf(fSrcList), " files moved") : "Undo single file move";
    }
}
