/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.common.util;

import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Told about the extensions of one extension point.
 */
public interface ExtensionRegistryReaderListener<T> {

	void handleExtensionAdded(IConfigurationElement element, T descriptor) throws Exception;

	void handleExtensionRemoved(IConfigurationElement element, T descriptor) throws Exception;

	void handleBundleStarted(String bundleSymbolicName, List<IConfigurationElement> elements, List<T> descriptors) throws Exception;

	void handleBundleStopped(String bundleSymbolicName, List<IConfigurationElement> elements, List<T> descriptors) throws Exception;
}
