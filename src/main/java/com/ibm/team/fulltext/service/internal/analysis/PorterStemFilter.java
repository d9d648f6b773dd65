package com.ibm.team.fulltext.service.internal.analysis;

import com.ibm.team.fulltext.common.internal.index.IIndexingLanguage;
import com.ibm.team.fulltext.service.ArtifactToken;
import com.ibm.team.fulltext.service.TokenizerTypes;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.tartarus.snowball.SnowballProgram;
import org.tartarus.snowball.ext.PorterStemmer;

/**
 * Stems the tokens, like org.apache.lucene.analysis.PorterStemFilter, but respects the
 * TokenizerTypes.PORTER_STEM_WORDS flag. With language stemming on, the snowball stemmer of the
 * language in force is used: the one set for the current thread, else the indexing language. A
 * language without a snowball stemmer is not stemmed.
 */
public final class PorterStemFilter extends TokenFilter {

	private static volatile boolean fgUseLanguageStemmer = false;
	private static volatile IIndexingLanguage fgIndexingLanguage;
	private static final ThreadLocal<String> fgLanguage = new ThreadLocal<String>();

	/**
	 * Stemmers keep state, so each stream has its own; null where a language has none.
	 */
	private final Map<String, SnowballProgram> fStemmers = new HashMap<String, SnowballProgram>();

	public PorterStemFilter(TokenStream in) {
		super(in);
	}

	public static void setUseLanguageStemmer(boolean useLanguageStemmer) {
		fgUseLanguageStemmer = useLanguageStemmer;
	}

	public static void setIndexingLanguage(IIndexingLanguage indexingLanguage) {
		fgIndexingLanguage = indexingLanguage;
	}

	/**
	 * Sets the language of the text the current thread analyzes.
	 *
	 * @param language a language code such as "de", or <code>null</code> for the indexing language
	 * @return the language set before
	 */
	public static String setLanguage(String language) {
		String previous = fgLanguage.get();
		fgLanguage.set(language);
		return previous;
	}

	@Override
	public final Token next() throws IOException {
		Token token = input.next();
		if (token == null)
			return null;
		// An ArtifactToken without PORTER_STEM_WORDS is returned as is.
		if (token instanceof ArtifactToken && !((ArtifactToken) token).applies(TokenizerTypes.PORTER_STEM_WORDS))
			return token;
		SnowballProgram stemmer = getStemmer();
		if (stemmer != null) {
			stemmer.setCurrent(token.termText());
			stemmer.stem();
			token.setTermText(stemmer.getCurrent());
		}
		return token;
	}

	private SnowballProgram getStemmer() {
		String language = fgUseLanguageStemmer ? getLanguage() : null;
		if (!fStemmers.containsKey(language))
			fStemmers.put(language, createStemmer(language));
		return fStemmers.get(language);
	}

	private static String getLanguage() {
		String language = fgLanguage.get();
		IIndexingLanguage indexingLanguage = fgIndexingLanguage;
		if (language == null && indexingLanguage != null)
			language = indexingLanguage.getLanguage();
		return language != null ? language : Locale.ENGLISH.getLanguage();
	}

	/**
	 * @param language null for the English Porter stemmer
	 * @return the snowball stemmer named after the language, e.g. GermanStemmer for "de", or null
	 */
	private static SnowballProgram createStemmer(String language) {
		if (language == null)
			return new PorterStemmer();
		String name = new Locale(language).getDisplayLanguage(Locale.ENGLISH);
		try {
			return (SnowballProgram) Class.forName("org.tartarus.snowball.ext." + name + "Stemmer").getDeclaredConstructor().newInstance(); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
