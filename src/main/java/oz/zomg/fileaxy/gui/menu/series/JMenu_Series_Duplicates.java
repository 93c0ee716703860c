/*
 * Menu for a duplicates series that adds trash actions to the shared items. When the series spans
 * fewer than two parent folders that are not crucial to the OS, Keep Oldest and Keep Newest sort
 * the copies by modification time and trash all but one. Otherwise two folder submenus either
 * trash every copy outside a chosen folder or trash the copies inside it, optionally across all
 * duplicate series when jCheck_VetoPath is checked. Each action ends in moveFilesToTrashUi.
 */
package oz.zomg.fileaxy.gui.menu.series;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JMenu;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.associator.EAssociation;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.browser.series.SeriesController_Duplicates;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.gui.component.JMenuItem_ByteSize;
import oz.zomg.fileaxy.gui.factory.MenuItemFactory;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_PathsReceiver;

/** A duplicates series inspector, with actions to trash the surplus copies. */
public class JMenu_Series_Duplicates extends AJMenu_Series {



	  // == Construction ===============================================================================

	public JMenu_Series_Duplicates( SeriesController_Duplicates sc ) {
		super( sc );
		add( new JMenu_TitleSeries(sc, sc.toString(), false) )
			.add( MenuItemFactory.createJMenuItem_InfoAge( sc.copyRfs() ) ).addJSeparator()
			.add(jItem_ViewContent)
			.add(fFoldersRevealComponent)
			.add(jItem_OpenFiles).addJSeparator()
			.add( new JMenuItem_ByteSize(sc) );

		assembleTrashItems();

		addJSeparator()
			.add(jItem__InfoSeriesCount)
			.add(jItem_RemoveSeries);

		// Registers this menu on the buttons ContainerUtil finds in it, once the trash items and
		// submenus have been added.
		ButtonUtil.addActionListener( this, ContainerUtil.getAbstractButtons(this) );
	}

	private void assembleTrashItems() {
		// Folders crucial to the OS are never offered, and the count left after this filter
		// decides which trash items are built.
		String[] parentPathNames = Stream.of( getScParentPathNames() )
			.filter( Fn.not(PlatformUtil::isOsCrucial) )  // skip OS crucial paths
			.toArray( StrUtil.ARRAY_FACTORY );
		FilesBrowser     b = getFilesBrowser();

		// For example copies in /a and /b give two names and the folder submenus; if all copies
		// share one folder, or one of two is crucial to the OS, only Keep Oldest and Keep Newest
		// appear.
		if ( parentPathNames.length < 2 ) {
			add( jItem_KeepOldest ).add( jItem_KeepNewest );
		} else {
			JMenu jKeepFolder = new JMenu_Fb_PathsReceiver( Constants.ICON_FOLDER, "Keep Folder"
				, "Trash the duplicates within other folders"
				, b, parentPathNames, (b2,dir) -> deduplicateByKeepingOneDir( dir ) );
			jKeepFolder.setIcon( Constants.ICON_TRASH_A_FOLDER );

			JMenu_ jTrashFolder = new JMenu_Fb_PathsReceiver( Constants.ICON_TRASH_A_FOLDER, "Trash Folder"
				, "Choose a folder to trash duplicates within"
				, b, parentPathNames, (b2,dir) -> deduplicateByTrashingOneDir( dir ) )
				.addJSeparator()
				.add( jCheck_VetoPath );
			jCheck_VetoPath.setFocusable( false );
			jCheck_VetoPath.setMargin( UiConstants.MENU_INSET );

			add( jKeepFolder ).add( jTrashFolder );
		}
	}




	private void deduplicateByKeepingOneDir( File dir ) {
		String folderPathName = dir.getAbsolutePath();
		// Every copy whose parent differs from the chosen folder is trashed; with copies in /a, /b
		// and /b, choosing /b trashes only the /a copy.
		Regfi[] deletables = getSC().stream()
			.filter( (fc) -> ! PathNameUtil.isEqual(fc.getParentPathName(), folderPathName) )
			.toArray( Regfi. ARRAY_FACTORY );
		getFilesBrowser().getFsCommand().moveFilesToTrashUi( this, deletables );
	}


	private void deduplicateByTrashingOneDir( File dir ) {
		// The checkbox is read when a folder is chosen, not when the menu is built.
		boolean isTrashOtherParentFolders = jCheck_VetoPath.isSelected();

		String folderPathName = dir.getAbsolutePath();
		Stream.Builder<Regfi> regfis = Stream.builder();
		// Scans every duplicate series; a series with fewer than two parent path names is skipped,
		// and so is every series other than this one unless the checkbox is set.
		for( SeriesControllable sc: getFilesBrowser().getAssociator(  EAssociation.DUPLICATES ).iterateSeriesControllers() ) {
			String[] parentDirs = RfUtil.gatherParentPathNames( sc );
			if ( parentDirs.length < 2 )
				continue;
			// only this series unless other series are to be trashed too
			if ( !isTrashOtherParentFolders  &&  sc != getSC() )
				continue;

			// Keys are the series files; only those whose parent is the chosen folder are
			// collected.
			for( Map.Entry entry: sc.iterate_Rf_Fc_Entries() ) {
				Regfi fileable = (Regfi) entry.getKey();
				if ( PathNameUtil.isEqual(folderPathName, fileable.getParentPathName()) )
					regfis.accept( fileable );
			}
		}

		Regfi[] deletableDuplicates = regfis.build().toArray( Regfi.ARRAY_FACTORY );
		getFilesBrowser().getFsCommand().moveFilesToTrashUi( this, deletableDuplicates );
	}


	private void trashOthers( boolean isKeepFirst, Comparator<Regfi> cmp ) {
		Regfi[] copies = getSC().copyRfs();
		// Sorts a copy of the series files so the kept file sits at one end.
		Arrays.sort( copies, cmp );

		Regfi[] kept;
		// Keeping the first trashes indices 1 to n-1, otherwise 0 to n-2 are trashed; with three
		// copies, keeping the first trashes indices 1 and 2.
		if ( isKeepFirst ) {
			kept = Arrays.copyOfRange( copies, 1, copies.length );
		} else {
			kept = Arrays.copyOfRange( copies, 0, copies.length-1 );
		}

		getFilesBrowser().getFsCommand().moveFilesToTrashUi( this, kept );
	}




	  // == ActionListener =============================================================================

	@Override
	public void actionPerformed( ActionEvent ev ) {
		Object    src = ev.getSource();

		if ( src == jItem_KeepOldest ) {
			// The comparator puts the newest first, so the oldest copy is last, and that copy is kept.
			trashOthers( false, RfComparators.FILE_MODIFIED_EPOCH_COMPARATOR );
		}
		else if ( src == jItem_KeepNewest ) {
			// Same ordering as Keep Oldest, but the first copy is kept, which by the note above is
			// the newest.
			trashOthers( true, RfComparators.FILE_MODIFIED_EPOCH_COMPARATOR );
		} else {
			super.actionPerformed( ev );
		}
	}




	  // == Children Components ==========================================================================

	private final AbstractButton jItem_KeepOldest    = new ButtonUtil.JItem( "Keep Oldest"
		, "Excepting the oldest file, move this imported series files to Trash", Constants.ICON_TRASH );
	private final AbstractButton jItem_KeepNewest    = new ButtonUtil.JItem( "Keep Newest"
		, "Excepting the newest file, move this imported series files to Trash", Constants.ICON_TRASH );
	/*<p>Whether to trash any other duplicates in other imported paths, but only within the parent
	 * directory selected.
	 */
	private final AbstractButton     jCheck_VetoPath = new ButtonUtil.JCheck( "Trash any other duplicates also in folder"
	                            , "<HTML>As long as a copy exists outside of the<BR>above selected folder, it will be moved to trash" );

}
