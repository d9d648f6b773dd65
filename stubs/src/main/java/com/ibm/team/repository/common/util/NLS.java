/*
 * Stand-in for the repository server, which no registry serves (see README). Written from the
 * plug-in's calls; it does the server's work in memory or in the data folder.
 */
package com.ibm.team.repository.common.util;

/**
 * Fills the placeholders {0}, {1}, ... of a message.
 */
public final class NLS {

	private NLS() {
	}

	public static String bind(String message, Object binding) {
		return bind(message, new Object[] { binding });
	}

	public static String bind(String message, Object binding1, Object binding2) {
		return bind(message, new Object[] { binding1, binding2 });
	}

	/**
	 * {0} is the first binding, {1} and on are the further bindings.
	 */
	public static String bind(String message, Object binding, Object[] bindings) {
		Object[] all = new Object[bindings.length + 1];
		all[0] = binding;
		System.arraycopy(bindings, 0, all, 1, bindings.length);
		return bind(message, all);
	}

	private static String bind(String message, Object[] bindings) {
		String result = message;
		for (int i = 0; i < bindings.length; i++) {
			result = result.replace("{" + i + "}", String.valueOf(bindings[i])); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return result;
	}
}
