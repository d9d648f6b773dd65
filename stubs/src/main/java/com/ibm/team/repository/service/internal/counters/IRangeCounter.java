/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.service.internal.counters;

/**
 * A counter of values: how many, their total, least and greatest.
 */
public interface IRangeCounter {

	long getCount();

	long getTotal();

	long getMin();

	long getMax();
}
