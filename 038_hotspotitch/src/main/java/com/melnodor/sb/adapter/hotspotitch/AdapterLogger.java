/*
 * Declares level-based logging calls; warn and error also accept an Exception, and a no-argument
 * debug() returns a boolean.
 */
package com.melnodor.sb.adapter.hotspotitch;

/**
 * Defines a simple interface for logging levels.
 */
public interface AdapterLogger {

	public boolean debug();
	public void debug(String message);
	public void info(String message);
	public void warn(String message);
	public void warn(String message, Exception e);
	public void error(String message);
	public void error(String message, Exception e);

}
