/*
 * Reads images through Java's ImageIO, via ImageFactory2, for dimensions, meta text and full or
 * resized BufferedImages. Each entry point first skips unreadable files and files already marked
 * failed. It then marks the file failed when the dimension parse or the image creation fails, so
 * later calls skip it until it changes. Meta text failures are not recorded.
 */
package oz.zomg.fileaxy._common.gui.image;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import oz.zomg.fileaxy._common.io.util.ExtensionsUtil;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;

public class AwtBuffImageCreator extends AbstractBuffImageCreator {
    //////////////////////////////////////////////////////////////////////////////////////
    // File size above which an AWT/Swing thumbnail would be punted; set to the max,
    // so effectively no file is punted by size.
    protected static final long AWT_THUMBNAIL_PUNT_FILE_SIZE = Long.MAX_VALUE;
    //////////////////////////////////////////////////////////////////////////////////////

    public static final AwtBuffImageCreator INSTANCE = new AwtBuffImageCreator();

    @SuppressWarnings("SameReturnValue")
    @Override public boolean isAvailable() {
        return true;
    }

    // Extensions readable by ImageIO, lowercased, dot-prefixed, distinct and sorted
    @Override public String[] getReadableExtensions() {
        // ImageIO may list a suffix in several cases, e.g. "JPG" and "jpg"; both become ".jpg" and
        // distinct keeps one.
        return Stream.of(ImageIO.getReaderFileSuffixes())
            .map(String::toLowerCase)
            .map(ext -> Concat.toStr(".", ext))
            .distinct()
            .sorted()
            .toArray(StrUtil.ARRAY_FACTORY);
    }

    @Override public boolean isReadableKind(String extension) {
        // Answered by ExtensionsUtil's image test, not by the ImageIO suffix list above.
        return ExtensionsUtil.isImageExtension(extension);
    }

    AwtBuffImageCreator() {
    }

    @Override
    public Dimension getImageDimension(File file) {
        if (!file.canRead() || isFailure(file))
            return null;
        Dimension dim = ImageFactory2.getImageDimension(file);
        if (ImageUtil.isFailed(dim)) {
            // Failed parse dimension - do not attempt again for this file version
            setFailed(file);
            // Returning the failed sentinel rather than null lets callers tell a parse failure
            // from an unreadable or skipped file.
            return ImageUtil.FAILED_PARSE_DIMENSION; // More informative than null perhaps
        }
        return dim;
    }

    @Override
    public String getImageMetaInfoText(File file) {
        if (!file.canRead() || isFailure(file))
            return null;
        return ImageFactory2.getImageMetaInfoText(file);
    }

    @Override
    public BufferedImage createBuffImage(File f, Cancel.Cancelable cancelable) {
        if (!isAttempt(f))
            return null;
        BufferedImage bimg = ImageFactory2.createBufferedImage(f);
        if (bimg == null) {
            // Remember failure to skip future attempts
            setFailed(f);
        }
        return bimg;
    }

    @Override
    public BufferedImage createResizedBuffImage(
        File f,
        int maxWidth,
        int maxHeight,
        boolean keepAspect,
        Dimension imgDim,
        Cancel.Cancelable cancelable)
    {
        if (!isAttempt(f))
            return null;
        // The interface default calls this class's createBuffImage, which repeats the readable and
        // failure check and marks a null decode failed before any resize; a null here also covers
        // that case.
        BufferedImage bimg = super.createResizedBuffImage(f, maxWidth, maxHeight, keepAspect, imgDim, cancelable);
        if (bimg == null) {
            setFailed(f);
        }
        return bimg;
    }


}
