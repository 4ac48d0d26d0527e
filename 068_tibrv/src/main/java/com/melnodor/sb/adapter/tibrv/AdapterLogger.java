package com.melnodor.sb.adapter.tibrv;

/**
 * Adapter logger.
 */
public interface AdapterLogger
{
	/**
	 * Trace-level logging is in effect
	 * @return true if trace-level logging is in effect
	 */
	public boolean trace();
	/**
	 * Check trace() first so that a message which would be discarded is never built.
	 */
	public void trace(String message);

	/**
	 * Debug-level logging is in effect
	 * @return true if debug-level logging is in effect
	 */
	public boolean debug();
	public void debug(String message);

	/**
	 * Send information of interest to the user.
	 * @param message the message to log
	 */
	public void info(String message);

	/**
	 * Use when the adapter has encountered a problem.
	 * @param message the message to log
	 */
	public void warn(String message);
	/**
	 * Same as warn(String), with the causing exception attached.
	 */
	public void warn(String message, Exception e);

	/**
	 * Log an error.
	 * @param message the message to log
	 */
	public void error(String message);
	public void error(String message, Exception e);

}
