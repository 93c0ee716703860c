package oz.zomg.fileaxy.browser;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy.browser.associator.Associator_Path;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.folder.FolderUtil;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_FolderChooser;

/**
 * Scrolls this browser's GUI to an Rf, a series controller or a folder.
 */
public class Scrollery extends AFBer
implements ActionListener
{
	/**
	 * Passed by {@link #scrollTo(File)} as the {@code mustExist} argument; when
	 * {@code true} a folder chooser dialog is put up for a directory which is
	 * not yet shown.
	 */
	private static final boolean _IS_DIR_MUST_EXIST = false;
	
	public enum EWhenFolderContainsNoFile
	{
		DIR_PICKER,
		CREATE_SC,
		FOLLOW_TO_FIRST_GRANDCHILD_FILE,
		IGNORE_DO_NOTHING,
		;
	}
	
	
	private static void toDirectory(String pathName) {
		throw new UnsupportedOperationException();
	}
	
	
	/**
	 * A small delay between when a scroll-to is requested and the GUI component
	 * is actually scrolled to, so that the row layout is settled first.
	 */
	private final Timer fStandoffTimer;
	
	private Regfi mScrollToRf;
	
	
	
	Scrollery(FilesBrowser fb)
	{
		super(fb);
		
		// A one-shot 375 ms timer; each request restarts it, so a burst of requests ends in a
		// single scroll.
		fStandoffTimer = new Timer(375/*milli*/, this);
		fStandoffTimer.setRepeats(/*not a*/false);
		fStandoffTimer.setCoalesce(true);
		
		mScrollToRf = null;
	}
	
	
	public void end()
	{
		fStandoffTimer.removeActionListener(this);
		fStandoffTimer.stop();
	}

	public synchronized void recoverScrollPosition()
	{
		// Only when no scroll is pending, so a requested target is not replaced by the anchoring
		// Rf.
		if(mScrollToRf == null)
			scrollToFuture(getFilesBrowser().getUi().scanForAnchoringRf());
	}
	/** 
	 * Cause the specified {@code Regfi} to be scrolled to in the GUI.  
	 * <P>
	 * A small delay will occur before the {@code Regfi}'s GUI element row/component
	 * is scrolled to, so that the labels present correct layout calculations.
	 */
	public synchronized void scrollToFuture(final Regfi rfToScrollto)
	
	{
		if(rfToScrollto == null)
			return;
		
		mScrollToRf = rfToScrollto;
		// Restarting resets the full delay: calls under 375 ms apart scroll only to the last Rf
		// given.
		fStandoffTimer.restart();
	}


	/**
	 * Actualize the scroll-to-rf directive.
	 * <P>
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void actionPerformed(ActionEvent ae)
	{
		if(mScrollToRf != null)
		{
			// Cleared before scrolling so a request made during the scroll starts a fresh one.
			final Regfi workingRf = mScrollToRf;
			mScrollToRf = null;
			
			scrollTo(workingRf);
		}
	}
	

	
	/** 
	 * Causes the specified Regfi to be visually scrolled to in the GUI.
	 */
	public void scrollTo(final Regfi rf)
	{
		assert rf != null;
		
		FilesBrowser fb = getFilesBrowser();
		Inventory inventory = fb.getInventory();
		// Only Rfs in this browser's inventory can be scrolled to; any other one just beeps.
		if(inventory.contains(rf))
		{///GUARD: have the Rf
			fb.getNotifications().getNotifier_ScrollMutation().causeNotification(
					fb, NotificationHolder.EStateMutation.FILE_SCROLL, rf);
		}
		else 
		{
			GuiUtil.beepWarn();
		}
	}
	
	/**
	 * Will scroll to the distinguished  GUI component for the root node of the SeriesController.
	 */
	public void scrollTo(final SeriesControllable sc)
	{
		assert sc == null || sc.getFilesBrowser() == getFilesBrowser();
		
		if(sc != null)
		{
			sc.getComponent().setVisible(true);
			Container container = sc.getContainer();
			
			// Targets the container's first child when there is one, otherwise the controller's
			// own component.
			final Component window = container != null && container.getComponentCount() != 0
					? container.getComponent(0)
					: sc.getComponent();
			
			final int DLY = 500;
			// Waits 500 ms after making the component visible before scrolling and highlighting.
			GuiUtil.invokeDelayed(DLY, () -> { GuiUtil.scrollTo(window); GuiUtil.hilite(window); });
		}
		else
		{
			GuiUtil.beepWarn();
		}
	}


	/**
	 * Attempts to scroll to the GUI of the specified ScanCriterion in the 
	 * shared SC ToC panel.
	 * @see Associator_Path#show(File)
	 */
	public void scrollTo(File scrollToFile)
	{
		scrollTo(scrollToFile, _IS_DIR_MUST_EXIST);
	}

	/**
	 * Attempts to scroll to the GUI of the specified ScanCriterion in 
	 * the shared SC ToC panel.
	 * @param mustExist When {@code true} and no corresponding ScanCriterion
	 * exists yet, a dialog is put up allowing the user to scroll-to the directory.
	 * @see Associator_Path#show(File) 
	 */
	private void scrollTo(File scrollToFile, boolean mustExist)
	{
		if(scrollToFile == null)
			return; //!GUARD
		
		assert scrollToFile.isAbsolute();
		
		Associator_Path assocPath = getAssocPath();
		if(assocPath.has(scrollToFile))
		{////SC exists, just show it
			assocPath.view();
			assocPath.show(scrollToFile);
		}
		else
		{////
			if(mustExist)
			{/////up comes the dialog picker!
				YDialog_Fb_FolderChooser.showScrollDialog(getFilesBrowser(), scrollToFile);
			}
			else
			{
				assocPath.view();
				// Deferred to a later event so that view() takes effect before show() runs.
				SwingUtilities.invokeLater(()->getAssocPath().show(scrollToFile));
			}
		}
	}

	private Associator_Path getAssocPath()
	{
		return (Associator_Path)getFilesBrowser().getAssociatorCast(EAssociation.PATH);
	}

	
	
	@Deprecated
	public void show(final File f)
	{
		show(f, null);
	}
	
	
	@Deprecated
	public void show(final File f, final EWhenFolderContainsNoFile whenNoFile)
	{
		if(f == null)
			return; //!GUARD
		
		assert f.isAbsolute();
		
		Associator_Path assocPath = getAssocPath();
		/**
		 * Either portal or actual SC whose directory.
		 */
		String[] piNames;
		// A portal that leads into exactly one path shows that path instead of itself.
		if(FolderUtil.isPortal(f) && (piNames = FolderUtil.getPortalIntoPathNames(f)).length == 1)
		{
			assocPath.show(new File(piNames[0]));
		}
		else if(assocPath.has(f) || whenNoFile == null)
		{
			assocPath.show(f);
		}
		else
		{
			switch (whenNoFile) {
			case DIR_PICKER:
				YDialog_Fb_FolderChooser.showScrollDialog(getFilesBrowser(), f);
				break;
			case CREATE_SC:
				assocPath.add(f.getAbsolutePath());
				// The one-argument show passes a null whenNoFile, so this call shows f and does
				// not come back here.
				show(f);
				break;
			case IGNORE_DO_NOTHING:
				GuiUtil.beep();
				break;
			// FOLLOW_TO_FIRST_GRANDCHILD_FILE reaches here and does nothing.
			default:
				break;
			}
		}
	}
	
}//endclass
