// Stand-in for the Forexster API's ConnectionStatus: the state of one API session.
package com.forexster.api;

public class ConnectionStatus {
    private final boolean connected;
    private final long clockSkewMillis;
    private final int roundTripMillis;
    private final long nextAttempt;
    private final Throwable disconnectCause;

    ConnectionStatus(boolean connected, long clockSkewMillis, int roundTripMillis, long nextAttempt, Throwable disconnectCause) {
        this.connected = connected;
        this.clockSkewMillis = clockSkewMillis;
        this.roundTripMillis = roundTripMillis;
        this.nextAttempt = nextAttempt;
        this.disconnectCause = disconnectCause;
    }

    public boolean isConnected() {
        return connected;
    }

    public long getClockSkewMillis() {
        return clockSkewMillis;
    }

    public int getRoundTripMillis() {
        return roundTripMillis;
    }

    /** When the API tries to connect again (epoch milliseconds), or 0. */
    public long getNextAttempt() {
        return nextAttempt;
    }

    public Throwable getDisconnectCause() {
        return disconnectCause;
    }

    @Override
    public String toString() {
        return connected ? "CONNECTED" : "DISCONNECTED" + (disconnectCause == null ? "" : " (" + disconnectCause.getMessage() + ")");
    }
}
