/*
 * Supplies Swing icons from two sources: the host desktop's own file icons and vector shapes
 * painted at runtime. For files, getLargeHostOsIcon tries the platform shell image on Windows and
 * otherwise hands off to getSmallHostOsIcon. On Linux that method reads a PNG from the icon theme
 * chosen at class load; elsewhere it asks FileSystemView, and it falls back to
 * IconConstants.FILE_FILE_ICON when nothing better turns up. For shapes, an EShape constant builds
 * a plain, embossed or antibossed icon, and each of those translates into a margin-padded box
 * before calling the shared draw switch. The Linux path keeps a static set of MIME types known to
 * lack an icon, touched only inside static synchronized methods that share the class lock.
 */
package oz.zomg.fileaxy._common.gui.icon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.util.GraphicalUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.PlatformUtil;

import sun.awt.shell.ShellFolder;

/**
 * All members are static, and the private constructor prevents instances.
 */
public class IconFactory2 implements Design.Factory
{
	//==========//
	// Settings //
	//==========//

	private static final boolean _IS_JRE_DESKTOP_ICON_BROKEN =
		PlatformUtil.IS_JVM_ON_LINUX;

	/**
	 * Gates the ShellFolder calls in getShellImage and getLargeHostOsIcon. Because this flag is
	 * true only on MS Windows and _IS_JRE_DESKTOP_ICON_BROKEN is true only on Linux, getShellImage
	 * gets past its guard only on Windows.
	 */
	private static final boolean _IS_USE_UNDOCUMENTED_API =
		PlatformUtil.IS_JVM_ON_MSWIN;

	private static final boolean _IS_USE_32x32_LINUX_ICON = false;

	private static final boolean _IS_USE_16x16_IF_FAIL = true;

	private static final boolean _DEBUG = false;

	//===========//
	// Constants //
	//===========//

	/** For drawing shapes. Lines are 1 pixel thick. */
	private static final Stroke _STROKE_1 = new BasicStroke(1);

	/** For drawing shapes. Lines are thicker. */
	private static final Stroke _STROKE_2 = new BasicStroke(2);

	//=========//
	// Members //
	//=========//

	private static final Set<String> _NO_ICON_AVAILABLE_MIME_SET =
		new HashSet<>();

	/**
	 * Root of the first icon theme found. It is null when the JVM is not on Linux, when
	 * /usr/share/icons/ is absent, or when none of the candidates exists, and null makes
	 * _getLinuxMimeIcon return the generic file icon.
	 */
	private static File _LINUX_MIME_ICON_DIR;
	static
	{
		if( PlatformUtil.IS_JVM_ON_LINUX && new File( "/usr/share/icons/" ).exists() )
		{
			// Candidates are tried in list order and findFirst stops at the first existing
			// directory, so an installed elementary-xfce theme wins over gnome, gnome over
			// HighContrast, and so on.
			_LINUX_MIME_ICON_DIR = Stream.of(
				"/usr/share/icons/elementary-xfce",
				"/usr/share/icons/gnome/",
				"/usr/share/icons/HighContrast/",
				"/usr/share/icons/hicolor/",
				"/usr/share/icons/locolor/" )
				.map( File::new )
				.filter( File::exists )
				.findFirst()
				.orElse( null );
		}
		else
			_LINUX_MIME_ICON_DIR = null;
	}

	/**
	 * This static block must stay after the one above, since it reads _LINUX_MIME_ICON_DIR and
	 * Java runs static initializers in source order.
	 */
	private static boolean _IS_LINUX_MIMES_DIM;
	static
	{
		// Selects the directory layout used in _getLinuxMimeIcon: mimes/<size>/ when true,
		// <size>x<size>/mimetypes/ otherwise.
		_IS_LINUX_MIMES_DIM =
			_LINUX_MIME_ICON_DIR != null
				&& _LINUX_MIME_ICON_DIR.getAbsolutePath().contains( "xfce" );
	}

	//=============//
	// Constructor //
	//=============//

	private IconFactory2()
	{
		// No instances.
	}

	//=========================//
	// Host Operating System's //
	//=========================//

	public static Image getShellImage( File file_ )
	{
		// Only use the undocumented API where it is enabled.
		if( _IS_JRE_DESKTOP_ICON_BROKEN || !_IS_USE_UNDOCUMENTED_API )
			return null;

		try
		{
			// ShellFolder is a JDK-internal class from sun.awt.shell; getIcon(true) asks for the
			// large icon, and a null result is passed straight on to the caller.
			ShellFolder shellFolder = ShellFolder.getShellFolder( file_ );
			return shellFolder.getIcon( true );
		}
		catch( FileNotFoundException e )
		{
			// A file the shell cannot resolve is reported as null rather than as an exception, so
			// callers handle it like a missing image.
			return null;
		}
	}

	/**
	 * Return a file's typical <b>non</b>-OZSuite icon as an
	 * {@link Icon} if the source file is a file; ditto for folder.
	 *
	 * @return
	 *    if file doesn't exist or can't be read: {@link IconConstants#FILE_FILE_ICON}.<br>
	 *    if on Mac OS X: {@link IconConstants#FILE_FILE_ICON}.
	 */
	public static synchronized Icon getLargeHostOsIcon( File file_ )
	{
		// Mac always gets the generic icon, and so does a missing or unreadable file, before any
		// platform lookup is attempted.
		if( PlatformUtil.IS_JVM_ON_MAC ||
			!file_.exists() || !file_.canRead() )
		{
			return IconConstants.FILE_FILE_ICON;
		}

		// Only Windows enters this block. A non-null shell image is wrapped in an anonymous Icon
		// that reports the image's own width and height and paints it unscaled at the given
		// origin.
		if( _IS_USE_UNDOCUMENTED_API )
		{
			final Image image = getShellImage( file_ );
			if( image != null )
				return new Icon()
				{
					@Override
					public int getIconWidth()
					{
						return image.getWidth( null );
					}

					@Override
					public int getIconHeight()
					{
						return image.getHeight( null );
					}

					@Override
					public void paintIcon( Component comp_, Graphics g_, int x_, int y_ )
					{
						g_.drawImage( image, x_, y_, comp_ );
					}
				};
		}

		// Reached when the shell gives no image and on every non-Windows platform, so the large
		// icon can come back at the small system size.
		return getSmallHostOsIcon( file_ );
	}

	/**
	 * Return a file's typical system icon as an {@link Icon}.
	 *
	 * @return
	 *   if file doesn't exist: {@link IconConstants#FILE_FILE_ICON}.<br>
	 *   if on Mac OS X: {@link IconConstants#FILE_FILE_ICON}.<br>
	 *   If no system icon is available:<br>
	 *   {@link IconConstants#FILE_FILE_ICON}
	 */
	public static synchronized Icon getSmallHostOsIcon( File file_ )
	{
		// Unlike getLargeHostOsIcon, only existence is checked here, not readability.
		if( PlatformUtil.IS_JVM_ON_MAC || !file_.exists() )
			return IconConstants.FILE_FILE_ICON;

		// _IS_JRE_DESKTOP_ICON_BROKEN is itself the Linux flag, so on every Linux JVM the theme
		// lookup at 16 pixels replaces FileSystemView.
		if( _IS_JRE_DESKTOP_ICON_BROKEN && PlatformUtil.IS_JVM_ON_LINUX )
		{
			return _getLinuxMimeIcon( file_, 16 );
		}

		// On other platforms the look-and-feel's file system view supplies the icon.
		Icon icon = FileSystemView.getFileSystemView().getSystemIcon( file_ );
		if( icon != null )
			return icon;

		// A null system icon drops to the generic file icon, so this method does not return null
		// itself.
		return IconConstants.FILE_FILE_ICON;
	}

	/**
	 * Grabs Linux mimetype icon from the installed icon theme files.
	 */
	private static synchronized Icon _getLinuxMimeIcon(
		File file_, int size_ )
	{
		// Each failure point in this method, from a missing theme to an unreadable PNG, returns
		// the generic file icon rather than null.
		if( _LINUX_MIME_ICON_DIR == null )
			return IconConstants.FILE_FILE_ICON; // No icon theme.

		String size = String.valueOf( size_ );

		// Builds the size subdirectory. For size 16 this is <theme>/mimes/16/ under Xfce and
		// <theme>/16x16/mimetypes/ otherwise.
		File iconDir = _IS_LINUX_MIMES_DIM ?
			// Xfce.
			new File(
				_LINUX_MIME_ICON_DIR,
				Concat.toStr( "mimes/", size, PathNameUtil.SLASH_CHAR ) )
			:
			// GNOME.
			new File(
				_LINUX_MIME_ICON_DIR,
				Concat.toStr( size, "x", size, PathNameUtil.SLASH_STRING, "mimetypes/" ) );

		// The chosen theme may lack this size, which is treated the same as having no theme at
		// all.
		if( !iconDir.exists() )
			return IconConstants.FILE_FILE_ICON; // No icon theme.

		try
		{
			// probeContentType may return null when the type cannot be determined. That case, and
			// any MIME already recorded as iconless, both return before any icon file is checked
			// on disk.
			String mime = Files.probeContentType( file_.toPath() );
			if( mime == null || _NO_ICON_AVAILABLE_MIME_SET.contains( mime ) )
				return IconConstants.FILE_FILE_ICON; // No icon for MIME.

			// Theme icon names use a dash where the MIME type has a slash, so application/zip
			// becomes application-zip.
			String mimeDashed = mime.replace( '/', '-' );

			// Exact, like:
			// application-zip.png
			File iconFile = new File(
				iconDir,
				Concat.toStr( mimeDashed, ".png" ) );

			// Five names are tried in a fixed order, from most to least specific: exact, major
			// type, GNOME-prefixed exact, GNOME-prefixed major, then the bare minor type. The
			// first one present on disk is the one loaded.
			if( !iconFile.exists() )
			{
				// For application/zip, slashIdx is 11, which gives mimeMaj "application" here and
				// mimeMin "zip" further down.
				int slashIdx = mime.indexOf( '/' );
				String mimeMaj = mime.substring( 0, slashIdx );

				// Major, like:
				// application.png
				iconFile = new File(
					iconDir,
					Concat.toStr( mimeMaj, ".png" ) );

				if( !iconFile.exists() )
				{
					// Exact GNOME icon, like:
					// gnome-mime-application-zip.png
					iconFile = new File(
						iconDir,
						Concat.toStr( "gnome-mime-", mimeDashed, ".png" ) );

					if( !iconFile.exists() )
					{
						// Major GNOME icon, like:
						// gnome-mime-application.png
						iconFile = new File(
							iconDir,
							Concat.toStr( "gnome-mime-", mimeMaj, ".png" ) );

						if( !iconFile.exists() )
						{
							// Minor, like:
							// zip.png
							String mimeMin = mime.substring( slashIdx + 1 );
							iconFile = new File(
								iconDir,
								Concat.toStr( mimeMin, ".png" ) );

							// When all five names miss, the MIME is remembered so later files of
							// the same type skip these existence checks. The set only grows;
							// nothing in this class removes entries.
							if( !iconFile.exists() )
							{
								// Give up.

								_NO_ICON_AVAILABLE_MIME_SET.add( mime );
								return IconConstants.FILE_FILE_ICON; // No icon for MIME.
							}
						}
					}
				}
			}

			try
			{
				// A read failure is logged with the MIME and path and then falls through to the
				// generic icon. The MIME is not added to the iconless set in that case, so the
				// read is attempted again next time.
				BufferedImage image = ImageIO.read( iconFile );
				return new ImageIcon( image );
			}
			catch( final IOException e )
			{
				System.err.println(
					"mime=" + mime
					+ " icon=" + iconFile );
				e.printStackTrace();
			}
		}
		catch( IOException e )
		{
			// An IOException from probeContentType lands here and also ends in the generic icon
			// below.
			e.printStackTrace();
		}
		return IconConstants.FILE_FILE_ICON; // No icon for MIME.
	}

	//========//
	// Shapes //
	//========//

	public enum EShape
	{
		/** Intentionally blank. */
		EMPTY,

		BEVEL_UP,
		BEVEL_DOWN,

		X,
		EQUALS,
		PLUS_THICK,
		PLUS_THIN,
		MINUS,

		CHECK_MARK,
		SLASH,
		SLASH_CIRCLE,
		CLOCK,
		LIGHTNING,
		TARGET,
		SEARCH,
		SORT_ASCEND,
		SORT_DESCEND,
		EYE,
		OVAL_PLUS,
		MAGNET,
		OBSTRUCT_50,
		CHASING_ARROW,
		FOUR_BOX,
		CLONE,

		ARROW_NORTH,
		ARROW_SOUTH,
		ARROW_WEST,
		ARROW_EAST,

		TRIANGLE_OUTLINE_NORTH,
		TRIANGLE_OUTLINE_SOUTH,
		TRIANGLE_OUTLINE_EAST,
		TRIANGLE_OUTLINE_WEST,

		TRIANGLE_FILLED_NORTH,
		TRIANGLE_FILLED_SOUTH,
		TRIANGLE_FILLED_EAST,
		TRIANGLE_FILLED_WEST,

		GEAR_OUTLINE,
		GEAR_FILLED,

		BURST_OUTLINE,
		BURST_FILLED,

		STAR_OUTLINE,
		STAR_FILLED,

		HEXAGON_OUTLINE,
		HEXAGON_FILLED,

		PENTAGON_OUTLINE,
		PENTAGON_FILLED,

		DIAMOND_OUTLINE,
		DIAMOND_FILLED,

		RECTANGLE_OUTLINE,
		RECTANGLE_FILLED,

		FILLET_OUTLINE,
		FILLET_FILLED,

		OVAL_OUTLINE,
		OVAL_FILLED,

		/**
		 * Each PIE_FILLED constant is painted by the default branch of draw, using the sweep angle
		 * that _getPingle returns for it.
		 */
		PIE_FILLED_360,
		PIE_FILLED_315,
		PIE_FILLED_270,
		PIE_FILLED_235,
		PIE_FILLED_180,
		PIE_FILLED_135,
		PIE_FILLED_090,
		PIE_FILLED_045,
		PIE_FILLED_000,
		PIE_FILLED_120,
		PIE_FILLED_240;

		/** @param size_ Width and height. */
		public Icon createIcon( final int size_ )
		{
			// The overloads without a colour argument pass null, which makes each paint method
			// pick a UIManager colour instead.
			return createIcon( size_, size_, null );
		}

		/** @param size_ Width and height. */
		public Icon createIcon( final int size_, final Color foreground_)
		{
			return createIcon( size_, size_, foreground_ );
		}

		/**
		 * Create an icon that's {@code (width_ + 2 * hMargin, height_
		 * + 2 * vMargin)} pixels in size.
		 */
		public Icon createIcon( int width_, int height_, Color foreground_ )
		{
			// The resulting icon is padded by the margins: a 16-pixel request reports getIconWidth
			// 20 and getIconHeight 18, from 2 extra columns on each side and 1 extra row above and
			// below.
			return new _IconShapeImpl( width_, height_, this, foreground_ );
		}

		/** @param size_ Width and height. */
		public Icon createEmbossedIcon( final int size_ )
		{
			return createEmbossedIcon( size_, size_, null );
		}

		/** @param size_ Width and height. */
		public Icon createEmbossedIcon( final int size_, final Color foreground_)
		{
			// Constructs the icon directly instead of delegating to the three-argument overload;
			// the result is the same.
			return new _IconEmboss( size_, size_, this, foreground_ );
		}

		/**
		 * Create an icon that's {@code (width_ + 2 * hMargin, height_
		 * + 2 * vMargin)} pixels in size.
		 */
		public Icon createEmbossedIcon( int width_, int height_, Color foreground_ )
		{
			return new _IconEmboss( width_, height_, this, foreground_ );
		}

		/** @param size_ Width and height. */
		public Icon createAntibossedIcon( final int size_ )
		{
			return createAntibossedIcon( size_, size_, null );
		}

		/** @param size_ Width and height. */
		public Icon createAntibossedIcon( final int size_, final Color foreground_)
		{
			return new _IconAntiboss( size_, size_, this, foreground_ );
		}

		/**
		 * Create an icon that's {@code (width_ + 2 * hMargin, height_
		 * + 2 * vMargin)} pixels in size.
		 */
		public Icon createAntibossedIcon( int width_, int height_, Color foreground_ )
		{
			return new _IconAntiboss( width_, height_, this, foreground_ );
		}
	}

	//============//
	// Embossed //
	//============//

	private static class _IconEmboss extends _IconShapeImpl
	{
		private _IconEmboss( int width_, int height_, EShape shape_, Color foreground_ )
		{
			super( width_, height_, shape_, foreground_ );
		}

		/**
		 * @param component_ Unused.
		 */
		@Override
		public void paintIcon( Component component_, Graphics g_, int x_, int y_ )
		{
			// Paints the shape three times to give a raised look. First comes a brighter copy of
			// the control colour offset one pixel down-right, then a darker copy offset one pixel
			// up-left, and finally the foreground at the normal position.
			GraphicalUtil.setRenderQuality( (Graphics2D)g_, _NEED_ANTIALIAS, false );

			// Shapes are drawn one pixel smaller than the stored size because AWT outline calls
			// such as drawRect and drawOval cover width plus one pixels, so a 16-wide shape stays
			// within 16 columns.
			final int width = fWidth - 1;
			final int height = fHeight - 1;

			final Color oldColor = g_.getColor();
			final Color shadow = UIManager.getColor( "control" );

			g_.setColor( shadow.brighter() );
			// Translations add up: +1, then -2, then +1 puts the last pass at the origin plus
			// margins. The final translate undoes that total, so the caller's Graphics ends with
			// the transform it came in with.
			g_.translate( x_ + _H_MARGIN + 1, y_ + _V_MARGIN + 1 );
			draw( g_, width, height );

			g_.setColor( shadow.darker() );
			g_.translate( -2, -2 );
			draw( g_, width, height );

			g_.setColor( fColor != null ?
				fColor : UIManager.getColor( "controlText" ) );
			g_.translate( 1, 1 );
			draw( g_, width, height );
			g_.translate( -x_ - _H_MARGIN, -y_ - _V_MARGIN );

			// The caller's colour is restored because Swing reuses the Graphics for the rest of
			// the component.
			g_.setColor( oldColor );
		}
	}

	//===============//
	// Antiembossed //
	//===============//

	private static class _IconAntiboss extends _IconShapeImpl
	{
		private _IconAntiboss( int width_, int height_, EShape shape_, Color foreground_ )
		{
			super( width_, height_, shape_, foreground_ );
		}

		/**
		 * @param component_ Unused.
		 */
		@Override
		public void paintIcon( Component component_, Graphics g_, int x_, int y_ )
		{
			GraphicalUtil.setRenderQuality( (Graphics2D)g_, _NEED_ANTIALIAS, false );

			final int width = fWidth - 1;
			final int height = fHeight - 1;

			final Color oldColor = g_.getColor();
			final Color shadow = UIManager.getColor( "control" );

			// Only two passes are drawn, so the shape looks pressed rather than raised. The darker
			// shadow sits one pixel down-right and the foreground one pixel up-left, with no
			// brighter highlight.
			g_.setColor( shadow.darker() );
			g_.translate( x_ + _H_MARGIN + 1, y_ + _V_MARGIN + 1 );
			draw( g_, width, height );

			g_.setColor( fColor != null ?
				fColor : UIManager.getColor( "controlText" ) );
			g_.translate( -2, -2 );
			draw( g_, width, height );

			// Moves back to the margin origin only so that the next translate cancels the net
			// offset exactly; nothing is drawn in between.
			g_.translate( 1, 1 );
			g_.translate( -x_ - _H_MARGIN, -y_ - _V_MARGIN );

			g_.setColor( oldColor );
		}
	}

	//======//
	// Base //
	//======//

	/**
	 * Basic shape.
	 */
	private static class _IconShapeImpl implements Icon
	{
		/**
		 * getIconWidth, getIconHeight and all three paintIcon methods rely on these same margin
		 * constants, so changing one resizes and shifts every shape icon consistently.
		 */
		protected static final boolean _NEED_ANTIALIAS = true;
		protected static final int _H_MARGIN = 2;
		protected static final int _V_MARGIN = 1;

		final int fWidth;
		final int fHeight;
		final EShape fShape;
		final Color fColor;

		private _IconShapeImpl( int width_, int height_, EShape shape_, Color foreground_ )
		{
			fWidth = width_;
			fHeight = height_;
			fShape = shape_;
			fColor = foreground_;
		}

		/** {@inheritDoc} */
		@Override
		public int getIconWidth()
		{
			return fWidth + _H_MARGIN + _H_MARGIN;
		}

		/** {@inheritDoc} */
		@Override
		public int getIconHeight()
		{
			return fHeight + _V_MARGIN + _V_MARGIN;
		}

		/**
		 * @param component_ Unused.
		 */
		@Override
		public void paintIcon( Component component_, Graphics g_, int x_, int y_ )
		{
			GraphicalUtil.setRenderQuality( (Graphics2D)g_, _NEED_ANTIALIAS, false );

			final Color oldColor = g_.getColor();

			// With no explicit foreground, the plain shape uses the textText colour, while the
			// embossed and antibossed variants use controlText.
			g_.setColor( fColor != null ?
				fColor : UIManager.getColor( "textText" ) );

			final int width = fWidth - 1;
			final int height = fHeight - 1;
			// Shifting the origin lets draw work in coordinates that start at 0,0; the matching
			// negative translate afterwards restores the caller's transform.
			g_.translate( x_ + _H_MARGIN, y_ + _V_MARGIN );

			draw( g_, width, height );

			g_.translate( -x_ - _H_MARGIN, -y_ - _V_MARGIN );
			g_.setColor( oldColor );
		}

		/**
		 * Draws fShape with the current colour into a box from 0,0 to width_,height_ inclusive;
		 * callers pass the stored size minus one. For a 16-pixel icon, width_ is 15, halfW 7 and
		 * thirdW 5, and these fractions position most strokes.
		 */
		void draw( Graphics g_, final int width_, final int height_ )
		{
			final int halfW = width_ / 2;
			final int halfH = height_ / 2;
			final int thirdW = width_ / 3;
			final int thirdH = height_ / 3;

			final EShape shape = fShape;

			switch( shape )
			{
				case EMPTY:
					break;
				case BEVEL_UP:
					g_.fill3DRect( 0, 0, width_, height_, true );
					break;
				case BEVEL_DOWN:
					g_.fill3DRect( 0, 0, width_, height_, false );
					break;
				case CLOCK:
					g_.drawOval( 0, 0, width_, height_ );
					g_.drawLine( halfW, 0, halfW, halfH );
					g_.drawLine( halfW, halfH, halfW + width_ / 4, halfH );
					break;
				case EYE:
					// The arc covers 45 to 135 degrees of a circle as wide as the smaller side,
					// which is its top edge, shifted down a quarter of that size. The translate is
					// undone before break so later drawing is not displaced.
					int min = Math.min( width_, height_ );
					g_.translate( 0, min / 4 );
					g_.drawArc( 0, 0, min, min, 45, 90 );
					// Pupil.
					g_.fillOval( min / 3, min / 12, min / 3, min / 3 );
					g_.translate( 0, min / -4 );
					break;
				// The thick shapes switch to the 2-pixel stroke and afterwards set the 1-pixel
				// stroke, which leaves the Graphics with _STROKE_1 whatever it held before.
				case MINUS:
					((Graphics2D)g_).setStroke( _STROKE_2 );
					g_.drawLine( 0, halfH, width_, halfH );
					((Graphics2D)g_).setStroke( _STROKE_1 );
					break;
				case X:
					((Graphics2D)g_).setStroke( _STROKE_2 );
					g_.drawLine( 0, 0, width_, height_ );
					g_.drawLine( width_, 0, 0, height_ );
					((Graphics2D)g_).setStroke( _STROKE_1 );
					break;
				case PLUS_THICK:
					((Graphics2D)g_).setStroke( _STROKE_2 );
					g_.drawLine( halfW, 0, halfW, height_ );
					g_.drawLine( 0, halfH, width_, halfH );
					((Graphics2D)g_).setStroke( _STROKE_1 );
					break;
				case PLUS_THIN:
					g_.drawLine( halfW, 0, halfW, height_ );
					g_.drawLine( 0, halfH, width_, halfH );
					break;
				case EQUALS:
					g_.drawLine( 0, thirdH, width_, thirdH );
					g_.drawLine( 0, height_ - thirdH, width_, height_ - thirdH );
					break;
				// The second pair repeats both strokes one pixel over, thickening the check
				// without changing the stroke.
				case CHECK_MARK:
					g_.drawLine( width_, 0, halfW, height_ );
					g_.drawLine( halfW, height_, 0, halfH );

					g_.drawLine( width_ + 1, 0, halfW, height_ - 1 );
					g_.drawLine( halfW, height_ - 1, 1, halfH );
					break;
				case SLASH:
					g_.drawLine( width_, 0, 0, height_ );
					break;
				case SLASH_CIRCLE:
					g_.drawLine( width_, 0, 0, height_ );
					g_.drawOval( 0, 0, width_, height_ );
					break;
				case LIGHTNING:
					g_.drawLine( width_, 0, thirdW, halfH + 2 );
					g_.drawLine( thirdW, halfH + 2, width_, halfH );
					g_.drawLine( width_, halfH, 0, height_ );
					break;
				case TARGET:
					// Crosshairs
					g_.drawLine( halfW, 0, halfW, thirdH );
					g_.drawLine( halfW, height_ - thirdH, halfW, height_ );
					g_.drawLine( 0, halfH, thirdW, halfH );
					g_.drawLine( width_ - thirdW, halfH, width_, halfH );
					// Circle
					g_.drawOval( 2, 2, width_ - 4, height_ - 4 );
					break;
				case SEARCH:
					g_.drawOval( 0, 0, halfW + 2, halfH + 2 );
					g_.drawLine( halfW + 1, halfH + 1, width_, height_ );
					break;
				// Every fourth row starts a two-row bar whose length equals its row, so the bars
				// grow downward. At height 15 they start at rows 0, 4, 8 and 12, with lengths from
				// 0 up to 13.
				case SORT_ASCEND:
					for( int k = 0; k < height_; k += 4 )
					{
						g_.drawLine( 0, k, k, k );
						g_.drawLine( 0, k + 1, k + 1, k + 1 );
					}
					break;
				// Bars start at column k and run to the right edge, so they shrink as k grows
				// while staying right-aligned.
				case SORT_DESCEND:
					for( int k = 0; k < height_; k += 4 )
					{
						g_.drawLine( k, k, width_, k );
						g_.drawLine( k + 1, k + 1, width_, k + 1 );
					}
					break;
				case OVAL_PLUS:
					g_.drawOval( 0, 0, width_, height_ );
					g_.drawLine( halfW, 0, halfW, height_ );
					g_.drawLine( 0, halfH, width_, halfH );
					break;
				case MAGNET:
					g_.drawArc( 0, 0, width_, height_, 0, 180 );
					g_.drawLine( width_, halfH, width_, height_ );
					g_.drawLine( 0, halfH, 0, height_ );
					break;
				// Draws 45-degree hatch lines every second pixel from the top-left and
				// bottom-right corners, confined to a square the size of the smaller side.
				case OBSTRUCT_50:
					int min2 = Math.min( width_, height_ );
					for( int k = 0; k < min2; k += 2 )
					{
						g_.drawLine( 0, k, k, 0 );
						g_.drawLine( k, min2, min2, k );
					}
					break;
				case CHASING_ARROW:
					g_.drawOval(
						0, 0, width_, height_ );

					// Up arrow.
					g_.drawLine(
						halfW, 0,
						width_ / 4, height_ / 4 );

					// Down arrow.
					g_.drawLine(
						halfW, height_,
						width_ - width_ / 4, height_ - height_ / 4 );

					// Left arrow.
					g_.drawLine(
						0, halfH,
						width_ / 4, height_ - height_ / 4 );

					// Right arrow.
					g_.drawLine(
						width_, halfH,
						width_ - width_ / 4, height_ / 4 );
					break;
				// Each corner box is one third plus one pixel wide; for width_ 15 the boxes are 6
				// wide and sit at x 0 and x 9.
				case FOUR_BOX:
					int boxW = 1 + thirdW;
					int boxH = 1 + thirdH;
					g_.fillRect( 0, 0, boxW, boxH );
					g_.fillRect( width_ - boxW, 0, boxW, boxH );
					g_.fillRect( 0, height_ - boxH, boxW, boxH );
					g_.fillRect( width_ - boxW, height_ - boxH, boxW, boxH );
					break;
				// The two lines form the top and left edges of a back square, and the rectangle
				// offset by one third forms the front copy.
				case CLONE:
					g_.drawLine( 0, 0, width_ - thirdW, 0 );
					g_.drawLine( 0, 0, 0, height_ - thirdH );
					g_.drawRect( thirdW, thirdH, width_ - thirdW, height_ - thirdH );
					break;
				case ARROW_NORTH:
					g_.drawLine( halfW, 0, halfW, height_ );
					g_.drawLine( 0, halfH, halfW, 0 );
					g_.drawLine( halfW, 0, width_, halfH );
					break;
				case ARROW_SOUTH:
					g_.drawLine( halfW, 0, halfW, height_ );
					g_.drawLine( 0, halfH, halfW, height_ );
					g_.drawLine( halfW, height_, width_, halfH );
					break;
				case ARROW_WEST:
					g_.drawLine( 0, halfH, width_, halfH );
					g_.drawLine( halfW, 0, 0, halfH );
					g_.drawLine( 0, halfH, halfW, height_ );
					break;
				case ARROW_EAST:
					g_.drawLine( 0, halfH, width_, halfH );
					g_.drawLine( halfW, 0, width_, halfH );
					g_.drawLine( width_, halfH, halfW, height_ );
					break;
				// _getTrigon reads the direction from fShape, so all four outline constants share
				// one branch, and likewise the four filled ones below.
				case TRIANGLE_OUTLINE_NORTH:
				case TRIANGLE_OUTLINE_SOUTH:
				case TRIANGLE_OUTLINE_EAST:
				case TRIANGLE_OUTLINE_WEST:
					g_.drawPolygon( _getTrigon( fShape, width_, height_ ) );
					break;
				case TRIANGLE_FILLED_NORTH:
				case TRIANGLE_FILLED_SOUTH:
				case TRIANGLE_FILLED_EAST:
				case TRIANGLE_FILLED_WEST:
					g_.fillPolygon( _getTrigon( fShape, width_, height_ ) );
					break;
				case RECTANGLE_OUTLINE:
					g_.drawRect( 0, 0, width_, height_ );
					break;
				case RECTANGLE_FILLED:
					g_.fillRect( 0, 0, width_, height_ );
					break;
				case FILLET_OUTLINE:
					g_.drawRoundRect( 0, 0, width_, height_, thirdW, thirdH );
					break;
				case FILLET_FILLED:
					g_.fillRoundRect( 0, 0, width_, height_, thirdW, thirdH );
					break;
				case OVAL_OUTLINE:
					g_.drawOval( 0, 0, width_, height_ );
					break;
				case OVAL_FILLED:
					g_.fillOval( 0, 0, width_, height_ );
					break;
				// Two points with ratio 1.0 keep the inner vertices on the outer ellipse, giving
				// four vertices at top, left, bottom and right.
				case DIAMOND_OUTLINE:
					g_.drawPolygon( _getSpikigon( 2, width_, height_, 1.0 ) );
					break;
				case DIAMOND_FILLED:
					g_.fillPolygon( _getSpikigon( 2, width_, height_, 1.0 ) );
					break;
				// Five outer points with inner vertices at 0.37 of the radius form the star; the
				// gear and burst below use 8 points at 0.66 and 9 points at 0.33.
				case STAR_OUTLINE:
					g_.drawPolygon( _getSpikigon( 5, width_, height_, 0.37 ) );
					break;
				case STAR_FILLED:
					g_.fillPolygon( _getSpikigon( 5, width_, height_, 0.37 ) );
					break;
				case GEAR_OUTLINE:
					g_.drawPolygon( _getSpikigon( 8, width_, height_, 0.66 ) );
					break;
				case GEAR_FILLED:
					g_.fillPolygon( _getSpikigon( 8, width_, height_, 0.66 ) );
					break;
				case BURST_OUTLINE:
					g_.drawPolygon( _getSpikigon( 9, width_, height_, 0.33 ) );
					break;
				case BURST_FILLED:
					g_.fillPolygon( _getSpikigon( 9, width_, height_, 0.33 ) );
					break;
				case PENTAGON_OUTLINE:
					g_.drawPolygon( _getPolygon( 5, width_, height_ ) );
					break;
				case PENTAGON_FILLED:
					g_.fillPolygon( _getPolygon( 5, width_, height_ ) );
					break;
				case HEXAGON_OUTLINE:
					g_.drawPolygon( _getPolygon( 6, width_, height_ ) );
					break;
				case HEXAGON_FILLED:
					g_.fillPolygon( _getPolygon( 6, width_, height_ ) );
					break;
				//
				// Pie shapes.
				//
				default:
					// Only the PIE_FILLED constants reach this branch, since every other constant
					// has its own case. fillArc sweeps counterclockwise from three o'clock by the
					// returned degrees, and a constant added without a case would make _getPingle
					// throw IllegalArgumentException.
					g_.fillArc( 0, 0, width_, height_,
						0, _getPingle( fShape ) );
					break;
			}
		}

		/**
		 * Construct a polygon of {@code sides_} sides scaled to
		 * {@code [width_, height_]} bounds, where {@code sides_ >= 3}.
		 */
		private static Polygon _getPolygon( int sides_, int width_, int height_ )
		{
			// Fewer than three sides cannot enclose an area, so the call is rejected.
			if( sides_ < 3 )
				throw new IllegalArgumentException();

			final double theta = 2 * Math.PI / sides_;
			int[] xPoints = new int[sides_];
			int[] yPoints = new int[sides_];

			// Construct points around center.
			double x = width_ / 2D;
			double y = height_ / 2D;
			// Vertices start at angle 0, where sin is 0 and cos is 1, so the first point is bottom
			// centre; adding 0.5 before the int cast rounds to the nearest pixel. In a 15-by-15
			// box the pentagon's first vertex is (8, 15).
			double pingle = 0;
			for( int i = 0; i < xPoints.length; i++ )
			{
				xPoints[i] = (int)(x + x * Math.sin( pingle ) + .5);
				yPoints[i] = (int)(y + y * Math.cos( pingle ) + .5);
				pingle += theta;
			}

			Polygon polygon = new Polygon( xPoints, yPoints, xPoints.length );
			return polygon;
		}

		/**
		 * Returns three vertices. North and south share x positions and differ only in which y
		 * holds the apex, and east and west work the same way on the other axis. Any shape other
		 * than the triangle constants falls to the default branch and gets an east-pointing
		 * triangle.
		 */
		private static Polygon _getTrigon( EShape shape_, int width_, int height_ )
		{
			int[] xPoints;
			int[] yPoints;

			switch( shape_ )
			{
				case TRIANGLE_OUTLINE_NORTH:
				case TRIANGLE_OUTLINE_SOUTH:
				case TRIANGLE_FILLED_NORTH:
				case TRIANGLE_FILLED_SOUTH:
					xPoints = new int[] { 0, width_ / 2, width_ };
					// For north the apex is (width_/2, 0) and the base lies on row height_; south
					// swaps those rows.
					yPoints = shape_ == EShape.TRIANGLE_FILLED_NORTH ||
						shape_ == EShape.TRIANGLE_OUTLINE_NORTH ?
							new int[] { height_, 0, height_ } :
							new int[] { 0, height_, 0 };
					break;
				case TRIANGLE_OUTLINE_EAST:
				case TRIANGLE_OUTLINE_WEST:
				case TRIANGLE_FILLED_EAST:
				case TRIANGLE_FILLED_WEST:
				default:
					yPoints = new int[] { 0, height_ / 2, height_ };
					xPoints = shape_ == EShape.TRIANGLE_FILLED_WEST ||
						shape_ == EShape.TRIANGLE_OUTLINE_WEST ?
							new int[] { width_, 0, width_ } :
							new int[] { 0, width_, 0 };
			}

			Polygon polygon = new Polygon( xPoints, yPoints, xPoints.length );
			return polygon;
		}

		/**
		 * Construct a polygon of {@code points_ * 2} sides scaled to
		 * {@code [width_, height_]} bounds, where {@code points_ >= 2}.
		 *
		 * @param spikeRatio_ Radius ratio of the inner points,
		 *                    generally in {@code [0, 1]}.
		 */
		private static Polygon _getSpikigon( int points_, int width_, int height_, double spikeRatio_ )
		{
			// One point would give only two vertices, so at least two are required.
			if( points_ < 2 )
				throw new IllegalArgumentException();

			final int sides = points_ * 2;

			final double theta = 2 * Math.PI / sides;
			int[] xPoints = new int[sides];
			int[] yPoints = new int[sides];

			// Construct points around center.
			double x = width_ / 2D;
			double y = height_ / 2D;
			// Starting at PI puts the first, outer vertex at top centre, and odd indices are
			// pulled inward by spikeRatio_. For example, a diamond in a 15-by-15 box gets (8,0)
			// and then (0,8) as its first two vertices.
			double pingle = Math.PI;
			for( int i = 0; i < xPoints.length; i++ )
			{
				double ratio = 1.0;

				// Pull every other point inward for the star effect.
				if( i % 2 != 0 )
					ratio = spikeRatio_;

				xPoints[i] = (int)(x + x * ratio * Math.sin( pingle ) + .5);
				yPoints[i] = (int)(y + y * ratio * Math.cos( pingle ) + .5);
				pingle += theta;
			}

			Polygon polygon = new Polygon( xPoints, yPoints, xPoints.length );
			return polygon;
		}

		/**
		 * Maps each PIE constant to an arc extent in degrees for fillArc; PIE_FILLED_000 yields 0,
		 * for which fillArc paints nothing.
		 */
		private static int _getPingle( EShape shape_ )
		{
			switch( shape_ )
			{
				case PIE_FILLED_360:
					return 360;
				case PIE_FILLED_315:
					return 315;
				case PIE_FILLED_270:
					return 270;
				case PIE_FILLED_235:
					return 235;
				case PIE_FILLED_180:
					return 180;
				case PIE_FILLED_135:
					return 135;
				case PIE_FILLED_090:
					return 90;
				case PIE_FILLED_045:
					return 45;
				case PIE_FILLED_000:
					return 0;
				case PIE_FILLED_120:
					return 120;
				case PIE_FILLED_240:
					return 240;
				default:
					throw new IllegalArgumentException();
			}
		}
	}
}
