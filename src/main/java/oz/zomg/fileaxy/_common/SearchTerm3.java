/*
 * Parses a search string once, in the constructor, into one of three matching modes, then
 * doesMatch tests each element by its toString text. A valid regular expression is used as given,
 * and a whole term wrapped in exactly two double quotes must equal the text. Any other term is
 * split on whitespace and '&' into words, each of which may be quoted for whole-text equality or
 * carry a leading or trailing '*'. A " &" or "& " anywhere in the term switches from any-word to
 * all-words matching. Stored terms are lowercased up front and the checked text at match time; the
 * atomic hit counter plays no part in matching or equality.
 */
package oz.zomg.fileaxy._common;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.DelimitUtil;
import oz.zomg.fileaxy._common.util.StrUtil;

public class SearchTerm3<T> {
	private static final char _NEED_ALL_TERMS_CHAR = '&';
	private static final char _WILDCARD_MATCHING_CHAR = '*';
	private static final char _EXACT_MATCHING_CHAR = '\"';
	private static final String _NEED_ALL_TERMS_STRING = " & ";

	private final boolean /* ignore case */ fIsIgnoreCase;
	private final boolean /* AND */ fNeedSearchAll;
	private final boolean
			fNeedAnyWildcardMatch,
			fNeedAnyExactMatch;
	/**
	 * True only for a whole quoted term; then fSplitSearchStrings holds exactly one string that
	 * the text must equal.
	 */
	private final boolean fIsSimpleLiteral;
	/**
	 * True when more than one split term exists and every one was quoted, letting doesMatch
	 * compare whole words by set lookup instead of scanning terms.
	 */
	private final boolean fIsMultiLiteral;
	/**
	 * Each array is null unless at least one term sets its flag; otherwise index i flags
	 * fSplitSearchStrings[i].
	 */
	private final boolean[]
			fIsWildcardStarts,
			fIsWildcardEnds,
			fIsExactMatches;
	/**
	 * Terms with their quotes or '*' markers stripped, lowercased when ignoring case; empty
	 * strings may remain and are skipped when matching.
	 */
	private final String[] fSplitSearchStrings;
	/**
	 * Built from fSplitSearchStrings with "" removed and used only by the word-set path for
	 * multi-literal terms.
	 */
	private final Set<String> fSplitSearchStringSet;
	private final AtomicInteger fHitCountAtom = new AtomicInteger(0);
	private final Pattern fRegexPattern;

	public SearchTerm3() {
		this("", false, true);
	}

	public SearchTerm3(final String searchString,
			final boolean isRegularExpression, final boolean isIgnoreCase) {
		fIsIgnoreCase = isIgnoreCase;
		String term = (searchString != null) ? searchString.trim() : "";
		int length;

		Pattern pattern = null;
		if (isRegularExpression) {
			try {
				// The regex is compiled from the untrimmed input, so leading or trailing spaces
				// stay part of the pattern.
				pattern = Pattern.compile((searchString != null) ? searchString : "",
						(isIgnoreCase) ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
			} catch (final PatternSyntaxException exc) {
				// An invalid pattern leaves pattern null and empties the term, so the object falls
				// through to the split branch with no terms and isEmptyTerm returns true.
				term = "";
			}
		}
		fRegexPattern = pattern;

		length = term.length();
		if (pattern != null) {
			fIsSimpleLiteral = false;
			fIsMultiLiteral = false;
			fNeedSearchAll =
					fNeedAnyWildcardMatch = fNeedAnyExactMatch = false;
			fIsWildcardStarts = null;
			fIsWildcardEnds = null;
			fIsExactMatches = null;
			fSplitSearchStrings = StrUtil.NO_STRINGS;
			fSplitSearchStringSet = Collections.<String>emptySet();
		}/* Quoted literal. */else if (length > 2
				&& term.charAt(0) == _EXACT_MATCHING_CHAR
				&& term.charAt(length - 1) == _EXACT_MATCHING_CHAR
				&& term.chars().filter(ch -> ch == _EXACT_MATCHING_CHAR).count() == 2L) {
			// Needs more than two characters and exactly two quotes, so "\"a b\"" becomes the
			// single literal "a b", while "\"a\" \"b\"" has four quotes and goes to the split
			// branch.
			fIsSimpleLiteral = true;
			fIsMultiLiteral = false;
			fNeedSearchAll =
					fNeedAnyWildcardMatch = fNeedAnyExactMatch = false;
			fIsWildcardStarts = null;
			fIsWildcardEnds = null;
			fIsExactMatches = null;
			final String unquoted = term.substring(1, length - 1);
			fSplitSearchStrings = new String[] { (isIgnoreCase) ? unquoted.toLowerCase() : unquoted };
			// The set keeps the unquoted text in its original case, unlike fSplitSearchStrings.
			fSplitSearchStringSet = Collections.<String>singleton(unquoted);
		} else {
			fIsSimpleLiteral = false;
			// Checks for " &" or "& "; "a & b" sets all-words mode, while "a&b" is still split on
			// '&' but stays any-word.
			fNeedSearchAll = term.contains(_NEED_ALL_TERMS_STRING.substring(0, 2))
			|| term.contains(_NEED_ALL_TERMS_STRING.substring(1));
			fSplitSearchStrings = !term.isEmpty()
					? DelimitUtil.fastSplits(term, ' ', '\t', '\n', '\r', _NEED_ALL_TERMS_CHAR)
					: StrUtil.NO_STRINGS;
			final int termCount = fSplitSearchStrings.length;
			final boolean[] tmpWildStarts = new boolean[termCount];
			final boolean[] tmpWildEnds = new boolean[termCount];
			final boolean[] tmpExactMatches = new boolean[termCount];
			String curSplitTerm;
			for (int i = 0; i < termCount; ++i) {
				curSplitTerm = fSplitSearchStrings[i];
				if (!curSplitTerm.isEmpty()) {
					length = curSplitTerm.length();
					// A quoted word with exactly two quotes, such as "\"readme\"", is flagged for
					// whole-text equality and stored as readme.
					if (curSplitTerm.charAt(0) == _EXACT_MATCHING_CHAR
							&& curSplitTerm.charAt(length - 1) == _EXACT_MATCHING_CHAR
							&& curSplitTerm.chars().filter(ch -> ch == _EXACT_MATCHING_CHAR).count() == 2L) {
						if (length != 1) {
							fSplitSearchStrings[i] = curSplitTerm.substring(1, length - 1);
							tmpExactMatches[i] = true;
						}
					} else if (curSplitTerm.charAt(0) == _WILDCARD_MATCHING_CHAR) {
						// "*foo*" is stored as foo with no flag, so it falls back to a plain
						// substring test.
						if (curSplitTerm.charAt(length - 1) == _WILDCARD_MATCHING_CHAR) {
							// a lone '*' is turned into a single space
							if (length != 1)
								fSplitSearchStrings[i] = curSplitTerm.substring(1, length - 1);
							else
								fSplitSearchStrings[i] = " ";
						} else {
							// "*.txt" becomes ".txt" flagged as a start wildcard, which isMatch
							// tests with endsWith.
							fSplitSearchStrings[i] = curSplitTerm.substring(1);
							tmpWildStarts[i] = true;
						}
					} else if (curSplitTerm.charAt(length - 1) == _WILDCARD_MATCHING_CHAR) {
						// "log*" becomes "log" flagged as an end wildcard, which isMatch tests
						// with startsWith.
						fSplitSearchStrings[i] = curSplitTerm.substring(0, length - 1);
						tmpWildEnds[i] = true;
					}
				}
			}
			// Arrays with no true entry are replaced by null so later checks can test the
			// reference instead of scanning.
			fIsExactMatches =
					_areAnyTrue(tmpExactMatches) ? tmpExactMatches : null;
			fIsWildcardStarts = _areAnyTrue(tmpWildStarts) ? tmpWildStarts : null;
			fIsWildcardEnds = _areAnyTrue(tmpWildEnds) ? tmpWildEnds : null;
			fNeedAnyWildcardMatch = fIsWildcardStarts != null || fIsWildcardEnds != null;
			fNeedAnyExactMatch = fIsExactMatches != null;
			fIsMultiLiteral = fIsExactMatches != null
					&& fIsExactMatches.length > 1 && _areAllTrue(tmpExactMatches);
			// Runs after all stripping so the stored terms match text that doesMatch lowercases
			// before comparing.
			if (isIgnoreCase)
				Arrays.setAll(fSplitSearchStrings, ind -> fSplitSearchStrings[ind].toLowerCase());
			fSplitSearchStringSet = SetFactory.createHashing(fSplitSearchStrings);
			fSplitSearchStringSet.remove("");/* drop empty split terms */
		}
	}

	private static boolean _areAnyTrue(final boolean[] array) {
		for (final boolean value : array)
			if (value)
				return true;
		return false;
	}

	private static boolean _areAllTrue(final boolean[] array) {
		for (final boolean value : array)
			if (!value)
				return false;
		return true;
	}

	public boolean isValidRegularExpression() {
		return fRegexPattern != null;
	}

	public boolean isEmptyTerm() {
		// An invalid regex also counts as empty, because the constructor cleared the term.
		return fSplitSearchStrings.length == 0 && fRegexPattern == null;
	}

	public boolean doesMatch(final T elmToCheck) {
		final String str;
		// Empty text matches only an empty term, before any pattern or term is consulted.
		if ((str = elmToCheck.toString()).isEmpty())
			return isEmptyTerm();
		else if (fRegexPattern != null)
			return fRegexPattern.matcher(str).find();
		else if (fIsSimpleLiteral)
			return ((fIsIgnoreCase)
					? str.toLowerCase().equals(fSplitSearchStrings[0])
					: str.equals(fSplitSearchStrings[0]));
		else if (fNeedAnyWildcardMatch || fNeedAnyExactMatch) {
			// With quoted-only terms, the text is broken into words and each word is compared
			// whole, so "\"a\" \"b\"" matches the text "a x" but not "ab".
			if (!fNeedAnyWildcardMatch && fIsMultiLiteral) {
				final UnaryOperator<String> mapOp = (fIsIgnoreCase)
						? String::toLowerCase
						: UnaryOperator.identity();
				if (!fNeedSearchAll)
					return DelimitUtil.stream(str).map(mapOp).anyMatch(fSplitSearchStringSet::contains);
				// All-words mode needs every set entry among the text's words, for example set {a,
				// b} against words {a, b, c} is true.
				final Set<String> strWordSet = DelimitUtil.stream(str).map(mapOp)
						.collect(SetFactory.into());
				return strWordSet.containsAll(fSplitSearchStringSet);
			}
			return (fIsIgnoreCase) ? isMatch(str.toLowerCase()) : isMatch(str);
		}
		// Plain terms with no quotes or wildcards are handed, with the all-words flag, to
		// StrUtil.contains on the text, lowercased if needed.
		return StrUtil.contains(
				(fIsIgnoreCase) ? str.toLowerCase() : str,
				fNeedSearchAll, fSplitSearchStrings);
	}

	@Deprecated
	private boolean doesMatch(final T[] fields) {
		final StringBuilder fieldBuilder = new StringBuilder();
		for (final T field : fields)
			fieldBuilder.append(
					(fIsIgnoreCase) ? field.toString().toLowerCase() : field.toString()).append(' ');
		// Each field adds one trailing space, so a length equal to the field count means every
		// field was empty.
		if (fieldBuilder.length() == fields.length)
			return isEmptyTerm();
		return StrUtil.contains(fieldBuilder.toString(),
				fNeedSearchAll, fSplitSearchStrings);
	}

	public boolean isNeedMatchAll() {
		return fNeedSearchAll;
	}

	public void incrementHitCount() {
		fHitCountAtom.getAndIncrement();
	}

	public int getHitCount() {
		return fHitCountAtom.get();
	}

	public boolean hasAnyHits() {
		return getHitCount() != 0;
	}

	public void resetHitCount() {
		fHitCountAtom.set(0);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null || obj.getClass() != getClass())
			return false;
		final SearchTerm3<?> other = (SearchTerm3<?>) obj;
		return (this.fIsIgnoreCase == other.fIsIgnoreCase
				&& this.fNeedSearchAll == other.fNeedSearchAll
				&& this.fIsSimpleLiteral == other.fIsSimpleLiteral
				&& Arrays.equals(fIsExactMatches, other.fIsExactMatches)
				&& Arrays.equals(fIsWildcardStarts, other.fIsWildcardStarts)
				&& Arrays.equals(fIsWildcardEnds, other.fIsWildcardEnds)
				&& Arrays.deepEquals(fSplitSearchStrings, other.fSplitSearchStrings)
				&& Objects.equals(fRegexPattern, other.fRegexPattern));
	}

	@Override
	public int hashCode() {
		// The regex pattern is not hashed, only the parsed terms and flags.
		int hash = 5;
		hash = 59 * hash + (fIsIgnoreCase ? 1 : 0);
		hash = 59 * hash + (fNeedSearchAll ? 1 : 0);
		hash = 59 * hash + (fIsSimpleLiteral ? 1 : 0);
		hash = 59 * hash + Arrays.hashCode(fIsExactMatches);
		hash = 59 * hash + Arrays.hashCode(fIsWildcardStarts);
		hash = 59 * hash + Arrays.hashCode(fIsWildcardEnds);
		hash = 59 * hash + Arrays.deepHashCode(fSplitSearchStrings);
		return hash;
	}

	@Override
	public String toString() {
		return Arrays.toString(fSplitSearchStrings);
	}

	/**
	 * Applies each term's test in order: exact equality, endsWith for a start wildcard, startsWith
	 * for an end wildcard, else contains. In any-word mode the first hit returns true; in
	 * all-words mode the first miss returns false.
	 */
	private boolean isMatch(final String str) {
		String curTerm;
		for (int i = 0; i < fSplitSearchStrings.length; ++i) {
			curTerm = fSplitSearchStrings[i];
			// Empty terms left by splitting or by "\"\"" are skipped, so they neither satisfy nor
			// fail a match.
			if (curTerm == null || curTerm.isEmpty())
				continue;
			if (fIsExactMatches != null && fIsExactMatches[i])
				if (str.equals(curTerm)) {
					if (!fNeedSearchAll)
						return true;
				} else if (fNeedSearchAll)
					return false;
				else;
			else if (fIsWildcardStarts != null && fIsWildcardStarts[i])
				if (str.endsWith(curTerm)) {
					if (!fNeedSearchAll)
						return true;
				} else if (fNeedSearchAll)
					return false;
				else;
			else if (fIsWildcardEnds != null && fIsWildcardEnds[i])
				if (str.startsWith(curTerm)) {
					if (!fNeedSearchAll)
						return true;
				} else if (fNeedSearchAll)
					return false;
				else;
			else if (str.contains(curTerm)) {
				if (!fNeedSearchAll)
					return true;
			} else if (fNeedSearchAll)
				return false;
			else;
		}
		// Reached only when no early return fired: all-words mode means every term passed,
		// any-word mode means none hit.
		return fNeedSearchAll;
	}
}
