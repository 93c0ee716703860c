/*
 * Groups files whose contents are identical into series keyed by FileContentKey. Finding
 * duplicates runs as a CancelTask_FindDuplicates. The most recent task started for association is
 * kept in vFindDuplicateTask, and its results reach notifyDuplicateContent. Keys are cached in a
 * static, synchronized weak map shared by all instances. Association fills the map through
 * computeIfAbsent, while disassociation and presence checks only read it. The map is also handed
 * to every find task. Candidate files are ordered by size, then limited checksum, then name and
 * parent.
 */
package oz.zomg.fileaxy.browser.associator;

import java.awt.Container;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.impl.JButton_DismissableHelp;
import oz.zomg.fileaxy._common.gui.util.OrderedGuiUtil;
import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.browser.series.SeriesController_Duplicates;
import oz.zomg.fileaxy.core.file.FileContentKey;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.gui.factory.ToolButtonFactory;
import oz.zomg.fileaxy.task.TheWorker;
import oz.zomg.fileaxy.task.hash.CancelTask_FindDuplicates;

/**
 * Groups files whose contents are exact duplicates.
 */
public class Associator_Duplicate extends AAssociator_Series_Ui<FileContentKey>
{

        // ----------------------------------------
        // Control Criterion
        // ----------------------------------------

    private static final Comparator<Regfi> _RF_POSSIBLE_DUPLICATE_COMPARATOR = new _RfPossibleDuplicate_Comparator();

        // ----------------------------------------
        // Constants
        // ----------------------------------------

    private static final Function<Regfi, FileContentKey> _FCK_FF = FileContentKey::new;

    /**
     * @see #_ASSOCIATE_RF_KEYABLE
     */
    @Deprecated
    private static final Map<Regfi, FileContentKey> _WEAK_DUPLICATE_RF_TO_FCK_SYNC_MAP = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * @see #fFck_to_SeriesControlMap
     */
    private static final AssociatorsUtil.RfKeyable<FileContentKey> _ASSOCIATE_RF_KEYABLE = new AssociatorsUtil.RfKeyable<FileContentKey>()
    {
        @Override
        public FileContentKey provideKey(Regfi inRegfi)
        {
            // computeIfAbsent builds each file's key once and reuses it afterwards. On the
            // synchronized wrapper the whole call runs under its lock. Weak keys let an entry go
            // once its file is no longer referenced elsewhere.
            return _WEAK_DUPLICATE_RF_TO_FCK_SYNC_MAP.computeIfAbsent(inRegfi, _FCK_FF);
        }
    };

    /**
     * @see #fFck_to_SeriesControlMap
     * @see #_ASSOCIATE_RF_KEYABLE
     */
    private static final AssociatorsUtil.RfKeyable<FileContentKey> _DISASSOCIATE_RF_KEYABLE = _WEAK_DUPLICATE_RF_TO_FCK_SYNC_MAP::get;

        // ----------------------------------------
        // Volatiles
        // ----------------------------------------

    /**
     * The file content key mapped series controllers.
     */
    private final Map<FileContentKey, SeriesControllable> fFck_to_SeriesControlMap = getScMap();

    /**
     * The pending find-duplicates task, or null if there is none.
     */
    private volatile Tasklette.Taskable vFindDuplicateTask = null;

        // ----------------------------------------
        // Constructor
        // ----------------------------------------

    Associator_Duplicate(FilesBrowser inFilesBrowser)
    {
        // Default sort is by modification; files use the possible-duplicate comparator and series
        // components are ordered by toString.
        super(inFilesBrowser,
                "Only files with the exact same contents appear here",
                RfComparators.ESortBy.MODIFIED,
                EnumSet.of(RfComparators.ESortBy.CHECKSUM, RfComparators.ESortBy.SIZE, RfComparators.ESortBy.MIME,
                        RfComparators.ESortBy.DIMENSION, RfComparators.ESortBy.PREVIEW, RfComparators.ESortBy.CHAR_COUNT), FileContentKey.class,
                _RF_POSSIBLE_DUPLICATE_COMPARATOR,
                OrderedGuiUtil.COMPONENT_TO_STRING_COMPARATOR);
    }/*C*/

        // ----------------------------------------
        // API
        // ----------------------------------------

    @Override
    public EAssociation getPurpose()
    {
        return EAssociation.DUPLICATES;
    }/*getPurpose*/

    @Override
    public void addToolComponents(Container inHeaderContainer, boolean inHideHelpText)
    {
        inHeaderContainer.add(GuiFactory.createSlop());
        inHeaderContainer.add(ToolButtonFactory.createDuplicates_AllPopper(this));
        inHeaderContainer.add(new JButton_DismissableHelp(JButton_DismissableHelp.EBorder.WEST, "Commands on -all- these groups of exact duplicates.", inHideHelpText));
    }/*addToolComponents*/

    @Override
    public boolean isProbablyPresent(final Regfi inRegfi)
    {
        // Only the cached key is consulted, so a file never keyed reports false without any key
        // being built.
        final FileContentKey matchFck = _WEAK_DUPLICATE_RF_TO_FCK_SYNC_MAP.get(inRegfi);
        return matchFck != null ? fFck_to_SeriesControlMap.get(matchFck) != null : false;
    }/*isProbablyPresent*/

    /**
     * Duplicate is a simple Lost Check; no comparator.
     */
    @Override
    void wakingDisassoc(Regfi[] inRegfis)
    {
        /* Only already known keys are looked up. */
        AssociatorsUtil.lostCheckDisassociate(_DISASSOCIATE_RF_KEYABLE, inRegfis, fFck_to_SeriesControlMap, this.iterateSeriesControllers());
    }/*wakingDisassoc*/

    /**
     * No assessment is required. Starts a cancel worker.
     */
    @Override
     void wakingAssociate(Regfi[] inRegfis)
    {
        deferFindDuplicates(inRegfis);
    }/*wakingAssociate*/

    @Override
    SeriesControllable apply(FilesBrowser inFilesBrowser,
            FileContentKey key)
    {
        return new SeriesController_Duplicates(inFilesBrowser, key, getSeriesOrdering().getComponentComparator());
    }/*apply*/

    @Override
    public FileContentKey provideKey(Regfi inRegfi)
    {
        return _ASSOCIATE_RF_KEYABLE.provideKey(inRegfi);
    }/*provideKey*/

    /**
     * Deferred method.
     */
    public void deferFindDuplicates(final Regfi[] inRegfis)
    {
        // The pending association task is cancelled before a new one is stored, so only the latest
        // request reports.
        TheWorker.cancelMediaDaemonWork(vFindDuplicateTask);
        // The predicate picks files that have no series controller yet. Results arrive in
        // notifyDuplicateContent, which clears this field.
        vFindDuplicateTask = new CancelTask_FindDuplicates(getFilesBrowser(), inRegfis, _WEAK_DUPLICATE_RF_TO_FCK_SYNC_MAP,
                inRegfi -> getSeriesControllable(inRegfi) == null,
                this::notifyDuplicateContent).offer();
    }/*deferFindDuplicates*/

    /**
     * Deferred method.
     */
    public void deferFindDuplicates(final Consumer<Regfi[]> inRegfiListConsumerOfDuplicates)
    {
         // This overload does not cancel the tracked task; it overwrites it with one over a copy
         // of the whole inventory. The results go to the caller's consumer, so nothing is
         // associated here.
         vFindDuplicateTask = new CancelTask_FindDuplicates(getFilesBrowser(), getFilesBrowser().getInventory().copyRfs(),
                 _WEAK_DUPLICATE_RF_TO_FCK_SYNC_MAP,
                 inRegfi -> getSeriesControllable(inRegfi) == null,
                 (filesBrowser, regfis) -> inRegfiListConsumerOfDuplicates.accept(regfis)).offer();
    }/*deferFindDuplicates*/

    /**
     * Deferred method.
     */
    public void deferFindNonDuplicates(final Consumer<Regfi[]> inRegfiListConsumerOfNonDuplicates)
    {
        // The null check only runs when assertions are enabled.
        assert inRegfiListConsumerOfNonDuplicates != null;
         // The true predicate lets every inventory file be examined. This task is not stored in
         // vFindDuplicateTask, so deferFindDuplicates never cancels it.
         new CancelTask_FindDuplicates(getFilesBrowser(), getFilesBrowser().getInventory().copyRfs(),
                 _WEAK_DUPLICATE_RF_TO_FCK_SYNC_MAP,
                 Fn.truePredicate(),
                 (filesBrowser, regfis) ->
                 {
                     // The non-duplicates are the inventory, copied again when the callback runs,
                     // minus the duplicates found. E.g. inventory {a,b,c,d} with duplicates {a,b}
                     // yields {c,d}.
                     final Set<Regfi> allRfSet = SetFactory.createHashing(filesBrowser.getInventory().copyRfs());
                     allRfSet.removeAll(Arrays.asList(regfis));
                     final Regfi[] nonDupes = RfUtil.createArray(allRfSet);
                     allRfSet.clear();

                     inRegfiListConsumerOfNonDuplicates.accept(nonDupes);
                 }).offer();
    }/*deferFindNonDuplicates*/

        /* --------  -------- */

    private boolean isNoFileControlAvailable(Regfi inRegfi)
    {
        // True when the file has no controller, or its controller holds no control for it.
        final SeriesControllable sc = getSeriesControllable(inRegfi);
        return sc == null || sc.getAssociation(inRegfi) == null;
    }/*isNoFileControlAvailable*/

    /**
     * Associates the found duplicates that have no file control yet.
     */
    private void notifyDuplicateContent(FilesBrowser inFilesBrowser, Regfi[] inDuplicateRegfis)
    {
        // The finished task is forgotten first, so a later request has nothing pending to cancel.
        vFindDuplicateTask = null;
        // With an empty container no file can already be shown, so filtering is skipped; otherwise
        // files that already have a control are dropped.
        final Regfi[] noFcRfs = getOrderedFileDropContainer().getComponentCount() == 0 ?
                inDuplicateRegfis :
                Stream.of(inDuplicateRegfis).filter(this::isNoFileControlAvailable).toArray(Regfi.ARRAY_FACTORY);
        // Files are keyed through the caching keyer and ordered by the possible-duplicate
        // comparator. apply builds a series for each new content key.
        AssociatorsUtil.associate(_ASSOCIATE_RF_KEYABLE, noFcRfs, _RF_POSSIBLE_DUPLICATE_COMPARATOR,
                this, fFck_to_SeriesControlMap, getOrderedFileDropContainer(), this::apply);
        // After association, correlations and difference marks are refreshed across the series,
        // and then the browser is revalidated.
        AssociatorsUtil.annotateCorrelations(this);
        AssociatorsUtil.conformDifferenceIndications(this);
        inFilesBrowser.getUi().revalidateBrowser();
    }/*notifyDuplicateContent*/

    /**
     * Orders by content byte size, then limited content checksum, then case insensitive name and parent.
     */
    private static class _RfPossibleDuplicate_Comparator implements Comparator<Regfi>
    {

        private static final Comparator<Regfi> _COMPARATOR = Comparator
                 .comparingLong((Regfi inRegfi) -> inRegfi.access().getFileContentByteSize())
                 .thenComparingInt(inRegfi -> inRegfi.access().getLimitedContentChecksum())
                 .thenComparing(RfComparators.FILE_CI_NAME_PARENT_COMPARATOR);

        @Override
        public int compare(Regfi r1, Regfi r2)
        {
            // Same order as _COMPARATOR, written out step by step; the identity check returns 0
            // early.
            if(r1 == r2) { return 0; }
            // Byte size decides first. E.g. a 100-byte file sorts before a 200-byte one, whatever
            // their names.
            int dif = Long.compare(r1.access().getFileContentByteSize(), r2.access().getFileContentByteSize());
            if(dif == 0)
            {
                dif = Integer.compare(r1.access().getLimitedContentChecksum(), r2.access().getLimitedContentChecksum());
                if(dif == 0)
                {
                    // Only files of equal size and equal limited checksum fall through to the
                    // case-insensitive name and parent order.
                    dif = RfComparators.FILE_CI_NAME_PARENT_COMPARATOR.compare(r1, r2);
                }
            }
            return dif;
        }/*compare*/

    }/*_RfPossibleDuplicate_Comparator*/

}/*Associator_Duplicate*/
