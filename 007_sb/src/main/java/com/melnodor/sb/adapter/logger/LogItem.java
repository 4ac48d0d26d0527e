/*
 * Carries one log request (a Log operator, its tuple, a level and an optional expression message)
 * through the AsyncLogger queue; the no-argument form is the shutdown marker.
 */
package com.melnodor.sb.adapter.logger;

import com.melnodor.sb.Tuple;

/**
 * 
 * LogItem that is used to hold entires for the async logger thread.
 *
 */
public class LogItem {
	public final Log op;
	public final Tuple tuple;
	public final String expressionMessage;
	public Log.LogLevel level;
	public int usageCount;
	public long startWindow;

	/**
	 * op stays null, which AsyncLogger.run takes as the signal to stop; level stays null and
	 * startWindow stays 0.
	 */
	public LogItem() {
		this.op = null;
		this.tuple = null;
		this.usageCount = 0;
		this.expressionMessage="";
	}

	public LogItem(Log op, Tuple t, String expressionMessage, Log.LogLevel level) {
		this(op, t, expressionMessage, level, 0);
	}

	public LogItem(Log op, Tuple t, String expressionMessage, Log.LogLevel level, int usageCount) {
		this.op = op;
		this.tuple = t;
		this.expressionMessage = expressionMessage;
		this.level = level;
		this.usageCount = usageCount;
		// Creation time in milliseconds, from which millisecondsSinceWindowStart measures.
		this.startWindow = System.currentTimeMillis();
	}
	
	public LogItem(Log op, Tuple t, Log.LogLevel level) {
		this(op,t,level,0);
	}
	
	public LogItem(Log op, Tuple t, Log.LogLevel level, int usageCount) {
		this.op = op;
		this.tuple = t;
		// Constructors without an expression message leave it null.
		this.expressionMessage = null;
		this.level = level;
		this.usageCount = usageCount;
		this.startWindow = System.currentTimeMillis();
	}
	
	public long millisecondsSinceWindowStart() {
		return System.currentTimeMillis() - this.startWindow;
	}
}
