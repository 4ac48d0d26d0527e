package com.melnodor.sb.adapter.ibmwebspheremq;

import com.melnodor.sb.Tuple;

import java.util.Set;

/**
 * Classes that implement this interface can listen to status events from events such as an adapter
 * successfully connecting to a messaging system, receiving a message from a messaging system,
 * successfully consuming or publishing a message, rejecting the receipt of message input, and
 * suspending the receipt of messages from a messaging system.
 */
public interface StatusListener {

    /**
     * This variant carries no tuple, for events such as connection up or down that are not tied to
     * an input tuple.
     */
    public void onStatus(final StatusPort.StatusType eventType, final String itemDescription,
            final String action, final String message);

    public void onStatus(final StatusPort.StatusType eventType, final String itemDescription,
            final String action, final String message, final Tuple tuple);

    /**
     * The event types this listener wants to receive.
     */
    public Set<StatusPort.StatusType> getEventsOfInterest();
}
