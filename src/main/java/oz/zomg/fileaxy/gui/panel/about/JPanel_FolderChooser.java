/*
 * Lets the user walk a folder tree and pick a folder, with a breadcrumb of the current directory's
 * parents above a list of its child folders and a button row below. The constructor assembles the
 * layout and does the first load through changeWorkingDirectory, which rebuilds the breadcrumb and
 * child list whenever mCurrentDir changes. Navigation the user asks for goes through
 * historicallyChangeWorkingDirectory, which pushes the directory being left onto fHistoryDeque so
 * the Prev and Next buttons can move entries between that deque and fFutureDeque. An optional tab
 * set adds imported, favorite and recent paths, and choosing one of those both navigates and
 * clicks the action button. Browser notifications about hidden files or followed symlinks reload
 * the same directory.
 */
package oz.zomg.fileaxy.gui.panel.about;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import oz.zomg.fileaxy._common.event.Mutator;
import oz.zomg.fileaxy._common.gui.EventConsumer;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.cell.AJList;
import oz.zomg.fileaxy._common.gui.factory.GuiFactory;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.gui.factory.JScrollPaneFactory_;
import oz.zomg.fileaxy._common.gui.factory.ModalDialogFactory;
import oz.zomg.fileaxy._common.gui.impl.JMenuItem_File;
import oz.zomg.fileaxy._common.gui.impl.JPanel_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.inum.EnumNamingConvention;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.Browsers;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.FsCommand;
import oz.zomg.fileaxy.browser.NotificationHolder;
import oz.zomg.fileaxy.browser.PathsFavorited;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.MiscUtil;
import oz.zomg.fileaxy.core.folder.Folder;
import oz.zomg.fileaxy.core.folder.FolderCentral;
import oz.zomg.fileaxy.core.folder.FolderUtil;
import oz.zomg.fileaxy.gui.cell.JList_FullPath;
import oz.zomg.fileaxy.gui.cell.JList_MC_Foldery;
import oz.zomg.fileaxy.gui.component.JTabs_FolderChooser;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_DirPreview;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_Directory;
import oz.zomg.fileaxy.gui.panel.AJPanel_Fb;

/**
 * Panel for choosing a folder.
 */
public class JPanel_FolderChooser extends AJPanel_Fb implements Mutator.BooleanListenable<FilesBrowser, NotificationHolder.EStateMutation>, ActionListener {

    /**
     * When ENABLE, changeWorkingDirectory keeps descending while a folder holds exactly one child
     * folder and no regular files accepted by the persisted regular-file filter.
     */
    public static enum ESkipEmptyChildDirs implements EnumNamingConvention.AbleName {
        ENABLE, DISABLE;
    }

    /**
     * ENABLE wraps the folder view in a JTabs_FolderChooser together with the imported, favorite
     * and recently viewed path lists; DISABLE shows the folder view alone.
     */
    public static enum EPathChooserTab implements EnumNamingConvention.AbleName {
        ENABLE, DISABLE;
    }

    /**
     * ENABLE adds a search panel to the drive row of the breadcrumb and to the imported-paths tab.
     */
    public static enum ESearchUi implements EnumNamingConvention.AbleName {
        ENABLE, DISABLE;
    }

    private static final Font _FONT_SERIF_15_BOLD = Font.decode("Serif BOLD 15" );

    /**
     * When true, historicallyChangeWorkingDirectory puts the user home directory ahead of the
     * mounted volumes in the drive picker.
     */
    private static final boolean _IS_INCLUDE_USER_HOME_IN_DRIVE_PICKER = false;

    private final boolean fIsSearchUi;
    private final boolean fIsSkipThruEmptyChildDirs;
    /**
     * Directories left by user navigation, newest at the tail; fFutureDeque holds those backed out
     * of with Prev, and any fresh navigation clears it.
     */
    private final Deque<File> fHistoryDeque = new LinkedList<>();
    private final Deque<File> fFutureDeque = new LinkedList<>();
    /**
     * Breadcrumb of the current directory's parent lineage, emptied and refilled by every
     * changeWorkingDirectory.
     */
    private final JPanel jPanel_ParentDir = JPanelFactory.createPageBoxedJPanel();

    private final AbstractButton
        ab_Prev = new ButtonUtil.JButton_( null, "Return to previous folder", Constants.ICON_RETURN, Constants.DISABLE_ICON_RETURN ),
        ab_Next = new ButtonUtil.JButton_( null, "Undo showing previous folder", Constants.ICON_GO_TO, Constants.DISABLE_ICON_GO_TO ),
        ab_CreateNewDir = new ButtonUtil.JButton_( "New...", "Create a folder here", Constants.ICON_FOLDER_CREATE, Constants.DISABLE_ICON_FOLDER ),
        ab_Action;
    /**
     * Child folders of mCurrentDir; selecting one calls receiveDirectory, so it is recorded in
     * history.
     */
    private final AJList<File> jList_foldery;

    /**
     * Decides per directory whether ab_Action is enabled; when null the constructor enables it and
     * later loads leave it alone.
     */
    private final BiPredicate<FilesBrowser,File> fChangedDirBiPredicate;
    /**
     * Null until the first load; notify also nulls it briefly so the equality check in
     * changeWorkingDirectory lets a reload of the same directory through.
     */
    private File mCurrentDir = null;
    /**
     * Set when the drive picker is dismissed, so the tab consumer in createDirTabsComponent can
     * skip its automatic click of ab_Action.
     */
    private boolean mIsDriveChoiceCancelled = false;

    /**
     * @param actionButtonsAction  must not be null.
     * @param changedDirPredicate  Nullable.
     */
    public JPanel_FolderChooser(
        FilesBrowser fb, EPathChooserTab pathChooserTab, ESearchUi searchUi,
        ESkipEmptyChildDirs skipThruEmptyChildDirs, File startingDir,
        String extraSearchPattern,
        AbstractButton actionButtonsAction, AbstractButton ab_ActionOptional,
        Predicate<File> filePredicate,
        BiPredicate<FilesBrowser,File> changedDirPredicate
    ) {
        super( fb, new BorderLayout() );
        fIsSearchUi = searchUi.isEnable();

        this. fIsSkipThruEmptyChildDirs = skipThruEmptyChildDirs.isEnable();
        assert actionButtonsAction != null;
        this. ab_Action = actionButtonsAction;
        this. fChangedDirBiPredicate = changedDirPredicate;
        // Both tests on startingDir are short-circuited: writability is checked only when an
        // optional button exists, and the predicate only when it is non-null.
        final boolean
            isShowMoreAction = ab_ActionOptional != null,
            isCanWriteDirectory = isShowMoreAction && Files.isWritable( startingDir.toPath() ),
            isZisAcceptDir = changedDirPredicate == null  ?  true :  changedDirPredicate.test( fb, startingDir );

        // The create button appears only alongside the optional action; the tab listener in
        // createDirTabsComponent later resets its visibility by tab.
        ab_CreateNewDir.setVisible( isShowMoreAction );
        ab_Action.setEnabled( isZisAcceptDir );
        ab_CreateNewDir.setEnabled( isCanWriteDirectory );
        // Prev and Next stay disabled until the history deques hold something.
        ab_Prev.setEnabled( false );
        ab_Next.setEnabled( false );

        jPanel_ParentDir.setOpaque( true );

        // Starts with no files; changeWorkingDirectory fills it once the layout is built.
        jList_foldery = new JList_MC_Foldery( fb, Constants.ICON_FOLDER, Constants.DISABLE_ICON_FOLDER, FileUtil.NO_FILES, filePredicate, this::receiveDirectory );
        final JScrollPane
            ajsp_Foldery = JScrollPaneFactory_.create( jList_foldery, JScrollPaneFactory_.EScrollPolicy.VERT_NONE__HORIZ_AS_NEEDED );

        final JPanel_ jPanel_ParentDirAbove = JPanelFactory
            .createBorderPanel()
            .add( jPanel_ParentDir, BorderLayout.NORTH )
            .add( ajsp_Foldery, BorderLayout.CENTER );
        // The 280-pixel vertical strut in the east slot gives the panel a minimum height.
        final Component
            componentCenter = pathChooserTab == EPathChooserTab.ENABLE  ?  createDirTabsComponent( jPanel_ParentDirAbove, startingDir, extraSearchPattern, filePredicate )  :  jPanel_ParentDirAbove,
            strutEast  = Box.createVerticalStrut( 280 );
        final JPanel_
            jPanel_Buttons = JPanelFactory
                .createLineBoxedJPanel()
                .add( ab_Prev )
                .add( Box.createHorizontalGlue() )
                .add( ab_ActionOptional )
                .add( isShowMoreAction  ?  GuiFactory.createSlop()  :  null )
                .add( ab_CreateNewDir )
                .addSlop()
                .add( ab_Action )
                .add( Box.createHorizontalGlue() )
                .add( ab_Next );

        add( strutEast, BorderLayout.EAST )
        .add( componentCenter, BorderLayout.CENTER )
        .add( jPanel_Buttons, BorderLayout.SOUTH );

        // The first load runs with mCurrentDir still null, so no history entry is made for it.
        changeWorkingDirectory( startingDir );
        // Only buttons in the button row are gathered; they are made unfocusable so clicking them
        // leaves keyboard focus where it was, and this panel becomes their action listener, though
        // actionPerformed acts only on Prev, Next and New.
        final AbstractButton[] arr_ab = ContainerUtil.getAbstractButtons( jPanel_Buttons );
        for( AbstractButton ab : arr_ab ) {
            ab.setFocusable( false );
            ab.setMargin( UiConstants.ZERO_INSET );
        }
        // Enter in the child list clicks ab_Action (see keyPressed).
        jList_foldery.addKeyListener( EventConsumer.keyPressed( this::keyPressed ) );
        fb.getNotifications().getPublisher_Boolean().addListenerWeakly( this );
        ButtonUtil.addActionListener( this, arr_ab );
    }



    /**
     * Selection callback of jList_foldery; routes through history so Prev can return.
     */
    private void receiveDirectory( FilesBrowser fb, File dir ) {
        historicallyChangeWorkingDirectory( dir );
    }



    /**
     * The three path lists share fileConsumer, so picking any entry navigates with history and
     * then, unless the drive picker was cancelled, clicks ab_Action as if the user confirmed the
     * choice.
     */
    private Component createDirTabsComponent( final JPanel jPanel_CurrentDir, final File startingDir, final String extraSearchPattern, Predicate<File> filePredicate ) {
        Consumer<File> fileConsumer = (file) -> {
            // Cleared before each navigation so a cancel from an earlier pick cannot block this
            // pick's click.
            mIsDriveChoiceCancelled = false;
            historicallyChangeWorkingDirectory( file );
            if( mIsDriveChoiceCancelled )  return;
            ab_Action.doClick( UiConstants.CLICK_DURATION_MILLISEC );  // Pretend user clicked such button
        };

        final FilesBrowser fb = provideFilesBrowser();

        final JPanel jPanel_PathsImported = JPanelFactory.createBorderPanel();
        final JList_FullPath jList_PathsImported = new JList_FullPath(
            fb, Constants.ICON_FOLDER, Constants.DISABLE_ICON_FOLDER, startingDir, Browsers.getImportedDirs(), filePredicate, fileConsumer
        );
        final JPanel_DirSearch searchPanel;
        if( fIsSearchUi ) {
            String prefix = jList_PathsImported.getCommonPrefix();
            JLabel jLabelDrive = new JLabel( prefix, Constants.ICON_DRIVE, JLabel.LEFT );
            jLabelDrive.setFont( Constants.FONT_SERIF_12 );
            searchPanel = new JPanel_DirSearch( jList_PathsImported );
            // extraSearchPattern must be non-null whenever the search UI is on, because isEmpty is
            // called on it.
            if( ! extraSearchPattern.isEmpty() )  searchPanel.getSearchField().setText( extraSearchPattern );
            jPanel_PathsImported.add(
                JPanelFactory
                    .createLineBoxedJPanel()
                    .add( jLabelDrive )
                    .add( Box.createHorizontalGlue() )
                    .add( searchPanel ),
                BorderLayout.NORTH
            );
        }
        else {
            // Left null without search UI; the tab listener checks fIsSearchUi before touching it.
            searchPanel = null;
        }
        jPanel_PathsImported.add( JScrollPaneFactory_.create( jList_PathsImported, JScrollPaneFactory_.EScrollPolicy.VERT_AS_NEEDED__HORIZ_AS_NEEDED ), BorderLayout.CENTER );

        final JPanel jPanel_Favorites = JPanelFactory.createSingletonPanel();
        final PathsFavorited.FavoriteDir[] arr_fav_dirs = fb.getPathsFavorited().getFavoriteDirs();
        // Sorts the array returned by getFavoriteDirs in place by FavoriteDir's natural ordering.
        Arrays.sort( arr_fav_dirs );
        jPanel_Favorites.add(
            JScrollPaneFactory_.create(
                new JList_FullPath(
                    fb, Constants.ICON_FOLDER_FAVORITE, Constants.DISABLE_ICON_FOLDER,
                    null, arr_fav_dirs, filePredicate, fileConsumer
                ),
                JScrollPaneFactory_.EScrollPolicy.VERT_AS_NEEDED__HORIZ_AS_NEEDED
            )
        );

        //  List Recently Viewed Directories
        final JPanel jPanel_RecentlyViewedDirs = JPanelFactory.createBorderPanel();
        final JList_FullPath jList_RecentlyViewedDirs = new JList_FullPath(
            fb, Constants.ICON_FOLDER, Constants.DISABLE_ICON_FOLDER,
            null, FsCommand.getOrderedRecentDirs(), filePredicate, fileConsumer
        );
        final JScrollPane ajsp_rvd = JScrollPaneFactory_.create( jList_RecentlyViewedDirs, JScrollPaneFactory_.EScrollPolicy.VERT_AS_NEEDED__HORIZ_AS_NEEDED );
        // The drive label over the recent list shows the path prefix shared by its entries.
        final String prefix = jList_RecentlyViewedDirs.getCommonPrefix();
        final JLabel jLabel_Drive = new JLabel( prefix, Constants.ICON_DRIVE, JLabel.LEFT );
        jLabel_Drive.setFont( Constants.FONT_SERIF_12 );
        jLabel_Drive.setBorder( UiConstants.GAP_BORDER );
        jPanel_RecentlyViewedDirs.add( jLabel_Drive, BorderLayout.NORTH );
        jPanel_RecentlyViewedDirs.add( ajsp_rvd, BorderLayout.CENTER );

        return new JTabs_FolderChooser(
            jPanel_CurrentDir,
            jPanel_PathsImported,
            jPanel_Favorites,
            jPanel_RecentlyViewedDirs,
            (etab) -> {
                // Prev, Next and New are only meaningful while browsing the drive's children, so
                // other tabs hide them.
                final boolean isDriveExpandingTab = etab == JTabs_FolderChooser.EFolderTab.CHILDREN_ON_DRIVE;
                ab_CreateNewDir.setVisible( isDriveExpandingTab );
                ab_Prev.setVisible( isDriveExpandingTab );
                ab_Next.setVisible( isDriveExpandingTab );
                // Switching to the imported-paths tab puts focus in its search field.
                if( fIsSearchUi  &&  etab == JTabs_FolderChooser.EFolderTab.PATHS_IMPORTED )  searchPanel.stealFocus();
            }
        );
    }



    /**
     * Stays null if the panel was built with a null starting directory, because
     * changeWorkingDirectory ignores null.
     */
    public File getCurrentDirectory() {
        return mCurrentDir;
    }



    /**
     * Rebuilds breadcrumb and child list for dir without recording history; goPrevious, goNext,
     * createNewDirUi and notify call it directly for that reason.
     */
    private void changeWorkingDirectory( File dir ) {
        if( dir == null )  return;

        // Min. validation
        dir = ! dir.isDirectory() || ! dir.canRead()  ?  DirectoryUtil.USER_HOME_DIR  :  dir;

        // Same directory means nothing to rebuild; notify relies on nulling mCurrentDir to get
        // past this check.
        if( dir.equals( mCurrentDir ) )  return;

        // Portal directories take their children from FolderUtil.getPortalIntoPathNames instead of
        // listChildFolders and are drawn in COLOR_PORTAL.
        final boolean
            isPortal = FolderUtil.isPortal( dir );

        final FilesBrowser fb = getFilesBrowser();
        // Assigned before the child listing so a skip-through recursion compares against this
        // directory.
        mCurrentDir = dir;
        if( fChangedDirBiPredicate != null ) {
            final boolean isZisAcceptDir = fChangedDirBiPredicate.test( fb, dir );
            ab_Action.setEnabled( isZisAcceptDir );
        }
        jPanel_ParentDir.removeAll();

        final Folder folder_Current = FolderCentral.getFolder( dir );
        // New folders are allowed only in a non-portal folder that is both modifiable for this
        // browser and writable.
        ab_CreateNewDir.setEnabled( ! isPortal  &&  folder_Current.isModifiable( fb )  &&  folder_Current.isWritable() );

        // The loop treats index 0 as the drive or root and the last entry as dir itself.
        final File[] arr_ParentDirs = DirectoryUtil.getParentLineage( dir );
        for( int ith_dir = 0; ith_dir < arr_ParentDirs.length; ith_dir++ ) {
            final File dirP = arr_ParentDirs[ith_dir];
            final Icon icon_Disabled = ith_dir != 0  ?  Constants.DISABLE_ICON_FOLDER  :  Constants.DISABLE_ICON_DRIVE;
            final Icon icon_Enabled = ith_dir != 0  ?  FolderUtil.getSpecialFolderIcon( fb, dirP )  :  Constants.ICON_DRIVE;

            final JMenuItem_File jmi = new JMenuItem_File(
                dirP,
                UiConstants.EFileLabel.LEAF_NAME, icon_Enabled, icon_Disabled, UiConstants.EEnableWhen.CONTAINS_ANYTHING, this
            );
            // Each level indents 15 pixels more, e.g. the third entry (ith_dir 2) gets a 30-pixel
            // left inset, drawing a staircase.
            jmi.setMargin( new Insets( 0, ith_dir * 15, 0, 10 ) );
            final JComponent c;
            // The current directory is highlighted, opens a directory menu on right-click and
            // carries a preview button beside it.
            if( ith_dir == arr_ParentDirs.length - 1 ) {
                jmi.setToolTipText( "Right-click for menu" );
                jmi.setFont( _FONT_SERIF_15_BOLD );
                jmi.setBackground( ! isPortal  ?  Color.DARK_GRAY  :  Constants.COLOR_PORTAL );
                jmi.setForeground( Color.WHITE );
                jmi.setOpaque( true );
                GuiFactory.addPopupFactoryListener(
                    jmi,
                    (me) -> {
                        // The menu is built on demand with a move-or-copy mode derived from the
                        // mouse event.
                        return new JMenu_Fb_Directory(
                            getFilesBrowser(),
                            me, dirP, MiscUtil.getMoveOrCopy(me)
                        );
                    }
                );

                final AbstractButton ab = JMenu_Fb_DirPreview.createPopper( fb, dirP );
                c = JPanelFactory
                    .createLineBoxedJPanel()
                    .add( jmi )
                    .add( ab );

            }
            else {
                // Clicking the root entry goes through actionPerformed to
                // historicallyChangeWorkingDirectory, which sees a root and opens the drive
                // picker.
                if( ith_dir == 0 ) {
                    jmi.setToolTipText( "Click to choose different drive" );
                    // A fresh search panel filtering jList_foldery is created on every rebuild of
                    // the drive row.
                    if( fIsSearchUi ) {
                        c = JPanelFactory
                            .createLineBoxedJPanel()
                            .add( jmi )
                            .add( "<HTML><FONT size=-1 color=gray>&lt;&lt;&lt; <I>choose drive media</I></FONT>", "<HTML>Click westward on root or drive letter<BR>to select a different drive's hierarchy" )
                            .add( Box.createHorizontalGlue() )
                            .add( new JPanel_DirSearch( jList_foldery ) );
                    }
                    else {
                        c = jmi;
                    }
                }
                else {
                    // Intermediate ancestors show no tooltip; clicking them still navigates
                    // through actionPerformed.
                    jmi.setToolTipText( null );
                    c = jmi;
                }
            }
            jPanel_ParentDir.add( c );
        }
        jPanel_ParentDir.invalidate();

        // Filters are recalled from the persister on every load, so a changed setting applies at
        // the next directory change.
        final FileFilter
            ff_Directory = fb.getPersister().recallDirectoryFF(),
            ff_Regular = fb.getPersister().recallRegularFF();
        final File[] arr_files =
            ! isPortal  ?
            FolderCentral
            .getFolder( dir )
            .listChildFolders( ff_Directory )
            :
            FileUtil.transformToFiles( false, FolderUtil.getPortalIntoPathNames( dir ) );

        // A null or empty listing shows an empty list.
        if( Util.isNullOrEmpty( arr_files ) ) {
            jList_foldery.setElements( FileUtil.NO_FILES );
            invalidate();
            validate();
        }
        else if(  // Skip thru nondescript single child dir
            fIsSkipThruEmptyChildDirs  &&  arr_files.length == 1
            &&  ! DirectoryUtil.isContaingAny( dir, DirectoryUtil.createShimDirectoryStream_Filter( ff_Regular ) )
        ) {
            // Recurses into the only child, e.g. /a holding just /a/b and no regular files moves
            // straight on to /a/b, and so on until a folder has zero or several children or holds
            // regular files; skipped folders never enter history.
            changeWorkingDirectory( arr_files[0] );
        }
        else {
            // Sorted by name ignoring case, so "apps" comes before "Bin".
            Arrays.sort( arr_files, FileUtil.CASE_INSENSITVE_FILE_NAME_COMPARATOR );
            jList_foldery.setElements( arr_files );
            jList_foldery.setForeground( ! isPortal ?  Color.BLACK  :  Constants.COLOR_PORTAL );
            invalidate();
            validate();
        }
    }



    /**
     * A directory with no parent is treated as a root and may open the drive picker; the folder
     * being left is then pushed onto history before the load.
     */
    private void historicallyChangeWorkingDirectory( File dirNew ) {
        if( dirNew.getParentFile() == null ) {
            // Nonexistent volumes are dropped, and each survivor is wrapped in _FileStoreDir so
            // the picker's labels come from its toString.
            File[] roots = Stream  // A root was chosen, so offer the other mounted volumes
                .concat(
                    _IS_INCLUDE_USER_HOME_IN_DRIVE_PICKER  ?  Stream.of( new File[]{ DirectoryUtil.USER_HOME_DIR } )  :  Stream.empty(),
                    Stream.of( DirectoryUtil.getMountedVolumes( true ) )
                        .filter( File::exists )
                        .map( (ffs) -> new _FileStoreDir( ffs ) )
                )
            .toArray( FileUtil.ARRAY_FACTORY );

            // With zero or one root no dialog appears and the chosen root is used as is.
            if( roots.length > 1 ) {
                dirNew = ModalDialogFactory.showMultipleChoiceButtons(
                    this,
                    "View a root folder",
                    Constants.ICON_DRIVE,
                    Concat.toStr( "Choose from available ", Constants.PARTITION, "s" ),
                    roots,
                    dirNew
                );
                // A dismissed dialog returns null; nothing changes and the flag tells the tab
                // consumer not to click ab_Action.
                if( dirNew == null ) {
                    mIsDriveChoiceCancelled = true;
                    return;
                }
            }
        }

        // Reselecting the current directory adds no history entry.
        if( dirNew.equals( mCurrentDir ) )  return;

        // Nothing is recorded on the very first load, when there is no current directory.
        if( mCurrentDir != null ) {
            fHistoryDeque.addLast( mCurrentDir );
            ab_Prev.setEnabled( true );
            // A new navigation abandons the redo branch, so Next is disabled.
            fFutureDeque.clear();
            ab_Next.setEnabled( false );
        }

        changeWorkingDirectory( dirNew );
    }



    /**
     * Requires a non-empty history, since removeLast throws on an empty deque; ab_Prev is disabled
     * exactly when it is empty. Example: history [A, B] at C gives future [C], history [A],
     * current B.
     */
    private void goPrevious() {
        fFutureDeque.addLast( mCurrentDir );
        ab_Next.setEnabled( true );
        final File dir = fHistoryDeque.removeLast();
        ab_Prev.setEnabled( ! fHistoryDeque.isEmpty() );
        changeWorkingDirectory( dir );
    }



    /**
     * Mirror of goPrevious: requires a non-empty future, e.g. future [C] at B gives history [A,
     * B], an empty future and current C.
     */
    private void goNext() {
        fHistoryDeque.addLast( mCurrentDir );
        ab_Prev.setEnabled( true );
        final File dir = fFutureDeque.removeLast();
        ab_Next.setEnabled( ! fFutureDeque.isEmpty() );
        changeWorkingDirectory( dir );
    }



    /**
     * Jumps into the newly created folder without a history entry; a null result means no folder
     * was made and the view stays put.
     */
    private void createNewDirUi() {
        Folder folder = FolderCentral.getFolder( mCurrentDir );
        File newDir = getFilesBrowser().getFsCommand().createFolderFromUi( folder, ab_CreateNewDir );
        if( newDir != null )  changeWorkingDirectory( newDir );
    }



    /**
     * Breadcrumb items got this panel as their listener when constructed, so their clicks arrive
     * here and navigate with history; clicks from ab_Action or the optional button match no
     * branch.
     */
    @Override
    public void actionPerformed( final ActionEvent ae ) {
        Object source = ae.getSource();
        if( source == ab_Prev )  goPrevious();
        else if( source == ab_Next )  goNext();
        else if( source == ab_CreateNewDir )  createNewDirUi();
        else if (source instanceof JMenuItem_File){
            JMenuItem_File jmi = (JMenuItem_File) source;
            File fileNext = jmi.getFilePath();
            historicallyChangeWorkingDirectory(fileNext);
        }
    }



    /**
     * Only Enter is handled; it clicks ab_Action, whose listeners receive the confirmation.
     */
    private void keyPressed( KeyEvent ke ) {
        final int kc = ke.getKeyCode();
        switch( kc ) {
            case KeyEvent.VK_ENTER:
                ab_Action.doClick( UiConstants.CLICK_DURATION_MILLISEC );
                break;
        }
    }



    /**
     * Hidden-file and symlink settings change what the directory listing returns, so the same
     * directory is reloaded; other events are ignored.
     */
    @Override public void notify( final FilesBrowser fb, final NotificationHolder.EStateMutation eventEnum, final Boolean value ) {
        switch( eventEnum ) {
            case HIDDEN_IS_IMPORTED:
            case SYM_LINK_IS_FOLLOWED:
                final File fileCurrent = mCurrentDir;
                mCurrentDir = null;
                changeWorkingDirectory( fileCurrent );  // Forces a refresh of the same directory
                break;
        }
    }



    /**
     * A File whose only change is toString, used to label volumes in the drive picker.
     */
    private static class _FileStoreDir extends File {

        private _FileStoreDir( File dirRoot ) {
            super( dirRoot.getAbsolutePath() );
        }



        /**
         * On Windows returns HTML with the path, the store name (escaped for HTML), its type and
         * total size; elsewhere, or when the file store cannot be read, returns the plain path.
         */
        @Override public String toString() {
            if( ! PlatformUtil.IS_JVM_ON_MSWIN )
                return super.toString();

            final String path = super.toString();
            try {
                FileStore fs = Files.getFileStore( super.toPath() );
                return Concat.toStr(
                    "<HTML><CENTER><FONT size=+1 color=blue><TT>", path, "</TT></FONT><BR>",
                    HtmlUtil.sanitizeToHtml( fs.name() ), "<BR><SMALL>", fs.type(), "  ", FileUtil.humanizeByteSize( fs.getTotalSpace() )
                );
            }
            catch( IOException ex ) { }

            return path;
        }

    }

}
