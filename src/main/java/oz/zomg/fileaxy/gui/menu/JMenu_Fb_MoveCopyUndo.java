/*
 * Builds the context menu for moving or copying files: undo, a folder-chooser item, nearby parent
 * folders, favorite folders with their child folders, a favorites-management item and, in move
 * mode, trash. The constructor filters the targeted regfis once through getRfs and uses that
 * snapshot only to enable items and gather nearby paths. Each action calls getRfs again, so it
 * works on the regfis selected when it is clicked. Fixed items and folder items dispatch through
 * actionPerformed by source. Folder lists call accept, which hands the regfis and the chosen
 * folder to the browser's FsCommand as a move or a copy.
 */
package oz.zomg.fileaxy.gui.menu;

import static oz.zomg.fileaxy._common.gui.UiConstants.EEnableWhen.SUPER_IS_ENABLE;
import static oz.zomg.fileaxy._common.gui.UiConstants.EFileLabel.LEAF_NAME;
import static oz.zomg.fileaxy._common.gui.factory.JMenuItemFactory.createJMenuItem_Truncated;
import static oz.zomg.fileaxy._common.gui.util.GuiUtil.isAltDown;
import static oz.zomg.fileaxy._common.io.util.FileUtil.CASE_INSENSITVE_FILE_NAME_COMPARATOR;
import static oz.zomg.fileaxy._common.io.util.FileUtil.EPathOperation.COPY;
import static oz.zomg.fileaxy._common.io.util.FileUtil.EPathOperation.MOVE;
import static oz.zomg.fileaxy._common.util.Concat.toStr;
import static oz.zomg.fileaxy._common.util.PlatformUtil.isOsCrucial;
import static oz.zomg.fileaxy._common.util.PlatformUtil.isVolumeCrucialDir;
import static oz.zomg.fileaxy._common.util.PlatformUtil.isVolumeCrucialFile;
import static oz.zomg.fileaxy._common.util.Util.isOneOrMore;
import static oz.zomg.fileaxy.core.Constants.DISABLE_ICON_COPY;
import static oz.zomg.fileaxy.core.Constants.DISABLE_ICON_FOLDER;
import static oz.zomg.fileaxy.core.Constants.DISABLE_ICON_MOVE;
import static oz.zomg.fileaxy.core.Constants.DISABLE_ICON_TRASH;
import static oz.zomg.fileaxy.core.Constants.FONT_FOR_FOLDER;
import static oz.zomg.fileaxy.core.Constants.ICON_COPY;
import static oz.zomg.fileaxy.core.Constants.ICON_FOLDER;
import static oz.zomg.fileaxy.core.Constants.ICON_FOLDER_COPY_INTO;
import static oz.zomg.fileaxy.core.Constants.ICON_FOLDER_FAVORITE;
import static oz.zomg.fileaxy.core.Constants.ICON_FOLDER_MOVE_INTO;
import static oz.zomg.fileaxy.core.Constants.ICON_MOVE;
import static oz.zomg.fileaxy.core.Constants.ICON_TRASH;
import static oz.zomg.fileaxy.core.file.Regfi.ARRAY_FACTORY;
import static oz.zomg.fileaxy.core.file.RfPredicates.RF_EXISTS_PREDICATE;
import static oz.zomg.fileaxy.core.file.RfPredicates.RF_OS_CRUCIAL_PREDICATE;
import static oz.zomg.fileaxy.core.file.RfPredicates.RF_TRASHED_PREDICATE;
import static oz.zomg.fileaxy.core.file.RfPredicates.allMatch;
import static oz.zomg.fileaxy.core.file.RfPredicates.anyMatch;
import static oz.zomg.fileaxy.gui.component.JTabs_FolderChooser.EFolderTab.CHILDREN_ON_DRIVE;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import oz.zomg.fileaxy._common.gui.UiConstants.EEnableWhen;
import oz.zomg.fileaxy._common.gui.icon.IconFactory2.EShape;
import oz.zomg.fileaxy._common.gui.impl.JMenuItem_File;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil.JItem;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil.EPathOperation;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy.browser.CommandKeys;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.FsCommand;
import oz.zomg.fileaxy.browser.PathsFavorited;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.core.folder.FolderCentral;
import oz.zomg.fileaxy.gui.cell.JList_MC_Foldery;
import oz.zomg.fileaxy.gui.factory.MenuItemFactory;

/**
 * Menu of undo, move, copy and trash actions for the browser's selected regfis.
 * 
 * @see #accept(FilesBrowser, File)
 */
public class JMenu_Fb_MoveCopyUndo
        extends JMenu_Fb
        implements ActionListener
{
    private static final boolean _IS_REDUCE_CLUTTER = true;
    /** When too many items, favorites go into a scrolling submenu. */
    private static final boolean _IS_NEW_FOLDER_UI_ALWAYS_NEEDED = true;
    /** Nearby parent folders are only offered when fewer than this. */
    private static final int      _NEARBY_PATHS_MAX = 250;

    /**
     * The tooltips are HTML so the keyboard shortcut can be shown in teletype font after the
     * description.
     */
    private static final String _UNDO_TIP = toStr( "<HTML>",
                                                   "If undoable, reverse previous command  ",
                                                   "<TT>", CommandKeys.MNEMONIC_UNDO_MOVE_COPY, "</TT>" );
    private static final String _TRASH_TIP = toStr( "<HTML>",
                                                    "Relocate selection to Trash folder  ",
                                                    "<TT>", CommandKeys.MNEMONIC_SELECTION_TRASH, "</TT>" );
    /**
     * The horizontal rule separates the main action from the hint that the modifier-click copies
     * instead, which actionPerformed carries out through isAltDown.
     */
    private static final String _MOVE_TO_CHOOSER_TIP = toStr( "<HTML>",
                                                              "Relocate selection to last folder with chooser  ",
                                                              "<TT>", CommandKeys.MNEMONIC_SELECTION_MOVE, "</TT>",
                                                              "<HR>", Constants.OPT_CLICK, " to ", "COPY" );

    /**
     * The enabled and disabled undo icons are the same 9-pixel east triangle, differing only in
     * gray shade.
     */
    private static final Icon              _UNDO_ICON             = EShape.TRIANGLE_FILLED_EAST.createIcon( 9, Color.DARK_GRAY );
    private static final Icon              _DISABLED_UNDO_ICON    = EShape.TRIANGLE_FILLED_EAST.createIcon( 9, Color.LIGHT_GRAY );
    /**
     * The shared persister supplies the last move-to path name where both the move chooser and the
     * copy chooser start.
     */
    private static final GlobalPersister _GLOBAL_PERSISTER = TheApplication.INSTANCE.getGlobalPersister();
    private final AbstractButton jItem_Undo            = new JItem( "Undo", _UNDO_TIP, _UNDO_ICON, _DISABLED_UNDO_ICON );
    private final AbstractButton jItem_MoveToTrash      = new JItem( "Move To Trash", _TRASH_TIP, ICON_TRASH, DISABLE_ICON_TRASH );
    private final AbstractButton jItem_MoveToChooser = new JItem( "Move To... \u2325", _MOVE_TO_CHOOSER_TIP, ICON_MOVE, DISABLE_ICON_MOVE, true );
    private final AbstractButton jItem_CopyToChooser = new JItem( "COPY To...", "Duplicate selection to last folder with chooser  ", ICON_COPY, DISABLE_ICON_COPY );

    /**
     * Regfi.NONE, compared by identity in getRfs, means the menu acts on the inventory selection
     * instead of one regfi.
     */
    private final Regfi                 fPresenterRf;
    /**
     * The operation decides which chooser item is visible, whether trash appears, which filter
     * getRfs applies and whether accept moves or copies.
     */
    private final EPathOperation fPathOpEnum;

    /**
     * @param presenterFb      Context menu was requested from here
     * @param outermostMenuMe  Mouse event that requested the menu
     * @param ePathOperationOp Either {@code MOVE} or {@code COPY}
     */
    public JMenu_Fb_MoveCopyUndo( final FilesBrowser presenterFb,
                                  final MouseEvent outermostMenuMe,
                                  final EPathOperation ePathOperationOp )
    {
        // Delegating with Regfi.NONE makes every action read the browser's current selection.
        this( presenterFb, outermostMenuMe, Regfi.NONE, ePathOperationOp );
    }
    
    /**
     * @param presenterFb        Context menu was requested from here
     * @param outermostMenuMe    Mouse event that requested the menu
     * @param fInvokersRegfi     Sole regfi to operate on, or {@code Regfi.NONE} for the inventory selection
     * @param fPathOperationEnum Either {@code MOVE} or {@code COPY}
     */
    public JMenu_Fb_MoveCopyUndo( final FilesBrowser presenterFb,
                                  final MouseEvent outermostMenuMe,
                                  final Regfi fInvokersRegfi,
                                  final EPathOperation fPathOperationEnum )
    {
        super( presenterFb );
        fPresenterRf = fInvokersRegfi;
        fPathOpEnum  = fPathOperationEnum;

        // This is checked only when assertions are enabled; any other value would make the menu
        // behave as a move everywhere except the copy branches.
        assert ( fPathOpEnum == MOVE || fPathOpEnum == COPY );

        final boolean isFileCopy = fPathOpEnum == COPY;
        final Icon itemAddDirIcon = !isFileCopy ? ICON_FOLDER_MOVE_INTO : ICON_FOLDER_COPY_INTO;

        jItem_Undo.setMnemonic( KeyEvent.VK_Z );
        jItem_MoveToTrash.setMnemonic( KeyEvent.VK_DELETE );
        jItem_MoveToChooser.setMnemonic( KeyEvent.VK_SEMICOLON );

        // This snapshot drives only the enabled states and nearby paths; the actions re-filter at
        // click time.
        final Regfi[] regfis = getRfs( fPathOperationEnum );
        
        final boolean isMove              = fPathOpEnum == MOVE;
        final boolean anyTargetedIsTrash  = allMatch( regfis, RF_TRASHED_PREDICATE );
        // True once at least one regfi survives the existence and context filters of getRfs.
        final boolean isSelectionAnOSfile = regfis.length != 0;
        // Example: in COPY mode with three existing regfis, one OS-crucial, isCopyAllowed is true
        // but isMoveAllowed is false.
        final boolean isMoveAllowed       = isSelectionAnOSfile && !anyMatch( regfis, RF_OS_CRUCIAL_PREDICATE );
        final boolean isCopyAllowed       = isSelectionAnOSfile && isFileCopy;
        // Used only to enable the scrolling favorites submenu.
        final boolean isMenuEnabled       = isFileCopy ? isCopyAllowed : isMoveAllowed;
        final boolean undoable            = presenterFb.getFsCommand().isUndoable();

        // Trash needs move mode, a movable selection, and at least one targeted regfi that does
        // not match the trashed predicate.
        jItem_MoveToTrash.setEnabled( isMoveAllowed && !anyTargetedIsTrash && !isFileCopy );// can't trash what is already trashed
        jItem_MoveToChooser.setEnabled( isMoveAllowed );
        jItem_CopyToChooser.setEnabled( isCopyAllowed );

        jItem_Undo.setEnabled( undoable );

        // Only one of the two chooser items is shown, matching the operation of this menu.
        jItem_MoveToChooser.setVisible( isMove );
        jItem_CopyToChooser.setVisible( isFileCopy );

        // The FsCommand's message replaces the constructor's "Undo" label, so the item names what
        // would be reversed.
        jItem_Undo.setText( presenterFb.getFsCommand().getUndoMessage() );
        add( jItem_Undo ).addSlop();
        addJSeparator().add( jItem_MoveToChooser ).add( jItem_CopyToChooser );

        final String moveOrCopyVerb = isMove?"Move":"COPY";
        final String moveOrCopyN = moveOrCopyVerb + " Nearby... \u2325";
        final String movePlusCopyNTip =
                toStr( "<HTML>", moveOrCopyVerb, " selection to a parent or child folder<HR>", Constants.OPT_CLICK, " to " + "COPY" );

        // Parent folders of the targeted regfis, leaving out those protected by the favorites,
        // become the nearby destinations.
        final String[] compactMenuParentPaths = RfUtil.gatherNonProtectedParentPathNames( presenterFb.getPathsFavorited(), regfis );

        if( compactMenuParentPaths.length == 1 )// one direct parent
        {
            final String path = compactMenuParentPaths[ 0 ];
            // Clicking selects the nearby chooser tab, then forwards the event to actionPerformed,
            // whose JMenuItem_File branch passes this item's folder to accept.
            final JMenuItem_File jQuickMoveItem = new JMenuItem_File( path, LEAF_NAME, itemAddDirIcon, DISABLE_ICON_FOLDER, SUPER_IS_ENABLE, e -> {
                _prepareToNearbyDirChoice();
                this.actionPerformed( e );
            } )
            {
                @Override
                public String getText()
                {
                    // The generic "Move Nearby..." or "COPY Nearby..." label replaces the folder's
                    // leaf name on this single item.
                    return moveOrCopyN;
                }
                
                @Override
                public String getToolTipText( MouseEvent ignore )
                {
                    return movePlusCopyNTip;
                }
                
                @Override
                public void paint( final Graphics g )
                {
                    // The fade is painted before super.paint so the label draws over it, and only
                    // for an enabled move item.
                    if( isMove && isEnabled() ) GuiUtil.paintHorizFade( ( Graphics2D ) g, this );
                    super.paint( g );
                }
            };
            
            // The folder's existence is checked once, when the menu is built.
            jQuickMoveItem.setEnabled( ( isCopyAllowed || isMoveAllowed ) && new File( path ).exists() );
            
            // A null font makes the item inherit its parent's font, unlike the favorite submenus,
            // which use FONT_FOR_FOLDER.
            jQuickMoveItem.setFont( null );
            add( jQuickMoveItem );
        }
        else if( compactMenuParentPaths.length != 0 && compactMenuParentPaths.length < _NEARBY_PATHS_MAX )
        {
            // With 2 to 249 paths, a receiving submenu lists them and routes the chosen folder to
            // accept after selecting the nearby tab; with 250 or more, no nearby entry is added.
            final JMenu jNewFolderChoiceMenu = new JMenu_Fb_PathsReceiver( itemAddDirIcon, moveOrCopyN, movePlusCopyNTip, presenterFb,
                                                                           compactMenuParentPaths, ( targetFb, dirOrParent ) -> {
                                                                               _prepareToNearbyDirChoice();
                                                                               accept( targetFb, dirOrParent );
                                                                           } );
            jNewFolderChoiceMenu.setEnabled( isCopyAllowed || isMoveAllowed );
            add( jNewFolderChoiceMenu );
        }

        // Protected favorites are dropped and the rest sorted case-insensitively by file name
        // before either favorites layout is built.
        final PathsFavorited.FavoriteDir[] sansProtects = presenterFb.getPathsFavorited()
                                                                     .stream()
                                                                     .filter( Fn.not( PathsFavorited.FavoriteDir::isProtect ) )
                                                                     .sorted( CASE_INSENSITVE_FILE_NAME_COMPARATOR )
                                                                     .toArray( PathsFavorited.FavoriteDir[]::new );

        // Example: 5 components already added, 19 favorites and 2 reserved rows give 26, which is
        // over 25, so the favorites move into one scrolling submenu.
        if( _IS_NEW_FOLDER_UI_ALWAYS_NEEDED && getComponentCount() + sansProtects.length + 2 > 25 )
        {
            /* Too many items: favorites go into a scrolling submenu */
            final int reservedRows = 2;
            final String favMostTitle = "Favorites...";
            // Unlike the inline layout, this list shows only the favorites themselves, not their
            // child folders.
            final JMenu_Fb jFavListMenu = new JMenu_Fb( presenterFb, favMostTitle, ICON_FOLDER_FAVORITE );
            jFavListMenu.setEnabled( isMenuEnabled );
            
            // The list keeps two rows of the screen height free, and each folder is enabled only
            // while it is writable. The predicate is cached for the life of this menu.
            JList_MC_Foldery.embedScrollingFoldery( presenterFb, jFavListMenu, reservedRows, ICON_FOLDER, sansProtects, EEnableWhen.WRITABLE.createCachedPredicateOfDirContext(), this::accept );
            addJSeparator().add( jFavListMenu );
        }
        else if( sansProtects.length != 0 )
        {
            addSeparator();
            // Child folders must pass the browser's remembered directory filter and must not be
            // protected favorites.
            final FileFilter directoryFF = presenterFb.getPersister().recallDirectoryFF();
            final FileFilter dirsNotProtectFF = file -> directoryFF.accept( file ) && !presenterFb.getPathsFavorited().isProtected( file );

            for( int x = 0; x < sansProtects.length; x++ )
            {
                final PathsFavorited.FavoriteDir fDirectory = sansProtects[ x ];
                final String favSource = fDirectory.getPathName();

                // A favorite that is OS-crucial or volume-crucial gets no entry at all.
                final boolean isOSorVolumeBlocked = fDirectory.isProtect() || isOsCrucial( favSource ) || isVolumeCrucialDir( fDirectory.toPath() );
                if( !isOSorVolumeBlocked )
                {
                    // Find fav's children
                    final File[] directories = FolderCentral.getFolder( fDirectory ).listChildFolders( dirsNotProtectFF );
                    if( isOneOrMore( directories ) )
                    {
                        // Create favorite sub menu
                        Arrays.sort( directories, CASE_INSENSITVE_FILE_NAME_COMPARATOR );

                        // The submenu's own favorite item dispatches through this menu's
                        // actionPerformed, while its child folders go straight to accept.
                        final JMenu jFavoriteMenu = _createMoveCopyToFavoritesChildrenJMenu( presenterFb, fDirectory, directories, itemAddDirIcon, this, this::accept );
                        jFavoriteMenu.setEnabled( isCopyAllowed || isMoveAllowed );
                        jFavoriteMenu.setFont( FONT_FOR_FOLDER );
                        add( jFavoriteMenu );
                    }
                    else// a dir without dirs
                    {
                        // A favorite with no qualifying child folders becomes one item, enabled
                        // only if the folder existed when the menu was built.
                        final JMenuItem_File jFavoritePlainItem = new JMenuItem_File( favSource, LEAF_NAME, itemAddDirIcon, DISABLE_ICON_FOLDER, SUPER_IS_ENABLE, this );
                        jFavoritePlainItem.setEnabled( (isCopyAllowed || isMoveAllowed) && new File( favSource ).exists() );
                        add( jFavoritePlainItem );
                    }
                }

                if( x > 25 )
                {
                    // Adds a truncation marker after the favorite at index 26 has been handled,
                    // and stops the loop there.
                    add( createJMenuItem_Truncated() );
                    break;
                }
            }
        }

        // The favorites-management item is added in every layout, even when no favorites remain.
        addGap().add( MenuItemFactory.createJMenuItem_ManageFavorites( presenterFb ) );
        
        // Trash is offered only in move mode, at the bottom after a separator and slop.
        if( isMove )
            addJSeparator().addSlop().add( jItem_MoveToTrash );

        // Listeners are attached after all items are in place; all four items dispatch through
        // actionPerformed by identity.
        jItem_Undo.addActionListener( this );
        jItem_MoveToTrash.addActionListener( this );
        jItem_MoveToChooser.addActionListener( this );
        jItem_CopyToChooser.addActionListener( this );

    }// end composite constructor
    
    /**
     * Each call re-reads either the single regfi or the current inventory selection, sorts it by
     * Regfi's natural order, drops regfis that do not exist and applies the operation's context
     * rules. Example: in MOVE mode, a selection of an existing file whose parent is OS-crucial and
     * a deleted file yields an empty array, which disables the move items.
     */
    private Regfi[] getRfs( final EPathOperation ePathOperationOp )
    {
        assert ( ePathOperationOp == MOVE || ePathOperationOp == COPY );

        final boolean isFileCopy = ePathOperationOp == COPY;
        // Copy keeps every existing regfi. Move drops regfis whose parent path is OS-crucial,
        // whose path is volume-crucial or that live inside a protected favorite.
        final Predicate<Regfi> rfContextRules = isFileCopy ? Fn.truePredicate()    // copy accepts all
            
                                                      : aLazyRegfi -> // move: not OS or volume crucial, not in a protected favorite
                                                              ( !isOsCrucial( aLazyRegfi.getParentPathName() ) ) &&
                                                              ( !isVolumeCrucialFile( aLazyRegfi.createPath() ) ) &&
                                                              ( !provideFilesBrowser().getPathsFavorited().isResidentOfProtectedFavorite( aLazyRegfi ) );

        return ( fPresenterRf == Regfi.NONE ? provideFilesBrowser().getInventory().streamSelected() : Stream.of( fPresenterRf ) )
                .sorted()
                .filter( RF_EXISTS_PREDICATE )
                .filter( rfContextRules )
                .toArray( ARRAY_FACTORY );
    }

    /**
     * Moves or copies the context regfis into the chosen folder, from the compact menu's parent folders as well as
     * the favorite folders.
     */
    private void accept( final FilesBrowser targetFb, final File fDirectory )
    {
        // The move or copy uses the FsCommand of the given browser, which both folder lists and
        // actionPerformed supply.
        final FsCommand fsCommand = targetFb.getFsCommand();

        // Regfis are gathered at click time, so a selection changed after the menu was built is
        // what gets moved or copied.
        final Regfi[] regfisFlyOrSelected = getRfs( fPathOpEnum );

        if( fPathOpEnum == MOVE )
            fsCommand.chooserUi_MoveTo( fDirectory, regfisFlyOrSelected );
        else
            fsCommand.chooserUi_CopyTo( fDirectory, regfisFlyOrSelected );
    }
    
    /**
     * The copy chooser always uses COPY rules, so it copies regfis the move rules would exclude,
     * starting from the last move-to folder.
     */
    private void doCopyChooserUi()
    {
        final String lastMoveToDir = _GLOBAL_PERSISTER.recallMoveToPathName();
        final Regfi[] inventorySelection = getRfs( COPY );
        provideFilesBrowser().getFsCommand().chooserUi_CopyTo( lastMoveToDir, inventorySelection );
    }

    @Override
    public void actionPerformed( final ActionEvent e )
    {
        // Sources are matched by identity against the four fixed items; any other JMenuItem_File
        // source is treated as a folder choice.
        final Object src = e.getSource();
        final FsCommand fbFsCommand = provideFilesBrowser().getFsCommand();
        if( src == jItem_Undo )
            fbFsCommand.undoUi();
        else if( src == jItem_MoveToTrash )
            fbFsCommand.moveFilesToTrashUi( this, getRfs( fPathOpEnum ) );
        else if( src == jItem_MoveToChooser )
        {
            // Example: in MOVE mode, holding the modifier while clicking "Move To..." opens the
            // copy chooser with getRfs(COPY) instead of moving.
            if( fPathOpEnum == COPY || isAltDown( e ) )
                doCopyChooserUi();
            else
            {
                final String moveDir = _GLOBAL_PERSISTER.recallMoveToPathName();
                // The move chooser starts at the persisted last move-to folder, with regfis
                // filtered by the move rules.
                fbFsCommand.chooserUi_MoveTo( moveDir, getRfs( fPathOpEnum ) );
            }
        }
        else if( src == jItem_CopyToChooser )
            doCopyChooserUi();
        else if( src instanceof JMenuItem_File )// a folder item
        {
            // Folder items come from the single nearby item, the inline favorite items and each
            // favorite submenu's own first item.
            final JMenuItem_File jNovelMenuOrItem = ( JMenuItem_File ) src;
            final File novelFileKid = jNovelMenuOrItem.getFilePath();
            accept( provideFilesBrowser(), novelFileKid );
        }
    }

    private static void _prepareToNearbyDirChoice()
    {
        // Only nearby choices call this; favorite choices leave the folder chooser's tab as it
        // was.
        CommanderUtil.setFolderChooserTab( CHILDREN_ON_DRIVE );// All submenus are nearby/on-drive
    }

    /** @param aParentNodeFile favorite folder whose name titles the submenu */
    private static JMenu _createMoveCopyToFavoritesChildrenJMenu( final FilesBrowser presenterFb,
                                                                  final File aParentNodeFile,
                                                                  final File[] theChildrenNodes,
                                                                  final Icon overrideCommonMenuIcon,
                                                                  final ActionListener myParentMenu,
                                                                  final BiConsumer<FilesBrowser, File> fActionerLazy )
    {
        assert myParentMenu != null;

        final JMenuItem jNovelParentItem = new JMenuItem_File( aParentNodeFile, LEAF_NAME, overrideCommonMenuIcon, DISABLE_ICON_FOLDER, EEnableWhen.EXIST, myParentMenu );
        // The padding (5 top, 1 left, 5 bottom, 10 right) sets the favorite's own item apart from
        // the child list under the separator.
        jNovelParentItem.setBorder( BorderFactory.createEmptyBorder( 5, 1, 5, 10 ) );

        final JMenu jNovelMenu = new JMenu_Fb( presenterFb, PathNameUtil.getName( aParentNodeFile ), overrideCommonMenuIcon )
                .add( jNovelParentItem )
                .addJSeparator();

        // A disabled submenu then shows the disabled folder icon instead of a dimmed move or copy
        // icon.
        jNovelMenu.setDisabledIcon( DISABLE_ICON_FOLDER );

        // The favorite's children are shown in a scrolling list that keeps five rows of the screen
        // height free. Each child is enabled only while writable and is passed to the given consumer.
        JList_MC_Foldery.embedScrollingFoldery( presenterFb, jNovelMenu, 5,
                                                overrideCommonMenuIcon, theChildrenNodes, EEnableWhen.WRITABLE, fActionerLazy );

        return jNovelMenu;
    }


}// end class
