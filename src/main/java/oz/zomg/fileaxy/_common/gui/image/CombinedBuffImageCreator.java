/*
 * Chains several image creators into one, asking them in a fixed order of use until one gives a
 * result for a file. create turns feature flags into that order, and the constructor merges the
 * available creators' extensions into a sorted array and a case-variant lookup set. Each query
 * rejects an unavailable combination or an unreadable file, copies the order array and loops on
 * _getBic. _getBic hands out the next creator that reads the file's kind and has not marked the
 * file failed.
 */
package oz.zomg.fileaxy._common.gui.image;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.gui.image.ffmpeg.FfmpegBiCreator;
import oz.zomg.fileaxy._common.gui.image.graphicsmagick.GraphicsMagickBiCreator;
import oz.zomg.fileaxy._common.gui.image.imagemagick.ImageMagickBiCreator;
import oz.zomg.fileaxy._common.gui.image.sips.MacSipsBiCreator;
import oz.zomg.fileaxy._common.io.util.ExtensionsUtil;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;
import oz.zomg.fileaxy.core.file.HashBic;

public class CombinedBuffImageCreator extends AbstractBuffImageCreator {
    /////////////////////////////////////////////////////////////////////////////////
    private static final boolean _IS_USE_ONLY_FIRST_QUALIFIED_BIC = false;
    /////////////////////////////////////////////////////////////////////////////////

    private final BuffImageCreatable[] fOrderOfUseBiCreators;

    /**
     * True only when at least one available creator contributes a readable extension.
     */
    private final boolean fIsAvailable;
    private final String[] fOrderedReadableExtensions;
    private final Set<String> fReadableExtensionSet;

    //--------------------------------------------------------------------
    static public BuffImageCreatable create(
        boolean hasAwt,
        boolean hasFfmpeg,
        boolean hasMacSips,
        boolean hasGraphicsMagick,
        boolean hasImageMagick,
        boolean hasHashBic)
    {
        List<BuffImageCreatable> list = new ArrayList<>();
        // Position in the list is the order of use, so HashBic, when present, is asked before
        // every other creator, and ImageMagick last.
        if (hasHashBic)
            list.add(HashBic.INSTANCE);
        
        if (hasAwt)
            list.add(AwtBuffImageCreator.INSTANCE);
        if (hasMacSips)
            list.add(MacSipsBiCreator.INSTANCE);
        if (hasFfmpeg)
            list.add(FfmpegBiCreator.INSTANCE);
        if (hasGraphicsMagick)
            list.add(GraphicsMagickBiCreator.INSTANCE);
        if (hasImageMagick)
            list.add(ImageMagickBiCreator.INSTANCE);
        // With every flag false the array is empty, so there are no extensions, isAvailable is
        // false and every query returns null.
        return new CombinedBuffImageCreator(Util.createArray(BuffImageCreatable.class, list));
    }
    //--------------------------------------------------------------------

    private CombinedBuffImageCreator(BuffImageCreatable[] creators) {
        fOrderOfUseBiCreators = creators;

        // Only available creators contribute extensions, but unavailable ones stay in the order of
        // use and can still be handed out by _getBic.
        fOrderedReadableExtensions = Stream.of(fOrderOfUseBiCreators)
            .filter(BuffImageCreatable::isAvailable)
            .map(BuffImageCreatable::getReadableExtensions)
            .flatMap(Stream::of)
            .distinct()
            .sorted()
            .toArray(StrUtil.ARRAY_FACTORY);
        fIsAvailable = fOrderedReadableExtensions.length != 0 && Stream.of(fOrderOfUseBiCreators)
            .anyMatch(BuffImageCreatable::isAvailable);

        // Mixed case readable file kinds - The fastest approach to match...
        fReadableExtensionSet = new HashSet<>(2 * fOrderedReadableExtensions.length);
        // Only all-lower and all-upper forms are stored: for ".jpg" the set holds ".jpg" and
        // ".JPG", while a mixed ".Jpg" finds no match.
        for (String ext : fOrderedReadableExtensions) {
            fReadableExtensionSet.add(ext.toLowerCase().intern());
            fReadableExtensionSet.add(ext.toUpperCase().intern());
        }
    }

    @Override public boolean isAvailable() {
        return fIsAvailable;
    }

    @Override public String[] getReadableExtensions() {
        return fOrderedReadableExtensions;
    }

    @Override public boolean isReadableKind(String extension) {
        return fReadableExtensionSet.contains(extension);
    }

    //--------------------------------------------------------------------
    // Each "GET" tries the creators in order of use until one succeeds:
    //   Dimension getImageDimension(File file)
    //   BufferedImage createBuffImage(File f)
    //   BufferedImage createResizedBuffImage(File ...)

    @Override public Dimension getImageDimension(File file) {
        if (!isAvailable() || !file.canRead())
            return null;
        // Work on a copy because _getBic nulls out each creator it returns; the shared order array
        // must stay whole for other calls.
        BuffImageCreatable[] biCreators = fOrderOfUseBiCreators.clone();

        for (BuffImageCreatable bic; (bic = _getBic(biCreators, file)) != null;) {
            // Need a Dimension to be complete - no mix-n-match
            Dimension dim = bic.getImageDimension(file);
            // A creator returning a failed dimension only moves the search to the next one; the
            // first complete dimension wins.
            if (!ImageUtil.isFailed(dim)) {
                return dim;
            }
        }
        // Reached when every qualifying creator failed or none qualified, unlike the null returned
        // for an unreadable file.
        return ImageUtil.FAILED_PARSE_DIMENSION; // More informative than null perhaps
    }

    @Override public String getImageMetaInfoText(File file) {
        if (!isAvailable() || !file.canRead())
            return null;
        BuffImageCreatable[] biCreators = fOrderOfUseBiCreators.clone();

        for (BuffImageCreatable bic; (bic = _getBic(biCreators, file)) != null;) {
            String msg = bic.getImageMetaInfoText(file);
            if (msg != null)
                return msg;
        }
        return null;
    }

    @Override public BufferedImage createBuffImage(File file, Cancel.Cancelable cancelable) {
        if (!isAvailable() || !file.canRead())
            return null;
        BuffImageCreatable[] biCreators = fOrderOfUseBiCreators.clone();

        for (BuffImageCreatable bic; (bic = _getBic(biCreators, file)) != null;) {
            BufferedImage bi = bic.createBuffImage(file, cancelable);
            if (bi != null) {
                return bi;
            }
        }
        return null;
    }

    @Override public BufferedImage createResizedBuffImage(
        File file,
        int maxWidth,
        int maxHeight,
        boolean keepAspect,
        Dimension imgDim,
        Cancel.Cancelable cancelable)
    {
        if (!isAvailable() || !file.canRead())
            return null;
        BuffImageCreatable[] biCreators = fOrderOfUseBiCreators.clone();

        for (BuffImageCreatable bic; (bic = _getBic(biCreators, file)) != null;) {
            // Each creator tried may write the full-size width and height into imgDim; the
            // returned image comes from the first creator yielding a non-null one.
            BufferedImage bi = bic.createResizedBuffImage(file, maxWidth, maxHeight, keepAspect, imgDim, cancelable);
            if (bi != null) {
                return bi;
            }

        }
        return null;
    }

    //--------------------------------------------------------------------
    // PRIVATE
    //--------------------------------------------------------------------

    private static BuffImageCreatable _getBic(BuffImageCreatable[] orderedBiCreators, File imageFile) {
        // The extension is read once and matched against each creator's own isReadableKind.
        String fileKind = ExtensionsUtil.getExtension(imageFile);

        // Next untried creator that reads this kind and has not failed on the file
        for (int ii=0; ii<orderedBiCreators.length; ii++) {
            BuffImageCreatable bic = orderedBiCreators[ii];
            // Each creator's own failure record is consulted, so a file failed by one creator can
            // still go to the next.
            if (bic != null && bic.isReadableKind(fileKind) && !bic.isFailure(imageFile)) {
                // Found use-able BIC, remove it from future need
                orderedBiCreators[ii] = null;
                return bic;
            }
        }
        // Null once no slot qualifies, which ends the caller's loop.
        return null;
    }
}
