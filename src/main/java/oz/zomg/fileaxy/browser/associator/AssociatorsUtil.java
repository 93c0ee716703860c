/*
 * Static helpers that bind Regfi files to series controllers through a key function supplied by
 * the caller, plus queries over an Associatable's controllers. To associate, the added Regfis are
 * grouped by key and their file info is gathered by a cancellable task. Then, on the EDT, each
 * group gets a file control per Regfi, either in the controller already mapped to its key or in
 * one the starter function creates, which is then registered in the shared key-to-controller map
 * and added to a pane. To disassociate, removed Regfis are grouped the same way and stripped from
 * their keyed controllers, and any controller left empty is hidden. Regfis whose key has no
 * controller are searched for in every controller.
 */
package oz.zomg.fileaxy.browser.associator;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.keyvalue.Histogram32;
import oz.zomg.fileaxy._common.keyvalue.Histogram64;
import oz.zomg.fileaxy._common.keyvalue.TandemHashMap;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyable;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyedSpines;
import oz.zomg.fileaxy._common.service.ExecutorCentral;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.browser.NapReducer;
import oz.zomg.fileaxy.browser.series.ASeriesController_Ui_Correlated;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.core.file.ui.Component_FileControlLite;
import oz.zomg.fileaxy.core.file.ui.FileControlConfig;
import oz.zomg.fileaxy.core.file.ui.FileControllable;
import oz.zomg.fileaxy.task.CancelTask_GatherFileInfo;

public class AssociatorsUtil implements Design.Utility {

	private static final boolean _DEBUG = false, _IS_MULTI_THREAD_ASSOC = false, _IS_PLAF_NEED_EDT_WARM_UP = false;

	private AssociatorsUtil() {}

	/**
	 * Builds the key-to-controller map that associate and disassociate read and fill, passing both
	 * element classes to TandemHashMap.
	 */
	static <K extends Comparable<K>> Map<K, SeriesControllable> createMap(Class<K> keyClass) {
		return new TandemHashMap<K, SeriesControllable>(keyClass, SeriesControllable.class);
	}

	/**
	 * True only when the purpose does not demand the full inventory, the inventory is non-empty,
	 * and the associatable holds some but not all of its Regfis; e.g. 40 of 100 gives true, while
	 * 0 or 100 of 100 gives false.
	 */
	public static boolean isPartialInventory(Associatable associatable) {
		Inventory inventory = associatable.getFilesBrowser().getInventory();
		if (!associatable.getPurpose().isAlwaysFullInventory() && !inventory.isEmpty() ) {
			int rfCount = associatable.getRfCount();
			return rfCount != 0 && rfCount < inventory.getCount();
		}
		return false;
	}

	public static Histogram32<SeriesControllable> histogramRfCounts(Associatable associatable) {
		Histogram32<SeriesControllable> scHistogram = new Histogram32<>(SeriesControllable.class);
		// Each controller is weighted by its Regfi count.
		for (SeriesControllable sc : associatable.iterateSeriesControllers() ) { scHistogram.increment(sc, sc.getCount()); }
		return scHistogram;
	}

	public static Histogram64<SeriesControllable> histogramRfSizes(Associatable associatable, boolean isOmitIfSomeUnknown) {
		Histogram64<SeriesControllable> scHistogram = new Histogram64<>(SeriesControllable.class);
		// Checks all Regfis across all controllers at once, so one file lacking size info changes
		// the whole result.
		boolean isSomeUnknown = NapReducer.isSomeSizeInfoMissing( associatable.stream().flatMap(SeriesControllable::stream) );
		// When asked to omit, an incomplete picture yields an empty histogram rather than partial
		// sums.
		if (isOmitIfSomeUnknown && isSomeUnknown) {
			return scHistogram;
		}
		else {
			if (isSomeUnknown) {
				// Fetches the missing sizes up front for every Regfi in natural sort order,
				// discarding the values, so the per-controller sums below read loaded sizes.
				associatable.stream().flatMap(SeriesControllable::stream)
						.sorted().map(Regfi::access).forEach(ContentAccess::getFileContentByteSize);
			}
			for (SeriesControllable sc : associatable.iterateSeriesControllers() ) {
				// Only positive sizes are summed, so unknown sizes reported as zero or negative
				// add nothing; e.g. sizes 10, -1 and 5 sum to 15.
				long scSum = sc.stream().map(Regfi::access).mapToLong(ContentAccess::getFileContentByteSize).filter(Fn.GT_ZERO_LONG).sum();
				scHistogram.increment(sc, scSum);
			}
			return scHistogram;
		}
	}

	/**
	 * Compares the name with each controller's toString; an empty name returns null without
	 * searching, as does no match, and with several matches findAny may return any of them.
	 */
	public static SeriesControllable match(Associatable associatable, String name) {
		if (!name.isEmpty() ) {
			return associatable.stream().filter( (sc) -> name.equals(sc.toString()) ).findAny().orElse(null);
		}
		return null;
	}

	/**
	 * isNonEmpty true keeps controllers holding Regfis, false keeps the empty ones.
	 */
	public static SeriesControllable[] gatherSCs(Associatable associatable, boolean isNonEmpty) {
		Predicate<SeriesControllable> scTester = SeriesControllable::isEmpty;
		scTester = isNonEmpty? scTester.negate() : scTester;
		return associatable.stream().filter(scTester).toArray(SeriesControllable[]::new);
	}



	//
	// Associate/disassociate: make, move, or hide RF controllers.
	//

	static <K> void lostCheckDisassociate(RfKeyable<K> rfKeyable, Regfi[] removedRfis, Map<K,SeriesControllable> keyScMap, Iterable<SeriesControllable> iterateSeriesControllers) {
		// Regfis whose key had no controller come back as lost and are then removed from whichever
		// controllers still hold them, found by checking each controller's copy of its Regfis
		// against a hash set.
		Regfi[] lostRfis = disassociate(rfKeyable, removedRfis, keyScMap);
		if (lostRfis.length != 0) {
			Set<Regfi> lostFiles = SetFactory.createHashing(lostRfis);
			List<Regfi> disassociateds = new ArrayList<>();
			for (SeriesControllable sc : iterateSeriesControllers) { // Searches every controller for the Regfis that had no keyed controller; list reused for each sc.
				disassociateds.clear();
				for (Regfi regfi : sc.copyRfs() ) {
					if ( lostFiles.contains(regfi) ) disassociateds.add(regfi);
				}
				if ( !disassociateds.isEmpty() ) {
					sc.disassoc_AnyRemain(RfUtil.createArray(disassociateds));
				}
			}
		}
	}

	/**
	 * Groups the removed Regfis by key, pairs each group with its controller and removes them;
	 * Regfis with no keyed controller arrive under the null key and are returned, otherwise the
	 * empty array. Regfis whose key is null are dropped by the grouping, so they are neither
	 * removed nor returned.
	 */
	static <K> Regfi[] disassociate(RfKeyable<K> keyer, Regfi[] removedRfis, Map<K,SeriesControllable> keyScMap) {
		if (removedRfis.length == 0) return Regfi.NO_RFS;
		Iterable<Entry<K,Regfi[]>> iterateEntries = _iterateEntries(keyer, removedRfis);
		Iterable<Entry<SeriesControllable,Regfi[]>> availableScEntries = _iterateAvailableScEntries(iterateEntries, keyScMap);
		Regfi[] lostRfis = Regfi.NO_RFS;
		for (Entry<SeriesControllable,Regfi[]> scEntry : availableScEntries) {
			SeriesControllable sc = scEntry.getKey();
			Regfi[] regfis = scEntry.getValue();
			if (sc == null) {
				lostRfis = regfis;
			}
			else if ( !sc.disassoc_AnyRemain(regfis) ) {
				sc.getComponent().setVisible( !sc.isEmpty() ); // Hides the controller once it is emptied.
			}
		}
		return lostRfis;
	}



	/**
	 * Returns at once for no Regfis; otherwise has file info gathered for them, with
	 * associator::reset handed to the task as its other callback, and associates only after
	 * gathering finishes.
	 */
	static <K> void associate(RfKeyable<K> keyer, Regfi[] addedRfis, Comparator<Regfi> rfsComparator,
			AAssociator associator, Map<K,SeriesControllable> keyScMap, Container addedControllersPane, BiFunction<FilesBrowser,K,SeriesControllable> newScStarter)
	{
		if (addedRfis.length == 0) return;
		CancelTask_GatherFileInfo.assess(associator, addedRfis, associator::reset, (browser,gatheredRfis) -> {
			// Associates on the EDT once the file info has been gathered.
			GuiUtil.conditionallyInvokeLater( () -> {
				// Receives the original addedRfis array, not gatheredRfis.
				_associateInformed(keyer, addedRfis, rfsComparator, associator, keyScMap, addedControllersPane, newScStarter);
			});
		} );
	}

	/**
	 * Must run on the EDT since it adds Swing components. Splits the key groups into those with an
	 * existing controller and those needing one, and fills both the same way; new controllers are
	 * registered in keyScMap and appended to the pane, and one invalidate at the end covers every
	 * addition.
	 */
	private static <K> void _associateInformed(RfKeyable<K> keyer, Regfi[] addedRfis, Comparator<Regfi> rfsComparator,
			Associatable associatable, Map<K,SeriesControllable> keyScMap, Container addedControllersPane, BiFunction<FilesBrowser,K,SeriesControllable> newScStarter)
	{
		assert SwingUtilities.isEventDispatchThread();
		if (addedRfis.length == 0) return;
		FilesBrowser browser = associatable.getFilesBrowser();
		FileControlConfig fcfg = associatable.getFileControlConfig();
		int fPixelHxW = fcfg.fPixelHxW;
		// Show bits and pixel size are computed once and shared by every file control created
		// below.
		short showBits = Component_FileControlLite.getShowBits(associatable, fcfg);
		// Sorts the caller's array in place before grouping; a single Regfi needs no sort.
		if (rfsComparator != null && addedRfis.length > 1) Arrays.sort(addedRfis, rfsComparator);

		_AvailableAndFutureSCs<K> availableAndFuture = _separateAvailableAndFuture(_iterateEntries(keyer, addedRfis), keyScMap);
		Inventory inventory = browser.getInventory();
		List<Regfi> reselected = new ArrayList<>(); // Reused for each controller.
		for (Entry<SeriesControllable,Regfi[]> scEntry : availableAndFuture.iterateAvailable() ) {
			SeriesControllable sc = scEntry.getKey();
			for (Regfi regfi : scEntry.getValue() ) {
				FileControllable fileControl = new Component_FileControlLite(regfi, showBits, fPixelHxW);
				sc.associate(regfi, fileControl);
				sc.getContainer().add( fileControl.getComponent() );

				// Files already selected in the inventory are collected so they can be selected
				// again once they sit in this controller.
				if (inventory.isSelected(regfi)) reselected.add(regfi);
			}
			if ( !reselected.isEmpty() ) {
				Regfi[] regfis = RfUtil.createArray(reselected);
				reselected.clear(); // Emptied for the next controller.
				browser.getCommander().select(true, regfis);
			}
			sc.refreshDescriptiveText();
			// Shown even if disassociate hid it earlier after emptying it.
			sc.getComponent().setVisible(true);
		}
		for (Entry<K,Regfi[]> scEntry : availableAndFuture.iterateFuture() ) {
			K key = scEntry.getKey();
			Regfi[] regfis = scEntry.getValue();
			// The starter may return null, in which case these Regfis stay unassociated and no map
			// entry is made.
			SeriesControllable sc = newScStarter.apply(browser, key);
			if ( sc != null ) {
				keyScMap.put(key, sc);
				for (Regfi regfi : regfis ) {
					FileControllable fileControl = new Component_FileControlLite(regfi, showBits, fPixelHxW);
					sc.associate(regfi, fileControl);
					sc.getContainer().add( fileControl.getComponent() );

					if (inventory.isSelected(regfi)) reselected.add(regfi);
				}
				if ( !reselected.isEmpty() ) {
					Regfi[] reselectedRfis = RfUtil.createArray(reselected);
					reselected.clear(); // Emptied for the next controller.
					browser.getCommander().select(true, reselectedRfis);
				}
				sc.refreshDescriptiveText();
				sc.getComponent().setVisible(true);
				// Only newly created controllers are appended to the pane; existing ones are just
				// made visible.
				addedControllersPane.add( sc.getComponent() );
			}
		}
		addedControllersPane.invalidate();
	}

	/**
	 * Groups Regfis by key into a fresh HashMap of arrays, one entry per distinct non-null key;
	 * e.g. files keyed A, B, A give an A entry holding two Regfis and a B entry holding one.
	 */
	static private <K> Iterable<Entry<K,Regfi[]>> _iterateEntries(RfKeyable<K> keyer, Regfi[] addedRfis) {
		ValuesKeyable<K,Regfi> vk = new ValuesKeyedSpines<K,Regfi>();
		for (Regfi regfi : addedRfis) {
			K key = keyer.provideKey(regfi);
			if ( key != null ) { // Regfis without a key are skipped.
				vk.addMulti(key, regfi);
			}
		}
		Map<K, Regfi[]> map = new HashMap<>(vk.countKeys());
		for(Entry<K, Collection<Regfi>> entry : vk.iterateMapEntries() ) {
			map.put(entry.getKey(), RfUtil.createArray(entry.getValue()) );
		}
		return map.entrySet();
	}
	/**
	 * Translates each key to its controller; keys without one pool their Regfis under a single
	 * null-key entry, which HashMap permits. A controller reached from two keys keeps only the
	 * group of whichever key is iterated last.
	 */
	static private <K> Iterable<Entry<SeriesControllable,Regfi[]>> _iterateAvailableScEntries(Iterable<Entry<K,Regfi[]>> iterateEntries, Map<K,SeriesControllable> keyScMap) {
		Map<SeriesControllable,Regfi[]> map = new HashMap<>();
		List<Regfi> lostFiles = new ArrayList<>();
		for(Entry<K,Regfi[]> entry : iterateEntries) {
			K key = entry.getKey();
			Regfi[] regfis = entry.getValue();
			SeriesControllable sc = keyScMap.get(key);
			if ( sc != null ) {
				map.put(sc, regfis);
			}
			else {
				lostFiles.addAll( Arrays.asList(regfis) );
			}
		}
		if ( !lostFiles.isEmpty() ) {
			map.put(null, RfUtil.createArray(lostFiles)); // Regfis without a controller go under the null key.
		}
		return map.entrySet();
	}
	/**
	 * Unlike the disassociation pairing, unmatched groups keep their own key so each can get a new
	 * controller; empty groups are skipped.
	 */
	static private <K> _AvailableAndFutureSCs<K> _separateAvailableAndFuture(Iterable<Entry<K,Regfi[]>> iterateEntries,
			Map<K,SeriesControllable> keyScMap)
	{
		_AvailableAndFutureSCs<K> availableAndFuture = new _AvailableAndFutureSCs<>();
		for(Entry<K,Regfi[]> entry : iterateEntries) {
			K key = entry.getKey();
			Regfi[] regfis = entry.getValue();
			if ( regfis.length != 0 ) {
				SeriesControllable sc = keyScMap.get(key);
				if ( sc != null ) {
					availableAndFuture.fAvailableScMap.put(sc, regfis);
				}
				else {
					availableAndFuture.fFutureScMap.put(key, regfis);
				}
			}
		}
		return availableAndFuture;
	}

	private static class _AvailableAndFutureSCs<K> { // Splits keyed Regfis into existing and yet to be created controllers.
		/**
		 * Existing controller to the Regfis it should receive.
		 */
		private final Map<SeriesControllable,Regfi[]>	fAvailableScMap = new HashMap<>();
		/**
		 * Key with no controller yet to the Regfis for the controller to be created.
		 */
		private final Map<K,Regfi[]>					fFutureScMap = new HashMap<>();
		Iterable<Entry<SeriesControllable,Regfi[]>> iterateAvailable() { return fAvailableScMap.entrySet(); }
		Iterable<Entry<K,Regfi[]>> iterateFuture() { return fFutureScMap.entrySet(); }
		int getFutureScCount() { return fFutureScMap.size(); }
	}



	/**
	 * Every controller is cast, so a controller of another type makes the cast throw
	 * ClassCastException; controllers absent from the correlations map get the empty array.
	 */
	static <C extends ASeriesController_Ui_Correlated> void annotateCorrelations(Associatable associatable) {
		Map<C, Regfi[]> correlationsMap = CorrelatedScRfs.getCorrelationsMap(associatable);
		associatable.stream().map(ASeriesController_Ui_Correlated.class::cast).forEach( (correlator) -> {
			Regfi[] array = correlationsMap.getOrDefault(correlator, Regfi.NO_RFS);
			correlator.conformCorrelationButton(array);
		});
	}

	/**
	 * Uses the same cast; each controller refreshes its own difference indication.
	 */
	static void conformDifferenceIndications(Associatable associatable) {
		associatable.stream().map(ASeriesController_Ui_Correlated.class::cast).forEach( ASeriesController_Ui_Correlated::conformDifferenceIndications );
	}

	// Runs the consumer for the entry on the unlimited executor.
	private static void executeAsync(Consumer consumer, Entry scEntry) {
		ExecutorCentral.UNLIMITED_SERVICE.execute( () -> consumer.accept(scEntry) );
	}

	// Builds a new controller off the EDT, then shows it on the EDT; the last one invalidates the pane.
	private static <K> void associateLater(AtomicInteger awaitables, BiFunction<FilesBrowser,K,SeriesControllable> newScStarter,
		FilesBrowser browser, Inventory inventory, short showBits, int fPixelHxW,
			Map<K,SeriesControllable> keyScMap, Container addedControllersPane,
			Entry<K, Regfi[]> scEntry) {
		// Decrements first so the flag is fixed before any work; the pane is invalidated only by
		// the UI task of the call that takes the count to zero, and not at all if that call's
		// starter returns null.
		boolean isLast = awaitables.decrementAndGet() == 0;

		K key = scEntry.getKey();
		Regfi[] regfis = scEntry.getValue();
		SeriesControllable sc = newScStarter.apply(browser,key);
		if (sc != null) {
			// Selection is read off the EDT before associating, and the resulting array is
			// captured for the later select call.
			Regfi[] reselectedRfis = Stream.of(regfis).filter(inventory::isSelected).toArray(Regfi.ARRAY_FACTORY);
			for (Regfi regfi : regfis ) {
				FileControllable fileControl = new Component_FileControlLite(regfi, showBits, fPixelHxW);
				sc.associate(regfi, fileControl);
				sc.getContainer().add( fileControl.getComponent() );
			}
			// Registered in keyScMap off the EDT, before the controller is shown.
			keyScMap.put(key, sc);

			// Selection, text and visibility changes are deferred to the EDT.
			SwingUtilities.invokeLater(() -> {
				browser.getCommander().select(true, reselectedRfis);
				sc.refreshDescriptiveText();
				sc.getComponent().setVisible(true);
				addedControllersPane.add( sc.getComponent() );
				if (isLast) addedControllersPane.invalidate();
			});
		}
	}

	@FunctionalInterface
	static interface RfKeyable<K> {
		/**
		 * Supplies the grouping key for a Regfi; a null key leaves that Regfi out of every
		 * grouping.
		 */
		K provideKey(Regfi regfi);
	}

}
