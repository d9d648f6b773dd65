/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import standin.Services;

/**
 * Base of the server's services: finds the other services, holds the service's configuration
 * properties and is activated and deactivated by the server.
 */
public abstract class AbstractService {

	private final Map<String, String> fConfigProperties = new ConcurrentHashMap<String, String>();

	public <T> T getService(Class<T> serviceType) {
		return Services.get(serviceType);
	}

	protected void activate() {
	}

	protected void deactivate() {
	}

	protected void configurationChanged() {
	}

	protected String getStringConfigProperty(String name) {
		return fConfigProperties.get(name);
	}

	/**
	 * @return <code>null</code> when the property is not set
	 */
	protected Boolean getBooleanConfigProperty(String name) {
		String value = fConfigProperties.get(name);
		return value != null ? Boolean.valueOf(value) : null;
	}

	protected Log getLog() {
		return LogFactory.getLog(getClass());
	}

	/**
	 * The server activates the service.
	 */
	public final void activateService() {
		activate();
	}

	/**
	 * The server deactivates the service.
	 */
	public final void deactivateService() {
		deactivate();
	}

	/**
	 * The server sets configuration properties; an empty value removes one. When
	 * <code>notify</code> is set, the service is told of the change.
	 */
	public final void setConfigProperties(Map<String, String> properties, boolean notify) {
		for (Map.Entry<String, String> property : properties.entrySet()) {
			if (property.getValue() == null || property.getValue().isEmpty())
				fConfigProperties.remove(property.getKey());
			else
				fConfigProperties.put(property.getKey(), property.getValue());
		}
		if (notify)
			configurationChanged();
	}
}
