package com.melnodor.sb.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.runtime.plaf.JavaThreadStats;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * ThreadStats keeps the CPU times of the threads registered with it: a busy thread shows its time,
 * a thread that unregisters or dies is dropped.
 */
public class ThreadStatsTest {

    private static ThreadStats.Entry find(ThreadStats stats, String name) {
        for (ThreadStats.Entry e : stats.getEntries()) {
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return null;
    }

    private static Thread busy(ThreadStats stats, String name, CountDownLatch spun, CountDownLatch release, boolean unregister) {
        Thread t = new Thread(() -> {
            stats.registerThread(name);
            java.lang.management.ThreadMXBean mx = java.lang.management.ManagementFactory.getThreadMXBean();
            long end = mx.getCurrentThreadCpuTime() + 200000000L;
            while (mx.getCurrentThreadCpuTime() < end) {
                // spin until this thread has used 200 ms of CPU time, however busy the machine is
            }
            spun.countDown();
            try {
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (unregister) {
                stats.unregisterThread();
            }
        });
        t.start();
        return t;
    }

    @Test
    public void registeredThreadsShowTheirCpuTimeUntilTheyGo() throws Exception {
        ThreadStats stats = new JavaThreadStats();
        stats.registerThread("main");
        CountDownLatch spun = new CountDownLatch(2);
        CountDownLatch release = new CountDownLatch(1);
        Thread leaving = busy(stats, "leaving", spun, release, true);
        Thread dying = busy(stats, "dying", spun, release, false);
        assertTrue(spun.await(30, TimeUnit.SECONDS));
        assertEquals(3, stats.numThreads());
        ThreadStats.Entry e = find(stats, "leaving");
        assertTrue(e.toString(), e.getUserTimeNS() + e.getSystemTimeNS() >= 100000000L);
        assertEquals(leaving.getId(), e.gettid());

        release.countDown();
        leaving.join();
        dying.join();
        assertNull(find(stats, "leaving"));
        // a thread that ended without unregistering is dropped when the entries are read
        assertNull(find(stats, "dying"));
        assertEquals(1, stats.getEntries().size());
        assertEquals("main", stats.unregisterThread().getName());
        assertNull(stats.unregisterThread());
    }
}
