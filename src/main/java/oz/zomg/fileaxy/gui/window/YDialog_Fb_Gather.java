/*
 * Modal dialog that lets the user pick criteria for gathering files related to a selection, drawn
 * from every browser's files, into a new browser window. The constructor restores each checkbox
 * from the global persister and hides boxes that don't fit the selection or platform. It lays out
 * the panels, then queues _enableRelations on TheWorker, which disables boxes with no matching
 * unselected file and then re-checks the gather button. Toggling a box writes its state back to
 * the persister and re-evaluates the button. Pressing it hands the applicable criteria to
 * CancelTask_Relate, whose result goes to _relatedRfsFuture to build the new browser.
 */
package oz.zomg.fileaxy.gui.window;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.gui.impl.YDialog_Modal;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy.browser.BrowserFactory;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfCentral;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.task.CancelTask_Relate;
import oz.zomg.fileaxy.task.TheWorker;

public class YDialog_Fb_Gather extends AYDialog_Fb implements ActionListener {

    private final static String _GATHER_TIP = "<HTML>Create a new window of every imported file" + "<BR>"
            + "from -all- Browsers that match below criteria";

    /**
     * The superclass OK button doubles as the gather command; actionPerformed tells it apart by
     * identity and enableFromCheck toggles it.
     */
    private final AbstractButton ab_GatherRelation = ab_Ok;

    private final AbstractButton jCheck_FileName = new ButtonUtil.JCheck("by File Name", "All files with this file name");
    private final AbstractButton jCheck_FolderName = new ButtonUtil.JCheck("by Folder", "All files in folders named");
    private final AbstractButton jCheck_Dir = new ButtonUtil.JCheck("by Directory", "All files at this path location");
    private final AbstractButton jCheck_Kind = new ButtonUtil.JCheck("by Kind", "All files of this file dot extension");
    private final AbstractButton jCheck_Alphanum = new ButtonUtil.JCheck("by Alphanum.", "All files with this alphanumeric prefix");
    private final AbstractButton jCheck_Date = new ButtonUtil.JCheck("by Date", "All files modified within 12 hours of this date");
    private final AbstractButton jCheck_Creation = new ButtonUtil.JCheck("by Creation", "All files created within 12 hours of this date");
    private final AbstractButton jCheck_Owner = new ButtonUtil.JCheck("by Owner", "All files with this owner");
    private final AbstractButton jCheck_Mime = new ButtonUtil.JCheck("by MIME", "All files with this Multi-purpose Internet Mail Extension");
    private final AbstractButton jCheck_Duplicate = new ButtonUtil.JCheck("by Duplicate", "All files with this same file content");
    private final AbstractButton jCheck_Dimension = new ButtonUtil.JCheck("by Dimension", "All files with an image of this exact width x height");

    /**
     * Same array the caller passed in, sorted in place by the constructor, and handed to the
     * relate task as the selection.
     */
    private final Regfi[] fSelectedRfs;
    /**
     * These three flags are true when at least one selected file passes the matching predicate.
     * Each decides its checkbox's visibility and is ANDed again into the criteria in
     * doGatherRelated.
     */
    private final boolean fIsAlphanumSeq;
    private final boolean fIsViewable;
    private final boolean fIsNotEmpty;

    public YDialog_Fb_Gather(FilesBrowser rCaller, Regfi... selectedRfs) {
        // The button label names the file when exactly one is selected, otherwise it gives the
        // count of selected files.
        super(rCaller, "New Browser of...", YDialog_Modal.EResizable.DISABLE, YDialog_Modal.ESouthPanel.CANCEL_OK,
                (selectedRfs.length == 1) ?
                        new ButtonUtil.JButton_(Concat.toStr("Relations to '", selectedRfs[0].getFileName(), "'"),
                                _GATHER_TIP, Constants.ICON_GATHER, Constants.DISABLE_ICON_GATHER)
                        : new ButtonUtil.JButton_(Concat.toStr("Relations to ", StrUtil.formatCountOf(selectedRfs), " files"),
                                _GATHER_TIP, Constants.ICON_GATHER, Constants.DISABLE_ICON_GATHER)
        );

        // Expects a non-empty selection, but the assertion only runs when assertions are enabled.
        // With zero files the label takes the count branch rather than failing at selectedRfs[0].
        assert selectedRfs.length != 0;
        this.fSelectedRfs = selectedRfs;
        // Sorting after the field assignment still affects the field, since both refer to the same
        // array, and it also reorders the caller's array.
        Arrays.sort(selectedRfs);
        GlobalPersister p = TheApplication.INSTANCE.getGlobalPersister();

        // Restore the last-used choices so the dialog opens as it was left.
        jCheck_FileName.setSelected(p.isRelateFileName());
        jCheck_FolderName.setSelected(p.isRelateFolderName());
        jCheck_Dir.setSelected(p.isRelateDirectory());
        jCheck_Kind.setSelected(p.isRelateKind());
        jCheck_Alphanum.setSelected(p.isRelateAlphanum());
        jCheck_Date.setSelected(p.isRelateDate());
        jCheck_Creation.setSelected(p.isRelateCreation());
        jCheck_Owner.setSelected(p.isRelateOwner());
        jCheck_Mime.setSelected(p.isRelateMime());
        jCheck_Duplicate.setSelected(p.isRelateDuplicate());
        jCheck_Dimension.setSelected(p.isRelateDimension());

        this.fIsAlphanumSeq = Stream.of(selectedRfs).anyMatch(RfPredicates.RF_ALPHANUM_PREDICATE);
        this.fIsViewable = Stream.of(selectedRfs).anyMatch(RfPredicates.RF_VIEWABLE_PREDICATE);
        // Negating the empty-content predicate means duplicate matching is offered only if some
        // selected file has content.
        this.fIsNotEmpty = Stream.of(selectedRfs).anyMatch(RfPredicates.RF_EMPTY_CONTENT_PREDICATE.negate());

        jCheck_Alphanum.setVisible(fIsAlphanumSeq);
        jCheck_Dimension.setVisible(fIsViewable);
        jCheck_Duplicate.setVisible(fIsNotEmpty);
        jCheck_Creation.setVisible(Constants.IS_PLATFORM_CREATION_DATE_AWARE);
        jCheck_Mime.setVisible(Constants.IS_PLATFORM_MIME_AWARE);

        // Layout: command button on top, then three columns of checkboxes, each padded at the
        // bottom with two slop fillers.
        AbstractButton ab_Command = ab_GatherRelation;
        JPanel_ contentPanel_West = JPanelFactory.createTopFlowJPanel().add(jCheck_FileName).add(jCheck_FolderName).add(jCheck_Dir).add(jCheck_Alphanum)
                .addSlop().addSlop();
        JPanel_ contentPanel_Center = JPanelFactory.createCenterFlowJPanel().add(
                JPanelFactory.createTopFlowJPanel().add(jCheck_Date).add(jCheck_Creation)
                        .add(jCheck_Dimension).add(jCheck_Kind).addSlop().addSlop());
        JPanel_ contentPanel_East = JPanelFactory.createTopFlowJPanel().add(jCheck_Owner).add(jCheck_Mime).add(jCheck_Duplicate)
                .addSlop().addSlop();

        this.add(ab_Command, BorderLayout.NORTH).add(contentPanel_West, BorderLayout.WEST)
                .add(contentPanel_Center, BorderLayout.CENTER).add(contentPanel_East, BorderLayout.EAST);

        // pack runs before the background task so sizing reflects visibility only. enableFromCheck
        // sets the button from the restored states before listeners are attached, and the queued
        // task may later disable boxes.
        pack();
        enableFromCheck();
        registerAsListener();
        TheWorker.offerTask("Enabling relations", this, YDialog_Fb_Gather::_enableRelations);
    }

    /**
     * A criterion counts only if its box is selected, enabled and visible. The relate task
     * searches the files of every browser and reports hits and non-hits to _relatedRfsFuture.
     */
    private void doGatherRelated() {
        new CancelTask_Relate(getFilesBrowser(), _isApply(jCheck_FileName),
                _isApply(jCheck_FolderName), _isApply(jCheck_Dir), _isApply(jCheck_Kind),
                _isApply(jCheck_Alphanum) && fIsAlphanumSeq,
                _isApply(jCheck_Date), _isApply(jCheck_Creation) && Constants.IS_PLATFORM_CREATION_DATE_AWARE,
                _isApply(jCheck_Owner), _isApply(jCheck_Mime) && Constants.IS_PLATFORM_MIME_AWARE,
                _isApply(jCheck_Duplicate) && fIsNotEmpty, _isApply(jCheck_Dimension) && fIsViewable,
                fSelectedRfs, RfCentral.getAllBrowsersRfStream(), YDialog_Fb_Gather::_relatedRfsFuture).offer();
    }

    /**
     * @return true if button is selected, enabled and visible
     */
    private static boolean _isApply(AbstractButton candidate) {
        return candidate.isSelected() && candidate.isEnabled() && candidate.isVisible();
    }

    /**
     * Runs as a TheWorker task. The candidate pool is every known file not in the selection,
     * sorted. It ends by posting enableFromCheck to the Swing event thread, since disabling a
     * checked box may leave no applicable criterion and the button must follow.
     */
    private static void _enableRelations(YDialog_Fb_Gather rCaller) {
        Set<Regfi> rfsSelected = SetFactory.createHashing(rCaller.fSelectedRfs);
        Regfi[] rfsNotSelected = RfCentral.stream().filter(Fn.not(rfsSelected::contains)).sorted().toArray(Regfi.ARRAY_FACTORY);

        // Fn.truePredicate admits every file, so name, folder, directory and extension are
        // compared across all files.
        _enableMatch(rCaller.jCheck_FileName, rfsSelected, rfsNotSelected, Fn.truePredicate(), Regfi::getFileName);
        _enableMatch(rCaller.jCheck_FolderName, rfsSelected, rfsNotSelected, Fn.truePredicate(), Regfi::getFolderName);
        _enableMatch(rCaller.jCheck_Dir, rfsSelected, rfsNotSelected, Fn.truePredicate(), Regfi::getFolder);
        _enableMatch(rCaller.jCheck_Kind, rfsSelected, rfsNotSelected, Fn.truePredicate(), Regfi::getExtension);
        // Only files passing the alphanumeric predicate contribute prefixes on either side.
        _enableMatch(rCaller.jCheck_Alphanum, rfsSelected, rfsNotSelected, RfPredicates.RF_ALPHANUM_PREDICATE, Regfi::getAlphaPrefix);

        // Dates are compared by the year-month-day key of the epoch milliseconds, and only for
        // files whose access is available now.
        _enableMatch(rCaller.jCheck_Date, rfsSelected, rfsNotSelected, RfPredicates.RF_ACCESS_AVAIL_NOW_PREDICATE,
                (Regfi rf) -> TimeUtil.getYearMonthDay(rf.access().getFileModificationEpochMillisec()));
        _enableMatch(rCaller.jCheck_Creation, rfsSelected, rfsNotSelected, RfPredicates.RF_ACCESS_AVAIL_NOW_PREDICATE,
                (Regfi rf) -> TimeUtil.getYearMonthDay(rf.access().getFileCreationEpochMillisec()));
        SwingUtilities.invokeLater(rCaller::enableFromCheck);
    }

    // keeps the button enabled only if some unselected file shares a mapped key with the selection
    private static <T> void _enableMatch(AbstractButton candidate, Set<Regfi> rfsSelected, Regfi[] rfsNotSelected, Predicate<Regfi> predicator, Function<Regfi, T> mapper) {
        // Boxes already disabled or hidden are skipped, so a hidden alphanum or creation box is
        // never touched.
        if (candidate.isEnabled() && candidate.isVisible()) {
            // Example: selected files in folders {A, B}; if some unselected file lies in A the box
            // stays enabled, if all lie in C it is disabled.
            Set<T> matches = rfsSelected.stream().filter(predicator).map(mapper).distinct().collect(SetFactory.into());
            candidate.setEnabled(Stream.of(rfsNotSelected).filter(predicator).map(mapper).anyMatch(matches::contains));
        }
    }

    /**
     * Callback from the relate task. diffCount is nonHits.length minus hits.length. With 2 hits
     * and 7 non-hits it is 5, and the title starts "5 relations to" followed by the hit count.
     * Equal lengths only beep. A non-zero difference with zero hits returns without a window or
     * beep.
     */
    private static void _relatedRfsFuture(Regfi[] hits, Regfi[] nonHits) {
        int diffCount = nonHits.length - hits.length;
        final String fb$title;
        if (diffCount != 0) {
            String frontTitle = Concat.toStr(StrUtil.formatWhole(diffCount), " relations to ");

            switch (hits.length) {
                case 0:
                    return;
                case 1:
                    fb$title = frontTitle + hits[0].getFileName();
                    break;
                default:
                    fb$title = frontTitle + StrUtil.formatCountOf(hits) + " hits";
                    break;
            }

            // The new browser lists hits first, then non-hits, with the hits selected exclusively.
            FilesBrowser browser = BrowserFactory.create(fb$title, Stream.concat(Stream.of(hits), Stream.of(nonHits)).toArray(Regfi.ARRAY_FACTORY));
            browser.getCommander().selectExclusively(hits);
            // If the new browser shows neither names nor icons, names are turned on so the entries
            // can be read.
            if (!browser.getPersister().isShowingName() && !browser.getPersister().isShowingIcon()) {
                browser.getCommander().showNames(true);
            }
        } else {
            GuiUtil.beep();
        }
    }

    /**
     * Scans every JCheck under the content pane. The button is enabled when any visible, enabled
     * box is selected, the same test _isApply applies per criterion.
     */
    private void enableFromCheck() {
        boolean isEnable = ContainerUtil.deepChildStream(ButtonUtil.JCheck.class, getContentPane()).filter(Component::isVisible).filter(Component::isEnabled)
                .anyMatch(AbstractButton::isSelected);
        ab_GatherRelation.setEnabled(isEnable);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object o = event.getSource();
        if (o == ab_GatherRelation) {
            doGatherRelated();
            ab_GatherRelation.setEnabled(false);
            dispose();
        } else if (o instanceof ButtonUtil.JCheck) {
            // Each toggle is persisted at once, so the next dialog restores it even if this one is
            // cancelled.
            boolean isEnable = ((AbstractButton) o).isSelected();
            GlobalPersister p = TheApplication.INSTANCE.getGlobalPersister();
            if (o == jCheck_FileName) {
                p.setRelateFileName(isEnable);
            } else if (o == jCheck_FolderName) {
                p.setRelateFolderName(isEnable);
            } else if (o == jCheck_Dir) {
                p.setRelateDirectory(isEnable);
            } else if (o == jCheck_Kind) {
                p.setRelateKind(isEnable);
            } else if (o == jCheck_Alphanum) {
                p.setRelateAlphanum(isEnable);
            } else if (o == jCheck_Date) {
                p.setRelateDate(isEnable);
            } else if (o == jCheck_Creation) {
                p.setRelateCreation(isEnable);
            } else if (o == jCheck_Owner) {
                p.setRelateOwner(isEnable);
            } else if (o == jCheck_Mime) {
                p.setRelateMime(isEnable);
            } else if (o == jCheck_Duplicate) {
                p.setRelateDuplicate(isEnable);
            } else if (o == jCheck_Dimension) {
                p.setRelateDimension(isEnable);
            }
            enableFromCheck();
        } else { // cancel
            dispose();
        }
    }

}
