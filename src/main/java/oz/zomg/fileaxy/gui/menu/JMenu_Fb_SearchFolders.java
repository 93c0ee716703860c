/*
 * Fills a menu with one folder-icon entry per distinct folder name in the browser's inventory,
 * passing the chosen name to the given consumer.
 */
package oz.zomg.fileaxy.gui.menu;

import java.util.function.Consumer;

import oz.zomg.fileaxy._common.gui.factory.JMenuFactory;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;

public class JMenu_Fb_SearchFolders extends JMenu_Fb {

    public JMenu_Fb_SearchFolders(FilesBrowser fb, Consumer<String> consumer) {
        super(fb);
        JMenuFactory.populateMenu(this,
                fb.getUi().getOwningWindow(),
                Constants.ICON_FOLDER,
                _gatherCiFolderNames(fb),
                consumer);
    }

    /**
     * Names are lowercased before de-duplication, so folders differing only in case collapse into
     * one entry; results are interned and sorted.
     */
    private static String[] _gatherCiFolderNames(FilesBrowser fb) {
        return fb.getInventory().stream()
                .map(Regfi::getFolderName)
                .map(String::toLowerCase)
                .distinct()
                .map(String::intern)
                .sorted()
                .toArray(StrUtil.ARRAY_FACTORY);
    }

}
