/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.common;

/**
 * A handle on a repository item, and optionally on one of its states.
 */
public interface IItemHandle {

	UUID getItemId();

	/**
	 * @return the state, or <code>null</code> for the item as such
	 */
	UUID getStateId();

	boolean hasStateId();

	/**
	 * @return whether the item is versioned in configurations
	 */
	boolean isConfigurationAware();
}
