/*
 * Looks up localized strings in this package's "messages" bundle. A missing key returns the key
 * wrapped in exclamation marks, for example "!X!", instead of throwing.
 */
package com.ibm.team.fulltext.service;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Helper to access resource messages.
 */
class Messages {

	private static final String BUNDLE_NAME = Messages.class.getPackage().getName() + ".messages"; //$NON-NLS-1$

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
