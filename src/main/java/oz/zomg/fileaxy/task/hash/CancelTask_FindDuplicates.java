/*
 * Finds groups of files with identical contents among a browser's files, doing costly I/O only
 * where cheaper tests cannot rule a file out. The run chains four passes over one sorted array.
 * The survey marks missing files and symbolic links in a bit array. The histogram groups the other
 * files by byte size and keeps only sizes seen at least twice. The checksum pass computes a
 * limited content checksum for those files, in asynchronous batches on Mac and in order elsewhere.
 * The last pass confirms pairs by SHA-1 or by byte comparison, chosen by a global setting. The
 * size set and the size-to-files map are built by the histogram and read by the later passes, then
 * cleared. Duplicates reach the callback on the Swing event thread, and SHA-1 matches also receive
 * a shared content key in the caller's map.
 */
package oz.zomg.fileaxy.task.hash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.cache.CachedLong;
import oz.zomg.fileaxy._common.io.Sha1;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy._common.keyvalue.Histogram32;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.FileContentKey;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.task.ABrowserCancelTask;

import sun.security.util.BitArray;

/**
 * From the browser's files, list out all (hopefully) exact duplicates.
 * The idea is to reduce pointless, expensive I/O as much as possible.
 */
public class CancelTask_FindDuplicates extends ABrowserCancelTask {

    private static final boolean _DEBUG = false;
    /**
     * Asynchronous checksum reads are enabled only when the JVM runs on Mac.
     */
    private static final boolean _IS_SIMULTANEOUS_ASYNC_READ_ADLER_CHECKSUM = PlatformUtil.IS_JVM_ON_MAC;
    /**
     * Batch size for asynchronous reads: 24 on Linux, 16 elsewhere. The same number is also the
     * wait limit, in seconds, for each batch.
     */
    private static final int     _SIMULTANEOUS_ASYNC_READS_COUNT = PlatformUtil.IS_JVM_ON_LINUX ? 24 : 16;

    /**
     * Size reported for a missing file; it is compared by value both through equals and through
     * unboxing with == and !=.
     */
    private static final Long _FILE_NOT_FOUND_L = -1L;

    private static final GlobalPersister _GLOBAL_PERSISTER = TheApplication.INSTANCE.getGlobalPersister();

    private final Regfi[] fPathSortedRfs;
    /**
     * Sizes shared by at least two non-avoided files; only files of these sizes are checksummed or
     * compared.
     */
    private final Set<Long> fFileSizeCoincidentSet = SetFactory.createHashing( 128 );;
    private final Map<Long,Collection<Regfi>> fCoincidentFileSize_to_RfCollectionMap = new HashMap<>( 4096 ); // Maps each coincident length to its files
    /**
     * Owned by the caller; written only when duplicates are confirmed by SHA-1.
     */
    private final Map<Regfi,FileContentKey> fRfDuplicate_to_FckSyncMap;

    /**
     * Decides whether a duplicate partner that is not found among the searched files is still
     * listed.
     */
    private final Predicate<Regfi> fIncludeRfPredicate;


    /**
     * One bit per index of the sorted array; a set bit means the file is skipped. Later passes map
     * their progress back to these indexes, so they must visit the array in the same order.
     */
    private final BitArray fAvoidRfsBits;
    private final int fPassLength;

    private final BiConsumer<FilesBrowser, Regfi[]>  fDuplicateRfsFuture;

            
    /**
     * Compares the browser's files against each other to find duplicates.
     * 
     * @param filesBrowser backs the request
     * @param regfis files to check; the whole inventory is used when their count differs from it
     * @param rfDuplicate_to_fckSyncMap receives a shared content key for each duplicate pair found by SHA-1
     * @param insertPropagatedPredicate whether to also list a duplicate that is not among the searched files
     * @param duplicateRfsFuture where to direct the result(s) once found
     */
    public CancelTask_FindDuplicates( FilesBrowser filesBrowser,
                                      Regfi[] regfis,
                                      Map<Regfi,FileContentKey> rfDuplicate_to_fckSyncMap,
                                      Predicate<Regfi> insertPropagatedPredicate,
                                      BiConsumer<FilesBrowser,Regfi[]> duplicateRfsFuture ) {
        super( "Comparing files", filesBrowser );

        final Inventory inventory = filesBrowser.getInventory();
        // The given array is used directly only when its length matches the inventory count; it is
        // then sorted in place, so the caller's array is reordered. Otherwise a copy of the whole
        // inventory is searched.
        final Regfi[] pathSortedRfs = ( regfis.length != inventory.getCount() ) ? inventory.copyRfs() : regfis;

        fPassLength = pathSortedRfs.length;
        fPathSortedRfs = pathSortedRfs;

        fRfDuplicate_to_FckSyncMap = rfDuplicate_to_fckSyncMap;
        fIncludeRfPredicate = insertPropagatedPredicate;
        fDuplicateRfsFuture = duplicateRfsFuture;
        fAvoidRfsBits = new BitArray( pathSortedRfs.length );
        }

            
    @Override
    public void run() {
        // Progress is split into four bands of one pass length each; with 50 files the total is
        // 200, the checksum pass starts at 100 and the final pass at 150.
        doSizeSurveyPass( 0, 4 * fPassLength );
        }

    /**
     * Sorts the files by path and marks those of unknown size and symbolic links to be skipped.
     */
    private void doSizeSurveyPass( int progress, int progressTotal ) {
        Arrays.sort( fPathSortedRfs );

        for ( Regfi regfi : fPathSortedRfs ) {
            if ( isCanceled() ) return;

            // Progress starts at 0 in this pass, so it is also the file's array index for the bit
            // array.
            setProgress( progress, progressTotal );

            if ( regfi.access().getFileContentByteSize() == _FILE_NOT_FOUND_L  ||
                    regfi.access().isSymbolicLink() )
                {
                fAvoidRfsBits.set( progress, true ); // Prevent file system operations (i.e. reading) on missing files and symbolic links
                }

            progress++;
            }

        doHistogramPass( 1 * fPassLength, progressTotal );
        }

    /**
     * Look at all files with a histogram and find those that collide in size (i.e.
     * length in bytes), eliminating any that do not.
     */
    private void doHistogramPass( int progress, int progressTotal ) {

        // Remove files with invalid sizes and ones that are symlinks
        final Histogram32<Long> histogram = new Histogram32<>( Long.class );
        // Avoided files are dropped before the files are ordered by the size comparator. The j - 1
        // lookup below takes the previous element as the first file of a size, which holds when
        // equal sizes lie next to each other.
        final Regfi[] disfaveredRfs = IntStream.range( 0, fPathSortedRfs.length )
                .filter( index->!fAvoidRfsBits.get(index) )
                .mapToObj( index->fPathSortedRfs[index] )
                .sorted( RfComparators.FILE_SIZE_COMPARATOR )
                .toArray( Regfi.ARRAY_FACTORY );

        // Count each length; a length seen a second time becomes coincident
        for ( int j=0; j<disfaveredRfs.length; ++j ) {
            if ( isCanceled() ) return;

            setProgress( progress++, progressTotal );

            final Regfi regfi = disfaveredRfs[j];
            final long fileLength = regfi.access().getFileContentByteSize();

            // Missing files were already excluded through the bit array, so this is a second guard
            // against the -1 size.
            if ( fileLength != _FILE_NOT_FOUND_L ) {
                final Long fileLengthL = CachedLong.valueOf( fileLength );
                // The returned count is the number seen so far, including this file.
                final int count = histogram.increment( fileLengthL );

                // For sizes 10, 10, 10 and 20, the counts are 1, 2, 3 and 1. The second 10 creates
                // the group with both files, the third 10 is appended, and 20 never becomes
                // coincident.
                switch ( count ) {

                    case 0 -> { assert false; }

                    case 1 -> { /*ignore*/ }

                    case 2 -> {
                        fFileSizeCoincidentSet.add( fileLengthL );

                        // Empty files tend to be numerous, so their list starts larger
                        final int initialCapacity =
                                ( fileLength != 0 )
                                    ? 4
                                    : 256
                                    ;
                        final Collection<Regfi> coincidentRegfis = new ArrayList<>( initialCapacity );
                        fCoincidentFileSize_to_RfCollectionMap.put( fileLengthL, coincidentRegfis );

                        coincidentRegfis.add( disfaveredRfs[ j - 1 ] ); // By virtue of being 2nd one
                        coincidentRegfis.add( regfi );
                    }

                    default -> {
                        // This group exists because the second file of this size created it.
                        final Collection<Regfi> coincidentRegfis = fCoincidentFileSize_to_RfCollectionMap.get( fileLengthL );
                        coincidentRegfis.add( regfi );
                    }

                    }// switch count
                }// if not invalid
            }// for

        doChecksumPass( 2 * fPassLength, progressTotal );
        }

    private void doChecksumPass( int progress, int progressTotal ) {

        // Asynchronous reads are done only if enabled, in batches of limited size
        if ( _IS_SIMULTANEOUS_ASYNC_READ_ADLER_CHECKSUM && _SIMULTANEOUS_ASYNC_READS_COUNT >= 2 ) {
            doAsyncChecksumPass( progress, progressTotal );
            }
        else {
           doSyncChecksumPass( progress, progressTotal );
            }

        // A cancel during the checksum pass stops the task before any SHA-1 or byte comparison.
        if ( isCanceled() ) return;

        if ( _GLOBAL_PERSISTER.recallDuplicates_isSha1CollisionAcceptable() ) {
            doOrderedHashPass( 3 * fPassLength, progressTotal );
            }
        else {

            // Compare byte contents of actual files
            doContentComparePass( 3 * fPassLength, progressTotal );
            }
        }

    private void doSyncChecksumPass( int progress, int progressTotal ) {
        for ( Regfi regfi : fPathSortedRfs ) {
            if ( isCanceled() ) return;

            setProgress( progress++, progressTotal );

            // The helper returns the shared -1L constant for a missing file, so equals against it
            // works.
            final Long fileLength = _accessAndWrapperFileLength( regfi );

            if ( ! _FILE_NOT_FOUND_L.equals( fileLength ) ) {

                // Is this length among coincidences?
                if ( fFileSizeCoincidentSet.contains( fileLength ) ) {

                    // Computes the limited checksum for the next pass
                    regfi.access().getLimitedContentChecksum();
                    }
                    
                }
                
            }// for next

        }

    private void doAsyncChecksumPass( int progress, int progressTotal ) {
        try {

            // Keeps only files of known, coincident size whose limited checksum is not yet
            // available, going through the access objects and back to their files.
            final Regfi[] nonAdverseRfs =
                Stream.of( fPathSortedRfs )
                .map( Regfi::access )
                .filter( access -> access.getFileContentByteSize() != _FILE_NOT_FOUND_L )
                .filter( access -> fFileSizeCoincidentSet.contains( CachedLong.valueOf( access.getFileContentByteSize() ) ) )
                .filter( ContentAccess.EAvailable.CHECKSUM_LTD.negate() )
                .map( ContentAccess::getRf )
                .toArray( Regfi.ARRAY_FACTORY );

            if ( nonAdverseRfs.length != 0 ) {
                final AtomicInteger atomicInteger = new AtomicInteger( progress );

                // Files are read in batches; 40 files with a batch size of 16 give the ranges
                // [0,16), [16,32) and [32,40).
                for ( int j=0; j<nonAdverseRfs.length; j+=_SIMULTANEOUS_ASYNC_READS_COUNT ) {
                    if ( isCanceled() ) return;

                    final int startBlock = j;
                    final int endBlock = j + Math.min( _SIMULTANEOUS_ASYNC_READS_COUNT, nonAdverseRfs.length - startBlock );
                    // The latch counts one per file in the batch; each completion or failed start
                    // counts it down once.
                    final CountDownLatch countDownLatch = new CountDownLatch( endBlock - startBlock );

                    // The completion handler ignores any error. It steps progress through an
                    // atomic counter because completions may arrive on other threads.
                    final BiConsumer<Throwable,ContentAccess> biConsumerForCompletion
                            = (Throwable ignoredThrowable,ContentAccess access)->{
                                setProgress( atomicInteger.getAndIncrement(), progressTotal );
                                countDownLatch.countDown();
                                };

                    for ( int i=startBlock; i<endBlock; ++i ) {
                        try {
                            nonAdverseRfs[i].access().asyncLimitedContentChecksum( biConsumerForCompletion );
                            }
                        catch ( IOException ioe ) {
                            countDownLatch.countDown(); // Without this we will hang
                            }
                        }// inner block of async

                    // The return value of await is ignored, so after at most 16 or 24 seconds the
                    // next batch starts even if some reads in this batch are still pending.
                    countDownLatch.await( _SIMULTANEOUS_ASYNC_READS_COUNT, TimeUnit.SECONDS );

                }// outer block of async
                
            }

            }
        catch ( InterruptedException ie ) {
            // An interrupt cancels the task, so the isCanceled check in doChecksumPass then stops
            // the run.
            cancel();
            return;
            }
        
        }

    private void doContentComparePass( int progress, int progressTotal ) {
        // Records a pair found to differ, so the same pair is not byte-compared again from the
        // other side.
        final Map<Regfi,Regfi> rfXToRfComparedMap = new HashMap<>( 128 );
        final Set<Regfi> setOfDupes = SetFactory.createHashing(128);;

        for ( Regfi regfi : fPathSortedRfs ) {
            if ( isCanceled() ) return;

            // This pass starts at 3 × length, so subtracting it gives the array index; with 10
            // files, progress 30 is index 0.
            final boolean isAvoided = fAvoidRfsBits.get( progress - 3 * fPassLength );
            setProgress( progress++, progressTotal );

            // Skip files already found to be duplicates, and missing files and symbolic links
            if ( isAvoided || setOfDupes.contains( regfi ) ) {
                continue;//-->>
                }

            final Long fileLength = _accessAndWrapperFileLength( regfi );

            // Is the length among coincidences?
            if ( _FILE_NOT_FOUND_L.equals( fileLength )  ||
                    ! fFileSizeCoincidentSet.contains( fileLength ) )
                {
                continue;//-->>
                }

            final Collection<Regfi> coincidentFileSizeRegfis = fCoincidentFileSize_to_RfCollectionMap.get( fileLength );

            // Each file is tested against every other file of the same size, using its checksum
            // before any bytes are read.
            for ( Regfi compareToRegfi : coincidentFileSizeRegfis ) {
                if ( regfi == compareToRegfi ) {
                    continue;
                    }
                    
                final int siOfFile1LimitedChecksum = regfi.access().getLimitedContentChecksum();

                if ( siOfFile1LimitedChecksum != compareToRegfi.access().getLimitedContentChecksum() ) {
                    continue;
                    }

                if ( siOfFile1LimitedChecksum == -1 ) {
                    continue;//-->>// Checksum unavailable
                    }

                // Pair already compared from the other side
                if ( rfXToRfComparedMap.get( regfi ) == compareToRegfi ) {
                    continue;//-->>
                    }

                // The full contents are read only for a same-sized pair whose valid checksums are
                // equal.
                if ( IoUtil.compareContents( regfi.createFileSpec(),
                                 compareToRegfi.createFileSpec(),
                                 this
                                 ) ) {
                    setOfDupes.add( regfi );

                    // A duplicate not found among the searched files is listed only if the predicate allows
                    if ( Arrays.binarySearch( fPathSortedRfs, compareToRegfi, RfComparators.FILE_PATH_COMPARATOR ) == -1 ) {
                        if ( ! fIncludeRfPredicate.test( compareToRegfi ) ) {
                            // When the predicate rejects the partner, this file stays listed but
                            // the partner does not, and the search for this file stops.
                            break;//>>
                            }
                        }

                    setOfDupes.add( compareToRegfi );
                    // The search for this file stops at its first match; other copies are found on
                    // their own turn. With identical A, B and C, A matches B, then C matches A.
                    break;//>>
                    }
                else {
                    // Remember the pair so it is not compared again from the other side
                    rfXToRfComparedMap.put( compareToRegfi,
                                            regfi
                                            );
                    }
                }// for
            }

        rfXToRfComparedMap.clear();

        // The shared size state is cleared once the result is built.
        fFileSizeCoincidentSet.clear();
        fCoincidentFileSize_to_RfCollectionMap.clear();

        final Regfi[] duplicatesArray = RfUtil.createArray( setOfDupes );
        setOfDupes.clear();

        doCompletion( duplicatesArray );
        }

    private void doOrderedHashPass( int progress, int progressTotal ) {
        // The label lets a file with no plausible partner skip its hashing.
        lItr: for ( Regfi regfi : fPathSortedRfs ) {
            if ( isCanceled() ) return;

            // The same band offset maps progress back to the array index in the bit array.
            final boolean isAvoided = fAvoidRfsBits.get( progress - 3 * fPassLength );
            setProgress( progress++, progressTotal );

            final Long fileLength = _accessAndWrapperFileLength( regfi );

            if ( ! isAvoided && ! _FILE_NOT_FOUND_L.equals( fileLength ) && fFileSizeCoincidentSet.contains( fileLength ) ) {
                final Collection<Regfi> filesOfLength = fCoincidentFileSize_to_RfCollectionMap.get( fileLength );

                boolean dupedValid = false;
                // Looks for at least one same-sized partner with an equal, valid checksum; only
                // then is this file hashed.
                for ( Regfi regfi2 : filesOfLength ) {
                    if ( regfi == regfi2 ) {
                        continue;
                        }
                    final int siOfFile1LimitedChecksum = regfi.access().getLimitedContentChecksum();

                    if ( siOfFile1LimitedChecksum == regfi2.access().getLimitedContentChecksum() &&
                            siOfFile1LimitedChecksum != -1 )
                        {
                        dupedValid = true;
                        break;//>>
                        }
                    }

                if ( ! dupedValid ) {
                    continue lItr;//-->>
                    }

                // Compute the SHA-1 ahead of the comparisons
                regfi.access().getSha1( this );
                }
            }
        // Reached only when the loop finished without a cancel.
        doSha1Comparisons();
        }

    /**
     * Every ordered pair within each size group is tested, with pairs already found to differ
     * skipped from the other side.
     */
    private void doSha1Comparisons() {
        final Map<Regfi,Regfi> rfXToRfComparedMap = new HashMap<>( 128 );
        final Set<Regfi> setOfDupes = SetFactory.createHashing(128);;

        for ( Collection<Regfi> commonSizedRegfis : fCoincidentFileSize_to_RfCollectionMap.values() ) {
            for ( Regfi regfi : commonSizedRegfis ) {
                for ( Regfi compareToRegfi : commonSizedRegfis ) {
                    if ( regfi == compareToRegfi ) {
                        continue;
                        }
                    final int siOfFile1LimitedChecksum = regfi.access().getLimitedContentChecksum();

                    if ( siOfFile1LimitedChecksum != compareToRegfi.access().getLimitedContentChecksum() ) {
                        continue;
                        }
                    else if ( siOfFile1LimitedChecksum == -1 ) {
                        continue;
                        }

                    // Pair already compared from the other side
                    else if ( rfXToRfComparedMap.get( regfi ) == compareToRegfi ) {
                        continue;//-->>
                        }
                        
                    final Sha1 regfiSha1 = regfi.access().getSha1( this );
                    final Sha1 compareToFileSha1 = compareToRegfi.access().getSha1( this );
                    // A null hash never counts as a duplicate, even when both hashes are null.
                    boolean duped = Objects.equals( regfiSha1, compareToFileSha1 ) && regfiSha1 != null;
                    
                    if ( duped ) { 

                        // Both files share one content key
                        final FileContentKey key = fRfDuplicate_to_FckSyncMap.computeIfAbsent( regfi, FileContentKey::new );
                        fRfDuplicate_to_FckSyncMap.putIfAbsent( compareToRegfi, key );
                        }

                    if ( duped ) {
                        setOfDupes.add( regfi );

                        // A duplicate not found among the searched files is listed only if the predicate allows
                        if ( Arrays.binarySearch( fPathSortedRfs,
                                                  compareToRegfi,
                                                  RfComparators.FILE_PATH_COMPARATOR ) == -1 ) {

                            // A rejected partner is left out, and the search for this file stops.
                            if ( ! fIncludeRfPredicate.test( compareToRegfi ) ) {
                                break;//>>
                                }
                            }

                        setOfDupes.add( compareToRegfi );

                        break;//>>
                        }
                    else {
                        // Remember the pair so it is not compared again from the other side
                        rfXToRfComparedMap.put( compareToRegfi,
                                                regfi
                                                );
                        }
                    }// for
                }// for
            }// for

        rfXToRfComparedMap.clear();

        fFileSizeCoincidentSet.clear();
        fCoincidentFileSize_to_RfCollectionMap.clear();

        final Regfi[] duplicatesArray = RfUtil.createArray( setOfDupes );
        setOfDupes.clear();

        doCompletion( duplicatesArray );
        }

    /**
     * Unlike the single-file search, the result is delivered even when it is empty, unless the
     * task was canceled.
     */
    private void doCompletion( Regfi[] duplicatesArray ) {
        if ( ! isCanceled() ) {
            SwingUtilities.invokeLater(()->{
                        fDuplicateRfsFuture.accept( provideFilesBrowser(), duplicatesArray );
                        });
            }
        }

    /**
     * Sizes other than -1 are wrapped through CachedLong, matching the keys stored in the
     * coincident set and map.
     */
    private static Long _accessAndWrapperFileLength( Regfi regfi ) {
        final ContentAccess access = regfi.access();
        final long fileLength = access.getFileContentByteSize();
        return ( fileLength != _FILE_NOT_FOUND_L ) ? CachedLong.valueOf( fileLength )
                                                   : _FILE_NOT_FOUND_L;
    }

}
