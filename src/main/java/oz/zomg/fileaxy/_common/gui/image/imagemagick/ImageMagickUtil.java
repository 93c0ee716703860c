/*
 * Drives ImageMagick through static helpers that assemble command lines, run them through CliUtil2
 * and parse their text output. When the single magick executable exists, all three tool paths
 * point to it and the tool name is passed as the first argument; otherwise convert, conjure and
 * identify are located separately. Availability flags computed at class load gate every helper,
 * which then returns empty or null, or throws IOException. Conversion and thumbnailing leave a PNG
 * file that the caller must read and delete, and every image command reads only the first frame
 * through the "[0]" suffix.
 */
package oz.zomg.fileaxy._common.gui.image.imagemagick;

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

public class ImageMagickUtil
   implements Design.Utility
{
   /**
    * Conversions may run 120 seconds (120*1000 ms), identify runs 45 seconds.
    */
   private static final int _LONG_TIMEOUT_MILLISEC = 120*1000;
   private static final int _SHORT_TIMEOUT_MILLISEC = 45*1000;


   // ImageMagick 7 offers every tool as a sub-command of a single "magick" executable
   private static final String _IM7_PATH_NAME = CliUtil2.locateExec("magick");

   /**
    * When true, the three tool paths below all resolve to the magick path.
    */
   private static final boolean _HAS_IM7 =
      FileUtil.isReadable(_IM7_PATH_NAME);


   private static final String _FILE_PREFIX = "ImageMagick-";


   private static final String _VERSION_PREAMBLE = "Version: ";


   /**
    * Otherwise each tool is located by its own name.
    */
   private static final String _IM_CONVERT_PATH_NAME =
      _HAS_IM7 ? _IM7_PATH_NAME : CliUtil2.locateExec("convert");

   private static final String _IM_CONJURE_PATH_NAME =
      _HAS_IM7 ? _IM7_PATH_NAME : CliUtil2.locateExec("conjure");

   private static final String _IM_IDENTIFY_PATH_NAME =
      _HAS_IM7 ? _IM7_PATH_NAME : CliUtil2.locateExec("identify");


   private static final boolean _HAS_IM_CONVERT_CLI =
      _HAS_IM7 || FileUtil.isReadable(_IM_CONVERT_PATH_NAME);

   private static final boolean _HAS_IM_CONJURE_CLI =
      _HAS_IM7 || FileUtil.isReadable(_IM_CONJURE_PATH_NAME);


   private static final boolean _HAS_IM_IDENTIFY_CLI =
      _HAS_IM7 || FileUtil.isReadable(_IM_IDENTIFY_PATH_NAME);

 
   /**
    * All three tools must be found; the magick executable alone satisfies this.
    */
   private static final boolean _HAS_IMAGE_MAGICK =
      _HAS_IM_CONVERT_CLI &&
      _HAS_IM_CONJURE_CLI &&
      _HAS_IM_IDENTIFY_CLI;


   /**
    * Public availability flag, read by ImageMagickBiCreator.isAvailable.
    */
   public static final boolean IS_USABLE =
      _HAS_IMAGE_MAGICK;
 

   /**
    * HTML install hint with package-manager commands and the download page, for display when the
    * tools are missing.
    */
   public static final String URL_TIP = ""
      + "<HTML>"
      + "<PRE>"
      + "sudo pacman  -S      ImageMagick # Arch Linux<BR>"
      + "sudo apt-get install ImageMagick # Debian, Ubuntu, Mint<BR>"
      + "sudo yum     install ImageMagick # Fedora, RedHat, SuSE, CentOS<BR>"
      + "sudo port    install ImageMagick # MacPorts, BSD<BR>"
      + "</PRE>"
      + "<U>http://imagemagick.org/script/binary-releases.php</U><BR>";


   /**
    * Shows the convert path, which is the magick path under the single-executable layout, or the
    * install hint when the tools are unusable.
    */
   public static final String PATH_TIP =
      IS_USABLE
      ? Concat.toStr("<PRE>", _IM_CONVERT_PATH_NAME, "</PRE>")
      : URL_TIP;


   private ImageMagickUtil() {} // no instances


   //
   // VERSION
   // 


   static String getVersion()
   {
      // Returns an empty string when no convert tool was found.
      if(!_HAS_IM_CONVERT_CLI) return("");
      String []lineArray = CliUtil2.executeCommand(new String [] { _IM_CONVERT_PATH_NAME, "-version" });
      String line = StrUtil.firstLine(lineArray);
      // A first line beginning "Version: " is returned without that prefix; any other first line
      // is returned unchanged.
      return(line.startsWith(_VERSION_PREAMBLE) ? line.substring(_VERSION_PREAMBLE.length()) : line);
   }


   //
   // EXTENSION
   //

   
   static String [] getReadableExtensions()
   {
      // Returns NO_STRINGS without the convert tool.
      if(!_HAS_IM_CONVERT_CLI) return(StrUtil.NO_STRINGS);
      Set<String> extensionSet = new HashSet<String>();
      // format names follow the dashed separator line, one per line
      boolean inPreamble = true;
      // Lines up to and including the dashed separator are preamble. After it, each line's first
      // word, lowercased and dot-prefixed, becomes an extension, e.g. "PNG ..." gives ".png".
      for(String line : CliUtil2.executeCommand(new String [] { _IM_CONVERT_PATH_NAME, "-list", "Magic" } ))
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
      // Text and HTML formats, and any name ending in "text", are dropped so that those files are
      // not treated as images.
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
      // Returns null without an identify tool; callers such as thumbnailNow rely on that null.
      if(!_HAS_IM_IDENTIFY_CLI) return(null);
      // "[0]" selects the first frame only
      String [] lineArray = CliUtil2.executeCommand(
         _SHORT_TIMEOUT_MILLISEC,
         new String [] { _IM_IDENTIFY_PATH_NAME, (_HAS_IM7 ? "identify" : ""), "-format", "path=%M width=%[width] height=%[height]", Concat.toStr(imageFile.getAbsolutePath(), "[0]") } );
      // The format string uses the %[width] and %[height] escapes. Output is expected as "path=...
      // width=W height=H"; anything else falls through to FAILED_PARSE_DIMENSION.
      String firstLine = StrUtil.firstLine(lineArray);
      if(firstLine.startsWith("path="))
      {
         // lastIndexOf guards against a path that contains "width=". Example: "path=/p/b.gif
         // width=32 height=16" parses to width "32", between "width=" and the space before
         // "height=", and height "16", after "height=".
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
      // Used both for unexpected output and for bad numbers, so callers tell a failed parse apart
      // from a missing tool, which gives null.
      return(ImageUtil.FAILED_PARSE_DIMENSION);
   }


   //
   // IMAGE CONVERT
   //


   static File convertToPngNow(File imageFile)
      throws IOException
   {
      if(!_HAS_IM_CONVERT_CLI) throw new IOException("ImageMagick not available");

      // Files under 1 MiB (1<<20 bytes) get a fixed 16 MiB hint (16<<20 = 16,777,216 bytes).
      // Larger ones trigger an identify run so that ImageUtil.approxMemorySize can estimate from
      // the dimension. The hint, the user home directory, the prefix and ".png" go to
      // FileUtil.createFilePossiblyTemp.
      File pngFile =
         FileUtil.createFilePossiblyTemp(
            (imageFile.length() < 1<<20) ? (16<<20) : ImageUtil.approxMemorySize(getImageDimension(imageFile)),
            DirectoryUtil.USER_HOME_DIR,
            _FILE_PREFIX,
            ".png");
      // Besides stripping metadata and auto-orienting, this command removes the alpha channel, so
      // the PNG is opaque and transparent areas take the background colour.
      String [] lineArray = CliUtil2.executeCommand(
            _LONG_TIMEOUT_MILLISEC,
            new String [] {
               _IM_CONVERT_PATH_NAME, (_HAS_IM7 ? "convert" : ""), "-strip", "-auto-orient",
               // flatten transparency onto a light background
               "-background", "#FFEEEE",
               "-alpha", "remove",
               imageFile.getAbsolutePath()+"[0]", pngFile.getAbsolutePath() } );
      // Only a non-empty output file counts as success; otherwise the leftover file is deleted and
      // the command output is wrapped into the IOException.
      if(pngFile.exists() && pngFile.length() != 0) return(pngFile);
      pngFile.delete();
      throw ImageUtil.createIOException(imageFile, lineArray);
   }


   static File thumbnailNow(File imageFile, int maximumWidth, int maximumHeight, boolean near, Dimension originalDimension)
      throws IOException
   {
      if(!_HAS_IM_CONVERT_CLI) throw new IOException("ImageMagick not available");

      // The temp name embeds the width, e.g. "ImageMagick-200-" plus a generated part and ".png".
      File pngFile = File.createTempFile(_FILE_PREFIX+maximumWidth+'-', ".png");
      // '>' restricts the geometry to shrinking with the aspect ratio kept. With 200 and 150,
      // "200x150>" turns an 800x600 source into 200x150 and leaves a 120x90 source as it is.
      String [] lineArray = CliUtil2.executeCommand(
            _LONG_TIMEOUT_MILLISEC,
            new String [] {
               _IM_CONVERT_PATH_NAME, (_HAS_IM7 ? "convert" : ""), "-strip", "-auto-orient",
               // flatten transparency onto a light background
               "-background", "#FFEEEE",
               "-alpha", "remove",
               "-filter", near ? "triangle" : "point",
               "-thumbnail", String.valueOf(maximumWidth)+'x'+maximumHeight+'>',
               imageFile.getAbsolutePath()+"[0]",
               pngFile.getAbsolutePath() } );
      if(pngFile.exists() && pngFile.length() != 0)
      {
         // The out-parameter is filled only on success and costs one extra identify run.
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
               // -1 by -1 signals an unknown size when no identify tool exists; a parse failure
               // copies FAILED_PARSE_DIMENSION instead.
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
      // Returns null without an identify tool.
      if(!_HAS_IM_IDENTIFY_CLI) return(null);
      String [] lineArray = CliUtil2.executeCommand(
         _SHORT_TIMEOUT_MILLISEC,
         new String [] { _IM_IDENTIFY_PATH_NAME, (_HAS_IM7 ? "identify" : ""), "-verbose", imageFile.getAbsolutePath()+"[0]" } );
      // Sorted case-insensitively, so the table is alphabetical and a key seen twice keeps its
      // last value.
      Map<String, String> keyValueMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
      for(String line : lineArray)
      {
         // The split is at the first colon only. For example, "  Colorspace: sRGB" yields key
         // "colorspace" and value "sRGB", and values with further colons stay whole.
         int index = line.indexOf(':');
         if(index != -1)
         {
            String key = line.substring(0, index).trim().toLowerCase();
            String value = line.substring(index+1).trim();
            // Drops keys that start with a digit, '[' or a gradient name, and values that
            // ImageUtil.isUnwantedMetadata rejects.
            if(!StrUtil.startsWith(key, "0","1","2","3","4","5","6","7","8","9","[","lineargradient","radialgradient"))
               if(!ImageUtil.isUnwantedMetadata(value))
                  keyValueMap.put(key, value);
         }
      }
      // Keys on the unwanted list are then removed regardless of their values.
      keyValueMap.keySet().removeAll(ImageUtil.UNWANTED_METADATA_KEY_LIST);
      // The header line "via " plus the version runs the convert tool once more.
      return(
         HtmlUtil.htmlTabularize(
            Concat.toStr("via ", getVersion()),
            keyValueMap));
   }
}
