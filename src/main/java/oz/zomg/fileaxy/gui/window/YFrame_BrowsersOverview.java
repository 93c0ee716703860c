/*
 * A frame that appears when there are at least two Browsers. It minimizes every Browser and lists
 * the imported-paths table of each non-empty Browser under a header. The header holds a check box,
 * or a trash label, plus an optional "Last seen" note. Clicking a table row re-shows every checked
 * Browser, scrolls the clicked table's Browser to its selected file, brings it to the front, and
 * closes the frame. Show All re-shows the listed Browsers. Cancel re-shows the Browsers that were
 * visible before and fronts the focus Browser. Only one overview is kept: showOnly restores and
 * disposes any existing one first.
 */
package oz.zomg.fileaxy.gui.window;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Objects;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import oz.zomg.fileaxy._common.gui.EventConsumer;
import oz.zomg.fileaxy._common.gui.factory.ButtonFactory;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.factory.JScrollPaneFactory_;
import oz.zomg.fileaxy._common.gui.impl.JButton_Cancel;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.gui.window.ECloseBehavior;
import oz.zomg.fileaxy._common.gui.window.YFrame;
import oz.zomg.fileaxy._common.gui.window.YWindow;
import oz.zomg.fileaxy._common.io.Drive;
import oz.zomg.fileaxy._common.io.MsWinDriveUnMount;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy.browser.BrowserFactory;
import oz.zomg.fileaxy.browser.Browsers;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Inventory;
import oz.zomg.fileaxy.browser.PathsImported;
import oz.zomg.fileaxy.browser.Ui;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.folder.FolderCentral;
import oz.zomg.fileaxy.gui.cell.TableModel_Imported;
import oz.zomg.fileaxy.gui.icon.FileaxyIcon;

/**
 * Provides a Dialog listing all imported paths for all open Browsers.  Allows easy switching between Browsers and paths.
 */
public class YFrame_BrowsersOverview extends YFrame implements ActionListener {
  private static final boolean _IS_SHOW_MULTIPLE_BROWSER = true;
  private static final boolean _IS_NEW_BROWSER_CAPABLE = false;
  private static final boolean _IS_UGLY_PROOF_UBUNTU_DIALOG_WORKAROUND = false;

  private final AbstractButton ab_Cancel          = new JButton_Cancel( true );
  private final AbstractButton ab_NewBrowser      = new ButtonUtil.JButton_( "New", "Create a new window", Constants.ICON_APPLICATION );
  private final AbstractButton ab_ShowAllBrowsers = new ButtonUtil.JButton_( "Show All", "Make every Browser visible again" );

  /**
   * One table model per non-empty Browser. Show All also uses this array to find the Browsers to
   * re-show.
   */
  private final TableModel_Imported[] fTmis;
  /**
   * The Browsers, other than the focus one, that were not minimized when the overview opened.
   * Cancel re-shows them.
   */
  private final FilesBrowser[]        fOnCancelShowFbs;
  private final FilesBrowser          fOnCancelFocusFb;

  private YFrame_BrowsersOverview( FilesBrowser cancelFocusFb, FilesBrowser[] cancelShowFbs, TableModel_Imported[] importedList ) {
    super( "Browser Import Overview", FileaxyIcon::createImage );
    fTmis            = importedList;
    fOnCancelShowFbs = cancelShowFbs;
    fOnCancelFocusFb = cancelFocusFb;

    // A fixed-width strut at the top makes pack() size the frame at least this wide, since the
    // scroll pane never scrolls horizontally.
    final Component comp_StrutHoriz = Box.createHorizontalStrut( 1256 );

    final JPanel_ jPanel_Center = JPanelFactory.createTopFlowJPanel();

    for ( TableModel_Imported tmi : importedList ) {
      final JPanel_   panel      =
          JPanelFactory.createLineBoxedJPanel()
          .add( Box.createHorizontalStrut( 18 ) )
          .add( tmi.getJTable() );

      // Each Browser contributes a header row followed by its table, indented by an 18-pixel
      // strut.
      jPanel_Center.add( _createHeader( tmi.getPathsImported().getFilesBrowser() ) ).add( panel ).addSlop();
    }

    final JScrollPane jScrollPane = JScrollPaneFactory_.create(
        jPanel_Center,
        JScrollPaneFactory_.EScrollPolicy.VERT_AS_NEEDED__HORIZ_NONE,
        JScrollPaneFactory_.EUsingInternalBorder.NONE,
        JScrollPaneFactory_.ERequestFocusLater.VERTICAL, 40
    );

    final JPanel_    gridPanel = JPanelFactory.createCenterFlowJPanel()
         .add( ab_Cancel )
         .addSlop()
         .add( ab_ShowAllBrowsers )
         .addSlop()
         ;

    gridPanel.add( (Component)null );

    add( comp_StrutHoriz, BorderLayout.NORTH ).add( jScrollPane, BorderLayout.CENTER ).add( gridPanel, BorderLayout.SOUTH );
    pack();
    setLocationByPlatform( true );

    // Cancel is wired to restoreNonMinimized only when there is a focus Browser to return to.
    if ( cancelFocusFb != null ) {
      ab_Cancel.addActionListener( this );
    }
    ButtonFactory.conformDefault( ab_ShowAllBrowsers );
    ab_ShowAllBrowsers.addActionListener( this );
    ab_NewBrowser.addActionListener( this );

    // Each table gets its own press listener, bound to its own model, so doClicked knows which
    // Browser was clicked.
    for ( TableModel_Imported tmi : importedList ) {
      final MouseListener listener = EventConsumer.mousePressed( ( mousePressed ) -> doClicked( mousePressed, tmi ) );
      tmi.getJTable().addMouseListener( listener );
    }

    setDefaultCloseOperation( ECloseBehavior.DISPOSE_ON_CLOSE );
  }

  /**
   * Used for Browsers whose inventory holds trashed files. A plain label replaces the check box,
   * so such Browsers cannot be chosen to show alongside another.
   */
  private static Component _createBrowserLabel( FilesBrowser fb , boolean isTrash ) {
    final Icon   icon         = isTrash ? Constants.ICON_FOLDER_TRASH : Constants.ICON_APPLICATION;
    final Color  color        = isTrash ? Constants.COLOR_TRASHED :  Color.DARK_GRAY;
    final JLabel comp_Label = new JLabel( fb.toString(), icon, SwingConstants.LEFT );
    comp_Label.setFont( Constants.FONT_SANS_13 );
    comp_Label.setForeground( color );

    return comp_Label;
  }

  /**
   * The Browser is attached to the check box so doClicked can find the Browser behind each checked
   * box.
   */
  private static Component _createBrowserCheck( FilesBrowser fb ) {
    final ButtonUtil.JCheck comp_Check = new ButtonUtil.JCheck( fb.toString(), "<HTML>Select to also show this window when<BR>clicking another Browser's folder" );
    comp_Check.setFocusable( false );
    GuiUtil.putDuckType( comp_Check, FilesBrowser.class, fb );
    return comp_Check;
  }

  /**
   * A "Last seen" label is returned only in one case. The drive-last-seen flag must be on, the
   * Browser must import exactly one root, and that root folder must not exist. The drive must also
   * be known and its last-seen time must pass the threshold. In every other case it returns null,
   * and that null is placed in the header's east slot. The age shown is the current time minus the
   * last-seen time, and the tooltip gives the exact date.
   */
  private static Component _createLastSeenComponent( FilesBrowser fb ) {
    if ( MsWinDriveUnMount.IS_DRIVE_LAST_SEEN ) {
      final String[] rootNames = fb.getPathsImported().getRootPathNames();
      if ( rootNames.length == 1 ) {
        final String rootPathName = rootNames[ 0 ];
        if ( ! FolderCentral.getFolder( rootPathName ).isExists() ) {
          final Drive drive;
          final MsWinDriveUnMount driveUnMount = MsWinDriveUnMount.INSTANCE;
          if ( ( drive = driveUnMount.getDrive( rootPathName ) ) != null ) {
            final long lastSeenModified = drive.getLastSeenEpochMillisec();
            if ( lastSeenModified > 347133600000L ) { // only if after 1981
              final long        age          = System.currentTimeMillis() - lastSeenModified;
              final String      strAge       = TimeUtil.humanizeAge( age );
              final String      text         = Concat.toStr( "Last seen ", strAge );
              final JLabel      jLabel       = new JLabel( text, SwingConstants.RIGHT );
              jLabel.setToolTipText( TimeUtil.humanizeDateTime( lastSeenModified ) );
              jLabel.setForeground( Constants.COLOR_NON_EXIST );
              return jLabel;
            }
          }
        }
      }
    }
    return null;
  }

  private static Component _createHeader( FilesBrowser fb ) {
    final Inventory  inv        = fb.getInventory();
    // A Browser with any trashed file gets the label; all others get a check box.
    final Component  comp_Title = inv.anyMatch( RfPredicates.RF_TRASHED_PREDICATE ) ? _createBrowserLabel( fb, true ) : _createBrowserCheck( fb );
    final Component  comp_Time  = _createLastSeenComponent( fb );
    return JPanelFactory.createBorderPanel().add( comp_Title, BorderLayout.WEST ).add( comp_Time, BorderLayout.EAST );
  }

  /**
   * Popup-menu triggers are ignored. Checked Browsers are re-shown before the clicked Browser is
   * scrolled and fronted, so the clicked one ends up on top.
   */
  private void doClicked( MouseEvent event, TableModel_Imported selected ) {
    if ( ! GuiUtil.isPopupMenuTrigger( event ) ) {
      ContainerUtil.deepChildStream( ButtonUtil.JCheck.class, getContentPane() )
                   .filter( AbstractButton::isSelected )
                   .map( ( jCheck ) -> GuiUtil.< FilesBrowser >getDuckType( jCheck, FilesBrowser.class ) )
                   .filter( Objects::nonNull )
                   .map( FilesBrowser::getUi )
                   .forEach( Ui::showBrowser );

      final File         file      = selected.getSingleSelection();
      final FilesBrowser fb       = selected.getPathsImported().getFilesBrowser();

      fb.getScrollery().scrollTo( file );
      fb.getUi().toFront();
      dispose();
    }
  }

  /**
   * Also called by showOnly on a stale overview before disposing it, so its Browsers are not left
   * minimized.
   */
  private void restoreNonMinimized() {
    Stream.of( fOnCancelShowFbs ).map( FilesBrowser::getUi ).forEach( Ui::showBrowser );

    if ( fOnCancelFocusFb != null ) {
      fOnCancelFocusFb.getUi().toFront();
    }
  }

  /* ********************************************************* *
   * COMPONENT INTERFACES
   * ********************************************************* */

  @Override
  public void actionPerformed( ActionEvent actionEvent ) {
    final Object source = actionEvent.getSource();
    // Only Browsers that have a table are re-shown. Browsers with an empty inventory stay
    // minimized.
    if ( source == ab_ShowAllBrowsers ) {
      Stream.of( fTmis )
            .map( TableModel_Imported::getPathsImported )
            .map( ( pp ) -> pp.getFilesBrowser() )
            .map( FilesBrowser::getUi )
            .forEach( Ui::showBrowser );
      dispose();
    } else if ( source == ab_NewBrowser ) {
      BrowserFactory.create();
      dispose();
    } else if ( source == ab_Cancel ) {
      // This branch restores the Browsers but does not dispose the frame.
      restoreNonMinimized();
    }
  }


  /**
   * Minimizes every Browser and shows a frame listing the imported paths of each non-empty Browser.  Clicking a file
   * in a table scrolls its Browser to that file and brings it to the front.
   */
  public static void showOnly( FilesBrowser fb ) {
    // exit if < 2 remaining Browsers
    if ( Browsers.countRemaining() < 2 ) {
      return;
    }

    // dispose any open overview after restoring its Browsers
    YWindow.streamInstances( YFrame_BrowsersOverview.class )
                     .peek( YFrame_BrowsersOverview::restoreNonMinimized )
                     .forEach( YWindow::dispose );

    // remember the other visible Browsers to restore on cancel
    final FilesBrowser[] visible_s =
        Browsers.stream()
                .filter( ( fb_i ) -> ( fb_i != fb ) )
                .map( FilesBrowser::getUi )
                .filter( Fn.not( Ui::isMinimized ) )
                .map( Ui::getFilesBrowser )
                .toArray( Browsers.ARRAY_FACTORY )
                ;

    // This must run after visible_s is captured, because the peek minimizes every Browser,
    // including the focus one and any empty ones, as the array is built. Only non-empty
    // inventories survive. Their imported paths are sorted by natural order and wrapped in table
    // models.
    final TableModel_Imported[] tms =
        Browsers.stream()
                .map( FilesBrowser::getUi )
                .peek( Ui::minimizeBrowser )
                .map( Ui::getFilesBrowser )
                .map( FilesBrowser::getInventory )
                .filter( Fn.not( Inventory::isEmpty ) )
                .map( Inventory::getFilesBrowser )
                .map( FilesBrowser::getPathsImported )
                .sorted()
                .map( TableModel_Imported::new )
                .toArray( TableModel_Imported[]::new )
                ;

    // With no tables, every Browser stays minimized and a warning beep sounds. With one table,
    // that Browser is re-shown instead of opening a frame. With two or more tables, the overview
    // opens.
    switch ( tms.length ) {
      case 0: GuiUtil.beepWarn();  break;
      case 1: GuiUtil.beepWarn();  tms[ 0 ].getFilesBrowser().getUi().showBrowser();  break;
      default: new YFrame_BrowsersOverview( fb, visible_s, tms ).showWithinScreen();
    }
  }
}
