/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.foundation.common.internal.model;

import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * Creates the model objects of the foundation.
 */
public final class InternalFactory {

	public static final InternalFactory eINSTANCE = new InternalFactory();

	private InternalFactory() {
	}

	public AsyncParam createAsyncParam() {
		return new AsyncParamImpl();
	}

	private static final class AsyncParamImpl extends EObjectImpl implements AsyncParam {
		private Object fParameter;

		public Object getParameter() {
			return fParameter;
		}

		public void setParameter(Object parameter) {
			fParameter = parameter;
		}
	}
}
