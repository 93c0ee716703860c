/*
 * Extends File with a snapshot of a file store: its type, name, total size and volume id, plus a
 * last-seen time. It is built either from a live FileStore with last-seen -1, or rebuilt by create
 * from a semicolon-separated line written by getPersist, in which case the store is null. Equality
 * compares the snapshot fields and the path; the hash leaves the path out, which still agrees with
 * equals.
 */
package oz.zomg.fileaxy._common.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;

import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.DelimitUtil;

public class Drive extends File {
	private static final long serialVersionUID = -4990516015167897599L;
	/**
	 * create splits on this character, so fields are found only by their position in the line.
	 */
	private static final String _DATA_SEPARATOR = ";";

	// New instance when file store changes
	private final FileStore fFileStore;
	private final String fFsType;
	private final String fFsName;
	private final long fTotalByteSize;
	private final long fVolumeId;

	/**
	 * Volatile so a time written on one thread is seen by readers on another without locking; -1
	 * means no time has been set.
	 */
	private volatile long vLastSeenEpochMillisec = -1;

	/**
	 * -1 marks "not yet computed"; a real hash of -1 is simply recomputed on every call.
	 */
	private int mHashCode = -1;

	//
	// ====================================================================================================

	Drive( final File drive, final FileStore fileStore ) throws IOException {
		this( drive.getAbsolutePath(),  //
				fileStore.type(),  //
				fileStore.name(),  //
				fileStore.getTotalSpace(),  //
				_getVolumeId( fileStore ),  //
				-1,  //
				fileStore );
	}

	private Drive( final String drivePathName,  //
			final String fsType,  //
			final String fsName,  //
			final long totalBytes,  //
			final long volumeId,  //
			final long lastSeen,  //
			final FileStore fileStore ) {
		super( drivePathName );
		assert getAbsolutePath().equals( drivePathName );

		// Null type or name becomes "?", so hashCode and equals can call methods on them without
		// null checks.
		this.fFsType = (fsType != null  ?  fsType.intern()  :  "?");
		this.fFsName = (fsName != null  ?  fsName  :  "?");
		this.fTotalByteSize = totalBytes;
		this.fVolumeId = volumeId;
		this.vLastSeenEpochMillisec = lastSeen;
		this.fFileStore = fileStore;
	}

	void setLastSeenEpochMillisec( final long epochMillisec ) {
		vLastSeenEpochMillisec = epochMillisec;
	}

	String getFsType() {
		return fFsType;
	}

	String getFsName() {
		return fFsName;
	}

	long getVolumeId() {
		return fVolumeId;
	}

	long getTotalByteSize() {
		return fTotalByteSize;
	}

	public long getLastSeenEpochMillisec() {
		return vLastSeenEpochMillisec;
	}

	String getPersist() {
		// Size is written in decimal, the volume id in hex and last-seen in base 36; for example
		// volume id 305419896 is written as 12345678 and last-seen 1000 as rs. create parses each
		// field back in the same radix.
		return Concat.toStr( getAbsolutePath(), Drive._DATA_SEPARATOR, fFsType, Drive._DATA_SEPARATOR, fFsName, Drive._DATA_SEPARATOR, //
				Long.toString( fTotalByteSize ), Drive._DATA_SEPARATOR, //
				Long.toString( fVolumeId, 16 ), Drive._DATA_SEPARATOR, //
				Long.toString( vLastSeenEpochMillisec, 36 ) );
	}

	@Override
	public int hashCode() {
		if (mHashCode == -1) {
			// Because + binds tighter than ^, this is sizeHash ^ volumeHash ^ (nameHash + 31 *
			// typeHash).
			mHashCode = Long.hashCode( fTotalByteSize ) ^ Long.hashCode( fVolumeId ) ^ fFsName.hashCode() + 31 * fFsType.hashCode();
		}
		return mHashCode;
	}

	@Override
	public boolean equals( final Object o ) {
		return (o == this)  ?  true
				:  (o == null  ||  o.getClass() != this.getClass())  ?  false
				:  this._equals_( (Drive)o );
	}

	private boolean _equals_( final Drive o ) {
		// The cheap numeric checks run first; the path string comparison through PathNameUtil runs
		// last.
		return (fTotalByteSize == o.fTotalByteSize) && (fVolumeId == o.fVolumeId)  //
				&& fFsName.equals( o.fFsName )  //
				&& fFsType.equals( o.fFsType )  //
				&& PathNameUtil.isEqual( this.toString(), o.toString() );
	}

	//
	// ====================================================================================================

	private static long _getVolumeId( final FileStore fileStore ) throws IOException {
		final Object vid = fileStore.getAttribute( DirectoryUtil.VOLUME_ID_MSWIN_ATTR_KEY );
		// An Integer attribute is widened as unsigned, so 0xFFFFFFFF gives 4294967295 rather than
		// -1; a value of any other type gives 0.
		return (vid instanceof Integer)  ?  Integer.toUnsignedLong( (Integer)vid )  :  0;
	}

	static Drive create( final String persist ) {
		final String[] fields = DelimitUtil.fastSplits( persist, _DATA_SEPARATOR.charAt( 0 ) );

		// A line with fewer than six fields, or with a path shorter than two characters, is
		// rejected with null.
		if (fields.length < 6  ||  fields[0].length() < 2  ) {
			return null;
		}

		try {
			final String file = fields[0];
			final String type = fields[1];
			final String name = fields[2];
			final long size = Long.parseLong( fields[3] );
			final long volumeId = Long.parseLong( fields[4], 16 );
			final long lastSeen = Long.parseLong( fields[5], 36 );

			// Only paths that start with an uppercase letter and a colon, such as C:\, are
			// accepted; c:\ is rejected.
			final char a = file.charAt( 0 ), b = file.charAt( 1 );
			if (!('A' <= a  &&  a <= 'Z')
					||  b != ':') {
				return null;
			}

			return new Drive( file, type, name, size, volumeId, lastSeen, null );
		} catch (final NumberFormatException nfx) {
			nfx.printStackTrace();
			return null;
		}
	}
}
