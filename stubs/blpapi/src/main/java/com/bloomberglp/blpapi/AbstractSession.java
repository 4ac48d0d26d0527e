// Stand-in for BLPAPI's AbstractSession: how a session stops.
package com.bloomberglp.blpapi;

public abstract class AbstractSession {
    public enum StopOption {
        SYNC, ASYNC
    }

    public abstract void stop(StopOption option) throws InterruptedException;
}
