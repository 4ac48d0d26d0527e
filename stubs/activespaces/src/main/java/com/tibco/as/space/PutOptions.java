// Stand-in for ActiveSpaces' put options: forget (return no previous value), route, lock/unlock the tuple, lock wait,
// time to live (ms).
package com.tibco.as.space;

public final class PutOptions {
    boolean forget;
    boolean route;
    boolean lock;
    boolean unlock;
    long lockWait;
    long ttl;

    private PutOptions() {
    }

    public static PutOptions create() {
        return new PutOptions();
    }

    public PutOptions setForget(boolean forget) {
        this.forget = forget;
        return this;
    }

    public PutOptions setRoute(boolean route) {
        this.route = route;
        return this;
    }

    public PutOptions setLock(boolean lock) {
        this.lock = lock;
        return this;
    }

    public PutOptions setUnlock(boolean unlock) {
        this.unlock = unlock;
        return this;
    }

    public PutOptions setLockWait(long millis) {
        this.lockWait = millis;
        return this;
    }

    public PutOptions setTTL(long millis) {
        this.ttl = millis;
        return this;
    }
}
