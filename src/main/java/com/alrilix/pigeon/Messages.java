/*
 * Looks up localized strings in the club_pigeon resource bundle, which is loaded once when the
 * class initializes. A missing key does not throw; it comes back wrapped in exclamation marks, so
 * "text.D" would give "!text.D!".
 */
package com.alrilix.pigeon;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages:<br/>
 * 
 * Access to the localized strings of the application.
 *
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.alrilix.pigeon.club_pigeon"; //$NON-NLS-1$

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
