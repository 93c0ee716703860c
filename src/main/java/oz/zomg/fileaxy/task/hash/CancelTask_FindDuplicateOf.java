/*
 * Finds the files in a browser's inventory whose contents match one target file, narrowing a
 * shared candidate set through passes of rising cost. The size pass adds every same-sized file
 * other than the target that is not a symbolic link. The limited checksum pass then drops
 * mismatches, and a last pass drops more by SHA-1 equality or by byte comparison, chosen by a
 * global setting. Each pass walks the same sorted snapshot, returns at once on cancel, and starts
 * only if the earlier pass left candidates. Survivors plus the target reach the callback on the
 * Swing event thread.
 */
package oz.zomg.fileaxy.task.hash;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.io.Sha1;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.task.ABrowserCancelTask;

public class CancelTask_FindDuplicateOf extends ABrowserCancelTask {

    /**
     * Read once when the class loads; its SHA-1 setting decides which final pass runs.
     */
    private static final GlobalPersister _GLOBAL_PERSISTER = TheApplication.INSTANCE.getGlobalPersister();

    /**
     * Shared by all passes: filled by the size pass, shrunk by the later ones, and joined by the
     * target just before delivery.
     */
    private final Set<Regfi> fCandidateRfSet = SetFactory.createHashing();
    private final Regfi fOfRegfi;
    /**
     * A copy of the inventory taken when the task is built, so changes to the browser during the
     * run do not affect the passes; it is sorted in place when the run starts.
     */
    private final Regfi[] fPathSortedRfs;
    /**
     * Width of each pass on the progress scale; every pass steps progress once per file.
     */
    private final int fPassLength;
    private final BiConsumer<FilesBrowser, Regfi[]> fDuplicateRfsFuture;

            
    public CancelTask_FindDuplicateOf(FilesBrowser filesBrowser,
                                      Regfi fOfRegfi,
                                      BiConsumer<FilesBrowser,Regfi[]> duplicateRfsFuture ) {
        super( "Comparing against file", filesBrowser );

        this.fOfRegfi = fOfRegfi;

        final Inventory inventory = filesBrowser.getInventory();
        fPathSortedRfs = inventory.copyRfs();
        fPassLength = fPathSortedRfs.length;

        fDuplicateRfsFuture = duplicateRfsFuture;

    }

            
    @Override
    public void run() {
        // Three passes share one progress scale of 3 × length; with 100 files the total is 300,
        // the checksum pass starts at 100 and the final pass at 200.
        doSizeSurveyPass( 0, 3 * fPassLength );
    }

    private void doSizeSurveyPass( int progress, int progressTotal ) {
        final long fOfLength = fOfRegfi.access().getFileContentByteSize();

        // Sorting by Regfi's natural ordering makes every later pass visit the files in the same
        // order.
        Arrays.sort(fPathSortedRfs);

        for ( Regfi regfi : fPathSortedRfs ) {
            if ( isCanceled() ) return;

            setProgress( progress++, progressTotal );

            // A reference comparison keeps the target out of its own candidates.
            if ( regfi != fOfRegfi ) {
                if ( regfi.access().getFileContentByteSize() == fOfLength ) {
                    if ( ! regfi.access().isSymbolicLink() ) {
                        fCandidateRfSet.add( regfi );
                    }
                }
            }
        }

        // With no same-sized file the later passes never run, and the callback is not called at
        // all.
        if ( ! fCandidateRfSet.isEmpty() ) {
            doSyncChecksumPass( 1 * fPassLength, progressTotal );
        }
    }

    private void doSyncChecksumPass( int progress, int progressTotal ) {

        // The target's limited checksum is read once and reused for every candidate.
        final int siFofLimitedChecksum = fOfRegfi.access().getLimitedContentChecksum();

        for ( Regfi regfi : fPathSortedRfs ) {
            if ( isCanceled() ) return;

            setProgress( progress++, progressTotal );

            if ( fCandidateRfSet.contains( regfi ) ) {
                // A differing checksum proves the contents differ; an equal one does not prove
                // equality, so the final pass still confirms it.
                if ( regfi.access().getLimitedContentChecksum() != siFofLimitedChecksum ) {
                    fCandidateRfSet.remove( regfi );
                    }
                }
            }

        if ( ! fCandidateRfSet.isEmpty() ) {

            // When SHA-1 collisions are accepted, hash equality decides; otherwise the full bytes
            // are compared.
            if ( _GLOBAL_PERSISTER.recallDuplicates_isSha1CollisionAcceptable() ) {
                doOrderedHashPass( 2 * fPassLength, progressTotal );
                }
            else {
                doContentComparePass( 2 * fPassLength, progressTotal );
                }
            }
        }

    private void doOrderedHashPass( int progress, int progressTotal ) {
        assert _GLOBAL_PERSISTER.recallDuplicates_isSha1CollisionAcceptable();

        // The target's hash is taken once; Objects.equals below treats two null hashes as equal.
        final Sha1 fOfSha1 = fOfRegfi.access().getSha1( this );

        for ( Regfi regfi : fPathSortedRfs ) {
            if ( isCanceled() ) return;

            setProgress( progress++, progressTotal );

            if ( fCandidateRfSet.contains( regfi ) ) {
                if ( ! Objects.equals( fOfSha1, regfi.access().getSha1( this ) ) ) {
                    fCandidateRfSet.remove( regfi );
                    }
                }
            }// for

        doCompletion();
        }

    private void doContentComparePass( int progress, int progressTotal ) {
        // Candidates are already reduced by size and checksum, so the byte to byte
        // content comparison is only done for the few remaining files.

        final File fOfFile = fOfRegfi.createFileSpec();

        // Only files that passed both size and checksum tests reach the byte comparison.
        for ( Regfi regfi : fPathSortedRfs ) {
            if ( isCanceled() ) return;

            setProgress( progress++, progressTotal );

            if ( fCandidateRfSet.contains( regfi ) ) {
                // A false result from the comparison removes the candidate.
                if ( ! IoUtil.compareContents( fOfFile, regfi.createFileSpec(), this ) ) {
                    fCandidateRfSet.remove( regfi );
                    }
                }
            }// for
            
        doCompletion();
        }

    /**
     * Nothing is delivered when no candidate survived or the task was canceled.
     */
    private void doCompletion() {
        if ( ! fCandidateRfSet.isEmpty() ) {
            if ( ! isCanceled() ) {
                // The target is added so the result lists the whole group, not only its copies.
                fCandidateRfSet.add( fOfRegfi );
                // The callback runs on the Swing event thread, and the array is built there from
                // the set as it stands then.
                SwingUtilities.invokeLater( () -> {
                    final Regfi[] rfs = RfUtil.createArray( fCandidateRfSet );
                    fDuplicateRfsFuture.accept( provideFilesBrowser(), rfs );
                });
            }
        }
    }



    /**
     * Sizes of zero or less return false, so empty files and files of unknown size never count as
     * coinciding; only files whose size is available, other than the target, are tested. For a
     * 4096-byte target, one other 4096-byte file gives true.
     */
    private static boolean _isAnotherSizeCoincident( Regfi fOfRegfi, Stream<Regfi> dataModelAllStream ) {
        final long fofFileSizeInBytes = fOfRegfi.access().getFileContentByteSize();

        if ( fofFileSizeInBytes <= 0 ) {
            return false;
            }

        return
            dataModelAllStream.filter(regfi->regfi.isInfoAvailable(ContentAccess.EAvailable.SIZE))
                              .filter(regfi->regfi != fOfRegfi)
                              .map(Regfi::access)
                              .mapToLong(ContentAccess::getFileContentByteSize)
                              .anyMatch(fileSizeInBytes->fileSizeInBytes==fofFileSizeInBytes)
                              ;
        }

    /**
     * Tests the target against every file in the browser's inventory.
     */
    public static boolean isAnotherSizeCoincident(FilesBrowser givenTable, Regfi forRegfi) {
        final Inventory inventory = givenTable.getInventory();
        return _isAnotherSizeCoincident( forRegfi, inventory.stream() );
    }

}// class
