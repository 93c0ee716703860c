/*
 * Static helpers that give every part of the program one view of a folder. renamedExternallyTo
 * compares a path with its name on the media and, when they differ, moves inventory entries in
 * every files browser and updates FolderCentral. The getSpecialFolderIcon overloads turn folder
 * flags into one icon. The portal methods treat a name wrapped in PORTAL_INDICATOR as a link into
 * known folders. filterFolders drops hidden folders, and the series-controller methods push a
 * folder's ordered children onto every path series controller that holds it.
 */
package oz.zomg.fileaxy.core.folder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.Icon;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.Browsers;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.Associator_Path;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.SeriesController_Path;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfCentral;
import oz.zomg.fileaxy.core.file.RfUtil;

/// Gives the different uses of a "folder" (eg. as a container of Regfi's, in a hierarchy,
/// having a portal name) an uniform view of a folder
/// 
public class FolderUtil implements Design.Utility
{
    public static final String PORTAL_INDICATOR = "==";
        
    /**
     * Inside a portal name this marker stands for a path separator, so "==a..b==" points into
     * folders ending with a, slash, b.
     */
    public static final String PORTAL_INNER_SLASH = "..";
    
    public static final String PORTAL_CONVENTION_FRAGMENT = "By convention, naming with a prefix of " + PORTAL_INDICATOR + " and a postfix of " + PORTAL_INDICATOR + " any already<BR>"
                                                                + "known folder names, designates a Portal into them.  Ex. "+ PORTAL_INDICATOR +"images"+ PORTAL_INDICATOR +"";
    
    /**
     * While false, both isPortal overloads return false, and getPortalIntoPathNames fails its
     * assertion when assertions are on.
     */
    public static final boolean IS_PORTAL_POSSIBLE = true;

    public static final boolean IS_FOLLOW_EXTERNALLY_CHANGED_CASE_PPN = true;

    /**
     * While true, the rename loop in renamedExternallyTo climbs through parent pairs. While false,
     * the loop body runs only once.
     */
    private static final boolean _IS_CHECK_GRAND_PARENTS = true;

    private FolderUtil() {}

    /** @return the actual media path name of the nearest writable path whose name differs on the media, or null */
    public static String renamedExternallyTo(boolean forFolders, Path path)
    {
        // Stays null when path is null, not writable, or no writable ancestor has a different name
        // on the media.
        String nameToReturn = null;
        
        if (   path != null
            && Files.isWritable(path))
        {
            // assumes readable
            Path actualPath = FileUtil.toActualMediaPath(path);  
            String pathName = path.toString();
            String newName = actualPath.toString();
            // The same name on the media means this level was not renamed, so the search moves up
            // to the parent and ends at a null parent or at an ancestor that is not writable.
            if (PathNameUtil.isEqual(pathName, newName)) 
            {
                return renamedExternallyTo(forFolders, path.getParent());
            }
            nameToReturn = newName;
            
            // When forFolders is false, only the new name is reported, and neither browsers nor
            // FolderCentral are touched.
            if (forFolders)//name was changed
            {
                // When the new name is already a known folder, the old entries are moved under it
                // and the old directory is dropped rather than renamed.
                if (FolderCentral.INSTANCE.isPresent(newName))
                {
                    // Collects every Regfi whose parent is the old path or lies below it, sorted
                    // so that each browser receives the same order.
                    Regfi[] regfisWithDir = RfCentral.stream()
                                                     .filter( rf -> PathNameUtil.isEqualOrChild(pathName, rf.getParentPathName()) )
                                                     .sorted()
                                                     .toArray(Regfi.ARRAY_FACTORY);
                    if (regfisWithDir.length != 0)
                    {
                        for (FilesBrowser browser : Browsers.getFilesBrowsers())
                        {
                            File[] proxyVirtualDirs = Stream.of(regfisWithDir)
                                                            .filter( rf -> browser.getInventory().contains(rf) ) // only those within this browser's inventory
                                                            .map( rf->RfCentral.getRf(Concat.toStr(newName, rf.getParentPathName().substring(newName.length())), rf.getFileName())) 
                                                            .map(Regfi::createFileSpec)
                                                            .toArray(FileUtil.ARRAY_FACTORY);
                            if (proxyVirtualDirs.length != 0)
                            {
                                // Removes the whole collected set from this browser's commander
                                // and then imports the renamed specs without recursion.
                                browser.getCommander().remove(regfisWithDir);
                                browser.getCommander().nonrecursiveImport(proxyVirtualDirs);
                            }
                        }
                    }
                    FolderCentral.INSTANCE.deletedDirectory(path.toFile());
                    
                    return nameToReturn;
                }

                File newDir = actualPath.toAbsolutePath().toFile();
                File oldDir =    path.toAbsolutePath().toFile();
                // Renames the directory first and then each pair of parents in turn. It stops when
                // the new side runs out of parents or FolderCentral reports that a pair was not
                // renamed.
                do
                {
                    if (newDir == null) break;
                    if (!FolderCentral.INSTANCE.renamedDirectory(oldDir, newDir)) break;
                    
                    if (_IS_CHECK_GRAND_PARENTS)
                    {
                        oldDir = oldDir.getParentFile();
                        newDir = newDir.getParentFile();
                    }
                }
                while (_IS_CHECK_GRAND_PARENTS);
            }
        }

        return nameToReturn;
    }
    
    
    /// Obtain whether any of the given Files are a file managed by an Inventory by checking their names
    ///
    static boolean isAnyRegularFile(boolean notUsingPlatformFiles, File... files)
    {
        // Returns false at once when notUsingPlatformFiles is true. Otherwise only the
        // non-directory files are turned into Regfis, and it is true when any browser inventory
        // contains any of them.
        Regfi[] rfs = !notUsingPlatformFiles//~ignoreDirs
                       ? RfUtil.transformToRfs(files, Fn.not( DirectoryUtil::isDirectory ))
                       : Regfi.NO_RFS;
        return    !notUsingPlatformFiles
               && Browsers.stream()
                          .map(FilesBrowser::getInventory)
                          .anyMatch( i->i.containsAny(rfs) );
    }
    
    
    
    public static Icon getSpecialFolderIcon(FilesBrowser viewer, File folder,
                                            boolean isTrashDir,
                                            boolean isHome,
                                            boolean isPartition,
                                            boolean isProtected,
                                            boolean isFavorited,
                                            boolean exists,
                                            boolean isPresent)
    {
        // Tests run in a fixed priority and the first match wins, so a favorited trash directory
        // still gets the trash icon.
        if (isTrashDir) return Constants.ICON_FOLDER_TRASH;
        if (isHome) return Constants.ICON_HOME;
        // For a partition the protected flag only picks the drive variant, and the favorite test
        // is never reached.
        if (isPartition) return isProtected ? Constants.ICON_DRIVE_PROTECT : Constants.ICON_DRIVE;
        if (isFavorited) return !viewer.getPathsFavorited().isProtected(folder) ? Constants.ICON_FOLDER_FAVORITE : Constants.ICON_FOLDER_PROTECT_FAVO;
        // Tests after this line need the folder to exist: a missing folder that is not trash,
        // home, a partition or a favorite is always shown disabled.
        if (!exists) return Constants.DISABLE_ICON_FOLDER;
        if (    PlatformUtil.isOsCrucial(folder.toString()) 
            || PlatformUtil.isVolumeCrucialDir(folder.toPath())) return Constants.ICON_FOLDER_OS_CRUCIAL;
        if (isProtected) return Constants.ICON_FOLDER_PROTECT;
        // A dot-prefixed name marks the folder hidden, and this wins over portal and present
        // status.
        if (folder.getName().startsWith(".")) return Constants.ICON_FOLDER_HIDDEN;
        if (isPortal(folder)) return Constants.ICON_PORTAL;
        if (isPresent) return Constants.ICON_FOLDER_PRESENT;

        return Constants.ICON_FOLDER;
    }


    /**
     * Derives the flags from the folder and the viewer. isPresent is always false here, so this
     * overload never returns the present-folder icon.
     */
    public static Icon getSpecialFolderIcon(FilesBrowser viewer, File folder)
    {
        boolean isTrashDirectory = folder.equals(TheApplication.INSTANCE.getGlobalPersister().getTrashDirectory());
        boolean isHomeBase = DirectoryUtil.USER_HOME_DIR.equals(folder);
        // The home directory is never treated as a filesystem root, so it keeps the home icon.
        boolean isFsRoot = !isHomeBase 
                         && _isFsRoot(folder);

        boolean isFavorited = viewer.getPathsFavorited().isFavorite(folder);
        boolean isExists = Files.exists(folder.toPath(), FileUtil.NO__FOLLOW_LINK_OPTIONS); 
        // A favorited folder is never counted as protected, so a favorited root that is not
        // writable gets the plain drive icon.
        boolean isProtected = (   !isExists
                               || !Files.isWritable(folder.toPath()))
                           && !isFavorited;
        boolean isPresent = false;

        return getSpecialFolderIcon(viewer, folder, isTrashDirectory, isHomeBase, isFsRoot, isProtected, isFavorited, isExists, isPresent);
    }

    /**
     * True for a mounted volume, for a file with no parent, or when the absolute path equals its
     * own partition name.
     */
    private static boolean _isFsRoot(File file)
    {
        if (DirectoryUtil.isMountedVolume(file)) return true;
        if (file.getParent() == null) return true;

        String pathName = file.getAbsolutePath();
        return pathName.equals(PathNameUtil.getPartitionName(pathName));
    }
    
    
    /** Sufficient to determine portal status from naming, providing {@link #IS_PORTAL_POSSIBLE} */
    public static boolean isPortal(File folder)
    {
        if (!IS_PORTAL_POSSIBLE) return false; 

        return isPortal(folder.getName());
    }
    
    /**
     * Needs the indicator at both ends, so "==images" alone is not a portal.
     */
    public static boolean isPortal(String folderName)
    {
        if (!IS_PORTAL_POSSIBLE) return false; 

        return    folderName.startsWith(PORTAL_INDICATOR)
               && folderName.endsWith(PORTAL_INDICATOR);
    }

    /** List of directories into which the given portal folder, links to.  may be empty,
        no need to filter directories.
        
        @return PathName in place of folder's name.
     */
    public static String[] getPortalIntoPathNames(File portalFolder)
    {
        assert (isPortal(portalFolder));
        final int paren = PORTAL_INDICATOR.length();
        String name = portalFolder.getName();
        // Strips the indicator from both ends and turns inner markers into slashes. For
        // "==images==" the suffix becomes a slash followed by "images".
        String innerPath = name.substring(paren, name.length() - paren)
                               .replace(PORTAL_INNER_SLASH, PathNameUtil.SLASH_STRING);

        String indirectSuffix = PathNameUtil.SLASH_STRING + innerPath;
        String[] portalHomePathNames;

        // Holds the monitor of FolderCentral.INSTANCE while the stream runs, so the matches come
        // from one pass over its folders.
        synchronized (FolderCentral.INSTANCE)
        {
            // Every known folder whose absolute path ends with the suffix is a target. The result
            // is empty when none match, including before any folders are known.
            portalHomePathNames = FolderCentral.INSTANCE.stream()
                                                        .map(Folder::getAbsolutePathName)
                                                        .filter( p->p.endsWith(indirectSuffix) )
                                                        .toArray(StrUtil.ARRAY_FACTORY);
        }

        // assumes the name already exists somewhere, it's not startup safe
        return portalHomePathNames;
    }





    public static Folder[] filterFolders(FilesBrowser viewer, Folder[] folders)
    {
        // A null array becomes the shared empty array. An empty array, a null viewer, or a
        // persister importing hidden files returns the given array unchanged.
        if (folders == null) return Folder.NO_FOLDERS;
        if (   folders.length == 0
            || viewer == null
            || viewer.getPersister().isImportingHidden()
           )
        {
            return folders;
        }

        // Counting first lets the common case with no hidden folders return the original array
        // without copying.
        int hiddenFolderCount = 0;
        for (Folder folder : folders)
        {
            if (folder.isHidden()) hiddenFolderCount++;
        }

        if (hiddenFolderCount == 0) return folders;

        return Stream.of(folders)
                     .filter(Fn.not(Folder::isHidden))
                     .toArray(Folder.ARRAY_FACTORY);
    }
    
    /** Set the child folders of the given folder onto every applicable path series controller
     */
    public static void conformApplicableScpChildFolders(File folderPresent)
    {
       Folder folder = FolderCentral.getFolder(folderPresent);
       // The ordered children are fetched once, and the same array is handed to every matching
       // controller.
       Folder[] childFolders = folder.getOrderedChildFolders(); 
       getApplicableScpStream(folderPresent)
               .forEach(s->s.setChildFolders(childFolders));
    }

    public static Stream<SeriesController_Path> getApplicableScpStream(File folderPresent)
    {
        // Lazy stream: for every browser it takes the PATH associator, cast to Associator_Path,
        // and yields its controller only when the associator has the folder.
        return Browsers.stream()
                       .map(b->b.getAssociator(EAssociation.PATH))
                       .map(Associator_Path.class::cast)
                       .filter(ap->ap.has(folderPresent))
                       .map(ap->ap.get(folderPresent));
    }

}//end class
