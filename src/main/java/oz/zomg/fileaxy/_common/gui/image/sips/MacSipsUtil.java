/*
 * Runs the sips command-line tool as a child process to read image properties, convert images to
 * PNG, make PNG thumbnails and gather metadata as an HTML table. The executable is located once at
 * class load, and only on MacOS. Each method first checks that it was found, and otherwise returns
 * an empty value or throws IOException. Conversions write into new files that are returned only
 * when sips left them non-empty, and are deleted otherwise; a returned file then belongs to the
 * caller.
 */
package oz.zomg.fileaxy._common.gui.image.sips;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.image.ImageUtil;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.CliUtil2;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.StrUtil;

/**
 * Utility wrapping the MacOS "sips" command-line tool.
 */
public class MacSipsUtil implements Design.Utility {
    //
    // Static
    //
    private static final int _LONG_TIMEOUT_MILLISEC = 60_000;
    /**
     * Property queries get this 30-second limit, while PNG conversion and resampling get the
     * 60-second one.
     */
    private static final int _SHORT_TIMEOUT_MILLISEC = 30_000;

    // A short list to select from as a reasonable starting point.
    // It is /not/ the complete list of what sips likes as input.
    //
    private static final String[] _ORDERED_NON_PROGRAMMATIC_FILE_EXTS = new String[] {
		".gif",
		".jp2",
		".jpg", ".jpeg",
		".pdf",
		".pict",
	    ".png",
	    ".psd",
	    ".qtif",
	    ".sgi",
	    ".tga",
	    ".tif", ".tiff"
    };
    private static final String _FILE_PREFIX = "sips-";
    private static final String _VERSION_PREAMBLE = "sips ";

    /**
     * Off MacOS this placeholder is never run, because _HAS_SIPS is false and every method returns
     * early.
     */
    private static final String _SIPS_PATH_NAME = PlatformUtil.IS_JVM_ON_MAC
            ? CliUtil2.locateExec("sips")
            : "[not-mac]";

    private static final boolean _HAS_SIPS = PlatformUtil.IS_JVM_ON_MAC
            && FileUtil.isReadable(_SIPS_PATH_NAME);

    public static final boolean IS_USABLE = _HAS_SIPS;
    /**
     * The tooltip text is the executable path wrapped in PRE tags when sips is usable.
     */
    public static final String PATH_TIP = MacSipsUtil.IS_USABLE
            ? Concat.toStr("<PRE>", _SIPS_PATH_NAME, "</PRE>")
            : "Available on MacOS only";


    private MacSipsUtil() {
        super();
    }

    /**
     * Runs sips with no arguments and keeps the first output line without a leading "sips "
     * prefix, so "sips X" becomes "X".
     */
    static String getVersion() {
        if (!_HAS_SIPS) { return ""; }

        String[] versionDump = CliUtil2.executeCommand(_SIPS_PATH_NAME);
        String firstLine = StrUtil.firstLine(versionDump);
        if (firstLine.startsWith(_VERSION_PREAMBLE)) {
            firstLine = firstLine.substring(_VERSION_PREAMBLE.length());
        }
        return firstLine;
    }

    /**
     * @return File extensions handed to sips as input file to decode as an image; empty if sips
     *  is not available
     */
    static String[] getReadableExtensions() {
        if (!_HAS_SIPS) { return StrUtil.NO_STRINGS; }

        return _ORDERED_NON_PROGRAMMATIC_FILE_EXTS;
    }

    static Dimension getImageDimension(File srcFile) {
        if (!_HAS_SIPS) { return null; }

        final String slash = PathNameUtil.SLASH_STRING;
        // sips echoes the absolute file path first, then one indented line for each requested
        // property, so a good answer is exactly three lines. For example, "/tmp/a.png", "
        // pixelWidth: 640" and "  pixelHeight: 480" parse to 640 by 480.
        String[] imgData = CliUtil2.executeCommand(
                _SHORT_TIMEOUT_MILLISEC,
                _SIPS_PATH_NAME,
                "--getProperty", "pixelWidth",
                "--getProperty", "pixelHeight",
                srcFile.getAbsolutePath() );

        // S/B some kind of meaningful data, not WARNING/ERROR msgs
        if ((imgData.length != 3) || !StrUtil.firstLine(imgData).startsWith(slash)) {
            return ImageUtil.FAILED_PARSE_DIMENSION;
        }

        // The key order in the command above must match the lines read as imgData[1] and
        // imgData[2].
        final String wKey = "pixelWidth: ";
        final String hKey = "pixelHeight: ";
        int widthLoc = imgData[1].lastIndexOf(wKey);
        int heightLoc = imgData[2].lastIndexOf(hKey);

        String widthVal = imgData[1].substring(widthLoc + wKey.length()).trim();
        String heightVal = imgData[2].substring(heightLoc + hKey.length()).trim();
        // sips prints <nil> for a width it cannot read; a non-numeric height is caught as
        // NumberFormatException instead.
        if (!"<nil>".equals(widthVal)) {
            try {
                return new Dimension(
                        Integer.parseInt(widthVal),
                        Integer.parseInt(heightVal) );

            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                return ImageUtil.FAILED_PARSE_DIMENSION;
            }
        } else {
            return ImageUtil.FAILED_PARSE_DIMENSION;
        }
    }

    static File convertToPngNow(File srcFile) throws IOException {
        if (!_HAS_SIPS) { throw new IOException("'sips' not available"); }

        // Under 1 MB (0x10_0000 bytes) the size hint is a flat 16 MB; a larger file costs an extra
        // sips dimension query to estimate its decoded memory.
        long memoryClue = (srcFile.length() < 0x10_0000L) // < 1 MB file size
                ? 0x100_0000L // 16 MB
                : ImageUtil.approxMemorySize(MacSipsUtil.getImageDimension(srcFile));

        File tmpOutputFile = FileUtil.createFilePossiblyTemp(
                memoryClue,
                DirectoryUtil.USER_HOME_DIR,
                _FILE_PREFIX,
                ".png" );

        String[] extra = CliUtil2.executeCommand(
                _LONG_TIMEOUT_MILLISEC,

                _SIPS_PATH_NAME,
                "--setProperty", "format", "png",
                srcFile.getAbsolutePath(),
                "--out", tmpOutputFile.getAbsolutePath() );

        // Success is judged by the output file alone; on failure the sips output lines go into the
        // thrown exception.
        if (tmpOutputFile.exists() && (tmpOutputFile.length() != 0)) {
            return tmpOutputFile;
        }

        tmpOutputFile.delete();
        throw ImageUtil.createIOException(srcFile, extra);
    }

    static File thumbnailNow(File srcImageFile, int longSideSize, int longSideHiSize, boolean isHires, Dimension origRez)
            throws IOException
    {
        if (!_HAS_SIPS) { throw new IOException("'sips' not available"); }

        // The name carries the requested long side, for example "sips-128-...png", and the file is
        // created in the default temp directory.
        File outputFile = File.createTempFile(_FILE_PREFIX + longSideSize + '-', ".png");

        String[] extra = CliUtil2.executeCommand(
                _LONG_TIMEOUT_MILLISEC,

                _SIPS_PATH_NAME,
                "--resampleHeightWidthMax", String.valueOf(Math.max(longSideSize, longSideHiSize)),
                "--setProperty", "format", "png",
                "--setProperty", "formatOptions", isHires ? "high" : "low",
                srcImageFile.getAbsolutePath(),
                "--out", outputFile.getAbsolutePath() );

        if (outputFile.exists() && (outputFile.length() != 0)) {
            // origRez is an output parameter: after a successful thumbnail, its fields are
            // overwritten with the source size from a second sips query.
            if ((origRez != null)) {
                Dimension origDim = MacSipsUtil.getImageDimension(srcImageFile);
                if (origDim != null) {
                    origRez.width = origDim.width;
                    origRez.height = origDim.height;
                } else {
                    origRez.width = -1;
                    origRez.height = -1;
                }
            }
            return outputFile;
        }

        outputFile.delete();
        throw ImageUtil.createIOException(srcImageFile, extra);
    }

    static String getImageMetaInfoText(File srcFile) {
        if (!_HAS_SIPS) { return null; }

        // Keys that begin with the path separator are left out of the table.
        final String exifKey = PathNameUtil.SLASH_STRING;
        String[] dump = CliUtil2.executeCommand(
                _SHORT_TIMEOUT_MILLISEC,

                _SIPS_PATH_NAME,
                "--getProperty", "all",
                srcFile.getAbsolutePath() );

        // Grab a bit of metadata from sips into a map
        Map<String,String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // The TreeMap sorts keys case-insensitively, and a repeated key keeps the last value seen.
        for (String line : dump) {
            // Splits at the first colon, so "a: b:c" gives key "a" and value "b:c"; lines without
            // a colon are ignored.
            int x = line.indexOf(':');
            if (x != -1) {
                String key = line.substring(0, x).trim().toLowerCase();
                String val = line.substring(x + 1).trim();
                if (    !key.startsWith(exifKey)
                        && !ImageUtil.isUnwantedMetadata(val) )
                {
                    map.put(key, val);
                }
            }
        }
        // Drop unwanted metadata keys
        map.keySet().removeAll(ImageUtil.UNWANTED_METADATA_KEY_LIST);

        // The table title names the sips version, which costs one more sips run.
        String metainfo = HtmlUtil.htmlTabularize(Concat.toStr("via ", MacSipsUtil.getVersion()), map);
        return metainfo;
    }

}
