/*
 * Separates network failures from other StreamBaseExceptions by type alone; each constructor only
 * forwards its message and cause.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;

public class NetworkException extends StreamBaseException {
	public NetworkException(String a_message) { super(a_message); }
	public NetworkException(String a_message, Throwable a_cause) { super(a_message, a_cause); }
	public NetworkException(Throwable a_cause) { super(a_cause); }
}
