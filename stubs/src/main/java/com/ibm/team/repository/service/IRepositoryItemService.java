/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Fetches items of the repository.
 */
public interface IRepositoryItemService {

	/**
	 * Fetch the whole item.
	 */
	int COMPLETE = 1;

	IItem getRepositoryRoot() throws TeamRepositoryException;

	IItem[] fetchItems(IItemHandle[] handles, int profile) throws TeamRepositoryException;

	IItem fetchItem(IItemHandle handle, int profile) throws TeamRepositoryException;
}
