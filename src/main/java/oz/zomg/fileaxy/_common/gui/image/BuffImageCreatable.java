package oz.zomg.fileaxy._common.gui.image;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import oz.zomg.fileaxy._common.service.Cancel;

public interface BuffImageCreatable {
    // An instance of its own: AwtBuffImageCreator.INSTANCE would still be null here whenever that
    // class is initialized first, as its initialization starts this interface's before setting it.
    BuffImageCreatable DEFAULT = new AwtBuffImageCreator();

    boolean isAvailable();

    String[] getReadableExtensions();

    boolean isReadableKind(String extension);

    // Per-file failure bookkeeping, kept per instance of a creator
    boolean isFailure(File f);
    void setFailed(File f);
    void clearFailed(File f);

    Dimension getImageDimension(File file);
    String getImageMetaInfoText(File file);

    BufferedImage createBuffImage(File f, Cancel.Cancelable cancelable);

    /**
     * True only for a readable file with no recorded failure for its current version.
     */
    default boolean isAttempt(File f) {
        return Files.isReadable(f.toPath()) && !isFailure(f);
    }

    default BufferedImage createResizedBuffImage(
        File f,
        int maxWidth,
        int maxHeight,
        boolean keepAspect,
        Dimension imgDim,
        Cancel.Cancelable cancelable)
    {
        // The cancelable is only passed on; this default never checks it itself.
        BufferedImage bimg = createBuffImage(f, cancelable);
        if (bimg != null) {
            // imgDim is written only when an image was created; on null it stays as given.
            if (imgDim != null) {
                // Use of [imgDim] is just to inform UI of the full-size width x height
                // before any resize.
                imgDim.width = bimg.getWidth();
                imgDim.height = bimg.getHeight();
            }
            // When no resize is needed, the created image itself is returned.
            if (ImageUtil.isResizeNeeded(bimg, maxWidth, maxHeight,
                keepAspect, false)
                )
            {
                bimg = ImageFactory2.createResizedBufferedImage(bimg,
                    maxWidth, maxHeight, keepAspect, false);
            }
            return bimg;
        }
        return null;
    }
}
