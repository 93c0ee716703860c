/*
 * A browser's view of one directory is taken as a snapshot at construction. The constructor reads
 * file-system attributes, favorite and protection state, the inventory's selection and the series
 * controller's counts once. It derives many final flags in order, each later flag built from
 * earlier ones: for example, isDirProtected feeds isNotProtectOrTrash, which feeds
 * isSelectionMovable and isExternalSelCopyEligible. It also passes existence and writability to
 * folder.thunks. The only state created after construction is the DirEphemera, which is made
 * lazily on first request.
 */
package oz.zomg.fileaxy.core.folder;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;

import javax.swing.Icon;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.io.Drive;
import oz.zomg.fileaxy._common.io.MsWinDriveUnMount;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.browser.associator.Associator_Path;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.SeriesController_Path;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;

/** Immutable.
 */
public class BrowserFolderAttributes implements Design.Immutable
{
    /**
     * Fetched once when the class loads; it supplies the trash path compared in the constructor.
     */
    private static final GlobalPersister _GLOBAL_PERSISTER = TheApplication.INSTANCE.getGlobalPersister();
    private static final boolean _IS_MOVE_ACROSS_PARTITION = false;

    public final FilesBrowser filesBrowser;
    
    private final SeriesController_Path fScPath;

    public final Folder folder;
    public final String folderName;
    public final String absPathName;
    public final File dir;
    public final Path path;
    public final String[] portalIntoPathNames;
    @Deprecated
    public final Regfi[] childRfs;

    public final long creationEpochMs;
    public final long lastModifiedEpochMs;
    public final long lastAccessEpochMs;
    public final long lastSeenEpochMs; // Only for Windows Drives.
    public final int childRfCount, extenalSelectionCount;

    public final boolean isAvailableAsSc, isDirExist, isDirReadable, isDirWritable, isDirNotSymLink, isDirFavorite,
            isVolWriteCapable, isPortal, isTheHomeDir, isFsRootDir, isDirCrucial, isDirProtected, isDirNotProtected,
            isTheTrashDir, isNotProtectOrTrash, isDirMovable, isDirCopyable, isSelection, isSelectionOsCrucial,
            isSelectionMovable, isExternalSelection, isExternalSelectionSameFStore, isExternalSelectionOsCrucial,
            isExternalSelMoveEligible, isExternalSelCopyEligible, isNoSubdirs, isSubdirsOnly, isOneOrMoreRf,
            isOneOrMoreChildRf, isAllRfViewable, isOneOrMoreRfViewable;

    public final PosixFileAttributes posixFileAttr;

    /**
     * Volatile so that the double-checked locking in getDirEphemera publishes a fully built object
     * to other threads.
     */
    private volatile DirEphemera vDirEphemera = null;


    public BrowserFolderAttributes( final FilesBrowser pFilesBrowser, final File pDirectory )
    {
    	// Looks up the series controller for the directory through the browser's path associator,
    	// then delegates.
    	this( Associator_Path.get(pFilesBrowser, pDirectory) );
    }

    public BrowserFolderAttributes( final SeriesController_Path pScPath )
    {
        filesBrowser = pScPath.getFilesBrowser();
        fScPath = pScPath;
        absPathName = pScPath.toString();
        dir = new File( absPathName );
        path = dir.toPath();
        folder = pScPath.getFolder();
        folderName = folder.getFolderName();
        childRfs = pScPath.getChildRfs();
        childRfCount = childRfs.length;

        final Inventory inventory = filesBrowser.getInventory();
        // Counts the selected Rfs whose folder is a different object from this one; for example, 3
        // selected with 2 of them elsewhere gives 2.
        extenalSelectionCount = (int) inventory.streamSelected().map( Regfi::getFolder ).filter( selectedFolder -> folder != selectedFolder ).count();

        assert childRfCount == pScPath.countChildren();

        // Links are not followed, so a symbolic link counts as existing even when its target is
        // missing.
        isDirExist = Files.exists( path, FileUtil.NO__FOLLOW_LINK_OPTIONS );
        isDirReadable = Files.isReadable( path );
        isDirWritable = Files.isWritable( path );
        isVolWriteCapable = ! DirectoryUtil.isReadOnlyFileSystem( dir );

        // Attributes are read only for an existing directory; if the read fails, the timestamps
        // stay -1 and the directory is treated as not a symlink.
        BasicFileAttributes attr = null;
        if( isDirExist )
        {
            try
            {
                attr = Files.readAttributes( path, BasicFileAttributes.class, FileUtil.NO__FOLLOW_LINK_OPTIONS );
            }
            catch( final IOException ex ) { /* Leave attr == null */ }
        }
        if( attr != null )
        {
            creationEpochMs = attr.creationTime().toMillis();
            lastModifiedEpochMs = attr.lastModifiedTime().toMillis();
            lastAccessEpochMs = attr.lastAccessTime().toMillis();
            isDirNotSymLink = ! attr.isSymbolicLink();
        }
        else
        {
            creationEpochMs = -1L;
            lastModifiedEpochMs = -1L;
            lastAccessEpochMs = -1L;
            isDirNotSymLink = true;
        }

        isAvailableAsSc = ((Associator_Path) filesBrowser.getAssociator( EAssociation.PATH )).has( dir );
        isDirFavorite = filesBrowser.getPathsFavorited().isFavorite( dir );
        isPortal = FolderUtil.isPortal( dir );
        isTheHomeDir = DirectoryUtil.USER_HOME_DIR.equals( dir );
        // The home directory is never a root. Any other directory is a root when its path equals
        // its partition name, it is a mounted volume, or it has no parent.
        isFsRootDir = ! isTheHomeDir && (
                absPathName.equals(PathNameUtil.getPartitionName( absPathName ) ) ||
                DirectoryUtil.isMountedVolume( dir ) ||
                dir.getParent() == null );
        isDirCrucial = PlatformUtil.isOsCrucial( absPathName ) || PlatformUtil.isVolumeCrucialDir( path );
        // A directory is protected when it is unwritable, OS- or volume-crucial, or marked
        // protected in the favorites.
        isDirProtected = ! isDirWritable || isDirCrucial || filesBrowser.getPathsFavorited().isProtected( absPathName );
        isDirNotProtected = ! isDirProtected;

        isTheTrashDir = PathNameUtil.isEqual(absPathName, _GLOBAL_PERSISTER.getTrashPathName() );
        isNotProtectOrTrash = isDirExist && isDirNotProtected && ! isTheTrashDir;
        // Copying needs an existing, readable, non-symlink directory other than the trash; moving
        // also excludes roots and protected directories.
        isDirCopyable = isDirExist && isDirReadable && isDirNotSymLink && ! isTheTrashDir;
        isDirMovable = isDirCopyable && ! isFsRootDir && isDirNotProtected;

        isSelection = inventory.isSelection();
        // The selection is crucial if any one selected Rf matches the OS-crucial predicate.
        isSelectionOsCrucial = isSelection && inventory.streamSelected().anyMatch( RfPredicates.RF_OS_CRUCIAL_PREDICATE );
        isSelectionMovable = isSelection && isNotProtectOrTrash && ! isSelectionOsCrucial;
        isExternalSelection = extenalSelectionCount != 0;
        // Every selected Rf must share this directory's file store, which can be checked only when
        // the directory exists.
        isExternalSelectionSameFStore = isExternalSelection && isDirExist
                && inventory.streamSelected().allMatch( new RfPredicates.SameFileStorePredicator(dir, inventory.streamSelected()) );
        isExternalSelectionOsCrucial = isExternalSelection && isSelectionOsCrucial;
        isExternalSelCopyEligible = isExternalSelection && isNotProtectOrTrash;
        // Moving an external selection requires everything copying requires, plus no OS-crucial
        // items and the same file store.
        isExternalSelMoveEligible = isExternalSelCopyEligible && ! isExternalSelectionOsCrucial && isExternalSelectionSameFStore;

        final int folderRfCount = pScPath.getCount();

        // isNoSubdirs holds when the folder's count equals the child count; isSubdirsOnly holds
        // when the folder's count is 0.
        isNoSubdirs = folderRfCount == childRfCount;
        isSubdirsOnly = folderRfCount == 0;
        isOneOrMoreRf = folderRfCount != 0;
        isOneOrMoreChildRf = childRfCount != 0;
        isAllRfViewable = isDirExist && isDirReadable && isOneOrMoreRf &&
                pScPath.stream().allMatch( RfPredicates.RF_VIEWABLE_PREDICATE );

        // When not all Rfs are viewable, this falls back to whether any viewable Rf's file exists
        // on disk; the first test short-circuits that scan.
        isOneOrMoreRfViewable = isAllRfViewable ||
                pScPath.stream().filter( RfPredicates.RF_VIEWABLE_PREDICATE ).map( Regfi::createFileSpec ).anyMatch( File::exists );

        // Non-portals get the shared empty array rather than null.
        portalIntoPathNames = isPortal ? FolderUtil.getPortalIntoPathNames( dir ) : StrUtil.NO_STRINGS;

        PosixFileAttributes pFA = null;
        if( isDirExist )
        {
            // POSIX attributes are read only where the file system offers the "posix" view;
            // otherwise posixFileAttr stays null, which getOwnerName handles.
            if( path.getFileSystem().supportedFileAttributeViews().contains( "posix" ) )
            {
                try
                {
                    pFA = Files.readAttributes( path, PosixFileAttributes.class, FileUtil.NO__FOLLOW_LINK_OPTIONS );
                }
                catch( final IOException ex ) { /* Leave pFA == null */ }
            }
        }
        posixFileAttr = pFA;

        folder.thunks( isDirExist, isDirWritable );

        final Drive drive;
        // lastSeenEpochMs is set only for a missing root the drive tracker knows of, and only when
        // drive tracking is on; drive is assigned only after the earlier tests pass. Otherwise it
        // is -1.
        if( MsWinDriveUnMount.IS_DRIVE_LAST_SEEN &&
                isFsRootDir && ! isDirExist && // Is root, AND
                (drive = MsWinDriveUnMount.INSTANCE.getDrive( absPathName )) != null )
        {
            lastSeenEpochMs = drive.getLastSeenEpochMillisec();
        }
        else
        {
            lastSeenEpochMs = -1;
        }
    }

    public SeriesController_Path getScPath() { return fScPath; }

    @Deprecated
    private String getDirectoryPathName() { return fScPath.toString(); }

    public String getOwnerName()
    {
        // Without POSIX attributes a placeholder name is returned; interning shares identical
        // owner strings.
        return posixFileAttr != null ? posixFileAttr.owner().getName().intern() : "Owner?";
    }

    public Icon getIcon()
    {
        // A read-only volume is shown with the same icon state as a protected directory.
        return FolderUtil.getSpecialFolderIcon( filesBrowser, dir,
                isTheTrashDir, isTheHomeDir, isFsRootDir,
                isDirProtected || ! isVolWriteCapable, isDirFavorite, isDirExist,
                false );
    }

    public String getExternalSelectionText()
    {
        // The first true case wins. A protected directory reads "PROTECTED" even with an external
        // selection; with 5 items selected elsewhere the text is "Elsewhere selected " followed by
        // 5 as StrUtil.formatWhole formats it.
        return isDirProtected ? "PROTECTED" :
                isExternalSelectionOsCrucial ? "PROTECTED SELECTION" :
                isExternalSelection ? Concat.toStr( "Elsewhere selected ", StrUtil.formatWhole(extenalSelectionCount) ) :
                ! isSelection ? "No selection" : "No movable selection";
    }

    /**
     * True when the directory is a watched favorite and registered with the path watcher service.
     */
    public boolean isPathWatcherServiceRegistered()
    {
        return filesBrowser.getPathsFavorited().isWatcher( dir ) &&
                FolderCentral.INSTANCE.getPathWatcherService().isRegistered( dir.toPath() );
    }

    /** Directory-stream filter that rejects Mac .DS_Store entries.
     */
    public DirectoryStream.Filter<Path> passReguSymbOrNonEmptySubdirsFilter()
    {
        // Read once when the filter is built, so later changes to the persister do not affect a
        // filter already returned.
        final boolean importingHidden = filesBrowser.getPersister().isImportingHidden();
        return path -> ! PlatformUtil.isMac_DS_Store( path ) && (
            ! importingHidden && FileUtil.isHidden( path ) ||
                    Files.isRegularFile( path, FileUtil.NO__FOLLOW_LINK_OPTIONS ) ||
                    Files.isSymbolicLink( path ) ||
                    DirectoryUtil.isContainingAnything( path.toFile() ) );
    }

    // vDirEphemera Thunks:

    public DirEphemera getDirEphemera()
    {
        // Double-checked locking builds at most one DirEphemera per instance, and skips locking
        // once one is set.
        if( vDirEphemera == null )
        {
            synchronized( BrowserFolderAttributes.this )
            {
                if( vDirEphemera == null )
                {
                    vDirEphemera = new DirEphemera( BrowserFolderAttributes.this );
                }
            }
        }
        return vDirEphemera;
    }


    private Regfi[] getChildRfs()
    {
        return childRfs;
    }

}
