/*
 * Makes still images of video files for the image-creator framework by delegating every external
 * call to FfmpegUtil and adding a drawn duration badge to each decoded frame. A single shared
 * instance answers availability and extension queries, and it reads size and metadata only for
 * files that are readable and not already marked as failed. Both creation paths ask FfmpegUtil for
 * a temporary PNG, decode it with ImageFactory2, badge it, and delete the temporary file. Any file
 * that yields no image is recorded through setFailed.
 */
package oz.zomg.fileaxy._common.gui.image.ffmpeg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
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
 * Creates BufferedImage from a video file via FFmpeg.
 */
public class FfmpegBiCreator 
extends AbstractBuffImageCreator
implements Design.Singleton
{
    /**
     * The badge draws this glyph right after the duration text.
     */
    private static final char _RIGHT_ARROW_TO_BAR_CHAR = '\u21E5';
    private static final Font _MONO_12_FONT = Font.decode("Monospaced 12");
    
    private static final Set<String> _READABLE_EXTENSION_SET;
    
    public static final FfmpegBiCreator INSTANCE = new FfmpegBiCreator();
    
    static {
        final String[] vReadables = FfmpegUtil.getReadableExtensions();
        // The capacity is twice the count because each extension is stored twice.
        _READABLE_EXTENSION_SET = new HashSet<>(2 * vReadables.length);
        for (final String vReadable : vReadables) {
            // Each extension goes in all lower case and all upper case, so a lookup matches either
            // form but not a mixed-case spelling.
            _READABLE_EXTENSION_SET.add(vReadable.toLowerCase().intern());
            _READABLE_EXTENSION_SET.add(vReadable.toUpperCase().intern());
        }
    }

    /** No-arg constructor. */
    private FfmpegBiCreator() { }
    
    // Accessors ----------------------------------------------------------------------------------
    
    @Override
    public boolean isAvailable() {
        return FfmpegUtil.IS_USABLE;
    }

    @Override
    public String[] getReadableExtensions() {
        return FfmpegUtil.getReadableExtensions();
    }
    @Override
    public boolean isReadableKind(final String lowerExtension) {
        // This is an exact set lookup with no case folding, so the argument must already be in all
        // lower or all upper case.
        return _READABLE_EXTENSION_SET.contains(lowerExtension);
    }
    
    @Override
    public Dimension getImageDimension(final File pSourceFile) { 
        // A file that earlier yielded a failed size or image is not probed again, which saves one
        // external process per call.
        if (pSourceFile.canRead() && ! isFailure(pSourceFile)) {
            final Dimension vDim = FfmpegUtil.getImageDimension(pSourceFile); 
            // Marking the file here makes later size and metadata calls return null at once, but
            // the failed dimension is still returned to this caller.
            if (ImageUtil.isFailed(vDim)) {
                setFailed(pSourceFile);
            }
            return vDim; 
        }
        // Cannot read the file - No metadata
        return null;
    }
    
    @Override
    public String getImageMetaInfoText(final File pSourceFile) { 
        if (pSourceFile.canRead() && ! isFailure(pSourceFile)) {
            return FfmpegUtil.getImageMetaInfoText(pSourceFile);
        }
        // Cannot read the file - No metadata
        return null;
    }
    
    // Extract ------------------------------------------------------------------------------------
    
    @Override
    public BufferedImage createBuffImage(final File pSourceFile, final Cancel.Cancelable pCancelable) { 
        // A null return means this creator gives no image, so the caller can move on to the next
        // creator.
        if (! isAttempt(pSourceFile)) { 
            return null;
        }
        BufferedImage vBi = null;
        try { 
            final long vSrcLength = 0L;
            // The returned PNG is a temporary file owned by this method, so the finally block
            // deletes it even when decoding throws.
            final File vTmp = FfmpegUtil.convertToPngNow(pSourceFile);
            try {
                vBi = ImageFactory2.createBufferedImage(vTmp); // Throws IOException
                _badgeWithDuration(vBi, pSourceFile);
            } finally {
                vTmp.delete(); // Release cache
            }
        } catch (final IOException pExc) { }
        if (vBi == null) { 
            setFailed(pSourceFile);
        }
        return vBi;
    }
    
    @Override
    public BufferedImage createResizedBuffImage(final File pSrcFile, 
                                                final int pMaxWidth, 
                                                final int pMaxHeight,
                                                final boolean pFast, 
                                                final Dimension pInOutDstDim, 
                                                final Cancel.Cancelable pCancelable) { 
        if (! isAttempt(pSrcFile)) { 
            // Not suitable for this creator - Next
            return null; // NEXT
        }
        BufferedImage vBi = null;
        try { 
            final long vSrcLength = 0L;
            // When pInOutDstDim is not null, thumbnailNow writes a parsed video size into it as a
            // side effect.
            final File vTmp = FfmpegUtil.thumbnailNow(pSrcFile, pMaxWidth, pMaxHeight, pFast, pInOutDstDim);
            try {
                vBi = ImageFactory2.createBufferedImage(vTmp); // Throws IOException
                _badgeWithDuration(vBi, pSrcFile);
            } finally {
                vTmp.delete(); // Release cache
            }
        } catch (final IOException pExc) { }
        if (vBi == null) { 
            setFailed(pSrcFile);
        }
        return vBi;
    }

    /**
     * This runs one more probe process per image. If no duration line is found the image is left
     * untouched; otherwise the text is drawn onto the image in place.
     */
    private static void _badgeWithDuration(final BufferedImage pBi, final File pSrcFile) {
        final String vDuration = FfmpegUtil.getDuration(pSrcFile); 
        if (vDuration != null) {
            // HH:MM:SS.XX
            final String vText = vDuration + _RIGHT_ARROW_TO_BAR_CHAR;
            final Graphics2D vG2 = pBi.createGraphics();
            vG2.setFont(_MONO_12_FONT);
            vG2.setColor(Color.BLACK);
            // The baseline is two pixels above the bottom edge. The cyan copy goes one pixel right
            // and one pixel up, so the black copy shows as a shadow that keeps the text readable
            // on light frames.
            vG2.drawString(vText, 2, pBi.getHeight() - 2);
            vG2.setColor(Color.CYAN);
            vG2.drawString(vText, 3, pBi.getHeight() - 3);
        }
    }
}
