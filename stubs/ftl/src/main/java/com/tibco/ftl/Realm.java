// Stand-in for com.tibco.ftl.Realm of the FTL Java client: an application's connection to a realm server, which
// makes its publishers, subscribers, event queues, messages, content matchers, maps and locks.
package com.tibco.ftl;

public class Realm {
    final RealmServer server;
    private final String serverUrl;
    volatile boolean closed;
    private volatile NotificationHandler notificationHandler;

    Realm(RealmServer server, String serverUrl) {
        this.server = server;
        this.serverUrl = serverUrl;
    }

    void check() throws FTLException {
        if (closed) {
            throw new FTLException("The realm connection has been closed");
        }
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setNotificationHandler(NotificationHandler handler) throws FTLException {
        check();
        this.notificationHandler = handler;
    }

    public Publisher createPublisher(String endpoint) throws FTLException {
        check();
        return new Publisher(this, endpointName(endpoint));
    }

    public Subscriber createSubscriber(String endpoint, ContentMatcher matcher) throws FTLException {
        return createSubscriber(endpoint, matcher, null);
    }

    /**
     * @param properties com.tibco.ftl.client.durable.name (a standard durable keeps the messages while the subscriber
     *        is away), com.tibco.ftl.client.subscriber.explicitack (its messages stay unacknowledged until
     *        {@link Message#acknowledge()})
     */
    public Subscriber createSubscriber(String endpoint, ContentMatcher matcher, TibProperties properties)
        throws FTLException {
        check();
        Subscriber s = new Subscriber(this, endpointName(endpoint), matcher,
            TibProperties.isTrue(properties, "com.tibco.ftl.client.subscriber.explicitack"));
        server.add(s, TibProperties.string(properties, "com.tibco.ftl.client.durable.name"));
        return s;
    }

    private static String endpointName(String endpoint) throws FTLException {
        if (endpoint == null || endpoint.isEmpty()) {
            throw new FTLException("An endpoint name is required");
        }
        return endpoint;
    }

    public EventQueue createEventQueue() throws FTLException {
        return createEventQueue(null);
    }

    /** @param properties com.tibco.ftl.client.inline: the listener runs in the dispatching thread, as it always does here */
    public EventQueue createEventQueue(TibProperties properties) throws FTLException {
        check();
        return new EventQueue(this);
    }

    /** A message of the format; a null format gives a message of an unnamed format. */
    public Message createMessage(String format) {
        return new Message(format);
    }

    public ContentMatcher createContentMatcher(String matcher) throws FTLException {
        check();
        return new ContentMatcher(matcher);
    }

    public TibMap createMap(String endpoint, String name, TibProperties properties) throws FTLException {
        check();
        server.createMap(endpointName(endpoint), name);
        return new TibMap(this, endpoint, name);
    }

    public void removeMap(String endpoint, String name, TibProperties properties) throws FTLException {
        check();
        server.removeMap(endpointName(endpoint), name);
    }

    public TibLock createLock(String name, TibProperties properties) throws FTLException {
        check();
        if (name == null || name.isEmpty()) {
            throw new FTLException("A lock name is required");
        }
        return new TibLock(this, name);
    }

    /** Closes the connection: its subscribers end, its locks are returned and its group memberships left. */
    public void close() throws FTLException {
        if (!closed) {
            closed = true;
            server.closed(this);
        }
    }
}
