// Stand-in for the RFA Java client: an OMM (interactive) provider listening on its session's port in this process.
// Consumers connecting reach it as active client session events; once it accepts a session, their requests come as
// solicited item events, and the messages it submits by a request's token go back to that consumer's stream.
package com.reuters.rfa.session.omm;

import com.reuters.rfa.common.Client;
import com.reuters.rfa.common.EventQueue;
import com.reuters.rfa.common.Handle;
import com.reuters.rfa.common.Status;
import com.reuters.rfa.session.Session;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class OMMProvider {
    /**
     * Providers are found by port in this static map, so only consumers in the same JVM connect;
     * RFA's provider listens on a network socket other processes reach.
     */
    private static final Map<Integer, OMMProvider> LISTENING = new ConcurrentHashMap<>();
    private static final Map<Integer, Set<OMMConsumer>> AWAITING = new ConcurrentHashMap<>();

    private final Session session;
    private final String name;
    private final AtomicInteger cmdIds = new AtomicInteger();
    private final List<ClientSession> sessions = new ArrayList<>();
    private Registration listener;
    private Registration errors;

    private static final class Registration implements Handle {
        final EventQueue queue;
        final Client client;
        volatile boolean active = true;

        Registration(EventQueue queue, Client client) {
            this.queue = queue;
            this.client = client;
        }

        @Override
        public boolean isActive() {
            return active;
        }
    }

    public OMMProvider(Session session, String name) {
        this.session = session;
        this.name = name;
    }

    /** Connects the consumer to the provider listening on its port, or makes it wait for one. */
    static boolean connect(OMMConsumer consumer) {
        synchronized (LISTENING) {
            OMMProvider p = consumer.serverIsLocal() ? LISTENING.get(consumer.getPort()) : null;
            if (p == null) {
                await(consumer);
                return false;
            }
            p.accept(consumer);
            return true;
        }
    }

    static void await(OMMConsumer consumer) {
        synchronized (LISTENING) {
            if (consumer.serverIsLocal()) {
                AWAITING.computeIfAbsent(consumer.getPort(), k -> new LinkedHashSet<>()).add(consumer);
            }
        }
    }

    static void leave(OMMConsumer consumer, ClientSession connection) {
        synchronized (LISTENING) {
            Set<OMMConsumer> w = AWAITING.get(consumer.getPort());
            if (w != null) {
                w.remove(consumer);
            }
            if (connection != null) {
                connection.provider.end(connection);
            }
        }
    }

    private void accept(OMMConsumer consumer) {
        // The client host name is always "localhost" in this stub, whereas RFA reports the host
        // the consumer connected from.
        ClientSession c = new ClientSession(consumer, this, "localhost");
        synchronized (this) {
            sessions.add(c);
        }
        listener.queue.post(listener.client, new OMMActiveClientSessionEvent(c, c.hostName));
        consumer.connected(c);
    }

    private void end(ClientSession c) {
        synchronized (this) {
            if (!sessions.remove(c)) {
                return;
            }
        }
        c.active = false;
        if (listener != null && listener.active) {
            listener.queue.post(listener.client, new OMMInactiveClientSessionEvent(c, c.hostName));
        }
    }

    /**
     * The closure argument is ignored: listener and client-session events carry a null closure,
     * while RFA hands a registration's closure back in its events.
     */
    public Handle registerClient(EventQueue queue, OMMListenerIntSpec spec, Client client, Object closure) {
        Registration r = new Registration(queue, client);
        Set<OMMConsumer> waiting;
        String listenerName = spec.getListenerName() == null || spec.getListenerName().isEmpty()
            ? session.getConnectionName() : spec.getListenerName();
        synchronized (LISTENING) {
            // A port counts as in use only when another provider in this JVM holds it; one held by
            // another process goes unnoticed here.
            if (LISTENING.putIfAbsent(session.getPort(), this) != null) {
                queue.post(client, new OMMListenerEvent(r, listenerName, new Status(OMMListenerEvent.FAILURE, 1,
                    "Port " + session.getPort() + " is in use")));
                r.active = false;
                return r;
            }
            listener = r;
            queue.post(client, new OMMListenerEvent(r, listenerName, new Status(OMMListenerEvent.SUCCESS, 0,
                "Listening on port " + session.getPort())));
            waiting = AWAITING.remove(session.getPort());
        }
        if (waiting != null) {
            for (OMMConsumer c : waiting) {
                c.reconnect();
            }
        }
        return r;
    }

    public Handle registerClient(EventQueue queue, OMMErrorIntSpec spec, Client client, Object closure) {
        errors = new Registration(queue, client);
        return errors;
    }

    public Handle registerClient(EventQueue queue, OMMClientSessionIntSpec spec, Client client, Object closure) {
        ClientSession c = (ClientSession) spec.getClientSessionHandle();
        c.accept(queue, client);
        return c;
    }

    /** Sends the command's message on the stream its token names; returns the command id. */
    public int submit(OMMItemCmd cmd, Object closure) {
        int id = cmdIds.incrementAndGet();
        Stream s = cmd.getToken() instanceof Stream ? (Stream) cmd.getToken() : null;
        if (s == null || !s.active || cmd.getMsg() == null) {
            if (errors != null && errors.active) {
                errors.queue.post(errors.client, new OMMCmdErrorEvent(errors, id, new Status(2, 1,
                    s == null ? "Invalid token" : !s.active ? "Stream " + s + " is closed" : "No message")));
            }
            return id;
        }
        s.consumer.answer(s, cmd.getMsg().copy());
        return id;
    }

    public void unregisterClient(Handle handle) {
        if (handle == listener && listener != null) {
            stopListening();
        } else if (handle == errors && errors != null) {
            errors.active = false;
            errors = null;
        } else if (handle instanceof ClientSession) {
            ClientSession c = (ClientSession) handle;
            end(c);
            c.consumer.disconnected(c);
        }
    }

    private void stopListening() {
        List<ClientSession> all;
        synchronized (LISTENING) {
            LISTENING.remove(session.getPort(), this);
            synchronized (this) {
                all = new ArrayList<>(sessions);
                sessions.clear();
            }
        }
        listener.active = false;
        for (ClientSession c : all) {
            c.active = false;
            c.consumer.disconnected(c);
        }
    }

    public void destroy() {
        if (listener != null && listener.active) {
            stopListening();
        }
    }

    @Override
    public String toString() {
        return "OMMProvider{" + name + ", port " + session.getPort() + "}";
    }
}
