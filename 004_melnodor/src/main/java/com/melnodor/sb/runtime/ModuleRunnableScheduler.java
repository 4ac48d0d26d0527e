package com.melnodor.sb.runtime;

import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Gives code running outside a module a way to reach that module: run work under its lock, read
 * its path and settings, and check for errors.
 */
public interface ModuleRunnableScheduler {

    /**
     * Ask for an outside action to be performed while the lock of the current
     * module is guaranteed to be held.
     * @param action the runnable function to be scheduled to run in the current module.
     */
    void schedule(ModuleRunnable action);

    /**
     * Get the current enclosing module's lock, which must be held when making any
     * modifications to the enclosing module.
     */
    ReentrantLock getLock();

    Path getPath();

    /**
     * Each call returns a new tuple id.
     */
    long incrementTupleId();

    MemoryStats getMemoryStats();

    TransactionIsolationLevel getTransactionIsolationLevel();

    void checkExceptions() throws EvalException;
}
