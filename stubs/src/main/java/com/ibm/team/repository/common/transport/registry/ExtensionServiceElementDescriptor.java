/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.common.transport.registry;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * An <code>extensionService</code> element: start creates the class its attribute
 * <code>implementationClass</code> names. A service made so finds the stand-in's services through
 * AbstractService.getService.
 */
public class ExtensionServiceElementDescriptor<T> {

	private final IConfigurationElement fElement;
	private final Class<T> fType;
	private T fImplementation;

	public ExtensionServiceElementDescriptor(IConfigurationElement element, Class<T> type) {
		fElement = element;
		fType = type;
	}

	public void start() throws TeamServiceRegistryException {
		try {
			fImplementation = fType.cast(fElement.createExecutableExtension("implementationClass")); //$NON-NLS-1$
		} catch (CoreException | ClassCastException e) {
			throw new TeamServiceRegistryException(e.getMessage(), e);
		}
	}

	public T getImplementation() {
		return fImplementation;
	}
}
