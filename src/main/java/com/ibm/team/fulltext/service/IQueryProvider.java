/*
 * Contract for building a Lucene query on one field from analyzed search tokens.
 */
package com.ibm.team.fulltext.service;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;

public interface IQueryProvider {

    Query createQuery(String field, Analyzer analyzer, ITokenGroup searchTokens);
}
