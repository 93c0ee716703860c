/*
 * Keeps the reorder view: selected files get toggle controllers in an include series controller
 * keyed 0, deselected files go to the current excluder, and further excluders are standby groups
 * held in the same drop panel. Selection notifications and wake() move controllers between these
 * groups so the include group tracks the current selection. A drag-and-drop comparator ranks files
 * by their on-screen position, include group first. The constructor must create the include
 * controller before calling associateNewScrm, because new keys come from the controller count and
 * setCurrentExcluder rejects key 0.
 */
package oz.zomg.fileaxy.browser.associator;

import java.awt.Component;
import java.awt.Container;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.ButtonGroup;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import oz.zomg.fileaxy._common.cache.CachedInteger;
import oz.zomg.fileaxy._common.event.Selectator;
import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.impl.JButton_DismissableHelp;
import oz.zomg.fileaxy._common.gui.impl.JPanel_NeverEmpty;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.gui.util.OrderedGuiUtil;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyable;
import oz.zomg.fileaxy._common.keyvalue.ValuesKeyedLists;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.browser.Persister;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.browser.series.SeriesController_Reorder;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.core.file.ui.FileControllable;
import oz.zomg.fileaxy.core.file.ui.JToggle_FileController;
import oz.zomg.fileaxy.gui.factory.ToolButtonFactory;
import oz.zomg.fileaxy.gui.panel.JPanel_OFD_Scrollable;
import oz.zomg.fileaxy.gui.panel.JPanel_SleepWakeable;
import oz.zomg.fileaxy.task.CancelTask_GatherFileInfo;

public class Associator_Reorder extends AAssociator_Series< Integer > {
    /* include SC indexed as 0, first excluder SC indexed as 1, etc.  excluders added on user request,
     *      but onto the same single container as the include pane.
     */
    private static final Comparator< Component >    _SC_COMPONENT_COMPARATOR    //TODO  is it better to make a null-safe OrderedGuiUtil version?
               = OrderedGuiUtil.COMPONENT_TO_STRING_CASELESS_COMPARATOR;
    /**
     * Map returned by getScMap: key 0 holds the include controller and higher keys hold excluders,
     * the current one and any standbys.
     */
    private final Map< Integer, SeriesControllable > fIndex_to_SeriesControlMap;
    /**
     * Outermost component handed out by getComponent; it wraps the scroll pane built in the
     * constructor.
     */
    private final Container                         fContainer_sleepWake = new JPanel_SleepWakeable( this );
    /**
     * Single panel that holds the component of every series controller, include and excluders
     * alike.
     */
    private final Container                         jPanel_orderedFileDrop;
    /**
     * Passed to each excluder controller on creation; the include controller gets null instead.
     */
    private final ButtonGroup                       fExcluderButtonGroup = new ButtonGroup();
    //
    private final SeriesController_Reorder          fIncludeSc;
    /**
     * Deselected files land here; replaced through setCurrentExcluder, which also updates the UI
     * excluder flags.
     */
    private SeriesController_Reorder                mCurrentExcluderSc;
    
    
    
    Associator_Reorder(
        FilesBrowser  filesBrowser )
    {
        // super
        super( filesBrowser,
            RfComparators.ESortBy.ALPHANUMERIC,
            EnumSet.allOf( RfComparators.ESortBy.class ),
            Integer.class,
            new _RfDnD_Comparator( filesBrowser ),
            _SC_COMPONENT_COMPARATOR );
        fIndex_to_SeriesControlMap = getScMap();
        jPanel_orderedFileDrop = new JPanel_OFD_Scrollable( filesBrowser, this, _SC_COMPONENT_COMPARATOR );
        // The help text is given to JPanel_NeverEmpty together with the drop panel rather than
        // added to it.
        Component c_help = ViewTabUiFactory.createHelpComponent( getPurpose(),
            "Only selected files appear here for renaming with a series prefix and numbering<BR>"
         +  "Drag selected files into the desired order before clicking [Reorder]<BR>"
         +  "Excluded files appear in standby groups until cleared or swapped" );
        JPanel_NeverEmpty jPanel_neverEmpty = new JPanel_NeverEmpty( jPanel_orderedFileDrop, c_help, true );
        // With no horizontal scrollbar, content wider than the viewport is not scrolled sideways.
        JScrollPane       c_scrollPane      = new JScrollPane( jPanel_neverEmpty,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
        fContainer_sleepWake.add( c_scrollPane );
        // sc - index 0
        fIncludeSc = new SeriesController_Reorder( filesBrowser, null, 0 );
        fIndex_to_SeriesControlMap.put( CachedInteger.ZERO, fIncludeSc );
        jPanel_orderedFileDrop.add( fIncludeSc.getComponent() );
        // sc - index 1
        setCurrentExcluder( associateNewScrm() );
    }
    
    
    
    @Override
    public final EAssociation  getPurpose() { return EAssociation.REORDER; }
    
    /**
     * Slop spacers split the tools into two clusters: reselect and view-includes, then the
     * excluder chooser and its help button.
     */
    @Override
    public void  addToolComponents(
        Container  container,
        boolean    helpIsOn )
    {
        container.add( GuiFactory.createSlop() );
        container.add( ToolButtonFactory.createReorderMore_ReselectButton( this ) );
        container.add( ToolButtonFactory.createReorderMore_ViewIncludesButton( this ) );
        container.add( GuiFactory.createSlop() );
        container.add( ToolButtonFactory.createReorderMore_SelectExcluderPopper( this ) );
        container.add( new JButton_DismissableHelp( JButton_DismissableHelp.EBorder.WEST, "<HTML>Choose a standby Excluder<BR>group or add more", helpIsOn ) );
    }

    /**
     * reset() runs first, then the selection is cleared and the tab snaps back, so the view is
     * rebuilt from an empty selection.
     */
    public void  reselect() {
        reset();
        getFilesBrowser().getCommander().selectNone();
        getFilesBrowser().getUi().snapBackTab();
    }

    /**
     * The new key is the current controller count; if two controllers exist, the new excluder is
     * keyed 2, and its component joins the drop panel after the existing ones.
     */
    public final SeriesController_Reorder  associateNewScrm() {
        Integer                         index = CachedInteger.valueOf( getSeriesControllerCount() );
        SeriesController_Reorder  sc = new SeriesController_Reorder( getFilesBrowser(), fExcluderButtonGroup, index );
        fIndex_to_SeriesControlMap.put( index, sc );
        jPanel_orderedFileDrop.add( sc.getComponent() );
        return sc;
    }

    /**
     * Re-passing the current excluder skips the off step and just sets its flag on again; the
     * assert rejects null and the include controller.
     */
    public final void  setCurrentExcluder(
        final SeriesController_Reorder  scrm )
    {
        assert scrm != null  &&  scrm.getIndex() != 0;
        if ( mCurrentExcluderSc != null  &&  mCurrentExcluderSc != scrm ) {
            mCurrentExcluderSc.setUiExcluder( false );
        }
        mCurrentExcluderSc = scrm;
        scrm.setUiExcluder( true );
    }
    
    public SeriesControllable  getCurrentExcluder() { return mCurrentExcluderSc; }

    public SeriesController_Reorder  getIncludeSC() { return fIncludeSc; }
    
    /**
     * Checks only the include controller.
     */
    private boolean  isInclude(
        final Regfi  rf )
    {
        return fIncludeSc.getAssociation( rf ) != null;
    }
    
    /**
     * Checks only the current excluder, not standby excluders.
     */
    private boolean  isExclude(
        final Regfi  rf )
    {
        return mCurrentExcluderSc.getAssociation( rf ) != null;
    }
    
    /**
     * Only controllers placed in the include group start selected; controllers created for an
     * excluder start unselected.
     */
    private FileControllable  createAndAddAnAssociation(
        final Persister            persister,
        final SeriesControllable   sc,
        final Regfi                rf )
    {
        FileControllable  fController = new JToggle_FileController( rf, persister, "Drag to move" );
        if ( sc == fIncludeSc ) {
            fController.setSelected( true );
        }
        // Every controller's drag gestures go to the include container's listener, whichever group
        // holds it, so that container must implement DragGestureListener or the cast throws.
        DragSource.getDefaultDragSource()
            .createDefaultDragGestureRecognizer( fController.getComponent(),
                DnDConstants.ACTION_MOVE, (DragGestureListener) fIncludeSc.getContainer() );
        sc.associate( rf, fController );
        sc.getContainer().add( fController.getComponent() );
        return fController;
    }
    
    /**
     * A null controller does nothing. The rf is detached from the old group before the new
     * association, and adding the component to the new container also removes it from its former
     * Swing parent.
     */
    private void   moveAnAssociation(
        final FileControllable    fController,
        final SeriesControllable  oldSc,
        final SeriesControllable  newSc )
    {
        if ( fController != null ) {
            Regfi  rf = fController.provideRf();
            oldSc.disassoc_AnyRemain( new Regfi[] { rf } );
            //
            newSc.associate( rf, fController );
            newSc.getContainer().add( fController.getComponent() );
        }
    }

    /**
     * Rebuilds the groups from the inventory's selection, sorted alphanumerically so new include
     * controllers are appended in a stable order.
     */
    @Override
    public synchronized void  wake() {
        super.wake();
        Inventory  inventory = getFilesBrowser().getInventory();
        Persister  persister = getFilesBrowser().getPersister();
        // wake as though would notify( ESelect.SELECT ).
        Regfi[]  selection = ( ! inventory.isSelection() ) ? Regfi.NO_RFS
                                             : inventory.streamSelected().sorted( RfComparators.ALPHANUM_SEQUENCE_COMPARATOR )
                                                    .toArray( Regfi.ARRAY_FACTORY );
        // A selected rf found in the current excluder or a standby excluder is moved back and
        // reselected. A selected rf found in no SC gets a new include controller.
        for ( Regfi rf : selection ) {
            // A hit in the current excluder is handled first; otherwise a file already included is
            // left alone, and one found in neither is searched for among the standbys.
            FileControllable  fController = mCurrentExcluderSc.getAssociation( rf );
            if ( fController == null ) {
                if ( fIncludeSc.getAssociation( rf ) == null ) {
                    SeriesControllable  otherSc = getOtherAssociationSc( mCurrentExcluderSc.getIndex(), rf );
                    if ( otherSc != null ) {
                        FileControllable  otherController = otherSc.getAssociation( rf );
                        moveAnAssociation( otherController, otherSc, fIncludeSc );
                        // Reselect after the move so the second loop below does not send it back
                        // to the excluder.
                        otherController.setSelected( true );
                    } else {
                        createAndAddAnAssociation( persister, fIncludeSc, rf );
                    }
                }
            } else {
                moveAnAssociation( fController, mCurrentExcluderSc, fIncludeSc );
                fController.setSelected( true );
            }
        }
        // Collect into an array before moving so the include group's contents are not changed
        // while the stream reads them; every unselected include controller, such as one the user
        // toggled off, moves to the current excluder.
        for (
            FileControllable  fc : Stream.of( fIncludeSc.copyRfs() ).map( fIncludeSc::getAssociation )
                .filter( Fn.not( FileControllable::isSelected ))
                .toArray( FileControllable[]::new ))
        {
            moveAnAssociation( fc, fIncludeSc, mCurrentExcluderSc );
        }
        //
        shuffledRefresh();
    }

    @Override
    void  wakingAssociate(
        final Regfi[]  associating_rfs )
    {
        // File info is gathered first; reset is passed as one handler, and the other runs
        // wakingAssociateInformed through GuiUtil.conditionallyInvokeLater.
        CancelTask_GatherFileInfo.assess( this, associating_rfs,
                        this::reset,
                        ( fb_,rfs_ ) -> GuiUtil.conditionallyInvokeLater( () -> wakingAssociateInformed( rfs_ )));
    }
    
    private void  wakingAssociateInformed(
        final Regfi[]  associating_rfs )
    {
        // enforce the user-level rf order
        Regfi[]    rfs = associating_rfs.clone();
        Arrays.sort( rfs, RfComparators.ALPHANUM_SEQUENCE_COMPARATOR );
        Inventory  inventory = getFilesBrowser().getInventory();
        Persister  persister = getFilesBrowser().getPersister();
        for ( Regfi rf : rfs ) {
            // Adds only files still selected and in neither the include nor the current excluder,
            // as getSeriesControllable checks only those two.
            if ( inventory.isSelected( rf )  &&  getSeriesControllable( rf ) == null ) {
                createAndAddAnAssociation( persister, fIncludeSc, rf );
            }
        }
    }

    /**
     * Grouping by key gives each controller a single disassoc call. Example: a in include, b in
     * current excluder 1, c in standby 2 gives {0:[a], 1:[b], 2:[c]} and three calls.
     */
    @Override
    void  wakingDisassoc(
        final Regfi[]  rfs )
    {
        // group the rfs by the index of their containing sc
        final int                                 excluderIndex = mCurrentExcluderSc.getIndex();
        final ValuesKeyable< Integer, Regfi >  multiRfByScIndex = new ValuesKeyedLists<>( ValuesKeyable.EOrdering.HASH_CODE, Regfi.class );
        for ( Regfi rf : rfs ) {
            // Include membership is checked first, so a file found there is never looked for
            // elsewhere.
            if ( isInclude( rf ) ) {
                multiRfByScIndex.addMulti( CachedInteger.ZERO, rf );
                continue;
            }
            if ( isExclude( rf ) ) {
                multiRfByScIndex.addMulti( CachedInteger.valueOf( excluderIndex ), rf );
                continue;
            }
            // A file in neither active group is added under the key of every standby excluder that
            // holds it.
            for ( Map.Entry< Integer, SeriesControllable > e : fIndex_to_SeriesControlMap.entrySet() ) {
                SeriesControllable sc = e.getValue();
                if ( sc == fIncludeSc || sc == mCurrentExcluderSc ) {
                    continue;
                }
                if ( sc.getAssociation(  rf ) != null ) {
                    multiRfByScIndex.addMulti( e.getKey(), rf );
                }
            }
        }
        // with rfs grouped by scs, tell the scs!
        for ( Map.Entry< Integer, Collection< Regfi > > e : multiRfByScIndex.iterateMapEntries() ) {
            fIndex_to_SeriesControlMap.get( e.getKey() ).disassoc_AnyRemain( RfUtil.createArray( e.getValue() ));
        }
    }
    
    @Override
    public Component  getComponent() { return fContainer_sleepWake; }
    
    /**
     * Reports only the include or the current excluder, checked in that order; a file held only by
     * a standby excluder gives null.
     */
    @Override
    public SeriesControllable getSeriesControllable(
        final Regfi  rf )
    {
        SeriesControllable  sc = fIncludeSc.getAssociation( rf ) != null ? fIncludeSc :
                                 mCurrentExcluderSc.getAssociation( rf ) != null ? mCurrentExcluderSc : null;
        return sc;
    }

    /**
     * Empty groups are hidden, and invalidate marks both containers so the next validation lays
     * them out again.
     */
    private void   shuffledRefresh() {
        fIncludeSc.refreshDescriptiveText();
        mCurrentExcluderSc.refreshDescriptiveText();
        fIncludeSc.getContainer().setVisible( ! fIncludeSc.isEmpty() );
        mCurrentExcluderSc.getContainer().setVisible( ! mCurrentExcluderSc.isEmpty() );
        fIncludeSc.getContainer().invalidate();
        mCurrentExcluderSc.getContainer().invalidate();
    }
    
    @Override
    public void  notify(
        final Selectator.ESelect   select,
        final Regfi[]              rfs )
    {
        // While sleeping, the groups are not touched, but super.notify still runs.
        if ( ! isSleeping() ) {
            switch ( select ) {
                // Order per file: current excluder hit moves to include, existing include is
                // skipped, a standby hit moves to include, otherwise a new selected include
                // controller is created. Unlike wake(), moved controllers are not reselected here.
                case SELECT: {
                        int  excluderIndex = mCurrentExcluderSc.getIndex();
                        for ( Regfi rf : rfs ) {
                            // excluder swap takes priority
                            FileControllable  fController = mCurrentExcluderSc.getAssociation( rf );
                            if ( fController != null ) {
                                moveAnAssociation( fController, mCurrentExcluderSc, fIncludeSc );
                                continue;
                            }
                            if ( isInclude( rf ) ) {  // already part of the active include sc
                                continue;  //TODO move it top in the visual list!  space, vertical centering, gradients for scs, etc.  lots of pish posh
                            }
                            // rf was formerly excluded for a different excluder than the current one
                            SeriesControllable  otherSc = getOtherAssociationSc( excluderIndex,  rf );
                            if ( otherSc != null ) {
                                moveAnAssociation( otherSc.getAssociation( rf ),  otherSc, fIncludeSc );
                            } else {
                                createAndAddAnAssociation( getFilesBrowser().getPersister(),  fIncludeSc, rf );
                            }
                        }
                        shuffledRefresh();
                    } break;
                // An include hit moves to the current excluder and one already there is skipped;
                // any other file gets a new, unselected controller in the current excluder.
                case DESELECT: {
                        for ( Regfi rf : rfs ) {
                            // reversed include swap takes priority
                            FileControllable  fController = fIncludeSc.getAssociation( rf );
                            if ( fController != null ) {
                                moveAnAssociation( fController, fIncludeSc, mCurrentExcluderSc );
                                continue;
                            }
                            if ( isExclude( rf ) ) {
                                continue;
                            }
                            createAndAddAnAssociation( getFilesBrowser().getPersister(),  mCurrentExcluderSc, rf );
                        }
                        shuffledRefresh();
                    } break;
                default:
                    break;
            }
        }
        super.notify( select, rfs );
    }
    /**
     * Returns the first standby excluder holding rf in the map's iteration order, skipping include
     * and current excluder, or null if none.
     */
    private SeriesControllable  getOtherAssociationSc(
        final int  excluderIndex,
        final Regfi  rf )
    {
        for ( SeriesControllable sc : fIndex_to_SeriesControlMap.values() ) {
            if ( sc == fIncludeSc || sc == mCurrentExcluderSc ) {
                continue;
            }
            if ( sc.getAssociation( rf ) != null ) {
                return sc;
            }
        }
        return null;
    }
    private Integer  getOtherAssociationIndex(
        final Regfi  rf )
    {
        for ( Map.Entry< Integer, SeriesControllable > e : fIndex_to_SeriesControlMap.entrySet() ) {
            SeriesControllable  sc = e.getValue();
            if ( sc == fIncludeSc || sc == mCurrentExcluderSc ) {
                continue;
            }
            if ( sc.getAssociation( rf ) != null ) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Stops after the refresh if fewer than two controllers exist or the browser is closing;
     * otherwise key 1 becomes the current excluder again.
     */
    @Override
    public void  reset() {
        super.reset();
        //
        shuffledRefresh();
        if ( getSeriesControllerCount() < 2  ||  getFilesBrowser().isClosing() ) {
            return;
        }
        setCurrentExcluder(  (SeriesController_Reorder) fIndex_to_SeriesControlMap.get( CachedInteger.ONE ) );
        // The map entries for the slice from key 2 to the controller count, the standby excluders,
        // are removed.
        for ( Integer i : CachedInteger.slice( 2, getSeriesControllerCount() ) ) {
            fIndex_to_SeriesControlMap.remove( i );
        }
    }
    
    
    /** Orders rfs by their on-screen position, include SC before the current excluder SC.
     */
    private static class  _RfDnD_Comparator implements Comparator< Regfi > {
        /**
         * Looked up at compare time because the comparator is built inside the super(...)
         * arguments, where this cannot be referenced yet.
         */
        private final FilesBrowser  fFilesBrowser;
        
        private _RfDnD_Comparator(
            final FilesBrowser  filesBrowser )
        {
            fFilesBrowser = filesBrowser;
        }

        @Override
        public int  compare(
            final Regfi  rfA,
            final Regfi  rfB )
        {
            if ( rfA == rfB ) {
                return 0;
            }
            // The associator is fetched again on each call, so the comparator always reads its
            // current groups.
            Associator_Reorder associator = (Associator_Reorder) fFilesBrowser.getAssociatorCast( EAssociation.REORDER );
            SeriesControllable  sc_A = associator.getSeriesControllable( rfA );
            SeriesControllable  sc_B = associator.getSeriesControllable( rfB );
            // Two files in no group compare equal.
            if ( sc_A == null  &&  sc_B == null ) {
                return 0;
            }
            // When the two rfs sit in different SCs, an rf in the include SC sorts first and an rf
            // with no SC sorts last.
            if ( sc_A != sc_B ) {  // crossing between
                // Examples: A in include and B in excluder gives -1; A in excluder and B with no
                // group gives -1; A with no group and B in include gives 1; A in excluder and B in
                // include gives 1.
                return ( sc_A == associator.fIncludeSc  ||  sc_B == null ) ? -1 : 1;
            }
            // Reached only when both files sit in the same group, include or current excluder;
            // they are then ranked by component position in that group's container.
            boolean             isInclude = sc_A == associator.fIncludeSc;
            SeriesControllable  sc = isInclude ? associator.fIncludeSc : associator.mCurrentExcluderSc;
            Container           container = isInclude ? associator.fIncludeSc.getContainer() : associator.mCurrentExcluderSc.getContainer();
            return Integer.compare( _getIndex( sc.getAssociation( rfA ).getComponent(),  container ),
                                    _getIndex( sc.getAssociation( rfB ).getComponent(),  container ) );
        }
        
        /**
         * Linear scan of the container's children; a component that is not a child gives -1 and so
         * sorts before every found component.
         */
        private static int  _getIndex(
            final Component  component,
            final Container  container )
        {
            for ( int i = 0, imax = container.getComponentCount();  i < imax;  ++i ) {
                if ( component == container.getComponent( i ) ) {
                    return i;
                }
            }
            return -1;
        }

    }
}
