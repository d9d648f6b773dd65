/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Saves change events into the change journal.
 */
public interface IChangeEventService {

	void save(IChangeEvent event) throws TeamRepositoryException;
}
