package oz.zomg.fileaxy.browser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.event.Elementor;
import oz.zomg.fileaxy._common.event.Selectator;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.core.MiscUtil;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfCentral;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_DestPathSync;
import oz.zomg.fileaxy.task.CancelTask_Import;
import oz.zomg.fileaxy.task.mvcp.UndoTask_CopyRfs;

/** The files that are currently in play in the browser, and which of them are selected.
 * Implements collection-like methods, but is not itself a Collection. */
public class Inventory extends AFBer {
	private static final boolean _IS_CHECK_WHEN_REIMPORT = false;
	private static final boolean _IS_SAVE_SURVIVOR_MEMORY = false;
	public static final boolean IS_TRANSACTION_UPDATES_ONLY = false;	//SETTING
	/**
	 * Keys are Regfi arrays, which compare by identity, so a lookup only hits with the very array
	 * instance that was stored. An entry drops out once nothing else holds its key array strongly.
	 */
	private static final Map<Regfi[], Regfi[]> _UPDATE_OLD_TO_NEW_RFS_WEAK_MAP = new WeakHashMap<>(0);

	private final Set<Regfi> fRfSet= SetFactory.createHashing(128);	// Files in play
	private final Set<Regfi> fSelectedRfSet = SetFactory.createHashing();	// Selected files
	private final NotificationHolder fNotificationHolder;
	private volatile  EInventoryStatus vInventoryStatus = EInventoryStatus.EMPTY;
	private volatile boolean vIsChangedFromPersisted = false;

	/** Construct. */
	Inventory(final FilesBrowser fb) {
		super(fb);
		fNotificationHolder = fb.getNotifications();
	}

	/** Clear the re-save mark. */
	void unsetPersistRewrite() {
		vIsChangedFromPersisted = false;
	}

	/** Mark for re-save. */
	public void setPersistRewrite() {
		vIsChangedFromPersisted = true;
	}

	/** Return true if there is runtime change since the inventory was last persisted. */
	synchronized boolean isChangedFromPersisted() {
		// A change is reported if the flag is set, or if any regfi whose content is accessible now
		// reports its own change.
		return vIsChangedFromPersisted || stream().filter(RfPredicates.RF_ACCESS_AVAIL_NOW_PREDICATE).map(Regfi::access).anyMatch(ContentAccess::isChangedFromPersisted);
	}

	//  ~ Collection-ish Passthros

	public synchronized boolean isEmpty() {
		return fRfSet.isEmpty();
	}

	public synchronized int getCount() {
		return fRfSet.size();
	}

	public synchronized boolean contains(Regfi rf) {
		return fRfSet.contains(rf);
	}

	/** Return true if there is inventory and all the given regfis are in it. */
	public synchronized boolean containsAll(final Regfi[] toContainsRfs) {
		// A null or empty argument is vacuously contained, even in an empty inventory.
		if(Util.isNullOrEmpty(toContainsRfs)) {
			return true;
		} else if(isEmpty()) {
			return false;
		} else {
			return Stream.of(toContainsRfs).allMatch(fRfSet::contains);
		}
	}

	/** Return true if there is inventory and at least one of the given regfis is in it. */
	public synchronized boolean containsAny(final Regfi[] toContainsRfs) {
		if(isEmpty()) {
			return false;
		} else {
			return Stream.of(toContainsRfs).anyMatch(fRfSet::contains);
		}
	}

	/** Return true if any inventory matches the given {@link Predicate}.
	 * A {@link RfPredicates.BlockingPredicate} is tested against the sorted inventory. */
	public synchronized boolean anyMatch(final Predicate<Regfi> predicate) {
		assert predicate != null;
		if(isEmpty()) {
			return false;
		} else if(predicate instanceof RfPredicates.BlockingPredicate) {
			// Blocking predicates see the regfis in sorted order. Here they run while the lock is
			// held.
			return fRfSet.stream().sorted().anyMatch(predicate);
		} else {
			return fRfSet.stream().anyMatch(predicate);
		}
	}


	/** Return an array from this inventory based on a {@link Regfi} predicate.
	 * Return the empty array if nothing, never null. */
	public Regfi[] matches(final RfPredicates.ENegate orNegate, final Predicate<Regfi> predicate) {
		return matches(Cancel.NO_CANCELER, orNegate, predicate);
	}

	public Regfi[] matches(final Cancel.Cancelable canceler, final RfPredicates.ENegate orNegate, final Predicate<Regfi> predicate) {
		assert predicate != null;
		final Regfi[] rtnRfs;
		if(isEmpty()) {
			rtnRfs = Regfi.NO_RFS;
		} else {
			// An enabled ENegate inverts the predicate. The blocking check below still looks at
			// the original predicate's type.
			final Predicate<Regfi> finalPredicate = orNegate.isEnable() ? predicate.negate() : predicate;
			if(predicate instanceof RfPredicates.BlockingPredicate) {
				// Blocking predicates run on a sorted copy, outside the lock.
				rtnRfs = Stream.of(copyRfs())
					.sorted()
					.filter(postRf -> !canceler.isCanceled())
					.filter(finalPredicate)
					.toArray(Regfi.ARRAY_FACTORY);
			} else {
				synchronized(this) {
					rtnRfs = fRfSet.stream()
						.filter(postRf -> !canceler.isCanceled())
						.filter(finalPredicate)
						.toArray(Regfi.ARRAY_FACTORY);
				}
			}
		}
		// A cancel seen at the end discards any partial result.
		return !canceler.isCanceled() ? rtnRfs : Regfi.NO_RFS;
	}

	/** Return a stream. There may be threading issues, proceed with caution. */
	public synchronized Stream<Regfi> stream() {
		return fRfSet.stream();
	}

	/** Return the inventory for internal consultation in iteration. */
	public synchronized Iterable<Regfi> iterateRfs() {
		return fRfSet;
	}

	/** Return a copy of all {@link Regfi}s. */
	public synchronized Regfi[] copyRfs() {
		return RfUtil.createArray(fRfSet);
	}




	//  ~  Selection

	/** Return the number of selected files. */
	public synchronized int getSelectionCount() {
		return fSelectedRfSet.size();
	}

	/** Return true if the set of selection files is a non-empty set. */
	public synchronized boolean isSelection() {
		return !fSelectedRfSet.isEmpty();
	}

	/** Return true if selection and inventory refer to the same non-empty collection of {@link Regfi}s. */
	public synchronized boolean isSelectionAll() {
		return !isEmpty() && fRfSet.size() == fSelectedRfSet.size();
	}

	public synchronized boolean isSelected(final Regfi regfi) {
		return !fSelectedRfSet.isEmpty() && fSelectedRfSet.contains(regfi);
	}

	/** Return a new array of each selected {@link Regfi}. Do not null return. */
	public synchronized Regfi[] copySelectedRfs() {
		return RfUtil.createArray(fSelectedRfSet);
	}

	//  ~  Mutate

	synchronized void doRemoveAll() {
		fRfSet.clear();
		fSelectedRfSet.clear();
		notifyIventoryStatus();
		// The reset fires after both sets are cleared and the status is recomputed.
		fNotificationHolder.getNotifier_Reset().causeReset();
		setPersistRewrite();
	}

	synchronized void doRemove(final Regfi[] removeRfs) {
		if(removeRfs.length == 0) {
			return;
		}
		// The DELETED notification is sent even if nothing was actually removed. Reset and re-save
		// happen only on a real change.
		final boolean isChanged = fRfSet.removeAll(Arrays.asList(removeRfs));

		fNotificationHolder.getNotifier_RfElements().causeNotification(Elementor.EElemental.DELETED, removeRfs);
		notifyIventoryStatus();

		if(isChanged) {
			if(isEmpty()) {
				fNotificationHolder.getNotifier_Reset().causeReset();
			}
			setPersistRewrite();
		}
	}

	/**
	 * These overloads only assert a non-null caller token, so each kind of caller has its own
	 * entry point to the private add.
	 */
	public Regfi[] doAdd(final CancelTask_Import importTask, final File[] addFiles) {
		//noinspection ConstantConditions
		assert importTask != null;
		return doAdd(addFiles);
	}

	public Regfi[] doAdd(final UndoTask_CopyRfs undoTask, final File[] addFiles) {
		//noinspection ConstantConditions
		assert undoTask != null;
		return doAdd(addFiles);
	}

	public Regfi[] doAdd(final YDialog_Fb_DestPathSync fbSync, final File[] addFiles) {
		//noinspection ConstantConditions
		assert fbSync != null;
		return doAdd(addFiles);
	}

	Regfi[] doAdd(final Commander commander, final File[] addFiles) {
		//noinspection ConstantConditions
		assert commander != null;
		return doAdd(addFiles);
	}

	private Regfi[] doAdd(final File[] addFiles) {
		final int length = addFiles.length;
		if(length == 0) {
			return Regfi.NO_RFS;
		} else {
			final String[] parentPathNames = new String[length];
			final String[] fileNames = new String[length];
			for(int index = 0; index < length; index++) {
				final File file = addFiles[index];
				// File.getParent() is null for a bare name, and that null is passed on unchanged.
				parentPathNames[index] = file.getParent();
				fileNames[index] = file.getName();
			}
			final PersisterUtil.ParentsFilesAndSupplementals parentsFilesAndMetas = new PersisterUtil.ParentsFilesAndSupplementals(parentPathNames, fileNames, null, null);
			final Regfi[] addedRfs = doAdd(parentsFilesAndMetas, false);
			ContentAccess.setExist(addedRfs);
			return addedRfs;
		}
	}

	synchronized Regfi[] doAdd(final PersisterUtil.ParentsFilesAndSupplementals parentFileTemps, final boolean isFromPersisted) {
		final int length = parentFileTemps.getLength();
		if(length == 0) {
			return Regfi.NO_RFS;
		}
		final List<Regfi> rtnRfs = new ArrayList<>(length);
		final Set<Regfi> diffRfSet = SetFactory.createHashing(length);
		SetFactory.createHashing();
		final boolean isEmptyStart = isEmpty();
		final String[] parentPathNames = parentFileTemps.fParentPathNames;
		final String[] fileNames = parentFileTemps.fFileNames;
		final String[] supplementals = parentFileTemps.fSupplementals;
		for(int index = 0; index < length; index++) {
			final String parentPathName = parentPathNames[index];
			final String fileName = fileNames[index];
			final String supplemental = supplementals != null ? supplementals[index] : null;
			// Skip hidden directories.
			if(fileName!= null && !fileName.isEmpty() && !(fileName.charAt(0) == '.' && new  File(parentPathName, fileName).isDirectory())) {
				final Regfi rf = RfCentral.getRf(parentPathName, fileName, supplemental);
				// The result includes regfis that were already in play, but only the new ones are
				// notified below.
				rtnRfs.add(rf);
				// A set that started empty holds none of them, so the lookup is skipped.
				if(isEmptyStart || !fRfSet.contains(rf)) {
					diffRfSet.add(rf);
				}
			}
		}

		if(!diffRfSet.isEmpty()) {
			// Loading from the persisted form does not by itself mark the inventory for re-save.
			if(fRfSet.addAll(diffRfSet) && !isFromPersisted) {
				setPersistRewrite();
			}
			final Regfi[] arrayRfs = RfUtil.createArray(diffRfSet);
			diffRfSet.clear();
			// When the UI must defer, the set is updated now, but the element and status
			// notifications are posted to the Swing event thread.
			if(!getFilesBrowser().getUi().mustDefer()) {
				fNotificationHolder.getNotifier_RfElements().causeNotification(Elementor.EElemental.CREATED, arrayRfs);
				notifyIventoryStatus();
			} else {
				SwingUtilities.invokeLater(() -> {
					fNotificationHolder.getNotifier_RfElements().causeNotification(Elementor.EElemental.CREATED, arrayRfs);
					notifyIventoryStatus();
				});
			}
		}
		return RfUtil.createArray(rtnRfs);
	}

	private void notifyIventoryStatus() {
		final EInventoryStatus newStatus;
		switch(getSelectionCount()) {
			case 0:
				// With no selection, the status distinguishes an empty inventory from a populated
				// one.
				newStatus = isEmpty() ? EInventoryStatus.EMPTY : EInventoryStatus.NO_SELECTION;
				break;
			case 1:
				newStatus = EInventoryStatus.ONE_SELECTED;
				break;
			default:
				newStatus = EInventoryStatus.MANY_SELECTED;
				break;
		}
		// Listeners hear only about a transition, not about every mutation.
		if(vInventoryStatus != newStatus) {
			vInventoryStatus = newStatus;

			fNotificationHolder.getNotifier_InventoryMutation().causeNotification(getFilesBrowser(), NotificationHolder.EStateMutation.INVENTORY_STATUS, newStatus);
		}
	}

	synchronized void doAdd(final Regfi[] addRfs) {
		if(addRfs.length != 0) {
			if(!getFilesBrowser().getUi().mustDefer()) {
				if(fRfSet.addAll(Arrays.asList(addRfs))) {
					setPersistRewrite();
				}
				fNotificationHolder.getNotifier_RfElements().causeNotification(Elementor.EElemental.CREATED, addRfs);
				notifyIventoryStatus();
			} else {
				// When deferred, the whole add, including the set change, happens later on the
				// event thread through this same method.
				SwingUtilities.invokeLater(() -> doAdd(addRfs));
			}
		}
	}

	/** Replace the old regfis that are in the inventory with their new counterparts,
	 * in the inventory, the selection and the recorded transactions. */
	public synchronized void update(final boolean isUndoRedo, final Regfi[] oldRfs, final Regfi[] newRfs) {
		assert oldRfs.length == newRfs.length;

		// If none of the old regfis are in play, return before anything is recorded or notified.
		if(!containsAny(oldRfs)) {
			return;
		}

		final int transactionLength = oldRfs.length;
		final List<Regfi> postOldTransactionRfs = new ArrayList<>(transactionLength);
		final List<Regfi> postTransactionRfs = new ArrayList<>(transactionLength);
		final Stream.Builder<Regfi> postSelectedRfsBuilder = Stream.builder();
		for(int index = 0; index < transactionLength; index++) {
			final Regfi oldRf = oldRfs[index];
			if(fRfSet.contains(oldRf)) {
				postOldTransactionRfs.add(oldRf);
				final Regfi newRf = newRfs[index];
				postTransactionRfs.add(newRf);

				if(fSelectedRfSet.contains(oldRf)) {
					// The selection carries over to the new regfi at the same index as the
					// selected old one.
					postSelectedRfsBuilder.accept(newRf);
				}
			}
		}
		// When every old regfi is in the inventory, the caller's own arrays are used, so
		// transactUpdates(oldRfs) can later find the record. Otherwise the key is a new filtered
		// array that the caller does not hold.
		final boolean isPostAll = oldRfs.length == postOldTransactionRfs.size() && newRfs.length == postTransactionRfs.size();
		final Regfi[] postOldTransactionArray = isPostAll ? oldRfs : RfUtil.createArray(postOldTransactionRfs);
		final Regfi[] postTransactionArray = isPostAll ? newRfs : RfUtil.createArray(postTransactionRfs);
		final Regfi[] postSelectedRfs = postSelectedRfsBuilder.build().toArray(Regfi.ARRAY_FACTORY);
		postOldTransactionRfs.clear();
		postTransactionRfs.clear();

		updateApplicable(isUndoRedo, postSelectedRfs, postOldTransactionArray, postTransactionArray);
	}

	private void updateApplicable(final boolean isUndoRedo, final Regfi[] rfs, final Regfi[] oldRfs, final Regfi[] newRfs) {
		// This runs before this transaction is recorded, so only earlier records are rewritten.
		// Example: a record [A]->[B] followed by an update [B]->[C] becomes [A]->[C].
		refreshTransactions(oldRfs, newRfs);
		// When this setting is true, only the existing records are rewritten. Nothing is recorded
		// or notified, and the inventory and selection are left unchanged.
		if(IS_TRANSACTION_UPDATES_ONLY) {
			return;
		} else {
			// Store a clone so that later rewrites in refreshTransactions change only the recorded
			// copy, never the caller's newRfs.
			_UPDATE_OLD_TO_NEW_RFS_WEAK_MAP.put(oldRfs, newRfs.clone());
		}

		final NotificationHolder notificationHolder = getFilesBrowser().getNotifications();
		notificationHolder.getNotifier_RfElements().causeNotification(Elementor.EElemental.UPDATED, oldRfs);

		final Commander commander = getFilesBrowser().getCommander();
		commander.remove(oldRfs);
		doAdd(newRfs);
		// Undo and redo leave the selection to their own handling, so it is not reapplied here.
		if(!isUndoRedo) {
			commander.select(true, rfs);
		}

		getFilesBrowser().getPrevSelection().updateApplicable(oldRfs, newRfs);
	}

	/** Rewrite the recorded transaction results that still refer to the old regfis. */
	private void refreshTransactions(Regfi[] oldRfs, Regfi[] newRfs) {
		final Set<Regfi> oldTransactionSet = SetFactory.createHashing(oldRfs);
		final Collection<Regfi[]> transactionValues = _UPDATE_OLD_TO_NEW_RFS_WEAK_MAP.values();
		for(final Regfi[] existingTransactionNewRfs : transactionValues) {
			for(int postIndex = 0; postIndex < existingTransactionNewRfs.length; postIndex++) {
				final Regfi postExistingRf = existingTransactionNewRfs[postIndex];
				if(oldTransactionSet.contains(postExistingRf)) {
					for(int newIndex = 0; newIndex < oldRfs.length; newIndex++) {
						final Regfi testOldRf = oldRfs[newIndex];
						if(postExistingRf.equals(testOldRf)) {
							existingTransactionNewRfs[postIndex] = newRfs[newIndex];
							break;
						}
					}
				}
			}
		}
	}

	public Regfi[] transactUpdates(Regfi[] postRfs) {
		if(IS_TRANSACTION_UPDATES_ONLY) {
			return Regfi.NO_RFS;
		} else {
			// The lookup matches by array identity, so an array with equal content but a different
			// instance returns NO_RFS.
			return _UPDATE_OLD_TO_NEW_RFS_WEAK_MAP.getOrDefault(postRfs, Regfi.NO_RFS);
		}
	}


	public Stream<Regfi> streamSelected() {
		return fSelectedRfSet.stream();
	}

	synchronized void doSelectNone() {
		if(!fSelectedRfSet.isEmpty()) {
			fSelectedRfSet.clear();

			fNotificationHolder.getNotifier_RfSelection().causeNotification(Selectator.ESelect.DESELECT_ALL, new Regfi[] {  });
			notifyIventoryStatus();
		}
	}

	synchronized void doSelectAll() {
		if(!isSelectionAll()) {
			fSelectedRfSet.addAll(fRfSet);
			fNotificationHolder.getNotifier_RfSelection().causeNotification(Selectator.ESelect.SELECT_ALL, new Regfi[] {  });
			notifyIventoryStatus();
		}
	}

	public void doDeselect(UndoTask_CopyRfs undoTask, Regfi[] staleRfs) {
		//noinspection ConstantConditions
		assert undoTask != null;
		doDeselect(staleRfs);
	}

	synchronized void doDeselect(final Regfi[] deselectRfs) {
		if(deselectRfs.length == 0) {
			return;
		}
		if(!fSelectedRfSet.isEmpty()) {
			// The DESELECT notification and the status check run even when the selection was
			// already empty.
			fSelectedRfSet.removeAll(Arrays.asList(deselectRfs));
		}

		fNotificationHolder.getNotifier_RfSelection().causeNotification(Selectator.ESelect.DESELECT, deselectRfs);
		notifyIventoryStatus();
	}


	public void doSelect(UndoTask_CopyRfs undoTask, Regfi[] postRfs) {
		//noinspection ConstantConditions
		assert undoTask != null;
		doSelect(postRfs);
	}

	synchronized void doSelect(final Regfi[] postRfs) {
		if(postRfs.length != 0) {
			// The regfis are dropped from the previous selection before they join the current one.
			getFilesBrowser().getPrevSelection().removeSelection(postRfs);
			fSelectedRfSet.addAll(Arrays.asList(postRfs));

			fNotificationHolder.getNotifier_RfSelection().causeNotification(Selectator.ESelect.SELECT, postRfs);
			notifyIventoryStatus();
		}
	}

	/** Return a humanized description of this. Never return null. */
	public String humanize(final boolean isForceShowSelection) {
		// The count alone is shown unless there is a selection or showing it is forced.
		return isForceShowSelection || isSelection() ? toString() : StrUtil.formatWhole(getCount());
	}

	@Override
	public synchronized String toString() {
		return MiscUtil.getSelectionTotalText(getSelectionCount(), getCount());
	}

	private void causeUpdatedNotification(final Regfi[] updatedRfs) {
		fNotificationHolder.getNotifier_RfElements().causeNotification(Elementor.EElemental.UPDATED, updatedRfs);
	}

	/** Enumerate the broad states a user may consider applicable for their action control. */
	public enum EInventoryStatus {
		/** Represent an empty inventory.
		 * This is the only state where this is an empty inventory. */
		EMPTY,
		/** Represent an inventory with no selection. */
		NO_SELECTION,
		/** Represent an inventory with one File selected. */
		ONE_SELECTED,
		/** Represent an inventory with two or more Files selected. */
		MANY_SELECTED,
		;
	}
}
