/*
 * Defines shared comparators that order Regfi file entries by one primary key: name, path, time,
 * size, checksum, MIME type, image area, a computed score or icon size. When two entries tie on
 * that key, each comparator passes the pair to another comparator in this class, and most chains
 * end at FILE_PATH_COMPARATOR. ESortBy pairs each comparator with its reversed partner and flags
 * whether its key is read through access() rather than from the name. RfPreviewComparator is built
 * per browser and reads that browser's Persister display settings on every comparison.
 */
package oz.zomg.fileaxy.core.file;

import java.util.Comparator;

import javax.swing.Icon;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.io.util.ExtensionsUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy.browser.FilesBrowser;
import oz.zomg.fileaxy.browser.Persister;

/**
 * Only a namespace: the constructor is private and every comparator is a static field or nested
 * type, so callers share the same instances.
 */
public class RfComparators implements Design.NameSpace {

	// ZZZ add more comparators


	/**	Keeps the encounter order.
	 */
	public static final Comparator<Regfi> NONE = Fn.encounterOrderComparator();

	// ================================================================================================


	/**	Alphanumerical sequence.
	 *
	 */
	public static final Comparator<Regfi> ALPHANUM_SEQUENCE_COMPARATOR = new _RfAlphanumSequenceComparator();

	/**	Image archetype score.
	 *
	 */
	public static final Comparator<Regfi> ARCHETYPE_COMPARATOR = new _RfArchetypeComparator();

	/**	Folder :: case-insensitive file-name.
	 *
	 *  See <code>FILE_PATH_COMPARATOR</code>.
	 */
	public static final Comparator<Regfi> CI_PPN_CI_NAME_COMPARATOR = new _RfCiPathComparator();

	/**	Checksum.
	 *
	 */
	public static final Comparator<Regfi> FILE_CHECKSUM_COMPARATOR = new _RfChecksumComparator();

	/**	Alphabetical, case-insensitive: file-name -> parent-path-name.
	 *
	 */
	public static final Comparator<Regfi> FILE_CI_NAME_PARENT_COMPARATOR = new _RfCiNameParentComparator();

	/**	Creation time, newest first.
	 *
	 */
	public static final Comparator<Regfi> FILE_CREATED_EPOCH_COMPARATOR = new _RfCreatedEpochComparator();

	/**	Image-width x image-height.
	 *  A viewable image-file is bigger than a non-viewable file.
	 */
	public static final Comparator<Regfi> FILE_DIMENSION_COMPARATOR = new _RfDimensionComparator();

	/**	File extension.
	 *
	 */
	public static final Comparator<Regfi> FILE_EXTENSION_COMPARATOR = new _RfExtensionComparator();

	/**	MIME type.
	 *
	 */
	public static final Comparator<Regfi> FILE_MIME_COMPARATOR = new _RfMimeComparator();

	/**	Modification time, newest first.
	 *
	 */
	public static final Comparator<Regfi> FILE_MODIFIED_EPOCH_COMPARATOR = new _RfModifiedEpochComparator();

	/**	Alphabetical, base-name :: parent-path-name.
	 *
	 *  See <code>FILE_PATH_COMPARATOR</code>.
	 */
	public static final Comparator<Regfi> FILE_NAME_COMPARATOR = new _RfNameComparator();

	/**	Alphabetical parent-path-name :: file-name.
	 *
	 */
	public static final Comparator<Regfi> FILE_PATH_COMPARATOR = new _RfPathComparator();

	/**	Parent-path-name :: alphanum-sequence.
	 *
	 */
	public static final Comparator<Regfi> FILE_PATH_ALPHANUM_COMPARATOR = new _RfPathAlphanumComparator();

	/**	File-size.
	 *
	 */
	public static final Comparator<Regfi> FILE_SIZE_COMPARATOR = new _RfSizeComparator();

	/**	Alphabetical, case-insensitive: parent-folder-name -> file-name.
	 *
	 */
	public static final Comparator<Regfi> FOLDER_CI_NAME_COMPARATOR = new _RfFolderCiNameComparator();

	/**	Numeric-sequence-postfix-part.
	 *
	 */
	public static final Comparator<Regfi> NUMERIC_COMPARATOR = new _RfNumericComparator();

	/**	Filename character-count.
	 *
	 */
	public static final Comparator<Regfi> FILE_NAME_CHAR_COUNT_COMPARATOR = new _RfFileNameCharCountComparator();

	// ================================================================================================


	/**	Comparison toggles: field-specific, then reversed.
	 */
	public enum ESortBy {
		// alphabetical, name
		ALPHANUMERIC(false, RfComparators.ALPHANUM_SEQUENCE_COMPARATOR),
		/**
		 * Each _REV constant wraps its partner's comparator with Comparator.reversed() and passes
		 * true for fIsReversed. Reversing a "newest first" or "largest first" comparator therefore
		 * gives oldest or smallest first.
		 */
		ALPHANUMERIC_REV(false, RfComparators.ALPHANUM_SEQUENCE_COMPARATOR.reversed(), true),
		// alphabetical, name (case-insensitive)
		CI_NAME(false, RfComparators.FILE_CI_NAME_PARENT_COMPARATOR),
		CI_NAME_REV(false, RfComparators.FILE_CI_NAME_PARENT_COMPARATOR.reversed(), true),
		// alphabetical, path
		PATH_NAME(false, RfComparators.FILE_PATH_COMPARATOR),
		PATH_NAME_REV(false, RfComparators.FILE_PATH_COMPARATOR.reversed(), true),
		// alphabetical, alphanum-path
		PATH_ALPHANUM(false, RfComparators.FILE_PATH_ALPHANUM_COMPARATOR),
		PATH_ALPHANUM_REV(false, RfComparators.FILE_PATH_ALPHANUM_COMPARATOR.reversed(), true),
		// extension, then path
		KIND(false, RfComparators.FILE_EXTENSION_COMPARATOR),
		KIND_REV(false, RfComparators.FILE_EXTENSION_COMPARATOR.reversed(), true),
		// time, newest
		CREATED(true, RfComparators.FILE_CREATED_EPOCH_COMPARATOR),
		CREATED_REV(true, RfComparators.FILE_CREATED_EPOCH_COMPARATOR.reversed(), true),
		// time, newest
		MODIFIED(true, RfComparators.FILE_MODIFIED_EPOCH_COMPARATOR),
		MODIFIED_REV(true, RfComparators.FILE_MODIFIED_EPOCH_COMPARATOR.reversed(), true),
		// size, smallest
		SIZE(true, RfComparators.FILE_SIZE_COMPARATOR),
		SIZE_REV(true, RfComparators.FILE_SIZE_COMPARATOR.reversed(), true),
		// checksum
		CHECKSUM(true, RfComparators.FILE_CHECKSUM_COMPARATOR),
		CHECKSUM_REV(true, RfComparators.FILE_CHECKSUM_COMPARATOR.reversed(), true),
		// mime-type
		MIME(true, RfComparators.FILE_MIME_COMPARATOR),
		MIME_REV(true, RfComparators.FILE_MIME_COMPARATOR.reversed(), true),
		// dimension, largest
		DIMENSION(true, RfComparators.FILE_DIMENSION_COMPARATOR),
		DIMENSION_REV(true, RfComparators.FILE_DIMENSION_COMPARATOR.reversed(), true),
		// preview
		PREVIEW(true, ALPHANUMERIC.fComparator),
		PREVIEW_REV(true, ALPHANUMERIC_REV.fComparator, true),
		// character count
		CHAR_COUNT(false, RfComparators.FILE_NAME_CHAR_COUNT_COMPARATOR),
		CHAR_COUNT_REV(false, RfComparators.FILE_NAME_CHAR_COUNT_COMPARATOR.reversed(), true),
		;
		/**
		 * Either a comparator from RfComparators or its reversed() view, fixed at construction.
		 */
		private final Comparator<Regfi> fComparator;
		/**
		 * True only for the _REV constants; it lets callers tell which side of a pair is selected
		 * without comparing constants.
		 */
		private final boolean fIsReversed;
		/**
		 * Set by the first constructor argument; it is true for keys read through access(): time,
		 * size, checksum, MIME, dimension and preview.
		 */
		private final boolean fIsIntensive;

		/**
		 * Non-reversed constants use this two-argument form, which defaults the reversed flag to
		 * false.
		 */
		ESortBy(boolean pIsIntensive, Comparator<Regfi> pComparator) { this(pIsIntensive, pComparator, false); }
		ESortBy(boolean pIsIntensive, Comparator<Regfi> pComparator, boolean pReversed) {
			fComparator = pComparator;
			fIsReversed = pReversed;
			fIsIntensive = pIsIntensive;
		}
		public Comparator<Regfi> getComparator() {
			return fComparator;
		}
		public boolean isReversed() {
			return fIsReversed;
		}
		/**
		 * Every constant has an explicit partner, so applying this twice returns the starting
		 * constant. The default null is reached only by a constant that has no case here.
		 */
		public ESortBy getReverseOf() {
			switch(this) {
				case ALPHANUMERIC: return ESortBy.ALPHANUMERIC_REV;
				case ALPHANUMERIC_REV: return ESortBy.ALPHANUMERIC;
				case CI_NAME: return ESortBy.CI_NAME_REV;
				case CI_NAME_REV: return ESortBy.CI_NAME;
				case PATH_NAME: return ESortBy.PATH_NAME_REV;
				case PATH_NAME_REV: return ESortBy.PATH_NAME;
				case PATH_ALPHANUM: return ESortBy.PATH_ALPHANUM_REV;
				case PATH_ALPHANUM_REV: return ESortBy.PATH_ALPHANUM;
				case KIND: return ESortBy.KIND_REV;
				case KIND_REV: return ESortBy.KIND;
				case CREATED: return ESortBy.CREATED_REV;
				case CREATED_REV: return ESortBy.CREATED;
				case MODIFIED: return ESortBy.MODIFIED_REV;
				case MODIFIED_REV: return ESortBy.MODIFIED;
				case SIZE: return ESortBy.SIZE_REV;
				case SIZE_REV: return ESortBy.SIZE;
				case CHECKSUM: return ESortBy.CHECKSUM_REV;
				case CHECKSUM_REV: return ESortBy.CHECKSUM;
				case MIME: return ESortBy.MIME_REV;
				case MIME_REV: return ESortBy.MIME;
				case DIMENSION: return ESortBy.DIMENSION_REV;
				case DIMENSION_REV: return ESortBy.DIMENSION;
				case PREVIEW: return ESortBy.PREVIEW_REV;
				case PREVIEW_REV: return ESortBy.PREVIEW;
				case CHAR_COUNT: return ESortBy.CHAR_COUNT_REV;
				case CHAR_COUNT_REV: return ESortBy.CHAR_COUNT;
				default: return null;
			}
		}
		/**
		 * For example, SIZE.get(true) gives SIZE_REV and SIZE_REV.get(true) gives SIZE, while
		 * get(false) always returns the receiver unchanged.
		 */
		public ESortBy get(boolean pIsReverse) {
			return pIsReverse ?getReverseOf() :this;
		}
		/**	Whether sorting needs file access beyond the name.
		 *
		 */
		public boolean isPerformanceIntensive() {
			return fIsIntensive;
		}
		/**	See <code>isPerformanceIntensive</code>.
		 */
		private boolean isNonBlocking() {
			return ! fIsIntensive;
		}
	}

	// ================================================================================================


	/**	Constructor: Internal use enforced.
	 *
	 */
	private RfComparators() { }


	// ================================================================================================


	/**	Determined by:
	 * 		parent folder's absolute pathname,
	 * 		then by file-name.
	 *
	 *  <tt>@Deprecated;</tt>
	 */
	@Deprecated
	private static class _RfPathComparator
			implements Comparator<Regfi> {
		@Override
		public int compare(Regfi pLhs, Regfi pRhs) {
			int aRc;
			// The same reference compares equal at once; every comparator here begins this way
			// before reading any file data.
			if (pLhs == pRhs) {
				aRc = 0;
			} else {
				// When both entries hold the same folder object, the parent paths are taken as
				// equal without comparing their strings. Only different folder objects fall
				// through to a string comparison.
				if (pLhs.getFolder() != pRhs.getFolder()) {
					// String.compareTo is case-sensitive and compares UTF-16 units, so "B..."
					// sorts before "a...".
					aRc = pLhs.getParentPathName().compareTo(pRhs.getParentPathName());
				} else {
					aRc = 0;
				}
				if (aRc == 0) {
					// Reached for the same folder or for equal parent path strings; file names are
					// then compared case-sensitively.
					aRc =  pLhs.getFileName().compareTo(pRhs.getFileName());
				}
			}
			return aRc;
		}
	}

	/**	Determined by:
	 * 		parent folder's absolute pathname,
	 * 		alphanumeric sequence comparison.
	 */
	private static class _RfPathAlphanumComparator
			implements Comparator<Regfi> {
		@Override
		public int compare(Regfi pLhs, Regfi pRhs) {
			int aRc;
			if (pLhs == pRhs) {
				aRc = 0;
			} else {
				// Uses the same folder identity shortcut as _RfPathComparator. Entries in
				// different folders are ordered by path alone, and the sequence comparison decides
				// order within a folder.
				if (pLhs.getFolder() != pRhs.getFolder()) {
					aRc = pLhs.getParentPathName().compareTo(pRhs.getParentPathName());
				} else {
					aRc = 0;
				}
				if (aRc == 0) {
					// ALPHANUM_SEQUENCE_COMPARATOR can itself fall back to FILE_PATH_COMPARATOR,
					// which gives a final order for unsequenced names.
					aRc = RfComparators.ALPHANUM_SEQUENCE_COMPARATOR.compare(pLhs, pRhs);
				}
			}
			return aRc;
		}
	}

	/**	Determined by:
	 * 		parent folder,
	 * 		then by file-name case-insensitive.
	 *
	 *  Used via <code>CI_PPN_CI_NAME_COMPARATOR</code>.
	 */
	private static class _RfCiPathComparator
			implements Comparator<Regfi> {
		@Override
		public int compare(Regfi pLhs, Regfi pRhs) {
			int aRc;
			if (pLhs == pRhs) {
				aRc = 0;
			} else {
				// Uses the folder type's own compareTo here, not the parent path string that the
				// other path comparators use.
				aRc = pLhs.getFolder().compareTo(pRhs.getFolder());
				if (aRc == 0) {
					// Names that differ only in case, such as "IMG.jpg" and "img.JPG" in one
					// folder, compare as 0 here.
					aRc = String.CASE_INSENSITIVE_ORDER.compare(pLhs.getFileName(), pRhs.getFileName());
				}
			}
			return aRc;
		}
	}

	/**	Determined by:
	 * 		file-name case-insensitive,
	 * 		then by parent folder's absolute pathname.
	 */
	private static class _RfCiNameParentComparator
			implements Comparator<Regfi> {
		@Override
		public int compare(Regfi pLhs, Regfi pRhs) {
			int aRc;
			if (pLhs == pRhs) {
				aRc = 0;
			} else {
				// Case is ignored first, so "apple" and "Banana" sort by letter rather than with
				// capitals before lower case.
				aRc = String.CASE_INSENSITIVE_ORDER.compare(
								pLhs.getFileName(),
								pRhs.getFileName()
				);
				if (aRc == 0) {
					// Names that tie ignoring case fall back to the case-sensitive path-then-name
					// order. In one folder, "A.txt" therefore still sorts before "a.txt".
					aRc = RfComparators.FILE_PATH_COMPARATOR.compare(pLhs, pRhs);
				}
			}
			return aRc;
		}
	}

	/**	Determined by:
	 * 		file-name,
	 * 		then by parent folder's absolute pathname.
	 */
	private static class _RfNameComparator
			implements Comparator<Regfi> {
		@Override
		public int compare(Regfi pLhs, Regfi pRhs) {
			int aRc;
			if (pLhs == pRhs) {
				aRc = 0;
			} else {
				// This is a case-sensitive name comparison; the folder is checked only when the
				// names are identical.
				aRc = pLhs.getFileName().compareTo(pRhs.getFileName());
				if (aRc == 0) {
					// For the same folder object, equal names give 0 with no path comparison.
					if (pLhs.getFolder() == pRhs.getFolder()) {
						aRc = 0;
					} else {
						aRc = pLhs.getParentPathName().compareTo(pRhs.getParentPathName());
					}
				}
			}
			return aRc;
		}
	}

	/**	Determined by:
	 * 		character count of filename,
	 * 		then by parent folder,
	 * 		then by file-name case-insensitive.
	 */
	private static class _RfFileNameCharCountComparator
			implements Comparator<Regfi> {
		@Override
		public int compare(Regfi pLhs, Regfi pRhs) {
			int aRc;
			if (pLhs == pRhs) {
				aRc = 0;
			} else {
				// Shorter names come first; for example, "ab.png" (6 chars) sorts before "abc.png"
				// (7 chars), whatever their folders.
				aRc = Integer.compare(
								pLhs.getFileName().length(),
								pRhs.getFileName().length()
				);
				if (aRc == 0) {
					// Length ties go to the folder's natural order, then to the case-insensitive
					// name.
					aRc = RfComparators.CI_PPN_CI_NAME_COMPARATOR.compare(pLhs, pRhs);
				}
			}
			return aRc;
		}
	}

	/**	Determined by:
	 * 		parent folder's simple name case-insensitive,
	 * 		then by parent folder's absolute pathname and file-name.
	 */
	private static class _RfFolderCiNameComparator
			implements Comparator<Regfi> {
		@Override
		public int compare(Regfi pLhs, Regfi pRhs) {
			int aRc;
			if (pLhs == pRhs) {
				aRc = 0;
			} else {
				// Compares only the parent folder's own name, ignoring case. Folders named
				// "Photos" under different parents tie here and are then split by full path.
				aRc = String.CASE_INSENSITIVE_ORDER.compare(
								pLhs.getFolderName(),
								pRhs.getFolderName()
				);
				if (aRc == 0) {
					aRc = RfComparators.FILE_PATH_COMPARATOR.compare(pLhs, pRhs);
				}
			}
			return aRc;
		}
	}

	/**	Determined by:
	 * 		modified epoch newest,
	 * 		then by parent folder's absolute pathname.
	 */
	private static class _RfModifiedEpochComparator
			implements Comparator<Regfi> {
		@Override
		public int compare(Regfi pLhs, Regfi pRhs) {
			int aRc;
			if (pLhs == pRhs) {
				aRc = 0;
			} else {
				// Reads the times through access(), which is why MODIFIED is flagged as intensive.
				long aLhsEpoch = pLhs.access().getFileModificationEpochMillisec();
				// reversed
				aRc = Long.compare(
								pRhs.access().getFileModificationEpochMillisec(),
								aLhsEpoch
				);
				if (aRc == 0) {
					aRc = RfComparators.FILE_PATH_COMPARATOR.compare(pLhs, pRhs);
				}
			}
			return aRc;
		}
	}

	/**	Determined by:
	 * 		created epoch newest,
	 * 		then by parent folder's absolute pathname.
	 */
	private static class _RfCreatedEpochComparator
			implements Comparator<Regfi> {
		@Override
		public int compare(Regfi pLhs, Regfi pRhs) {
			int aRc;
			if (pLhs == pRhs) {
				aRc = 0;
			} else {
				// Creation time is handled the same way as modification time: read through
				// access(), then compared in swapped order so the newest comes first.
				long aLhsEpoch = pLhs.access().getFileCreationEpochMillisec();
				// reversed
				aRc = Long.compare(
								pRhs.access().getFileCreationEpochMillisec(),
								aLhsEpoch
				);
				if (aRc == 0) {
					aRc = RfComparators.FILE_PATH_COMPARATOR.compare(pLhs, pRhs);
				}
			}
			return aRc;
		}
	}

	/**	Determined by:
	 * 		file checksum smallest,
	 * 		then by alphanumeric sequence comparison,
	 * 		then by parent folder's absolute pathname.
	 */
	private static class _RfChecksumComparator
			implements Comparator<Regfi> {
		@Override
		public int compare(Regfi pLhs, Regfi pRhs) {
			int aRc;
			if (pLhs == pRhs) {
				aRc = 0;
			} else {
				// Integer.compare works on signed values, so checksums with the high bit set are
				// negative and sort before small positive ones.
				aRc = Integer.compare(	//	WARNING: Signed.
								pLhs.access().getLimitedContentChecksum(),
								pRhs.access().getLimitedContentChecksum()
				);
				if (aRc == 0) {
					// Equal checksums fall back to sequence order and then to path order, which
					// keeps entries with the same content next to each other in a repeatable
					// order.
					aRc = RfComparators.ALPHANUM_SEQUENCE_COMPARATOR.compare(pLhs, pRhs);
					if (aRc == 0) {
						aRc = RfComparators.FILE_PATH_COMPARATOR.compare(pLhs, pRhs);
					}
				}
			}
			return aRc;
		}
	}

	/**	Determined by:
	 * 		file byte-size smallest,
	 * 		then by parent folder's absolute pathname.
	 */
	private static class _RfSizeComparator
			implements Comparator<Regfi> {
		@Override
		public int compare(Regfi pLhs, Regfi pRhs) {
			int aRc;
			if (pLhs == pRhs) {
				aRc = 0;
			} else {
				// Byte sizes are compared as longs, smallest first; equal sizes are ordered by
				// path.
				aRc = Long.compare(
								pLhs.access().getFileContentByteSize(),
								pRhs.access().getFileContentByteSize()
				);
				if (aRc == 0) {
					aRc = RfComparators.FILE_PATH_COMPARATOR.compare(pLhs, pRhs);
				}
			}
			return aRc;
		}
	}

	/**	Determined by:
	 * 		file extension,
	 * 		then by parent folder's absolute pathname.
	 */
	private static class _RfExtensionComparator
			implements Comparator<Regfi> {
		@Override
		public int compare(Regfi pLhs, Regfi pRhs) {
			int aRc;
			if (pLhs == pRhs) {
				aRc = 0;
			} else {
				// The extension comparison is case-sensitive, so "JPG" sorts before "jpg"; files
				// of one extension are then ordered by path.
				aRc = pLhs.getExtension().compareTo(pRhs.getExtension());
				if (aRc == 0) {
					aRc = RfComparators.FILE_PATH_COMPARATOR.compare(pLhs, pRhs);
				}
			}
			return aRc;
		}
	}

	/**	Determined by:
	 * 		alphanum prefix,
	 * 		then by file extension,
	 * 		then by number sequence number,
	 * 		then by filename,
	 * 		then by parent folder absolute pathname.
	 */
	private static class _RfAlphanumSequenceComparator
			implements Comparator<Regfi> {
		@Override
		public int compare(Regfi pLhs, Regfi pRhs) {
			int aRc;
			if (pLhs == pRhs) {
				aRc = 0;
			} else {
				boolean aLhsSeq = pLhs.isAlphanumSequenced();
				boolean aRhsSeq = pRhs.isAlphanumSequenced();
				// There are three cases. If neither entry is sequenced, the plain path order is
				// used; if both are, the sequence keys are compared; if only one is, that one
				// sorts first.
				if ((! aLhsSeq) && (! aRhsSeq)) {
					aRc = RfComparators.FILE_PATH_COMPARATOR.compare(pLhs, pRhs);
				} else if (aLhsSeq && aRhsSeq) {
					// Sequenced names are grouped by alpha prefix, then by extension, so
					// "img_2.png" and "img_2.jpg" fall into separate runs.
					aRc = pLhs.getAlphaPrefix().compareTo(pRhs.getAlphaPrefix());
					if (aRc == 0) {
						aRc = pLhs.getExtension().compareTo(pRhs.getExtension());
						if (aRc == 0) {
							// The sign of the difference gives the order. For example, 3 - 10 = -7
							// puts "img_3" before "img_10", where string order would put "10"
							// first.
							aRc = pLhs.getSequencePostfixNumber() - pRhs.getSequencePostfixNumber();	//	WARNING: Signed.
							if (aRc == 0) {
								// Reached when prefix, extension and number all match, for example
								// with leading zeros; the full name then decides.
								aRc = pLhs.getFileName().compareTo(pRhs.getFileName());
								if (aRc == 0) {
									aRc = RfComparators.FILE_PATH_COMPARATOR.compare(pLhs, pRhs);
								}
							}
						}
					}
				} else {
					// A sequenced entry always sorts before an unsequenced one, whichever side it
					// is on.
					aRc = (aLhsSeq)
									?	-1
									:	1
					;
				}
			}
			return aRc;
		}
	}

	/**	Determined by:
	 * 		sequence number,
	 * 		then by alphanumeric sequence comparison.
	 */
	private static class _RfNumericComparator
			implements Comparator<Regfi> {
		@Override
		public int compare(Regfi pLhs, Regfi pRhs) {
			int aRc;
			if (pLhs == pRhs) {
				aRc = 0;
			} else {
				// The number is compared first, before any prefix, so "b2" sorts before "a10". If
				// either entry is unsequenced, this step is skipped.
				if (pLhs.isAlphanumSequenced() && pRhs.isAlphanumSequenced()) {
					aRc = Integer.compare(
									pLhs.getSequencePostfixNumber(),
									pRhs.getSequencePostfixNumber()
					);
				} else {
					aRc = 0;
				}
				if (aRc == 0) {
					// When numbers tie, or one side is unsequenced, the full sequence comparison
					// decides, and it places sequenced entries first.
					aRc = RfComparators.ALPHANUM_SEQUENCE_COMPARATOR.compare(pLhs, pRhs);
				}
			}
			return aRc;
		}
	}

	/**	Determined by:
	 * 		file MIME type,
	 * 		then by file-extension.
	 */
	private static class _RfMimeComparator
			implements Comparator<Regfi> {
		@Override
		public int compare(Regfi pLhs, Regfi pRhs) {
			int aRc;
			if (pLhs == pRhs) {
				aRc = 0;
			} else {
				// The MIME values from access() are compared with their own compareTo; ties are
				// ordered by extension and then by path.
				aRc = pLhs.access().getMime().compareTo(pRhs.access().getMime());
				if (aRc == 0) {
					aRc = RfComparators.FILE_EXTENSION_COMPARATOR.compare(pLhs, pRhs);
				}
			}
			return aRc;
		}
	}

	/**	Determined by score, highest first:
	 *     32 non-hidden file
	 *     16 viewable, extension-compatible image
	 *	    8 viewable
	 *	    4 promoted
	 * 	    2 non-sequenced
	 */
	private static class _RfArchetypeComparator
		implements Comparator<Regfi> {
			/**
			 * Each weight is larger than all smaller weights added together (32 > 30, 16 > 14, 8 >
			 * 6, 4 > 2), so a higher flag outweighs every lower flag combined. A visible,
			 * viewable, unsequenced image that is not promoted scores 32+16+8+2 = 58.
			 */
			private static int _score(Regfi pRf) {
				boolean aHidden = FileUtil.isHidden(pRf.getFileName());
				boolean aView = pRf.isViewable();
				// An image counts only when it is also viewable, so the 16 always comes together
				// with the 8.
				boolean aImg = (aView) && ExtensionsUtil.isImageExtension(pRf.getExtension());
				int aScore = 0;
				if (! aHidden) {
					aScore += 32;
				}
				if (aImg) {
					aScore += 16;
				}
				if (aView) {
					aScore += 8;
				}
				if (pRf.isPromoted()) {
					aScore += 4;
				}
				if (! pRf.isAlphanumSequenced()) {
					aScore += 2;
				}
				return aScore;
			}
		@Override
		public int compare(Regfi pLhs, Regfi pRhs) {
			int aRc;
			if (pLhs == pRhs) {
				aRc = 0;
			} else {
				// The scores are swapped so the higher score sorts first. For example, lhs 58 and
				// rhs 40 gives Integer.compare(40, 58) = -1, which puts lhs first.
				int aLhsScore = _score(pRhs);	//	reversed
				int aRhsScore = _score(pLhs);
				aRc = Integer.compare(aLhsScore, aRhsScore);
				if (aRc == 0) {
					aRc = RfComparators.FILE_PATH_COMPARATOR.compare(pLhs, pRhs);
				}
			}
			return aRc;
		}
	}

	/**	Determined by:
	 * 		image-dimensions/area largest,
	 * 		then by file-name, then parent folder's absolute pathname.
	 */
	private static class _RfDimensionComparator
			implements Comparator<Regfi> {
		@Override
		public int compare(Regfi pLhs, Regfi pRhs) {
			int aRc;
			if (pLhs == pRhs) {
				aRc = 0;
			} else {
				boolean aLhsView = pLhs.isViewable();
				boolean aRhsView = pRhs.isViewable();
				// When only one entry is viewable, it sorts first. When both or neither are
				// viewable, the area is compared, and two non-viewables tie on it.
				if (aLhsView == aRhsView) {
					if (aLhsView) {
						// Area is width times height; 1920x1080 = 2073600 sorts before 800x600 =
						// 480000 because the comparison below is swapped.
						long aLhsArea = pLhs.access().getSourceImageWidth() * pLhs.access().getSourceImageHeight();
						long aRhsArea = pRhs.access().getSourceImageWidth() * pRhs.access().getSourceImageHeight();
						// reversed
						aRc = Long.compare(aRhsArea, aLhsArea);
					} else {
						aRc = 0;
					}
					if (aRc == 0) {
						// Equal areas, and all pairs of non-viewables, are ordered by
						// case-insensitive name and then by path.
						aRc = RfComparators.FILE_CI_NAME_PARENT_COMPARATOR.compare(pLhs, pRhs);
					}
				} else {
					aRc = 	(aLhsView)
						? 	-1
						: 	1
					;
				}
			}
			return aRc;
		}
	}


	/**	Determined by:
	 * 		thumbnail height, then width, largest,
	 * 		then by file-name case-insensitive,
	 * 		then parent folder's absolute pathname.
	 * <ul>
	 *     <li>Guarantees non-viewables are last.</li>
	 *     <li>See <code>FILE_CI_NAME_PARENT_COMPARATOR</code>.</li>
	 * </ul>
	 */
	public static class RfPreviewComparator
			implements Comparator<Regfi> {
		/**
		 * Only the Persister is kept from the FilesBrowser, and its icon settings are read again
		 * on each compare, so a change in settings affects the next sort.
		 */
		private final Persister fPersister;

		public RfPreviewComparator(FilesBrowser pParent) {
			fPersister = pParent.getPersister();
		}
		@Override
		public int compare(Regfi pLhs, Regfi pRhs) {
			int aRc;
			if (pLhs == pRhs) {
				aRc = 0;
			} else {
				// With icons hidden, the result is the case-insensitive name order alone, and no
				// icons are loaded.
				if (fPersister.isShowingIcon()) {
					boolean aLhsView = pLhs.isViewable();
					boolean aRhsView = pRhs.isViewable();
					if (aLhsView == aRhsView) {
						if (aLhsView) {
							// Both icons are requested at the current size and quality setting, so
							// the comparison matches what the browser would show.
							int aIconHxW = fPersister.getIconHxW();
							boolean aIconHiQ = fPersister.isIconHighQuality();
							Icon aLhsIcon = pLhs.access().getIcon(aIconHxW, aIconHiQ);
							Icon aRhsIcon = pRhs.access().getIcon(aIconHxW, aIconHiQ);
							// reversed
							aRc = Integer.compare(aRhsIcon.getIconHeight(), aLhsIcon.getIconHeight());
							if (aRc == 0) {
								aRc = Integer.compare(aRhsIcon.getIconWidth(), aLhsIcon.getIconWidth());
							}
						} else {
							aRc = 0;
						}
						if (aRc == 0) {
							aRc = RfComparators.FILE_CI_NAME_PARENT_COMPARATOR.compare(pLhs, pRhs);
						}
					} else {
						// When only one entry is viewable, it sorts first, which keeps
						// non-viewables after all viewables while icons are shown.
						aRc = 	(aLhsView)
							? 	-1
							: 	1;
					}
				} else {
					aRc = RfComparators.FILE_CI_NAME_PARENT_COMPARATOR.compare(pLhs, pRhs);
				}
			}
			return aRc;
		}
	}




}
