/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.common.transport.services;

/**
 * The registry of the server's services. The stand-in registers its services before the plug-in
 * runs, so start has nothing left to do.
 */
public final class TeamServiceRegistry {

	public static final TeamServiceRegistry INSTANCE = new TeamServiceRegistry();

	private TeamServiceRegistry() {
	}

	public void start() {
	}
}
