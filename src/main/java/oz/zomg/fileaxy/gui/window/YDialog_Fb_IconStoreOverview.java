/*
 * Shows one dialog that lists the preview icon stores, both those open in the service and those on
 * disk, refreshes that table every 15 seconds, and lets the user delete, audit, defragment or
 * write out the selected stores. Button clicks and timer ticks all arrive at actionPerformed,
 * which dispatches on the event source, while valueChanged enables the buttons from the current
 * row selection. Audit and defragment run as one cancelable task on the media daemon worker.
 * progressBegin claims vCurrentTask only when no task is running, and each task's finally calls
 * progressEnd, which restores the UI on the event thread and clears the task. removeNotify stops
 * the timer and cancels any task still running.
 */
package oz.zomg.fileaxy.gui.window;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.factory.ModalDialogFactory;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.gui.impl.YDialog_Modal;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.gui.window.YWindow;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.store.Retrieval;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.Browsers;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfCentral;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.gui.cell.TableModel_IconStore;
import oz.zomg.fileaxy.gui.icon.IconStoresService;
import oz.zomg.fileaxy.task.TheWorker;

/**
 * Preview cache file contents & maintenance.
 *
 */
public class YDialog_Fb_IconStoreOverview extends AYDialog_Fb implements ActionListener, ListSelectionListener {
	private static final boolean _IS_SHOWING_RUNTIME_MEMORY_USE = false;

	private static final String _DONE_TEXT= "Done";
	private static final String _STOP_TEXT= "Stop";

	private static final String _FLUSH_TIP= "<HTML>Immediately commit and close all Fileaxy Preview<BR>files, but automatically reopen if necessary";
	private static final String _DELETE_TIP= "<HTML>Remove these Fileaxy Preview files, but<BR>automatically recreate if necessary.";
	private static final String _AUDIT_TIP= Concat.toStr("<HTML>Review individual Previews for removal<BR>starting with Browser's selection.<BR><HR>", Constants.OPT_CLICK, " to remove missing file Previews");

	/**
	 * 15 * 1000 = 15000 ms between pollTable refreshes.
	 */
	private static final int _REFRESH_MILLISEC= 15 * 1000;

	/**
	 * Resolved once when the class loads and shared by every static helper and every task below.
	 */
	private static final IconStoresService _STORES_SERVICE= TheApplication.INSTANCE.getIconStoresService();


	/**
	 * Brings an overview that is already open to the front instead of creating a second one, so at
	 * most one is opened through this method.
	 */
	public static void show(FilesBrowser parentBrowser) {
		boolean isShowingAlready= YWindow.streamInstances(YDialog_Fb_IconStoreOverview.class)
			.peek(YWindow::toFront)
			.findAny()
			.isPresent();

		if (!isShowingAlready) {
			new YDialog_Fb_IconStoreOverview(parentBrowser)
				.showWithinScreen();
		}
	}


	/**
	 * ab_DoneStop is the same button object as the inherited ab_Ok passed to super; its text
	 * switches between Done, Stop and Cancel, but clicking it always disposes the dialog.
	 */
	private final AbstractButton
		ab_Defragment= new ButtonUtil.JButton_("Defragment", "Tidy up these Preview files, can take a minute", Constants.ICON_SORT, Constants.DISABLE_ICON_SORT),
		ab_Audit=      new ButtonUtil.JButton_("Audit... \u2325", _AUDIT_TIP, Constants.ICON_SIMILAR, Constants.DISABLE_ICON_SIMILAR),
		ab_FlushAll=   new ButtonUtil.JButton_("Write All", _FLUSH_TIP, Constants.ICON_OPTION, Constants.DISABLE_ICON_OPTION),
		ab_Delete=     new ButtonUtil.JButton_("Delete", _DELETE_TIP, Constants.ICON_TRASH, Constants.DISABLE_ICON_TRASH),
		ab_DoneStop=   this.ab_Ok;

	private final JProgressBar jProgress= new JProgressBar();
	private final JTable jTable;

	private final TableModel_IconStore fTableModel_IconStore;
	/**
	 * Each tick reaches actionPerformed with the timer as source, which routes to pollTable.
	 */
	private final Timer fTableRefreshTimer= new Timer(_REFRESH_MILLISEC, this);
	/**
	 * Non-null while an audit or defragment task owns the dialog; set under the monitor in
	 * progressBegin and cleared on the event thread in progressEnd, hence volatile.
	 */
	private volatile Tasklette.ACancelTask vCurrentTask= null;


	private YDialog_Fb_IconStoreOverview(FilesBrowser parentBrowser) {
		super(parentBrowser, "Preview Cache", YDialog_Modal.EResizable.DISABLE, YDialog_Modal.ESouthPanel.DISABLE, new ButtonUtil.JButton_("Done", "Close Preview Cache window"));

		// Without coalescing, every queued tick fires rather than being merged; the timer repeats
		// until removeNotify stops it.
		fTableRefreshTimer.setCoalesce(false);
		fTableRefreshTimer.setRepeats(true);
		fTableRefreshTimer.start();

		// The model is given the store name that matches the parent browser's icon height×width
		// and quality setting.
		fTableModel_IconStore= new TableModel_IconStore(IconStoresService.getStorageName(parentBrowser.getPersister().getIconHxW(), parentBrowser.getPersister().isIconHighQuality()));
		jTable= fTableModel_IconStore.getJTable();

		// These stay disabled until valueChanged sees at least one selected row.
		this.ab_Defragment.setEnabled(false);
		this.ab_Audit.setEnabled(false);
		this.ab_Delete.setEnabled(false);

		// Write All is only useful while the service holds open stores.
		this.ab_FlushAll.setEnabled(_isOpenStores());

		jProgress.setVisible(false);
		jProgress.setIndeterminate(true);

		JProgressBar jProgressBar=      jProgress;
		JScrollPane jScroll=            fTableModel_IconStore.getJScrollPane();

		jTable.getTableHeader().setEnabled(false);

		// Rows are the sorted union of open and on-disk store names.
		fTableModel_IconStore.setRows(_getAllStoreNames());

		JPanel_ jpaButtons=         JPanelFactory.createLineBoxedJPanel()
			.add(ab_Delete)
			.add(Box.createHorizontalGlue())
			.add(ab_Audit)
			.add(Box.createRigidArea(new Dimension(8, 40))).add(ab_Defragment)
			.add(Box.createRigidArea(new Dimension(8, 40))).add(ab_FlushAll)
			.add(Box.createHorizontalGlue())
			.add(ab_DoneStop)
			;

		// With no stores at all, the single closing button reads Cancel instead of Done.
		if (fTableModel_IconStore.getRowCount() == 0) {
			this.ab_DoneStop.setText("Cancel");
			this.ab_DoneStop.setToolTipText("No previews created yet");
		}

		add(jProgressBar, "North")
			.add(jScroll, "Center")
			.add(jpaButtons, "South")
			;

		this.setSize(720, 260);
		this.locateUnderMouse(UiConstants.EHorizAlign.RIGHT);

		this.registerAsListener();
	}


	/**
	 * Unloads the icons of every file known to RfCentral, then closes every store, so no store
	 * remains open and the button is disabled until valueChanged re-checks.
	 */
	private void flushAll() {
		ab_FlushAll.setEnabled(false);
		_STORES_SERVICE.unloadIcons(RfCentral.stream(), false);
		_STORES_SERVICE.closeAll();
		fTableModel_IconStore.fireTableDataChanged();
		System.gc();
	}


	/** Must remain {@code synchronized}. */
	private synchronized void cancelWork() {
		// Only a task that is still running is cancelled; synchronizing with progressBegin keeps a
		// cancel from interleaving with a task being claimed.
		if ((vCurrentTask != null) && !vCurrentTask.isDone()) {
			TheWorker.cancelMediaDaemonWork(vCurrentTask);
		}
	} // cancelWork()


	/** Must remain {@code synchronized}. */
	private synchronized void progressBegin(Tasklette.ACancelTask currentTask) {
		// Only one task runs at a time: a request made while vCurrentTask is set is dropped, and
		// its task is never offered to the worker.
		if (vCurrentTask == null) {
			jProgress.setVisible(true);
			fTableModel_IconStore.clearSelection();
			jTable.setEnabled(false);
			ab_DoneStop.setText(_STOP_TEXT);

			// Assigned before the task is offered, so cancelWork can already reach it once it
			// starts.
			vCurrentTask= currentTask;
			TheWorker.offerMediaDaemonWork(vCurrentTask);
		}
	}


	private void progressEnd() {
		// Called from the worker thread, so the UI reset is posted to the event thread; clearing
		// vCurrentTask there lets progressBegin accept the next task.
		SwingUtilities.invokeLater(() -> {
			ab_DoneStop.setText(_DONE_TEXT);
			jTable.setEnabled(true);
			fTableModel_IconStore.fireTableDataChanged();
			jProgress.setVisible(false);
			vCurrentTask= null;
		});
	}


	private void auditStores(final String... storeNames) {
		// An empty selection starts no task.
		if (storeNames.length == 0) return;

		this.progressBegin(new Tasklette.ACancelTask("Finding files") {
			@Override public void run() {
				try {
					// Commits each selected store, then collects the distinct, sorted file keys of
					// all of them; once the task is cancelled, the remaining stores are skipped.
					Regfi[] regfis= Stream.of(storeNames)
						.filter(storeName -> !isCanceled())
						.map(_STORES_SERVICE::access)
						.peek(Retrieval.Storable::commit)
						.flatMap(Retrieval.Retrievable::streamKeys)
						.distinct()
						.sorted()
						.toArray(Regfi.ARRAY_FACTORY);

					// The predicator receives all keys up front, together with this task.
					final RfPredicates.FileNotFoundPredicator predicator= new RfPredicates.FileNotFoundPredicator(Stream.of(regfis), this);
					Regfi[] missing= Stream.of(regfis)
						.filter(fn -> !isCanceled())
						.filter(predicator)
						.toArray(Regfi.ARRAY_FACTORY);

					// After a cancel, neither the removal question nor the info dialog is shown.
					if (!isCanceled()) {
						if (missing.length != 0) {
							removePreviewsUi(missing);
						}
						else {
							// Hides the progress bar before the modal message so it does not stay
							// running behind it.
							jProgress.setVisible(false);  // interstitial

							ModalDialogFactory.showInfo(getDelegateWindow(),
								"Audit Preview Cache",
								"Each Preview has an originating file.");
						}
					}
				}
				finally {
					// Runs even if a store access throws, so the table and button are always
					// restored.
					progressEnd();
				}
			}


			private void removePreviewsUi(Regfi[] missing) {
				if (ModalDialogFactory.EUserResponse.YES_OK == ModalDialogFactory.showConfirmationQuestion(getDelegateWindow(),
					"Audit Preview Cache",
					"<HTML>Remove Previews for " + StrUtil.formatCountOf(missing) + " unavailable files?<BR><SMALL><I>If desired, click '<U>Defragment</U>' to reduce cache size on drive.</I></SMALL>"
				)) {
					// Hash set gives constant-time lookups for the keepOnly filter below.
					Set<Regfi> missingSet= SetFactory.createHashing(missing);

					Stream.of(storeNames)
						.filter(storeName -> !this.isCanceled())
						.map(_STORES_SERVICE::access)
						.peek(storable -> {
							// Keeps every key not in the missing set, which drops only the
							// previews of files that were not found; each store is then closed by
							// name.
							storable.keepOnly(Fn.not(missingSet::contains));
						})
						.map(Retrieval.Retrievable::getStorageName)
						.forEach(_STORES_SERVICE::close);
				}
			} // removePreviewsUi()
		});

	} // auditStores()


	private void defragmentStores(final String... storeNames) {
		if (storeNames.length == 0) return;

		// Compacts each selected store, passing the task so compaction can observe cancellation,
		// and closes each store afterwards.
		this.progressBegin(new Tasklette.ACancelTask("Defragmenting Stores") {
			@Override public void run() {
				try {
					Stream.of(storeNames)
						.filter(storeName -> !this.isCanceled())
						.map(_STORES_SERVICE::access)
						.peek(storable -> storable.compact(this))
						.map(Retrieval.Retrievable::getStorageName)
						.forEach(_STORES_SERVICE::close);
				}
				finally {
					progressEnd();
				}
			}
		});

	} // defragmentStores()


	private void deleteStores(final String... storeNames) {
		if (storeNames.length == 0) return;

		// Size and browser count are gathered before asking, for use in the confirmation text.
		long sizeBytes= _getCommittedSizeOnDisk(storeNames);
		String strSizeBytes= FileUtil.humanizeByteSize(sizeBytes);
		int browserCount= _getUseCount(storeNames);

		String message= Concat.toStr("<HTML>Delete <B>", strSizeBytes, "</B> of Previews<BR>used by <B>", Integer.toString(browserCount), "</B> Browsers?");
		if (ModalDialogFactory.EUserResponse.YES_OK == ModalDialogFactory.showConfirmationQuestion(this.getDelegateWindow(),
			StrUtil.formatCountOf(storeNames) + " Preview Cache",
			message
		)) {
			// Stores are deleted only after YES_OK; the rows are then rebuilt from the service.
			for (String storeName : storeNames) {
				_STORES_SERVICE.delete(storeName);
			}
			fTableModel_IconStore.setRows(_getAllStoreNames());
		}

	} // deleteStores()


	/**
	 * Counts browsers whose signed icon size matches a selected store: each browser's height×width
	 * is negated when not high quality, e.g. 64 low quality gives -64, and is compared with
	 * getCompositePixelHxW of each store name. Each browser is counted at most once.
	 */
	private static int _getUseCount(String[] storeNames) {
		if (storeNames.length == 0) return 0;

		final Set<Integer> selectedCompositeDimens= Stream.of(storeNames)
			.mapToInt(IconStoresService::getCompositePixelHxW)
			.boxed()
			.collect(SetFactory.into());

		return (int) Browsers.stream()
			.map(FilesBrowser::getPersister)
			.mapToInt(persister -> persister.getIconHxW() * (persister.isIconHighQuality() ? 1 : -1))
			.boxed()
			.filter(selectedCompositeDimens::contains)
			.count();

	} // _getUseCount()


	/**
	 * Sums the committed on-disk size of every named store, accessing each through the service.
	 */
	private static long _getCommittedSizeOnDisk(String... storeNames) {
		return Stream.of(storeNames)
			.map(_STORES_SERVICE::access)
			.mapToLong(Retrieval.Retrievable::getCommittedSizeOnDisk)
			.sum();
	}


	/**
	 * Collects the distinct keys of the named stores as absolute paths sorted slash-aware and
	 * case-insensitively, and opens the key review dialog with the browser's selection; when the
	 * stores hold no keys, it defragments them instead.
	 */
	private void deleteKeysUi(String... storeNames) {
		if (storeNames.length == 0) return;

		String keyNames[]= Stream.of(storeNames)
			.map(_STORES_SERVICE::access)
			.flatMap(Retrieval.Retrievable::streamKeys)
			.distinct()
			.map(Regfi::getAbsolutePathName)
			.sorted(PathNameUtil.SLASH_AWARE_CI_PATH_NAME_COMPARATOR)
			.toArray(StrUtil.ARRAY_FACTORY);

		if (keyNames.length != 0) {
			String selectionPathnames[]= getFilesBrowser().getInventory().streamSelected()
				.map(Regfi::getAbsolutePathName)
				.sorted(PathNameUtil.SLASH_AWARE_CI_PATH_NAME_COMPARATOR)
				.toArray(StrUtil.ARRAY_FACTORY);

			new YDialog_Mod_IconStoreKeys(this.getDelegateWindow(), storeNames, keyNames, selectionPathnames)
				.showWithinScreen();
		}
		else {
			defragmentStores(storeNames);
		}
	}


	/**
	 * Alternate Write All action: after a warning, marks each file selected in the browser as
	 * having changed contents so its information is acquired again.
	 */
	private void unloadInventorySelectionContent() {
		int selectionCount= getFilesBrowser().getInventory().getSelectionCount();
		if (selectionCount == 0) return;

		String message= Concat.toStr("<HTML>Reacquire content information for <B>", StrUtil.formatWhole(selectionCount), "</B> files?");
		if (ModalDialogFactory.EUserResponse.YES_OK == ModalDialogFactory.showConfirmationWarning(getDelegateWindow(),
			"Purge selection info?",
			message)
		) {
			getFilesBrowser().getInventory().streamSelected().forEach(Regfi::fileContentsChanged);
		}
	}


	//
	//  __ java.awt.Component
	//

	@Override public void removeNotify() {
		// Detaches and stops the timer so no refresh fires after disposal, and cancels any running
		// task before the component is removed.
		fTableRefreshTimer.removeActionListener(this);
		fTableRefreshTimer.stop();

		this.cancelWork();
		super.removeNotify();
	}


	//
	//  __ java.awt.event.ActionListener
	//

	/**
	 * Handle {@link ActionEvent}s.
	 *
	 * @note #removeNotify()
	 */
	@Override public void actionPerformed(ActionEvent ae) {
		Object source= ae.getSource();
		// The selection is read once up front and shared by all branches.
		String[] selectedStores= fTableModel_IconStore.getSelection();
		// With the Alt/Option modifier, Write All and Audit switch to their alternate actions.
		boolean isOpt= GuiUtil.isAltDown(ae);

		if (source == ab_DoneStop) { // (can also be ab_Ok)
			this.dispose();
		}
		else if (source == ab_FlushAll) {
			if (!isOpt) {
				flushAll();
			} else {
				unloadInventorySelectionContent();
			}
		}
		else if (source == ab_Audit) {
			// Option-click audits for missing files; a plain click opens the per-key review.
			if (isOpt) {
				auditStores(selectedStores);
			} else {
				deleteKeysUi(selectedStores);
			}
		}
		else if (source == ab_Defragment) {
			defragmentStores(selectedStores);
		}
		else if (source == ab_Delete) {
			deleteStores(selectedStores);
		}
		else if (source == fTableRefreshTimer) {
			this.pollTable();
		}
	} // actionPerformed()


	private void pollTable() {
		// Skipped while a task runs, because progressBegin disables the table. A full data change
		// clears the JTable selection, so the rows selected before it are reselected afterwards.
		if (this.isVisible() && jTable.isEnabled()) {
			int selectedRows[]= jTable.getSelectedRows(); // @see fTableModel_IconStore.getSelection()
			fTableModel_IconStore.fireTableDataChanged();

			for (int rowIndex : selectedRows) {
				jTable.getSelectionModel().addSelectionInterval(rowIndex, rowIndex);
			}
		}
	} // pollTable()


	//
	//  __ javax.swing.event.ListSelectionListener
	//

	/**
	 * All for immediate table row selection.
	 *
	 * @note #removeNotify()
	 */
	@Override public void valueChanged(ListSelectionEvent lse) {
		// Ignores intermediate events while a selection is still being dragged.
		if (!lse.getValueIsAdjusting()) {
			ListSelectionModel selectionModel= jTable.getSelectionModel();
			boolean isSelection= !selectionModel.isSelectionEmpty();

			ab_Defragment.setEnabled(isSelection);
			ab_Audit.setEnabled(isSelection);
			ab_Delete.setEnabled(isSelection);

			ab_FlushAll.setEnabled(_isOpenStores());

			String deleteToolTip= _DELETE_TIP;
			if (isSelection) {
				// Appends to the delete tool tip how many browsers use the selected stores.
				final int hxwsUsed= _getUseCount(fTableModel_IconStore.getSelection());

				deleteToolTip= Concat.toStr(deleteToolTip, "<BR><I>Selection used by <B>", Integer.toString(hxwsUsed), "</B> Browsers");
			}

			ab_Delete.setToolTipText(deleteToolTip);
		}
	} // valueChanged()


	/** Has {@link IconStoresService} opened any Stores? */
	private static boolean _isOpenStores() {
		return _STORES_SERVICE.getOpenStorageNames().length != 0;
	}


	/**
	 * @return An array of every store name known by the stores service
	 */
	private static String[] _getAllStoreNames() {
		// Open stores may not be on disk yet and on-disk stores may be closed, so both lists are
		// merged, de-duplicated and sorted.
		return Stream.concat(Stream.of(_STORES_SERVICE.getOpenStorageNames()), Stream.of(_STORES_SERVICE.getDirNames()))
			.distinct()
			.sorted()
			.toArray(StrUtil.ARRAY_FACTORY);
	}

} // class YDialog_Fb_IconStoreOverview
