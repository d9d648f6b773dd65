package com.ibm.team.fulltext.service.internal.query;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.FulltextException;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.fulltext.service.internal.index.ISynchronizedIndexAccess;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.util.Collection;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

/**
 * Entry points for the full-text searches: free text, find related and find duplicate. Overloads
 * that take an id and a type build the query from the item already in the index. Overloads that
 * take a name and content analyze that text with the given Analyzer instead. Every method runs
 * against the given synchronized index access and reports index failures as
 * TeamRepositoryException.
 */
public interface IQueryManager {
	/**
	 * The query manager of the fulltext service.
	 */
	public static final IQueryManager INSTANCE = QueryManagerImpl.getInstance();

	/**
	 * Keeps the results that may be shown, e.g. those in the configurations searched.
	 */
	public interface IConfigFilter {
		void filter(List<IScoredResult> unfilteredResults, List<IScoredResult> filteredResultCollector) throws TeamRepositoryException;
	}

	/**
	 * Boost given to matches in the "_name" field. QueryManagerImpl sets it on the exact-phrase
	 * query for that field. The per-field phrase queries are combined with a tie breaker of 0, so
	 * only the best field counts, and a phrase found in the name is weighted above the same phrase
	 * found only in content, metadata or tags. Lucene applies the boost as a query weight, so
	 * final scores are not simply doubled.
	 */
	public static final int NAME_BOOST = 2;
	/**
	 * Executes a free text search and returns scored results.
	 * 
	 * @param context (optional) list of contexts
	 * @param text The search text.
	 * @param searchScope (optional) scope of item types to search in, or <code>null</code> to search everything
	 * @param constrainType (optional) constraint the search to this type or <code>null</code> to search everything
	 * @param indexAccess The synchronized index access for executing the search query.
	 * @param analyzer The Lucene analyzer used for building the query.
	 * @return The List of IScoredResult.
	 * @throws TeamRepositoryException if the search failed.
	 */
	public List<IScoredResult> find(Collection<UUID> context, String text, String[] searchScope, String constrainType, ISynchronizedIndexAccess indexAccess, Analyzer analyzer) throws TeamRepositoryException;
	
	/**
	 * Executes a find related search and returns scored results.
	 * 
	 * @param id The id of the object to find related items for.
	 * @param type The type of the object to find related items for.
	 * @param indexAccess The synchronized index access for executing the search query.
	 * @return The List of IScoredResult.
	 * @throws TeamRepositoryException if the search failed.
	 */
	public List<IScoredResult> findRelated(Collection<UUID> context, String id, String type, ISynchronizedIndexAccess indexAccess) throws TeamRepositoryException;
	
	/**
	 * Executes a find related search and returns scored results.
	 * 
	 * @param name The name of the object to find related items for.
	 * @param content The content of the object to find related items for.
	 * @param indexAccess The synchronized index access for executing the search query.
	 * @param analyzer The Lucene analyzer used for building the query.
	 * @return The List of IScoredResult.
	 * @throws TeamRepositoryException if the search failed.
	 */
	public List<IScoredResult> findRelated(Collection<UUID> context, String name, String content, ISynchronizedIndexAccess indexAccess, Analyzer analyzer) throws TeamRepositoryException;

	/**
	 * Executes a find duplicate search and returns scored results.
	 * 
	 * @param context (optional) list of contexts
	 * @param id The id of the object to find duplicates for.
	 * @param type The type of the object to find duplicates for.
	 * @param searchScope (optional) scope of item types to search in, or <code>null</code> to search everything
	 * @param indexAccess The synchronized index access for executing the search query.
	 * @return The List of IScoredResult.
	 * @throws TeamRepositoryException if the search failed.
	 */
	public List<IScoredResult> findDuplicate(Collection<UUID> context, String id, String type, String[] searchScope, ISynchronizedIndexAccess indexAccess) throws TeamRepositoryException;

	/**
	 * Executes a find duplicate search and returns scored results.
	 * 
	 * @param context (optional) list of contexts
	 * @param name The name of the object to find duplicates for.
	 * @param content The content of the object to find duplicates for.
	 * @param type The type of the object to find duplicates for.
	 * @param searchScope (optional) scope of item types to search in, or <code>null</code> to search everything
	 * @param indexAccess The synchronized index access for executing the search query.
	 * @param analyzer The Lucene analyzer used for building the query.
	 * @return The List of IScoredResult.
	 * @throws TeamRepositoryException if the search failed.
	 */
	public List<IScoredResult> findDuplicate(Collection<UUID> context, String name, String content, String type, String[] searchScope, ISynchronizedIndexAccess indexAccess, Analyzer analyzer) throws TeamRepositoryException;

	/**
	 * Executes a find duplicate search and returns scored results.
	 * 
	 * @param context (optional) list of contexts
	 * @param id The id to exclude from the search or <code>null</code> for a new object.
	 * @param name The name of the object to find duplicates for.
	 * @param content The content of the object to find duplicates for.
	 * @param type The type of the object to find duplicates for.
	 * @param searchScope (optional) scope of item types to search in, or <code>null</code> to search everything
	 * @param indexAccess The synchronized index access for executing the search query.
	 * @param analyzer The Lucene analyzer used for building the query.
	 * @return The List of IScoredResult.
	 * @throws TeamRepositoryException if the search failed.
	 */
	public List<IScoredResult> findDuplicate(Collection<UUID> context, String id, String name, String content, String type, String[] searchScope, ISynchronizedIndexAccess indexAccess, Analyzer analyzer) throws TeamRepositoryException;

	/*
	 * The searches below run on the index manager's index and analyzer. contexts null: no context
	 * filter; owners null or empty: all owners; language null: the indexing language; configFilter
	 * null: no filter. NoPermissionException reports a denied permission.
	 */

	public List<IScoredResult> find(Collection<UUID> contexts, UUID[] owners, String text, String language, String[] searchScope,
			String constrainType, boolean ignored, IConfigFilter configFilter) throws FulltextException;

	public List<IScoredResult> findDuplicate(Collection<UUID> contexts, UUID[] owners, String name, String content, String language,
			String type, String[] searchScope, IConfigFilter configFilter) throws FulltextException;

	/**
	 * Like findDuplicate, but leaves out the indexed artifact with the id, and the documents it
	 * contains.
	 */
	public List<IScoredResult> findDuplicateByReference(Collection<UUID> contexts, UUID[] owners, String id, String name, String content,
			String language, String type, String[] searchScope, IConfigFilter configFilter) throws FulltextException;

	public List<IScoredResult> findRelated(Collection<UUID> contexts, String name, String content, String language, IConfigFilter configFilter)
			throws FulltextException;

	public List<IScoredResult> findRelatedByReference(Collection<UUID> contexts, String id, String type, IConfigFilter configFilter)
			throws FulltextException;

	/**
	 * Finds the documents held by one of the containers.
	 */
	public List<IScoredResult> findByContainerReferences(Collection<UUID> contexts, UUID[] owners, URIReference[] containerReferences,
			String[] searchScope, String constrainType, IConfigFilter configFilter) throws FulltextException;
}
