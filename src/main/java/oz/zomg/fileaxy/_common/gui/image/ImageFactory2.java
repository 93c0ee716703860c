/*
 * Loads images from URIs, files and byte arrays, scales them through a per-thread scratch drawing
 * surface, reads their size and Image I/O metadata, and encodes them as JPEG or PNG bytes.
 * Resizing draws into the thread's ImageUtil.GWorld and then copies a snapshot of it into a new
 * BufferedImage of the target size, so successive calls on one thread reuse the same surface.
 * Metadata text is built by gathering each reader's metadata trees into a case-insensitive map and
 * turning them into HTML tables. Most read and encode paths catch I/O failures, print a message,
 * and return null, an empty map or an empty string. Creatable lets a holder either keep a ready
 * image (ImageRetainer) or load one from a URI on each call (UriImageCreator).
 */
package oz.zomg.fileaxy._common.gui.image;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.Icon;

import org.w3c.dom.Node;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.util.GraphicalUtil;
import oz.zomg.fileaxy._common.io.util.ExtensionsUtil;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.StrUtil;

@SuppressWarnings("WeakerAccess")
public class ImageFactory2 implements Design.Factory
{
	// one scratch drawing surface per thread
	private static final ThreadLocal<ImageUtil.GWorld> _THREAD_LOCAL_GW = ThreadLocal.withInitial(ImageUtil.GWorld::new);


	private ImageFactory2() {}


    @FunctionalInterface
    public interface Creatable
    {
        /**
         * May return null, since UriImageCreator passes on a failed load and ImageRetainer returns
         * whatever it was given.
         */
        Image create();
    }


	// READ
    public static Image createImage(URI kImageUri) {
        try {
            // The whole resource is read into memory first, so the Toolkit decodes from bytes
            // rather than from the URI; any exception while reading prints a message and yields
            // null.
            final byte[] kImageBytes = IoUtil.readFullyBytes(kImageUri);
            return Toolkit.getDefaultToolkit().createImage(kImageBytes);
        } catch (final Exception x) {
            System.err.println(ImageFactory2.class + " read failed @ " + kImageUri);
        }
        return null;
    }

	//<editor-fold desc="BUFFERED IMAGE">
	public static BufferedImage createBufferedImage(final File kImageFile)
	{
		// Missing or unreadable files return null quietly instead of going through the exception
		// path below.
		if (!Files.isReadable(kImageFile.toPath())) {
			return null;
		}

		try {
			// ImageIO.read also returns null when no registered reader recognizes the format, so
			// null here covers missing, unsupported and undecodable files alike.
			return ImageIO.read(kImageFile);
		} catch (final Exception x) {
			System.err.println(ImageFactory2.class + " read failed @ " + kImageFile.getAbsolutePath());
		}

		return null;
	}


	public static BufferedImage createBufferedImage(final byte[] kImageBytes)
	{
		// A null array throws while the stream is being created, and the catch below turns that
		// into a null result, as it does for data no reader recognizes.
		try (final ByteArrayInputStream bais = new ByteArrayInputStream(kImageBytes)) {
			return ImageIO.read(bais);
		} catch (final Exception x) {
			// unreadable image data
		}
		return null;
	}


	// FACTORY
	public static BufferedImage createBufferedImage(final Icon kImageIcon, final int pImageType) {
		// The icon's width and height must be positive, or the BufferedImage constructor throws;
		// the icon is painted at the origin with no component.
		final int w = kImageIcon.getIconWidth();
		final int h = kImageIcon.getIconHeight();
		BufferedImage image = new BufferedImage(w, h, pImageType);
		kImageIcon.paintIcon(null, image.getGraphics(), 0, 0);
		return image;
	}


	public static BufferedImage createResizedBufferedImage(final BufferedImage kImage,
	                                                       final int pMaxImageW, final int pMaxImageH,
	                                                       final boolean pHasAlpha)
	{
		// _IS_AFFINE_SCALED is false, so this overload always takes the aspect-preserving branch.
		return createResizedBufferedImage(kImage, pMaxImageW, pMaxImageH, pHasAlpha, _IS_AFFINE_SCALED);
	}


	public static BufferedImage createResizedBufferedImage(final BufferedImage kImage,
	                                                       final int pMaxImageW, final int pMaxImageH,
	                                                       final boolean pHasAlpha,
	                                                       final boolean pIsAffineScaled)
	{
		assert (kImage != null);

        final int w;
        final int h;
        // Without affine scaling the target size comes from GraphicalUtil.calculateDimension for
        // this image and these bounds; with it, the image is stretched to exactly the bounds, so a
        // 400x100 source and 200x200 bounds yield 200x200.
        if (!pIsAffineScaled) {
            final Dimension kResizeDimension = GraphicalUtil
                    .calculateDimension(kImage, pMaxImageW, pMaxImageH);
            w = kResizeDimension.width;
            h = kResizeDimension.height;
        } else {
            w = pMaxImageW;
            h = pMaxImageH;
        }

		// The scratch surface is at least 512 on each side and keeps its size from earlier calls,
		// so only its top-left w x h part is meaningful here.
		final ImageUtil.GWorld sGW = _THREAD_LOCAL_GW.get().accommodate(pMaxImageW, pMaxImageH, pHasAlpha);
		final Graphics2D g2d = sGW.getGraphics2D();

		// An OutOfMemoryError while scaling a large source is caught, so the caller still gets an
		// image of the target size, marked with a cross instead of content.
		try {
			g2d.drawImage(kImage, 0, 0, w, h, null);
		} catch (final OutOfMemoryError x) {
			g2d.clearRect(0, 0, w, h); // draw a red X
			g2d.setColor(Color.RED);
			g2d.drawLine(0, 0, w, h);
			g2d.drawLine(0, h, w, 0);
		}

		// pHasAlpha selects 32-bit TYPE_INT_RGB; false selects 16-bit 5-6-5 TYPE_USHORT_565_RGB,
		// which halves the memory per pixel.
		final BufferedImage scresized = new BufferedImage(w, h, pHasAlpha? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_USHORT_565_RGB);
		final Graphics2D finalGraphics2D = scresized.createGraphics();

		// getSnapshot copies the whole scratch surface, which is at least 512x512, and drawing it
		// at the origin into the w x h target keeps only the scaled area.
		finalGraphics2D.drawImage(sGW.getVolatileImage().getSnapshot(), 0, 0, null);

		finalGraphics2D.dispose();
		return scresized;
	}


	/**
	 * A BufferedImage answers from its color model directly; any other image has one pixel grabbed
	 * with forceRGB false, so the grabber reports the source's own color model.
	 */
	private static boolean _hasAlphaPixels(final Image pImage) {
		if (pImage instanceof BufferedImage) { // avoids creating raster and transferring pixel data
			return ((BufferedImage)pImage).getColorModel().hasAlpha();
		} else {
			PixelGrabber pixelGrabber = new PixelGrabber(pImage, 0, 0, 1, 1, false);
			try {
				pixelGrabber.grabPixels();
			} catch (InterruptedException ignored) {
			}
			ColorModel colorModel = pixelGrabber.getColorModel();
			// The color model stays null when the grab was interrupted or did not finish, and that
			// case counts as no alpha.
			return (colorModel != null)? colorModel.hasAlpha() : false;
		}
	}
	//</editor-fold>


	//<editor-fold desc="META INFO">
	// ---------------------------------------------------------------------------------------------
	public static Dimension getImageDimension(final File kImageFile)
	{
		// The extension keeps its leading dot, so it is stripped to the bare suffix that Image I/O
		// looks readers up by.
		final String ext = ExtensionsUtil.getExtension(kImageFile.getName());
		final String suffix = (!ext.isEmpty()) ? (ext.substring(1)) : ("");
		if (!suffix.isEmpty() && kImageFile.exists()) {
			// Readers registered for the suffix are tried in turn; the first one that opens the
			// file returns the size of its first image, and a failing reader is logged before the
			// next is tried.
			for (Iterator iter = ImageIO.getImageReadersBySuffix(suffix); iter.hasNext();) {
				ImageReader reader = (ImageReader)iter.next();
				try {
					// A fresh stream is opened for each reader because an earlier reader may
					// already have consumed the previous one.
					try (ImageInputStream stream = ImageIO.createImageInputStream(kImageFile)) {
						if (stream != null) {
							// Seek-forward-only input is enough because only header sizes are
							// read, without decoding pixels.
							reader.setInput(stream, true);

							int minIndex = reader.getMinIndex();
							return new Dimension(reader.getWidth(minIndex), reader.getHeight(minIndex));
						}
					}
				} catch (final IIOException x) {
					System.err.println(ImageFactory2.class + " <== " + x.getMessage()
							+ " @ " + kImageFile.getAbsolutePath());
                } catch (IOException ex) {
					ex.printStackTrace();
				} finally {
					// The reader is disposed in finally, so this also runs after the return above.
					reader.dispose();
				}
			}
		}
		// Null when the file has no extension, does not exist, or no reader could report a size.
		return null;
	}


	/**
	 * Unlike getImageDimension, this does not stop at the first reader, so every reader for the
	 * suffix adds its trees, and a later reader's tree replaces an earlier one with the same
	 * format name.
	 */
	private static Map<String, Node> _getImageMetaInfo(final File kImageFile)
	{
		final Map<String, Node> valueNodeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		final String ext = ExtensionsUtil.getExtension(kImageFile.getName());
		final String suffix = (!ext.isEmpty()) ? (ext.substring(1)) : ("");
		if (!suffix.isEmpty() && kImageFile.exists()) {

			for (Iterator iter = ImageIO.getImageReadersBySuffix(suffix); iter.hasNext();) {
				ImageReader reader = (ImageReader)iter.next();
				try {
					try (ImageInputStream stream = ImageIO.createImageInputStream(kImageFile)) {
						if (stream != null) {
							reader.setInput(stream, false);

							IIOMetadata imageMetadata = reader.getImageMetadata(reader.getMinIndex());

							final String[] formatNames = imageMetadata.getMetadataFormatNames();
							// A reader reporting null format names adds no entries, through the
							// empty StrUtil.NO_STRINGS array.
							for (final String formatName : (formatNames != null)? formatNames : StrUtil.NO_STRINGS) {
								Node metaDataTree = imageMetadata.getAsTree(formatName);
								valueNodeMap.put(formatName, metaDataTree);
							}
						}
					}
				} catch (final IIOException x) {
					System.err.println(ImageFactory2.class + " <== " + x.getMessage()
							+ " @ " + kImageFile.getAbsolutePath());
                } catch (final IOException x) {
					x.printStackTrace();
				} finally {
					reader.dispose();
				}
			}
		}
		return valueNodeMap;
	}


	// ===================================
	// === META INFO PARSING ROUTINES ====
	// ===================================


	public static String getImageMetaInfoText(final File kImageFile)
	{
		// Returns an empty string when no metadata was found; otherwise a header naming the JVM
		// (the vendor's first word, VM name and version) is followed by one HTML table per
		// metadata format.
		final Map<String, Node> imageMetaInfoMap = _getImageMetaInfo(kImageFile);
		if (!imageMetaInfoMap.isEmpty()) {
			final StringBuilder buf = new StringBuilder("<HTML><CENTER>"
					+ "<P><SMALL><I>"
					+ "via "
					+ ' ' + System.getProperty("java.vendor").split("[ ]")[0]
					+ ' ' + System.getProperty("java.vm.name")
					+ ' ' + System.getProperty("java.version")
					+ "</I></SMALL></P>");
			for (Map.Entry<String, Node> entry : imageMetaInfoMap.entrySet()) {
					buf.append(HtmlUtil.htmlTabularize(
                            null,
							entry.getValue(),
                            // at the top level only the standard metadata tree is admitted; palettes are skipped
                            (depth, key) -> (depth != 0 || key.startsWith(_INCLUDE_META_DATA_NODE_NAME))
									&& !key.startsWith("PaletteEntry"),
							key -> {
                                // Keys of the standard tree are shown with an empty label instead
                                // of the format name.
                                return key.startsWith(_INCLUDE_META_DATA_NODE_NAME) ? "" : key;
                            }));
			}
			return buf.toString();
		}
		return "";
	}


	/**
	 * Prefix of the standard Image I/O metadata format name javax_imageio_1.0, the only top-level
	 * tree the HTML output admits.
	 */
	private static final String _INCLUDE_META_DATA_NODE_NAME = "javax_imageio_1.";
	private static final boolean _IS_AFFINE_SCALED = false;
	private static final boolean _IS_EXTRA_META_DATA = false;
	private static final boolean _DEBUG = false;

	//</editor-fold>


	/*===========*
	 * CONTENTS: {PIXELS}, IO -> JPG, PNG
	 *===========*/
    @SuppressWarnings("FieldCanBeLocal")
    private static final ImageTypeSpecifier _32BIT_RGB__IMAGE_TYPE_SPECIFIER;
    @SuppressWarnings("FieldCanBeLocal")
    private static final ImageTypeSpecifier _8BIT_GRAY__IMAGE_TYPE_SPECIFIER;
	static {
        // Both specifiers are built once, when the class is first loaded.
        _32BIT_RGB__IMAGE_TYPE_SPECIFIER = ImageTypeSpecifier
				.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB);
        _8BIT_GRAY__IMAGE_TYPE_SPECIFIER = ImageTypeSpecifier
                .createFromBufferedImageType(BufferedImage.TYPE_BYTE_GRAY);
    }


	private static ImageTypeSpecifier _getSimpleITS(final BufferedImage pImage)
	{
		final ImageTypeSpecifier its;
		// Grey and binary images map to the 8-bit grey specifier; TYPE_INT_RGB and every other
		// type map to 32-bit RGB.
		switch (pImage.getType()) {
			case (BufferedImage.TYPE_BYTE_GRAY):  case (BufferedImage.TYPE_USHORT_GRAY):
            case (BufferedImage.TYPE_BYTE_BINARY):
				its = _8BIT_GRAY__IMAGE_TYPE_SPECIFIER;
				break;
			case (BufferedImage.TYPE_INT_RGB):
				its = _32BIT_RGB__IMAGE_TYPE_SPECIFIER;
				break;
			default:
                its = _32BIT_RGB__IMAGE_TYPE_SPECIFIER;
				break;
		}
		return its;
	}


	public static class ImageRetainer implements Creatable {
		private final Image kImage;

		public ImageRetainer(final Image pImage) {
			kImage = pImage;
		}

		@Override
		public Image create() {
			// Returns the same instance on every call.
			return kImage;
		}
	}


	private static class UriImageCreator implements Creatable {
		private final java.net.URI kImageUri;

		public UriImageCreator(final java.net.URI pImageUri) {
			kImageUri = pImageUri;
		}

		@Override
		public Image create() {
			// Loads again on every call, with no caching, and returns null when reading fails.
			return ImageFactory2.createImage(kImageUri);
		}
	}


	/* PNG : LOSSLESS, includes alpha
	 * JPEG: LOSSY
	 */
	private static byte[] _getCompressedBytes(final BufferedImage image,
											  final String kSaveFormat) {
		byte[] kResultBytes = null;

		try {
			try (ByteArrayOutputStream output = new ByteArrayOutputStream(4096)) {
				// If no writer handles this image and format, ImageIO.write returns false without
				// throwing and the result is an empty array; null is returned only after an
				// IOException.
				ImageIO.write(image, kSaveFormat, output);
				output.flush();

				kResultBytes = output.toByteArray();
			}
		} catch (IOException x) {
			x.printStackTrace();
		}

		return kResultBytes;
	}



	public static byte[] getCompressedJpegBytes(final BufferedImage image) {
		return _getCompressedBytes(image, "jpg");
	}

	public static byte[] getCompressedPngBytes(final BufferedImage image) {
		return _getCompressedBytes(image, "png");
	}


	public static byte[] getCompressedJpegBytes(final BufferedImage image,
												final float kQuality) {
		final IIOImage iioImage = new IIOImage(image, null, null);
		// Takes the first registered JPEG writer; next() throws NoSuchElementException if none is
		// installed.
		final ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// The quality must lie between 0.0 and 1.0, or ImageWriteParam throws
		// IllegalArgumentException.
		param.setCompressionQuality(kQuality);

		byte[] jpegBytesBA = null;
		try {
			try (ByteArrayOutputStream output = new ByteArrayOutputStream(4096)) {
				// The image output stream is closed before toByteArray so that its buffered bytes
				// reach the byte array stream.
				try (ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(output)) {
					writer.setOutput(imageOutputStream);
					// Null stream metadata, and an IIOImage with no thumbnails or metadata, so
					// only pixels are written.
					writer.write(null, iioImage, param);
				}
				output.flush();
				jpegBytesBA = output.toByteArray();
			}
		} catch (IOException x) {
			x.printStackTrace();
		} finally {
			// cleanup
			writer.dispose();
		}
		return jpegBytesBA;
	}
}
