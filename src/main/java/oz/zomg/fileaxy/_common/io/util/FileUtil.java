/*
 * Static helpers for file and path work that return null or false on failure rather than throwing.
 * Moves and copies into a directory refuse OS- or volume-crucial places unless forced, then pick a
 * free destination name through a counter shared by every call. Other helpers parse path strings,
 * with a sanitized retry on Windows, recover a path's on-disk spelling, judge hidden names and
 * free space, format byte counts, and choose where temporary files go.
 */
package oz.zomg.fileaxy._common.io.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystemException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.FileStoreAttributeView;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.util.CliUtil2;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;

public class FileUtil
    implements Design.Utility
{
    public enum EPathOperation { MOVE, COPY, DELETE, IMPORT, DIFFERENCE }


    /**
     * Shared empty arrays, returned instead of allocating a new zero-length array each time.
     */
    public static final File[] NO_FILES = new File[ 0];
    public static final Path[] NO_PATHS = new Path[ 0];


    /**
     * A slash followed by a dot, so any path holding it has a folder or file whose name starts
     * with a dot below some directory.
     */
    private static final String _HIDDEN_DOT_FOLDER_FRAGMENT = PathNameUtil.SLASH_STRING + '.';

    private static final boolean _USE_FILE_SYSTEMS_HIDDEN_CHECK = false;

    private static final boolean _IS_CASE_INSENSITIVE_GROUND_TRUE_PATH_NAME_BUG_FIXED = false;

    public static final FileAttribute<?>[] NO_FILE_ATTRIBUTES = new FileAttribute[ 0];

    public static final CopyOption[] FOLLOW_LINK_COPY_OPTIONS = new CopyOption[ 0];
    /**
     * Copies file attributes and copies a symbolic link itself rather than its target.
     */
    public static final CopyOption[] COPY_ATTRIBUTES_NO_FOLLOW_LINK_OPTIONS = new CopyOption[] { StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS };
    public static final CopyOption[] REPLACE_EXISTING_OPTIONS = new CopyOption[] { StandardCopyOption.REPLACE_EXISTING};

    public static final LinkOption[] FOLLOW_LINK_OPTIONS = new LinkOption[ 0];
    public static final LinkOption[] NO__FOLLOW_LINK_OPTIONS = new LinkOption[] { LinkOption.NOFOLLOW_LINKS };

    public static final Set<? extends OpenOption> READ_OPTION_SET = EnumSet.of( StandardOpenOption.READ);


    /**
     * A zero capacity yields the shared NO_FILES array, so empty results never allocate.
     */
    public static final IntFunction<File[]> ARRAY_FACTORY = capacity -> ( ( capacity != 0) ? new File[ capacity] : NO_FILES);

    /**
     * Orders by file name ignoring case, then breaks ties by comparing parent directories the same
     * way, recursing up the tree; a missing parent sorts before a present one. For "/a/X" against
     * "/b/x" the names tie, so "/a" is compared with "/b".
     */
    public static final Comparator<File> CASE_INSENSITVE_FILE_NAME_COMPARATOR = new Comparator<File>() {
        public int
        compare( File lft, File rgt) {
            // The identity check is a shortcut; equal paths in distinct File objects still reach 0
            // through the name and parent comparisons.
            if ( lft == rgt) { return 0; }

            int  comp = String.CASE_INSENSITIVE_ORDER.compare( PathNameUtil.getName( lft), PathNameUtil.getName( rgt));
            if ( comp == 0) {
                File  lftParent = lft.getParentFile(),
                      rgtParent = rgt.getParentFile();

                if ( lftParent != null &&
                     rgtParent != null)   { comp = compare( lftParent, rgtParent); }
                else                      { comp = (( lftParent == rgtParent) ? 0 : (( lftParent == null) ? -1 : 1)); }
            }

            return  comp;
        }
    };
    /**
     * Compares whole path strings with the slash-aware case-insensitive comparator instead of
     * walking parents.
     */
    public static final Comparator<File> CASE_INSENSITVE_PATH_NAME_COMPARATOR = (( lft, rgt) -> {
        if ( lft == rgt) { return 0; }

      return  PathNameUtil.SLASH_AWARE_CI_PATH_NAME_COMPARATOR.compare( lft.getPath(), rgt.getPath());
    });

    /**
     * Orders by last-modified time, oldest first, and falls back to the case-insensitive name
     * order when the times are equal.
     */
    public static final Comparator<File> FILE_MODIFICATION_DATE = (( lft, rgt) -> {
        if ( lft == rgt) { return 0; }

        int  comp = Long.compare( lft.lastModified(), rgt.lastModified());
        if ( comp == 0) { comp = CASE_INSENSITVE_FILE_NAME_COMPARATOR.compare( lft, rgt); }

        return  comp;
    });


    /**
     * Placeholder store for paths whose store cannot be found: it reports zero space, is
     * read-only, supports no attribute views and returns null for every attribute.
     */
    public static final FileStore FILE_NOT_FOUND__FILE_STORE = new FileStore()
    {
        public String  name       () { return "FNF"; }
        public String  type       () { return "FNF"; }
        public boolean isReadOnly () { return true;  }

        public long  getTotalSpace      () throws IOException { return 0; }
        public long  getUsableSpace     () throws IOException { return 0; }
        public long  getUnallocatedSpace() throws IOException { return 0; }

        public boolean  supportsFileAttributeView( Class<? extends FileAttributeView> type) { return false; }
        public boolean  supportsFileAttributeView( String name) { return false; }

        public <V extends FileStoreAttributeView> V
        getFileStoreAttributeView( Class<V> type) { return null; }
        public Object  getAttribute( String attribute) throws IOException { return null; }
    };


    /**
     * Failure result of the move, copy and name-decollision helpers; callers must check for null.
     */
    private static final File  _FAIL_FILE = null;

    /**
     * Counter shared by all callers of the decollision helper, so the numbers given to one
     * directory's collisions need not be consecutive.
     */
    private static final AtomicInteger  _SEQUENTIAL_ID_ATOM = new AtomicInteger( 1);

    private        FileUtil() { }


    /**
     * Puts a backslash before each glob metacharacter, so "a*b" becomes "a\*b".
     */
    public static String  sanitizeToGlob( String str) {
        StringBuilder  glob_sb = StrUtil.getThreadLocal_StringBuilder();
        for ( int ix = 0, len = str.length();  ix < len;  ix += 1)
        {
            switch ( str.charAt( ix)) {
            case '\\':
            case '{': case '}':
            case '[': case ']':
            case '*': case '?':
            case ',':
                glob_sb.append( '\\');
            }
            glob_sb.append( str.charAt( ix));
        }

        // When no character was escaped the lengths match, and the input string itself is
        // returned.
        return  ( ( str.length() == glob_sb.length()) ? str : glob_sb.toString());
    }


    /**
     * With NOFOLLOW_LINKS a symbolic link counts as existing even when its target is missing.
     */
    public static boolean exist( String name) { return Files.exists( getDefaultPath( name), FileUtil.NO__FOLLOW_LINK_OPTIONS); }



    /**
     * Returns a File in destDir with a name no existing file has, trying the plain name first and
     * then prefixing the next counter value, such as "[5]a.txt".
     */
    private static File
    _decollideDestinationFile( File destDir, String candidName)
    {
        File  candidFile = new File( destDir, candidName);
        while ( candidFile.exists())
        {
          int seqId = _SEQUENTIAL_ID_ATOM.getAndIncrement();
          // When the counter reaches Integer.MAX_VALUE it is reset to 1 and the search ends with
          // the failure result.
          if ( seqId == Integer.MAX_VALUE) {
            _SEQUENTIAL_ID_ATOM.set( 1);
            candidFile =  _FAIL_FILE;
            break;
          }

          // prefix the original name with a sequence number until no file of that name exists
          String seqName = "[" + seqId + ']' + candidName;

          candidFile = new File( destDir, seqName);
        }

        return  candidFile;
    }

    /**
     * Moves a plain file into destDir under a collision-free name and returns the new File,
     * returns srcFile unchanged when it is already in destDir, and returns null when a check fails
     * or the move throws.
     */
    public static File
    moveFileToDirectory( boolean force, File srcFile, File destDir)
    {
        if ( destDir.equals( srcFile.getParentFile()))
        {
            return  srcFile;
        }

        // Because && binds tighter than ||, force only skips the crucial-location checks; the
        // directory, writability and readability checks always apply.
        if (( force ||
              !PlatformUtil.isOsCrucial( destDir.getAbsolutePath())&&
              !PlatformUtil.isVolumeCrucialDir( destDir.toPath())
           ) &&
            destDir.isDirectory() &&
            Files.isWritable( destDir.toPath()) &&
            (
              force ||
              !PlatformUtil.isOsCrucial( srcFile.getParent())&&
              !PlatformUtil.isVolumeCrucialFile( srcFile.toPath())
            ) &&
            !srcFile.isDirectory() &&
            Files.isWritable( srcFile.toPath()) &&
            srcFile.canRead()
           )
        {
            File destFile = _decollideDestinationFile( destDir, srcFile.getName());
            try {
        // A cheap rename is tried first; when it reports failure, Files.move is called with no
        // options, so an existing destination is not replaced.
        if ( srcFile.renameTo( destFile)) {
            return  destFile;
             }
                else {
                    return  Files.move( srcFile.toPath(), destFile.toPath()).toFile();
                }
            }
            catch ( FileSystemException fsExc) {
    // Exceptions are printed and the method falls through to the null result.
    fsExc.printStackTrace();
            }
            catch ( IOException ioExc) {
    ioExc.printStackTrace();
            }
        }
return  _FAIL_FILE;
    }

    /**
     * Copies a plain file into destDir under a collision-free name, with the same location guard
     * as the move, and returns the copy, srcFile when it is already in destDir, or null on
     * failure.
     */
    public static File
    copyFileIntoDirectory( boolean force, File srcFile, File destDir)
    {
        if ( destDir.equals( srcFile.getParentFile())) {
            return  srcFile;
        }

        if (( force ||
              !PlatformUtil.isOsCrucial( destDir.getAbsolutePath())&&
              !PlatformUtil.isVolumeCrucialDir( destDir.toPath())
           ) &&
            srcFile.canRead() &&
            destDir.isDirectory() &&
            Files.isWritable( destDir.toPath()) &&
            !srcFile.isDirectory())
        {
            File destFile = _decollideDestinationFile( destDir, srcFile.getName());
            try {
                // Files.copy is used unless the file has a Mac resource fork, in which case the
                // system cp is run with -p to keep attributes and -n so it never overwrites.
                if ( !PlatformUtil.isMacResourceForked( srcFile.toPath())) {
                    return  Files.copy( srcFile.toPath(), destFile.toPath(), COPY_ATTRIBUTES_NO_FOLLOW_LINK_OPTIONS ).toFile();
                }
                else
                {
                    CliUtil2.executeCommand( new String[] { "/bin/cp", "-p", "-n", "-v", srcFile.toString(), destFile.toString() } );
                    // The copy is judged only by whether the destination exists afterwards; a
                    // missing destination is raised as an IOException and caught below.
                    if ( !Files.exists( destFile.toPath(), FileUtil.NO__FOLLOW_LINK_OPTIONS)) {
                        throw  new IOException( "copy Mac resource fork failed");
                    }
                    return  destFile;
                }
            }
            catch ( IOException fsExc) {
      fsExc.printStackTrace();
            }
        }
return  _FAIL_FILE;
    }

    /**
     * True when any non-null argument's path string starts with the UNC server prefix; null
     * entries are skipped and an empty argument list gives false.
     */
    public static boolean
    isAnyUncServer( File... testFiles)
    {
        return
        Stream.of( testFiles)
              .filter( Objects::nonNull)
              .anyMatch( uncTest -> uncTest.toString().startsWith( PathNameUtil.UNC_SERVER_DESIGNATOR));
    }

    /**
     * Parses a string into a Path on the default file system, so "a:b" on Windows is retried as
     * "a-b".
     */
    public static Path
    getDefaultPath( String url) {
        try {
            return  FileSystems.getDefault().getPath ( url, StrUtil.NO_STRINGS);
        }
        catch ( InvalidPathException ipExc) {
            // on Windows retry once with the characters it rejects replaced
            String sanitizedUrl = url.replace( '<', '-').replace( '>', '-').replace( ':', '-').replace( '"', '-').replace( '|', '-')
                                     .replace( '?', '-').replace( '*', '-');
            // The retry happens only on Windows, only when sanitizing changed the string and not
            // for a missing UNC share name. The retried string contains none of the replaced
            // characters, so the recursion goes at most one level deep.
            if ( PlatformUtil.IS_JVM_ON_MSWIN &&
                 !url.equals( sanitizedUrl) &&
                 !ipExc.getMessage().contains( "missing sharename")) {
                return  getDefaultPath( sanitizedUrl);
            }
            throw  ipExc;
        }
    }
    /**
     * Tries to return the path as spelled on disk, for writable paths only; any other path, and
     * any IOException, leaves the input unchanged.
     */
    public static Path
    toActualMediaPath( Path matchPath)
    {
        Path  rsltPath = matchPath;

        if ( Files.isWritable( matchPath)) {
try {
            // When the real path differs from the input by PathNameUtil.isEqual, that real path is
            // taken as the on-disk spelling.
            Path realPath = matchPath.toRealPath( FileUtil.NO__FOLLOW_LINK_OPTIONS);
            if ( !PathNameUtil.isEqual( matchPath.toString(), realPath.toString()))
            {
                rsltPath = realPath;
            }
            else
            {
                // Otherwise the parent directory is listed for entries whose names equal the input
                // name ignoring case and whose directory status matches; a root path has no parent
                // and is returned as given.
                final Path matchDirPath = matchPath.getParent();
                if ( matchDirPath == null) { return  rsltPath; }

                final String  mtchName = matchPath.getFileName().toString();
                final boolean mtchIsDir= Files.isDirectory( matchPath, FileUtil.NO__FOLLOW_LINK_OPTIONS);

                final Map<String, Path> ifcsPathMap = new HashMap<String, Path>( );
                try (DirectoryStream<Path> relatedStrm =
                          Files.newDirectoryStream( matchDirPath,
                                                    entryPath ->
                                                    entryPath.getFileName().toString().equalsIgnoreCase( mtchName) &&
                                                    Files.isDirectory( entryPath, FileUtil.NO__FOLLOW_LINK_OPTIONS) == mtchIsDir
                                                    )) {

                    relatedStrm.forEach( relatedPath -> {
                        Path fullRelatedPath = matchDirPath.resolve( relatedPath);
                        ifcsPathMap.put( fullRelatedPath.toString(), fullRelatedPath);
                    });
                }
                // No match keeps the input and logs a message, one match is taken as is, and
                // several matches choose one that PathNameUtil.isEqual accepts against the input,
                // else the input.
                switch ( ifcsPathMap.size()) {
                case 0: {
                    System.err.println( FileUtil.class + ".toActualMediaPath()  " +
                                        "PPN holds no match");
                    break;
                }
                case 1:
                    rsltPath = ifcsPathMap.values().iterator().next();
                    break;
                default:
                  {
                    String matchStr = matchPath.toString();
                    rsltPath = ifcsPathMap.entrySet().stream()
                                                     .filter( ifcsEntry -> PathNameUtil.isEqual( ifcsEntry.getKey(), matchStr))
                                                     .map( Map.Entry::getValue)
                                                     .findAny()
                                                     .orElse( matchPath );
                    break;
                  }
                }
            }
            }
            catch ( IOException ign) {
            }
        }
        return  rsltPath;
    }


    /**
     * When Files.isSameFile throws, the paths count as the same only if they are equal, share a
     * file system and report equal file stores; a second failure gives false.
     */
    public static boolean
    isSameFile( Path pathA, Path pathB) {
        try { return Files.isSameFile( pathA, pathB); }
        catch ( IOException ign) {
            try { return  pathA.equals( pathB) &&
                          pathA.getFileSystem().equals( pathB.getFileSystem()) &&
                          Objects.equals( Files.getFileStore( pathA), Files.getFileStore( pathB));
            }
            catch ( IOException ign2) {
                return  false;
            }
        }
    }


    /**
     * Throws at the first path that is a symbolic link whose target does not exist; later paths
     * are not checked.
     */
    public static void
    reportBrokenSymlink( Path... pathsToProbe) throws FileNotFoundException {
        for ( Path probePath : pathsToProbe) {
            if ( Files.isSymbolicLink( probePath) &&
                 !Files.exists( probePath, FileUtil.FOLLOW_LINK_OPTIONS)) {
                throw  new FileNotFoundException( "BROKEN SYMLINK=" + probePath);
            }
        }
    }


    /**
     * Returns the fully resolved target of a symbolic link, or null when the path is not a link or
     * cannot be resolved.
     */
    public static Path
    followSymlink( String symAndMaybeFollowPath) {
        Path  symMatchPath = FileUtil.getDefaultPath( symAndMaybeFollowPath);
        if ( Files.isSymbolicLink( symMatchPath)) {
            try {
                return  symMatchPath.toRealPath( FileUtil.FOLLOW_LINK_OPTIONS);
            }
            catch ( IOException ign) { }
        }
return  null;
    }


    public static File[]
    toFiles( Collection<File> files) {
        return  Util.createArray( File.class, files);
    }


    /**
     * Builds one File per path string, keeping positions; with nullNotExists set, a path that does
     * not exist leaves null in its slot.
     */
    public static File[]
    transformToFiles( boolean nullNotExists, String... filePaths) {

        File[] result;
        switch ( filePaths.length)
        {
        case 0:
            // No path strings give the shared empty array.
            result = FileUtil.NO_FILES;
            break;

        case 1: {
            File theFile = new File( filePaths[0]);
            result = new File[] { ((!nullNotExists || theFile.exists()) ? theFile : null) };
            break;
        }
        default:
        {
            result = new File[ filePaths.length];
            for ( int ix = 0 ;  ix < filePaths.length;  ix += 1) {
                File theFile = new File( filePaths[ ix]);
                result[ ix] = ((!nullNotExists || theFile.exists()) ? theFile : null);
            }
            break;
        }}

        return  result;
    }

    /**
     * True when the location is writable and has more free space than asked for; any request of
     * zero or less passes once the writability check succeeds.
     */
    public static boolean
    isSpaceAvailable( File dirOrDmyFile, long assertAvalilable, boolean enableParanoidProbe)
{
        if ( Files.isWritable( dirOrDmyFile.toPath())) {
            if ( assertAvalilable <= 0L) { return  true; }

            long dueSize = assertAvalilable;

            // The free space must exceed the request strictly, so a request equal to the free
            // space fails.
            if ( dueSize < dirOrDmyFile.getFreeSpace()) {
                if ( !enableParanoidProbe) { return  true; }
                // The paranoid probe treats dirOrDmyFile as a directory, creates a timestamp-named
                // file in it, sets its length to the request and checks the length stuck; the
                // finally block deletes the probe file whatever happens.
                File dmyFile = new File( dirOrDmyFile, "size-avail-test-" + System.currentTimeMillis());
                try ( RandomAccessFile seekableFile = new RandomAccessFile( dmyFile, "rws")) {

                  seekableFile.setLength( assertAvalilable);
                  if ( seekableFile.length() == assertAvalilable) { return  true; }
                }
                catch ( IOException ign) { }
                finally { dmyFile.delete(); }
            }
        }

        return  false;
    }

    /**
     * Formats a byte count with a sign and binary units, with two decimals for TB and GB and one
     * for MB and KB.
     */
    public static String
    humanizeByteSize( long maybeByteSize) {
        String signStr= (( maybeByteSize < 0L) ? "-" : "");
        long absCount = Math.abs( maybeByteSize);
        String units, value;

        if ( absCount == 0L    ) {
            return  "None";
        }
        // These values, including Long.MIN_VALUE whose absolute value stays negative, are treated
        // as markers of an unknown size.
        if ( maybeByteSize == -1L ||
             maybeByteSize == Long.MIN_VALUE ||
             maybeByteSize == Long.MAX_VALUE   ) {
            return  "Unknown Size";
        }

        if ( absCount >= 1L << 40) {
            units = "TB";
            value = StrUtil.formatDecimal_1_2( absCount * 1.0 / (1L << 40));
        }
        else
        if ( absCount >= 1L << 30) {
            units = "GB";
            value = StrUtil.formatDecimal_1_2( absCount * 1.0 / (1L << 30));
        }
        else
        if ( absCount >= 1L << 20) {
            units = "MB";
            value = StrUtil.formatDecimal_1_1( absCount * 1.0 / (1L << 20));
        }
        else
        if ( absCount >= 1L << 13) {
            units = "KB";
            value = StrUtil.formatDecimal_1_1( absCount * 1.0 / (1L << 10));
        }
        else {
            // Only this unit carries a leading space, because the value is concatenated straight
            // onto it.
            units = " bytes";
            value = StrUtil.formatWhole( absCount);
        }

        return  Concat.toStr( signStr, value, units);
    }

    public static boolean
    isHidden( String fileName)
    {
        // Hidden means the name starts with a dot; null or empty names are not hidden.
        return  ( (( fileName != null) && !fileName.isEmpty()) &&
                  fileName.charAt( 0) == '.'
                 );
    }


    public static boolean
    isHidden( String path, String fileName)
{
        boolean  hiddenWorkaround =
            isHidden( fileName);

        if ( hiddenWorkaround) { return  true; }

        // A dot-name anywhere in the path also counts, so a file inside a dot folder is hidden.
        hiddenWorkaround = path.contains( _HIDDEN_DOT_FOLDER_FRAGMENT);
        if ( hiddenWorkaround) { return  true; }

        return  false;
    }


    public static boolean
    isHidden( File file)
{
        return  FileUtil.isHidden( file.getName());
    }


    /**
     * Only the last name element is tested, not the folders above it.
     */
    public static boolean
    isHidden( Path filePath) {
        Path file = filePath.getFileName();
        return  FileUtil.isHidden( file.toString());
    }



    public static boolean
    isReadable( String pathName) {
        return  Files.isReadable( getDefaultPath( pathName));
    }


    /**
     * Inflates the expected size by a quarter, so 800 becomes 1000, and when that reaches the free
     * space of the system temp directory the file is made in the fallback directory instead.
     */
    public static File
    createFilePossiblyTemp( long incomingDataSizeExpected, File tempDirBackupFallback, String filePrefix, String fileExt)
    throws IOException {

        boolean  createWithTempDir = false;
long incomingFudge = incomingDataSizeExpected / 4L;
                   incomingDataSizeExpected += incomingFudge;
long tempSpace = _getFreeTmpSize();

        if ( incomingDataSizeExpected >= tempSpace) {
            createWithTempDir = true;
        }

        return
        ( createWithTempDir ? File.createTempFile( filePrefix, fileExt, tempDirBackupFallback) : File.createTempFile( filePrefix, fileExt));
    }


    /**
     * Path variant with the same quarter inflation and choice of directory, passing the given
     * attributes to the created file.
     */
    public static Path
    createPathPossiblyTemp( long incomingDataSizeExpected, Path tempDirBackupFallback, String filePrefix, String fileExt, FileAttribute<?>... fileAttrs)
    throws IOException {

        boolean  createWithTempDir = false;
long incomingFudge = incomingDataSizeExpected / 4L;
                   incomingDataSizeExpected += incomingFudge;
long tempSpace = _getFreeTmpSize();

        if ( incomingDataSizeExpected >= tempSpace) {
            createWithTempDir = true;
        }

        return
        ( createWithTempDir ? Files.createTempFile( tempDirBackupFallback, filePrefix, fileExt, fileAttrs) : Files.createTempFile( filePrefix, fileExt, fileAttrs));
    }

 /**
  * On Mac and Windows the temp space is reported as Long.MAX_VALUE, so the callers above keep the
  * default temp directory unless the inflated size reaches that value.
  */
 private static long
    _getFreeTmpSize()
 {
if ( PlatformUtil.IS_JVM_ON_MAC   ||
               PlatformUtil.IS_JVM_ON_MSWIN
                ) {
            return  Long.MAX_VALUE;
        }

        // Elsewhere the free space of the directory named by java.io.tmpdir is measured.
        File sysTmpDir = new File( System.getProperty( "java.io.tmpdir"));

        return  sysTmpDir.getFreeSpace();

    }


}
