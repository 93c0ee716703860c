package oz.zomg.fileaxy._common.util;

import java.util.ArrayList;
import java.util.List;

import oz.zomg.fileaxy._common.Design;

public class StringWrapUtil implements Design.Utility {

	/**
	 * Appended after every line, including the last, so the marker separates lines and also ends
	 * the result.
	 */
	public static final char WRAP_MARKER = 0;
	private static final List<String> _SCRATCH_LIST = new ArrayList<>();
	private static final StringBuilder _SCRATCH_SB = new StringBuilder();
	private static final StringBuilder _SCRATCH_MARKED_SB = new StringBuilder();

	private StringWrapUtil()
	{
	}

	/**
	 Splits the argument {@code "string"} into many {@code String} "chunks" by using the
	 {@code "delimiter"} predicate. Character sequences (as chunks of the original string)
	 will then be joined together in into a <i>new</i> {@code String} object appending the
	 structural wrap separator char ({@link #WRAP_MARKER}) to denote the lines.
	 This is particularly useful for generating tooltip displays.
	 @param string a string
	 @param width estimate about how wide the text box is supposed to be. A chunk will not
	 be broken up even if it is larger than this width.
	 @param delimitChars describes how to split the "string" into many "chunks"
	 @return a new {@code String} instance.
	 */
	public static String wrapText(
		final String string,
		final int width,
		final DelimitUtil.Delimitable1 delimitChars)
	{
		return _wrapText(WRAP_MARKER, string, width, delimitChars);
	}

	/**
	 Synchronized because the scratch buffers are shared.
	 */
	private static synchronized String _wrapText(
		final char wrapMarker,
		final String string,
		final int width,
		final DelimitUtil.Delimitable1 delimitChars)
	{
		final int strLength = string.length();

		// Short input comes back as the same instance with no marker added; an empty string always
		// takes this path when width is zero or more.
		if (strLength <= width)
			return string;

		int paragraphOffset = 0;
		String paragraph;

		for (int charX = 0; charX < strLength; charX++)
		{
			// Each chunk ends with its delimiter and keeps it; the last character always closes a
			// chunk so the tail is kept.
			if (charX + 1 != strLength && !delimitChars.isDelimit(string.charAt(charX)))
				continue;

			paragraph = string.substring(paragraphOffset, (paragraphOffset = charX + 1));

			_SCRATCH_LIST.add(paragraph);
		}

		// Raising the limit to the longest chunk lets that chunk sit on a line of its own without
		// being split.
		int maxWidth = width;
		for (final String line : _SCRATCH_LIST)
		{
			int lineWidth = line.length();
			if (lineWidth > maxWidth)
				maxWidth = lineWidth;
		}

		for (final String eachLine : _SCRATCH_LIST)
		{
			// Example: "aa bb cc" split on spaces at width 5 gives "aa ", "bb ", "cc" and becomes
			// "aa \0bb \0cc\0", because 3+3 and 3+2 both reach 5.
			if (_SCRATCH_SB.length() > 0 && _SCRATCH_SB.length() + eachLine.length() >= maxWidth)
			{
				_SCRATCH_MARKED_SB.append(_SCRATCH_SB).append(wrapMarker);
				_SCRATCH_SB.setLength(0);
			}

			_SCRATCH_SB.append(eachLine);
		}

		if (_SCRATCH_SB.length() > 0)
			_SCRATCH_MARKED_SB.append(_SCRATCH_SB).append(wrapMarker);

		final String result = _SCRATCH_MARKED_SB.toString();

		{
			// The buffers are static and shared, so they must be emptied before the lock is
			// released.
			_SCRATCH_LIST.clear();
			_SCRATCH_SB.setLength(0);
			_SCRATCH_MARKED_SB.setLength(0);
		}

		return result;
	}
}
