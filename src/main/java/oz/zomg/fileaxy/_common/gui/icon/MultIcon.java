/*
 * Combines several icons into one. They are laid out left to right (LINE) or top to bottom (PAGE)
 * with an optional pixel gap, or, with no axis, centred on top of each other. The reported size is
 * the sum along the layout axis and the largest extent across it.
 */
package oz.zomg.fileaxy._common.gui.icon;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

import oz.zomg.fileaxy._common.util.Util;

/**
 * Combines several icons, either laid out along an axis or centred on top of each other.
 */
public class MultIcon implements Icon
{
/**
 * LINE places icons side by side; PAGE stacks them vertically; a null axis overlays them.
 */
public enum EAxis { PAGE, LINE }

private final EAxis fAxis;
private final int fPixelGap;
private final Icon[] fIcons;

/**
 * A null axis means the icons are drawn centred over one another.
 */
public MultIcon(final Icon... ICONS)
{ this(null, ICONS); }

public MultIcon(final Icon A, final Icon B)
{ this(new Icon[] { A, B }); }

public MultIcon(final EAxis AXIS, final Icon... ICON_RAY)
{ this(AXIS, 0, ICON_RAY); }

public MultIcon(final EAxis AXIS, final Icon A, final Icon B)
{ this(AXIS, new Icon[] { A, B }); }

/**
 * The array is stored as given, without a copy, and the null check runs only when assertions are
 * enabled.
 */
public MultIcon(final EAxis AXIS, final int PIXEL_GAP, final Icon... ICON_ARRAY)
{
 assert (Util.indexOfNull(ICON_ARRAY) == -1);

 fAxis = AXIS;
 fPixelGap = PIXEL_GAP;
 fIcons = ICON_ARRAY;
}

/** @return icons <font color="49D3F5">(clone)</font> */
public Icon[] getIcons() { return fIcons.clone(); }

/**
 * Does not tolerate null icons.
 */
@Override
public void paintIcon(final Component COMPONENT, final Graphics G, int x, int y)
{
 Icon currentIcon;

 if (fAxis == null) // icons centred on top of each other
 {
  // Each icon is offset by half the difference from the overall size; for example, a 10-pixel icon
  // in a 16-pixel-wide union starts 3 pixels in.
  int totalWidth = getIconWidth();
  int totalHeight = getIconHeight();

  for (int i = 0, length = fIcons.length; i < length; i++)
  {
   currentIcon = fIcons[i];
   currentIcon.paintIcon(COMPONENT,
                         G,
                         ((totalWidth - currentIcon.getIconWidth()) / 2) + x,
                         ((totalHeight - currentIcon.getIconHeight()) / 2) + y);
  }
 }
 else
 {
  // After each icon, the position moves along the axis by that icon's size plus the gap.
  for (int i = 0, length = fIcons.length; i < length; i++)
  {
   currentIcon = fIcons[i];
   currentIcon.paintIcon(COMPONENT, G, x, y);

   if (fAxis == EAxis.LINE)
   {
    x += currentIcon.getIconWidth() + fPixelGap;
   }
   else
   {
    y += currentIcon.getIconHeight() + fPixelGap;
   }
  }
 }
}

@Override
public int getIconWidth()
{
 // Along LINE the width is the sum plus gaps; for example, widths 16 and 10 with a gap of 2 give
 // 28. Otherwise it is the largest width.
 int totalWidth = 0, iconWidth;

 for (Icon i : fIcons)
 {
  if (fAxis == EAxis.LINE)
  {
   if (totalWidth != 0) { totalWidth += fPixelGap; }
   totalWidth += i.getIconWidth();
  }
  else if ((iconWidth = i.getIconWidth()) > totalWidth)
  { totalWidth = iconWidth; }
 }

 return totalWidth;
}

/**
 * @return cumulated visual bounds
 */
@Override
public int getIconHeight()
{
 // Along PAGE the height is the sum plus gaps; otherwise it is the tallest icon's height.
 int totalHeight = 0, iconHeight;

 for (Icon i : fIcons)
 {
  if (fAxis == EAxis.PAGE)
  {
   if (totalHeight != 0) { totalHeight += fPixelGap; }

   totalHeight += i.getIconHeight();
  }
  else if ((iconHeight = i.getIconHeight()) > totalHeight)
  { totalHeight = iconHeight; }
 }

 return totalHeight;
}
}
