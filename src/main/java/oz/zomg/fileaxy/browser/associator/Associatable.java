/*
 * Contract for one association view of the files browser. It covers sleep and wake, the component,
 * access to its series controllers, sorting and cleanup. The default methods derive their answers
 * from stream() or go through the files browser's persister and commander.
 */
package oz.zomg.fileaxy.browser.associator;

import java.awt.Component;
import java.awt.Container;
import java.util.function.Consumer;
import java.util.stream.Stream;

import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.browser.series.SeriesOrdering;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.ui.FileControlConfig;
import oz.zomg.fileaxy.core.file.ui.FileControllable;

public interface Associatable extends SleepWakeable {

    EAssociation getPurpose();

    FilesBrowser getFilesBrowser();

    Component getComponent();

    void addToolComponents(Container toolCon, boolean isBottom);

    Stream<SeriesControllable> stream();

    Iterable<SeriesControllable> iterateSeriesControllers();

    void forEach(Regfi[] rfs, Consumer<FileControllable> con);

    int getSeriesControllerCount();

    boolean isProbablyPresent(Regfi rf);

    SeriesOrdering getSeriesOrdering();

    void setSortBy(RfComparators.ESortBy by);

    void unleak();

    default public FileControlConfig getFileControlConfig() {
        return getFilesBrowser().getPersister().recallFileControlConfig(this);
    }

    default public void view() {
        getFilesBrowser().getCommander().viewTab(getPurpose());
    }

    /**
     * True with no controllers, or when every controller is empty.
     */
    default boolean isEmpty() {
        return getSeriesControllerCount() == 0
                || stream().allMatch(SeriesControllable::isEmpty);
    }

    /**
     * Flattens the files of each series in stream order into one new array.
     */
    default public Regfi[] copyRfs() {
        return stream()
                .flatMap(SeriesControllable::stream)
                .toArray(Regfi.ARRAY_FACTORY);
    }

    /**
     * Sums the per-series counts, for example 3 + 0 + 7 gives 10.
     */
    default int getRfCount() {
        return stream().mapToInt(SeriesControllable::getCount).sum();
    }
}
