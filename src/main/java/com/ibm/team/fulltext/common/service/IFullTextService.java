/*
 * Declares the server's fulltext operations: keeping the index current, writing and deleting
 * artifacts, searching, and backing the index up with size and progress reporting. Searches come
 * either as dedicated methods or through search with a SearchOptions whose searchType picks the
 * kind, and all of them return IScoredResult arrays.
 */
package com.ibm.team.fulltext.common.service;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Indexes artifacts and searches them.
 */
public interface IFullTextService {

	/**
	 * The kinds of search that {@link IFullTextService#search(SearchOptions)} runs.
	 */
	enum SearchType {
		/**
		 * FIND_BY_CONTAINER_REFERENCE has no dedicated method; the tests drive it through search
		 * with containerReferences and an optional searchScope.
		 */
		FIND, FIND_DUPLICATE, FIND_DUPLICATE_BY_REFERENCE, FIND_RELATED, FIND_RELATED_BY_REFERENCE, FIND_BY_CONTAINER_REFERENCE
	}

	/**
	 * The arguments of a search; which fields count depends on the search type.
	 */
	class SearchOptions {
		/**
		 * Public mutable fields with no defaults, so any field a caller does not set stays null.
		 */
		public SearchType searchType;
		public String content;
		public String language;
		public String[] searchScope;
		public String constrainType;
		public UUID[] owners;
		public String name;
		public String type;
		public String id;
		public URIReference[] containerReferences;
	}

	boolean updateIndex(IProgressMonitor monitor) throws TeamRepositoryException;

	IScoredResult[] find(String text, String[] searchScope, String constrainType, UUID[] owners) throws TeamRepositoryException;

	IScoredResult[] findDuplicateByReference(String id, String name, String content, String type, String[] searchScope, UUID[] owners)
			throws TeamRepositoryException;

	IScoredResult[] findDuplicate(String name, String content, String type, String[] searchScope, UUID[] owners) throws TeamRepositoryException;

	IScoredResult[] findRelatedByReference(String id, String type) throws TeamRepositoryException;

	IScoredResult[] findRelated(String name, String content) throws TeamRepositoryException;

	IScoredResult[] search(SearchOptions options) throws TeamRepositoryException;

	/**
	 * The tests pass runAsync false and search immediately afterwards, relying on the artifacts
	 * being indexed by the time the call returns.
	 */
	void index(Collection<IInformationArtifact> artifacts, boolean runAsync) throws TeamRepositoryException;

	void delete(URIReference reference, URIReference container) throws TeamRepositoryException;

	/**
	 * The tests show this does nothing unless the server is configuration aware.
	 */
	void cleanUpUnusedVersions();

	/**
	 * In the tests the backupId names a snapshot whose size getBackupIndexSize reports and
	 * clearBackup removes, and the map receives the bytes written for each index.
	 */
	void backup(ZipOutputStream zipOut, String backupId, Map<String, Long> backupIndexProgressMap) throws IOException;

	String getIndexLocation();

	long getIndexDiskSpace();

	String getFullIndexName();

	long getBackupIndexSize(String backupId) throws IOException;

	void clearBackup(String backupId) throws IOException;

	boolean corruptedIndexes();

	void renderProgress(PrintStream out);
}
