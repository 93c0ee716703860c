/*
 * Paints a horizontal progress bar: a white area with a light-gray top and left border, filled
 * from the left with the bar color up to the bar width.
 */
package oz.zomg.fileaxy._common.gui.icon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class HorizontalBarIcon implements Icon
{
private final int fWidth, fHeight, fBarWidth;
private final Color fBarColor;

/**
 * Ratios above 1 are clamped; for example, a ratio of 0.4 with a maximum width of 50 gives a
 * 20-pixel bar, and 1.5 gives 50.
 */
public HorizontalBarIcon(
 final double RATIO,
 final int MAX_WIDTH,
 final int HEIGHT,
 final Color BAR_COLOR)
{ this((int) (MAX_WIDTH * Math.min(RATIO, 1)), MAX_WIDTH, HEIGHT, BAR_COLOR); }

public HorizontalBarIcon(
 final int BAR_WIDTH,
 final int MAX_WIDTH,
 final int HEIGHT,
 final Color BAR_COLOR)
{
 // This bound is checked only when assertions are enabled.
 assert ((0 <= BAR_WIDTH) && (BAR_WIDTH <= MAX_WIDTH));

 fWidth = MAX_WIDTH;
 fHeight = HEIGHT;
 fBarWidth = BAR_WIDTH;
 fBarColor = BAR_COLOR;
}

@Override
public void paintIcon(Component component, Graphics g, int xOffset, int yOffset)
{
 Color color = g.getColor();

 g.setColor(Color.WHITE);
 g.fillRect((xOffset + 1),
            (yOffset + 1),
            fWidth,
            fHeight);

 g.setColor(Color.LIGHT_GRAY); // for bound
 g.drawLine(xOffset, yOffset, xOffset, yOffset + fHeight);
 g.drawLine(xOffset, yOffset, xOffset + fWidth, yOffset);
 g.setColor(fBarColor);
 g.fillRect((xOffset + 1),
            (yOffset + 1),
            fBarWidth,
            fHeight);

 g.setColor(color);
}

/**
 * The extra pixel makes room for the one-pixel border drawn at xOffset.
 */
@Override
public int getIconWidth()
{ return (fWidth + 1); } // bound

@Override
public int getIconHeight()
{ return (fHeight + 1); } // bound
}
