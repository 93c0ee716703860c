package oz.zomg.fileaxy._common.gui.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import oz.zomg.fileaxy._common.gui.UiConstants;
import oz.zomg.fileaxy._common.gui.util.AwtAccessorUtil;
import oz.zomg.fileaxy._common.gui.util.GraphicalUtil;
import oz.zomg.fileaxy._common.util.DelimitUtil;
import oz.zomg.fileaxy._common.util.StringWrapUtil;

/**
 * Renders multi-line text within an explicitly allocated block of space.
 * <p>
 * It is different from {@link javax.swing.JLabel} because JLabel does not expose
 * a means to allocate multiple lines of text within an explicitly allocated-block of space.
 * Although there are ways to encode the text of JLabel so it auto-sizes per line,
 * then auto-centers those lines as a group within the allocated block of space, that
 * solution is fragile and messy. There are potential side-effects when attempting to
 * use it in various UI layouts (such as {@link java.awt.BorderLayout}).
 * <p>
 * Whereas this component is more straightforward: it pre-wraps the text into
 * multiple lines of specified width and aligns those lines. When put into
 * various UI layouts, the side-effects are predictable.
 * <p>
 * To make the implementation simple:
 * <ol>
 * <li>The component cannot grow (although horizontal alignment is settable).</li>
 * <li>The background color is always opaque and depends upon the widget's background.</li>
 * <li>The text's anti-aliasing is always hinted with
 * {@link GraphicalUtil#AWT_FONT_RENDER_HINT_MAP}.</li>
 * <li>At most only the last word can be rendered differently with a second color.</li>
 * </ol>
 */
public class Component_MultilineLabel
		extends Component {

	private static final boolean _IS_TEXT_RENDERING_HINTED = true;
	/**
	 * null marks the cached size as stale; paint and getPreferredSize compare by identity and
	 * remeasure when they see it.
	 */
	private static final Dimension _RECALC_DIM_GUARD = null;

	private final String fWrappedText;

	private final Color fLastWordColor;
	private final DelimitUtil.Delimitable1 fDelimiter1;

	private Insets mInset;

	private UiConstants.EHorizAlign mHorizAlign = UiConstants.EHorizAlign.LEFT;

	private Dimension mDim;

	public Component_MultilineLabel( String plainText , int wrapTextAtThisManyPixels,
			DelimitUtil.Delimitable1 delimiter, Insets inset, Color lastWordColor) {
		this(
				StringWrapUtil.wrapText(plainText, wrapTextAtThisManyPixels, delimiter),
				delimiter,
				lastWordColor,
				inset);
	}
	public Component_MultilineLabel( String plainText , int wrapTextAtThisManyPixels ) {
		this(
				StringWrapUtil.wrapText(plainText, wrapTextAtThisManyPixels, DelimitUtil.WHITE_SPACE_DELIMITER1),
				DelimitUtil.WHITE_SPACE_DELIMITER1,
				null,
				UiConstants.GAP_INSET);
	}
	private Component_MultilineLabel( final String wrappedText , final DelimitUtil.Delimitable1 delimiter,
			final Color lastWordColor,
			final Insets inset) {
		assert wrappedText!=null && delimiter!=null && inset!=null;
		AwtAccessorUtil.selfLocking(this);
		this.fWrappedText  = wrappedText;
		this.fLastWordColor = lastWordColor;
		this.fDelimiter1   = delimiter;
		this.mInset        = inset;
	}
	public void setHorizontalTextAlign( final UiConstants.EHorizAlign horizAlign ) {
		mHorizAlign = horizAlign;
		repaint();
	}
	public Insets getInset() {
		return mInset;
	}
	public void setInset( final Insets inset ) {
		mInset = inset!=null ? inset : UiConstants.ZERO_INSET;

		// Clearing the cache makes the next getPreferredSize remeasure with the new insets; parent
		// invalidation only happens once the label is attached.
		mDim = _RECALC_DIM_GUARD;
		if ( getParent()!=null ) {
			getParent().invalidate();
			repaint();
		}
	}

	@ Override
	public void invalidate() {
		// Any invalidation, such as a font change, discards the cached size so it is remeasured
		// against the current font.
		mDim = _RECALC_DIM_GUARD;
		super.invalidate();

	}
	@ Override
	public void paint( final Graphics graphics ) {
		// Paint can arrive before any layout has asked for the size; getPreferredSize fills mDim
		// as a side effect.
		if ( mDim==_RECALC_DIM_GUARD )
			getPreferredSize();


		graphics.setColor(getBackground()); //bang out background
		// Only the preferred-size area is filled, not the actual bounds if the layout made the
		// label larger.
		graphics.fillRect(0, 0, mDim.width,mDim.height);
		graphics.setColor(getForeground());

		if ( _IS_TEXT_RENDERING_HINTED )
			((Graphics2D)graphics).addRenderingHints(GraphicalUtil.AWT_FONT_RENDER_HINT_MAP);


		final Font font = getFont();
		graphics.setFont(font);


		FontMetrics fMetrics = graphics.getFontMetrics(font);
		int x = mInset.left;
		// The first baseline sits one ascent below the top inset; each later line is one font
		// height lower.
		int y = mInset.top+fMetrics.getAscent();
		final int lineHeight = fMetrics.getHeight();

		//HORIZ ALIGN: bang out text
		final int usableWidth = mDim.width -mInset.left-mInset.right;
		final String[] lines = DelimitUtil.getNullTerminatedLines(fWrappedText);
		if ( fLastWordColor==null ) {
			for ( String line : lines ) {
				switch ( mHorizAlign ) {
					case LEFT   : graphics.drawString(line, x                                         ,y); break;
					// For example, with a usable width of 100 and a line 60 wide, the line is
					// drawn 20 past the left inset.
					case CENTER : graphics.drawString(line, x+(usableWidth-fMetrics.stringWidth(line))/2 ,y); break;
					case RIGHT  : graphics.drawString(line, x+usableWidth-fMetrics.stringWidth(line)    ,y); break;
				}
				y+=lineHeight;
			}
			return;
		}
		int i ;
		// With a last-word color, mHorizAlign is ignored and every line is drawn left-aligned.
		for ( i=0; i<lines.length-1; i++ ) {
			graphics.drawString(lines[i],x,y);
			y+=lineHeight;
		}
		final String line = lines[i];
		int lastWordIxOf = line.length()-1;
		// Scans back from the end for the last delimiter; index 0 is never tested, so a delimiter
		// there counts as a single word.
		while ( lastWordIxOf!=0 ) {
			if ( fDelimiter1.isDelimit(line.charAt(lastWordIxOf)) )
				break;


			lastWordIxOf--;
		}
		if ( lastWordIxOf>0 ) { //else entire line is single word
			// Steps past the delimiter so it stays with the prefix: "foo bar" has its delimiter at
			// 3, giving the prefix "foo " and the colored word "bar".
			lastWordIxOf++;
			String preWord = line.substring(0,lastWordIxOf);
			graphics.drawString(preWord,x,y);
			x += fMetrics.stringWidth(preWord);
		}
		graphics.setColor(fLastWordColor);
		graphics.drawString(line.substring(lastWordIxOf),x,y);
	}
	@ Override
	public Dimension getPreferredSize() {
		if ( mDim==_RECALC_DIM_GUARD ) {
			final FontMetrics fontMetrics = getFontMetrics(getFont());
			final String[] lines = DelimitUtil.getNullTerminatedLines(fWrappedText);

			int maxWidth = 0 ;
			for ( String line : lines ) {
				final int width = fontMetrics.stringWidth(line);
				if ( width>maxWidth )
					maxWidth = width;


			}
			final Insets inset = mInset;

			mDim = new Dimension(
					inset.left+inset.right+maxWidth,
					inset.top+inset.bottom+(fontMetrics.getHeight()*lines.length)-fontMetrics.getLeading());
		}
		return mDim;
	}

}
