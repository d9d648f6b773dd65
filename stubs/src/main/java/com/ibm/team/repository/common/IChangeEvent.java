/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.common;

import java.sql.Timestamp;

import standin.ChangeEvent;

/**
 * A change event of the repository's change journal.
 */
public interface IChangeEvent extends IItem, IChangeEventHandle {

	/**
	 * Creates new change events.
	 */
	final class Factory {
		public IChangeEvent newInstance(Object initializer) {
			return new ChangeEvent();
		}
	}

	Factory FACTORY = new Factory();

	void setContextId(UUID contextId);

	void setOwnerNamespace(String ownerNamespace);

	void setCategory(String category);

	void setTitle(String title);

	String getTitle();

	void setTime(Timestamp time);

	Timestamp getTime();

	void setExpiration(Timestamp expiration);
}
