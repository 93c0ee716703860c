/*
 * Turns user commands for one files browser into calls on its inventory, UI, persister, searcher,
 * associators and notification holder, with many methods returning this for chaining. Selection,
 * import and removal go through the Inventory, and display toggles are broadcast as state-mutation
 * notifications, usually followed by a browser revalidate. Owner and MIME searches, and switching
 * on a display field while an associator is selected, first run a background task that gathers the
 * missing file info and only then act, through GuiUtil's invoke-later wrappers. Viewing sorts the
 * files by the active associator's ordering before handing them to CommanderUtil.
 */
package oz.zomg.fileaxy.browser;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.FocusManager;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.event.Selectator.ESelect;
import oz.zomg.fileaxy._common.gui.factory.JFileChooserFactory;
import oz.zomg.fileaxy._common.gui.factory.JFileChooserFactory.EHiddenPaths;
import oz.zomg.fileaxy._common.gui.factory.JFileChooserFactory.ESelectionChoice;
import oz.zomg.fileaxy._common.gui.factory.ModalDialogFactory;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.inum.EnumNamingConvention;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.DelimitUtil;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.NotificationHolder.EStateMutation;
import oz.zomg.fileaxy.browser.Searcher.ESearchWhere;
import oz.zomg.fileaxy.browser.associator.Associatable;
import oz.zomg.fileaxy.browser.associator.Associator_Duplicate;
import oz.zomg.fileaxy.browser.associator.Associator_Reorder;
import oz.zomg.fileaxy.browser.associator.Associator_Similar;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.browser.series.SeriesController_Reorder;
import oz.zomg.fileaxy.browser.series.SeriesOrdering;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.Regfi.Providable;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.RfPredicates.ENegate;
import oz.zomg.fileaxy.core.file.ui.FileControlConfig;
import oz.zomg.fileaxy.gui.component.JTabs_Secondary.ESecondaryTab;
import oz.zomg.fileaxy.gui.component.JTabs_Thumbler.EView;
import oz.zomg.fileaxy.gui.window.YFrame_BrowsersOverview;
import oz.zomg.fileaxy.presenter.ThePresenter;
import oz.zomg.fileaxy.task.CancelTask_GatherFileInfo;
import oz.zomg.fileaxy.task.CancelTask_GuaranteeFreshness;
import oz.zomg.fileaxy.task.CancelTask_GuaranteeFreshness.EExhaustivePathImport;
import oz.zomg.fileaxy.task.CancelTask_GuaranteeFreshness.EFileModificationCheck;
import oz.zomg.fileaxy.task.CancelTask_Import;

public class Commander extends AFBer
{		
	
private static final boolean		_IS_VIEW_SERIES_IGNORES_SELECTION_LIMIT 	= true;

private static final boolean		_IS_SERIES_ORDER_THE_PRIMARY_KEY_AS_EXPECTED 	= true;
		
/**
 * Application-wide persister that remembers the import chooser's path and dialog rectangle across
 * browsers; chooserUi_Imports reads and writes it.
 */
private static final GlobalPersister		_GLOBAL_PERSISTER = TheApplication.INSTANCE.getGlobalPersister();

private final Inventory			fInventory;
private final NotificationHolder	fNotifications;


/**
 * The inventory and notification holder are taken from the same browser passed to super, so fb
 * must already hold both when this is built.
 */
Commander(final FilesBrowser fb)
	{
	super(fb);
	fInventory    = fb.getInventory();
	fNotifications = fb.getNotifications();
	}

	
private Ui getUi() {return getFilesBrowser().getUi();}

	/**
	 * Dispose the browser.  if it is last browser, close the whole program, otherwise keep program alive
	 */
public void disposeBrowser()
	{
	// With more than one browser left, only this one is hidden and closed, and the most alike
	// browser, if there is one, is brought to front; the last browser quits the application
	// instead.
	if(Browsers.countRemaining() > 1)
		{// close and dispose this browser
		getUi().hideBrowser();
		final FilesBrowser mostAlike = getFilesBrowser().getNapReducer().getMostAlikeFilesBrowser();
		if(mostAlike != null)
			mostAlike.getUi().toFront();
		getFilesBrowser().close();
		}
	else
		{
		CommanderUtil.quitApplication();
		}
	}
	

	/**
	 * Show the ordered clusters of <code>FilesBrowser</code>s.
	 */
public void showBrowsersOverviewUi()
	{
	// The presenter is hidden before the overview frame is shown for this browser.
	ThePresenter.setVisible(false);
	YFrame_BrowsersOverview.showOnly(getFilesBrowser());
	}



// Owner and MIME searches first gather the missing file info of the selected associator
public Commander search(final String text, final ESearchWhere where)
	{
	// Empty text, no selected associator or a non-blocking kind search at once; otherwise only
	// Owner and MIME are handled, and any other blocking kind throws IllegalArgumentException.
	assert text != null && where != null;
	
	final Associatable selectedAssociator = getUi().getSelectedAssociator();
	if(selectedAssociator == null || text.isEmpty() || where.isNonBlocking())
		{ 
		doSearch(text, where);
		return this;
		}
			
	final EStateMutation mutation;
	switch(where)
		{
		case Owner:	mutation = EStateMutation.FILE_IS_OWNED; break;
		case MIME:	mutation = EStateMutation.FILE_IS_MIMED; break;
		default: throw new IllegalArgumentException();
		}
	final FileControlConfig fileControlConfig = new FileControlConfig(selectedAssociator, mutation);
	// Gathers the info across the whole inventory stream; the runnable clears the UI's search
	// terms, while the consumer re-runs doSearch on the browser it is handed rather than on this
	// one.
	CancelTask_GatherFileInfo.assess(
		fileControlConfig,
		fInventory.stream(),
		() -> GuiUtil.conditionallyInvokeLater(getUi()::clearSearchTerms),
		GuiUtil.edtWrappedConsumer((fb, rfs) -> fb.getCommander().doSearch(text, where))
		);
	return this;
	}

public void searchTags(final boolean withFolderName, final Regfi... rfs)
	{
	final Function<Regfi, String> mapper;
	if(withFolderName)
		mapper = rf -> StrUtil.getThreadLocal_StringBuilder().append(rf.getFolderName()).append(' ').append(rf.getExtensionlessFileName()).toString();
	else
		mapper = Regfi::getExtensionlessFileName;
	
    String text = Stream.of(rfs)
	    .map(mapper)
		.flatMap(DelimitUtil::stream)
		.filter(s -> s.length() >= 3)
		.distinct()
		.filter(TagWords.EStopWord.EXCLUDE_MOST)
		.sorted()
		.collect(Collectors.joining("\" \"", "\"", "\""));
    // With no tokens left, joining yields just the prefix and suffix, so the query becomes two
    // empty tags.
    text = Concat.toStr("\"\" ", text);	// leading empty tag
	doSearch(text, ESearchWhere.Name);
	}

private void doSearch(final String text, final ESearchWhere where)
	{
	// Shows the submitter, persists the text and where, then runs the search.
	final FilesBrowser fb = getFilesBrowser();
	fb.getUi().showSearchSubmitter(true);
	fb.getPersister().setSearch(text, where);
	fb.getSearcher().doTextSearch(text, where);
	}




/////////////////////
// FILE ASSOCIATOR //
/////////////////////


public void checkForDuplicates()
	{
	final Associator_Duplicate associator = (Associator_Duplicate)getFilesBrowser().getAssociatorCast(EAssociation.DUPLICATES);
	// The earlier result is reset before a deferred duplicate search over the inventory's files
	// from copyRfs.
	associator.reset();
	associator.deferFindDuplicates(fInventory.copyRfs());
	}


public void checkForSimilarPixels()
	{
	final Associator_Similar associator = (Associator_Similar)getFilesBrowser().getAssociatorCast(EAssociation.SIMILAR);
	// Same reset-then-defer pattern as checkForDuplicates, for similar pixels.
	associator.reset();
	associator.deferFindSimilar(fInventory.copyRfs());
	}

// @param applyAlphanumSort is hardened (opposed to soft) sort based on alphanumeric order 
public void reorderAlphanumSeries(final Regfi rf, final boolean applyAlphanumSort)
	{
	final Regfi[] rfs = getFilesBrowser().getNapReducer().queryRelatedAlphaPrefix(rf);
	
	// No related series means nothing to reorder: warn with a beep and leave the state unchanged.
	if(rfs.length == 0)
		{ GuiUtil.beepWarn();	return;}
	
	// Everything is deselected and the reorder view opened first; the rest runs later on the event
	// dispatch thread, after any events already queued by view().
	selectNone();
	((Associator_Reorder)getFilesBrowser().getAssociatorCast(EAssociation.REORDER)).view();
	SwingUtilities.invokeLater(
		() -> {
			final Associator_Reorder associator = (Associator_Reorder)getFilesBrowser().getAssociatorCast(EAssociation.REORDER);
			// Reset, then select the series, then prepare the prefix rename, and only then the
			// optional one-shot alphanumeric sort.
			associator.reset();
			select(true, rfs);
			associator.getIncludeSC().preparePrefixRename();
			if(applyAlphanumSort)
				{
				associator.getIncludeSC().applyOneShotSort(RfComparators.ALPHANUM_SEQUENCE_COMPARATOR);
				}
			});
	}


///////////
// LEFT  //
///////////


public Commander setFollowSymLinks(final boolean b)
	{
	// Only notifies; unlike setImportHidden it does not revalidate the browser.
	fNotifications.getNotifier_BooleanMutation().causeNotification(getFilesBrowser(), EStateMutation.SYM_LINK_IS_FOLLOWED, b);
	return this;
	}	

public Commander setImportHidden(boolean b)
	{
	fNotifications.getNotifier_BooleanMutation().causeNotification(getFilesBrowser(), EStateMutation.HIDDEN_IS_IMPORTED, b);
	getUi().revalidateBrowser();
	return this;
	}

public void setCurrentExcluder(final SeriesController_Reorder ctrl)
	{((Associator_Reorder)getFilesBrowser().getAssociatorCast(EAssociation.REORDER)).setCurrentExcluder(ctrl);}

	
public Commander setUserNote(final String note)
	{
	getFilesBrowser().getPersister().setUserNote(note);
	// Always sends true: the flag marks that the note changed, not what it holds.
	fNotifications.getNotifier_BooleanMutation().causeNotification(getFilesBrowser(), EStateMutation.USER_NOTE_IS_CHANGED, true); 
	return this;
	} 

/////////////////////////
// LESS-COMMONLY-USED  //
/////////////////////////


public void recursiveImport(final File file)
	{
	recursiveImport(new File[] {file});
	}

public void recursiveImport(final File[] files)
	{
	// Plain imports select nothing afterwards.
	recursiveImport(CancelTask_Import.EInventorySelect.NONE, files);
	}

// introduce: Introduce as 'selected' the imported 
public void recursiveImport(final boolean introduce, final File... files)
	{
	recursiveImport
		(introduce ? CancelTask_Import.EInventorySelect.INTRODUCED : CancelTask_Import.EInventorySelect.NONE, 
		files);
	}

public void recursiveImport(final CancelTask_Import.EInventorySelect select, final File... files)
	{
	// An empty array does nothing, not even the UNC check.
	if(files.length == 0)
		return;
		
	// A single UNC server path blocks the whole batch with an error dialog whose advice depends on
	// the host OS.
	if(FileUtil.isAnyUncServer(files))
		{
		final String message =
			PlatformUtil.IS_JVM_ON_MSWIN
			? "<HTML>To access this server with Fileaxy,<BR><U>Map Network Drive</U> from MS-Windows"
			: "<HTML>To access this server with Fileaxy,<BR><U>mount</U> it on your file system";
		ModalDialogFactory.showError(getUi().getOwningWindow(), "UNC Server Path", message);
		return;
		}
	
		// setUserNote is very convenient, but should be used for a single import only
	if(files.length == 1 && getFilesBrowser().getPersister().recallUserNote().isEmpty())
		{
		final File file = files[0];
		if(DirectoryUtil.isMountedVolume(file) && file.isDirectory())
			setUserNote(file.getAbsolutePath());
		}
		
	// The import itself runs as a task offered to the browser.
	new CancelTask_Import(getFilesBrowser(), select, files).offer();
	}
	

public Regfi[] nonrecursiveImport(final File file)
	{
	return nonrecursiveImport(new File[] {file});
	}


/**
 * Gather and import.  
 *
 * @return The <code>Regfi</code> that actually got imported
 */
public Regfi[] nonrecursiveImport(final File[] fs)
	{
	if(fs.length == 0)
		return Regfi.NO_RFS;
	
	// 128 is only an initial capacity; the list grows as needed.
	final List<File> files = new ArrayList<> (128);
	final FileFilter filter = getFilesBrowser().getPersister().recallRegularFF();
	for(final File f : fs)
		{
		if(f.exists())
			{
			if(f.isDirectory())
				{
				final File[] ff = f.listFiles(filter);
				if(Util.isOneOrMore(ff))
					files.addAll(Arrays.asList(ff));
				}
			else
				{
				if(filter.accept(f))
					files.add(f);
				}
			}
		}
	// Returns whatever doAdd reports as added, which may be fewer than the files gathered.
	return fInventory.doAdd(this, FileUtil.toFiles(files));
	}
	

	/**
	 * @return true if files have been imported.
	 */
public boolean chooserUi_Imports()
	{
	// Starts from the last persisted import path and does not introduce the imports as selected.
	return chooserUi_Imports(false, _GLOBAL_PERSISTER.recallImportPathName());
	}

// @param pathname the chooser's starting path
public boolean chooserUi_Imports(final boolean introduce, final String pathname)
	{
	final JFileChooserFactory.FilesChosen p = JFileChooserFactory.show(
		getUi().getOwningWindow(),
		"Import Folders and Files",
		"Import",
		_GLOBAL_PERSISTER.recallImportScreenRectangle(),
		EnumNamingConvention.AbleName.toEnum(EHiddenPaths.class, getFilesBrowser().getPersister().isImportingHidden()), 	// show/hide hidden files per Persisted setting
		new File(pathname),
		ESelectionChoice.MULTIPLE_FILES_AND_FOLDERS,
		null
		); 
	if(p.fIsAccepted)
		{
		// Path and dialog rectangle are stored before importing, so the next chooser reopens where
		// this one closed.
		_GLOBAL_PERSISTER.setImportPathName(p.fCurrentPathName);
		_GLOBAL_PERSISTER.setImportScreenRectangle(p.fFileChooserDialogScreenRect);
		// On the reorder tab the imports are always introduced as selected, whatever introduce
		// says.
		recursiveImport(introduce || getUi().getSelectedTab() == EView.REORDER_TAB, p.fSelectedFilesOrDirs);
		return true;
		}
	return false;
	}
	

public void refreshImports(final EExhaustivePathImport si, final EFileModificationCheck sc, final CancelTask_Import.EInventorySelect inventorySelect)
	{
	// Freshness checks run as a task offered to the browser, like imports.
	new CancelTask_GuaranteeFreshness(getFilesBrowser(), si, sc, inventorySelect).offer();
	}

	
public void removeAll()
	{
	// Previous-selection history is cleared before the inventory is emptied, followed by
	// application housekeeping.
	getFilesBrowser().getPrevSelection().clearAll();
	fInventory.doRemoveAll();
	TheApplication.INSTANCE.keepHouse();
	}

public void remove(final Regfi rf)
	{
	remove(new Regfi[] {rf});
	}
	
/**
 * Files are deselected before removal; querySelected picks those currently selected, and
 * queryContains keeps only files the inventory holds, so unknown files are ignored.
 */
public void remove(final Regfi[] rfs)
	{
	if(rfs.length == 0)
		return;
		
	final NapReducer napReducer = getFilesBrowser().getNapReducer();
	final Regfi[] toSelect  = napReducer.querySelected(rfs);
	final Regfi[] toRemove  = napReducer.queryContains(rfs);
	select(false, toSelect);
	fInventory.doRemove(toRemove);
	}	


public void removeSelection()	
	{
	// No selection means nothing to remove.
	if(!fInventory.isSelection())
		return;
	// A full selection goes through removeAll, which also clears the previous-selection history.
	if(!fInventory.isSelectionAll())
		{
		// If every search hit is selected, all hits are about to go, so the hits are cleared
		// first.
		if(getUi().hasSearchHits() && Stream.of(getUi().getSearchHits()).allMatch(rf -> fInventory.isSelected(rf)))
			getUi().clearSearchHits();		
		final Regfi[] selected = fInventory.copySelectedRfs();
		// selectNone records the current selection in the history before clearing it, so the
		// removed files end up in that history.
		selectNone();
		fInventory.doRemove(selected);
		}		
	else
		removeAll();
	}

	
public Commander selectNone()
	{
	// The current selection is recorded in the previous-selection history before it is cleared.
	getFilesBrowser().getPrevSelection().addCurrentSelection();
	fInventory.doSelectNone();
	return this;
	}
	
public Commander selectAll()
	{
	fInventory.doSelectAll();	
	return this;
	}

public void selectExclusively(final Regfi... regfis)
	{
	// Always clears first; an empty argument beeps and leaves nothing selected.
	selectNone();
	if(regfis.length != 0)
		fInventory.doSelect(regfis);
	else
		GuiUtil.beepWarn();
	}

public void select(final boolean select, final Regfi... regfis)
	{
	// An empty argument is a no-op, unlike selectExclusively.
	if(regfis.length == 0) 
		return;
	if(select)
		fInventory.doSelect(regfis);
	else
		fInventory.doDeselect(regfis);
	}

public void selectRelated(final boolean select, final Regfi rf)
	{
	final ESelect purpose =
			select
			? ESelect.SELECT_RELATED_TO
			: ESelect.DESELECT_RELATED_TO;
	// The inventory is not changed here; a selection notification carrying the related purpose is
	// sent instead.
	fNotifications.getNotifier_RfSelection().causeNotification(purpose, new Regfi[] {rf});		
	}
	
	/**
	 * If nothing's selected, selects all; if all are selected, deselects all.
	 * Otherwise selects only unselected Rfs.
	 */
public void selectInverse()
	{
	// The unselected files become the only selection. With 10 files and 3 selected, the other 7
	// are selected; with all 10 selected, the query is empty, so selectExclusively beeps and
	// nothing stays selected.
	selectExclusively(getFilesBrowser().getNapReducer().querySelected(ENegate.ENABLE));
	}


public void selectNonDuplicate()
	{
	((Associator_Duplicate)getFilesBrowser().getAssociatorCast(EAssociation.DUPLICATES)).deferFindNonDuplicates(this::selectExclusively);
	}
public void selectDuplicate()
	{
	((Associator_Duplicate)getFilesBrowser().getAssociatorCast(EAssociation.DUPLICATES)).deferFindDuplicates(this::selectExclusively);
	}


///////////////////////
// FOCUS  AND VIEW   //
///////////////////////

// Presents Associator-Content or else the complete Inventory
public Commander present()
	{
	final Associatable associator = getUi().getSelectedAssociator();
	// A selected, non-empty associator's content is shown; otherwise the whole inventory.
	final Regfi[] rfs = associator != null && !associator.isEmpty()
		? associator.copyRfs()
		:fInventory.copyRfs();
	return viewContent(rfs);
	}

public Commander viewContent(final Regfi rf)
	{
	return viewContent(new Regfi[] {rf});
	}

// presents all given files
public Commander viewContent(Regfi[] rfs)
	{
	if(rfs.length == 0)
		return this;
	final Associatable view = getUi().getSelectedAssociator();
	if(view == null					// no associator or an empty one: alphanumeric order
		|| view.isEmpty()
		|| view.getPurpose() == EAssociation.DUPLICATES)
		Arrays.sort(rfs, RfComparators.ALPHANUM_SEQUENCE_COMPARATOR);
	else
		Arrays.sort(rfs, view.getSeriesOrdering().getRfComparator());

	CommanderUtil.viewContent(getFilesBrowser(), rfs);
	return this;
	}


public Commander viewContent(SeriesControllable associator)
	{
	final Regfi[] rfs = associator.copyRfs();
	if(rfs.length == 0)
		return this;
	
	// The ordering comes from the browser's associator with the same purpose, not from the passed
	// one; reorder uses the full comparator, other purposes only the secondary sort.
	final SeriesOrdering seriesOrdering = getFilesBrowser().getAssociator(associator.getPurpose()).getSeriesOrdering();
	Arrays.sort(rfs,
		(associator.getPurpose() == EAssociation.REORDER) 
		? seriesOrdering.getRfComparator()
		: seriesOrdering.getSecondarySortBy().getComparator() 
		);
	CommanderUtil.viewContent(getFilesBrowser(), rfs);
	return this;
	}


	/**
	 * Views the file of the thumbnail under the mouse cursor.
	 *
	 * @param allRelated also views its alphanumeric series
	 * @return this
	 */
public Commander viewContent(final boolean allRelated)
	{
	final Window currentFocusedWindow = FocusManager.getCurrentManager().getFocusedWindow();
	// Without a focused window there is nothing under the pointer to resolve.
	if(currentFocusedWindow == null)
		return this;

	final Point mousePoint = MouseInfo.getPointerInfo().getLocation();
	// convertPointFromScreen rewrites mousePoint into window coordinates, as getDeepestComponentAt
	// needs.
	SwingUtilities.convertPointFromScreen(mousePoint, currentFocusedWindow);
	final Component comp = SwingUtilities.getDeepestComponentAt(currentFocusedWindow, mousePoint.x, mousePoint.y);
	// Only components that provide a file, and only a non-null one, are highlighted and viewed.
	if(comp instanceof Providable)
		{
		final Regfi rf = ((Providable)comp).provideRf();
		if(rf != null)
			{
			GuiUtil.hilite(comp);
			if(allRelated && rf.isAlphanumSequenced())
				{
				final Regfi[] rfs = getFilesBrowser().getNapReducer().queryRelatedAlphaPrefix(rf);
				Arrays.sort(rfs, RfComparators.ALPHANUM_SEQUENCE_COMPARATOR);
				// viewContent re-sorts by the selected associator's ordering, so the alphanumeric
				// sort holds only when that method chooses it too.
				viewContent(rfs);
				}
			else
				{
				viewContent(rf);
				}
			}
		}
	return this;
	}



///////////////////////////
// Ui - VISUAL CONTROLS	 //
///////////////////////////

public void showAll()
	{
	getUi().clearSearch();
	
	final Persister p = getFilesBrowser().getPersister();
	// If every display field is off, names are switched on so each file still shows something,
	// before un-minimizing.
	if(!p.isShowingAge() && !p.isShowingDateTime() && !p.isShowingCreation() && !p.isShowingDimension() && !p.isShowingIcon() && !p.isShowingOwner() && !p.isShowingMime() && !p.isShowingName() && !p.isShowingParent() && !p.isShowingVolume() && !p.isShowingSize())
		showNames(true);  // at least
	fNotifications.getNotifier_BooleanMutation().causeNotification(getFilesBrowser(), EStateMutation.FILE_IS_MINIMIZED, Boolean.FALSE);
	}

public void minimizeAll()
	{
	selectNone();
	getUi().clearSearch();
	// Deselect and clear the search now; the minimize notification runs later on the event
	// dispatch thread.
	SwingUtilities.invokeLater(() -> fNotifications.getNotifier_BooleanMutation().causeNotification(getFilesBrowser(), EStateMutation.FILE_IS_MINIMIZED, Boolean.TRUE) );
	}




public Commander viewTab(final EAssociation eo)
	{return viewTab(EView.search(eo));}


public Commander viewTab(final EView v)
	{
	getUi().showTab(v);
	return this;
	}


public Commander viewSecondaryTab(final ESecondaryTab tab)
	{
	getUi().showSecondaryTab(tab);
	// The secondary tab is set first, then the about tab that holds it is shown.
	return viewTab(EView.ABOUT_TAB);
	}


/////////////
// THUMB 	//
/////////////


	/**
	 * Notifies other UI components  of a boolean state change.
	 * 
	 * @param b 		  Boolean state.
	 * @param property 	  The state being modified.
	 */
private void notifyBooleanChange(final boolean b, final EStateMutation property)
	{
	final Associatable selectedAssociator = getUi().getSelectedAssociator();
	// Only turning a field on with an associator selected waits for file info; turning off, or
	// having no associator, notifies at once.
	if(b && selectedAssociator != null)
		{ 
		// Gathers the needed file info first
		final FileControlConfig fileControlConfig = new FileControlConfig(selectedAssociator, property);
		CancelTask_GatherFileInfo.assess
				(	
				fileControlConfig,
				Fn.NOP,
				(fb, regfis) -> GuiUtil.conditionallyInvokeLater(() -> notifyBooleanRevalidate(b, property) )
				);
		}
	else
		notifyBooleanRevalidate(b, property);
	}

private void notifyBooleanRevalidate(final boolean b, final EStateMutation property)
	{
	// Notify first, then revalidate so the layout reflects the new state.
	fNotifications.getNotifier_BooleanMutation().causeNotification(getFilesBrowser(), property, b);
	getUi().revalidateBrowser();
	}
	
	public Commander showNames(final boolean b)
		{
		// Each show method routes its own mutation through notifyBooleanChange.
		notifyBooleanChange(b, EStateMutation.FILE_IS_NAMED);
		return this;
		}
	public Commander showParents(final boolean b)
		{
		notifyBooleanChange(b, EStateMutation.FILE_IS_PARENTED);
		return this;
		}
	public Commander showVolumes(final boolean b)
		{
		notifyBooleanChange(b, EStateMutation.FILE_IS_VOLUMED);
		return this;
		}
	public Commander showSizes(final boolean b)
		{
		notifyBooleanChange(b, EStateMutation.FILE_IS_SIZED);
		return this;
		}
	public Commander showDateTimes(final boolean b)
		{
		notifyBooleanChange(b, EStateMutation.FILE_IS_DATE_TIMED);
		return this;
		}	
	public Commander showAges(final boolean b)
		{
		notifyBooleanChange(b, EStateMutation.FILE_IS_AGED);
		return this;
		}
	public Commander showCreates(final boolean b)
		{
		notifyBooleanChange(b, EStateMutation.FILE_IS_CREATED);
		return this;
		}

	public Commander showOwners(final boolean b)
		{
		notifyBooleanChange(b, EStateMutation.FILE_IS_OWNED);
		return this;
		}
	public Commander showMimes(final boolean b)
		{
		notifyBooleanChange(b, EStateMutation.FILE_IS_MIMED);
		return this;
		}
	public Commander showDimensions(final boolean b)
		{
		notifyBooleanChange(b, EStateMutation.FILE_IS_DIMENSIONED);
		return this;
		}

	public Commander showRelativeShades(final boolean b)
		{
		notifyBooleanChange(b, EStateMutation.FILE_IS_SHADED);
		return this;
		}

public Commander showThumbnails(final boolean b)
	{
	// Hiding means a size of 0; showing restores the persisted icon size.
	setThumbnailsHxW(b ? getFilesBrowser().getPersister().getIconHxW() : 0);
	return this;
	}

public Commander setThumbnailsQuality(final boolean b)
	{
	// Quality and text-preview toggles only notify, with no revalidate.
	fNotifications.getNotifier_BooleanMutation().causeNotification(getFilesBrowser(), EStateMutation.THUMBNAIL_IS_HI_QUALITY, b);
	return this;
	}

public void setThumbnailsPreviewTextContent(final boolean b)
	{
	fNotifications.getNotifier_BooleanMutation().causeNotification(getFilesBrowser(), EStateMutation.THUMBNAIL_IS_TEXTABLE, b);
	}

public Commander setThumbnailsHxW(int px)
	{
	// Keeps only bits 3 to 8, giving a multiple of 8 from 0 to 504. For example 300 becomes 296
	// and 7 becomes 0, while 600 is clamped to 504.
	px = Math.min(px, 0x1f8) & 0x1f8;	// multiple of 8, within 9 bits
	
	fNotifications.getNotifier_IntegerMutation().causeNotification(getFilesBrowser(), EStateMutation.THUMBNAIL_HxW_PIXEL, px);
	// Revalidate after the size change so the layout follows.
	getUi().revalidateBrowser();
	return this;
	}


public void zoomThumbnails(final boolean in)
	{
	// Thumbnails are shown first, so zooming from a hidden state starts at the persisted size.
	showThumbnails(true);
	int px = getFilesBrowser().getPersister().getIconHxW();
	if(in)
		px += (px / 4);
	else
		px *= 0.8;
	setThumbnailsHxW(px);
	}
}
