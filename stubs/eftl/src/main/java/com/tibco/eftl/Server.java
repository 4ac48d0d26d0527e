// Stand-in for an eFTL server channel: its clients by client identifier, their subscriptions, and durables (standard:
// one subscriber, shared: messages spread over its subscribers, last-value: the last message per key value), which
// keep messages while nobody subscribes.
package com.tibco.eftl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

final class Server {
    private static final Map<String, Server> SERVERS = new ConcurrentHashMap<>();

    static final class Subscription {
        final ServerConnection connection;
        final String id;
        final Map<String, Object> matcher;
        final Durable durable;
        final SubscriptionListener listener;

        Subscription(ServerConnection connection, String id, Map<String, Object> matcher, Durable durable,
            SubscriptionListener listener) {
            this.connection = connection;
            this.id = id;
            this.matcher = matcher;
            this.durable = durable;
            this.listener = listener;
        }

        void deliver(Message message) {
            connection.dispatch(() -> listener.onMessages(new Message[] { message }));
        }
    }

    private static final class Durable {
        final String type;
        final String key;
        final Map<String, Object> matcher;
        final List<Message> stored = new ArrayList<>();
        final Map<Object, Message> lastValues = new LinkedHashMap<>();
        final List<Subscription> subscribers = new ArrayList<>();
        int next;

        Durable(String type, String key, Map<String, Object> matcher) {
            this.type = type;
            this.key = key;
            this.matcher = matcher;
        }
    }

    private final Map<String, ServerConnection> clients = new HashMap<>();
    private final List<Subscription> subscriptions = new ArrayList<>();
    private final Map<String, Durable> durables = new HashMap<>();
    private long storeMessageIds;

    static Server of(String channel) {
        return SERVERS.computeIfAbsent(channel, c -> new Server());
    }

    /** A client connecting with the identifier of a connected one takes its place. */
    void connect(ServerConnection connection) {
        ServerConnection previous;
        synchronized (this) {
            previous = clients.put(connection.clientId, connection);
        }
        if (previous != null) {
            for (String id : previous.subscriptions.keySet()) {
                unsubscribe(previous, id, false);
            }
            previous.refuse(4000, "Another client with the same client identifier has connected");
        }
        connection.opened(this);
    }

    synchronized void detach(ServerConnection connection) {
        clients.remove(connection.clientId, connection);
    }

    synchronized void subscribe(ServerConnection connection, String id, Map<String, Object> matcher, String name,
        Properties properties, SubscriptionListener listener) {
        Durable durable = null;
        if (name != null && !name.isEmpty()) {
            String type = properties.getProperty(EFTL.PROPERTY_DURABLE_TYPE, "");
            String key = properties.getProperty(EFTL.PROPERTY_DURABLE_KEY, "");
            durable = durables.get(name);
            if (durable == null) {
                if (type.equals(EFTL.DURABLE_TYPE_LAST_VALUE) && key.isEmpty()) {
                    throw new IllegalArgumentException("A last-value durable needs a key field");
                }
                if (!type.isEmpty() && !type.equals(EFTL.DURABLE_TYPE_SHARED) && !type.equals(EFTL.DURABLE_TYPE_LAST_VALUE)) {
                    throw new IllegalArgumentException("Unknown durable type: " + type);
                }
                durable = new Durable(type, key, matcher);
                durables.put(name, durable);
            } else if (!durable.type.equals(type) || !durable.matcher.equals(matcher)) {
                throw new IllegalArgumentException(String.format("Durable '%s' exists with another type or matcher", name));
            } else if (durable.type.isEmpty() && !durable.subscribers.isEmpty()) {
                throw new IllegalStateException(String.format("Durable '%s' already has a subscriber", name));
            }
        }
        Subscription s = new Subscription(connection, id, matcher, durable, listener);
        connection.subscriptions.put(id, s);
        subscriptions.add(s);
        if (durable != null) {
            durable.subscribers.add(s);
            List<Message> waiting = new ArrayList<>(durable.type.equals(EFTL.DURABLE_TYPE_LAST_VALUE)
                ? durable.lastValues.values() : durable.stored);
            // The messages a durable kept leave it as soon as they are handed to this new
            // subscriber, and a message given to a subscriber when it is published is never stored
            // at all. This stub has no acknowledgement, unlike eFTL, where a durable keeps a
            // message until the client acknowledges it.
            durable.stored.clear();
            waiting.forEach(s::deliver);
        }
    }

    /**
     * Ends a subscription; with delete, its durable goes too once nobody else subscribes to it.
     */
    synchronized void unsubscribe(ServerConnection connection, String id, boolean delete) {
        Subscription s = connection.subscriptions.remove(id);
        if (s == null) {
            return;
        }
        subscriptions.remove(s);
        if (s.durable != null) {
            s.durable.subscribers.remove(s);
            if (delete && s.durable.subscribers.isEmpty()) {
                durables.values().remove(s.durable);
            }
        }
    }

    synchronized void publish(Message message) {
        for (Subscription s : subscriptions) {
            if (s.durable == null && Matchers.matches(s.matcher, message)) {
                s.deliver(message.copy(0));
            }
        }
        for (Durable d : durables.values()) {
            if (!Matchers.matches(d.matcher, message)) {
                continue;
            }
            Message stored = message.copy(++storeMessageIds);
            if (d.type.equals(EFTL.DURABLE_TYPE_LAST_VALUE)) {
                Object key = message.matchValue(d.key);
                if (key != null) {
                    d.lastValues.put(key, stored);
                    d.subscribers.forEach(s -> s.deliver(stored.copy(stored.storeMessageId)));
                }
            } else if (d.subscribers.isEmpty()) {
                d.stored.add(stored);
            } else {
                d.subscribers.get(d.next++ % d.subscribers.size()).deliver(stored);
            }
        }
    }
}
