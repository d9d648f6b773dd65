/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.UUID;

/**
 * Records of the repository's users.
 */
public final class ContributorRecord {

	public static final UUID ADMIN_UUID = UUID.valueOf("00000000-0000-0000-0000-00000000ad02"); //$NON-NLS-1$

	private ContributorRecord() {
	}
}
