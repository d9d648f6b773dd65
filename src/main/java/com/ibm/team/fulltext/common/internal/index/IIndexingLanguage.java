package com.ibm.team.fulltext.common.internal.index;

/**
 * Gives the language to analyze with when neither the artifact nor the search names one.
 */
public interface IIndexingLanguage {

	String getLanguage();
}
