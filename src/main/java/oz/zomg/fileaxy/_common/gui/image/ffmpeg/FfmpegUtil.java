/*
 * Drives the ffmpeg and ffprobe command-line programs for video files. It can report the tool
 * version, the supported extensions, a frame size, the duration, a one-frame PNG at full or scaled
 * size, and an HTML table of stream metadata. The executable paths are located once when the class
 * loads, and the static flags that say which tools exist are derived from them. Each operation
 * builds an argument array, runs it through CliUtil2 with a timeout, and parses the returned text
 * lines. Frame extraction leaves a temporary PNG that the caller must delete. Only ffmpeg is
 * needed for IS_USABLE. ffprobe, when present, is preferred for probing and is required for
 * metadata text.
 */
package oz.zomg.fileaxy._common.gui.image.ffmpeg;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.image.ImageUtil;
import oz.zomg.fileaxy._common.io.util.ExtensionsUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.util.CliUtil2;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.DelimitUtil;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.StrUtil;

public class FfmpegUtil 
implements Design.Utility
{
    /**
     * This timeout covers frame extraction and full metadata dumps, while the short one covers the
     * quick size and duration probes.
     */
    private static final int _LONG_TIMEOUT_MILLISEC = 60_000; // 60 seconds
    private static final int _SHORT_TIMEOUT_MILLISEC = 30_000; // 30 seconds
    /**
     * Files larger than this many bytes are sampled five seconds in, and smaller ones at the first
     * frame.
     */
    private static final int _SMALL_VIDEO_THRESHOLD = 524_288; // 512 KB
    
    private static final String _FILE_PREFIX = "FFmpeg-"; 
    private static final String _VERSION_PREAMBLE = "ffmpeg version ";
    /**
     * Every command passes this flag so that the banner is not printed and the parsed output
     * starts with stream information.
     */
    private static final String _HIDE_BANNER = "-hide_banner";
    
    // Executables --------------------------------------------------------------------------------
    
    /** Convert executable */
    private static final String _FFMPEG_PATH_NAME = CliUtil2.locateExec("ffmpeg");
    
    /** Identify executable */
    private static final String _FFPROBE_PATH_NAME = CliUtil2.locateExec("ffprobe");

    // Flags --------------------------------------------------------------------------------------
    
    private static final boolean _HAS_CONVERT_CLI = FileUtil.isReadable(_FFMPEG_PATH_NAME);
    
    /**
     * ffprobe is optional. Without it, probes fall back to "ffmpeg -i", and metadata text is
     * unavailable.
     */
    private static final boolean _HAS_IDENTIFY_CLI = FileUtil.isReadable(_FFPROBE_PATH_NAME);
    
    // Available sub-executables
    private static final boolean _HAS_FFMPEG = _HAS_CONVERT_CLI;
    
    /**
     * Only ffmpeg decides usability, because frame extraction needs it and probing can fall back
     * to it.
     */
    public static final boolean IS_USABLE = _HAS_FFMPEG;
    
    public static final String URL_TIP = "<HTML><PRE>sudo pacman  -S      ffmpeg # Arch Linux<BR>sudo apt-get install ffmpeg # Debian, Ubuntu, Mint<BR>sudo yum     install ffmpeg # Fedora, RedHat, SuSE, CentOS<BR>sudo port    install ffmpeg # MacPorts, BSD<BR></PRE><U>http://ffmpeg.org/download.html</U><BR>";
    
    /**
     * When ffmpeg is usable the tip shows its located path; otherwise it shows the install
     * instructions.
     */
    public static final String PATH_TIP = (IS_USABLE ?
                                           Concat.toStr("<PRE>", _FFMPEG_PATH_NAME, "</PRE>") :
                                           URL_TIP);
    
    // Life cycle ---------------------------------------------------------------------------------
    
    /** No-arg constructor */
    private FfmpegUtil() { }
    
    // Operations ---------------------------------------------------------------------------------
    
    static String getVersion() {
        String vResult;
        if (_HAS_CONVERT_CLI) {
            // The version comes from the first output line with the "ffmpeg version " prefix
            // removed; without ffmpeg an empty string is returned.
            final String[] vLines = CliUtil2.executeCommand(_FFMPEG_PATH_NAME, "-version");
            vResult = StrUtil.firstLine(vLines);
            // Simplify
            vResult = vResult.startsWith(_VERSION_PREAMBLE) ? 
                            vResult.substring(_VERSION_PREAMBLE.length()) : vResult;
        } else { 
            vResult = "";
        }
        return vResult;
    }
    
    static String[] getReadableExtensions() { 
        // The list starts from the shared video extension list, and the entries carry their
        // leading dot.
        final Set<String> vResultSet = new HashSet<>(Arrays.asList(ExtensionsUtil.EXTENSION_VIDEO_STRINGS));
        vResultSet.remove(".divx");
        // Keep ".mov" only together with ".mp4"
        if (! vResultSet.contains(".mp4")) {
            vResultSet.remove(".mov");
        }
        // Convert, Sort and bail
        return StrUtil.sort(false, StrUtil.toStrings(vResultSet));
    }
    
    // Returns null if not usable, or the failed-parse dimension if it cannot be determined.
    static Dimension getImageDimension(final File pSrcFile) { 
        if (! IS_USABLE) { 
            // Not available - Cannot extract
            return null; // EXIT:
        }
        final CliUtil2.Receiver vReceiver = new CliUtil2.Receiver();
        // With ffprobe the path is the positional input, and with ffmpeg alone "-i" names it. In
        // both cases the stream summary is read from the receiver's error lines.
        final String[] vCommand = new String[] {
            _HAS_IDENTIFY_CLI ? _FFPROBE_PATH_NAME : _FFMPEG_PATH_NAME,
            _HIDE_BANNER,
            _HAS_IDENTIFY_CLI ? "" : "-i",
            pSrcFile.getAbsolutePath()
        };
        CliUtil2.executeCommand(_SHORT_TIMEOUT_MILLISEC, vReceiver, vCommand);
        // A parse failure gives ImageUtil.FAILED_PARSE_DIMENSION, not null, so callers must test
        // for it with ImageUtil.isFailed.
        return _parseVideoDimension(vReceiver.vCliErrorLines);
    }
    
    /**
     * Extract Image Dimension - Images expose streams ...
     * 
     * <PRE>
    Input #0, image2, from '/home/user/Videos/sample.avi':
      Duration: 00:04:27.07, start: 0.000000, bitrate: 3725 kb/s
        Stream #0:0: Video: mpeg4 (DX50 / 0x30355844), yuv420p, 1920x1080 [SAR 1:1 DAR 16:9], 100450 kb/s, 50 fps, 50 tbr, 50 tbn, 50 tbc
     * </PRE>
    */
    private static Dimension _parseVideoDimension(final String[] pCliErrorLines) {
        // This returns the size from the first "Stream #" line that mentions "Video: ". With the
        // sample above, the comma split gives field 2 = "1920x1080 [SAR 1:1 DAR 16:9]" and field 3
        // = "100450 kb/s". Field 3 has no 'x', so field 2 is used: xIdx is 4 and the bracket is at
        // 10, which yields 1920 by 1080.
        final String[] vLines = pCliErrorLines;
        for (final String vLine : vLines) {
            final String vTrimmed = vLine.trim();
            if (vTrimmed.startsWith("Stream #") && vTrimmed.contains("Video: ")) {
                final String[] vFields = DelimitUtil.fastSplits(vTrimmed, ',');
                if (vFields.length > 2) {
                    // The fourth field is preferred whenever it contains an 'x'; otherwise the
                    // third field is taken.
                    final String vSubField = ((vFields.length > 3) && (vFields[3].indexOf('x') != -1)) ? 
                                                vFields[3].trim() : vFields[2].trim();
                    final int xIdx = vSubField.indexOf('x');
                    // Stopping at '[' drops the aspect-ratio suffix; without a bracket the height
                    // runs to the end of the field.
                    final int vBracketIdx = vSubField.indexOf('[', xIdx);
                    final int vEndIdx = (vBracketIdx == -1) ? vSubField.length() : vBracketIdx;
                    if (xIdx != -1) {
                        try { 
                            return new Dimension(
                                    Integer.parseInt(vSubField.substring(0, xIdx).trim()), 
                                    Integer.parseInt(vSubField.substring(xIdx + 1, vEndIdx).trim()));
                        } catch (final NumberFormatException pExc) { 
                            System.out.println(FfmpegUtil.class + " line=" + vSubField);
                            pExc.printStackTrace(); // DEBUG
                        }
                    } else { 
                        System.out.println(FfmpegUtil.class + " line=" + vSubField); // DEBUG
                    }
                }
            }
        }
        // Not found?
        return ImageUtil.FAILED_PARSE_DIMENSION;
    }
    
    
    
    static String getDuration(final File pSrcFile) { 
        if (! IS_USABLE) { 
            // Not available - Cannot extract
            return null;
        }
        final CliUtil2.Receiver vReceiver = new CliUtil2.Receiver();
        // This is the same probe command as getImageDimension, so a thumbnail costs an extra
        // process for each of size and duration.
        final String[] vCommand = new String[] {
            _HAS_IDENTIFY_CLI ? _FFPROBE_PATH_NAME : _FFMPEG_PATH_NAME,
            _HIDE_BANNER,
            _HAS_IDENTIFY_CLI ? "" : "-i",
            pSrcFile.getAbsolutePath()
        };
        CliUtil2.executeCommand(_SHORT_TIMEOUT_MILLISEC, vReceiver, vCommand);
        return _parseDuration(vReceiver.vCliErrorLines);
    }
    
    private static String _parseDuration(final String[] pCliErrorLines) { 
        for (final String vLine : pCliErrorLines) {
            // The line must also contain a comma, since the duration is cut out of the text before
            // the first comma.
            if (vLine.contains("Duration: ") && vLine.contains(",")) {
                final String[] vFields =  DelimitUtil.fastSplits(vLine, ',');
                if (vFields.length > 0) {
                    final String vField = vFields[0].trim();
                    // Example: "  Duration: 00:04:27.07, start: ..." trims to "Duration:
                    // 00:04:27.07". The first ':' is at 8, so the text from index 10 is
                    // "00:04:27.07".
                    final String vDuration = vField.substring( 2 + vField.indexOf(':'));
                    return vDuration;
                }
            }
        }
        // Not found
        return null;
    }

    /** 
     * Extract a single frame as a PNG temporary file of the same dimension. 
     */
    static File convertToPngNow(final File pSrcFile) throws IOException { 
        if (! _HAS_CONVERT_CLI) { 
            // Not available - Cannot extract
            throw new IOException("FFmpeg not available"); // EXIT:
        }
        final long vImgLen = pSrcFile.length();
        // The output goes to a fresh temporary file, and "-y" lets ffmpeg overwrite it even though
        // it already exists.
        final File vDest = File.createTempFile(_FILE_PREFIX, ".png");
        final String vCmd[]  = {
            _FFMPEG_PATH_NAME,
            _HIDE_BANNER,
            
            // Input file
            "-i",
            pSrcFile.getAbsolutePath(),
            
            // Larger files are sampled at 5 seconds, smaller ones at the start
            "-ss", (vImgLen > _SMALL_VIDEO_THRESHOLD) ? "00:00:05.00" : "00:00:00.00", 
            "-vframes",
            "1", // number of frames
            
            "-c:v", // Specify video codec name
            "png", // 
            "-y", // overwrite output files
            vDest.getAbsolutePath()
        };
        // Success is judged by a non-empty output file, not by exit status. On failure the empty
        // temporary file is deleted and the captured lines go into the exception.
        final String[] vLines = CliUtil2.executeCommand(_LONG_TIMEOUT_MILLISEC, vCmd);
        if (vDest.exists() && (vDest.length() != 0L)) {
            // Success ? - Return cached file
        } else {
            // Failure - Throw Exception
            vDest.delete();
            throw ImageUtil.createIOException(pSrcFile, vLines);
        }
        return vDest;
    }
    
    static File thumbnailNow(final File pSrcFile, 
                             final int pMaxWidth, 
                             final int pMaxHeight, 
                             final boolean pFast,
                             final Dimension pInOutDstDim) 
    throws IOException 
    {
        if (! _HAS_CONVERT_CLI) { 
            // Not available - Cannot extract
            throw new IOException("FFmpeg not available"); // EXIT:
        }
        // The width is put in the temporary file's prefix. The file is handed to the caller, who
        // owns its deletion.
        final File vDest = File.createTempFile(_FILE_PREFIX + pMaxWidth + '-', ".png");
        final CliUtil2.Receiver vReceiver = new CliUtil2.Receiver();
        final long vImgLen = pSrcFile.length(); 
        final String vCmd[]  = {
            _FFMPEG_PATH_NAME, 
            // Suppress the banner output
            _HIDE_BANNER,
            
            // Input file
            "-i",
            pSrcFile.getAbsolutePath(),
            
            // Specify time offset to seek to or capture - Extract snapshot frame at specified scaled size
            "-ss", (vImgLen > _SMALL_VIDEO_THRESHOLD) ? "00:00:05.00" : "00:00:00.00", 
            
            // Number of frames to store into the output file
            "-vframes",
            "1",
            
            // Create a video filter that preserves the Aspect Ratio and scales to the max width
            // when it is not less than the max height, otherwise to the max height.
            "-vf", (pMaxWidth >= pMaxHeight ? "scale=" + pMaxWidth + ":-1" : "scale=-1:" + pMaxHeight),
            
            "-c:v",  // Specify video codec name
            "png",   // 
            "-y",    // overwrite output files
            vDest.getAbsolutePath()
        };
        // Here the receiver collects the error lines, and those lines are parsed for a size after
        // success.
        final String[] vLines = CliUtil2.executeCommand(_LONG_TIMEOUT_MILLISEC, vReceiver, vCmd);
        if (vDest.exists() && (vDest.length() != 0L)) {
            // Success ? - Return cached file
            if (pInOutDstDim != null) {
                // The size copied is from the first video stream line in ffmpeg's output, and it
                // is written into the caller's Dimension only when one was supplied.
                final Dimension vDstDim = _parseVideoDimension(vReceiver.vCliErrorLines);
                if (vDstDim != null) {
                    pInOutDstDim.width = vDstDim.width;
                    pInOutDstDim.height = vDstDim.height;
                } else { 
                    pInOutDstDim.width = -1;
                    pInOutDstDim.height = -1;
                }
            }
        } else {
            // Failure - Throw Exception
            vDest.delete();
            throw ImageUtil.createIOException(pSrcFile, vLines);
        }
        return vDest;
    }
    
    static String getImageMetaInfoText(final File pSrcFile) {
        if (! _HAS_IDENTIFY_CLI) {
            return null; // EXIT:
        }
        // Output consists of "key=value" lines grouped in [FORMAT] and [STREAM] sections
        final String[] vCommand = new String[] {
            _FFPROBE_PATH_NAME,
            _HIDE_BANNER,
            "-pretty",
            "-show_format",
            "-show_streams",
            pSrcFile.getAbsolutePath()
        };
        final String[] vLines = CliUtil2.executeCommand(_LONG_TIMEOUT_MILLISEC, vCommand);
        // The map is case-insensitive and sorted, so the table lists keys alphabetically. A key
        // seen again, for example in a second stream section, replaces the earlier value.
        final Map<String, String> vKeyValueMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        boolean vIsRequireStart = true;
        for (final String vLine : vLines) {
            // Only the first "[STREAM]" header is skipped. Lines before it, such as those of the
            // format section, are parsed as well, and other bracket lines have no '=' so they fall
            // through.
            if (vIsRequireStart && "[STREAM]".equals(vLine)) {
                // First stream section reached
                vIsRequireStart = false;
            } 
            else {
                final int vEqualIdx = vLine.indexOf('=');
                if (vEqualIdx != -1) {
                    // Keys are lowered before filtering so the "tag:" and "disposition:" prefix
                    // tests and the later key removals compare in lower case.
                    final String vKey = vLine.substring(0, vEqualIdx).trim().toLowerCase();
                    final String vValue = vLine.substring(vEqualIdx + 1).trim();
                    // Filter out: "tag:" and "disposition:" keys
                    if (! (StrUtil.startsWith(vKey, "tag:", "disposition:") || ImageUtil.isUnwantedMetadata(vValue))) { 
                        vKeyValueMap.put(vKey, vValue);
                    } else {
                        // Ignore unwanted Metadata
                    }
                }
            }
        }
        // Keys listed in the shared unwanted-key lists are dropped after parsing, whichever
        // section they came from.
        vKeyValueMap.keySet().removeAll(ImageUtil.UNWANTED_METADATA_KEY_LIST);
        vKeyValueMap.keySet().removeAll(ImageUtil.UNWANTED_MOTION_METADATA_KEY_LIST);
        // This runs ffmpeg once more to label the table with its version; without ffmpeg the label
        // is just "via ".
        final String vName = Concat.toStr("via ", FfmpegUtil.getVersion());
        return HtmlUtil.htmlTabularize(vName, vKeyValueMap);
    }

}
