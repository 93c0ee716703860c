/*
 * Gathers string helpers: shared empty-array constants, a per-thread reusable StringBuilder that
 * toHexString relies on, and locale-aware number formatting that locks shared NumberFormat
 * instances. formatBubble maps integers to characters by code-point arithmetic, with limits taken
 * from PlatformUtil's OS flags when the class loads. The remaining helpers match a string against
 * several needles, convert and sort arrays, and compute common prefixes, diffs and suffixes.
 */
package oz.zomg.fileaxy._common.util;

import java.math.RoundingMode;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.function.IntFunction;

import oz.zomg.fileaxy._common.Design;

/**
 * Mainly tools to reverse-build a string from Unicode
 * characters and tools manipulate string arrays.
 */
public class StrUtil implements Design.Utility {

	public static final String[] NO_STRINGS = new String[]{ };
	/**
	 * A length of zero returns the shared NO_STRINGS, so every empty result is the same array
	 * instance.
	 */
	public static final IntFunction<String[]> ARRAY_FACTORY = length -> {
		return (0 != length) ? (new String[length]) : NO_STRINGS;
	};
	public static final String LINE_SEPARATOR = System.lineSeparator();

	/**
	 * Used by formatBubble in its per-digit form in place of each '0' digit.
	 */
	private static final char _INVERT_ZERO_BUBBLE = PlatformUtil.IS_JVM_ON_MSWIN ? 0xF08b
		: PlatformUtil.IS_JVM_ON_MAC ? '\u24ff' : 0x25C9;

	/**
	 * The largest absolute value that formatBubble renders as a single character; above it the
	 * number is rendered digit by digit.
	 */
	private static final int _SINGLE_BUBBLE_UNICODE_MAX = PlatformUtil.IS_JVM_ON_LINUX ? 20
			: PlatformUtil.IS_JVM_ON_MAC ? 50 : 10;

	private static final char[] _HEXENS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private static final Comparator<?> _TO_STRING_COMPARATOR;
	private static final Comparator<?> _TO_STRING_CI_COMPARATOR;

	private static final ThreadLocal<StringBuilder> _THREAD_LOCAL_SB = ThreadLocal.withInitial(StringBuilder::new);

	private static final NumberFormat _COMMA_INTEGER_FORMAT = NumberFormat.getIntegerInstance();
	private static final int _PRECISION_COUNT = 4;
	private static final NumberFormat[] _UNPADDED_DECIMAL_FORMATS = new NumberFormat[_PRECISION_COUNT];
	static {
		_TO_STRING_COMPARATOR = Comparator.comparing(Object::toString);
		_TO_STRING_CI_COMPARATOR = Comparator.comparing(Object::toString, String.CASE_INSENSITIVE_ORDER);

		// Format ii shows at most ii fraction digits and keeps at least one; for index 0 the lower
		// maximum also lowers the minimum to 0. So formatDecimal_1_2 gives "1.0" for 1.0 and
		// "1.25" for 1.25, and grouping gives "1,234.5" in an English locale.
		for (int ii = 0; ii < _PRECISION_COUNT; ++ii) {
			var format = NumberFormat.getInstance();
			format.setMinimumFractionDigits(1);
			format.setMaximumFractionDigits(ii);
			format.setGroupingUsed(true);
			format.setRoundingMode(RoundingMode.HALF_UP);
			_UNPADDED_DECIMAL_FORMATS[ii] = format;
		}
	}

	private StrUtil() { super(); }

	@SuppressWarnings("decorator")
	public static StringBuilder getThreadLocal_StringBuilder() {
		// Only the length is reset, so a caller must finish with the builder before anything else
		// on the same thread takes it again.
		var sb = _THREAD_LOCAL_SB.get();
		sb.setLength(0);
		return sb;
	}

	////////////////////////////////////////////////////////////////////////
	public static char stripDiacritical(char xx, boolean upCase) {
		// Upper-casing happens before NFKD decomposition, and only the first char is kept, so 'é'
		// becomes 'e' with its combining mark dropped.
		final var sChar = Character.toString(upCase ? Character.toUpperCase(xx) : xx);
		if (!Normalizer.isNormalized(sChar, Normalizer.Form.NFKD)) {
			final var normalizedString = Normalizer.normalize(sChar, Normalizer.Form.NFKD);
			return normalizedString.charAt(0);
		}
		return sChar.charAt(0);
	}



	public static String toHexString(final byte[] bXX) {
		if (null == bXX || 0 == bXX.length) {
			return "";
		}
		var sb = getThreadLocal_StringBuilder();

		sb.ensureCapacity(2 * bXX.length);
		for (byte bb : bXX) {
			// Each byte gives two hex digits, high nibble first; masking before the shift keeps a
			// negative byte in range, so (byte) 0xAB gives "ab".
			sb.append(_HEXENS[(bb & 0xF0) >> 4]).append(_HEXENS[bb & 0x0F]);
		}
		return sb.toString();
	}



	/**
	 * Values whose absolute value is at most _SINGLE_BUBBLE_UNICODE_MAX become a single character,
	 * and larger ones are formatted with grouping and then mapped digit by digit; a leading '-'
	 * marks negatives in both forms.
	 */
	public static String formatBubble(int xx) {
		final var cores = new StringBuilder();
		final var abs = Math.abs(xx);
		if (abs < 0 || abs > _SINGLE_BUBBLE_UNICODE_MAX) {
			char[] cc = formatWhole(abs).toCharArray();
			char cBubble;
			for (int ii = 0; ii < cc.length; ++ii) {
				switch (cc[ii]) {
					case '0': cBubble = _INVERT_ZERO_BUBBLE; break;
					case ',':
					case '.': cBubble = cc[ii]; break;
					default:
						// A digit d maps to 10122 + (d - '1'), so "123" becomes the chars 10122,
						// 10123 and 10124.
						cBubble = (char) (10122 + (cc[ii] - '1'));
				}
				cc[ii] = cBubble;
			}
			return ((xx < 0) ? "-" : "") + new String(cc);

		} else {
			char cc;
			if (abs == 0) {
				// 0 maps to 9450, while for example 5 maps to 9312 + 5 - 1 = 9316 and 25 maps to
				// 12881 + 4 = 12885.
				cc = 9450;

			} else if (abs >= 1 && abs <= 20) {
				// [ 1 : 20 ] range
				cc = (char) (9312 + abs - 1);

			} else if (abs >= 21 && abs <= 35) {
				// [ 21 : 35 ] range
				cc = (char) (12881 + abs - 21);

			} else if (abs >= 36 && abs <= 50) {
				// [ 36 : 50 ] range
				cc = (char) (12977 + abs - 36);

			} else {
				// [ 51+ ] range
				cc = '?';
			}
			cores.append(cc);
			// prepend a sign
			if (xx < 0) {
				cores.insert(0, '-');
			}
			return cores.toString();
		}
	}



	/**
	 * @param xx a whole number
	 * @return e.g., <code>",###"</code> format using JRE locale
	 */
	public static String formatWhole(long xx) {
		// NumberFormat instances are not thread-safe, so every use of a shared one is locked on
		// that instance.
		synchronized (_COMMA_INTEGER_FORMAT) {
			return _COMMA_INTEGER_FORMAT.format(xx);
		}
	}



	public static String formatWhole(int xx) {
		return formatWhole((long) xx);
	}



	public static <E> String formatCountOf(final E[] ee) {
		return formatWhole(ee.length);
	}
	public static <E> String formatCountOf(final Collection<E> ee) {
		return formatWhole(ee.size());
	}



	public static String formatDecimal_0_0(double xx) {
		// Adds 0.5 and truncates toward zero, so 2.5 gives "3" and -0.7 gives "0".
		return Integer.toString((int) (xx + 0.5));
	}

	public static String formatDecimal_1_1(double xx) {
		synchronized (_UNPADDED_DECIMAL_FORMATS[1]) {
			// Rounds half up, e.g. 1.25 formats as "1.3" and 21.34 as "21.3".
			return _UNPADDED_DECIMAL_FORMATS[1].format(xx);
		}
	}
	public static String formatDecimal_1_2(double xx) {
		synchronized (_UNPADDED_DECIMAL_FORMATS[2]) {
			return _UNPADDED_DECIMAL_FORMATS[2].format(xx);
		}
	}
	public static String formatDecimal_1_3(double xx) {
		synchronized (_UNPADDED_DECIMAL_FORMATS[3]) {
			return _UNPADDED_DECIMAL_FORMATS[3].format(xx);
		}
	}



	@SuppressWarnings("unchecked")
	public static <T> Comparator<T> getToStringComparator(boolean ciSort) {
		// Both compare the toString results; the ciSort variant orders them with
		// String.CASE_INSENSITIVE_ORDER.
		return ciSort ? (Comparator<T>) _TO_STRING_CI_COMPARATOR
			: (Comparator<T>) _TO_STRING_COMPARATOR;
	}



	/**
	 * replaces string array element in bulk
	 * @param array elements must not be null
	 */
	public static void intern(String[] array) {
		for (int XX = 0, len = array.length; XX < len; ++XX) {
			array[XX] = array[XX].intern();
		}
	}



	/**
	 * No needles gives false; haystack must not be null.
	 */
	public static boolean equals(String haystack, final String... needles) {
		switch (needles.length) {
			case 0: return false;
			case 1: return haystack.equals(needles[0]);
			default:
				for (String needle : needles) {
					if (haystack.equals(needle)) {
						return true;
					}
				}
		}
		return false;
	}



	public static boolean startsWith(final String haystack, final String... needles) {
		switch (needles.length) {
			case 0: return false;
			case 1: return haystack.startsWith(needles[0], 0);
			default:
				for (String needle : needles) {
					if (haystack.startsWith(needle, 0)) {
						return true;
					}
				}
		}
		return false;
	}

	public static boolean endsWith(final String haystack, final String... needles) {
		switch (needles.length) {
			case 0: return false;
			case 1: return haystack.endsWith(needles[0]);
			default:
				for (String needle : needles) {
					if (haystack.endsWith(needle)) {
						return true;
					}
				}
		}
		return false;
	}

	/**
	 * Null and empty needles are skipped. With allPlease every remaining needle must occur, and
	 * otherwise one is enough; when none remain the result is allPlease itself.
	 */
	public static boolean contains(final String haystack, boolean allPlease, final String... needles) {
		for (var needle : needles) {
			if (null == needle || needle.isEmpty()) {
				continue;
			}
			if (haystack.contains(needle)) {
				if (!allPlease) { return true; }
			} else if (allPlease) {
				return false;
			}
		}
		return allPlease;
	}

	public static String[] toStrings(final Collection<?> objects) {
		// Null elements become "".
		switch (objects.size()) {
			case 0: return NO_STRINGS;
			case 1: {
				final Object only = objects.iterator().next();
				return new String[] { (null == only) ? "" : only.toString() };
			}
			default:
				return objects.stream().map(ss -> (null == ss) ? "" : ss.toString()).toArray(ARRAY_FACTORY);
		}
	}

	// a String[] argument is reused in place, only nulls are replaced
	public static String[] toStrings(Object[] objects) {
		switch (objects.length) {
			case 0: return NO_STRINGS;
			default:
				var ssEk = (objects instanceof String[])
					? (String[]) objects : new String[objects.length];
				for (int XX = 0; XX < objects.length; ++XX) {
					var ek = objects[XX];
					if (null == ek) {
						ssEk[XX] = "";
					} else if (!(objects instanceof String[])) {
						ssEk[XX] = ek.toString();
					}
				}
				return ssEk;
		}
	}

	/**
	 * A String[] argument is sorted in place because toStrings returns that same array; a null
	 * comparator means natural order, and a single element is returned unsorted.
	 */
	public static String[] sort(final boolean ignoreCase, final Object[] ee) {
		switch (ee.length) {
			case 0: return NO_STRINGS;
			case 1: return toStrings(ee);
			default:
				Comparator<String> cXX = ignoreCase ? String.CASE_INSENSITIVE_ORDER : null;
				var sortMe = toStrings(ee);
				Arrays.sort(sortMe, cXX);
				return sortMe;
		}
	}




	/**
	 * Encodes a value in base 36, optionally left-padded with '.' to 8 characters.
	 */
	public static String base36Encode(boolean zeroPad, long val) {
		// For example 35 gives "z", or ".......z" when padded to eight characters.
		var s36 = Long.toString(val, 36);
		if (!zeroPad) { return s36; }
		final var pad = "........";
		return pad.substring(0, pad.length() - s36.length()) + s36;
	}

	/** @see Util#isOneOrMore(String[]) */
	public static String firstLine(final String[] lines) {
		// Returns the first element, or "" when Util.isOneOrMore rejects the array.
		return Util.isOneOrMore(lines) ? lines[0] : "";
	}



	public static String getCommonPrefix(String... ss) {
		return getCommonPrefix(Arrays.asList(ss));
	}
	/**
	 * Each pass reads character depth of every string, so ss must be iterable more than once. A
	 * pass stops at the first mismatch or at the end of the shortest string, so {"foobar",
	 * "foobaz"} gives "fooba".
	 */
	public static String getCommonPrefix(Iterable<String> ss) {
		if (!ss.iterator().hasNext()) {
			return "";
		}
		boolean done = false;
		int depth = 0;
		var common = new StringBuilder();
		while (!done) {
			char ch0 = '\0';
			for (String nextString : ss) {
				if (nextString.length() > depth) {
					char ch1 = nextString.charAt(depth);
					if (ch0 == '\0') {
						ch0 = ch1;
					} else if (ch0 != ch1) {
						done = true;
						break;
					}
				} else {
					done = true;
					break;
				}
			}
			if (!done) {
				++depth;
				common.append(ch0);
			}
		}
		return (common.length() == 0) ? "" : common.toString();
	}



	/**
	 * Trims the common prefix and then the common suffix without overlapping them. For "abcXdef"
	 * and "abcYYdef" the prefix length is 3 and the suffix "def" leaves ttIdx at 5, giving {"abc",
	 * "YY", "def"}.
	 */
	public static String[] diff(final String ss, final String tt) {
		int pre = 0, minLen = Math.min(ss.length(), tt.length());
		int ssIdx = ss.length();
		int ttIdx = tt.length();
		while (pre < minLen) {
			if (ss.charAt(pre) != tt.charAt(pre)) {
				break;
			}
			++pre;
		}
		while (ssIdx > pre && ttIdx > pre) {
			if (ss.charAt(ssIdx - 1) != tt.charAt(ttIdx - 1)) {
				break;
			}
			--ssIdx;
			--ttIdx;
		}
		return new String[] { ss.substring(0, pre), tt.substring(pre, ttIdx), tt.substring(ttIdx) };
	}



	/**
	 * Appends post only if it is missing, so "dir" gives "dir/" for "/" and "dir/" stays as it is;
	 * an empty ss returns post.
	 */
	public static String postfix(final String ss, final String post) {
		if (ss.length() == 0) {
			return post;
		}
		return ss.endsWith(post) ? ss : Concat.toStr(ss, post);
	}
}
