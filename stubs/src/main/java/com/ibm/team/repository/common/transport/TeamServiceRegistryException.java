/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.common.transport;

/**
 * A service could not be found or created.
 */
public class TeamServiceRegistryException extends Exception {

	private static final long serialVersionUID = 1L;

	public TeamServiceRegistryException(String message, Throwable cause) {
		super(message, cause);
	}
}
