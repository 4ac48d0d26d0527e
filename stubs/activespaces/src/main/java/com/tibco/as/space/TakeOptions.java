// Stand-in for ActiveSpaces' take options: forget (return no value), route, lock/unlock, lock wait.
package com.tibco.as.space;

/**
 * Only forget and unlock take effect here; the library acts on all five.
 */
public final class TakeOptions {
    boolean forget;
    boolean route;
    boolean lock;
    boolean unlock;
    long lockWait;

    private TakeOptions() {
    }

    public static TakeOptions create() {
        return new TakeOptions();
    }

    public TakeOptions setForget(boolean forget) {
        this.forget = forget;
        return this;
    }

    public TakeOptions setRoute(boolean route) {
        this.route = route;
        return this;
    }

    public TakeOptions setLock(boolean lock) {
        this.lock = lock;
        return this;
    }

    public TakeOptions setUnlock(boolean unlock) {
        this.unlock = unlock;
        return this;
    }

    public TakeOptions setLockWait(long millis) {
        this.lockWait = millis;
        return this;
    }
}
