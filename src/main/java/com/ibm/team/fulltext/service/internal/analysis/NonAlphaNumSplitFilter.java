package com.ibm.team.fulltext.service.internal.analysis;

import com.ibm.team.fulltext.service.ArtifactToken;
import com.ibm.team.fulltext.service.TokenizerTypes;
import com.ibm.team.fulltext.service.internal.util.QueryUtils;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

/**
 * Splits text into tokens along whitespace and non-alphanumeric characters. CJK
 * characters are always handled as separate tokens. Short tokens (length=1) are
 * filtered (does not apply to CJK tokens and numbers).
 * 
 * Optionally the NonAlphaNumSplitFilter can be configured to yield text
 * containing * and ? wildcards as is.
 */
public class NonAlphaNumSplitFilter extends SplitTokenFilter {

	private final boolean fWildcardAware;

	public NonAlphaNumSplitFilter(TokenStream input) {
		this(input, false);
	}

	public NonAlphaNumSplitFilter(TokenStream input, boolean isWildcardAware) {
		super(input);
		fWildcardAware = isWildcardAware;
	}

	@Override
	protected void splitToken(Token token) {

		// check if we really need to split
		boolean splitWhitespaces = true;
		boolean splitNonAlphaNum = true;
		// An ArtifactToken that asks for neither kind of split passes through whole and skips the
		// length check. Only empty text is dropped, by addToQueue(Token).
		if (token instanceof ArtifactToken) {
			ArtifactToken artToken = (ArtifactToken) token;
			if (!artToken.applies(TokenizerTypes.SPLIT_WHITESPACE)
					&& !artToken.applies(TokenizerTypes.SPLIT_NON_ALPHANUM)) {
				addToQueue(artToken);
				return;
			}
			splitWhitespaces = artToken.applies(TokenizerTypes.SPLIT_WHITESPACE);
			splitNonAlphaNum = artToken.applies(TokenizerTypes.SPLIT_NON_ALPHANUM);
		}

		int tokenStart = -1;
		StringBuilder buffer = new StringBuilder();
		String text = token.termText();
		for (int offset = 0; offset < text.length(); ++offset) {
			char ch = text.charAt(offset);
			boolean split = false;
			boolean isCJK = false;
			boolean isThai = QueryUtils.isThai(ch);
			boolean isWhitespace = Character.isWhitespace(ch);
			boolean isWildcard = isWildcard(ch);
			// If whitespace splitting is off, whitespace never matches the third branch, so it
			// stays inside the token.
			if (isWhitespace && splitWhitespaces) {
				split = true;
			} else if (isWildcard && !fWildcardAware) {
				// only consider wildcards if parser is not wildcard aware
				split = true;
			} else if (!isWhitespace && !isWildcard && splitNonAlphaNum && !QueryUtils.isJapaneseSymbol(ch) && !isThai
					&& !Character.isLetterOrDigit(ch)) {
				split = true;
			}

			if (!split) {
				if (tokenStart == -1) {
					// Converts the offset inside the term to an absolute offset by adding the
					// original token's start.
					tokenStart = offset + token.startOffset();
				}
				buffer.append(ch);
				isCJK = QueryUtils.isCJK(ch);
			}
			// A CJK or Thai character ends the token, together with any characters kept before it,
			// and skips the length check. "x中" yields "x中", and "中文" yields "中" and "文".
			if (split || isCJK || isThai) {
				addToQueue(buffer, tokenStart, token, isCJK || isThai);
				buffer.setLength(0);
				tokenStart = -1;
			}
		}
		// The trailing rest gets the normal length check, so a lone final letter is dropped but a
		// lone digit is kept.
		if (buffer.length() > 0) {
			addToQueue(buffer, tokenStart, token, false);
		}
	}

	/**
	 * @param ch
	 *            char to be investigated
	 * @return true if ch is * or ?
	 */
	private boolean isWildcard(char ch) {
		if (ch != '?' && ch != '*') {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Creates a token and adds it to a queue if it is "valid". A token is
	 * considered valid if it contains at least 2 characters, is a single digit
	 * or overrideLengthCheck is set.
	 */
	private void addToQueue(StringBuilder buffer, int start, Token initial, boolean overrideLengthCheck) {
		// "a" is dropped, while "7" and "ab" are queued.
		if (overrideLengthCheck || buffer.length() > 1 || (buffer.length() == 1 && Character.isDigit(buffer.charAt(0)))) {
			addToQueue(createToken(buffer.toString(), start, start + buffer.length(), initial));
		}
	}

	private Token createToken(String value, int start, int end, Token initial) {
		if (initial instanceof ArtifactToken) {
			// Parts of an ArtifactToken are built from that token's clone rather than as plain
			// Tokens.
			return ((ArtifactToken) initial).clone(value, start, end);
		}
		return new Token(value, start, end);
	}
}
