/*
 * Contract for a series of files shown together. It covers counting and selection, traversal of
 * file/control pairs, association of files with their controls, reordering of the series
 * container, and a context menu. Default methods build on the abstract ones:
 * isEntireSeriesSelected on the two counts, and anyMatch, allMatch and minimizeSeries on
 * iterateFileControllers.
 */
package oz.zomg.fileaxy.browser.series;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.Icon;

import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.impl.JPanel_Ordered;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.ui.FileControllable;
import oz.zomg.fileaxy.gui.Controllable;

@SuppressWarnings("InterfaceMayBeAnnotatedFunctional") public interface SeriesControllable extends Controllable {
	
	@FunctionalInterface interface Providable { SeriesControllable provideSeriesControllable(); }
	
	/// Essentials
	
	FilesBrowser getFilesBrowser();
	EAssociation getPurpose();
	@Override String toString();
	
	/// Counting and selection
	
	int getCount();
	int getSelectionCount();
	void selectSeries(boolean select);
	void select(boolean select, Regfi[] rfs);
	/**
	 * Returns false for an empty series, since 0 selected of 0 would otherwise count as all.
	 */
	default boolean isEntireSeriesSelected() {
		final int selected_count = getSelectionCount();
		return selected_count!=0 && selected_count==getCount();
	}
	void refreshDescriptiveText();
	void reset();
	
	/// Traversable
	
	Stream<Regfi> stream();
	Iterable<Map.Entry<Regfi,FileControllable>> iterate_Rf_Fc_Entries();
	Iterable<FileControllable> iterateFileControllers();
	Regfi[] copyRfs();
	
	/// Associable
	
	FileControllable getAssociation(Regfi regfi);
	void associate(Regfi regfi, FileControllable fileControllable);
	boolean disassoc_AnyRemain(Regfi[] rfs);
	
	/// Reorderable
	
	Container getContainer(); // esp. JPanel_Ordered
	/**
	 * Works only when getContainer returns a JPanel_Ordered, which takes the new comparator. Any
	 * other container makes this throw IllegalArgumentException, so such series must override it.
	 */
	@SuppressWarnings("NonFinalUtilityClass")
	default void reorder(final Comparator<Component> comparator) {
		final Container con = getContainer();
		if (con instanceof JPanel_Ordered) {
			@SuppressWarnings("ConstantConditions") final JPanel_Ordered p = (JPanel_Ordered)con;
			p.setComparator(comparator);
		} else {
			throw new IllegalArgumentException(getClass().getSimpleName()+" needs to implement its own .sortBy()");
		}
	};
	
	/// Pop-uppable
	
	JMenu_ createContextMenu(MouseEvent menu);
	
	/// Iconifiable
	
	default void setLabelIcon(final Icon ico) {}
	/**
	 * Defaults to the icon of the series' purpose.
	 */
	default Icon getIcon() { return getPurpose().getIcon(); }
	
	/// Aux. convenience
	
	default boolean isEmpty() { return getCount()==0; }
	
	/**
	 * Stops at the first control that passes, and returns false for an empty series.
	 */
	default boolean anyMatch(final Predicate<FileControllable> condition) {
		for (FileControllable fc : iterateFileControllers()) {
			if (condition.test(fc)) {
				return true;
			}
		}
		return false;
	}
	
	default boolean allMatch(final Predicate<FileControllable> condition) {
		if (getCount()==0) { // protect against the infamous 'vacuous truth' pitfall
			return false;
		} else {
			for (FileControllable fc : iterateFileControllers()) {
				if (!condition.test(fc)) {
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Minimizing also deselects the whole series; restoring leaves the selection as it is.
	 */
	default void minimizeSeries(final boolean minimize) {
		for (FileControllable fc : iterateFileControllers()) {
			fc.setMinimized(minimize);
		}
		if (minimize) {
			selectSeries(false);
		}
	}
	
	//// Regfis
	
	default Regfi getArchetypeRf() {
		// Sorts the whole stream to take its first element under ARCHETYPE_COMPARATOR, giving null
		// for an empty series.
		Regfi found = stream().sorted(RfComparators.ARCHETYPE_COMPARATOR).findFirst().orElse(null);
		return found;
	}
	
}
