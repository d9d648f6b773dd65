/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.common;

/**
 * Content stored in the repository.
 */
public interface IContent {

	String getContentType();

	/**
	 * @return the declared encoding, or <code>null</code>
	 */
	String getCharacterEncoding();
}
