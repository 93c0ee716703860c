/*
 * Paints one sub-icon repeatedly in a square grid whose side is the rounded-up square root of the
 * count. Rows fill left to right, and the grid is capped at 11 by 11.
 */
package oz.zomg.fileaxy._common.gui.icon;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Draw concatenation of icons in square bounds for white-space optimization.
 */
public class IconGridIcon implements Icon
{
private static final int _MAX_ROW = 11;

private final Icon fSubIcon;
private final int fTotalIconCount, fSquareSide, fSubWidthPixel, fSubHeightPixel;

public IconGridIcon(final int TOTAL_FILES_OR_NEGATIVE)
{ this(IconConstants.FILE_FILE_ICON, TOTAL_FILES_OR_NEGATIVE); }

public IconGridIcon(final Icon SUB_ICON_LEAF, final int TOTAL_ELEMENTS_OR_NEGATIVE)
{
 assert (SUB_ICON_LEAF != null);

 fSubIcon = SUB_ICON_LEAF;
 fSubWidthPixel = SUB_ICON_LEAF.getIconWidth();
 fSubHeightPixel = SUB_ICON_LEAF.getIconHeight();

 // For example, 10 elements give a square root of 3.16, rounded up to a side of 4; 200 elements
 // give 15, which is over the cap, so 121 icons are drawn in an 11 × 11 grid.
 int row = ((int) Math.ceil(Math.sqrt(TOTAL_ELEMENTS_OR_NEGATIVE))); // round-up

 // A negative count gives a square root of NaN, which casts to a side of 0, so the icon has no
 // size and the paint loop never runs.
 fTotalIconCount = (row > _MAX_ROW) ? _MAX_ROW * _MAX_ROW : TOTAL_ELEMENTS_OR_NEGATIVE;
 fSquareSide = Math.min(_MAX_ROW, row);
}

@Override
public void paintIcon(Component component, Graphics g, int xOffset, int yOffset)
{
 if (fTotalIconCount == 0) { return; }

 int xDocked = xOffset, yDocked = yOffset,
  squareSideTemp = fSquareSide;

 // The countdown in squareSideTemp decides when to wrap, so a last row that is only partly filled
 // ends early.
 for (int i = fTotalIconCount; i > 0; i--)
 {
  fSubIcon.paintIcon(component, g, xDocked, yDocked);
  xDocked += fSubWidthPixel;

  // wrap to the next row after a full side of icons
  if (--squareSideTemp == 0)
  {
   squareSideTemp = fSquareSide;
   xDocked = xOffset;
   yDocked += fSubHeightPixel;
  }
 }
}

@Override
public int getIconWidth()
{ return fSubWidthPixel * fSquareSide; }

@Override
public int getIconHeight()
{ return fSubHeightPixel * fSquareSide; }
}
