package com.melnodor.sb.client;

/**
 * Settings of a client socket connection. The setters return this, so settings can be chained:
 * {@code new ClientSettings(false).setTcpNoDelay(true).setOpenTimeoutMS(1000)}.
 */
public class ClientSettings {
    private final boolean haMode;
    private boolean tcpNoDelay = false;
    private long openTimeoutMS = 0;

    /**
     * @param haMode whether the connection is to a server of a high-availability pair: then a write that times out
     *        fails instead of waiting on
     */
    public ClientSettings(boolean haMode) {
        this.haMode = haMode;
    }

    public boolean isHaMode() {
        return haMode;
    }

    /**
     * Sets whether the socket sends small packets at once (TCP_NODELAY).
     */
    public ClientSettings setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
        return this;
    }

    public boolean getTcpNoDelay() {
        return tcpNoDelay;
    }

    /**
     * Sets the time to wait for the connection to open and for a write to go through; 0 waits without limit.
     */
    public ClientSettings setOpenTimeoutMS(long openTimeoutMS) {
        this.openTimeoutMS = openTimeoutMS;
        return this;
    }

    public long getOpenTimeoutMS() {
        return openTimeoutMS;
    }
}
