package com.melnodor.sb.runtime;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts of the runtime package, from com/melnodor/sb/runtime/messages.properties.
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.melnodor.sb.runtime.messages";

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * @return the text of the key, or the key between exclamation marks if there is none
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    /** The text of the key with its {0}, {1}, ... placeholders filled from the arguments. */
    public static String getString(String key, Object... args) {
        return MessageFormat.format(getString(key), args);
    }
}
