package com.ibm.team.fulltext.service.internal.query;

import com.ibm.team.fulltext.service.internal.StandardTokenTypes;
import com.ibm.team.fulltext.service.internal.index.ISynchronizedIndexAccess;
import com.ibm.team.fulltext.service.internal.util.QueryUtils;
import com.ibm.team.fulltext.service.internal.util.QueryUtils.Pair;
import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermFreqVector;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DefaultSimilarity;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.TermQuery;
import org.eclipse.core.runtime.Assert;

/**
 * This class builds a BooleanQuery to find artifacts related to ones document or other text String.
 * <p>
 * Takes the term frequency of each unique term in a document and will generate a query using a combination of these
 * terms. The terms can then be used to find other similar documents that match the generated criteria.
 * </p>
 *
 */
public class FindRelatedQueryBuilder {
	
	/** default values **/
	public static final int DEFAULT_MIN_TERM_FREQ = 1;
	public static final int DEFAULT_MIN_WORD_LEN = 3;
	public static final int DEFAULT_MAX_QUERY_TERMS = 48;
	public static final float DEFAULT_MAX_DOC_FREQ_RATIO = 0.5f;
	public static final int DEFAULT_MIN_SHOULD_MATCH_RATIO = 8;
	public static final Set<String> DEFAULT_SKIP_TOKEN_TYPES = new HashSet<String>(Arrays.asList(
			StandardTokenTypes.CAMELCASE_PART.getId() 
			));
	public static final EnumSet<FusionQueryField> DEFAULT_QUERY_FIELDS = EnumSet.of(FusionQueryField.CONTENT,
                    FusionQueryField.NAME);
	public static final EnumSet<FusionQueryContent> DEFAULT_QUERY_CONTENT = EnumSet.of(FusionQueryContent.CONTENT,
                    FusionQueryContent.NAME);
	
	/** Values for the text using the source document **/
	public static final FusionTermScorer DEFAULT_TERM_SCORER = FusionTermScorer.BM25;
	public static final FusionWeightFunction DEFAULT_WEIGHT_FUNCTION = FusionWeightFunction.NONE;

    /**
     * Ignore terms with less than this frequency in the source doc.
     */
    public static int fMinTermFreq = DEFAULT_MIN_TERM_FREQ;

    /**
     * Ignore words shorter than this, except single CJK or Thai characters.
     */
    public static int fMinWordLen = DEFAULT_MIN_WORD_LEN;

	/**
	 * Return a Query with no more than this many terms.
	 */
	public static int fMaxQueryTerms = DEFAULT_MAX_QUERY_TERMS;

    /**
     * Ignore words which occur in more than the ratio of the index docs.
     */
	public static float fMaxDocFreqRatio = DEFAULT_MAX_DOC_FREQ_RATIO;

	/**
	 * Divisor of the clause count giving the number of clauses that must match in large queries
	 */
	public static int fMinShouldMatchRatio = DEFAULT_MIN_SHOULD_MATCH_RATIO;

	/**
	 * Ignore tokens of these types when creating a query from a document
	 */
	public static Set<String> fSkipTokenTypes = DEFAULT_SKIP_TOKEN_TYPES;

	/**
	 * Configurable values for text
	 */
	public static FusionTermScorer fTermScorer = DEFAULT_TERM_SCORER;
	public static FusionWeightFunction fWeightFunction = DEFAULT_WEIGHT_FUNCTION;

	/**
	 * Determine the fields to perform the query over when utilizing the Lucene index
	 */
	public static EnumSet<FusionQueryField> fQueryFields = FindRelatedQueryBuilder.DEFAULT_QUERY_FIELDS;

	/**
	 * Determine the content type to perform the query over when utilizing the raw text
	 */
	public static EnumSet<FusionQueryContent> fQueryContent = FindRelatedQueryBuilder.DEFAULT_QUERY_CONTENT;

	/**
	 * The document frequency ratio is only applied when the search scope holds more documents than this.
	 */
	private static final int MAX_DOC_FREQ_RATIO_THRESHOLD = 100;
	
	private final Similarity fSimilarity;
	
	private int fUnknownTermCount;
	private int fKnownTermCount;

	public FindRelatedQueryBuilder() {
		fSimilarity = new DefaultSimilarity();
		fUnknownTermCount = 0;
		fKnownTermCount = 0;
	}

	/**
	 * get the query and filter for a related query of a doc within an existing index
	 *
	 * @param id the ID of the initial doc
	 * @param type the type of the initial doc
	 * @param constrainType The type to constrain the query by
	 * @param searchScope The scope of the search
	 * @param indexAccess the index for the query
	 * @return The query that will find documents related to the specified doc
	 * @throws IOException In case the query cannot be built
	 */
	public Pair<BooleanQuery, BooleanQuery> buildQuery(final String id, final String type, final String constrainType, final String[] searchScope,
			final ISynchronizedIndexAccess indexAccess) throws IOException {
		// Counters are per instance and reset on every build, so the getters report only the last
		// query built.
		fUnknownTermCount = fKnownTermCount = 0;
		
		final Term idTerm = new Term("_id", id); //$NON-NLS-1$
		final TermDocs termDocs = indexAccess.termDocs(type, idTerm);
		final int docId;
		try {
			// Throws an assertion failure if no document of this type has the id. Only the first
			// match is used.
			Assert.isTrue(termDocs.next(), NLS.bind(Messages.getString("FindRelatedQueryBuilder.ERROR_UNABLE_FIND_DOCUMENT"), id, type)); //$NON-NLS-1$
			docId = termDocs.doc();
		} finally {
			termDocs.close();
		}

		final BooleanQuery query = internalBuildQuery(docId, type, searchScope, indexAccess);
		// The filter also excludes the source document itself.
		return Pair.<BooleanQuery, BooleanQuery> create(query, buildFilterQuery(query, id, constrainType, searchScope));
	}

	/**
	 * get the query and filter for a related query of supplied text based on an existing index
	 *
	 * @param name The name of the document to find related queries from
	 * @param content The content of the document to find related queries from
	 * @param constrainType The type to constrain the query by
	 * @param searchScope The scope of the search
	 * @param indexAccess the index to pull stats from for the query
	 * @param analyzer The analyzer to use for creating the query
	 * @return The query that will find documents related to the specified document
	 * @throws IOException In case the query cannot be built
	 */
	public Pair<BooleanQuery, BooleanQuery> buildQuery(final String name, final String content, final String constrainType, final String[] searchScope,
			final ISynchronizedIndexAccess indexAccess, final Analyzer analyzer) throws IOException {
		// No document is excluded from the results.
		return buildQuery(null, name, content, constrainType, searchScope, indexAccess, analyzer);
	}

	/**
	 * get the query and filter for a related query of supplied text based on an existing index
	 *
	 * @param excludeId The id of a document to exclude from the query
	 * @param name The name of the document to find related queries from
	 * @param content The content of the document to find related queries from
	 * @param constrainType The type to constrain the query by
	 * @param searchScope The scope of the search
	 * @param indexAccess the index for the query
	 * @param analyzer The analyzer to use for creating the query
	 * @return The query that will find documents related to the specified document
	 * @throws IOException In case the query cannot be built
	 */
	public Pair<BooleanQuery, BooleanQuery> buildQuery(final String excludeId, final String name, final String content, final String constrainType,
			final String[] searchScope, final ISynchronizedIndexAccess indexAccess, final Analyzer analyzer) throws IOException {
		fUnknownTermCount = fKnownTermCount = 0;

		final BooleanQuery query = internalBuildQuery(name, content, searchScope, indexAccess, analyzer);
		return Pair.<BooleanQuery, BooleanQuery> create(query, buildFilterQuery(query, excludeId, constrainType, searchScope));
	}

    int getUnknownTermCount() {
		return fUnknownTermCount;
    }

    int getKnownTermCount() {
		return fKnownTermCount;
    }

    private BooleanQuery buildFilterQuery(final BooleanQuery likeQuery, final String excludeId, final String constrainType, final String[] searchScope) {
        // No clauses means nothing to filter for. Callers get a null filter.
        if (likeQuery.clauses().isEmpty())
            return null;
        
        final BooleanQuery bQuery = new BooleanQuery();
        // Zero boost keeps the filter clauses from adding to relevance scores.
        bQuery.setBoost(0.0f);
        
        if (excludeId != null) {
            final TermQuery idQuery = new TermQuery(new Term("_id", excludeId)); //$NON-NLS-1$
            idQuery.setBoost(0.0f);
            QueryUtils.conditionalAdd(bQuery, idQuery, Occur.MUST_NOT);

            // Also exclude all documents of an added source document
            final TermQuery containerIdQuery = new TermQuery(new Term("_containerId", excludeId)); //$NON-NLS-1$
            containerIdQuery.setBoost(0.0f);
            QueryUtils.conditionalAdd(bQuery, containerIdQuery, Occur.MUST_NOT);
        }
        
        if (constrainType != null) {
            // A document matches the type constraint through either its artifact type or its
            // container type.
            final BooleanQuery constrainTypeQuery = new BooleanQuery();
            constrainTypeQuery.setBoost(0.0f);
            
            final TermQuery artifactTypeQuery = new TermQuery(new Term("_artifactType", constrainType)); //$NON-NLS-1$
            QueryUtils.conditionalAdd(constrainTypeQuery, artifactTypeQuery, Occur.SHOULD);
            final TermQuery containerTypeQuery = new TermQuery(new Term("_containerType", constrainType)); //$NON-NLS-1$
            QueryUtils.conditionalAdd(constrainTypeQuery, containerTypeQuery, Occur.SHOULD);
        
            QueryUtils.conditionalAdd(bQuery, constrainTypeQuery, Occur.MUST);
        } else {
            // Without a type constraint the filter starts from all documents: a filter of
            // prohibited clauses alone, or of none, would match nothing.
            QueryUtils.conditionalAdd(bQuery, new MatchAllDocsQuery(), Occur.MUST);
        }
        
        return bQuery;
    }

	private BooleanQuery internalBuildQuery(final int docId, final String type, final String[] searchScope, final ISynchronizedIndexAccess indexAccess)
			throws IOException {
		final Collection<QueryTerm> queryTerms = retrieveQueryTerms(docId, type, indexAccess);
		return internalBuildQuery(queryTerms, true, searchScope, indexAccess);
	}

	private BooleanQuery internalBuildQuery(final String title, final String text, final String[] searchScope, final ISynchronizedIndexAccess indexAccess,
			final Analyzer analyzer) throws IOException {
		final Collection<QueryTerm> queryTerms = retrieveQueryTerms(title, text, analyzer);
		return internalBuildQuery(queryTerms, false, searchScope, indexAccess);
    }

	private BooleanQuery internalBuildQuery(final Collection<QueryTerm> queryTerms, final boolean isTermsFromIndex, final String[] searchScope,
			final ISynchronizedIndexAccess indexAccess) throws IOException {
		final PriorityQueue<QueryTerm> rankedQueryTerms = rankQueryTerms(searchScope, queryTerms, isTermsFromIndex, indexAccess);
        return createQuery(rankedQueryTerms);
    }

	private Collection<QueryTerm> retrieveQueryTerms(final int docId, final String type, final ISynchronizedIndexAccess indexAccess) throws IOException {
		final List<QueryTerm> queryTerms = new ArrayList<QueryTerm>();

		// Extract each field we will be searching on and gather all terms
		for (FusionQueryContent queryContent : FindRelatedQueryBuilder.fQueryContent) {
			TermFreqVector termFreqVector = null;
			switch (queryContent) {
			case NAME:
				termFreqVector = indexAccess.getTermFreqVector(docId, type, "_name"); //$NON-NLS-1$
				break;
			case CONTENT:
				termFreqVector = indexAccess.getTermFreqVector(docId, type, "_content"); //$NON-NLS-1$
				break;
			case TAGS:
				termFreqVector = indexAccess.getTermFreqVector(docId, type, "_tags"); //$NON-NLS-1$
				break;
			case META:
				termFreqVector = indexAccess.getTermFreqVector(docId, type, "_meta"); //$NON-NLS-1$
				break;
			}
			if (termFreqVector != null) {
				final String[] terms = termFreqVector.getTerms();
				final int[] termFrequencies = termFreqVector.getTermFrequencies();

				// Use the fields term frequencies to add to the query
				for (int i = 0; i < terms.length; ++i) {
					final String term = terms[i];
					final int tf = termFrequencies[i];

					// Only use words of a certain length or single CJK or Thai characters
					if (term.length() < fMinWordLen) {
						// A single CJK or Thai character is kept even though it is shorter than
						// fMinWordLen. Any other short term is dropped.
						if (term.length() != 1) {
							continue;
						} else {
							char c = term.charAt(0);
							if (!QueryUtils.isCJK(c) && !QueryUtils.isThai(c))
								continue;
						}
					}

					final QueryTerm queryTerm = new QueryTerm(term, tf);
					queryTerm.setTermSource(queryContent);
					
					queryTerms.add(queryTerm);
				}
			}
		}

		return queryTerms;
	}

	private Collection<QueryTerm> retrieveQueryTerms(final String title, final String text, final Analyzer analyzer) throws IOException {
		// Extract each field we will be searching on and gather all terms
		final Map<String, QueryTerm> queryTerms = new HashMap<String, QueryTerm>();
		for (FusionQueryContent queryContent : FindRelatedQueryBuilder.fQueryContent) {
			TokenStream tokenStream = null;
			// Only NAME and CONTENT are read from supplied text. TAGS and META leave the stream
			// null and are skipped.
			switch (queryContent) {
			case NAME:
				if (title != null)
					tokenStream = analyzer.tokenStream("_name", new StringReader(title)); //$NON-NLS-1$
				break;
			case CONTENT:
				if (text != null)
					tokenStream = analyzer.tokenStream("_content", new StringReader(text)); //$NON-NLS-1$
				break;
			}
			if (tokenStream != null) {
				// Count the occurrences of each token of the text
				for (Token token = tokenStream.next(); token != null; token = tokenStream.next()) {
					final String term = token.termText();
					
					// Only use words of a certain length or single CJK or Thai characters
					if (term.length() < fMinWordLen) {
						if (term.length() != 1) {
							continue;
						} else {
							char c = term.charAt(0);
							if (!QueryUtils.isCJK(c) && !QueryUtils.isThai(c))
								continue;
						}
					}
					
					// Skip tokens of certain types
					if (fSkipTokenTypes.contains(token.type()))
						continue;
					
					QueryTerm queryTerm = queryTerms.get(term);
					if (queryTerm == null) {
						// Keys are the term text, so a term seen in both name and content gets one
						// entry with the summed count. EnumSet iterates in declaration order, NAME
						// before CONTENT, so such a term keeps NAME as its source.
						queryTerm = new QueryTerm(term);
						queryTerm.setTermSource(queryContent);
											
						queryTerms.put(term, queryTerm);
					}
					queryTerm.incrementTermFrequency();
				}
			}
		}

		return queryTerms.values();
	}

	private PriorityQueue<QueryTerm> rankQueryTerms(final String[] searchScope, final Collection<QueryTerm> queryTerms, final boolean isTermsFromIndex,
			final ISynchronizedIndexAccess indexAccess) throws IOException {
		// Ranks the terms by score
		final PriorityQueue<QueryTerm> queue = new PriorityQueue<QueryTerm>();
		final int numDocs = indexAccess.numDocs(searchScope);
        int maxTf = 0;
		
        // maxTf stays 0 for the other weight functions, which never read it.
        if(fWeightFunction == FusionWeightFunction.MAX_TF_NORMALIZATION) {
            for(final QueryTerm queryTerm : queryTerms)
                maxTf = Math.max(queryTerm.getTermFrequency(), maxTf);
        }
		
		for (final QueryTerm queryTerm : queryTerms) {
            // Skip terms that occur too rarely in the source
            final int tf = queryTerm.getTermFrequency();
            if (tf < fMinTermFreq)
                continue;

            // Find the query field in which the term occurs in the most documents
            int docFreq = 0;
            // Stays CONTENT if the term occurs in no queried field. A field wins only with a
            // strictly larger docFreq, so on ties the earlier field in enum order is kept.
            FusionQueryField topQueryField = FusionQueryField.CONTENT;
            for (FusionQueryField queryField : FindRelatedQueryBuilder.fQueryFields) {
                int currentDocFreq = indexAccess.docFreq(searchScope, new Term(queryField.getId(), queryTerm.getValue()));
                // Save the largest docFreq
                if (currentDocFreq > docFreq) {
                    docFreq = currentDocFreq;
                    topQueryField = queryField;
                }
            }
            // Must be set before toLuceneTerm() is called. Every queued term passes this line.
            queryTerm.setTopField(topQueryField);

            // Skip terms that occur most of the time so they don't clutter the ranked list
            if (numDocs > MAX_DOC_FREQ_RATIO_THRESHOLD && docFreq > numDocs * fMaxDocFreqRatio)
                continue;

            Double score = 0.0;

            // Terms occurring in no other document get no score:
            // + terms from the index that only occur in the source document
            // + terms from supplied text that occur in no document
            if ((docFreq == 0 && !isTermsFromIndex) || (docFreq == 1 && isTermsFromIndex)) {
				++fUnknownTermCount;
                score = 0.0;
            } else {
				++fKnownTermCount;
                switch (fTermScorer) {
                case TF_IDF:
                    score = scoreTFIDF(numDocs, docFreq, getTermFrequency(tf, maxTf));
                    break;
                case BM25:
                    score = scoreBM25(numDocs, docFreq, getTermFrequency(tf, maxTf));
                    break;
                }
            }

			queryTerm.setScore(score);
			queue.add(queryTerm);
        }
		
		return queue;
	}

    private double getTermFrequency(final int tf, final int maxTf) {
        switch (fWeightFunction) {
        case SUBLINEAR_TF_SCALING:
            // 1 + ln(tf): tf 1 gives 1.0, tf 10 gives ≈ 3.303.
            return (tf != 0) ? 1.0 + Math.log(tf) : 0.0;

        case MAX_TF_NORMALIZATION:
            final float smoothing = 0.5f;
            // 0.5 + 0.5 * tf / maxTf lies in (0.5, 1] for tf ≥ 1. For example, tf 2 with maxTf 8
            // gives 0.625. maxTf is only computed in this mode.
            return (maxTf != 0) ? smoothing + ((1.0f - smoothing) * tf / maxTf) : 0.0f;
        }
        
		return tf;
    }
    
	private double scoreTFIDF(final int numDocs, final int docFreq, final double tf) {
        final float idf = fSimilarity.idf(docFreq, numDocs);
        final double score = tf * idf;
		return score;
	}

	private double scoreBM25(final int numDoc, final int docFreq, final double tf) {
		// Okapi BM25 without document length normalization (b = 0)
        final double b = 0.0;
        final double k1 = 1.2;
		// Natural log of numDoc / docFreq. This is 0 when the term is in every document of the
		// scope.
		final double idf = Math.log(numDoc) - Math.log(docFreq);
        final double ndl = 0.0;
		// With b = 0 and k1 = 1.2 this reduces to idf * tf * 2.2 / (tf + 1.2). For example, tf 1
		// gives exactly idf, and tf 3 gives idf * 6.6 / 4.2 ≈ 1.571 * idf. With 1000 docs and
		// docFreq 10, idf = ln(100) ≈ 4.605.
		final double score = idf * (tf * (k1 + 1) / (tf + k1 * (1 - b + b * ndl)));
		return score;
	}

	private BooleanQuery createQuery(final PriorityQueue<QueryTerm> rankedQueryTerms) {
        // Build the query
        final BooleanQuery termsQuery = new BooleanQuery();
        int contentClauseCount = 0;
        int nameClauseCount = 0;
        // Polled, so the terms come in ranked order: a PriorityQueue iterates in heap order.
        for(QueryTerm queryTerm = rankedQueryTerms.poll(); queryTerm != null; queryTerm = rankedQueryTerms.poll()) {
            final boolean isNameSource = (queryTerm.getTermSource() == FusionQueryContent.NAME);
    	    // Only terms from the content source are capped. Name-source terms are always added.
    	    if (contentClauseCount >= fMaxQueryTerms && !isNameSource) {
        	    continue;
        	}
    	    // A name term that is more common in another field is searched in both name and
    	    // content, but it still counts as a single clause.
    	    if (isNameSource && queryTerm.fTopField != FusionQueryField.NAME) {
                // Search in both the name and content fields
                final BooleanQuery nameContentQuery = new BooleanQuery();
                final TermQuery nameQuery = new TermQuery(queryTerm.toLuceneTerm(FusionQueryField.NAME.getId()));
                nameContentQuery.add(nameQuery, Occur.SHOULD);
                final TermQuery contentQuery = new TermQuery(queryTerm.toLuceneTerm(FusionQueryField.CONTENT.getId()));
                nameContentQuery.add(contentQuery, Occur.SHOULD);
                // Nested query counts as one clause for setMinClausesCount.
                termsQuery.add(nameContentQuery, Occur.SHOULD);
            } else {
                // Search in the determined top query field
		        final TermQuery termQuery = new TermQuery(queryTerm.toLuceneTerm());
				termsQuery.add(termQuery, Occur.SHOULD);
	        }
            if (!isNameSource)
        	    ++contentClauseCount;
            else
                ++nameClauseCount;
        }        
        setMinClausesCount(termsQuery, nameClauseCount, contentClauseCount);

		return termsQuery;
	}
	
	/**
	 * nameClauseCount + contentClauseCount equals the clause count, since each queued term adds
	 * exactly one clause. Integer division throughout. With fMaxQueryTerms 48, 30 clauses need 30
	 * / 8 = 3 matches. 12 clauses with 4 name and 8 content need 4, but with 2 name and 10 content
	 * they need 6. 6 clauses need 4, 3 clauses need 2, and 2 or fewer need all.
	 */
	private void setMinClausesCount(final BooleanQuery query, final int nameClauseCount, final int contentClauseCount) {
	    final int clausesCount = query.clauses().size();
	    int minNumberMustMatch = 0;
	    // A small fMaxQueryTerms lowers this threshold below the later branches, which then never
	    // apply. A zero fMinShouldMatchRatio throws ArithmeticException here.
	    if (clausesCount >= (fMaxQueryTerms / 2)) {
			minNumberMustMatch = clausesCount / fMinShouldMatchRatio;
        } else if (clausesCount >= 10) {
            if (nameClauseCount * 2 >= contentClauseCount)
                minNumberMustMatch = clausesCount / 3;
			else
                minNumberMustMatch = clausesCount / 2;
        } else if (clausesCount >= 5) {
            minNumberMustMatch = clausesCount * 3 / 4;
        } else if (clausesCount > 2) {
            minNumberMustMatch = clausesCount - 1;
        } else {
            minNumberMustMatch = clausesCount;
        }

        query.setMinimumNumberShouldMatch(minNumberMustMatch);
	}
	
	/**
	 * Update the configuration parameters with default values
	 */
	public static void updateConfig() {
		fMinTermFreq = DEFAULT_MIN_TERM_FREQ;
		fMinWordLen = DEFAULT_MIN_WORD_LEN;
		fMaxQueryTerms = DEFAULT_MAX_QUERY_TERMS;
		fMaxDocFreqRatio = DEFAULT_MAX_DOC_FREQ_RATIO;
		fMinShouldMatchRatio = DEFAULT_MIN_SHOULD_MATCH_RATIO;

		// Fresh sets, so later in-place edits do not touch the DEFAULT_ constants.
		fQueryFields = EnumSet.of(FusionQueryField.CONTENT, FusionQueryField.NAME);
		fQueryContent = EnumSet.of(FusionQueryContent.CONTENT, FusionQueryContent.NAME);

		fTermScorer = DEFAULT_TERM_SCORER;
		fWeightFunction = DEFAULT_WEIGHT_FUNCTION;
		
		// Also resets the duplicate score factor on QueryManagerImpl.
		QueryManagerImpl.MIN_SCORE_FACTOR_DUPLICATE = 0.3f;
	}

	/**
	 * Enum to define the query fields
	 */
	public enum FusionQueryField {
		NAME("_name"), //$NON-NLS-1$
		CONTENT("_content"), //$NON-NLS-1$
		TAGS("_tags"), //$NON-NLS-1$
		META("_meta"); //$NON-NLS-1$
		
		private final String fFieldId;
		
		private FusionQueryField(final String fieldId) {
			fFieldId = fieldId;
		}
		
		String getId() {
			return fFieldId;
		}
	}
	
	/**
	 * Enum to define the content sources of the query terms
	 */
	public enum FusionQueryContent {
		NAME,
		CONTENT,
		TAGS,
		META;
	}
	
	/**
	 * Enum for selecting the TermScorer
	 */
	public enum FusionTermScorer {
		TF_IDF,
		BM25;
	}

	public enum FusionWeightFunction {
		NONE,
		SUBLINEAR_TF_SCALING,
		MAX_TF_NORMALIZATION;
	}

    @SuppressWarnings("synthetic-access")
	private static class QueryTerm implements Comparable<QueryTerm> {
		private int fTermFrequency;
		private final String fValue;
		/**
		 * Terms skipped during ranking keep this default score but never reach the queue.
		 */
		private Double fScore = 0.0;
    	private FusionQueryField fTopField;
    	public FusionQueryContent fTermSource;
    	
		QueryTerm(final String term) {
			this(term, 0);
		}
		
		QueryTerm(final String term, final int termFrequency) {
			fValue = term;
			fTermFrequency = termFrequency;
		}

		void incrementTermFrequency() {
			++fTermFrequency;
		}

		int getTermFrequency() {
			return fTermFrequency;
		}

		String getValue() {
			return fValue;
		}

		Double getScore() {
			return fScore;
		}
		
		void setScore(double score) {
			fScore = score;
		}

		void setTopField(FusionQueryField topField) {
			fTopField = topField;
		}

		Term toLuceneTerm() {
		    // Requires setTopField to have been called, otherwise fTopField is null.
		    return toLuceneTerm(fTopField.getId());
		}
		
		Term toLuceneTerm(final String field) {
			return new Term(field, fValue);
		}

		/**
		 * Reversed order: a higher score compares as smaller, so the head of the queue (peek/poll)
		 * is the best-scoring term. Two terms with equal scores compare as equal.
		 */
		public int compareTo(final QueryTerm other) {
			return other.fScore.compareTo(fScore);
		}

		FusionQueryContent getTermSource() {
			return fTermSource;
		}

		void setTermSource(FusionQueryContent termSource) {
			fTermSource = termSource;
		}
	}
}
