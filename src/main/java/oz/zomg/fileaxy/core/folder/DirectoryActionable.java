/*
 * Two operations: test whether a folder is present, and show it.
 */
package oz.zomg.fileaxy.core.folder;

import java.io.File;

public interface DirectoryActionable {

    boolean has(File folder);

    void show(File folder);
}
