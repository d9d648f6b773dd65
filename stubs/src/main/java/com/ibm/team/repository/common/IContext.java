/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.common;

/**
 * Contexts (project areas) that artifacts belong to.
 */
public interface IContext {

	/**
	 * The context everybody may read.
	 */
	UUID PUBLIC = UUID.valueOf("00000000-0000-0000-0000-000000000001"); //$NON-NLS-1$
}
