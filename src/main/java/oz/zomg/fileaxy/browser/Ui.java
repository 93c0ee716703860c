/*
 * Owns one files-browser window and routes the FilesBrowser's requests to the panels inside it.
 * Search terms and hits go to the view tools, task progress goes to the progress panel inside
 * those tools, and tab selection goes to the thumbler tabs. As a ChangeListener it keeps tool and
 * splitter visibility in step with the selected tab. As a Memorium listener it writes window
 * geometry, minimized state, tab and splitter position into Properties. Window-state changes are
 * mostly queued onto the event dispatch thread. Static helpers show context popups and find the
 * FilesBrowser that owns a component.
 */
package oz.zomg.fileaxy.browser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.event.Memorium;
import oz.zomg.fileaxy._common.gui.Providers;
import oz.zomg.fileaxy._common.gui.TheRepVal;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.AwtAccessorUtil;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy.browser.associator.Associatable;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.ui.FileControllable;
import oz.zomg.fileaxy.gui.component.JTabs_Secondary;
import oz.zomg.fileaxy.gui.component.JTabs_Thumbler;
import oz.zomg.fileaxy.gui.menu.file.JMenu_Fb_DefineRfSelection;
import oz.zomg.fileaxy.gui.menu.file.JMenu_Fb_Rf;
import oz.zomg.fileaxy.gui.menu.file.JMenu_Fb_RfsSelected;
import oz.zomg.fileaxy.gui.panel.JPanel_SleepWakeable;
import oz.zomg.fileaxy.gui.panel.tool.JPanel_Selected;
import oz.zomg.fileaxy.gui.panel.tool.JPanel_TaskProgress;
import oz.zomg.fileaxy.gui.panel.tool.JPanel_ViewTools;
import oz.zomg.fileaxy.gui.window.YFrame_FilesBrowser;

public class Ui extends AFBer implements Memorium.Listenable, ChangeListener, Design.GrUi {

    private static final boolean _IS_TIP_FULLY_OPAQUE = true;

    static {
        // INITIALIZE SOME TIP STUFF
        ToolTipManager _manager = ToolTipManager.sharedInstance();
        // Runs once, when the class loads, and changes the shared ToolTipManager for every tooltip
        // in the JVM. With Swing's default of 750 ms, tips now wait 1500 ms before appearing.
        _manager.setInitialDelay( 2 * _manager.getInitialDelay() );
        // With Swing's default dismiss delay of 4000 ms, a tip now stays up for 20000 ms.
        _manager.setDismissDelay( 5 * _manager.getDismissDelay() );
    }

    private final YFrame_FilesBrowser yFrame_FilesBrowser;
    private final JTabs_Thumbler jTabs_Thumbler;
    private final JPanel_ViewTools jPanel_ViewTools;
    private final JPanel_TaskProgress jPanel_TaskProgress;

    Ui( FilesBrowser filesBrowser ) {
        super( filesBrowser );

        // BUILD UI...

        // last params here are just bits the views want handles to...
        JPanel_Selected jPanel_Selected = new JPanel_Selected( filesBrowser );

        // jPanel_ViewTools is assigned inside the argument list, so the frame and this class share
        // the same view-tools panel; jTabs_Thumbler can only be read after the frame has built it.
        yFrame_FilesBrowser = new YFrame_FilesBrowser( filesBrowser
                , jPanel_ViewTools = new JPanel_ViewTools( filesBrowser )
                , jPanel_Selected
        );
        jTabs_Thumbler = yFrame_FilesBrowser.jTabs_Thumbler;

        jPanel_TaskProgress = jPanel_ViewTools.getTaskProgressPanel();

        // The change listener is not yet registered, so stateChanged cannot set the starting
        // visibility; an initial ABOUT tab must hide the tools here.
        if ( jTabs_Thumbler.getSelectedTab() == JTabs_Thumbler.EView.ABOUT_TAB )
            showTools( false );

        // Subscribes to memorial notifications, which arrive in notify(Properties).
        filesBrowser.getNotifications().getPublisher_Memorial().addListenerWeakly( this );

        jTabs_Thumbler.addChangeListener( this );

        // Built only for its side effects: it binds command keys to the root pane and the listed
        // popups. No reference to it is kept.
        new CommandKeys( filesBrowser, this
                , yFrame_FilesBrowser.getRootPane()
                , jPanel_ViewTools.jPopper_Application
                , jPanel_ViewTools.jPopper_Selection
                , jPanel_ViewTools.jPopper_Options
                , jPanel_Selected.jPopper_MoveCopyUndo
        );
    }

    /**
     * True only when the frame is already visible and the caller is off the event dispatch thread.
     * Before the frame is shown, work from other threads may still touch it directly.
     */
    boolean mustDefer() {
        return yFrame_FilesBrowser.isVisible() && ! SwingUtilities.isEventDispatchThread();
    }

    public <T> void invokeLater( T details, BiConsumer<FilesBrowser, T> c ) {
        // getFilesBrowser() is evaluated when the queued task runs, not when invokeLater is
        // called.
        SwingUtilities.invokeLater( () -> c.accept( getFilesBrowser(), details ) );
    }

    public Window getOwningWindow() {
        // Revalidate, repaint, unleak and the UiUtil helpers all act on this delegate window
        // rather than on the frame wrapper.
        return yFrame_FilesBrowser.getDelegateWindow();
    }

    public void toFront() {
        showBrowser( true );
    }

    public void revalidateBrowser() {
        TheRepVal.validate( getOwningWindow() );
    }

    public void repaintBrowser() {
        TheRepVal.repaint( getOwningWindow() );
    }

    public boolean isMinimized() {
        // A STATE THAT ALSO CARRIES MAXIMIZED BITS COUNTS AS MINIMIZED TOO...
        return ( yFrame_FilesBrowser.getExtendedState() & Frame.ICONIFIED ) != 0;
    }

    public void minimizeBrowser() {
        // Replaces the whole extended state with ICONIFIED, dropping any maximized bits. It is
        // queued so callers on any thread can use it.
        SwingUtilities.invokeLater( () -> yFrame_FilesBrowser.setExtendedState( Frame.ICONIFIED ) );
    }

    void hideBrowser() {
        yFrame_FilesBrowser.setVisible( false );
    }

    public void showBrowser() {
        showBrowser( false /* !! bringToFront */);
    }

    /**
     * Clears only the ICONIFIED bit, so the maximized bits survive; a state of 7 becomes 6 and the
     * window restores maximized. Raising to front happens only on the toFront path.
     */
    private void showBrowser( final boolean bringToFront ) {
        SwingUtilities.invokeLater( () -> {
            final YFrame_FilesBrowser theFrame = yFrame_FilesBrowser;
            if ( ( theFrame.getExtendedState() & Frame.ICONIFIED ) != 0 )
                theFrame.setExtendedState( theFrame.getExtendedState() & ~Frame.ICONIFIED );
            theFrame.setVisible( true );
            if ( bringToFront ) {
                theFrame.toFront();
            }
        } );
    }

    void nudgeBrowser() {
        final Point point = yFrame_FilesBrowser.getLocation();
        // Shifts the frame 12 px right and 12 px down, for example from (100,50) to (112,62). This
        // runs on the calling thread, not queued.
        point.translate( 12, 12 );
        yFrame_FilesBrowser.setLocation( point );
    }

    void disposeBrowser() {
        yFrame_FilesBrowser.dispose();
    }

    /**
     * Empties the content pane and root pane of the owning JFrame through nilContainer, content
     * first. A window that is not a JFrame is left untouched.
     */
    void unleak() {
        final Window owningWindow = getOwningWindow();
        if ( owningWindow instanceof JFrame ) {
            final JFrame jFrame = (JFrame) owningWindow;

            final Container contentPane = jFrame.getContentPane();
            if ( contentPane instanceof JComponent )
                AwtAccessorUtil.nilContainer( (JComponent) contentPane );

            AwtAccessorUtil.nilContainer( jFrame.getRootPane() );
        }
    }

    public void clearSearch() {
        // Clears the terms first, then the hits.
        clearSearchTerms();
        clearSearchHits();
    }

    void clearSearchTerms() {
        jPanel_ViewTools.clearSearchTerms();
    }

    void clearSearchHits() {
        jPanel_ViewTools.clearSearchHits();
    }

    void setSearchHits( Regfi[] hits ) {
        jPanel_ViewTools.setSearchHits( hits );
    }

    public Regfi[] getSearchHits() {
        return jPanel_ViewTools.getSearchHits();
    }

    public boolean hasSearchHits() {
        // Relies on getSearchHits returning an array, possibly empty, rather than null.
        return getSearchHits().length != 0;
    }

    void showSearchSubmitter( boolean highlite ) {
        jPanel_ViewTools.showSearchSubmitter( highlite );
    }

    public void progressBegin( Tasklette.Taskable t ) {
        jPanel_TaskProgress.progressBegin( t );
    }

    public void progressEnd( Tasklette.Taskable t ) {
        jPanel_TaskProgress.progressEnd( t );
    }

    public void setProgress( Tasklette.Taskable t, int value, int maximum ) {
        jPanel_TaskProgress.setProgress( t, value, maximum );
    }

    public Associatable getSelectedAssociator() {
        // The selected tab names an association purpose, and the FilesBrowser supplies the
        // associator for that purpose.
        final JTabs_Thumbler.EView eTab = getSelectedTab();
        final EAssociation eAssociation = eTab.getAssociatorPurpose();
        return getFilesBrowser().getAssociator( eAssociation );
    }

    // TABBING

    public JTabs_Thumbler.EView getSelectedTab() {
        return jTabs_Thumbler.getSelectedTab();
    }

    /**
     * Walks from the current index in one direction and selects the first enabled tab, skipping
     * disabled ones. With 5 tabs and index 4 selected, going forward tests index 5, fails, and
     * falls back to ABOUT; going back from index 0 falls back to SEARCH. An index of -1 (nothing
     * selected) makes a forward scan start at 0.
     */
    private void nextTab( boolean forward ) {
        final JTabbedPane jTabbedPane = jTabs_Thumbler;
        int index = jTabbedPane.getSelectedIndex();

        if ( forward ) {
            while ( ++index < jTabbedPane.getTabCount() ) {
                if ( jTabbedPane.isEnabledAt( index ) ) {
                    jTabbedPane.setSelectedIndex( index );
                    return;
                }
            }

            // NO ENABLED TAB AFTER THIS ONE, WRAP TO ABOUT...
            showTab( JTabs_Thumbler.EView.ABOUT_TAB );

        } else {
            while ( --index >= 0 ) {
                if ( jTabbedPane.isEnabledAt( index ) ) {
                    jTabbedPane.setSelectedIndex( index );
                    return;
                }
            }

            // NO ENABLED TAB BEFORE THIS ONE, WRAP TO SEARCH...
            showTab( JTabs_Thumbler.EView.SEARCH_TAB );
        }
    }

    void showSecondaryTab( JTabs_Secondary.ESecondaryTab tabSecondary ) {
        jTabs_Thumbler.jTabs_Secondary.setSelectedTab( tabSecondary );
    }

    /**
     * Selects the tab first, then disables tab 0 and makes the tab pane visible.
     */
    void showTab( final JTabs_Thumbler.EView eTabToSelect ) {
        jTabs_Thumbler.setSelectedTab( eTabToSelect );
        jTabs_Thumbler.setEnabledAt( 0, false );
        jTabs_Thumbler.setVisible( true );
    }

    public void snapBackTab() {
        jTabs_Thumbler.snapBack();
    }
    private void showTools( boolean yep ) {
        jPanel_ViewTools.setVisible( yep );
    }

    /**
     * Swaps the associated-tool panel's contents for this associator's components. The help-box
     * flag recalled from the persister is passed along. The panel is invalidated only if
     * components were removed or added, so switching from empty to empty causes no layout pass.
     */
    public void setAssociatorTool( final Associatable associator ) {
        final Container jPanel_AssociatedTool = jPanel_ViewTools.jPanel_AssociatedTool;

        final boolean isOverwriting = jPanel_AssociatedTool.getComponentCount() != 0;

        if ( isOverwriting )
            jPanel_AssociatedTool.removeAll();

        final boolean recallIsHelpBoxVisible = associator.getFilesBrowser().getPersister().recallIsHelpBoxVisible();
        associator.addToolComponents( jPanel_AssociatedTool, recallIsHelpBoxVisible );

        if ( isOverwriting || jPanel_AssociatedTool.getComponentCount() != 0 )
            jPanel_AssociatedTool.invalidate();
    }

    public void setSplitterBarOrientation( boolean save ) {
        // The choice is persisted before it is applied. true gives HORIZONTAL_SPLIT and false
        // gives VERTICAL_SPLIT.
        getFilesBrowser().getPersister().setSplitterBarOrientation( save );

        final int otn = save ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT;
        yFrame_FilesBrowser.jSplitPane_Convertible.setOrientation( otn );
    }

    /**
     * Collects the Regfi of each FileControllable child of the selected tab whose minimized flag
     * equals thatAreMini. A selected component that is not a Container yields NO_RFS.
     */
    public Regfi[] copyMaxiMinimized( boolean thatAreMini ) {
        final Component selectedComponent = jTabs_Thumbler.getSelectedComponent();

        if ( selectedComponent instanceof Container ) {

            final Predicate<FileControllable> predicate = FileControllable::isMinimized;

            return Stream.of( ContainerUtil.getChildren( Component.class, (Container) selectedComponent ) )
                    .filter( FileControllable.class::isInstance )
                    .map( FileControllable.class::cast )
                    .filter( thatAreMini ? predicate : predicate.negate() )
                    .map( FileControllable::provideRf )
                    .toArray( Regfi.ARRAY_FACTORY );

        }

        return Regfi.NO_RFS;
    }

    /**
     * LOOK DOWN THE SHAFT OF THE CONTAINER'S FOURTH WALL...
     */
    Regfi scanForAnchoringRf() {
        // Samples the selected panel on a grid, row by row, starting half an icon in from the
        // top-left corner. Steps are 10 px down and 30 px across. With an icon size of 64, it
        // tests (32,32), (62,32) and so on, then (32,42). It returns the first file control found
        // that is not minimized, or any file control when there are no search hits. It returns
        // null if the tab is not a JPanel_SleepWakeable or no point qualifies.
        final Component selectedComponent = jTabs_Thumbler.getSelectedComponent();
        if ( selectedComponent instanceof JPanel_SleepWakeable ) {

            final Container container = (Container) selectedComponent;
            final int cWidth = container.getWidth();
            final int cHeight = container.getHeight();

            final int iconWidth = getFilesBrowser().getPersister().getIconHxW() / 2;

            for ( int pixY = iconWidth, pixYStep = 10; pixY < cHeight; pixY += pixYStep )
                for ( int pixX = iconWidth, pixXStep = 30/*3 x 10*/; pixX < cWidth; pixX += pixXStep ) {
                    // findComponentAt returns the deepest component at that point, so a thumbnail
                    // nested inside wrappers is still reached.
                    final Component deepComponent = container.findComponentAt( pixX, pixY );
                    if ( deepComponent instanceof FileControllable.Providable ) {
                        final FileControllable fc = ( (FileControllable.Providable) deepComponent ).provideFileControllable();
                        if ( ! fc.isMinimized() || !hasSearchHits() )
                            return fc.provideRf();
                    }
                }
        }

        return null;
    }

    @Override

    public void notify( final Properties props ) {

        // Bounds are written as y for top and x for left, all as decimal strings, and the tab is
        // stored by its enum name.
        final Rectangle windowRect = yFrame_FilesBrowser.getBounds();

        props.setProperty( "window.top.pix", String.valueOf( windowRect.y ) );
        props.setProperty( "window.left.pix", String.valueOf( windowRect.x ) );

        props.setProperty( "window.width.pix", String.valueOf( windowRect.width ) );
        props.setProperty( "window.height.pix", String.valueOf( windowRect.height ) );

        props.setProperty( "window.is.minimize", String.valueOf( isMinimized() ) );

        props.setProperty( "window.tab.name", getSelectedTab().name() );

        final int convertibleSplitPixel = yFrame_FilesBrowser.jSplitPane_Convertible.getConvertibleSplitPixel();
        props.setProperty( "window.splitter.pix", String.valueOf( convertibleSplitPixel ) );
    }

    @Override

    public void stateChanged( ChangeEvent e ) {
        // Only tab changes from the thumbler matter. Both the splitter's second side and the tool
        // bar follow the tab's isToolBarNeeded.
        if ( e.getSource() == jTabs_Thumbler ) {
            final JTabs_Thumbler.EView selectedTab = getSelectedTab();

            yFrame_FilesBrowser.jSplitPane_Convertible.setBothSidesOfSplitVisible( selectedTab.isToolBarNeeded() );

            showTools( selectedTab.isToolBarNeeded() );

            if ( selectedTab == JTabs_Thumbler.EView.SEARCH_TAB ) {
                showSearchSubmitter( true );
            }
        }
    }

    @Override public String toString() {
        // Returns the frame's title, so logs and lists show the window title.
        return yFrame_FilesBrowser.getTitle();
    }

    public JMenu_ createContextualSelectionPopup( boolean anchorsOnly, MouseEvent mouseEvent ) {
        final FilesBrowser filesBrowser = getFilesBrowser();
        final int selectionCount = filesBrowser.getInventory().getSelectionCount();

        // With anchorsOnly, the raw selection count picks the menu; otherwise any count above 0
        // becomes 2. For example, count 1 with anchorsOnly gives the single-file menu, and count 1
        // without it gives the multi-selection menu. Case 1 relies on copySelectedRfs holding at
        // least one element.
        final int selectionMechanism = anchorsOnly ?
                selectionCount :
                ( selectionCount == 0 ? 0 : 2 )
                ;

        switch ( selectionMechanism ) {
            case 0:
                return new JMenu_Fb_DefineRfSelection( filesBrowser, mouseEvent );
            case 1:
                return new JMenu_Fb_Rf( filesBrowser, mouseEvent, filesBrowser.getInventory().copySelectedRfs()[ 0 ] );
            default:
                return new JMenu_Fb_RfsSelected( filesBrowser, mouseEvent, null );
        }
    }

    /**
     * SHOW APPROPRIATE POPUP A COMPONENT
     * IS INVOLVED IN HANDLING IDENTIFIED MOUSE EVENT ... IF WARRANTED
     *
     * @param e       THE MOUSE EVENT TO CHECK FOR POPUP ACTION INDICATION ...
     * @return WAS POPUP SHOWN ?
     */
    public static boolean showPopupIfNecessary( final MouseEvent e, SeriesControllable seriesControllable ) {
        // Passes alwaysShow as false, so a popup appears only on the platform's popup trigger.
        return showPopupIfNecessary( false, e, seriesControllable );
    }

    public static boolean showPopupIfNecessary( boolean alwaysShow, final MouseEvent e, SeriesControllable seriesControllable ) {
        if ( alwaysShow || GuiUtil.isPopupMenuTrigger( e ) ) {
            final Object eventSource = e.getSource();
            // The popup is anchored to the event source when it is a Component; otherwise the
            // series controllable's component is used. A null menu shows nothing and returns
            // false.
            final Component component = eventSource instanceof Component ?
                    (Component) eventSource :
                    seriesControllable.getComponent()
                    ;

            final JMenu_ jMenu_ = seriesControllable.createContextMenu( e );
            if ( jMenu_ != null ) {
                jMenu_.showPopup( component, e );
                return true;
            }
        }
        return false;
    }

    public static FilesBrowser getParentFilesBrowser( Component component ) {
        // Goes from component to window to the window's reference, then to its FilesBrowser. It
        // returns null when any link is not of the expected type.
        final Window window = SwingUtilities.windowForComponent( component );
        if ( window instanceof Providers.ReferenceProvidable ) {
            final Object referenceProvide = ( (Providers.ReferenceProvidable) window ).provideReference();
            if ( referenceProvide instanceof FilesBrowser.Providable )
                return ( (FilesBrowser.Providable) referenceProvide ).provideFilesBrowser();
        }
        return null;
    }

}
