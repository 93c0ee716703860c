/*
 * Keeps the standard FlowLayout placement but computes the preferred size by wrapping rows at the
 * width of the container's parent. The minimum size is the smallest preferred width and the
 * smallest preferred height found among the visible children.
 */
package oz.zomg.fileaxy._common.gui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

public class FlowLayout_WidthConstrained extends FlowLayout {
	//________________________________________________________________________________

	static final boolean _USE_GRAND_PARENT = true;
	static final boolean _USE_SCROLL_PANE_PARENT = false;

	//________________________________________________________________________________

	public FlowLayout_WidthConstrained() {
		super();
	}
	public FlowLayout_WidthConstrained( final int align ) {
		super( align );
	}
	public FlowLayout_WidthConstrained( final int align, final int hgap, final int vgap ) {
		super( align, hgap, vgap );
	}

	//----------------------------------------
	/** Smallest preferred width and height among the visible components */
	@Override
	public Dimension minimumLayoutSize( final Container container ) {
		final Dimension rval;
		synchronized( container.getTreeLock() ) {
			final int componentCount = container.getComponentCount();
			if ( componentCount == 0 ) {
				rval = new Dimension( 0, 0 );
			}
			else {
				// Starting at MAX_VALUE lets the first visible child set both minima; if no child
				// is visible they stay at MAX_VALUE and are reported as 0.
				int minWidth = Integer.MAX_VALUE;
				int minHeight = Integer.MAX_VALUE;

				for ( int c = 0; c < componentCount; c += 1 ) {
					final Component m = container.getComponent( c );
					if ( m.isVisible() ) {
						final Dimension d = m.getPreferredSize();
						if ( d.width < minWidth ) { minWidth = d.width; }
						if ( d.height < minHeight ) { minHeight = d.height; }
					}
				}
				rval = new Dimension( minWidth == Integer.MAX_VALUE ? 0 : minWidth, minHeight == Integer.MAX_VALUE ? 0 : minHeight );
			}
		}
		return rval;
	}

	/** Wraps rows at the parent's width */
	@Override
	public Dimension preferredLayoutSize( final Container container ) {
		final Dimension rval;
		
		synchronized ( container.getTreeLock() ) {
			final Insets insets = container.getInsets();
			// A parent width of 0, such as before the parent has been laid out, means no wrapping
			// limit.
			final int containerWidth = _getParentWidth( container );
			final int hgap = this.getHgap();
			final int vgap = this.getVgap();
			// Room for a row is the parent width less both insets and one hgap on each side; e.g.
			// width 300, insets 5 and 5, hgap 5 gives 280.
			final int maxRowWidth = ( containerWidth != 0 ? containerWidth : Integer.MAX_VALUE ) - ( insets.left + insets.right + hgap + hgap );
			
			int maxRowHeight = 0;
			// Height of the finished rows, starting with the top inset and one vgap.
			int maxFullRowsHeight = insets.top + vgap;
			int currentRowWidth = 0;
			int maxAllRowWidths = 0;
			
			final int componentCount = container.getComponentCount();
			for ( int c = 0; c < componentCount; c += 1 ) {
				final Component m = container.getComponent( c );
				if ( m.isVisible() ) {
					final Dimension d = m.getPreferredSize();
					
					// An overflowing child starts a new row only if the current row is not empty,
					// so a child wider than the limit still gets a row of its own.
					if ( currentRowWidth != 0 && currentRowWidth + d.width > maxRowWidth ) {
						//too wide for this row, add to next
						currentRowWidth = d.width;
						maxFullRowsHeight += vgap + maxRowHeight;
						maxRowHeight = d.height;
					}
					else {
						//add to current row
						if ( currentRowWidth > 0 ) {
							currentRowWidth += hgap;
						}
						currentRowWidth += d.width;
						if ( d.height > maxRowHeight ) { maxRowHeight = d.height; }
					}
					if ( currentRowWidth > maxAllRowWidths ) { maxAllRowWidths = currentRowWidth; }
				}
			}

			// The last, unfinished row's height is added here with the bottom inset.
			final int height = maxFullRowsHeight + maxRowHeight + insets.bottom;
			// Width is the widest row plus the same insets and two hgaps deducted for maxRowWidth.
			rval = new Dimension( maxAllRowWidths + insets.left + insets.right + hgap + hgap, height );
		}
		return rval;
	}
	
	/**
	 * Throws NullPointerException when the container has no parent.
	 */
	private static int _getParentWidth( final Container container ) {
		return container.getParent().getWidth();
	}

	//__________
}
