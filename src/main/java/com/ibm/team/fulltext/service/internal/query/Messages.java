/*
 * Looks up localized text by key in one resource bundle that is loaded once, when the class
 * initializes; a key missing from the bundle comes back wrapped in exclamation marks instead of
 * raising an error.
 */
package com.ibm.team.fulltext.service.internal.query;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.team.fulltext.service.internal.query.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
