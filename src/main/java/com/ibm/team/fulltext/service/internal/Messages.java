package com.ibm.team.fulltext.service.internal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Internationalization
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.ibm.team.fulltext.service.internal.messages"; //$NON-NLS-1$

    /**
     * The bundle loads during class initialization, so a missing bundle makes the Messages class
     * unusable.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * Gets a string for the given key from the messages bundle.
     * 
     * @param key
     *            the key lookup for the message resource
     * @return the message resource
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key comes back wrapped in '!', for example "!Foo.BAR!", instead of
            // throwing.
            return '!' + key + '!';
        }
    }
}
