/*
 * Builds the shared items of a series context menu that views, refreshes, opens, drops or trashes
 * one imported series, plus an info line with its count. The constructor derives group attributes
 * once from the SeriesControllable and uses them for every label and enabled state.
 * actionPerformed dispatches on the event source and gives each action a fresh copy of the series
 * files.
 */
package oz.zomg.fileaxy.gui.menu.series;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;

import oz.zomg.fileaxy._common.gui.factory.JMenuItemFactory;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.browser.Commander;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfGroupAttributes;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.gui.factory.MenuFactory;
import oz.zomg.fileaxy.gui.factory.MenuItemFactory;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_PathsReceiver;
import oz.zomg.fileaxy.task.CancelTask_FileNotFound;

@SuppressWarnings("serial")
abstract class AJMenu_Series extends JMenu_ implements ActionListener
{
	final AbstractButton	jItem_ViewContent		= new ButtonUtil.JItem("View content...","View only this imported series contents in a separate window",Constants.ICON_VIEW,Constants.DISABLE_ICON_VIEW);
	final AbstractButton	jItem_RefreshDirs		= new ButtonUtil.JItem("Refresh","Catch up these folders with visible files on media",Constants.ICON_REFRESH_MANUAL,Constants.DISABLE_ICON_REFRESH);
	final AbstractButton	jItem_OpenFiles			= new ButtonUtil.JItem("Open...","Open imported series files with your default editors / viewers",Constants.ICON_OPEN,Constants.DISABLE_ICON_OPEN);
	final AbstractButton	jItem_RemoveSeries		= new ButtonUtil.JItem("Drop Series","<HTML>Clear this imported series from Browser views<BR><I>Does NOT delete files off drive media",Constants.ICON_REMOVE);
	
	final AbstractButton	jItem_TrashSeriesFiles	= MenuFactory.createJMenu_Trash("Trash Series","Move this imported series files to Trash",true);
	
	final AbstractButton	jItem__InfoSeriesCount	= JMenuItemFactory.createJMenuItem_Info();
	
	final Component			fFoldersRevealComponent;
	
	/**
	 * Parent folders of the series, gathered once at construction. The folder reveal component and
	 * refreshSeries both reuse this array, so a refresh re-imports the folders as they were when
	 * the menu was built.
	 */
	private final String[]		fParentPathNames;
	
	private final SeriesControllable	fSeriesControllable;
	
	final boolean				fIsWriteCommandApplicable;
	
	AJMenu_Series(SeriesControllable sc)
	{
		fSeriesControllable	= sc;
		fParentPathNames	= RfUtil.gatherParentPathNames(sc);
		
		fFoldersRevealComponent = JMenu_Fb_PathsReceiver.createFolderReveal(sc.getFilesBrowser(),JMenu_Fb_PathsReceiver.ETruncator.ENABLE,fParentPathNames);
		
		jItem_ViewContent.setMnemonic(KeyEvent.VK_P);
		
		jItem_TrashSeriesFiles.setMnemonic(KeyEvent.VK_DELETE);
		RfGroupAttributes	attr	= new RfGroupAttributes(sc);
		String			text	= attr.toString();
		
		jItem_TrashSeriesFiles.setText(Concat.toStr("Trash ",text));
		jItem__InfoSeriesCount.setText(Concat.toStr("Series of ",text));
		
		// Writing is allowed only when no folder is protected and every folder is writable. One
		// protected folder, or one folder that is not writable, is enough to disable trashing.
		fIsWriteCommandApplicable	= !(attr.isOneOrMoreDirProtected || !attr.isAllDirWritable);
		
		jItem_ViewContent.setEnabled(attr.isOneOrMoreViewable);
		jItem_RefreshDirs.setEnabled(attr.isOneOrMoreRfs);
		jItem_OpenFiles.setEnabled(attr.isAllOpenable);
		jItem_TrashSeriesFiles.setEnabled(fIsWriteCommandApplicable);
		
		// The whole menu is disabled when the attributes report no files in the series.
		setEnabled(attr.isOneOrMoreRfs);
	}
	
	FilesBrowser getFilesBrowser(){return fSeriesControllable.getFilesBrowser();}
	SeriesControllable getSC(){return fSeriesControllable;}
	String[] getScParentPathNames(){return fParentPathNames;}
	
	
	
	/**
	 * Runs the cancellable file-not-found task over the given files. Its consumer is wrapped to
	 * run on the event dispatch thread, where it first drops those files from the commander and
	 * then re-imports the stored parent folders non-recursively. Removing before importing lets
	 * the series be rebuilt from the folders' current contents.
	 */
	private void refreshSeries(Regfi[] rfs)
	{
		new CancelTask_FileNotFound("Refreshing Series",getFilesBrowser(),RfPredicates.ENegate.DISABLE,rfs,GuiUtil.edtWrappedConsumer((fb,$rfs) ->
		{
			final	Commander	commander		= fb.getCommander();
			
			commander.remove($rfs);
			commander.nonrecursiveImport(FileUtil.transformToFiles(false,fParentPathNames));
			
		})).offer();
	}
	@Override public void actionPerformed(ActionEvent ae)
	{
		Object			eventSource		= ae.getSource();
		// The copy is taken before dispatching, so every branch works on the same snapshot of the
		// series files.
		Regfi[]			rfs				= fSeriesControllable.copyRfs();
		FilesBrowser	fb				= getFilesBrowser();
		
		if(eventSource==jItem_ViewContent)
		{
			fb.getCommander().viewContent(fSeriesControllable);
		}
		else
			if(eventSource==jItem_RefreshDirs)
		{
			refreshSeries(rfs);
		}
		else
			if(eventSource==jItem_OpenFiles)
		{
			CommanderUtil.openInHostOsUi(rfs);
		}
		else
			if(eventSource==MenuItemFactory.getFirstSubOrArg(jItem_TrashSeriesFiles))
		{
			getFilesBrowser().getFsCommand().moveFilesToTrashUi(this,rfs);
		}
		else
			if(eventSource==jItem_RemoveSeries)
		{
			fb.getCommander().remove(rfs);
		}
	}
	
	
	
}
