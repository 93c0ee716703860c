package oz.zomg.fileaxy.browser.associator;

import java.awt.Font;
import java.util.function.Function;

import javax.swing.Icon;

import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;

/**
 * The purposes of the view tabs, in tab order. Each one creates its browser's associator and
 * carries the tab's text, icons and series title font, plus the rules of which file details its
 * file controls may show. name() is persisted, so constants must not be renamed.
 */
public enum EAssociation {

    PATH("Path", "View files grouped by their path",
            Constants.ICON_DRIVE, Constants.DISABLE_ICON_DRIVE, Constants.FONT_FOR_FOLDER,
            true, false, false, true, Associator_Path::new),
    FOLDER("Folder", "View files grouped by their folder name",
            Constants.ICON_FOLDER, Constants.DISABLE_ICON_FOLDER, Constants.FONT_FOR_FOLDER,
            true, false, true, true, Associator_Folder::new),
    KIND("Kind", "View files grouped by their kind",
            Constants.ICON_KIND, Constants.DISABLE_ICON_KIND, Constants.FONT_FOR_EXTENSION,
            true, true, true, true, Associator_Kind::new),
    CALENDAR("Calendar", "View files grouped by their modification day",
            Constants.ICON_CALENDAR, Constants.DISABLE_ICON_CALENDAR, Constants.FONT_FOR_CALENDAR,
            true, true, true, false, Associator_Calendar::new),
    ALPHANUM("Alphanumeric", "View files whose names end with a number",
            Constants.ICON_ALPHANUM, Constants.DISABLE_ICON_ALPHANUM, Constants.FONT_FOR_FILE,
            false, true, true, true, Associator_AlphanumSeq::new),
    REORDER("Reorder", "Order and rename selected files",
            Constants.ICON_REORDER, Constants.DISABLE_ICON_REORDER, Constants.FONT_SANS_13_BOLD,
            false, true, true, true, Associator_Reorder::new),
    DUPLICATES("Duplicate", "View files having the same contents",
            Constants.ICON_DUPLICATES, Constants.DISABLE_ICON_DUPLICATE, Constants.FONT_SANS_13_BOLD,
            false, true, true, true, Associator_Duplicate::new),
    SIMILAR("Similar", "View pictures that look alike",
            Constants.ICON_SIMILAR, Constants.DISABLE_ICON_SIMILAR, Constants.FONT_SANS_13_BOLD,
            false, true, true, true, Associator_Similar::new),
    SEARCH("Search", "View files matching your search terms",
            Constants.ICON_SEARCH, Constants.DISABLE_ICON_SEARCH, Constants.FONT_SANS_13_BOLD,
            false, true, true, true, Associator_Search::new),
    ;

    /**
     * Cached once because values() returns a new array on each call.
     */
    public static final EAssociation[] ENUMS = values();

    private final String fText;
    private final String fDescription;
    private final Icon fIcon;
    private final Icon fDisabledIcon;
    private final Font fFont;
    private final boolean fIsAlwaysFullInventory;
    private final boolean fIsFcMayShowParentInfo;
    private final boolean fIsFcMayShowVolumeInfo;
    private final boolean fIsFcMayShowModifDateTime;
    private final Function<FilesBrowser, Associatable> fAssociatorFactoryFn;

    private EAssociation(String text, String description, Icon icon, Icon disabledIcon, Font font,
            boolean isAlwaysFullInventory, boolean isFcMayShowParentInfo, boolean isFcMayShowVolumeInfo,
            boolean isFcMayShowModifDateTime, Function<FilesBrowser, Associatable> associatorFactoryFn) {
        fText = text;
        fDescription = description;
        fIcon = icon;
        fDisabledIcon = disabledIcon;
        fFont = font;
        fIsAlwaysFullInventory = isAlwaysFullInventory;
        fIsFcMayShowParentInfo = isFcMayShowParentInfo;
        fIsFcMayShowVolumeInfo = isFcMayShowVolumeInfo;
        fIsFcMayShowModifDateTime = isFcMayShowModifDateTime;
        fAssociatorFactoryFn = associatorFactoryFn;
    }

    /**
     * A new associator for this purpose each call; the browser keeps the one it creates.
     */
    public Associatable create(FilesBrowser fb) {
        return fAssociatorFactoryFn.apply(fb);
    }

    public String getText() {
        return fText;
    }

    public String getDescription() {
        return fDescription;
    }

    public Icon getIcon() {
        return fIcon;
    }

    public Icon getDisabledIcon() {
        return fDisabledIcon;
    }

    public Font getFont() {
        return fFont;
    }

    /**
     * False for views that hold only some of the inventory, such as the search hits.
     */
    public boolean isAlwaysFullInventory() {
        return fIsAlwaysFullInventory;
    }

    /**
     * False where the series already names the file's folder.
     */
    public boolean isFcMayShowParentInfo() {
        return fIsFcMayShowParentInfo;
    }

    /**
     * False where the series already names the file's drive.
     */
    public boolean isFcMayShowVolumeInfo() {
        return fIsFcMayShowVolumeInfo;
    }

    /**
     * False where the series already names the modification day, so only the time is shown.
     */
    public boolean isFcMayShowModifDateTime() {
        return fIsFcMayShowModifDateTime;
    }

    /**
     * The time alone is shown exactly where the full date and time is not.
     */
    public boolean isFcMayShowModifTime() {
        return !fIsFcMayShowModifDateTime;
    }
}// EOC
