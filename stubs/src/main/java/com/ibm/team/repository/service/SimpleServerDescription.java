/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.service;

/**
 * Static facts about the server.
 */
public final class SimpleServerDescription {

	public static final SimpleServerDescription INSTANCE = new SimpleServerDescription();

	private volatile boolean fConfigurationAware;

	private SimpleServerDescription() {
	}

	public boolean isConfigurationAware() {
		return fConfigurationAware;
	}

	/**
	 * Set by the stand-in's host.
	 */
	public void setConfigurationAware(boolean configurationAware) {
		fConfigurationAware = configurationAware;
	}
}
