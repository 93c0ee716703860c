/*
 * Static helpers for ARGB pixels and images: channel extraction and packing, failure checks for
 * parsed dimensions, filters for unwanted metadata values, averaging and 5-bit down-sampling of
 * pixels, and the GWorld scratch surface. GWorld keeps one VolatileImage and its Graphics2D,
 * enlarging them when a bigger area is requested and clearing and reconfiguring them on every
 * accommodate call, so accommodate has to come before getGraphics2D or getVolatileImage. The
 * quadrant helpers read a 16x16 row-major array of 256 ARGB ints.
 */
package oz.zomg.fileaxy._common.gui.image;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.ImageCapabilities;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.util.GraphicalUtil;
import oz.zomg.fileaxy._common.io.util.ExtensionsUtil;

public class ImageUtil implements Design.Utility
{
    @SuppressWarnings("JavadocReference")
    public static final Dimension FAILED_PARSE_DIMENSION = new Dimension(-4, -3);


	private ImageUtil() {}


    public static boolean isFailedParse(int w, int h) {
        // Both sides must be negative; a dimension with only one negative side does not count as
        // failed.
        return (w < 0) && (h < 0);
    }

	public static boolean isFailed(final Dimension kDimension) {
		// Null, this exact constant, or any dimension with both sides negative counts as failed.
		return ((kDimension == null || kDimension == FAILED_PARSE_DIMENSION)
                || (kDimension.width < 0) && (kDimension.height < 0));
	}


	public static int getAlp(final int pArgb) {
		// The unsigned shift gives 0 to 255, so 0x80FF0000 yields 128 rather than a negative
		// value.
		return (pArgb >>> 24);
	}


	public static int getRed(final int pArgb) {
		return (pArgb & 0x00ff0000) >> 16;
	}

	public static int getGrn(final int pArgb) {
		return (pArgb & 0x0000ff00) >> 8;
	}

	public static int getBlu(final int pArgb) {
		return pArgb & 0x000000ff;
	}


	private static int getArgbPixel(final byte kAlp, final byte kRed, final byte kGrn, final byte kBlu) {
		// Each byte is masked with 0xFF before shifting, so (byte)0x80 adds 0x80 to its channel
		// instead of sign-extending into the higher bits.
		return (kAlp & 0xFF) << 24 | (kRed & 0xFF) << 16 | (kGrn & 0xFF) << 8 | (kBlu & 0xFF);
	}


	//<editor-fold desc="METADATA">
	public static final List<String> UNWANTED_METADATA_KEY_LIST = Arrays.asList(
			"", "base filename", "class", "date", "elapsed time", "filename", "filesize", "geometry",
			"height", "image", "pixels per second", "mvg", "signature", "size", "stref", "tainted",
			"user time", "verbose", "version", "width", "xapmm");
	public static final List<String> UNWANTED_MOTION_METADATA_KEY_LIST = Arrays.asList(
																"codec_tag", "codec_tag_string", "codec_type",
																"index", "id",
																"duration_ts",
																"probe_score");
	/**
	 * Entries are lower case because lookups lower-case the value first.
	 */
	private static final Set<String> _UNWANTED_METADATA_VALUES_SET = new HashSet<>(
			Arrays.asList("", "0", "0.0", "0.00 (0.0000)", "0 (0)", "0/0", "0:1", "0x00", "0x0000",
					"00:00:00:00", "0:00:00.000000", "[0][0][0][0]", "n/a", "none", "undefined", "unknown", "default"));

	public static boolean isUnwantedMetadata(final String pValue) {
		// pValue must not be null; matching ignores case, so "N/A" and "Unknown" are both
		// unwanted.
		return _UNWANTED_METADATA_VALUES_SET.contains(pValue.toLowerCase());
	}


	public static long approxMemorySize(final Dimension pFullImageDimension) {
		// Four bytes per pixel, with the long cast done before the multiplication so that a
		// 50000x50000 image (10,000,000,000 bytes) does not overflow int.
		return (long) pFullImageDimension.width * pFullImageDimension.height * 4;
	}
	//</editor-fold>


	/*===========*
	 * RESAMPLING ROUTINES:
	 *===========*/
	static boolean isResizeNeeded(final BufferedImage pImage, final int pMaxImageW, final int pMaxImageH,
	                                      final boolean pAlpha, final boolean pIsAffineScaled)
	{
		// True when either side exceeds its bound, when affine scaling is asked for, or when
		// pAlpha is false; a 100x100 image with 200x200 bounds, alpha and no affine scaling needs
		// no resize.
		return (pImage.getWidth() > pMaxImageW || pImage.getHeight() > pMaxImageH) || pIsAffineScaled || !pAlpha;
	}

	public boolean isBetterHandledByImage(final File kFile) {
		// The extension is compared with its leading dot, ignoring case.
		return ".gif".equalsIgnoreCase(ExtensionsUtil.getExtension(kFile));
	}


	/*===========*
	 * QUADRANT AVERAGES OF A 16x16 ARGB PIXEL ARRAY
	 *===========*/
	public static int calculateArgb_ULQuadrant16x16(final int[] pArgbPixels) {
		// Quadrant starts are offsets in the 16x16 grid: 8 is column 8 of row 0, 128 is row 8, and
		// 136 is row 8, column 8.
		return _calculateQuadrantArgb(0, pArgbPixels);
	}

	public static int calculateArgb_URQuadrant16x16(final int[] pArgbPixels) {
		return _calculateQuadrantArgb(8, pArgbPixels);
	}

	public static int calculateArgb_LLQuadrant16x16(final int[] pArgbPixels) {
		return _calculateQuadrantArgb(128, pArgbPixels);
	}

	public static int calculateArgb_LRQuadrant16x16(final int[] pArgbPixels) {
		return _calculateQuadrantArgb(136, pArgbPixels);
	}

	// averages the pixels with non-zero alpha of the 8x8 block starting at the given index,
	// result is opaque; -1 when every pixel is fully transparent
	private static int _calculateQuadrantArgb(final int pStartIndex, final int[] pArgbPixels) {
		int count = 0;
		int redSum = 0;
		int grnSum = 0;
		int bluSum = 0;
		final int kEndIndex = pStartIndex + 128;
		// Eight rows of eight pixels, stepping 16 to the next row; the lower-right block ends at
		// index 255.
		for (int rowStart = pStartIndex; rowStart < kEndIndex; rowStart += 16) {
			final int kRowEnd = rowStart + 8;
			for (int index = rowStart; index < kRowEnd; index++) {
				final int kArgb = pArgbPixels[index];
				if ((kArgb & 0xff000000) != 0) {
					redSum += (kArgb & 0x00ff0000) >> 16;
					grnSum += (kArgb & 0x0000ff00) >> 8;
					bluSum += kArgb & 0x000000ff;
					count++;
				}
			}
		}
		if (count != 0) {
			// For example, 0xFF102030 and 0x80304050 average to 0xFF203040; -1 has the same bits
			// as opaque white 0xFFFFFFFF.
			return 0xff000000 | (redSum / count & 0xff) << 16 | (grnSum / count & 0xff) << 8 | bluSum / count & 0xff;
		}
		return -1;
	}


	// averages the given pixels with non-zero alpha, result is opaque; -1 when all are fully transparent
	public static int averageArgbXY(final int pArgb0, final int pArgb1, final int pArgb2, final int pArgb3) {
		int count = 0;
		int redSum = 0;
		int grnSum = 0;
		int bluSum = 0;
		// A pixel counts whenever its alpha byte is not zero, whatever its opacity.
		if ((pArgb0 & 0xff000000) != 0) {
			redSum += (pArgb0 & 0x00ff0000) >> 16;
			grnSum += (pArgb0 & 0x0000ff00) >> 8;
			bluSum += pArgb0 & 0x000000ff;
			count++;
		}
		if ((pArgb1 & 0xff000000) != 0) {
			redSum += (pArgb1 & 0x00ff0000) >> 16;
			grnSum += (pArgb1 & 0x0000ff00) >> 8;
			bluSum += pArgb1 & 0x000000ff;
			count++;
		}
		if ((pArgb2 & 0xff000000) != 0) {
			redSum += (pArgb2 & 0x00ff0000) >> 16;
			grnSum += (pArgb2 & 0x0000ff00) >> 8;
			bluSum += pArgb2 & 0x000000ff;
			count++;
		}
		if ((pArgb3 & 0xff000000) != 0) {
			redSum += (pArgb3 & 0x00ff0000) >> 16;
			grnSum += (pArgb3 & 0x0000ff00) >> 8;
			bluSum += pArgb3 & 0x000000ff;
			count++;
		}
		if (count != 0) {
			return 0xff000000 | (redSum / count & 0xff) << 16 | (grnSum / count & 0xff) << 8 | bluSum / count & 0xff;
		}
		return -1;
	}


	// packs four pixels as 15-bit RGB values into one long
	public static long downSampleChannel8To5(final int pArgb0, final int pArgb1, final int pArgb2, final int pArgb3) {
		// Pixels are stored in the order 0, 2, 1, 3 from the highest 16 bits down, and each fits
		// in 15 bits, so no sign bits spread through the long.
		return (long) _downSampleChannel8To5(pArgb0) << 48 | (long) _downSampleChannel8To5(pArgb2) << 32
				| (long) _downSampleChannel8To5(pArgb1) << 16 | _downSampleChannel8To5(pArgb3);
	}

	private static short _downSampleChannel8To5(final int pArgb) {
		// Keeps the top five bits of each channel: 0xFFFF8000 gives red 31, green 16 and blue 0,
		// so 31<<10 | 16<<5 = 0x7E00.
		return (short) ((pArgb & 0x00ff0000) >> 19 << 10 | (pArgb & 0x0000ff00) >> 11 << 5 | (pArgb & 0x000000ff) >> 3);
	}


	/*===========*
	 * SCRATCH DRAWING SURFACE
	 *===========*/
	static class GWorld {
		private static final int _STARTING_GWORLD_HxW = 512;
		private VolatileImage mScratchVolatileImage = null;
		private Graphics2D mScratchG2d = null;

		GWorld accommodate(final int pMaxImageW, final int pMaxImageH, final boolean pHighQuality) {
			// Never smaller than 512 on a side, growing with the requested maximum.
			final int w = Math.max(_STARTING_GWORLD_HxW, pMaxImageW);
			final int h = Math.max(_STARTING_GWORLD_HxW, pMaxImageH);
			if (mScratchVolatileImage == null || mScratchVolatileImage.getWidth() < w
					|| mScratchVolatileImage.getHeight() < h) {
				if (mScratchG2d != null) {
					// The old graphics context is released before the surface it draws on is
					// replaced.
					mScratchG2d.dispose();
				}
				final GraphicsConfiguration kConfiguration = GraphicsEnvironment.getLocalGraphicsEnvironment()
						.getDefaultScreenDevice().getDefaultConfiguration();
				try {
					// An accelerated surface is requested first; if that throws AWTException, a
					// surface with default capabilities is made instead.
					mScratchVolatileImage = kConfiguration.createCompatibleVolatileImage(w, h,
							new ImageCapabilities(true));
				} catch (final AWTException x) {
					// no accelerated surface available
					mScratchVolatileImage = kConfiguration.createCompatibleVolatileImage(w, h);
				}
				mScratchG2d = mScratchVolatileImage.createGraphics();
			}
			// Only the w x h area is cleared, so pixels outside it remain from earlier calls on an
			// enlarged surface.
			mScratchG2d.clearRect(0, 0, w, h);
			// The same flag is passed for both quality settings of GraphicalUtil.setRenderQuality.
			GraphicalUtil.setRenderQuality(mScratchG2d, pHighQuality, pHighQuality);
			return this;
		}

		Graphics2D getGraphics2D() {
			return mScratchG2d;
		}

		VolatileImage getVolatileImage() {
			return mScratchVolatileImage;
		}
	}


	public static IOException createIOException(final File kFile, final String[] kMessages) {
		// The file's absolute path is joined to the first message with '='; an empty array gives a
		// generic decode message instead, and a null array throws.
		final String kText = (kMessages.length != 0)
				? kFile.getAbsolutePath() + '=' + kMessages[0]
				: "FAILED DECODE @ " + kFile;
		return new IOException(kText);
	}
}
