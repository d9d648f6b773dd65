/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.service.internal.counters;

/**
 * Counters of the server, in groups.
 */
public interface ICounterService {

	/**
	 * @return the counter, or <code>null</code> when none was created
	 */
	Object getCounter(String group, String name, String description);

	IRangeCounter createRangeCounter(String group, String name, String description);

	void updateCounter(IRangeCounter counter, long value);
}
