package com.melnodor.sb.runtime.stats;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This is a class to hold an AVERAGE statistic, using the algorithm:
 *
 * average = (1 - NEWWEIGHT) * average + NEWWEIGHT * newValue
 */
public class MovingAverage implements Serializable {

    private static final double NEWWEIGHT = 0.25;
    
    private final AtomicLong value;

    public MovingAverage(long initialValue) {
        value = new AtomicLong(initialValue);
    }

    /**
     * Retries until no other thread changed the value between the read and the compare-and-set, so
     * concurrent updates are never lost.
     */
    public void update(long nextValue) {
        long current;
        long next;
        do {
            current = value.get();
            // For example, an average of 100 and a new value of 200 give 125. The cast truncates
            // toward zero.
            next = (long) ((1 - NEWWEIGHT) * current + NEWWEIGHT * nextValue);
        } while (!value.compareAndSet(current, next));
    }
    
    public long get() {
        return value.get();
    }
}
