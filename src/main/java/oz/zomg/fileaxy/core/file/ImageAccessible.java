package oz.zomg.fileaxy.core.file;

import java.util.List;

import javax.swing.Icon;

import oz.zomg.fileaxy.gui.icon.RfThumbnailIcon;

/** Access to the image of a {@link Regfi}: source dimensions, icons and
 * raw ARGB pixels. */
interface ImageAccessible
{
	/**
	 * Dimensions of the source image, as given to setSourceImage.
	 */
	int getSourceImageWidth();

	int getSourceImageHeight();



	/** @param pixelDim Either an x-height or y-height pixel dimension.
	 * @param isBlocking whether the call may block */
	public Icon getIcon(final int pixelDim, final boolean isBlocking);

	public Icon getCachedIcon(final int pixelDim, final boolean isBlocking);



	public List<Integer> getLoadedIconHxWList(final List<Integer> reuseOrNull);

	/**
	 * Raw pixels, one packed ARGB int per pixel.
	 */
	public int[] getRawArgbInts();


	/**
	 * Icons and raw pixels are unloaded separately, so either can be dropped while the other is
	 * kept.
	 */
	public void unloadIcons();

	public void unloadRawArgbInts();



	public void setHead(final RfThumbnailIcon icon);

	public void setRawArgbInts(final int[] argbInts);

	/** Sets info about the source image.
	 *
	 * @param sourceWidth source image width
	 * @param sourceHeight source image height
	 * @param isPartial if just a prefix of data is sufficient */
	public void setSourceImage(final long fileContentByteSize, final long fileModityEpochMillisec, final int sourceWidth, final int sourceHeight, final boolean isPartial);

} // ImageAccessible
