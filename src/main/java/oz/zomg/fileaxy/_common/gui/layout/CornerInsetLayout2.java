/*
 * Places the first child at its preferred size in the top-left inset corner and flows the other
 * visible children in rows to its right. Rows wrap at the container's width, or its parent's
 * width, and once a row lies below the corner it starts near the left inset. proposeLayout writes
 * every child's bounds into a static scratch list shared by all instances; preferredLayoutSize and
 * layoutContainer read those rectangles back right after calling it.
 */
package oz.zomg.fileaxy._common.gui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class CornerInsetLayout2 implements LayoutManager {
	//________________________________________________________________________________

	private static final List<Rectangle> _SCRATCH_LIST = new ArrayList<>( 128 );

	//________________________________________________________________________________

	private final boolean fUseGrandParentWidth;
	/**
	 * Space after the corner and after each child, at the left of wrapped rows below the corner,
	 * and before the right boundary.
	 */
	private final int fGap;

	//----------------------------------------
	/** Uses the parent's width for wrapping depth */
	public CornerInsetLayout2() {
		this( false, 5 );
	}
	/** Uses the parent's width for wrapping depth */
	CornerInsetLayout2( final int gap ) {
		this( false, gap );
	}

	public CornerInsetLayout2( final boolean useGrand, final int gap ) {
		this.fUseGrandParentWidth = useGrand;
		this.fGap = gap;
	}

	@Override
	public void addLayoutComponent( final String name, final Component comp )  {}

	@Override
	public void removeLayoutComponent( final Component comp ) {}

	@Override
	public Dimension minimumLayoutSize( final Container container ) {
		// Minimum size is just the corner's preferred size; the other children are ignored.
		final Dimension rval;
		if ( container.getComponentCount() == 0 ) {
			rval = new Dimension( 0, 0 );
		}
		else {
			final Component corner = container.getComponent( 0 );
			rval = corner.getPreferredSize();
		}
		return rval;
	}

	@Override
	public Dimension preferredLayoutSize( final Container container ) {
		final int visibleCount = this.proposeLayout( container );
		// Extent is the farthest right and bottom edge over all proposed rectangles, plus the
		// bottom inset; hidden children hold 0,0,0,0 and add nothing.
		int maxX = 0;
		int maxY = 0;
		for ( int c = 0; c < visibleCount; c += 1 ) {
			final Rectangle rc = _SCRATCH_LIST.get( c );
			final int rcX = rc.x + rc.width;
			if ( rcX > maxX ) { maxX = rcX; }
			final int rcY = rc.y + rc.height;
			if ( rcY > maxY ) { maxY = rcY; }
		}
		return new Dimension( maxX, maxY + container.getInsets().bottom );
	}

	@Override
	public void layoutContainer( final Container container ) {
		final int visibleCount = this.proposeLayout( container );
		for ( int c = 0; c < visibleCount; c += 1 ) {
			final Component child = container.getComponent( c );
			// The corner is always placed, even when hidden; other hidden children keep whatever
			// bounds they had.
			if ( c == 0 || child.isVisible() ) child.setBounds( _SCRATCH_LIST.get( c ) );
		}
	}

	//----------------------------------------
	private int proposeLayout( final Container container ) {
		final int compCount = container.getComponentCount();
		if ( compCount == 0 ) return 0;

		final Component corner = container.getComponent( 0 );
		final Dimension cornerSize = corner.getPreferredSize();
		final Insets insets = container.getInsets();

		if ( compCount > _SCRATCH_LIST.size() ) {
			final int fill = compCount - _SCRATCH_LIST.size();
			for ( int fi = 0; fi < fill; fi += 1 ) { _SCRATCH_LIST.add( new Rectangle() ); }
		}
		// The corner always sits at the top-left inset at its preferred size.
		_SCRATCH_LIST.get( 0 ).setBounds( insets.left, insets.top, cornerSize.width, cornerSize.height );

		// Children must end before this x. With fUseGrandParentWidth, the parent's width is used,
		// so wrapping follows the parent rather than this container.
		int rightBoundary = ( this.fUseGrandParentWidth ? container.getParent().getWidth() : container.getWidth() ) - insets.right - this.fGap;
		int atX = insets.left + cornerSize.width + this.fGap;
		int atY = insets.top;
		int lineBottomY = 0;
		for ( int c = 1; c < compCount; c += 1 ) {
			final Component component = container.getComponent( c );
			if ( component.isVisible() ) {
				final Dimension compSize = component.getPreferredSize();

				//is past right boundary, check down or one space over
				if ( atX + compSize.width > rightBoundary ) {
					// Wrap: the new row starts one gap below the lowest child so far. It begins at
					// the left edge once it is below the corner's bottom, otherwise just right of
					// the corner.
					atY = lineBottomY + this.fGap;
					atX = ( atY > insets.top + cornerSize.height ) ? insets.left + this.fGap : insets.left + cornerSize.width + this.fGap;
					// If the child still does not fit beside the corner, it drops to the corner's
					// bottom and uses the full width. E.g. with a 100x40 corner, zero insets and a
					// gap of 5, a row at y 25 starts at x 105, but a child too wide there moves to
					// y 40, x 5.
					if ( atX + compSize.width > rightBoundary && atY < insets.top + cornerSize.height ) {
						atY = insets.top + cornerSize.height;
						atX = insets.left + this.fGap;
					}
				}

				_SCRATCH_LIST.get( c ).setBounds( atX, atY, compSize.width, compSize.height );

				atX += this.fGap + compSize.width;
				// lineBottomY is the lowest bottom edge over all children placed so far, not just
				// the current row.
				if ( atY + compSize.height > lineBottomY ) { lineBottomY = ( atY + compSize.height ); }
			}
			else {
				_SCRATCH_LIST.get( c ).setBounds( 0, 0, 0, 0 );
			}
		}
		return compCount;
	}

	//__________
}
