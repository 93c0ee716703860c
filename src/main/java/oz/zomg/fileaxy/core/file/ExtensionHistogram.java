/*
 * Tallies files by lower-cased extension into ExtensionInfo records kept in a map keyed by
 * extension, plus one separate totals record that counts every file added. Callers feed files
 * through increment, either as File objects read from disk or as Regfi objects whose size and time
 * come from their ContentAccess. Each call updates the totals first, then the matching extension
 * record, which is created the first time that extension is seen. getHtmlText renders the map
 * sorted by extension with a totals row, and reset empties the map and clears the totals so the
 * histogram can be refilled.
 */
package oz.zomg.fileaxy.core.file;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.LongStream;

import oz.zomg.fileaxy._common.event.Reseter;
import oz.zomg.fileaxy._common.io.util.ExtensionsUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.keyvalue.KeyValueUtil;
import oz.zomg.fileaxy._common.util.Concat;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.HtmlUtil;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.TimeUtil;
import oz.zomg.fileaxy._common.util.Util;

/** Per file extension, like ".jpg", accumulates the file count, total
 * bytes and modification times, plus a running total over all extensions. */
public class ExtensionHistogram implements Reseter.Resetable
{
	/**
	 * Rows per color band in the HTML table; with 1 the light and dark backgrounds alternate on
	 * every row.
	 */
	private static final int _SAME_COLOR_BAR_COUNT = 1;

	public static final ExtensionInfo[] NO_EXTENSION_INFOS = new ExtensionInfo[0];

	/**
	 * Keys are lower-cased, interned extensions, with "" for files that have none; each value
	 * counts only files with that key.
	 */
	private final Map<String,ExtensionInfo> fExtension_to_InfoMap;
	/**
	 * Not stored in the map, so it never shows up as an extension of its own.
	 */
	private final ExtensionInfo fTotalsInfo;


	public ExtensionHistogram()
	{
		fExtension_to_InfoMap = new HashMap<>();
		fTotalsInfo = new ExtensionInfo("Total");
	}


	public void increment(final File f)
	{
		fTotalsInfo.add(f);

		// getFromExt creates the record when it is missing, so the get on the next line always
		// finds one.
		String ext = getFromExt(f.getName()).fExtension;
		fExtension_to_InfoMap.get(ext).add(f);
	}


	private ExtensionInfo getFromExt(final String fileName)
	{
		// From file name, not file path name
		String ext = ExtensionsUtil.getExtension(fileName);
		// An empty extension is stored under the key "" and is shown as NO EXTENSION in the HTML.
		if (!ext.isEmpty())
			ext = ext.toLowerCase();
		else
			ext = "";

		if (!fExtension_to_InfoMap.containsKey(ext))
		{
			// Interning only on insert makes every map key for an extension the same String
			// instance, which is also shared with the record's own fExtension.
			ext = ext.intern();
			fExtension_to_InfoMap.put(ext, new ExtensionInfo(ext));
		}

		return fExtension_to_InfoMap.get(ext);
	}


	@Deprecated
	private void decrement(final Regfi rf)
	{
		// Only the count and total size are taken back; the min, max, times and collected sizes
		// are left as they were.
		fTotalsInfo.remove(rf);

		String ext = rf.getExtension();
		final ExtensionInfo info = fExtension_to_InfoMap.get(ext);
		if (info != null)
			info.remove(rf);
	}


	public final void increment(final Regfi rf)
	{
		fTotalsInfo.add(rf);

		final String ext = rf.getExtension();
		// Regfi.getExtension already returns a lower-cased, interned string, so no normalizing is
		// needed here, unlike the File path.
		if (!fExtension_to_InfoMap.containsKey(ext))
		{
			final String internalExt = ext.intern();
			fExtension_to_InfoMap.put(internalExt, new ExtensionInfo(internalExt));
		}

		final ExtensionInfo info = fExtension_to_InfoMap.get(ext);
		info.add(rf);
	}


	@SuppressWarnings("boxing")
	public boolean isOnesie()
	{
		// Counts extensions that have at least one file; for example {jpg=3, png=0} gives 1, so
		// the table is treated as a single-kind listing.
		long nonZero = fExtension_to_InfoMap
				.values()
				.stream()
				.mapToInt(ExtensionInfo::getCount)
				.filter(Fn.GT_ZERO_INT)
				.count();
		return nonZero == 1;
	}


	@SuppressWarnings("boxing")
	public boolean isEmpty()
	{
		// allMatch on an empty stream is true, so a new or freshly reset histogram is empty.
		return fExtension_to_InfoMap.values().stream().mapToInt(ExtensionInfo::getCount).allMatch(Fn.EQ_ZERO_INT);
	}


	public ExtensionInfo getTotal() { return fTotalsInfo; }


	public ExtensionInfo[] getExtensionInfos(final boolean isIncludeTotal)
	{
		ExtensionInfo[] infos;
		if (isIncludeTotal)
		{
			// For example, 3 extensions give an array of 4: toArray fills slots 0 to 2 and the
			// last slot is overwritten with the totals record.
			infos = new ExtensionInfo[1 + fExtension_to_InfoMap.size()];

			fExtension_to_InfoMap.values().toArray(infos);
			infos[infos.length-1] = fTotalsInfo;
		}
		else
			infos = Util.createArray(ExtensionInfo.class, fExtension_to_InfoMap.values());

		return infos;
	}


	@SuppressWarnings("unchecked")
	private Map.Entry<String,ExtensionInfo>[] getEntries()
	{
		return KeyValueUtil.createMapEntryArray(fExtension_to_InfoMap);
	}


	/** HTML table of the extensions, sorted by extension, with a totals row. */
	@SuppressWarnings("boxing")
	public String getHtmlText(final boolean isDrive)
	{
		final Map.Entry<String,ExtensionInfo>[] entries = getEntries();
		// Natural String order puts the "" key, files with no extension, in the first row.
		Arrays.sort(entries, Map.Entry.comparingByKey());

		final StringBuilder sb = new StringBuilder(8 * 1024);
		sb.append("<HTML><TABLE>")
		  .append("<TR color=#333399>")
		  .append("<TD align=right><SMALL>Extension").append(isDrive ? " on drive" : "").append("</SMALL></TD>")
		  .append("<TD align=right><SMALL>Count</SMALL></TD>")
		  .append("<TD align=right><SMALL>Total Size</SMALL></TD>")
		  .append("<TD align=left ><SMALL>Most Recent</SMALL></TD>")
		  .append("<TD align=right><SMALL>Max. Size</SMALL></TD>")
		  .append("</TR>\n");

		boolean isLightRow = true;
		for (int i = 0, ttt = entries.length; i < ttt; ++i)
		{
			final Map.Entry<String,ExtensionInfo> entry = entries[i];

			// With a band size of 1, rows 0, 2 and 4 are light and rows 1 and 3 are dark.
			isLightRow = ((i / _SAME_COLOR_BAR_COUNT) % 2 == 0);

			final String fontTag = isLightRow ? "<FONT color=#222222>" : "<FONT color=#111111>";
			// When only one extension has files, every row is white, because banding adds nothing.
			final String bgColor = isOnesie() ? "#FFFFFF" : isLightRow ? "#EEEEEE" : "#DDDDDD";

			final String ext = entry.getKey();
			final String extWithJustification = !ext.isEmpty() ? ext : "NO EXTENSION";
			final String heading = Concat.toStr("<TT>", HtmlUtil.sanitizeToHtml(extWithJustification), "</TT>");

			_appendHtml(sb, heading, fontTag, bgColor, entry.getValue());
		}


		// The totals row would only repeat the single extension's numbers, so it is left out in
		// that case.
		if (!isOnesie())
		{
			final String heading = Concat.toStr("<SMALL>Total of ", StrUtil.formatCountOf(entries), " Kinds</SMALL>");
			final String findingBoldTag = "<B><FONT color=#226622>";
			_appendHtml(sb, heading, findingBoldTag, "#FFFFFF", fTotalsInfo);
		}

		sb.append("</TABLE>");

		return sb.toString();

	}


	@SuppressWarnings("boxing")
	private static void _appendHtml(final StringBuilder sb, final String heading, final String fontTag, final String bgColor, final ExtensionInfo extInfo)
	{
		// For the totals record these are sums and maxima across all extensions.
		final String readableSize = FileUtil.humanizeByteSize(extInfo.mTotalByteSize);
		final String readableMaxSize = FileUtil.humanizeByteSize(extInfo.mMaxByteSize);
		final String readableCount = StrUtil.formatWhole(extInfo.mCount);

		// Times before about January 1st, 1981 are treated as an unknown age
		final String readableAge = extInfo.mNewestEpochMillisec > 347133600000L?
				TimeUtil.humanizeAge(System.currentTimeMillis() - extInfo.mNewestEpochMillisec) : "Unknown Age";


		sb.append("<TR bgcolor=").append(bgColor).append('>')
		  .append("<TD align=right>&nbsp;&nbsp;").append(fontTag).append(heading).append("</FONT></TD>")
		  .append("<TD align=right>&nbsp;&nbsp;<B>").append(fontTag).append(readableCount).append("</FONT></B></TD>")
		  .append("<TD align=right>&nbsp;&nbsp;").append(fontTag).append(readableSize).append("</FONT></TD>")
		  .append("<TD align=left><SMALL>").append(fontTag).append(readableAge).append("</SMALL>&nbsp;&nbsp;</FONT></TD>");

		// With a single file the max size equals the total size, so the cell is omitted and that
		// row has one fewer column.
		if (extInfo.mCount > 1)
			sb.append("<TD align=right>&nbsp;&nbsp;").append(fontTag).append(readableMaxSize).append("</FONT></TD>");

		sb.append("</TR>\n");

	}


	@Override
	public void reset()
	{
		// Extension records are dropped rather than reset; they are created again on the next
		// increment.
		fTotalsInfo.init();
		fExtension_to_InfoMap.clear();
	}



//==========//
// Comforts //
//==========//



	public static final class ExtensionInfo implements Comparable<ExtensionInfo>
	{
		private final String fExtension;


		private int mCount; // Number of files with 'fExtension'
		private long mTotalByteSize;
		private long mMinByteSize;
		private long mMaxByteSize;
		private long mOldestEpochMillisec;
		private long mNewestEpochMillisec;
		/**
		 * -1 means not yet computed. getMedianSize() computes it and caches it until the next
		 * recorded size.
		 */
		private long mMedianByteSize = -1;

		/**
		 * Collects each recorded size so getMedianSize can sort them.
		 */
		private LongStream.Builder fLongStreamer;



		private ExtensionInfo(final String ext)
		{
			fExtension = ext;
			fLongStreamer = LongStream.builder();
			// init sets every statistic, so the constructor and reset share a single starting
			// state.
			init();
		}


		private void init()
		{
			mCount = 0;
			mTotalByteSize = 0;
			// Starting at Long.MAX_VALUE lets the first recorded size become the minimum; if
			// nothing is recorded, getMinByteSize returns Long.MAX_VALUE.
			mMinByteSize = Long.MAX_VALUE;
			// Starting at 0 lets the first positive size win the comparison, and a record with no
			// sizes then shows a max of 0.
			mMaxByteSize = 0; // MUSTN'T BE A MAX-VALUE!
			mOldestEpochMillisec = Long.MAX_VALUE;
			mNewestEpochMillisec = 0;
			// A new builder discards the sizes collected before a reset.
			fLongStreamer = LongStream.builder();
			mMedianByteSize = -1;
		}



//============//
// Statistics //
//============//



		/** Purposefully private, see {@link ExtensionHistogram#decrement(oz.zomg.fileaxy.core.file.Regfi)}. */
		@Deprecated
		private void remove(final Regfi rf)
		{
			--mCount;

			final long size = rf.access().getFileContentByteSize();
			if (size != -1)
				mTotalByteSize -= size;
		}



		private void add(final Regfi rf)
		{
			++mCount;

			final long size = rf.access().getFileContentByteSize();
			final long millisec = rf.access().getFileModificationEpochMillisec();

			// Here -1 means the size is unknown, so a zero-byte file is still counted into min,
			// max and median. The File path below instead skips sizes of 0.
			if (size != -1)
			{
				mTotalByteSize += size;

				if (size < mMinByteSize)
					mMinByteSize = size;
				if (size > mMaxByteSize)
					mMaxByteSize = size;

				fLongStreamer.accept(size);
				// Any new size makes the cached median stale.
				mMedianByteSize = -1;
			}

			// Times of 0 or less are ignored, so the oldest time stays Long.MAX_VALUE and the
			// newest stays 0 until a valid time arrives.
			if (millisec > 0)
			{
				if (millisec < mOldestEpochMillisec)
					mOldestEpochMillisec = millisec;
				if (millisec > mNewestEpochMillisec)
					mNewestEpochMillisec = millisec;
			}

		} // add



		private void add(final File f)
		{
			// File.length and lastModified both give 0 for a missing file, so such a file adds to
			// the count only.
			final long size = f.length();
			final long millisec = f.lastModified();

			add(size, millisec);

		} // add


		private void add(final long size, final long millisec)
		{
			++mCount;

			if (size > 0)
			{
				mTotalByteSize += size;

				if (size < mMinByteSize)
					mMinByteSize = size;
				if (size > mMaxByteSize)
					mMaxByteSize = size;

				fLongStreamer.accept(size);
				mMedianByteSize = -1;
			}

			if (millisec > 0)
			{
				if (millisec < mOldestEpochMillisec)
					mOldestEpochMillisec = millisec;
				if (millisec > mNewestEpochMillisec)
					mNewestEpochMillisec = millisec;
			}
		} // add




//=========//
// Getters //
//=========//



		public String getExtension() { return fExtension; }

		public int getCount() { return mCount; }
		public long getTotalByteSize() { return mTotalByteSize; }
		public long getMinByteSize() { return mMinByteSize; }
		public long getMaxByteSize() { return mMaxByteSize; }

		public long getOldestEpochMillisec() { return mOldestEpochMillisec; }
		public long getNewestEpochMillisec() { return mNewestEpochMillisec; }


		/**
		 * Sorts the collected sizes and skips half of them. For example, sizes 5, 1, 9 with a
		 * count of 3 sort to 1, 5, 9 and give 5. With four sizes 1, 2, 3, 4 it gives 3, the upper
		 * middle. With no sizes it gives 0.
		 */
		public long getMedianSize()
		{
			if (mMedianByteSize == -1)
			{
				// build() ends the builder, and any later accept on it would throw; so a fresh
				// builder is refilled with the same sizes to keep add working.
				final long[] sizes = fLongStreamer.build().toArray();
				fLongStreamer = LongStream.builder();
				for (final long size : sizes)
					fLongStreamer.accept(size);
				mMedianByteSize = LongStream.of(sizes).sorted().skip(sizes.length/2).findFirst().orElse(0);
			}

			return mMedianByteSize;
		}



//==========//
// Comforts //
//==========//



		@Override
		public int hashCode() { return fExtension.hashCode(); }


		@Override
		public boolean equals(final Object dude)
		{
			if (this == dude)
				return true;

			// Comparing hash codes first rejects most non-matching objects before the class check
			// and the string comparison.
			if ((dude == null) || (dude.hashCode() != hashCode()) || (dude.getClass() != getClass()))
				return false;

			// object must be ExtensionInfo at this point
			ExtensionInfo info = (ExtensionInfo) dude;
			return fExtension.equals(info.fExtension);
		}


		@Override
		public int compareTo(final ExtensionInfo info)
		{
			if (this == info)
				return 0;

			// Ordering ignores case while equals does not, so "JPG" and "jpg" compare as 0 but are
			// not equal.
			return String.CASE_INSENSITIVE_ORDER.compare(fExtension, info.fExtension);
		}

	} // ExtensionInfo

} // ExtensionHistogram
