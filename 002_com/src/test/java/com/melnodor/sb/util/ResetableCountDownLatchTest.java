/*
 * Checks a count-1 latch in three ways: a timed await runs out, and reset with
 * ReleaseBlockedThreads wakes a thread already waiting and makes its await return true. Then
 * countDown returns true only for the step that reaches zero, after which await returns at once.
 */
package com.melnodor.sb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The latch producers wait on until a queue consumer has processed data.
 */
public class ResetableCountDownLatchTest {

    @Test(timeout = 10000)
    public void resetReleasesWaitersAndCountDownReportsTheLastStep() throws Exception {
        final ResetableCountDownLatch latch = new ResetableCountDownLatch(1);
        // The count is still 1, so the timed await returns false after 10 ms.
        assertFalse(latch.await(10, TimeUnit.MILLISECONDS));

        // A one-element array lets the lambda pass its result back to the test thread.
        final boolean[] released = new boolean[1];
        Thread waiter = new Thread(() -> {
            try {
                released[0] = latch.await(1, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                // leaves released false
            }
        });
        waiter.start();
        // Spins until the waiter is blocked in its timed await, so the reset hits a thread that is
        // actually waiting.
        while (waiter.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(1);
        }
        latch.reset(1, ResetableCountDownLatch.ResetBehavior.ReleaseBlockedThreads);
        waiter.join();
        assertTrue(released[0]);
        // The reset set the count back to 1.
        assertEquals(1, latch.getCount());

        assertTrue(latch.countDown());
        // The count is already zero, so this second countDown reports false.
        assertFalse(latch.countDown());
        latch.await();
    }
}
