package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;

/**
 * A StreamBase Exception that notes duplicate registrations in service which
 * takes a string name. E.g. registering TableManagers and AggregateWindows
 *
 */
public class AlreadyRegisteredException extends StreamBaseException {

	/**
	 * Carries only a message and no cause.
	 */
	public AlreadyRegisteredException(String message) {
		super(message);
	}

}
