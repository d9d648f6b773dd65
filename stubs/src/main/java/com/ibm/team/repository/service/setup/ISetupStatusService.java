/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.service.setup;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Whether the server's setup has run.
 */
public interface ISetupStatusService {

	boolean hasSetupBeenRun() throws TeamRepositoryException;
}
