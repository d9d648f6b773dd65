/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.service.async;

import com.ibm.team.repository.service.AbstractService;

/**
 * A task that the server runs again after its fixed delay, until the delay is -1.
 */
public abstract class AbstractAutoScheduledTask extends AbstractService {

	/**
	 * @return the seconds until the next run, or -1 for none
	 */
	public abstract long getFixedDelay();

	public abstract String getTaskId();

	protected abstract void runTask();

	/**
	 * The server's scheduler runs the task.
	 *
	 * @return the delay until the next run, -1 for none
	 */
	public final long runScheduled() {
		runTask();
		return getFixedDelay();
	}
}
