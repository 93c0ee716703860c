/*
 * Builds the "Go to Path" menu for one folder: an Up item for its parent, one indented item for
 * each directory in the folder's lineage, and a scrolling list of its child directories. Lineage
 * items are enabled only when the path associator already has that directory. Clicking any
 * JMenuItem_File reaches actionPerformed, which associates and imports an unassociated directory
 * and then scrolls to it. Picking from the child list goes to receive, which searches level by
 * level for the first associated directory that holds files. The constructor sets fPathAssociator
 * and fScPath, and both later paths rely on them.
 */
package oz.zomg.fileaxy.gui.menu.series;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JMenuItem;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.impl.JMenuItem_File;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.Associator_Path;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.SeriesController_Path;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.folder.BrowserFolderAttributes;
import oz.zomg.fileaxy.core.folder.Folder;
import oz.zomg.fileaxy.core.folder.FolderCentral;
import oz.zomg.fileaxy.core.folder.FolderUtil;
import oz.zomg.fileaxy.gui.cell.JList_MC_Foldery;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb;

/** A context-aware related Path action launcher, to the child and parent directories.
 * <p>
 * Choosing an unassociated directory associates and imports it; choosing a child directory searches
 * recursively for the first associated directory containing files.
 */
class JMenu_Fb_DirsRelated extends JMenu_Fb implements ActionListener {

	/**
	 * Left inset added per lineage depth; the entry at index i is inset i * 10 pixels, so index 2
	 * starts 20 pixels in.
	 */
	private static final int _INDENT_PIX = 10;


	private static final boolean _IS_YOU_CANT_GET_THERE_FROM_HERE = false;
	/**
	 * Read by actionPerformed for every JMenuItem_File in this menu, not only Up; when false, a
	 * chosen directory is scrolled to without being associated or imported.
	 */
	private static final boolean _IS_UP_IMPORTS_PARENT = true; // enable to control Up action Path association



	  // == Construction ===============================================================================

	JMenu_Fb_DirsRelated( SeriesController_Path scPath, BrowserFolderAttributes folderAttriburtes ) {
		super( scPath.getFilesBrowser(), "Go to Path", Constants.ICON_GO_TO );

		setToolTipText("Scroll to related child or parent directory");
		setDisabledIcon( Constants.DISABLE_ICON_GO_TO );

		fScPath = scPath;

		FilesBrowser browser = provideFilesBrowser();
		// Decides which lineage items are enabled, and is used again in actionPerformed to test
		// and add associations.
		fPathAssociator = (Associator_Path) browser.getAssociatorCast(EAssociation.PATH);

		// The trash directory gets a hidden, empty menu; both final fields are assigned above so
		// that this early return still compiles.
		if ( folderAttriburtes.isTheTrashDir ) {
			setVisible(false);
			return;
		}

		File dir = folderAttriburtes.dir;

		// all file lineage dirs, from drive root-most '/' to the file's parent
		File[]       lineage = DirectoryUtil.getParentLineage( dir );
		// One flag per lineage entry, at the same index, later used to enable the matching lineage
		// item.
		final Boolean[] fileInLineageHasPaths = Stream.of( lineage ).map(fPathAssociator::has)
		                                                            .toArray( Boolean[] ::new );
		// potential child dirs subsequently found, distinct files
		File[]          childAndAdjacentDirs;

		// Second-to-last lineage entry; with a one-entry lineage this is -1 and no Up item or
		// separator is added.
		final int IDX_PARENT = lineage.length - 2;
		if ( IDX_PARENT >= 0 ) {
			// The anonymous subclass only changes the label to "Up"; a click still sends this
			// directory to actionPerformed.
			add( new JMenuItem_File(lineage[IDX_PARENT], UiConstants.EFileLabel.LEAF_NAME
				                                      , Constants.ICON_ARROW_NORTH, (Icon) null, UiConstants.EEnableWhen.SUPER_IS_ENABLE, this ) {
				@Override
				public String getText() {
					return "Up";
				}
			})	.addJSeparator();
		}

		Icon iconFolder         = Constants.ICON_FOLDER;
		Icon iconDisabledFolder = Constants.DISABLE_ICON_FOLDER;
		Icon iconDrive          = Constants.ICON_DRIVE;
		Icon iconDisabledDrive  = Constants.DISABLE_ICON_DRIVE;

		// lineage dirs with names indented, the leafiest dir is last and bold
		for( int i = 0;  i < lineage.length;  i++ ) {
			File   aLineageDir = lineage[i];
			// Index 0 is the root-most entry and gets drive icons; every deeper entry gets folder
			// icons.
			Icon   disabledIcon       = i != 0 ? iconDisabledFolder : iconDisabledDrive;
			Icon   icons              = i != 0 ? FolderUtil.getSpecialFolderIcon( browser, aLineageDir ) : iconDrive;
			JMenuItem_File jPathAndName = new JMenuItem_File(aLineageDir, UiConstants.EFileLabel.LEAF_NAME, icons, disabledIcon, UiConstants.EEnableWhen.SUPER_IS_ENABLE, this );
			jPathAndName.setToolTipText(null);
			jPathAndName.setEnabled( fileInLineageHasPaths[i] );
			// Indents each entry by its depth, leaving a fixed 5-pixel right inset.
			jPathAndName.setBorder( BorderFactory.createEmptyBorder(0, i * _INDENT_PIX, 0, 5) );
			add( jPathAndName );

			// The last lineage entry is the folder this menu was built for, so it is set in bold.
			if ( i == lineage.length-1 )
				jPathAndName.setFont( Constants.FONT_SERIF_14_BOLD );
		}

		// collect sorted associated child-dirs
		Folder[] associatedEntries = FolderUtil.filterFolders( browser, fScPath.getFolder().getOrderedChildFolders() );
		// Child directories come from two sources: the folder's ephemera and its associated
		// ordered child folders filtered by the browser.
		File[] ephemeralChildDirs  = folderAttriburtes.getDirEphemera().getChildDirs();
		File[] associatedChildDirs = Stream.of(associatedEntries).map(Folder::toDir)
		                                                         .toArray( FileUtil.ARRAY_FACTORY );
		// distinct drops a directory listed by both sources, the filter keeps only direct children
		// of dir, and the rest is sorted by name ignoring case; for dir a, a/x from both lists
		// appears once and a/x/y is dropped.
		childAndAdjacentDirs =
			Stream.concat( Stream.of( ephemeralChildDirs)
			                   , Stream.of( associatedChildDirs ) )
				.distinct()
				.filter(f -> dir.equals( f.getParentFile() ) )
				.sorted( FileUtil.CASE_INSENSITVE_FILE_NAME_COMPARATOR )
				.toArray( FileUtil.ARRAY_FACTORY );

		if ( childAndAdjacentDirs.length != 0 ) {
			addSeparator();
			// Cached predicate that the embedded list uses to mark which child directories contain
			// anything.
			Predicate isContaining =
				UiConstants.EEnableWhen.CONTAINS_ANYTHING.createCachedPredicateOfDirContext();
			// Rows above the list: the Up item, its separator and one item per lineage directory.
			final int ROWS_ABOVE = 2 + lineage.length;  // rows of this menu kept off the screen height

			// The list's selection callback ignores the browser argument and passes the chosen
			// directory to receive.
			JList_MC_Foldery.embedScrollingFoldery(
				  browser, this, ROWS_ABOVE
				, iconFolder, childAndAdjacentDirs
				, isContaining, (fb, fileSelected) -> receive( fileSelected ) );
		}

		// The menu is enabled only when at least one JMenuItem inside it is enabled, for example
		// an associated lineage directory.
		setEnabled( ContainerUtil.deepChildStream(JMenuItem.class, this).anyMatch(Component::isEnabled) );
	}


	/**
	 * Starts the level-by-level search from one directory and beeps when no level yields an
	 * associated directory with files.
	 */
	private void receive( File directory ) {
		// A growable list is needed because _recursiveSearch clears and refills it; the fixed-size
		// list from Arrays.asList alone would throw on clear.
		ArrayList<File> dirs = new ArrayList<>( Arrays.asList(directory) );
		boolean isFoundFiles = _recursiveSearch( fScPath, dirs );
		if ( !isFoundFiles )
			GuiUtil.beepWarn();
	}




	  // == ActionListener =============================================================================

	@Override
	public void actionPerformed( ActionEvent ev ) {
		Object    src = ev.getSource();
		FilesBrowser b   = provideFilesBrowser();

		if ( src instanceof JMenuItem_File ) {
			JMenuItem_File jFile = (JMenuItem_File) src;
			File   dir  = jFile.getFilePath();

			// An unassociated directory is first added to the associator, imported without
			// descending into subfolders, and recorded among the imported paths.
			if ( !fPathAssociator.has(dir)  &&  _IS_UP_IMPORTS_PARENT ) {
				String path = jFile.getAbsolutePathName();
				fPathAssociator.add( path  );

				b.getCommander().nonrecursiveImport( dir );

				b.getPathsImported().addPath( path );
			}

			// Scrolls in every case, whether or not the directory was just associated.
			b.getScrollery().show( dir );
		}
	}


	/**
	 * Breadth-first search: each call checks one level in order and shows the first directory that
	 * is associated and contains files; otherwise it collects the children of every directory,
	 * filtered by the persisted directory filter and sorted by name, for the next call. Example:
	 * [A] has no files, so the next call gets [B, C]; B fails and C passes, so C is shown and true
	 * returns up the calls.
	 */
	private static boolean _recursiveSearch( SeriesController_Path sc, List<File> directories ) {
		FilesBrowser   b     = sc.getFilesBrowser();
		// Copies the current level into an array before the list is cleared and reused for the
		// next level.
		File[] dirs  = FileUtil.toFiles( directories );

		directories.clear(); // we will use it for the next iteration of this recursive algorithm

		Associator_Path       associator = (Associator_Path) b.getAssociatorCast(EAssociation.PATH);
		FileFilter        ff = b.getPersister().recallDirectoryFF();
		for ( File dir: dirs ) {
			if ( associator.has( dir)  &&  DirectoryUtil.isContainingAnyFiles(dir) ) {
				b.getScrollery().show( dir );
				return true;
			}

			// otherwise assemble child folders for the next level
			File[]           subDirsRecalled = FolderCentral.getFolder( dir ).listChildFolders( ff );
			// Directories with no child folders add nothing to the next level.
			if ( Util.isOneOrMore(subDirsRecalled) ) {
				Arrays.sort( subDirsRecalled, FileUtil.CASE_INSENSITVE_FILE_NAME_COMPARATOR );
				directories.addAll( Arrays.asList(subDirsRecalled) );
			}
		}
		if ( !directories.isEmpty() ) {
			boolean isFound = _recursiveSearch( sc, directories );  // RECURSIVE-CALL
			return isFound;
		}

		// Reached when a level holds no match and produces no children.
		return false;
	}




	  // == Delegated ==================================================================================

	private boolean isAssociatedContainingAny( File ref ) {
		return fPathAssociator.has(ref)
		        && UiConstants.EEnableWhen.CONTAINS_ANYTHING.createCachedPredicateOfDirContext().test( ref );
	}


	  // == Fields =====================================================================================

	private final Associator_Path fPathAssociator;
	/**
	 * Supplies the folder's ordered child folders and the browser used by the constructor.
	 */
	private final SeriesController_Path    fScPath;

}
