package com.ibm.team.fulltext.common.model;

/**
 * An artifact that knows when it was last modified.
 */
public interface IModified {

	/**
	 * @return the time of the last modification in milliseconds
	 */
	long modified();
}
