// Stand-in for BLPAPI's Session: connects to the in-process BlpServer listening on one of its server addresses, and
// hands the server's answers (session, service, subscription, response, token and authorization status, data) out as
// events through nextEvent.
package com.bloomberglp.blpapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Session extends AbstractSession {
    public enum SubscriptionStatus {
        UNSUBSCRIBED(0), SUBSCRIBING(1), SUBSCRIBED(2), CANCELLED(3), PENDING_CANCELLATION(4);

        private final int value;

        SubscriptionStatus(int value) {
            this.value = value;
        }

        public int intValue() {
            return value;
        }
    }

    /** A subscription the session holds: what the server needs to send its data. */
    static final class Sub {
        final Subscription subscription;
        final Service service;
        final Identity identity;

        Sub(Subscription subscription, Service service, Identity identity) {
            this.subscription = subscription;
            this.service = service;
            this.identity = identity;
        }
    }

    private final SessionOptions options;
    private final LinkedBlockingQueue<Event> events = new LinkedBlockingQueue<>();
    private final Map<String, Service> services = new ConcurrentHashMap<>();
    final Map<CorrelationID, Sub> subscriptions = new ConcurrentHashMap<>();
    private final Map<CorrelationID, Identity> authorizedIdentities = new ConcurrentHashMap<>();
    private volatile BlpServer server;

    public Session(SessionOptions options) {
        this.options = options;
    }

    SessionOptions options() {
        return options;
    }

    /** Answers travel like over a network: they arrive a little after the call that asked for them returned. */
    private static final java.util.concurrent.ScheduledExecutorService NETWORK = java.util.concurrent.Executors
            .newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "BLPAPI stand-in network");
                t.setDaemon(true);
                return t;
            });
    private static final long LATENCY_MS = 20;

    void deliver(Event.EventType type, Message... messages) {
        Event e = new Event(type, Arrays.asList(messages));
        NETWORK.schedule(() -> events.add(e), LATENCY_MS, TimeUnit.MILLISECONDS);
    }

    static Element element(String name, Map<String, ?> content) {
        return Element.of(name, content);
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> reason(String category, String description) {
        return map("reason", map("source", "sb-standin", "errorCode", 1, "category", category, "description", description));
    }

    /** Starts the session: SessionConnectionUp and SessionStarted, or SessionStartupFailure when no server listens. */
    public boolean startAsync() {
        int attempts = Math.max(1, options.numStartAttempts());
        for (SessionOptions.ServerAddress a : options.getServerAddresses()) {
            BlpServer s = BlpServer.at(a.host(), a.port());
            if (s != null && attempts-- > 0) {
                server = s;
                s.attach(this);
                deliver(Event.EventType.SESSION_STATUS,
                        new Message("SessionConnectionUp", new CorrelationID(), element("SessionConnectionUp",
                                map("server", a.host() + ":" + a.port())), null, null),
                        new Message("SessionStarted", new CorrelationID(), null, null, null));
                return true;
            }
        }
        deliver(Event.EventType.SESSION_STATUS, new Message("SessionStartupFailure", new CorrelationID(),
                element("SessionStartupFailure", reason("IO_ERROR", "Session startup failed: no server at "
                        + options.getServerAddresses()[0].host() + ":" + options.getServerAddresses()[0].port())), null, null));
        return false;
    }

    /**
     * Unlike BLPAPI's start, which blocks until startup succeeds or fails, this returns at once.
     * SessionStarted or SessionStartupFailure still arrives later through nextEvent, so a caller
     * must wait for that event before opening services.
     */
    public boolean start() {
        return startAsync();
    }

    /** The server dropped the session. */
    void terminated(String why) {
        server = null;
        services.clear();
        deliver(Event.EventType.SESSION_STATUS, new Message("SessionTerminated", new CorrelationID(),
                element("SessionTerminated", reason("IO_ERROR", why)), null, null));
    }

    @Override
    public void stop(StopOption option) throws InterruptedException {
        BlpServer s = server;
        if (s != null) {
            s.detach(this);
            terminated("Session stopped");
        }
    }

    public Event nextEvent(long timeoutMillis) throws InterruptedException {
        Event e = events.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        return e != null ? e : new Event(Event.EventType.TIMEOUT, null);
    }

    public Event nextEvent() throws InterruptedException {
        return events.take();
    }

    private BlpServer server() {
        BlpServer s = server;
        if (s == null) {
            throw new IllegalStateException("The session is not started");
        }
        return s;
    }

    public CorrelationID openServiceAsync(String name, CorrelationID correlationID) {
        if (server().offers(name)) {
            services.put(name, new Service(name));
            deliver(Event.EventType.SERVICE_STATUS, new Message("ServiceOpened", correlationID, null, null, null));
        } else {
            deliver(Event.EventType.SERVICE_STATUS, new Message("ServiceOpenFailure", correlationID,
                    element("ServiceOpenFailure", reason("NOT_FOUND", "Service " + name + " not found")), null, null));
        }
        return correlationID;
    }

    public Service getService(String name) {
        Service s = services.get(name);
        if (s == null) {
            throw new NotFoundException("Service " + name + " is not opened");
        }
        return s;
    }

    public Identity createIdentity() {
        return new Identity();
    }

    public void subscribe(SubscriptionList list) {
        subscribe(list, null);
    }

    public void subscribe(SubscriptionList list, Identity identity) {
        for (Subscription s : list) {
            String topic = s.topic();
            String serviceName = topic.startsWith("//") ? topic.substring(0, topic.indexOf('/', topic.indexOf('/', 2) + 1))
                    : options.defaultSubscriptionService();
            if (identity != null && !identity.isAuthorized(null)) {
                deliver(Event.EventType.SUBSCRIPTION_STATUS, new Message("SubscriptionFailure", s.correlationID(),
                        element("SubscriptionFailure", reason("NOT_AUTHORIZED", "The identity is not authorized")), topic, null));
                continue;
            }
            // A correlation id already in the map is silently replaced, whereas BLPAPI's subscribe
            // throws DuplicateCorrelationIDException for a correlation id already in use.
            subscriptions.put(s.correlationID(), new Sub(s, new Service(serviceName), identity));
            deliver(Event.EventType.SUBSCRIPTION_STATUS, new Message("SubscriptionStarted", s.correlationID(),
                    element("SubscriptionStarted", map("exceptions", new ArrayList<Object>(), "streamIds", List.of("1"))),
                    topic, null));
        }
    }

    public void resubscribe(SubscriptionList list) {
        for (Subscription s : list) {
            Sub old = subscriptions.get(s.correlationID());
            subscriptions.put(s.correlationID(), new Sub(s, old != null ? old.service : new Service(options.defaultSubscriptionService()),
                    old != null ? old.identity : null));
            deliver(Event.EventType.SUBSCRIPTION_STATUS, new Message("SubscriptionStarted", s.correlationID(),
                    element("SubscriptionStarted", map("exceptions", new ArrayList<Object>())), s.topic(), null));
        }
    }

    public void unsubscribe(SubscriptionList list) {
        for (Subscription s : list) {
            if (subscriptions.remove(s.correlationID()) != null) {
                deliver(Event.EventType.SUBSCRIPTION_STATUS, new Message("SubscriptionTerminated", s.correlationID(),
                        element("SubscriptionTerminated", map("reason", map("errorCode", 0, "description",
                                "Subscription cancelled by the client"))), s.topic(), null));
            }
        }
    }

    public int subscriptionStatus(CorrelationID correlationID) {
        if (!subscriptions.containsKey(correlationID)) {
            throw new NotFoundException("No subscription for " + correlationID);
        }
        // Any subscription the session still holds is reported as SUBSCRIBED, even before its
        // SubscriptionStarted event has been delivered, whereas BLPAPI reports the subscription's
        // actual state.
        return SubscriptionStatus.SUBSCRIBED.intValue();
    }

    public CorrelationID sendRequest(Request request, CorrelationID correlationID) {
        return sendRequest(request, null, correlationID);
    }

    public CorrelationID sendRequest(Request request, Identity identity, CorrelationID correlationID) {
        // The correlation id is not checked against ids already in use; BLPAPI throws
        // DuplicateCorrelationIDException for an id that is still active.
        CorrelationID cid = correlationID != null ? correlationID : new CorrelationID();
        server().answer(this, request, identity, cid);
        return cid;
    }

    public CorrelationID sendAuthorizationRequest(Request request, Identity identity, CorrelationID correlationID) {
        return sendRequest(request, identity, correlationID);
    }

    /** Asks the server for a token for the application of the authentication options. */
    public CorrelationID generateToken() throws InterruptedException {
        CorrelationID cid = new CorrelationID();
        String app = null;
        String opts = options.authenticationOptions();
        if (opts != null) {
            for (String part : opts.split(";")) {
                if (part.startsWith("ApplicationName=")) {
                    app = part.substring("ApplicationName=".length());
                }
            }
        }
        String token = app != null ? server().tokenFor(app) : null;
        if (token != null) {
            deliver(Event.EventType.TOKEN_STATUS, new Message("TokenGenerationSuccess", cid,
                    element("TokenGenerationSuccess", map("token", token)), null, null));
        } else {
            deliver(Event.EventType.TOKEN_STATUS, new Message("TokenGenerationFailure", cid,
                    element("TokenGenerationFailure", reason("NO_AUTH", "No application " + app)), null, null));
        }
        return cid;
    }

    /** Authorizes a user by token: AuthorizationSuccess or AuthorizationFailure as an authorization status. */
    public CorrelationID generateAuthorizedIdentity(AuthOptions authOptions) {
        CorrelationID cid = new CorrelationID();
        Identity id = new Identity();
        if (server().authorizeToken(authOptions.token().token(), id)) {
            authorizedIdentities.put(cid, id);
            deliver(Event.EventType.AUTHORIZATION_STATUS, new Message("AuthorizationSuccess", cid, null, null, null));
        } else {
            deliver(Event.EventType.AUTHORIZATION_STATUS, new Message("AuthorizationFailure", cid,
                    element("AuthorizationFailure", reason("NO_AUTH", "Invalid user token")), null, null));
        }
        return cid;
    }

    public Identity getAuthorizedIdentity(CorrelationID correlationID) {
        Identity id = authorizedIdentities.get(correlationID);
        if (id == null) {
            throw new NotFoundException("No authorized identity for " + correlationID);
        }
        return id;
    }
}
