package com.ibm.team.fulltext.service.internal.analysis;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

/**
 * An analyzer that splits lines and is case insensitive, ignores stop words and uses camel case and porter stemming.
 */
public class QuoteAnalyzer extends Analyzer {

	@Override
	public TokenStream tokenStream(String fieldName, Reader reader) {
		// The order matters. Camel case runs before lower-casing, so it still sees the original
		// case. Stop words are matched after lower-casing because this StopFilter is case
		// sensitive by default. Stemming comes last.
		SplitLinesTokenizer lineTokenizer= new SplitLinesTokenizer(reader);
		NonAlphaNumSplitFilter nonLetterSplitFilter= new NonAlphaNumSplitFilter(lineTokenizer);
		CamelCaseFilter camelCaseFilter= new CamelCaseFilter(nonLetterSplitFilter, false);
		LowerCaseFilter lowerCaseFilter= new LowerCaseFilter(camelCaseFilter);
		StopFilter stopFilter= new StopFilter(lowerCaseFilter);
		PorterStemFilter porterStemFilter= new PorterStemFilter(stopFilter);
		return porterStemFilter;
	}
}
