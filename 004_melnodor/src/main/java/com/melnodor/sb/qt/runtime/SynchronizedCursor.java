package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

/*
 * Wrapper for a RuntimeCursor which introduces synchronization into the operation
 * of the cursor.  See SynchronizedMaterializationManager for deeper discussion of
 * the need for this.
 */
public class SynchronizedCursor extends ChainingCursor
{
    // Deadlock node of the thread that last reset this cursor.
    private DeadlockNode dn;
    /**
     * A private monitor, so code that synchronizes on this cursor object cannot block these calls.
     */
    private Object lock = new Object();

    /** Create a SynchronizedCursor from a RuntimeCursor.
     * Calls that change cursor positions will lock the cursor so that only one thread at
     * a time can safely call methods in the child cursor's hierarchy.  The locking is done
     * so that two different threads that are opening the same prepared query at the same
     * time will cooperate.
     * @param rc A read-only RuntimeCursor which will be manipulated by
     *        multiple threads simultaneously.  Typically this will be part
     *        of a prepared query.
     */
    public SynchronizedCursor(RuntimeCursor rc)
    {
        super(rc);
    }

    @Override
    public void reset() throws EvalException
    {
        synchronized(lock)
        {
            // Records which deadlock node reset the cursor; next() and clearCursor assert that the
            // same node is calling.
            dn = DeadlockNode.getCurrentNode();
            getChild().reset();
        }
    }

    @Override
    public DataClassBase next(int[] slotIndices) throws EvalException
    {
        synchronized(lock)
        {
            /* This assertion precludes the use of this class for a cursor that can
             * be reset by another thread (which is ordinarily what we want)
             * and prevents other threads from using next without appropriate
             * use of synchronized.  Do not use synchronization for multi-threaded
             * use of a chained cursor hierarchy, but conform to the standard cursor
             * protocol instead.
             */
            assert dn == DeadlockNode.getCurrentNode();
            return getChild().next(slotIndices);
        }
    }

    @Override
    public DataClassBase next() throws EvalException
    {
        synchronized(lock)
        {
            /* This assertion precludes the use of this class for a cursor that can
             * be reset by another thread (which is ordinarily what we want)
             * and prevents other threads from using next without appropriate
             * use of synchronized.  Do not use synchronization for multi-threaded
             * use of a chained cursor hierarchy, but conform to the standard cursor
             * protocol instead.
             */
            assert dn == DeadlockNode.getCurrentNode();
            return getChild().next();
        }
    }

    @Override
    public void clearCursor() throws EvalException
    {
        synchronized(lock)
        {
            super.clearCursor();
            // warn about the case where the deadlock node is null because
            // someone is clearing the cursor without calling reset first.
            if (dn == null)
            {
                Msg.warn("Clear cursor {0} without ever reset", this);
            }
            else
            {
                assert dn == DeadlockNode.getCurrentNode() :
                    Msg.format("Deadlock node was {0} but current node is {1}", dn, DeadlockNode.getCurrentNode());
            }
        }
    }

    @Override
    public DeadlockNode getDeadlockNode()
    {
        synchronized(lock)
        {
            // This cursor must be the only one in the chain to report a deadlock node; a child
            // with its own node means double wrapping.
            assert getChild().getDeadlockNode() == null : "Synchronizing a cursor that is already synchronized";
            return dn;
        }
    }

    @Override
    public String toString()
    {
        return Msg.format("SynchronizedCursor(DN={0}, {1}", dn, getChild());
    }
}
