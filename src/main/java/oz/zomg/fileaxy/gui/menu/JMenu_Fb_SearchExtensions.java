/*
 * Builds a sub-menu of file-kind search items, each carrying its extensions both as a tooltip and
 * as an attached String[] value. Choosing an item turns its extensions into a space-separated list
 * of "*"-prefixed patterns and runs a name search through the browser's commander, while the Mac
 * resources item searches the fixed name pattern "._*" instead. After construction, a background
 * task gathers the extensions present in the browser's inventory and disables each item whose
 * attached extensions share none with them. The image item takes its extensions from the image
 * creator's readable extensions rather than the fixed tables.
 */
package oz.zomg.fileaxy.gui.menu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.AbstractButton;

import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.ExtensionsUtil;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Searcher;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.task.TheWorker;

/**
	 * Creates the extension sub-menu, them populate with extension searches
	 * and set-up listeners.
	 * 
 */
public class JMenu_Fb_SearchExtensions extends JMenu_Fb implements ActionListener {

    /**
     * _createAb flattens and sorts these groups for the tooltip and the enable check, whereas
     * actionPerformed concatenates them in group order without sorting.
     */
    private static final String[][] _SOURCE_STRING_ARRAYS = {
            ExtensionsUtil.EXTENSION_JOB_CONTROL_SCRIPT_STRINGS,
            ExtensionsUtil.EXTENSION_INTERPRETTED_SOURCE_STRINGS,
            ExtensionsUtil.EXTENSION_COMPILED_SOURCE_STRINGS
    };

    private static final String[][] _APPLIC_STRING_ARRAYS = {
            ExtensionsUtil.EXTENSION_INSTALLER_STRINGS,
            ExtensionsUtil.EXTENSION_EXECUTABLE_STRINGS
    };

    private static final String[][] _SCRIPT_STRING_ARRAYS = {
            ExtensionsUtil.EXTENSION_JOB_CONTROL_SCRIPT_STRINGS,
            ExtensionsUtil.EXTENSION_INTERPRETTED_SOURCE_STRINGS
    };

    /**
     * Longer lists become an HTML table with 1 + length / 25 columns, so 60 extensions give 1 + 2
     * = 3 columns.
     */
    private static final int _TIP_LINES_MAX = 25;

    /**
     * Lowercased, de-duplicated and sorted per instance; it must stay declared above
     * jItem_SearchImage, because instance initializers run in textual order and that item would
     * otherwise receive null.
     */
    private final String[] fExtensionImageStrings = Stream
            .of(TheApplication.INSTANCE.getGlobalPersister().getBuffImageCreator().getReadableExtensions())
            .map(String::toLowerCase)
            .distinct().sorted()
            .toArray(StrUtil.ARRAY_FACTORY);

    private final AbstractButton jItem_SearchEbook = _createAb("E-book files", ExtensionsUtil.EXTENSION_BOOK_STRINGS);
    private final AbstractButton jItem_SearchOfficer = _createAb("Officer files", ExtensionsUtil.EXTENSION_OFFICER_STRINGS);
    private final AbstractButton jItem_SearchFont = _createAb("Font files", ExtensionsUtil.EXTENSION_FONT_STRINGS);
    private final AbstractButton jItem_SearchText = _createAb("Text files", ExtensionsUtil.EXTENSION_TEXT_STRINGS);
    private final AbstractButton jItem_SearchMarkup = _createAb("Markup files", ExtensionsUtil.EXTENSION_HYPER_TEXT_STRINGS);
    private final AbstractButton jItem_SearchVideo = _createAb("Video files", ExtensionsUtil.EXTENSION_VIDEO_STRINGS);
    private final AbstractButton jItem_SearchAudio = _createAb("Audio files", ExtensionsUtil.EXTENSION_AUDIO_STRINGS);
    private final AbstractButton jItem_SearchArchive = _createAb("Archive files", ExtensionsUtil.EXTENSION_ARCHIVE_STRINGS);
    private final AbstractButton jItem_SearchImage = _createAb("Image files", fExtensionImageStrings);
    private final AbstractButton jItem_SearchApplic = _createAb("Application files", _APPLIC_STRING_ARRAYS);
    private final AbstractButton jItem_SearchScript = _createAb("Script files", _SCRIPT_STRING_ARRAYS);
    private final AbstractButton jItem_SearchSource = _createAb("Source files", _SOURCE_STRING_ARRAYS);
    /**
     * No String[] is attached to this item, so the enable pass never changes it and
     * actionPerformed handles it separately.
     */
    private final AbstractButton jItem_SearchMacRsrc = new ButtonUtil.JItem("Mac Resources", "Find many, but not all, Macintosh resource forks");

    public JMenu_Fb_SearchExtensions(FilesBrowser fb) {
        super(fb);
        // When hidden files are not imported, the trailing separator is suppressed and null is
        // passed in place of the Mac resources item.
        boolean incHidden = fb.getPersister().isImportingHidden();

        add(jItem_SearchImage)
                .add(jItem_SearchVideo)
                .add(jItem_SearchAudio)
                .addJSeparator()
                .add(jItem_SearchEbook)
                .add(jItem_SearchOfficer)
                .add(jItem_SearchFont)
                .addJSeparator()
                .add(jItem_SearchText)
                .add(jItem_SearchMarkup)
                .add(jItem_SearchSource)
                .addJSeparator()
                .add(jItem_SearchArchive)
                .add(jItem_SearchApplic)
                .add(jItem_SearchScript)
                .addJSeparator(incHidden)
                .add(incHidden ? jItem_SearchMacRsrc : null)
        ;
        // actionPerformed dispatches on the event source by identity against each item field, so
        // events from other components fall through every branch.
        registerAsListener();
        // Enabling is handed to the worker with this menu as argument, so scanning the inventory
        // does not happen in the constructor; until the task runs, items keep their initial
        // enabled state.
        TheWorker.offerTask("Enabling kinds", this, JMenu_Fb_SearchExtensions::_enableByExtensionsPresent);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        final Object source = ae.getSource();
        // Stays empty for the Mac resources item or any unmatched source, which skips the
        // extension search below.
        final List<String> stringList = new ArrayList(32);

        if (source == jItem_SearchEbook) {
            stringList.addAll(Arrays.asList(ExtensionsUtil.EXTENSION_BOOK_STRINGS));

        } else if (source == jItem_SearchOfficer) {
            stringList.addAll(Arrays.asList(ExtensionsUtil.EXTENSION_OFFICER_STRINGS));

        } else if (source == jItem_SearchFont) {
            stringList.addAll(Arrays.asList(ExtensionsUtil.EXTENSION_FONT_STRINGS));

        } else if (source == jItem_SearchText) {
            stringList.addAll(Arrays.asList(ExtensionsUtil.EXTENSION_TEXT_STRINGS));

        } else if (source == jItem_SearchMarkup) {
            stringList.addAll(Arrays.asList(ExtensionsUtil.EXTENSION_HYPER_TEXT_STRINGS));

        } else if (source == jItem_SearchSource) {
            Stream.of(_SOURCE_STRING_ARRAYS)
                    .map(Arrays::asList)
                    .forEach(stringList::addAll);

        } else if (source == jItem_SearchImage) {
            stringList.addAll(Arrays.asList(fExtensionImageStrings));

        } else if (source == jItem_SearchVideo) {
            stringList.addAll(Arrays.asList(ExtensionsUtil.EXTENSION_VIDEO_STRINGS));

        } else if (source == jItem_SearchAudio) {
            stringList.addAll(Arrays.asList(ExtensionsUtil.EXTENSION_AUDIO_STRINGS));

        } else if (source == jItem_SearchArchive) {
            stringList.addAll(Arrays.asList(ExtensionsUtil.EXTENSION_ARCHIVE_STRINGS));

        } else if (source == jItem_SearchApplic) {
            stringList.addAll(Arrays.asList(ExtensionsUtil.EXTENSION_INSTALLER_STRINGS));
            stringList.addAll(Arrays.asList(ExtensionsUtil.EXTENSION_EXECUTABLE_STRINGS));

        } else if (source == jItem_SearchScript) {
            stringList.addAll(Arrays.asList(ExtensionsUtil.EXTENSION_INTERPRETTED_SOURCE_STRINGS));
            stringList.addAll(Arrays.asList(ExtensionsUtil.EXTENSION_JOB_CONTROL_SCRIPT_STRINGS));

        } else if (source == jItem_SearchMacRsrc) {
            // The list stays empty on this path, so only this search runs.
            provideFilesBrowser().getCommander().search("._*", Searcher.ESearchWhere.Name);
        }
        if (!stringList.isEmpty()) {
            // For example, extensions "txt" and "md" become "*txt" and "*md", joined into the key
            // "*txt *md".
            stringList.replaceAll(extension -> Concat.toStr("*", extension));
            final String extensionSearchKey = Concat.separateWith(" ", stringList);
            provideFilesBrowser().getCommander().search(extensionSearchKey, Searcher.ESearchWhere.Name);
        }
    }

    /**
     * Flattens all groups into one sorted array; an extension appearing in two groups is kept
     * twice.
     */
    private static ButtonUtil.JItem _createAb(String text, String[][] ss) {
        return _createAb(text, Stream.of(ss)
                .flatMap(Stream::of).sorted()
                .toArray(StrUtil.ARRAY_FACTORY));
    }

    private static ButtonUtil.JItem _createAb(String text, String[] ss) {
        final ButtonUtil.JItem ab = new ButtonUtil.JItem(text, _tipExtension(ss));
        // Stored under the key String[].class, which _enableByExtensionsPresent reads back to
        // decide whether the item stays enabled.
        GuiUtil.putDuckType(ab, String[].class, ss);
        return ab;
    }

    /**
     * Short lists produce "<HTML><TT>" followed by each extension and a "<BR>", with no closing
     * tags.
     */
    private static String _tipExtension(String[] ss) {
        if (ss.length > _TIP_LINES_MAX) {
            // For 30 extensions this asks for 1 + 30 / 25 = 2 columns.
            return HtmlUtil.htmlTabularize(1 + ss.length / _TIP_LINES_MAX, "&nbsp;<TT>", "</TT>&nbsp;", ss);
        } else {
            final StringBuilder sb = new StringBuilder("<HTML><TT>");
            for (String s : ss) {
                sb.append(s).append("<BR>");
            }
            return sb.toString();
        }
    }

    /**
     * Only conforming extensions enter the set; an item is enabled exactly when at least one of
     * its attached extensions matches one in the set by exact string equality, and buttons without
     * an attached array are skipped.
     */
    private static void _enableByExtensionsPresent(JMenu_Fb item) {
        final Set<String> extensionsPresent
                = item.provideFilesBrowser().getInventory().stream()
                .map(Regfi::getExtension)
                .filter(ExtensionsUtil::isConforming)
                .collect(SetFactory.into());

        for (AbstractButton ab : ContainerUtil.getAbstractButtons(item)) {
            String[] extensions = GuiUtil.getDuckType(ab, String[].class);
            if (extensions != null) {
                ab.setEnabled(!Collections.disjoint(extensionsPresent, Arrays.asList(extensions)));
            }
        }
    }

}
