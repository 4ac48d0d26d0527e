// Stand-in for com.tibco.ftl.EventQueue of the FTL Java client: holds the messages of its subscribers until a thread
// dispatches them to their listeners; durable messages are acknowledged after the listener returns unless their
// subscriber acknowledges explicitly.
package com.tibco.ftl;

import com.tibco.ftl.exceptions.FTLClientShutdownException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EventQueue {
    private final Realm realm;
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private final Map<Subscriber, SubscriberListener> listeners = new ConcurrentHashMap<>();
    private volatile boolean destroyed;

    EventQueue(Realm realm) {
        this.realm = realm;
    }

    private void check() throws FTLException {
        if (realm.closed) {
            throw new FTLClientShutdownException("The realm connection of the event queue has been closed");
        }
        if (destroyed) {
            throw new FTLException("The event queue has been destroyed");
        }
    }

    public void addSubscriber(Subscriber subscriber, SubscriberListener listener) throws FTLException {
        check();
        if (subscriber.queue != null) {
            throw new FTLException("The subscriber is already on an event queue");
        }
        listeners.put(subscriber, listener);
        subscriber.queue = this;
        realm.server.attached(subscriber);
    }

    public void removeSubscriber(Subscriber subscriber) throws FTLException {
        if (listeners.remove(subscriber) == null) {
            throw new FTLException("The subscriber is not on this event queue");
        }
        subscriber.queue = null;
    }

    void post(Subscriber subscriber, Message message) {
        if (!destroyed) {
            events.add(new Object[] { subscriber, message });
        }
    }

    /**
     * Dispatches the waiting messages, waiting up to the timeout for the first one; each listener gets the messages
     * of its subscriber that came one after another in one call.
     */
    public void dispatch(long timeout, TimeUnit unit) throws FTLException {
        check();
        Object[] first;
        try {
            first = events.poll(timeout, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        if (first == null) {
            return;
        }
        List<Object[]> batch = new ArrayList<>();
        batch.add(first);
        events.drainTo(batch);
        int i = 0;
        while (i < batch.size()) {
            Subscriber subscriber = (Subscriber) batch.get(i)[0];
            List<Message> messages = new ArrayList<>();
            for (; i < batch.size() && batch.get(i)[0] == subscriber; ++i) {
                messages.add((Message) batch.get(i)[1]);
            }
            SubscriberListener listener = listeners.get(subscriber);
            if (listener == null) {
                continue;
            }
            listener.messagesReceived(messages, this);
            if (!subscriber.explicitAck) {
                for (Message m : messages) {
                    if (m.durable != null) {
                        m.durable.acknowledge(m.storeId);
                    }
                }
            }
        }
    }

    public void destroy() throws FTLException {
        destroyed = true;
        for (Subscriber s : listeners.keySet()) {
            s.queue = null;
        }
        listeners.clear();
        events.clear();
    }
}
