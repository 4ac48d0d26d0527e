/*
 * Reports per-thread CPU time and the JVM's live thread count through the platform ThreadMXBean,
 * as the ThreadStats implementation for a plain JVM. Construction fails unless the JVM supports
 * thread CPU timing and turns that timing on if it is off. Each entry takes its thread id when it
 * is created and reloads its user and system times from the bean on every update.
 */
package com.melnodor.sb.runtime.plaf;

import com.melnodor.sb.runtime.ThreadStats;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class JavaThreadStats extends ThreadStats {
    private final ThreadMXBean mxbean = ManagementFactory.getThreadMXBean();

    public JavaThreadStats() {
        // Without this support the bean returns -1 for every thread time, so each entry's update
        // would always fail.
        if (!mxbean.isThreadCpuTimeSupported()) {
            throw new UnsupportedOperationException(Msg.format("{0} does not support measuring of CPU Time",
                    new Object[]{mxbean.getClass().getName()}));
        }
        if (!mxbean.isThreadCpuTimeEnabled()) {
            mxbean.setThreadCpuTimeEnabled(true);
        }
    }

    private class JavaEntry extends ThreadStats.Entry {
        private long systemTimeNS;
        private long userTimeNS;
        public JavaEntry(String name) {
            // The id comes from the thread that constructs the entry, so an entry must be created
            // on the thread it is meant to measure.
            super(name, JavaThreadStats.this.gettid());
        }
        protected void close() {
        }
        public long getSystemTimeNS() {
            return systemTimeNS;
        }
        public long getUserTimeNS() {
            return userTimeNS;
        }
        protected boolean update() {
            long ut = mxbean.getThreadUserTime(gettid());
            // System time is derived as total CPU time minus user time; for example, 900 ns CPU
            // and 600 ns user give 300 ns system.
            long st = mxbean.getThreadCpuTime(gettid()) - ut;
            userTimeNS = ut;
            systemTimeNS = st;

            // ThreadMXBean reports -1 user time for a thread that is no longer alive or when CPU
            // timing is disabled, and this returns false in that case.
            return userTimeNS != -1L;
        }
    }

    protected Entry createEntry(String name) {
        return new JavaEntry(name);
    }

    protected long gettid() {
        return Thread.currentThread().getId();
    }

    protected long getpid() {
        return Util.getpid();
    }

    public int getThreadCount() {
        return mxbean.getThreadCount();
    }
}
