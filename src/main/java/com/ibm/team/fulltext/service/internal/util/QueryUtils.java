package com.ibm.team.fulltext.service.internal.util;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * Utility function for dealing with queries and subqueries.
 */
public class QueryUtils {

	/**
	 * Immutable holder for two values. Either value may be null, and create() infers both type
	 * arguments.
	 */
	public static final class Pair<F, S> {
		private final F fPairFirst;
		private final S fPairSecond;

		private Pair(F pairFirst, S pairSecond) {
			fPairFirst= pairFirst;
			fPairSecond= pairSecond;
		}

		public static <F, S> Pair<F, S> create(F pairFirst, S pairSecond) {
			return new Pair<F, S>(pairFirst, pairSecond);
		}

		public final F getFirst() {
			return fPairFirst;
		}

		public final S getSecond() {
			return fPairSecond;
		}
	}

	/**
	 * Adds clause unless it is null or a BooleanQuery with no clauses. If the add exceeds Lucene's
	 * clause limit, the TooManyClauses exception is caught, the clause is dropped and booleans
	 * stays unchanged.
	 */
	public static void conditionalAdd(BooleanQuery booleans, Query clause, BooleanClause.Occur occur) {
		try {
			if (clause != null) {
				boolean accept= true;
				if (clause instanceof BooleanQuery) {
					// We don't want empty queries added in this case, since
					// Lucene won't match documents
					accept= ( ((BooleanQuery) clause).getClauses().length > 0);
				}
				if (accept) {
					booleans.add(clause, occur);
				}
			}
		} catch (BooleanQuery.TooManyClauses e) {
		}
	}

	/**
	 * <a href="http://www.unicode.org/charts/charindex.html">Unicode Character Range Index</a>
	 *
	 * @param ch
	 * @return true if ch is a Japanese symbol
	 */
	public static boolean isJapaneseSymbol(char ch) {
		// No range below lies at or under 0xFF, so Latin-1 text returns early without testing each
		// range.
		if (ch <= 0xFF) {
			return false;
		}
		// All ranges are inclusive. For example, 0x2460..0x2473 covers 20 circled numbers.
		return (ch >= 0x2460) && (ch <= 0x2473) || // 0x2460..0x2473; Circled numbers
			(ch >= 0x2160) && (ch <= 0x2169) || // 0x2160..0x2169; Roman Numerals upper
			(ch >= 0x2170) && (ch <= 0x2179) || // 0x2170..0x2179; Roman Numerals lower
			(ch == 0x2116) || // 0x2116; NUMERO SIGN
			(ch == 0x33CD) || // 0x33CD; CJK Squared KK
			(ch == 0x2121) || // 0x2121; TELEPHONE SIGN
			(ch == 0x3231) || // 0x3231; Parenthesized Ideograph Stock
			(ch == 0x3232) || // 0x3232; Parenthesized Ideograph Have
			(ch == 0x3239);   // 0x3239; Parenthesized Ideograph Representative of
	}

	/**
	 * <a href="http://www.unicode.org/charts/charindex.html">Unicode Character Range Index</a>
	 *
	 * @param ch
	 * @return true if ch is in the Thai range
	 */
	public static boolean isThai(char ch) {
		if (ch <= 0xFF) {
			return false;
		}
		// Inclusive range, so 0x0E00 is excluded and 0x0E7F is included.
		return (ch >= 0x0E01) && (ch <= 0x0E7F);
	}

	/**
	 * Includes Japanese symbols as defined by {@link #isJapaneseSymbol(char)}.
	 *
	 * @see <a href="http://www.unicode.org/charts/PDF/U3040.pdf">Hiragana</a>
	 * @see <a href="http://www.unicode.org/charts/PDF/U3100.pdf">Bopomofo</a>
	 * @see <a href="http://www.unicode.org/charts/PDF/U30A0.pdf">Katakana</a>
	 * @see <a href="http://www.unicode.org/charts/PDF/U31F0.pdf">Katakana Phonetic Extensions</a>
	 * @see <a href="http://www.unicode.org/charts/PDF/U3300.pdf">CJK Compatibility</a>
	 * @see <a href="http://www.unicode.org/charts/PDF/U3400.pdf">CJK Unified Ideographs Ext A</a>
	 * @see <a href="http://www.unicode.org/charts/PDF/U4E00.pdf">CJK Unified Ideographs</a>
	 * @see <a href="http://www.unicode.org/charts/PDF/UF900.pdf">CJK Compatibility Ideographs</a>
	 * @see <a href="http://www.unicode.org/charts/PDF/UFF00.pdf">CJK Half Width Full Width Forms</a>
	 *
	 * @param ch
	 * @return true if ch is from a CJK range.
	 */
	public static boolean isCJK(char ch) {
		// Works on single UTF-16 units. A surrogate half never matches, so characters above 0xFFFF
		// return false.
		if (ch <= 0xFF) {
			return false;
		}

		// .. Hiragana through Hangul Compatibility Jamo // 3040..318F
		if ((ch >= 0x3040) && (ch <= 0x318F)) return true;
		// .. Bopomofo // 3100..312F
		if ((ch >= 0x3100) && (ch <= 0x312F)) return true;
		// .. Hiragana  // 3040..309F
		if ((ch >= 0x3040) && (ch <= 0x309F)) return true;
		// .. Katakana  // 30A0..30FF
		if ((ch >= 0x30A0) && (ch <= 0x30FF)) return true;
		// .. Katakana Phonetic Extensions // 31F0..31FF
		if ((ch >= 0x31F0) && (ch <= 0x31FF)) return true;
		// .. CJK Compatibility // 3300..337F
		if ((ch >= 0x3300) && (ch <= 0x337F)) return true;
		// .. CJK Unified Ideographs Extension A // 3400..4DBF
		if ((ch >= 0x3400) && (ch <= 0x4DBF)) return true;
		// .. CJK Unified Ideographs
		if ((ch >= 0x4E00) && (ch <= 0x9FFF)) return true;
		// .. CJK Compatibility Ideographs
		if ((ch >= 0xF900) && (ch <= 0xFAFF)) return true;
		// ..Halfwidth Katakana Forms // FF65..FF9F
		if ((ch >= 0xFF65) && (ch <= 0xFF9F)) return true;

		// .. CJK Radicals Supplement // 2E80..2EFF
		if ((ch >= 0x2E80) && (ch <= 0x2EFF)) return true;
		// .. Kangxi Radicals // 2F00..2FDF
		if ((ch >= 0x2F00) && (ch <= 0x2FDF)) return true;
		// .. Kanbun // 3190..319F
		if ((ch >= 0x3190) && (ch <= 0x319F)) return true;
		// .. CJK Strokes // 31C0..31EF
		if ((ch >= 0x31C0) && (ch <= 0x31EF)) return true;
		// ...  CJK Unified Ideographs // 4E00..9FBF
		if ((ch >= 0x4E00) && (ch <= 0x9FBF)) return true;
		// ... CJK Compatibility Ideographs // F900..FAFF
		if ((ch >= 0xF900) && (ch <= 0xFAFF)) return true;
		// ... Hangul Syllables // AC00..D7AF
		if ((ch >= 0xAC00) && (ch <= 0xD7AF)) return true;
		// ... Hangul Jamo // 1100..11FF
		if ((ch >= 0x1100) && (ch <= 0x11FF)) return true;

		// These symbols fall outside every range above but still count as CJK.
		if (isJapaneseSymbol(ch)) return true;

		return false;
	}
}
