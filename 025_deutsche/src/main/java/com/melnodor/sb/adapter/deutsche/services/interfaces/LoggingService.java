/*
 * Logging contract used by the trade service; debug() reports whether debug output is enabled, so
 * callers can skip building messages.
 */
package com.melnodor.sb.adapter.deutsche.services.interfaces;

import com.melnodor.sb.Tuple;

public interface LoggingService {
	
	public boolean debug();
	public void info(String message);
	public void warn(String string);
	public void debug(String string);
	public void debug(String string, Throwable e);
	public void error(String string);
	public void error(String string, Tuple t, Throwable e);
	public void error(String string, Throwable e);	
}
