// Stand-in for the RFA Java client: a queue of events, each dispatched to its client on the dispatching thread.
package com.reuters.rfa.common;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EventQueue {
    private final String name;
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private volatile boolean active = true;

    private EventQueue(String name) {
        this.name = name;
    }

    public static EventQueue create(String name) {
        return new EventQueue(name);
    }

    /** Queues an event for a client (called by the session layer). */
    public void post(Client client, Event event) {
        if (active) {
            events.add(new Object[] { client, event });
        }
    }

    /**
     * Dispatches one event, waiting up to timeout milliseconds for it; returns the number of events still queued.
     */
    public int dispatch(int timeout) throws DispatchException {
        if (!active) {
            throw new DispatchException("Event queue " + name + " is deactivated");
        }
        try {
            Object[] e = timeout < 0 ? events.take() : events.poll(timeout, TimeUnit.MILLISECONDS);
            if (e != null) {
                ((Client) e[0]).processEvent((Event) e[1]);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        if (!active) {
            throw new DispatchException("Event queue " + name + " is deactivated");
        }
        return events.size();
    }

    public void deactivate() {
        active = false;
        events.clear();
    }

    public boolean isActive() {
        return active;
    }

    public String getName() {
        return name;
    }
}
