/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.foundation.common.internal.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.service.IQueryService;

import java.util.Iterator;

/**
 * Iterates over the handles an item query finds.
 */
public class ItemQueryIterator<T> {

	private final Iterator<?> fHandles;

	public ItemQueryIterator(IQueryService queryService, IItemQuery query, Object[] arguments) throws TeamRepositoryException {
		fHandles = queryService.queryItems(query, arguments).iterator();
	}

	public boolean hasNext() {
		return fHandles.hasNext();
	}

	@SuppressWarnings("unchecked")
	public T next() {
		return (T) fHandles.next();
	}
}
