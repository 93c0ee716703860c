package oz.zomg.fileaxy.gui.icon;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.icon.IconConstants;
import oz.zomg.fileaxy._common.gui.icon.IconFactory2;
import oz.zomg.fileaxy._common.gui.icon.TextIcon;
import oz.zomg.fileaxy._common.gui.icon.ThumbnailIcon;
import oz.zomg.fileaxy._common.io.util.ExtensionsUtil;
import oz.zomg.fileaxy.browser.UiUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.file.ExtensionArchetypes;
import oz.zomg.fileaxy.core.file.Regfi;

/**
 * host OS file icons, cached per extension
 * 
 * file may not exist
 */
public class FileconFactory implements Design.Factory {

	private FileconFactory() {
	}

	/**
	 * extension to large icon map
	 * 
	 * intern
	 * 
	 * lower case
	 */
	private static final Map<String/* extension */, Icon/* large still */> fExtension_to_LargeHostOsIconMap = new ConcurrentHashMap<>();
	/**
	 * extension to small icon map
	 */
	private static final Map<String/* extension */, Icon/* small still */> fExtension_to_SmallHostOsIconMap = new ConcurrentHashMap<>();

	public static final Icon GENERIC_FILE_ICON = Constants.ICON_FILE;

	private static final boolean _IS_USE_MSWIN_EXE_ICON = true;
	static {
		// The empty extension is preset to the missing file icon; clear() removes it and nothing
		// puts it back.
		fExtension_to_LargeHostOsIconMap.put(
				"", IconConstants.FILE_FILE_ICON/* maps missing file icon */ );
		fExtension_to_SmallHostOsIconMap.put(
				"", IconConstants.FILE_FILE_ICON/* maps missing file icon */ );
	}

	public synchronized void clear() {
		fExtension_to_LargeHostOsIconMap.clear();
		fExtension_to_SmallHostOsIconMap.clear();
	}

	/**
	 * blocks (until gotten)
	 * 
	 * @return null if couldn't get one
	 */
	public static Icon getSmallHostOsIconNow( String aExtension ) {
		if ( !ExtensionsUtil.isConforming( aExtension ) )
			return null;

		if ( !fExtension_to_SmallHostOsIconMap.containsKey( aExtension ) ) {
			Icon icon = null;
			try {
				icon = IconFactory2.getSmallHostOsIcon( ExtensionArchetypes.getFile( aExtension ) );
				// An icon sharing the image of an unknown extension counts as not found; the test
				// is by identity, not content.
				if ( icon instanceof ImageIcon
						&& ( (ImageIcon) icon ).getImage() == _DeferCreationFromMethod._GENERIC_ICON_IMAGE )
					icon = null;
			} catch ( IOException e ) {
				// nothing to do
			}
			// ConcurrentHashMap holds no nulls, so a failed lookup is not cached and is tried
			// again on the next call.
			if ( icon == null ) {
				return null;
			}
			// Keyed by the extension as given, unlike the lower case keys of the large map.
			fExtension_to_SmallHostOsIconMap.put( aExtension.intern(), icon );
		}

		return fExtension_to_SmallHostOsIconMap.get( aExtension );
	}

	/**
	 * holds the host OS icon of an unknown extension, read on first use
	 */
	private static class _DeferCreationFromMethod {
		static {
			// While this initializer runs, the nested lookup reads _GENERIC_ICON_IMAGE as still
			// null, so the dummy icon itself is not rejected.
			final Icon dummyIcon = getSmallHostOsIconNow( ".missing_" );
			if ( dummyIcon instanceof ImageIcon ) {
				_GENERIC_ICON_IMAGE = ( (ImageIcon) dummyIcon ).getImage();
			} else {
				_GENERIC_ICON_IMAGE = null;
			}
		}
		private static Image _GENERIC_ICON_IMAGE;
	}

	/**
	 * blocks (until gotten)
	 */
	public static Icon getLargeHostOsIconNow( File aFile ) {
		final String extension = ExtensionsUtil.getExtension( aFile );
		if ( ExtensionsUtil.isConforming( extension ) ) {

			// MS-Windows programs each carry their own icon, so they are looked up per file
			// instead of per extension.
			if ( !ExtensionsUtil.isMsWinProgram( extension )
					|| !_IS_USE_MSWIN_EXE_ICON ) {
				final String extensionLower = extension.toLowerCase();

				Icon retval = fExtension_to_LargeHostOsIconMap.get( extensionLower );
				if ( retval == null ) {

					boolean haveCaseDifferentiation = !extension.equals( extensionLower );

					if ( haveCaseDifferentiation || !aFile.exists() ) {
						// use a stand-in file of the lower case extension
						try {
							retval = IconFactory2.getLargeHostOsIcon( ExtensionArchetypes.getFile( extensionLower ) );
						} catch ( IOException e ) {
							// nothing to do
						}
					} else {
						retval = IconFactory2.getLargeHostOsIcon( aFile );
					}
					if ( retval != null )
						fExtension_to_LargeHostOsIconMap.put( extensionLower.intern(), retval );
				}

				/* fall back to the small icon */
				if ( retval == null ) {
					// The small icon fallback is returned but not put in the large map.
					retval = IconFactory2.getSmallHostOsIcon( aFile );
				}

				return retval;
			} else {
				return MsWinExeIcon.getIcon( aFile );
			}
		}
		return GENERIC_FILE_ICON;
	}

	/**
	 * Strictly above 32: at exactly 32 createFileIconNow uses the large host icon, and below 32
	 * the small one.
	 */
	public static boolean isThumbnailable( Regfi aRf, int wxh ) {
		/* must be an image with loadable details */
		return wxh > 32
				&& aRf.isViewable();
	}
	/**
	 * hilites the file when a thumbnail or text icon is made
	 */
	public static Icon createFileIconNow( Regfi aRf, int wxh, boolean isHiqh ) {
		if ( isThumbnailable( aRf, wxh ) ) {
			UiUtil.hiliteAll( aRf );
			return !ExtensionsUtil.isTextExtension( aRf.getExtension() )
					? new ThumbnailIcon( aRf.getParentPathName(), aRf.getFileName(), wxh, isHiqh )
					: new TextIcon( aRf.createFileSpec(), wxh, wxh, false );
		} else if ( wxh >= 32 ) {
			final Icon retval = getLargeHostOsIconNow( aRf.createFileSpec() );
			return retval != null ? retval : GENERIC_FILE_ICON;
		} else {
			final Icon retval = IconFactory2.getSmallHostOsIcon( aRf.createFileSpec() );
			return retval != null ? retval : GENERIC_FILE_ICON;
		}
	}

}
