/*
 * Tests the browser inventory with a predicate as a cancelable background task and passes the
 * matching entries to an optional consumer. The predicate comes from a factory that is applied in
 * run and receives the browser and this task, so a predicate can check for cancellation. The
 * negate setting is passed to the inventory's match call. selectExclusively builds such a task
 * whose consumer, wrapped by edtWrappedConsumer, makes the matches the exclusive selection, and
 * then offers it.
 */
package oz.zomg.fileaxy.task;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfPredicates;

public class CancelTask_PredicateInventory extends ABrowserCancelTask {
    /**
     * While this is false, run passes the predicate on without the progress-counting wrapper.
     */
    private static final boolean _IS_PROGRESS_NOT_BALKING = false;

    private final RfPredicates.ENegate fNegate;
    private final BiFunction<FilesBrowser, Cancel.Cancelable, Predicate<Regfi>> fDeferedPredicateFactoryFn;
    private final BiConsumer<FilesBrowser, Regfi[]> fRfsFuture;
    private final int fTotal;

    private CancelTask_PredicateInventory(final String subtask,
                                         final FilesBrowser browser,
                                         final RfPredicates.ENegate negate,
                                         final BiFunction<FilesBrowser, Cancel.Cancelable, Predicate<Regfi>> deferredPredicateFactoryFn,
                                         final BiConsumer<FilesBrowser, Regfi[]> rfsFuture
    ) {
        super(subtask, browser);
        assert negate != null && deferredPredicateFactoryFn != null;
        fNegate = negate;
        fDeferedPredicateFactoryFn = deferredPredicateFactoryFn;
        fRfsFuture = rfsFuture;
        // The inventory count is read at construction and is used only as the size of the optional
        // progress counter.
        fTotal = browser.getInventory().getCount();
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void run() {
        final FilesBrowser browser = provideFilesBrowser();
        // The factory runs in run rather than in the constructor, and this task is passed as its
        // cancelable.
        Predicate<Regfi> predicate = fDeferedPredicateFactoryFn.apply(browser, this);
        if (_IS_PROGRESS_NOT_BALKING) {
            final Progression<Regfi> progression = new Progression<>(fTotal);
            final Predicate<Regfi> predicateInner = predicate;
            predicate = rf -> {
                progression.progress();
                return predicateInner.test(rf);
            };
        }
        final Regfi[] rfs = browser.getInventory().matches(this, fNegate, predicate);
        // A null consumer, or a cancel during matching, leaves the results undelivered.
        if (fRfsFuture != null && !isCanceled()) {
            fRfsFuture.accept(browser, rfs);
        }
    }

    public static void selectExclusively(
        final String subject,
        final FilesBrowser browser,
        final RfPredicates.ENegate negate,
        final Predicate<Regfi> predicate
    ) {
        // Wraps a ready predicate in a factory that ignores the browser and the cancelable.
        selectExclusively(subject, browser, negate, (b,c) -> predicate);
    }

    public static void selectExclusively(
        final String subject,
        final FilesBrowser browser,
        final RfPredicates.ENegate negate,
        final BiFunction<FilesBrowser, Cancel.Cancelable, Predicate<Regfi>> function
    ) {
        (new CancelTask_PredicateInventory(
            Concat.toStr(negate.isDisable() ? "Selecting " : "Selecting not ", subject)
            ,browser
            ,negate
            ,function
            ,GuiUtil.edtWrappedConsumer(
                (b,rs) -> b.getCommander().selectExclusively(rs)
            )
        )).offer();
    }
}
