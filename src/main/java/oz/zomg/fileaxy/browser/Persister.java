/*
 * Keeps one file browser's preferences and its saved file inventory in a folder named by that
 * browser's UUID. Settings live in a Properties set layered over a static default set built when
 * the class loads. Display and import flags are copied into fields, which weakly registered
 * notification listeners keep current, and catchUpProperties writes them back before any save or
 * clone. writeFiles stores the configuration file first. When the inventory has changed, it writes
 * a parent-directory index and a file-name list under temporary names and renames them into place,
 * then stores favorites and imported paths. readInventory parses the two inventory files back into
 * parallel arrays, and a child browser can be seeded from a parent's properties and favorites
 * under a fresh UUID.
 */
package oz.zomg.fileaxy.browser;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import oz.zomg.fileaxy._common.cache.CachedInteger;
import oz.zomg.fileaxy._common.event.Mutator;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.util.GraphicalUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.keyvalue.Persist;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.browser.associator.Associatable;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.PathConst;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.core.file.RfComparators;
import oz.zomg.fileaxy.core.file.RfUtil;
import oz.zomg.fileaxy.core.file.ui.FileControlConfig;
import oz.zomg.fileaxy.gui.component.JTabs_Secondary;
import oz.zomg.fileaxy.gui.component.JTabs_Thumbler;
import oz.zomg.fileaxy.gui.pixel.PixelSimilarity;

/**
 * The inherited accessors get_int, get_boolean, getString, getEnum and setProperty work on the
 * property set handed to the super constructor together with _DEFAULT_PROPERTY.
 */
public final class Persister extends Persist {
	//-----------------------------------------------------------------------------------------------------------------
	private static final String
			_FILE_NAME_SEPARATOR
					= Concat.toStr( ";", Constants.INFO_SEPARATOR );
	//-----------------------------------------------------------------------------------------------------------------
	private static final boolean
			_IS_PERSIST_WRITE = true,
			_DEBUG = false;
	//-----------------------------------------------------------------------------------------------------------------
	public static final String
			WINDOW_TAB_NAME_KEY       = "window.tab.name",
			WINDOW_2ND_TAB_NAME_KEY   = "window.tab2.name",

			WINDOW_SPLITTER_PIX_KEY        = "window.splitter.pix",
			WINDOW_IS_SPLITTER_VERT_KEY    = "window.splitter.is.vertical",
			WINDOW_IS_MINIMIZE             = "window.is.minimize",

			WINDOW_TOP_KEY    = "window.top.pix",
			WINDOW_LEFT_KEY   = "window.left.pix",
			WINDOW_WIDTH_KEY  = "window.width.pix",
			WINDOW_HEIGHT_KEY = "window.height.pix";
	/**
	 * Keys used only inside this class. file.count records how many inventory entries
	 * readInventory sizes its arrays for, and the sort prefix is completed by _getSortAssocKey
	 * into a key of the form sort.<purpose>.name.
	 */
	private static final String
			_FILE_COUNT_KEY           = "file.count",

			_FILE_IS_NAMED_KEY        = "thumbnail.is.named",
			_FILE_IS_PARENTED_KEY     = "thumbnail.is.parented",
			_FILE_IS_VOLUMED_KEY      = "thumbnail.is.volumed",
			_FILE_IS_SIZED_KEY        = "thumbnail.is.sized",
			_FILE_IS_DATE_TIMED_KEY   = "thumbnail.is.dated",
			_FILE_IS_AGED_KEY         = "thumbnail.is.aged",
			_FILE_IS_CREATED_KEY      = "thumbnail.is.created",
			_FILE_IS_OWNED_KEY        = "thumbnail.is.owned",
			_FILE_IS_MIMED_KEY        = "thumbnail.is.mimed",
			_FILE_IS_DIMENSIONED_KEY  = "thumbnail.is.dimensioned",
			_FILE_IS_SHADED_KEY       = "thumbnail.is.shaded",

			_FILE_IS_ICON_KEY         = "thumbnail.is.icon",
			_FILE_ICON_IS_HQ_KEY      = "thumbnail.is.hq",
			_FILE_ICON_IS_TEXT_KEY    = "thumbnail.is.text",
			_FILE_ICON_HxW_KEY        = "thumbnail.HxW.pix",

			_HIDDEN_IS_IMPORTED_KEY   = "hidden.is.imported",
			_SYM_LINK_IS_FOLLOWED_KEY = "symlink.is.followed",
			_HELP_BOX_IS_VISIBLE_KEY  = "help-box.is.visible",
			_SAVE_IS_AUTOMATED_KEY    = "save.is.automated",
			_USER_NOTE_TEXT_KEY       = "note.text",
			_SEARCH_WHAT_TEXT_KEY     = "search.what.text",
			_SEARCH_WHERE_NAME_KEY    = "search.where.name",

			_SIMILAR_SCORE_LIMIT_KEY          = "similar.score.limit",
			_SIMILAR_SCORE_ALG_NAME_KEY       = "similar.algorithm.name",
			_SIMILAR_IS_NO_TRANSFORM_KEY      = "similar.is.notransform",
			_SIMILAR_IS_HORIZ_FLIP_KEY        = "similar.is.flipped.horizontal",
			_SIMILAR_IS_VERTIC_FLIP_KEY       = "similar.is.flipped.vertical",
			_SIMILAR_IS_ROTATE_90_KEY         = "similar.is.rotated.90",
			_SIMILAR_IS_ROTATE_180_KEY        = "similar.is.rotated.180",
			_SIMILAR_IS_ROTATE_270_KEY        = "similar.is.rotated.270",
			_SIMILAR_IS_EXCLUDE_SAME_SERIES_KEY = "similar.is.excludeSameSeries",

			_PREPEND_SORT_KEY = "sort." // followed by the Associatable purpose name (below)
	;
	/**
	 * After the child constructor clones a parent's properties, it resets each key listed here to
	 * its default. A new browser therefore starts with a file count of 0 and an empty note.
	 */
	private static final String[]
			_NON_INHERITABLE_KEYS = {
					// not carried over from a parent persister
					_FILE_COUNT_KEY,
					_USER_NOTE_TEXT_KEY,
	};
	//-----------------------------------------------------------------------------------------------------------------
	private static final JTabs_Secondary.ESecondaryTab
			_DEFAULT_2ND_TAB = JTabs_Secondary.ESecondaryTab.Help;
	/**
	 * Stored by name() in the defaults; recallSelectedTabEnum maps the name back to the constant
	 * through getEnum.
	 */
	private static final JTabs_Thumbler.EView
			_DEFAULT_TAB = JTabs_Thumbler.EView.ABOUT_TAB;
	private static final PixelSimilarity.EScoringAlgorithm
			_DEFAULT_SCORING_ALG = PixelSimilarity.EScoringAlgorithm.RGB;
	/**
	 * Stored by name() like the tab defaults; recallSearchWhereEnum reads it back.
	 */
	private static final Searcher.ESearchWhere
			_DEFAULT_SEARCH_WHERE = Searcher.ESearchWhere.Name;

	/**
	 * Shared fallback set, filled once in the static block. It is passed to every instance's super
	 * constructor and to IoUtil.loadProperties, and it backs a fresh Properties when there is no
	 * parent.
	 */
	private static final Properties _DEFAULT_PROPERTY;
	//-----------------------------------------------------------------------------------------------------------------
	static {
		// Properties hold only strings, so every boolean and number below is stored as its string
		// form.
		final String IS_TRUE = Boolean.TRUE.toString(), IS_FALSE = Boolean.FALSE.toString();

		// Starting bounds for the main window come from GraphicalUtil, asked from the zero point
		// with 1280 and 1024 as size arguments.
		final Rectangle default_bounds = GraphicalUtil.getMaximumWindowBounds( UiConstants.ZERO_POINT,
				1280, 1024
		);
		// Rectangle.grow with -24 moves each edge inward by 24. For example, 1280x1024 at 0,0
		// becomes 1232x976 at 24,24, so width and height each lose 48.
		default_bounds.grow( -24, -24 ); // a bit smaller than full screen

		// The splitter sits 256 pixels short of the default width; for a 1232 pixel wide window
		// that is 976.
		final int splitter_default_pix = default_bounds.width - 256;

		final Properties default_property = new Properties();
		{
			default_property.setProperty( WINDOW_TAB_NAME_KEY, _DEFAULT_TAB.name() );
			default_property.setProperty( WINDOW_2ND_TAB_NAME_KEY, _DEFAULT_2ND_TAB.name() );

			// Numbers go in through String.valueOf and come back through get_int.
			default_property.setProperty( WINDOW_SPLITTER_PIX_KEY, String.valueOf( splitter_default_pix ) );
			default_property.setProperty( WINDOW_IS_SPLITTER_VERT_KEY, IS_TRUE );
			default_property.setProperty( WINDOW_IS_MINIMIZE, IS_FALSE );

			// Top is the rectangle's y and left its x; recallFrameLocation rebuilds the rectangle
			// in x, y, width, height order.
			default_property.setProperty( WINDOW_TOP_KEY, String.valueOf( default_bounds.y ) );
			default_property.setProperty( WINDOW_LEFT_KEY, String.valueOf( default_bounds.x ) );
			default_property.setProperty( WINDOW_WIDTH_KEY, String.valueOf( default_bounds.width ) );
			default_property.setProperty( WINDOW_HEIGHT_KEY, String.valueOf( default_bounds.height ) );

			// A count of 0 makes readInventory return empty arrays without opening either
			// inventory file.
			default_property.setProperty( _FILE_COUNT_KEY, "0" );

			default_property.setProperty( _FILE_IS_NAMED_KEY, IS_TRUE );
			default_property.setProperty( _FILE_IS_PARENTED_KEY, IS_TRUE );
			default_property.setProperty( _FILE_IS_VOLUMED_KEY, IS_FALSE );
			default_property.setProperty( _FILE_IS_SIZED_KEY, IS_FALSE );
			default_property.setProperty( _FILE_IS_DATE_TIMED_KEY, IS_FALSE );
			default_property.setProperty( _FILE_IS_AGED_KEY, IS_FALSE );
			default_property.setProperty( _FILE_IS_CREATED_KEY, IS_FALSE );
			default_property.setProperty( _FILE_IS_OWNED_KEY, IS_FALSE );
			default_property.setProperty( _FILE_IS_MIMED_KEY, IS_FALSE );
			default_property.setProperty( _FILE_IS_DIMENSIONED_KEY, IS_FALSE );
			default_property.setProperty( _FILE_IS_SHADED_KEY, IS_TRUE );

			default_property.setProperty( _FILE_IS_ICON_KEY, IS_TRUE );
			default_property.setProperty( _FILE_ICON_IS_HQ_KEY, IS_FALSE );
			default_property.setProperty( _FILE_ICON_IS_TEXT_KEY, IS_FALSE );
			// Thumbnail edge of 128 pixels. The integer listener later replaces it with any
			// nonzero size, while a published 0 switches the preview icon off instead.
			default_property.setProperty( _FILE_ICON_HxW_KEY, String.valueOf( 128 ) );

			default_property.setProperty( _HIDDEN_IS_IMPORTED_KEY, IS_FALSE );
			default_property.setProperty( _SYM_LINK_IS_FOLLOWED_KEY, IS_FALSE );
			default_property.setProperty( _HELP_BOX_IS_VISIBLE_KEY, IS_TRUE );
			default_property.setProperty( _SAVE_IS_AUTOMATED_KEY, IS_TRUE );
			// The note and the search text start empty.
			default_property.setProperty( _USER_NOTE_TEXT_KEY, "" );
			default_property.setProperty( _SEARCH_WHAT_TEXT_KEY, "" );

			default_property.setProperty( _SEARCH_WHERE_NAME_KEY, _DEFAULT_SEARCH_WHERE.name() );
			// Default score limit of 4096. SimilarityConfig.isSimpleMatch needs a limit of 0, so
			// it is false under the defaults.
			default_property.setProperty( _SIMILAR_SCORE_LIMIT_KEY, "4096" );
			default_property.setProperty( _SIMILAR_SCORE_ALG_NAME_KEY, _DEFAULT_SCORING_ALG.name() );
			default_property.setProperty( _SIMILAR_IS_NO_TRANSFORM_KEY, IS_TRUE );
			default_property.setProperty( _SIMILAR_IS_HORIZ_FLIP_KEY, IS_FALSE );
			default_property.setProperty( _SIMILAR_IS_VERTIC_FLIP_KEY, IS_FALSE );
			default_property.setProperty( _SIMILAR_IS_ROTATE_90_KEY, IS_FALSE );
			default_property.setProperty( _SIMILAR_IS_ROTATE_180_KEY, IS_FALSE );
			default_property.setProperty( _SIMILAR_IS_ROTATE_270_KEY, IS_FALSE );
			default_property.setProperty( _SIMILAR_IS_EXCLUDE_SAME_SERIES_KEY, IS_FALSE );
		}
		// Assigned only after the set is fully filled, so the static field never refers to a
		// partial set.
		_DEFAULT_PROPERTY = default_property;
	}
	//-----------------------------------------------------------------------------------------------------------------
	private final UUID fDirectoryUuid;
	/**
	 * The browser whose notifications, inventory, favorites and imported paths this persister
	 * reads from and saves.
	 */
	private final FilesBrowser fFilesBrowser;
	//-----------------------------------------------------------------------------------------------------------------
	private boolean
			mIsShowingName, mIsShowingParent, mIsShowingVolume,
			mIsShowingSize, mIsShowingDateTime, mIsShowingAge,
			mIsShowingCreation, mIsShowingOwner,
			mIsShowingMime, mIsShowingDimension,
			mIsShowingPrevuIcon,
			mIsIconHighQuality, mIsRelativeShader, mIsIconTextable,

			mIsFollowingSymLink, mIsImportingHidden;
	/**
	 * Edge length in pixels of thumbnail icons, loaded from thumbnail.HxW.pix.
	 */
	private int
			mIconHxW;
	//-----------------------------------------------------------------------------------------------------------------
	private Persister( FilesBrowser fb, Properties props, final UUID uuid ) {
		// Every get_ call below reads from props and falls back to the defaults for any key props
		// lacks.
		super( props, _DEFAULT_PROPERTY );

		fFilesBrowser = fb;
		fDirectoryUuid = uuid;


		//-------------------------------------------------------------------------------------------------------------
		// file icon viewer column
		mIconHxW = get_int( _FILE_ICON_HxW_KEY );
		// These fields are loaded once here. After that only the listeners change them, and
		// catchUpProperties copies them back into the properties.
		mIsShowingPrevuIcon = get_boolean( _FILE_IS_ICON_KEY );

		//-------------------------------------------------------------------------------------------------------------
		// file text across
		mIsShowingName = get_boolean( _FILE_IS_NAMED_KEY );
		mIsShowingParent = get_boolean( _FILE_IS_PARENTED_KEY );
		mIsShowingVolume = get_boolean( _FILE_IS_VOLUMED_KEY );
		mIsShowingSize = get_boolean( _FILE_IS_SIZED_KEY );
		mIsShowingDateTime = get_boolean( _FILE_IS_DATE_TIMED_KEY );
		mIsShowingAge = get_boolean( _FILE_IS_AGED_KEY );
		// Creation date and MIME display stay off on platforms not aware of them, even if the
		// saved value is true.
		mIsShowingCreation = get_boolean( _FILE_IS_CREATED_KEY ) && Constants.IS_PLATFORM_CREATION_DATE_AWARE;
		mIsShowingOwner = get_boolean( _FILE_IS_OWNED_KEY );
		mIsShowingMime = get_boolean( _FILE_IS_MIMED_KEY ) && Constants.IS_PLATFORM_MIME_AWARE;
		mIsShowingDimension = get_boolean( _FILE_IS_DIMENSIONED_KEY );
		mIsRelativeShader = get_boolean( _FILE_IS_SHADED_KEY );

		//-------------------------------------------------------------------------------------------------------------
		// extras
		mIsIconHighQuality = get_boolean( _FILE_ICON_IS_HQ_KEY );
		mIsIconTextable = get_boolean( _FILE_ICON_IS_TEXT_KEY );

		mIsImportingHidden = get_boolean( _HIDDEN_IS_IMPORTED_KEY );
		mIsFollowingSymLink = get_boolean( _SYM_LINK_IS_FOLLOWED_KEY );


		//-------------------------------------------------------------------------------------------------------------
		// listeners
		fFilesBrowser.getNotifications().getPublisher_Integer().addListenerWeakly( fIntegerMutationListener );
		// From here on, integer and boolean state changes published by the browser update the
		// fields loaded above.
		fFilesBrowser.getNotifications().getPublisher_Boolean().addListenerWeakly( fBooleanListenable );
	}//end constructor


	/**
	 * Reopens a saved browser. Its configuration comes from the .cfg file in the folder for uuid,
	 * and keeping the same UUID makes later saves go to that same folder.
	 */
	Persister( final FilesBrowser fb, final UUID uuid )
			throws IOException {
		this( fb, IoUtil.loadProperties( _getConfiguration_PrefFile( uuid ), _DEFAULT_PROPERTY ), uuid );
	}


	Persister( final FilesBrowser fb, final Persister persister ) {
		// Without a parent, the properties start empty over the defaults. With one, the parent is
		// caught up first so its current field values are in the clone, and the child gets a
		// random UUID and therefore its own folder.
		this( fb,
				( persister == null ) ? new Properties( _DEFAULT_PROPERTY ) :
						(Properties) ( persister.catchUpProperties() ).clone(),
				UUID.randomUUID() );

		if ( persister != null ) {
			// make favorites equal to parent favorites
			final PathsFavorited.FavoriteDir[] favorites = persister.fFilesBrowser.getPathsFavorited().getFavoriteDirs();
			fb.getPathsFavorited().setAllFavorites( favorites );


			// these keys should not inherit from parent
			for ( final String key : _NON_INHERITABLE_KEYS ) {
				setProperty( key, _DEFAULT_PROPERTY.getProperty( key ) );
			}

			// persister can flow from parent to child but the child has to write to own folder
		}
	}


	/**
	 * A brand-new browser with default settings and a new random UUID.
	 */
	Persister( final FilesBrowser fb ) {
		this( fb, (Persister) null );
	}


	//-----------------------------------------------------------------------------------------------------------------
	PersisterUtil.ParentsFilesAndSupplementals readInventory()
			throws IOException {
		// The arrays are sized from the saved count, not from the files, so the names file is
		// expected to hold at most that many entry lines.
		final int count = get_int( _FILE_COUNT_KEY );

		final String[] parent_dir_names, when_dir_names, when_file_names, when_inofs;
		parent_dir_names = new String[ count ];
		when_file_names = new String[ count ];
		when_inofs = new String[ count ];
		// With count 0 the three arrays have length 0, the directory names stay null, and no file
		// is read.
		if ( count == 0 ) {
			when_dir_names = null;
		} else {
			// Only the committed names, without the trailing '-', are read; the temporary files
			// are never parsed.
			final File mapF = getInventoryDirs_Utf8File( false );
			final File persistF = getInventoryNames_Utf8File( false );
			when_dir_names = IoUtil.readLines( mapF, IoUtil.UTF8_CHARSET );

			// If the directory index has no lines, the names file is skipped and the arrays keep
			// null entries.
			if ( when_dir_names.length != 0 ) {
				// Read as UTF-8 with a 256 KiB buffer, matching how writeFiles writes the file.
				try ( final BufferedReader reader = new BufferedReader(
						new InputStreamReader( new FileInputStream( persistF ), IoUtil.UTF8_CHARSET ),
						262144 );
				) {
					// The separator's length, skipped over to reach the supplemental information
					// after it.
					final int sep_show_len = _FILE_NAME_SEPARATOR.length();
					String a_line;
					int file_index = 0;
					while ( ( a_line = reader.readLine() ) != null ) {

						// Blank lines and lines starting with '#', such as the two headers, are
						// skipped without using up an index.
						if ( a_line.isEmpty() ) {
							continue;
						} else if ( a_line.charAt( 0 ) == '#' ) {
							continue;
						} else if ( a_line.charAt( 0 ) == '(' ) {
							// (parent index)name<separator>supplemental infos
							final int idx_close_paran = a_line.indexOf( ')' );
							// The separator is searched for only after the ')', so the name ends
							// at the first separator that follows the index.
							final int info_sep_idx = a_line.indexOf( _FILE_NAME_SEPARATOR, idx_close_paran + 1 );
							// When no separator is found this is -1 plus the separator length, but
							// it is used only when info_sep_idx is not -1.
							final int file_info_idx = info_sep_idx + sep_show_len;

							// The number between the parentheses indexes the directory lines. For
							// example, "(3)a.jpg" followed by the separator takes its parent from
							// when_dir_names[3].
							parent_dir_names[ file_index ] = when_dir_names[ Integer.parseInt(
									a_line.substring( 1, idx_close_paran ) ) ];

							if ( info_sep_idx != -1 ) {
								when_file_names[ file_index ] = a_line.substring(
										idx_close_paran + 1, info_sep_idx );
								when_inofs[ file_index ] = a_line.substring( file_info_idx );
							} else {
								// A '(' line without a separator is read as the start of a name
								// broken by a line break. It keeps the text after ')' with a
								// marker appended and gets no supplemental information.
								when_file_names[ file_index ] = a_line.substring( idx_close_paran + 1 )
										+ " [NAME CONTAINS LINE BREAK]";
							}
							++file_index;
						} else if ( a_line.charAt( 0 ) == '[' ) {
							// [parent index]name without supplemental infos
							final int idx_close_brac = a_line.indexOf( ']' );
							parent_dir_names[ file_index ] = when_dir_names[ Integer.parseInt(
									a_line.substring( 1, idx_close_brac ) ) ];
							// Everything after ']' is the name; in this form when_inofs stays null
							// for the entry.
							when_file_names[ file_index ] = a_line.substring( idx_close_brac + 1 );
							++file_index;
						} else {
							// A line starting with any other character is treated as the rest of a
							// broken name. It is reported and does not advance file_index.
							System.err.println( Persister.class + " in " + persistF
									+ " a file's name contained line break" );
						}
					}//end while
				} catch ( FileNotFoundException e ) {
					// If the names file is missing, an empty result is returned instead of the
					// partly filled arrays.
					return new PersisterUtil.ParentsFilesAndSupplementals();
				}
			}
		}//end if AND else

		// Index i in parent_dir_names, when_file_names and when_inofs describes the same file, and
		// when_dir_names is handed on unchanged.
		return new PersisterUtil.ParentsFilesAndSupplementals( parent_dir_names, when_file_names, when_inofs,
				when_dir_names );
	}//end readInventory()


	/**
	 * Loads favorites from this browser's favorites file into its favorite paths.
	 */
	void readFavoriteInfos() {
		final File file = getFavoriteInfos_Utf8File();

		fFilesBrowser.getPathsFavorited().load( file );
	}


	/**
	 * Loads the imported path names from this browser's import file.
	 */
	void readImportedPaths() {
		final File file = getImportedPathNames_Utf8File();

		fFilesBrowser.getPathsImported().load( file );
	}


	/**
	 * Brings the property set up to date before a save or clone. The inherited overload runs first
	 * with the browser's memorial notifier, and its result is what this method returns. The lines
	 * after it overwrite the inventory count and the mirrored flags.
	 */
	final Properties catchUpProperties() {
		final Properties props = catchUpProperties( fFilesBrowser.getNotifications().getNotifier_Memorial() );

		// The current inventory size is what the next readInventory will size its arrays by.
		setProperty( _FILE_COUNT_KEY, fFilesBrowser.getInventory().getCount() );

		setProperty( _HIDDEN_IS_IMPORTED_KEY, isImportingHidden() );
		setProperty( _SYM_LINK_IS_FOLLOWED_KEY, isFollowingSymLink() );

		setProperty( _FILE_IS_NAMED_KEY, isShowingName() );
		setProperty( _FILE_IS_PARENTED_KEY, isShowingParent() );
		setProperty( _FILE_IS_VOLUMED_KEY, isShowingVolume() );
		setProperty( _FILE_IS_SIZED_KEY, isShowingSize() );
		setProperty( _FILE_IS_DATE_TIMED_KEY, isShowingDateTime() );
		setProperty( _FILE_IS_AGED_KEY, isShowingAge() );
		setProperty( _FILE_IS_CREATED_KEY, isShowingCreation() );
		setProperty( _FILE_IS_OWNED_KEY, isShowingOwner() );
		setProperty( _FILE_IS_MIMED_KEY, isShowingMime() );
		setProperty( _FILE_IS_DIMENSIONED_KEY, isShowingDimension() );
		setProperty( _FILE_IS_SHADED_KEY, isRelativeShader() );

		setProperty( _FILE_IS_ICON_KEY, isShowingIcon() );
		setProperty( _FILE_ICON_IS_HQ_KEY, isIconHighQuality() );
		setProperty( _FILE_ICON_IS_TEXT_KEY, isIconTextable() );
		setProperty( _FILE_ICON_HxW_KEY, getIconHxW() );

		return props;
	}


	//-----------------------------------------------------------------------------------------------------------------
	boolean writeFiles() {
		// Saves with no per-file replacements for the supplemental information.
		return writeFiles( Collections.emptyMap() );
	}


	/**
	 * The map lets a caller replace, for each file, the text written after the separator; files
	 * not in the map write their own info. Returns false if any step fails, but the later steps
	 * still run.
	 */
	boolean writeFiles( Map< Regfi, String > inventoryTransientFlagFilenameToSupplementalPersistentLineMap ) {
		boolean is_ok = true;

		// ** first do persistence of preferences and directories
		catchUpProperties();


		// Properties were caught up just before this, so the saved configuration holds the current
		// field values.
		File pref_file = _getConfiguration_PrefFile( fDirectoryUuid );
		if ( !isStore( pref_file ) ) {
			is_ok = false;
		}

		// ** second do persistence of the files list
		final Inventory inventory = getFilesBrowser().getInventory();
		// The inventory files are rewritten only when the inventory differs from what was last
		// saved, and only while the constant _IS_PERSIST_WRITE is true.
		if ( inventory.isChangedFromPersisted() && _IS_PERSIST_WRITE ) {

			// Both files are written under their temporary '-' names and moved into place only
			// after every write has succeeded.
			final File directories_utf8_file = getInventoryDirs_Utf8File(
					true );
			final File filenames_utf8_file = getInventoryNames_Utf8File(
					true );

			// wait while a leftover temporary names file is still being modified
			final long last_mod_time = filenames_utf8_file.lastModified();
			// Sleeps 10 seconds at a time. It leaves once the temporary names file no longer
			// exists, or once its modification time equals the one read before the loop.
			while ( filenames_utf8_file.exists() ) {
				Util.sleep( 10000 );

				if ( filenames_utf8_file.lastModified() == last_mod_time ) {
					break;
				}
			}

			// concurrency mid-write
			inventory.unsetPersistRewrite();

			// Ensures both paths exist. If either cannot be prepared, the inventory write is
			// skipped and the result becomes false.
			if ( !IoUtil.ensurePath( directories_utf8_file )
					|| !IoUtil.ensurePath( filenames_utf8_file ) ) {
				is_ok = false;
			} else {
				// index all parent directories by line number
				final Regfi[] rfs = inventory.copyRfs();

				// Each distinct parent path is listed once and sorted case-insensitively, so its
				// position in the array becomes its index.
				final String[] oldest_dir_names = RfUtil.gatherParentPathNames( rfs );
				PathNameUtil.orderCaseInsensitive( oldest_dir_names );

				// A capacity of twice the entry count keeps the map's load at one half.
				final Map< String, Integer > dirname_to_int = new HashMap<>(
						oldest_dir_names.length * 2 );
				for ( int ii = 0; ii < oldest_dir_names.length; ++ii ) {
					// For example, the sorted names "/a", "/B", "/c" map "/B" to 1, and files
					// under it are written as "(1)name" or "[1]name".
					dirname_to_int.put( oldest_dir_names[ ii ], CachedInteger.valueOf( ii ) );
				}

				// Writes a header line, then one directory per line; readInventory looks up these
				// names by the numbers in the names file.
				if ( !IoUtil.writeLines( directories_utf8_file,
						"# Parent path name on line number index [UTF-8]",
						oldest_dir_names ) ) {
					is_ok = false;
				}

				final String line_feed = StrUtil.LINE_SEPARATOR;
				try (
						final BufferedWriter fileWriter = new BufferedWriter(
								new OutputStreamWriter( new FileOutputStream( filenames_utf8_file ),
										IoUtil.UTF8_CHARSET ),
								262144 );
				) {
					fileWriter.write( "# [parent path line number] file name -OR-" );
					fileWriter.write( line_feed );
					// Documents both entry forms that readInventory parses, including the order of
					// the fields after the separator.
					fileWriter.write(
							"# (parent path line number) file name ;; File contents size ; File modification date epoch millisec ; " +
									"File creation date epoch millisec ; Image width ; Image height ; File content 8KB checksum ; " +
									"MIME type ; SHA-1 hash [UTF-8]" );
					fileWriter.write( line_feed );

					// A single builder is reused and cleared after each entry.
					final StringBuilder build = new StringBuilder( 63 );
					for ( final Regfi aRegFi : rfs ) {
						final String a_name = aRegFi.getFileName();

						// A name containing the separator could not be split apart again by
						// readInventory, so that file is left out of the saved list and reported.
						if ( a_name.contains( _FILE_NAME_SEPARATOR ) ) {
							System.err
									.println( Persister.class + " path with unexpected chars=" + aRegFi.getAbsolutePathName() );
							continue;
						}


						// Every parent was indexed above from the same rfs array, so the lookup
						// finds an entry, which unboxes to int.
						final int parent_index = dirname_to_int.get( aRegFi.getParentPathName() );

						final String name_comp;
						// Only files reachable now that have persistable information get the '('
						// form with information; all others get the bare '[' form.
						if ( aRegFi.isAccessAvailableNow()
								&& aRegFi.access()
								.isPersistableInfoAvailable() ) { // includes if infos are persistable
							build.append( '(' ).append( parent_index );
							build.append( ')' ).append( a_name ).append(
									_FILE_NAME_SEPARATOR );

							final String override;
							// A non-null value from the map is appended as the information in
							// place of the file's own.
							if ( ( override = inventoryTransientFlagFilenameToSupplementalPersistentLineMap.get( aRegFi ) ) == null ) {
								aRegFi.access().appendPersist( build );
							} else {
								build.append( override );
							}

							build.append( line_feed );
							name_comp = build.toString();
							build.setLength( 0 );
						} else {
							// Before being written in the bare form, the entry is told its
							// contents changed.
							aRegFi.fileContentsChanged();

							build.append( '[' ).append( parent_index ).append(
									']' );
							build.append( a_name ).append( line_feed );
							name_comp = build.toString();
							build.setLength( 0 );
						}

						// Entries are written in the order of the rfs array.
						fileWriter.write( name_comp );
					}//end for
				} catch ( IOException e ) {
					// After a write failure, is_ok is false, so the renames below do not run and
					// the committed files stay as they were.
					e.printStackTrace();
					is_ok = false;
				}

				// Commits the write: deletes the old committed files, renames the temporary files
				// onto their names, and updates the browser folder's modification time.
				if ( is_ok ) {
					final File new_dirs_f = getInventoryDirs_Utf8File(
							false );
					final File names_f = getInventoryNames_Utf8File(
							false );

					if ( new_dirs_f.exists() ) {
						new_dirs_f.delete();
					}
					if ( names_f.exists() ) {
						names_f.delete();
					}

					// The checks short-circuit: if the directory rename fails, the names rename
					// and the timestamp update are not attempted.
					if ( !directories_utf8_file.renameTo( new_dirs_f ) || !filenames_utf8_file.renameTo( names_f )
							|| !getBrowserUuidDir().setLastModified( System.currentTimeMillis() )
					) {
						is_ok = false;
					}
				}
			}//end if ok to write
		}

		// ** third do persistence of the favorites list
		final File favorites_dir_file = getFavoriteInfos_Utf8File();

		// Favorites and imported paths are stored whether or not the inventory write succeeded.
		if ( !fFilesBrowser.getPathsFavorited().store( favorites_dir_file ) ) {
			is_ok = false;
		}

		// ** fourth do persistence of the import paths list
		final File import_dir_file = getImportedPathNames_Utf8File();

		if ( !fFilesBrowser.getPathsImported().store( import_dir_file ) ) {
			is_ok = false;
		}

		return is_ok;
	}//end writeFiles(...)


	/**
	 * Deletes every file in this browser's folder, then the folder itself. A missing or unwritable
	 * folder counts as success with nothing done.
	 */
	public boolean deleteInformation() {
		final File da_board_dir = getBrowserUuidDir();
		if ( !da_board_dir.exists() || !da_board_dir.canWrite() ) {
			return true; // no op

		} else {
			final File[] preference_sub_files = da_board_dir.listFiles();
			if ( Util.isOneOrMore( preference_sub_files ) ) {
				// With more than 8 entries in the folder, it throws IllegalArgumentException and
				// deletes nothing.
				if ( preference_sub_files.length > 8 ) {
					throw new IllegalArgumentException(
							"Should only have 5 files @ " + da_board_dir.getAbsolutePath() );
				}

				for ( final File pref_sub_file : preference_sub_files ) {
					// Individual delete results are not checked; any file left behind makes the
					// final folder delete return false.
					pref_sub_file.delete();
				}
			}

			// File.delete fails on a directory that is not empty, so this result also reports
			// whether the files were removed.
			return da_board_dir.delete();
		}
	}


	public FilesBrowser getFilesBrowser() {
		return fFilesBrowser;
	}


	/**
	 * Accepts non-directories, skipping hidden ones unless importing hidden files is on. The field
	 * is read on every call, so a later listener change also affects filters already handed out.
	 */
	public FileFilter recallRegularFF() {
		return file -> ( mIsImportingHidden || !FileUtil.isHidden( file ) ) && !file.isDirectory();
	}


	/**
	 * The directory counterpart of recallRegularFF. It also rejects symbolic links unless
	 * following them is on, and reads both flags on each call.
	 */
	public FileFilter recallDirectoryFF() {
		return file -> ( mIsImportingHidden || !FileUtil.isHidden( file ) )
				&& ( mIsFollowingSymLink || !Files.isSymbolicLink( file.toPath() ) )
				&& file.isDirectory();
	}


	@Deprecated
	private LinkOption[] getFollowLinkOptions() {
		// Picks the link options from the current symbolic-link flag.
		return ( mIsFollowingSymLink )
				? FileUtil.FOLLOW_LINK_OPTIONS
				: FileUtil.NO__FOLLOW_LINK_OPTIONS;
	}


	public boolean isImportingHidden() {
		return mIsImportingHidden;
	}


	public boolean isFollowingSymLink() {
		return mIsFollowingSymLink;
	}


	public boolean isShowingName() {
		return mIsShowingName;
	}


	public boolean isShowingParent() {
		return mIsShowingParent;
	}


	public boolean isShowingVolume() {
		return mIsShowingVolume;
	}


	public boolean isShowingSize() {
		return mIsShowingSize;
	}


	public boolean isShowingDateTime() {
		return mIsShowingDateTime;
	}


	public boolean isShowingAge() {
		return mIsShowingAge;
	}


	public boolean isShowingCreation() {
		return mIsShowingCreation;
	}


	public boolean isShowingOwner() {
		return mIsShowingOwner;
	}


	public boolean isShowingMime() {
		return mIsShowingMime;
	}


	public boolean isShowingDimension() {
		return mIsShowingDimension;
	}


	public boolean isRelativeShader() {
		return mIsRelativeShader;
	}


	/**
	 * Also false after a thumbnail size of 0 has been published.
	 */
	public boolean isShowingIcon() {
		return mIsShowingPrevuIcon;
	}


	public boolean isIconHighQuality() {
		return mIsIconHighQuality;
	}


	public boolean isIconTextable() {
		return mIsIconTextable;
	}


	/**
	 * Holds the last nonzero size published, or the loaded value; a published 0 leaves it
	 * unchanged.
	 */
	public int getIconHxW() {
		return mIconHxW;
	}


	/**
	 * The auto-save and help-box settings live only in the properties and have no mirror fields.
	 */
	public void setAutoSave( boolean is_auto ) {
		setProperty( _SAVE_IS_AUTOMATED_KEY, is_auto );
	}


	public boolean recallIsAutoSave() {
		return get_boolean( _SAVE_IS_AUTOMATED_KEY );
	}


	public void setHelpBox( boolean is_appear ) {
		setProperty( _HELP_BOX_IS_VISIBLE_KEY, is_appear );
	}


	public boolean recallIsHelpBoxVisible() {
		return get_boolean( _HELP_BOX_IS_VISIBLE_KEY );
	}


	//-----------------------------------------------------------------------------------------------------------------
	private final static String _getSortAssocKey( final Associatable assoc ) {
		// DEP on _PREPEND_SORT_KEY
		final StringBuilder build = new StringBuilder().append( _PREPEND_SORT_KEY ).append( assoc.getPurpose().name() ).append
				( ".name" );
		// For a purpose named Files, for example, the key is sort.Files.name.
		return build.toString();
	}


	public void setSortBy( final Associatable assoc, final RfComparators.ESortBy sort_by ) {
		final String key = _getSortAssocKey( assoc );
		// Each Associatable purpose keeps its own sort order under its own key.
		setProperty( key, sort_by );
	}


	public RfComparators.ESortBy recallSortBy( final Associatable assoc, final RfComparators.ESortBy default_sort_by ) {
		final String key = _getSortAssocKey( assoc );

		final String en_name = getString( key );
		// Sort keys have no entry in _DEFAULT_PROPERTY, so the caller supplies the fallback that
		// Util.valueOf is given.
		final RfComparators.ESortBy sort_by = Util.valueOf( RfComparators.ESortBy.class, en_name, default_sort_by );
		return sort_by;
	}


	//-----------------------------------------------------------------------------------------------------------------
	public JTabs_Thumbler.EView recallSelectedTabEnum() {
		return getEnum( WINDOW_TAB_NAME_KEY, JTabs_Thumbler.EView.class );
	}


	public JTabs_Secondary.ESecondaryTab recallSelected_SecondaryTab() {
		return getEnum( WINDOW_2ND_TAB_NAME_KEY, JTabs_Secondary.ESecondaryTab.class );
	}


	//-----------------------------------------------------------------------------------------------------------------
	public void setSearch( final String text, final Searcher.ESearchWhere where ) {
		// The search text goes through Persist.sanitize before it is stored, as the user note does
		// in setUserNote.
		setProperty( _SEARCH_WHAT_TEXT_KEY, Persist.sanitize( text ) );
		setProperty( _SEARCH_WHERE_NAME_KEY, where );
	}


	public String recallSearchWhatText() {
		return getString( _SEARCH_WHAT_TEXT_KEY );
	}


	public Searcher.ESearchWhere recallSearchWhereEnum() {
		return getEnum( _SEARCH_WHERE_NAME_KEY,
				Searcher.ESearchWhere.class
        );
	}


	//-----------------------------------------------------------------------------------------------------------------
	public void setSimilarityScoringAlgorithm( final PixelSimilarity.EScoringAlgorithm alg ) {
		// The similarity setters write only to the properties; SimilarityConfig reads the values
		// back when a snapshot is taken.
		setProperty( _SIMILAR_SCORE_ALG_NAME_KEY, alg );
	}


	public void setSimilarityScoreLimit( final int score ) {
		setProperty( _SIMILAR_SCORE_LIMIT_KEY, score );
	}


	public void setSimilarityNoTransform( final boolean no_transform ) {
		setProperty( _SIMILAR_IS_NO_TRANSFORM_KEY, no_transform );
	}


	public void setSimilarityHorizFlip( final boolean flip ) {
		setProperty( _SIMILAR_IS_HORIZ_FLIP_KEY, flip );
	}


	public void setSimilarityVertFlip( final boolean flip ) {
		setProperty( _SIMILAR_IS_VERTIC_FLIP_KEY, flip );
	}


	public void setSimilarityRotate90( final boolean rotate ) {
		setProperty( _SIMILAR_IS_ROTATE_90_KEY, rotate );
	}


	public void setSimilarityRotate180( final boolean rotate ) {
		setProperty( _SIMILAR_IS_ROTATE_180_KEY, rotate );
	}


	public void setSimilarityRotate270( final boolean rotate ) {
		setProperty( _SIMILAR_IS_ROTATE_270_KEY, rotate );
	}


	public void setSimilaritySameSeries( final boolean same_series ) {
		setProperty( _SIMILAR_IS_EXCLUDE_SAME_SERIES_KEY, same_series );
	}


	//-----------------------------------------------------------------------------------------------------------------
	public void setUserNote( final String text ) {
		// Stored as sanitized text. The note is not inherited by a child browser and is reset to
		// empty there.
		setProperty( _USER_NOTE_TEXT_KEY, Persist.sanitize( text ) );
	}


	public String recallUserNote() {
		return getString( _USER_NOTE_TEXT_KEY );
	}


	//-----------------------------------------------------------------------------------------------------------------
	// held as fields so the weakly added listeners stay reachable
	private final Mutator.IntegerListenable< FilesBrowser, NotificationHolder.EStateMutation > fIntegerMutationListener
			= ( fil, mutate, value ) -> {
		// Only THUMBNAIL_HxW_PIXEL is handled; every other mutation is ignored.
		final int sig = value;
		switch ( mutate ) {
			case THUMBNAIL_HxW_PIXEL:
				// For example, publishing 96 shows the icon at 96 pixels, and a 0 published
				// afterwards hides the icon but keeps 96 as the size.
				if ( sig == 0 )
					mIsShowingPrevuIcon = false;
				else {
					mIsShowingPrevuIcon = true;
					mIconHxW = sig;
				}
				break;
		}
	};
	private final Mutator.BooleanListenable< FilesBrowser, NotificationHolder.EStateMutation > fBooleanListenable
			= ( fil, mutate, value ) -> {
		final boolean sig = value;
		// Each handled mutation overwrites exactly one mirror field; any mutation not listed is
		// ignored.
		switch ( mutate ) {
			case HIDDEN_IS_IMPORTED:
				mIsImportingHidden = sig;
				break;
			case SYM_LINK_IS_FOLLOWED:
				mIsFollowingSymLink = sig;
				break;
			case FILE_IS_NAMED:
				mIsShowingName = sig;
				break;
			case FILE_IS_PARENTED:
				mIsShowingParent = sig;
				break;
			case FILE_IS_VOLUMED:
				mIsShowingVolume = sig;
				break;
			case FILE_IS_SIZED:
				mIsShowingSize = sig;
				break;
			case FILE_IS_DATE_TIMED:
				mIsShowingDateTime = sig;
				break;
			case FILE_IS_AGED:
				mIsShowingAge = sig;
				break;
			case FILE_IS_CREATED:
				mIsShowingCreation = sig;
				break;
			case FILE_IS_OWNED:
				mIsShowingOwner = sig;
				break;
			case FILE_IS_MIMED:
				mIsShowingMime = sig;
				break;
			case FILE_IS_DIMENSIONED:
				mIsShowingDimension = sig;
				break;
			case FILE_IS_SHADED:
				mIsRelativeShader = sig;
				break;
			case THUMBNAIL_IS_HI_QUALITY:
				mIsIconHighQuality = sig;
				break;
			case THUMBNAIL_IS_TEXTABLE:
				mIsIconTextable = sig;
				break;
		}
	};


	//-----------------------------------------------------------------------------------------------------------------
	public Rectangle recallFrameLocation() {
		// Rectangle takes x, y, width, height, so left and top come first here.
		final Rectangle bounds = new Rectangle( get_int( WINDOW_LEFT_KEY ),
				get_int( WINDOW_TOP_KEY ),
				get_int( WINDOW_WIDTH_KEY ),
				get_int( WINDOW_HEIGHT_KEY )
        );

		return bounds;
	}


	/**
	 * Defaults to the default window width minus 256.
	 */
	public int recallSplitterBarPixel() {
		return get_int( WINDOW_SPLITTER_PIX_KEY );
	}


	public void setSplitterBarOrientation( final boolean become_vertical ) {
		setProperty( WINDOW_IS_SPLITTER_VERT_KEY, become_vertical );
	}


	public boolean recallIsSplitterBarVertical() {
		return get_boolean( WINDOW_IS_SPLITTER_VERT_KEY );
	}


	public boolean recallIsMinimized() {
		return get_boolean( WINDOW_IS_MINIMIZE );
	}


	//-----------------------------------------------------------------------------------------------------------------
	public File getBrowserUuidDir() {
		// Folder under the browsers path named by the UUID string. The inventory, favorites and
		// import files live here, and deleteInformation removes it.
		return new File( PathConst.BROWSERS_PATH_NAME, fDirectoryUuid.toString() );
	}


	private final File getInventoryDirs_Utf8File( boolean is_write ) {

		// the file being written carries a trailing '-' until it is renamed
		final File utf_8_dir_file = new File( getBrowserUuidDir(), Concat.toStr( "Fileaxy",
				".dirs", is_write ? "-" : "" ) );

		return utf_8_dir_file;
	}


	private final File getInventoryNames_Utf8File( boolean is_write ) {

		// The committed name is Fileaxy.files and the temporary name is Fileaxy.files-.
		final File utf_8_write_file = new File( getBrowserUuidDir(), Concat.toStr( "Fileaxy",
				".files", is_write ? "-" : "" ) );

		return utf_8_write_file;
	}


	private final File getFavoriteInfos_Utf8File() {

		// Has a single fixed name with no temporary form, so the favorites store writes to it
		// directly.
		final File favorites_dir_file = new File( getBrowserUuidDir(), Concat.toStr( "Fileaxy",
				"-favorite", ".dirs" ) );

		return favorites_dir_file;
	}


	private final File getImportedPathNames_Utf8File() {

		final File import_dir_file = new File( getBrowserUuidDir(), Concat.toStr( "Fileaxy",
				"-import", ".dirs" ) );

		return import_dir_file;
	}


	/**
	 * Static so that the loading constructor can locate the file inside its this(...) call, before
	 * any instance exists.
	 */
	private final static File _getConfiguration_PrefFile( final UUID web_uuid ) {
		return new File(
				Concat.toStr( PathConst.BROWSERS_PATH_NAME, web_uuid.toString() ),
				Concat.toStr( "Fileaxy", ".cfg" )
        );
	}
	//-----------------------------------------------------------------------------------------------------------------
	/**Snapshot of the pixel similarity settings.
	 */
	public static class SimilarityConfig {
		/**
		 * Taken from the persister's mirrored icon size at the moment the snapshot is made.
		 */
		public final int
				fIconPixelHxW;
		public final PixelSimilarity.EScoringAlgorithm
				fScoringAlgorithm;
		public final int
				fScoreLimit;
		public final boolean
				fIsExcludeSameSeries,
				fIsIconHighQuality, fIsNoTransform,
				fIsHorizFlip, fIsVertFlip,
				fIsRotate90, fIsRotate180, fIsRotate270;

		/**For use by {@link Persister}.
		 */
		private SimilarityConfig( final Persister persister ) {
			// Every value is read once; later changes to the persister do not affect an existing
			// snapshot.
			fIsExcludeSameSeries = persister.get_boolean( _SIMILAR_IS_EXCLUDE_SAME_SERIES_KEY );

			fIconPixelHxW = persister.getIconHxW();
			fIsIconHighQuality = persister.isIconHighQuality();
			fScoreLimit = persister.get_int( Persister._SIMILAR_SCORE_LIMIT_KEY );

			fIsHorizFlip = persister.get_boolean( _SIMILAR_IS_HORIZ_FLIP_KEY );
			fIsVertFlip = persister.get_boolean( _SIMILAR_IS_VERTIC_FLIP_KEY );
			fIsRotate90 = persister.get_boolean( Persister._SIMILAR_IS_ROTATE_90_KEY );
			fIsRotate180 = persister.get_boolean( Persister._SIMILAR_IS_ROTATE_180_KEY );
			fIsRotate270 = persister.get_boolean( Persister._SIMILAR_IS_ROTATE_270_KEY );
			fScoringAlgorithm = persister.getEnum( Persister._SIMILAR_SCORE_ALG_NAME_KEY,
					PixelSimilarity.EScoringAlgorithm.class
                    );
			// without any transform selected, the untransformed match is always on
			final boolean is_transforms = fIsHorizFlip || fIsVertFlip
					|| fIsRotate90 || fIsRotate180 || fIsRotate270;
			// For example, with all five transforms off and the stored no-transform flag false,
			// this is still true; with rotate 90 on and the flag false, it is false.
			fIsNoTransform = persister.get_boolean( Persister._SIMILAR_IS_NO_TRANSFORM_KEY ) || !is_transforms;
		}


		/**
		 * Copies every field from another snapshot; it is protected, so subclasses can start from
		 * an existing configuration.
		 */
		protected SimilarityConfig( final SimilarityConfig config ) {
			fIsExcludeSameSeries = config.fIsExcludeSameSeries;

			fIconPixelHxW = config.fIconPixelHxW;
			fIsIconHighQuality = config.fIsIconHighQuality;
			fScoreLimit = config.fScoreLimit;

			fIsNoTransform = config.fIsNoTransform;
			fIsHorizFlip = config.fIsHorizFlip;
			fIsVertFlip = config.fIsVertFlip;
			fIsRotate90 = config.fIsRotate90;
			fIsRotate180 = config.fIsRotate180;
			fIsRotate270 = config.fIsRotate270;
			fScoringAlgorithm = config.fScoringAlgorithm;
		}


		/**
		 * True only when the untransformed comparison is the sole one enabled.
		 */
		private boolean isIdentityOnly() {
			return ( fIsNoTransform && !fIsHorizFlip && !fIsVertFlip
					&& !fIsRotate90 && !fIsRotate180 && !fIsRotate270 );
		}


		public boolean isSimpleMatch() {
			// Needs both a score limit of 0 and identity-only matching, so the default limit of
			// 4096 alone makes it false.
			return fScoreLimit == 0 && isIdentityOnly();
		}
	}//end static-class


	//-----------------------------------------------------------------------------------------------------------------
	public SimilarityConfig recallSimilarityConfig() {
		// Builds a new snapshot on every call.
		return new SimilarityConfig( this );
	}


	public FileControlConfig recallFileControlConfig( final Associatable assoc ) {
		// Passes assoc straight through; none of this persister's state is used.
		return new FileControlConfig( assoc );
	}
}//end class
