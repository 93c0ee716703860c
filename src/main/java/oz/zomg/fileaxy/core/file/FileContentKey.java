package oz.zomg.fileaxy.core.file;

import java.util.Comparator;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.io.Sha1;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.StrUtil;

/** A Sha1 plus the file content size and a content checksum.
 */
public class FileContentKey extends Sha1 implements Comparable<FileContentKey>, Design.Immutable
{
	private static final Comparator<FileContentKey> _COMPARATOR = null;


	private final long fContentByteSize;
	private final int fContentChecksum;


	public FileContentKey(final Regfi rf)
	{
		// NO_CANCELER means getting the Sha1 here cannot be cancelled.
		super(rf.access().getSha1(Cancel.NO_CANCELER));


		final ContentAccess content = rf.access();


		fContentByteSize = content.getFileContentByteSize();

		// Checksum over a limited part of the file content.
		fContentChecksum = content.getLimitedContentChecksum();
	}




	private long getContentByteSize() { return fContentByteSize; }


	private int getContentChecksum() { return fContentChecksum; }




//==========//
// Comforts //
//==========//






	@SuppressWarnings("boxing")
	@Override
	public int compareTo(final FileContentKey them)
	{
		if (this == them)
			return 0;

		// Ordered by size, then checksum, then the Sha1 hash code. Keys with equal size, checksum
		// and hash code compare as 0 even if the Sha1s differ.
		int delta = Long.compare(fContentByteSize, them.fContentByteSize);
		if (delta == 0)
		{
			delta = Integer.compare(fContentChecksum, them.fContentChecksum);
			if (delta == 0)
				delta = Integer.compare(hashCode(), them.hashCode());
		}

		return delta;
	}




	/**
	 * All zero-byte files share one label, whatever their Sha1.
	 */
	@Override
	public String toString()
	{
		// A short label from size and checksum instead of the 40 character Sha1 hexadecimal.
		return fContentByteSize != 0?
				Concat.toStr("Dup", StrUtil.base36Encode(true, fContentByteSize), "-", Integer.toString(fContentChecksum, 36)) : " Empty Files";
	}


} // FileContentKey
