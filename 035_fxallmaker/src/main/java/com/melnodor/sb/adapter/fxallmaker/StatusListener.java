package com.melnodor.sb.adapter.fxallmaker;

import com.melnodor.sb.Tuple;

import java.util.Set;

/**
 * Listen for status changes and errors.
 */
public interface StatusListener {
	/**
	 * inputTuple may be null. StatusPort's four-argument overload always passes null.
	 */
	void onStatus(StatusPort.StatusType type, String object, String action, String message, Tuple inputTuple);
	
	/**
	 * Designed to filter the status types your listener is interested in hearing about.
	 */
	Set<StatusPort.StatusType> getEventsOfInterest();
}
