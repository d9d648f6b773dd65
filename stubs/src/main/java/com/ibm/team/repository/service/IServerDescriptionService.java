/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.service;

/**
 * What kind of server this is.
 */
public interface IServerDescriptionService {

	/**
	 * @return the public URI of the server, or <code>null</code> while it is not known
	 */
	String getPublicUriRoot();

	boolean isThisJazzTeamServer();
}
