/*
 * Keeps a registry of per-thread CPU time entries keyed by thread id, with subclasses supplying
 * the entries and ids. unregisterThread removes the entry under the id gettid returns, so the
 * unregistering call must come where gettid gives the id the entry was registered under, as main
 * does by unregistering within each thread. getEntries refreshes every entry and drops those whose
 * update returns false.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.runtime.plaf.JavaThreadStats;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ThreadStats {

    public static abstract class Entry {

        private final String name;
        private final long tid;

        public Entry(String name, long tid) {
            super();
            this.name = name;
            this.tid = tid;
        }

        /**
         * @return the thread id
         */
        public long gettid() {
            return tid;
        }

        /** @return user cpu time in nanoseconds. */
        public abstract long getUserTimeNS();

        /** @return system cpu time in nanoseconds. */
        public abstract long getSystemTimeNS();

        public final String getName() { return name; }

        @Override
        public String toString() {
            // Times print in microseconds: 2,500,000 ns shows as 2500.
            return "ThreadStats.Entry[name="+getName()+"; tid="+tid+"; user="+
                getUserTimeNS() / 1000L + "; system=" + (getSystemTimeNS() / 1000L)+"]";
        }

        protected abstract void close();

        /**
         * @return false if the entry should be dropped.
         */
        protected abstract boolean update();
    }

    public static void main(String[] args) {
        final ThreadStats stats = new JavaThreadStats();
        stats.registerThread("Main");

        // Three workers sleep 3 s, busy-wait 5 s, then unregister, while main prints ten times at
        // 1 s intervals, so the output shows the idle phase, the busy phase from about 3 s to 8 s,
        // and the threads dropping out.
        for (int i=0; i<3; ++i) {
            final int count = i;
            new Thread() {
                @Override
                public void run() {
                    stats.registerThread("Thread #"+count);
                    try {
                        Util.sleep(3000);
                        long start = System.currentTimeMillis();
                        // busy-wait to accumulate cpu time
                        while (System.currentTimeMillis() - start < 5000){};
                    } finally {
                        stats.unregisterThread();
                    }
                }
            }.start();
        }
        System.out.println("ThreadStats: "+stats.getClass().getName());
        for (int i=0; i<10; ++i) {
            System.out.println("Threads:");
            for (Entry entry : stats.getEntries()) {
                System.out.println("  - "+entry);
            }
            Util.sleep(1000);
        }
    }

    private Map<Long,Entry> threads;

    protected ThreadStats() {
        threads = new ConcurrentHashMap<Long, Entry>();
        gettid();
    }
    
    public Collection<Entry> getEntries() {
        Collection<Entry> entries = threads.values();
        // Removing through the values view of a ConcurrentHashMap removes from the map; the
        // returned collection is that live view.
        for (Iterator<Entry> it = entries.iterator(); it.hasNext(); ) {
            if (! it.next().update()) {
                it.remove();
            }
        }
        return entries;
    }

    public Entry registerThread(String name) {
        Entry entry = createEntry(name);
        Msg.debug2("register thread: {0} tid: {1}", name, entry.tid);
        // A second registration under the same id replaces the earlier entry in the map.
        threads.put(new Long(entry.tid), entry);
        return entry;
    }

    public Entry unregisterThread() {
        Long tid = gettid();
        // Only an entry that is found here is closed.
        Entry entry = threads.remove(tid);
        if (entry == null) {
            Msg.debug("Attempted to unregister thread {0}, which has not been registered", tid);
        } else {
            Msg.debug2("unregister thread: {0} tid: {1}", entry.name, tid);
            entry.close();
        }
        return entry;
    }

    public int numThreads() {
        return threads.size();
    }

    protected abstract Entry createEntry(String name);

    protected abstract long gettid();

    protected abstract long getpid();

    public abstract int getThreadCount();

}
