/*
 * Operations keyed by a directory path act on the file controllers of that directory's children:
 * fetching their Rfs, counting, selecting, minimizing and removing them.
 */
package oz.zomg.fileaxy.core.folder;

import oz.zomg.fileaxy.core.file.Regfi;

public interface ChildDirectoryActionable
{
    Regfi[] getChildRfs( String pDirectoryPath );

    int countChildrenFCs( String pDirectoryPath );
    void  selectChildrenFCs( String pDirectoryPath );
    void minimizeChildrenFCs( String pDirectoryPath );
    void removeChildrenFCs( String pDirectoryPath );
}
