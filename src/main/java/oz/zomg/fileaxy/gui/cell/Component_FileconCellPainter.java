/*
 * Paints one file-icon cell from per-call context set by setContext, so one painter can serve many
 * cells in turn. The icon is fetched at the cell size, or at double size in HALVED mode and then
 * drawn at half, and is centred in a square that is offset by a 2-pixel margin. Layers are then
 * added in order: badge, trash marker, a fallback cross when no image was drawn, a selection or
 * promoted outline, and a wrapped file-name banner. paint does nothing until a non-null Regfi has
 * been set, and it restores the caller's graphics color at the end.
 */
package oz.zomg.fileaxy.gui.cell;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

import oz.zomg.fileaxy._common.gui.icon.IconFileable;
import oz.zomg.fileaxy._common.gui.util.GraphicalUtil;
import oz.zomg.fileaxy._common.inum.EnumNamingConvention;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.core.file.Regfi;
import oz.zomg.fileaxy.gui.icon.FileconFactory;

/**
 * Render a file-icon cell.
 *
 */
public class Component_FileconCellPainter extends Component {

    private static final boolean _IS_MULTI_LINE_TEXT = true;
    private static final boolean _IS_TRASH_BADGE = true;
    private static final boolean _IS_INDICATE_PROMOTED = true;

    /**
     * Cells of this size or smaller are never rendered at double size and then halved.
     */
    public final static int MINIMUM_ICON_HxW = 32;
    private final static int _MARGIN_PIX = 2;

    /**
     * Show/hide the file name, lower part, inside each file-icon.
     */
    public enum EFileName implements EnumNamingConvention.AbleName {
        ENABLE, DISABLE;
    }
    
    /**
     * Normal rendering, or rendering of a double-sized icon image scaled down by half.
     */
    public enum EPerimeter {
        NORMAL, HALVED;
    }

    private final static Color _DARK_PROMOTED = Constants.COLOR_PROMOTED.darker();
    private final static GlobalPersister _GLOBAL_PERSISTER = TheApplication.INSTANCE.getGlobalPersister();

    // fixed variables
    private final boolean fIsShowFileName;
    private final boolean fIsRenderingHalved;

    // mutable per renderer variables
    private int mIconHxW;
    private Component mRepaintComponent;
    private Regfi mRf;
    private Icon mBadgeIcon;
    private boolean mIsSelected, mIsFocus, mIsIconHighQuality;

    public Component_FileconCellPainter(EFileName isShow, EPerimeter perim) {
        fIsShowFileName = isShow.isEnable();
        fIsRenderingHalved = perim == EPerimeter.HALVED;
    }

    /**
     * setContext never touches the badge, so it stays on later cells until it is replaced or set
     * to null.
     */
    public void setBadgeContext(Icon icon) {
        mBadgeIcon = icon;
    }

    /**
     * Returns this so a caller can configure and hand back the painter in one expression.
     */
    public Component_FileconCellPainter setContext(
        int size, boolean isIconHighQuality, boolean isSelected, boolean isFocus,
        Component repaintComponent, Regfi rf
    ) {
        mIconHxW = size;
        mIsIconHighQuality = isIconHighQuality;
        mIsSelected = isSelected;
        mIsFocus = isFocus;
        mRf = rf;
        mRepaintComponent = repaintComponent;
        return this;
    }


    @Override
    public void paint(Graphics dstGraphics) {
        if (mRf == null) return;

        Color originalColor = dstGraphics.getColor();
        // For example, HALVED with a 64 cell requests a 128 icon, while a 32 cell still requests
        // 32 because the size must exceed the minimum.
        int recircledIconHxW = (fIsRenderingHalved && mIconHxW > MINIMUM_ICON_HxW) ? mIconHxW * 2 : mIconHxW;
        Icon icon = (mRf.access().getIcon(recircledIconHxW, mIsIconHighQuality));
        int iw, ih;
        if (icon != null) {
            iw = icon.getIconWidth();
            ih = icon.getIconHeight();

            // The icon is halved only if it actually came back larger than 32 in a dimension; for
            // example, 128x96 becomes 64x48, but a returned 32x32 icon is kept at that size.
            if (fIsRenderingHalved && mIconHxW > MINIMUM_ICON_HxW && (iw > MINIMUM_ICON_HxW || ih > MINIMUM_ICON_HxW)) {
                iw /= 2;
                ih /= 2;
            }
        }
        else {
            // With no icon, the full cell size makes both centring offsets zero.
            iw = mIconHxW;
            ih = mIconHxW;
        }
        // Centring offset; for example, a 64 cell with a 64x48 icon gives dx 0 and dy 8.
        int dx = (mIconHxW - iw) / 2;
        int dy = (mIconHxW - ih) / 2;
        boolean paintedNothing = true;
        // A failed IconFileable, or one whose image comes back null, leaves paintedNothing true
        // and so gets the fallback cross.
        if (icon instanceof IconFileable) {
            IconFileable icon_contentBase = (IconFileable) icon;
            if (!icon_contentBase.isFail()) {
                BufferedImage bi = icon_contentBase.getBufferedImageOrDefer(mRepaintComponent);
                if (bi != null) {
                    // In HALVED mode the image is scaled into iw by ih; in normal mode it is drawn
                    // at its native size.
                    if (fIsRenderingHalved) dstGraphics.drawImage(bi, _MARGIN_PIX + dx, _MARGIN_PIX + dy, iw, ih, null); 
                    else dstGraphics.drawImage(bi, _MARGIN_PIX + dx, _MARGIN_PIX + dy, null);
                    paintedNothing = false;
                }
            }
        }
        else if (icon != null) {
            icon.paintIcon(mRepaintComponent, dstGraphics, _MARGIN_PIX + dx, _MARGIN_PIX + dy);
            paintedNothing = false;
        }

        // paint the badge
        if (mBadgeIcon != null) mBadgeIcon.paintIcon(mRepaintComponent, dstGraphics, _MARGIN_PIX + dx, _MARGIN_PIX + dy);

        // Files in trash get a pink rectangle one pixel outside the icon bounds, plus a trash icon
        // inset 2 pixels from the icon's corner.
        if (_IS_TRASH_BADGE && _GLOBAL_PERSISTER.isInTrash(mRf)) {
            dstGraphics.setColor(Color.PINK);
            dstGraphics.drawRect(_MARGIN_PIX + dx -1, _MARGIN_PIX + dy -1, iw +1, ih +1);
            Constants.ICON_TRASH.paintIcon(this, dstGraphics, _MARGIN_PIX + 2 + dx, _MARGIN_PIX + 2 + dy);
        }


        // draw contingency if have no icon
        if (paintedNothing) {
            dstGraphics.setColor(Color.BLACK);
            // The fallback fills the whole cell square black, then crosses it in light gray for a
            // probably existing file or in the non-existent color otherwise.
            dstGraphics.fillRect(_MARGIN_PIX, _MARGIN_PIX, mIconHxW, mIconHxW);
            dstGraphics.setColor(mRf.access().isProbableExist() ? Color.LIGHT_GRAY : Constants.COLOR_NON_EXIST);
            dstGraphics.drawLine(_MARGIN_PIX + dx, _MARGIN_PIX + dy, dx + iw, dy + ih);
            dstGraphics.drawLine(dx + iw, _MARGIN_PIX + dy, _MARGIN_PIX + dx, dy + ih);
        }

        // draw selection perimeter
        if (mIsSelected || mIsFocus) {
            // Selected cells are outlined in cyan and cells that only have focus in white, using
            // two rectangles 1 and 2 pixels outside the icon; the promoted outline shows only when
            // neither applies.
            dstGraphics.setColor(mIsSelected ? Color.CYAN : Color.WHITE);
            dstGraphics.drawRect(_MARGIN_PIX-1 + dx, _MARGIN_PIX-1 + dy, 1 + iw, 1 + ih);
            dstGraphics.drawRect(_MARGIN_PIX-2 + dx, _MARGIN_PIX-2 + dy, 3 + iw, 3 + ih);
        }
        else if (_IS_INDICATE_PROMOTED && mRf.isPromoted()) {
            // draw thin perimeter if promoted
            dstGraphics.setColor(_DARK_PROMOTED);
            dstGraphics.drawRect( _MARGIN_PIX-1 + dx, _MARGIN_PIX-1 + dy, iw +1, ih +1);
        }


        // draw text banner
        if (_IS_MULTI_LINE_TEXT
            && ((fIsShowFileName && mIconHxW >= 64) || icon == FileconFactory.GENERIC_FILE_ICON)
        ) {
            // The banner appears when file names are enabled and the cell is at least 64, or
            // whenever the generic file icon is shown; text is bottom-aligned in a box inset 4
            // pixels per side, so a 64 cell gives 56x56.
            final int H_MARGIN = 4;
            final int V_MARGIN = 4;
            dstGraphics.setColor(Color.WHITE);
            GraphicalUtil.drawStringWrapped(
                dstGraphics, mRf.getFileName(), H_MARGIN, V_MARGIN, mIconHxW - 2 * H_MARGIN, mIconHxW - 2 * V_MARGIN,
                GraphicalUtil.EAlignment.BOTTOM, Color.DARK_GRAY, null
            );
        }


        // Restores the color so the caller's Graphics is not left with the last color this cell
        // used.
        dstGraphics.setColor(originalColor);
    }


    @Override
    public Dimension getPreferredSize() {
        // Reports only the cell size; the 2-pixel margin and outlines are not added.
        return new Dimension(mIconHxW, mIconHxW);
    }


}
