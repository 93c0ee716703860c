/*
 * Header label padded with a space on each side; it paints GuiUtil's horizontal fade before the
 * normal label painting, so the text lies on top of the fade, and it reports itself non-opaque.
 */
package oz.zomg.fileaxy._common.gui.impl;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

import oz.zomg.fileaxy._common.gui.util.AwtAccessorUtil;
import oz.zomg.fileaxy._common.gui.util.GuiUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy.core.Constants;

public class JLabel_Header
		extends JLabel {

	public JLabel_Header( final String text ) {
		this(text,Constants.FONT_SANS_13);
	}
	public JLabel_Header( final String text, final Font font ) {
		super( Concat.toStr(" ",text," ") );
		AwtAccessorUtil.selfLocking(this);

		setFont(font);
	}

	@Override
	public void paint( final Graphics graphics ) {
		GuiUtil.paintHorizFade( (Graphics2D) graphics, this );

		super.paint(graphics);
	}

	@ Override
	public boolean isOpaque() {
		return false; //else opaque painting covers the 'paintHorizFade' background
	}

} //class
