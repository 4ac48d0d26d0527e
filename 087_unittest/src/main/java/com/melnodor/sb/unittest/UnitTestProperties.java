/*
 * Reads unit-test settings from system properties once, at class initialization. The module search
 * path defaults to "." and is split into an unmodifiable list. The server configuration path
 * defaults to an empty string.
 */
package com.melnodor.sb.unittest;

import com.melnodor.sb.util.Util;

import java.util.Collections;
import java.util.List;

/**
 * Container class that holds information specific to the SBUnitTest runtime,
 * read from system properties.
 */
public final class UnitTestProperties
{
    private UnitTestProperties(){}

    private static final String MODULE_SEARCH_PATH_PROPERTY = "streambase.unit-test.module-search-path";
    private static final String SERVER_CONF_PROPERTY = "streambase.unit-test.server-conf";

    private static final String MODULE_SEARCH_PATH =
            Util.getSystemProperty(MODULE_SEARCH_PATH_PROPERTY, ".");

    /**
     * Built once from the property value read at class load, so later changes to the system
     * property are not seen.
     */
    public static final List<String> MODULE_SEARCH_PATH_LIST =
            Collections.unmodifiableList(
                    Util.classPathToList(MODULE_SEARCH_PATH));

    public static final String SERVER_CONF_PATH =
            Util.getSystemProperty(SERVER_CONF_PROPERTY, "");
}
