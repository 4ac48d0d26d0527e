// Stand-in for XCAPI's session: a login to the ticker plant at an address.
package com.exegy.xcapi;

public abstract class XCSessionBase extends XCObject {
    final TickerPlant plant;
    final Object listener;
    private volatile boolean open;

    XCSessionBase(String address, String username, String password, Object listener) throws XCException {
        TickerPlant p = TickerPlant.at(address);
        if (p == null) {
            throw new XCException("Cannot connect to ticker plant at " + address);
        }
        if (!p.login(username, password)) {
            throw new XCException("Login refused for user " + username);
        }
        this.plant = p;
        this.listener = listener;
        this.open = true;
        XCEventSessionStatus status = new XCEventSessionStatus();
        status.object = this;
        plant.deliver(listener, status);
    }

    boolean isOpen() {
        return open && !plant.isClosed();
    }

    public String getClientVersion() {
        return "sb-standin-1.0";
    }

    public String getServerVersion() {
        return plant.version();
    }

    public void close() {
        open = false;
        plant.detach(this);
    }
}
