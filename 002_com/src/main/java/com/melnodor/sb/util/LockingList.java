package com.melnodor.sb.util;

import java.util.concurrent.locks.Lock;

/**
 * Locks that tell their owner when a thread is about to wait for them and when it has them.
 */
public final class LockingList {

    private LockingList() {
    }

    public interface Lockee extends Lock {
        /** Called before the lock is taken. */
        void beforeLock();

        /** Called once the lock is held. */
        void afterLock();
    }
}
