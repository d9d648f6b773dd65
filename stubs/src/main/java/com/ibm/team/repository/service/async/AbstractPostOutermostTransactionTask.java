/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.service.async;

import com.ibm.team.repository.service.AbstractService;

import org.eclipse.emf.ecore.EObject;

/**
 * A task the transaction service runs when the outermost transaction has ended.
 */
public abstract class AbstractPostOutermostTransactionTask extends AbstractService {

	public abstract String getTaskId();

	public abstract void transactionFailed(EObject[] data);

	public abstract void transactionSucceeded(EObject[] data, boolean wasReadOnly);
}
