/*
 * Plans and performs file renames, given as pairs of old file entities and new names, and keeps
 * the rest of the application in step. Each constructor works out a new short name for every file
 * and wraps it in a _Repath, which holds the source, a unique temporary working name and the
 * destination. doIt then checks that every source can be renamed. It moves all sources to their
 * working names, then all working names to their destinations, and rolls everything back if any
 * step fails. A success resolves the new entities and pushes the old-to-new replacement through
 * RfCentral, which undoRename later reverses.
 */
package oz.zomg.fileaxy.core.file;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.core.TheApplication;

public class Renamer {

    /**
     * Source of leading zeroes for sequence numbers. The width is the digit count of an int, at
     * most ten, and the number has at least one digit, so at most nine zeroes are ever cut from
     * it.
     */
    private static final String _ZEROES_PAD = "0000000000";




    /**
     * Marker for a promoted file, placed just before the extension or at the end of a name without
     * one.
     */
    private static final String _PROMOTION = "+" ;
    /**
     * Static, so it is shared by every Renamer and renames anywhere in the application run one at
     * a time.
     */
    private static final Object _LOCK = new Object() ;

    /**
     * Holds one _Repath per entry of fInOrderRfs, at the same index; resyncUi and undoRename pair
     * the two arrays by position.
     */
    private final _Repath[] fRepaths ;
    private final Regfi[] fInOrderRfs ;






    /**
     * Renames one file within its own folder, keeping the extension and, for a promoted file, the
     * promotion marker.
     */
    public Renamer(
        final Regfi pRf,
        final String pNewFileName) {

        fInOrderRfs = new Regfi[] { pRf } ;
        final String promotedPostfix ;

        // promotion holds after renaming
        final String newName = PathNameUtil.sanitize(pNewFileName) ;
        {
            // The marker is added only when the sanitized name lacks it, so it is never doubled:
            // for a promoted file, "beach" and "beach+" both become "beach+" followed by the
            // extension.
            promotedPostfix = pRf.isPromoted()
                    && newName.charAt(newName.length()-1) != '+'
                ? String.valueOf('+')
                : "" ;
        }
        final String newFileName = Concat.toStr(newName, promotedPostfix, pRf.getExtension()) ;
        final _Repath[] repaths = new _Repath[] {
            new _Repath(pRf, pRf.getParentPathName(), newFileName) } ;

        fRepaths = repaths ;
    }






    /**
     * pDoFlip true promotes each file and false demotes it; a file already in the requested state
     * keeps its name but still gets a _Repath.
     */
    public Renamer(
            boolean pDoFlip,
            final Regfi[] pInOrderRfs) {

        fInOrderRfs = pInOrderRfs ;
        final _Repath[] repaths = new _Repath[pInOrderRfs.length] ;

        for (int i = 0; i < pInOrderRfs.length; i++) {
            final Regfi rf = pInOrderRfs[i] ;
            final String newFileName ;
            final String oldFilename = rf.getFileName() ;

            // promote/demote
            if (rf.isPromoted() != pDoFlip) {
            	if (!rf.getExtension().isEmpty()) {
	                if (pDoFlip) {
	                    // add plus sign preceding extension
	                    final int extensionPosition = oldFilename.lastIndexOf('.') ;
	                    final String first = oldFilename.substring(0, extensionPosition) ;
	                    final String second = oldFilename.substring(extensionPosition) ;

	                    newFileName = Concat.toStr(first, _PROMOTION, second) ;
	                }
	                else {
	                    // remove plus sign before extension
	                    final int extIndex = oldFilename.lastIndexOf('+') ;
	                    final String first = oldFilename.substring(0, extIndex) ;
	                    final String second = oldFilename.substring(extIndex + 1) ;
	
	                    newFileName = Concat.toStr(first, second) ;
	                }
            	}
            	else {
	                if (pDoFlip) {
	                    // add plus sign as postfix
	                    newFileName = Concat.toStr(oldFilename, _PROMOTION) ;
	                }
	                else {
	                    // remove plus sign as postfix
	                    newFileName = oldFilename.substring(0, oldFilename.length() - 1) ;
	                }
            	}
            }
            else {
                // do not change
                newFileName = oldFilename ;
            }

            // store in list
            final _Repath repath = new _Repath(rf, rf.getParentPathName(), newFileName) ;
            repaths[i] = repath ;
        }

        fRepaths = repaths ;
    }








    /**
     * Appends pAppendage to every name that does not already end with it. Those files are skipped,
     * so both arrays hold only the renamed files. They are empty when every name already matches,
     * and then doIt returns false.
     */
    public Renamer(
            final Regfi[] pInOrderRfs,
            final String pAppendage) {

        fInOrderRfs = Stream
                .of(pInOrderRfs)
                .filter(rf -> !rf.getFileName().endsWith(pAppendage))
                .toArray(Regfi.ARRAY_FACTORY) ;

        // Built from the filtered array rather than pInOrderRfs, so both arrays stay the same
        // length and order, as resyncUi needs.
        fRepaths = Stream
                .of(fInOrderRfs)
                .map(rf -> new _Repath(rf, rf.getParentPathName(), Concat.toStr(rf.getFileName(), pAppendage)))
                .toArray(_Repath[]::new) ;
    }






    /**
     * Renames every file to pNewBaseName plus a zero-padded sequence number and moves them all
     * into one folder; when pIsCaretSequenced is set, files already sequenced keep their numbers.
     */
    public Renamer(
            final String pNewBaseName,
            final Regfi[] pInOrderRfs,
            final boolean pIsCaretSequenced) {

        fInOrderRfs = pInOrderRfs ;
        final _Repath[] repaths ;

        // An empty selection gives empty arrays, so doIt returns false.
        if (pInOrderRfs.length == 0) {
            repaths = new _Repath[0] ;
        }

        else {
            final String trashDirectoryPathName = TheApplication
                    .INSTANCE
                    .getGlobalPersister()
                    .getTrashPathName() ;

            // find parent folder...
            // may not be trash pathname...
            // at least must be writable...
            final String parentFolder = Stream
                    .of(pInOrderRfs)
                    .map(Regfi::getParentPathName)
                    .filter(ppn -> !PathNameUtil.isEqual(ppn, trashDirectoryPathName))
                    .map(File::new)
                    .filter(file -> Files.isWritable(file.toPath()))
                    .findFirst()
                    .map(File::getAbsolutePath)
                    .orElse(null) ;

            final String newBaseName = PathNameUtil.sanitize(pNewBaseName) ;

            if (parentFolder == null) {
                // No usable folder leaves no repaths, so doIt returns false without touching the
                // disk.
                repaths = new _Repath[0] ; // FAIL
            }
            else {

                // check if extending sequence...
                final int extendedSequenceSize = !pIsCaretSequenced
                  ? -1 // not applicable
                  : Stream
                        .of(pInOrderRfs)
                        .filter(RfPredicates.RF_ALPHANUM_PREDICATE)
                        .mapToInt(Regfi::getSequencePostfixNumber)
                        .max()
                        .orElse(-1) ;
                // The pad width is the digit count of that largest number, or of the file count
                // when none applies: 12 files give width 2, and a largest existing number of 105
                // gives width 3.
                final int caretlessNewBaseNameWidth = extendedSequenceSize <= -1
                        ? String.valueOf(pInOrderRfs.length).length()
                        : String.valueOf(extendedSequenceSize).length() ;

                repaths = new _Repath[pInOrderRfs.length] ;
                for (int i = 0; i < pInOrderRfs.length; i++) {
                    final Regfi rf = pInOrderRfs[i] ;
                    // Under caret sequencing, an already-sequenced file keeps its number; any
                    // other file is numbered by its 1-based position in the input.
                    final int sequenceNumber = pIsCaretSequenced
                            && rf.isAlphanumSequenced()
                        ? rf.getSequencePostfixNumber() // do not change
                        : i + 1 ; // change
                    final String sequenceNumberStr = String.valueOf(sequenceNumber) ;
                    final int widthDelta = caretlessNewBaseNameWidth - sequenceNumberStr.length() ;
                    // Width 3 and number 7 give delta 2, so the pad is "00"; numbers as wide as
                    // the width or wider get no pad.
                    final String sequencePad = widthDelta > 0
                            ? _ZEROES_PAD.substring(0, widthDelta)
                            : "" ;
                    // E.g. base "trip", width 3, number 7, promoted: "trip007+" followed by the
                    // extension.
                    final String newSegment = Concat.toStr(
                            newBaseName,
                            sequencePad,
                            sequenceNumberStr,
                            rf.isPromoted() ? _PROMOTION : "",
                            rf.getExtension()) ;

                    final _Repath repath = new _Repath(rf, parentFolder, newSegment) ;
                    repaths[i] = repath ;
                }
            }
        }

        fRepaths = repaths ;
    }






    /**
     * @return True if renamed ok.  False otherwise.
     */
    public boolean doIt() {
        // isRenamable runs first, so nothing on disk is touched unless every source passes;
        // references are resynced only after a full success.
        synchronized (_LOCK) {
            final boolean isRenamed = isRenamable() && rename() ;
            if (isRenamed) {
                resyncUi() ;
            }
            return isRenamed ;
        }
    }






    private boolean isRenamable() {
        // Empty arrays from any constructor end here as a failure.
        if (fRepaths.length == 0) {
            return false ;
        }
        else {
            for (_Repath repath : fRepaths) {
                if (!repath.isRenamable()) {
                    return false ;
                }
            }

            return true ;
        }
    }



    private boolean rename() {
        // Two phases let names be swapped or changed only in letter case: no file moves to its
        // final name until every file has left its old one.
        boolean isContinuable = true ;

        // to working
        for (_Repath repath : fRepaths) {
            // There is no break, so every source is tried even after a failure; rollback then
            // handles each repath by what exists on disk.
            final boolean isPhaseSuccess = repath.renameFromSource() ;
            if (!isPhaseSuccess) {
                isContinuable = false ;
            }
        }

        // to destination
        if (isContinuable) {
            // Runs only when every source reached its working name.
            for (_Repath repath : fRepaths) {
                final boolean isPhaseSuccess = repath.renameToDestination() ;
                if (!isPhaseSuccess) {
                    isContinuable = false ;
                }
            }
        }

        // rollback
        if (!isContinuable) {
            // Applied to every repath, because _Repath.rollback acts only on files whose source is
            // gone.
            for (_Repath repath : fRepaths) {
                repath.rollback() ;
            }
        }

        return isContinuable ;
    }





    /**
     * Only meaningful after a successful doIt, since the replacement entities used below are set
     * only by resyncUi.
     */
    public void undoRename() {
        // every renamed file first leaves its new name, so swapped names can go back
        for (_Repath repath : fRepaths) {
            repath.fDestinationFileSpec.renameTo(repath.fWorkingFileSpec) ;
        }
        for (_Repath repath : fRepaths) {
            repath.rollback() ;
        }
        final Regfi[] olds = fInOrderRfs ;
        // Each entry is the entity that resyncUi created for the destination, or null if resyncUi
        // never ran.
        final Regfi[] news = Stream
                .of(fRepaths)
                .map(repath -> repath.getUndoReplacementRf())
                .toArray(Regfi.ARRAY_FACTORY) ;
        // The arguments are swapped relative to resyncUi, so the post-rename entities are replaced
        // by the originals.
        RfCentral.updateRfReferences(news, olds) ;
    }





    /**
     * Resolves an entity for each destination path and swaps it in for the old one in caches and
     * views.
     */
    private void resyncUi() {
        // do a full update of references
        final Regfi[] newRfs = new Regfi[fInOrderRfs.length] ;
        for (int i = 0; i < fInOrderRfs.length; i++) {
            final _Repath it = fRepaths[i] ;
            // Stored both for the update below and for undoRename, which needs it to reverse the
            // swap.
            final Regfi newRf = RfCentral.getRf(it.fDestinationFileSpec) ;
            it.mUndoReplacementRf = newRf ; // for undo
            newRfs[i] = newRf ;
        }
        final Regfi[] oldRfs = fInOrderRfs ;
        RfCentral.updateRfReferences(oldRfs, newRfs) ;
    }






    /**
     * One file's rename plan: source, a temporary working name in the destination folder, and the
     * final destination.
     */
    private static class _Repath {

        private final File fSourceFileSpec ;
        private final File fWorkingFileSpec ;
        private final File fDestinationFileSpec ;
        /**
         * Set by resyncUi after a successful rename, and null until then.
         */
        private Regfi mUndoReplacementRf = null ;

        private _Repath(
                final Regfi pSourceRf,
                final String pDestinationParentFolderPathName,
                final String pNewShortFileName) {

            // The source path is captured now, so later changes to the entity do not move this
            // plan.
            fSourceFileSpec = pSourceRf.createFileSpec() ;

            // unique enough intermediate filename...
            // also guards against user names that collide with temp file names...
            final String workingShortName = Concat.toStr(
                Util.nextId(),
                // add next linear id... guards against case insensitive renaming
                "-", Long.toHexString(System.currentTimeMillis()), // add epoch milliseconds...
                pSourceRf.isPromoted() ? _PROMOTION : "",
                pSourceRf.getExtension()) ;
            // The working file sits in the destination folder, so in the sequence constructor
            // phase one already moves the file there.
            fWorkingFileSpec = new File(pDestinationParentFolderPathName, workingShortName) ;

            fDestinationFileSpec = new File(pDestinationParentFolderPathName, pNewShortFileName) ;
        }



        private Regfi getUndoReplacementRf() {
            return mUndoReplacementRf ;
        }



        /**
         * @return True if source file exists and is writable.
         */
        private boolean isRenamable() {
            final File f = fSourceFileSpec ;
            final Path p = f.toPath() ;
            // Links are not followed, so a symbolic link is checked and renamed itself.
            final boolean ret = Files.exists(p, FileUtil.NO__FOLLOW_LINK_OPTIONS)
                    && Files.isWritable(p)
                    && !f.getName().isEmpty()
                 ;

            return ret ;
        }






        private boolean renameFromSource() {
            // Phase one; false means the move failed.
            return fSourceFileSpec.renameTo(fWorkingFileSpec) ;
        }






        private boolean renameToDestination() {
            // An existing destination makes the phase fail rather than overwrite it; this also
            // catches a second file that differs only in letter case.
            if (fDestinationFileSpec.exists()) {
                // possibly due case insensitiveness
                return false ;
            }
            else {
                return fWorkingFileSpec.renameTo(fDestinationFileSpec) ;
            }
        }






        private void rollback() {
            // A source that still exists was never moved, so it is left alone.
            if (!fSourceFileSpec.exists()) {
                // need to be moved only what is in new location...
                if (fWorkingFileSpec.exists()) {
                    // possibly happened due to incomplete rename to dest phase
                    fWorkingFileSpec.renameTo(fSourceFileSpec) ;
                }
                else {
                    // successful rename to dest phase
                    if (fDestinationFileSpec.exists()) {
                        // Reached when both phases completed for this file but another file
                        // failed.
                        fDestinationFileSpec.renameTo(fSourceFileSpec) ;
                    }
                }
            }
        }






        @Override
        public String toString() {
            // The absolute source path, used to identify the file in text.
            return fSourceFileSpec.getAbsolutePath() ;
        }



    }




}
