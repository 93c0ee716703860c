/*
 * Shows a preview of a folder on the drive as a submenu. It starts disabled with a "working"
 * label, then a TheWorker task inspects the folder. An unreadable folder gets an error label, and
 * an empty one gets a count of its subfolders. When files are present, the label shows the file
 * count, the menu is enabled, and an "Import these" item plus a scrollable list of the files are
 * added on the event-dispatch thread. createPopper wraps this in a toggle button that builds a
 * fresh preview on every pop, so it shows the folder's current contents.
 */
package oz.zomg.fileaxy.gui.menu;

import java.awt.Component;
import java.io.File;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.gui.impl.JToggle_Popper;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.RfTextUtil;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.core.folder.BrowserFolderAttributes;
import oz.zomg.fileaxy.gui.cell.JList_MC_Rf;
import oz.zomg.fileaxy.task.TheWorker;

/**
 * Thumbnails/files preview of a directory, off user's drive.
 */
public class JMenu_Fb_DirPreview extends JMenu_Fb {

	/**
	 * Holds the folder's attributes, read both here and by the background task through the menu
	 * passed to it.
	 */
	private final BrowserFolderAttributes fBfa;




	private JMenu_Fb_DirPreview( final FilesBrowser fb, final File dir) {
		this( fb, new BrowserFolderAttributes( fb, dir));
	}//new

	JMenu_Fb_DirPreview( final FilesBrowser fb, final BrowserFolderAttributes bfa) {
		super( fb, "w o r k i n g   ...   ...   ...   ");
		fBfa = bfa;

		setFont(         Constants.FONT_SANS_13_BOLD_ITALIC );
		setIcon(         Constants.ICON_VERT_SPACER );
		setEnabled( false);

		// The permissions table is only attached as a tooltip when the folder's owner differs from
		// the current user.
		if ( ! PathNameUtil.USER_NAME.equals( bfa.getOwnerName())) {
			setToolTipText(RfTextUtil.getPermissionsTable( true, bfa.posixFileAttr));
		}
		// The menu itself is handed to the task as its argument, so the lambda updates it through
		// mi rather than through captured state.
		TheWorker.offerTask(
			 "Examining folder"
			,this
			,(jmi) -> {
				final JMenu_Fb_DirPreview mi = jmi;
				final BrowserFolderAttributes bul = mi.fBfa;
				if ( ! bul.isDirReadable) {
					mi.setIcon( null);
					mi.setText("No Directory Info");
					mi.setForeground( Constants.COLOR_NON_EXIST);
				} else {
					final File[] files = bul.getDirEphemera().getFiles(true, true);
					if ( files.length != 0) {
						mi.setText(Concat.toStr(
							 "Contains "
							,StrUtil.formatCountOf(files)
							," files on drive"
						));
						mi.setEnabled( true);
						
						/* We can't touch the menu from worker thread. So queue on EDT. */
						SwingUtilities.invokeLater( () -> {
							// Converting and sorting the files happens inside the EDT block, and
							// the new children are added there as well.
							final Regfi[] rfs = RfUtil.transformToRfs(files);
							Arrays.sort( rfs, RfComparators.ARCHETYPE_COMPARATOR);
							final AbstractButton importThese = new ButtonUtil.JItem(
								 "Import these"
								,"Examine files in this folder only"
								,Constants.ICON_IMPORT
							);
							importThese.addActionListener( (importEvt) -> {
								final FilesBrowser fb2 = provideFilesBrowser();
								// Imports just these files without going into subfolders, then
								// scrolls the browser to the first file added.
								final Regfi[] addedRfs = fb2.getCommander().nonrecursiveImport(files);
								fb2.getScrollery().scrollTo( addedRfs[0]);
							});
							final FilesBrowser fb3 = provideFilesBrowser();
							final boolean showingIconInList = fb3.getPersister().isShowingIcon();
							final JList_MC_Rf list = new JList_MC_Rf(
								 fb3
								,showingIconInList
								,null
								,rfs
								,(fb4,rf) -> fb4.getScrollery().scrollTo(rf)
							);
							// The rigid area is 2 when the list shows icons and 5 when it does
							// not.
							final int rigidAreaSize = showingIconInList ? 2 : 5;
							final Component cpt = JList_MC_Rf.createScrollPane(
                  		 fb3.getUi().getOwningWindow()
								,list
								,3
								,rigidAreaSize
							);
							add( importThese)
								.addJSeparator()
								.add( cpt)
							;
							// Marks the menu for layout again after its new children are added.
							invalidate();
						});
					} else {
						// Only reached when the folder has no files; subfolders are then counted
						// so the label can tell "no files and N folders" apart from a folder with
						// nothing in it.
						final File[] subdirs = bul.getDirEphemera().getChildDirs(true, true);
						mi.setText(
							Util.isOneOrMore(subdirs)
								? Concat.toStr(
										 "Holds no files and "
										,StrUtil.formatCountOf(subdirs)
										," folders on drive"
									)
								: "No files or folders here"
						);
						mi.setIcon( null);
					}
				}
			}
		);
	}//new




	/**
	 * Create popup button.
	 * @param dir dir to pop up
	 */
	public static AbstractButton createPopper(
				 final FilesBrowser fb
				,final File dir
	) {
		// The menu factory runs on each pop, wrapping a newly built preview, so every opening
		// examines the folder again.
		final AbstractButton btn = new JToggle_Popper(
			 Constants.ICON_VIEW
			,Constants.DISABLE_ICON_VIEW
			,"Folder preview"
			,(mouseEvent) -> new JMenu_("w o r k i n g   ...   ...   ...   ")
					.add( new JMenu_Fb_DirPreview(fb,dir))
		);
		// The button stays disabled when the folder holds no files, so an empty folder cannot be
		// previewed.
		final boolean isDirCandidate = DirectoryUtil.isContainingAnyFiles(dir);
		btn.setEnabled(isDirCandidate);
		return btn;
	}//createPopper


}//JMenu_Fb_DirPreview
