package com.ibm.team.fulltext.common.internal.analysis;

/**
 * Word splitting settings of the index.
 */
public class WordSpliter {

	/**
	 * Whether words are stemmed with the stemmer of their language (ON) or with the English Porter
	 * stemmer (OFF).
	 */
	public enum Stemmer {
		ON, OFF
	}
}
