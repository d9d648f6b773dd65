/*
 * Looks up message text by key in a resource bundle of this package, which is loaded once when the
 * class initializes.
 */
package com.ibm.team.fulltext.service.internal.index;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.team.fulltext.service.internal.index.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A key that is not in the bundle comes back wrapped in exclamation marks instead of
			// throwing, so "KEY" gives "!KEY!".
			return '!' + key + '!';
		}
	}
}
