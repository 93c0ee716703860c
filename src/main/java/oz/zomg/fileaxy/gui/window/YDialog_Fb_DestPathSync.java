/*
 * Shows a dialog that compares a source and a destination SituationReport and lets the user pick
 * which bulk actions will turn the destination into a copy of the source. The constructor calls
 * calcTotalsUi to fill the two path labels and to fix the equivalence and space flags. It then
 * builds one tab per ESyncOp that has any Fods. Each tab's table model reports check changes
 * through a callback that retitles the tab and restarts a one-shot standoff timer. When that timer
 * fires, isDestinationSizeAdequate recomputes the space needed and enables '1-way Sync'. doSync
 * gathers the checked Fods in ESyncOp declaration order, asks for confirmation and hands them to a
 * CancelTask_DirectorySync; Exchange and Quick Match instead dispose the dialog and rerun the
 * comparison.
 */
package oz.zomg.fileaxy.gui.window;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.cell.AEnumTableModel;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.factory.ModalDialogFactory;
import oz.zomg.fileaxy._common.gui.icon.IconFactory2.EShape;
import oz.zomg.fileaxy._common.gui.icon.MultIcon;
import oz.zomg.fileaxy._common.gui.icon.MultIcon.EAxis;
import oz.zomg.fileaxy._common.gui.impl.JLabel_Help;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.gui.impl.JToggle_Popper;
import oz.zomg.fileaxy._common.gui.impl.YDialog_Modal.EResizable;
import oz.zomg.fileaxy._common.gui.impl.YDialog_Modal.ESouthPanel;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.BrowserFactory;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfCentral;
import oz.zomg.fileaxy.core.folder.FolderUtil;
import oz.zomg.fileaxy.gui.cell.TableModel_ApplyFodOp;
import oz.zomg.fileaxy.task.diff.CancelTask_DirectorySync;
import oz.zomg.fileaxy.task.diff.Fod;
import oz.zomg.fileaxy.task.diff.SituationReport;
import oz.zomg.fileaxy.task.diff.SituationReport.ESituation;

/**
 * UI to turn a different/broken/sparse <i>destination</i> Folder into a better approximation of the <i>source</i> Folder.
 * Synchronization is achieved with: bulk file/directory renames, overwrites, copies and removals.
 * <p>
 * Layout:  Folder icons are annotated with <i>FROM</i> vs. <i>TO</i> size and free space information.
 * The majority of screen space is devoted to 1 tab per ({@link ESyncOp}, {@link TableModel_ApplyFodOp}) pair.
 * Each {@code ESyncOp} denotes a possible bulk file/directory action upon the <i>destination</i>; the checked
 * {@code Fod} elements of every tab contribute to the full task upon pressing '1-way Sync'.
 * Each file {@code ESyncOp} differs in its space requirement wrt. the <i>destination</i>.
 * <p>
 * Operation:  the '1-way Sync' command is enabled only when the <i>destination</i> is syncable, not protected,
 * has enough free capacity and something is applied.  A standoff timer defers the capacity check after check changes.
 * <p>
 * The 'Quick Match' checkbox selects comparison by partial Adler checksums instead of the slower, complete SHA-1.
 */
public class  YDialog_Fb_DestPathSync extends AYDialog_Fb
        implements ActionListener, ChangeListener {

    /**
     * Icon edge lengths: _TINY is used for the arrows and the small check marks inside composite
     * icons, _SMALL for standalone icons.
     */
    private static final int _TINY = 9;
    private static final int _SMALL = 13;
    /**
     * Composite icons below are built once at class load and shared by every dialog instance and
     * by ESyncOp.createIcon.
     */
    private static final Icon _UNSYNC_ARROW_ICON       = EShape.ARROW_EAST .createIcon(_TINY ,Constants.COLOR_UNSYNCHED);
    private static final Icon _DARK_RED_ARROW_ICON     = EShape.ARROW_EAST .createIcon(_SMALL,Color.RED.darker());
    private static final Icon _CHECK_MARK_ICON         = EShape.CHECK_MARK .createIcon(_SMALL,Color.CYAN.darker());
    /**
     * The enabled and disabled variants of each browser-transfer icon keep the same layout, so
     * only the colours change when the button is disabled. The order of the parts shows the
     * direction: checkmarks to selection, or selection to checkmarks.
     */
    private static final Icon _APPLY_TO_FB_ICON        = new MultIcon(EAxis.LINE, EShape.CHECK_MARK .createIcon(_TINY)
                                                                                 ,Constants.ICON_GO_TO
                                                                                 ,Constants.ICON_SELECTION );
    private static final Icon _FB_TO_APPLY_ICON        = new MultIcon(EAxis.LINE, Constants.ICON_SELECTION
                                                                                 ,Constants.ICON_GO_TO
                                                                                 ,EShape.CHECK_MARK .createIcon(_TINY) );
    private static final Icon _DISABLE_APPLY_TO_FB_ICON= new MultIcon(EAxis.LINE, EShape.CHECK_MARK .createIcon(_TINY,Color.LIGHT_GRAY)
                                                                                 ,Constants.DISABLE_ICON_GO_TO
                                                                                 ,Constants.DISABLE_ICON_SELECTION );
    private static final Icon _DISABLE_FB_TO_APPLY_ICON= new MultIcon(EAxis.LINE, Constants.DISABLE_ICON_SELECTION
                                                                                 ,Constants.DISABLE_ICON_GO_TO
                                                                                 ,EShape.CHECK_MARK .createIcon(_TINY,Color.LIGHT_GRAY) );

    private static final boolean _IS_SRC_CATCHING_UP_TO_ITS_MEDIA = true;
    private static final boolean _IS_FAIL_REVEAL_ONE = false;

    private static final String _EXCHANGE_TIP =
            "<HTML>Swap <B>destination</B> path on left with <B>source</B> path on right,"+
                    "<BR>non-destructively reversing any difference.  With care, this <BR>technique can be used for two-way synchronization.";
    private static final String _QUICK_MATCH_TIP =
            "<HTML>Find likely identical files using fast <B>partial</B> 8KB head plus 8KB tail"+
                    "<BR>Adler checksums instead of slower, but <B>complete</B>, SHA-1 match";
    private static final String _APPLY_SOME_TIP =
            "<HTML>When not enough space at destination, will apply all actions excepting file copy."+
                    "<BR>Then copy will prioritize <B>promoted and shortest files first</B>, resulting in largest quantity.";
    private static final GlobalPersister _GLOBAL_PERSISTER = TheApplication.INSTANCE.getGlobalPersister();

    /**
     * A single timer shared by all tabs: the tab callback restarts it on every check change, so
     * the capacity check runs once, 750 ms after the last change in a burst. Its action events
     * reach actionPerformed, which tells them apart by source.
     */
    private final Timer                 fStandoffTimer=new Timer(750,(ActionListener)this);
    private final AbstractButton        ab_QuickMatch = new ButtonUtil.JCheck("Quick Match",_QUICK_MATCH_TIP);
    private final AbstractButton        ab_ApplyAll   = new ButtonUtil.JButton_("Check All",
                                                                "Will apply all actions, checkmarks each file/directory in every tab");
    private final AbstractButton        ab_ApplyNone  = new ButtonUtil.JButton_("Check None",
                                                                "Will unapply all actions, unchecks each file/directory in every tab");
    private final AbstractButton        ab_ApplySome  = new ButtonUtil.JButton_("Check Some",_APPLY_SOME_TIP);
    private final AbstractButton        ab_ApplyToFb  = new ButtonUtil.JButton_(null,
                                                                "Select in Browser the checkmarked files from each above tab", _APPLY_TO_FB_ICON, _DISABLE_APPLY_TO_FB_ICON);
    private final AbstractButton        ab_FbToApply  = new ButtonUtil.JButton_(null,"Only apply presently selected files from initiating Browser", _FB_TO_APPLY_ICON, _DISABLE_FB_TO_APPLY_ICON);
    private final AbstractButton        ab_Exchange   = new ButtonUtil.JButton_("\u2194 Exchange",_EXCHANGE_TIP);
    private final AbstractButton        ab_Introduce_Info= new JToggle_Popper(String.valueOf(Constants.GLYPH_INFORM),
                                                                "More info",this::popupMenuFactory);
    private final AbstractButton        ab_Ready      = new ButtonUtil.JToggle("Ready?!","<HTML>Show '<U>1-Way Sync</U>' command");
    /**
     * Same object as the inherited ab_Ok, so enabling or hiding ab_Sync acts on the dialog's OK
     * button; actionPerformed compares sources against this alias.
     */
    private final AbstractButton        ab_Sync       = ab_Ok;

    private final JLabel  jLabel_From =new JLabel();
    private final JLabel  jLabel_To   =new JLabel();

    /**
     * Only ops whose Fod array is non-empty get an entry, because addTab returns early otherwise,
     * so get may return null. EnumMap iteration follows ESyncOp declaration order.
     */
    private final Map<ESyncOp,TableModel_ApplyFodOp> fSyncOp_to_TableModelMap =new EnumMap<>(ESyncOp.class);

    /**
     * Reports supplied by the caller; doExchange reopens the dialog with the two swapped.
     */
    private final SituationReport   fFromSitRep;
    private final SituationReport   fToSitRep;

    /**
     * Equals the totDelta returned by calcTotalsUi: source overwrite-plus-delete bytes minus
     * destination overwrite-plus-delete bytes. doApplySome subtracts fRemainingAtDestSize from it
     * to get the copy budget.
     */
    private final long        fTotalNeededSize;
    private final long        fRemainingAtDestSize;
    /**
     * True when the source is an OS-crucial path or sits in a volume-crucial directory; it adds an
     * 'OS' marker to the FROM label and a bootable-clone caveat to the confirmation.
     */
    private final boolean     fIsFromOsCrucial;

    /**
     * Fixed at construction; it decides whether doArm offers 'Check All' (enough space) or 'Check
     * Some' (not enough).
     */
    private final boolean     fIsSpaceAvailable;
    private final boolean     fIsFromToEquivalent;

    /**
     * @param showDisabled when FALSE, the '1-way Sync' command is shown immediately when non-equivalent<br>
     *                     when TRUE, the 'Ready?!' toggle is shown and the sync command stays hidden until armed
     */
    private  /*CTOR*/ YDialog_Fb_DestPathSync(final FilesBrowser browser, final SituationReport fromSitRep, final SituationReport toSitRep, final boolean showDisabled) {
        // The "..." title is a placeholder; doArm, called later in this constructor, always
        // replaces it.
        super(browser,"...",EResizable.ENABLE, ESouthPanel.DISABLE
               ,  new ButtonUtil.JButton_("1-way Sync...", "<HTML>Perform above indicated bulk file actions into the destination path shown in window title.<BR><I>Button is disabled when too limited space at destination -or- nothing to apply."
                       , Constants.ICON_SYNC_PATH, Constants.DISABLE_ICON_SYNC_PATH)
               );
        // One-shot and coalescing, so a burst of restarts yields a single
        // isDestinationSizeAdequate call.
        fStandoffTimer.setRepeats(false);
        fStandoffTimer.setCoalesce(true);

        fFromSitRep =fromSitRep;
        fToSitRep   =toSitRep;

        // The AtomicBooleans act as out-parameters, because calcTotalsUi already returns the long
        // delta and the final flags below must be assigned here in the constructor.
        final AtomicBoolean equivalentUiBox =new AtomicBoolean();
        final AtomicBoolean availableUiBox  =new AtomicBoolean();
        fIsFromOsCrucial=PlatformUtil.isOsCrucial(fromSitRep.toString()) || PlatformUtil.isVolumeCrucialDir(fromSitRep.getParentPath());
        // Read once before calcTotalsUi, because the TO label text embeds this value.
        // File.getFreeSpace returns 0 when the path does not name a partition.
        fRemainingAtDestSize = toSitRep.getParentPath().toFile().getFreeSpace();
        fTotalNeededSize    =calcTotalsUi(availableUiBox,equivalentUiBox);
        fIsFromToEquivalent =equivalentUiBox.get();
        fIsSpaceAvailable   =availableUiBox .get();

        // The checkbox shows the inverse of the persisted SHA-1 preference: checked means the
        // partial Adler match is in use.
        ab_QuickMatch.setSelected(!_GLOBAL_PERSISTER.isSyncDiff_Sha1Calculated() );

        // doArm must run after fIsFromToEquivalent and fIsSpaceAvailable are set, since it reads
        // both. With showDisabled false the sync command is armed right away and the Ready toggle
        // stays hidden.
        ab_Ready.setEnabled(fToSitRep.isSyncable());
        ab_Ready.setVisible(showDisabled);
        doArm(! showDisabled);

        final JPanel_ centerPanel= JPanelFactory.createCenterFlowJPanel() .add(ab_Exchange) .add(ab_Introduce_Info);
        final JPanel_ northPanel = JPanelFactory.createBorderPanel()      .add(jLabel_To ,BorderLayout.WEST) .add(centerPanel,BorderLayout.CENTER) .add(jLabel_From,BorderLayout.EAST);
        final JTabbedPane pane   = new JTabbedPane(SwingConstants.TOP);
        // The index passed is the current tab count rather than the ordinal, because ops with no
        // Fods get no tab. Example: if all four SKIP ops are empty, KEEP_FILE's tab is index 0,
        // and its callback must retitle index 0.
        for(final ESyncOp sub : ESyncOp.values()) {
            final Fod[] fodArr = sub.apply(fFromSitRep, fToSitRep);
            addTab(pane, pane.getTabCount(), sub, fodArr);
        }
        final JPanel southPanel = JPanelFactory.createLineBoxedJPanel()
                .add(ab_ApplyNone) .addSlop() .add(ab_ApplySome) .add(ab_ApplyAll) .addSlop() .add(ab_FbToApply) .add(ab_ApplyToFb) .add(Box.createHorizontalGlue()) .add(ab_Ready)  .add(ab_Sync)  .add(Box.createHorizontalStrut(20)) .add(ab_QuickMatch) .add(Box.createHorizontalGlue()) .add(ab_Cancel);
        southPanel.setBorder(BorderFactory.createEmptyBorder(8,0,0,0));
        add(northPanel,BorderLayout.NORTH) .add(pane,BorderLayout.CENTER) .add(southPanel,BorderLayout.SOUTH);

        // A persisted rectangle is reused only if both sides exceed 32 pixels; otherwise, as when
        // nothing was saved yet, the dialog is packed to its preferred size.
        final Rectangle recentRect= _GLOBAL_PERSISTER.recallSyncDiffScreenRectangle();
        if (recentRect.width>32  &&  recentRect.height>32) {
            setBounds(recentRect);
        }
        else {
            pack();
        }
        registerAsListener();
        // Added after the tabs exist, so the setSelectedIndex calls made while restoring the last
        // tab in addTab do not fire stateChanged and re-persist it.
        pane.addChangeListener(this);
        // Ties the enabling of ab_FbToApply to the browser's inventory selection, through the
        // browser's notifications.
        browser.getNotifications().enableWhenInventorySelection(ab_FbToApply);

        // Deferred to a later event-dispatch pass, so inventory additions happen after
        // construction rather than during it.
        SwingUtilities.invokeLater(this::adjustSourceInventory);
    }

    /**
     * The popup reuses the FROM label's tooltip. calcTotalsUi sets that tooltip only when
     * something would be introduced, and disables this button otherwise.
     */
    private JMenu_ popupMenuFactory(final MouseEvent evt){
        return new JMenu_().add(new JLabel_Help(jLabel_From.getToolTipText()));
    }

    /**
     * Sets visibility for three states. Equivalent: only the dismiss button remains, relabelled
     * "OK" with a check mark. Non-equivalent and not armed: the title reads "Differences to", the
     * dismiss text is "Close", Exchange is shown and Sync is hidden. Non-equivalent, syncable and
     * armed: the title reads "~MODIFY~", the dismiss text is "Cancel", Sync is shown and Exchange
     * is hidden.
     */
    private void  doArm(final boolean isReadyToSync) {
        final AbstractButton ab = ab_Cancel;
        final String title;
        if (! fIsFromToEquivalent) {
            final boolean isSyncable= fToSitRep.isSyncable();
            final boolean isVisible = isSyncable  &&  isReadyToSync;
            // Exactly one of 'Check Some' or 'Check All' is visible for a syncable destination,
            // chosen by the fixed space flag.
            ab_ApplySome .setVisible(isSyncable  &&  ! fIsSpaceAvailable);
            ab_ApplyAll  .setVisible(isSyncable  &&    fIsSpaceAvailable);
            ab_ApplyNone .setVisible(isSyncable);
            ab_ApplyToFb .setVisible(isSyncable);
            ab_FbToApply .setVisible(isSyncable);
            ab_Sync      .setVisible(isVisible);
            // Exchange hides while armed; useSha1 relies on this, reading a hidden Exchange button
            // as the armed state.
            ab_Exchange  .setVisible(! isReadyToSync);

            final String text;
            if (isVisible) {
                title="~MODIFY~  ";
                text ="Cancel";
            }
            else {
                title="Differences to  ";
                text ="Close";
            }
            ab.setText(text);
            ab.setToolTipText("Dismiss dialog");
        }
        else {
            title="=Same= as  ";
            ab.setText("OK");
            ab.setToolTipText("No differences found, both paths are synchronized");
            ab.setIcon(_CHECK_MARK_ICON);

            ab_ApplySome .setVisible(false);
            ab_ApplyAll  .setVisible(false);
            ab_ApplyNone .setVisible(false);
            ab_ApplyToFb .setVisible(false);
            ab_FbToApply .setVisible(false);
            ab_Sync      .setVisible(false);
            ab_Exchange  .setVisible(false);
            ab_Ready     .setVisible(false);
            ab_Introduce_Info.setVisible(false);
        }

        // The title prefix is followed by the destination path passed through StrUtil.postfix with
        // PathNameUtil.SLASH_STRING.
        setTitle(Concat.toStr(title, StrUtil.postfix(fToSitRep.toString(),PathNameUtil.SLASH_STRING)));
    }

    /**
     * num must equal the index the new tab receives, since the callback uses it to retitle the
     * tab. An empty fodArr adds neither a tab nor a map entry.
     */
    private void addTab(final JTabbedPane allPane, final int num, final ESyncOp sub, final Fod[] fodArr) {
        if (fodArr.length == 0) {
            return;
        }
        // Invoked by the table model with itself whenever its checks change. It rebuilds the tab
        // title from the applied count and size, and then restarts the standoff timer so the
        // capacity check follows.
        final Consumer<TableModel_ApplyFodOp> uiThunk= new Consumer<TableModel_ApplyFodOp>() {
            public void accept(final TableModel_ApplyFodOp src) {
                final int    countApplied = src.getApplyCount();
                final long   sizeApplied  = src.getApplySize();
                // The title is grey italic when nothing is applied. Underscores in the op name
                // become spaces, so COPY_FILE_FROM shows as "COPY FILE FROM".
                final String head=Concat.toStr(countApplied>0? "<HTML>" : "<HTML><FONT color=gray><I>", sub.name().replace('_',' '), "&nbsp;&nbsp;<B>",StrUtil.formatWhole(countApplied),"</B>&nbsp;");
                // Size is appended only for file ops with positive applied bytes. Example: three
                // checked copies totalling 2 MB give "COPY FILE FROM 3 (2 MB)", while a directory
                // op shows only its count.
                final String text=(sizeApplied<=0  ||  sub.isDirectoryOp())?  head :  Concat.toStr(head, "&nbsp;(<SMALL>",FileUtil.humanizeByteSize(sizeApplied),"</SMALL>)&nbsp;");
                final String tipt=Concat.toStr("<HTML>", StrUtil.formatWhole(sizeApplied), " bytes of ", sub.fTip);
                allPane.setTitleAt(num, text);
                allPane.setToolTipTextAt(num, tipt);
                fStandoffTimer.restart();
            }
        };
        // Prepare source for relocation operation, files only
        final UnaryOperator<Fod> fromFodRelocator;
        // The relocator maps a row's Fod to its source-side counterpart. Move/rename looks it up
        // in the destination report's map. Overwrite scans all source files for an equal relative
        // path on each call and returns null when none matches. All other ops pass the Fod through
        // unchanged.
        switch (sub) {
        case TO_MOVE_RENAME_FILE: {
            final Map<Fod,Fod> moveRenameFodMap = fToSitRep.getMoveRenameFodMap();
            fromFodRelocator = (final Fod mustInFromSitRepFod) -> moveRenameFodMap.get(mustInFromSitRepFod);
            break;
        }
        case TO_OVERWRITE_FILE: {
            fromFodRelocator = (final Fod mustInFromSitRepRfc) -> fFromSitRep.streamRfc().filter((final Fod.RelFileContent sourceRfc) -> sourceRfc.getRelativePath().equals(mustInFromSitRepRfc.getRelativePath())).findAny().orElse(null);
            break;
        }
        default: {
            fromFodRelocator = UnaryOperator.identity();
        }}

        final TableModel_ApplyFodOp tableModel=new TableModel_ApplyFodOp(sub, fodArr, fromFodRelocator, uiThunk);
        fSyncOp_to_TableModelMap.put(sub,tableModel);

        final JScrollPane scrollPane=tableModel.getJScrollPane();
        // Tags the scroll pane with its op, because tab indices shift with skipped ops;
        // stateChanged reads this tag back to persist which op was selected.
        GuiUtil.putDuckType(scrollPane, ESyncOp.class, sub);
        // The initial title is the enum name; the first callback from the table model replaces it
        // with the formatted HTML title.
        allPane.addTab(sub.toString(), sub.createIcon(), scrollPane );
        // Reselects the op persisted by stateChanged. getTabCount()-1 is the tab just added.
        if (_GLOBAL_PERSISTER.recallSyncDiff_TabEnum() == sub) {
            allPane.setSelectedIndex(allPane.getTabCount()-1);
        }
    }

    /**
     * @param availableUiBox receives whether the destination has enough free space
     * @param equivalentUiBox receives whether both paths are already synchronized
     * @return {@code (fromReplaceTotal - toReplaceTotal)}
     */
    private long calcTotalsUi(final AtomicBoolean availableUiBox, final AtomicBoolean equivalentUiBox) {
        // Relative paths not already present at destination
        final Predicate<Path> notTargetPred = Fn.not( Stream.concat(fToSitRep.streamDir(),fToSitRep.streamRfc()).map(Fod::getRelativePath).collect(SetFactory.<Path>into())::contains);

        // Computes everything shown in both path labels and returns totDelta. Every byte sum keeps
        // only positive sizes, through Fn.GT_ZERO_LONG. The counts of introduced items use
        // notTargetPred, which drops any relative path already present among the destination's
        // directories or files.
        final long fromCopyTot       =fFromSitRep.streamRfc() .mapToLong(Fod::getSize)                                            .filter(Fn.GT_ZERO_LONG) .sum();
        // Bytes of destination files that are kept in place or only moved or renamed, shown as
        // "Will retain".
        final long destRetainTot     =Stream.concat( fToSitRep.streamFod(ESituation.FILE_RETAIN        ) ,fToSitRep.streamFod(ESituation.FILE_MOVE_RENAME  )) .mapToLong(Fod::getSize) .filter(Fn.GT_ZERO_LONG) .sum();
        final long sourceReplaceTot  =Stream.concat(fFromSitRep.streamFod(ESituation.FILE_OVERWRITE) ,fFromSitRep.streamFod(ESituation.FILE_DELETE)) .mapToLong(Fod::getSize) .filter(Fn.GT_ZERO_LONG) .sum();
        final long destReplaceTot    =Stream.concat( fToSitRep.streamFod(ESituation.FILE_OVERWRITE) ,fToSitRep.streamFod(ESituation.FILE_DELETE)) .mapToLong(Fod::getSize) .filter(Fn.GT_ZERO_LONG) .sum();
        // Net growth of the destination from overwrites and deletions. Example: source side 10 MB
        // and destination side 4 MB give +6 MB, shown as "Would grow 6 MB"; a negative value is
        // shown as "Would shrink" with its absolute size.
        final long totDelta          =sourceReplaceTot-destReplaceTot;
        final long duplicateTot      =fFromSitRep.streamRfc().filter(Fod.RelFileContent::isIntraDuplicate)                        .mapToLong(Fod::getSize) .filter(Fn.GT_ZERO_LONG) .sum();
        final long duplicateFileCns  =fFromSitRep.streamRfc().filter(Fod.RelFileContent::isIntraDuplicate) .map(Fod::getRelativePath).filter(notTargetPred )                                           .count();
        final long macForkFileCns    =fFromSitRep.streamRfc().filter(Fod.RelFileContent::isMacResourceFork).map(Fod::getRelativePath).filter(notTargetPred )                                           .count();
        final long voidFileCount     =fFromSitRep.streamRfc() .filter(Fod::isEmpty)                        .map(Fod::getRelativePath).filter(notTargetPred )                                           .count();
        final long voidDirCount      =fFromSitRep.streamDir() .filter(Fod::isEmpty)                        .map(Fod::getRelativePath).filter(notTargetPred )                                           .count();
        // Overwrite targets that are not relatively newer, so overwriting them replaces content
        // the source does not have as newer; shown as "Would revert".
        final long olderFileCount    =fToSitRep.streamFod( ESituation.FILE_OVERWRITE ) .map(Fod.RelFileContent.class::cast)  .filter(Fn.not(Fod.RelFileContent::isRelativeNewer)).count();
        final long sourceFileCount   =fFromSitRep.streamRfc() .count();
        final File  destPath         = fToSitRep.getParentPath().toFile();
        final File  sourcePath       = fFromSitRep.getParentPath().toFile();
        final boolean isSourceHidden = FileUtil.isHidden(sourcePath);
        final boolean isWritable     =true  !=  DirectoryUtil.isReadOnlyFileSystem(destPath);
        // True when the destination is not syncable or the browser's favourites mark it protected.
        final boolean isProtected    = ! (fToSitRep.isSyncable()  &&  ! getFilesBrowser().getPathsFavorited().isProtected(destPath));
        // The space test here uses only totDelta, not the tab-by-tab sum that
        // isDestinationSizeAdequate later computes from the checks.
        final boolean availableDest  = FileUtil.isSpaceAvailable(destPath,totDelta,false);
        final boolean isNothingIntroduced =
                                       voidDirCount          == 0
                                    && voidFileCount         == 0
                                    && duplicateFileCns      == 0
                                    && macForkFileCns        == 0;
        // Equivalence checks exactly five things: no replace bytes on either side, and no
        // move/rename, directory-delete or directory-copy Fods at the destination.
        final boolean equivalentDest =
                                       sourceReplaceTot      == 0
                                    && destReplaceTot        == 0
                                    && fToSitRep.getFods(ESituation.FILE_MOVE_RENAME).length == 0
                                    && fToSitRep.getFods(ESituation.DIR_DELETE      ).length == 0
                                    && fToSitRep.getFods(ESituation.DIR_COPY        ).length == 0;
        final String destFsBoldItalic;
        final String sourceFsBoldItalic;
        {
            // Both lookups share one try, so if the destination store type is read but the source
            // lookup throws, aDest keeps its formatted type and aSource stays "drive".
            String aDest="drive", aSource="drive";
            try {
                aDest  =Concat.toStr("<B><I>",      Files.getFileStore(destPath  .toPath()).type(),"</I></B>");
                aSource=Concat.toStr("<B><I>",Files.getFileStore(sourcePath.toPath()).type(),"</I></B>");
            }
            catch (final IOException izToIgnore) {
            }
            destFsBoldItalic  =aDest;
            sourceFsBoldItalic=aSource;
        }

        final String hiddenWarning= isSourceHidden  ?  "<FONT size=+0 color=#DD5500>hidden </FONT>" : "";
        final String osWarning    = fIsFromOsCrucial  ?             "<FONT size=+0 color=#DD5500>OS </FONT>" : "";
        // READ-ONLY takes precedence over PROTECTED; a writable, unprotected destination gets no
        // marker.
        final String priviledgeWarning=     (! isWritable                                         ? "<FONT size=+1 color=#DD5500>READ-ONLY </FONT>"
                                            : (! isProtected                                        ? ""
                                            : "<FONT size=+1 color=#DD5500>PROTECTED </FONT>"));
        // Opens a red FONT when the net delta does not fit; the matching close tag follows
        // "destination" in toReport, so only the capacity line turns red.
        final String warnNoSpace  = ! availableDest  ?  "<FONT size=+1 color=red>" : "<FONT>";
        final String fromReport   =Concat.toStr("<HTML><DIV align=right><SMALL><I><U>FROM</U></I></SMALL> &nbsp;"
                ,hiddenWarning, osWarning, UiConstants.EFileLabel.ABSOLUTE_PATH_HTML.getText(sourcePath)
                ,"<BR>Holding <B>" ,FileUtil.humanizeByteSize(fromCopyTot),"</B> total"
                ," in <B>" ,StrUtil.formatWhole(sourceFileCount),"</B> files on "
                ,sourceFsBoldItalic, "<BR><SMALL><BR> </SMALL>"
        );
        final String macForkNote      = 0==macForkFileCns ? "" : Concat.toStr("<B>", StrUtil.formatWhole(macForkFileCns),"</B> Mac .RSRC forks<BR>");
        final String duplPathNote     = 0== duplicateFileCns ? "" : Concat.toStr("<B>", StrUtil.formatWhole(duplicateFileCns),"</B> Duplicate files<BR><B>", FileUtil.humanizeByteSize(duplicateTot),"</B> of duplicates<BR>");
        final String fromReportTip    =Concat.toStr("<HTML>Will introduce<BR><B>"
                ,StrUtil.formatWhole(voidDirCount),"</B> Empty folders<BR><B>", StrUtil.formatWhole(voidFileCount),"</B> Empty files<BR>"
                 ,macForkNote, duplPathNote
                 );
        // Each of the three phrases is omitted when its value is zero. The trailing spacer line is
        // added only if at least one phrase appears.
        final String destRetainSS = destRetainTot == 0  ? ""
                                                        : Concat.toStr("Will retain <B>",FileUtil.humanizeByteSize(destRetainTot),"</B>  &nbsp;&nbsp;&nbsp;");
        final String attentionSS  = olderFileCount==0   ? ""
                                                        : Concat.toStr("Would revert <B>",StrUtil.formatWhole(olderFileCount),"</B>  &nbsp;&nbsp;&nbsp;");
        final String totDeltaSS   =  0L==totDelta ? ""
                                            :( totDelta > 0
                                              ? Concat.toStr("Would grow <B>",FileUtil.humanizeByteSize(Math.abs(totDelta)),"</B>&nbsp;&nbsp;&nbsp;")
                                              : Concat.toStr("Would shrink <B>",FileUtil.humanizeByteSize(Math.abs(totDelta)),"</B>&nbsp;&nbsp;&nbsp;")
                                             );
        final String toReport =Concat.toStr( "<HTML><DIV align=left>"
                ,warnNoSpace, "Capacity of <B>",FileUtil.humanizeByteSize(fRemainingAtDestSize),"</B> on "
                ,priviledgeWarning,destFsBoldItalic," destination</FONT><BR>"
                ,destRetainSS, attentionSS, totDeltaSS
                ,(0L==destRetainTot && 0==olderFileCount && 0L==totDelta) ? "" : "<BR><SMALL><BR> </SMALL>"
        );

        // With nothing introduced the info button is disabled and no tooltips are set; otherwise
        // both labels share the same introduction summary.
        if (isNothingIntroduced) {
            ab_Introduce_Info.setEnabled(false);
        }
        else {
            jLabel_From.setToolTipText(fromReportTip);
            jLabel_To  .setToolTipText(fromReportTip);
        }

        final Icon destFolderIcon  = FolderUtil.getSpecialFolderIcon(getFilesBrowser(),destPath);
        final Icon srcFolderIcon   = FolderUtil.getSpecialFolderIcon(getFilesBrowser(),sourcePath);
        final Icon fromIcon        = new MultIcon(EAxis.LINE, srcFolderIcon,_UNSYNC_ARROW_ICON);
        final Icon toIcon;
        // The TO icon is chosen in this order of precedence: equivalent, then protected, then out
        // of space, then the unsynced arrow plus the folder icon.
        if (equivalentDest) {
            toIcon  =Constants.ICON_FOLDER_DIFFERENCE;
        }
        else if (isProtected) {
            toIcon  =Constants.ICON_FOLDER_PROTECT;
        }
        else if (! availableDest) {
            toIcon  =Constants.DISABLE_ICON_FOLDER;
        }
        else {
            toIcon =new MultIcon(EAxis.LINE, _UNSYNC_ARROW_ICON,destFolderIcon);
        }

        jLabel_From.setText(fromReport);
        jLabel_From.setIcon(fromIcon);
        jLabel_From.setVerticalTextPosition(SwingConstants.TOP);
        jLabel_From.setHorizontalTextPosition(SwingConstants.LEFT);

        jLabel_To.setText(toReport);
        jLabel_To.setIcon(toIcon);
        jLabel_To.setVerticalTextPosition(SwingConstants.TOP);
        jLabel_To.setHorizontalTextPosition(SwingConstants.RIGHT);

        // Out-parameters are set last, once all label text is in place.
        availableUiBox .set(availableDest);
        equivalentUiBox.set(equivalentDest);
        return totDelta;
    }

    /**
     * Called by the standoff timer and again by doSync. It sums the space that the current checks
     * need and sets the enabled state of the Sync and apply-to-browser buttons. Returns false
     * whenever nothing is applied.
     */
    private boolean isDestinationSizeAdequate() {
        final boolean isAdequateRetVal;
        // Only editable ops count toward "anything applied": every op except the four SKIP ops and
        // KEEP_FILE, because getEditable returns ENABLE for COPY_DIR_FROM.
        final boolean isAnyApplied = fSyncOp_to_TableModelMap.entrySet().stream()
                .filter((final Map.Entry<ESyncOp,TableModel_ApplyFodOp> pair) -> (  AEnumTableModel.EEditable.ENABLE == pair.getKey().getEditable()) )
                .map(Map.Entry::getValue)
                .mapToInt(TableModel_ApplyFodOp::getApplyCount)
                .anyMatch(Fn.NE_ZERO_INT);
        if ( isAnyApplied ) {
            // No overwrite tab exists when the op had no Fods, hence the null test and the empty
            // set.
            final TableModel_ApplyFodOp overwriteTableModel   =fSyncOp_to_TableModelMap.get(ESyncOp.TO_OVERWRITE_FILE);
            final Set<Path>             allReplaceRelativePaths =  null==overwriteTableModel ? Collections.emptySet()
                                                                  : overwriteTableModel.streamApplied().map(Fod::getRelativePath).collect(SetFactory.<Path>into());
            // Adds the incoming source bytes for checked overwrites, because the overwrite tab's
            // -1 multiplier only subtracts the destination bytes being replaced.
            final long sourceAddReplaceTot     =fFromSitRep.streamFod(ESituation.FILE_OVERWRITE).filter((final Fod in) -> allReplaceRelativePaths.contains(in.getRelativePath())) .mapToLong(Fod::getSize) .filter(Fn.GT_ZERO_LONG) .sum();

            // Example: 5 MB of copies (+1), 2 MB of deletes (-1), and 3 MB of destination
            // overwrites (-1) replaced by 4 MB of source gives 5 - 2 - 3 + 4 = 4 MB. Skip, keep
            // and rename ops weigh 0.
            final long sumNeeded= fSyncOp_to_TableModelMap.entrySet().stream()
                    .mapToLong( (final Map.Entry<ESyncOp,TableModel_ApplyFodOp> pair) -> pair.getKey().fSizeMult * pair.getValue().getApplySize())
                    .sum()
                    + sourceAddReplaceTot;
            isAdequateRetVal= FileUtil.isSpaceAvailable(fToSitRep.getParentPath().toFile(), sumNeeded,false);
        }
        else {
            isAdequateRetVal= false;
        }

        ab_ApplyToFb.setEnabled(isAnyApplied);
        final String targetText   =fToSitRep.toString();
        // Sync is enabled only if the checks fit, something is applied, the destination string is
        // not protected and the destination is syncable.
        final boolean syncEnabled = isAdequateRetVal  &&  isAnyApplied  &&  ! getFilesBrowser().getPathsFavorited().isProtected(targetText)  &&  fToSitRep.isSyncable();
        ab_Sync.setEnabled(syncEnabled);
        return isAdequateRetVal;
    }

    private Map<ESyncOp,Fod[]> getSyncOp_to_ApplyFods_OrderedMap() {
        // Keeps only ops with a non-zero applied count and converts each op's applied Fods to an
        // array.
        final Map<ESyncOp,Fod[]>  unordered=fSyncOp_to_TableModelMap.entrySet().stream()
                                                .filter((final Map.Entry<ESyncOp,TableModel_ApplyFodOp> pair) -> 0 != pair.getValue().getApplyCount())
                                                .collect(Collectors.toMap( (final Map.Entry<ESyncOp,TableModel_ApplyFodOp> pair) -> pair.getKey()
                                                                         , (final Map.Entry<ESyncOp,TableModel_ApplyFodOp> pair) -> pair.getValue().streamApplied().toArray(Fod[]::new)
                                                                         ));
        // Ordered by ESyncOp declaration
        return unordered.isEmpty() ? new EnumMap<>(ESyncOp.class) : new EnumMap<>(unordered);
    }

    /**
     * Does nothing when nothing is applied. The space check is repeated here because the standoff
     * timer may not have fired since the last check change.
     */
    private void doSync() {
        final Map<ESyncOp,Fod[]> applyFodMap=getSyncOp_to_ApplyFods_OrderedMap();
        if (applyFodMap.isEmpty()) {
            return;
        }
        if (! isDestinationSizeAdequate()) {
            ModalDialogFactory.showError(getDelegateWindow(), "Low space for Folder Synchronization"
                 ,"<HTML>Free up more capacity at destination volume or apply fewer"
                 +"<BR>source copy and destination overwrite actions with"
                 +"<BR>'<U>Check Some</U>' or manually."
                 );
            return;
        }

        // The confirmation text is built in a buffer sized for about 256 characters per op beyond
        // a 1 KB base.
        final String destString      =StrUtil.postfix(fToSitRep.toString(),PathNameUtil.SLASH_STRING);
        final StringBuilder confSS  =new StringBuilder(1024 + 256*applyFodMap.size())
                .append("<HTML>Modify&nbsp;&nbsp;<B><FONT color=#AA00AA>")
                .append(HtmlUtil.sanitizeToHtml(destString))
                .append("</FONT></B><BR>");
        // A TreeMap over enum keys orders them by ordinal, and descendingMap lists them in
        // reverse, so directory deletes and copies appear before the skip ops.
        final Iterator<Map.Entry<ESyncOp,Fod[]>> pairItr=new TreeMap<>(applyFodMap)
                                                             .descendingMap().entrySet().iterator();
        while(pairItr.hasNext()) {  // Visually summarize significant actions to perform
            final Map.Entry<ESyncOp,Fod[]> pair= pairItr.next();
            final ESyncOp subOp=   pair.getKey();
            final Fod[]   fodArr=  pair.getValue();
            final long    totSize=
                                    Stream.of(fodArr)
                                            .mapToLong(Fod::getSize)
                                            .filter(Fn.GT_ZERO_LONG)
                                            .sum();
            // One line per op: count, optional total size in SMALL, then the op's tip phrase.
            final List<String> msgLst=  Arrays.asList("with <B>",StrUtil.formatCountOf(fodArr),"</B>",  0L==totSize  ? ""  : Concat.toStr("  (<SMALL>",FileUtil.humanizeByteSize(totSize),"</SMALL>)"),"  ", subOp.fTip, " and<BR>");
            msgLst.forEach(confSS::append);
        }
        confSS.append("<I>know that these actions can be stopped... </I><FONT color=red><B>but NOT undone</B></FONT>.<BR>");
        if (fIsFromOsCrucial) {
            confSS.append("<BR><DIV align=right><FONT color=gray><I><SMALL>* Currently this 'Sync' feature<BR><B>lacks</B> the necessary fidelity<BR>for imaging fully <B>bootable</B> clones!");
        }

        final ModalDialogFactory.EUserResponse userChoice=
            ModalDialogFactory.showConfirmationWarning(getDelegateWindow(), "Apply 1-way Sync",confSS.toString());

        // Only an explicit YES/OK launches the task; the dialog is disposed after the task is
        // offered, and any other answer leaves the dialog open.
        if (userChoice==ModalDialogFactory.EUserResponse.YES_OK) {
            // The task receives both root paths, the destination's move/rename map, a read-only
            // map of source directory modification times, the ordered applied Fods, and two
            // callbacks wrapped through GuiUtil.edtWrappedConsumer.
            new CancelTask_DirectorySync( getFilesBrowser()
                    , fFromSitRep.getParentPath()
                    , fToSitRep.getParentPath()
                    , fToSitRep.getMoveRenameFodMap()
                    , Collections.unmodifiableMap(fFromSitRep.createRelativeDirPath_to_ModifEpochMs_Map())
                    , applyFodMap
                    , GuiUtil.edtWrappedConsumer(YDialog_Fb_DestPathSync::_jumpBackUi)
                    , GuiUtil.edtWrappedConsumer(YDialog_Fb_DestPathSync::_showFailUi)
                    ).offer();
            dispose();
        }
    }

    /**
     * Shows the difference between both paths once the sync task is done.
     */
    private static void _jumpBackUi(final FilesBrowser browser, final Path from, final Path to) {
        // Reopens the comparison of the same two paths, so the user sees what remains different.
        browser.getFsCommand().differenceDir(from.toFile(),to.toFile());
    }

    /**
     * An empty failure array shows nothing; otherwise it offers a new browser listing the failed
     * paths as Files.
     */
    private static void _showFailUi(final FilesBrowser browser, final Path[] failPathArr) {
        if (failPathArr.length==0) {
            return;
        }
        final String message= Concat.toStr("<HTML><I>",StrUtil.formatCountOf(failPathArr),
                                   " actions failed or were withdrawn.<BR><B>Show a New Browser with these files?</B>");
        BrowserFactory.showErrorUi(ModalDialogFactory.APPLICATION_MODAL, "Partial One-way Folder Synchronization",message
                ,Stream.of(failPathArr).map(Path::toFile).toArray(FileUtil.ARRAY_FACTORY) );
    }

    /**
     * Dispose comes first, so the current bounds are persisted before the swapped dialog opens.
     * The swapped dialog starts unarmed behind the Ready toggle.
     */
    private void doExchange() {
        dispose();
        show(getFilesBrowser(), fToSitRep, fFromSitRep, true);
    }

    /**
     * Persists the checksum preference and reruns the comparison with it. A hidden Exchange button
     * on a non-equivalent pair means the dialog was armed, so syncDir is rerun; otherwise
     * differenceDir is.
     */
    private void useSha1(final boolean isToUseSha1Calculated) {
        dispose();
        _GLOBAL_PERSISTER.setSyncDiff_CalcSha1(isToUseSha1Calculated);
        final File destPath = fToSitRep.getParentPath().toFile();
        final File sourcePath=fFromSitRep.getParentPath().toFile();
        if (! ab_Exchange.isVisible()  &&  ! fIsFromToEquivalent) {
            getFilesBrowser().getFsCommand().syncDir(sourcePath, destPath);
        }
        else {
            getFilesBrowser().getFsCommand().differenceDir(sourcePath, destPath);
        }
    }

    /**
     * Only file ops contribute. Each applied absolute path becomes a Regfi, and only those already
     * in the browser inventory are selected, replacing the browser's current selection.
     */
    private void doBrowserSelectionOfApplied() {
        final Regfi[] applyRegfiArr=fSyncOp_to_TableModelMap.entrySet()
                .stream()
                .filter( (final Map.Entry<ESyncOp,TableModel_ApplyFodOp> pair) -> pair.getKey().isFileOp() )
                .map(Map.Entry::getValue)
                .flatMap(TableModel_ApplyFodOp::streamApplied)
                .map(Fod::getAbsolutePath)
                .map(RfCentral::getRf)
                .filter(getFilesBrowser().getInventory()::contains)
                .toArray(Regfi.ARRAY_FACTORY);
        getFilesBrowser().getCommander().selectExclusively(applyRegfiArr);
    }

    private void doApplyCurrentBrowserSelection() {
        if (! getFilesBrowser().getInventory().isSelection()) {
            return;
        }
        // All tabs are cleared first, directory ops included, and only file ops are re-applied
        // below, so directory actions end up unchecked.
        fSyncOp_to_TableModelMap.values().forEach(TableModel_ApplyFodOp::applyNone);

        final Set<Path> currentSelectedPathSet=getFilesBrowser().getInventory().streamSelected().map(Regfi::createPath).collect(SetFactory.<Path>into());
        fSyncOp_to_TableModelMap.entrySet().stream()
                .filter( (final Map.Entry<ESyncOp,TableModel_ApplyFodOp> pair) -> pair.getKey().isFileOp() )
                .map(Map.Entry::getValue)
                .forEach((final TableModel_ApplyFodOp op) -> op.applySet(currentSelectedPathSet));
    }

    /**
     * Every op except file copy is fully applied. Copy then gets the budget fTotalNeededSize -
     * fRemainingAtDestSize. Example: a 6 GB delta with 4 GB free passes 2 GB to applySome.
     */
    private void  doApplySome() {
        fSyncOp_to_TableModelMap.forEach((final ESyncOp sub, final TableModel_ApplyFodOp model) -> {
            if (sub != ESyncOp.COPY_FILE_FROM) {
                model.applyAll();
            }
        });
        if (fSyncOp_to_TableModelMap.containsKey(ESyncOp.COPY_FILE_FROM)) {
            fSyncOp_to_TableModelMap.get(ESyncOp.COPY_FILE_FROM).applySome(fTotalNeededSize - fRemainingAtDestSize);
        }
    }

    /** {@inheritDoc} */  @Override
    public void  removeNotify() {
        // Detaching and stopping the timer keeps a pending capacity check from running against a
        // dialog that has been removed.
        fStandoffTimer.removeActionListener(this);
        fStandoffTimer.stop();
        super.removeNotify();
    }

    /** {@inheritDoc} */  @Override
    public void  dispose() {
        // Bounds are saved on every dispose, including Exchange and Quick Match reruns, so the
        // next dialog reopens at the same place.
        _GLOBAL_PERSISTER.setSyncDiffScreenRectangle(this.getBounds());
        super.dispose();
    }

    /** {@inheritDoc} */  @Override
    public void  stateChanged(final ChangeEvent eve) {
        // Persists the op of the selected tab by reading the tag set in addTab, because tab
        // indices do not map directly to ESyncOp values.
        final Object src=eve.getSource();
        if (src instanceof JTabbedPane) {
            final JTabbedPane pane= (JTabbedPane) src;
            final Component jy= pane.getComponentAt(pane.getSelectedIndex());
            final ESyncOp sub= GuiUtil.getDuckType((JComponent)jy, ESyncOp.class);
            _GLOBAL_PERSISTER.setSyncDiff_Tab(sub);
        }
    }

    /** {@inheritDoc} */  @Override
    public void  actionPerformed(final ActionEvent eve) {
        // One listener serves the timer and every button, dispatching on source identity. Quick
        // Match passes the inverse of its check state as the SHA-1 flag.
        final Object src=eve.getSource();
        if ( src==fStandoffTimer ) {
            isDestinationSizeAdequate();
        }
        else if ( src==ab_Sync ) {
            doSync();
        }
        else if ( src==ab_Ready ) {
            doArm(ab_Ready.isSelected());
        }
        else if ( src==ab_Exchange ) {
            doExchange();
        }
        else if ( src==ab_QuickMatch) {
            useSha1(! ab_QuickMatch.isSelected());
        }
        else if ( src==ab_ApplyNone) {
            fSyncOp_to_TableModelMap.values().forEach(TableModel_ApplyFodOp::applyNone);
        }
        else if ( src==ab_ApplyAll) {
            fSyncOp_to_TableModelMap.values().forEach(TableModel_ApplyFodOp::applyAll);
        }
        else if ( src==ab_ApplySome) {
            doApplySome();
        }
        else if ( src==ab_ApplyToFb) {
            doBrowserSelectionOfApplied();
        }
        else if ( src==ab_FbToApply) {
            doApplyCurrentBrowserSelection();
        }
    }

    private void  adjustSourceInventory() {
        // Acts only when some imported browser path matches the source parent under
        // PathNameUtil.isEqualOrChild.
        final Predicate<String>   pred=   (final String top) -> PathNameUtil.isEqualOrChild(top, fFromSitRep.getParentPath().toString());
        final boolean             isCurrentlyImportedSubTree= getFilesBrowser().getPathsImported().stream().anyMatch(pred);
        if (! isCurrentlyImportedSubTree) {
            return;
        }
        // Non-empty source files missing from the browser inventory are added to it, with this
        // dialog passed as the caller.
        final File[] missingInventoryArr=  fFromSitRep.streamRfc()
                .filter( Fn.not(Fod.RelFileContent::isEmpty) )
                .map(Fod.AFodder::getAbsolutePath)
                .map(RfCentral::getRf)
                .filter(Fn.not( getFilesBrowser().getInventory()::contains ))
                .map(Regfi::createFileSpec)
                .toArray(FileUtil.ARRAY_FACTORY);
        getFilesBrowser().getInventory().doAdd(this, missingInventoryArr);
    }


    /**
     * Static entry point; construction and display both run later on the event-dispatch thread.
     */
    public static void  show(final FilesBrowser browser, final SituationReport sourceSitRep, final SituationReport destSitRep, final boolean isToShowDisabled) {
        SwingUtilities.invokeLater(
            () ->
                new YDialog_Fb_DestPathSync(browser,sourceSitRep,destSitRep,isToShowDisabled).showWithinScreen()
            );
    }

    /**
     * Each constant pairs a destination size multiplier with a function that extracts its Fods
     * from the two reports and with the tip phrase used in tooltips and in the confirmation.
     * Declaration order sets tab order and EnumMap iteration order, and its reverse sets
     * confirmation order. The SKIP_FROM ops read the source report; all other ops read the
     * destination report.
     */
    public enum  ESyncOp {
        SKIP_FROM_FILE   (0  , (final SituationReport in, final SituationReport destination) -> in.getFods( ESituation.FILE_FAILED)     ,"files of drive metadata or with ungranted 'Read' access permission")
    ,                    SKIP_TO_FILE     (0  , (final SituationReport in, final SituationReport destination) -> destination.getFods( ESituation.FILE_FAILED),"files of drive metadata or lacking 'Read' or 'Write' access permission at destination")
    ,                    SKIP_FROM_DIR    (0  , (final SituationReport in, final SituationReport destination) -> in.getFods( ESituation.DIR_FAILED)      ,"folders of drive metadata or with ungranted 'Read' access permission")
    ,                    SKIP_TO_DIR      (0  , (final SituationReport in, final SituationReport destination) -> destination.getFods( ESituation.DIR_FAILED ),"folders of drive metadata or lacking 'Read' or 'Write' access permission at destination")
    ,                    KEEP_FILE        (0  , (final SituationReport in, final SituationReport destination) -> destination.getFods( ESituation.FILE_RETAIN  ),"files already synchronized and will be <B>retained</B>")
    ,                    TO_DELETE_FILE   (-1 , (final SituationReport in, final SituationReport destination) -> destination.getFods( ESituation.FILE_DELETE  ),"files to be irrevocably <B>destroyed</B>, freeing destination space")
    ,                    TO_MOVE_RENAME_FILE (0 , (final SituationReport in, final SituationReport destination) -> destination.getFods( ESituation.FILE_MOVE_RENAME) ,"files to be <B>renamed</B> or relocated to another folder")
    ,                    TO_OVERWRITE_FILE(-1 , (final SituationReport in, final SituationReport destination) -> destination.getFods( ESituation.FILE_OVERWRITE),"files to have their previous contents irrevocably <B>changed</B>")
    ,                    COPY_FILE_FROM   (1  , (final SituationReport in, final SituationReport destination) -> destination.getFods( ESituation.FILE_COPY     ),"files to be newly <B>copied</B> into destination")
    ,                    COPY_DIR_FROM    (1  , (final SituationReport in, final SituationReport destination) -> destination.getFods( ESituation.DIR_COPY      ),"new paths to be <B>created</B> in destination")
    ,                    TO_DELETE_DIR    (-1 , (final SituationReport in, final SituationReport destination) -> destination.getFods( ESituation.DIR_DELETE    ),"folders to be irrevocably <B>removed</B>")
    ;
        /**
         * isDestinationSizeAdequate multiplies each tab's applied size by this value; 0 means the
         * op does not change destination usage.
         */
        private final int        fSizeMult;   /* 1 == increases destination, -1 == decreases */
        private final String     fTip;
        private final BiFunction<SituationReport,SituationReport, Fod[]> fBiFunc;

        /*CTOR*/ ESyncOp(final int sizeMult, final BiFunction<SituationReport,SituationReport, Fod[]> biFunc, final String tip) {
            // Stored as given; apply and the size sum read these fields and never change them.
            fSizeMult= sizeMult;
            fBiFunc  =biFunc;
            fTip     =tip;
        }
        private Fod[] apply(final SituationReport in, final SituationReport destination) {
            return fBiFunc.apply(in,destination);
        }

        /**
         * Every constant has its own case, so the null default is never reached.
         */
        private Icon createIcon() {
            final Icon icon;
            switch(this) {
            case SKIP_FROM_FILE : icon= new MultIcon(EAxis.LINE, Constants.ICON_MISSING_FILE  ,_DARK_RED_ARROW_ICON); break;
            case SKIP_TO_FILE   : icon= new MultIcon(EAxis.LINE, _DARK_RED_ARROW_ICON,Constants.ICON_MISSING_FILE  ); break;
            case SKIP_FROM_DIR  : icon= new MultIcon(EAxis.LINE, Constants.ICON_MISSING_FOLDER,_DARK_RED_ARROW_ICON); break;
            case SKIP_TO_DIR    : icon= new MultIcon(EAxis.LINE, _DARK_RED_ARROW_ICON,Constants.ICON_MISSING_FOLDER); break;
            case KEEP_FILE      : icon= new MultIcon(EAxis.LINE, Constants.ICON_FILE, _CHECK_MARK_ICON); break;
            case TO_DELETE_FILE : icon= Constants.ICON_TRASH;  break;
            case TO_MOVE_RENAME_FILE: icon= new MultIcon(EAxis.LINE, Constants.ICON_MOVE, _CHECK_MARK_ICON); break;
            case TO_OVERWRITE_FILE: icon= new MultIcon(EAxis.LINE, Constants.ICON_FILE, Constants.ICON_COPY); break;
            case COPY_FILE_FROM : icon= Constants.ICON_COPY;   break;
            case COPY_DIR_FROM  : icon= Constants.ICON_COPY_DIR; break;
            case TO_DELETE_DIR  : icon= Constants.ICON_TRASH_A_FOLDER; break;
            default :
                icon= null;
                break;
            }
            return icon;
        }

        /**
         * True for the three ops that discard destination content: file delete, overwrite and
         * directory delete.
         */
        public boolean  isDelete() {
            switch(this) {
            case TO_DELETE_FILE     : return true;
            case TO_OVERWRITE_FILE  : return true;
            case TO_DELETE_DIR      : return true;
            default                 : return false;
            }
        }

        /**
         * True only for the four SKIP ops, which list entries that failed to be read or written.
         */
        public boolean  isFail() {
            switch(this) {
            case SKIP_FROM_FILE :
            case SKIP_TO_FILE   :
            case SKIP_FROM_DIR  :
            case SKIP_TO_DIR    : return true;
            default : return false;
            }
        }

        public  boolean  isApplyFileOpDefault() {
            return true;
        }

        /**
         * The four ops that act on individual files; doBrowserSelectionOfApplied and
         * doApplyCurrentBrowserSelection filter on this.
         */
        private boolean  isFileOp() {
            switch (this) {
            case TO_DELETE_FILE:
            case TO_MOVE_RENAME_FILE:
            case TO_OVERWRITE_FILE:
            case COPY_FILE_FROM : return true;
            default:
            case COPY_DIR_FROM:
            case TO_DELETE_DIR:
            case KEEP_FILE:
            case SKIP_FROM_DIR:
            case SKIP_TO_DIR:
            case SKIP_FROM_FILE:
            case SKIP_TO_FILE: {
                return false;
                 }
            }
        }

        /**
         * Skip and keep ops are not editable; 'Copy Folders from...' is editable like the other actions.
         * @return corresponding {@code AEnumTableModel.EEditable} value
         * @see #isApplyFileOpDefault()
         */
        public AEnumTableModel.EEditable  getEditable() {
            // Checked before the switch, so COPY_DIR_FROM yields ENABLE; the switch makes only the
            // four SKIP ops and KEEP_FILE DISABLE.
            if (this == COPY_DIR_FROM) {
                return AEnumTableModel.EEditable.ENABLE;
            }
            switch(this) {
            case SKIP_FROM_FILE:  case SKIP_TO_FILE:
            case SKIP_FROM_DIR:   case SKIP_TO_DIR:
            case KEEP_FILE:
            case COPY_DIR_FROM:   return AEnumTableModel.EEditable.DISABLE;
            default:              return AEnumTableModel.EEditable.ENABLE;
            }
        }

        /**
         * Directory ops; the tab callback omits the byte size from their titles.
         */
        public boolean  isDirectoryOp() {
            switch(this) {
            case SKIP_FROM_DIR: case SKIP_TO_DIR:
            case COPY_DIR_FROM: case TO_DELETE_DIR: return true;
            default: return false;
            }
        }
    }
}
