package oz.zomg.fileaxy.core.file;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.gui.image.AbstractBuffImageCreator;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.TheApplication;

/** Identify bit-for-bit duplicate files. Either identical Content, or not
 * at all. */
public class HashBic extends AbstractBuffImageCreator implements Design.Singleton
{
	public static final boolean IS_TRACK_DUPLICATES = true;
	/**
	 * Both flags are ANDed with IS_TRACK_DUPLICATES, so turning that off turns both off.
	 */
	public static final boolean IS_USE_INFO_DUPLICATES = IS_TRACK_DUPLICATES & true;
	private static final boolean IS_USE_ICON_DUPLICATES = IS_TRACK_DUPLICATES & true;
	private static final boolean _DEBUG = false;


	/**
	 * Files this size or larger are never hashed here, and isFailure() reports them as done.
	 */
	private static final long _MAX_CONTENT_SIZE = 64 * 1024 * 1024; // 67,108,864; 64.0MB

	public static final boolean IS_USABLE = IoUtil.Hash.hasSha1();
	public static final HashBic INSTANCE = new HashBic();
	private static final GlobalPersister _GLOBAL_PERSISTER = TheApplication.INSTANCE.getGlobalPersister();



	private HashBic() {} // INSTANCE

	/** @return a _recommendation_ */
	@Override
	public boolean isAvailable() { return IS_USABLE; }


	/**
	 * @return no extensions; calling
	 * {@link #createBuffImage(java.io.File, Cancel.Cancelable)}
	 * only calculates a Sha1. */
	@Override
	public String[] getReadableExtensions() { return StrUtil.NO_STRINGS; }


	/** Every kind of file can be hashed. */
	@Override
	public boolean isReadableKind(final String extension) { return true; }


	/** No image, so no dimension. */
	@Override
	public Dimension getImageDimension(final File f) { return null; }


	@Override
	public String getImageMetaInfoText(final File f) { return null; }


	/** Calculates the Sha1 of a file below the size limit, marking the file
	 * as failed when that yields none.
	 * @return always NULL */
	@Override
	public BufferedImage createBuffImage(final File f, final Cancel.Cancelable canceler)
	{
		final Regfi rf = RfCentral.getRf(f);

		// Short-circuit order: hashing happens only when no Sha1 is known yet and the size is
		// under the limit. Only a null Sha1 from that attempt marks the file as failed.
		if ((rf.isInfoAvailable(ContentAccess.EAvailable.SHA1) == false) && (rf.access().getFileContentByteSize() < _MAX_CONTENT_SIZE)
				&& (rf.access().getSha1(canceler) == null))
			setFailed(f);

		return null;
	}


	/** @return TRUE if the Sha1 is already known, the file is too big to be
	 *	hashed, or the superclass reports a failure. */
	@Override
	public boolean isFailure(File f)
	{
		final Regfi rf = RfCentral.getRf(f);

		// && binds tighter than ||, so the size limit is checked only when the size is already
		// available.
		return rf.isInfoAvailable(ContentAccess.EAvailable.SHA1) ||
			   rf.isInfoAvailable(ContentAccess.EAvailable.SIZE) &&
			(rf.access().getFileContentByteSize() >= _MAX_CONTENT_SIZE) ||
			super.isFailure(f);
	}


	/**
	 * Needs both a usable Sha1 and the user's stored choice to use hashes.
	 */
	public static boolean isUseIconDuplcate()
	{
		return IS_USABLE && _GLOBAL_PERSISTER.recallIsUsingHash();
	}


} // HashBic
