package com.melnodor.sb.ha;

import com.melnodor.sb.StreamBaseException;

/**
 * Exception that is thrown when there is an error with a heartbeat message.
 */
public class HeartbeatMessageException extends StreamBaseException {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable across builds while the fields
	 * stay compatible. Extends StreamBaseException, so callers must catch or declare it.
	 */
	static final long serialVersionUID = 8798846693628639512L;

	/**
	 * Construct a <code>HeartbeatMessageException</code> with the message provided
	 * @param message Exception message
	 */
	public HeartbeatMessageException(String message) {
		super(message);
	}

	/**
	 * Construct a <code>HeartbeatMessageException</code> with the message and the throwable provided
	 * @param message Exception message
	 * @param throwable exception that caused this HeartbeatMessageException
	 */
	public HeartbeatMessageException(String message, Throwable throwable) {
		super(message, throwable);
	}

	/**
	 * Construct a <code>HeartbeatMessageException</code> with the throwable provided
	 * @param throwable exception that caused this HeartbeatMessageException
	 */
	public HeartbeatMessageException(Throwable throwable) {
		super(throwable);
	}
}
