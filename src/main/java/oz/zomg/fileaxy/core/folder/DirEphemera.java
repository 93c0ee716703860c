/*
 * Takes a one-time snapshot of a directory when the object is built. The constructor walks one
 * level of the directory with the nested visitor. The visitor splits entries into child directory
 * paths and file attributes, and records symlinked child directories in the outer set they share.
 * The File overrides answer readability, existence and modification time from the supplied
 * attributes instead of the disk. The listing methods serve the captured arrays, optionally
 * dropping hidden entries and symlinks according to the browser's persisted preferences. An
 * unreadable directory or a failed walk leaves the snapshot empty and unsurveyed, so listings
 * return null or empty arrays.
 */
package oz.zomg.fileaxy.core.folder;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.io.FilePathVisitAdapter;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.Persister;

/**
 * DirEphemera = (SurveyedDirectory + Files)
 */
public class DirEphemera extends File implements Design.Immutable {

    private final BrowserFolderAttributes fBfa;
    /**
     * Written by the visitor during the constructor's walk and holds only child directories that
     * are symbolic links; getChildDirs consults it when links are not followed.
     */
    private final Set<Path> fSymlinkPathSet = SetFactory.createHashing();
    private final Path[] fChildDirPaths;
    private final FileEphemera[] fFileEphemeras;
    /**
     * False when the directory was unreadable or the walk threw, and every listing method checks
     * it first.
     */
    private final boolean fIsSurveyed;

    /**
     * The survey runs eagerly here, so all later queries read captured state instead of the file
     * system.
     */
    DirEphemera(BrowserFolderAttributes bfa) {
        super(bfa.absPathName); // full file path
        assert bfa.absPathName.equals(getAbsolutePath());
        fBfa = bfa;

        // Defaults guarantee non null, which lets us make final
        Path[] childDirPaths = FileUtil.NO_PATHS;
        FileEphemera[] fileEphemeras = new FileEphemera[0];
        boolean isSurveyed = false;

        if (bfa.isDirReadable) {
            try {
                FPVA_Ephemera v = new FPVA_Ephemera();
                // With a maximum depth of 1, walkFileTree reports each immediate subdirectory
                // through visitFile rather than descending, which is why the visitor sorts
                // directories from files itself.
                Files.walkFileTree(toPath(), DirectoryUtil.FOLLOW_LINK_OPTION_SET,
                        1 /* walk one level */, v);
                // These assignments come only after the walk completes, so an IOException leaves
                // all three defaults together and the object reports itself unsurveyed.
                childDirPaths = v.getChildDirPaths();
                fileEphemeras = v.getFileEphemeras();
                isSurveyed = true;

            } catch (IOException ignore) {}
        }
        fChildDirPaths = childDirPaths;
        fFileEphemeras = fileEphemeras;
        fIsSurveyed = isSurveyed;
    }

    public boolean isContainingAnything() {
        return isContainingAnyChildDirs() || isContainingAnyFiles();
    }
    public boolean isContainingAnyChildDirs() {
        return isSurveyable() && fChildDirPaths.length != 0;
    }
    public boolean isContainingAnyFiles() {
        return isSurveyable() && fFileEphemeras.length != 0;
    }

    public File[] getChildDirs() {
        Persister persister = fBfa.filesBrowser.getPersister();
        return getChildDirs(persister.isImportingHidden(),
                persister.isFollowingSymLink());
    }
    public File[] getChildDirs(boolean isImportingHidden, boolean isFollowingSymLink) {
        // Returns an empty array, not null, when unsurveyed, unlike listFiles.
        if (!isSurveyable()) return FileUtil.NO_FILES;

        // hidden dirs
        Predicate<Path> hiddenPreda =
                isImportingHidden ? Fn.truePredicate() : Fn.not(FileUtil::isHidden);

        // symlinks
        Predicate<Path> symlinkPreda =
                isFollowingSymLink ? Fn.truePredicate() : Fn.not(fSymlinkPathSet::contains);

        return Stream.of(fChildDirPaths).filter(hiddenPreda).filter(symlinkPreda)
                .map(Path::toFile).toArray(FileUtil.ARRAY_FACTORY);
    }
    public File[] getFiles() {
        Persister persister = fBfa.filesBrowser.getPersister();
        return getFiles(persister.isImportingHidden(),
                persister.isFollowingSymLink());
    }
    public File[] getFiles(boolean isImportingHidden, boolean isFollowingSymLink) {
        if (!isSurveyable()) return FileUtil.NO_FILES;

        // With no filtering needed, the held array itself is returned, since a FileEphemera[] is
        // already a File[].
        if (isImportingHidden && isFollowingSymLink)
            return fFileEphemeras;

        // hidden files
        Predicate<File> hiddenPreda =
                isImportingHidden ? Fn.truePredicate() : Fn.not(FileUtil::isHidden);

        // symlinks
        Predicate<File> symlinkPreda =
                isFollowingSymLink ? Fn.truePredicate() : Fn.not(f -> ((FileEphemera) f).isSymbolicLink());

        // The cast in the symlink predicate holds because every element was built by the visitor
        // as a FileEphemera.
        return Stream.of(fFileEphemeras).filter(hiddenPreda).filter(symlinkPreda)
                .toArray(FileUtil.ARRAY_FACTORY);
    }

    private boolean isSurveyable() {
        return fIsSurveyed;
    }

    @Override
    public boolean canRead() {
        return fBfa.isDirReadable;
    }
    @Override
    public boolean canWrite() {
        return fBfa.isDirWritable;
    }
    @Override
    public boolean exists() { // trust survey
        return fBfa.isDirExist;
    }
    @Override
    public boolean isDirectory() { // trust survey
        return true;
    }
    @Override
    public boolean isFile() {
        return false;
    }
    @Override
    public long lastModified() { // trust survey
        return fBfa.lastModifiedEpochMs;
    }

    @Override
    public String[] list() {
        // Null matches File.list's result for a directory whose entries cannot be read.
        if (!isSurveyable()) return null;
        // Entries are names, with child dirs first and then files.
        return Stream.concat(
                Stream.of(fChildDirPaths)
                        .map(Path::toFile),
                Stream.of(fFileEphemeras))
            .map(File::getName)
            .toArray(StrUtil.ARRAY_FACTORY);
    }
    @Override
    public File[] listFiles() {
        if (!isSurveyable()) return null;
        return Stream.concat(
                Stream.of(fChildDirPaths)
                        .map(Path::toFile),
                Stream.of(fFileEphemeras))
            .toArray(FileUtil.ARRAY_FACTORY);
    }

    /** File Path Visitor Adapter (Ephemera) */
    private class FPVA_Ephemera extends FilePathVisitAdapter {
        private final List<Path> fChildDirPathList = new ArrayList<>(64);
        private final Map<Path, BasicFileAttributes> fPath_to_AttribMap = new HashMap<>(128);

        private FPVA_Ephemera() {
            super(false);
        }

        private Path[] getChildDirPaths() {
            return Util.createArray(Path.class, fChildDirPathList);
        }
        private FileEphemera[] getFileEphemeras() {
            // HashMap iteration order is arbitrary, so the files are sorted using File's natural
            // ordering by abstract pathname; all of them share this directory as parent, so in
            // effect this orders by name.
            return fPath_to_AttribMap.entrySet().stream()
                    .map(e -> new FileEphemera(e.getKey(), e.getValue()))
                    .sorted()
                    .toArray(FileEphemera[]::new);
        }

        @Override
        public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) throws IOException {

            // Any entry whose attributes are not a directory is kept as a file, except Mac
            // .DS_Store entries, which are dropped.
            if (!attributes.isDirectory()) {
                if (!PlatformUtil.isMac_DS_Store(path))
                    fPath_to_AttribMap.put(path, attributes);
            } else {
                fChildDirPathList.add(path);

                // The link check probes the path itself, because the attributes passed in can
                // describe the link target rather than the link.
                if (Files.isSymbolicLink(path)) {
                    fSymlinkPathSet.add(path);
                }
            }
            return FileVisitResult.CONTINUE;
        }
    }

    /** File as Ephemera (a ghost to be seen or forgotten) */
    private class FileEphemera extends File implements Design.Immutable {

        private final String fFileName;
        private final long fSize;
        private final long fModifEpochMs;
        private final boolean fIsSymbolicLink;

        private FileEphemera(Path path, BasicFileAttributes attributes) {
            // Size and modification time come from the walk's attributes, so later length and
            // lastModified calls never touch the disk; symlink status is probed once here.
            this(path.getFileName().toString(), attributes.size(),
                    attributes.lastModifiedTime().toMillis(),
                    Files.isSymbolicLink(path));
        }
        private FileEphemera(String fileName, long size, long modifEpochMs, boolean isSymbolicLink) {
            // Parenting on the enclosing DirEphemera makes this file's path the directory path
            // plus the name.
            super(DirEphemera.this, fileName);
            this.fFileName = fileName;
            this.fSize = size;
            this.fModifEpochMs = modifEpochMs;
            this.fIsSymbolicLink = isSymbolicLink;
        }

        private boolean isSymbolicLink() {
            return fIsSymbolicLink;
        }

        @Override
        public boolean isDirectory() {
            return false;
        }
        @Override
        public boolean isFile() {
            return true;
        }
        @Override
        public boolean exists() {
            // Answers from the survey moment; a file deleted afterwards still reports true.
            return true;
        }
        @Override
        public String getName() {
            return fFileName;
        }
        @Override
        public long length() {
            return fSize;
        }
        @Override
        public long lastModified() {
            return fModifEpochMs;
        }
    }
}
