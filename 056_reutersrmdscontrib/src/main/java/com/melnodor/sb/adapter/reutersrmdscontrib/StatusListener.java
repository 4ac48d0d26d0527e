/*
 * Contract for status-event receivers: a listener names the status types it wants and receives
 * events, optionally with the related input tuple.
 */
package com.melnodor.sb.adapter.reutersrmdscontrib;

import com.melnodor.sb.Tuple;

import java.util.Set;

public interface StatusListener {
	public Set<StatusPort.StatusType> getEventsOfInterest();
	public void onStatus(StatusPort.StatusType statusType, String objectName, String action, String message);
	public void onStatus(StatusPort.StatusType statusType, String objectName, String action, String message, Tuple tuple);
}
