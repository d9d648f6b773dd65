/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.jfs.indexing.common;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Whether this node runs as the primary or as a backup server.
 */
public interface IPrimaryAndBackupServersManager {

	/**
	 * Kinds of index.
	 */
	enum IndexKind {
		SYNCHRONOUS
	}

	/**
	 * @return the node id, or <code>null</code> when there is none
	 */
	String getNodeId();

	boolean isRunningOnBackupServer(IndexKind kind) throws TeamRepositoryException;

	void setRunningOnBackupServer(boolean runningOnBackupServer, IndexKind kind);
}
