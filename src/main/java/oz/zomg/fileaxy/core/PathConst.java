/*
 * Holds the application name, config file extensions and per-user folder paths as string
 * constants; the path constants are built once at class load from the user home path.
 */
package oz.zomg.fileaxy.core;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.Concat;

/**
 * A magnet for paths and path-makers.
 *
 */

public class PathConst implements Design.Constant {

    private PathConst() {
        super();
    }


    public static final String APP_NAME = "Fileaxy",
            VERSION = "1.4.3",
    //
    CONFIG_EXTENSION = ".cfg",
            PREFS_EXTENSION = ".prefs",
            DIRS_EXTENSION = ".dirs";

    /**
     * Ends with a separator so child names can be appended directly; the folder name is a dot plus
     * the lowercased app name, giving ".fileaxy".
     */
    public static final String APPLICATION_RW_PATH_NAME =
            Concat.toStr(
                    PathNameUtil.USER_HOME_PATH_NAME,
                    PathNameUtil.SLASH_STRING,
                    ".", APP_NAME.toLowerCase(),
                    PathNameUtil.SLASH_STRING);


    /**
     * Declared after APPLICATION_RW_PATH_NAME, so static initialization has already built that
     * prefix when "browsers" and a slash are appended here.
     */
    public static final String BROWSERS_PATH_NAME =
            Concat.toStr(APPLICATION_RW_PATH_NAME, "browsers", PathNameUtil.SLASH_CHAR);


}// EOC
