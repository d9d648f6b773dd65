/*
 * Turns the camelcase tokens of a token group into one Lucene query and returns null for every
 * other token type. Each camelcase token becomes a DisjunctionMaxQuery. Its alternatives are the
 * whole token in four fields, plus conjunctions of the token's acronyms and of its camelcase parts
 * in those same fields. Every such disjunction is a required clause, so a document must match each
 * camelcase token in at least one of these forms.
 */
package com.ibm.team.fulltext.service.internal.query;

import com.ibm.team.fulltext.service.IQueryProvider;
import com.ibm.team.fulltext.service.ITokenGroup;
import com.ibm.team.fulltext.service.internal.StandardTokenTypes;

import java.util.Arrays;
import java.util.Iterator;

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

/**
 * Implements a query provider with full support for camelcase terms.
 * The created query supports a mix of camelcase, acronym, and camelcase parts.
 * If the camelcase token type is requested, the generated query combines the
 * camelcase tokens with their contained acronyms and camelcase parts.
 * For acronym and camelcase part token types no query is generated.
 */
public class CamelCaseQueryProvider implements IQueryProvider {

  /**
   * {@inheritDoc}
   */
  public Query createQuery(String tokenType, Analyzer analyzer, ITokenGroup tokenGroup) {
    if (StandardTokenTypes.CAMELCASE.getId().equals(tokenType))
      return createCamelcaseTypeQuery(tokenGroup);
    // Part and acronym types return null, as does any unlisted type, so only the camelcase type
    // produces a query.
    if (StandardTokenTypes.CAMELCASE_PART.getId().equals(tokenType)
        || StandardTokenTypes.ACRONYM.getId().equals(tokenType))
      return null; // no special query for camelcase part or acronym tokens
    return null;
  }

  private Query createCamelcaseTypeQuery(ITokenGroup tokenGroup) {
    BooleanQuery bQuery = new BooleanQuery();

    // If the group holds no camelcase tokens, the loop never runs and an empty BooleanQuery is
    // returned.
    ITokenGroup camelCaseGroup = tokenGroup.getSubGroup(StandardTokenTypes.CAMELCASE.getId());
    for (Iterator<Token> iter = camelCaseGroup.iterator(); iter.hasNext();) {
      Token camelCaseToken = iter.next();

      // A tie-breaker of 0 makes the token's score that of its best-scoring alternative alone, so
      // matching both whole and by parts does not add up.
      DisjunctionMaxQuery camelCaseQuery = new DisjunctionMaxQuery(0);

      // Acronyms and parts are taken for this camelcase token only, so each disjunction uses just
      // the pieces belonging to it.
      ITokenGroup compoundGroup = tokenGroup.getSubGroup(camelCaseToken, Arrays.asList(new String[] {StandardTokenTypes.CAMELCASE_PART.getId(), StandardTokenTypes.ACRONYM.getId()}));

      ITokenGroup acronyms = compoundGroup.getSubGroup(StandardTokenTypes.ACRONYM.getId());
      ITokenGroup camelCaseParts = compoundGroup.getSubGroup(StandardTokenTypes.CAMELCASE_PART.getId());

      // Name hits are weighted by NAME_BOOST; the same weighting is repeated for the acronym and
      // part forms below.
      Query query = new TermQuery(new Term("_name", camelCaseToken.termText()));
      query.setBoost(IQueryManager.NAME_BOOST);
      camelCaseQuery.add(query);

      query = new TermQuery(new Term("_content", camelCaseToken.termText()));
      camelCaseQuery.add(query);

      // Tags use a prefix query, so a tag that merely starts with the token text also matches.
      query = new PrefixQuery(new Term("_tags", camelCaseToken.termText()));
      camelCaseQuery.add(query);

      query = new TermQuery(new Term("_meta", camelCaseToken.termText()));
      camelCaseQuery.add(query);

      // Occur.MUST requires every acronym of the token to appear in the same field; the parts
      // below follow the same pattern.
      Query query1 = acronyms.toBooleanQuery("_name", Occur.MUST, false);
      query1.setBoost(IQueryManager.NAME_BOOST);
      camelCaseQuery.add(query1);
      query1 = acronyms.toBooleanQuery("_content", Occur.MUST, false);
      camelCaseQuery.add(query1);
      query1 = acronyms.toBooleanQuery("_tags", Occur.MUST, true);
      camelCaseQuery.add(query1);
      query1 = acronyms.toBooleanQuery("_meta", Occur.MUST, false);
      camelCaseQuery.add(query1);

      Query query2 = camelCaseParts.toBooleanQuery("_name", Occur.MUST, false);
      query2.setBoost(IQueryManager.NAME_BOOST);
      camelCaseQuery.add(query2);
      query2 = camelCaseParts.toBooleanQuery("_content", Occur.MUST, false);
      camelCaseQuery.add(query2);
      query2 = camelCaseParts.toBooleanQuery("_tags", Occur.MUST, true);
      camelCaseQuery.add(query2);
      query2 = camelCaseParts.toBooleanQuery("_meta", Occur.MUST, false);
      camelCaseQuery.add(query2);

      // With camelcase tokens A and B, a document must satisfy some alternative of A and some
      // alternative of B.
      bQuery.add(new BooleanClause(camelCaseQuery, Occur.MUST));
    }
    return bQuery;
  }

}
