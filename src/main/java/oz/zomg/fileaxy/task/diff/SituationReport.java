/*
 * Walks one directory tree without following links and sorts every directory and file it meets
 * into good and failed sets, then, once paired with the report for the other tree, groups those
 * entries into sync situations such as copy, delete, overwrite, retain, move/rename and failed.
 * The constructor runs the FPV_SitRep visitor, turns its four sets into sorted arrays and then
 * marks good directories with nothing under them as empty. resolveSituation must come after both
 * reports are built: it stores the other report, which the copy situations read from, and fills
 * the situation map that getFods serves. Until then getFods returns NO_FODS for every situation.
 */
package oz.zomg.fileaxy.task.diff;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.io.FilePathVisitAdapter;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.keyvalue.KeyValueUtil;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.PlatformUtil;

/**
 * Each instance describes one side of a comparison, named by its ESource, and learns about the
 * other side only through resolveSituation.
 */
public class SituationReport
{
    public static final boolean IS_INCL_POPULATED_DIRS = false;
    private static final boolean _DEBUG = false;

    private final Fod.ESource fSourceEnum;
    private final Path fStartAtDirPath;
    private final boolean fIsDifferenceOnly;

    /**
     * Sorted arrays built once in the constructor from the visitor's sets; the start directory is
     * never in fGoodDirs because preVisitDirectory does not add it there.
     */
    private final Fod.Directory[] fGoodDirs;
    private final Fod.Directory[] fFailDirs;
    private final Fod.RelFileContent[] fGoodRfcs;
    private final Fod.RelFileContent[] fFailRfcs;

    /**
     * Holds only situations whose gathered array was non-empty, so a missing key means nothing to
     * do for that situation.
     */
    private final Map<ESituation, Fod[]> fSituation_to_FodsMap = new EnumMap<>( ESituation.class );
    /**
     * Guarded by synchronizing on the map itself, both when it is filled and when a view of it is
     * taken.
     */
    private final Map<Fod, Fod> fMoveRenameFodMap = new HashMap<>();
    /**
     * Null until resolveSituation sets it; gatherCopyDirs and gatherCopyFiles read it, so they
     * only work after that assignment.
     */
    private volatile SituationReport vOtherSitRep;

    SituationReport( Fod.ESource source, Path startAtDirPath, boolean isDifferenceOnly, Cancel.Cancelable canceler )
    {
        fSourceEnum = source;
        fStartAtDirPath = startAtDirPath;
        fIsDifferenceOnly = isDifferenceOnly;

        try
        {
            FPV_SitRep fpvSitRep = new FPV_SitRep( canceler );
            // If already canceled, the walk is skipped and all four arrays end up empty.
            if( !canceler.isCanceled() )
            {
                DirectoryUtil.walkFileTree_NoFollowLinks( startAtDirPath, fpvSitRep );
            }

            fGoodDirs = fpvSitRep.fGoodDirectorySet.stream().sorted().toArray( Fod.Directory[]::new );
            fFailDirs = fpvSitRep.fFailDirectorySet.stream().sorted().toArray( Fod.Directory[]::new );
            fGoodRfcs = fpvSitRep.fGoodRfcSet.stream().sorted().toArray( RfcUtil.RFC_ARRAY_FACTORY );
            fFailRfcs = fpvSitRep.fFailRfcSet.stream().sorted().toArray( RfcUtil.RFC_ARRAY_FACTORY );

            // Must follow the four assignments above because it reads every array.
            flagEmptyDirectory();
        }
        catch( IOException ioEgg )
        {
            // A rethrown listing or visit failure from the walk leaves here unchecked.
            throw new IllegalArgumentException( ioEgg );
        }
    }

    /**
     * Collects the parent relative path of every good and failed entry; a good directory whose own
     * relative path is nobody's parent gets flagged empty. Example: entries a, a/x.txt and c give
     * parents {a} (top-level entries have a null parent and are dropped), so c is flagged and a is
     * not. Entries the visitor left out of every set, such as a .DS_Store file, do not count, so a
     * directory holding only one is flagged empty.
     */
    private void flagEmptyDirectory()
    {
        Set<Path> nonEmptyDirSet = Stream.of( new Fod.AFodder[][]{ fGoodDirs, fFailDirs, fGoodRfcs, fFailRfcs } )
                                         .flatMap( Stream::of )
                                         .map( Fod::getRelativePath )
                                         .map( Path::getParent )
                                         .filter( Objects::nonNull )
                                         .distinct()
                                         .collect( SetFactory.into() );

        Stream.of( fGoodDirs )
              .filter( dir -> !nonEmptyDirSet.contains( dir.getRelativePath() ) )
              .forEach( Fod.Directory::setIsEmpty );
    }

    /**
     * True only when the start directory is writable, is not a volume-crucial directory, and its
     * path string is not OS-crucial.
     */
    public boolean isSyncable()
    {
        return
            Files.isWritable( fStartAtDirPath )
            &&
            !PlatformUtil.isVolumeCrucialDir( fStartAtDirPath )
            &&
            !PlatformUtil.isOsCrucial( toString() );
    }



    public Path getParentPath()
    {
        return fStartAtDirPath;
    }

    /**
     * Merges the close-path matches first, then sets the other report, then runs each situation's
     * gather function in enum declaration order; the copy gatherers need vOtherSitRep, which is
     * why it is assigned before the loop.
     */
    void resolveSituation( SituationReport otherSitRep, Map<Fod, Fod> closePathMatchFodMap )
    {
        synchronized( fMoveRenameFodMap )
        {
            fMoveRenameFodMap.putAll( closePathMatchFodMap );
        }

        vOtherSitRep = otherSitRep;

        for( ESituation eSituation : ESituation.values() )
        {
            Fod[] fods = eSituation.apply( this );
            if( fods.length != 0 )
            {
                // Sorting happens in place, so for FILE_FAILED and DIR_FAILED it sorts the
                // fFailRfcs and fFailDirs arrays themselves, which are already sorted.
                Arrays.sort( fods );
                fSituation_to_FodsMap.put( eSituation, fods );
            }
        }
    }



    public Map<Path, Long> createRelativeDirPath_to_ModifEpochMs_Map()
    {
        // Only good directories are included, keyed by their path relative to the start directory.
        return streamDir().collect( Collectors.toMap( Fod.AFodder::getRelativePath, Fod.AFodder::getModifEpochMillisec ) );
    }

    public Map<Fod, Fod> getMoveRenameFodMap()
    {
        // unmodifiable view taken while holding the map's lock
        synchronized( fMoveRenameFodMap )
        {
            return KeyValueUtil.createUnmodifiableMap( fMoveRenameFodMap );
        }
    }

    public Fod[] getFods( ESituation eSituation )
    {
        // Returns the stored array itself, so callers see the same array instance.
        return fSituation_to_FodsMap.getOrDefault( eSituation, Fod.NO_FODS );
    }

    public Stream<Fod> streamFod( ESituation eSituation )
    {
        return Stream.of( getFods( eSituation ) );
    }

    public Stream<Fod.RelFileContent> streamRfc()
    {
        return Stream.of( fGoodRfcs );
    }

    public Stream<Fod.Directory> streamDir()
    {
        return Stream.of( fGoodDirs );
    }


    /**
     * The four file gatherers on this report split good files by isOtherRelative and isClone into
     * four disjoint groups: false/true is move-rename, true/false is overwrite, false/false is
     * delete, true/true is retain.
     */
    private Fod[] gatherMoveRenameFiles()
    {
        return whereFiles( rfc -> !rfc.isOtherRelative() && rfc.isClone() );
    }

    private Fod[] gatherFailFiles()
    {
        return fFailRfcs;
    }

    private Fod[] gatherFailDirs()
    {
        return fFailDirs;
    }

    /**
     * Directories likewise split on isOtherRelative alone: false is delete, true is retain.
     */
    private Fod[] gatherDeleteDirs()
    {
        return whereDirs( Fn.not( Fod::isOtherRelative ) );
    }

    private Fod[] gatherCopyDirs()
    {
        // Reads the other report's directories, not this one's, and keeps only those flagged empty
        // by that report's flagEmptyDirectory.
        return vOtherSitRep.whereDirs( dir -> !dir.isOtherRelative() && dir.isEmpty() );
    }


    private Fod[] gatherCopyFiles()
    {
        // Same predicate as gatherDeleteFiles but applied to the other report's good files, so a
        // file the other side would list as a delete is listed here as a copy.
        return vOtherSitRep.whereFiles( rfc -> !rfc.isOtherRelative() && !rfc.isClone() );
    }

    private Fod[] gatherOverwriteFiles()
    {
        return whereFiles( rfc -> rfc.isOtherRelative() && !rfc.isClone() );
    }

    private Fod[] gatherDeleteFiles()
    {
        return whereFiles( rfc -> !rfc.isOtherRelative() && !rfc.isClone() );
    }

    private Fod[] gatherRetainDirs()
    {
        return whereDirs( Fod::isOtherRelative );
    }

    private Fod[] gatherRetainFiles()
    {
        return whereFiles( rfc -> rfc.isOtherRelative() && rfc.isClone() );
    }


    //------------------------------------------------------------------------------------------------------------------

    private Fod[] whereDirs( Predicate<Fod.Directory> dirPredicate )
    {
        // The subtype array is returned as Fod[] through array covariance.
        return streamDir().filter( dirPredicate ).toArray( Fod.Directory[]::new );
    }

    private Fod[] whereFiles( Predicate<Fod.RelFileContent> rfcPredicate )
    {
        return streamRfc().filter( rfcPredicate ).toArray( RfcUtil.RFC_ARRAY_FACTORY );
    }

    @Deprecated
    private Path resolveRelativePath( Path absPath )
    {
        Path relPath = fStartAtDirPath.relativize( absPath );
        return vOtherSitRep.fStartAtDirPath.resolve( relPath );
    }


    //------------------------------------------------------------------------------------------------------------------

    @Override
    public String toString()
    {
        return fStartAtDirPath.toString();
    }

    //------------------------------------------------------------------------------------------------------------------

    private static boolean isContainingNothing( Fod.Directory dir )
    {
        return !DirectoryUtil.isContainingAnything( dir.getAbsolutePath().toFile() );
    }


    //------------------------------------------------------------------------------------------------------------------

    public enum ESituation
    {
        /**
         * Each constant maps a report to the private gatherer that fills it; resolveSituation
         * calls them in this declaration order.
         */
        DIR_FAILED  ( sitRep -> sitRep.gatherFailDirs() ),
        DIR_COPY    ( sitRep -> sitRep.gatherCopyDirs() ),

        FILE_FAILED       ( sitRep -> sitRep.gatherFailFiles() ),
        FILE_RETAIN       ( sitRep -> sitRep.gatherRetainFiles() ),
        FILE_MOVE_RENAME ( sitRep -> sitRep.gatherMoveRenameFiles() ),
        FILE_DELETE       ( sitRep -> sitRep.gatherDeleteFiles() ),
        FILE_OVERWRITE    ( sitRep -> sitRep.gatherOverwriteFiles() ),
        FILE_COPY         ( sitRep -> sitRep.gatherCopyFiles() ),

        DIR_DELETE  ( sitRep -> sitRep.gatherDeleteDirs() ),
        DIR_RETAIN  ( sitRep -> sitRep.gatherRetainDirs() ),
        ;

        private final Function<SituationReport, Fod[]> fGatherFunc;

        ESituation( Function<SituationReport, Fod[]> gatherFunction )
        {
            fGatherFunc = gatherFunction;
        }

        private Fod[] apply( SituationReport sitRep )
        {
            return fGatherFunc.apply( sitRep );
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private class FPV_SitRep
        extends FilePathVisitAdapter
    {
        /**
         * Good sets start with capacity 128; fail sets use the factory default.
         */
        private final Set<Fod.Directory> fGoodDirectorySet = SetFactory.createHashing( 128 );
        private final Set<Fod.Directory> fFailDirectorySet = SetFactory.createHashing();

        private final Set<Fod.RelFileContent> fGoodRfcSet = SetFactory.createHashing( 128 );
        private final Set<Fod.RelFileContent> fFailRfcSet = SetFactory.createHashing();

        /**
         * Records every Fod made during the walk by absolute path, failed ones included, so
         * visitFileFailed and postVisitDirectory can find the object built earlier for a path.
         */
        private final Map<Path, Fod> fPath_to_FodMap = new HashMap<>( 128 );


        private final Cancel.Cancelable fCanceler;

        private FPV_SitRep( Cancel.Cancelable canceler )
        {
            super( false );
            fCanceler = canceler;
        }

        //--[ FilePathVisitAdapter Overrides ]-------------------------------------------------------------------------

        @Override
        public FileVisitResult preVisitDirectory( Path dirPath, BasicFileAttributes attr )
            throws IOException
        {
            // A symbolic-link directory is left out of every set and its contents are not walked.
            if( attr.isSymbolicLink() )
            {
                return FileVisitResult.SKIP_SUBTREE;
            }

            Fod.Directory dir =
                new Fod.Directory(
                    fSourceEnum,
                    dirPath,
                    fStartAtDirPath.relativize( dirPath ),
                    attr.size(),
                    attr.lastModifiedTime().toMillis(),
                    Files.isReadable( dirPath ),
                    Files.isWritable( dirPath ) );

            // Recorded before any check so a later failure callback for this path can move it
            // between sets.
            fPath_to_FodMap.put( dirPath, dir );

            // don't sync volume-crucial directories
            if( PlatformUtil.isVolumeCrucialDir( dirPath ) )
            {
                fFailDirectorySet.add( dir );
                return FileVisitResult.SKIP_SUBTREE;
            }
            else
            if( !dir.isReadable()
                ||
                fSourceEnum != Fod.ESource.FROM && !fIsDifferenceOnly && dir.isWritable() == false )
            {
                fFailDirectorySet.add( dir );
                return (fSourceEnum == Fod.ESource.FROM)
                       ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
            }
            else
            {
                // The start directory itself passes the checks but is never added to the good set,
                // so no situation lists the root.
                if( !dirPath.equals( fStartAtDirPath ) )
                {
                    fGoodDirectorySet.add( dir );
                }

                return FileVisitResult.CONTINUE;
            }
        }

        @Override
        public FileVisitResult postVisitDirectory( Path dir, IOException ioEgg )
            throws IOException
        {
            if( ioEgg != null && ioEgg instanceof AccessDeniedException )
            {
                // move the failed directory from the good set into the fail set
                Fod fod = fPath_to_FodMap.get( dir );
                if( fod instanceof Fod.Directory )
                {
                    Fod.Directory failDir = (Fod.Directory)fod;
                    fGoodDirectorySet.remove( failDir );
                    fFailDirectorySet.add( failDir );
                }

                return FileVisitResult.SKIP_SUBTREE;
            }

            // Any other listing failure ends the walk, as in visitFileFailed.
            if( ioEgg != null )
            {
                throw ioEgg;
            }

            // A cancel is noticed at each directory's end, where TERMINATE stops the walk.
            return fCanceler.isCanceled()
                   ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile( Path filePath, BasicFileAttributes attr )
            throws IOException
        {
            // Built before any check and recorded in the path map, just as directories are.
            Fod.RelFileContent rfc =
                new Fod.RelFileContent(
                    fSourceEnum,
                    filePath,
                    fStartAtDirPath.relativize( filePath ),
                    attr.size(),
                    attr.lastModifiedTime().toMillis(),
                    Files.isReadable( filePath ),
                    Files.isWritable( filePath ) );

            fPath_to_FodMap.put( filePath, rfc );

            // don't sync volume-crucial files
            if( PlatformUtil.isVolumeCrucialFile( filePath ) )
            {
                fFailRfcSet.add( rfc );
            }
            else
            if( !rfc.isReadable() ||
                fSourceEnum != Fod.ESource.FROM && !fIsDifferenceOnly && rfc.isWritable() == false )
            {
                fFailRfcSet.add( rfc );
            }
            else
            {
                // Among passing entries, a symbolic link is always kept; otherwise directories and
                // the two Mac metadata file kinds are dropped from every set.
                if( attr.isSymbolicLink()
                    ||
                    (!attr.isDirectory()
                     &&
                     !PlatformUtil.isMac_DS_Store( filePath )
                     &&
                     !PlatformUtil.isMac_DotUnderscoreStub( filePath )) )
                {
                    fGoodRfcSet.add( rfc );
                }
            }

            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed( Path filePath, IOException ioEgg )
            throws IOException
        {
            // Finds a Fod only if this path was already recorded by preVisitDirectory or
            // visitFile; that entry is then moved from its good set to its fail set.
            Fod fod = fPath_to_FodMap.get( filePath );
            if( fod instanceof Fod.Directory )
            {
                Fod.Directory failDir = (Fod.Directory)fod;
                fGoodDirectorySet.remove( failDir );
                fFailDirectorySet.add( failDir );
            }
            else
            if( fod instanceof Fod.RelFileContent )
            {
                Fod.RelFileContent failedRfc = (Fod.RelFileContent)fod;
                fGoodRfcSet.remove( failedRfc );
                fFailRfcSet.add( failedRfc );
            }

            if( ioEgg instanceof AccessDeniedException )
            {
                // Unlike the walk, this check follows links to decide whether the denied path is a
                // directory.
                if( Files.isDirectory( filePath, FileUtil.FOLLOW_LINK_OPTIONS ) )
                {
                    if( fod == null )
                    {
                        // A denied directory never seen before is recorded as failed with -1 size
                        // and time and readable set to false.
                        Fod.Directory dir =
                            new Fod.Directory(
                                fSourceEnum,
                                filePath,
                                fStartAtDirPath.relativize( filePath ),
                                -1L,
                                -1L,
                                false,
                                Files.isWritable( filePath ) );

                        fFailDirectorySet.add( dir );
                    }

                    return FileVisitResult.SKIP_SUBTREE;
                }

                // A denied non-directory with no earlier Fod ends up in no set; the walk goes on.
                return FileVisitResult.CONTINUE;
            }
            else
            {
                // Any other failure aborts the walk and reaches the constructor's catch.
                throw ioEgg;
            }
        }

    }

}
