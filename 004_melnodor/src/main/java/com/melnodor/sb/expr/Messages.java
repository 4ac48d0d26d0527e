package com.melnodor.sb.expr;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of this package, from messages.properties beside this class.
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.melnodor.sb.expr.messages";

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /** The message for key, or !key! when there is none. */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
