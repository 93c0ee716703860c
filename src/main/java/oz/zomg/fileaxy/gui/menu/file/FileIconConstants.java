/*
 * Holds shared icons for file menu items. Three are single characters drawn with a 13-point sans
 * font for the checksum kinds, and two layer the file icon under other icons to mark promoted
 * files and metadata.
 */
package oz.zomg.fileaxy.gui.menu.file;

import javax.swing.Icon;

import oz.zomg.fileaxy._common.gui.icon.IconFactory2;
import oz.zomg.fileaxy._common.gui.icon.MultIcon;
import oz.zomg.fileaxy._common.gui.icon.StringIcon;
import oz.zomg.fileaxy.core.Constants;

public class FileIconConstants
{

	private static final char _GLYPH_MD5	= '\u22c8';
	private static final char _GLYPH_SHA1	= '\u29D1';
	private static final char _GLYPH_SHA256	= '\u29D3';

	public static final Icon	MD5_ICON								= new StringIcon(Constants.FONT_SANS_13,_GLYPH_MD5);
	public static final Icon	SHA1_ICON								= new StringIcon(Constants.FONT_SANS_13,_GLYPH_SHA1);
	public static final Icon	SHA256_ICON								= new StringIcon(Constants.FONT_SANS_13,_GLYPH_SHA256);
	/**
	 * Draws the file icon, the promotion icon and a size-15 outline rectangle in the promoted
	 * color, combined into one icon.
	 */
	public static final Icon	PROMOTED_FILE_ICON						= new MultIcon(	Constants.ICON_FILE,
																						Constants.ICON_PROMOTION,
																						IconFactory2.EShape.RECTANGLE_OUTLINE.createIcon(15,Constants.COLOR_PROMOTED));
	public static final Icon	METADATA_ICON							= new MultIcon(Constants.ICON_FILE,Constants.ICON_VIEW);



	/**
	 * The class only holds static constants, so it cannot be created.
	 */
	private FileIconConstants()
	{/* hidden */}

}
