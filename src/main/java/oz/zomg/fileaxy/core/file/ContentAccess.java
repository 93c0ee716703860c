/*
 * Holds cached facts about one regular file: size, modification and creation times, image
 * dimensions, a checksum of its leading bytes, SHA-1, MIME type, owner, access flags, pixel data
 * and a chain of thumbnail icons. Each getter fills its fact lazily from disk the first time it
 * finds the matching unknown guard. The string constructor reads facts back from a
 * separator-delimited persist string and appendPersist writes it, while vIsInfoChanged tracks
 * whether memory differs from what was last written. When the disk's modification time no longer
 * matches the stored one, expire() resets every derived fact so the next getter recomputes it. A
 * missing file starts a ten-second back-off in vNextNonExistantCheckEpochMillisec, which the
 * static RfExistChecker also reads and writes. SHA-1 changes are mirrored into RfKnownDuplicate so
 * that files with equal content can be found, as getMetaText does.
 */
package oz.zomg.fileaxy.core.file;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.UserPrincipal;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.swing.Icon;

import oz.zomg.fileaxy._common.cache.CachedEmptyArray;
import oz.zomg.fileaxy._common.cache.CachedInteger;
import oz.zomg.fileaxy._common.io.Sha1;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.io.util.IoUtil;
import oz.zomg.fileaxy._common.io.util.IoUtil.Hash;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;
import oz.zomg.fileaxy._common.keyvalue.WeakKeysSoftValues;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.service.ExecutorCentral;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.DelimitUtil;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.PlatformUtil;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy._common.util.Util.ETriState;
import oz.zomg.fileaxy.browser.UiUtil;
import oz.zomg.fileaxy.core.Constants;
import oz.zomg.fileaxy.core.GlobalPersister;
import oz.zomg.fileaxy.core.TheApplication;
import oz.zomg.fileaxy.gui.icon.FileconFactory;
import oz.zomg.fileaxy.gui.icon.RfThumbnailIcon;
import oz.zomg.fileaxy.gui.pixel.PixelSimilarity;
import oz.zomg.fileaxy.task.diff.CancelTask_DirectoryScout;

public class ContentAccess implements ImageAccessible {

	/**
	 * Each constant tests whether one cached fact of a ContentAccess currently holds a known
	 * value, by comparing its field with the matching unknown guard, null or ETriState.UNKNOWN; no
	 * test touches the disk. The one-argument constructor sets fIsAlwaysDiscernable to true, while
	 * DIMENSION, PREVIEW_ICON and ARGB_PIXELS pass false.
	 */
	public static enum EAvailable implements Predicate<ContentAccess> {
		DATE_MODIF( ( ca ) -> ca.vFileModificationEpochMillisec != _UNKNOWN_EPOCH_GUARD )
		, DATE_CREATE( ( ca ) -> ca.vFileCreationEpochMillisec != _UNKNOWN_EPOCH_GUARD )
		, SIZE( ( ca ) -> ca.vFileContentByteSize != _UNKNOWN_SIZE_GUARD )
		, DIMENSION( false, ( ca ) -> ca.vSourceImageWidth != _UNKNOWN_HxW_GUARD )
		, CHECKSUM_LTD( ( ca ) -> ca.vLimitedContentChecksum != _UNKNOWN_CHECKSUM_LTD_GUARD )
		, SHA1( ( ca ) -> ca.vSha1 != null )
		, MIME( ( ca ) -> ca.vMime != null )
		, OWNER_NAME( ( ca ) -> ca.vOwnerName != null )
		, SYMBOLIC_LINK( ( ca ) -> ca.vIsSymbolicLink != ETriState.UNKNOWN )
		, READABLE( ( ca ) -> ca.vIsReadable != ETriState.UNKNOWN )
		, WRITEABLE( ( ca ) -> ca.vIsWritable != ETriState.UNKNOWN )
		, EXECUTABLE( ( ca ) -> ca.vIsExecutable != ETriState.UNKNOWN )
		, MAC_RSRC_FORK( ( ca ) -> ca.vIsMacRsrcFork != ETriState.UNKNOWN )
		, PREVIEW_ICON( false, ( ca ) -> {
			// A thumbnail chain alone is not enough; the file must also report itself viewable.
			return null != ca.vHeadRfThumbnailIcon && ca.getRf().isViewable();
		} )
		, ARGB_PIXELS( false, ( ca ) -> {
			final int[] argbInts = ca.vRawArgbInts;
			// Both null and the shared empty sentinel mean no pixels are loaded, so the test rules
			// out both.
			return argbInts != null && argbInts != UNKNOWN_ARGB_INTS;
		} )
		;

		private final boolean fIsAlwaysDiscernable;
		private final Predicate<ContentAccess> fPredicate;

		private EAvailable( final Predicate<ContentAccess> predicate ) {
			this( true, predicate );
		}

		private EAvailable( final boolean isAlwaysDiscernable, final Predicate<ContentAccess> predicate ) {
			fIsAlwaysDiscernable = isAlwaysDiscernable;
			fPredicate = predicate;
		}

		@Override
		public boolean test( final ContentAccess contentAccess ) {
			return fPredicate.test( contentAccess );
		}

	}

	/**
	 * Shared empty-array sentinel meaning no pixels are loaded; ARGB_PIXELS compares against it by
	 * identity, and expire and unloadRawArgbInts reset to it.
	 */
	public static final int[] UNKNOWN_ARGB_INTS = CachedEmptyArray.NO_INTS;

	private static final boolean _IS_IDENTITY_EQ = true;
	private static final boolean _DEBUG = false;

	/**
	 * Number of leading bytes covered by the limited checksum, used by both the blocking and the
	 * asynchronous computation.
	 */
	private static final int _LIMITED_CHECKSUM_SIZE = 8192;
	/**
	 * Back-off after a file is found missing: 10 000 ms must pass before lazy getters probe the
	 * disk again.
	 */
	private static final int _NEXT_NON_EXISTS_CHECK_MILLISEC = 1000 * 10;
	/**
	 * Value of vNextNonExistantCheckEpochMillisec meaning the file is believed to exist; any other
	 * value is the earliest time of the next existence re-check.
	 */
	private static final long _FILE_EXISTS_GUARD = 0;
	private static final long _UNKNOWN_EPOCH_GUARD = -1L;
	private static final long _UNKNOWN_SIZE_GUARD = -1L;
	private static final int _UNKNOWN_CHECKSUM_LTD_GUARD = -1;
	private static final int _UNKNOWN_HxW_GUARD = -1;
	/**
	 * Text that appendPersist writes for unknown dates and checksum; Long.toString(-1, 36) yields
	 * "-1", which the persist constructor parses back to the -1 guards.
	 */
	private static final String _UNKNOWN_EPOCH_BASE_36 = Long.toString( _UNKNOWN_EPOCH_GUARD, 36 );
	private static final long _UNKNOWN_LITE_CHEQSUM = -1;
	/**
	 * Written to the persist string when the MIME type is unknown; the persist constructor maps it
	 * back to null so the type is probed again.
	 */
	public static final String UNKNOWN_MIME = "Mime?";
	public static final String UNKNOWN_OWNER = "Owner?";

	public static final ContentAccess NONE;

	static {
		// Shared placeholder instance, built through the private constructor.
		NONE = new ContentAccess( Regfi.NONE, true );
	}

	private static final boolean _IS_DEFER_EXIST_CHECKS = true;
	/**
	 * Existence re-checks are handed to this checker, which reads and writes each instance's
	 * back-off field through the two lambdas.
	 */
	private static final RfExistChecker _EXISTER = new RfExistChecker( ( ca ) -> ca.vNextNonExistantCheckEpochMillisec, ( ca, i ) -> ca.vNextNonExistantCheckEpochMillisec = i );
	private static final GlobalPersister _GLOBAL_PERSISTER = TheApplication.INSTANCE.getGlobalPersister();
	private static final WeakKeysSoftValues<Regfi, String> _IMAGE_META_TEXT_CACHE;

	static {
		// Meta text per file, computed by the loader on first get. Keys are weak and values soft,
		// so entries can vanish under memory pressure and are then recomputed. Every access in
		// this class locks on the cache object.
		_IMAGE_META_TEXT_CACHE = new WeakKeysSoftValues<Regfi, String>( false, ( regfile ) -> {
			// hiliteAll runs before the image is read, as it does before the checksum, SHA-1 and
			// dimension reads.
			UiUtil.hiliteAll( regfile );
			final File file = regfile.createFileSpec();
			return _GLOBAL_PERSISTER.getBuffImageCreator().getImageMetaInfoText( file );
		} );
	}

	///////////////////////////////////////////////////////////////////////////
	////////////// DATA MEMBERS
	private final Regfi fRegFile;

	private transient volatile long vNextNonExistantCheckEpochMillisec; // when not found: no exist re-check before this time

	/**
	 * Persisted facts; each starts at its unknown guard (-1 or null) and is filled lazily by its
	 * getter or by a disk refresh.
	 */
	private volatile long vFileModificationEpochMillisec;
	private volatile long vFileCreationEpochMillisec;
	private volatile long vFileContentByteSize;
	private volatile int vSourceImageWidth;
	private volatile int vSourceImageHeight;
	private volatile int vLimitedContentChecksum;
	private volatile Sha1 vSha1;
	private volatile String vMime;
	/**
	 * Transient facts are not in the persist string; the ETriState ones go back to UNKNOWN in
	 * forgetAccessControlMetaData and are reprobed lazily.
	 */
	private transient volatile String vOwnerName;
	private transient volatile ETriState vIsSymbolicLink = ETriState.UNKNOWN;
	private transient volatile ETriState vIsReadable = ETriState.UNKNOWN;
	private transient volatile ETriState vIsWritable = ETriState.UNKNOWN;
	private transient volatile ETriState vIsExecutable = ETriState.UNKNOWN;
	/**
	 * Off a Mac the resource-fork flag is fixed at FALSE, so it is never probed.
	 */
	private transient volatile ETriState vIsMacRsrcFork = PlatformUtil.IS_JVM_ON_MAC ? ETriState.UNKNOWN : ETriState.FALSE;

	private transient volatile RfThumbnailIcon vHeadRfThumbnailIcon = null;// head of the thumbnail icon chain; null when none
	/**
	 * True when some persisted fact differs from what appendPersist last wrote; changedInfo sets
	 * it and only appendPersist clears it.
	 */
	private transient volatile boolean vIsInfoChanged;
	private transient volatile int[] vRawArgbInts = UNKNOWN_ARGB_INTS;

	/////////////////////////////////////////////////////////////////////////
	////////////// CONSTRUCTORS
	ContentAccess( final Regfi regfile ) {
		// Fresh instance for a file with no stored facts: every persisted field starts at its
		// guard, and the instance is marked changed so it is written on the next persist.
		fRegFile = regfile;
		this.vNextNonExistantCheckEpochMillisec = _FILE_EXISTS_GUARD;

		this.vFileModificationEpochMillisec = _UNKNOWN_EPOCH_GUARD;
		this.vFileCreationEpochMillisec = _UNKNOWN_EPOCH_GUARD;
		this.vFileContentByteSize = _UNKNOWN_SIZE_GUARD;
		this.vSourceImageWidth = _UNKNOWN_HxW_GUARD;
		this.vSourceImageHeight = _UNKNOWN_HxW_GUARD;
		this.vLimitedContentChecksum = _UNKNOWN_CHECKSUM_LTD_GUARD;
		this.vSha1 = null;
		this.vMime = null;
		this.vOwnerName = null;

		changedInfo();
	}

	/**
	 * Rebuilds the facts from a string written by appendPersist, split by
	 * Constants.INFO_SEPARATOR: size, modification, creation, width, height, limited checksum,
	 * MIME, then the SHA-1 text. Size and dimensions are decimal, dates and checksum are base 36,
	 * and empty fields map to the unknown guards. Any parse failure, including a missing separator
	 * that makes substring throw, ends in expire(), which leaves every fact unknown and marks the
	 * instance changed.
	 */
	ContentAccess( final Regfi regfile, String myaFilePersistString ) {
		fRegFile = regfile;
		// Loaded from the persist store, so nothing is pending until a fact changes.
		vIsInfoChanged = false;
		this.vNextNonExistantCheckEpochMillisec = _FILE_EXISTS_GUARD;

		final char INFO_SEPARATOR_CHAR = Constants.INFO_SEPARATOR;
		try {
			int lastIndex_past_separator = 0;
			int nextIndex_past_separator = myaFilePersistString.indexOf( INFO_SEPARATOR_CHAR );

			// FILE_SIZE
			String sizeParcel = myaFilePersistString.substring( lastIndex_past_separator, nextIndex_past_separator );
			final long size;
			if ( sizeParcel.isEmpty() ) {
				size = _UNKNOWN_SIZE_GUARD;
			} else {
				size = Long.parseLong( sizeParcel );
			}
			lastIndex_past_separator = nextIndex_past_separator + 1;

			// DATE_FILE_MODIFY
			nextIndex_past_separator = myaFilePersistString.indexOf( INFO_SEPARATOR_CHAR, lastIndex_past_separator );
			String modifParcel = myaFilePersistString.substring( lastIndex_past_separator, nextIndex_past_separator );
			final long modification;
			if ( modifParcel.isEmpty() ) {
				modification = _UNKNOWN_EPOCH_GUARD;
			} else {
				modification = Long.parseLong( modifParcel, 36 );
			}
			lastIndex_past_separator = nextIndex_past_separator + 1;

			// Only a fully known size and date pair is reported to TheFileRanger.
			if ( size != _UNKNOWN_SIZE_GUARD && modification != _UNKNOWN_EPOCH_GUARD ) {
				TheFileRanger.INSTANCE.adjustRange( modification, size );
			}

			// DATE_FILE_CREATE
			nextIndex_past_separator = myaFilePersistString.indexOf( INFO_SEPARATOR_CHAR, lastIndex_past_separator );
			String createdParcel = myaFilePersistString.substring( lastIndex_past_separator, nextIndex_past_separator );
			final long creation;
			if ( createdParcel.isEmpty() ) {
				creation = _UNKNOWN_EPOCH_GUARD;
			} else {
				creation = Long.parseLong( createdParcel, 36 );
			}
			lastIndex_past_separator = nextIndex_past_separator + 1;

			// WIDTH, HEIGHT
			nextIndex_past_separator = myaFilePersistString.indexOf( INFO_SEPARATOR_CHAR, lastIndex_past_separator );
			final String widthParcel = myaFilePersistString.substring( lastIndex_past_separator, nextIndex_past_separator );
			final int hxWwidth;
			if ( widthParcel.isEmpty() ) {
				hxWwidth = _UNKNOWN_HxW_GUARD;
			} else {
				hxWwidth = Integer.parseInt( widthParcel );
			}
			lastIndex_past_separator = nextIndex_past_separator + 1;

			nextIndex_past_separator = myaFilePersistString.indexOf( INFO_SEPARATOR_CHAR, lastIndex_past_separator );
			final String heightParcel = myaFilePersistString.substring( lastIndex_past_separator, nextIndex_past_separator );
			final int hxWheight;
			if ( heightParcel.isEmpty() ) {
				hxWheight = _UNKNOWN_HxW_GUARD;
			} else {
				hxWheight = Integer.parseInt( heightParcel );
			}
			lastIndex_past_separator = nextIndex_past_separator + 1;

			// LIMITED CHECKSUM
			nextIndex_past_separator = myaFilePersistString.indexOf( INFO_SEPARATOR_CHAR, lastIndex_past_separator );
			final String checksumLtdParcel = myaFilePersistString.substring( lastIndex_past_separator, nextIndex_past_separator );
			final int checksumLtd;
			if ( checksumLtdParcel.isEmpty() ) {
				checksumLtd = _UNKNOWN_CHECKSUM_LTD_GUARD;
			} else {
				checksumLtd = Integer.parseInt( checksumLtdParcel, 36 );
			}
			lastIndex_past_separator = nextIndex_past_separator + 1;

			// MIME
			nextIndex_past_separator = myaFilePersistString.indexOf( INFO_SEPARATOR_CHAR, lastIndex_past_separator );
			final String mimeResult = myaFilePersistString.substring( lastIndex_past_separator, nextIndex_past_separator );
			lastIndex_past_separator = nextIndex_past_separator + 1;

			// FINGERPRINT: 40 chars, two 'A'-based nybbles per byte
			final byte[] sha1Bytes;
			// The SHA-1 is the tail after the last separator and may be absent, for example when
			// appendPersist left out an empty-file or poisoned hash.
			if ( lastIndex_past_separator < myaFilePersistString.length() ) {
				final String sha1Parcel = myaFilePersistString.substring( lastIndex_past_separator );
				// A zero-size file never carries SHA-1 text; it gets the empty-file constant below
				// instead.
				if ( 40 == sha1Parcel.length() && size != 0 ) {
					sha1Bytes = new byte[ 20 ];
					// Each byte is rebuilt from two chars offset from 'A' (65): "DM" gives (3 <<
					// 4) | 12 = 0x3C, the reverse of the encoding in appendPersist.
					for ( int i = 0, ibyte = 0; i < 20; ) {
						int hiNybble = ( sha1Parcel.charAt( ibyte++ ) - 65 ) << 4;
						int loNybble = ( sha1Parcel.charAt( ibyte++ ) - 65 );
						sha1Bytes[ i++ ] = ( byte ) ( hiNybble | loNybble );
					}
				} else {
					sha1Bytes = null;
				}
			} else {
				sha1Bytes = null;
			}

			// PUBLISH
			this.vFileModificationEpochMillisec = modification;
			this.vFileCreationEpochMillisec = creation;
			this.vFileContentByteSize = size;
			this.vSourceImageWidth = hxWwidth;
			this.vSourceImageHeight = hxWheight;
			this.vLimitedContentChecksum = checksumLtd;
			// Interning lets equal MIME strings across many files share one instance.
			this.vMime = UNKNOWN_MIME.equals( mimeResult ) ? null : mimeResult.intern();

			// Size zero takes the empty-file constant even when no hash text is stored.
			this.vSha1 = ( size == 0 ) ? Sha1.EMPTY_FILE_SHA1 : ( sha1Bytes == null ) ? null : Sha1.create( sha1Bytes );
		} catch ( final Exception persistEx ) {
			expire();
		}
	}

	/**
	 * Copy for another file, registered as a known duplicate.
	 */
	ContentAccess( final ContentAccess contentAccess, final Regfi newRegFile ) {
		this( contentAccess, newRegFile, false );
	}

	/**
	 * Copies every fact except the thumbnail chain, which starts empty for the new file, and marks
	 * the copy changed so it gets persisted. Unless replicatedFile is true, the new file is added
	 * to RfKnownDuplicate under the copied SHA-1.
	 */
	ContentAccess( final ContentAccess copyFrom, final Regfi newRegFile, final boolean replicatedFile ) {
		fRegFile = newRegFile;
		vIsInfoChanged = true;
		this.vNextNonExistantCheckEpochMillisec = copyFrom.vNextNonExistantCheckEpochMillisec;

		this.vFileModificationEpochMillisec = copyFrom.vFileModificationEpochMillisec;
		this.vFileCreationEpochMillisec = copyFrom.vFileCreationEpochMillisec;
		this.vFileContentByteSize = copyFrom.vFileContentByteSize;
		this.vSourceImageWidth = copyFrom.vSourceImageWidth;
		this.vSourceImageHeight = copyFrom.vSourceImageHeight;
		this.vLimitedContentChecksum = copyFrom.vLimitedContentChecksum;
		this.vSha1 = copyFrom.vSha1;
		this.vMime = copyFrom.vMime;
		this.vOwnerName = copyFrom.vOwnerName;

		this.vIsSymbolicLink = copyFrom.vIsSymbolicLink;
		this.vIsReadable = copyFrom.vIsReadable;
		this.vIsWritable = copyFrom.vIsWritable;
		this.vIsExecutable = copyFrom.vIsExecutable;
		this.vIsMacRsrcFork = copyFrom.vIsMacRsrcFork;

		this.vRawArgbInts = copyFrom.vRawArgbInts;

		vHeadRfThumbnailIcon = null;

		if ( false == replicatedFile ) {
			RfKnownDuplicate.add( newRegFile, vSha1 );
		}
	}

	/**
	 * Builds NONE with zeros and placeholder values rather than guards, so the guard-based
	 * EAvailable tests for dates, size, dimension, checksum, SHA-1, MIME and owner report true for
	 * it. The assert requires the isNONE flag to be true.
	 */
	private ContentAccess( Regfi regfile, boolean isNONE ) {
		assert isNONE;
		fRegFile = regfile;
		vIsInfoChanged = false;
		this.vNextNonExistantCheckEpochMillisec = _FILE_EXISTS_GUARD;

		this.vFileModificationEpochMillisec = 0L;
		this.vFileCreationEpochMillisec = 0L;
		this.vFileContentByteSize = 0L;
		this.vSourceImageWidth = 0;
		this.vSourceImageHeight = 0;
		this.vLimitedContentChecksum = 0;
		this.vSha1 = Sha1.UNAVAILABLE_SHA1;
		this.vMime = UNKNOWN_MIME;
		this.vOwnerName = UNKNOWN_OWNER;

		vHeadRfThumbnailIcon = null;
		vRawArgbInts = UNKNOWN_ARGB_INTS;
	}

	/////////////////////////////////////////////////////////////////////////
	////////////// GETTERS SETTERS
	private void changedInfo() {
		vIsInfoChanged = true;
	}

	public Regfi getRf() {
		return fRegFile;
	}

	/**
	 * Cheap existence estimate: returns false at once when the parent folder is gone. Otherwise it
	 * queues a re-check with the exist checker and reads the current back-off field without
	 * touching the disk.
	 */
	public boolean isProbableExist() {
		if ( false == fRegFile.getFolder().isExists() )
			return false;

		_EXISTER.deferCheck( this );
		return ( vNextNonExistantCheckEpochMillisec == _FILE_EXISTS_GUARD );
	}

	public boolean isChangedFromPersisted() {
		return vIsInfoChanged;
	}

	/**
	 * True when the disk's modification time falls outside the TimeUtil.isWithin2Seconds tolerance
	 * of the stored one.
	 */
	private boolean isOnDiskContentChanged() {
		final File file = fRegFile.createFileSpec();
		final long lastModifiedNow = file.lastModified();
		return !TimeUtil.isWithin2Seconds( vFileModificationEpochMillisec, lastModifiedNow );
	}

	/**
	 * Forced refresh: clears the access flags and probes the disk regardless of any back-off.
	 */
	public boolean forceRefreshInfoCheck_IsExist() {
		return refreshInfoCheck_IsExist( true );
	}

	/**
	 * Refreshes size and modification time from disk and reports whether the file exists. Without
	 * force, the disk is touched only when the file is believed present or its back-off has run
	 * out; a file still inside its back-off returns false with no I/O.
	 */
	public boolean refreshInfoCheck_IsExist( final boolean force ) {
		if ( force ) {
			forgetAccessControlMetaData();
		}
		final long nextNonExistantRetryTimeMillisec;
		nextNonExistantRetryTimeMillisec = vNextNonExistantCheckEpochMillisec;
		if ( force || nextNonExistantRetryTimeMillisec == _FILE_EXISTS_GUARD || System.currentTimeMillis() >= nextNonExistantRetryTimeMillisec ) {

			// RETURN
			final boolean returnBool;
			// The lock keeps the expire and field updates below from interleaving with the other
			// synchronized readers and writers of this instance.
			synchronized ( this ) {
				final File file = fRegFile.createFileSpec();

				// Size is read first because File.length() gives 0 for a missing file, so the
				// costlier existence tests run only for zero-length results. Both java.io and
				// FileUtil.exist must fail before the file counts as missing.
				final long currSizeNOJavaEx = file.length();
				assert currSizeNOJavaEx >= 0;
				if ( currSizeNOJavaEx == 0 && false == file.exists() && ( false == FileUtil.exist( fRegFile.getAbsolutePathName() ) ) ) {
					// File.length() also returns zero for a missing file
					vNextNonExistantCheckEpochMillisec = System.currentTimeMillis() + _NEXT_NON_EXISTS_CHECK_MILLISEC;
					returnBool = false;
				} else {
					returnBool = true;

					// A modification time outside the tolerance means new content. expire() wipes
					// checksum, SHA-1, dimensions and MIME, and also resets size and time to their
					// guards, so the size block below always stores the fresh pair afterwards.
					final long lastModifiedMillis = file.lastModified();
					// earlier modification times are treated as unknown
					if ( lastModifiedMillis > 347133600000L && ( false == TimeUtil.isWithin2Seconds( lastModifiedMillis, vFileModificationEpochMillisec ) ) ) {
						expire();
					}

					// SIZE
					if ( vFileContentByteSize != currSizeNOJavaEx || vFileModificationEpochMillisec != lastModifiedMillis ) {
						// Within the tolerance, an exact time or size difference updates only
						// these two fields; derived values such as the checksum and SHA-1 are
						// kept.
						this.vFileModificationEpochMillisec = lastModifiedMillis;
						this.vFileContentByteSize = currSizeNOJavaEx;
						changedInfo();
					}

					TheFileRanger.INSTANCE.adjustRange( lastModifiedMillis, currSizeNOJavaEx );

					// A file found again ends its back-off.
					if ( nextNonExistantRetryTimeMillisec != _FILE_EXISTS_GUARD ) {
						this.vNextNonExistantCheckEpochMillisec = _FILE_EXISTS_GUARD;
					}

					// Thumbnails of this file that are no longer current for the disk time are
					// expired.
					_verifyIcons( fRegFile.getParentPathName(), fRegFile.getFileName(), lastModifiedMillis, vHeadRfThumbnailIcon );
				}
			}

			return returnBool;
		} else {
			// Reached only while a missing file's back-off is still running.
			return false;
		}
	}

	/**
	 * TRUE marks the file present, FALSE starts a fresh back-off from now, and UNKNOWN leaves the
	 * state as it is.
	 */
	public void setExisting( final ETriState existing ) {
		switch ( existing ) {
		case TRUE:
			vNextNonExistantCheckEpochMillisec = _FILE_EXISTS_GUARD;
			break;
		case FALSE:
			vNextNonExistantCheckEpochMillisec = System.currentTimeMillis() + _NEXT_NON_EXISTS_CHECK_MILLISEC;
			break;
		case UNKNOWN:
			break;
		default:
			break;
		}
	}

	/**
	 * Stores a caller-reported time and marks the instance changed only when the value differs; no
	 * other fact is expired.
	 */
	public void setModification( final long fileModificationEpochMillisec ) {
		if ( this.vFileModificationEpochMillisec != fileModificationEpochMillisec ) {
			this.vFileModificationEpochMillisec = fileModificationEpochMillisec;
			changedInfo();
		}
	}

	public void setSize( final long fileSizeBytes ) {
		if ( this.vFileContentByteSize != fileSizeBytes ) {
			this.vFileContentByteSize = fileSizeBytes;
			changedInfo();
		}
	}

	/**
	 * Reads basic attributes without following links and folds them in. A new modification time
	 * expires the derived facts, while a new size, creation time or link status marks the instance
	 * changed. Returns the attributes, or null when the file is missing or the read fails.
	 */
	public BasicFileAttributes updateFromAttributes() {
		// pollExist also updates the back-off field that later lazy getters read.
		if ( pollExist() ) {
			try {
				boolean ischanged = false;

				// BASIC ATTRIBUTES FROM DISK
				final BasicFileAttributes attributes = Files.readAttributes( fRegFile.createPath(), BasicFileAttributes.class, FileUtil.NO__FOLLOW_LINK_OPTIONS );
				final long modifMS = attributes.lastModifiedTime().toMillis();
				final long creatMS = attributes.creationTime().toMillis();
				final long sizeBt = attributes.size();
				synchronized ( this ) {
					_verifyIcons( fRegFile.getParentPathName(), fRegFile.getFileName(), modifMS, vHeadRfThumbnailIcon );

					// FILE CONTENT CHANGED?
					if ( modifMS > 347133600000L && ( false == TimeUtil.isWithin2Seconds( modifMS, vFileModificationEpochMillisec ) ) ) {
						expire();
						vFileModificationEpochMillisec = modifMS;
						vFileContentByteSize = sizeBt;

						TheFileRanger.INSTANCE.adjustRange( modifMS, sizeBt );
					} else if ( sizeBt != vFileContentByteSize ) {
						// Same content time but a new size: only the size is replaced.
						ischanged = true;
						this.vFileContentByteSize = sizeBt;

						TheFileRanger.INSTANCE.adjustRange( modifMS, sizeBt );
					}

					// CREATION TIME CHANGE
					if ( ( false == TimeUtil.isWithin2Seconds( creatMS, vFileCreationEpochMillisec ) ) ) {
						ischanged = true;
					}
					// The creation time is always stored, even inside the tolerance, but only a
					// larger difference marks the instance changed.
					vFileCreationEpochMillisec = creatMS;

					//SYMBOLIC LINK 
					final boolean diskIsSym = attributes.isSymbolicLink();
					switch ( vIsSymbolicLink ) {
					case TRUE:
						if ( false == diskIsSym ) {
							ischanged = true;
							vIsSymbolicLink = ETriState.FALSE;
						}
						break;
					case FALSE:
						if ( diskIsSym ) {
							ischanged = true;
							vIsSymbolicLink = ETriState.TRUE;
						}
						break;
					case UNKNOWN:
						ischanged = true;
						vIsSymbolicLink = ETriState.valueOf( diskIsSym );
						break;
					}

					if ( ischanged ) {
						changedInfo();
					}
				}
				return attributes;
			} catch ( IOException ex ) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Forgets every derived fact so that getters recompute them. The file leaves RfKnownDuplicate
	 * under its old SHA-1 before that hash is cleared, pixels and access flags are reset, and the
	 * instance is marked changed so the reset reaches the next persist. Thumbnails stay in the
	 * chain; _verifyIcons expires stale ones separately.
	 */
	private synchronized void expire() {
		RfKnownDuplicate.remove( fRegFile, vSha1 );
		// icons are kept
		this.vFileModificationEpochMillisec = _UNKNOWN_EPOCH_GUARD;
		this.vFileCreationEpochMillisec = _UNKNOWN_EPOCH_GUARD;
		this.vFileContentByteSize = _UNKNOWN_SIZE_GUARD;
		this.vSourceImageWidth = _UNKNOWN_HxW_GUARD;
		this.vSourceImageHeight = _UNKNOWN_HxW_GUARD;
		this.vLimitedContentChecksum = _UNKNOWN_CHECKSUM_LTD_GUARD;
		this.vSha1 = null;
		this.vMime = null;
		this.vOwnerName = null;
		this.vRawArgbInts = UNKNOWN_ARGB_INTS;

		forgetAccessControlMetaData();

		changedInfo();
	}

	/**
	 * True when any fact that appendPersist writes is known; transient facts such as the owner and
	 * access flags do not count.
	 */
	public boolean isPersistableInfoAvailable() {
		boolean isAvailable = false;
		isAvailable = isAvailable || ( ( vFileModificationEpochMillisec != _UNKNOWN_EPOCH_GUARD ) || ( vFileCreationEpochMillisec != _UNKNOWN_EPOCH_GUARD ) );
		isAvailable = isAvailable || ( vFileContentByteSize != _UNKNOWN_SIZE_GUARD );
		isAvailable = isAvailable || ( vSourceImageWidth != _UNKNOWN_HxW_GUARD );
		isAvailable = isAvailable || ( vSourceImageHeight != _UNKNOWN_HxW_GUARD );
		isAvailable = isAvailable || ( vLimitedContentChecksum != _UNKNOWN_CHECKSUM_LTD_GUARD );
		isAvailable = isAvailable || ( vSha1 != null );
		isAvailable = isAvailable || ( vMime != null );
		return isAvailable;
	}

	/**
	 * Returns the transient access flags to their initial state so the is-getters probe again.
	 */
	private void forgetAccessControlMetaData() {
		vIsSymbolicLink = ETriState.UNKNOWN;
		vIsReadable = ETriState.UNKNOWN;
		vIsWritable = ETriState.UNKNOWN;
		vIsExecutable = ETriState.UNKNOWN;
		vIsMacRsrcFork = PlatformUtil.IS_JVM_ON_MAC ? ETriState.UNKNOWN : ETriState.FALSE;
	}

	/**
	 * The first call probes the disk and caches TRUE or FALSE until forgetAccessControlMetaData
	 * runs; a file that is not probably present caches FALSE without a probe.
	 */
	public boolean isReadable() {
		ETriState ischanged = this.vIsReadable;
		if ( ischanged == ETriState.UNKNOWN ) {
			ischanged = ETriState.valueOf( isProbableExist() && Files.isReadable( fRegFile.createPath() ) );
			this.vIsReadable = ischanged;
		}
		return ischanged == ETriState.TRUE;
	}

	/**
	 * Same lazy pattern as isReadable, using Files.isWritable.
	 */
	public boolean isWritable() {
		ETriState ischanged = this.vIsWritable;
		if ( ischanged == ETriState.UNKNOWN ) {
			ischanged = ETriState.valueOf( isProbableExist() && Files.isWritable( fRegFile.createPath() ) );
			this.vIsWritable = ischanged;
		}
		return ischanged == ETriState.TRUE;
	}

	/**
	 * Same lazy pattern as isReadable, using PlatformUtil.isProgram.
	 */
	public boolean isExecutable() {
		ETriState ischanged = this.vIsExecutable;
		if ( ischanged == ETriState.UNKNOWN ) {
			ischanged = ETriState.valueOf( isProbableExist() && PlatformUtil.isProgram( fRegFile.createPath() ) );
			this.vIsExecutable = ischanged;
		}
		return ischanged == ETriState.TRUE;
	}

	/**
	 * Same lazy pattern as isReadable, using Files.isSymbolicLink.
	 */
	public boolean isSymbolicLink() {
		ETriState ischanged = this.vIsSymbolicLink;
		if ( ischanged == ETriState.UNKNOWN ) {
			ischanged = ETriState.valueOf( isProbableExist() && Files.isSymbolicLink( fRegFile.createPath() ) );
			this.vIsSymbolicLink = ischanged;
		}
		return ischanged == ETriState.TRUE;
	}

	/**
	 * Same lazy pattern as isReadable; off a Mac the flag is already FALSE, so no probe happens.
	 */
	private boolean isMacResourceForked() {
		ETriState ischanged = this.vIsMacRsrcFork;
		if ( ischanged == ETriState.UNKNOWN ) {
			ischanged = ETriState.valueOf( isProbableExist() && PlatformUtil.isMacResourceForked( fRegFile.createPath() ) );
			this.vIsMacRsrcFork = ischanged;
		}
		return ischanged == ETriState.TRUE;
	}

	/**
	 * Resolves the link target and returns its Regfi only when a target path is found and is not a
	 * directory; otherwise returns null.
	 */
	public Regfi followSymlink() {
		final Path realPath = FileUtil.followSymlink( fRegFile.getAbsolutePathName() );
		if ( realPath != null && false == Files.isDirectory( realPath, FileUtil.NO__FOLLOW_LINK_OPTIONS ) ) {
			return RfCentral.getRf( realPath );
		}
		return null;
	}

	/**
	 * For a symbolic link, fills this instance's unknown dimensions from the target's known ones
	 * and returns the target's ContentAccess. Returns null for a non-link or an unresolvable
	 * target. The changed flag is not touched.
	 */
	public ContentAccess absorbAnyLinkedDimensions() {
		if ( isSymbolicLink() ) {
			final Regfi realFile = followSymlink();
			if ( null != realFile ) {
				final ContentAccess realAccess = realFile.access();
				if ( this.vSourceImageWidth == _UNKNOWN_HxW_GUARD && realAccess.vSourceImageWidth != _UNKNOWN_HxW_GUARD ) {
					this.vSourceImageWidth = realAccess.vSourceImageWidth;
					this.vSourceImageHeight = realAccess.vSourceImageHeight;
				}
				return realAccess;
			}
		}
		return null;
	}

	@Override
	public void setHead( final RfThumbnailIcon headRfThumbnailIcon ) {
		if ( vHeadRfThumbnailIcon != headRfThumbnailIcon ) {
			vHeadRfThumbnailIcon = headRfThumbnailIcon;
			if ( vSourceImageWidth == _UNKNOWN_HxW_GUARD ) {
				this.vSourceImageWidth = headRfThumbnailIcon.getSourceWidth();
				this.vSourceImageHeight = headRfThumbnailIcon.getSourceHeight();
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////
	////////////// SIZE TIME CHECKSUM
	public long getFileContentByteSize() {
		// An unknown size triggers a non-forced refresh, so a file inside its back-off still
		// returns the -1 guard.
		long size = vFileContentByteSize;
		if ( size == _UNKNOWN_SIZE_GUARD ) {
			return refreshInfoCheck_IsExist( false ) ? vFileContentByteSize : _UNKNOWN_SIZE_GUARD;
		}
		return size;
	}

	public long getFileModificationEpochMillisec() {
		long lastModifMilllisec = vFileModificationEpochMillisec;
		if ( lastModifMilllisec == _UNKNOWN_EPOCH_GUARD ) {
			return refreshInfoCheck_IsExist( false ) ? vFileModificationEpochMillisec : _UNKNOWN_EPOCH_GUARD;
		}
		return lastModifMilllisec;
	}

	/**
	 * Only updateFromAttributes fills the creation time, and it may leave it at -1 when the file
	 * is missing or unreadable.
	 */
	public long getFileCreationEpochMillisec() {
		long creation = vFileCreationEpochMillisec;
		if ( creation == _UNKNOWN_EPOCH_GUARD ) {
			updateFromAttributes();
			return vFileCreationEpochMillisec;
		}
		return creation;
	}

	/**
	 * Checksum of at most the first 8192 bytes, computed once under double-checked locking.
	 */
	public int getLimitedContentChecksum() {
		int checksum = vLimitedContentChecksum;
		if ( checksum == _UNKNOWN_CHECKSUM_LTD_GUARD ) {
			synchronized ( this ) {
				checksum = vLimitedContentChecksum;
				if ( checksum == _UNKNOWN_CHECKSUM_LTD_GUARD ) {
					if ( isProbableExist() ) {
						final long size = getFileContentByteSize();
						if ( size == _UNKNOWN_SIZE_GUARD ) {
							return _UNKNOWN_CHECKSUM_LTD_GUARD;
						}

						UiUtil.hiliteAll( fRegFile );

						// An empty file gets 0 without being opened.
						checksum = ( size != 0 ) ? Hash.checksumLite( fRegFile.createFileSpec(), 0L, _LIMITED_CHECKSUM_SIZE ) : 0;
						// A -1 result is not cached, so the next call computes it again.
						if ( checksum != _UNKNOWN_CHECKSUM_LTD_GUARD ) {
							vLimitedContentChecksum = checksum;
							changedInfo();
						}
					}
				}
				return checksum;
			}
		}
		return checksum;
	}

	/**
	 * Non-blocking variant. When the checksum is unknown, it reads the first min(size, 8192) bytes
	 * through an AsynchronousFileChannel on ExecutorCentral.UNLIMITED_SERVICE and calls future on
	 * that pool's thread. When the checksum is already known, future runs at once on the caller's
	 * thread and null is returned. The returned channel lets the caller close it to abandon the
	 * read.
	 */
	public AsynchronousFileChannel asyncLimitedContentChecksum( final BiConsumer<Throwable, ContentAccess> future ) throws IOException {
		assert ! PlatformUtil.IS_JVM_ON_MSWIN;
		if ( vLimitedContentChecksum == _UNKNOWN_CHECKSUM_LTD_GUARD ) {
			final AsynchronousFileChannel afc = AsynchronousFileChannel.open( getRf().createPath(), FileUtil.READ_OPTION_SET, ExecutorCentral.UNLIMITED_SERVICE, FileUtil.NO_FILE_ATTRIBUTES );
			final byte[] dest = new byte[ ( int ) Math.min( getFileContentByteSize(), _LIMITED_CHECKSUM_SIZE ) ];

			final CompletionHandler<Integer, byte[]> handler = new CompletionHandler<Integer, byte[]>() {
				@Override
				public void completed( Integer bytesReadCount, byte[] destBuffer ) {
					// Only one read call is made; anything shorter than the full buffer is
					// reported as a short read rather than retried.
					if ( bytesReadCount == destBuffer.length ) {
						IoUtil.close( afc );

						// Buffers of 1024 bytes or more use Adler32: a 500-byte file is hashed
						// with CRC32, and an 8192-byte prefix with Adler32.
						final Checksum checksum = ( destBuffer.length > 1023 ) ? new Adler32() : new CRC32();// CRC32 for short content
						checksum.update( destBuffer, 0, destBuffer.length );
						final int intChskm = ( int ) checksum.getValue();

						final ContentAccess ca = ContentAccess.this;
						// Written from the pool thread, outside the instance lock.
						ca.vLimitedContentChecksum = intChskm;
						ca.changedInfo();

						future.accept( null, ca );
					} else {
						IoUtil.close( afc );
						future.accept( new IOException( "Short read: " + bytesReadCount ), ContentAccess.this );
					}
				}

				@Override
				public void failed( Throwable ex, byte[] attachment ) {
					IoUtil.close( afc );
					future.accept( ex, ContentAccess.this );
				}
			};
			afc.read( ByteBuffer.wrap( dest ), 0L, dest, handler );
			return afc;
		} else {
			future.accept( null, ContentAccess.this );
			return null;
		}
	}
	/**
	 * Named null so the checks below read as comparisons against the unknown state.
	 */
	private static final Sha1 SHA1_NULL = null;

	/**
	 * Computes the content SHA-1 once and caches it. Returns null without caching when the call is
	 * cancelled, when the size is unknown or the file is missing, when the hash read yields no
	 * bytes, or when the result is poisoned. An empty file gets the empty-file constant without a
	 * read, and a newly cached hash registers the file in RfKnownDuplicate.
	 */
	public Sha1 getSha1( final Cancel.Cancelable cancelable ) {
		Sha1 sha1 = vSha1;
		if ( sha1 == SHA1_NULL ) {
			synchronized ( this ) {
				sha1 = vSha1;
				if ( sha1 == SHA1_NULL ) {
					// Cancellation is checked before any disk work; a cancelled call leaves vSha1
					// null so a later call retries.
					if ( false == cancelable.isCanceled() ) {
						final long size = getFileContentByteSize();
						if ( size == 0 ) {
							vSha1 = sha1 = Sha1.EMPTY_FILE_SHA1;
						} else if ( ( size != _UNKNOWN_SIZE_GUARD ) && isProbableExist() ) {

							UiUtil.hiliteAll( fRegFile );
							final File file = fRegFile.createFileSpec();

							final byte[] bytes20 = Hash.getSha1( file, cancelable );
							if ( bytes20.length == 0 ) {
								return null;
							}

							sha1 = Sha1.create( bytes20 );
							if ( sha1.isPoisoned() ) {
								return null;
							}

							vSha1 = sha1;
							changedInfo();
							RfKnownDuplicate.add( fRegFile, sha1 );
						}
					}
				}
				return sha1;
			}
		}
		return sha1;
	}

	@Override
	public int getSourceImageWidth() {
		// An unknown width triggers one dimension read; a failed read leaves -1, which is returned
		// and retried on the next call.
		int width = this.vSourceImageWidth;
		if ( width == _UNKNOWN_HxW_GUARD ) {
			readSourceImageDimension();
			width = this.vSourceImageWidth;
		}
		return width;
	}

	@Override
	public int getSourceImageHeight() {
		int height = this.vSourceImageHeight;
		if ( height == _UNKNOWN_HxW_GUARD ) {
			readSourceImageDimension();
			height = this.vSourceImageHeight;
		}
		return height;
	}

	/**
	 * Synchronized and rechecked so that concurrent callers read the dimensions once; width and
	 * height are set together.
	 */
	private synchronized void readSourceImageDimension() {
		if ( vSourceImageWidth == _UNKNOWN_HxW_GUARD && isProbableExist() ) {

			UiUtil.hiliteAll( fRegFile );
			final File file = fRegFile.createFileSpec();

			final Dimension dimension = _GLOBAL_PERSISTER.getBuffImageCreator().getImageDimension( file );
			if ( dimension != null ) {
				vSourceImageWidth = dimension.width;
				vSourceImageHeight = dimension.height;
				changedInfo();
			}
		}
	}

	@Override
	public synchronized void setSourceImage( final long fileModificationEpochMillisec, final long fileContentByteSize, final int sourceWidth, final int sourceHeight, final boolean ignoreModificationTimeBug ) {
		if ( fileContentByteSize != vFileContentByteSize || ( ignoreModificationTimeBug == false && ( false == TimeUtil.isWithin2Seconds( fileModificationEpochMillisec, vFileModificationEpochMillisec ) ) ) ) {
			expire();
			vFileModificationEpochMillisec = fileModificationEpochMillisec;
			vFileContentByteSize = fileContentByteSize;
		}
		vSourceImageWidth = sourceWidth;
		vSourceImageHeight = sourceHeight;
	}

	/**
	 * Probes the platform MIME type once. The result is cached until expire(), even when it is
	 * UNKNOWN_MIME after a failed probe, and only a known type marks the instance changed.
	 */
	public String getMime() {
		if ( ! Constants.IS_PLATFORM_MIME_AWARE ) {
			return UNKNOWN_MIME;
		}
		String mime;
		if ( ( mime = vMime ) == null ) {
			mime = UNKNOWN_MIME;
			try {
				if ( isProbableExist() && refreshInfoCheck_IsExist( false ) ) {
					String result = Files.probeContentType( fRegFile.createPath() );
					if ( result != null && ! UNKNOWN_MIME.equals( result ) ) {
						// Slashes become dots, so "image/png" is stored as "image.png".
						result = result.replace( '/', '.' );
						mime = result.intern();
					}
				}
			} catch ( IOException ex ) {
				//ignore
			} finally {
				vMime = mime;
				if ( ! UNKNOWN_MIME.equals( mime ) ) {
					changedInfo();
				}
			}
		}
		assert mime != null;
		return mime;
	}

	/**
	 * Probes the owner once without following links and caches the name or UNKNOWN_OWNER; the
	 * owner is transient, so it never marks the instance changed.
	 */
	public String getOwnerName() {
		final String owner;
		if ( ( owner = vOwnerName ) == null ) {
			String harvest = UNKNOWN_OWNER;
			try {
				if ( isProbableExist() && refreshInfoCheck_IsExist( false ) ) {
					UserPrincipal owningUser = Files.getOwner( fRegFile.createPath(), FileUtil.NO__FOLLOW_LINK_OPTIONS );
					if ( owningUser != null ) {
						harvest = owningUser.getName().intern();
					}
				}
			} catch ( IOException ex ) {
				//ignore
			} finally {
				vOwnerName = harvest;
			}
		}
		assert vOwnerName != null;
		return vOwnerName;
	}

	/////////////////////////////////////////////////////////////////////////
	////////////// META TEXT
	public String getMetaText() {
		// A regular file first reuses meta text already cached for any other file with the same
		// content. has() is checked before get() so no other file's loader runs, and only if
		// nothing is found does the loader compute this file's text. A symbolic link returns its
		// target's text, or null when the target can't be resolved.
		if ( false == isSymbolicLink() ) {
			final String dup = RfKnownDuplicate.streamOtherContent( this ).map( ( ca ) -> ca.getRf() ).filter( _IMAGE_META_TEXT_CACHE::has ).map( _IMAGE_META_TEXT_CACHE::get ).filter( Objects::nonNull ).findAny().orElse( null );
			if ( dup != null ) {
				return dup;
			}
			synchronized ( _IMAGE_META_TEXT_CACHE ) {
				return _IMAGE_META_TEXT_CACHE.get( fRegFile );
			}
		}
		final Regfi realFile = followSymlink();
		return realFile != null ? realFile.access().getMetaText() : null;
	}

	private void unloadMetaInfoText() {
		synchronized ( _IMAGE_META_TEXT_CACHE ) {
			_IMAGE_META_TEXT_CACHE.remove( fRegFile );
		}
	}

	public RfAttributes getAttributes() {
		return new RfAttributes( fRegFile );
	}

	/////////////////////////////////////////////////////////////////////////
	////////////// PERSIST
	public void appendPersist( StringBuilder builder ) {

		// Writes the facts in the order the persist constructor reads them: size, modification,
		// creation, width, height, limited checksum and MIME, each followed by the separator, then
		// the SHA-1 text. Writing clears the changed flag.
		final String modifTime;
		final String created;
		final String checksum;

		final char INFO_SEPARATOR_CHAR = Constants.INFO_SEPARATOR;
		final long fileModifyMillisec = this.vFileModificationEpochMillisec;
		final long fileCreateMillisec = this.vFileCreationEpochMillisec;
		final int fileChecksumLite = this.vLimitedContentChecksum;

		final int RADIX = 36;
		// Times at or below this threshold are written as "-1", so they read back as unknown.
		modifTime = ( fileModifyMillisec > 347133600000L ) ? Long.toString( fileModifyMillisec, RADIX ) : _UNKNOWN_EPOCH_BASE_36;
		created = ( fileCreateMillisec > 347133600000L ) ? Long.toString( fileCreateMillisec, RADIX ) : _UNKNOWN_EPOCH_BASE_36;
		checksum = ( fileChecksumLite != _UNKNOWN_CHECKSUM_LTD_GUARD ) ? Integer.toString( vLimitedContentChecksum, RADIX ) : _UNKNOWN_EPOCH_BASE_36;

		builder.append( this.vFileContentByteSize ).append( INFO_SEPARATOR_CHAR )//LONG
			.append( modifTime ).append( INFO_SEPARATOR_CHAR )//Base36
			.append( created ).append( INFO_SEPARATOR_CHAR )//Base36
			.append( this.vSourceImageWidth ).append( INFO_SEPARATOR_CHAR )//INT
			.append( this.vSourceImageHeight ).append( INFO_SEPARATOR_CHAR )//INT
			.append( checksum ).append( INFO_SEPARATOR_CHAR )//Base36
			.append( ( vMime == null ) ? UNKNOWN_MIME : vMime ).append( INFO_SEPARATOR_CHAR );

		final Sha1 sha1 = this.vSha1;
		// Empty-file and poisoned hashes are left out; on reading, size zero restores the
		// empty-file hash.
		if ( ( sha1 != null ) && false == sha1.isEmptyFile() && false == sha1.isPoisoned() ) {
			// two 'A'-based nybble chars per byte
			for ( byte b : sha1.create20Bytes() ) {
				// b is sign-extended to int, and the 0xf mask below keeps only the high nybble:
				// (byte) 0xF0 gives 'P' then 'A'.
				int hibit = b >>> 4;
				final char hinybble = ( char ) ( 65 + ( 0xf & hibit ) );
				int lobit = b;
				final char lonybble = ( char ) ( 65 + ( 0xf & lobit ) );
				builder.append( hinybble ).append( lonybble );
			}
		}

		vIsInfoChanged = false;
	}

	/////////////////////////////////////////////////////////////////////////
	////////////// TIP
	public String getTipText() {
		return getTipText( false );
	}

	/**
	 * Builds an HTML tooltip from these parts: a not-found marker, the optional folder path, a
	 * star for promoted files, the file name, the size, the host OS purpose, and the modification
	 * date. pollExist refreshes existence first, so the size is shown only for a present file.
	 */
	private String getTipText( final boolean frivlous ) {
		final String notFound;
		final String folder;
		final String fileName;
		final String size;
		final String platform;
		final String modified;
		final String sym;

		final boolean isProbableExist = pollExist();

		final long lastModifiedMillisec = getFileModificationEpochMillisec();
		final StringBuilder builder = new StringBuilder( 63 );

		// In frivlous mode, every path segment but the last goes on its own line, indented by five
		// spaces per depth level and marked with └ from the second segment on.
		if ( frivlous ) {
			final String[] segs = DelimitUtil.fastSplits( HtmlUtil.sanitizeToHtml( fRegFile.getAbsolutePathName() ), PathNameUtil.SLASH_CHAR );
			for ( int i = 0, lent = segs.length - 1; i < lent; i++ ) {
				for ( int j = 0; j < i; j++ ) {
					builder.append( "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" );
				}
				if ( i != 0 ) {
					builder.append( '└' ).append( ' ' );
				}
				builder.append( segs[ i ] ).append( File.separatorChar ).append( "<BR>" );
			}
		}

		notFound = ( !isProbableExist ) ? "<B>FILE NOT FOUND</B><BR>" : "";
		folder = builder.toString();
		fileName = Concat.toStr( "<B><I>", HtmlUtil.sanitizeToHtml( fRegFile.getFileName() ), "</I></B><BR>" );
		size = isProbableExist ? FileUtil.humanizeByteSize( getFileContentByteSize() ) : "";
		platform = RfUtil.getHostOsPurpose( fRegFile );
		// A time of 0 or an unknown time shows a warning for a present file and nothing for a
		// missing one.
		modified = ( lastModifiedMillisec != 0L && lastModifiedMillisec != _UNKNOWN_EPOCH_GUARD )
			? Concat.toStr( TimeUtil.humanizeDateTime( lastModifiedMillisec ), "<BR>" )
			: isProbableExist ? "No Modification Date!<BR>" : "";
		sym = fRegFile.isPromoted() ? "<BIG>\u2605 </BIG>" : "";

		return "<HTML><SMALL>" + notFound + "<SMALL>" + folder + "</SMALL>" + sym + fileName + size + " &nbsp;&nbsp; " + platform + "<BR>" + modified;
	}

	@Override
	public List<Integer> getLoadedIconHxWList( List<Integer> reuseList ) {
		// Reuses the caller's list: clears it, then walks the chain from the head and adds the
		// requested size of each icon that is imaged and available now, negated for low quality.
		// For example, a high-quality 128 and a low-quality 64 give [128, -64].
		reuseList.clear();
		RfThumbnailIcon headRti = vHeadRfThumbnailIcon;
		while ( headRti != null ) {
			if ( headRti.isImagedAndAvailableNow() ) {
				final int hxw = headRti.getRequestedPixelHxW();
				final Integer hxWobject = CachedInteger.valueOf( headRti.isHiQuality() ? hxw : -hxw );
				reuseList.add( hxWobject );
			}
			headRti = headRti.getNextRti();
		}
		return reuseList;
	}

	@Override
	public Icon getCachedIcon( final int requestHxW, final boolean hiQuality ) {
		// Returns an icon that is already imaged; no new thumbnail is created.
		RfThumbnailIcon cacheRti = vHeadRfThumbnailIcon;

		// When the whole source fits the request, any ready icon requested at least at the source
		// size shows it at full size. A 100×80 image requested at 256 accepts a ready icon of
		// suitable quality requested at 128. Only when none is found does the chain's own match
		// decide.
		if ( vSourceImageWidth != _UNKNOWN_HxW_GUARD ) {
			final int maxXorY = Math.max( vSourceImageHeight, vSourceImageWidth );
			if ( maxXorY <= requestHxW ) {
				RfThumbnailIcon largest = cacheRti;
				while ( largest != null ) {
					if ( ( maxXorY <= largest.getRequestedPixelHxW() ) && ( false == hiQuality || largest.isHiQuality() ) && largest.isImagedAndAvailableNow() ) {
						return largest;
					}
					largest = largest.getNextRti();
				}
			}
		}

		if ( cacheRti != null ) {
			return cacheRti.match( requestHxW, hiQuality );
		}

		return null;
	}

	@Override
	public Icon getIcon( final int requestedHxW, final boolean hiQuality ) {
		// Thumbnailable files try these sources in order: a thumbnail shared from a duplicate file
		// when enabled, an already cached icon, the link target's icon for a symbolic link, and
		// finally a new thumbnail pushed onto the chain head.
		if ( FileconFactory.isThumbnailable( fRegFile, requestedHxW ) ) {
			final RfThumbnailIcon iterator;

			if ( HashBic.IS_USABLE && HashBic.isUseIconDuplcate() ) {
				iterator = RfThumbnailIcon.getDuplicateRti( fRegFile, requestedHxW, hiQuality );
				if ( iterator != null ) {
					return iterator;
				}
			}

			final Icon matchSmaller = getCachedIcon( requestedHxW, hiQuality );
			if ( matchSmaller != null ) {
				return matchSmaller;
			}

			else if ( isSymbolicLink() ) {
				final ContentAccess absorbed = absorbAnyLinkedDimensions();
				if ( absorbed != null ) {
					return absorbed.getIcon( requestedHxW, hiQuality );
				}
				return Constants.DISABLE_ICON_FILE;
			}

			else {
				final RfThumbnailIcon newRti;
				// The lock keeps two concurrent pushes from losing one of the new heads.
				synchronized ( this ) {
					newRti = new RfThumbnailIcon( vHeadRfThumbnailIcon, fRegFile, requestedHxW, hiQuality );
					vHeadRfThumbnailIcon = newRti;
				}

				return newRti;
			}
		} else {
			// Other files get the host OS icon, the large one from 32 pixels up and the small one
			// below that, falling back to the generic file icon.
			Icon largeIcon = ( requestedHxW >= 32 ) ? FileconFactory.getLargeHostOsIconNow( fRegFile.createFileSpec() ) : fRegFile.getSmallHostOsIcon();
			if ( largeIcon == null ) {
				largeIcon = FileconFactory.GENERIC_FILE_ICON;
			}
			return largeIcon;
		}
	}

	/////////////////////////////////////////////////////////////////////////
	////////////// UNLOAD
	synchronized void unload() {
		// Drops the memory-heavy data and leaves the duplicate registry; size, date and hash facts
		// remain.
		RfKnownDuplicate.remove( fRegFile, vSha1 );
		unloadIcons();
		unloadRawArgbInts();
		unloadMetaInfoText();
	}

	@Override
	public synchronized void unloadIcons() {
		// Each icon in the chain is unloaded but stays linked, so the chain itself is kept.
		RfThumbnailIcon rti = vHeadRfThumbnailIcon;
		while ( rti != null ) {
			rti.unload();
			rti = rti.getNextRti();
		}
	}

	@Override
	public void unloadRawArgbInts() {
		// Resets to the empty sentinel, which ARGB_PIXELS reports as unavailable.
		if ( vRawArgbInts != null ) {
			vRawArgbInts = UNKNOWN_ARGB_INTS;
		}

	}

	/////////////////////////////////////////////////////////////////////////
	////////////// PIXELS
	@Override
	public int[] getRawArgbInts() {
		return this.vRawArgbInts;
	}

	@Override
	public void setRawArgbInts( int[] argbInts ) {
		// Stored in the form PixelSimilarity.conformRawArgbs returns.
		this.vRawArgbInts = PixelSimilarity.conformRawArgbs( argbInts );
	}

	/////////////////////////////////////////////////////////////////////////
	////////////// BOOLEAN
	public boolean pollExist() {
		// Unconditional probe: java.io first, then NIO without following links, so a link whose
		// target is gone still counts as existing. Unlike isProbableExist, which only reads the
		// back-off, this sets or clears it.
		fRegFile.getFolder().isExists();

		final boolean probableExist_JavaIO = fRegFile.createFileSpec().exists();
		final boolean probableExist = probableExist_JavaIO || Files.exists( fRegFile.createPath(), FileUtil.NO__FOLLOW_LINK_OPTIONS );
		vNextNonExistantCheckEpochMillisec = probableExist ? _FILE_EXISTS_GUARD : ( System.currentTimeMillis() + _NEXT_NON_EXISTS_CHECK_MILLISEC );
		return probableExist;
	}

	/**
	 * The predicator argument serves as a required token and is only asserted non-null. Only the
	 * field is cleared; the changed flag and the duplicate registry are left as they are.
	 */
	public void clearSha1( final RfPredicates.DetectAlterationPredicator authorization ) {
		assert authorization != null;
		vSha1 = null;
	}

	/**
	 * Accepts content facts from a directory scout, which the first argument marks. Null or
	 * poisoned hashes are ignored. When time, size or hash differ, all three are replaced, the
	 * instance is marked changed, and the duplicate registry moves the file from the old hash to
	 * the new one.
	 */
	public void setContentInfo( final Object  DENOTE_DIRECTORY_SCOT, final long alteredModificationEpochMillisec, final long fileContentByteSize, final Sha1 sha1 ) {
		assert DENOTE_DIRECTORY_SCOT instanceof CancelTask_DirectoryScout;
		if ( sha1 == null || sha1.isPoisoned() ) {
			return;
		}

		synchronized ( this ) {
			final Sha1 currentSha1 = this.vSha1;
			if ( this.vFileModificationEpochMillisec != alteredModificationEpochMillisec || this.vFileContentByteSize != fileContentByteSize || ( false == sha1.equals( currentSha1 ) ) ) {
				this.vFileModificationEpochMillisec = alteredModificationEpochMillisec;
				this.vFileContentByteSize = fileContentByteSize;
				this.vSha1 = sha1;
				changedInfo();
				RfKnownDuplicate.change( fRegFile, currentSha1, sha1 );
			}
		}
	}

	@Override
	public int hashCode() {
		// Equality is identity, while the hash comes from the file; equal instances are the same
		// object, so they always share a hash.
		return fRegFile.hashCode();
	}

	@Override
	public boolean equals( final Object otherObj ) {
		return ( this == otherObj );
	}

	@Override
	public String toString() {
		return fRegFile.toString();
	}

	/////////////////////////////////////////////////////////////////////////
	////////////// STATIC
	private static void _verifyIcons( final String parentPathName, final String fileName, final long modifMilli, RfThumbnailIcon headIcon ) {
		// Expires each icon in the chain that belongs to the given parent path and file name and
		// is not current for the given modification time.
		RfThumbnailIcon icon = headIcon;
		while ( icon != null ) {
			if ( ( icon.getFileName().equals( fileName ) ) && ( icon.getParentPathName().equals( parentPathName ) ) ) {
				if ( false == icon.isCurrent( modifMilli ) ) {
					icon.expire();
				}
			}
			icon = icon.getNextRti();
		}
	}

	public static void setExist( final Regfi[] regfilees ) {
		// For each file whose access is available now and that is in back-off, marks it present
		// and withdraws its pending existence checks. Files already believed present pass through
		// untouched. peek writes the field while the stream runs, so only changed files reach
		// withdrawExistCheck.
		withdrawExistCheck( Stream.of( regfilees ).filter( RfPredicates.RF_ACCESS_AVAIL_NOW_PREDICATE ).map( Regfi::access ).filter( ( ca ) -> ca.vNextNonExistantCheckEpochMillisec != _FILE_EXISTS_GUARD ).peek( ( ca ) -> ca.vNextNonExistantCheckEpochMillisec = _FILE_EXISTS_GUARD )
			.map( ContentAccess::getRf ).toArray( Regfi.ARRAY_FACTORY ) );
	}

	static void withdrawExistCheck( final Regfi[] regfilees ) {
		_EXISTER.withdrawCheck( regfilees );
	}

	static void update( Regfi[] cancel, Regfi[] addNew ) {
		synchronized ( _IMAGE_META_TEXT_CACHE ) {
			// Done under the cache lock, like every other cache access in this class.
			_IMAGE_META_TEXT_CACHE.reassignValues( cancel, addNew );
		}
	}
}
