// Stand-in for com.tibco.ftl.TibLock of the FTL Java client: a named lock of the persistence store, taken by the map
// operations given it and held until returned.
package com.tibco.ftl;

public class TibLock {
    final Realm realm;
    final String name;
    private volatile boolean destroyed;

    TibLock(Realm realm, String name) {
        this.realm = realm;
        this.name = name;
    }

    void check() throws FTLException {
        if (destroyed) {
            throw new FTLException(String.format("Lock '%s' has been destroyed", name));
        }
        realm.check();
    }

    public void returnLock() throws FTLException {
        check();
        realm.server.release(this);
    }

    public void destroy() throws FTLException {
        realm.server.release(this);
        destroyed = true;
    }
}
