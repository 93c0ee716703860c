/*
 * Paints a row of vertical bars, one per sub-total. Each bar has a white background, a light-gray
 * top and left border, and a dark fill rising from the bottom in proportion to its sub-total's
 * share of the grand total.
 */
package oz.zomg.fileaxy._common.gui.icon;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.Icon;

/**
 * Draws one vertical bar per sub-total, filled in proportion to the grand total.
 */
public class BarChartIcon implements Icon
{
private static final Color _GRAY_55 = new Color(85, 85, 85);

private static final int _BAR_GAP = 3;

/**
 * These are the defaults used by the two-argument constructor.
 */
private static final int _PER_BAR_WIDTH = 7, _BARS_HEIGHT = 23;

private final int[] fSubTotals;
private final int fPerBarWidth, fBarsHeight, fGrandTotal;

public BarChartIcon(final int GRAND_COMPLETION, final int[] SUB_TOTALS)
{ this(_PER_BAR_WIDTH, _BARS_HEIGHT, GRAND_COMPLETION, SUB_TOTALS); }

public BarChartIcon(final int PER_BAR_WIDTH,
                    final int BARS_HEIGHT,
                    final int GRAND_COMPLETION,
                    final int[] SUB_TOTALS)
{
 fPerBarWidth = PER_BAR_WIDTH;
 fBarsHeight = BARS_HEIGHT;
 fGrandTotal = GRAND_COMPLETION;
 fSubTotals = SUB_TOTALS;
}

@Override
public void paintIcon(Component component, Graphics g, int xOffset, int yOffset)
{
 final Graphics2D g2D = (Graphics2D) g;

 // Saves the caller's color and paint so they can be restored at the end, since the loop changes
 // both.
 final Color color = g2D.getColor();
 final Paint paint = g2D.getPaint();

 {
  int subTotal;
  double grandTotal = fGrandTotal;

  double ratio;

  for (int i = 0, length = fSubTotals.length; i < length; i++)
  {
   subTotal = fSubTotals[i];

   // A zero grand total gives an empty fill instead of a division by zero.
   ratio = fGrandTotal != 0 ? subTotal / grandTotal : 0;

   g.setColor(Color.WHITE);
   g.fillRect((xOffset + 1),
              (yOffset + 1),
              (fPerBarWidth - 1),
              (fBarsHeight - 1));

   g.setColor(Color.LIGHT_GRAY);
   g.drawLine(xOffset, yOffset, xOffset, yOffset + fBarsHeight);
   g.drawLine(xOffset, yOffset, xOffset + fPerBarWidth, yOffset);

   // For example, with height 23 and a sub-total of 3 out of 12, the ratio is 0.25 and 23 × 0.25 =
   // 5.75, which is cut to 5 pixels.
   int filledLength = (int) (fBarsHeight * ratio);

   if (subTotal > 0)
   {
    // Wide bars get a cyclic gradient that repeats every half bar width; narrow bars get a flat
    // dark gray.
    if (fPerBarWidth > 16)
    {
     g2D.setPaint(
      new GradientPaint((float) xOffset, 0.0f, Color.DARK_GRAY, xOffset + (fPerBarWidth / 2), 0.0f, Color.LIGHT_GRAY, true));
    }
    else
    {
     g.setColor(_GRAY_55);
    }

    // The fill starts filledLength above the bottom edge and is one pixel taller, so it also
    // covers the bottom edge.
    g.fillRect(xOffset,
               (yOffset + fBarsHeight) - filledLength,
               fPerBarWidth,
               filledLength + 1);
   }

   xOffset += (fPerBarWidth + _BAR_GAP);
  }
 }

 g2D.setPaint(paint);
 g2D.setColor(color);
}

@Override
public int getIconWidth()
{ return fSubTotals.length * (fPerBarWidth + _BAR_GAP); }

@Override
public int getIconHeight()
{ return fBarsHeight + 1; }
}
