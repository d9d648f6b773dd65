/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.migration;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Takes part in migrating a repository: called before the import and after the tables were added.
 */
public abstract class AbstractMigrationHandler extends AbstractService {

	private static final String PLUGIN_ID = "com.ibm.team.repository.migration"; //$NON-NLS-1$

	protected abstract void initializeMapping();

	public IStatus preImport() {
		return createOKStatus();
	}

	public IStatus postAddTables() throws TeamRepositoryException {
		return createOKStatus();
	}

	protected IStatus createOKStatus() {
		return new Status(IStatus.OK, PLUGIN_ID, ""); //$NON-NLS-1$
	}

	/**
	 * @return the namespace the handler migrates; the stand-in registers handlers without one
	 */
	protected String getNamespaceURI() {
		return null;
	}
}
