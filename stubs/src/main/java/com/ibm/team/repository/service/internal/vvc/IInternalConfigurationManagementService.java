/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.util.List;

/**
 * Which item states the configurations hold.
 */
public interface IInternalConfigurationManagementService {

	/**
	 * @return per position, whether one of the configurations holds that state; false at a null position
	 */
	boolean[] isInConfigurations(IItemHandle[] states, IConfigurationHandle[] configurations) throws TeamRepositoryException;

	/**
	 * @return per position, whether one of the configurations holds the item's first state; false
	 *         at a null position
	 */
	boolean[] isPrimordialStateInConfigurations(IItemHandle[] items, IConfigurationHandle[] configurations) throws TeamRepositoryException;

	/**
	 * @return the states that no configuration holds, modified from <code>from</code> (included)
	 *         until <code>until</code> (excluded)
	 */
	List<IItemHandle> getUnreferencedHandlesByModifiedSince(long from, long until) throws TeamRepositoryException;
}
