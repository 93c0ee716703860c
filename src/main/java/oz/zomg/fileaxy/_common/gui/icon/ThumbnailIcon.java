package oz.zomg.fileaxy._common.gui.icon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;

import oz.zomg.fileaxy._common.gui.image.BuffImageCreatable;
import oz.zomg.fileaxy._common.gui.image.ImageFactory2;
import oz.zomg.fileaxy._common.service.Cancel;

/**
 * Thumbnail of an image file. It keeps the resized image as PNG bytes, held both strongly and
 * softly, plus a decoded BufferedImage under a soft reference. Either form can be rebuilt from the
 * file.
 */
public class ThumbnailIcon extends AFileContentIcon
{
	
	// - S T A T I C ------------------------------------------------------------------------------------------------
	
	private static final long serialVersionUID = -4990516066688368639L;
	
	/**
	 * Soft Reference queue so we can nullify.
	 */
	private static final ReferenceQueue<Object> _BISR_SOFT_REF_QUEUE;
	static {
		// Every _BuffImageSoftRef registers here, so cleared images can be noticed later in
		// _BuffImageSoftRef.get().
		_BISR_SOFT_REF_QUEUE = new ReferenceQueue<>();	
		
	}
	
	/**
	 * The creator is shared by all instances. Replacing it affects only images created afterwards.
	 */
	private static final AtomicReference<BuffImageCreatable> _BIC_ATOM;
	static {
		_BIC_ATOM = new AtomicReference<>(BuffImageCreatable.DEFAULT);
	}
	
	// - M E M B E R S ----------------------------------------------------------------------------------------------
	
	/**
	 * The dimensions of the source image.
	 */
	private final int fSourceWidth;
	
	/**
	 * The dimensions of the source image.
	 */
	private final int fSourceHeight;
	
	/**
	 * The pixel dimensions of the actual icon (hxw).
	 */
	private final int fIconWidth, fIconHeight;
	
	/**
	 * The size the user requested.
	 */
	private final int fRequestedPixelHxW;
	
	/**
	 * Whether to use the hi-quality resize algorithm.
	 */
	private final boolean fIsHighQuality;
	
	/**
	 * Whether the destination was imaged initially.
	 */
	private final boolean fWasInitiallyImaged;
	
	/**
	 * The resulting .png bytes.
	 */
	private volatile byte[] vResizedPngBytes = null;
	
	/**
	 * This is transient, so only vResizedPngBytes is serialized, and readObject rebuilds this
	 * reference from it.
	 */
	private transient volatile Reference<byte[]> vResizedPngBytesRef = null;
	
	/**
	 * The buffered image to paint.
	 */
	private transient _BuffImageSoftRef mResizedBufferedImageRef = null;
	
	
	// - C O N S T R U C T -------------------------------------------------------------------------------------------
	
	/**
	 * Hollow construction.
	 * 
	 * @param aPrevForReuse The instance from which to copy.
	 * @param aCurrentParentPathName The new parent path name.
	 * @param aCurrentFileName The new filename.
	 */
	public ThumbnailIcon(ThumbnailIcon aPrevForReuse, String aCurrentParentPathName, String aCurrentFileName) {
		// Shares the previous instance's byte array and references instead of reading the file,
		// and keeps its modification time. The shared _BuffImageSoftRef still names the previous
		// instance, so when it is cleared, that instance's bytes are nulled, not this one's.
		super(aCurrentParentPathName, aCurrentFileName, aPrevForReuse.vLastModifiedEpochMillisec);
		fSourceWidth = aPrevForReuse.fSourceWidth;
		fSourceHeight = aPrevForReuse.fSourceHeight;
		fIconWidth = aPrevForReuse.fIconWidth;
		fIconHeight = aPrevForReuse.fIconHeight;
		fRequestedPixelHxW = aPrevForReuse.fRequestedPixelHxW;
		fIsHighQuality = aPrevForReuse.fIsHighQuality;
		fWasInitiallyImaged = aPrevForReuse.fWasInitiallyImaged;
		vResizedPngBytes = aPrevForReuse.vResizedPngBytes;
		vResizedPngBytesRef = aPrevForReuse.vResizedPngBytesRef;
		mResizedBufferedImageRef = aPrevForReuse.mResizedBufferedImageRef;
	}
	
	public ThumbnailIcon(String aParentPathName, String aFileName, int aRequestedPixelHxW, boolean aIsHighQuality) {
		this(new File(aParentPathName, aFileName), aParentPathName, aFileName, aRequestedPixelHxW, aIsHighQuality);
	}
	
	@Deprecated
	private ThumbnailIcon(File aFile, int aRequestedPixelHxW, boolean aIsHighQuality) {
		this(aFile, aFile.getParent(), aFile.getName(), aRequestedPixelHxW, aIsHighQuality);
	}
	
	/**
	 * Internal <ctor>.
	 */
	private ThumbnailIcon(File aFile, String aParentPathName, String aFileName, int aRequestedPixelHxW, boolean aIsHighQuality) {
		// File.lastModified gives 0 for a missing file.
		super(aParentPathName, aFileName, aFile.lastModified());
		fRequestedPixelHxW = aRequestedPixelHxW; 
		fIsHighQuality = aIsHighQuality;
		final Dimension xSourceDim = new Dimension();
		// Create.
		final BufferedImage xMayal = _BIC_ATOM.get().createResizedBuffImage(
				aFile,  
				aRequestedPixelHxW, aRequestedPixelHxW, 
				aIsHighQuality, 
				xSourceDim,
				Cancel.NO_CANCELER
		);
		
		// Set fields.
		if (xMayal != null) {
			fIconWidth  = xMayal.getWidth();
			fIconHeight = xMayal.getHeight();
			fSourceWidth  = xSourceDim.width;
			fSourceHeight = xSourceDim.height;
			// A zero-sized result counts as a failure, but its zero dimensions are kept.
			if (fIconWidth > 0 && fIconHeight > 0) {
				mResizedBufferedImageRef = new _BuffImageSoftRef(this, xMayal);
				final byte[] xPngBytes = ImageFactory2.getCompressedPngBytes(xMayal);
				vResizedPngBytesRef = new SoftReference<>(xPngBytes);
				vResizedPngBytes = xPngBytes;
				fWasInitiallyImaged = true;
			} else {
				fWasInitiallyImaged = false;
			}
		} else {
			// With no image, the icon keeps the requested square size so the red cross fills it,
			// and the source size is reported as -1.
			fIconWidth  = fRequestedPixelHxW;
			fIconHeight = fRequestedPixelHxW;
			fSourceWidth  = -1;
			fSourceHeight = -1;
			fWasInitiallyImaged = false;
		}
	}
	
	// - A B S T R A C T   F I L E   C O N T E N T   I C O N  ---------------------------------------------------------------------------
	
	@Override
	public boolean isFail() { 
		// This is fixed at construction, so a later successful rebuild does not clear the failure.
		return !fWasInitiallyImaged;
	}
	
	@Override
	public boolean isImagedAndAvailableNow() {
		// True only while the bytes are held strongly, not merely softly.
		return !isFail() && vResizedPngBytes != null;
	}
	
	@Override
	public synchronized BufferedImage getBufferedImageNow() {
		// Fetching the bytes first may re-read and resize the file once the soft bytes are
		// cleared, even if the decoded image is still cached.
		final byte[] xPngBytes = getCompressedResizedBiBytes();
		BufferedImage xReturnValue = mResizedBufferedImageRef != null ? mResizedBufferedImageRef.get() : null;
		if (xReturnValue == null && xPngBytes != null) {
			xReturnValue = ImageFactory2.createBufferedImage(xPngBytes);
			if (xReturnValue != null) {
				mResizedBufferedImageRef = new _BuffImageSoftRef(this, xReturnValue);
			}
		}
		return xReturnValue;
	}
	
	@Override
	@Deprecated
	public BufferedImage getBufferedImageOrDefer(final Component aAnyOldOrJComponentToPaintForThisImageBuffer) {
		return getBufferedImageNow();
	}

	private byte[] getCompressedResizedBiBytes() {
		byte[] xBytes = vResizedPngBytesRef != null ? vResizedPngBytesRef.get() : null;
		// A rebuild records the file's current time. It passes no dimension holder, so the source
		// size stays as constructed. If the creator returns null, this returns null and leaves the
		// fields unchanged.
		if (xBytes == null) {
			// Recalculate resized image bytes.
			final File xFile = new File(getParentPathName(), getFileName());
			vLastModifiedEpochMillisec = xFile.lastModified();
			final BufferedImage xResizedImage = _BIC_ATOM.get().createResizedBuffImage(
					xFile, 
					fRequestedPixelHxW, fRequestedPixelHxW, 
					fIsHighQuality, null, Cancel.NO_CANCELER
					);
			if (xResizedImage != null) {
				xBytes = ImageFactory2.getCompressedPngBytes(xResizedImage);
				vResizedPngBytes = xBytes;
				vResizedPngBytesRef = new SoftReference<>(xBytes);
			}
		} else {
			// Don't start using temp var because vResizedPngBytes is an object ref that can help keep below ref from being nil'd.
			vResizedPngBytes = xBytes;
		}
		return xBytes;
	}
	
	@Override
	public int getSourceWidth() {
		return fSourceWidth;
	}

	@Override
	public int getSourceHeight() {
		return fSourceHeight;
	}
	
	@Override
	public int getIconWidth() {
		return fIconWidth;
	}

	@Override
	public int getIconHeight() {
		return fIconHeight;
	}
	
	@Override
	public boolean isCurrent(long aLastModified) {
		// A changed timestamp drops every cached form. Because the stored time is updated only by
		// a rebuild, this keeps returning false until the next paint re-reads the file.
		if (aLastModified != vLastModifiedEpochMillisec) {
			synchronized(this) {
				mResizedBufferedImageRef = null;
				vResizedPngBytesRef = null;
				vResizedPngBytes = null;
			}
			return false;
		}
		return true;
	}
	
	@Override
	public void paintIcon(final Component axComponent, final Graphics aGraphics, final int axX, final int axY) {		
		BufferedImage xScaledImage = getBufferedImageNow();
		if (xScaledImage != null) {
			aGraphics.drawImage(xScaledImage, axX, axY, null);
		} else {
			// Failure is shown as a red cross drawn corner to corner across the icon area.
			final Color xOldColor = aGraphics.getColor();
			aGraphics.setColor(Color.RED);
			aGraphics.drawLine(axX, axY, axX+fIconWidth, axY+fIconHeight);
			aGraphics.drawLine(axX+fIconWidth, axY, axX, axY+fIconHeight);
			aGraphics.setColor(xOldColor);

		}
	}
	
	// - O B J E C T ---------------------------------------------------------------------------------------------------------------

	@Override
	public String toString() {
		// A failed thumbnail prints as "-1x-1".
		return String.valueOf(fSourceWidth) + 'x' + fSourceHeight;
	}
	
	// - S E R I A L I Z A B L E ---------------------------------------------------------------------------------------------------
	
	private void readObject(final ObjectInputStream aIn) throws IOException, ClassNotFoundException {
		// The strong bytes are the only persisted image data. The decoded image stays null until
		// the first paint.
		aIn.defaultReadObject();
		final byte[] xResizedPngBytes = vResizedPngBytes;
		if (xResizedPngBytes != null) {
			vResizedPngBytesRef = new SoftReference<>(xResizedPngBytes);
		}
	}
	
	/**
	 * Counts thumbnails whose bytes are still softly reachable, skipping other icon types. The
	 * static lock is the class, not each icon.
	 */
	public synchronized static int deserializationPostProcess(final Iterable<Icon> aIconIter) {
		int count = 0;
		for (Icon xIcon : aIconIter) {
			if (xIcon instanceof ThumbnailIcon) {
				final ThumbnailIcon xThmbIcon = (ThumbnailIcon)xIcon;
				if (xThmbIcon.vResizedPngBytesRef != null) {
					if (xThmbIcon.vResizedPngBytesRef.get() != null) {
						count++;
					}
				}
			}
		}
		return count;
	}
	
	
	/**
	 * This must be called on an object to properly persist it.
	 */
	public synchronized static int serializationPreProcess(final Iterable<Icon> aIconIter) {
		int count = 0;
		for (Icon xIcon : aIconIter) {
			if (xIcon instanceof ThumbnailIcon) {
				final ThumbnailIcon xThmbIcon = (ThumbnailIcon)xIcon;
				synchronized(xThmbIcon) {
					// The decoded image is transient and is dropped before writing.
					xThmbIcon.mResizedBufferedImageRef = null;

					// If there are any volatile bytes, use 'em and null it.
					if (xThmbIcon.vResizedPngBytes == null && xThmbIcon.vResizedPngBytesRef != null) {
						xThmbIcon.vResizedPngBytes = xThmbIcon.vResizedPngBytesRef.get();
						xThmbIcon.vResizedPngBytesRef = null;
					}
					if (xThmbIcon.isImagedAndAvailableNow()) {
						count++;
					}
				}
			}
		}
		return count;
	}
	
	/**
	 * Soft reference is important so I will explicitly volNullify() {@link ThumbnailIcon} when one of the {@link BufferedImage} instances gets nullified.
	 */
	static private class _BuffImageSoftRef extends SoftReference<BufferedImage> {
		private final ThumbnailIcon fThumbnailIcon;
		
		private _BuffImageSoftRef(final ThumbnailIcon aThumbnailIcon, final BufferedImage aBuffImage) {
			super(aBuffImage, _BISR_SOFT_REF_QUEUE);
			fThumbnailIcon = aThumbnailIcon;
		}
		
		@Override
		public BufferedImage get() {
			// Draining the queue nulls the strong bytes of every icon whose image was cleared,
			// from any icon, so those bytes become only softly held and can be collected too.
			Reference<? extends Object> xRef;
			while ((xRef = _BISR_SOFT_REF_QUEUE.poll()) != null) {
				if (xRef instanceof _BuffImageSoftRef)
					((_BuffImageSoftRef)xRef).fThumbnailIcon.vResizedPngBytes = null;
			}
			return super.get();
		}
	}

	public static void setBuffImageCreator(BuffImageCreatable aBuffImageCreator) {
		_BIC_ATOM.set(aBuffImageCreator);
	}

}
