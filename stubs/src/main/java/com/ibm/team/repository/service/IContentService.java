/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.OutputStream;

/**
 * Reads content stored in the repository.
 */
public interface IContentService {

	/**
	 * Writes the content out and closes the stream.
	 */
	void retrieveContent(IContent content, OutputStream out) throws TeamRepositoryException;
}
