/*
 * A modal dialog that lists preview keys (path names) and removes the selected ones from the named
 * icon stores. The constructor strips the longest shared prefix from the keys and shows it once in
 * a label. It then preselects the given keys. The prefix is added back whenever full paths are
 * needed. A toggle popper builds a menu of partitions and the home path. Picking an item schedules
 * doSelectOnlyMissing, which reselects the entries under that path whose files are missing, or
 * every entry when the partition itself is absent. The OK button, relabelled "Remove Selection",
 * runs doDeleteKeys and then closes the dialog.
 */
package oz.zomg.fileaxy.gui.window;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.factory.JScrollPaneFactory_;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.gui.impl.JToggle_Popper;
import oz.zomg.fileaxy._common.gui.impl.YDialog_Modal;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.gui.util.JListUtil;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.store.Retrieval;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfCentral;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.gui.icon.IconStoresService;

/**
 * Remove Keys/Previews Dialog
 */
class YDialog_Mod_IconStoreKeys extends YDialog_Modal implements ActionListener, ListSelectionListener {
  /**
   * Fetched once when the class loads and shared by every instance of this dialog.
   */
  private static final IconStoresService _STORES_SERVICE = TheApplication.INSTANCE.getIconStoresService();
  private static final boolean          _IS_PARTITION_AUDIT         = true;
  private static final boolean          _IS_AUDIT_ALL_VIA_UNIX_ROOT = false;

  private final AbstractButton   ab_VolumePopper;
  /**
   * The delete button is the superclass's OK button, so both names refer to the same object, and
   * actionPerformed compares the event source against it.
   */
  private final AbstractButton   ab_DeleteKeys       = ab_Ok;
  private final JLabel           jLabel_Selection    = new JLabel( "", SwingConstants.RIGHT );
  private final JList< String >  jList_Keys;

  /**
   * Names of the stores whose keys are filtered when the selection is deleted.
   */
  private final String[] fFromStoreNames;
  /**
   * The prefix removed from every displayed key. getCommonPrefixConcatenator puts it back in front
   * of a key to rebuild the full path.
   */
  private final String   fCommonPrefix;

  YDialog_Mod_IconStoreKeys( Window parent, String[] fromStoreNames, String[] keys, String[] selKeys ) {
    super(
        parent, "Remove Previews", YDialog_Modal.EResizable.ENABLE, YDialog_Modal.ESouthPanel.CANCEL_OK,
        new ButtonUtil.JButton_( "Remove Selection", "Multiple selections with modifer keys [Shift] [Alt/Opt] [Ctrl] [Cmd]", Constants.ICON_TRASH, Constants.DISABLE_ICON_TRASH )
    );
    fFromStoreNames = fromStoreNames;

    // This must run before the JList is built and before the selection is applied, because it
    // truncates both arrays in place. The list then shows the short keys, and the short selected
    // keys still compare equal to them.
    fCommonPrefix = _getCommonPrefixAndTruncate( keys, selKeys );

    ab_VolumePopper = new JToggle_Popper( Constants.ICON_MISSING_FILE, Constants.DISABLE_ICON_FILE,
                                          "Select only missing files in a single " + Constants.PARTITION, this::createSelectOnlyPartsMenu );
    // With no keys there are no paths to choose a partition from, so the popper is hidden.
    ab_VolumePopper.setVisible( keys.length != 0 );
    jPanel_SouthernTwixt.add( ab_VolumePopper );

    final Component comp_PrefixLabel = new JLabel( "Paths start with '" + fCommonPrefix + '\'', Constants.ICON_DRIVE, SwingConstants.LEFT );
    // The prefix label is shown only when the keys actually share a prefix.
    comp_PrefixLabel.setVisible( ! fCommonPrefix.isEmpty() );

    final JPanel_ jPanel_North = JPanelFactory.createBorderPanel()
           .add( comp_PrefixLabel, BorderLayout.WEST )
           .add( jLabel_Selection, BorderLayout.EAST )
           ;

    jList_Keys = new JList<>( keys );
    jList_Keys.setToolTipText( "Use [SHIFT] to extend selection" );
    jList_Keys.setFocusable( false );
    jList_Keys.setFont( Constants.FONT_FOR_FILE );
    jList_Keys.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
    JListUtil.setSelectedElements( jList_Keys, PathNameUtil.SLASH_AWARE_CI_PATH_NAME_COMPARATOR, selKeys );

    final JScrollPane jScrollPane = JScrollPaneFactory_.create(
        jList_Keys,
        JScrollPaneFactory_.EScrollPolicy.VERT_ALWAYS__HORIZ_AS_NEEDED,
        JScrollPaneFactory_.EUsingInternalBorder.DEFAULT,
        JScrollPaneFactory_.ERequestFocusLater.VERTICAL, 40
    );

    add( jPanel_North, BorderLayout.NORTH ).add( jScrollPane, BorderLayout.CENTER );
    setSize( 800, 600 );
    locateUnderMouse( UiConstants.EHorizAlign.CENTER );
    // Sets the count label and the delete button to match the preselection, since the selection
    // listener is registered only on the next line.
    updateSelectionStatus();
    registerAsListener();
  }

  /**
   * Returns the identity operator when there is no prefix. Otherwise it returns a lambda that
   * reuses one builder per call of this method, so each stream gets its own builder. For example,
   * prefix "/data/" with key "a.png" yields "/data/a.png".
   */
  private UnaryOperator< String > getCommonPrefixConcatenator() {
    StringBuilder sb = new StringBuilder();
    return fCommonPrefix.isEmpty()
        ? UnaryOperator.identity()
        : ( s ) -> {
            sb.setLength( 0 );
            return sb.append( fCommonPrefix ).append( s ).toString();
          };
  }

  /**
   * Called by the popper to build its menu on demand. The mouse event is not read. The home item
   * is shown only if at least one full path starts with the home path name. The remaining items
   * are one per distinct partition of the full paths, excluding the bare slash root, sorted as
   * Files.
   */
  private JMenu_ createSelectOnlyPartsMenu( MouseEvent mouseEvent ) {
    final ButtonUtil.JItem jItem_Home = new ButtonUtil.JItem( PathNameUtil.USER_HOME_PATH_NAME, "Select only missing files in home path", Constants.ICON_HOME );
    jItem_Home.setFont( Constants.FONT_SERIF_13 );
    GuiUtil.putDuckType( jItem_Home, File.class, DirectoryUtil.USER_HOME_DIR );
    jItem_Home.addActionListener( this );
    jItem_Home.setVisible(
        IntStream.range( 0, jList_Keys.getModel().getSize() )
        .mapToObj( jList_Keys.getModel()::getElementAt )
        .map( getCommonPrefixConcatenator() )
        .anyMatch( ( s ) -> s.startsWith( PathNameUtil.USER_HOME_PATH_NAME ) )
    );

    // The partition of each full path, with duplicates dropped, becomes one File, and each File
    // becomes one menu item.
    final File[] driveFiles =
        IntStream.range( 0, jList_Keys.getModel().getSize() )
        .mapToObj( jList_Keys.getModel()::getElementAt )
        .map( getCommonPrefixConcatenator() )
        .map( PathNameUtil::getPartitionName )
        .filter( Fn.not( PathNameUtil.SLASH_STRING::equals ) )
        .distinct()
        .map( File::new )
        .sorted()
        .toArray( FileUtil.ARRAY_FACTORY )
        ;

    final JMenu_ jMenu_Main = new JMenu_( Constants.PARTITION ).add( jItem_Home );

    // A partition equal to the home directory is skipped, because the home item already covers it.
    Stream.of( driveFiles )
           .filter( Fn.not( DirectoryUtil.USER_HOME_DIR::equals ) )
           .map( this::createDriveItem )
           .forEach( jMenu_Main::add );

    return jMenu_Main;
  }

  /**
   * Builds one partition item. A partition that exists is drawn in black and selects only missing
   * files. A partition that is absent is drawn in the non-exist colour, and its tooltip says that
   * all its files are selected. The File is attached to the item so actionPerformed can read it
   * back.
   */
  private ButtonUtil.JItem createDriveItem( File file ) {
    final boolean exists = file.exists();
    final String path = file.getAbsolutePath();
    final String toolTip;
    if ( exists ) {
      toolTip = "Select only missing files in  " + path;
    } else {
      toolTip = "Select all files in  " + path;
    }

    final ButtonUtil.JItem jItem_Drive = new ButtonUtil.JItem( path, toolTip, Constants.ICON_DRIVE );
    jItem_Drive.setFont( Constants.FONT_SERIF_13 );
    jItem_Drive.setForeground( exists ? Color.BLACK : Constants.COLOR_NON_EXIST );
    GuiUtil.putDuckType( jItem_Drive, File.class, file );
    jItem_Drive.addActionListener( this );

    return jItem_Drive;
  }

  /**
   * Off MS Windows a slash is appended, so "/mnt/a" matches "/mnt/a/x" but not "/mnt/ab/x". On MS
   * Windows the absolute path is used unchanged.
   */
  private void doSelectOnlyMissing( File file ) {
    final boolean exists = file.exists();
    final String path = ( PlatformUtil.IS_JVM_ON_MSWIN ? file.getAbsolutePath() : file.getAbsolutePath() + '/' );

    final int listSize = jList_Keys.getModel().getSize();
    boolean done = false;

    // When the partition is absent and the shared prefix already starts with it, every key lies
    // under it. The whole list is then selected in one step, without testing each file.
    if ( ! exists && fCommonPrefix.startsWith( path ) ) {
      jList_Keys.getSelectionModel().setSelectionInterval( 0, ( listSize - 1 ) );
      updateSelectionStatus();
      done = true;
    }
    if ( ! done ) {
      // In every other case the selection is rebuilt from an empty state.
      jList_Keys.clearSelection();

      final UnaryOperator< String > commonPrefixConcatenator = getCommonPrefixConcatenator();

      // Collects the Regfi of each full path under the chosen path.
      final Regfi[] regfis =
          IntStream.range( 0, listSize )
          .mapToObj( jList_Keys.getModel()::getElementAt )
          .map( commonPrefixConcatenator )
          .filter( ( p ) -> p.startsWith( path ) )
          .map( RfCentral::getRf )
          .sorted()
          .toArray( Regfi.ARRAY_FACTORY )
          ;

      if ( regfis.length != 0 ) {
        Predicate< Regfi > predicator;

        // If the partition exists, FileNotFoundPredicator decides which of these files are
        // missing. If the partition is absent, every file under it counts as a match.
        if ( exists ) {
          predicator = new RfPredicates.FileNotFoundPredicator( Stream.of( regfis ), Cancel.NO_CANCELER );
        } else {
          predicator = Fn.truePredicate();
        }

        final Set< Regfi >  readContent = Stream.of( regfis ).filter( predicator ).collect( SetFactory.into() );

        if ( ! readContent.isEmpty() ) {
          // Adjusting mode makes valueChanged skip the intermediate events. The final
          // setValueIsAdjusting(false) then updates the status once, so no explicit
          // updateSelectionStatus call is needed here.
          jList_Keys.setValueIsAdjusting( true );
          int firstVisibleAdded = -1;
          final ListModel< String >    listModel      = jList_Keys.getModel();
          final ListSelectionModel     selectionModel = jList_Keys.getSelectionModel();
          for ( int i = 0; i < listSize; ++ i ) {
            final String path_i = commonPrefixConcatenator.apply( listModel.getElementAt( i ) );
            // Each row's full path is rebuilt and looked up by its Regfi in the matched set, so
            // only rows under the path whose file passed the predicate are added.
            if ( ( path_i.startsWith( path ) ) && readContent.contains( RfCentral.getRf( path_i ) ) ) {
              selectionModel.addSelectionInterval( i, i );
              if ( firstVisibleAdded < 0 ) {
                firstVisibleAdded = i;
              }
            }
          }
          jList_Keys.setValueIsAdjusting( false );
          // Scrolls to the first row that was selected.
          jList_Keys.ensureIndexIsVisible( firstVisibleAdded );
        }
      }
    }
    // Re-enables the popper that actionPerformed disabled. The delete button is re-enabled only
    // through updateSelectionStatus, when the new selection is non-empty.
    ab_VolumePopper.setEnabled( true );
  }

  private void updateSelectionStatus() {
    // zilch is true when at least one row is selected. Only then are the delete button and the
    // count label active, and the count comes from the selected indices.
    boolean zilch = ! jList_Keys.isSelectionEmpty();
    ab_DeleteKeys.setEnabled( zilch );
    jLabel_Selection.setVisible( zilch );
    final String msg =
        "<HTML><B>" + StrUtil.formatWhole( zilch ? jList_Keys.getSelectedIndices().length : 0 ) + "</B> Selected";
    jLabel_Selection.setText( msg );
  }

  /**
   * Finds the common prefix of keys and removes it from both arrays in place. Every selected key
   * must start with that prefix; one shorter than it makes substring throw.
   */
  private static String _getCommonPrefixAndTruncate( String[] keys, String[] selKeys ) {
    String prefix = StrUtil.getCommonPrefix( keys );
    if ( ! prefix.isEmpty() ) {
      final int len = prefix.length();
      for ( int i = 0; i < keys.length; ++ i ) {
        keys[ i ] = keys[ i ].substring( len );
      }
      for ( int i = 0; i < selKeys.length; ++ i ) {
        selKeys[ i ] = selKeys[ i ].substring( len );
      }
    }
    return  prefix;
  }

  /* ********************************************************* *
   * COMPONENT INTERFACES
   * ********************************************************* */

  @Override
  public void valueChanged( ListSelectionEvent listSelectionEvent ) {
    // Mid-drag selection events are ignored, and the status is updated once the selection settles.
    if ( ! listSelectionEvent.getValueIsAdjusting() ) {
      updateSelectionStatus();
    }
  }

  @Override
  public void actionPerformed( ActionEvent actionEvent ) {
    // The delete button removes the keys, then closes the dialog. A menu item carrying a File
    // disables both buttons and defers the scan to a later event, so the current menu action
    // finishes first.
    final Object source = actionEvent.getSource();
    if ( source == ab_DeleteKeys ) {
      doDeleteKeys();
      dispose();
    } else if ( source instanceof ButtonUtil.JItem ) {
      final File file = GuiUtil.getDuckType( (ButtonUtil.JItem)source, File.class );
      if ( file != null ) {
        ab_VolumePopper.setEnabled( false );
        ab_DeleteKeys.setEnabled( false );
        SwingUtilities.invokeLater( () -> doSelectOnlyMissing( file ) );
      }
    }
  }

  /**
   * Rebuilds the full path of each selected row and maps it to its Regfi. In each named store,
   * only the keys not in that set are kept, and the store is then closed by its storage name.
   * Finally the icons for the removed keys are unloaded.
   */
  private void doDeleteKeys() {
    final Regfi[] regfis =
        Stream.of( JListUtil.< String >getSelectedElements( jList_Keys, String.class ) )
        .map( getCommonPrefixConcatenator() )
        .map( RfCentral::getRf )
        .toArray( Regfi.ARRAY_FACTORY )
        ;

    final Set< Regfi > asSet = SetFactory.createHashing( regfis );
    Stream.of( fFromStoreNames )
           .map( _STORES_SERVICE::access )
           .peek( ( hasPreviews ) -> hasPreviews.keepOnly( Fn.not( asSet::contains ) ) )
           .map( Retrieval.Retrievable::getStorageName )
           .forEach( _STORES_SERVICE::close );

    _STORES_SERVICE.unloadIcons( Stream.of( regfis ), true );
  }

}
