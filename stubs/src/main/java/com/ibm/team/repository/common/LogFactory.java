/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.common;

import org.apache.commons.logging.Log;

/**
 * Hands out the server's logs (commons-logging).
 */
public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(String name) {
		return org.apache.commons.logging.LogFactory.getLog(name);
	}
}
