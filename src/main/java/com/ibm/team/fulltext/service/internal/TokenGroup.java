/*
 * Collects the tokens an analyzer produces for one field, in stream order, together with the set
 * of their types. From them it derives sub-groups and Lucene boolean queries. createTokenGroup is
 * the only way to build a group from outside. getSubGroup filters either by type or by parent, and
 * toBooleanQuery turns each token's text into a term clause or a prefix clause on the group's
 * field or on a given one.
 */
package com.ibm.team.fulltext.service.internal;

import com.ibm.team.fulltext.service.ArtifactToken;
import com.ibm.team.fulltext.service.ITokenGroup;
import com.ibm.team.fulltext.service.internal.util.QueryUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.eclipse.core.runtime.Assert;

public class TokenGroup implements ITokenGroup {

    private final String fField;

    private final LinkedList<Token> fTokens = new LinkedList<Token>();

    private final Set<String> fTokenTypes = new HashSet<String>();

    public static ITokenGroup createTokenGroup(Analyzer analyzer, String field, Reader contentReader) throws IOException {
        TokenGroup group = new TokenGroup(field);
        TokenStream stream = analyzer.tokenStream(field, contentReader);
        Token token;
        // Reads until the stream returns null. The stream is not closed here.
        while ((token = stream.next()) != null) {
            group.add(token);
        }
        return group;
    }

    private TokenGroup(String field) {
        fField = field;
    }

    private void add(Token token) {
        fTokens.add(token);
        // Types go into a set, so a type shared by many tokens is recorded once.
        fTokenTypes.add(token.type());
    }

    public ITokenGroup getSubGroup(String type) {
        Assert.isNotNull(type, Messages.getString("TokenGroup.ERROR_TYPE_NULL")); //$NON-NLS-1$
        TokenGroup group = new TokenGroup(fField);
        for (Token token : fTokens) {
            if (type.equals(token.type()))
                group.add(token);
        }
        return group;
    }

    public ITokenGroup getSubGroup(Token parent, List<String> includeTypes) {
        Assert.isNotNull(parent);
        Assert.isNotNull(includeTypes);
        TokenGroup group = new TokenGroup(fField);
        group.add(parent);
        // indexOf compares with equals and finds the first match. If parent is absent it returns
        // -1, so the scan starts at 0. Only tokens after that position are considered as children.
        int offset = fTokens.indexOf(parent) + 1;
        for (int i = offset; i < fTokens.size(); i++) {
            Token token = fTokens.get(i);
            if (includeTypes.contains(token.type())) {
                if (token instanceof ArtifactToken) {
                    ArtifactToken artifactToken = (ArtifactToken) token;
                    // Only ArtifactTokens whose createdFrom equals parent qualify, which is how
                    // CamelCaseFilter links its acronym and part tokens to the whole-word token.
                    // Plain Tokens are never added.
                    if (parent.equals(artifactToken.getCreatedFrom()))
                        group.add(token);
                }
            }
        }
        return group;
    }

    public Set<String> getTokenTypes() {
        return Collections.unmodifiableSet(fTokenTypes);
    }

    public Iterator<Token> iterator() {
        return fTokens.iterator();
    }

    public BooleanQuery toBooleanQuery(BooleanClause.Occur occur, boolean usePrefixQuery) {
        return toBooleanQuery(fField, occur, usePrefixQuery);
    }

    public BooleanQuery toBooleanQuery(String field, BooleanClause.Occur occur, boolean usePrefixQuery) {
        Assert.isNotNull(field);
        Assert.isNotNull(occur);
        final BooleanQuery query = new BooleanQuery();
        for (Token token : fTokens) {
            Term term = new Term(field, token.termText());
            Query subQuery = usePrefixQuery ? new PrefixQuery(term) : new TermQuery(term);
            // QueryUtils.conditionalAdd decides whether each clause goes in. A group with no
            // tokens yields a query with no clauses.
            QueryUtils.conditionalAdd(query, subQuery, occur);
        }
        return query;
    }

}
