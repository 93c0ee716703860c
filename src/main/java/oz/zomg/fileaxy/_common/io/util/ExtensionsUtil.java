/*
 * Sorts dotted file extensions into image, plain-text and program groups by looking them up in
 * three sets built once in the static initializer. The sets come from the public arrays and, for
 * images, from ImageIO's reader suffixes. Each set stores every entry both as given and in upper
 * case, so ".txt" and ".TXT" match but ".Txt" does not. getExtension produces the dotted form
 * these lookups expect.
 */
package oz.zomg.fileaxy._common.io.util;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

import javax.imageio.ImageIO;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.PlatformUtil;

public class ExtensionsUtil implements Design.Utility
{
  /**
   * isConforming uses this as its length limit, counting the dot; ".properties" is 11 characters.
   */
  private static final int _MAX_CHARS_OF_DOTTED_FILE_EXTENSION = 12;

  private static final Set<String> _IMAGE_EXTENSION_SET;
  private static final Set<String> _PLAIN_TEXT_EXTENSION_SET;
  private static final Set<String> _PROGRAM_EXTENSION_SET;

  /**
   * Some arrays share entries, such as ".js" and ".mp4"; the sets keep one copy. The sets are
   * filled from these arrays once, so later changes to an array do not reach the sets.
   */
  public static final String[] EXTENSION_TEXT_STRINGS = // note: converted to actual Set further below
	{
    ".txt", ".log", ".ini", ".tex", ".nfo", ".mak", ".cfg", ".inf", ".text", ".asc", ".properties", ".prefs", ".json", ".wiki", ".csv",
  };

  public static final String[] EXTENSION_HYPER_TEXT_STRINGS =
  {
    ".html", ".htm", ".shtml", ".phtml", ".dhtml", ".xml",
    ".xsl", ".xslt", ".css", ".js", ".coffee", ".dart"
  };

  public static final String[] EXTENSION_JOB_CONTROL_SCRIPT_STRINGS =
  {
    ".bat", ".cmd", ".ws", ".sh", ".bsh", ".csh", ".ksh", ".zsh", ".tcl", ".conf"
  };

  public static final String[] EXTENSION_INTERPRETTED_SOURCE_STRINGS =
  {
    ".bas", ".pl", ".pm", ".py", ".pyw", ".fs", ".actionscript", ".rb", ".yxx",
    ".js", ".ts",
    ".lua", ".applescript", ".php", ".awk", ".sql"
  };

  public static final String[] EXTENSION_COMPILED_SOURCE_STRINGS =
  {
    ".asm", ".hsm", ".a", ".cob", ".cbl", ".for", ".f77", ".f90", ".f95", ".f2k",
    ".lsp", ".scm", ".clj", ".pas", ".mod", ".m2", ".m3", ".p", ".h", ".c",
    ".m", ".hh", ".hpp", ".hxx", ".cpp", ".cxx", ".c++", ".cc", ".cp", 
    ".jav", ".java", ".jsp", ".scala", ".groovy", ".vb", ".vbs", ".cs",
    ".c#", ".asp", ".asp+", ".ada", ".matlab", ".d", ".f", ".pro", ".erl", 
    ".has",
    ".go"
  };

  public static final String[] EXTENSION_BOOK_STRINGS =
  {
    ".pdf", ".eps", ".ps", ".chm", ".djvu", ".epub", ".mobi",
  };

  public static final String[] EXTENSION_OFFICER_STRINGS =
  {
    ".rtf", ".doc", ".xls", ".ppt", ".vsd", ".pub", ".docx", ".xlsx",
    ".vdx", ".ott", ".odt", ".odg", ".ods", ".odf", ".sdc",
  };

  public static final String[] EXTENSION_FONT_STRINGS =
  {
    ".ttf", ".otf", ".pfa", ".pfb", ".pfm", ".afm", ".woff", ".woff2", ".fon", ".ofm",
  };

  public static final String[] EXTENSION_VIDEO_STRINGS =
  {
        ".wmv", ".avi", ".mp2", ".mpg", ".mpeg",
        ".mp4", ".webm", ".ogv",
        ".flv",
        ".asf",
        ".dif", ".dv",
        ".mov", ".rm", ".ram",
        ".divx",
        ".3gp",
        ".mkv",
  };

  public static final String[] EXTENSION_AUDIO_STRINGS =
  {
    ".aiff", ".au", ".snd", ".wav", ".wma", ".caf",
    ".mp2", ".mp3", ".mp4", ".m4a", ".m4p",
    ".aac",
    ".ogg",
    ".flac",
    ".band",
    ".mod", ".mid", ".midi",
    ".ra",
  };

  public static final String[] EXTENSION_ARCHIVE_STRINGS =
  {
    ".zip", ".gz", ".bz", ".7z", ".tar", ".tgz",
    ".cab", ".rar",
    ".iso", ".sit", ".sea", ".dmg", ".img",
    ".rpm",
    ".deb",
    ".apk",
    ".jar", ".war", ".ear"
  };

  public static final String[] EXTENSION_INSTALLER_STRINGS =
  {
		".msi",
		".rpm",
		".deb",
    ".flatpak",
    ".snap"
  };

  public static final String[] EXTENSION_EXECUTABLE_STRINGS =
  {
    ".exe", ".com", ".msc", ".dll",
    ".bin",
    ".run",
    ".lib", ".solib",
    ".ipa", ".osx", ".dylib",
    ".class", ".jar", ".war", ".ear",
    ".elf",
    ".app"
  };


  static {
    {
      // ImageIO gives suffixes without a dot and in whatever case each plugin uses. Adding a dot
      // and lowercasing turns "JPG" into ".jpg", and _createHashSet then adds ".JPG".
      String[] readerFileNameSuffixes = ImageIO.getReaderFileSuffixes();
      for(int i = 0; i < readerFileNameSuffixes.length; i++) {
        readerFileNameSuffixes[i] = Concat.toStr( ".", readerFileNameSuffixes[i] ).toLowerCase().intern();
      }
      _IMAGE_EXTENSION_SET = _createHashSet(
        new String[][] {
          readerFileNameSuffixes
        }
      );
    }

    _PLAIN_TEXT_EXTENSION_SET =
    _createHashSet(
      EXTENSION_TEXT_STRINGS,
      EXTENSION_HYPER_TEXT_STRINGS,
      EXTENSION_JOB_CONTROL_SCRIPT_STRINGS,
      EXTENSION_INTERPRETTED_SOURCE_STRINGS,
      EXTENSION_COMPILED_SOURCE_STRINGS
    );

    // Job-control scripts and interpreted source appear in both this set and the plain-text set,
    // so ".sh" or ".py" counts as both text and a program.
    _PROGRAM_EXTENSION_SET =
    _createHashSet(
      EXTENSION_INSTALLER_STRINGS,
      EXTENSION_EXECUTABLE_STRINGS,
      EXTENSION_JOB_CONTROL_SCRIPT_STRINGS,
      EXTENSION_INTERPRETTED_SOURCE_STRINGS
    );
  }

  /**
   * Adds each string as given plus its upper-case form, for example ".json" and ".JSON". Entries
   * are not lowercased, so an array entry written in mixed case would be stored only in that form
   * and in upper case.
   */
  private static Set<String> _createHashSet( String[] ... arrayOfStringArray ) {
    Set<String> stringSet = SetFactory.createHashing();
    for (String[] stringArray : arrayOfStringArray) {
      stringSet.addAll( Arrays.asList( stringArray ) );
      for (String string : stringArray)
        stringSet.add( string.toUpperCase().intern() );
    }
    return stringSet;
  }


  private ExtensionsUtil() {}



  public static String getExtension( File file ) {
    return getExtension( file.getName() );
  }

  /**
   * Returns the text from the last dot onward. For example, "a.tar.gz" gives ".gz", "a." gives
   * ".", and "README" or ".bashrc" (dot at index 0) give "".
   */
  public static String getExtension( String fileName ) {
    String extensionAt;
    int extensionAt_vDot = fileName.lastIndexOf( '.' );

    if (extensionAt_vDot == 0 || extensionAt_vDot == -1) // missing or dot file
      extensionAt = "";
    else
      extensionAt = fileName.substring( extensionAt_vDot );

    return extensionAt;
  }

  /**
   * The length limit is checked against the whole string passed in. For example, ".properties" (11
   * characters) passes, while a 13-character string, one ending in '_', or one containing a space
   * fails.
   */
  public static boolean isConforming( String fileName ) {
    return (
      !fileName.isEmpty()
      && (fileName.length() <= _MAX_CHARS_OF_DOTTED_FILE_EXTENSION)
      && (fileName.charAt( fileName.length() - 1 ) != '_') // disallow a trailing underscore
      && (fileName.indexOf( 0x20 ) == -1) // disallow spaces
    );
  }

  
  public static boolean isImageExtension( String extension ) {
    return _IMAGE_EXTENSION_SET.contains( extension );
  }

  public static boolean isTextExtension( String extension ) {
    return _PLAIN_TEXT_EXTENSION_SET.contains( extension );
  }

  public static boolean isProgram( String extension ) {
    // An empty extension, which getExtension returns for names without one, is rejected before the
    // lookup.
    return !extension.isEmpty() && _PROGRAM_EXTENSION_SET.contains( extension );
  }

  public static boolean isMsWinProgram( String extension ) {
    // Always false off Windows. On Windows, only the exact lowercase or all-uppercase spellings of
    // ".exe" and ".msc" match.
    if (!PlatformUtil.IS_JVM_ON_MSWIN) return false;
    switch (extension) {
    default:
      return false;

    case ".exe":
    case ".EXE":
    case ".msc":
    case ".MSC":
      return true;
    }
  }

  public static boolean isHtmlExtension( String extension ) {
    // Matches only these exact spellings, so ".xml" or ".Html" give false even though they are in
    // the hypertext array.
    switch (extension) {
    default:
      return false;

    case ".shtml":
    case ".SHTML":
    case ".html":
    case ".HTML":
    case ".htm":
    case ".HTM":
      return true;
    }
  }

}
