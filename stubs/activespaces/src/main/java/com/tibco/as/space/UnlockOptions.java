// Stand-in for ActiveSpaces' unlock options: lock wait (ms).
package com.tibco.as.space;

public final class UnlockOptions {
    long lockWait;

    private UnlockOptions() {
    }

    public static UnlockOptions create() {
        return new UnlockOptions();
    }

    public UnlockOptions setLockWait(long millis) {
        this.lockWait = millis;
        return this;
    }
}
