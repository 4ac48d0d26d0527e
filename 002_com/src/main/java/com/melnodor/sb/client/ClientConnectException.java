package com.melnodor.sb.client;

/**
 * Thrown when a client cannot open its connection to a server.
 */
public class ClientConnectException extends NetworkException {

	private static final long serialVersionUID = 1L;

	public ClientConnectException(String message, Throwable cause) {
		super(message, cause);
	}
}
