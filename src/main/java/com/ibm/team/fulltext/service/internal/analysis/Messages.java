/*
 * Looks up strings in the analysis messages bundle. A missing key returns the key wrapped in
 * exclamation marks instead of throwing.
 */
package com.ibm.team.fulltext.service.internal.analysis;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private static final String BUNDLE_NAME = "com.ibm.team.fulltext.service.internal.analysis.messages"; //$NON-NLS-1$

    /**
     * Loaded when the class initializes, so a missing bundle makes getBundle throw and the class
     * fails to initialize.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
