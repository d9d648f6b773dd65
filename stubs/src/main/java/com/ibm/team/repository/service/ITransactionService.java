/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.emf.ecore.EObject;

/**
 * Runs tasks once the current outermost transaction has ended.
 */
public interface ITransactionService {

	/**
	 * @param componentId the component of the task
	 * @param taskId the id of the registered post-transaction task
	 * @param data handed to the task
	 */
	void executeTaskAfterCurrentOutermostTransaction(String componentId, String taskId, EObject[] data) throws TeamRepositoryException;
}
