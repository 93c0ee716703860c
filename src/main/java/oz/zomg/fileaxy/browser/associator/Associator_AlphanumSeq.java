/*
 * Groups the browser's files whose names end in a number into series keyed by their alpha prefix.
 * A prefix with more than one file gets its own controller built by apply. A prefix with a single
 * file goes to one shared misc controller, which sits in the prefix map under a fixed key.
 * Association first runs a file-info gathering task, then wakingAssociateInformed builds file
 * controls. Disassociation splits removed files between the misc controller and the per-prefix
 * controllers. The selection helpers pick files lying outside their series' folder, or whose
 * prefixes differ only by letter case.
 */
package oz.zomg.fileaxy.browser.associator;

import java.awt.Component;
import java.awt.Container;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.impl.JButton_DismissableHelp;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyable;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyedLists;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.Commander;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.series.MiscSeriesControllable;
import oz.zomg.fileaxy.browser.series.SC_AlphanumSeq_Misc;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.browser.series.SeriesController_AlphanumSeq;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.core.file.ui.Component_FileControlLite;
import oz.zomg.fileaxy.core.file.ui.FileControlConfig;
import oz.zomg.fileaxy.core.file.ui.FileControllable;
import oz.zomg.fileaxy.gui.factory.ScrollPopperButtonFactory;
import oz.zomg.fileaxy.gui.factory.ToolButtonFactory;
import oz.zomg.fileaxy.task.CancelTask_GatherFileInfo;

/**
 * Groups files whose names end with a number into series by their alpha prefix.
 * Prefixes with only a single file go to a shared "Misc." series controller.
 */
public class Associator_AlphanumSeq extends AAssociator_Series_Ui<String>
{
        // ----------------------------------------
        // Constants
        // ----------------------------------------

    /** SeriesController component ordering. */
    private static final Comparator<Component> _SC_COMPONENT_COMPARATOR = new _SC_Alpha_Comparator();

        // ----------------------------------------
        // Volatiles
        // ----------------------------------------

    /**
     * The prefix mapped series controllers.<p>
     * Prefix means prefix in a file name; that is "ABCDEF001.jpg" has alpha prefix "ABCDEF".
     */
    private final Map<String, SeriesControllable> fPrefixName_to_SeriesControlMap = getScMap();

    /**
     * Series controller holding the files whose alpha prefix has no other file.
     */
    private final MiscSeriesControllable fMisc_AlphanumSeqSC;

        // ----------------------------------------
        // Constructor
        // ----------------------------------------

    Associator_AlphanumSeq(FilesBrowser inFilesBrowser)
    {
        // The last two arguments are the comparator for files within a series and the series
        // component comparator defined at the bottom of this class.
        super(inFilesBrowser,
                "Only files whose name ends with a number appear here",
                RfComparators.ESortBy.ALPHANUMERIC,
                EnumSet.of(RfComparators.ESortBy.CHECKSUM), String.class,
                RfComparators.ALPHANUM_SEQUENCE_COMPARATOR, _SC_COMPONENT_COMPARATOR);

        // Built only after the super call, because it needs the browser and the component
        // comparator that the base class holds.
        fMisc_AlphanumSeqSC = new SC_AlphanumSeq_Misc(getFilesBrowser(), getSeriesOrdering().getComponentComparator());

        // Keeps the misc controller in the prefix map under its own fixed key; reset puts it back
        // under the same key.
        fPrefixName_to_SeriesControlMap.put(" Misc. ", fMisc_AlphanumSeqSC);

        final Component miscC = fMisc_AlphanumSeqSC.getComponent();
        // The misc component is added to the ordered container now but stays hidden until it holds
        // a file.
        miscC.setVisible(false);/* no files yet associated to this sc */
        getOrderedFileDropContainer().add(miscC);
    }/*C*/

        // ----------------------------------------
        // API
        // ----------------------------------------

    @Override
    public EAssociation getPurpose()
    {
        return EAssociation.ALPHANUM;
    }/*getPurpose*/

    /**
     * Looks first at the controller mapped to the file's prefix, accepting it only if it really
     * holds this file; otherwise it tries the misc controller, which tracks its files by prefix;
     * otherwise it returns null.
     */
    @Override
    public SeriesControllable getSeriesControllable(final Regfi inRegfi)
    {
        final String alphaPrefix = inRegfi.getAlphaPrefix();
        if(fPrefixName_to_SeriesControlMap.containsKey(alphaPrefix))
        {
            final SeriesControllable controllable = fPrefixName_to_SeriesControlMap.get(alphaPrefix);
            if(null != controllable.getAssociation(inRegfi))
            {
                return controllable;
            }
            // A prefix that is mapped but lacks this file is only logged, then the lookup falls
            // through to the misc check.
            System.out.println(Associator_AlphanumSeq.class+" MISSED MAPPING FOR "+inRegfi);
        }
        // The misc controller holds at most one file control per prefix, so testing the prefix is
        // enough to find the file there.
        if(fMisc_AlphanumSeqSC.hasFileControl(alphaPrefix))
        {
            return fMisc_AlphanumSeqSC;
        }
        return null;
    }/*getSeriesControllable*/

    /**
     * Adds the header tools: the alphanumeric scroll popper, a spacer, the dislocated-series
     * selection button and its dismissable help.
     */
    @Override
    public void addToolComponents(Container inHeaderContainer, boolean inHideHelpText)
    {
        inHeaderContainer.add(ScrollPopperButtonFactory.createAlphanumSeq_SPB(this));
        inHeaderContainer.add(GuiFactory.createSlop());
        inHeaderContainer.add(ToolButtonFactory.createAlphanumSeq_SelectDislocationButton(this));
        inHeaderContainer.add(new JButton_DismissableHelp(JButton_DismissableHelp.EBorder.WEST,
                "<HTML>Select only files that are part of the same<BR>alphanumeric series but in different folders", inHideHelpText));
    }/*addToolComponents*/

    /**
     * Removes the files from the misc. series controller or from the series controller of their prefix.
     */
    @Override
    synchronized void wakingDisassoc(Regfi[] inDisassociatedInventoryRegfiArray)
    {
        // Groups the removed files by alpha prefix; files without a numeric name ending are
        // ignored.
        final ValuesKeyable<String, Regfi> alphaPrefix_to_RfSet_Map = new ValuesKeyedLists<>();
        for(final Regfi rf : inDisassociatedInventoryRegfiArray)
        {
            if(rf.isAlphanumSequenced())
            {
                alphaPrefix_to_RfSet_Map.addMulti(rf.getAlphaPrefix(), rf);
            }
        }
        /* Handle the 'misc.' SC separately */
        final Stream.Builder<Regfi> miscRfStreamb = Stream.builder();
        // An explicit iterator is used so that entries can be removed while looping. A prefix with
        // exactly one removed file, whose prefix the misc controller holds, is taken out of the
        // map. This keeps the per-prefix loop below from also handling it. E.g. removing only
        // "ABC001.jpg" while misc holds "ABC" puts it in the misc batch.
        for(final Iterator<Map.Entry<String, Collection<Regfi>>> iter = alphaPrefix_to_RfSet_Map.iterateMapEntries().iterator(); iter.hasNext();)
        {
            final Map.Entry<String, Collection<Regfi>> entry = iter.next();
            final Collection<Regfi> collection = entry.getValue();
            if(collection.size() == 1)
            {
                final Regfi onlyRf = collection.iterator().next();
                if(onlyRf.isAlphanumSequenced() && fMisc_AlphanumSeqSC.hasFileControl(onlyRf.getAlphaPrefix()))
                {
                    iter.remove();
                    miscRfStreamb.accept(onlyRf);
                }
            }
        }
        final Regfi[] miscRfs = miscRfStreamb.build().toArray(Regfi.ARRAY_FACTORY);
        // The misc controller is called once with the whole batch, and only when the batch is not
        // empty.
        if(0 != miscRfs.length)
        {
            fMisc_AlphanumSeqSC.disassoc_AnyRemain(miscRfs);
        }
        /* Handle non-misc. */
        for(final Map.Entry<String, Collection<Regfi>> entry : alphaPrefix_to_RfSet_Map.iterateMapEntries())
        {
            // Prefixes with no mapped controller are skipped.
            final SeriesControllable seriesControllable = fPrefixName_to_SeriesControlMap.get(entry.getKey());
            if(null != seriesControllable)
            {
                final Regfi[] lostCheckedRfs = RfUtil.createArray(entry.getValue());
                seriesControllable.disassoc_AnyRemain(lostCheckedRfs);
            }
        }
    }/*wakingDisassoc*/

    @Override
    synchronized void wakingAssociate(Regfi[] childRegfiArray)
    {
        // Gathers file info for the new files first; this::reset is handed to the task as well.
        // The completion callback passes the gathered files on to wakingAssociateInformed.
        CancelTask_GatherFileInfo.assess(this, childRegfiArray, this::reset, (filesBrowser, regfis) ->
        {
            // The Swing container changes in wakingAssociateInformed are routed through this
            // GuiUtil call rather than run directly in the task callback.
            GuiUtil.conditionallyInvokeLater(() ->
            {
                wakingAssociateInformed(regfis);
            });
        });
    }/*wakingAssociate*/

        /* -------- Association -------- */

    /**
     * Maps the alphanumeric-sequence prefix of each file to a new file control, then associates the file controls
     * to the existing series controller of the prefix, to a new one if there are several, or else to the misc. one.
     */
    private void wakingAssociateInformed(Regfi[] inRegfis_MayAlreadyAssociated)
    {
        final FilesBrowser filesBrowser = getFilesBrowser();
        final FileControlConfig fileControlConfig = getFileControlConfig();
        // The pixel size and show bits are read once and shared by every new file control built
        // below.
        final int filePixelHxW = fileControlConfig.fPixelHxW;
        final short showBits = Component_FileControlLite.getShowBits(this, fileControlConfig);
        // Each sequenced file gets a new lightweight file control, grouped under its prefix; files
        // without a numeric ending are left out.
        final ValuesKeyable<String, FileControllable> stringCollectionMap = new ValuesKeyedLists<>();
        for(final Regfi rf : inRegfis_MayAlreadyAssociated)
        {
            if(rf.isAlphanumSequenced())
            {
                final String aPrefix = rf.getAlphaPrefix();
                final FileControllable fc = new Component_FileControlLite(rf, showBits, filePixelHxW);
                stringCollectionMap.addMulti(aPrefix, fc);
            }
        }
        for(final Map.Entry<String, Collection<FileControllable>> entry : stringCollectionMap.iterateMapEntries())
        {
            final String prefix = entry.getKey();
            final Collection<FileControllable> controllables = entry.getValue();
            /* Dissociate and reconstitute if matches a prior MISC */
            if(fMisc_AlphanumSeqSC.hasFileControl(prefix))
            {
                // A file already parked in misc under this prefix is taken out of misc, and its
                // existing control is added under the same prefix. This lets it join the new files
                // instead of staying alone.
                final FileControllable miscFc = fMisc_AlphanumSeqSC.getFileControl(prefix);
                final Regfi miscFcRf = miscFc.provideRf();
                fMisc_AlphanumSeqSC.disassoc_AnyRemain(Util.createArrayWrapper(Regfi.class, miscFcRf));
                stringCollectionMap.addMulti(prefix, miscFc);
            }
            if(!fPrefixName_to_SeriesControlMap.containsKey(prefix))
            {
                // More than one control for an unmapped prefix starts a new series. E.g.
                // "ABC002.jpg" and "ABC003.jpg" arriving together create series "ABC", while a
                // lone "XYZ9.png" goes to misc.
                if(1 < controllables.size())
                {
                    /* non MISC */
                    final SeriesControllable ssc = apply(filesBrowser, prefix);
                    // The new controller is mapped before its files are added, so
                    // getSeriesControllable can find it from then on.
                    fPrefixName_to_SeriesControlMap.put(prefix, ssc);
                    for(final FileControllable fc : controllables)
                    {
                        ssc.associate(fc.provideRf(), fc);
                        ssc.getContainer().add(fc.getComponent());
                    }
                    // The description is refreshed once, after all controls are in. Only then is
                    // the series component added to the ordered container.
                    ssc.refreshDescriptiveText();
                    getOrderedFileDropContainer().add(ssc.getComponent());
                }
                else
                {
                    /* MISC */
                    final FileControllable miscFc = controllables.iterator().next();
                    // A lone file goes to the misc controller, which is not put in the map under
                    // this prefix, so it is found later through hasFileControl.
                    fMisc_AlphanumSeqSC.associate(miscFc.provideRf(), miscFc);
                    fMisc_AlphanumSeqSC.getContainer().add(miscFc.getComponent());
                    fMisc_AlphanumSeqSC.refreshDescriptiveText();
                }
            }
            else /* containsKey */
            {
                /* Existing series */
                final SeriesControllable existingSeries = fPrefixName_to_SeriesControlMap.get(prefix);
                // For a prefix that already has a series, the new controls are appended and the
                // description is refreshed once.
                for(final FileControllable fc : controllables)
                {
                    existingSeries.associate(fc.provideRf(), fc);
                    existingSeries.getContainer().add(fc.getComponent());
                }
                existingSeries.refreshDescriptiveText();
            }
        }
    }/*wakingAssociateInformed*/

    /**
     * Builds the per-prefix controller; wakingAssociateInformed calls it for each newly seen
     * prefix with several files.
     */
    @Override
    SeriesControllable apply(FilesBrowser inFilesBrowser, String prefix)
    {
        return new SeriesController_AlphanumSeq(inFilesBrowser, prefix, getSeriesOrdering().getComponentComparator());
    }/*apply*/

    /**
     * The key is the same alpha prefix that indexes the prefix map.
     */
    @Override
    public String provideKey(Regfi childRegfi)
    {
        return childRegfi.getAlphaPrefix();
    }/*provideKey*/

    /**
     * Selects the untrashed files of each alphanumeric series that are not in the series' template parent folder.<p>
     * When negated, selects instead the series whose untrashed files all share the template parent folder,
     * along with the single-file, misc. and non-alpha-prefix series.
     */
    public void selectDislocatedAlphaNumericSeries(final RfPredicates.ENegate inNegate)
    {
        // Each selection adds files through the commander; nothing is deselected first.
        final Commander commander = getFilesBrowser().getCommander();
        if(inNegate == RfPredicates.ENegate.DISABLE)
        {
            /* Don't do the template parent; anything else goes. */
            for(final SeriesControllable seriesControllable : iterateSeriesControllers())
            {
                // Only series with more than one file qualify, excluding misc and non-alpha-prefix
                // series. The misc test comes before the cast, so the cast never reaches the misc
                // controller.
                if(1 < seriesControllable.getCount()
                        && !(seriesControllable instanceof SC_AlphanumSeq_Misc)
                        && !((SeriesController_AlphanumSeq) seriesControllable).isNonAlphaPrefixSeq())
                {
                    // A null template means every file in the series is trashed, so the series is
                    // skipped.
                    final String templatePathName = getTemplateParentPathName(seriesControllable);
                    if(null != templatePathName)
                    {
                        for(final Map.Entry<Regfi, FileControllable> rfEntry : seriesControllable.iterate_Rf_Fc_Entries())
                        {
                            final Regfi rf = rfEntry.getKey();
                            // The template is any untrashed file's parent, so the result depends
                            // on which one is picked. With files in /a, /a and /b, a template of
                            // /a selects the /b file, but a template of /b selects both /a files.
                            if(!PathNameUtil.isEqual(templatePathName, rf.getParentPathName())
                                    && !RfPredicates.RF_TRASHED_PREDICATE.test(rf))
                            {
                                commander.select(true, rf);
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // The label lets the checks below jump straight to the next series.
            nextSc: for(final SeriesControllable seriesControllable : iterateSeriesControllers())
            {
                // Single-file, misc and non-alpha-prefix series are selected whole, trashed files
                // included.
                if(1 == seriesControllable.getCount()
                        || seriesControllable instanceof SC_AlphanumSeq_Misc
                        || ((SeriesController_AlphanumSeq) seriesControllable).isNonAlphaPrefixSeq())
                {
                    commander.select(true, seriesControllable.copyRfs());
                    continue nextSc;
                }
                if(!seriesControllable.isEmpty())
                {
                    // A series is selected whole only if a template exists and no untrashed file
                    // lies outside it. Trashed files elsewhere do not block the selection.
                    final String templatePathName = getTemplateParentPathName(seriesControllable);
                    /* Skip the series if any untrashed file lies outside the template folder */
                    if(null == templatePathName
                            || null != seriesControllable.stream()
                                    .filter(inRegfi -> !PathNameUtil.isEqual(inRegfi.getParentPathName(), templatePathName))
                                    .filter(RfPredicates.NOT__TRASHED_PREDICATE).findAny().orElse(null)) { continue nextSc; }
                    commander.select(true, seriesControllable.copyRfs());
                }
            }
        }
    }/*selectDislocatedAlphaNumericSeries*/

    /**
     * Replaces the selection with every inventory file whose alpha prefix has another spelling
     * that differs only in case.
     */
    public void selectMixedCaseAlphaNumericSeries()
    {
        final FilesBrowser filesBrowser = getFilesBrowser();
        // Distinct prefixes are grouped by their lower-case form, and groups with two or more
        // spellings are kept. E.g. "Img" and "IMG" share the group "img" and both stay, while a
        // lone "Photo" is dropped.
        final Set<String> mixedPrefixes = filesBrowser.getInventory().stream()
                .filter(RfPredicates.RF_ALPHANUM_PREDICATE)
                .map(Regfi::getAlphaPrefix).distinct()
                .collect(Collectors.groupingBy(String::toLowerCase)).entrySet().stream()
                .map(Map.Entry::getValue)
                /* Prefixes that differ only by case */
                .filter(inList -> 2 <= inList.size())
                .flatMap(List::stream).collect(SetFactory.into());
        // A second pass over the inventory collects every file whose prefix is one of the
        // mixed-case spellings.
        final Regfi[] regfis = filesBrowser.getInventory().stream()
                .filter(inRegfi -> mixedPrefixes.contains(inRegfi.getAlphaPrefix()))
                .toArray(Regfi.ARRAY_FACTORY);
        filesBrowser.getCommander().selectExclusively(regfis);
    }/*selectMixedCaseAlphaNumericSeries*/

    /**
     * The parent path name of any untrashed file within the series, or null if there is none.
     */
    private String getTemplateParentPathName(final SeriesControllable inSeriesControllable)
    {
        // findAny may return the parent of any untrashed file, so with several folders the chosen
        // template is not fixed.
        return inSeriesControllable.stream()
                .filter(RfPredicates.NOT__TRASHED_PREDICATE)
                .map(Regfi::getParentPathName)
                /* Just take any parent... */
                .findAny().orElse(null);
    }/*getTemplateParentPathName*/

    /**
     * Also restores the hidden misc. series controller.
     */
    @Override
    public void reset()
    {
        // The base reset runs first, and then the misc controller is reset. Next, its map entry
        // and hidden component are restored, and invalidate marks the container's layout as stale.
        super.reset();
        fMisc_AlphanumSeqSC.reset();
        fPrefixName_to_SeriesControlMap.put(" Misc. ", fMisc_AlphanumSeqSC);
        final Component miscC = fMisc_AlphanumSeqSC.getComponent();
        miscC.setVisible(false);
        getOrderedFileDropContainer().add(miscC);
        getOrderedFileDropContainer().invalidate();
    }/*reset*/

    /**
     * @see #_SC_COMPONENT_COMPARATOR
     */
    private static class _SC_Alpha_Comparator implements Comparator<Component>
    {
        @Override
        public int compare(Component inFirst, Component inSecond)
        {
            // The identity check returns 0 before any casting.
            if(inFirst == inSecond) { return 0;/*equ*/ }
            // Only components of series controllers are compared by series. Any other pair falls
            // back to comparing their toString values case-sensitively.
            if(inFirst instanceof SeriesControllable.Providable && inSecond instanceof SeriesControllable.Providable)
            {
                final SeriesControllable scLeft = ((SeriesControllable.Providable) inFirst).provideSeriesControllable();
                final SeriesControllable scRight = ((SeriesControllable.Providable) inSecond).provideSeriesControllable();
                /* Dump numeric prefix collection to the end of the line. */
                final SeriesController_AlphanumSeq lSc = (SeriesController_AlphanumSeq) scLeft;
                final SeriesController_AlphanumSeq rSc = (SeriesController_AlphanumSeq) scRight;
                // Non-alpha-prefix series sort after all alpha-prefix series.
                if(lSc.isNonAlphaPrefixSeq() != rSc.isNonAlphaPrefixSeq()) { return lSc.isNonAlphaPrefixSeq() ? 1 : -1; }
                /* Case INsensitive Comparator is not allowed to return zero unless String.equals; so extend. */
                int primary = String.CASE_INSENSITIVE_ORDER.compare(lSc.toString(), rSc.toString());
                // Names equal ignoring case are told apart case-sensitively. E.g. "ABC" and "abc"
                // compare equal at first, and then "ABC" sorts first because upper-case letters
                // have lower code points.
                return primary == 0 ? lSc.toString().compareTo(rSc.toString()) : primary;
            }
            else return inFirst.toString().compareTo(inSecond.toString());
        }/*compare*/

    }/*_SC_Alpha_Comparator*/

}/*Associator_AlphanumSeq*/
