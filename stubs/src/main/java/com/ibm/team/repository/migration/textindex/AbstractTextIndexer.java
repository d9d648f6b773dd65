/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.migration.textindex;

import com.ibm.team.repository.service.AbstractService;

import org.eclipse.core.runtime.IStatus;

/**
 * Takes part when the text indexes are rebuilt.
 */
public abstract class AbstractTextIndexer extends AbstractService {

	public abstract IStatus preRebuildTextIndex();

	public abstract IStatus rebuildTextIndex();
}
