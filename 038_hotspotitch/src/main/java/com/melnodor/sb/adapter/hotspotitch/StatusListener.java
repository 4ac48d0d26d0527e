package com.melnodor.sb.adapter.hotspotitch;

import java.util.Set;

/**
 * Receives adapter status events. StatusPort implements it by sending each event as a tuple.
 */
public interface StatusListener {

	/**
	 * Returns the set of events that this listener is interested in.
	 */
	public Set<StatusPort.StatusType> getEventsOfInterest();
	
	/**
	 * Called when any event occurs.
	 */
	public void onStatus(StatusPort.StatusType type, String object, String action, String message);
}
