/*
 * Builds the right-click menu for one file in a files browser. The constructor reads the file's
 * attribute snapshot and cached digest to decide which items are enabled, tinted, decorated or
 * shown, then adds them in a fixed order. Two worker tasks run afterwards: one enriches the
 * word-search tip, and one probes the drive for series files missing from the view. Both hand
 * their Swing changes back to the event thread. Clicks arrive in a single listener, which compares
 * the event source against each item and starts the matching commander action, dialog or hash
 * task. A nested item class resolves a symlink or Windows shortcut and imports its target.
 */
package oz.zomg.fileaxy.gui.menu.file;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.JMenuItemFactory;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.io.Sha1;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.DelimitUtil;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.BrowserFactory;
import oz.zomg.fileaxy.browser.Commander;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.TagWords;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfAttributes;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.gui.cell.JList_MC_Rf;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_Gather;
import oz.zomg.fileaxy.task.TheWorker;
import oz.zomg.fileaxy.task.hash.CancelTask_FindDuplicateOf;
import oz.zomg.fileaxy.task.hash.CancelTask_MessageDigest;

import sun.awt.shell.ShellFolder;

/**
 * Context-sensitive multi-action menu targeting the {@link Regfi} under the cursor and {@link FilesBrowser}.
 */
/*package*/ class JMenu_Fb_Other extends JMenu_Fb implements ActionListener {

    private static final String _SELECT_ALPHANUM_TIP = Concat.toStr(
        "<HTML>Select only this file's alphanumeric series and deselect all others<HR>or ", Constants.OPT_CLICK, " on file to accomplish same<BR>" +
        "or <TT>[Shift]+</TT>", Constants.OPT_CLICK, " on file to extend related alphabumeric selection<BR>" +
        "or <TT>[Ctrl]+</TT>", Constants.OPT_CLICK, " on file to view only this file's alphanumeric series<BR>" +
        "or <TT>[Meta]+</TT>", Constants.OPT_CLICK, " on file to reorder only this file's alphanumeric series<BR>"
    );
    private static final String _SEARCH_TIP = "<HTML>Search for files that share<BR>a word from this file name";
    private static final String _DUPLICATE_TIP = "<HTML>Select only files with identical<BR>content in this window";
    private static final String _ONESIE_FIND_SIMILAR_TIP = Concat.toStr(
        "<HTML>Interactively select more images<BR>with similarity to this preview<HR>",
        Constants.OPT_CLICK, " to select this in most populated<BR>Browser (also containing it) and find similar"
    );
    private static final String _HASH_TIP = "Place this file's cryptographic hash on the OS paste buffer";
    private static final String _GATHER_TIP = (
        "<HTML>Choose criteria to match related imports<BR>" +
        "in every Browser to this file"
    );

    /**
     * Items common to every instance of this menu; the constructor only toggles their state. The
     * gather item overrides its hover tip so the duplicate list is read from fRfAttr each time the
     * tip is requested, not frozen at construction.
     */
    private final AbstractButton
    jItem_NewBrowser = new ButtonUtil.JItem("New Browser of...", "Create a new window from this file", Constants.ICON_APPLICATION),
    jItem_SelectSimilarImg = new ButtonUtil.JItem("Select by resemblance... \u2325", _ONESIE_FIND_SIMILAR_TIP, Constants.ICON_SIMILAR, Constants.DISABLE_ICON_SIMILAR, true),
    jItem_SelectDuplicates = new ButtonUtil.JItem("Select only duplicates", _DUPLICATE_TIP, Constants.ICON_FILE),
    jItem_SelectAlphanumSeq = new ButtonUtil.JItem("Select only these alphanum. \u2325", _SELECT_ALPHANUM_TIP, Constants.ICON_ALPHANUM, Constants.DISABLE_ICON_ALPHANUM, true),
    jItem_ClipMd5 = new ButtonUtil.JItem("Clipboard MD5", _HASH_TIP, FileIconConstants.MD5_ICON, null),
    jItem_ClipSha1 = new ButtonUtil.JItem("Clipboard SHA-1", _HASH_TIP, FileIconConstants.SHA1_ICON, null),
    jItem_ClipSha256 = new ButtonUtil.JItem("Clipboard SHA-256", _HASH_TIP, FileIconConstants.SHA256_ICON, null),
    jItem_SearchWords = new ButtonUtil.JItem("Search by words", _SEARCH_TIP, Constants.ICON_SEARCH),
    jItem_GatherRelated = new ButtonUtil.JItem("Gather All...", _GATHER_TIP, Constants.ICON_GATHER, Constants.DISABLE_ICON_GATHER) {
        // fRfAttr is assigned in the constructor after this initializer runs, so this tip depends
        // on being requested only once the menu exists and is shown.
        @Override public String getToolTipText (final MouseEvent ev){
            return JMenu_Fb_Other.this.gatherRelatedTip();
        }
    };

    /**
     * Info-only items, built in the constructor because their text depends on the file's byte size
     * and on the permission string passed in.
     */
    private final AbstractButton
    jItem__InfoByteSize,
    jItem__InfoPermission;

    /**
     * The targeted file and its attribute snapshot; the action handler, hash tasks and tip
     * builders all read these.
     */
    private final Regfi fRegFile;
    private final RfAttributes fRfAttr;

    /* package */ JMenu_Fb_Other (
        final FilesBrowser src,
        final MouseEvent ev,
        final Regfi file, final RfAttributes attr,
        final String permission,
        final AbstractButton extraItem,
        final ActionListener selectImageListener)
    {
        super(src, "...   ...   ...", Constants.ICON_VERT_SPACER);

        fRegFile = file;
        fRfAttr = attr;
        setToolTipText("This file");
        setFont(Constants.FONT_SANS_13_BOLD_ITALIC);
        // Only the header is tinted here. The later trash block tints every item, but only when
        // the file is also on disk.
        if (attr.isInTrash) {
            setForeground(Constants.COLOR_TRASHED);
        }
        // Decoration depends on a SHA-1 that is already available, read without cancellation. An
        // empty-file or poisoned digest gets no digest tip, though the item may still be enabled
        // below.
        if (file.isInfoAvailable(ContentAccess.EAvailable.SHA1)) {
            final Sha1 sha1 = file.access().getSha1(Cancel.NO_CANCELER);
            if (!sha1.isEmptyFile() && !sha1.isPoisoned()) {
                final String tip1 = Concat.toStr("<HTML>",_HASH_TIP,"<BR><SMALL>SHA-1</SMALL> <TT><B>", sha1.toString()),
                             txt1 = Concat.toStr(jItem_ClipSha1.getText(), "  ", Character.toString(Constants.GLYPH_INFORM));
                jItem_ClipSha1.setText(txt1);
                jItem_ClipSha1.setToolTipText(tip1);
            }
            // This sits inside the SHA-1 branch, so a known duplicate without an available SHA-1
            // gets no glyph on the gather item.
            if (attr.isKnownDuplicate) {
                final String txt = Concat.toStr(jItem_GatherRelated.getText(), "  ", Character.toString(Constants.GLYPH_INFORM));
                jItem_GatherRelated.setText(txt);
            }
        }

        // isRegularFile requires the file to be on disk, non-empty and readable. SHA-1 alone may
        // also come from an available digest. The series flag needs another inventory file with
        // the same alpha prefix in the same parent folder. If the inventory holds only this file,
        // anyMatch sees nothing but the file itself and yields false.
        final boolean
        isFileOnDisk = attr.isExisting,
        isRegularFile = isFileOnDisk && attr.isNot_EmptyFile && attr.isReadable,
        enable_SHA1 = isRegularFile || file.isInfoAvailable(ContentAccess.EAvailable.SHA1),
        isSameSize = CancelTask_FindDuplicateOf.isAnotherSizeCoincident(src, file),
        isSeries = file.isAlphanumSequenced(),
        enableSelectSeries = isSeries && src.getInventory().stream()
            .filter(RfPredicates.RF_ALPHANUM_PREDICATE)
            .filter(base -> base.getAlphaPrefix().equals(file.getAlphaPrefix()))
            .filter(base -> PathNameUtil.isEqual(base.getParentPathName(), file.getParentPathName()))
            .anyMatch(match -> match != file),
        isSelectRelated = selectImageListener != null,
        isPermission = permission != null;

        // Duplicate selection needs another file of coincident size and a SHA-1 source. MD5 and
        // SHA-256 need readable content, because only SHA-1 can come from an available digest.
        jItem_SelectDuplicates.setEnabled(isSameSize && enable_SHA1);
        jItem_ClipSha1.setEnabled(enable_SHA1);
        jItem_ClipSha256.setEnabled(isRegularFile);
        jItem_ClipMd5.setEnabled(isRegularFile);
        jItem_SelectAlphanumSeq.setEnabled(enableSelectSeries);
        if (enableSelectSeries) {
            jItem_SelectAlphanumSeq.setForeground(Constants.COLOR_ALPHA_NUM);
        }
        jItem_SelectSimilarImg.setEnabled(isSelectRelated);

        // The size text is built even for unreadable files but is shown only when the file is
        // readable.
        jItem__InfoByteSize = JMenuItemFactory.createJMenuItem_Info(Concat.toStr(StrUtil.formatWhole(file.access().getFileContentByteSize()), " bytes"));
        jItem__InfoByteSize.setVisible(attr.isReadable);

        // permission may be null; the item is still created but stays hidden in that case.
        jItem__InfoPermission = JMenuItemFactory.createJMenuItem_Info(permission, null, null);
        jItem__InfoPermission.setVisible(isPermission);

        // The missing-series submenu exists only for sequenced files. Its constructor starts the
        // drive probe immediately.
        final _JMenu_Fb_ImportAlphanum alphanum = isSeries ? new _JMenu_Fb_ImportAlphanum(src, file) : null;

        if (isFileOnDisk && attr.isInTrash) {
            final Color trashedColor = Constants.COLOR_TRASHED;
            this.setForeground(trashedColor);
            jItem_NewBrowser.setForeground(trashedColor);
            jItem_GatherRelated.setForeground(trashedColor);
            jItem_SelectSimilarImg.setForeground(trashedColor);
            jItem_SearchWords.setForeground(trashedColor);
            jItem_SelectDuplicates.setForeground(trashedColor);
            jItem_SelectAlphanumSeq.setForeground(trashedColor);
            jItem_ClipMd5.setForeground(trashedColor);
            jItem_ClipSha1.setForeground(trashedColor);
            jItem_ClipSha256.setForeground(trashedColor);
            jItem__InfoByteSize.setForeground(trashedColor);
            jItem__InfoPermission.setForeground(trashedColor);
        }

        this
            .add(jItem_NewBrowser)
            .add(jItem_SearchWords)
            .add(jItem_GatherRelated)
            .addSlop()
            .addJSeparator()
            .add(jItem_SelectSimilarImg)
            .add(jItem_SelectAlphanumSeq)
            .add(alphanum)
            .add(jItem_SelectDuplicates)
            .addJSeparator()
            .addSlop()
            .add(jItem__InfoByteSize);
        // The three hash items are added only for non-empty files, even though SHA-1 could be
        // enabled from an available digest.
        if (attr.isNot_EmptyFile) {
            this
                .add(jItem_ClipMd5)
                .add(jItem_ClipSha1)
                .add(jItem_ClipSha256);
        }
        if (isPermission) {
            this
                .addJSeparator()
                .addSlop()
                .add(jItem__InfoPermission);
        }
        this
            .addSlop()
            .add(extraItem);

        // Scanning every inventory name for shared words runs on the worker thread, with this menu
        // passed as the task argument, to keep it off the event thread.
        TheWorker.offerTask("Searching names", this, JMenu_Fb_Other::_deferSearchTip);

        registerAsListener();
        // The caller's listener drives the similar-image item; when it is null, the item was
        // disabled above.
        jItem_SelectSimilarImg.addActionListener(selectImageListener);
    }

    /**
     * Runs on the worker thread with the menu it was offered for.
     */
    private static void _deferSearchTip (final JMenu_Fb_Other owner) {
        final AbstractButton item = owner.jItem_SearchWords;
        final String searchTip = owner.createSearchTip();
        // The inform glyph is added only when a richer tip was produced. An equal string means too
        // few other names share words with this one.
        // The tip is built on the worker thread; the item is changed on the event thread.
        if (!_SEARCH_TIP.equals(searchTip)) {
            SwingUtilities.invokeLater(() -> {
                item.setText(Concat.toStr(item.getText(), "  ", Character.toString(Constants.GLYPH_INFORM)));
                item.setToolTipText(searchTip);
            });
        }
    }

    /**
     * Collects this file's distinct name words of at least three characters, minus stop words.
     * Each other inventory file keeps only the words it shares with that set, and is listed only
     * when it shares at least two. For example, with words {alpha, beta, gamma}, a name yielding
     * {alpha, beta} is kept while one yielding {alpha} is dropped. Without any kept file the plain
     * tip comes back unchanged, which the caller detects by string equality.
     */
    private String createSearchTip () {
        String tip;

        final Predicate<String> longEnough = string -> string.length() >= 3;
        final int INDEX_MINIMUM = 2;
        final Set<String> tags = SetFactory.createHashing();
        final Set<String> fileWords = DelimitUtil.stream(fRegFile.getExtensionlessFileName()).filter(longEnough).distinct().filter(TagWords.EStopWord.EXCLUDE_MOST).collect( SetFactory.into() );
        final Predicate<String> isFileWord = fileWords::contains;
        final String[] noTags = new String[1];
        // The toArray generator hands back the shared one-slot noTags array whenever fewer than
        // INDEX_MINIMUM words match. Its length of 1 stays below INDEX_MINIMUM, so the length check
        // below never keeps it, and one array can serve every such file.
        final IntFunction<String[]> factory = i -> i >= INDEX_MINIMUM ? new String[i] : noTags;
        final Map<Regfi, String[]> byFile = new HashMap<>();
        // The inventory is iterated through a copy, since this runs off the event thread.
        for (final Regfi file : provideFilesBrowser().getInventory().copyRfs()) {
            if (file != fRegFile) {
                final String[] words = DelimitUtil.stream(file.getExtensionlessFileName()).filter(longEnough).filter(isFileWord).distinct().toArray(factory);
                if (words.length >= INDEX_MINIMUM) {
                    byFile.put(file, words);
                    for (final String word : words) {
                        if (!tags.contains(word)) {
                            tags.add(word);
                        }
                    }
                }
            }
        }
        if (byFile.isEmpty() || tags.size() < 2) {
            tip = _SEARCH_TIP;
        } else {
            // Files sharing more words come first; ties fall back to Regfi's natural order, so the
            // listing is stable between builds.
            final Comparator<Map.Entry<Regfi, String[]>> byWordCount = (left, right) -> {
                int dif = Integer.compare(right.getValue().length, left.getValue().length);
                if (dif == 0) {
                    dif = left.getKey().compareTo(right.getKey());
                }
                return dif;
            };
            // The headline's line break is flattened so it fits one line above the summary.
            tip = _SEARCH_TIP.replace("<BR>"," ");
            // The summary counts every kept file and every distinct shared word, even though the
            // name listing below is capped at twenty.
            final String
            summary1 = Concat.toStr("<BR><SMALL><I><B>",StrUtil.formatWhole(byFile.size()),"</B> file names with <TT><B><FONT color=green>",StrUtil.formatCountOf(tags),"</FONT></B></TT> total matching words</I><BR>"),
            fileWordsStr = byFile.entrySet().stream()
                .sorted(byWordCount)
                .limit(20)
                .map(Map.Entry::getKey)
                .map(Regfi::getFileName)
                .map(HtmlUtil::sanitizeToHtml)
                .collect(Collectors.joining("<BR>\n"));
            // highlight each matching word, both capitalized and as found
            String highlighted = fileWordsStr;
            for (final String word : tags) {
                // Each word is also highlighted with its first letter upper-cased, so "beta" marks
                // both "beta" and "Beta" in the names.
                final String capWord = StrUtil.getThreadLocal_StringBuilder().append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)).toString();
                highlighted = _hilite(_hilite(highlighted, capWord), word);
            }
            tip = Concat.toStr(tip, summary1, highlighted);
        }
        return tip;
    }

    /**
     * The replacement is case-sensitive and covers every occurrence. A form such as "BETA" stays
     * unmarked.
     */
    private static String _hilite (final String string, final String word) {
       return string.contains(word) ? string.replace(word, Concat.toStr("<FONT color=green><U><B>", word, "</B></U></FONT>")) : string;
    }

    /**
     * With no known duplicates, the plain gather tip is returned. Otherwise the tip gives the
     * count and then each duplicate's absolute path on its own line.
     */
    private String gatherRelatedTip() {
        final Regfi[] duplicates = fRfAttr.knownDuplicateRfs;
        final String tip = duplicates.length == 0 ?
            _GATHER_TIP :
            Concat.toStr(
                _GATHER_TIP.replace("<BR>", " "),"<BR>",
                "<SMALL><I><B>",StrUtil.formatCountOf(duplicates),"</B> other presently known duplicate files</I><BR>",
                Stream.of(duplicates)
                    .map(Regfi::createFileSpec)
                    .map(UiConstants.EFileLabel.ABSOLUTE_PATH_HTML::getText)
                    .collect(Collectors.joining("<BR>"))
            );
        return tip;
    }

    /**
     * The parameter can be any digest kind. The task computes it over the targeted file for the
     * providing browser and reports completion through its own UI.
     */
    private void offerHashTask (final CancelTask_MessageDigest.EMessageDigest sha1) {
        CancelTask_MessageDigest.withCompletionUi(provideFilesBrowser(), sha1, fRegFile);
    }

    /**
     * The source is compared by identity against each item; unmatched sources fall through and are
     * ignored. The browser and commander are fetched at click time rather than kept from
     * construction.
     */
    @Override public void actionPerformed (final ActionEvent ev) {
        final Object source = ev.getSource();
        final FilesBrowser src = this.provideFilesBrowser();
        final Commander commander = src.getCommander();
        if (source == jItem_SelectAlphanumSeq) {
            // The nap reducer supplies the files sharing this file's alpha prefix, and exactly
            // those become selected.
            final Regfi[] sel = src.getNapReducer().queryRelatedAlphaPrefix(fRegFile);
            commander.selectExclusively(sel);
        } else if (source == jItem_NewBrowser) {
            // Opens a new browser window holding just this one file, with an empty name.
            BrowserFactory.create("", Util.createArrayWrapper(Regfi.class, fRegFile));
        } else if (source == jItem_GatherRelated) {
            new YDialog_Fb_Gather(src, fRegFile).showWithinScreen();
        } else if (source == jItem_SelectDuplicates) {
            // The task reports matches through the callback together with the browser it ran in,
            // and that browser selects exactly those matches.
            final CancelTask_FindDuplicateOf task = new CancelTask_FindDuplicateOf(src, fRegFile, (tsrc,matches) ->
                tsrc.getCommander().selectExclusively(matches)
            );
            task.offer();
        } else if (source == jItem_SearchWords) {
            commander.searchTags(false, fRegFile);
        } else if (source == jItem_ClipMd5) {
            offerHashTask(CancelTask_MessageDigest.EMessageDigest.MD5);
        } else if (source == jItem_ClipSha256) {
            offerHashTask(CancelTask_MessageDigest.EMessageDigest.SHA256);
        } else if (source == jItem_ClipSha1) {
            offerHashTask(CancelTask_MessageDigest.EMessageDigest.SHA1);
        }
    }

    /* package */ static class _JMenuItem_ImportScrollToLink extends JMenuItem implements ActionListener {

        /**
         * fLinkedPath is null when the path is not a link or its target is missing; _applyLink
         * disables the item in both cases.
         */
        private final FilesBrowser fFilesBrowser;
        private final Path                fLinkedPath;

        /* package */ _JMenuItem_ImportScrollToLink (final FilesBrowser src, final String pathName) {
            super("Go to Linked file", Constants.ICON_SYMLINK);
            fFilesBrowser = src;
            // _applyLink also sets this item's tip, color and enabled state, so it must run before
            // the item is shown.
            fLinkedPath = _applyLink(pathName, this);
            this.addActionListener(this);
        }

        /**
         * A symlink must resolve to an existing target, following links, before followSymlink is
         * used. A Windows .lnk file that exists itself is resolved through the shell folder, and
         * its target must exist without following links. Any other path yields null with a "not a
         * link" tip. A missing target jumps to the catch, which colors the item as nonexistent.
         * The item ends up enabled exactly when a path was resolved.
         */
        private static Path _applyLink (final String pathName, final AbstractButton targetItem) {
            Path p;
            try {
                final Path linkPath = FileUtil.getDefaultPath(pathName);
                if (Files.isSymbolicLink(linkPath)) {
                    if (!Files.exists(linkPath, FileUtil.FOLLOW_LINK_OPTIONS)) {
                        throw new FileNotFoundException(pathName);
                    } else {
                        p = FileUtil.followSymlink(pathName);
                    }
                } else if (PlatformUtil.IS_JVM_ON_MSWIN && pathName.endsWith(".lnk") && Files.exists(linkPath, FileUtil.NO__FOLLOW_LINK_OPTIONS)) {
                    // Windows shortcut, resolved through the shell folder
                    p = ShellFolder.getShellFolder(linkPath.toFile()).getLinkLocation().toPath();
                    if (!Files.exists(p, FileUtil.NO__FOLLOW_LINK_OPTIONS)) {
                        throw new FileNotFoundException(p.toString());
                    }
                } else {
                    p = null;
                }

                if (p == null) {
                    targetItem.setToolTipText("This file is not a Symlink, Shortcut, or Alias");
                } else {
                    targetItem.setToolTipText(UiConstants.EFileLabel.ABSOLUTE_PATH_HTML.getText(p));
                }
            } catch (final FileNotFoundException x) {
                p = null;
                targetItem.setForeground(Constants.COLOR_NON_EXIST);
                targetItem.setToolTipText("Linked target not found");
            }
            targetItem.setEnabled(p != null);
            return p;
        }

        /**
         * A target that is a regular file is imported on its own, and the view scrolls to the
         * first returned Regfi. A directory target is imported recursively. Anything else is
         * ignored.
         */
        @Override public void actionPerformed (final ActionEvent ev) {
            if (fLinkedPath != null) {
                final File poke = fLinkedPath.toFile();
                if (poke.isFile()) {
                    final Regfi file = fFilesBrowser.getCommander().nonrecursiveImport(poke)[0];
                    fFilesBrowser.getScrollery().scrollToFuture(file);
                } else if (poke.isDirectory()) {
                    fFilesBrowser.getCommander().recursiveImport(poke);
                }
            }
        }
    }

    /**
     * Stays hidden and disabled until the drive probe finds series members absent from the
     * browser's inventory. Only then is it filled and shown on the event thread.
     */
    private static class _JMenu_Fb_ImportAlphanum extends JMenu_Fb implements ActionListener {

        private final AbstractButton jItem_Import_MissingAlphanums;
        /**
         * Volatile because the worker thread writes it while the event thread reads it in the UI
         * callback and the import action.
         */
        private volatile Regfi[] vAlphanumericRfs;

        private _JMenu_Fb_ImportAlphanum(final FilesBrowser src, final Regfi alphaPrefixRf) {
            super(src, "more", Constants.ICON_VERT_SPACER);

            this.jItem_Import_MissingAlphanums = new ButtonUtil.JItem("Import these", "Examine missing alphanumeric files in this folder", Constants.ICON_IMPORT);
            this.vAlphanumericRfs = null;
            this.setToolTipText("Drive media contains alphanumeric files missing from this view");
            this.setEnabled(false);
            this.setVisible(false);

            // Lists the on-disk alphanumeric files for the prefix file and drops those already in
            // the inventory. When none remain, the submenu is never populated and stays hidden.
            TheWorker.offerTask("Checking media for alphanumeric series", alphaPrefixRf, rf -> {

                vAlphanumericRfs =
                    Stream.of(RfUtil.getOnDiskAlphaNumericRfs(rf))
                        .filter(Fn.not(provideFilesBrowser().getInventory()::contains))
                        .toArray(Regfi.ARRAY_FACTORY);

                if (vAlphanumericRfs.length != 0) {
                    SwingUtilities.invokeLater(() -> {
                        final FilesBrowser browser = this.provideFilesBrowser();
                        // The list's callback ignores the selection and clicks the import item, so
                        // activating any entry imports every missing file.
                        final JList_MC_Rf jList =
                            new JList_MC_Rf(browser, true, null, vAlphanumericRfs, (src2, sel) ->
                                jItem_Import_MissingAlphanums.doClick());
                        final Component scroller =
                            JList_MC_Rf.createScrollPane(browser.getUi().getOwningWindow(), jList, 3, 2);
                        final JMenu menu =
                            this.add(jItem_Import_MissingAlphanums)
                                .addJSeparator()
                                .add(scroller);

                        // The label counts the missing files found on the drive; the menu is then
                        // re-enabled, shown and invalidated so its layout is redone.
                        menu.setText(Concat.toStr(StrUtil.formatCountOf(this.vAlphanumericRfs), " more alphanum. files on drive"));
                        menu.setForeground(Constants.COLOR_ALPHA_NUM);
                        menu.setEnabled(true);
                        menu.setVisible(true);
                        menu.invalidate();
                    });
                }
            });

            this.jItem_Import_MissingAlphanums.addActionListener(this);
        }

        /**
         * Imports every missing file found, without recursion. The null-or-empty guard covers a
         * click before the probe has stored any result.
         */
        @Override public void actionPerformed (final ActionEvent ev) {
            if (ev.getSource() == jItem_Import_MissingAlphanums) {
                final boolean isActive = !Util.isNullOrEmpty(vAlphanumericRfs);
                if (isActive) {
                    final File[] files = RfUtil.transformToFiles(vAlphanumericRfs);
                    final Commander commander = this.provideFilesBrowser().getCommander();
                    commander.nonrecursiveImport(files);
                }
            }
        }
    }
}
