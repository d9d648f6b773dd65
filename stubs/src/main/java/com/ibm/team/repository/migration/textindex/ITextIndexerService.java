/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.migration.textindex;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Rebuilds the text indexes through every registered text indexer.
 */
public interface ITextIndexerService {

	/**
	 * @param force whether the indexes are rebuilt even when they are up to date
	 */
	void rebuildTextIndexes(boolean force) throws TeamRepositoryException;
}
