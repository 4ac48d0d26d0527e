/*
 * Checks that the WOMBAT_PATH environment variable names an existing directory containing
 * mama.properties, and reports only through the logger. The first failing step logs a warning and
 * ends the check; success logs one info line. Nothing is thrown or returned, so callers cannot
 * react to the outcome.
 */
package com.melnodor.sb.adapter.common.wombat;

import java.io.File;
import java.util.logging.Logger;

/**
 * Utility class for Wombat Mama.
 */
public class MamaUtil {
	public static final String WOMBAT_PATH_ENV_VAR_NAME = "WOMBAT_PATH";
	public static final String WOMBAT_MAMA_PROPERTIES_FILENAME = "mama.properties";
	
	public static void validateMamaPropertiesFile(Logger logger) {
		String wombatPath = System.getenv(WOMBAT_PATH_ENV_VAR_NAME);
		if (wombatPath == null) {
			logger.warning(String.format("The %s environment variable is not set", WOMBAT_PATH_ENV_VAR_NAME));
			return;
		}
		File wombatPathDir = new File(wombatPath);
		// exists() is also true when the path is a regular file; that case then fails at the
		// properties-file step.
		if (!wombatPathDir.exists()) {
			logger.warning(String.format("The %s environment variable contains '%s' and points to a nonexistent directory: '%s'",
					WOMBAT_PATH_ENV_VAR_NAME, wombatPath, wombatPathDir.getAbsolutePath()));
			return;
		}
		// A relative WOMBAT_PATH resolves against the working directory; the messages print the
		// absolute path that resulted.
		File mamaPropertiesFile = new File(wombatPathDir,WOMBAT_MAMA_PROPERTIES_FILENAME);
		if (!mamaPropertiesFile.exists()) {
			logger.warning(String.format("The %s environment variable contains '%s' and points to a valid directory: '%s', but no properties file '%s' exists in that directory",
					WOMBAT_PATH_ENV_VAR_NAME, wombatPath, wombatPathDir.getAbsolutePath(), WOMBAT_MAMA_PROPERTIES_FILENAME));
			return;
		}
		logger.info(String.format("The %s environment variable contains '%s' and points to a valid directory: '%s' containing a properties file '%s'",
				WOMBAT_PATH_ENV_VAR_NAME, wombatPath, wombatPathDir.getAbsolutePath(), WOMBAT_MAMA_PROPERTIES_FILENAME));
	}

}
