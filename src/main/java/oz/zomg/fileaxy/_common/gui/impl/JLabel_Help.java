/*
 * Yellow help label matching JButton_DismissableHelp in color, tooltip and icon placement, but
 * with a rounded border and no click handling.
 */
package oz.zomg.fileaxy._common.gui.impl;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.border.Border;

import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.browser.CommandKeys;

/**
 * A yellow "Help Box" label that cannot be dismissed.
 */
public final class JLabel_Help
		extends JLabel {

	private static final Font _FONT_SANS_11 = Font.decode("SansSerif 11");

	public static final Color HELP_ME_COLOR = new Color(0xEEEE99);

	/**
	 * A ten-pixel band in the help color with rounded corners.
	 */
	private static final Border _YELLOW_BORDER = BorderFactory.createLineBorder(HELP_ME_COLOR,10,true);

	public JLabel_Help( final String verboseH4X0rsText ) {
		this(verboseH4X0rsText,null);
	}
	public JLabel_Help( final String verboseH4X0rsText, final Font font ) {
		this(null,verboseH4X0rsText,font);
	}
	/**
	 * NONE supplies a null icon, leaving text only.
	 */
	public JLabel_Help( final JButton_DismissableHelp.EBorder iconBorder, final String verboseH4X0rsText ) {
		this(iconBorder.getIcon(),verboseH4X0rsText,_FONT_SANS_11);
		setIconPosition(iconBorder);
	}
	public JLabel_Help( final Icon icon, final String verboseH4X0rsText, final Font font ) {
		// CENTER centers the icon and text horizontally within the label's width.
		super( verboseH4X0rsText, icon, CENTER );


		setToolTipText(Concat.toStr("<HTML>Most Help Boxes can be hidden or shown via application Options  <TT>",CommandKeys.MNEMONIC_UI_OPTIONS,"</TT>"));
		setFocusable(false);
		// Opaque so the yellow background is painted, since JLabel is non-opaque by default.
		setOpaque(true);
		setBackground(HELP_ME_COLOR);
		setBorder(_YELLOW_BORDER);
		setHorizontalTextPosition(RIGHT);
		setVerticalTextPosition(CENTER);
		if ( font!=null )
			setFont(font);

	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final void setIconPosition( final JButton_DismissableHelp.EBorder iconBorder ) {
		assert iconBorder!=null;

		int h = CENTER,
            v = CENTER;
		// Text is placed opposite the arrow: SOUTH puts it above the icon and EAST to its left;
		// NONE keeps both centered.
		switch ( iconBorder ) {
			case NORTH : v = BOTTOM; break;
			case  SOUTH : v = TOP   ; break;
			case  WEST  : h = RIGHT  ; break;
			case EAST  : h = LEFT ; break;
		}
		setHorizontalTextPosition(h);
		setVerticalTextPosition(v);
	}

}
