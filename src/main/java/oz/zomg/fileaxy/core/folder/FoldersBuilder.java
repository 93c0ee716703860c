/*
 * Builds a tree of Folder objects from a flat list of path names in two phases. First, each name
 * is split into parts, the part lists are sorted, and a recursive grouping pass maps every parent
 * path name to the names of its child folders, with an empty array for a leaf. Then each input
 * path name is built into a Folder by recursion through that map. Every Folder is stored in
 * fPathName_to_FolderMap, so a subtree shared by several inputs is created once. The child-name
 * map must exist before folder creation starts, as the constructor orders it.
 */
package oz.zomg.fileaxy.core.folder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.DelimitUtil;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;

/// Builder of a Tree of Folder's (allows duplicate names)
/// 
class FoldersBuilder implements Design.Factory
{
    
    private static final boolean _IS_STRICT_MAP = true;

    private static final boolean _UNC_PATHS_BUG_FIXED = false;

    private static final boolean _DEBUG = false;

    /**
     * One builder shared across the recursion. It is reset right after each child path is read and
     * before the recursive call, which uses it again.
     */
    private final StringBuilder fScratchSb = new StringBuilder(128);
    
    
    /**
     * Keyed by the path names that _partialPathName produces. The value is an array of child
     * folder names, empty for a leaf.
     */
    private final Map<String, String[]> fPpn_to_ChildFolderNamesMap; 

    private final Map<String/*PathName*/, Folder> fPathName_to_FolderMap;
    
    private final Folder[] fOrderedFolders;
    
    
    /**
     * Both maps must be ready before createFolders runs, because the recursion reads the first map
     * and writes into the second.
     */
    FoldersBuilder(String[] allPathNames)
    {
        fPpn_to_ChildFolderNamesMap = createParentPathName_to_ChildFolderNamesMap(allPathNames);
        fPathName_to_FolderMap = new HashMap<>(allPathNames.length * 2);
        fOrderedFolders = createFolders(allPathNames);
    }

    private Folder[] getOrderedFolders()
    {
        return fOrderedFolders;
    }
    
    Map<String/*PathName*/, Folder> getPathName_to_FolderMap() 
    {
        return fPathName_to_FolderMap;
    }
    /**
     * @throws IllegalArgumentException
     */
    private Folder[] createFolders(String[] pathNames)
    {
        Folder[] result;

        result = new Folder[pathNames.length];
         
        // Runs from the last path name to the first, and slot i of the result always holds the
        // Folder for pathNames[i].
        for (int i=pathNames.length;  0 != i;  )
        {
            i--;
            result[i] = createFolderRecursion(pathNames[i], 0);
        }
        
        return result;
    }
    
    
    
    private Folder createFolderRecursion(String pathName, int depth)
    {   
        Folder result;
        // Three cases: a known parent with no children becomes a leaf, a known parent with
        // children gets a Folder for each child, and an unknown name must end with a slash.
        String[] folderNames = fPpn_to_ChildFolderNamesMap.get(pathName);
        if (folderNames != null) // is a parent path name
        {
            if (folderNames.length == 0)
            {                
                result = new Folder(pathName);
            }         
            else
            {   
                char slash = PathNameUtil.SLASH_CHAR;
                
                Folder[] childFolderArray = new Folder[ folderNames.length ];
                for (int j=0;  j < childFolderArray.length;  j++)
                {
                    // Child path = parent, slash, child name; for example, "/a" and "b" give
                    // "/a/b" when the slash is "/".
                    String pathName1 = (fScratchSb
                                        .append(pathName)
                                        .append(slash)
                                        .append(folderNames[j]))
                                       .toString();  
                    fScratchSb.setLength(0);
                    // Reuses a Folder that already exists, so a child reached from several inputs
                    // is one shared object.
                    if (!fPathName_to_FolderMap.containsKey(pathName1))
                    {
                        Folder value = createFolderRecursion(pathName1, depth + 1);
                        fPathName_to_FolderMap.put(pathName1, value);
                    }
                    childFolderArray[j] = fPathName_to_FolderMap.get(pathName1);
                }
                result = new Folder(pathName, childFolderArray);
            }
        }
        else
        { 
            // An unknown name without a trailing slash cannot be resolved and is rejected with the
            // name as the message.
            if (!pathName.endsWith(PathNameUtil.SLASH_STRING)) throw new IllegalArgumentException(pathName);

            // a path name ending with a slash takes the children of the same path name without the slash
            Folder createFolderAt = createFolderRecursion(pathName.substring(0, pathName.length() - 1), depth);
            result = new Folder(pathName, createFolderAt.getOrderedChildFolders());
        }

        // Every built Folder is recorded, the top-level ones as well, so later lookups and callers
        // of getPathName_to_FolderMap see it.
        fPathName_to_FolderMap.put(pathName, result);
        return result;
    }


    
    static Map<String/*ppn*/, String[]> createParentPathName_to_ChildFolderNamesMap(String[] unsortedPathNames)
    { 
        Map<String, String[]> parentPathName_to_ChildFolderNamesMap = new HashMap<>(unsortedPathNames.length * 2);
        
        // path parts substituted for a path name that splits into nothing
        String[] SENTINEL0 = Util.createArrayWrapper(PathNameUtil.SLASH_STRING);
        // The grouping below merges only adjacent entries with equal parts, so the parts are sorted
        // here to put path names sharing a prefix next to each other, parents first, in the
        // case-insensitive order that child folders keep.
        List<String[]> sortedPathPartsList = Arrays.asList(Stream.of(unsortedPathNames)
                                                                 .map( folderName -> DelimitUtil.fastSplits(folderName, PathNameUtil.SLASH_CHAR) )
                                                                 .map( parts -> parts.length != 0 ? parts : SENTINEL0 )
                                                                 .sorted( (a, b) -> Arrays.compare(a, b, PathNameUtil.SLASH_AWARE_CI_PATH_NAME_COMPARATOR.thenComparing(Comparator.<String>naturalOrder())) )
                                                                 .toArray( i->new String[i][] ));
    
        // Starts at depth 0 over the whole sorted list. The top-level names it returns are
        // discarded, and only the map entries it fills are kept.
        _getChildFolderNamesRecursion(parentPathName_to_ChildFolderNamesMap, sortedPathPartsList, /*fromDepth*/ 0, new StringBuilder(128));
        
        return parentPathName_to_ChildFolderNamesMap;
    }          





    /**
     * Returns "" past the end of the list or past the last part of an entry. The last group
     * therefore always differs from its successor and gets closed.
     */
    private static String _getFolderName(List<String[]> list, int fromIndex, int partIndex)
    {
        if (fromIndex < list.size())
        {
            String[] parts = list.get(fromIndex);
            return partIndex < parts.length
                   ? parts[partIndex]
                   : "";
        }
        return "";
    }


    /**
     * Joins parts 0 through partIndex with the slash. Off Windows a leading slash is added unless
     * the first part is the slash itself, so parts usr and lib with partIndex 1 give "/usr/lib"
     * when the slash is "/".
     */
    private static String _partialPathName(StringBuilder sb, int partIndex, String[] parts)
    {
        boolean isSlashPrefixed = !PlatformUtil.IS_JVM_ON_MSWIN
                               && !PathNameUtil.SLASH_STRING.equals(parts[0]);
        for (int j=0;  j <= partIndex;  j++)
        {
            if (   j != 0
                || isSlashPrefixed)
                sb.append(PathNameUtil.SLASH_CHAR);
            sb.append(parts[j]);
        }
        String partialPath = sb.toString();
        sb.setLength(0); 
        
        return partialPath;
    } 


    private static String[] _getChildFolderNamesRecursion(final Map<String, String[]> map, 
                                                        /*final*/ List<String[]> list,
                                                        /*final*/ int depth, 
                                                                  StringBuilder sb)
    {
        List<String> childFolderList = new ArrayList<>();
        
        int fromIndex = 0;
        
        // Groups neighbouring entries that share the part at this depth and closes a group when
        // the next entry's part differs. For [a], [a,b], [a,c] at depth 0 the group closes at i=2,
        // the first entry is skipped, and depth 1 maps "/a/b" and "/a/c" to empty arrays, giving
        // "/a" the children b and c.
        for (int i=0;  i < list.size();  i++)
        {
            int toExclusive = i + 1;
            String fromFolderName = _getFolderName(list, i, depth);
            String toFolderName =   _getFolderName(list, toExclusive, depth);
            if (!fromFolderName.equals(toFolderName))
            {
                childFolderList.add(fromFolderName);
                
                String[] firstNamePartsInRange = list.get(fromIndex);
                // The group's path name is taken from its first entry, because every entry in the
                // group shares the parts up to this depth.
                String partialPathName = _partialPathName( sb, depth, firstNamePartsInRange);
                
                // An entry that ends at this depth is the parent itself, so it is left out of the
                // deeper recursion. If it was the only entry, the folder gets no children.
                if (depth + 1 == firstNamePartsInRange.length) fromIndex++;
                String[] bubbledChildFolders;
                if (fromIndex < toExclusive)
                {
                    bubbledChildFolders = _getChildFolderNamesRecursion(map, list.subList(fromIndex, toExclusive), depth + 1, sb);
                }
                else 
                {
                    bubbledChildFolders = StrUtil.NO_STRINGS;
                }
                map.put(partialPathName, bubbledChildFolders);
                
                fromIndex = toExclusive;
            }
        }
        
        
        // One name per group, in the sorted order that the parent's child array keeps.
        return StrUtil.toStrings(childFolderList); 
    }
}
