// Stand-in for com.tibco.ftl.TibMap of the FTL Java client: a key/value map of the persistence store, values being
// messages; an operation given a lock takes it first.
package com.tibco.ftl;

public class TibMap {
    private final Realm realm;
    private final String endpoint;
    private final String name;
    private volatile boolean closed;

    TibMap(Realm realm, String endpoint, String name) {
        this.realm = realm;
        this.endpoint = endpoint;
        this.name = name;
    }

    private void check() throws FTLException {
        if (closed) {
            throw new FTLException(String.format("Map '%s' has been closed", name));
        }
        realm.check();
    }

    public void set(String key, Message value) throws FTLException {
        set(key, value, null);
    }

    public void set(String key, Message value, TibLock lock) throws FTLException {
        check();
        realm.server.mapSet(endpoint, name, key, value, lock);
    }

    /** @return a copy of the value, or null when the key has none */
    public Message get(String key) throws FTLException {
        return get(key, null);
    }

    public Message get(String key, TibLock lock) throws FTLException {
        check();
        return realm.server.mapGet(endpoint, name, key, lock);
    }

    public void remove(String key) throws FTLException {
        remove(key, null);
    }

    public void remove(String key, TibLock lock) throws FTLException {
        check();
        realm.server.mapRemove(endpoint, name, key, lock);
    }

    public TibMapIterator createIterator(TibProperties properties) throws FTLException {
        return createIterator(null, properties);
    }

    /** An iterator over the entries as they are now, in key order. */
    public TibMapIterator createIterator(TibLock lock, TibProperties properties) throws FTLException {
        check();
        return new TibMapIterator(realm.server.mapEntries(endpoint, name, lock));
    }

    public void close() throws FTLException {
        closed = true;
    }
}
