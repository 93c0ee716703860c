/*
 * Paints an eight-bladed pinwheel as a Swing icon of the given size, and can render it into an
 * image or save a 128-pixel PNG. paintIcon fills one triangle around the centre eight times after
 * successive 45-degree turns, first in white, then again with a gradient. It then restores the
 * caller's transform, paint and color.
 */
package oz.zomg.fileaxy.gui.icon;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import oz.zomg.fileaxy._common.gui.image.ImageFactory2;
import oz.zomg.fileaxy._common.gui.util.GraphicalUtil;

public class FileaxyIcon implements Icon {

	private final int w;
	private final int h;

	public FileaxyIcon( int aW, int aH ) {
		w = aW;
		h = aH;
	}

	@Override
	public void paintIcon( Component c, Graphics g1, int aX, int aY ) {
		final Graphics2D g = (Graphics2D) g1;
		GraphicalUtil.setRenderQuality( g, true, true );

		final int cX = aX + w / 2;
		final int cY = aY + h / 2;

		final Color cBlack = Color.BLACK;
		final Color cTrans = new Color( 255, 255, 255, 32 );
		final AffineTransform save = g.getTransform();
		final Paint pSave = g.getPaint();
		final Color cSave = g.getColor();

		// Blade triangle: centre, the right edge at mid-height, and a point h/6 below centre; for
		// 128x128 at the origin that is (64,64), (128,64), (64,85).
		final int[] xs = { cX, cX + w / 2, cX };
		final int[] ys = { cY, cY, cY + h / 6 };

		g.setColor( Color.WHITE );
		// deg takes 0 to 315, so there are eight 45-degree turns that add up in the transform to
		// one full circle.
		for ( double deg = 0; deg < 359; deg += 45 ) {
			g.rotate( Math.toRadians( 45 ), cX, cY );
			g.fillPolygon( xs, ys, xs.length );
		}
		for ( double deg = 0; deg < 359; deg += 45 ) {
			g.rotate( Math.toRadians( 45 ), cX, cY );
			// The gradient points are in the rotated user space, so each blade shades from black
			// at its outer tip to faint white at the centre.
			g.setPaint( new GradientPaint( cX + w / 2, cY, cBlack, cX, cY, cTrans, false ) );
			g.fillPolygon( xs, ys, xs.length );
		}

		// Paint is restored after color because setColor also replaces the paint.
		g.setColor( cSave );
		g.setPaint( pSave );
		g.setTransform( save );
	}

	@Override
	public int getIconWidth() {
		return w;
	}

	@Override
	public int getIconHeight() {
		return h;
	}

	private static BufferedImage createBufferedImage( int wxh ) {
		final BufferedImage bi1 = ImageFactory2.createBufferedImage(
				new FileaxyIcon( wxh, wxh ), BufferedImage.TYPE_4BYTE_ABGR_PRE );
		return bi1;
	}

	public static Image createImage( int wxh ) {
		return createBufferedImage( wxh );
	}

	public static void main( String[] aArgs ) {
		try ( FileOutputStream fos = new FileOutputStream( new File( "fileaxy.png" ) ) ) {
			ImageIO.write( createBufferedImage( 128 ), "png", fos );
		}
		catch ( IOException xxx ) {
			xxx.printStackTrace();
		}
	}

}
