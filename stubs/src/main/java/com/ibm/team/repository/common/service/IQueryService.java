/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;

import java.util.List;

/**
 * Runs item queries.
 */
public interface IQueryService {

	/**
	 * @param arguments the values of the query's arguments, in the order the arguments were made
	 * @return the handles of the items the query's filter accepts
	 */
	List<IItemHandle> queryItems(IItemQuery query, Object[] arguments) throws TeamRepositoryException;
}
