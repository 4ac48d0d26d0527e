package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

/**
 * Extension to the superclass which assumes that there are many simultaneous cursors
 * being made against an application.  It is thread safe to use the cursors in unrelated
 * threads, as long as the cursors are not part of related transactions.
 *
 * Related transactions are understood and protected against.
 *
 */
public class SynchronizedMaterializationManager extends MaterializationManager
{
    /**
     * One monitor guards register and unregister calls and is the object waited on in
     * materializeOrBlock.
     */
    protected Object lock = new Object();
    /**
     * Set the first time a thread blocks; until then unregistering skips the notify. Volatile
     * because it is read outside the lock in materializeOrBlock.
     */
    private volatile boolean everMayHaveDeadlocked = false;

    public SynchronizedMaterializationManager(RuntimeTableImpl<?> runtimeTable)
    {
        super(runtimeTable);
    }

    /**
     * No module lock check here; this class serializes through its own lock instead.
     */
    @Override
    protected void checkModuleLockSynchronized() {}

    @Override
    protected void checkUpstreamMaterialization()
    {
        // Materializes only the cursors that belong to the calling thread's deadlock node.
        materializeCursorsForDeadlockNode(DeadlockNode.getCurrentNode());
    }

    @Override
    protected void notifyWaitersOfMaterialization()
    {
        synchronized (lock)
        {
            lock.notifyAll();
        }
    }
    /**
     * A cursor that returns no rows and carries only the deadlock node of its last reset, so
     * direct table access can be registered like a query.
     */
    private static class LockCursor extends RuntimeCursor
    {
        private DeadlockNode dn;
        @Override
        public synchronized void reset() { dn = DeadlockNode.getCurrentNode(); }
        @Override
        public synchronized DeadlockNode getDeadlockNode() { return dn; }
        @Override
        public boolean materializeImpl() { return true; }
        @Override
        public void register(ReadTransaction rtxn) { }
        @Override
        public void deleteCurrent() { throw new UnsupportedOperationException("Can't delete with this cursor"); }
        @Override
        public boolean hasTransientResults() { return false; }
        @Override
        public DataClassBase next() throws EvalException { return null; }
        @Override
        public RuntimeTableImpl<?> getConcreteRuntimeTable() { return null; }
    }

    /**
     * Creates a cursor that yields no rows and only records the deadlock node
     * of the thread that last reset it.
     */
    public static RuntimeCursor createLockCursor()
    {
        return new LockCursor();
    }

    @Override
    public void registerReadCursor(RuntimeCursor rc) throws EvalException
    {
        synchronized (lock)
        {
            super.registerReadCursor(rc);
        }
    }

    @Override
    public void unregisterReadCursor(RuntimeCursor rc) throws EvalException
    {
        synchronized (lock)
        {
            super.unregisterReadCursor(rc);
            if (everMayHaveDeadlocked)
                lock.notifyAll();
        }
    }

    @Override
    public void registerModifyCursor(RuntimeCursor rc) throws EvalException
    {
        synchronized (lock)
        {
            // A modify cursor must have been reset first so that blocked threads can see which
            // node owns it.
            assert rc.getDeadlockNode() != null;
            super.registerModifyCursor(rc);
        }
    }

    @Override
    public void unregisterModifyCursor(RuntimeCursor rc) throws EvalException
    {
        synchronized (lock)
        {
            super.unregisterModifyCursor(rc);
            if (everMayHaveDeadlocked)
                lock.notifyAll();
        }
    }

    /**
     * Materializes the cursor directly if it belongs to the current deadlock node.
     * Otherwise waits on the lock, materializing only if waiting would deadlock.
     * Returns false when the caller should try again.
     */
    @Override
    protected boolean materializeOrBlock(RuntimeCursor rc) throws EvalException
    {
        DeadlockNode thisDN = DeadlockNode.getCurrentNode();
        DeadlockNode rcDN = rc.getDeadlockNode();
        assert rcDN != null;
        if (rcDN == thisDN)
        {
            Msg.debug2("Same thread. Materializing {0}", rc);
            rc.materialize();
            // Materialized, the cursor's reads no longer depend on the table, so it is released
            // for modification.
            table.unregisterModifyCursor(rc);
            return true;
        }
        else
        {
            Msg.debug2("Different threads. Blocking on the table {0} cursor {1} using DN {2}", this, rc, rcDN);
            if (!everMayHaveDeadlocked)
            {
                everMayHaveDeadlocked = true;
            }
            // Waits on the lock unless waiting on rcDN would close a deadlock cycle, in which case
            // it returns true at once.
            boolean deadlock = thisDN.isDeadlockElseWait(rcDN, lock, 0);
            // A LockCursor has no rows to copy, so a deadlock against one is resolved only by
            // retrying.
            if (deadlock && !(rc instanceof LockCursor))
            {
                Msg.debug("Was blocked on the table {0} cursor {1} using DN {2}", table.getPath(), rc, rcDN);
                rc.materialize();
                return true;
            }
            else
            {
                Msg.debug2("Done blocking. We'll go try again.");
            }
            // The caller retries, since the registered cursors may have changed while this thread
            // waited.
            return false;
        }
    }
}
