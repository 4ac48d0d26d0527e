package com.melnodor.sb.eventflow;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts of the EventFlow typecheckers, from messages.properties beside this class.
 */
public class Messages {
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.melnodor.sb.eventflow.messages");

    private Messages() {
    }

    /**
     * @return the text of the key, or the key between exclamation marks when it is missing.
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    /**
     * @return the text of the key with {0}, {1}, ... replaced by the arguments.
     */
    public static String getString(String key, Object... args) {
        return MessageFormat.format(getString(key), args);
    }
}
