/*
 * Static helpers that act across every FilesBrowser from Browsers.stream(), mostly by calling each
 * browser's Ui. They lay out and minimize browsers at launch, minimize browsers whose imports are
 * all in a given set, repaint, and tidy all windows. They also highlight a file in each browser
 * holding it and list the frames tracked by YWindow. Most window changes reach the event dispatch
 * thread through Ui methods that queue their work.
 */
package oz.zomg.fileaxy.browser;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Window;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.gui.window.YWindow;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.associator.SleepWakeable;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfCentral;
import oz.zomg.fileaxy.core.file.ui.FileControllable;
import oz.zomg.fileaxy.gui.window.YFrame_BrowsersOverview;
import oz.zomg.fileaxy.gui.window.YFrame_FilesBrowser;

public class UiUtil implements Design.Utility {
    private UiUtil() {
    }

    /**
     * Makes display take the _doMinimizeAndShow path.
     */
    private static final boolean _IS_SIMPLY_SHOWING_ONLY_SLIGHTLY_SLOWER = true;
    /**
     * Gates the final minimizing step in minimize.
     */
    private static final boolean _IS_MINIMIZE_WINDOW_WHEN_ALL_ITS_IMPORTS_UNAVAILABLE = true;
    private static final boolean _IS_RECALL_MINIMIZES_WINDOW = true;
    private static final boolean _IS_RECALL_MINIMIZES_WINDOW_BUT_FASTER = true;
    private static final boolean _IS_MAC_MINIMIZE_SLOWLY_ANIMATED_AND_NOT_GROUPABLE = true;
    private static final boolean _DEBUG = false;

    public static String getSelectionBasedUserNote( FilesBrowser filesBrowser ) {
        final String recallUserNote = filesBrowser.getPersister().recallUserNote();
        // An empty recalled note falls back to the inventory count as formatted by
        // StrUtil.formatWhole.
        final String nuValue = ! recallUserNote.isEmpty() ? recallUserNote
                : StrUtil.formatWhole( filesBrowser.getInventory().getCount() );

        return Concat.toStr( "Cloned selection from ", nuValue );
    }

    public static void minimize( Set<String> importRis ) {
        // Only browsers not recalled as minimized are candidates.
        final Set<FilesBrowser> unminimized = Browsers.stream()
                .map( FilesBrowser::getPersister )
                .filter( Fn.not( Persister::recallIsMinimized ) )
                .map( Persister::getFilesBrowser )
                .collect( SetFactory.into() );

        if ( ! unminimized.isEmpty() ) {
            // A browser is kept when every one of its imported paths is in importRis; a browser
            // with no imports is kept too, since anyMatch on empty is false. For example, with
            // importRis {p}, A importing {p} is kept, while B importing {p,q} is not.
            final Set<FilesBrowser> satiated = unminimized.stream()
                    .filter( unminimized::contains )
                    .map( FilesBrowser::getPathsImported )
                    .filter( ris -> ! ris.stream().anyMatch( Fn.not( importRis::contains ) ) )
                    .map( AFBer::getFilesBrowser )
                    .collect( SetFactory.into() );

            // Nothing is minimized when every candidate qualifies. Otherwise the qualifying
            // browsers with non-empty inventories are minimized.
            if ( unminimized.size() != satiated.size() ) {
                if ( _IS_MINIMIZE_WINDOW_WHEN_ALL_ITS_IMPORTS_UNAVAILABLE ) {

                    satiated.stream()
                            .map( FilesBrowser::getInventory )
                            .filter( Fn.not( Inventory::isEmpty ) )
                            .map( AFBer::getFilesBrowser )
                            .map( FilesBrowser::getUi )
                            .forEach( Ui::minimizeBrowser );
                }
            }
        }
    }

    /**
     * SHOWS THE GIVEN BROWSERS, THOSE RECALLED AS MINIMIZED ARE SHOWN THEN MINIMIZED ...
     *
     * @param launches THE BROWSERS TO DISPLAY
     */
    public static void display( final List<FilesBrowser> launches ) {
        if ( _IS_SIMPLY_SHOWING_ONLY_SLIGHTLY_SLOWER ) {
            _doMinimizeAndShow( launches );
        } else {
            _doDisplay( launches );
        }
    }

    private static void _doDisplay( final List<FilesBrowser> launches ) {
    }

    private static void _doMinimizeAndShow( final List<FilesBrowser> launches ) {
        // Collectors.toMap throws IllegalStateException if a browser appears twice in launches.
        final Map<FilesBrowser, Rectangle> geoms = launches.stream()
                .map( FilesBrowser::getPersister )
                .collect( Collectors.toMap( Persister::getFilesBrowser, Persister::recallFrameLocation ) );

        // ORDER BY BOTTOM EDGE OF RECALLED FRAME BOUNDS
        final Comparator<FilesBrowser> comparator = (l, r) -> {
            // For example, (y=100,h=600) has bottom 700 and sorts after (y=0,h=500), which has
            // bottom 500.
            final Rectangle geomL = geoms.get( l );
            final Rectangle geomR = geoms.get( r );
            return Integer.compare( geomL.y + geomL.height, geomR.y + geomR.height );
        };

        // An empty browser is shown even when it was recalled as minimized.
        final Predicate<FilesBrowser> wantsShowing = fb -> ! fb.getPersister().recallIsMinimized()
                || fb.getInventory().isEmpty();

        // For each browser to be minimized, four EDT tasks are queued in order: shrink to 16x16 at
        // the origin, show, minimize, then restore the recalled bounds. Each browser's steps are
        // queued before the next browser's.
        launches.stream()
                .filter( wantsShowing.negate() )
                .sorted( comparator )
                .map( FilesBrowser::getUi )
                .peek( ui -> SwingUtilities.invokeLater( () -> ui.getOwningWindow().setBounds( 0, 0, 16, 16 ) ) )
                .peek( Ui::showBrowser )
                .peek( Ui::minimizeBrowser )
                .map( AFBer::getFilesBrowser )
                .forEach( fb -> SwingUtilities.invokeLater( () -> fb.getUi().getOwningWindow().setBounds( geoms.get( fb ) ) ) );

        // The filter stops count from skipping the peeks, so every wanted browser is still shown.
        final boolean someShowing = launches.stream()
                .filter( wantsShowing )
                .sorted( comparator )
                .map( FilesBrowser::getUi )
                .peek( Ui::showBrowser )
                .count() != 0;

        if ( ! someShowing ) {
            // With no browser left showing, control passes to the browsers-overview frame.
            YFrame_BrowsersOverview.showOnly( null );
        }
    }

    public static void repaintAll() {
        Browsers.stream().map( FilesBrowser::getUi ).forEach( Ui::repaintBrowser );
    }

    public static void repaintAny( Regfi[] rfs2Hilite ) {
        // Repaints only browsers whose inventory holds at least one of the given files.
        Browsers.stream()
                .map( FilesBrowser::getInventory )
                .filter( inventory -> inventory.containsAny( rfs2Hilite ) )
                .map( AFBer::getFilesBrowser )
                .map( FilesBrowser::getUi )
                .forEach( Ui::repaintBrowser );
    }

    public static void tidyAll() {
        // Graying happens before minimizing is queued, so isMinimized still reflects the current
        // window states.
        if ( PlatformUtil.IS_JVM_ON_MAC ) {
            _grayNonMinimized();
        }
        Browsers.stream()
                .map( FilesBrowser::getUi )
                .forEach( Ui::minimizeBrowser );
        // Each commander, in turn, switches to the search tab, minimizes all, then selects none.
        Browsers.stream()
                .map( FilesBrowser::getCommander )
                .peek( comm -> comm.viewTab( EAssociation.SEARCH ) )
                .peek( Commander::minimizeAll )
                .forEach( Commander::selectNone );
    }

    private static void _grayNonMinimized() {
        Browsers.stream()
                .map( FilesBrowser::getUi )
                .filter( Fn.not( Ui::isMinimized ) )
                .map( Ui::getOwningWindow )
                .map( RootPaneContainer.class::cast )
                .map( RootPaneContainer::getContentPane )
                .forEach( comp -> GuiUtil.hilite( comp, Color.GRAY ) );
    }

    /**
     * FILES BROWSERS AS TRACKED BY THE YWINDOW MANAGER ...
     *
     * @param showable WHEN FALSE, LIMIT TO SHOWING ONLY
     */
    static FilesBrowser[] getAwtTrackedFilesBrowsers( boolean showable ) {
        // true lists all tracked frames, and false lists only those currently showing.
        final Stream<YFrame_FilesBrowser> filesBrowserStream = showable ?
                YWindow.streamInstances( YFrame_FilesBrowser.class )
                :
                YWindow.streamInstances( YFrame_FilesBrowser.class, Window::isShowing )
                ;
        return filesBrowserStream
                .map( YFrame_FilesBrowser::provideFilesBrowser )
                .toArray( Browsers.ARRAY_FACTORY );
    }

    private static final boolean _IO_HILITES_FC = true;

    public static void hiliteAll( final Path ioPath ) {
        // Resolves the path to its Regfi through RfCentral, then highlights it like any other
        // file.
        hiliteAll( RfCentral.getRf( ioPath ) );
    }

    /**
     * Paints the file control's component in Constants.COLOR_READ.
     */
    private static final Consumer<FileControllable> _FC_READ_HILITE_CONSUMER = fc ->
            GuiUtil.hilite( fc.getComponent(), Constants.COLOR_READ );

    public static void hiliteAll( Regfi rf ) {
        _withSelectedAssociator( rf, _FC_READ_HILITE_CONSUMER );
    }

    private static void _withSelectedAssociator( Regfi rf, Consumer<FileControllable> fcReadHiliteConsumer ) {
        // For each browser whose inventory contains rf, takes the selected tab's associator and
        // skips it if null or sleeping. The consumer is then applied to that associator's file
        // controls for rf, which is passed as a one-element array.
        GuiUtil.conditionallyInvokeLater( () ->

                Browsers.stream()
                        .map( FilesBrowser::getInventory )
                        .filter( inv -> inv.contains( rf ) )
                        .map( AFBer::getFilesBrowser )
                        .map( FilesBrowser::getUi )
                        .map( Ui::getSelectedAssociator )
                        .filter( Objects::nonNull )
                        .filter( Fn.not( SleepWakeable::isSleeping ) )
                        .forEach( associator -> {
                            associator.forEach( Util.createArrayWrapper( Regfi.class, rf ),
                                    fcReadHiliteConsumer );
                        } )
        );
    }

}
