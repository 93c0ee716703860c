/*
 * Adds the Swing side to series association. It supplies a sleep/wake panel as the component,
 * builds an ordered drop container for series through ViewTabUiFactory, and finds a file's series
 * controller by its provideKey key. Association and disassociation on wake are handed to
 * AssociatorsUtil, together with the key map, the drop container and the subclass's apply factory.
 */
package oz.zomg.fileaxy.browser.associator;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;

import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.gui.panel.JPanel_SleepWakeable;

abstract class AAssociator_Series_Ui<K extends Comparable<K>> extends AAssociator_Series<K> implements
        AssociatorsUtil.RfKeyable<K>
{
    private final Container fContainer_sleepWake;
    private final Container fContainer_orderedFileDrop;


    AAssociator_Series_Ui(
            FilesBrowser fb,
            String tabName, RfComparators.ESortBy prim, EnumSet<RfComparators.ESortBy> disallowedSec, Class<K> kClass, Comparator<Regfi> rfComparator, Comparator<Component> compComparator
    ) {

        super(fb, prim, disallowedSec, kClass, rfComparator, compComparator);

        // The panel has to exist before addStandardUi runs, because it is passed in there.
        fContainer_sleepWake = new JPanel_SleepWakeable(this);
        fContainer_orderedFileDrop = ViewTabUiFactory.addStandardUi(this, compComparator, tabName, fContainer_sleepWake);
    }

    abstract SeriesControllable apply(FilesBrowser fb, K key);

    Container getOrderedFileDropContainer() {
        return fContainer_orderedFileDrop;
    }

    Container getSleepWakeContainer() {
        return fContainer_sleepWake;
    }

    @Override
    final public Component getComponent() {
        return fContainer_sleepWake;
    }

    /**
     * The base reset acts only under its own conditions, but the map and drop container are
     * emptied every time. That way the next association builds the controllers again.
     */
    @Override
    public void reset() {
        super.reset();
        getScMap().clear();
        fContainer_orderedFileDrop.removeAll();
        fContainer_orderedFileDrop.invalidate();
    }

    @Override
    public SeriesControllable getSeriesControllable(Regfi rf) {
        // Returns null when no controller exists yet for the key of rf.
        var key = provideKey(rf);
        return getScMap().get(key);
    }

    @Override
    void wakingAssociate(Regfi[] rfs) {
        AssociatorsUtil.associate(
                this,
                rfs, getSeriesOrdering().getRfComparator(),
                this,
                getScMap(),
                getOrderedFileDropContainer(),
                this::apply
        );
    }

    /**
     * The array is sorted in place; AAssociator.notify passes a clone here, so the caller's array
     * is left as it was.
     */
    @Override
    void wakingDisassoc(Regfi[] rfs) {
        // Sort in reverse Series order before disassociating.
        Arrays.sort(rfs, getSeriesOrdering().getRfComparator().reversed());

        AssociatorsUtil.disassociate(this, rfs, getScMap());
    }
}
