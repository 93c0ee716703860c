/*
 * Adapts the sips helpers to the image-creator contract through one shared instance. Availability
 * and readable extensions come straight from MacSipsUtil. Dimension and metadata queries run only
 * after a readability check and a check for an earlier failure. Full and thumbnail decoding have
 * sips write a temporary PNG, decode it with ImageFactory2 and then delete it. A file whose decode
 * gives no image, or whose dimension query reports failure, is passed to setFailed, and isFailure
 * or isAttempt is checked first on later calls.
 */
package oz.zomg.fileaxy._common.gui.image.sips;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.image.AbstractBuffImageCreator;
import oz.zomg.fileaxy._common.gui.image.ImageFactory2;
import oz.zomg.fileaxy._common.gui.image.ImageUtil;
import oz.zomg.fileaxy._common.service.Cancel;

/**
 * Image creator backed by the MacOS "sips" tool.
 */
public class MacSipsBiCreator extends AbstractBuffImageCreator implements Design.Singleton {

    public static final MacSipsBiCreator INSTANCE = new MacSipsBiCreator();

    /**
     * Each sips extension is stored in all-lower and all-upper case, so ".jpg" and ".JPG" match
     * but a mixed-case ".Jpg" does not; off MacOS the source array is empty, so nothing matches.
     */
    private static final Set<String> _READABLE_EXTENSION_SET;
    static {
        String[] sipsExtensions = MacSipsUtil.getReadableExtensions();

        // The capacity is twice the extension count because each extension adds two entries.
        _READABLE_EXTENSION_SET = new HashSet<String>(2 * sipsExtensions.length);
        for (String sipsEncoding : sipsExtensions) {
            _READABLE_EXTENSION_SET.add(sipsEncoding.toLowerCase().intern());
            _READABLE_EXTENSION_SET.add(sipsEncoding.toUpperCase().intern());
        }
    }

    private MacSipsBiCreator() {
        super();
    }

    // Inherited
    @Override
    public boolean isAvailable() {
        return MacSipsUtil.IS_USABLE;
    }

    @Override
    public String[] getReadableExtensions() {
        return MacSipsUtil.getReadableExtensions();
    }

    @Override
    public boolean isReadableKind(String fileExtension) {
        return _READABLE_EXTENSION_SET.contains(fileExtension);
    }

    @Override
    public Dimension getImageDimension(File imageFile) {
        if (!imageFile.canRead()) { return null; }

        if (isFailure(imageFile)) { return null; }

        Dimension dim = MacSipsUtil.getImageDimension(imageFile);
        // A failed parse is still returned to the caller after the file has been marked.
        if (ImageUtil.isFailed(dim) ) {
            setFailed(imageFile);
        }
        return dim;
    }

    @Override
    public String getImageMetaInfoText(File imageFile) {
        if (!imageFile.canRead()) { return null; }

        if (isFailure(imageFile)) { return null; }

        return MacSipsUtil.getImageMetaInfoText(imageFile);
    }

    @Override
    public BufferedImage createBuffImage(File imageFile, Cancel.Cancelable switchCancel) {
        if (!isAttempt(imageFile)) {
            return null;
        }

        File pngFile = null;
        BufferedImage img = null;
        // An IOException from conversion or decoding leaves img null, and the check below turns
        // that into a failure mark.
        try {
            pngFile = MacSipsUtil.convertToPngNow(imageFile);
            img = ImageFactory2.createBufferedImage(pngFile);
            pngFile.delete();

        } catch (IOException ex) {
            // ignore
        }
        if (img == null) {
            setFailed(imageFile);
        }
        return img;
    }

    @Override
    public BufferedImage createResizedBuffImage(File srcImageFile, int maxThumbSize, int maxThumbSizeHiRes,
            boolean isHiRes, Dimension origRez, Cancel.Cancelable cancel) {
        if (!isAttempt(srcImageFile)) {
            return null;
        }

        File thumbFile = null;
        BufferedImage img = null;
        try {
            thumbFile = MacSipsUtil.thumbnailNow(srcImageFile, maxThumbSize, maxThumbSizeHiRes, isHiRes, origRez);
            img = ImageFactory2.createBufferedImage(thumbFile);
            thumbFile.delete();

        } catch (IOException ex) {
            // ignore
        }
        if (img == null) {
            setFailed(srcImageFile);
        }
        return img;
    }

}
