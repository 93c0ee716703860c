package oz.zomg.fileaxy._common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.io.util.PathNameUtil;

/**
 * Splits text into tokens, lines and words. Empty tokens are never returned, so leading, trailing
 * and repeated delimiters yield nothing.
 */
public class DelimitUtil implements Design.Utility {

	/**
	 Tells whether one character delimits chunks of text.
	 */
	@FunctionalInterface
	public interface Delimitable1 {
		boolean isDelimit(char c);
	}

	/**
	 Receives words one at a time.
	 */
	@FunctionalInterface
	public interface DelimitBehavior {
		void behave(String word);
	}

	/** Wraps plain text between words. */
	public static final Delimitable1 WHITE_SPACE_DELIMITER1 = Character::isWhitespace;
	/**
	 Anything but a letter or digit, e.g. the space, dot, dash and underscore of a file name.
	 Also tells the words of a name apart.
	 */
	public static final Delimitable1 FILE_DELIMITER1 = c -> !Character.isLetterOrDigit(c);
	/** Wraps a path name after each of its separators. */
	public static final Delimitable1 DIRECTORY_DELIMITER1 = c -> c == PathNameUtil.SLASH_CHAR;

	private DelimitUtil()
	{
	}

	/**
	 Splits on any of the delimiters. For example, "/usr//lib/" split on '/' gives "usr", "lib",
	 and "" or "/" gives no tokens at all.
	 */
	public static String[] fastSplits(final String string, final char... delimiters)
	{
		if (delimiters.length == 1)
		{
			final char delimiter = delimiters[0];
			return _splits(string, c -> c == delimiter);
		}
		return _splits(string, c -> {
			for (final char delimiter : delimiters)
				if (c == delimiter)
					return true;
			return false;
		});
	}

	/**
	 The words of a name in their order, repeats included. Case is kept.
	 */
	public static Stream<String> stream(final String string)
	{
		return Stream.of(_splits(string, FILE_DELIMITER1));
	}

	/**
	 Lines split on '\n' or '\r', so "\r\n" endings work too. Blank lines are dropped.
	 */
	public static String[] getLines(final String string)
	{
		return _splits(string, c -> c == '\n' || c == '\r');
	}

	/**
	 The lines of a text made by {@link StringWrapUtil#wrapText}. Text that was short enough to
	 come back without any marker is one line, even when empty.
	 */
	public static String[] getNullTerminatedLines(final String wrappedText)
	{
		return wrappedText.split(String.valueOf(StringWrapUtil.WRAP_MARKER));
	}

	/**
	 Hands each distinct word of the string to the behavior once, in order of first appearance.
	 */
	public static void addUniqueWords(final String string, final DelimitBehavior delimitBehavior)
	{
		stream(string).distinct().forEach(delimitBehavior::behave);
	}

	private static String[] _splits(final String string, final Delimitable1 delimitable)
	{
		final List<String> tokens = new ArrayList<>();
		final int length = string.length();
		int start = 0;
		for (int i = 0; i < length; ++i)
		{
			if (delimitable.isDelimit(string.charAt(i)))
			{
				if (i > start)
					tokens.add(string.substring(start, i));
				start = i + 1;
			}
		}
		if (length > start)
			tokens.add(string.substring(start));
		// Not StrUtil.NO_STRINGS: PlatformUtil's initializer calls here, and StrUtil's reads PlatformUtil.
		return tokens.toArray(new String[tokens.size()]);
	}
}
