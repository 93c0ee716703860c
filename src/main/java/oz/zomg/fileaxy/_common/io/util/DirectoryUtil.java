/*
 * Static helpers for directories: renaming, checking whether a directory holds files or
 * subdirectories, listing parent chains, finding mounted volumes, and copying or deleting whole
 * trees with walks that do not follow links. Mounted-volume lookups share one cached set of root
 * and mount directories, guarded by a lock on that set; isMountedVolume fills it on first use and
 * unsetMountedDirs empties it so the next lookup rescans. copyDirectoryTree creates only the
 * directory structure and fills two caller maps: one from each source directory to its new copy,
 * and one from each copy to the source's modification time. restoreModificationStamp takes the
 * second map after the copy and sets those times on the copies.
 */
package oz.zomg.fileaxy._common.io.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.Util;

public class DirectoryUtil implements Design.Utility
{
  @FunctionalInterface
  public static interface Providable { File provideDirectory(); }

  /**
   * Used by copyDirectoryTree. ABORT makes an AccessDeniedException end the copy.
   * IGNORE_AND_CONTINUE skips the entry that could not be read and, if it is a directory, its
   * whole subtree.
   */
  public enum ENoAccess { ABORT, IGNORE_AND_CONTINUE }
  
  
  public static String VOLUME_ID_MSWIN_ATTR_KEY = "volume:vsn";
  public static String VOLUME_IS_CDROM_MSWIN_ATTR_KEY = "volume:isCdrom";
  public static String VOLUME_IS_REMOVABLE_MSWIN_ATTR_KEY = "volume:isRemovable";

  public static final File USER_HOME_DIR = new File( PathNameUtil.USER_HOME_PATH_NAME );
  /**
   * walkFileTree_NoFollowLinks passes this empty set to Files.walkFileTree, so symbolic links are
   * reported as entries and are not traversed.
   */
  public static final Set<FileVisitOption> NO_FOLLOW_LINK_OPTION_SET       = EnumSet.noneOf( FileVisitOption.class );
  public static final Set<FileVisitOption> FOLLOW_LINK_OPTION_SET          = EnumSet.of( FileVisitOption.FOLLOW_LINKS );


  public static final FileFilter NO_HIDDEN_REGULAR_FILES_FF  = file -> !FileUtil.isHidden(file) && file.isFile();
  public static final FileFilter NO_HIDDEN_DIRECTORIES_FF    = file -> !FileUtil.isHidden(file) && file.isDirectory();
  /**
   * On macOS, ".DS_Store" entries are rejected. Anything that is not a directory passes, including
   * hidden files.
   */
  public static final FileFilter REGULAR_FILE_FF  = file -> (!PlatformUtil.IS_JVM_ON_MAC || !".DS_Store".equals(file.getName())) && !file.isDirectory();
  public static final FileFilter DIRECTORY_FF     = file -> file.isDirectory();


  /**
   * Wraps a java.io FileFilter as an NIO directory-stream filter by converting each Path to a
   * File, so the FileFilter constants above also work with Files.newDirectoryStream.
   */
  public static DirectoryStream.Filter<Path> createShimDirectoryStream_Filter( FileFilter fileFilter ) { assert fileFilter != null;
    return path -> fileFilter.accept( path.toFile() );
  }


  /**
   * getMountedVolumes uses this when listing the subdirectories of each mount-collection
   * directory; directories it cannot read are dropped.
   */
  private static final FileFilter _READABLE_DIRECTORIES = file -> file.isDirectory() && file.canRead();
  /**
   * Link options are not followed, so a symlink to a regular file fails this test; the same holds
   * for the directory filter below. This is why the Javadoc on isContainingAnyFiles and
   * isContainingAnyChildDirs says symlinks are not included.
   */
  private static final DirectoryStream.Filter<Path> _NO_HIDDEN_REGULAR_FILE_PATH_FILTER  = path -> !FileUtil.isHidden( path ) && Files.isRegularFile( path, FileUtil.NO__FOLLOW_LINK_OPTIONS );
  private static final DirectoryStream.Filter<Path> _NO_HIDDEN_DIRECTORIES_PATH_FILTER   = path -> !FileUtil.isHidden( path ) && Files.isDirectory( path, FileUtil.NO__FOLLOW_LINK_OPTIONS );
  private static final DirectoryStream.Filter<Path> _NO_HIDDEN_ATTRIBUTES_PATH_FILTER    = path -> !FileUtil.isHidden( path );

  private static final String _SLASH_DOT = PathNameUtil.SLASH_STRING +'.';


  private static final boolean _IS_LIMIT_MOUNTS_POLLING = false;

  /**
   * Cache of mounted roots. Every read and write locks on this set itself.
   */
  private static final Set<File> _MOUNTED_DIR_SET = new HashSet<>();

  private static volatile long _vNextRootsUpdateEpoch = 0;


  private DirectoryUtil() {}



  /**
   * Returns true when the last name components are already equal, without checking the parents.
   * For example, renaming a/x to b/x returns true and moves nothing.
   */
  public static boolean renameDirectory( Path fromPath, Path toPath ) {
    String fromFileName = fromPath.getFileName().toString();
    if (fromFileName.equals( toPath.getFileName().toString() ))
      return true;

    // Refuses when the source is not a real directory (a symlink to a directory fails, because
    // links are not followed) or is not writable.
    if (fromFileName.isEmpty() || !Files.isDirectory( fromPath, FileUtil.NO__FOLLOW_LINK_OPTIONS ) || !Files.isWritable( fromPath ))
      return false;

    final Path dstActualPath = FileUtil.toActualMediaPath( toPath );
    // If toActualMediaPath returns a different Path whose name PathNameUtil.isEqual matches the
    // requested target, and that target already exists, the rename is refused so the existing
    // entry is kept.
    if ((dstActualPath != toPath) && (PathNameUtil.isEqual( toPath.toString(), dstActualPath.toString() )) && Files.exists( toPath, FileUtil.NO__FOLLOW_LINK_OPTIONS ))
      return false;

    if (!fromFileName.equalsIgnoreCase( toPath.getFileName().toString() )) {
      // File.renameTo reports failure only as false; Files.move is tried next, and its IOException
      // is turned into a false result.
      if (!fromPath.toFile().renameTo( toPath.toFile() )) {
        try { Files.move( fromPath, toPath, FileUtil.NO__FOLLOW_LINK_OPTIONS ); }
        catch (IOException e) { return false; }
      }
    }
    else { // case-only rename goes through a temporary name
      // A direct case-only rename can fail on a case-insensitive file system, because the target
      // name resolves to the source itself. The temporary name puts the hex time in front, so a
      // stamp of 255 turns "Docs" into "ff-Docs" on the way to "docs".
      final long stamp = System.currentTimeMillis();
      final Path tmpPath = fromPath.getParent().resolve( Concat.toStr( Long.toHexString( stamp ), "-", fromFileName ) );
      // If either step fails, the code tries to restore the original name from the temporary one.
      // When the first step failed, the temporary path does not exist, so that restore is a
      // harmless failed rename.
      if (!(fromPath.toFile().renameTo( tmpPath.toFile() ) && tmpPath.toFile().renameTo( toPath.toFile() ))) {
        tmpPath.toFile().renameTo( fromPath.toFile() );
        return false;
      }
    }
    return true;
  }


  /**
   * The first five tests look only at the path string: a trailing separator, an ending of "/.", no
   * parent (a root such as "/"), an empty name, or a name that starts with a slash. Only if none
   * of these match does it ask the file system. A path that does not exist can therefore still
   * count as a directory.
   */
  public static boolean isDirectory( File file ) {
    final String absPN = file.getAbsolutePath();
    return (
        absPN.endsWith( File.separator )
        || absPN.endsWith( DirectoryUtil._SLASH_DOT )
        || (file.getParent() == null)
        || file.getName().isEmpty()
        || file.getName().startsWith( PathNameUtil.SLASH_STRING )
        || file.isDirectory()
      );
  }


  @Deprecated
  private static boolean isEqualOrChild( Path parent, Path child ) {
    return child.startsWith( parent );
  }


  public static boolean isEqualOrChild( File parent, File child ) {
    // File.equals handles an exact match. Otherwise PathNameUtil compares the absolute path
    // strings, so relative and absolute forms of the same location can still match.
    return parent.equals( child ) || PathNameUtil.isEqualOrChild( parent.getAbsolutePath(), child.getAbsolutePath() );
  }


  public static boolean isSameFileStore( File directory, File otherDirectory ) {
    try {
      // Both paths must exist (links not followed) before their FileStores are compared. An
      // IOException from getFileStore is printed and gives false.
      return Files.exists( directory.toPath(), FileUtil.NO__FOLLOW_LINK_OPTIONS )
             && Files.exists( otherDirectory.toPath(), FileUtil.NO__FOLLOW_LINK_OPTIONS )
             && Objects.equals( Files.getFileStore( otherDirectory.toPath() ), Files.getFileStore( directory.toPath() ) );
    } catch (IOException ioE) {
      ioE.printStackTrace();
      return false;
    }
  }


  public static void unsetMountedDirs() {
    synchronized( _MOUNTED_DIR_SET ) {
      _MOUNTED_DIR_SET.clear();
      // Resetting the set to empty makes the next isMountedVolume rescan the roots.
      _vNextRootsUpdateEpoch = 0;
    }
  }


  /** Calls populate if empty */
  public static boolean isMountedVolume( File file ) {
    // Membership uses File.equals, so only an exact root or mount directory matches; a file inside
    // a volume gives false. If a scan finds nothing, the set stays empty and every later call
    // scans again.
    if (null == file)
      return false;

    synchronized( _MOUNTED_DIR_SET ) {
      if (_MOUNTED_DIR_SET.isEmpty())
        _populateMountedVolumes( getMountedVolumes( false ) );

      return _MOUNTED_DIR_SET.contains( file );
    }
  }


  /**
   * Replaces the whole cached set and returns the same array, so getMountedVolumes can return the
   * call's result directly.
   */
  private static File[] _populateMountedVolumes( File[] mountedVolumes ) {
    synchronized( _MOUNTED_DIR_SET ) {
      _MOUNTED_DIR_SET.clear();
      _MOUNTED_DIR_SET.addAll( Arrays.asList( mountedVolumes ) );
      _vNextRootsUpdateEpoch = 0L;
      return mountedVolumes;
    }
  }


  public static File[] getMountedVolumes( boolean isSorted ) {
		// With a single array argument, Stream.of treats the whole array as one element. A null
		// from listRoots is therefore removed by nonNull before flatMap expands the array into
		// Files. Roots that do not exist, such as an empty drive, are dropped.
		File[] mountedRootFiles =
        Stream.of( File.listRoots() )
        .filter( Objects::nonNull )
        .flatMap( Stream::of )
        .filter( File::exists )
        .toArray( FileUtil.ARRAY_FACTORY );

		// On Windows the result is only the drive roots. Sorting is case-insensitive when
		// requested, and the cache is refilled either way.
		if (PlatformUtil.IS_JVM_ON_MSWIN) {
		  if (isSorted)
		    Arrays.sort( mountedRootFiles, FileUtil.CASE_INSENSITVE_PATH_NAME_COMPARATOR );
			return _populateMountedVolumes( mountedRootFiles );
		}

		else {
		  List<File> directoryList = new ArrayList<>( Arrays.asList( mountedRootFiles ) );

			// On other systems, extra mount directories are scanned only when exactly one root
			// exists (normally "/").
			if (mountedRootFiles.length == 1) {
			  String linuxDistributionName;
        File dirFile[];

        List<File> collectionDirList = new ArrayList<>();
			  if (PlatformUtil.IS_JVM_ON_MAC)
        { collectionDirList.add( new File( "/Volumes/" ) ); } // mount points

        else {
          // A missing distribution ID defaults to "", so an unknown or absent ID reaches the
          // default case, which checks all three candidate directories.
          linuxDistributionName = PlatformUtil.getLinuxDistributionProperties().getProperty( "ID", "" ).toLowerCase();
					File unixUserFile = new File( "/media", PathNameUtil.USER_NAME );
          File ubuntuUnixUserFile = new File( "/run/media", PathNameUtil.USER_NAME );
          File ubuntuGVfsFile = new File( "/run/user/" + PlatformUtil.getUnixUser().getUid(), "gvfs" );

          switch (linuxDistributionName) {
            case "ubuntu":            collectionDirList.add( unixUserFile );
                                      collectionDirList.add( ubuntuGVfsFile ); break;
            case "debian":            collectionDirList.add( unixUserFile ); break;
            case "fedora":            collectionDirList.add( ubuntuUnixUserFile );
                                      collectionDirList.add( ubuntuGVfsFile ); break;
            case "manjaro":           collectionDirList.add( ubuntuUnixUserFile ); break;
            default:                  collectionDirList.add( unixUserFile );
                                      collectionDirList.add( ubuntuUnixUserFile );
                                      collectionDirList.add( ubuntuGVfsFile ); break;
          }
        }

				for (File unixUserDirFile : collectionDirList) {
				  // Collection directories that cannot be read, or that hold no readable
				  // subdirectory, add nothing. Each readable subdirectory found becomes a volume
				  // entry.
				  if (Files.isReadable( unixUserDirFile.toPath() )
            && Util.isOneOrMore( dirFile = unixUserDirFile.listFiles( _READABLE_DIRECTORIES ) ))
          { directoryList.addAll( Arrays.asList( dirFile ) ); }
				}
			}

      if (isSorted)
        directoryList.sort( FileUtil.CASE_INSENSITVE_PATH_NAME_COMPARATOR );

			return _populateMountedVolumes( FileUtil.toFiles( directoryList ) );
		}
  }


  public static boolean isContaingAny( File directory, DirectoryStream.Filter<Path> globFilter ) {
    // Reports whether at least one entry passes the caller's filter. Any listing failure,
    // including a directory that cannot be opened, gives false.
    if (directory.isDirectory())
      try ( DirectoryStream<Path> directoryStream = Files.newDirectoryStream( directory.toPath(), globFilter ) ) {
        return directoryStream.iterator().hasNext();
      } catch (DirectoryIteratorException | IOException iterE) {} // just dismiss

    return false;
  }


  /** Note: Symlinks are not included */
  public static boolean isContainingAnyFiles( File directory ) {
    return _isContaining( directory, true, false );
  }

  /** Note: Symlinks not included as the criteria “is directory” */
  public static boolean isContainingAnyChildDirs( File directory ) {
    return _isContaining( directory, false, true );
  }

  /**
   * Unlike the two methods above, this counts any entry that is not hidden, including symlinks and
   * special files.
   */
  public static boolean isContainingAnything( File directory ) {
    return _isContaining( directory, true, true );
  }


  private static boolean _isContaining( File directory, boolean isInspectFiles, boolean isInspectDirs ) {
    if (!directory.isDirectory()) return false;
    // With neither kind requested, the result is false and no I/O is done.
    if (!isInspectFiles && !isInspectDirs) return false;

    final DirectoryStream.Filter<Path> globFilter;
    if (isInspectFiles == isInspectDirs) {
      globFilter = _NO_HIDDEN_ATTRIBUTES_PATH_FILTER;
    }
    else if (isInspectFiles) {
      globFilter = _NO_HIDDEN_REGULAR_FILE_PATH_FILTER;
    }
    else {
      globFilter = _NO_HIDDEN_DIRECTORIES_PATH_FILTER;
    }

    try ( DirectoryStream<Path> directoryStream = Files.newDirectoryStream( directory.toPath(), globFilter ) ) {
      // Only the first matching entry is needed. The try-with-resources closes the stream on every
      // path out.
      return directoryStream.iterator().hasNext();
    }
    catch (DirectoryIteratorException | IOException iterE) {} // just dismiss
    return false;
  }


  /**
   * Lists from the outermost parent down to the file's own directory; a regular file itself is
   * left out. For example, /a/b/c.txt gives [/, /a, /a/b]. The path is not made absolute, so the
   * relative directory "a/b" gives [a, a/b].
   */
  public static File[] getParentLineage( File file ) {
    List<File> parentList = new ArrayList<>();
    for(
      File parentFile = file.isDirectory() ? file : file.getParentFile();
           parentFile != null;
           parentFile = parentFile.getParentFile()
    )
    { parentList.add( parentFile ); }

    Collections.reverse( parentList );
    return FileUtil.toFiles( parentList );
  }


  public static boolean isReadOnlyFileSystem( File file ) {
    try {
      // Any IOException, such as a path that does not exist, gives false, meaning the file system
      // is treated as writable.
      return Files.getFileStore( file.toPath() ).isReadOnly();
    }
    catch (IOException e) {}

    return false;
  }


  public static File getFirstExistingDirectory( File file ) {
    // Walks up the absolute path to the nearest existing entry. That entry may be a regular file
    // if the argument itself exists as one. If nothing exists, the result is "/".
    File existingDirFile = file.getAbsoluteFile();
    while((existingDirFile != null) && !existingDirFile.exists() && !existingDirFile.isFile()) {
      existingDirFile = existingDirFile.getParentFile();
    }
    if (null == existingDirFile) {
      existingDirFile = new File( PathNameUtil.SLASH_STRING );
    }
    return existingDirFile;
  }


  public static File[] getOrderedParentDirs( File[] files ) {
    // Files with no parent are dropped. The parents are deduplicated and sorted by File's natural
    // path order.
    return
      Stream.of( files )
      .map( File::getParentFile )
      .filter( Objects::nonNull )
      .distinct()
      .sorted()
      .toArray( FileUtil.ARRAY_FACTORY );
  }


  public static Path walkFileTree_NoFollowLinks( Path root, FileVisitor<? super Path> fileVisitor ) throws IOException {
    // A depth of Integer.MAX_VALUE means the walk is not limited in depth.
    return Files.walkFileTree( root, NO_FOLLOW_LINK_OPTION_SET, Integer.MAX_VALUE, fileVisitor );
  }


  /**
   * Because source paths are made relative to fromPath's parent, the top directory's own name is
   * kept: /src/photos copied to /backup produces /backup/photos and its subdirectories. visitFile
   * is not overridden, so regular files are visited but not copied; Files.copy on a directory
   * creates an empty directory. Returns true only if the walk completes without cancellation.
   */
  public static boolean copyDirectoryTree(
      final Path fromPath, final Path toAtParentPath, ENoAccess whenNoAccessEnum, boolean isRemoveFromPartialSuccess, Cancel.Cancelable cancelable,
      Map<Path, Path> outFromDirVisitToDirSourcePathMap,
      Map<Path, FileTime> outToDirSourcePathFileTimeMap
    )
  {
    if (cancelable.isCanceled()) return false;
    // Clearing first means the maps describe only this run, which the rollback below relies on.
    outFromDirVisitToDirSourcePathMap.clear();
    outToDirSourcePathFileTimeMap.clear();
    final Path parentPath = (fromPath.getParent() != null) ? fromPath.getParent() : fromPath;
    FileVisitor<Path> directoryFileVisitor = new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory( Path fromDirSourcePath, BasicFileAttributes dirAttr ) throws IOException {
        // CancellationException is unchecked, so it passes out of walkFileTree and is caught after
        // the walk.
        if (cancelable.isCanceled()) throw new CancellationException();

        final Path toPath = toAtParentPath.resolve( parentPath.relativize( fromDirSourcePath ) );
        try {
          // A target directory that already exists is left as it is and is not recorded in either
          // map, so the rollback never deletes it.
          Files.copy( fromDirSourcePath, toPath, FileUtil.COPY_ATTRIBUTES_NO_FOLLOW_LINK_OPTIONS );
          outFromDirVisitToDirSourcePathMap.put( fromDirSourcePath, toPath );
          outToDirSourcePathFileTimeMap.put( toPath, Files.getLastModifiedTime(  fromDirSourcePath, FileUtil.NO__FOLLOW_LINK_OPTIONS ) );
        } catch (FileAlreadyExistsException faeE) {}
          catch (IOException ioE) { throw ioE; }

        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFileFailed( Path fromPath, IOException ioE ) throws IOException {
        // Only an AccessDeniedException under IGNORE_AND_CONTINUE is tolerated; every other
        // failure is rethrown and ends the walk.
        if ((whenNoAccessEnum == ENoAccess.ABORT) || !(ioE instanceof AccessDeniedException)) {
          throw ioE;
        } else {
          if (Files.isDirectory( fromPath, FileUtil.FOLLOW_LINK_OPTIONS ))
            return FileVisitResult.SKIP_SUBTREE;
        }
        return FileVisitResult.CONTINUE;
      }
    };

    // The target parent is created if missing. It is not recorded in the maps, so the rollback
    // leaves it in place.
    try { Files.createDirectories( toAtParentPath );
          walkFileTree_NoFollowLinks( fromPath, directoryFileVisitor );
          // A cancellation noticed only after the walk returns false with no rollback.
          return !cancelable.isCanceled();
    }
    catch (IOException ioE) { ioE.printStackTrace(); }
      catch (CancellationException cE) {}

    /* rollback of partial success: delete the copied directories in reverse order so children go before their parents */
    if (isRemoveFromPartialSuccess) {
      Path[] removePaths = Util.createArray( Path.class, outFromDirVisitToDirSourcePathMap.values() );
      // Reverse natural order puts a longer path before its own prefix, for example /b/p/x before
      // /b/p.
      Arrays.sort( removePaths, Comparator.reverseOrder() );
      for (Path targetPath : removePaths) {
        PlatformUtil.deleteDirectory( targetPath );
      }
    }

    return false;
  }


  /**
   * Creating subdirectories changes a directory's modification time, so the recorded times are set
   * after the copy is finished. A failing entry makes the result false, but the loop still tries
   * every remaining entry.
   */
  public static boolean restoreModificationStamp( Map<Path, FileTime> outToDirSourcePathFileTimeMap ) {
    boolean isSuccess = true;
    for(Map.Entry<Path, FileTime> pathFileTimeME : outToDirSourcePathFileTimeMap.entrySet())
    {
      try { Files.setLastModifiedTime( pathFileTimeME.getKey(), pathFileTimeME.getValue() ); }
      catch (IOException e2) { isSuccess = false; }
    }
    return isSuccess;
  }



  /**
   * Directories are deleted in postVisitDirectory, after their contents have been visited, so
   * children are handled before their parents. Only directories are passed to
   * PlatformUtil.deleteDirectory.
   */
  public static boolean removeDirectoryTree( Path fromDirectoryPath ) {
    FileVisitor<Path> directoryFileVisitor = new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult postVisitDirectory( Path fromDirSourcePath, IOException ioE ) throws IOException {
        // A non-null exception means the directory's listing failed. Rethrowing it ends the walk,
        // and the method returns false.
        if (ioE == null) {
          PlatformUtil.deleteDirectory( fromDirSourcePath );
          return FileVisitResult.CONTINUE;
        }
        else throw ioE;
      }
    };

    try { walkFileTree_NoFollowLinks( fromDirectoryPath, directoryFileVisitor );
          return true;
    }
    catch (IOException ioE) { ioE.printStackTrace(); }

    return false;
  }

}
