// Stand-in for com.tibco.ftl.Subscriber of the FTL Java client: receives the messages of its endpoint that its
// content matcher admits, through its durable when it names one, on the event queue it is added to.
package com.tibco.ftl;

public class Subscriber {
    final Realm realm;
    final String endpoint;
    final ContentMatcher matcher;
    final boolean explicitAck;
    RealmServer.Durable durable;
    volatile EventQueue queue;

    Subscriber(Realm realm, String endpoint, ContentMatcher matcher, boolean explicitAck) {
        this.realm = realm;
        this.endpoint = endpoint;
        this.matcher = matcher;
        this.explicitAck = explicitAck;
    }

    /** Messages arriving while the subscriber is on no event queue are lost, unless its durable keeps them. */
    void deliver(Message message) {
        EventQueue q = queue;
        if (q != null) {
            q.post(this, message);
        }
    }

    public void close() throws FTLException {
        EventQueue q = queue;
        if (q != null) {
            q.removeSubscriber(this);
        }
        realm.server.remove(this);
    }
}
