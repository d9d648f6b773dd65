/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.query.IItemQuery.Argument;

import java.util.function.Function;

/**
 * The query model of change events: their fields, and the predicates built on them.
 */
public final class BaseChangeEventQueryModel {

	private BaseChangeEventQueryModel() {
	}

	/**
	 * The root of the change event model.
	 */
	public static final class ChangeEventQueryModel {

		public static final ChangeEventQueryModel ROOT = new ChangeEventQueryModel();

		private ChangeEventQueryModel() {
		}

		public Field eventCategory() {
			return new Field("category"); //$NON-NLS-1$
		}

		public Field eventOwnerNS() {
			return new Field("ownerNamespace"); //$NON-NLS-1$
		}

		public Field eventTime() {
			return new Field("time"); //$NON-NLS-1$
		}
	}

	/**
	 * A field of the model.
	 */
	public static final class Field {
		private final String fName;

		Field(String name) {
			fName = name;
		}

		public Predicate _eq(Argument argument) {
			return (values, arguments) -> {
				Object value = values.apply(fName);
				return value != null && value.equals(argument.value(arguments));
			};
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Predicate _gt(Argument argument) {
			return (values, arguments) -> {
				Object value = values.apply(fName);
				return value != null && ((Comparable) value).compareTo(argument.value(arguments)) > 0;
			};
		}
	}

	/**
	 * A condition on the field values of an item.
	 */
	public interface Predicate {

		boolean matches(Function<String, Object> fieldValues, Object[] arguments);

		default Predicate _and(Predicate other) {
			return (values, arguments) -> matches(values, arguments) && other.matches(values, arguments);
		}
	}
}
