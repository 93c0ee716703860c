/*
 * Builds the same path-name-to-Folder map without recursing over folders. It first records the
 * parent of each path, adding ancestors that are not in the input until none are missing. It then
 * inverts that map into each parent's child path names. Finally it builds the folders in reversed
 * sort order, so each child's Folder is already in the map when its parent is created.
 */
package oz.zomg.fileaxy.core.folder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.keyvalue.KeyValueUtil;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.StrUtil;

/** Builds the Folder hierarchy from path names, bottom-most branches first
 */
class FoldersBuilder2 implements Design.Factory
{
    private static final boolean _IS_GROUPED_BY_STREAM = true;

    private final Map<String, Folder> fPathName_to_FolderMap;
    
    
    
    FoldersBuilder2(String[] allPathNames)
    {
        Map<String,String> pathName_to_PpnMap = _pathName_to_PpnMap(new HashMap<>(allPathNames.length * 2), Stream.of(allPathNames));
        // Inverting the path-to-parent map yields each parent's children.
        Map<String, String[]> pathName_to_ChildPathNamesMap = KeyValueUtil.createInverseMultiMappingUsingArrays(pathName_to_PpnMap, String.class);
        // The sentinel key stands for the parent of the slash root and for the seed entry.
        // Removing it from both maps keeps it from being built as a folder or listed as a child.
        String SENTINEL_ROOT = "";
        pathName_to_ChildPathNamesMap.remove(SENTINEL_ROOT);
        pathName_to_PpnMap.remove(SENTINEL_ROOT);
        
        String[] allPathNames2 = StrUtil.toStrings(pathName_to_PpnMap.keySet());  
        // The loop below only looks children up, so this order must place every child before its
        // parent.
        Arrays.sort(allPathNames2, PathNameUtil.SLASH_AWARE_CI_PATH_NAME_COMPARATOR.reversed());// for building bottom-most branches first, otherwise we have to recurse
        fPathName_to_FolderMap = new HashMap<>(allPathNames2.length * 2);
        
        for (String pathName : allPathNames2)
        {
            String[] childPathNames = pathName_to_ChildPathNamesMap.get(pathName);
            int childCount = (childPathNames != null 
                              ? childPathNames.length 
                              : 0);

            Folder folder;
            // No children gives a leaf, one child needs no sorting, and several children are put
            // into case-insensitive path order before lookup.
            switch (childCount)
            {
                case 0:
                    folder = new Folder(pathName);
                    break;
                case 1:
                    folder = new Folder(pathName, new Folder[]{ fPathName_to_FolderMap.get (childPathNames[0]) });
                    break;
                default:
                    Arrays.sort(childPathNames, PathNameUtil.SLASH_AWARE_CI_PATH_NAME_COMPARATOR);

                    Folder[] childFolders = new Folder[childCount];  
                    for (int i = 0;  i < childCount;  i++)
                    {
                        String childPathName = childPathNames[i];                       
                        childFolders[i] = fPathName_to_FolderMap.get(childPathName);
                    }
                    folder = new Folder(pathName, childFolders);
                    break;
            }

            // Stored so that parents later in the loop can fetch this folder by path name.
            fPathName_to_FolderMap.put(pathName, folder);
        } 
    }
                                                  
    
    Map<String/*PathName*/, Folder> getPathName_to_FolderMap() 
    {
        return fPathName_to_FolderMap;
    }
    
    private static Map<String, String> _pathName_to_PpnMap(Map<String, String> ppnMap, Stream<String> stream)
    {
        // Seeds the sentinel so that containsKey filters it out and it is never queued as a parent
        // to visit.
        ppnMap.put("","");
        // Maps each path to its parent, a root to a slash, and the slash root itself to the empty
        // sentinel. Parents not yet keyed are fed into
        // another pass, so every ancestor ends up keyed; the recursion ends when a pass adds none.
        Set<String> parents = stream.map( pathName -> {
                                                        String ppn = PathNameUtil.getParentPathName(pathName);
                                                        // A null parent means a root. The slash root maps to
                                                        // the sentinel, and any other root maps to the
                                                        // slash.
                                                        ppnMap.put(pathName, ppn != null ? ppn : (PathNameUtil.SLASH_STRING.equals(pathName) ? "" : PathNameUtil.SLASH_STRING)); 
                                                        return ppn;
                                                      } )
                                    .filter(Objects::nonNull)
                                    .filter(Fn.not(ppnMap::containsKey ))
                                    .collect(SetFactory.into());
        // Each pass handles only newly found parents, so the recursion depth follows the depth of
        // the deepest path.
        return !parents.isEmpty() ? _pathName_to_PpnMap(ppnMap, parents.stream()) : ppnMap;
    }
}
