package com.ibm.team.fulltext.common.internal.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Lets client tests index artifacts from plain strings and clear what they indexed.
 */
public interface IClientTestService {

	void index(String id, String context, String type, String name, String description, String meta, String content, String tags,
			String containerMeta, String containerId, String containerType, String containerName, String containerDescription,
			String owner) throws TeamRepositoryException;

	boolean clearIndex();

	boolean isReadPermissionEnabled() throws TeamRepositoryException;
}
