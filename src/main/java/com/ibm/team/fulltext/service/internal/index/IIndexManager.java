package com.ibm.team.fulltext.service.internal.index;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.FulltextException;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContextManagerService;

import java.util.Collection;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The index manager manages the index information for the fulltext service.
 * 
 */
public interface IIndexManager {

	/**
	 * Index a single or multiple documents into the index.
	 * 
	 * @param docs
	 *            a list of documents
	 * @throws TeamRepositoryException
	 */
	public void index(Collection<IInformationArtifact> docs, IContextManagerService contextManager) throws TeamRepositoryException;

	/**
	 * Index a single or multiple documents into the index.
	 * 
	 * @param docs
	 *            a list of documents
	 * @param mapTypeToModified
	 *            receives per type the latest modification time of the documents, or
	 *            <code>null</code>
	 * @throws FulltextException
	 */
	public void index(Collection<IInformationArtifact> docs, boolean ignored, IContextManagerService contextManager,
			Map<String, Long> mapTypeToModified, IProgressMonitor monitor) throws FulltextException;

	/**
	 * Store the time up to which each type is indexed.
	 * 
	 * @param mapTypeToModified
	 *            the times per type
	 */
	public void storeLastIndexedTime(Map<String, Long> mapTypeToModified);
	
	/**
	 * Delete a document from the index.
	 * 
	 * @param docUri
	 * @param docType
	 * @param contextManager
	 * @throws TeamRepositoryException
	 */
	public void delete(URIReference docUri, URIReference docType, IContextManagerService contextManager)
		throws TeamRepositoryException;
	
	
	/**
	 * @return the global index access implementation.
	 */
	public ISynchronizedIndexAccess getIndexAccess();
	
	/**
	 * @return the analyzer used by the fulltext service.
	 */
	public Analyzer getAnalyzer();
	
	/**
	 * Find deleted files on disk and permanently remove them
	 * and optimize the index.
	 * 
	 * If the indexaccess and indexwriter is still opened, they're closed.
	 * 
	 * @throws TeamRepositoryException
	 */
	public void optimizeIndex() throws TeamRepositoryException;
	
	
	/**
	 * Start periodical optimization of the index.
	 * 
	 * Only allowed when optimization is disabled.
	 * 
	 * @throws TeamRepositoryException
	 */
	public void enableIndexOptimization() throws TeamRepositoryException;
	
	/**
	 * Stop periodical optimization of the index if enabled.
	 * 
	 * @throws TeamRepositoryException 
	 */
	public void disableIndexOptimization () throws TeamRepositoryException;
	
	/**
	 * Close all existing IndexWriters.
	 */
	public void closeAllWriters();
}
