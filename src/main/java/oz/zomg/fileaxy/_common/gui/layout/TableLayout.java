/*
 * Arranges children in a grid where each column is as wide as its widest child and each row as
 * tall as its tallest. In row-based mode the count is how many children stack top to bottom in
 * each line, with lines added left to right; in column-based mode the count is how many sit left
 * to right in each line, with lines added downward. doSize measures the cells and serves both size
 * queries and layoutContainer, which centres the grid when there is room and aligns each visible
 * child in its cell through isVisible_Place. Hidden children take no cell in either pass.
 */
package oz.zomg.fileaxy._common.gui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

import oz.zomg.fileaxy._common.gui.util.ContainerUtil;
import oz.zomg.fileaxy._common.util.Util;

public class TableLayout implements LayoutManager {
	//________________________________________________________________________________

	public enum EAlignHorizontal { EXPANDED, LEADING, CENTERED, TRAILING }
	public enum EAlignVertical { EXPAND, TOP, CENTER, BOTTOM, BASELINE }

	//________________________________________________________________________________

	private static final int _DEFAULT_HORIZONTAL_GAP = 4;
	private static final int _DEFAULT_VERTICAL_GAP = 2;

	//________________________________________________________________________________

	private final EAlignHorizontal fAlignHorizontal;
	private final EAlignVertical fAlignVertical;
	private final boolean fIsRowBased;
	/**
	 * Children per line: rows in row-based mode, columns in column-based mode; always at least 1.
	 */
	private final int fRowColCount;

	/**
	 * Gaps between cells, changed through setGap and used by both doSize and layoutContainer.
	 */
	private int mHorizontalGap = _DEFAULT_HORIZONTAL_GAP;
	private int mVerticalGap = _DEFAULT_VERTICAL_GAP;

	//----------------------------------------
	/** Row based; the count is the number of rows. */
	public TableLayout( final int rowColCount, final EAlignHorizontal alignHorizontal, final EAlignVertical alignVertical ) {
		super();
		assert ( ( alignHorizontal != null ) && ( alignVertical != null ) );
		
		// A count below 1 is rejected, since doSize divides by it.
		if ( rowColCount < 1 ) { throw new IllegalArgumentException(); }

		//----------------------------------------
		this.fAlignHorizontal = alignHorizontal;
		this.fAlignVertical = alignVertical;
		this.fRowColCount = rowColCount;
		this.fIsRowBased = true;
	}
	/** Column based; the count is the number of columns. */
	public TableLayout( final int rowColCount, final EAlignVertical alignVertical, final EAlignHorizontal alignHorizontal) {
		super();
		assert ( ( alignHorizontal != null ) && ( alignVertical != null ) );
		
		if ( rowColCount < 1 ) { throw new IllegalArgumentException(); }
		
		//----------------------------------------
		this.fAlignHorizontal = alignHorizontal;
		this.fAlignVertical = alignVertical;
		this.fRowColCount = rowColCount;
		this.fIsRowBased = false;
	}
	
	public void setGap( final int horizontal, final int vertical ) {
		this.mHorizontalGap = horizontal;
		this.mVerticalGap = vertical;
	}

	@Override
	public void addLayoutComponent( final String name, final Component comp ) {
		System.out.println( TableLayout.class + ".addLayoutComponent=" + comp.getClass() + "/" + name );
		
	}
	@Override
	public void removeLayoutComponent( final Component comp ) {}

	@Override
	public Dimension preferredLayoutSize( final Container container ) {
		// Preferred size is built from the children's preferred sizes, minimum size from their
		// minimum sizes.
		return this.doSize( container, true ).fDimension;
	}

	@Override
	public Dimension minimumLayoutSize( final Container container ) {
		return this.doSize(container, false).fDimension;
	}

	//----------------------------------------
	private boolean isVisible_Place( final Component component, int lineX, int lineY, final int lineWidth, final int lineHeight ) {
		final boolean rval;
		if ( !component.isVisible() ) {
			rval = false;
		}
		else {
			final Dimension ps = component.getPreferredSize();
			final int compWidth = ps.width;
			final int compHeight = ps.height;
			
			final int toHeight;
			final int toY;
			if ( compHeight < lineHeight ) {
				switch ( this.fAlignVertical ) {
					case TOP: {
						toHeight = compHeight;
						toY = lineY;
						break;
					}
					case CENTER: {
						toHeight = compHeight;
						// E.g. a 30-high cell and a 20-high child give y = lineY + 5.
						toY = lineY + ( lineHeight - compHeight ) / 2;
						break;
					}
					case BOTTOM: {
						toHeight = compHeight;
						toY = lineY + lineHeight - compHeight;
						break;
					}
					case EXPAND: {
						toHeight = lineHeight;
						toY = lineY;
						break;
					}
					case BASELINE: {
						// The baseline, asked for at the cell size, pushes the child down by that
						// many pixels, capped so its bottom stays inside the cell; a negative
						// baseline (none) keeps it at the top. E.g. baseline 12, cell 30, child 20
						// gives min(12, 10) = 10.
						final int compBaseline = component.getBaseline( lineWidth, lineHeight );
						toHeight = compHeight;
						toY = lineY + Math.min( ( compBaseline > 0 ? compBaseline : 0 ), lineHeight - compHeight );
						break;
					}
					default:{
						toHeight = -1;
						toY = -1;
					}
				}
			}
			else {
				toY = lineY;
				toHeight = lineHeight;
			}


			final int toWidth;
			final int toX;
			if ( compWidth < lineWidth ) {
				switch ( this.fAlignHorizontal ) {
					case LEADING: {
						toWidth = compWidth;
						toX = lineX;
						break;
					}
					case CENTERED: {
						toWidth = compWidth;
						toX = lineX + ( lineWidth - compWidth ) / 2;
						break;
					}
					case TRAILING: {
						toWidth = compWidth;
						toX = lineX + lineWidth - compWidth;
						break;
					}
					case EXPANDED: {
						toWidth = lineWidth;
						toX = lineX;
						break;
					}
					default:{
						toWidth = -1;
						toX = -1;
					}
				}
			}
			else {
				toX = lineX;
				toWidth = lineWidth;
			}
			
			component.setBounds( toX, toY, toWidth, toHeight );
			rval = true;
		}
		return rval;
	}

	@Override
	public void layoutContainer( final Container container ) {
		synchronized( container.getTreeLock() ) {
			// Cells always get preferred sizes, even when the container is smaller; the leftover
			// space is split evenly, e.g. width 400 and a 300-wide grid give centerX 50, and a
			// negative leftover is clamped to 0.
			final _Sizing sizing = this.doSize( container, true );
			final int centerX = ( container.getWidth() - sizing.fDimension.width ) / 2;
			final int centerY = ( container.getHeight() - sizing.fDimension.height ) / 2;
			
			final int startX = container.getInsets().left + Math.max( 0, centerX );
			final int startY = container.getInsets().top + Math.max( 0, centerY );
			
			int componentIndex = 0;
			final int componentCount = container.getComponentCount();
			if ( this.fIsRowBased ) {
				int lineNum = 0;
				int lineX = startX;
				
				// remaining components past the last line are all hidden
				while ( componentIndex < componentCount && lineNum < sizing.fMaxWidths.length ) {
					final int lineWidth = sizing.fMaxWidths[lineNum];
					int placeY = startY;
					int colNum = 0;
					// Hidden children are stepped over without using a slot, so each line takes
					// fRowColCount visible children, fewer on the last line.
					while ( componentIndex < componentCount && colNum < this.fRowColCount ) {
						final int placeHeight = sizing.fMaxHeights[colNum];
						final boolean isVisible = this.isVisible_Place( container.getComponent(componentIndex), lineX, placeY, lineWidth, placeHeight );
						if ( isVisible ) {
							placeY += placeHeight + this.mVerticalGap;
							colNum += 1;
						}
						componentIndex += 1;
					}
					// The next line starts after this line's width plus the horizontal gap.
					lineX += lineWidth + this.mHorizontalGap;
					lineNum += 1;
				}
			}
			else { //is column based
				int lineNum = 0;
				int lineY = startY;
				
				// remaining components past the last line are all hidden
				while ( componentIndex < componentCount && lineNum < sizing.fMaxHeights.length ) {
					final int lineHeight = sizing.fMaxHeights[lineNum];
					int placeX = startX;
					int colNum = 0;
					// Same walk with the axes swapped: cells advance rightward within a line and
					// lines move down.
					while ( componentIndex < componentCount && colNum < this.fRowColCount ) {
						final int placeWidth = sizing.fMaxWidths[colNum];
						final boolean isVisible = this.isVisible_Place( container.getComponent(componentIndex), placeX, lineY, placeWidth, lineHeight );
						if ( isVisible ) {
							placeX += placeWidth + this.mHorizontalGap;
							colNum += 1;
						}
						componentIndex += 1;
					}
					lineY += lineHeight + this.mVerticalGap;
					lineNum += 1;
				}
			}
		}
	}


	private _Sizing doSize( final Container container, final boolean isPreferred ) {
		final _Sizing rval;
		synchronized (container.getTreeLock()) {
			final int componentCount = container.getComponentCount();
			// Only visible children count toward the number of lines.
			final int visibleCount = (int) ContainerUtil.stream( container )
				.filter( Component::isVisible )
				.count();

			final int[] maxHeights;
			final int[] maxWidths;
			
			//calc biggest column/row
			int componentIndex = 0;
			if ( this.fIsRowBased ) {
				maxHeights = new int[ this.fRowColCount ];
				// Lines needed is visibleCount divided by the count, rounded up; e.g. 7 visible
				// children with a count of 3 give 3 lines.
				maxWidths = new int[ visibleCount / this.fRowColCount + ( visibleCount % this.fRowColCount == 0 ? 0 : 1 ) ];
				
				int lineNum = 0;
				// Uses the same grouping as layoutContainer, so line boundaries match between
				// measuring and placing. Trailing hidden children can open one more pass, but
				// _isVisible_MaximumCell returns before indexing for them, so the arrays are not
				// overrun.
				while ( componentIndex < componentCount ) {
					int colNum = 0;
					while ( componentIndex < componentCount && colNum < this.fRowColCount ) {
						final Component component = container.getComponent(componentIndex);
						final boolean isVisible = _isVisible_MaximumCell( component, maxHeights, maxWidths, colNum, lineNum, isPreferred );
						if ( isVisible ) { colNum += 1; }
						componentIndex += 1;
					}
					lineNum += 1;
				}
			}
			else { //is column based
				maxHeights = new int[ visibleCount / this.fRowColCount + ( visibleCount % this.fRowColCount == 0 ? 0 : 1 ) ];
				maxWidths = new int[ this.fRowColCount ];
				
				int lineNum = 0;
				while ( componentIndex < componentCount ) {
					int colNum = 0;
					while ( componentIndex < componentCount && colNum < this.fRowColCount ) {
						final Component component = container.getComponent(componentIndex);
						final boolean isVisible = _isVisible_MaximumCell( component, maxHeights, maxWidths, lineNum, colNum, isPreferred );
						if ( isVisible ) { colNum += 1; }
						componentIndex += 1;
					}
					lineNum += 1;
				}
			}

			// One gap between each pair of neighbouring cells in each direction.
			final int horizontalGaps = ( maxWidths.length - 1 ) * this.mHorizontalGap;
			final int verticalGaps = ( maxHeights.length - 1 ) * this.mVerticalGap;
			
			// Total size is the sum of the cell widths and heights plus the insets and the gaps.
			final Dimension dimension = new Dimension(
				Util.sum32bit( maxWidths ) + container.getInsets().left + container.getInsets().right + horizontalGaps,
				Util.sum32bit( maxHeights ) + container.getInsets().top + container.getInsets().bottom + verticalGaps );
			rval = new _Sizing( dimension, maxWidths, maxHeights );
		}
		return rval;
	}

	/**
	 * Raises the running maxima for the child's cell, with heights indexed by the first index and
	 * widths by the second. Callers swap the indices by mode, so in row-based mode heights are
	 * kept per position in a line and widths per line, and the other way round in column-based
	 * mode.
	 */
	private static boolean _isVisible_MaximumCell( final Component component, final int[] heights, final int[] widths, final int lineNum, final int colNum, final boolean isPreferred ) {
		if ( !component.isVisible() ) { return false; }

		final Dimension d = isPreferred ? component.getPreferredSize() : component.getMinimumSize();
		final int width = d.width;
		final int height = d.height;
		if ( height > heights[lineNum] ) { heights[lineNum] = height; }
		if ( width > widths[colNum] ) { widths[colNum] = width; }
		return true;
	}

	//----------------------------------------
	//--  PRIVATE CLASSES  ---------------------------------------
	//----------------------------------------
	private static class _Sizing {
		/**
		 * Result of doSize: the overall size including insets and gaps, plus the per-column widths
		 * and per-row heights that layoutContainer places cells into.
		 */
		private final Dimension fDimension;
 		private final int[] fMaxWidths;
		private final int[] fMaxHeights;
		
		private _Sizing( final Dimension dimension,final int[] maxWidths,final int[] maxHeights ) {
			super();
			this.fDimension = dimension;
			this.fMaxWidths = maxWidths;
			this.fMaxHeights = maxHeights;
		}	
	}
	//----------------------------------------

	//__________
}
