/*
 * Imports the chosen files and directories into the browser inventory as a cancelable background
 * task. run turns each input File into an absolute Path, following one symbolic link step when
 * enabled, and keeps only paths that exist. These are split into a directory set and a file set.
 * walkAdd walks every directory tree to collect all directories, after nested roots are dropped by
 * _removeChildPaths, lists the remaining entries of each directory and passes the results to
 * completed. completed merges folders, records the roots, adds files to the inventory and marks
 * them existing, then posts selection and tab changes to the Swing event thread. Cancel is checked
 * between phases and stops the task early.
 */
package oz.zomg.fileaxy.task;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.io.FilePathVisitAdapter;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.core.folder.Folder;
import oz.zomg.fileaxy.core.folder.FolderCentral;

@SuppressWarnings({"WeakerAccess", "unused"})
public class CancelTask_Import extends ABrowserCancelTask {
    private final EInventorySelect fInventorySelectEnum;
    private final File[] fFilesOrDirs;
    private final Regfi[] fPrevInventoryRfs;

    //------------------------------------------------------------------------------------------------------------------
    public enum EInventorySelect{
        /**
         * Selects every entry returned by the inventory add.
         */
        IMPORTED,
        /**
         * Selects only added entries that were absent from the inventory snapshot taken when the
         * task was constructed.
         */
        INTRODUCED,
        /**
         * Leaves the selection unchanged.
         */
        NONE
    }

    //------------------------------------------------------------------------------------------------------------------
    public CancelTask_Import(
        final FilesBrowser browser,
        final EInventorySelect inventorySelectEnum,
        final File[] filesOrDirs
    ) {
        super("Importing files", browser);
        this.fInventorySelectEnum = inventorySelectEnum;
        this.fFilesOrDirs = filesOrDirs;
        // The snapshot is taken only for INTRODUCED, because completed reads it only in that case;
        // for other modes it stays null.
        this.fPrevInventoryRfs = (inventorySelectEnum == EInventorySelect.INTRODUCED) ? browser.getInventory().copyRfs() : null;
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void run() {
        final Set<Path> dirPaths = SetFactory.createHashing();
        final Set<Path> filePaths = SetFactory.createHashing();

        // Both persister settings are read once and apply to the whole import.
        final boolean isFollowSymLinks = provideFilesBrowser().getPersister().isFollowingSymLink();
        final boolean isHiddenAllowed = provideFilesBrowser().getPersister().isImportingHidden();

        // Sorts the caller's array in place, because the constructor stores the reference rather
        // than a copy.
        Arrays.sort(fFilesOrDirs);
        for (final File file : fFilesOrDirs) {
            //  Immediately transform "File" to "Path".  Thereafter, work exclusively with "Path".
            Path filePath;
            {
                Path path = file.toPath();
                // resolveSibling resolves a relative link target against the link's parent
                // directory, while an absolute target replaces it. A link that cannot be read
                // becomes null and is skipped below.
                if (isFollowSymLinks && Files.isSymbolicLink(path)) {
                    try {
                        path = path.resolveSibling(Files.readSymbolicLink(path));
                    } catch (IOException e) {
                        path = null;
                    }
                }
                filePath = path;
            }
            //  Keep only existing paths, made absolute and split into directories and files.
            if (filePath != null && Files.exists(filePath, FileUtil.NO__FOLLOW_LINK_OPTIONS)) {
                if (!filePath.isAbsolute()) {
                    filePath = filePath.toAbsolutePath();
                }
                (Files.isDirectory(filePath) ? dirPaths : filePaths).add(filePath);
            }
        }
        if (isCanceled()) {
            return;
        }

        walkAdd(dirPaths, filePaths, isFollowSymLinks, isHiddenAllowed);
    }

    //------------------------------------------------------------------------------------------------------------------
    private void walkAdd(final Set<Path> dirPaths, final Set<Path> filePaths, final boolean isFollowSymLinks, final boolean isHiddenAllowed) {
        //  Because a directory and its children may be selected by the user, exclude
        //    children from further iteration.
        final Path[] dirsAll = _walkAllDirectoryPaths(
            this,
            isFollowSymLinks,
            isHiddenAllowed,
            dirPaths
        );
        if (isCanceled()) {
            return;
        }
        final Set<Path> dirs = SetFactory.createHashing(dirsAll);
        final Stream.Builder<Path> filesSB = Stream.builder();
        // Keeps directory entries that are not themselves walked directories and, unless hidden
        // files are allowed, are not hidden.
        final DirectoryStream.Filter<Path> pathGuardTest = p -> !dirs.contains(p) && (isHiddenAllowed || !FileUtil.isHidden(p));
        for (int i = 0; i < dirsAll.length; ++i) {
            if (isCanceled()) {
                return;
            }
            // Progress counts directories listed, not files found.
            setProgress(i, dirsAll.length);

            final Path dirPath = dirsAll[i];
            try (final DirectoryStream<Path> pathStream = Files.newDirectoryStream(dirPath, pathGuardTest)) {
                for (final Path filePath : pathStream) {
                    filesSB.accept(filePath);
                }
            } catch (final DirectoryIteratorException | IOException ex) {
                // A directory that fails to list is reported and skipped, and the loop goes on
                // with the next one.
                System.err.println(ex.getMessage());
            }
        }
        if (isCanceled()) {
            return;
        }

        // The names are captured before the sets are cleared. dirPaths has by now lost any root
        // nested under another root, because _removeChildPaths edits the same set.
        final String[] pathNamesRoot = StrUtil.toStrings(dirPaths);
        final String[] pathNamesDir = StrUtil.toStrings(dirsAll);
        dirPaths.clear();
        dirs.clear();
        // Explicitly chosen files come first in sorted order, followed by listed files in walk
        // order.
        final File[] files = Stream.concat(
            filePaths.stream().sorted().map(Path::toFile)
            ,filesSB.build().map(Path::toFile)
        ).toArray(FileUtil.ARRAY_FACTORY);
        filePaths.clear();
        completed(
            pathNamesRoot,
            pathNamesDir,
            files
        );
    }

    private void completed(
        final String[] pathNamesRoot,
        final String[] pathNamesDir,
        final File[] files
    ) {
        //  In either case, add all folders, but only select the newly added accessions if requested.
        FolderCentral.INSTANCE.mergeImported(pathNamesDir);
        final FilesBrowser browser = provideFilesBrowser();
        browser.getPathsImported().addPaths(pathNamesRoot);
        // The add receives this task as its cancelable and returns the entries it added, which are
        // used for both selection and marking.
        final Regfi[] rfsAdded = browser.getInventory().doAdd(
            this,
            files
        );
        final Regfi[] rfsToSelect;
        switch (fInventorySelectEnum) {
            case IMPORTED: {
                rfsToSelect = rfsAdded;
                break;
            }
            case INTRODUCED: {
                //  Select only the added files that were not in the previous inventory.
                final Set<Regfi> rfsDifference = SetFactory.createHashing(rfsAdded);
                // Example: a previous inventory {A, B} and added {B, C} leave {C} to select.
                rfsDifference.removeAll(Arrays.asList(fPrevInventoryRfs));
                rfsToSelect = RfUtil.createArray(rfsDifference);
                break;
            }
            default: {
                rfsToSelect = null;
                break;
            }
        }

        //  Mark the folders of the root and walked directory paths as existing.
        Stream.concat(
            Stream.of(pathNamesRoot),
            Stream.of(pathNamesDir)
        )
        .map(FolderCentral::getFolder)
        .forEach(Folder::setExist);
        //  Mark the added files as existing.
        ContentAccess.setExist(rfsAdded);

        // Null only for NONE, so nothing is posted in that case.
        if (rfsToSelect != null) {
            SwingUtilities.invokeLater(() -> {
                provideFilesBrowser().getCommander().select(
                    true,
                    rfsToSelect
                );
            });
        }

        // When the import leaves the inventory empty, the path tab is brought forward on the event
        // thread.
        if (browser.getInventory().isEmpty()) {
            SwingUtilities.invokeLater(() -> {
                provideFilesBrowser().getCommander().viewTab(EAssociation.PATH);
            });
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    private static Path[] _walkAllDirectoryPaths(final Cancel.Cancelable CAN,
                                                 final boolean followLinks,
                                                 final boolean isHiddenAllowed,
                                                 final Set<Path> pathSet) {
        // Collects every directory under the given roots with a single shared visitor, so dirPaths
        // builds up across all walks. Hidden directories are judged by a leading dot in the name,
        // and roots are always kept.
        final var dirPaths = new ArrayList<Path>(128);
        final var visitor = new FilePathVisitAdapter(followLinks) {
            // Example: with hidden directories disallowed, ".git" under a root is skipped together
            // with its subtree, unless ".git" is itself one of the roots.
            @Override
            public FileVisitResult preVisitDirectory(Path dirPath, BasicFileAttributes attrs) throws IOException {
                if (CAN.isCanceled()) {
                    return FileVisitResult.TERMINATE;
                }
                //  Filter out hidden directories.
                if (isHiddenAllowed
                ||  pathSet.contains(dirPath)) {
                    dirPaths.add(dirPath);
                    return FileVisitResult.CONTINUE;
                } else {
                    final String filename = dirPath.getFileName().toString();
                    if (filename.isEmpty() || filename.charAt(0) != '.') {
                        dirPaths.add(dirPath);
                        return FileVisitResult.CONTINUE;
                    } else {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                }
            }

            @Override
            public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) throws IOException {
                //  Only directories are collected here.
                return FileVisitResult.CONTINUE;
            }
        };
        // Only outermost roots are walked, so a directory selected together with its parent is not
        // walked twice.
        for (final Path path : _removeChildPaths(pathSet)) {
            if (CAN.isCanceled()) {
                break;
            }
            try {
                // The depth is unlimited. An IOException on one root is printed, and the loop
                // continues with the next root.
                Files.walkFileTree(
                    path
                    ,(!followLinks ? DirectoryUtil.NO_FOLLOW_LINK_OPTION_SET : DirectoryUtil.FOLLOW_LINK_OPTION_SET)
                    ,Integer.MAX_VALUE
                    ,visitor
                );
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }
        return Util.createArray(Path.class, dirPaths);
    }

    // Removes roots that lie under another root, both from the given set and from the returned
    // sorted array. Each sorted path is compared by path components with the last kept path: {/a,
    // /a/b, /c} yields [/a, /c].
    private static Path[] _removeChildPaths(final Set<Path> pathSet) {
        // An empty set returns the shared empty array and leaves the set untouched.
        if (pathSet.isEmpty()) {
            return FileUtil.NO_PATHS;
        }
        final Path[] pathsAll = Util.createArray(Path.class, pathSet);
        Arrays.sort(pathsAll);

        Path pathPrev = pathsAll[0];
        for (int i = 1; i < pathsAll.length; ++i) {
            final Path pathCurrent = pathsAll[i];
            if (pathCurrent.startsWith(pathPrev)) {
                pathSet.remove(pathCurrent);
            } else {
                pathPrev = pathCurrent;
            }
        }
        final Path[] pathsReduced = Util.createArray(Path.class, pathSet);
        Arrays.sort(pathsReduced);
        return pathsReduced;
    }
}
