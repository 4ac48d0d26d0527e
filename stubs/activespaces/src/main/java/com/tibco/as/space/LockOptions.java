// Stand-in for ActiveSpaces' lock options: forget (return no value), lock wait (ms).
package com.tibco.as.space;

public final class LockOptions {
    boolean forget;
    long lockWait;

    private LockOptions() {
    }

    public static LockOptions create() {
        return new LockOptions();
    }

    public LockOptions setForget(boolean forget) {
        this.forget = forget;
        return this;
    }

    public LockOptions setLockWait(long millis) {
        this.lockWait = millis;
        return this;
    }
}
