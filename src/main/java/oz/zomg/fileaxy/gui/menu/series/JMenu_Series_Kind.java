/*
 * Builds the popup menu for a file-kind series column, titled with the upper-cased extension,
 * followed by the actions every series menu shares. One informational label is prepended to the
 * title. That label is the host OS purpose text for the extension, or failing that a MIME type
 * sampled from the series' files.
 */
package oz.zomg.fileaxy.gui.menu.series;

import java.util.function.Function;

import javax.swing.JMenu;

import oz.zomg.fileaxy._common.gui.factory.JMenuItemFactory;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.ExtensionArchetypes;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.gui.component.JMenuItem_ByteSize;

/**
 * Offers kind series actions when the user clicks on a kind column.
 */
public class JMenu_Series_Kind extends AJMenu_Series {

    /**
     * How many files are probed for a MIME type: 64 where the platform reports MIME types,
     * otherwise just 1.
     */
    private static final int _MIME_CHECK_FILES_LIMIT = Constants.IS_PLATFORM_MIME_AWARE ? 64 : 1;

    // ------------------------------------------------------------------------
    // PUBLIC ~ INSTANTIATORS
    // ------------------------------------------------------------------------
    //
    public JMenu_Series_Kind(SeriesControllable sControlKind) {
        super(sControlKind);
        boolean isNoExt = " NO EXTENSION ".equals(sControlKind.toString());
        // Returns any MIME type among the first _MIME_CHECK_FILES_LIMIT files that is not 'Mime?'.
        // It returns null if none qualifies or the series is empty.
        Function<SeriesControllable, String> mimeOf = sc -> {
            return sc
                    .stream()
                    .limit(_MIME_CHECK_FILES_LIMIT)
                    .map(Regfi::access)
                    .map(ContentAccess::getMime)
                    .filter(Fn.not("Mime?"::equals))
                    .findAny()
                    .orElse(null);
        };
        String extension = sControlKind.toString();
        // Drops the first character, so a kind '.txt' becomes 'TXT' and the title becomes 'TXT
        // File'.
        String extensionUc = extension.substring(1).toUpperCase();
        String kindOfFileType = !isNoExt ? Concat.toStr(extensionUc, " File") : " NO EXTENSION ".trim();
        String hostOsText = !isNoExt ? ExtensionArchetypes.getHostOsPurposeText(extension) : null;
        String mimeText = !isNoExt ? mimeOf.apply(sControlKind) : null;

        JMenu_TitleSeries mTitle = new JMenu_TitleSeries(sControlKind, kindOfFileType, false);
        // Host OS text is skipped when it merely begins with the extension name, e.g. 'TXT ...'
        // for TXT. The MIME type is then used instead, if one was found.
        if (hostOsText != null && !hostOsText.toUpperCase().startsWith(extensionUc))
            _prependLabelItem(mTitle, hostOsText);
        else if (mimeText != null)
            _prependLabelItem(mTitle, mimeText);

        add(mTitle)
                .addJSeparator()
                .add(jItem_ViewContent)
                .add(fFoldersRevealComponent)
                .add(jItem_RefreshDirs)
                .addJSeparator()
                .add(new JMenuItem_ByteSize(sControlKind))
                .add(jItem_TrashSeriesFiles)
                .addJSeparator()
                .add(jItem__InfoSeriesCount)
                .add(jItem_RemoveSeries)
        ;

        registerAsListener();
    }

    private static void _prependLabelItem(JMenu mTitle, String label) {
        // Index 0 places the label above the title submenu's existing items.
        mTitle.add(JMenuItemFactory.createJMenuItem_Info(label), 0);
    }

} // JMenu_Series_Kind
