package com.melnodor.sb.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Class for holding version information on StreamBase, read from a resource bundle.
 */

public class Version
{
    /**
     * Resolved by ResourceBundle with the default locale. If no bundle is found, every constant
     * below falls back to NO_VERSION_DEFINED_VERSION.
     */
    private static final String BUNDLE_NAME = "com.melnodor.sb.util.version";
    private static ResourceBundle getBundle() { 
    	try {
            return ResourceBundle.getBundle(BUNDLE_NAME);
    	} catch (MissingResourceException e) {
    		return null;
    	}
    }
    /**
     * Never throws for a missing bundle or key; either case returns def.
     */
    private static String getString(String key, String def) {
    	String value = def;
    	if (RESOURCE_BUNDLE != null) {
    		try { value = RESOURCE_BUNDLE.getString(key); }
                catch (MissingResourceException e) {};
    	}
    	return value;
    }
    /**
     * Must stay above the constants below: static fields initialize in textual order. Declared
     * after them, it would still be null when getString() runs, and every value would fall back to
     * the default.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = getBundle();

    /** The string used if no version information is available. */
    public static final String NO_VERSION_DEFINED_VERSION = "no-version-defined";

    /** The version of StreamBase in use. */
    public static final String VERSION = getString("version-strict",NO_VERSION_DEFINED_VERSION);

    /** The version as it should be used on display. */
    public static final String VERSION_STRING = getString("version",NO_VERSION_DEFINED_VERSION);

    /** The build string of StreamBase in use. */
    public static final String BUILD_STRING = getString("build-string",NO_VERSION_DEFINED_VERSION);

    /** The version information line as it should be used on display. */
    public static final String INFO_LINE = getString("info-line",NO_VERSION_DEFINED_VERSION);
}
