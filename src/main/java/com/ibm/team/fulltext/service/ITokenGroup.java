package com.ibm.team.fulltext.service;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;

/**
 * Tokens of one field in stream order, together with the set of token types they carry.
 */
public interface ITokenGroup extends Iterable<Token> {

    /**
     * Keeps only tokens whose type equals the given one, in their original order.
     */
    ITokenGroup getSubGroup(String type);

    /**
     * Returns the parent followed by those later tokens of the given types that record it as the
     * token they were created from.
     */
    ITokenGroup getSubGroup(Token parent, List<String> childTypes);

    Set<String> getTokenTypes();

    Iterator<Token> iterator();

    /**
     * Will construct a query matching exactly the document to the text of these tokens from its field
     * 
     * @param occur
     *            the occur kind to use for the query
     * @param usePrefixQuery
     *            if <code>true</code> the whole clause will be limitted by a @{link PrefixQuery} limitting #
     *            of clauses in the boolean query
     * @return the constructed query
     */
    BooleanQuery toBooleanQuery(BooleanClause.Occur occur, boolean usePrefixQuery);

    /**
     * Will construct a query matching a document with a given field to the text of these tokens
     * 
     * @param field
     *            the field on which the query should be executed
     * @param occur
     *            the occur kind to use for the query
     * @param usePrefixQuery
     *            if <code>true</code> the whole clause will be limitted by a @{link PrefixQuery} limitting #
     *            of clauses in the boolean query
     * @return the constructed query
     */
    BooleanQuery toBooleanQuery(String field, BooleanClause.Occur occur, boolean usePrefixQuery);

}
