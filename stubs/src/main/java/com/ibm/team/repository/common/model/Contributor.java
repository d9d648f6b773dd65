/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.UUID;

/**
 * Users of the repository.
 */
public final class Contributor {

	public static final UUID ADMIN_UUID = UUID.valueOf("00000000-0000-0000-0000-00000000ad01"); //$NON-NLS-1$

	private Contributor() {
	}
}
