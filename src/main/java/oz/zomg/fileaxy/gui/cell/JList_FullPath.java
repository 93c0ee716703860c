/*
 * Shows directories as a vertical list of paths, each with the partitions' shared leading part
 * removed. At construction, the absolute-path texts of the partitions give a common prefix cut
 * after its last separator character, and each cell drops that prefix before display. The renderer
 * chooses icon and color by checking the list's enabled state, the file's existence, the enable
 * predicate, and then selection or hover, in that order. Context menus come from provideJMenu, and
 * orderedDirs builds a case-insensitively sorted File array from the browser's parent path names.
 */
package oz.zomg.fileaxy.gui.cell;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import oz.zomg.fileaxy._common.gui.Providers;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.cell.AJList;
import oz.zomg.fileaxy._common.gui.impl.JMenu_;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.MiscUtil;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.core.folder.FolderUtil;
import oz.zomg.fileaxy.gui.menu.JMenu_Fb_Directory;

public class JList_FullPath extends AJList<File> implements
		FilesBrowser.Provider,
		Providers.ContextualMouseJMenuProvidable<File>
{
	/**
	 * One default renderer shared by every instance and reconfigured in each call below.
	 */
	private static final ListCellRenderer _CELL_RENDER_COMPONENT = new javax.swing.DefaultListCellRenderer();



	private final javax.swing.Icon fIcon;
	private final javax.swing.Icon fDisabledIcon;
	private final Predicate<File> fDirectoryEnablePredicate;
	/**
	 * Computed once from the constructor's partitions and never null.
	 */
	private final String fCommonPrefix;



	public JList_FullPath(
		final FilesBrowser browser
		,final javax.swing.Icon icon
		,final javax.swing.Icon disabledIcon
		,final File reserveElement
		,final File[] partitions
		,final Predicate<java.io.File> fileIsEnabledPredicate
		,final Consumer<java.io.File> notifyUser
	) {
		super(
				reserveElement
				,partitions
				,notifyUser
		);

		set( browser );

		this.fIcon = icon;
		this.fDisabledIcon = disabledIcon;
		this.fDirectoryEnablePredicate = fileIsEnabledPredicate;
		// The prefix comes only from the partitions passed in here.
		this.fCommonPrefix = _getCommonPrefix( partitions );

		setLayoutOrientation( JList.VERTICAL );

		setFont( Constants.FONT_SERIF_12 );

		setCellRenderer( this );
	}



	private static String _getCommonPrefix(final File[] filesArray) {
		final String commonPrefix = StrUtil.getCommonPrefix(
				Stream.of( filesArray )
						.map( UiConstants.EFileLabel.ABSOLUTE_PATH::getText )
						.toArray( StrUtil.ARRAY_FACTORY )
		);

		// Cutting after the last separator keeps whole names in the shortened rows, even when the
		// shared text ends partway into a name; with no separator, nothing is trimmed.
		final int i = commonPrefix.lastIndexOf( (char)8227 );

		return i != -1 ? commonPrefix.substring(0, i + 1) : "";
	}



	/**
	 * @return maybe empty string, never <code>null</code>
	 */
	public String getCommonPrefix() {
		return fCommonPrefix;
	}



	/**
	 * @param file cell file
	 * @return <code>true</code> if cell-file is enabled.
	 */
	@Override
	public boolean provideIsEnabled( final File file ) {
		// The predicate from the constructor decides; the renderer uses it to gray out disabled
		// rows.
		return fDirectoryEnablePredicate.test( file );
	}



	@Override
	public Component getListCellRendererComponent(
		final JList<? extends java.io.File> jList
		,final java.io.File selected
		,final int cellIndex
		,final boolean isSelectedCell
		,final boolean cellHasFocus
	) {
		// The default renderer sets base text and colors first; the code below overrides text,
		// icon, colors and tooltip.
		Component component = _CELL_RENDER_COMPONENT.getListCellRendererComponent( jList, selected, cellIndex, isSelectedCell, cellHasFocus );

		if( selected != null ) {
			// always reset the tooltip
			jList.setToolTipText( "" );

			final JLabel label = (JLabel) component;
			final File target = selected;
			final String absolutePath = UiConstants.EFileLabel.ABSOLUTE_PATH.getText( target );
			// Removes the common prefix's length from the front, so partition rows show only their
			// differing tail.
			final String shortPath = !fCommonPrefix.isEmpty() ? absolutePath.substring( fCommonPrefix.length() ) : absolutePath;
			label.setText( shortPath );
			label.setBackground( jList.getBackground() );

			// A disabled list grays every row first, so the later checks on existence, predicate
			// and hover apply only to an enabled list.
			if( !jList.isEnabled() ) {
				label.setIcon( fDisabledIcon );
				label.setForeground( Color.LIGHT_GRAY );
			} else if( !target.exists() ) {
				label.setIcon( fDisabledIcon );
				label.setForeground( Constants.COLOR_NON_EXIST );
			} else if( !this.provideIsEnabled(target) ) {
				label.setIcon( fDisabledIcon );
				label.setForeground( Color.LIGHT_GRAY );
			} else if( isSelectedCell
					||
					cellIndex == this.getMouseOverIndex() ) {
				label.setIcon( fIcon );
				label.setForeground( jList.getSelectionForeground() );
				label.setBackground( jList.getSelectionBackground() );
				// custom tooltips display, always set
				jList.setToolTipText( UiConstants.EFileLabel.ABSOLUTE_PATH_HTML.getText( target ) );
			} else {
				label.setIcon( fIcon );
				// Portal directories get their own color in plain rows.
				label.setForeground(
						FolderUtil.isPortal(target)
								? Constants.COLOR_PORTAL
								: jList.getForeground()
				);
			}
		}

		return component;
	}



	@Override
	public JMenu_ provideJMenu(
		final MouseEvent event
		,final File selected
	) {
		return new JMenu_Fb_Directory(
				this.provideFilesBrowser()
				,event
				,selected
				,MiscUtil.getMoveOrCopy(event)
		);
	}

	public static File[] orderedDirs(FilesBrowser filesBrowser) {
		String[] pathnames = RfUtil.gatherParentPathNames(filesBrowser);
		// Sorts the gathered parent path names case-insensitively in place before turning them
		// into File objects.
		PathNameUtil.orderCaseInsensitive(pathnames);
		File[] arrayFiles = FileUtil.transformToFiles(false, pathnames);
		return arrayFiles;
	}

}
