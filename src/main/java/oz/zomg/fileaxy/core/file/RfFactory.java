/*
 * Builds a Regfi for a file name, choosing one of four classes from two traits read from the name:
 * a run of digits just before the extension, and a '+' marking it promoted. create runs classify
 * on one shared static classifier and reads its results at once, as the next classify call
 * overwrites them. The sequenced classes copy prefix and number into their own fields for that
 * reason.
 */
package oz.zomg.fileaxy.core.file;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy.core.folder.Folder;
import oz.zomg.fileaxy.core.folder.FolderCentral;

/**
 * Responsible for creating Rf's, based on file naming.
 */
public class RfFactory implements Design.Factory
{
	/**
	 * For when there is only a sequence-number in Regfi name but no alpha.
	 */
	public static final String NO_ALPHA_PREFIX_HAS_SEQ_ONLY = "#";

	@SuppressWarnings("synthetic-access")
	private static final _RfClassifier _CLASSIFIER = new _RfClassifier();

	private RfFactory()
	{
		// Never
	}

	/**
	 * Combines the two hash codes as 31 * folder + file, with int wraparound; example: codes 1 and
	 * 2 give 33.
	 */
	static int hash(String folderPathName, String fileName)
	{
		return 31 * folderPathName.hashCode() + fileName.hashCode();
	}

	/**
	 * Example: "img12+.jpg" is sequenced and promoted, giving Rf_AnsPromoted with prefix "img" and
	 * number 12; "notes.txt" gives a plain Regfi.
	 */
	@SuppressWarnings({ "deprecation", "synthetic-access" })
	static Regfi create(String folderPathName, String fileName, String justOnce)
	{
		final _RfClassifier classifier = _CLASSIFIER;
		classifier.classify(fileName);

		final Folder folder = FolderCentral.getFolder(folderPathName);

		if ( !classifier.isAlphanumSeq() )
		{
			if ( !classifier.isPromoted() )
			{
				return new Regfi(folder, classifier.getFileName(), justOnce);
			}
			else
			{
				return new Rf_Promoted(folder, classifier, justOnce);
			}
		}
		else if ( !classifier.isPromoted() )
		{
			return new Rf_AlphanumSeq(folder, classifier, justOnce);
		}
		else
		{
			return new Rf_AnsPromoted(folder, classifier, justOnce);
		}
	}
	 
	/**
	 * This version has no alphanum sequence part.
	 */
	private static class Rf_Promoted extends Regfi
	{
		private Rf_Promoted(Folder folder, _RfClassifier classifier, String justOnce)
		{
			super(folder, classifier.getFileName(), justOnce);
		}

		@Override
		public boolean isPromoted()
		{
			return true;
		}
	}

	/**
	 * This version has no promoted part.
	 */
	private static class Rf_AlphanumSeq extends Regfi
	{
		/**
		 * Copied at construction, since the shared classifier is overwritten by the next create.
		 */
		private final String fAlphaPrefix;
		private final int fSequencePostfixNumber;

		private Rf_AlphanumSeq(Folder folder, _RfClassifier classifier, String justOnce)
		{
			super(folder, classifier.getFileName(), justOnce);
			fAlphaPrefix = classifier.getAlphaPrefix();
			fSequencePostfixNumber = classifier.getSequencePostfixNumber();
		}

		@Override
		public boolean isAlphanumSequenced()
		{
			return true;
		}

		@Override
		public String getAlphaPrefix()
		{
			return fAlphaPrefix;
		}

		@Override
		public int getSequencePostfixNumber()
		{
			return fSequencePostfixNumber;
		}
	}

	private static class Rf_AnsPromoted extends Rf_AlphanumSeq
	{
		private Rf_AnsPromoted(Folder folder, _RfClassifier classifier, String justOnce)
		{
			super(folder, classifier, justOnce);
		}

		@Override
		public boolean isPromoted()
		{
			return true;
		}
	}

	/**
	 * Interpret the fileName/suffix looking for classifications.
	 */
	private static class _RfClassifier implements Design.Builder
	{
		private static final boolean _IS_PROMOTED_PREFIX_POSSIBLE = false;
		private static final boolean _IS_NON_NUMERIC_PREFIX_REQUIRED = false;

		private String mFileName = "";
		private String mAlphaPrefix = "";
		private int mSequencePostfixNumber = -1;
		private boolean mIsAlphanumSeq = false;
		private boolean mIsPromoted = false;

		@SuppressWarnings("synthetic-access")
		private _RfClassifier()
		{
			classify("");
		}

		/**
		 * Find alphaNumeric sequence number at end of fileName, and whether the name is promoted.
		 */
		private void classify(String fileNameOnly)
		{
			mFileName = fileNameOnly;
			// Marks no sequence; it stays so unless digits are found before the dot.
			mSequencePostfixNumber = Integer.MIN_VALUE;

			final int indexOfExtDot = fileNameOnly.lastIndexOf('.');
			if ( indexOfExtDot != -1 )
			{
				int indexOfExtOrSeqNumEnd = indexOfExtDot - 1;
				// A "+" right before the dot, or one character before that, marks promoted
				if ( indexOfExtOrSeqNumEnd >= 0 && fileNameOnly.charAt(indexOfExtOrSeqNumEnd) == '+' )
				{
					mIsPromoted = true;
					indexOfExtOrSeqNumEnd--;
				}
				else if ( indexOfExtOrSeqNumEnd >= 1 && fileNameOnly.charAt(indexOfExtOrSeqNumEnd - 1) == '+' )
				{
					// Example: "a+1.txt" is promoted and the digit between '+' and the dot is
					// skipped, so the scan starts at 'a', finds no digits, and the name is not
					// sequenced.
					mIsPromoted = true;
					indexOfExtOrSeqNumEnd -= 2;
				}
				else
					mIsPromoted = false;

				final int indexAfterAlphaPrefix = indexOfExtOrSeqNumEnd + 1;
				// Digits are appended right to left, so sb holds them reversed until parsed.
				final StringBuilder sb = StrUtil.getThreadLocal_StringBuilder();

				while ( indexOfExtOrSeqNumEnd >= 0 )
				{
					final char c = fileNameOnly.charAt(indexOfExtOrSeqNumEnd);
					if ( !Character.isDigit(c) )
						break;
					sb.append(c);
					indexOfExtOrSeqNumEnd--;
				}

				mIsAlphanumSeq = (sb.length() > 0);
				if ( mIsAlphanumSeq )
				{
					// Example: "123.txt" has digits back to index 0, so the prefix becomes
					// NO_ALPHA_PREFIX_HAS_SEQ_ONLY; "img12.jpg" keeps "img".
					if ( indexOfExtOrSeqNumEnd != -1 )
						mAlphaPrefix = fileNameOnly.substring(0, indexAfterAlphaPrefix - sb.length()).intern();
					else
						mAlphaPrefix = NO_ALPHA_PREFIX_HAS_SEQ_ONLY;

					final int sbLen = sb.length();
					// sb is still reversed, so its last char is the leading digit; a 10-digit run
					// led by 0 or 1 stays below Integer.MAX_VALUE and goes to parseInt.
					if ( sbLen > 9 && (sbLen != 10 || sb.charAt(sbLen - 1) >= '2') )
					{
						// If a long long sequence, longer than the 32-bit int range, truncate to fit int range.
						if ( sbLen >= 19 )
							sb.setLength(18);
						final long seqLong = Long.parseLong(sb.reverse().toString());
						// The cast binds before the mask, keeping the low 32 bits and clearing the
						// sign bit; example: "2147483648" casts to Integer.MIN_VALUE and masks to
						// 0.
						mSequencePostfixNumber = (int) seqLong & Integer.MAX_VALUE;
					}
					else
					{
						// Length is not too long for INT
						mSequencePostfixNumber = Integer.parseInt(sb.reverse().toString());
					}
				}
				else
					mAlphaPrefix = "";
			}
			else
			{
				// Without a dot no sequence is read, a trailing '+' still marks promoted, and the
				// prefix gets a fixed marker text.
				mIsAlphanumSeq = false;
				mIsPromoted = (!fileNameOnly.isEmpty() && fileNameOnly.charAt(fileNameOnly.length() - 1) == '+');
				mAlphaPrefix = "  Extension?  ";
			}
		}

		/**
		 * @return the file name.
		 */
		String getFileName()
		{
			return mFileName;
		}

		String getAlphaPrefix()
		{
			return mAlphaPrefix;
		}

		int getSequencePostfixNumber()
		{
			return mSequencePostfixNumber;
		}

		boolean isAlphanumSeq()
		{
			return mIsAlphanumSeq;
		}

		boolean isPromoted()
		{
			return mIsPromoted;
		}
	}
}
