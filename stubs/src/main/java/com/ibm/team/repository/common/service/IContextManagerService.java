/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

/**
 * Read permission and the contexts of the current user.
 */
public interface IContextManagerService {

	boolean isReadPermissionEnabled() throws TeamRepositoryException;

	boolean isUserInContext(UUID context) throws TeamRepositoryException;

	UUID[] getPublicContexts() throws TeamRepositoryException;

	UUID[] getAllUserContexts() throws TeamRepositoryException;
}
