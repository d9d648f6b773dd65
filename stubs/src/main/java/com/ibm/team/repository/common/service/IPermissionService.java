/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.PermissionDeniedException;

/**
 * Checks the current user's permissions.
 */
public interface IPermissionService {

	/**
	 * @param groupName the group the current user must belong to
	 * @throws PermissionDeniedException when the user does not
	 */
	void assertPermission(String groupName) throws PermissionDeniedException;
}
