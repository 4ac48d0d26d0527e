package com.melnodor.sb.util;

import java.util.concurrent.TimeUnit;

/**
 * A count-down latch, as {@link java.util.concurrent.CountDownLatch}, whose count can be set again: threads wait
 * until the count reaches zero or the latch is reset.
 */
public class ResetableCountDownLatch {

    /** What a reset does to the threads waiting on the latch. */
    public enum ResetBehavior {
        /** The threads waiting when the latch is reset return from their wait. */
        ReleaseBlockedThreads
    }

    private long count;
    /** Advances whenever the waiting threads are released, so each waiter knows when its wait is over. */
    private long generation;

    public ResetableCountDownLatch(int count) {
        if (count < 0) {
            throw new IllegalArgumentException("count < 0");
        }
        this.count = count;
    }

    public synchronized long getCount() {
        return count;
    }

    /**
     * Decrements the count, releasing the waiting threads when it reaches zero.
     *
     * @return true for the call that brought the count to zero, false for every other
     */
    public synchronized boolean countDown() {
        if (count == 0) {
            return false;
        }
        if (--count == 0) {
            release();
            return true;
        }
        return false;
    }

    /**
     * Sets the count to a new value.
     */
    public synchronized void reset(int newCount, ResetBehavior behavior) {
        if (newCount < 0) {
            throw new IllegalArgumentException("count < 0");
        }
        count = newCount;
        if (behavior == ResetBehavior.ReleaseBlockedThreads) {
            release();
        }
    }

    private void release() {
        ++generation;
        notifyAll();
    }

    /**
     * Waits until the count reaches zero or the waiting threads are released.
     */
    public synchronized void await() throws InterruptedException {
        final long gen = generation;
        while (count > 0 && gen == generation) {
            wait();
        }
    }

    /**
     * Waits at most the given time until the count reaches zero or the waiting threads are released.
     *
     * @return false if the time ran out first
     */
    public synchronized boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        final long gen = generation;
        final long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (count > 0 && gen == generation) {
            final long left = deadline - System.nanoTime();
            if (left <= 0) {
                return false;
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return true;
    }
}
