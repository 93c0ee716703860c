/*
 * Builds a "Correlations" menu for a set of related files. The constructor sorts the files and
 * groups the existing alphanumeric-sequenced ones by key, either the alpha prefix or the prefix
 * plus the folder name. It then picks the oldest, newest and largest groups as move targets and
 * lays out the items. The move-option radios write two flags to the global persister, and
 * moveCorrelations reads those flags again when a move runs, reached through deduplicateByMove.
 * Other items open a new browser of the files or select only them.
 */
package oz.zomg.fileaxy.gui.menu.series;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;

import oz.zomg.fileaxy._common.gui.factory.ComponentStubFactory;
import oz.zomg.fileaxy._common.gui.factory.JMenuItemFactory;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyable;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyedLists;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy.browser.BrowserFactory;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.MiscUtil;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.gui.factory.MenuFactory;
import oz.zomg.fileaxy.gui.factory.MenuItemFactory;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_PathsReceiver;

@SuppressWarnings("serial")
public class JMenu_Correlated extends JMenu_ implements ActionListener
{
	private static final String	_NEW_BROWSER_TIP	= Concat.toStr("<HTML>Create a new window of each Alphanumeric Series<BR>that shares even one of these duplicates or similar<HR>",Constants.OPT_CLICK," to also show icons");
	
	private static final GlobalPersister	_GLOBAL_PERSISTER	= TheApplication.INSTANCE.getGlobalPersister();
	
	private final	AbstractButton				jItem_NewBrowserSC			= new ButtonUtil.JItem("New Browser of Series Correlations... \u2325",_NEW_BROWSER_TIP,Constants.ICON_APPLICATION,null,true);
	/**
	 * This variant is only added to the menu when it was opened with Alt held, and it always asks
	 * for thumbnails.
	 */
	private final	AbstractButton				jItem_NewBrowserSC_ALT		= new ButtonUtil.JItem("New Browser of Series Correlations with Previews...",_NEW_BROWSER_TIP);
	private final	AbstractButton				jItem_SelectCorrelation		= new ButtonUtil.JItem("Select Series Correlations Only","Select only related Alphanumeric Series duplicates or similar",Constants.ICON_SELECTION,Constants.DISABLE_ICON_SELECTION);
	
	private final	AbstractButton				jRadio_NoFolder				= new ButtonUtil.JRadio("No Sub-folders","Move files without creating any wrapping sub-folders");
	private final	AbstractButton				jRadio_CreateSeriesFolder	= new ButtonUtil.JRadio("Create Alphanum. Sub-folder","Move files into the destination series named folder");
	private final	AbstractButton				jRadio_TagFolder			= new ButtonUtil.JRadio("and Tag each Alphanum. Series","Move files into a destination named after previous parent folder");
	
	private final	SeriesControllable			fSeriesControllable;
	/**
	 * Cloned before the sort below, so it keeps the caller's order, while the caller's own array
	 * is reordered in place.
	 */
	private final	Regfi[]						fCorrelatedRfs;
	private final	boolean						fIsMultiRidge;
	/**
	 * Groups files by the key from _getKey. Files that fail _isExistingCandidate all share the
	 * empty key, and that group still takes part in every move below.
	 */
	private final transient
					ValuesKeyable<String, Regfi>	fRfValues_to_AlphanumericKeys	= new ValuesKeyedLists<>();
	
	public JMenu_Correlated(SeriesControllable sc,MouseEvent e,Regfi[] rfs)
	{
		super("Correlations",null,Constants.ICON_DUPLICATE_ALPHANUM,Constants.DISABLE_ICON_DUPLICATE_ALPHANUM);
		
		fSeriesControllable	= sc;
		fCorrelatedRfs		= rfs.clone();
		
		setFont(Constants.FONT_SANS_13_BOLD);
		
		jItem_NewBrowserSC.setMnemonic(KeyEvent.VK_N);
		
		// Organize
		final FilesBrowser	fb	= sc.getFilesBrowser();
		
		// This comparator sets the order in which files enter their groups and the order of the
		// preview submenu, so it decides which file counts as first in each group.
		Arrays.sort(rfs,fb.getPersister().isShowingIcon() ? RfComparators.FILE_CHECKSUM_COMPARATOR : RfComparators.ALPHANUM_SEQUENCE_COMPARATOR);
		
		// true when fewer than two distinct alpha prefixes exist, so keys also carry the folder name
		boolean isMultiRidge	= Stream.of(rfs)
				.map(Regfi::getAlphaPrefix)
				.filter(Fn.NOT_EMPTY_STRING)
				.distinct()
				.count() < 2;
		fIsMultiRidge	= isMultiRidge;
		
		for(Regfi rf : rfs)
		{
			// Example: with isMultiRidge true, a candidate with prefix "img" in folder "trip" gets
			// the key "img, trip"; with it false the key is just "img".
			String	key	= (!_isExistingCandidate(rf)) ? "" : _getKey(isMultiRidge,rf);
			fRfValues_to_AlphanumericKeys.addMulti(key,rf);
		}
		
		// The minimum under the reversed comparator is the maximum under the comparator itself.
		// The result is null when no file is an existing candidate, and createOnesieMoveMenu then
		// adds a stub in its place.
		Regfi	oldestRf	= Stream.of(rfs)
								.filter(JMenu_Correlated::_isExistingCandidate)
								.min(RfComparators.FILE_CREATED_EPOCH_COMPARATOR.reversed())
								.orElse(null);
		
		Regfi	newestRf	= Stream.of(rfs)
								.filter(JMenu_Correlated::_isExistingCandidate)
								.max(RfComparators.FILE_CREATED_EPOCH_COMPARATOR.reversed())
								.orElse(null);
		
		// Ends as the first file of the non-empty keyed group with the most files. It
		// stays oldestRf when every key is empty.
		Regfi	largestRf	= oldestRf;
		int		largestCount	= 0;
		
		for(Map.Entry<String,Collection<Regfi>> $entry : fRfValues_to_AlphanumericKeys.iterateMapEntries())
		{
			String	key			= $entry.getKey();
			
			if(!key.isEmpty())
			{
				int	sourceCount	= fRfValues_to_AlphanumericKeys.countValues(key);
				// The comparison is strict, so when two groups tie, the one met first in iteration
				// keeps the place.
				if(sourceCount>largestCount)
				{
					Collection<Regfi>	sproutEnqueueRfs	= $entry.getValue();
					
					largestCount	= sourceCount;
					largestRf	= sproutEnqueueRfs.iterator().next();
				}
			}
		}
		
		ButtonGroup	moveOptions	= new ButtonGroup();
		moveOptions.add(jRadio_NoFolder);
		moveOptions.add(jRadio_CreateSeriesFolder);
		moveOptions.add(jRadio_TagFolder);
		Insets		insets	= new Insets(0,5,0,5);
		jRadio_NoFolder.setMargin(insets);
		jRadio_CreateSeriesFolder.setMargin(insets);
		jRadio_TagFolder.setMargin(insets);
		
		// Restores the last choice. Neither flag set selects no folder, the create flag alone
		// selects the series folder, and the tag flag selects tagging whatever the create flag
		// holds, which matches how the radio handlers below write the flags.
		if(	!_GLOBAL_PERSISTER.recallCorrelationsMove_isCreateSeriesFolder() &&
			!_GLOBAL_PERSISTER.recallCorrelationsMove_isTagPreviousParentFolder())
		{
			jRadio_NoFolder.setSelected(true);
		}
		else if(!_GLOBAL_PERSISTER.recallCorrelationsMove_isTagPreviousParentFolder())
		{
			jRadio_CreateSeriesFolder.setSelected(true);
		}
		else
		{
			jRadio_TagFolder.setSelected(true);
		}
		
		
		
		JMenuItem	jItem__InfoSeriesCount	= JMenuItemFactory.createJMenuItem_Info(MiscUtil.getSelectionTotalText(fb.getNapReducer().countSelection(rfs),rfs.length));
		
		// Choosing a file in the preview switches the browser to the alphanumeric tab and scrolls
		// to that file.
		JMenu_	jMenu_SeriesPreview	= MenuFactory.createJMenu_RfMcList(fb,"Series Correlations Preview",null,rfs,(fb2,$rf) ->
		{
			fb2.getCommander().viewTab(EAssociation.ALPHANUM);
			fb2.getScrollery().scrollTo($rf);
		});
		
		
		
		String[]				parentPathNames	= RfUtil.gatherParentPathNames(rfs);
		
		// The receiver's chosen folder only leads to a move if some series file lives directly in
		// it; see deduplicateByMove.
		JMenu_Fb_PathsReceiver	jMenu_Move		= new JMenu_Fb_PathsReceiver(Constants.ICON_FOLDER_MOVE_INTO,"into Folder","Move all related Alphanumeric Series",fb,parentPathNames,(fb2,$parent) ->
																				{
																					deduplicateByMove($parent);
																				});
		add((Component) jMenu_SeriesPreview)
		.add(jItem_NewBrowserSC)
		.add(GuiUtil.isAltDown(e) ? jItem_NewBrowserSC_ALT : null)
		.addJSeparator()
			.add(jItem__InfoSeriesCount)
		.add(jItem_SelectCorrelation)
		;
		
		
		// The move section and its options appear only when the files span more than one parent
		// folder.
		if(parentPathNames.length > 1)
		{
			addJSeparator()
			.add(MenuItemFactory.createJMenuItem_Label("Move Correlated Series"))
				.add(jMenu_Move)
				.add(createOnesieMoveMenu("into Oldest Series",oldestRf))
				.add(createOnesieMoveMenu("into Newest Series",newestRf))
				.add(createOnesieMoveMenu("into Largest Series",largestRf))
			.addJSeparator()
			.add(MenuItemFactory.createJMenuItem_Label("Move Options"))
			.add(jRadio_NoFolder)
			.add(jRadio_CreateSeriesFolder)
			.add(jRadio_TagFolder)
			;
		}
		
		AbstractButton[] buttons = new AbstractButton[] {jItem_NewBrowserSC, jItem_NewBrowserSC_ALT, jItem_SelectCorrelation
															, jRadio_NoFolder, jRadio_CreateSeriesFolder, jRadio_TagFolder};
		for(AbstractButton b : buttons){b.setFocusable(false);}
		// All six buttons share this listener, and actionPerformed tells them apart by event
		// source.
		ButtonUtil.addActionListener(this,buttons);
	}
	
	private FilesBrowser getFilesBrowser(){return fSeriesControllable.getFilesBrowser();}
	
	/**
	 * Offers the single parent folder of the given file as the move target, or an empty stub
	 * component when there is no such file.
	 */
	private Component createOnesieMoveMenu(String zMenuUse,Regfi onsieRf)
	{
		return onsieRf != null	? new JMenu_Fb_PathsReceiver(Constants.ICON_MOVE,zMenuUse,"Relocate all related Alphanumeric Series",getFilesBrowser(),new String[] {onsieRf.getParentPathName()},(fb,$parent) -> deduplicateByMove($parent))
								: ComponentStubFactory.create();
	}
	
	
	/**
	 * A candidate is alphanumeric-sequenced, has a prefix other than "#", and passes the existence
	 * poll at the moment the menu is built.
	 */
	private static boolean _isExistingCandidate(Regfi rf)
	{
		return	rf.isAlphanumSequenced()
				&&
				!"#".equals(rf.getAlphaPrefix())
				&&
				rf.access().pollExist()
				;
	}
	
	/**
	 * The flag comes from isMultiRidge. When it is set, the folder name is appended so that files
	 * sharing one prefix still split by folder.
	 */
	private static String _getKey(boolean isResulting,Regfi rf)
	{
		if(!isResulting)
		{
			return rf.getAlphaPrefix();
		}
		
		return Concat.toStr(rf.getAlphaPrefix(),", ",rf.getFolderName());
	}
	
	
	
	/**
	 * The move flags are read from the persister at move time, so the radio chosen last is the one
	 * that applies.
	 */
	private void moveCorrelations(Regfi keyRf)
	{
		ValuesKeyable<String,Regfi>	clx		= fRfValues_to_AlphanumericKeys;
		boolean						isCreateSeriesFolder	= _GLOBAL_PERSISTER.recallCorrelationsMove_isCreateSeriesFolder();
		boolean						isTagPreviousParent	= _GLOBAL_PERSISTER.recallCorrelationsMove_isTagPreviousParentFolder();
		
		if(isCreateSeriesFolder || isTagPreviousParent)
		{
			// Destinations are keyed by a case-insensitive, slash-aware path order, so paths that
			// differ only in case or slash style share one entry.
			Map<String,Regfi[]>	move	= new TreeMap<>(PathNameUtil.SLASH_AWARE_CI_PATH_NAME_COMPARATOR);
			
			// Example: a key file in "/x/a" with prefix "img" yields "/x/a/[( img Duplicates )]"
			// when the series folder is created; otherwise the base is "/x/a" itself.
			File	createSeriesFolderFrom	= isCreateSeriesFolder ? new File(keyRf.getParentPathName(),Concat.toStr("[( ",keyRf.getAlphaPrefix()," Duplicates )]")) : new File(keyRf.getParentPathName());
			
			// Every group gets its own destination under the base folder, the empty-key group of
			// non-candidates included.
			for(Map.Entry<String,Collection<Regfi>> $entry : clx.iterateMapEntries())
			{
				Collection<Regfi>	source		= $entry.getValue();
				// createMs holds the earliest modification time in the group, and the tag date
				// comes from it. The comparator puts the newest first, so the oldest is its max.
				Regfi				oldestRf	= Collections.max(source,RfComparators.FILE_MODIFIED_EPOCH_COMPARATOR);
				long					createMs	= oldestRf.access().getFileModificationEpochMillisec();
				File					dest		= null;
				
				if(isTagPreviousParent)
				{
					String	parentFolderName	= oldestRf.getFolderName();
					
					// A parent folder already named in the "([" tag form is reused as the
					// destination name instead of being wrapped in a new tag.
					if(parentFolderName.startsWith("(["))
					{
						dest = new File(createSeriesFolderFrom,parentFolderName);
					}
					else
					{
						String	key		= $entry.getKey();
						String	ymd		= TimeUtil.getYearMonthDay(createMs);
						// Example: key "img", folder "trip" and day text D give "([ img, trip, D
						// ])". With key "img, trip" the folder is already in the key, so the
						// result is "([ img, trip, D ])" without repeating the folder. When the
						// folder name equals D, only the key and D are used.
						if(	!parentFolderName.equals(ymd) &&
							!key.endsWith(parentFolderName))
						{
							ymd	= Concat.toStr(parentFolderName,", ",ymd);
						}
						parentFolderName = Concat.toStr("([ ",key,", ",ymd," ])");
						dest = new File(createSeriesFolderFrom,parentFolderName);
					}
				}
				else
				{
					dest = createSeriesFolderFrom;
				}
				
				boolean	isMakeIfMissing	= true;
				
				// The folder is created if it is missing. A group whose destination cannot be
				// ensured is left out of the map, so its files are not moved.
				if(IoUtil.ensurePath(dest,isMakeIfMissing))
				{
					move.put(dest.getAbsolutePath(),RfUtil.createArray(source));
				}
			}
			
			getFilesBrowser().getFsCommand().moveFilesUi(this,false,move);
		}
		else
		{
			// Drops the key file's own group from the shared map, and it stays dropped for later
			// moves from this menu. Every other group, the empty-key group included, is then
			// collected without duplicates by path and moved into the key file's parent folder.
			clx.removeKey(_getKey(fIsMultiRidge,keyRf));
			Set<Regfi>	recover	= new TreeSet<>(RfComparators.FILE_PATH_COMPARATOR);
			for(Map.Entry<String,Collection<Regfi>> $entry : clx.iterateMapEntries())
			{
				recover.addAll($entry.getValue());
			}
			
			Regfi[]	move	= RfUtil.createArray(recover);
			
			getFilesBrowser().getFsCommand().moveFilesUi(this,keyRf.getParentPathName(),true,move);
		}
	}
	
	
	
	/**
	 * Picks any series file whose parent folder equals the chosen folder and uses it as the key
	 * for the move. When no series file lives there, nothing happens.
	 */
	private void deduplicateByMove(File _folderDesignate)
	{
		SeriesControllable	sc			= fSeriesControllable;
		String				targetPath	= _folderDesignate.getAbsolutePath();
		
		sc.stream().filter(selected -> PathNameUtil.isEqual(selected.getParentPathName(),targetPath)).findAny().ifPresent(this::moveCorrelations);
	}
	@Override public void actionPerformed(ActionEvent ae)
	{
		Object	eventSource	= ae.getSource();
		
		if(eventSource==jItem_NewBrowserSC)
		{
			// Holding Alt at click time gives the same result as the Alt variant item.
			doNewBrowserSc(GuiUtil.isAltDown(ae));
		}
		else if(eventSource==jItem_NewBrowserSC_ALT)
		{
			doNewBrowserSc(true);
		}
		else if(eventSource==jItem_SelectCorrelation)
		{
			getFilesBrowser().getCommander().selectExclusively(fCorrelatedRfs);
		}
		else if(eventSource==jRadio_NoFolder)
		{
			_GLOBAL_PERSISTER.setCorrelationsMove_CreateSeriesFolder(false);
			_GLOBAL_PERSISTER.setCorrelationsMove_TagWithPrevParentFolder(false);
		}
		else if(eventSource==jRadio_CreateSeriesFolder)
		{
			_GLOBAL_PERSISTER.setCorrelationsMove_CreateSeriesFolder(true);
			_GLOBAL_PERSISTER.setCorrelationsMove_TagWithPrevParentFolder(false);
		}
		else if(eventSource==jRadio_TagFolder)
		{
			// Tagging also sets the create flag, which is how the restore logic in the constructor
			// recognises this choice.
			_GLOBAL_PERSISTER.setCorrelationsMove_CreateSeriesFolder(true);
			_GLOBAL_PERSISTER.setCorrelationsMove_TagWithPrevParentFolder(true);
		}
	}
	/**
	 * Opens a new browser of the files in their original order, titled from the user note when
	 * there is one, on the folder tab, with thumbnails when Alt was held.
	 */
	private void doNewBrowserSc(final boolean isAltClick)
	{
		FilesBrowser	fb			= getFilesBrowser();
		String			zTitle		= fb.getPersister().recallUserNote();
		FilesBrowser	newFb		= BrowserFactory.create(zTitle.isEmpty() ? "Correlation" : Concat.toStr("Correlation from ",zTitle),fCorrelatedRfs);
		
		newFb.getCommander().viewTab(EAssociation.FOLDER);
		if(isAltClick)
		{
			newFb.getCommander().showThumbnails(true);
		}
	
	}
	
	
	
}
