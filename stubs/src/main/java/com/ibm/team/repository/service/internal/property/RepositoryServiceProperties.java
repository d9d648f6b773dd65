/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.service.internal.property;

/**
 * Properties of the server process, read from the system properties.
 */
public final class RepositoryServiceProperties {

	public static final RepositoryServiceProperties INSTANCE = new RepositoryServiceProperties();

	private RepositoryServiceProperties() {
	}

	public boolean getBooleanProperty(String name, Boolean defaultValue) {
		String value = System.getProperty(name);
		return value != null ? Boolean.parseBoolean(value) : defaultValue.booleanValue();
	}
}
