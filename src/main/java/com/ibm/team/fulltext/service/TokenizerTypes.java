package com.ibm.team.fulltext.service;

/**
 * The camel case and lowercase filters leave an ArtifactToken unchanged when their type is not in
 * the token's set.
 */
public enum TokenizerTypes {
    /**
     * Should split whitespace at line split time?
     */
    SPLIT_WHITESPACE,
    /**
     * Should split non alpha numeric chars?
     */
    SPLIT_NON_ALPHANUM,
    /**
     * Should expand camel case?
     */
    EXPAND_CAMELCASE,
    /**
     * Should lowercase the token terms?
     */
    LOWERCASE_TOKENS,
    /**
     * Should filter stop words?
     */
    FILTER_STOP_WORDS,
    /**
     * Should stem the words (to porter stemming base form)?
     */
    PORTER_STEM_WORDS
}
