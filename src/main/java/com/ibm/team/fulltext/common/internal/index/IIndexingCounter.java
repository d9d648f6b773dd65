package com.ibm.team.fulltext.common.internal.index;

/**
 * Receives the time spent writing the documents of one artifact type.
 */
public interface IIndexingCounter {

	void incrementCounter(String type, long indexTime);
}
