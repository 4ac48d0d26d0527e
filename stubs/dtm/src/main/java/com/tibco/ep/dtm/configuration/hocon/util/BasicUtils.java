// Stand-in for the host platform's configuration helpers.
package com.tibco.ep.dtm.configuration.hocon.util;

import java.util.Arrays;
import java.util.List;

public final class BasicUtils {
	/** Operating system codes that per-platform configuration values are keyed by. */
	private static final List<String> OS_CODES = Arrays.asList("linux", "osx", "windows");

	private BasicUtils() {
	}

	public static void assertNotNull(String name, Object value) {
		if (value == null) {
			throw new IllegalArgumentException(name + " must not be null");
		}
	}

	public static List<String> getDTMOSCodes() {
		return OS_CODES;
	}
}
