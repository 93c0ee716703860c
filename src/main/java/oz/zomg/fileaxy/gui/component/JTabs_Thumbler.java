/*
 * The main bottom-placed, wrapping tab pane, with one tab per EView: a filler, About, and one view
 * per association. Association tabs show the component of the browser's associator, and About
 * hosts the JTabs_Secondary created here. Each selection change shows the secondary tabs when
 * About is chosen and records the last two main tabs for snapBack. It then disables the chosen tab
 * while painting immediately, wakes its sleep-wakeable and puts the other tabs to sleep, asks the
 * searcher to search again, and re-enables the tab. Tab index equals enum ordinal throughout.
 */
package oz.zomg.fileaxy.gui.component;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oz.zomg.fileaxy._common.gui.factory.ComponentStubFactory;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.associator.SleepWakeable;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.gui.panel.about.JPanel_AboutWizImpOpt;

public class JTabs_Thumbler extends JTabbedPane
	implements FilesBrowser.Provider, ChangeListener
	{
	/**
	 * This prefix makes a tooltip render two sizes smaller through HTML SMALL tags.
	 */
	private static final String _HTML_S2 = "<HTML><SMALL><SMALL>";
	private static final boolean _IS_SWING_HIDING_TIP_WHEN_USER_CLICKS = false;
	
	public enum EView {
		FILLER_TAB("", null,null),
		ABOUT_TAB("About", Constants.ICON_OPTION, _HTML_S2 + "View application information and settings"), 
		PATH_TAB(EAssociation.PATH),
		FOLDER_TAB(EAssociation.FOLDER), 
		KIND_TAB(EAssociation.KIND), 
		CALENDAR_TAB(EAssociation.CALENDAR),
		ALPHANUM_TAB(EAssociation.ALPHANUM),
		REORDER_TAB(EAssociation.REORDER), 
		DUPLICATES_TAB(EAssociation.DUPLICATES),
		SIMILAR_TAB(EAssociation.SIMILAR),
		SEARCH_TAB(EAssociation.SEARCH), 
		;
		/**
		 * Cached so lookups do not clone the values() array each time.
		 */
		private static final EView[] ENUMS = values();
		private final String fText;
		private final String fTipText;
		private final Icon fIcon;
		private final EAssociation fAssociation;
		private final boolean fIsToolBarNeeded;
		/**
		 * Association-backed views take their title, tooltip description and icon from the
		 * association and always need the toolbar.
		 */
		private EView(final EAssociation purp) {
			fText = purp.getText();
			fTipText = _HTML_S2 + purp.getDescription();
			fIcon = purp.getIcon();
			fAssociation = purp;
			fIsToolBarNeeded = true;
			}
		private EView(final String text, final Icon icon, final String tipText) {
			fText = text;
			fTipText = tipText;
			fIcon = icon;
			fAssociation = null;
			fIsToolBarNeeded = false;
			}
		/**
		 * Association views reuse the browser's associator component. Only the filler and About
		 * are built here, and any other view without an association throws.
		 */
		private Component create(FilesBrowser regfiFrame, JTabs_Secondary wtf) {
			if (fAssociation != null) {
				return regfiFrame.getAssociator(fAssociation).getComponent();
				}
			else {
				switch (this) {
					case FILLER_TAB: { return ComponentStubFactory.create(); }
					case ABOUT_TAB: { return new JPanel_AboutWizImpOpt(regfiFrame, wtf); }
					default: { throw new IllegalArgumentException(); }
					}
				}
			}
		public boolean isToolBarNeeded() {
			return fIsToolBarNeeded;
			}
		public EAssociation getAssociatorPurpose() {
			return fAssociation;
			}
		@Override
		public String toString() {
			return fText;
			}
		/**
		 * This is a linear search that returns null when no view matches. Passing null returns
		 * FILLER_TAB, the first view whose association is null.
		 */
		public static EView search(EAssociation purpose) {
			for (EView e : ENUMS) {
				if (e.fAssociation == purpose) return e;
				}
			return null;
			}
		}
	/*
	=========================================
	*		Instance
	*=========================================
	*/ 
	private final EView fPrevTabs[];
	public final JTabs_Secondary jTabs_Secondary;
	/*
	=========================================
	*		Constructor
	*=========================================
	*/ 
	public JTabs_Thumbler(FilesBrowser regfiFrame) {
		super(SwingConstants.BOTTOM, JTabbedPane.WRAP_TAB_LAYOUT);
		// Slot 0 holds the current main tab and slot 1 the one before it, both null until
		// selections happen.
		fPrevTabs = new EView[2];
		set(regfiFrame);
		setVisible(false);
		setFocusable(false);
		long nu = 0L;
		// Created before the loop because the About tab's panel receives it.
		jTabs_Secondary = new JTabs_Secondary(regfiFrame);
		for (final EView e : EView.ENUMS) {
			final Component c = e.create(regfiFrame, jTabs_Secondary);
			// Each title gets a trailing space.
			final String cText = Concat.toStr(e.toString() , ' ');
			addTab(cText, e.fIcon, c, null);
			}
		// Registered after all tabs exist, so the selection JTabbedPane makes when the first tab
		// is added does not reach stateChanged.
		addChangeListener(this);
		}
	/*
	=========================================
	*		Nav
	*=========================================
	*/ 
	public void snapBack() {
		// Returns to the tab shown before the current one, or to PATH_TAB if no earlier tab was
		// recorded.
		final EView history = fPrevTabs[1];
		if (history != null) {
			setSelectedTab(history);
			}
		else  {
			setSelectedTab(EView.PATH_TAB);
			}
		}
	/*
	=========================================
	*		Setters
	*=========================================
	*/ 
	public void setSelectedTab(EView enou) {
		assert (enou != null);
		setSelectedIndex(enou.ordinal());
		}
	public EView getSelectedTab() {
		return EView.ENUMS[getSelectedIndex()];
		}
	private void changeTo(final Component c0) {
		assert SwingUtilities.isEventDispatchThread();
		for (int i = 0; i < getTabCount(); i++) {
			final Component c1 = getComponentAt(i);
			if (c1 instanceof SleepWakeable.SleepWakeProvidable) {
				final SleepWakeable fungible = ((SleepWakeable.SleepWakeProvidable)c1).provideSleepWakeable();
				// Every sleep-wakeable tab except c0 sleeps. Only tabs whose state differs are
				// switched, so repeated calls do not sleep or wake anything twice.
				final boolean isSleep = c1 != c0;
				if (fungible.isSleeping() != isSleep) {
					if (isSleep) fungible.sleep();
					else fungible.wake();
					}
				}
			}
		// Runs after the sleep and wake pass, on every tab change.
		provideFilesBrowser().getSearcher().doSearchAgain();
		}
	/*
	=========================================
	*		Listening impl
	*=========================================
	*/ 
	@Override
	public void stateChanged(ChangeEvent evt) {
		// -	Handle 'About' tab state
		//		-	STATE:	Just went to 1st secondary view
		//				OR	Is 1st secondary view
		//	ACTION:	Bring to front secondary view
		//			Disable its 1st tab
		final EView currentMainTab = getSelectedTab();
		if (currentMainTab == EView.ABOUT_TAB) {
			// Index 0 is the secondary filler, meaning no real secondary tab is selected yet, so
			// the persisted one is restored.
			if (jTabs_Secondary.getSelectedIndex() == 0) {
				JTabs_Secondary.ESecondaryTab current2Tab = provideFilesBrowser().getPersister().recallSelected_SecondaryTab();
				jTabs_Secondary.setSelectedTab(current2Tab);
				}
			jTabs_Secondary.setEnabledAt(0, false);
			jTabs_Secondary.setVisible(true);
			}
		// History shifts only on a real change. For example, [PATH_TAB, null] becomes [KIND_TAB,
		// PATH_TAB] when KIND_TAB is selected, and reselecting KIND_TAB leaves it unchanged.
		if (currentMainTab != fPrevTabs[0]) {
			// ---- old
			System.arraycopy(fPrevTabs, 0, fPrevTabs, 1, fPrevTabs.length - 1);
			// ---- new
			fPrevTabs[0] = currentMainTab;
			}
		final int selectedIdx = getSelectedIndex();
		// The chosen tab stays disabled through the immediate paint and the sleep, wake and search
		// work, then is re-enabled below.
		setEnabledAt(selectedIdx, false);
		// ======================
		GuiUtil.paintImmediately(this);
		changeTo(getSelectedComponent());
		// ======================
		setEnabledAt(selectedIdx, true);
		}
	}
