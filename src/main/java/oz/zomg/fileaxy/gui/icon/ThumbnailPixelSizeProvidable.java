package oz.zomg.fileaxy.gui.icon;

import java.awt.Component;

import oz.zomg.fileaxy._common.gui.TheRepVal;

/** Implemented by resize aware components showing normalized images (e.g. thumbnails); such a component is validated when the icon's pixel size mismatches the size it provides. */
@FunctionalInterface
public interface ThumbnailPixelSizeProvidable {

	int NO_THUMBNAIL_HxW_PIXEL = 0; // no thumbnail size applies; never causes validation
	int provideThumbnailPixelSize();

	/**
	 * Validates and returns true when the component provides a nonzero size that differs from
	 * either dimension; e.g. 64 against a 64x48 icon validates.
	 */
	static boolean invalidateIfMismatch(final int width, final int height, final Component component) {
		if (component instanceof ThumbnailPixelSizeProvidable) {
			final ThumbnailPixelSizeProvidable tps = (ThumbnailPixelSizeProvidable)component;
			final int differentPixelSize = tps.provideThumbnailPixelSize();

			if (differentPixelSize != NO_THUMBNAIL_HxW_PIXEL) {
				if (width != differentPixelSize || height != differentPixelSize) {
					TheRepVal.validate(component);
					return true;
				}
			}
		}
		return false;
	}
}
