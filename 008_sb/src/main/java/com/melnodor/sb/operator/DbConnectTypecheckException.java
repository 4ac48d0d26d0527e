package com.melnodor.sb.operator;

/**
 * Indicates that an error occurred while trying to connect to a database and
 * validate its credentials.
 *
 */
public class DbConnectTypecheckException extends TypecheckException {

	/**
	 * @param message Information about the error.
	 * @param cause Original {@link Throwable} thrown by the connection attempt.
	 */
	public DbConnectTypecheckException(String message, Throwable cause) {
		// The cause is kept so the original connection failure stays in the exception chain.
		super(message, cause);
	}
}
