/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.foundation.common.internal.model;

import org.eclipse.emf.ecore.EObject;

/**
 * Carries a parameter to a task that runs after the transaction.
 */
public interface AsyncParam extends EObject {

	Object getParameter();

	void setParameter(Object parameter);
}
