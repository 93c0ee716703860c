/*
 * Takes a snapshot, at construction, of a regular file's status on disk, for callers to read as
 * public final fields. Most flags depend on earlier ones in a chain: volume, then folder, then
 * existence, then readability, then content. Every flag except the duplicate flag also has a
 * negated twin so callers can test either sense directly. Building an instance has side effects:
 * it records the folder's existence on the folder and forces the content access to recheck
 * existence. It also loads the NIO attribute views the file system supports, the Mac resource fork
 * size, and the other files known to have the same content.
 */
package oz.zomg.fileaxy.core.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.Set;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.TheApplication;

@SuppressWarnings("javadoc")
public class RfAttributes implements Design.Immutable {

  private static final GlobalPersister _GLOBAL_PERSISTER = TheApplication
    .INSTANCE
    .getGlobalPersister() ;

  /**
   * Fixed at true, so the fork-size branch below always measures the fork.
   */
  private final static boolean _IS_MAC_RESOURCE_FORKED = true ;

  public final boolean isExisting ;
  public final boolean isDirExist ;
  public final boolean isVolumeExist ;
  public final boolean isOsCrucial ;
  public final boolean isInTrash ;
  public final boolean isWritable ;
  public final boolean isReadable ;
  public final boolean isEmptyFile ;
  public final boolean isProgram ;
  public final boolean isOpenable ;
  public final boolean isHidden ;
  public final boolean isMacRsrcFork ;
  public final boolean isDateKnown ;
  public final boolean isKnownDuplicate ;

  public final boolean isNot_Exist ;
  public final boolean isNot_DirExist ;
  public final boolean isNot_VolumeExist ;
  public final boolean isNot_OsCrucial ;
  public final boolean isNot_InTrash ;
  public final boolean isNot_Writable ;
  public final boolean isNot_Readable ;
  public final boolean isNot_EmptyFile ;
  public final boolean isNot_Program ;
  public final boolean isNotHidden ;
  public final boolean isDateUnknown ;

  /**
   * Null when the file does not exist or no view could be read; otherwise the DOS or POSIX object,
   * or a plain basic read when neither succeeded.
   */
  public final BasicFileAttributes basicFileAttributes ;
  public final DosFileAttributes dosFileAttributes ;
  public final PosixFileAttributes posixFileAttributes ;

  private final Regfi fRegFile ;

  public final File file ;
  public final Path path ;
  private final String ppn ;
  /**
   * Entities of other files with the same content as this one; empty when none are known.
   */
  public final Regfi[] knownDuplicateRfs ;

  /**
   * -1 = not mac resource forked. Zero or greater = number of bytes in mac resource
   * fork.
   */
  public final int macRsrcForkSize ;







  @SuppressWarnings("synthetic-access")
  /*package*/ RfAttributes(final Regfi pRegFile) {
    fRegFile = pRegFile ;
    file = pRegFile.createFileSpec() ;
    path = pRegFile.createPath() ;
    ppn = pRegFile.getParentPathName() ;
    final LinkOption[] OPTIONS = FileUtil.NO__FOLLOW_LINK_OPTIONS ;

    // can assure existence for volumes, ppns
    final boolean _isVolumeExist_ = FileUtil.exist(pRegFile.getVolumeName()) ;
    isVolumeExist = _isVolumeExist_ ;
    isDirExist = isVolumeExist
        && FileUtil.exist(ppn) ;
    // Stored on the folder so other code sees the result without checking the disk again.
    pRegFile.getFolder().setExist(isDirExist) ;

    final ContentAccess access = pRegFile.access() ;

    // ensure access is rechecked
    access.forceRefreshInfoCheck_IsExist() ;

    isExisting = access.pollExist() ;
    isOsCrucial = isExisting
        && (PlatformUtil.isOsCrucial(ppn)
          || PlatformUtil.isVolumeCrucialFile(path)) ;
    isInTrash = isExisting
        && _GLOBAL_PERSISTER.isInTrash(pRegFile) ;
    // OS-crucial files count as not writable even when the file system would allow writing.
    isWritable = isExisting
        && !isOsCrucial
        && access.isWritable() ;
    isReadable = isExisting
        && access.isReadable() ;
    // An unreadable file is never counted as empty, whatever its size.
    isEmptyFile = isExisting
        && isReadable
        && access
            .getFileContentByteSize() == 0L ;
    // Files the application can view are never treated as programs.
    isProgram = isExisting
      && isReadable
      && !isEmptyFile
      && !pRegFile.isViewable()
        && PlatformUtil.isProgram(path) ;
    // Openable means readable, non-empty and not a program.
    isOpenable = isExisting
        && isReadable
        && !isEmptyFile
        && !isProgram ;
    isHidden = isExisting
        && FileUtil.isHidden(ppn, pRegFile.getFileName()) ;
    isMacRsrcFork = isExisting
        && isReadable
        && PlatformUtil.isMacResourceForked(path) ;
    // older modification times are treated as unknown
    isDateKnown = isExisting
        && access.getFileModificationEpochMillisec() > 347133600000L ;
    isNot_Exist = !isExisting ;
    isNot_DirExist = !isDirExist ;
    isNot_VolumeExist = !isVolumeExist ;
    isNot_OsCrucial = !isOsCrucial ;
    isNot_InTrash = !isInTrash ;
    isNot_Writable = !isWritable ;
    isNot_Readable = !isReadable ;
    isNot_EmptyFile = !isEmptyFile ;
    isNot_Program = !isProgram ;
    isNotHidden = !isHidden ;
    isDateUnknown = !isDateKnown ;

    BasicFileAttributes basicFa = null ;
    DosFileAttributes dosFa = null ;
    PosixFileAttributes posixFa = null ;
    if (isExisting) {
      final Set<String> supportedFav = path.getFileSystem().supportedFileAttributeViews() ;
      try {

        // dos
        if (supportedFav.contains("dos")) {
            try {
                dosFa = Files.readAttributes(path, DosFileAttributes.class, OPTIONS) ;
                basicFa = dosFa ;
            }
            catch (final IOException ignored) {
            }
        }

        // posix
        if (supportedFav.contains("posix")) {
            try {
                posixFa = Files.readAttributes(path, PosixFileAttributes.class, OPTIONS) ;
                // When both DOS and POSIX succeed, the POSIX object becomes the basic one because
                // it is read later.
                basicFa = posixFa ;
            }
            catch (final IOException ignored) {
            }
        }

        // basic
        if (basicFa == null && supportedFav.contains("basic")) {
          basicFa = Files.readAttributes(
              path,
              BasicFileAttributes.class,
              OPTIONS) ;
        }
      }
      catch (final IOException e) {
        e.printStackTrace() ;
      }
    }
    basicFileAttributes = basicFa ;
    dosFileAttributes = dosFa ;
    posixFileAttributes = posixFa ;

    // mac resource fork
    if (isMacRsrcFork) {
      final String filename = pRegFile.getAbsolutePathName() ;
      final int rsrcSize = !_IS_MAC_RESOURCE_FORKED
          ? -1
          : (int) new File(filename, "..namedfork/rsrc").length() ;
      macRsrcForkSize = rsrcSize ;
    }
    else {
        macRsrcForkSize = -1 ;
    }

    // known duplicates
    knownDuplicateRfs = RfKnownDuplicate
        .streamOtherContent(access)
        .map(ContentAccess::getRf)
        .toArray(Regfi.ARRAY_FACTORY) ;
    // True exactly when at least one other file with equal content is known.
    isKnownDuplicate = knownDuplicateRfs.length != 0 ;
  }







}
