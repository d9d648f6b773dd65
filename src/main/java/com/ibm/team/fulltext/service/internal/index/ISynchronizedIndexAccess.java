package com.ibm.team.fulltext.service.internal.index;

import com.ibm.team.fulltext.service.internal.util.QueryUtils;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermFreqVector;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryFilter;

/**
 * Provides access to the index information and stats as well as
 * document fields
 */
public interface ISynchronizedIndexAccess {

	/**
	 * Search for a query, parameters restrict the search.
	 * 
	 * @param types
	 *            The index types to search within.
	 * @param query
	 *            The query to use for searching
	 * @param typeFilter
	 *            The type filter
	 * @param minScore
	 *            A score threshold
	 * @return a list of document-score pairs matching the query
	 * @throws IOException
	 */
	public List<QueryUtils.Pair<Document, Float>> search(String[] types, Query query, QueryFilter typeFilter,
			float minScore) throws IOException;
	
	/**
	 * @param luceneID
	 *            Lucene id of the document whose term vector should be
	 *            fetched.
	 * @param type
	 *            The field of the document.
	 * @param uri
	 *            The uri of the document whose term vector should be
	 *            fetched.
	 * @return the term frequency vector of a particular document.
	 * @throws IOException
	 */
	public TermFreqVector getTermFreqVector(int luceneID, String type, String uri) throws IOException;

	
	/**
	 * @param types
	 *            The index types to search within.
	 * @param term
	 *            The term corresponding to the doc freq.
	 * @return number of documents containing a particular term.
	 * @throws IOException
	 */
	public int docFreq(String[] types, Term term) throws IOException;

	/**
	 * @param type
	 *            The index type to search within.
	 * @param term
	 *            The term corresponding to the term docs
	 * @return a Term-Doc information object from the index. The caller closes it when done.
	 * @throws IOException
	 */
	public TermDocs termDocs(String type, Term term) throws IOException;

	/**
	 * @param types
	 *            The index types to count documents in.
	 * @return the number of documents within the index.
	 */
	public int numDocs(String[] types) throws IOException;
	
	/**
	 * @param type
	 * 				The type of the item in the repository we want to look at eg comment, attachment etc
	 * @return true if the index for type is optimized
	 * @throws IOException 
	 */
	public boolean isOptimized(String type) throws IOException;

}
