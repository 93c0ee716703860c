/*
 * Holds the application's shared look-and-feel values as static fields: fonts, display characters,
 * platform-worded terms, colors, borders, button sizes and the icons used for enabled and disabled
 * controls. Java runs the initializers once, top to bottom, when the class is first initialized.
 * Later fields build on earlier ones: disabled and composite icons reuse base icons, and _useChar
 * reads FONT_SANS_12. Moving a field above one it refers to by name will not compile. Flags from
 * PlatformUtil choose between Windows, Mac and other-platform characters and words, so one build
 * shows the terms and symbols each desktop expects.
 */
package oz.zomg.fileaxy.core;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.border.Border;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.icon.IconConstants;
import oz.zomg.fileaxy._common.gui.icon.IconFactory2;
import oz.zomg.fileaxy._common.gui.icon.MultIcon;
import oz.zomg.fileaxy._common.gui.icon.StringIcon;
import oz.zomg.fileaxy._common.gui.impl.JButton_DismissableHelp;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy.gui.icon.FileaxyIcon;

/**
 * Reading any field that is not a compile-time constant runs every initializer below, including
 * the IconFactory2, StringIcon and FileaxyIcon calls. Primitive and literal-String constants such
 * as BUTTON_HEIGHT, DEBUG or PROMOTION_CHAR are inlined where they are used, so reading them alone
 * does not trigger that work.
 */
public class Constants implements Design.Constant
{
   /**
    * A sentinel size of -1. Any real size is zero or more, so this value cannot be confused with
    * an empty file.
    */
   public static final long FILE_NOT_FOUND_SIZE = -1L;

   ////////////////////   ////////////////////   ////////////////////   ////////////////////
   ////////////////////   ////////////////////   ////////////////////   ////////////////////
   ////////////////////   ////////////////////   ////////////////////   ////////////////////
   private static final int _MICR = 7;
   /**
    * These form the icon size scale passed as the size argument to createIcon: _MICR 7, _TINY 9,
    * _SMAL 13, _MEDI 15. Composites shift them by small offsets, as in _SMAL + 1 = 14 or _MICR + 4
    * = 11.
    */
   private static final int _TINY = 9;
   private static final int _SMAL = 13;
   private static final int _MEDI = 15;
   /**
    * BUTTON_HEIGHT also sets the height of ICON_VERT_SPACER and of SMALL_BUTTON_DIMENSION, so
    * changing it resizes both.
    */
   public static final int BUTTON_HEIGHT = 28;
   public static final int BUTTON_WIDTH = 48;
   
   /**
    * This is a compile-time constant, so code guarded by it is fixed at build time and cannot be
    * switched on while the program runs.
    */
   public static final boolean DEBUG = false;
   /**
    * True on every platform except Linux.
    */
   public static final boolean IS_PLATFORM_CREATION_DATE_AWARE = ! PlatformUtil.IS_JVM_ON_LINUX;
   /**
    * False only on Mac; Windows and other platforms get true.
    */
   public static final boolean IS_PLATFORM_MIME_AWARE = ! PlatformUtil.IS_JVM_ON_MAC;
   
   /**
    * Font.decode reads "family STYLE size". The style token may be BOLD, ITALIC or BOLDITALIC, and
    * leaving it out gives plain. Serif, SansSerif and Monospaced are logical names that Java
    * always maps to some installed font.
    */
   public static final Font FONT_SERIF_12 = Font.decode("Serif 12");
   public static final Font FONT_SERIF_13 = Font.decode("Serif 13");
   public static final Font FONT_SERIF_13_BOLD = Font.decode("Serif BOLD 13");
   public static final Font FONT_SERIF_14 = Font.decode("Serif 14");
   public static final Font FONT_SERIF_14_BOLD = Font.decode("Serif BOLD 14");
   
   public static final Font FONT_SANS_11 = Font.decode("SansSerif 11");
   public static final Font FONT_SANS_12 = Font.decode("SansSerif 12");
   public static final Font FONT_SANS_13 = Font.decode("SansSerif 13");
   
   public static final Font FONT_SANS_11_BOLD = Font.decode("SansSerif BOLD 11");
   public static final Font FONT_SANS_12_BOLD = Font.decode("SansSerif BOLD 12");
   public static final Font FONT_SANS_13_BOLD = Font.decode("SansSerif BOLD 13");
   
   public static final Font FONT_SANS_13_BOLD_ITALIC = Font.decode("SansSerif BOLDITALIC 13");
   public static final Font FONT_SANS_12_ITALIC = Font.decode("SansSerif ITALIC 12");

   /**
    * These two fields point to the same Font object as FONT_SERIF_14, so files and folders render
    * in the same face.
    */
   public static final Font FONT_FOR_FILE = FONT_SERIF_14;
   public static final Font FONT_FOR_FOLDER = FONT_SERIF_14;
   public static final Font FONT_FOR_PROMOTED_FILE = FONT_SERIF_13_BOLD;
   public static final Font FONT_FOR_CALENDAR = Font.decode("Monospaced BOLD 13");
   /**
    * On Windows extension text gets a 16-point font; elsewhere it gets 14 points.
    */
   public static final Font FONT_FOR_EXTENSION = PlatformUtil.IS_JVM_ON_MSWIN 
         ? Font.decode("Monospaced BOLD 16")
         : Font.decode("Monospaced BOLD 14");

   public static final char PROMOTION_CHAR = '+';
   /**
    * Resolves to ':' on Mac and ';' on Windows and other platforms.
    */
   public static final char INFO_SEPARATOR = PlatformUtil.IS_JVM_ON_MAC ? ':' : ';';

   ////////////////////   ////////////////////   ////////////////////   ////////////////////
   ////////////////////   //////////////////////////////////////////////////////////////////
   ////////////////////            definitions of characters
   ////////////////////   //////////////////////////////////////////////////////////////////
   ////////////////////   ////////////////////   ////////////////////   ////////////////////
   public static final char GLYPH_ARROWS_HORIZ = '\u2194'; 
   /**
    * Glyphs declared with a plain char literal are used as written; no check is made that a font
    * can draw them. Only the glyphs built through _useChar fall back when the font cannot display
    * them.
    */
   public static final char GLYPH_ARROWS_VERT = '\u2195'; 
   
   public static final char GLYPH_BULLET = '\u2022';
   public static final char GLYPH_DEGREE = '\u00B0';
   public static final char GLYPH_DELETE = '\u232B';
   public static final char GLYPH_ELLIPSIS = '\u2026';
   private static char _useChar(char winChar, char macChar, char otherChar, char fallbackChar)
   {
      char chosenChar = PlatformUtil.IS_JVM_ON_MSWIN ? winChar
            : PlatformUtil.IS_JVM_ON_MAC ? macChar : otherChar;
      // FONT_SANS_12 is declared above every field that calls this method, so it is already set
      // here. Moving those fields above it would make this line run on a null font.
      return FONT_SANS_12.canDisplay(chosenChar) ? chosenChar : fallbackChar;
   }
   public static final char GLYPH_INFORM = _useChar('\u24D8', '\u24D8', '\u2148', 'i');
   public static final char GLYPH_FROND = _useChar('\u2E19', '\u2E19', '\u26B1', '#');
   
   public static final char GLYPH_L = '\u2514';
   public static final char GLYPH_LARGE = '\u25C6'; // diamond
   public static final char GLYPH_OPT    = '\u2325';  // option / alt
   public static final char GLYPH_PLATTER = _useChar('\u2257', '\u2399', '\u26C0', '\u26C0');
   public static final char GLYPH_POPUP_CMD = _useChar('\uE0C3', '\u2318', '\u2630', '\u205D');
   public static final char GLYPH_RECT_FILLED = '\u25A0'; 
   public static final char GLYPH_REORDER = '\u21CC'; 
   public static final char GLYPH_RUNIC_R = '\u16B1';
   public static final char GLYPH_SMALL = '\u2756'; // like, art-design-y thing
   public static final char GLYPH_STAR = '\u2605';
   public static final char GLYPH_TRIANGLE_EAST = '\u2023';
   public static final char GLYPH_TRIANGLE_SOUTH = '\u25BC';
   
   ////////////////////   //////////////////////////////////////////////////////////////////
   ////////////////////   ////////////////////   ////////////////////   ////////////////////
   ////////////////////                  definitions of terms
   ////////////////////   //////////////////////////////////////////////////////////////////
   ////////////////////   ////////////////////   ////////////////////   ////////////////////
   public static final String PRESENTER = "Presenter"; // the main GUI presenter
   /**
    * The letter spacing and trailing spaces are part of the literal and are shown exactly as
    * written.
    */
   public static final String BUSY = "w o r k i n g   ...   ...   ...   ";
   public static final String LOAD = "Import";
   public static final String UNLOAD = "Drop";

   /**
    * On Mac the command symbol is used with no trailing '+'; Windows and other platforms get
    * "Ctrl+". This changes how a key name appended to it reads.
    */
   public static final String COMMAND = _useTerm("Ctrl+", "\u2318", "Ctrl+");
   public static final String HOST_WINDOW_MANAGER = _useTerm("Explorer", "Finder", "File Manager");
   public static final String PARTITION = _useTerm("Drive", "Volume", "Mount");
   public static final String QUIT = _useTerm("Exit", "Quit", "Quit");
   public static final String SYM_LINKS = _useTerm("Shortcuts", "Aliases", "Symbolic Links");
   /**
    * Each variant starts with a space and wraps the key name in <TT> tags. It therefore renders as
    * intended only when placed in text that Swing treats as HTML.
    */
   public static final String OPT_CLICK = _useTerm(" <TT>Alt\u2325</TT> click",   " <TT>Option\u2325</TT> click",   " <TT>[Alt]</TT> click");

   /**
    * Picks the Windows term, else the Mac term, else the other-platform term. Unlike _useChar it
    * makes no font check. It only reads PlatformUtil flags, so the fields above can call it even
    * though it is declared below them.
    */
   private static final String _useTerm(String winTerm, String macTerm, String otherTerm)
   {
      return PlatformUtil.IS_JVM_ON_MSWIN ? winTerm : PlatformUtil.IS_JVM_ON_MAC ? macTerm : otherTerm;
   }
   
   /**
    * new Color(r, g, b) takes components from 0 to 255; COLOR_ALPHA_NUM is pure blue at 204.
    */
   public static final Color COLOR_ALPHA_NUM = new Color(0, 0, 204);
   /**
    * This field is the same Color object the dismissable help button uses, not a copy.
    */
   public static final Color COLOR_HELP_ME = JButton_DismissableHelp.HELP_ME_COLOR;
   public static final Color COLOR_NON_EXIST = Color.RED;
   public static final Color COLOR_PATH = new Color(204, 255, 255);
   public static final Color COLOR_PORTAL = new Color(0, 85, 0);
   public static final Color COLOR_PROMOTED = new Color(0, 221, 153);
   /**
    * The fourth argument is alpha: 0x44 is 68 of 255, so about 27% opaque, letting what lies
    * behind show through.
    */
   public static final Color COLOR_READ = new Color(255, 0, 255, 0x44); // with opacity
   public static final Color COLOR_TRASHED = new Color(170, 51, 51);
   public static final Color COLOR_UNSYNCHED = new Color(170, 0, 170);
   
   /**
    * createLineBorder takes color, thickness and a rounded-corner flag. The alpha-numeric and
    * promoted borders use darker() of their fill colors so the edge stands out from the fill; the
    * portal border uses its color as is.
    */
   public static final Border BORDER_ALPHA_NUM = BorderFactory.createLineBorder(COLOR_ALPHA_NUM.darker(), 2, true);
   /**
    * A thicker, 3-pixel red line with square corners.
    */
   public static final Border BORDER_FILE_NOT_FOUND = BorderFactory.createLineBorder(COLOR_NON_EXIST, 3);
   public static final Border BORDER_PORTAL = BorderFactory.createLineBorder(COLOR_PORTAL, 2, true);
   public static final Border BORDER_PROMOTED = BorderFactory.createLineBorder(COLOR_PROMOTED.darker(), 2, true);
   public static final Border BORDER_TRASHED = BorderFactory.createLineBorder(Color.PINK, 2);
   
   ////////////////////   ////////////////////   ////////////////////   ////////////////////
   ////////////////////   //////////////////////////////////////////////////////////////////
   ////////////////////     basic icon for disabled GUI elements
   ////////////////////   //////////////////////////////////////////////////////////////////
   ////////////////////   ////////////////////   ////////////////////   ////////////////////

   public static final Icon DISABLE_ICON_ADD = IconFactory2.EShape.PLUS_THICK.createIcon(_TINY, Color.LIGHT_GRAY);
   /**
    * Each disabled icon is the LIGHT_GRAY twin of an enabled icon with the same shape and size.
    * GO_TO, REFRESH and RETURN point to existing instances rather than building new ones.
    */
   public static final Icon DISABLE_ICON_ARROW_EAST = IconFactory2.EShape.ARROW_EAST.createIcon(_TINY, Color.LIGHT_GRAY);
   public static final Icon DISABLE_ICON_ARROW_WEST = IconFactory2.EShape.ARROW_WEST.createIcon(_TINY, Color.LIGHT_GRAY);
   public static final Icon DISABLE_ICON_CLONE = IconFactory2.EShape.CLONE.createIcon(_TINY, Color.LIGHT_GRAY);
   public static final Icon DISABLE_ICON_CLOSE = IconFactory2.EShape.X.createIcon(_TINY, Color.LIGHT_GRAY);
   public static final Icon DISABLE_ICON_DEMOTE = IconFactory2.EShape.STAR_OUTLINE.createIcon(_SMAL, Color.LIGHT_GRAY);
   public static final Icon DISABLE_ICON_GATHER = IconFactory2.EShape.MAGNET.createIcon(_TINY, Color.LIGHT_GRAY);
   public static final Icon DISABLE_ICON_GO_TO = DISABLE_ICON_ARROW_EAST;
   public static final Icon DISABLE_ICON_IMPORT = IconFactory2.EShape.FOUR_BOX.createIcon(_TINY, Color.LIGHT_GRAY);
   /**
    * Size 5 is below the _MICR step, so the kind marker is the smallest shape here.
    */
   public static final Icon DISABLE_ICON_KIND = IconFactory2.EShape.OVAL_FILLED.createIcon(5, Color.LIGHT_GRAY);
   public static final Icon DISABLE_ICON_REFRESH = DISABLE_ICON_ADD;
   public static final Icon DISABLE_ICON_MOVE = IconFactory2.EShape.TRIANGLE_OUTLINE_WEST.createIcon(_TINY, Color.LIGHT_GRAY);
   public static final Icon DISABLE_ICON_OPEN = IconFactory2.EShape.OVAL_OUTLINE.createIcon(_TINY, Color.LIGHT_GRAY);
   public static final Icon DISABLE_ICON_OPTION = IconFactory2.EShape.GEAR_OUTLINE.createIcon(_TINY, Color.LIGHT_GRAY);
   public static final Icon DISABLE_ICON_POPUP = IconFactory2.EShape.TRIANGLE_FILLED_SOUTH.createIcon(_TINY, Color.LIGHT_GRAY);
   public static final Icon DISABLE_ICON_PROMOTE = IconFactory2.EShape.STAR_FILLED.createIcon(_SMAL, Color.LIGHT_GRAY);
   /**
    * Draws the GLYPH_REORDER char as text in bold 13-point sans serif rather than as a factory
    * shape.
    */
   public static final Icon DISABLE_ICON_REORDER = new StringIcon(FONT_SANS_13_BOLD, GLYPH_REORDER, Color.LIGHT_GRAY);
   public static final Icon DISABLE_ICON_RETURN = DISABLE_ICON_ARROW_WEST;
   public static final Icon DISABLE_ICON_SEARCH = IconFactory2.EShape.SEARCH.createIcon(_SMAL, Color.LIGHT_GRAY);
   public static final Icon DISABLE_ICON_SORT = IconFactory2.EShape.SORT_ASCEND.createIcon(_SMAL, Color.LIGHT_GRAY);
   public static final Icon DISABLE_ICON_TRASH = IconFactory2.EShape.TRIANGLE_FILLED_WEST.createIcon(_TINY, Color.LIGHT_GRAY);
   public static final Icon DISABLE_ICON_VIEW = IconFactory2.EShape.EYE.createIcon(_SMAL, Color.LIGHT_GRAY);
   public static final Icon DISABLE_ICON_WARN = IconFactory2.EShape.TRIANGLE_FILLED_NORTH.createIcon(_TINY, Color.LIGHT_GRAY);

   ////////////////////   ////////////////////   ////////////////////   ////////////////////
   ////////////////////   //////////////////////////////////////////////////////////////////
   ////////////////////         basic icon for enabled GUI elements
   ////////////////////   //////////////////////////////////////////////////////////////////
   ////////////////////   ////////////////////   ////////////////////   ////////////////////

   public static final Icon ICON_ADD = IconFactory2.EShape.PLUS_THICK.createIcon(_TINY, Color.DARK_GRAY);
   /**
    * The arrow, calendar, drive, file, folder and home icons are the shared instances from
    * JButton_DismissableHelp and IconConstants. Changes made there show up here as well.
    */
   public static final Icon ICON_ARROW_EAST = JButton_DismissableHelp.ARROW_EAST_ICON;
   public static final Icon ICON_ARROW_NORTH = JButton_DismissableHelp.ARROW_NORTH_ICON;
   public static final Icon ICON_ARROW_SOUTH = JButton_DismissableHelp.ARROW_SOUTH_ICON;
   public static final Icon ICON_ARROW_WEST = JButton_DismissableHelp.ARROW_WEST_ICON;
   public static final Icon ICON_CALENDAR = IconConstants.CHOOSER_LIST_ICON;
   public static final Icon ICON_CLONE = IconFactory2.EShape.CLONE.createIcon(_TINY, Color.DARK_GRAY);
   public static final Icon ICON_CLOSE = IconFactory2.EShape.X.createIcon(_TINY, Color.DARK_GRAY);
   public static final Icon ICON_DEMOTE = IconFactory2.EShape.STAR_OUTLINE.createIcon(_SMAL, Color.DARK_GRAY);
   public static final Icon ICON_DRIVE = IconConstants.FILE_DRIVE_ICON;
   public static final Icon ICON_FILE = IconConstants.FILE_FILE_ICON;
   public static final Icon ICON_FOLDER = IconConstants.FILE_DIRECTORY_ICON;
   public static final Icon ICON_GATHER = IconFactory2.EShape.MAGNET.createIcon(_TINY, Color.BLACK);
   public static final Icon ICON_GO_TO = IconFactory2.EShape.ARROW_EAST.createIcon(_TINY, Color.DARK_GRAY);
   public static final Icon ICON_HOME = IconConstants.CHOOSER_HOME_ICON;
   public static final Icon ICON_IMPORT = IconFactory2.EShape.FOUR_BOX.createAntibossedIcon(_TINY, Color.DARK_GRAY);
   public static final Icon ICON_KIND = IconFactory2.EShape.OVAL_FILLED.createIcon(5, Color.DARK_GRAY);
   /**
    * The RGB values 0xAA, 0xCC, 0xFF are 170, 204 and 255.
    */
   public static final Icon ICON_MINIMIZED = IconFactory2.EShape.BEVEL_UP.createIcon(_TINY, new Color(0xAA, 0xCC, 0xFF));
   public static final Icon ICON_MOVE = IconFactory2.EShape.TRIANGLE_OUTLINE_WEST.createIcon(_TINY, Color.DARK_GRAY);
   public static final Icon ICON_OPEN = IconFactory2.EShape.OVAL_OUTLINE.createIcon(_TINY, Color.BLACK);
   public static final Icon ICON_OPTION = IconFactory2.EShape.GEAR_OUTLINE.createIcon(_TINY, Color.DARK_GRAY);
   public static final Icon ICON_POPUP = IconFactory2.EShape.TRIANGLE_FILLED_SOUTH.createIcon(_TINY, Color.DARK_GRAY);
   public static final Icon ICON_PROMOTION = IconFactory2.EShape.STAR_FILLED.createIcon(_SMAL, Color.DARK_GRAY);
   /**
    * This uses the same RGB values as COLOR_PORTAL, 0, 85, 0, but builds a separate Color object.
    */
   public static final Icon ICON_REFRESH_MANUAL = IconFactory2.EShape.PLUS_THICK.createAntibossedIcon(_TINY, new Color(0, 85, 0));
   public static final Icon ICON_REMOVE = IconFactory2.EShape.SLASH_CIRCLE.createAntibossedIcon(_TINY, Color.ORANGE);
   public static final Icon ICON_REORDER = new StringIcon(FONT_SANS_13_BOLD, GLYPH_REORDER, Color.BLACK);
   public static final Icon ICON_RETURN = IconFactory2.EShape.ARROW_WEST.createIcon(_TINY, Color.DARK_GRAY);
   public static final Icon ICON_SEARCH = IconFactory2.EShape.SEARCH.createIcon(_SMAL, Color.BLACK);
   public static final Icon ICON_SORT = IconFactory2.EShape.SORT_ASCEND.createIcon(_SMAL, Color.BLACK);
   public static final Icon ICON_SYMLINK = IconFactory2.EShape.ARROW_WEST.createEmbossedIcon(_MICR, new Color(0, 221, 221));
   public static final Icon ICON_SYMLINKED_TO = IconFactory2.EShape.ARROW_EAST.createEmbossedIcon(_MICR, Color.GRAY);
   public static final Icon ICON_TRASH = IconFactory2.EShape.TRIANGLE_FILLED_WEST.createAntibossedIcon(_TINY, Color.RED);
   public static final Icon ICON_UPDATE = IconFactory2.EShape.CHASING_ARROW.createIcon(_TINY, Color.BLACK);
   /**
    * The EMPTY shape gets 0 and BUTTON_HEIGHT with a null color, so it draws nothing visible.
    * ICON_APPLICATION pairs it with the application image.
    */
   public static final Icon ICON_VERT_SPACER = IconFactory2.EShape.EMPTY.createIcon(0, BUTTON_HEIGHT, null);
   public static final Icon ICON_VIEW = IconFactory2.EShape.EYE.createIcon(_SMAL, Color.BLACK);
   public static final Icon ICON_WARN = IconFactory2.EShape.TRIANGLE_FILLED_NORTH.createEmbossedIcon(_TINY, new Color(0xDD, 0xDD, 0));

   ////////////////////   ////////////////////   ////////////////////   ////////////////////
   ////////////////////   //////////////////////////////////////////////////////////////////
   ////////////////////                    composite icons
   ////////////////////   //////////////////////////////////////////////////////////////////
   ////////////////////   ////////////////////   ////////////////////   ////////////////////
   
   public static final Icon ICON_ALPHANUM = new MultIcon
         (  IconFactory2.EShape.DIAMOND_FILLED.createIcon(_SMAL + 1, Color.DARK_GRAY), 
            IconFactory2.EShape.PLUS_THIN.createIcon(_SMAL, Color.LIGHT_GRAY)  );
   /**
    * The application image is built at the _SMAL size of 13 and wrapped in an ImageIcon.
    */
   public static final Icon ICON_APPLICATION = new MultIcon(ICON_VERT_SPACER,
         new ImageIcon(FileaxyIcon.createImage(_SMAL)));
   /**
    * Composites reuse base instances such as ICON_MOVE, ICON_FILE and ICON_FOLDER. Changing a base
    * field changes every composite built on it, and each composite must stay below the fields it
    * names.
    */
   public static final Icon ICON_COPY = new MultIcon(MultIcon.EAxis.LINE, ICON_MOVE, ICON_MOVE);
   public static final Icon ICON_COPY_DIR = new MultIcon(MultIcon.EAxis.LINE, ICON_FOLDER, ICON_MOVE, ICON_FOLDER);
   /**
    * This uses the same red SLASH at _MEDI as ICON_FOLDER_PROTECT, so drive and folder protection
    * read alike.
    */
   public static final Icon ICON_DRIVE_PROTECT = new MultIcon(ICON_DRIVE,
         IconFactory2.EShape.SLASH.createIcon(_MEDI, Color.RED));
   /**
    * The -3 passed with the LINE axis is also used by ICON_SIMILAR and the disabled duplicate and
    * similar icons, so these stay alike.
    */
   public static final Icon ICON_DUPLICATES = new MultIcon(MultIcon.EAxis.LINE, -3, ICON_FILE, ICON_FILE);
   public static final Icon ICON_DUPLICATE_ALPHANUM = new MultIcon(MultIcon.EAxis.LINE, ICON_ALPHANUM, ICON_ALPHANUM);
   public static final Icon ICON_EXCLUDER = new MultIcon(IconFactory2.EShape.DIAMOND_FILLED.createIcon(14, Color.GRAY),
         IconFactory2.EShape.X.createIcon(_SMAL, Color.DARK_GRAY));
   public static final Icon ICON_FOLDER_CREATE = new MultIcon(ICON_FOLDER,
         IconFactory2.EShape.PLUS_THIN.createIcon(_TINY, Color.WHITE));
   public static final Icon ICON_FOLDER_DIFFERENCE = new MultIcon(ICON_FOLDER,
         IconFactory2.EShape.EQUALS.createIcon(_TINY, 6, Color.WHITE));
   public static final Icon ICON_FOLDER_FAVORITE = new MultIcon(ICON_FOLDER,
         IconFactory2.EShape.STAR_FILLED.createIcon(_TINY + 1, Color.WHITE));
   public static final Icon ICON_FOLDER_HIDDEN = new MultIcon(ICON_FOLDER,
         IconFactory2.EShape.GEAR_OUTLINE.createIcon(_TINY, Color.WHITE));
   public static final Icon ICON_FOLDER_LEAF = new MultIcon(ICON_FOLDER, new StringIcon(FONT_SANS_11, GLYPH_FROND));
   public static final Icon ICON_FOLDER_MOVE_INTO = new MultIcon(ICON_FOLDER, 
         IconFactory2.EShape.TRIANGLE_OUTLINE_WEST.createIcon(_TINY, Color.WHITE));
   /**
    * This nests the composite ICON_FOLDER_MOVE_INTO inside another MultIcon, so it must stay below
    * that field.
    */
   public static final Icon ICON_FOLDER_COPY_INTO = new MultIcon(MultIcon.EAxis.LINE, ICON_FOLDER_MOVE_INTO, ICON_MOVE);
   public static final Icon ICON_FOLDER_OS_CRUCIAL = new MultIcon(ICON_FOLDER,
         IconFactory2.EShape.GEAR_OUTLINE.createIcon(_TINY, Color.PINK));
   public static final Icon ICON_FOLDER_PRESENT = new MultIcon(ICON_FOLDER,
         IconFactory2.EShape.ARROW_SOUTH.createIcon(_MICR, Color.DARK_GRAY));
   public static final Icon ICON_FOLDER_PROTECT = new MultIcon(ICON_FOLDER,
         IconFactory2.EShape.SLASH.createIcon(_MEDI, Color.RED));
   /**
    * Three parts: the folder, a pink star at _TINY + 1 = 10, and the red protect slash at _MEDI.
    */
   public static final Icon ICON_FOLDER_PROTECT_FAVO = new MultIcon(ICON_FOLDER,
         IconFactory2.EShape.STAR_FILLED.createIcon(_TINY + 1, Color.PINK),
         IconFactory2.EShape.SLASH.createIcon(_MEDI, Color.RED));
   /**
    * This reuses the full-size _TINY ICON_TRASH. ICON_TRASH_A_FOLDER instead builds a smaller
    * _MICR red triangle.
    */
   public static final Icon ICON_FOLDER_TRASH = new MultIcon(ICON_FOLDER, ICON_TRASH);
   public static final Icon ICON_MISSING_FILE = new MultIcon(ICON_FILE,
         IconFactory2.EShape.RECTANGLE_OUTLINE.createIcon(_MEDI, Color.RED));
   public static final Icon ICON_MISSING_FOLDER = new MultIcon(ICON_FOLDER,
         IconFactory2.EShape.X.createIcon(_MEDI, Color.PINK));
   public static final Icon ICON_MOVE_DIR = new MultIcon(MultIcon.EAxis.LINE, ICON_MOVE, ICON_FOLDER);
   public static final Icon ICON_PORTAL = new MultIcon(ICON_FOLDER,
         IconFactory2.EShape.TRIANGLE_FILLED_WEST.createIcon(_TINY, COLOR_PORTAL));
   /**
    * The two-number createIcon call here passes 14 and 14 for the pink filled rectangle, under a
    * white X at _TINY.
    */
   public static final Icon ICON_QUIT = new MultIcon(
         IconFactory2.EShape.RECTANGLE_FILLED.createIcon(14, 14, Color.PINK),
         IconFactory2.EShape.X.createIcon(_TINY, Color.WHITE));
   public static final Icon ICON_REVEAL_DIR = new MultIcon(ICON_FOLDER,
         IconFactory2.EShape.OVAL_OUTLINE.createIcon(_MICR, Color.WHITE));
   public static final Icon ICON_SELECTION = new MultIcon(MultIcon.EAxis.LINE, 
         IconFactory2.EShape.RECTANGLE_FILLED.createIcon(_MICR, Color.DARK_GRAY),
         IconFactory2.EShape.RECTANGLE_FILLED.createIcon(_MICR, Color.DARK_GRAY));
   /**
    * The two diamonds are 7 and 11 in size, _MICR and _MICR + 4, giving a small-to-large pair.
    */
   public static final Icon ICON_SIMILAR = new MultIcon(MultIcon.EAxis.LINE, -3,
         IconFactory2.EShape.DIAMOND_FILLED.createIcon(_MICR, Color.DARK_GRAY),
         IconFactory2.EShape.DIAMOND_FILLED.createIcon(_MICR + 4, Color.DARK_GRAY)
         );
   public static final Icon ICON_SYNC_PATH = new MultIcon(MultIcon.EAxis.LINE, 
         ICON_FILE, IconFactory2.EShape.ARROW_EAST.createIcon(_TINY, COLOR_UNSYNCHED), ICON_FOLDER);
   public static final Icon ICON_TRASH_A_FOLDER = new MultIcon(ICON_FOLDER,
         IconFactory2.EShape.TRIANGLE_FILLED_WEST.createIcon(_MICR, Color.RED));

   ////////////////////   ////////////////////   ////////////////////   ////////////////////
   ////////////////////   //////////////////////////////////////////////////////////////////
   ////////////////////      composite icons for disabled buttons + menu items
   ////////////////////   //////////////////////////////////////////////////////////////////
   ////////////////////   ////////////////////   ////////////////////   ////////////////////
   
   public static final Icon DISABLE_ICON_ALPHANUM = new MultIcon(
         IconFactory2.EShape.DIAMOND_FILLED.createIcon(_SMAL + 1, Color.LIGHT_GRAY), 
         IconFactory2.EShape.PLUS_THIN.createIcon(_SMAL, Color.LIGHT_GRAY));
   /**
    * The calendar, drive, file and folder disabled icons keep the colored base icon and pair it
    * with a light-gray OBSTRUCT_50 shape at _MEDI, rather than redrawing the base in gray.
    */
   public static final Icon DISABLE_ICON_CALENDAR = new MultIcon(
         ICON_CALENDAR, 
         IconFactory2.EShape.OBSTRUCT_50.createIcon(_MEDI, Color.LIGHT_GRAY));
   /**
    * This mirrors ICON_COPY with the gray move icon, so both states keep the same layout.
    */
   public static final Icon DISABLE_ICON_COPY = new MultIcon(MultIcon.EAxis.LINE, 
         DISABLE_ICON_MOVE, DISABLE_ICON_MOVE);
   public static final Icon DISABLE_ICON_DRIVE = new MultIcon(
         ICON_DRIVE, 
         IconFactory2.EShape.OBSTRUCT_50.createIcon(_MEDI, Color.LIGHT_GRAY));
   public static final Icon DISABLE_ICON_DUPLICATE_ALPHANUM = new MultIcon(MultIcon.EAxis.LINE,
         DISABLE_ICON_ALPHANUM, DISABLE_ICON_ALPHANUM);
   public static final Icon DISABLE_ICON_FILE = new MultIcon(
         ICON_FILE, 
         IconFactory2.EShape.OBSTRUCT_50.createIcon(_MEDI, Color.LIGHT_GRAY));
   public static final Icon DISABLE_ICON_FOLDER = new MultIcon(
         ICON_FOLDER, 
         IconFactory2.EShape.OBSTRUCT_50.createIcon(_MEDI, Color.LIGHT_GRAY));
   /**
    * This depends on DISABLE_ICON_FOLDER above, so that field must stay declared first.
    */
   public static final Icon DISABLE_ICON_MOVE_DIR = new MultIcon(MultIcon.EAxis.LINE, 
         DISABLE_ICON_MOVE, DISABLE_ICON_FOLDER);
   public static final Icon DISABLE_ICON_SELECTION = new MultIcon(MultIcon.EAxis.LINE, 
         IconFactory2.EShape.RECTANGLE_FILLED.createIcon(_MICR, Color.LIGHT_GRAY),
         IconFactory2.EShape.RECTANGLE_FILLED.createIcon(_MICR, Color.LIGHT_GRAY));
   public static final Icon DISABLE_ICON_SIMILAR = new MultIcon(MultIcon.EAxis.LINE, -3,
         IconFactory2.EShape.DIAMOND_FILLED.createIcon(_MICR, Color.LIGHT_GRAY),
         IconFactory2.EShape.DIAMOND_FILLED.createIcon(_MICR + 4, Color.LIGHT_GRAY));
   public static final Icon DISABLE_ICON_SYNC_PATH = new MultIcon(MultIcon.EAxis.LINE, 
         DISABLE_ICON_FILE, DISABLE_ICON_ARROW_EAST, DISABLE_ICON_FOLDER);
   /**
    * Unlike the other disabled icons, this one uses a DARK_GRAY chasing arrow under an orange X
    * instead of a light-gray shape.
    */
   public static final Icon DISABLE_ICON_UPDATE = new MultIcon(
         IconFactory2.EShape.CHASING_ARROW.createIcon(_TINY, Color.DARK_GRAY),
         IconFactory2.EShape.X.createIcon(_TINY, Color.ORANGE));
   
   ////////////////////   ////////////////////   ////////////////////   ////////////////////
   ////////////////////   //////////////////////////////////////////////////////////////////
   ////////////////////   composite icons for filters, data about duplicates + similars tables
   ////////////////////   //////////////////////////////////////////////////////////////////
   ////////////////////   ////////////////////   ////////////////////   ////////////////////
   
   public static final Icon DISABLE_ICON_COPY_DIR = new MultIcon(MultIcon.EAxis.LINE, 
         DISABLE_ICON_FOLDER, DISABLE_ICON_MOVE, DISABLE_ICON_FOLDER);
   /**
    * This mirrors ICON_DUPLICATES, with the same LINE axis and -3, using the gray file icon.
    */
   public static final Icon DISABLE_ICON_DUPLICATE = new MultIcon(MultIcon.EAxis.LINE, -3, 
         DISABLE_ICON_FILE, DISABLE_ICON_FILE);
   
   /**
    * Width 48 and height 28 come from BUTTON_WIDTH and BUTTON_HEIGHT. Dimension has public,
    * mutable width and height, so any change made through this shared instance is seen by every
    * user of it.
    */
   public static final Dimension SMALL_BUTTON_DIMENSION = new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT);
   
   /**
    * The private constructor means no instance can be created; the class exists only for its
    * static fields.
    */
   private Constants() {}
}
