/*
 * Yellow help button whose click removes it from its container and re-lays out the window.
 * Constructors chain down to one that sets colors, the X-marked border, tooltip, optional font and
 * visibility, and registers the button as its own listener; the EBorder variant adds an arrow icon
 * and places the text opposite it through setIconPosition.
 */
package oz.zomg.fileaxy._common.gui.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import oz.zomg.fileaxy._common.gui.icon.IconFactory2;
import oz.zomg.fileaxy._common.gui.util.AwtAccessorUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.browser.CommandKeys;

/**
 * A yellow "Help Box" button with a small X in its border; clicking it removes it from its parent.
 */
public final class JButton_DismissableHelp
		extends JButton
		implements ActionListener {

	/**
	 * _SMALL is the arrow icon size; _X_SIZE is how far, in pixels, each X stroke runs along both
	 * axes.
	 */
	private static final int _SMALL    = 13,
                             _X_SIZE   =  9;

	public static final Icon ARROW_EAST_ICON  = IconFactory2.EShape.ARROW_EAST .createIcon(_SMALL),
	                         ARROW_NORTH_ICON = IconFactory2.EShape.ARROW_NORTH.createIcon(_SMALL),
	                         ARROW_SOUTH_ICON = IconFactory2.EShape.ARROW_SOUTH.createIcon(_SMALL),
                             ARROW_WEST_ICON  = IconFactory2.EShape.ARROW_WEST .createIcon(_SMALL);



	/**
	 * Each constant carries the matching arrow icon; NONE carries null.
	 */
	public static enum EBorder {

		NONE(null), NORTH(ARROW_NORTH_ICON), SOUTH(ARROW_SOUTH_ICON) ,WEST(ARROW_WEST_ICON) ,EAST(ARROW_EAST_ICON);

		private final Icon fIcon;

		private EBorder( final Icon icon ) {
			fIcon=icon;
		}
		Icon getIcon() {
			return fIcon;
		}

	} //enum



	private static final Font _FONT_SANS_11 = Font.decode("SansSerif 11");

	public static final Color HELP_ME_COLOR = new Color(0xEEEE99);

	/**
	 * Paints a ten-pixel square-cornered band in the help color, then an X in the graphics'
	 * current color at the top-right corner: for a 200 px wide border at x 0 the strokes run from
	 * (198,2) to (189,11) and from (189,2) to (198,11).
	 */
	private static final Border _DISMISS_BORDER = new LineBorder(HELP_ME_COLOR,10,false) {
		@ Override
		public void paintBorder( final Component c, final Graphics g, final int x, final int y, final int width, final int height ) {
			super.paintBorder(c, g, x, y, width, height);

			final int x1 = x+width-2,
                      y1 = y+2;

			g.drawLine(x1,y1,x1-_X_SIZE,y1+_X_SIZE);
			g.drawLine(x1-_X_SIZE,y1,x1,y1+_X_SIZE);
		}
	};

	/** Tooltip telling users where Help Boxes can be hidden or shown again */
	private static final String _TIP = Concat.toStr("<HTML>Most Help Boxes can be hidden or shown via application Options  <TT>",CommandKeys.MNEMONIC_UI_OPTIONS,"</TT>");



	/**
	 * A null font keeps the button's default font; a null icon means text only.
	 */
	public JButton_DismissableHelp( final String helpMeInstructions , final boolean show ) {
		this(helpMeInstructions,null,show);
	}
	public JButton_DismissableHelp( final String helpMeInstructions , final Font font, final boolean visible ) {
		this(null,helpMeInstructions,font,visible);
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public JButton_DismissableHelp( final String text ) {
		this(text,null);
	}
	public JButton_DismissableHelp( final String text , final Font font ) {
		this(null,text,font);
	}



	public JButton_DismissableHelp( final Icon icon, final String text, final Font font ) {
		this(icon,text,font,true);
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public JButton_DismissableHelp( final EBorder iconBorder, final String text, final boolean visible ) {
		this(iconBorder.getIcon(),text,_FONT_SANS_11,visible);
		setIconPosition(iconBorder);
	}
	public JButton_DismissableHelp( final Icon icon, final String text, final Font font, final boolean visible ) {
		super(text,icon);
		AwtAccessorUtil.selfLocking(this);


		setToolTipText(_TIP);
		setFocusable(false);
		// The content area is not filled, but the button is opaque with the help color as
		// background, so the yellow covers its whole bounds instead of the usual button face.
		setContentAreaFilled(false);
		setOpaque(true);
		setBackground(HELP_ME_COLOR);
		setBorder(_DISMISS_BORDER);
		setHorizontalTextPosition(RIGHT);
		setVerticalTextPosition(CENTER);
		if ( font!=null )
			setFont(font);


		if ( !visible )
			setVisible(false);

		// Listens to itself, so any click dismisses it.
		addActionListener(this);
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final void setIconPosition( final EBorder iconBorder ) {
		assert iconBorder!=null;

		int h = CENTER,
            v = CENTER;
		// Text goes on the side away from the arrow: NORTH places it below the icon so the arrow
		// sits on top; NONE leaves both centered.
		switch ( iconBorder ) {
			case NORTH : v = BOTTOM; break;
			case  SOUTH : v = TOP   ; break;
			case  WEST  : h = RIGHT  ; break;
			case EAST  : h = LEFT ; break;
		}
		setHorizontalTextPosition(h);
		setVerticalTextPosition(v);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@ Override
	public void actionPerformed( final ActionEvent actionEvent ) {
		final Container parentCont = getTopLevelAncestor();
		// It is removed only while inside a top-level window or applet; that container is then
		// validated so the freed space closes up.
		if ( parentCont != null ) {
			getParent().remove(this);
			parentCont.validate();
		}
	}

}
