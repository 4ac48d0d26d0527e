// Stand-in for the host platform's logging helpers.
package com.tibco.ep.dtm.logging;

import org.slf4j.Logger;

public final class LoggingHelpers {
	private LoggingHelpers() {
	}

	/** Logs a warning with the throwable's message, and its stack trace at debug level. */
	public static void warn(Logger logger, Throwable t) {
		logger.warn(throwableToString(t, false, null));
		logger.debug("", t);
	}

	/**
	 * The throwable as text, with its causes ("caused by") when {@code withCauses}, after an
	 * optional prefix.
	 */
	public static String throwableToString(Throwable t, boolean withCauses, String prefix) {
		StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix);
		for (Throwable c = t; c != null; c = withCauses ? c.getCause() : null) {
			sb.append(c == t ? "" : ", caused by ").append(c.getClass().getSimpleName());
			if (c.getMessage() != null) {
				sb.append(": ").append(c.getMessage());
			}
			if (!withCauses) {
				break;
			}
		}
		return sb.toString();
	}
}
