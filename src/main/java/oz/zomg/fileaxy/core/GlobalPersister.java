/*
 * Keeps the application's global preferences in a Fileaxy.prefs file and hands the loaded values,
 * plus a built-in default table, to the Persist base. The static block fills the default table
 * once, before any instance exists. The constructor loads the saved file, or falls back to the
 * defaults alone, and caches the trash path and the sync-diff SHA-1 flag. It then subscribes to
 * the directory, integer and boolean publishers of a GlobalNotification, so changes published
 * there are written back. Window rectangles, chosen paths, tab enums, and relate and duplicate
 * flags go through plain set/recall pairs on the same keys. Decoder flags also control a lazily
 * built image creator that is shared with the thumbnail icon classes.
 */
package oz.zomg.fileaxy.core;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import oz.zomg.fileaxy._common.event.Mutator;
import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.icon.ThumbnailIcon;
import oz.zomg.fileaxy._common.gui.image.BuffImageCreatable;
import oz.zomg.fileaxy._common.gui.image.CombinedBuffImageCreator;
import oz.zomg.fileaxy._common.gui.image.ffmpeg.FfmpegUtil;
import oz.zomg.fileaxy._common.gui.image.graphicsmagick.GraphicsMagickUtil;
import oz.zomg.fileaxy._common.gui.image.imagemagick.ImageMagickUtil;
import oz.zomg.fileaxy._common.gui.image.sips.MacSipsUtil;
import oz.zomg.fileaxy._common.gui.util.GraphicalUtil;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.keyvalue.Persist;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy.core.file.HashBic;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.gui.component.JTabs_FolderChooser;
import oz.zomg.fileaxy.gui.icon.RfThumbnailIcon;
import oz.zomg.fileaxy.gui.window.YDialog_Fb_DestPathSync;

public class GlobalPersister
    extends Persist
{
    /**
     * The preferences file read at construction and written by store(). Its name is built as
     * "Fileaxy" plus ".prefs" inside the application's read-write directory.
     */
    private static final File _GLOBAL_PREFS_FILE_PATH = new File( PathConst.APPLICATION_RW_PATH_NAME, Concat.toStr( "Fileaxy", ".prefs" ));

    /**
     * Keys for the main window's saved bounds. Unlike the dialog keys, their defaults come from
     * the padded screen area computed in the static block, not from fixed numbers.
     */
    public static final String PRESENTER_WINDOW_TOP_KEY = "presenter.window.top.pix";
    public static final String PRESENTER_WINDOW_LEFT_KEY = "presenter.window.left.pix";
    public static final String PRESENTER_WINDOW_WIDTH_KEY = "presenter.window.width.pix";
    public static final String PRESENTER_WINDOW_HEIGHT_KEY = "presenter.window.height.pix";

    /**
     * Key of the trash folder path. It seeds mTrashPathName and mTrashDirPath in the constructor
     * and is rewritten whenever a TRASH_PATH notification arrives.
     */
    private static final String _TRASH_PATH_KEY = "trash.path";

    /**
     * Sync-diff dialog keys: bounds, the selected tab stored as an ESyncOp name, and whether SHA-1
     * is computed. The SHA-1 flag is also mirrored in mIsSyncDiffSha1.
     */
    private static final String _SYNC_DIFF_WINDOW_TOP_KEY = "syncDiff.window.top.pix";
    private static final String _SYNC_DIFF_WINDOW_LEFT_KEY = "syncDiff.window.left.pix";
    private static final String _SYNC_DIFF_WINDOW_WIDTH_KEY = "syncDiff.window.width.pix";
    private static final String _SYNC_DIFF_WINDOW_HEIGHT_KEY = "syncDiff.window.height.pix";
    private static final String _SYNC_DIFF_TAB_NAME_KEY = "syncDiff.tab.name";
    private static final String _SYNC_DIFF_IS_SHA1_CALC_KEY = "syncDiff.is.sha1.calculated";

    /**
     * Move-to dialog keys: last chosen destination path, bounds, and the folder chooser tab stored
     * as an EFolderTab name.
     */
    private static final String _MOVE_TO_PATH_KEY = "moveTo.path";
    private static final String _MOVE_TO_WINDOW_TOP_KEY = "moveTo.window.top.pix";
    private static final String _MOVE_TO_WINDOW_LEFT_KEY = "moveTo.window.left.pix";
    private static final String _MOVE_TO_WINDOW_WIDTH_KEY = "moveTo.window.width.pix";
    private static final String _MOVE_TO_WINDOW_HEIGHT_KEY = "moveTo.window.height.pix";
    private static final String _MOVE_TO_TAB_NAME_KEY = "moveTo.tab.name";

    /**
     * Import dialog keys: last chosen path and bounds, with no tab setting.
     */
    private static final String _IMPORT_PATH_KEY = "import.path";
    private static final String _IMPORT_WINDOW_TOP_KEY = "import.window.top.pix";
    private static final String _IMPORT_WINDOW_LEFT_KEY = "import.window.left.pix";
    private static final String _IMPORT_WINDOW_WIDTH_KEY = "import.window.width.pix";
    private static final String _IMPORT_WINDOW_HEIGHT_KEY = "import.window.height.pix";

    /**
     * Basic properties the user can turn on/off.
     */
    private static final String _DISPLAY_IS_NAMED_KEY = "display.is.named";
    private static final String _DISPLAY_IS_PARENTED_KEY = "display.is.parented";
    private static final String _DISPLAY_IS_VOLUMED_KEY = "display.is.volumed";
    private static final String _DISPLAY_IS_SIZED_KEY = "display.is.sized";
    private static final String _DISPLAY_IS_DATE_TIMED_KEY = "display.is.dated";
    private static final String _DISPLAY_IS_AGED_KEY = "display.is.aged";
    private static final String _DISPLAY_IS_CREATED_KEY = "display.is.created";
    private static final String _DISPLAY_IS_OWNED_KEY = "display.is.owned";
    private static final String _DISPLAY_IS_MIMED_KEY = "display.is.mimed";
    private static final String _DISPLAY_IS_DIMENSIONED_KEY = "display.is.dimensioned";
    private static final String _DISPLAY_IS_META_KEY = "display.is.meta";

    /**
     * Advanced properties the user can turn on/off.
     */
    private static final String _RELATE_IS_FILE_NAME_KEY = "relate.is.file";
    private static final String _RELATE_IS_FOLDER_KEY = "relate.is.folder";
    private static final String _RELATE_IS_DIR_KEY = "relate.is.path";
    private static final String _RELATE_IS_KIND_KEY = "relate.is.kind";
    private static final String _RELATE_IS_ALPHANUM_KEY = "relate.is.alphanum";
    private static final String _RELATE_IS_DATE_KEY = "relate.is.date";
    private static final String _RELATE_IS_CREATION_KEY = "relate.is.creation";
    private static final String _RELATE_IS_OWNER_KEY = "relate.is.owner";
    private static final String _RELATE_IS_MIME_KEY = "relate.is.mime";
    private static final String _RELATE_IS_DUPLICATE_KEY = "relate.is.duplicate";
    private static final String _RELATE_IS_DIMENSION_KEY = "relate.is.dimension";

    /**
     * Duplicate-handling keys: SHA-1 calculation when finding duplicates, creating a series folder
     * on a correlations move, and tagging with the previous parent folder. All three default to
     * true.
     */
    private static final String _DUPLICATE_IS_SHA1_CALC_KEY = "duplicate.is.sha1.calculated";
    private static final String _DUPLICATE_IS_FOLDERED_KEY = "duplicate.is.series.foldered";
    private static final String _DUPLICATE_IS_TAGGED_KEY = "duplicate.is.parent.included";

    /**
     * Decoding/rendering properties the user can turn on/off.
     */
    private static final String _RENDER_IS_AWT_KEY = "renderer.awt.is.used";
    /**
     * Each decoder key holds only the user's choice. The recallIsUsing methods AND it with the
     * tool's IS_USABLE flag, and a change to any decoder flag discards the cached image creator.
     */
    private static final String _RENDER_IS_IM_KEY = "renderer.imagemagick.is.used";
    private static final String _RENDER_IS_GM_KEY = "renderer.graphicsmagick.is.used";
    private static final String _RENDER_IS_SIPS_KEY = "renderer.sips.is.used";
    private static final String _RENDER_IS_FFMPEG_KEY = "renderer.ffmpeg.is.used";
    private static final String _RENDER_IS_HASH_KEY = "renderer.hash.is.used";
    
    /**
     * Written by the MENU_PREVU_HxW_PIXELS integer notification, with a default of 384.
     */
    private static final String _MENU_PREVU_HxW_KEY = "menu.HxW.pix";
    /**
     * Read by recallStartupSearchCount. No method in this class writes it, so it keeps the saved
     * value or the default of 1000.
     */
    private static final String _STARTUP_SEARCH_COUNT_KEY = "startup.search.count";

    /**
     * Default trash folder, chosen by platform: ~/.Trash on a Mac, ~/.local/share/Trash/files on
     * Linux, and the literal text "[NO-DIR]" elsewhere. It must stay declared above the static
     * block, because static initializers run in text order and the block reads it.
     */
    private static final String _DEFAULT_TRASH_PATH_NAME = PlatformUtil.IS_JVM_ON_MAC ? Concat.toStr( PathNameUtil.USER_HOME_PATH_NAME, "/.Trash" )
        : PlatformUtil.IS_JVM_ON_LINUX ? Concat.toStr( PathNameUtil.USER_HOME_PATH_NAME, "/.local/share/Trash/files" )
        : "[NO-DIR]";

    /**
     * Default tabs for the sync-diff and folder chooser dialogs. They must be initialized before
     * the static block calls name() on them; otherwise they are still null there and class loading
     * fails with a NullPointerException.
     */
    private static final YDialog_Fb_DestPathSync.ESyncOp _DEFAULT_SYNC_TAB = YDialog_Fb_DestPathSync.ESyncOp.TO_OVERWRITE_FILE;
    private static final JTabs_FolderChooser.EFolderTab _DEFAULT_FOLDER_TAB = JTabs_FolderChooser.EFolderTab.CHILDREN_ON_DRIVE;
    /**
     * Fallback table for every key, shared by the constructor and _loadProperties.
     */
    private static final Properties _DEFAULT_PROPERTY;

    /**
     * Builds the defaults in a local Properties and publishes it to _DEFAULT_PROPERTY only once it
     * is complete.
     */
    static
    {
        final String trueStr = Boolean.TRUE.toString();
        final String falseStr = Boolean.FALSE.toString();
        // Usable screen bounds from GraphicalUtil, shrunk by 24 pixels on every side. For example,
        // a 1920x1080 area at 0,0 becomes x 24, y 24, width 1872, height 1032, which then serves
        // as the default main window bounds.
        final Rectangle screenRect = GraphicalUtil.getMaximumWindowBounds( UiConstants.ZERO_POINT, 4096, 4096 );
        final int BORDER_PIX = 24;
        screenRect.grow( -BORDER_PIX, -BORDER_PIX ); // Pad the default window location a bit from the screen edge.

        final Properties props = new Properties();
        
        props.setProperty( PRESENTER_WINDOW_TOP_KEY, String.valueOf( screenRect.y ));
        props.setProperty( PRESENTER_WINDOW_LEFT_KEY, String.valueOf( screenRect.x ));
        props.setProperty( PRESENTER_WINDOW_WIDTH_KEY, String.valueOf( screenRect.width ));
        props.setProperty( PRESENTER_WINDOW_HEIGHT_KEY, String.valueOf( screenRect.height ));

        // All three dialogs share fixed defaults of 800 by 600 at 64,64. The move-to and import
        // dialogs also start in the user's home folder.
        props.setProperty( _SYNC_DIFF_WINDOW_TOP_KEY, "64" ); // Not necessarily centered.
        props.setProperty( _SYNC_DIFF_WINDOW_LEFT_KEY, "64" ); // Not necessarily centered.
        props.setProperty( _SYNC_DIFF_WINDOW_WIDTH_KEY, "800" );
        props.setProperty( _SYNC_DIFF_WINDOW_HEIGHT_KEY, "600" );
        // Enum settings are stored as the constant's name text.
        props.setProperty( _SYNC_DIFF_TAB_NAME_KEY, _DEFAULT_SYNC_TAB.name() );
        props.setProperty( _SYNC_DIFF_IS_SHA1_CALC_KEY, falseStr );

        props.setProperty( _MOVE_TO_PATH_KEY, PathNameUtil.USER_HOME_PATH_NAME );
        props.setProperty( _MOVE_TO_WINDOW_TOP_KEY, "64" ); // Not necessarily centered.
        props.setProperty( _MOVE_TO_WINDOW_LEFT_KEY, "64" ); // Not necessarily centered.
        props.setProperty( _MOVE_TO_WINDOW_WIDTH_KEY, "800" );
        props.setProperty( _MOVE_TO_WINDOW_HEIGHT_KEY, "600" );
        props.setProperty( _MOVE_TO_TAB_NAME_KEY, _DEFAULT_FOLDER_TAB.name() );

        props.setProperty( _IMPORT_PATH_KEY, PathNameUtil.USER_HOME_PATH_NAME );
        props.setProperty( _IMPORT_WINDOW_TOP_KEY, "64" ); // Not necessarily centered.
        props.setProperty( _IMPORT_WINDOW_LEFT_KEY, "64" ); // Not necessarily centered.
        props.setProperty( _IMPORT_WINDOW_WIDTH_KEY, "800" );
        props.setProperty( _IMPORT_WINDOW_HEIGHT_KEY, "600" );

        // Basics flags.
        props.setProperty( _DISPLAY_IS_NAMED_KEY, trueStr );
        // Only display.is.named defaults to true; every other display flag starts off.
        props.setProperty( _DISPLAY_IS_PARENTED_KEY, falseStr );
        props.setProperty( _DISPLAY_IS_VOLUMED_KEY, falseStr );
        props.setProperty( _DISPLAY_IS_SIZED_KEY, falseStr );
        props.setProperty( _DISPLAY_IS_DATE_TIMED_KEY, falseStr );
        props.setProperty( _DISPLAY_IS_AGED_KEY, falseStr );
        props.setProperty( _DISPLAY_IS_CREATED_KEY, falseStr );
        props.setProperty( _DISPLAY_IS_OWNED_KEY, falseStr );
        props.setProperty( _DISPLAY_IS_MIMED_KEY, falseStr );
        props.setProperty( _DISPLAY_IS_DIMENSIONED_KEY, falseStr );
        props.setProperty( _DISPLAY_IS_META_KEY, falseStr );

        // Advanced flags.
        props.setProperty( _RELATE_IS_FILE_NAME_KEY, falseStr );
        // Every relate flag defaults to false.
        props.setProperty( _RELATE_IS_FOLDER_KEY, falseStr );
        props.setProperty( _RELATE_IS_DIR_KEY, falseStr );
        props.setProperty( _RELATE_IS_KIND_KEY, falseStr );
        props.setProperty( _RELATE_IS_ALPHANUM_KEY, falseStr );
        props.setProperty( _RELATE_IS_DATE_KEY, falseStr );
        props.setProperty( _RELATE_IS_CREATION_KEY, falseStr );
        props.setProperty( _RELATE_IS_DUPLICATE_KEY, falseStr );
        props.setProperty( _RELATE_IS_OWNER_KEY, falseStr );
        props.setProperty( _RELATE_IS_MIME_KEY, falseStr );
        props.setProperty( _RELATE_IS_DIMENSION_KEY, falseStr );

        props.setProperty( _DUPLICATE_IS_SHA1_CALC_KEY, trueStr );
        props.setProperty( _DUPLICATE_IS_FOLDERED_KEY, trueStr );
        props.setProperty( _DUPLICATE_IS_TAGGED_KEY, trueStr );

        // AWT decoding is on by default and each external decoder is off, except sips, which
        // follows the Mac platform check.
        props.setProperty( _RENDER_IS_AWT_KEY, trueStr );
        props.setProperty( _RENDER_IS_IM_KEY, falseStr );
        props.setProperty( _RENDER_IS_GM_KEY, falseStr );
        props.setProperty( _RENDER_IS_SIPS_KEY, String.valueOf( PlatformUtil.IS_JVM_ON_MAC )); // True if on a Mac.
        props.setProperty( _RENDER_IS_FFMPEG_KEY, falseStr );
        props.setProperty( _RENDER_IS_HASH_KEY, falseStr );

        props.setProperty( _STARTUP_SEARCH_COUNT_KEY, "1000" );
        props.setProperty( _MENU_PREVU_HxW_KEY, "384" );
        props.setProperty( _TRASH_PATH_KEY, _DEFAULT_TRASH_PATH_NAME );

        // Assigned last, so the field never holds a partly filled table.
        _DEFAULT_PROPERTY = props;
    }

    /**
     * Cached trash folder as a File and as path text. Both are set together under the object lock,
     * so getTrashDirectory and getTrashPathName agree.
     */
    private File mTrashDirPath;
    private String mTrashPathName;
    /**
     * Image creator built on demand by getBuffImageCreator; null means it must be rebuilt from the
     * current decoder flags.
     */
    private BuffImageCreatable mBuffImageCreator = null;
    /**
     * In-memory copy of the stored sync-diff SHA-1 flag. After construction it is read and written
     * only through synchronized methods.
     */
    private boolean mIsSyncDiffSha1 = false;


    /**
     * Loads the saved values, caches the trash path and SHA-1 flag, then wires three listeners so
     * that published changes are persisted. The listeners ignore their persister argument and act
     * on this instance.
     */
    GlobalPersister( final GlobalNotification notifier )
    {
        // _loadProperties is static, so it may run inside the super call. It returns either the
        // saved file backed by the defaults or the defaults alone.
        super( _loadProperties(), _DEFAULT_PROPERTY );

        // Read after super, so the stored or default trash path is in place. On a platform with no
        // known trash, this is the "[NO-DIR]" text.
        mTrashPathName = getString( _TRASH_PATH_KEY );
        mTrashDirPath = new File( mTrashPathName );

        mIsSyncDiffSha1 = get_boolean( _SYNC_DIFF_IS_SHA1_CALC_KEY );

        // The cast to Mutator.Listenable fixes the lambda's type for the File publisher. Only
        // TRASH_PATH is handled, and it updates both cached fields and the stored path.
        notifier.getPublisher_DirOrFile().addListener( (Mutator.Listenable<GlobalPersister, GlobalNotification.EMutation, File>) ( final GlobalPersister persister, final GlobalNotification.EMutation mutation, final File dir ) ->
        {
            switch ( mutation )
            {
                case TRASH_PATH:
                    setTrashDirectory( dir );
                    break;
                default:
                    // Most notifiers don't care about most events!
            }
        });

        // Only the menu preview size is stored from integer notifications. intVal.intValue()
        // throws if a null Integer is published with that mutation.
        notifier.getPublisher_Integer().addListener( (Mutator.Listenable<GlobalPersister, GlobalNotification.EMutation, Integer>) ( final GlobalPersister persister, final GlobalNotification.EMutation mutation, final Integer intVal ) ->
        {
            switch ( mutation )
            {
                case MENU_PREVU_HxW_PIXELS: setProperty( _MENU_PREVU_HxW_KEY, intVal.intValue() ); break;
                default:
                    // Most notifiers don't care about most events!
            }
        });

        notifier.getPublisher_Boolean().addListener( (Mutator.Listenable<GlobalPersister, GlobalNotification.EMutation, Boolean>) ( final GlobalPersister persister, final GlobalNotification.EMutation mutation, final Boolean boolVal ) ->
        {
            // Set by either switch below. If it is still null after both, the event is not a
            // preference this class keeps.
            String persistKey = null;

            // Decoder toggles: any match drops the cached image creator, so the next
            // getBuffImageCreator call rebuilds it.
            switch ( mutation )
            {
                case DECODER_AWT_IS_USED:           persistKey = _RENDER_IS_AWT_KEY; break;
                case DECODER_IMAGE_MAGICK_IS_USED:  persistKey = _RENDER_IS_IM_KEY; break;
                case DECODER_GRAPHICS_MAGICK_IS_USED: persistKey = _RENDER_IS_GM_KEY; break;
                case DECODER_SIPS_IS_USED:          persistKey = _RENDER_IS_SIPS_KEY; break;
                case DECODER_FFMPEG_IS_USED:        persistKey = _RENDER_IS_FFMPEG_KEY; break;
                case DECODER_HASH_IS_USED:          persistKey = _RENDER_IS_HASH_KEY; break;
                default:// Most notifiers don't care about most events!
            }

            // Checked between the two switches because only the first switch's keys affect
            // decoding.
            if ( persistKey != null )
            {
                reinitBuffImageCreator();
            }

            // Display toggles. A decoder key set by the first switch survives this switch through
            // its default branch, so decoder flags are also stored below. For example,
            // DECODER_FFMPEG_IS_USED sets the ffmpeg key, resets the creator, falls to default
            // here, and then stores boolVal under the ffmpeg key.
            switch ( mutation )
            {
                case DISPLAY_IS_DATED:          persistKey = _DISPLAY_IS_DATE_TIMED_KEY; break;
                case DISPLAY_IS_AGED:           persistKey = _DISPLAY_IS_AGED_KEY; break;
                case DISPLAY_IS_CREATED:        persistKey = _DISPLAY_IS_CREATED_KEY; break;
                case DISPLAY_IS_NAMED:          persistKey = _DISPLAY_IS_NAMED_KEY; break;
                case DISPLAY_IS_PARENTED:       persistKey = _DISPLAY_IS_PARENTED_KEY; break;
                case DISPLAY_IS_VOLUMED:        persistKey = _DISPLAY_IS_VOLUMED_KEY; break;
                case DISPLAY_IS_SIZED:          persistKey = _DISPLAY_IS_SIZED_KEY; break;
                case DISPLAY_IS_OWNED:          persistKey = _DISPLAY_IS_OWNED_KEY; break;
                case DISPLAY_IS_MIMED:          persistKey = _DISPLAY_IS_MIMED_KEY; break;
                case DISPLAY_IS_DIMENSIONED:    persistKey = _DISPLAY_IS_DIMENSIONED_KEY; break;
                case DISPLAY_IS_META:           persistKey = _DISPLAY_IS_META_KEY; break;
                default:// Most notifiers don't care about most events!
            }

            // A mutation matched by neither switch leaves the key null, and nothing is written.
            if ( persistKey != null )
            {
                setProperty( persistKey, boolVal.booleanValue() );
            }
        });
    }

    /**
     * Reads the preferences file with the default table as fallback. Any IOException from IoUtil
     * yields an empty Properties backed by the defaults, so every getter still finds a value.
     */
    private static Properties _loadProperties()
    {
        try
        {
            return IoUtil.loadProperties( _GLOBAL_PREFS_FILE_PATH, _DEFAULT_PROPERTY );
        }
        catch (IOException e)
        {
            return new Properties( _DEFAULT_PROPERTY );
        }
    }

    /**
     * Empty, because loading happens once, in the constructor, through _loadProperties.
     */
    public void load()
    {
        // NA.
    }

    /**
     * Passes the application's memorial notifier to catchUpProperties before writing, then writes
     * the preferences file and returns isStore's result. It reaches the notifier through
     * TheApplication.INSTANCE, not through the notifier given to the constructor.
     */
    public boolean store()
    {
        catchUpProperties( TheApplication.INSTANCE.getGlobalNotification().getNotifier_Memorial() );
        return isStore( _GLOBAL_PREFS_FILE_PATH );
    }

    /**
     * Correlation-move options stored under the duplicate keys; both default to true.
     */
    public void setCorrelationsMove_CreateSeriesFolder( final boolean isInFolder )
    {
        setProperty( _DUPLICATE_IS_FOLDERED_KEY, isInFolder );
    }

    public void setCorrelationsMove_TagWithPrevParentFolder( final boolean tagWithDirName )
    {
        setProperty( _DUPLICATE_IS_TAGGED_KEY, tagWithDirName );
    }

    public boolean recallCorrelationsMove_isCreateSeriesFolder()
    {
        return get_boolean( _DUPLICATE_IS_FOLDERED_KEY );
    }

    public boolean recallCorrelationsMove_isTagPreviousParentFolder()
    {
        return get_boolean( _DUPLICATE_IS_TAGGED_KEY );
    }

    /**
     * Always returns true; no stored key affects it.
     */
    public boolean recallDuplicates_isSha1CollisionAcceptable()
    {
        return true;
    }

    /**
     * Duplicate SHA-1 setting. It is stored separately from the sync-diff one and has no in-memory
     * copy.
     */
    public boolean recallDuplicates_isSha1Calculated()
    {
        return get_boolean( _DUPLICATE_IS_SHA1_CALC_KEY );
    }

    public void setDuplicate_CalcSha1( final boolean isCalc )
    {
        setProperty( _DUPLICATE_IS_SHA1_CALC_KEY, isCalc );
    }

    public void setMoveToPathName( final String pathName )
    {
        setProperty( _MOVE_TO_PATH_KEY, pathName );
    }

    /**
     * Saves x as left and y as top. The recall method rebuilds the Rectangle in the same order, so
     * a round trip returns equal bounds.
     */
    public void setMoveToScreenRectangle( final Rectangle screenRect )
    {
        setProperty( _MOVE_TO_WINDOW_LEFT_KEY, screenRect.x );
        setProperty( _MOVE_TO_WINDOW_TOP_KEY, screenRect.y );
        setProperty( _MOVE_TO_WINDOW_WIDTH_KEY, screenRect.width );
        setProperty( _MOVE_TO_WINDOW_HEIGHT_KEY, screenRect.height );
    }

    /**
     * Returns the saved bounds, or the fixed 64, 64, 800, 600 defaults.
     */
    public Rectangle recallMoveToScreenRectangle()
    {
        return new Rectangle( get_int( _MOVE_TO_WINDOW_LEFT_KEY ), get_int( _MOVE_TO_WINDOW_TOP_KEY ), get_int( _MOVE_TO_WINDOW_WIDTH_KEY ), get_int( _MOVE_TO_WINDOW_HEIGHT_KEY ));
    }

    public String recallMoveToPathName()
    {
        return getString( _MOVE_TO_PATH_KEY );
    }

    /**
     * Stored under _MOVE_TO_TAB_NAME_KEY, whose default is CHILDREN_ON_DRIVE.
     */
    public void setFolderChooserTab( final JTabs_FolderChooser.EFolderTab tabEnum )
    {
        setProperty( _MOVE_TO_TAB_NAME_KEY, tabEnum );
    }

    /**
     * Turns the stored name back into a constant using the given enum class.
     */
    public JTabs_FolderChooser.EFolderTab recallSelectedFolderChooserTabEnum()
    {
        return getEnum( _MOVE_TO_TAB_NAME_KEY, JTabs_FolderChooser.EFolderTab.class );
    }

    /**
     * Uses the same left/top/width/height mapping as the move-to rectangle.
     */
    public void setSyncDiffScreenRectangle( final Rectangle screenRect )
    {
        setProperty( _SYNC_DIFF_WINDOW_LEFT_KEY, screenRect.x );
        setProperty( _SYNC_DIFF_WINDOW_TOP_KEY, screenRect.y );
        setProperty( _SYNC_DIFF_WINDOW_WIDTH_KEY, screenRect.width );
        setProperty( _SYNC_DIFF_WINDOW_HEIGHT_KEY, screenRect.height );
    }

    public Rectangle recallSyncDiffScreenRectangle()
    {
        return new Rectangle( get_int( _SYNC_DIFF_WINDOW_LEFT_KEY ), get_int( _SYNC_DIFF_WINDOW_TOP_KEY ), get_int( _SYNC_DIFF_WINDOW_WIDTH_KEY ), get_int( _SYNC_DIFF_WINDOW_HEIGHT_KEY ));
    }

    public void setSyncDiff_Tab( final YDialog_Fb_DestPathSync.ESyncOp op )
    {
        setProperty( _SYNC_DIFF_TAB_NAME_KEY, op );
    }

    public YDialog_Fb_DestPathSync.ESyncOp recallSyncDiff_TabEnum()
    {
        return getEnum( _SYNC_DIFF_TAB_NAME_KEY, YDialog_Fb_DestPathSync.ESyncOp.class );
    }

    /**
     * Returns the in-memory copy rather than the stored property. The two match because the setter
     * updates both.
     */
    public synchronized boolean isSyncDiff_Sha1Calculated()
    {
        return mIsSyncDiffSha1;
    }

    /**
     * Updates the copy and the stored value inside one synchronized call, so
     * isSyncDiff_Sha1Calculated sees the new value once this returns.
     */
    public synchronized void setSyncDiff_CalcSha1( final boolean isCalc )
    {
        mIsSyncDiffSha1 = isCalc;
        setProperty( _SYNC_DIFF_IS_SHA1_CALC_KEY, isCalc );
    }

    public void setImportPathName( final String pathName )
    {
        setProperty( _IMPORT_PATH_KEY, pathName );
    }

    public String recallImportPathName()
    {
        return getString( _IMPORT_PATH_KEY );
    }

    /**
     * Uses the same left/top/width/height mapping as the other dialog rectangles.
     */
    public void setImportScreenRectangle( final Rectangle screenRect )
    {
        setProperty( _IMPORT_WINDOW_LEFT_KEY, screenRect.x );
        setProperty( _IMPORT_WINDOW_TOP_KEY, screenRect.y );
        setProperty( _IMPORT_WINDOW_WIDTH_KEY, screenRect.width );
        setProperty( _IMPORT_WINDOW_HEIGHT_KEY, screenRect.height );
    }

    public Rectangle recallImportScreenRectangle()
    {
        return new Rectangle( get_int( _IMPORT_WINDOW_LEFT_KEY ), get_int( _IMPORT_WINDOW_TOP_KEY ), get_int( _IMPORT_WINDOW_WIDTH_KEY ), get_int( _IMPORT_WINDOW_HEIGHT_KEY ));
    }

    /**
     * Called only by the TRASH_PATH listener. getAbsolutePath resolves a relative File against the
     * working directory before the path is cached and stored.
     */
    private synchronized void setTrashDirectory( final File dir )
    {
        final String pathName = dir.getAbsolutePath();

        // A fresh File built from the same absolute text keeps mTrashDirPath and mTrashPathName
        // consistent.
        mTrashDirPath = new File( pathName );
        mTrashPathName = pathName;
        setProperty( _TRASH_PATH_KEY, pathName );
    }

    public synchronized String getTrashPathName()
    {
        return mTrashPathName;
    }

    public synchronized File getTrashDirectory()
    {
        return mTrashDirPath;
    }

    /**
     * Compares the item's immediate parent path with the cached trash path using
     * PathNameUtil.isEqual, under the same lock that guards setTrashDirectory.
     */
    public synchronized boolean isInTrash( final Regfi dropThis )
    {
        return PathNameUtil.isEqual( dropThis.getParentPathName(), mTrashPathName );
    }

    /**
     * Main window bounds. With no saved values, these are the padded screen area computed in the
     * static block.
     */
    public Rectangle recallPresenter_FrameLocation()
    {
        return new Rectangle( get_int( PRESENTER_WINDOW_LEFT_KEY ),
                              get_int( PRESENTER_WINDOW_TOP_KEY ),
                              get_int( PRESENTER_WINDOW_WIDTH_KEY ),
                              get_int( PRESENTER_WINDOW_HEIGHT_KEY ) );
    }

    /**
     * Max width and height of Prevu images originating from menu items.
     */
    public int recallMenuPrevuHxW()
    {
        return get_int( _MENU_PREVU_HxW_KEY );
    }

    /**
     * Returns the saved count, or 1000 by default.
     */
    public int recallStartupSearchCount()
    {
        return get_int( _STARTUP_SEARCH_COUNT_KEY );
    }

    /**
     * Only clears the cache. The next getBuffImageCreator call builds a new creator and installs
     * it into the thumbnail icon classes again.
     */
    private synchronized void reinitBuffImageCreator()
    {
        mBuffImageCreator = null;
    }

    /**
     * Builds the creator on first use, or after a decoder change, from the six recall flags. It
     * then gives the creator to ThumbnailIcon and RfThumbnailIcon so thumbnails use the same
     * decoders. Synchronized with reinitBuffImageCreator, so a reset cannot interleave with a
     * build.
     */
    public synchronized BuffImageCreatable getBuffImageCreator()
    {
        if ( mBuffImageCreator == null )
        {
            // The argument order is AWT, ffmpeg, sips, GraphicsMagick, ImageMagick, hash, which
            // differs from the order of the keys; keep it when editing.
            mBuffImageCreator = CombinedBuffImageCreator.create( recallIsUsingAwt(), recallIsUsingFfmpeg(), recallIsUsingMacSips(), recallIsUsingGraphicsMagick(), recallIsUsingImageMagick(), recallIsUsingHash() );
            ThumbnailIcon.setBuffImageCreator( mBuffImageCreator );
            RfThumbnailIcon.setBuffImageCreator( mBuffImageCreator );
        }
        return mBuffImageCreator;
    }

    /**
     * AWT has no availability check, unlike the other decoders below.
     */
    public boolean recallIsUsingAwt()
    {
        return get_boolean( _RENDER_IS_AWT_KEY );
    }

    /**
     * True only when the user enabled it and ImageMagickUtil reports it usable; a stored true with
     * IS_USABLE false gives false. The next four methods follow the same rule with their own tool
     * flag.
     */
    public boolean recallIsUsingImageMagick()
    {
        return get_boolean( _RENDER_IS_IM_KEY ) && ImageMagickUtil.IS_USABLE;
    }

    public boolean recallIsUsingGraphicsMagick()
    {
        return get_boolean( _RENDER_IS_GM_KEY ) && GraphicsMagickUtil.IS_USABLE;
    }

    public boolean recallIsUsingMacSips()
    {
        return get_boolean( _RENDER_IS_SIPS_KEY ) && MacSipsUtil.IS_USABLE;
    }

    public boolean recallIsUsingFfmpeg()
    {
        return get_boolean( _RENDER_IS_FFMPEG_KEY ) && FfmpegUtil.IS_USABLE;
    }

    public boolean recallIsUsingHash()
    {
        return get_boolean( _RENDER_IS_HASH_KEY ) && HashBic.IS_USABLE;
    }

    /**
     * Display flags are written by the boolean notification listener, not by setters in this
     * class.
     */
    public boolean isShowingName()
    {
        return get_boolean( _DISPLAY_IS_NAMED_KEY );
    }

    public boolean isShowingParent()
    {
        return get_boolean( _DISPLAY_IS_PARENTED_KEY );
    }

    public boolean isShowingVolume()
    {
        return get_boolean( _DISPLAY_IS_VOLUMED_KEY );
    }

    public boolean isShowingSize()
    {
        return get_boolean( _DISPLAY_IS_SIZED_KEY );
    }

    public boolean isShowingDateTime()
    {
        return get_boolean( _DISPLAY_IS_DATE_TIMED_KEY );
    }

    public boolean isShowingAge()
    {
        return get_boolean( _DISPLAY_IS_AGED_KEY );
    }

    public boolean isShowingCreation()
    {
        return get_boolean( _DISPLAY_IS_CREATED_KEY );
    }

    public boolean isShowingOwner()
    {
        return get_boolean( _DISPLAY_IS_OWNED_KEY );
    }

    public boolean isShowingMime()
    {
        return get_boolean( _DISPLAY_IS_MIMED_KEY );
    }

    public boolean isShowingDimension()
    {
        return get_boolean( _DISPLAY_IS_DIMENSIONED_KEY );
    }

    public boolean isShowingMeta()
    {
        return get_boolean( _DISPLAY_IS_META_KEY );
    }

    /**
     * Relate flags are changed only through the setters below; the notification listeners do not
     * touch them.
     */
    public boolean isRelateFileName()
    {
        return get_boolean( _RELATE_IS_FILE_NAME_KEY );
    }

    public boolean isRelateFolderName()
    {
        return get_boolean( _RELATE_IS_FOLDER_KEY );
    }

    public boolean isRelateDirectory()
    {
        return get_boolean( _RELATE_IS_DIR_KEY );
    }

    public boolean isRelateKind()
    {
        return get_boolean( _RELATE_IS_KIND_KEY );
    }

    public boolean isRelateAlphanum()
    {
        return get_boolean( _RELATE_IS_ALPHANUM_KEY );
    }

    public boolean isRelateDate()
    {
        return get_boolean( _RELATE_IS_DATE_KEY );
    }

    public boolean isRelateCreation()
    {
        return get_boolean( _RELATE_IS_CREATION_KEY );
    }

    public boolean isRelateOwner()
    {
        return get_boolean( _RELATE_IS_OWNER_KEY );
    }

    public boolean isRelateMime()
    {
        return get_boolean( _RELATE_IS_MIME_KEY );
    }

    public boolean isRelateDuplicate()
    {
        return get_boolean( _RELATE_IS_DUPLICATE_KEY );
    }

    public boolean isRelateDimension()
    {
        return get_boolean( _RELATE_IS_DIMENSION_KEY );
    }

    public void setRelateFileName( final boolean isRel )
    {
        setProperty( _RELATE_IS_FILE_NAME_KEY, isRel );
    }

    public void setRelateFolderName( final boolean isRel )
    {
        setProperty( _RELATE_IS_FOLDER_KEY, isRel );
    }

    public void setRelateDirectory( final boolean isRel )
    {
        setProperty( _RELATE_IS_DIR_KEY, isRel );
    }

    public void setRelateKind( final boolean isRel )
    {
        setProperty( _RELATE_IS_KIND_KEY, isRel );
    }

    public void setRelateAlphanum( final boolean isRel )
    {
        setProperty( _RELATE_IS_ALPHANUM_KEY, isRel );
    }

    /**
     * Stored under the plain date relate key regardless of the parameter's name; the same holds
     * for the creation setter below.
     */
    public void setRelateDate( final boolean doFuzzyInclusiveDate )
    {
        setProperty( _RELATE_IS_DATE_KEY, doFuzzyInclusiveDate );
    }

    public void setRelateCreation( final boolean doFuzzyInclusiveCreation )
    {
        setProperty( _RELATE_IS_CREATION_KEY, doFuzzyInclusiveCreation );
    }

    public void setRelateOwner( final boolean isRel )
    {
        setProperty( _RELATE_IS_OWNER_KEY, isRel );
    }

    public void setRelateMime( final boolean isRel )
    {
        setProperty( _RELATE_IS_MIME_KEY, isRel );
    }

    public void setRelateDuplicate( final boolean isRel )
    {
        setProperty( _RELATE_IS_DUPLICATE_KEY, isRel );
    }

    public void setRelateDimension( final boolean isRel )
    {
        setProperty( _RELATE_IS_DIMENSION_KEY, isRel );
    }

}
