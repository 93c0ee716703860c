/*
 * Builds modal folder-chooser dialogs around a JPanel_FolderChooser for scrolling to an imported
 * folder, importing a folder, moving or copying selected files, and moving, copying, syncing or
 * differencing a whole folder. Each static show method builds an approve button, a tab predicate
 * deciding which folders can be browsed and a choice predicate deciding where the button is
 * enabled, then constructs the dialog, attaches a listener and shows it. Each listener reads the
 * panel's current directory, runs the browser command, stores state in the application-wide
 * GlobalPersister and disposes the dialog. The scroll and import dialogs share one remembered
 * rectangle. The file and folder operation dialogs share the move-to rectangle and path name.
 */
package oz.zomg.fileaxy.gui.window;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.swing.AbstractButton;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.factory.ButtonFactory;
import oz.zomg.fileaxy._common.gui.factory.JPanelFactory;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.FsCommand;
import oz.zomg.fileaxy.browser.PathsFavorited;
import oz.zomg.fileaxy.browser.associator.Associator_Path;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.browser.series.SeriesController_Path;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.folder.BrowserFolderAttributes;
import oz.zomg.fileaxy.gui.component.JTabs_FolderChooser;
import oz.zomg.fileaxy.gui.panel.about.JPanel_FolderChooser;

@SuppressWarnings("CodeBlock2Expr")
public class YDialog_Fb_FolderChooser extends AYDialog_Fb
{
	/**
	 * When the sync flag is true, the COPY listener always copies, even into a folder with the
	 * same name as the source; false lets a same-name target be synchronized instead.
	 */
	private static final boolean
		_IS_SYNC_INTO_PARENT_OF_CHILD_NAME_DIR = false
		, _IS_PARTITION_CROSSING_MOVE_ALLOWED = true
		;

	/**
	 * Application-wide persister that remembers dialog rectangles and last chosen paths for the
	 * next dialog of the same kind.
	 */
	private static final GlobalPersister _GLOBAL_PERSISTER = TheApplication.INSTANCE.getGlobalPersister();

	private final JPanel_FolderChooser jPanel_FolderChooser;

	/**
	 * Both predicates go straight to the panel: tabPathPredicate gates which folders can be
	 * browsed, and choicePredicate gates when the approve button applies to the current folder.
	 */
	private YDialog_Fb_FolderChooser
	(
		FilesBrowser filesBrowser
		, JPanel_FolderChooser.ESkipEmptyChildDirs skipEmptyChildDirs
		, File currentDirectory
		, String approveText
		, AbstractButton approveButton
		, Rectangle bounds
		, Predicate<File> tabPathPredicate
		, BiPredicate<FilesBrowser, File> choicePredicate
	)
	{
		// With the south panel disabled, the approve button and the inherited ab_Cancel are handed
		// to the folder-chooser panel below.
		super(filesBrowser, "Select Path", EResizable.ENABLE, ESouthPanel.DISABLE, approveButton);

		setLayout( JPanelFactory.SINGLETON_MAXI_LAYOUT);

		jPanel_FolderChooser =
			new JPanel_FolderChooser
			( 	filesBrowser
				, JPanel_FolderChooser.EPathChooserTab.ENABLE
				, JPanel_FolderChooser.ESearchUi.ENABLE
				, skipEmptyChildDirs
				, currentDirectory
				, approveText
				, approveButton, ab_Cancel
				, tabPathPredicate
				, choicePredicate
			);
		add(jPanel_FolderChooser);

		// Stored bounds are applied first; if either side is under 32 pixels, the dialog is packed
		// instead and, when packing makes it wider than the screen, narrowed to half the screen
		// width. Example: a 10x10 rectangle on a 1920-wide screen that packs to 2000 wide ends up
		// 960 wide at the packed height.
		setBounds( bounds);
		if( bounds.width < 32 || bounds.height < 32)
		{
			pack();
			int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
			if( getWidth() > screenWidth)
				setSize( screenWidth/2, getHeight());
		}
		// Called after the panel is added, so the base class binds its tidy-all keys on this
		// dialog's root pane.
		registerAsListener();
	} // CONSTRUCT DIALOG


	/**
	 * Every approve listener reads this when the button fires, so the target is wherever the user
	 * has navigated, not the starting directory.
	 */
	public File getCurrentDirectory() {
		return jPanel_FolderChooser.getCurrentDirectory();
	}


	// Helper to get Associator_Path.
	private static Associator_Path _getPathAssociator( FilesBrowser browser) {
		// Assumes the PATH associator is an Associator_Path; any other type makes this cast throw
		// ClassCastException.
		return (Associator_Path) browser.getAssociatorCast( EAssociation.PATH);
	}

	// Helper, do import.
	private static void _doImport( FilesBrowser browser, File selectedDir, boolean showImported)
	{
		Associator_Path associatorPath = _getPathAssociator( browser);
		// An already imported folder is refreshed in place rather than passed to recursiveImport
		// again.
		if( associatorPath.has( selectedDir))
		{	// If the directory is already imported, but maybe not refreshed, look for changes inside.
			associatorPath.get( selectedDir).refreshSubirectoriesAndFiles();
			if( showImported)
			{	// Some callers favor import and ignore already imported.
				browser.getScrollery().show( selectedDir);
			}
		} else
		{	// Not yet imported.
			browser.getCommander().recursiveImport( selectedDir);
		}
	} // doImport


	/** Shows a dialog to scroll the browser to an imported folder. */
	public static YDialog_Fb_FolderChooser showScrollDialog( FilesBrowser browser, File currentDir)
	{
		// Enabled tabs are built from the names of non-empty imported series plus every ancestor,
		// so the user can walk down from a root to any imported folder.
		Associator_Path pathAssociator = (Associator_Path) browser.getAssociatorCast( EAssociation.PATH);

		String[] importedPathNames =
			pathAssociator.stream()
				.filter( Fn.not( SeriesControllable::isEmpty))
				.map( SeriesControllable::toString)
				.toArray( StrUtil.ARRAY_FACTORY);

		// Create filter of enabled options
		Set<String> enabledPathSet = SetFactory.createHashing( importedPathNames);

		// Precompute ancestor paths (to enable the parent path of any imported/series path).
		for( String importedPathName : importedPathNames)
		{
			// Scans right to left and adds the prefix before each slash; a three-segment path adds
			// its two shorter prefixes plus the text before its first slash.
			for( int i=importedPathName.length()-1; i >= 0; --i)
			{
				if( importedPathName.charAt( i) == PathNameUtil.SLASH_CHAR)
				{	// Extract parent up to, but not including, the slash
					String ancestorPathName = importedPathName.substring( 0, i);
					if( !enabledPathSet.contains( ancestorPathName)) {
						enabledPathSet.add( ancestorPathName);
					}
				}
			}
		}

		// Enable only imported paths and their ancestors
		Predicate<File> tabPathPredicate = (Predicate<File>) aFile ->
			enabledPathSet.contains( aFile.getAbsolutePath())
		;

		AbstractButton approveButton = ButtonFactory.createButton(
			"Go to Path", "Scroll to current folder", Constants.ICON_GO_TO, Constants.DISABLE_ICON_GO_TO
		);
		CommanderUtil.setFolderChooserTab( JTabs_FolderChooser.EFolderTab.CHILDREN_ON_DRIVE);

		// Ancestors can be browsed through the tab predicate, but Go to Path is enabled only on a
		// directory the PATH associator already holds.
		YDialog_Fb_FolderChooser importFolderChooser =
			new YDialog_Fb_FolderChooser
				( browser
				, JPanel_FolderChooser.ESkipEmptyChildDirs.ENABLE
				, currentDir
				, ""
				, approveButton
				, _GLOBAL_PERSISTER.recallImportScreenRectangle()
				, tabPathPredicate
				, (BiPredicate<FilesBrowser, File>) (aBrowser, selectedDir) ->
					_getPathAssociator( aBrowser).has( selectedDir)
		);
		// Added after construction because the listener refers to the dialog; it scrolls, saves
		// the bounds, then disposes.
		approveButton.addActionListener(anEvent -> {

			File selectedDir = importFolderChooser.getCurrentDirectory();
			importFolderChooser.getFilesBrowser().getScrollery().scrollTo( selectedDir);

			_GLOBAL_PERSISTER.setImportScreenRectangle( importFolderChooser.getBounds());

			importFolderChooser.dispose();
		});

		importFolderChooser.showWithinScreen();
		return importFolderChooser;
	} // showScrollDialog


	public static YDialog_Fb_FolderChooser showImportDialog( FilesBrowser browser, File currentDirectory)
	{
		AbstractButton approveButton = ButtonFactory.createButton(
			"Refresh", "Examine files in current folder with this Browser", Constants.ICON_REFRESH_MANUAL, Constants.DISABLE_ICON_REFRESH
		);
		// Tabs use a cached predicate that enables any directory containing something, while
		// Refresh also requires the directory to be readable.
		YDialog_Fb_FolderChooser importFolderChooser =
			new YDialog_Fb_FolderChooser
			( 	browser
				, JPanel_FolderChooser.ESkipEmptyChildDirs.ENABLE
				, currentDirectory
				, ""
				, approveButton
				, _GLOBAL_PERSISTER.recallImportScreenRectangle()
				, UiConstants.EEnableWhen.CONTAINS_ANYTHING.createCachedPredicateOfDirContext()
				, (BiPredicate<FilesBrowser, File>) (aBrowser, candidate) ->
					Files.isReadable( candidate.toPath()) && DirectoryUtil.isContainingAnything( candidate)
			);

		approveButton.addActionListener(anEvent -> {

			File selectedDir = importFolderChooser.getCurrentDirectory();

			// Passing true makes an already imported folder scroll into view after its refresh; a
			// new folder goes through recursiveImport instead.
			_doImport( importFolderChooser.getFilesBrowser(), selectedDir, true);

			_GLOBAL_PERSISTER.setImportPathName( selectedDir.getAbsolutePath());

			_GLOBAL_PERSISTER.setImportScreenRectangle( importFolderChooser.getBounds());

			importFolderChooser.dispose();
		});

		importFolderChooser.showWithinScreen();
		return importFolderChooser;
	} // showImportDialog


	public static YDialog_Fb_FolderChooser showCopyRfsDialog(
		FilesBrowser browser, File activeDirectory, Regfi... regfis
	) {
		return _showMoveCopyDialog( browser
			, FileUtil.EPathOperation.COPY, activeDirectory, regfis
		);
	}


	public static YDialog_Fb_FolderChooser showMoveRfsDialog(
		FilesBrowser browser, File activeDirectory, Regfi... regfis
	) {
		return _showMoveCopyDialog( browser
			, FileUtil.EPathOperation.MOVE, activeDirectory, regfis
		);
	}

	// Helper dialog shows files as selected in imported Browser.
	private static YDialog_Fb_FolderChooser _showMoveCopyDialog
	(
		FilesBrowser browser
		, final FileUtil.EPathOperation operation
		, File containingDirectory
		, Regfi[] regfis
	) {
		// An empty selection shows no dialog and returns null, so callers must allow for null.
		if( regfis.length == 0) return null;

		String fileCountLabel = StrUtil.formatCountOf( regfis);
		boolean isOperationCopy = operation == FileUtil.EPathOperation.COPY;

		// The label carries the file count from StrUtil.formatCountOf, prefixed with "Move " or
		// "COPY ".
		AbstractButton approveButton =
		!isOperationCopy
		?	ButtonFactory.createButton(
				Concat.toStr("Move ", fileCountLabel)
				, "Relocate selected files into current folder"
				, Constants.ICON_MOVE , Constants.DISABLE_ICON_MOVE
			)
		:	ButtonFactory.createButton(
				Concat.toStr("COPY ", fileCountLabel)
				, "<HTML>Duplicate selected files into current folder,"
					+"<BR>OR synchronize another folder of the same name"
				, Constants.ICON_COPY, Constants.DISABLE_ICON_COPY
			)
		;
		// Protected favorites are excluded twice: from tab browsing and, through the choice
		// predicate, as a destination.
		PathsFavorited pathsFavorited = browser.getPathsFavorited();

		// Enable directories that can be viewed AND listed
		Predicate<File> tabPathPredicate = UiConstants.EEnableWhen.READABLE.and( Fn.not( pathsFavorited::isProtected));

		// Enable directories that can be viewed AND listed AND written
		BiPredicate<FilesBrowser, File> choicePredicate = (aBrowser, candidate) -> {
			String candidateName = candidate.getAbsolutePath();
			Path candidatePath = candidate.toPath();

			// A destination is refused if it is OS-crucial, volume-crucial or protected, and must
			// also be writable for the button to enable.
			boolean isDisabled = PlatformUtil.isOsCrucial( candidateName)
				|| PlatformUtil.isVolumeCrucialDir( candidatePath)
				|| pathsFavorited.isProtected( candidateName);

			return !isDisabled && Files.isWritable( candidatePath);
		};
		// Empty child directories are not skipped here, unlike in the scroll and import dialogs.
		YDialog_Fb_FolderChooser moveFolderChooser =
			new YDialog_Fb_FolderChooser
				( browser
					, JPanel_FolderChooser.ESkipEmptyChildDirs.DISABLE
					, containingDirectory
					, ""
					, approveButton
					// Restore most recently used folder chooser location
					, _GLOBAL_PERSISTER.recallMoveToScreenRectangle()
					, tabPathPredicate, choicePredicate
				);
		approveButton.addActionListener
			(
				anEvent ->
				{
					File chosenDirectory = moveFolderChooser.getCurrentDirectory();
					String chosenPathName= chosenDirectory.getAbsolutePath();

					// Both branches pass the same arguments, the delegate window, chosen path
					// name, false and the selected files, differing only in moveFilesUi versus
					// copyFilesUi.
					if( !isOperationCopy)
					{	// move selected files
						FsCommand fsCommand = moveFolderChooser.getFilesBrowser().getFsCommand();
						fsCommand.moveFilesUi
							(
								moveFolderChooser.getDelegateWindow()
								, chosenPathName, false, regfis
							);
					} else
					{	// copy selected files
						FsCommand fsCommand = moveFolderChooser.getFilesBrowser().getFsCommand();
						fsCommand.copyFilesUi
							(
								moveFolderChooser.getDelegateWindow()
								, chosenPathName, false, regfis
							);
					}

					// Path and bounds are saved only after the command call returns, then the
					// dialog is disposed.
					_GLOBAL_PERSISTER.setMoveToPathName( chosenPathName);

					// Remember most recently used folder chooser location
					_GLOBAL_PERSISTER.setMoveToScreenRectangle( moveFolderChooser.getBounds());

					moveFolderChooser.dispose();
				}
			);
		moveFolderChooser.showWithinScreen();
		return moveFolderChooser;

	} // _showMoveCopyDialog



	/**
	 * <p>Conduct difference dialog for a Series.</p>
	 *
	 * @param seriesController attaches to folder to compare; and associator to get browser from
	 */
	public static void showDifferencePathDialog( SeriesController_Path seriesController)
	{
		AbstractButton compareButton = ButtonFactory.createButton(
			"Difference..."
			, "<HTML>Compare drive media to another path's file structure" +
				"<BR><I>Read-only and non-destructive"
			, Constants.ICON_FOLDER_DIFFERENCE, Constants.DISABLE_ICON_FOLDER
		);
		_showPathChooserDialog(
			seriesController, FileUtil.EPathOperation.DIFFERENCE, compareButton
			, (BiPredicate<FilesBrowser, File>) (aBrowser, candidate) -> {

				Path candidatePath = candidate.toPath();
				Path myDirPath = seriesController.getFolder().toDir().toPath();

				// A candidate that contains this folder or lies inside it is refused, as is the
				// folder itself. Path.startsWith compares whole name elements, so with this folder
				// /x/y the paths /x and /x/y/z are refused while /x/w and /x/yy are allowed.
				boolean candidateIsIrrelevant = myDirPath.startsWith( candidatePath)
					|| candidatePath.startsWith( myDirPath);

				return !candidateIsIrrelevant && Files.isReadable( candidatePath);
			}
		);
	} // showDifferencePathDialog


	/**
	 * Conduct move dialog for a path.
	 *
	 * @param seriesController attaches to folder to move; and associator to get browser from
	 */
	public static void showMovePathDialog( SeriesController_Path seriesController)
	{

		File myDir = seriesController.getFolder().toDir();

		AbstractButton moveDirButton = ButtonFactory.createButton(
			"Move Folder"
			, "Relocate selected directory, all its sub-folders, and all contained files"
			, Constants.ICON_MOVE_DIR, Constants.DISABLE_ICON_MOVE_DIR
		);
		_showPathChooserDialog(
			seriesController, FileUtil.EPathOperation.MOVE, moveDirButton
			, (BiPredicate<FilesBrowser, File>) (aBrowser, candidate) -> {

				BrowserFolderAttributes candidateAttributes = new BrowserFolderAttributes( aBrowser, candidate);
				String myName = PathNameUtil.getName( myDir);
				File subdirectoryDir = new File( candidate, myName);

				// Moving into itself or any subfolder is refused, as is a target already holding
				// an entry with this folder's name. Example: moving /a/photos into /b fails when
				// /b/photos exists.
				boolean candidateIsMine = candidate.toPath().startsWith( myDir.toPath());
				boolean itHasMyName = subdirectoryDir.exists();

				return candidateAttributes.isDirReadable
					&& candidateAttributes.isDirWritable
					&& candidateAttributes.isDirNotSymLink
					&& candidateAttributes.isDirNotProtected
				&& !candidateIsMine && !itHasMyName;
		});
	} // showMovePathDialog


	/**
	 * Conduct copy or sync dialog for a Series.
	 *
	 * @param seriesController attaches to folder to copy; and associator to get browser from
	 */
	public static void showCopyPathDialog( SeriesController_Path seriesController)
	{
		File myDir = seriesController.getFolder().toDir();
		// Approve button will COPY folder -OR- synchronize two folders of same name
		AbstractButton approveButton =
			ButtonFactory.createButton(
				"COPY Folder"
				, "<HTML>Duplicate selected directory, all its sub-folders, and all contained files"
				+ "<BR>OR 1-way Synchronize another folder with <B>same name</B>"
				+ "<BR>From  <SMALL>" + myDir.getAbsolutePath()
				, Constants.ICON_COPY_DIR
				, Constants.DISABLE_ICON_COPY_DIR
			)
		;
		_showPathChooserDialog(
			seriesController, FileUtil.EPathOperation.COPY, approveButton
			, (BiPredicate<FilesBrowser, File>) (aBrowser, candidate) -> {

				String myName = PathNameUtil.getName( myDir);
				String candidateName = PathNameUtil.getName( candidate);

				File subdirectoryDir = new File( candidate, myName);

				// canCopyToK is true when the candidate is this folder or inside it; the final
				// check then disables the button.
				boolean canCopyToK
					= candidate.toPath().startsWith( myDir.toPath());
				boolean myDirAlreadyExists
					= subdirectoryDir.exists();

				boolean isCopyDir;

				String currentApproveButtonText = approveButton.getText();

				// A candidate with the same name means sync. The button label follows the last
				// candidate tested.
				if( myDir.getName().equals( candidate.getName()))
				{
					approveButton.setText( "1-way Sync");
					approveButton.setIcon( Constants.ICON_SYNC_PATH);
					approveButton.setDisabledIcon( Constants.DISABLE_ICON_SYNC_PATH);

					BrowserFolderAttributes candidateAttributes = new BrowserFolderAttributes( aBrowser, candidate);
					isCopyDir =
						candidateAttributes.isDirReadable
						&& candidateAttributes.isDirWritable
						&& candidateAttributes.isDirNotSymLink
						&& candidateAttributes.isDirNotProtected;
				}
				else if( !myDirAlreadyExists)
				{
					// Different name and no entry of this name yet: a plain copy, so the label and
					// icons switch back to copy.
					approveButton.setText( "COPY Folder");
					approveButton.setIcon( Constants.ICON_COPY_DIR);
					approveButton.setDisabledIcon( Constants.DISABLE_ICON_COPY_DIR);

					BrowserFolderAttributes candidateAttributes = new BrowserFolderAttributes( aBrowser, candidate);

					isCopyDir =
						candidateAttributes.isDirReadable
							&& candidateAttributes.isDirWritable
							&& candidateAttributes.isDirNotSymLink
							&& candidateAttributes.isDirNotProtected;
				}
				else {
					// Different name, but the candidate already holds an entry with this name, so
					// neither copy nor sync is offered.
					isCopyDir = false;
				}

				// Revalidates only when the label changed, so layout can resize the button for the
				// new text.
				if( !approveButton.getText().equals( currentApproveButtonText)) {
					approveButton.revalidate();
				}

				// Also refuses when candidate plus name equals this folder. Example: for /a/b,
				// candidate /a yields /a/b.
				boolean enable = isCopyDir && !canCopyToK && !myDir.equals( subdirectoryDir);
				return enable;
			}
		);
	} // showCopyPathDialog

	/**
	 * Conduct path chooser dialog for a Series.
	 *
	 * @param pathChoosable attaches to folder to operate on; and associator to get browser from.
	 * @param operation either move or copy or difference.
	 * @param approveButton approval button and text.
	 * @param choicePredicate return true if directory is acceptable by approval button
	 */
	private static YDialog_Fb_FolderChooser _showPathChooserDialog
	(
		SeriesController_Path pathChoosable
		, FileUtil.EPathOperation operation
		, AbstractButton approveButton
		, BiPredicate<FilesBrowser, File> choicePredicate
	)
	{
		// The chooser opens at the parent of this folder, or at the folder itself when it has no
		// parent, as for a root.
		File myDir = pathChoosable.getFolder().toDir();
		File parent = myDir.getParentFile();
			parent = parent != null ? parent : myDir;
		// For a difference the approve text is the folder name in quotes, such as "photos". Other
		// operations, and folders with an empty name, pass empty text.
		String difference = operation != FileUtil.EPathOperation.DIFFERENCE || myDir.getName().isEmpty()
			? "" : Concat.toStr("\"", myDir.getName(), "\""); // suggestion, Difference Operation

		// Protected favorites are hidden from tabs for move and copy but stay browsable for a
		// difference, which the button describes as read-only.
		PathsFavorited pathsFavorited = pathChoosable.getFilesBrowser().getPathsFavorited();

		// Tab filter: readable and outside my own tree; also not protected unless differencing
		Predicate<File> initialDirectoryFilter =
			operation != FileUtil.EPathOperation.DIFFERENCE
			? candidate ->
				!DirectoryUtil.isEqualOrChild( myDir, candidate)
				&& !pathsFavorited.isProtected( candidate)
				&& candidate.canRead()
			: candidate ->
				!DirectoryUtil.isEqualOrChild( myDir, candidate)
				&& candidate.canRead()
			;

		YDialog_Fb_FolderChooser
		moveFolderChooser =
			new YDialog_Fb_FolderChooser
			( pathChoosable.getFilesBrowser()
				, JPanel_FolderChooser.ESkipEmptyChildDirs.DISABLE
				, parent
				, difference
				, approveButton
				// restore most recently used folder chooser location
				, _GLOBAL_PERSISTER.recallMoveToScreenRectangle()
				, initialDirectoryFilter
				// Enable directories that can be viewed AND listed AND either
				// 1. may have me moved in if I am not protected, or
				// 2. the directory is same name and can be sync'ed with mine.
				, choicePredicate
			);
		approveButton.addActionListener
		(
			anEvent ->
			{
				FsCommand fsCommand = moveFolderChooser.getFilesBrowser().getFsCommand();

				File chosenDir = moveFolderChooser.getCurrentDirectory();

				switch( operation)
				{
					case DIFFERENCE:
						fsCommand.differenceDir( myDir, chosenDir);
						break;
					case MOVE:
						fsCommand.moveDir( pathChoosable, myDir, chosenDir);
						break;
					case COPY: {
						// A same-name target is synchronized unless the flag forces a copy,
						// matching the "1-way Sync" label the choice predicate shows for such a
						// folder.
						if( _IS_SYNC_INTO_PARENT_OF_CHILD_NAME_DIR
							|| !chosenDir.getName().equals( myDir.getName())
						){
							fsCommand.copyDir( myDir, chosenDir);
						} else {
							fsCommand.syncDir( myDir, chosenDir);
						}
						break;
					}
					default:
						break;
				}
				// Persisted after the command call, reading the panel's directory again rather
				// than reusing chosenDir.
				String chosenPathName= moveFolderChooser.getCurrentDirectory().getAbsolutePath();
				_GLOBAL_PERSISTER.setMoveToPathName( chosenPathName);
				_GLOBAL_PERSISTER.setMoveToScreenRectangle( moveFolderChooser.getBounds());

				moveFolderChooser.dispose();
			}
		);
		moveFolderChooser.showWithinScreen();
		return moveFolderChooser;
	} // _showPathChooserDialog

}
