/*
 * Lays out a container's visible children top to bottom in columns, starting a new column to the
 * right whenever the next child would overrun the available height. layoutContainer first sizes
 * each child, optionally widening it to the full inner width and stretching the last child to the
 * remaining height. It then hands each finished column to doPlacement, which positions the
 * children from the sizes just set and shifts the column down by the chosen alignment. The size
 * methods measure a single column: they sum child heights plus gaps, take the widest child, then
 * add insets and a gap on every side.
 */
package oz.zomg.fileaxy._common.gui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class VerticalFlowLayout
		implements LayoutManager
	{
		/**
		 * Only ALIGN_MIDDLE and ALIGN_BOTTOM are tested in doPlacement; ALIGN_TOP, like any other
		 * value, leaves the column at the top.
		 */
		public static final int ALIGN_TOP 		= 1;
		public static final int ALIGN_MIDDLE	= 0;
		public static final int ALIGN_BOTTOM 	= 3;
		public static final int DEFAULT_GAP_PIXEL 	= 3;

		private final int fVerticalAlign;
		private final int fHorizGapPixel;
		private final int fVertGapPixel;
		/**
		 * When set, every child is widened to the inner width, which is the container width minus
		 * insets and both horizontal gaps.
		 */
		private final boolean fIsHorizFill;
		/**
		 * When set, the child at the last index is stretched to fill the height left in its
		 * column, never below its preferred height.
		 */
		private final boolean fIsVertFill;

		public VerticalFlowLayout( int verticalAlign, int horizGapPixel, int vertGapPixel, boolean horizFill, boolean vertFill )
		{
			fVerticalAlign = verticalAlign;
			fHorizGapPixel = horizGapPixel;
			fVertGapPixel = vertGapPixel;
			fIsHorizFill = horizFill;
			fIsVertFill = vertFill;
		}

		/**
		 * Defaults to gaps of DEFAULT_GAP_PIXEL, children stretched horizontally, and no vertical
		 * stretch.
		 */
		public VerticalFlowLayout( int verticalAlign )
		{
			this(verticalAlign, DEFAULT_GAP_PIXEL, DEFAULT_GAP_PIXEL, true, false);
		}

		/**
		 * Top-aligned with horizontal fill; isGapped picks gaps of DEFAULT_GAP_PIXEL or none.
		 */
		public VerticalFlowLayout( boolean isGapped )
		{
			this(ALIGN_TOP,
				isGapped ? DEFAULT_GAP_PIXEL : 0,
				isGapped ? DEFAULT_GAP_PIXEL : 0,
				true, false);
		}

		public VerticalFlowLayout()
		{
			this(ALIGN_TOP);
		}

		/**
		 * Left empty because each call reads the children straight from the container, so no
		 * per-component state is kept.
		 */
		@Override
		public void addLayoutComponent( String name, Component comp ) {}

		@Override
		public void removeLayoutComponent( Component comp ) {}

		@Override
		public Dimension preferredLayoutSize( Container target )
		{
			Dimension dimension;
			// Holding the AWT tree lock keeps the child list from changing while it is measured.
			synchronized (target.getTreeLock())
			{
				dimension = new Dimension(0, 0);
				for (int i = 0; i < target.getComponentCount(); i++)
				{
					Component component = target.getComponent(i);
					if (component.isVisible())
					{
						Dimension compSize = component.getPreferredSize();
						dimension.width = Math.max(dimension.width, compSize.width);
						// The gap goes before every visible child except the one at index 0:
						// visible heights 20 and 30 with gap 3 and zero insets give 20 + 3 + 30 +
						// 6 = 59.
						if (i > 0)
						{
							dimension.height += fVertGapPixel;
						}
						dimension.height += compSize.height;
					}
				}
				Insets insets = target.getInsets();
				dimension.width += insets.left + insets.right + fHorizGapPixel * 2;
				dimension.height += insets.top + insets.bottom + fVertGapPixel * 2;
			}

			return dimension;
		}

		@Override
		public Dimension minimumLayoutSize( Container target )
		{
			Dimension dimension;
			synchronized (target.getTreeLock())
			{
				dimension = new Dimension(0, 0);
				int count = target.getComponentCount();
				for (int i = 0; i < count; i++)
				{
					Component component = target.getComponent(i);
					if (component.isVisible())
					{
						// Same sum as preferredLayoutSize, but built from minimum sizes.
						Dimension compSize = component.getMinimumSize();
						dimension.width = Math.max(dimension.width, compSize.width);
						if (i > 0)
						{
							dimension.height += fVertGapPixel;
						}
						dimension.height += compSize.height;
					}
				}
				Insets insets = target.getInsets();
				dimension.width += insets.left + insets.right + fHorizGapPixel * 2;
				dimension.height += insets.top + insets.bottom + fVertGapPixel * 2;
			}

			return dimension;
		}

		@Override
		public void layoutContainer( Container target )
		{
			synchronized (target.getTreeLock())
			{
				Insets insets = target.getInsets();
				// These are the inner height and width left for children. y counts the height
				// already used in the current column, and colw tracks that column's widest child.
				int maxheight = target.getSize().height - (insets.top + insets.bottom + fVertGapPixel * 2);
				int maxwidth = target.getSize().width - (insets.left + insets.right + fHorizGapPixel * 2);
				int x = insets.left + fHorizGapPixel;
				int y = 0;
				int colw = 0;
				int start = 0;

				int n = target.getComponentCount();
				for (int i = 0; i < n; i++)
				{
					Component component = target.getComponent(i);
					if (component.isVisible())
					{
						Dimension compSize = component.getPreferredSize();
						// Stretching applies only when the last child is visible. With maxheight
						// 300, y 200 and a preferred height of 40, the child gets max(100, 40) =
						// 100.
						if (fIsVertFill && i == n - 1)
						{
							compSize.height = Math.max(maxheight - y, component.getPreferredSize().height);
						}
						if (fIsHorizFill)
						{
							// The size is set here because doPlacement reads it back with getSize,
							// so the placement step depends on it.
							component.setSize(maxwidth, compSize.height);
							compSize.width = maxwidth;
						}
						else
						{
							component.setSize(compSize.width, compSize.height);
						}
						// On overrun, the column built so far (indices start up to i) is placed
						// with its leftover height. This child then opens a new column one gap
						// plus the old column width to the right.
						if (y + compSize.height > maxheight)
						{
							doPlacement(target, x, insets.top + fVertGapPixel, colw, maxheight - y, start, i);
							y = compSize.height;
							x += fHorizGapPixel + colw;
							colw = compSize.width;
							start = i;
						}
						else
						{
							// Gaps separate children within a column, but none precedes a column's
							// first child.
							if (y > 0)
							{
								y += fVertGapPixel;
							}
							y += compSize.height;
							colw = Math.max(colw, compSize.width);
						}
					}
				}
				// The last column is still open after the loop and is placed here.
				doPlacement(target, x, insets.top + fVertGapPixel, colw, maxheight - y, start, n);
			}
		}

		/**
		 * Positions children start to end-1 of one column, moving down from y. h is the column's
		 * unused height, so with h = 40, ALIGN_MIDDLE moves the column down by 20 and ALIGN_BOTTOM
		 * by 40.
		 */
		private void doPlacement( Container parent, int x, int y, int colw, int h, int start, int end )
		{
			if (fVerticalAlign == ALIGN_MIDDLE)
			{
				y += h / 2;
			}
			if (fVerticalAlign == ALIGN_BOTTOM)
			{
				y += h;
			}
			for (int i = start; i < end; i++)
			{
				Component c = parent.getComponent(i);
				Dimension d = c.getSize();
				if (c.isVisible())
				{
					// Each child is centred within the column width: colw 100 and width 60 put it
					// at x + 20.
					c.setLocation(x + (colw - d.width) / 2, y);
					y += fVertGapPixel + d.height;
				}
			}
		}
	}
