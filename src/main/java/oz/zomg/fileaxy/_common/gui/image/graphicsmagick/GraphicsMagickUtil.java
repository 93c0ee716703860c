/*
 * Wraps the gm executable, located once at class load, in static helpers that each build a gm
 * command line, run it through CliUtil2 and parse its text output. The availability flag gates
 * every helper: without gm they return an empty result or null, or they throw IOException.
 * Extension listing parses "convert -list Magic". Dimensions and metadata parse "identify".
 * Conversion and thumbnailing write a PNG file that the caller must read and delete. Each image
 * command reads only the first frame, through the "[0]" suffix on the input path.
 */
package oz.zomg.fileaxy._common.gui.image.graphicsmagick;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.image.ImageUtil;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.util.CliUtil2;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.StrUtil;

public class GraphicsMagickUtil
   implements Design.Utility
{
   /**
    * Conversions get 90 seconds (90*1000 ms), identify runs get 45 seconds.
    */
   private static final int _LONG_TIMEOUT_MILLISEC = 90*1000;
   private static final int _SHORT_TIMEOUT_MILLISEC = 45*1000;


   private static final String _FILE_PREFIX = "GraphicsMagick-";


   /**
    * Located once; every command line below starts with this path.
    */
   private static final String _GM_PATH_NAME = CliUtil2.locateExec("gm");

   private static final boolean _HAS_GM_CLI =
      FileUtil.isReadable(_GM_PATH_NAME);


   private static final boolean _HAS_GRAPHICS_MAGICK =
      _HAS_GM_CLI;


   /**
    * Public availability flag, read by GraphicsMagickBiCreator.isAvailable.
    */
   public static final boolean IS_USABLE =
      _HAS_GRAPHICS_MAGICK;
 

   /**
    * HTML hint with install commands for several package managers and the download page, for
    * display when gm cannot be found.
    */
   public static final String URL_TIP = ""
      + "<HTML>"
      + "<PRE>"
      + "sudo pacman  -S      GraphicsMagick # Arch Linux<BR>"
      + "sudo apt-get install GraphicsMagick # Debian, Ubuntu, Mint<BR>"
      + "sudo yum     install GraphicsMagick # Fedora, RedHat, SuSE, CentOS<BR>"
      + "sudo port    install GraphicsMagick # MacPorts, BSD<BR>"
      + "</PRE>"
      + "<U>http://www.graphicsmagick.org/download.html</U><BR>";


   /**
    * Shows the located gm path when gm is usable, otherwise the install hint.
    */
   public static final String PATH_TIP =
      IS_USABLE
      ? Concat.toStr("<PRE>", _GM_PATH_NAME, "</PRE>")
      : URL_TIP;


   private GraphicsMagickUtil() {} // no instances


   //
   // VERSION
   // 


   static String getVersion()
   {
      // Returns the first line of "gm version" output, or an empty string when gm is absent.
      if(!_HAS_GM_CLI) return("");
      String []lineArray = CliUtil2.executeCommand(new String [] { _GM_PATH_NAME, "version" } );
      return(StrUtil.firstLine(lineArray));
   }


   //
   // EXTENSION
   //

   
   static String [] getReadableExtensions()
   {
      if(!_HAS_GM_CLI) return(StrUtil.NO_STRINGS);
      Set<String> extensionSet = new HashSet<String>();
      // format names follow the dashed separator line, one per line
      boolean inPreamble = true;
      // Lines up to and including the dashed separator are skipped. After it, a line starting
      // "JPEG " yields ".jpeg", and lines with no space are ignored.
      for(String line : CliUtil2.executeCommand(new String [] { _GM_PATH_NAME, "convert", "-list", "Magic" }))
      {
         if(inPreamble)
         {
            if(line.startsWith("-----")) inPreamble = false;
         }
         else
         {
            int offset = line.indexOf(' ');
            if(offset != -1)
               extensionSet.add(Concat.toStr(".", line.substring(0, offset).toLowerCase()).intern());
         }
      }
      // Plain-text and HTML formats are dropped, as is any name ending in "text", so those files
      // are not offered as images.
      extensionSet.remove(".txt");
      extensionSet.remove(".htm");
      extensionSet.remove(".html");
      extensionSet.remove(".shtml");
      extensionSet.removeIf(extension -> extension.endsWith("text"));
      // The short spellings are added only when the long form is readable.
      if(extensionSet.contains(".jpeg")) extensionSet.add(".jpg");
      if(extensionSet.contains(".tiff")) extensionSet.add(".tif");
      return(StrUtil.sort(false, StrUtil.toStrings(extensionSet)));
   }


   //
   // DIMENSION
   // 


   static Dimension getImageDimension(File imageFile)
   {
      if(!_HAS_GM_CLI) return(null);
      // "[0]" selects the first frame only
      String [] lineArray = CliUtil2.executeCommand(
         _SHORT_TIMEOUT_MILLISEC,
         new String [] { _GM_PATH_NAME, "identify", "-format", "path=%M width=%w height=%h", Concat.toStr(imageFile.getAbsolutePath(), "[0]") } );
      String firstLine = StrUtil.firstLine(lineArray);
      // Output is expected as "path=... width=W height=H"; anything else, such as an error
      // message, falls through to FAILED_PARSE_DIMENSION.
      if(firstLine.startsWith("path="))
      {
         // lastIndexOf keeps a path that itself contains "width=" or "height=" from misleading the
         // parse. For "path=/x/a.png width=640 height=480", width is the text after "width=" up to
         // the space before "height=", which is "640", and height runs from after "height=" to the
         // end, which is "480".
         int widthOffset = firstLine.lastIndexOf("width=");
         int heightOffset = firstLine.lastIndexOf("height=");     
         try
         {
            return(new Dimension(Integer.parseInt(firstLine.substring("width=".length()+widthOffset, heightOffset-1)), Integer.parseInt(firstLine.substring("height=".length()+heightOffset))));
         }
         catch(NumberFormatException ignore)
         {
            ignore.printStackTrace();
         }
      }
      // Returned both for unexpected output and for unparsable numbers; null comes back only when
      // gm is absent.
      return(ImageUtil.FAILED_PARSE_DIMENSION);
   }


   //
   // IMAGE CONVERT
   //


   static File convertToPngNow(File imageFile)
      throws IOException
   {
      if(!_HAS_GM_CLI) throw new IOException("GraphicsMagick not available");

      // Size hint: a file under 1 MiB (1<<20 = 1,048,576 bytes) gets a flat 16 MiB (16<<20 =
      // 16,777,216). A larger file costs an extra identify run so that ImageUtil.approxMemorySize
      // can estimate from its dimension. The hint, the user home directory, the prefix and the
      // suffix go to FileUtil.createFilePossiblyTemp.
      File pngFile =
         FileUtil.createFilePossiblyTemp(
            (imageFile.length() < 1<<20) ? (16<<20) : ImageUtil.approxMemorySize(getImageDimension(imageFile)),
            DirectoryUtil.USER_HOME_DIR,
            _FILE_PREFIX,
            ".png");
      // "-strip" drops embedded profiles and comments and "-auto-orient" applies the stored
      // orientation before writing the PNG.
      String [] lineArray = CliUtil2.executeCommand(
            _LONG_TIMEOUT_MILLISEC,
            new String [] { _GM_PATH_NAME, "convert", "-strip", "-auto-orient", imageFile.getAbsolutePath()+"[0]", pngFile.getAbsolutePath() } );
      // Success is judged by a non-empty output file, not by the command's output. On failure the
      // partial file is removed and the command's output lines go into the exception.
      if(pngFile.exists() && pngFile.length() != 0) return(pngFile);
      pngFile.delete();
      throw ImageUtil.createIOException(imageFile, lineArray);
   }


   static File thumbnailNow(File imageFile, int maximumWidth, int maximumHeight, boolean near, Dimension originalDimension)
      throws IOException
   {
      if(!_HAS_GM_CLI) throw new IOException("GraphicsMagick not available");

      // The temp name carries the width, e.g. "GraphicsMagick-200-" followed by a generated part
      // and ".png".
      File pngFile = File.createTempFile(_FILE_PREFIX+maximumWidth+'-', ".png");
      // The trailing '>' in the geometry only shrinks images larger than the box, keeping the
      // aspect ratio. For example, 200 and 150 give "200x150>": a 400x300 source becomes 200x150
      // and a 100x80 source keeps its size.
      String [] lineArray = CliUtil2.executeCommand(
            _LONG_TIMEOUT_MILLISEC,
            new String [] {
               _GM_PATH_NAME, "convert", "-strip", "-auto-orient",
               "-filter", near ? "triangle" : "point",
               "-thumbnail", String.valueOf(maximumWidth)+'x'+maximumHeight+'>',
               imageFile.getAbsolutePath()+"[0]",
               pngFile.getAbsolutePath() } );
      if(pngFile.exists() && pngFile.length() != 0)
      {
         // originalDimension is an out-parameter, filled only after a successful thumbnail, at the
         // cost of one extra identify run.
         if(originalDimension != null)
         {
            Dimension d = getImageDimension(imageFile);
            if(d != null)
            {
               originalDimension.width = d.width;
               originalDimension.height = d.height;
            }
            else
            {
               // -1 by -1 marks an unknown size when getImageDimension returns null, which happens
               // only without gm; a parse failure copies FAILED_PARSE_DIMENSION instead.
               originalDimension.width = -1;
               originalDimension.height = -1;
            }
         }
         return(pngFile);
      }
      pngFile.delete();
      throw ImageUtil.createIOException(imageFile, lineArray);
   }


   // IMAGE INFO


   static String getImageMetaInfoText(File imageFile)
   {
      if(!_HAS_GM_CLI) return(null);
      String [] lineArray = CliUtil2.executeCommand(
         _SHORT_TIMEOUT_MILLISEC,
         new String [] { _GM_PATH_NAME, "identify", "-verbose", imageFile.getAbsolutePath()+"[0]" } );
      // A case-insensitive sorted map, so the table lists keys alphabetically and a repeated key
      // keeps the last value seen.
      Map<String, String> keyValueMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
      for(String line : lineArray)
      {
         // Splits at the first colon, so values may contain colons. For example, "  Geometry:
         // 640x480+0+0" becomes key "geometry" with value "640x480+0+0".
         int index = line.indexOf(':');
         if(index != -1)
         {
            String key = line.substring(0, index).trim().toLowerCase();
            String value = line.substring(index+1).trim();
            // Keys that begin with a digit, '[' or a gradient name are skipped, as are values that
            // ImageUtil.isUnwantedMetadata rejects.
            if(!StrUtil.startsWith(key, "0","1","2","3","4","5","6","7","8","9","[","lineargradient","radialgradient"))
               if(!ImageUtil.isUnwantedMetadata(value))
                  keyValueMap.put(key, value);
         }
      }
      // Keys listed as unwanted are removed after collection, whatever their values.
      keyValueMap.keySet().removeAll(ImageUtil.UNWANTED_METADATA_KEY_LIST);
      // The table header is "via " plus the version line, which runs gm once more.
      return(
         HtmlUtil.htmlTabularize(
            Concat.toStr("via ", getVersion()),
            keyValueMap));
   }
}
