/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel.Predicate;

/**
 * A query over the items of a query model, with a filter whose values are bound as arguments.
 */
public final class IItemQuery {

	/**
	 * Creates queries.
	 */
	public static final class Factory {
		public Object newInstance(BaseChangeEventQueryModel.ChangeEventQueryModel model) {
			return new IItemQuery();
		}
	}

	/**
	 * A placeholder for the value at its index in the arguments of a run.
	 */
	public static final class Argument {
		private final int fIndex;

		Argument(int index) {
			fIndex = index;
		}

		public Object value(Object[] arguments) {
			return arguments[fIndex];
		}
	}

	public static final Factory FACTORY = new Factory();

	private Predicate fFilter;
	private int fArgumentCount;

	private IItemQuery() {
	}

	public void filter(Predicate predicate) {
		fFilter = predicate;
	}

	public Predicate getFilter() {
		return fFilter;
	}

	public Argument newStringArg() {
		return new Argument(fArgumentCount++);
	}

	public Argument newDateTimeArg() {
		return new Argument(fArgumentCount++);
	}
}
