/*
 * Keeps one SyncThread per Path for a ParallelModule and creates each lazily the first time its
 * path is asked for. Suspend, resume, shutdown, stat snapshots and status reports are fanned out
 * to every stored thread while the map's lock is held. The thread for the module's own path is
 * created in the constructor and receives every task scheduled directly on the manager. The
 * remaining ModuleRunnableScheduler queries (isolation level, tuple ids, memory stats, lock,
 * exception check) are passed straight to the module.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Cancellable;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manages all SyncThreads for a module, one per path. Tasks scheduled directly on the manager
 * run on the default SyncThread of the module's own path.
 */
public class SyncThreadManager implements ModuleRunnableScheduler {
    private final ParallelModule module;
    // map Path to SyncThread
    private final Map<Path, SyncThread> syncThreads =
        Collections.synchronizedMap(new HashMap<Path, SyncThread>());
    /**
     * Set by shutdownAndJoin only after every thread has been shut down and joined, so isDone
     * turns true only once the whole shutdown loop has finished.
     */
    private final AtomicBoolean done = new AtomicBoolean(false);
    private final SyncThread defaultSyncThread; // the default sync thread for this manager

    public SyncThreadManager(ParallelModule module) {
        this.module = module;
        // getSyncThread both creates and registers this thread, so the default thread is also in
        // syncThreads and takes part in every fan-out call below.
        defaultSyncThread = getSyncThread(module.getPath());
    }

    @Override
    public TransactionIsolationLevel getTransactionIsolationLevel() {
        return module.getTransactionIsolationLevel();
    }

    public SyncThread getSyncThread(Path path) {
        // The lookup and the put happen under one lock so that two callers asking for the same new
        // path get the same SyncThread rather than each creating one.
        synchronized (syncThreads) {
            SyncThread st = syncThreads.get(path);
            if (st == null) {
                Msg.debug2("{0}: Creating syncthread for: {1}", module.getPath(), path);
                st = new SyncThread(module, path);
                syncThreads.put(path, st);
            }
            return st;
        }
    }

    public boolean suspendSyncThread() {
        boolean suspended = false;
        synchronized (syncThreads) {
            for (SyncThread st : syncThreads.values()) {
                // With |= every thread is still visited, because there is no short-circuit, and
                // the result is true if at least one thread reports suspension; an empty map
                // yields false.
                suspended |= st.suspendSyncThread();
            }
        }
        return suspended;
    }

    public void resumeSyncThread() {
        synchronized (syncThreads) {
            for (SyncThread st : syncThreads.values()) {
                st.resumeSyncThread();
            }
        }
    }

    public void shutdownAndJoin() {
        synchronized (syncThreads) {
            for (SyncThread st : syncThreads.values()) {
                // Threads are joined one after another while the map lock is held, so a concurrent
                // getSyncThread call blocks until the whole shutdown is complete.
                st.shutdownAndJoin();
            }
            done.set(true);
        }
    }

    public boolean isDone() {
        return done.get();
    }

    public void createStatSnapshot(StatSnapshot snapshot) throws TupleException {
        synchronized (syncThreads) {
            for (SyncThread st : syncThreads.values()) {
                st.createStatSnapshot(snapshot);
            }
        }
    }

    // schedule a task now on the default sync thread
    @Override
    public void schedule(ModuleRunnable runnable) {
        defaultSyncThread.schedule(runnable);
    }

    // Schedule a task after a delay.
    public void schedule(Timestamp msecs, ModuleRunnable runnable) {
        defaultSyncThread.schedule(msecs, runnable);
    }

    public Cancellable scheduleCancellable(Timestamp msecs, ModuleRunnable runner) {
        return defaultSyncThread.scheduleCancellable(msecs, runner);
    }

    public boolean isSyncThread(Thread currentThread) {
        // containsValue compares the given Thread with each stored SyncThread using equals, so
        // this is true only when the caller passes a thread object that is one of the manager's
        // own threads.
        return syncThreads.containsValue(currentThread);
    }

    public void schedulerStatus(List<String> result) {
        synchronized (syncThreads) {
            for (SyncThread st : syncThreads.values()) {
                result.add(st.schedulerStatus());
            }
        }
    }

    @Override
    public Path getPath() {
        return defaultSyncThread.getPath();
    }

    public List<SyncThread> syncThreads() {
        synchronized (syncThreads) {
            // Iterating a synchronizedMap's values needs the map lock, which the other loops here
            // hold; this copy lets callers iterate the threads without holding it.
            return new ArrayList<SyncThread>(syncThreads.values());
        }
    }

    @Override
    public long incrementTupleId() {
        return module.incrementTupleId();
    }

    @Override
    public MemoryStats getMemoryStats() {
        return module.getMemoryStats();
    }

    @Override
    public ReentrantLock getLock() {
        return module.getLock();
    }

    @Override
    public void checkExceptions() throws EvalException {
        module.checkExceptions();
    }
}
