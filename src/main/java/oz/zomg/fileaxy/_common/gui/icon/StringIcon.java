package oz.zomg.fileaxy._common.gui.icon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

import oz.zomg.fileaxy._common.gui.factory.ComponentStubFactory;
import oz.zomg.fileaxy._common.gui.util.GraphicalUtil;

/**
 * An icon displaying text.
 */
public class StringIcon implements Icon
{

	// - S T A T I C ---------------------------------------------------------------------------------------------------
	
	private static final boolean _IS_TEXT_RENDERING_HINTED = true;
	
	/**
	 * A component to get font metrics.
	 */
	private static final Component _FM_COMPONENT;
	
	static {
		// A stub component lets the font be measured before any real component exists, so the icon
		// size is known before the first paint.
		_FM_COMPONENT = ComponentStubFactory.create();
	}
	
	// - M E M B E R S -------------------------------------------------------------------------------------------------
	
	/**
	 * The text to display.
	 */
	private final String fString;
	
	/**
	 * The font to use for the text.
	 */
	private final Font fFont;
	
	/**
	 * The color for the text.
	 */
	private final Color fColor;
	
	/**
	 * An x pixel offset from the upper left corner of the enclosing area to draw.
	 */
	private final int fXOffset;
	
	/**
	 * An y pixel offset from the upper left corner of the enclosing area to draw.
	 */
	private final int fYOffset;
	
	/**
	 * The measured width of this icon.
	 */
	private int mWidth = -1;
	
	/**
	 * The measured height of this icon.
	 */
	private int mHeight = -1;
	
	/**
	 * The measured ascent used in rendering the text.
	 */
	private int mAscent = -1;
	
	
	// - C O N S T R U C T --------------------------------------------------

	public StringIcon(final Font aFont, final char aSingleChar, final Color aColor) {
		this(aFont, String.valueOf(aSingleChar), aColor, 0, 0);
	}
	
	public StringIcon(final Font aFont, final char aSingleChar, int aXOffset, int aYOffset) {
		this(aFont, String.valueOf(aSingleChar), Color.BLACK, aXOffset, aYOffset);
	}
	
	public StringIcon(final Font aFont, final char aSingleChar) {
		this(aFont, String.valueOf(aSingleChar), Color.BLACK, 0, 0);
	}
	
	public StringIcon(final Font aFont, final String aString) {
		this(aFont, aString, Color.BLACK, 0, 0);
	}
	
	public StringIcon(final Font aFont, final String aString, final Color aColor) {
		this(aFont, aString, aColor, 0, 0);
	}

	public StringIcon(final Font aFont, final String aString, final Color aColor, int aXOffset, int aYOffset) {
		// Nulls are rejected only when assertions are enabled.
		assert aString != null && aFont != null && aColor != null;
		fString = aString;
		fFont   = aFont;
		fColor  = aColor;
		fXOffset = aXOffset;
		fYOffset = aYOffset;
	}
	
	/**
	 * All three values are set together, so any one still at -1 means none has been measured.
	 * Width is the advance of the whole string, and height is ascent plus descent, without
	 * leading.
	 */
	private void measure() {
		final FontMetrics xMetrics = _FM_COMPONENT.getFontMetrics(fFont);
		mWidth  = xMetrics.stringWidth(fString);
		mAscent = xMetrics.getAscent();
		mHeight = mAscent + xMetrics.getDescent();
	}
	
	// - I C O N ----------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void paintIcon(
			final Component aComponent, final Graphics aGraphics, final int aX, final int aY) {
		Graphics2D g = (Graphics2D)aGraphics;
		g.addRenderingHints(GraphicalUtil.AWT_FONT_RENDER_HINT_MAP);
		
		// Measurement is deferred until the first paint or size query and is then reused.
		if (mAscent == -1) {
			measure();
		}
		
		// The caller's color and font are restored after drawing.
		final Color xOldColor = aGraphics.getColor();
		final Font  xOldFont  = aGraphics.getFont();
		
		aGraphics.setColor(fColor);
		aGraphics.setFont(fFont);
		// The baseline sits mAscent below the top, so the tops of the glyphs line up with aY plus
		// the y offset. For example, ascent 12, aY 0 and offset 2 put the baseline at 14.
		aGraphics.drawString(
				fString, 
				aX + fXOffset, aY + mAscent + fYOffset
		);
		aGraphics.setFont(xOldFont);
		aGraphics.setColor(xOldColor);
	}
	
	@Override
	public int getIconWidth() {
		if (mWidth == -1) {
			measure();
		}
		return mWidth;
	}
	@Override
	public int getIconHeight() {
		if (mHeight == -1) {
			measure();
		}
		return mHeight;
	}
	
	
}
