/*
 * Shows the file names inside a zip archive as a text preview, reusing TextIcon's painting through
 * its protected byte-array constructor.
 */
package oz.zomg.fileaxy._common.gui.icon;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oz.zomg.fileaxy._common.util.Fn;

public class ZipIcon extends TextIcon 
{
	private static final int _PREVIEW_LENGTH = 4096;
	
	
	// - C O N S T R U C T ---------------------------------------------------------------------------------------------
	
	public ZipIcon(File aFile, int aWidth, int aHeight, boolean aShouldRenderTextSmall) {
		super(_readDir(aFile, _PREVIEW_LENGTH), aWidth, aHeight, aShouldRenderTextSmall);
	}
	
	/**
	 * Keeps non-directory entries in archive order, drops names containing "/._" or ending in
	 * "/.DS_Store", stops after 64 names and joins them with LF so each name becomes one painted
	 * line; non-ASCII characters are replaced during encoding.
	 */
	private static byte[] _readDir(final File aFile, int aLength) {
		try (final ZipFile xZip = new ZipFile(aFile, ZipFile.OPEN_READ);) {
			final String xListing = xZip.stream()
						.filter(Fn.not(ZipEntry::isDirectory))
						.map(ZipEntry::getName)
						.filter(e -> !e.contains("/._"))
						.filter(e -> !e.endsWith("/.DS_Store"))
						.limit(64)
						.collect(Collectors.joining("\n"))
						;
			return xListing.getBytes(StandardCharsets.US_ASCII);
		} catch (IOException aE) {
			// Any failure to open or read the archive shows the shared read-error text instead.
			return ERROR_MSG;
		}
	}
	
}
