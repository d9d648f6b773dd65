/*
 * Builds a Lucene query from the tokens of one requested type. Each distinct token value becomes a
 * DisjunctionMaxQuery over the name, content, tags and meta fields, switching to wildcard queries
 * when the text holds * or ?. These are joined as optional clauses, and how many must match
 * depends on their count.
 */
package com.ibm.team.fulltext.service.internal.query;

import com.ibm.team.fulltext.service.IQueryProvider;
import com.ibm.team.fulltext.service.ITokenGroup;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

/**
 * A default query provider for most token types.
 */
public class DefaultQueryProvider implements IQueryProvider {

	/**
	 * {@inheritDoc}
	 */
	public Query createQuery(String tokenType, Analyzer analyzer, ITokenGroup tokenGroup) {
		return createStandardQuery(tokenType, tokenGroup);
	}

	private Query createStandardQuery(String tokenType, ITokenGroup tokenGroup) {
		BooleanQuery bQuery = new BooleanQuery();
		ITokenGroup subGroup = tokenGroup.getSubGroup(tokenType);
		// Repeated values are skipped, so the same text cannot add a second clause and inflate the
		// count used for the minimum match.
		Set<String> usedTokenValues = new HashSet<String>(); // avoid multiple terms of the same value
		for (Iterator<Token> iter = subGroup.iterator(); iter.hasNext();) {
			Token token = iter.next();
			String termText = token.termText();
			boolean containsWildcards = containsWildcards(termText);
			if (usedTokenValues.contains(termText))
				continue;
			DisjunctionMaxQuery disjunctionQuery = new DisjunctionMaxQuery(0);

			Term nameTerm= new Term("_name", termText);
			// Text with * or ? becomes a WildcardQuery in every field; otherwise exact term
			// queries are used, except for tags.
			Query nameQuery = containsWildcards ? new WildcardQuery(nameTerm) : new TermQuery(nameTerm);
			nameQuery.setBoost(IQueryManager.NAME_BOOST);
			disjunctionQuery.add(nameQuery);
			Term contentTerm= new Term("_content", termText);
			disjunctionQuery.add(containsWildcards ? (Query)new WildcardQuery(contentTerm) : new TermQuery(contentTerm));
			Term tagsTerm = new Term("_tags", termText);
			// Without wildcards, tags are searched by prefix, so a tag only has to start with the
			// token text.
			disjunctionQuery.add(containsWildcards ? (Query)new WildcardQuery(tagsTerm) : new PrefixQuery(tagsTerm));
			Term metaTerm = new Term("_meta", termText);
			disjunctionQuery.add(containsWildcards ? (Query)new WildcardQuery(metaTerm) : new TermQuery(metaTerm));
			bQuery.add(new BooleanClause(disjunctionQuery, Occur.SHOULD));
			usedTokenValues.add(termText);
		}
		int clauses = bQuery.clauses().size();
		// With 4 distinct tokens, 3 must match; with 2, both must match. A single clause needs no
		// minimum because a query of only SHOULD clauses already requires one match, and zero
		// tokens leave an empty query.
		if (clauses > 2) {
			bQuery.setMinimumNumberShouldMatch(clauses - 1);
		} else if (clauses == 2) {
			bQuery.setMinimumNumberShouldMatch(2);
		}
		return bQuery;
	}

	/**
	 * Only the two characters that WildcardQuery interprets, * and ?, trigger wildcard handling.
	 */
	private boolean containsWildcards(String token) {
		return token.contains("*") || token.contains("?");
	}

}
