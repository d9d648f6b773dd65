/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.common.util;

import com.ibm.team.repository.common.LogFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryEventListener;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * Reports to its listeners every extension of one extension point of the default registry, then
 * the extensions added and removed later.
 */
public abstract class ExtensionRegistryReader<T> implements IRegistryEventListener {

	private final String fExtensionPointId;
	private final List<ExtensionRegistryReaderListener<T>> fListeners = new CopyOnWriteArrayList<ExtensionRegistryReaderListener<T>>();

	public ExtensionRegistryReader(String bundleId, String extensionPointName) {
		fExtensionPointId = bundleId + "." + extensionPointName; //$NON-NLS-1$
	}

	public void addListener(ExtensionRegistryReaderListener<T> listener) {
		fListeners.add(listener);
	}

	public void start() {
		IExtensionRegistry registry = RegistryFactory.getRegistry();
		if (registry == null)
			return;
		registry.addListener(this, fExtensionPointId);
		IExtensionPoint point = registry.getExtensionPoint(fExtensionPointId);
		if (point != null)
			added(point.getExtensions());
	}

	public void added(IExtension[] extensions) {
		report(extensions, true);
	}

	public void removed(IExtension[] extensions) {
		report(extensions, false);
	}

	public void added(IExtensionPoint[] extensionPoints) {
	}

	public void removed(IExtensionPoint[] extensionPoints) {
	}

	private void report(IExtension[] extensions, boolean added) {
		for (IExtension extension : extensions) {
			for (IConfigurationElement element : extension.getConfigurationElements()) {
				for (ExtensionRegistryReaderListener<T> listener : fListeners) {
					try {
						if (added)
							listener.handleExtensionAdded(element, null);
						else
							listener.handleExtensionRemoved(element, null);
					} catch (Exception e) {
						LogFactory.getLog("com.ibm.team.repository.common").error(e.getMessage(), e); //$NON-NLS-1$
					}
				}
			}
		}
	}
}
