package com.ibm.team.fulltext.service.internal.analysis;

import com.ibm.team.fulltext.service.ArtifactToken;
import com.ibm.team.fulltext.service.TokenizerTypes;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * Modified version of org.apache.lucene.analysis.StopFilter that respects
 * the TokenizerTypes.FILTER_STOP_WORDS flag.
 */
public final class StopFilter extends TokenFilter {
	
	/**
	 * Lucene's English stop words, built once and shared by all instances.
	 */
	public static final Set<?> STOP_WORD_SET = org.apache.lucene.analysis.StopFilter.makeStopSet(StopAnalyzer.ENGLISH_STOP_WORDS);
	private final boolean fIgnoreCase;

	public StopFilter(TokenStream in) {
		this(in, false);
	}

	public StopFilter(TokenStream in, boolean ignoreCase) {
		super(in);
		fIgnoreCase= ignoreCase;
	}

	/**
	 * Modified version of org.apache.lucene.analysis.StopFilter.next()
	 * that respects the TokenizerTypes.FILTER_STOP_WORDS flag.
	 */
	@Override
	public final Token next() throws IOException {
		// return the first non-stop word found
		for (Token token = input.next(); token != null; token = input.next()) {
			// An ArtifactToken without FILTER_STOP_WORDS is returned even if it is a stop word.
			// Plain Tokens are always checked.
			if (token instanceof ArtifactToken && !((ArtifactToken) token).applies(TokenizerTypes.FILTER_STOP_WORDS))
				return token;
			// With ignoreCase false the match is exact, so input must already be lower case.
			// toLowerCase uses the default locale.
			String termText = fIgnoreCase ? token.termText().toLowerCase() : token.termText();
			if (!STOP_WORD_SET.contains(termText ))
				return token;
		}
		// reached EOS -- return null
		return null;
	}
}
