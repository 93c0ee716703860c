/*
 * Groups file controls into series controllers keyed by a comparable K, and turns notifications
 * from the files browser into changes on the file controls it holds. Integer and boolean display
 * mutations go through loops over every series controller and its file controls, then invalidate
 * or repaint the component. A search predicate minimizes non-matching files and scrolls to a hit,
 * and selection events are split up per series controller. Both of these are skipped while the
 * associator sleeps, and AAssociator.wake brings selection back in line with the Inventory
 * afterwards. A sort change first runs a file-info gathering task, then rebuilds the ordering and
 * reorders each controller.
 */
package oz.zomg.fileaxy.browser.associator;

import java.awt.Component;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.event.Mutator;
import oz.zomg.fileaxy._common.event.Selectator;
import oz.zomg.fileaxy._common.gui.TheRepVal;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyable;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyedSpines;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.browser.NotificationHolder;
import oz.zomg.fileaxy.browser.Searcher;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.browser.series.SeriesOrdering;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.ui.FileControlConfig;
import oz.zomg.fileaxy.core.file.ui.FileControllable;
import oz.zomg.fileaxy.task.CancelTask_GatherFileInfo;

abstract class AAssociator_Series<K extends Comparable<K>> extends AAssociator implements
        Mutator.Listenable<FilesBrowser, NotificationHolder.EStateMutation, Searcher.SearchPredicator>,
        Selectator.Listenable<Regfi> {

    /**
     * Only THUMBNAIL_HxW_PIXEL is handled; any other integer mutation falls through the switch and
     * is ignored. The lambda is kept in a field because the publisher only gets a weak listener
     * registration.
     */
    private final Mutator.IntegerListenable<FilesBrowser, NotificationHolder.EStateMutation> fIntegerMutationListener = (fb, em, val) -> {
        switch (em) {
        case THUMBNAIL_HxW_PIXEL:
            setThumbnailHxW(val);
            break;
        }
    };

    /**
     * Each boolean display flag goes to its matching show method. FILE_IS_MINIMIZED and
     * THUMBNAIL_IS_HI_QUALITY work on whole series and on thumbnail quality instead. Mutations not
     * listed here are ignored.
     */
    private final Mutator.BooleanListenable<FilesBrowser, NotificationHolder.EStateMutation> fBooleanListenable = (fb, em, val) -> {
        var b = val;
        switch (em) {
        case FILE_IS_NAMED:
            showFileName(b);
            break;
        case FILE_IS_PARENTED:
            showFileParent(b);
            break;
        case FILE_IS_VOLUMED:
            showFileVolume(b);
            break;
        case FILE_IS_SIZED:
            showFileSize(b);
            break;
        case FILE_IS_DATE_TIMED:
            showFileDateTime(b);
            break;
        case FILE_IS_AGED:
            showFileAge(b);
            break;
        case FILE_IS_CREATED:
            showFileCreate(b);
            break;
        case FILE_IS_OWNED:
            showFileOwner(b);
            break;
        case FILE_IS_MIMED:
            showFileMime(b);
            break;
        case FILE_IS_DIMENSIONED:
            showFileDimension(b);
            break;
        case FILE_IS_SHADED:
            showRelativeShader(b);
            break;

        case FILE_IS_MINIMIZED:
            minimizeSeries(b);
            break;

        case THUMBNAIL_IS_HI_QUALITY:
            setThumbnailQuality(b);
            break;
        }
    };

    /**
     * Maps a series key to its controller. The map is created by AssociatorsUtil for kClass,
     * filled by subclass association, and emptied by unleak.
     */
    final private Map<K, SeriesControllable> fScMap;
    /**
     * Replaced with a new instance, never changed in place, when the sort key changes in
     * setSortBy_Revalidate.
     */
    private SeriesOrdering mSeriesOrdering;
    /**
     * The last search predicate that was applied, where null means no search. isSearchStale
     * compares against it to avoid searching again for the same predicate.
     */
    private Searcher.SearchPredicator mSearchPredicate = null;

    AAssociator_Series(FilesBrowser fb, RfComparators.ESortBy prim, EnumSet<RfComparators.ESortBy> disallowedSec, Class<K> kClass, Comparator<Regfi> rfComparator, Comparator<Component> compComparator) {
        super(fb);

        fScMap = AssociatorsUtil.createMap(kClass);
        // The secondary sort key is whatever the persister recalls for this associator, with prim
        // passed into that lookup.
        mSeriesOrdering = new SeriesOrdering(fb, prim, fb.getPersister().recallSortBy(this, prim), disallowedSec, rfComparator, compComparator);

        var p = fb.getNotifications();

        p.getPublisher_Integer().addListenerWeakly(fIntegerMutationListener);
        p.getPublisher_Boolean().addListenerWeakly(fBooleanListenable);
        p.getPublisher_Search().addListenerWeakly(this);
        p.getPublisher_RfSelection().addListenerWeakly(this);
    }

    /**
     * May return null when rf's series has no controller, so every caller checks for null.
     */
    abstract SeriesControllable getSeriesControllable(Regfi rf);

    Map<K, SeriesControllable> getScMap() {
        return fScMap;
    }

    @Override
    public Stream<SeriesControllable> stream() {
        return fScMap.values().stream();
    }

    @Override
    public Iterable<SeriesControllable> iterateSeriesControllers() {
        return fScMap.values();
    }

    /**
     * A file reaches the consumer only if it passes isProbablyPresent, has a series controller,
     * and has a file control in that controller. Files failing any check are skipped silently, and
     * the order of rfs is kept.
     */
    @Override
    public void forEach(Regfi[] rfs, Consumer<FileControllable> fcCon) {
        for (var rf : rfs) {
            if (isProbablyPresent(rf)) {
                var sc = getSeriesControllable(rf);

                if (sc != null) {
                    var fc = sc.getAssociation(rf);

                    if (fc != null) {
                        fcCon.accept(fc);
                    }
                }
            }
        }
    }

    @Override
    public int getSeriesControllerCount() {
        return fScMap.size();
    }

    /**
     * Quality only changes how thumbnails render, so a repaint follows here, while size changes
     * invalidate the layout instead.
     */
    private void setThumbnailQuality(boolean isHiQ) {
        for (var sc : iterateSeriesControllers()) {
            for (var fc : sc.iterateFileControllers()) {
                fc.setThumbnailQuality(isHiQ);
            }
        }

        getComponent().repaint();
    }

    private void setThumbnailHxW(int pix) {
        for (var sc : iterateSeriesControllers()) {
            for (var fc : sc.iterateFileControllers()) {
                fc.setThumbnailHxW(pix);
            }
        }

        getComponent().invalidate();
    }

    /**
     * Shared loop for the show methods. It applies con to every file control in every series, then
     * invalidates the component once at the end instead of once per control.
     */
    private void showEachFile(Consumer<FileControllable> con) {
        var itr = iterateSeriesControllers();

        for (var sc : itr) {
            for (var fc : sc.iterateFileControllers()) {
                con.accept(fc);
            }
        }

        getComponent().invalidate();
    }

    private void showFileName(boolean isOn) {
        Consumer<FileControllable> con;
        if (isOn) {
            con = (fc) -> fc.setIsNamed(true);
        } else {
            con = (fc) -> fc.setIsNamed(false);
        }

        showEachFile(con);
    }

    private void showFileParent(boolean with) {
        // When the purpose does not allow parent info, the flag is ignored and no file control is
        // touched.
        if (getPurpose().isFcMayShowParentInfo()) {
            Consumer<FileControllable> con;
            if (with) {
                con = (fc) -> fc.setIsParented(true);
            } else {
                con = (fc) -> fc.setIsParented(false);
            }

            showEachFile(con);
        }
    }

    private void showFileVolume(boolean with) {
        // Volume info follows the same purpose gate as parent info.
        if (getPurpose().isFcMayShowVolumeInfo()) {
            Consumer<FileControllable> con;
            if (with) {
                con = (fc) -> fc.setIsVolumed(true);
            } else {
                con = (fc) -> fc.setIsVolumed(false);
            }

            showEachFile(con);
        }
    }

    private void showFileSize(boolean with) {
        Consumer<FileControllable> con;
        if (with) {
            con = (fc) -> fc.setIsSized(true);
        } else {
            con = (fc) -> fc.setIsSized(false);
        }

        showEachFile(con);
    }

    private void showFileDateTime(boolean with) {
        Consumer<FileControllable> con;
        // If the purpose does not allow the modification date-time, the same flag switches only
        // the time display, through setIsTimed.
        if (getPurpose().isFcMayShowModifDateTime()) {
            con = (fc) -> fc.setIsDateTimed(with);
        } else {
            con = (fc) -> fc.setIsTimed(with);
        }

        showEachFile(con);
    }

    private void showFileAge(boolean with) {
        Consumer<FileControllable> con;
        if (with) {
            con = (fc) -> fc.setIsAged(true);
        } else {
            con = (fc) -> fc.setIsAged(false);
        }

        showEachFile(con);
    }

    private void showFileCreate(boolean with) {
        Consumer<FileControllable> con;
        if (with) {
            con = (fc) -> fc.setIsCreated(true);
        } else {
            con = (fc) -> fc.setIsCreated(false);
        }

        showEachFile(con);
    }

    private void showFileOwner(boolean with) {
        Consumer<FileControllable> con;
        if (with) {
            con = (fc) -> fc.setIsOwned(true);
        } else {
            con = (fc) -> fc.setIsOwned(false);
        }

        showEachFile(con);
    }

    private void showFileMime(boolean with) {
        Consumer<FileControllable> con;
        if (with) {
            con = (fc) -> fc.setIsMimed(true);
        } else {
            con = (fc) -> fc.setIsMimed(false);
        }

        showEachFile(con);
    }

    private void showFileDimension(boolean with) {
        Consumer<FileControllable> con;
        if (with) {
            con = (fc) -> fc.setIsDimensioned(true);
        } else {
            con = (fc) -> fc.setIsDimensioned(false);
        }

        showEachFile(con);
    }

    private void showRelativeShader(boolean with) {
        Consumer<FileControllable> con;
        if (with) {
            con = (fc) -> fc.setIsShaded(true);
        } else {
            con = (fc) -> fc.setIsShaded(false);
        }

        showEachFile(con);
    }

    /**
     * Minimizes or restores every series, then invalidates the component so the layout is
     * recomputed.
     */
    private void minimizeSeries(boolean minimize) {
        for (var sc : iterateSeriesControllers()) {
            sc.minimizeSeries(minimize);
        }

        getComponent().invalidate();
    }

    /**
     * A null srp restores every file. Otherwise each file is tested: hits are counted and shown,
     * misses are minimized. The scroll target is the first hit that is selected in the Inventory,
     * or failing that the first unselected hit. Example: hits A (unselected) then B (selected)
     * give firstHit=A and selHit=B, so the view scrolls to B.
     */
    private void doSearch_MinMax(Searcher.SearchPredicator srp) {
        if (null != srp) {
            // Clearing the count first means the hit count covers only this pass.
            srp.resetHitCount();
        }

        Inventory inv = getFilesBrowser().getInventory();

        Regfi selHit = null;
        Regfi firstHit = null;

        Iterator<SeriesControllable> itr = iterateSeriesControllers().iterator();

        while (itr.hasNext()) {
            var sc = itr.next();
            for (var ent : sc.iterate_Rf_Fc_Entries()) {
                var rf = ent.getKey();
                var fc = ent.getValue();

                if (null == srp) {
                    fc.setMinimized(false);
                } else if (srp.test(rf)) {
                    srp.incrementSearchHitCount(rf);
                    fc.setMinimized(false);

                    if (null==selHit && inv.isSelected(rf)) {
                        selHit = rf;
                    } else if (null==firstHit) {
                        firstHit = rf;
                    }
                } else {
                    fc.setMinimized(true);
                }
            }
        }

        getComponent().invalidate();
        
        Regfi rfHit = null != selHit ? selHit : firstHit;

        // rfHit is null when srp is null or nothing matched, and it is passed on unchanged.
        getFilesBrowser().getScrollery().scrollToFuture(rfHit);
    }

    /**
     * The same reference is not stale. An equal but different instance is stored and is not stale.
     * Any other change, including going from null to a predicate or back to null, is stored and is
     * stale. Example: null followed by null returns false, and a predicate followed by null
     * returns true.
     */
    boolean isSearchStale(Searcher.SearchPredicator srp) {
        if (srp == mSearchPredicate)
            // Same predicate, so not stale.
            return false;

        if (null != srp) {
            if (srp.equals(mSearchPredicate)) {
                mSearchPredicate = srp;
                return false;
            }
        }

        mSearchPredicate = srp;
        return true;
    }

    /**
     * The base always answers true, so the presence checks in forEach and decollateSelects let
     * every file through.
     */
    @Override
    public boolean isProbablyPresent(Regfi rf) {
        return true;
    }

    @SuppressWarnings("unchecked")
    private void decollateSelects(boolean sel, Regfi[] rfs) {
        // With a single file, the presence and already-selected checks are skipped and the array
        // goes straight to that file's controller.
        if (1 == rfs.length) {
            var sc = getSeriesControllable(rfs[0]);
            if (sc != null) {
                sc.select(sel, rfs);
            }

        } else {
            // With several files, only those whose control's selection differs from sel are
            // grouped by controller, so each controller gets one select call. Example: selecting
            // three files of series X, one of them already selected, sends two files to X.
            ValuesKeyable vk = new ValuesKeyedSpines<>();

            // Aggregate the selections of unique files by their Series Controllers.
            for (var rf : rfs) {
                if (isProbablyPresent(rf)) {
                    var sc = getSeriesControllable(rf);
                    if (sc != null) {
                        var fc = sc.getAssociation(rf);
                        if (fc != null && fc.isSelected() != sel) {
                            vk.addMulti(sc, rf);
                        }
                    }
                }
            }

            // The map from ValuesKeyedSpines is used untyped, so keys and values are cast back
            // here.
            for (var ent : (Iterable<Map.Entry<?, ?>>) vk.iterateMapEntries()) {
                var sc = (SeriesControllable) ent.getKey();
                var itr = (Collection<?>) ent.getValue();

                Regfi[] rfArr = new Regfi[itr.size()];
                itr.toArray(rfArr);
                sc.select(sel, rfArr);
            }
        }
    }

    @Override
    public void notify(FilesBrowser TEMPfb, NotificationHolder.EStateMutation how, Searcher.SearchPredicator srp) {
        switch (how) {
        case SEARCH_PREDICATE:
            if (!isSleeping()) {
                if (isSearchStale(srp)) {
                    doSearch_MinMax(srp);
                } else if (null != srp) {
                    srp.setWasCurrent();
                }
            }

            break;
        }
    }

    @Override
    public void notify(Selectator.ESelect how, Regfi[] rfs) {
        // Ignored while sleeping, because AAssociator.wake compares every file control with the
        // Inventory selection when it wakes.
        if (!isSleeping()) {
            final boolean isSelectOp = how.isASelectOperation();

            switch (how) {
            case DESELECT:
            case SELECT:
                decollateSelects(isSelectOp, rfs);
                break;

            case DESELECT_ALL:
            case SELECT_ALL:
                for (var sc : iterateSeriesControllers()) {
                    sc.selectSeries(isSelectOp);
                }

                break;

            case DESELECT_RELATED_TO:
            case SELECT_RELATED_TO: {
                // Deselect, select the whole series of the first file.
                var sc = getSeriesControllable(rfs[0]);
                if (null != sc) {
                    sc.selectSeries(isSelectOp);
                }

                break;
            }
            }
        }
    }

    @Override
    public SeriesOrdering getSeriesOrdering() {
        return mSeriesOrdering;
    }

    @Override
    public void setSortBy(RfComparators.ESortBy by) {
        // Does nothing, and persists nothing, if the key is already the secondary sort or is
        // disallowed for this associator.
        if (by == mSeriesOrdering.getSecondarySortBy() || getSeriesOrdering().disallowedSecondarySortKeys().contains(by)) {
            return;
        }

        var cfgi = new FileControlConfig(this, by);
        // The file info the new key needs is gathered first. The reordering runs in the task's
        // completion callback, through GuiUtil.conditionallyInvokeLater.
        CancelTask_GatherFileInfo.assess(cfgi, Fn.NOP, (fb,cf) -> GuiUtil.conditionallyInvokeLater(() -> setSortBy_Revalidate(by)));
    }

    /**
     * Persists the key, derives a new ordering from the old one, and reorders each controller by
     * the new component comparator. The component is validated once at the end.
     */
    private void setSortBy_Revalidate(RfComparators.ESortBy by) {
        getFilesBrowser().getPersister().setSortBy(this, by);
        mSeriesOrdering = new SeriesOrdering(mSeriesOrdering, by);

        Comparator<Component> comparator = mSeriesOrdering.getComponentComparator();

        for (var sc : iterateSeriesControllers()) {
            sc.reorder(comparator);
        }

        TheRepVal.validate(getComponent());
    }

    @Override // AAssociator
    public void unleak() {
        // The series map is emptied before the base class clears its stash of sleep-time changes.
        fScMap.clear();
        super.unleak();
    }

    @Override
    public String toString() {
        String s;

        int scc = getSeriesControllerCount();

        // Example outputs: "EMPTY" when there are no controllers, otherwise something like "SCs=2
        // RFs=10".
        if (0==scc) {
            s = "EMPTY";
        } else {
            s = "SCs=" + scc + "  RFs=" + getRfCount();
        }

        return s;
    }
}
