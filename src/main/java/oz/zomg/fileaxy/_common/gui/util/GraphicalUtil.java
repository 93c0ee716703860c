/*
 * Static helpers for Java2D text and sizing: a painter that wraps a string by per-character pixel
 * widths and stacks the lines in a box, one call that sets four rendering hints together, and two
 * size calculations. One clamps a window rectangle to the usable screen area, and the other scales
 * a source size to fit a bound while keeping its aspect ratio. The wrapping painter first splits
 * the text into a static scratch list, then draws from that list and empties it before returning,
 * so every call shares that list.
 */
package oz.zomg.fileaxy._common.gui.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oz.zomg.fileaxy._common.Design;

public class GraphicalUtil
implements Design.Utility {
    /**
     * Sets where the wrapped block sits vertically inside maxHeight. It also decides which end of
     * an overlong string survives: BOTTOM wraps from the end and keeps the tail, while TOP and
     * CENTER wrap from the start and keep the head.
     */
    public static enum EAlignment {
        TOP,
        CENTER,
        BOTTOM;
    }

    /**
     * Holds the line strings between the splitting and drawing phases of drawStringWrapped; it
     * must be empty on entry, which the clear at the end of that method ensures.
     */
    private static final List<String> _SCRATCH_LIST = new ArrayList<>();

    public static final Map<?, ?> AWT_FONT_RENDER_HINT_MAP;
    static {
        // The desktop property may be absent, in which case the field holds an empty map, so
        // readers of AWT_FONT_RENDER_HINT_MAP never see null.
        @SuppressWarnings("unchecked")
        final Map<?, ?> map_ = (Map) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        AWT_FONT_RENDER_HINT_MAP = map_ != null ? map_ : Collections.emptyMap();
    }

    private GraphicalUtil() {
    }

    /**
     * Bottom-aligned wrapping in the graphics' current font.
     */
    public static void drawStringWrapped(
        final Graphics graphics_,
        final String s_,
        final int x_,
        final int y_,
        final int maxWidth_,
        final int maxHeight_,
        final Color padColorOrNull_) {
        drawStringWrapped(graphics_, s_, x_, y_, maxWidth_, maxHeight_, EAlignment.BOTTOM, padColorOrNull_, null);
    }

    /**
     * Splits the string greedily into lines no wider than maxWidth_ while lines still fit in
     * maxHeight_, then draws them from a y chosen by the alignment. With padColorOrNull_ set, each
     * line first gets a one-pixel outline in that colour.
     */
    public static void drawStringWrapped(
        final Graphics graphics_,
        final String s_,
        final int x_,
        final int y_,
        final int maxWidth_,
        final int maxHeight_,
        final EAlignment verticalAlignment_,
        final Color padColorOrNull_,
        final /*nullable*/ Font fontOrNull_) {
        if (s_ == null || s_.isEmpty()) {
            return;
        }
        if (fontOrNull_ != null) {
            graphics_.setFont(fontOrNull_);
        }
        // Metrics are read after the optional font change so the widths match the font actually
        // drawn.
        FontMetrics fm = graphics_.getFontMetrics();
        int verticalSpacePx = fm.getHeight();
        int descentSpacePx = fm.getDescent();
        int len = s_.length();
        // getWidths covers only the first 256 characters; any char past that array is measured one
        // by one with charWidth.
        int[] fontWidthPxArray = fm.getWidths();
        int[] widthPxArray = new int[len];
        for (int i = 0; i < len; i++) {
            char c = s_.charAt(i);
            widthPxArray[i] = c < fontWidthPxArray.length ? fontWidthPxArray[c] : fm.charWidth(c);
        }
        // maxYPx grows by the line height before each line is accepted and by the descent after
        // it, the same steps the drawing loop uses, so it tracks the height the block will take.
        int maxYPx = 0;
        if (verticalAlignment_ != EAlignment.BOTTOM) {
            int i0 = 0;
            // Height 15, descent 3, maxHeight 40: the first line reaches 15, the second 18+15=33,
            // a third would reach 51>40, so two lines are kept and maxYPx ends at 51.
            for (
                int i = 0;
                i < widthPxArray.length && (maxYPx += verticalSpacePx) <= maxHeight_;
                i0 = i,
                maxYPx += descentSpacePx) {
                int lineWidthPx = 0;
                for (; i < widthPxArray.length; i++) {
                    lineWidthPx += widthPxArray[i];
                    // The i > i0 test forces at least one char per line, so a glyph wider than
                    // maxWidth_ still advances. With widths of 10 and maxWidth 25, the break comes
                    // at i=2 (30 px), so the line holds chars 0..1 and char 2 starts the next
                    // line.
                    if (lineWidthPx >= maxWidth_ && i > i0) {
                        break;
                    }
                }
                _SCRATCH_LIST.add(s_.substring(i0, i));
            }
        } else {
            // Mirror of the loop above, scanning from the last char backwards. With widths of 10
            // and maxWidth 25, "abcde" yields "de", "bc", "a", and the reverse turns them into
            // "a", "bc", "de", putting the short line on top.
            int i0 = widthPxArray.length;
            for (
                int i = widthPxArray.length - 1;
                i >= 0 && (maxYPx += verticalSpacePx) <= maxHeight_;
                i0 = i + 1,
                maxYPx += descentSpacePx) {
                int lineWidthPx = 0;
                for (; i >= 0; i--) {
                    lineWidthPx += widthPxArray[i];
                    if (lineWidthPx >= maxWidth_ && i < i0 - 1) {
                        break;
                    }
                }
                _SCRATCH_LIST.add(s_.substring(i + 1, i0));    // + 1 is compensate for look-ahead
            }
            Collections.reverse(_SCRATCH_LIST);
        }
        // Clamps at zero when lines overran the height, as in the 51-versus-40 case. When the text
        // ran out early, as with one line in a 40 px box (maxYPx 18), 22 px remain.
        int remainingYPx = maxHeight_ - Math.min(maxHeight_, maxYPx);
        final int yPx;
        // The default label shares TOP's branch.
        switch (verticalAlignment_) {
            default:
            case TOP   : yPx = y_                            ; break;
            case CENTER: yPx = y_ + (remainingYPx / 2)       ; break;
            case BOTTOM: yPx = y_             + remainingYPx ; break;
        }
        int runYPx = yPx;
        // drawString takes a baseline y, so each line moves down by the full line height before
        // drawing and by the descent after it.
        for (String sLine : _SCRATCH_LIST) {
            runYPx += verticalSpacePx;
            if (padColorOrNull_ != null) {
                Color oldColor = graphics_.getColor();
                graphics_.setColor(padColorOrNull_);
                // The eight neighbouring one-pixel offsets, skipping the centre, form the outline;
                // the real line is then drawn over them in the restored colour.
                for (int y = -1; y <= 1; y++) {
                    for (int x = -1; x <= 1; x++) {
                        if (y != 0 || x != 0) {
                            graphics_.drawString(sLine, x_ + x, runYPx + y);
                        }
                    }
                }
                graphics_.setColor(oldColor);
            }
            graphics_.drawString(sLine, x_, runYPx);
            runYPx += descentSpacePx;
        }
        // Emptying the shared list here keeps the next call from drawing this call's lines.
        _SCRATCH_LIST.clear();
    }

    /**
     * Same as the four-argument form but discards the previous hints.
     */
    public static void setRenderQuality(
        final Graphics2D graphics_,
        final boolean isBetterQualityAtExpenseOfSpeed_,
        final boolean isJavaFontSmoothing_) {
        setRenderQuality(graphics_, isBetterQualityAtExpenseOfSpeed_, isJavaFontSmoothing_, false);
    }

    /**
     * When getOldHints_ is true, the hints are cloned before any change and returned so the caller
     * can put them back; otherwise null is returned. Text antialiasing follows its own flag,
     * independent of the quality flag.
     */
    public static RenderingHints setRenderQuality(
        final Graphics2D graphics_,
        final boolean isBetterQualityAtExpenseOfSpeed_,
        final boolean isJavaFontSmoothing_,
        final boolean getOldHints_) {
        RenderingHints rhOrNull = getOldHints_
            ? (RenderingHints) graphics_.getRenderingHints().clone()
            : null;

        Object antialiasHint = isBetterQualityAtExpenseOfSpeed_ ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF;
        graphics_.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasHint);

        Object renderHint = isBetterQualityAtExpenseOfSpeed_ ? RenderingHints.VALUE_RENDER_QUALITY : RenderingHints.VALUE_RENDER_SPEED;
        graphics_.setRenderingHint(RenderingHints.KEY_RENDERING, renderHint);

        Object interpolationHint = isBetterQualityAtExpenseOfSpeed_ ? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
        graphics_.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolationHint);

        Object antialiasTextHint = isJavaFontSmoothing_ ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;
        graphics_.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialiasTextHint);

        return rhOrNull;
    }

    /**
     * Shrinks the size to the maximum window bounds and raises the position to at least their
     * origin, with a 32 px floor on each side. Bounds (0,0,1920,1040), desired 2500x800 at
     * (-10,50) gives (0,50,1920,800).
     */
    public static Rectangle getMaximumWindowBounds(
        final Point positionPx_,
        final int desiredWidthPx_,
        final int desiredHeightPx_) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Rectangle maxBounds = ge.getMaximumWindowBounds(); /* DEFAULT_CONFIGURATION */
        int widthPx = Math.min(desiredWidthPx_, maxBounds.width);
        int heightPx = Math.min(desiredHeightPx_, maxBounds.height);
        int xPx = Math.max(positionPx_.x, maxBounds.x);
        int yPx = Math.max(positionPx_.y, maxBounds.y);
        return new Rectangle(
            xPx,
            yPx,
            Math.max(widthPx, 32),
            Math.max(heightPx, 32));
    }

    /**
     * A source that already fits is returned unchanged. Otherwise the side whose ratio overflows
     * more is pinned to the bound and the other is scaled. Source 800x600 into 400x400: hRatio 1.0
     * is not below sRatio 0.75, so height = 600*400/800 = 300 and the result is 400x300. Results
     * below 1 become 1.
     */
    public static Dimension calculateAspectfulDimension(
        final int sourceWidthPx_,
        final int sourceHeightPx_,
        final int maxWidthPx_,
        final int maxHeightPx_) {
        int targetWidthPx = 1;
        int targetHeightPx = 1;
        if (sourceWidthPx_ <= maxWidthPx_ && sourceHeightPx_ <= maxHeightPx_) {
            targetWidthPx = sourceWidthPx_;
            targetHeightPx = sourceHeightPx_;
        } else if (sourceWidthPx_ > 0 && sourceHeightPx_ > 0) {
            double hRatio = (double) maxHeightPx_ / (double) maxWidthPx_;
            double sRatio = (double) sourceHeightPx_ / (double) sourceWidthPx_;
            if (hRatio < sRatio) {
                targetHeightPx = maxHeightPx_;
                targetWidthPx = (int) ((double) sourceWidthPx_ * ((double) maxHeightPx_ / (double) sourceHeightPx_));
            } else {
                targetHeightPx = (int) ((double) sourceHeightPx_ * ((double) maxWidthPx_ / (double) sourceWidthPx_));
                targetWidthPx = maxWidthPx_;
            }
        }
        if (targetWidthPx <= 0) {
            targetWidthPx = 1;
        }
        if (targetHeightPx <= 0) {
            targetHeightPx = 1;
        }
        return new Dimension(targetWidthPx, targetHeightPx);
    }

    /**
     * An image whose size is not yet known reports -1 for each side; -1 passes the fits-within
     * test and is then raised to 1, giving 1x1.
     */
    public static Dimension calculateDimension(
        final Image sourceImage_,
        final int maxWidthPx_,
        final int maxHeightPx_) {
        return calculateAspectfulDimension(
            sourceImage_.getWidth(null),
            sourceImage_.getHeight(null),
            maxWidthPx_,
            maxHeightPx_);
    }
}
