/*
 * Renders a preview of a file's leading bytes as lines of text inside a fixed-size icon. The
 * public constructor reads at most 4096 bytes through _read, which turns tabs into spaces and
 * vertical breaks into LF, while the protected constructor lets subclasses supply their own bytes
 * instead. paintIcon clears the icon area, clips to it, then splits the bytes at CR or LF and
 * draws each non-empty line with drawBytes until the next baseline would reach the bottom edge.
 */
package oz.zomg.fileaxy._common.gui.icon;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.Icon;

import oz.zomg.fileaxy._common.cache.CachedEmptyArray;
import oz.zomg.fileaxy._common.gui.util.GraphicalUtil;

public class TextIcon implements Icon
{
	/**
	 * One rectangle is shared by every paint to set the clip, so its bounds are overwritten on
	 * each call.
	 */
	private static final Rectangle _CLIP_RECTANGLE;
	static {
		_CLIP_RECTANGLE = new Rectangle();	
	}
	
	private static final boolean _IS_TEXT_RENDERING_HINTED = true;
	
	/**
	 * Package-visible so subclasses return these same bytes when reading fails; paintIcon draws
	 * them like any other text.
	 */
	static final byte[] ERROR_MSG = "READ ERROR\n".getBytes(StandardCharsets.US_ASCII);
	
	private static final Font _SMALL_FONT = Font.decode("Monospaced 11");
	private static final Font _TINY_FONT  = Font.decode("SansSerif 7");
	
	/**
	 * Vertical step between baselines for the matching font, in pixels.
	 */
	private static final int _SMALL_LINE_HEIGHT = 12;
	private static final int _TINY_LINE_HEIGHT = 8;
	
	private static final int _PREVIEW_LENGTH = 4096;
	
	// - M E M B E R S -------------------------------------------------------------------------------------------------
	
	private final byte[] fAsciiText;
	
	private final Font fFont;
	
	private final int fWidth;
	
	private final int fHeight;
	
	
	// - C O N S T R U C T ---------------------------------------------------------------------------------------------
	
	public TextIcon(File aFile, int aWidth, int aHeight, boolean aShouldRenderTextSmall) {
		this(_read(aFile, _PREVIEW_LENGTH), aWidth, aHeight, aShouldRenderTextSmall);
	}
	
	/**
	 * Width and height are fixed here rather than measured from the text; the flag picks the font,
	 * and isSmallPointSize later relies on identity with that constant.
	 */
	protected TextIcon(byte[] aAsciiText, int aWidth, int aHeight, boolean aShouldRenderTextSmall) {
		fAsciiText = aAsciiText;
		fWidth  = aWidth;
		fHeight = aHeight;
		fFont = aShouldRenderTextSmall ? _SMALL_FONT : _TINY_FONT;
	}
	
	private boolean isSmallPointSize() {
		return fFont == _SMALL_FONT;
	}
	
	
	// - I C O N -------------------------------------------------------------------------------------------------------
	
	@Override
	public void paintIcon(
			final Component     aC, 
			final Graphics      aGraphics, 
			final int           aDesiredX, 
			final int           aDesiredY) {
		// Clearing happens before the empty check so an empty preview still paints as a blank
		// area.
		aGraphics.clearRect(aDesiredX, aDesiredY, fWidth, fHeight);
		
		if (fAsciiText.length == 0)
			return;
		
		Graphics2D g = (Graphics2D)aGraphics;
		g.addRenderingHints(GraphicalUtil.AWT_FONT_RENDER_HINT_MAP);
		
		aGraphics.setFont(fFont);
		
		// Draw text lines.
		int y = aDesiredY, lineHeight = isSmallPointSize() ? _SMALL_LINE_HEIGHT : _TINY_LINE_HEIGHT;
		
		// The caller's clip is saved and restored at the end so drawing stays inside the icon's
		// rectangle without affecting later painting.
		final Shape xOriginalClip = aGraphics.getClip();
		_CLIP_RECTANGLE.setBounds(aDesiredX, aDesiredY, fWidth, fHeight);
		g.clip(_CLIP_RECTANGLE);
		
		// Example with fHeight 40 and the small 12 pixel step: baselines land at 12, 24 and 36
		// below aDesiredY, then 36 + 12 is not below 40, so at most three lines are drawn.
		for (int textX = 0; textX < fAsciiText.length && y + lineHeight < aDesiredY + fHeight; ) {
			int lineStartsAtIdx, c;
			
			// Advance to first non-whitespace.
			lineStartsAtIdx = textX;
			c = fAsciiText[lineStartsAtIdx];
			// The tiny font skips every byte up to 32, spaces and control bytes included, at a
			// line start; the small font skips only CR and LF so indentation survives.
			if (!isSmallPointSize()) {
				while (c <= 32) {
					textX++;
					if (textX == fAsciiText.length)
						break;
					lineStartsAtIdx = textX;
					c = fAsciiText[lineStartsAtIdx];
				}
			} else {
				while (c == 10 || c == 13) {
					textX++;
					if (textX == fAsciiText.length)
						break;
					lineStartsAtIdx = textX;
					c = fAsciiText[lineStartsAtIdx];
				}
			}
			
			// Advance character by character, building up a line.
			int lineEndsAtIdx = lineStartsAtIdx;
			c = fAsciiText[lineEndsAtIdx];
			// A line runs to the next CR or LF or the end of the array, and textX is left on that
			// terminator so the next pass skips it.
			while (c != 10 && c != 13) {
				lineEndsAtIdx++;
				textX = lineEndsAtIdx;
				if (lineEndsAtIdx == fAsciiText.length)
					break;
				c = fAsciiText[lineEndsAtIdx];
			}
			
			// When only skipped bytes remained, the line is empty, so nothing is drawn and y does
			// not advance.
			if (lineStartsAtIdx < lineEndsAtIdx) {
				y += lineHeight;
				aGraphics.drawBytes(fAsciiText, lineStartsAtIdx, lineEndsAtIdx - lineStartsAtIdx, aDesiredX, y);
			}
		}
		aGraphics.setClip(xOriginalClip);
	}

	@Override
	public int getIconWidth() {
		return fWidth;
	}

	@Override
	public int getIconHeight() {
		return fHeight;
	}
	
	/**
	 * Reads no more than aLength bytes, capped at the file length so the int cast cannot overflow;
	 * rewriting tabs and vertical breaks means the painter only has to split on CR and LF.
	 */
	private static byte[] _read(final File aFile, int aLength) {
		try (final InputStream xIn = new FileInputStream(aFile);) {
			final int xBytesToRead = (int)Math.min(aLength, aFile.length());
			final byte[] xReturnValue = new byte[xBytesToRead];
			final int xCount = xIn.read(xReturnValue);
			// Process: tabs are spaces, newlines are newlines, U+000B is newline, U+000C is newline.
			for (int x = 0; x < xBytesToRead; x++) {
				switch(xReturnValue[x]) {
				case 9: xReturnValue[x] = 32; break;
				case 11: xReturnValue[x] = 10; break;
				case 12: xReturnValue[x] = 10; break;
				}
			}
			// A read returning -1 yields the shared empty array, which paintIcon treats as nothing
			// to draw.
			switch (xCount) {
			case -1: return CachedEmptyArray.NO_BYTES;
			default: return xReturnValue;
			}
		} catch (IOException aE) {
			return ERROR_MSG;
		}
	}
	

}
