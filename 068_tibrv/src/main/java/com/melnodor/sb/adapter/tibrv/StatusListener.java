package com.melnodor.sb.adapter.tibrv;

import java.util.Set;

/**
 * Receives status events from an adapter, such as the status output port. Implementations report
 * through getEventsOfInterest which StatusType values they want.
 */
public interface StatusListener
{
	/**
	 * Status callback function for some adapter whose status is being monitored by some monitoring object, usually the status output port.
	 * @param type		The type of the status associated with the source adapter
	 * @param object	Some object associated with the status, typically a string representation of a subscription name or a topic/queue name or datum
	 * @param action	Action associated with the status, e.g., Subscribed, Unsubscribed
	 * @param message	Additional information describing the status situation
	 */
	public void onStatus(StatusPort.StatusType type, String object, String action, String message);

	/**
	 * Return a set containing the events of interest to this monitor.
	 * @return the set of the actual events of interest
	 */
	public Set<StatusPort.StatusType> getEventsOfInterest();
}
