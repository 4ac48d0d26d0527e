// Stand-in for com.tibco.ftl.Publisher of the FTL Java client: sends messages to the subscribers and durables of its
// endpoint in its realm.
package com.tibco.ftl;

public class Publisher {
    private final Realm realm;
    private final String endpoint;
    private volatile boolean closed;

    Publisher(Realm realm, String endpoint) {
        this.realm = realm;
        this.endpoint = endpoint;
    }

    public void send(Message message) throws FTLException {
        check();
        realm.server.publish(endpoint, message);
    }

    public void send(Message[] messages, int count) throws FTLException {
        check();
        for (int i = 0; i < count; ++i) {
            realm.server.publish(endpoint, messages[i]);
        }
    }

    private void check() throws FTLException {
        if (closed) {
            throw new FTLException("The publisher has been closed");
        }
        realm.check();
    }

    public void close() throws FTLException {
        closed = true;
    }
}
