/*
 * Builds the Swing menu items for the browser's context menus: read-only info rows that report a
 * file's location state, owner, whatis description, selection totals and age, and action items
 * that act on a FilesBrowser, a series or a folder's attributes. Each static method works out its
 * label, tooltip, visibility and enabled state once, when it is called, so a menu must be rebuilt
 * to show later changes. Action items either attach a lambda listener directly or go through
 * _JItem_Fb, which holds the browser and hands it, with the click event, to a consumer. The shaded
 * and label items override Swing getters so they stay disabled, unfocusable and transparent; the
 * shaded ones also paint a gradient or color behind their text.
 */
package oz.zomg.fileaxy.gui.factory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipal;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.factory.JMenuItemFactory;
import oz.zomg.fileaxy._common.gui.util.ButtonUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy._common.util.CliUtil2;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy.browser.BrowserFactory;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.PathsFavorited;
import oz.zomg.fileaxy.browser.UiUtil;
import oz.zomg.fileaxy.browser.series.SeriesControllable;
import oz.zomg.fileaxy.core.CommanderUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.MiscUtil;
import oz.zomg.fileaxy.core.file.ContentAccess;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfAttributes;
import oz.zomg.fileaxy.core.file.RfPredicates;
import oz.zomg.fileaxy.core.file.TheFileRanger;
import oz.zomg.fileaxy.core.file.ui.FileControlConfig;
import oz.zomg.fileaxy.core.folder.BrowserFolderAttributes;
import oz.zomg.fileaxy.gui.component.JTabs_Secondary;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_SelectSimilar;
import oz.zomg.fileaxy.task.CancelTask_GatherFileInfo;
import oz.zomg.fileaxy.task.TheWorker;

/**
 * Holder of static factory methods only; the private constructor keeps it from being instantiated.
 */
public class MenuItemFactory implements Design.Factory {

	private MenuItemFactory() {}


	/**
	 * One shared Insets instance, 5 pixels on top and none elsewhere, returned by getMargin of
	 * every shaded item, so changing its fields would change the margin of all of them.
	 */
	private static final Insets _FIVE_0_0_0_INSET = new Insets( 5, 0,0,0 );


	/**
	 * @return menu item INFO
	 * @see Constants::COLOR_TRASHED, COLOR_NON_EXIST
	 */
	public static JMenuItem createJMenuItem_InfoLocation(
		final RfAttributes attributes, final boolean isProtected
	) {
		// r becomes the label and s the tooltip; a null color lets the item inherit its parent's
		// foreground.
		String r= null, s= null;  Color color= null;  boolean visible= true;

		// Non-existence is resolved from the widest cause to the narrowest, so a file on a
		// disconnected volume reports UNAVAILABLE rather than NO FOLDER or MISSING.
		if ( !attributes.isExisting ) {
			if ( !attributes.isVolumeExist )  {
				r= "UNAVAILABLE";
				s= Concat.toStr( "Media not available, reconnect ", Constants.PARTITION );

			} else if ( !attributes.isDirExist ) {
				r= "NO FOLDER";
				s= "Directory moved or deleted";
			} else {
				r = "MISSING";
				s = "File moved or deleted";
			}
			color= Constants.COLOR_NON_EXIST;

		} else if ( attributes.isInTrash ) {
			r= "IN TRASH";
			color= Constants.COLOR_TRASHED;

		} else if ( isProtected ) {
			r= "PROTECTED";
			s= "File in system crucial folder or a favorite configured as protected";

		} else if ( !attributes.isWritable || !attributes.isReadable ) {
			r= "LOCKED";
			s= "File not writable or not readable";
		} else {
			// A readable, writable, unprotected file yields a hidden item, so callers can add the
			// result unconditionally.
			visible= false;
		}
		final JMenuItem result= JMenuItemFactory.createJMenuItem_Info( r, s );
		result.setForeground( color );
		result.setVisible( visible );
		return result;
	}


	public static JMenuItem createJMenuItem_InfoWhatis( final Path path ) {
		String r= null, s= null;
		// whatis is consulted only off Windows, and only for executable regular files, following
		// links; otherwise r stays null and the item is hidden.
		if ( PlatformUtil.IS_JVM_ON_MSWIN || !Files.isExecutable( path ) || !Files.isRegularFile( path, FileUtil.FOLLOW_LINK_OPTIONS )) {
			/* short-circuit */
		} else {
			final String name= path.getFileName().toString();
			// Only the first line of the command's output is parsed.
			final String raw= StrUtil.firstLine( CliUtil2.executeCommand( new String[] { "whatis", name } ));
			if ( !raw.contains( "nothing appropriate" )) {
				// The description starts after the first " - " separator; for output "ls (1) -
				// list directory contents", start is i+3 and r becomes "list directory contents".
				final int i= raw.indexOf( " - " );
				if ( i != -1 ) {
					final int start= i +" - ".length();
					r= raw.substring( start );
					// On Linux the tooltip uses the --long output, cut at the same start offset
					// found in the short output.
					if ( PlatformUtil.IS_JVM_ON_LINUX ) {
						s= Concat.toStr( "<HTML><DIV width=320>",
							StrUtil.firstLine(CliUtil2.executeCommand( new String[] { "whatis", "--long", name } )).substring(start));
					} else {
						s= Concat.toStr( "<HTML><DIV width=320>", r );
					}
				}
			}
		}
		final JMenuItem result= JMenuItemFactory.createJMenuItem_Info(
				Concat.toStr( "<HTML><B><I>whatis:  </I></B>", r ), s, null );
		// Visible only when a description was extracted and is not empty.
		result.setVisible( r != null && !r.isEmpty() );
		return result;
	}


	public static JMenuItem createJMenuItem_InfoOwningUser( final Path path ) {
		String r= null;
		try {
			// The owner is read without following symbolic links, so a link shows its own owner;
			// an IOException leaves r null and the item hidden.
			final UserPrincipal user= Files.getOwner( path, FileUtil.NO__FOLLOW_LINK_OPTIONS );
			if ( user != null ) {
				r= user.getName();
				if ( PlatformUtil.IS_JVM_ON_MSWIN ) {
					final int i= r.indexOf( '\\' );
					if ( i != -1  &&  i != r.length() -1 ) {
						r= Concat.toStr( "<HTML><SMALL>", r.substring( 0, i ), " \\ </SMALL>", r.substring( i+1 ));
					}
				}
			}
		} catch ( final IOException e ) { /* swallow */ }

		final JMenuItem result= JMenuItemFactory.createJMenuItem_Info( r, "Owned by user account" );
		// Hidden when no owner was found or when the name equals PathNameUtil.USER_NAME.
		result.setVisible( r != null && !r.equals( PathNameUtil.USER_NAME ));
		return result;
	}


	public static JMenuItem createJMenuItem_NewBrowserSelection(
		final FilesBrowser fb, final String title, final String tooltip, final Icon icon
	) {
		// On click, opens a new browser seeded with copies of the selected files and a note
		// derived from the selection, then selects everything in it.
		final JMenuItem result= new _JItem_Fb( fb, title, tooltip, icon, Constants.DISABLE_ICON_SELECTION, ( fb0, __ ) -> {
			BrowserFactory.create( UiUtil.getSelectionBasedUserNote( fb0 ), fb0.getInventory().copySelectedRfs() ).getCommander().selectAll();
		});

		// Shown only while the browser has a selection.
		result.setVisible( fb.getInventory().isSelection() );
		return result;
	}



	public static JMenuItem createJMenuItem_InfoSelection( final FilesBrowser fb ) {
		final JMenuItem result= JMenuItemFactory.createJMenuItem_Info( fb.getInventory().humanize( true ));
		// Hidden when the browser inventory is empty.
		result.setVisible( !fb.getInventory().isEmpty() );
		return result;
	}


	public static JMenuItem createJMenuItem_InfoSelection( final SeriesControllable sc ) {
		final JMenuItem result= JMenuItemFactory.createJMenuItem_Info( MiscUtil.getSelectionTotalText(
			sc.getSelectionCount(), sc.getCount()));
		result.setVisible( !sc.isEmpty() );
		return result;
	}


	public static JMenuItem createJMenuItem_InfoExternalSelection( final BrowserFolderAttributes fba ) {
		return JMenuItemFactory.createJMenuItem_Info( fba.getExternalSelectionText() );
	}


	/**
	 * Chooses the label: the trash folder is emptied; a folder without sub-folders is worded by
	 * whether it still holds files; otherwise by whether it holds sub-folders only.
	 */
	private static String _getRemoveText( final BrowserFolderAttributes fa ) {
		if ( fa.isTheTrashDir) {
			return "Empty Trash...";
		} else if ( fa.isNoSubdirs ) {
			return fa.isOneOrMoreRf ? "Drop this Path" : "Drop cleared Path";
		} else {
			return fa.isSubdirsOnly ? "Drop sub-folders" : "Drop Paths";
		}
	}


	public static JMenuItem createJMenuItem_DropPaths( final BrowserFolderAttributes fa ) {
		final JMenuItem result= new ButtonUtil.JItem( _getRemoveText( fa ), "<HTML>Clear Path itself and all sub-folders from view<BR><I>Does NOT delete files off drive media",
			Constants.ICON_REMOVE );

		// Enabled according to fa.isAvailableAsSc.
		result.setEnabled( fa.isAvailableAsSc );
		// Order on click: the trash folder is revealed first, then the path is removed from the
		// imported paths, its children are cleared and it is reset; last, a watched folder has its
		// favorite entry's auto-sync toggled.
		result.addActionListener( __ -> {
			if ( fa.isTheTrashDir ) {
				CommanderUtil.reveal( fa.dir );
			}
			fa.filesBrowser.getPathsImported().removePath( fa.absPathName );
			fa.getScPath().removeChildren();
			fa.getScPath().reset();
			final PathsFavorited paths= fa.filesBrowser.getPathsFavorited();
			if ( paths.isWatcher( fa.dir )) {
				paths.getFavoriteDir( fa.dir ).toggleAutoSync( paths );
			}
		});
		return result;
	}


	public static JMenuItem createJMenuItem_AddFavorite( final FilesBrowser fb, final File dir ) {
		final JMenuItem result= new _JItem_Fb( fb, "Add Favorite", "Add folder to favorites menu",
				Constants.ICON_FOLDER_FAVORITE, Constants.DISABLE_ICON_FOLDER, ( fb0, __ ) -> fb0.getPathsFavorited().addFavorites( dir.getAbsolutePath() ) );
		// Disabled when the folder is already a favorite.
		result.setEnabled( !fb.getPathsFavorited().isFavorite( dir ));
		return result;
	}


	public static JMenuItem createJMenuItem_ManageFavorites( final FilesBrowser fb ) {
		// The label depends on whether any favorite exists yet.
		final String s= fb.getPathsFavorited().stream().findAny().isPresent() ? "Favorites..." : "Add Favorites...";
		// Opens the Options secondary tab, where favorites are managed.
		return new _JItem_Fb( fb, s, "Manage favorite folders", Constants.ICON_FOLDER_FAVORITE, Constants.DISABLE_ICON_FOLDER, (fb0, __) -> {
			fb0.getCommander().viewSecondaryTab( JTabs_Secondary.ESecondaryTab.Options );
		});
	}


	public static JMenuItem createJMenuItem_SelectSimilarImage( final FilesBrowser fb, final Regfi[] selection ) {
		final String tip= Concat.toStr( "<HTML>Interactively select more images with similarity to these previews<HR>",
			Constants.OPT_CLICK, " to transfer this selection to most populated Browser (containing these) and find similar<BR><TT>[Ctrl]+</TT>", Constants.OPT_CLICK, " to do the above but separated by alphanumeric series" );
		// Viewable files are filtered once, when the menu is built; the click uses this captured
		// array, and an empty result disables the item.
		final Regfi[] psa= Stream.of( selection ).filter( RfPredicates.RF_VIEWABLE_PREDICATE ).toArray( Regfi.ARRAY_FACTORY );
		final JMenuItem result= new _JItem_Fb( fb, "Select by resemblance...\u2325", tip, Constants.ICON_SIMILAR, Constants.DISABLE_ICON_SIMILAR, ( fb0, e ) -> {
				// The Alt and Ctrl states of the click choose the modes described in the tooltip.
				YDialog_Fb_SelectSimilar.createAndShowIfCandidates( fb0, GuiUtil.isAltDown(e), GuiUtil.isCtrlDown(e), psa );
		});
		result.setEnabled( psa.length != 0 );
		return result;
	}


	public static JMenuItem createJMenuItem_CorrelationExpand( final FilesBrowser fb, final Regfi[] selection ) {
		// Correlations are queried once, when the menu is built, so the count in the label matches
		// exactly the files the click selects.
		final Regfi[] rfs= fb.getNapReducer().queryRemainingCorrelations( selection );

		final boolean is= rfs.length != 0;
		final String s= is ? Concat.toStr( "Select ", StrUtil.formatCountOf( rfs ), " more Correlations" ) : "Select more Correlations";

		final JMenuItem result= new _JItem_Fb( fb, s, "Expand current selection with all its alphanumeric series correlations", Constants.ICON_ALPHANUM, Constants.DISABLE_ICON_ALPHANUM, ( fb0, __ ) -> {
			// Adds the captured files to the current selection.
			fb0.getCommander().select( true, rfs );
		});
		result.setEnabled( is );
		return result;
	}


	public static JMenuItem createJMenuItem_Select( final SeriesControllable sc ) {
		final JMenuItem result= new ButtonUtil.JItem( "Select Series", "Select this series", Constants.ICON_SELECTION, Constants.DISABLE_ICON_SELECTION );
		// Hidden once the entire series is selected.
		result.setVisible( !sc.isEntireSeriesSelected() );
		result.addActionListener( __ -> sc.selectSeries( true ));
		return result;
	}


	public static JMenuItem createJMenuItem_Deselect( final SeriesControllable sc ) {
		// The count is read once, for the label; the item is hidden when nothing is selected.
		final int selected= sc.getSelectionCount();
		final JMenuItem result= new ButtonUtil.JItem( Concat.toStr( "Deselect ", StrUtil.formatWhole( selected )), "Deselect series", Constants.ICON_CLOSE );
		result.setVisible( sc.getSelectionCount() != 0 );
		result.addActionListener( __ -> sc.selectSeries( false ));
		return result;
	}


	public static JMenuItem createJMenuItem_Shaded( final Regfi rf ) {
		@SuppressWarnings( "serial" )
		final JMenuItem result= new JMenuItem() {
			@Override
			public void paint( final java.awt.Graphics g ) {
				// The gradient depends on the current width, so it is recomputed on each paint; a
				// null gradient skips the fill and leaves only the normal painting.
				final Paint paintGradient= TheFileRanger.INSTANCE.getRelativeGradientPaint( rf, getWidth() );
				if ( paintGradient != null ) {
					final Graphics2D g2= (Graphics2D) g;
					// The previous paint is restored before super.paint so the item's own text and
					// border are drawn with it, not with the gradient.
					final Paint before= g2.getPaint();
					g2.setPaint( paintGradient );
					g.fillRect( 0, 0, getWidth(), getHeight() );
					g2.setPaint( before );
				}
				super.paint( g );
			}

			// These overrides make the item a non-interactive display row whatever setEnabled or
			// similar calls say, with a fixed black foreground and the shared top margin.
			@Override public boolean isEnabled() { return false; }
			@Override public boolean isFocusable() { return false; }
			@Override public boolean isRolloverEnabled() { return false; }
			@Override public boolean isOpaque() { return false; }
			@Override public Insets getMargin() { return _FIVE_0_0_0_INSET; }
			@Override public Color getForeground() { return Color.BLACK; }
		};
		return result;
	}


	public static JMenuItem createJMenuItem_Shaded( final long epochMillisec ) {
		@SuppressWarnings( "serial" )
		final JMenuItem result= new JMenuItem() {
			@Override
			public void paint( final java.awt.Graphics g ) {
				final Graphics2D g2= (Graphics2D) g;
				final Paint before= g2.getPaint();
				// Unlike the file variant there is no null check; the fill color is derived from
				// the timestamp on every paint.
				g2.setPaint( TheFileRanger.INSTANCE.getRelativeColor( epochMillisec ));
				g.fillRect( 0, 0, getWidth(), getHeight() );
				g2.setPaint( before );
				super.paint( g );
			}

			@Override public boolean isEnabled() { return false; }
			@Override public boolean isFocusable() { return false; }
			@Override public boolean isRolloverEnabled() { return false; }
			@Override public boolean isOpaque() { return false; }
			@Override public Insets getMargin() { return _FIVE_0_0_0_INSET; }
			@Override public Color getForeground() { return Color.BLACK; }
		};
		return result;
	}


	public static JMenuItem createJMenuItem_Label( final String title ) {
		@SuppressWarnings( "serial" )
		final JMenuItem result= new JMenuItem( title ) {
			// Overrides keep the label inert and transparent regardless of later setEnabled or
			// setFocusable calls.
			@Override public boolean isEnabled() { return false; }
			@Override public boolean isFocusable() { return false; }
			@Override public boolean isRolloverEnabled() { return false; }
			@Override public boolean isOpaque() { return false; }
		};
		result.setFont( Constants.FONT_SANS_13 );
		return result;
	}


	public static JMenuItem createJMenuItem_GatherMissingInfo( FileControlConfig f, final Stream<Regfi> rfs_PlusMedia ) {
		final JMenuItem result= new ButtonUtil.JItem( "Gather Missing Info", "Get missing file size and date information from drive media" );
		result.setForeground( Constants.COLOR_UNSYNCHED );
		result.addActionListener( __ -> {
			// The same Stream object is passed to assess on each click.
			CancelTask_GatherFileInfo.assess( f, rfs_PlusMedia, Fn.NOP, null );
		});
		return result;
	}


	public static JMenuItem createJMenuItem_ExtensionReportInit() {
		// Placeholder row, shown while a report is still being built elsewhere.
		final JMenuItem result= new JMenuItem( "w o r k i n g   ...   ...   ...   " );
		result.setFocusable( false );  result.setRolloverEnabled( false );
		result.setFont( Constants.FONT_SANS_11 );
		return result;
	}


	/** @implNote asynchronous for more than 100 files */
	public static JMenuItem createJMenuItem_InfoAge( final Regfi[] rfs ) {
		// The item is disabled and its text is filled in by the task below.
		final JMenuItem jmi= new JMenuItem();
		jmi.setEnabled( false );
		@SuppressWarnings( "serial" )
		final Tasklette.Taskable task= new Tasklette.ATask( "Finding oldest" ) {
			@Override
			public void run() {
				final long oldestEpochMil= _minimumEpochMillisec( rfs );
				// Timestamps at or before the cutoff, including -1 when no file had a usable time,
				// produce "Unknown Age"; otherwise the age is measured from now.
				final String age= oldestEpochMil > 347133600000L ? TimeUtil.humanizeAge( System.currentTimeMillis() - oldestEpochMil )
										: "Unknown Age";  // Dec 31, 1980
				// The text is set through conditionallyInvokeLater so a result computed on the
				// worker thread is applied through the Swing event queue.
				GuiUtil.conditionallyInvokeLater( () -> jmi.setText( age ));
			}
		};
		// More than 100 files: the placeholder text is shown and the scan is queued to TheWorker;
		// otherwise the task runs on the calling thread before the item is returned.
		if ( rfs.length > 100 )  {
			jmi.setText( "w o r k i n g   ...   ...   ...   " );
			TheWorker.offerMediaDaemonWork( task );
		} else
			task.run();

		return jmi;
	}


	/** @return -1 if unavailable */
	private static long _minimumEpochMillisec( final Regfi[] rfs ) {
		// Reads each file's modification time through its ContentAccess, drops values rejected by
		// TimeUtil.NOT_PREHISTORIC and takes the minimum; an empty array or no surviving value
		// gives -1.
		return Stream.of( rfs ).map( Regfi::access )
				.mapToLong( ContentAccess::getFileModificationEpochMillisec )
				.filter( TimeUtil.NOT_PREHISTORIC )
				.min().orElse( -1 );
	}



	/** @return first component of a non-empty menu, otherwise the button itself */
	public static Component getFirstSubOrArg( final AbstractButton abb ) {
		// Non-menu buttons, and menus with no components, are returned unchanged.
		if ( !(abb instanceof JMenu) ) return abb;
		final JMenu jm= (JMenu) abb;
		return jm.getMenuComponentCount() == 0 ? abb : jm.getMenuComponent( 0 );
	}



	//- - - - - - - - - - - - - - - - - - - - - - -
	@SuppressWarnings( "serial" )
	private static class _JItem_Fb extends JMenuItem implements FilesBrowser.Provider, ActionListener {

		/**
		 * Runs on click with the browser and the event; may be null, in which case no listener is
		 * registered.
		 */
		private final BiConsumer<FilesBrowser,ActionEvent> fConsumer;

		private _JItem_Fb(
			final FilesBrowser fb,
			final String label, final String toolTip,
			final Icon enabledIcon, final Icon disabledIcon,
			final BiConsumer<FilesBrowser,ActionEvent> fConsumer
		) {
			super( label, enabledIcon );
			this.fConsumer= fConsumer;
			setToolTipText( toolTip );
			// The disabled icon replaces the enabled one whenever a factory method disables the
			// item.
			setDisabledIcon( disabledIcon );
			set( fb );
			if ( fConsumer != null ) addActionListener( this );
		}

		@Override
		public void actionPerformed( final ActionEvent e ) {
			// The browser is obtained from provideFilesBrowser at click time and passed, with the
			// event, to the consumer.
			fConsumer.accept( provideFilesBrowser(), e );
		}
	}//endclass


}//endclass
