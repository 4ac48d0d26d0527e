// Stand-in for the eFTL client's connection: its subscriptions on the server, and the thread that calls its
// listeners in order.
package com.tibco.eftl;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands publishes, subscriptions and disconnects to a Server object, and runs every listener
 * callback in order on one daemon thread per connection, which stops after the disconnect
 * callback; the eFTL client instead exchanges these with an eFTL server over a WebSocket.
 */
final class ServerConnection implements Connection {
    private static final AtomicLong IDS = new AtomicLong();

    final String clientId;
    private final ConnectionListener listener;
    private final ExecutorService dispatcher;
    final Map<String, Server.Subscription> subscriptions = new ConcurrentHashMap<>();
    private volatile Server server;
    private volatile boolean connected;

    ServerConnection(String clientId, ConnectionListener listener) {
        this.clientId = clientId == null || clientId.isEmpty() ? "client" + IDS.incrementAndGet() : clientId;
        this.listener = listener;
        this.dispatcher = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "eFTL " + this.clientId);
            t.setDaemon(true);
            return t;
        });
    }

    void dispatch(Runnable r) {
        if (!dispatcher.isShutdown()) {
            dispatcher.execute(r);
        }
    }

    void opened(Server server) {
        this.server = server;
        connected = true;
        dispatch(() -> listener.onConnect(this));
    }

    /** The connection could not be made, or the server closed it. */
    void refuse(int code, String reason) {
        connected = false;
        dispatch(() -> listener.onDisconnect(this, code, reason));
        dispatcher.shutdown();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        for (String id : subscriptions.keySet()) {
            server.unsubscribe(this, id, false);
        }
        server.detach(this);
        dispatch(() -> listener.onDisconnect(this, 1000, null));
        dispatcher.shutdown();
    }

    @Override
    public Message createMessage() {
        return new Message();
    }

    @Override
    public void publish(Message message, CompletionListener completion) {
        if (!connected) {
            if (completion != null) {
                dispatch(() -> completion.onError(message, 11, "Not connected"));
            }
            return;
        }
        server.publish(message);
        if (completion != null) {
            dispatch(() -> completion.onCompletion(message));
        }
    }

    @Override
    public String subscribe(String matcher, String durable, Properties properties, SubscriptionListener l) {
        String id = clientId + "." + IDS.incrementAndGet();
        if (!connected) {
            dispatch(() -> l.onError(id, 21, "Not connected"));
            return id;
        }
        try {
            server.subscribe(this, id, Matchers.parse(matcher), durable, properties == null ? new Properties()
                : properties, l);
            dispatch(() -> l.onSubscribe(id));
        } catch (IllegalArgumentException | IllegalStateException e) {
            dispatch(() -> l.onError(id, 21, e.getMessage()));
        }
        return id;
    }

    @Override
    public void unsubscribe(String subscriptionId) {
        if (connected) {
            server.unsubscribe(this, subscriptionId, true);
        }
    }

    @Override
    public void unsubscribeAll() {
        for (String id : subscriptions.keySet()) {
            unsubscribe(id);
        }
    }

    @Override
    public void closeSubscription(String subscriptionId) {
        if (connected) {
            server.unsubscribe(this, subscriptionId, false);
        }
    }
}
