package com.melnodor.sb.runtime;

import com.melnodor.sb.util.ResetableCountDownLatch;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** DeadlockNode tracks, per thread, which other thread's node it is about to block on.
 *
 * Before a thread blocks waiting for another thread, it gets its own DeadlockNode and asks it
 * whether blocking on the other thread's node would close a cycle in the wait graph.  If it would,
 * the thread must not block; otherwise the node records the blocking node and waits.
 */
public class DeadlockNode {
    /** The waitGraphLock lock is used to co-ordinate changes in the DeadlockNode.blockingNode pointer.
     * This ensures that no "simultaneous" changes occur and so deadlocks are detected correctly */
    private static Object waitGraphLock = new Object();
    /** ThreadLocal that allows any code to determine their DeadlockNode wrapper (i.e. the wrapper for the current thread) */
    private static ThreadLocal<DeadlockNode> node = new ThreadLocal<DeadlockNode>() {
        @Override
        protected DeadlockNode initialValue() {
            // this initial method causes a new DeadlockNode to be created whenever a thread
            // first calls get();  We use the ThreadLocal functionality to manage the setting up of
            // different DeadlockNode for each thread
            return new DeadlockNode();
        }
    };
    /** accessor method to retrieve the DeadlockNode associated with the current thread */
    static public DeadlockNode getCurrentNode() {
        return node.get();
    }

    /**
     * Captured at construction, so the ThreadLocal guarantees each node belongs to the thread that
     * created it.
     */
    private final Thread thread;
    /** The blockingNode points to the node I am about to block on.
     *  See the comments in isDeadlockOrPrepareForBlocking() */
    private volatile DeadlockNode blockingNode;

    /**
     * Constructor that attaches the new node with the currently running thread.
     */
    public DeadlockNode() {
        this.thread = Thread.currentThread();
    }

    @Override
    public String toString() {
        return this.toString(new LinkedHashSet<DeadlockNode>());
    }

    /** Returns the ptr address and Name of the thread associated with this node followed by a '->' and
     * the blockingNode printing,
     *  (recursive method that chases the blockingNode chain, detects loops and aborts the recursion)
     */
    private String toString(Set<DeadlockNode> nodes) {
        // The visited set stops recursion when the chain revisits a node. For example, A->B->A
        // prints "idA@[t1]->idB@[t2]-><Loop>".
        if (nodes.add(this)) {
            String s = System.identityHashCode(this)+"@["+this.thread.getName()+"]";
            if (this.blockingNode == null) {
                return s;
            } else {
                // recursion part
                return s+"->" + this.blockingNode.toString(nodes);
            }
        } else {
            return "<Loop>";
        }
    }

    /**
     * Records that this thread is about to block on the given node and then waits on the given object,
     * unless blocking would cause a deadlock.
     * @return true if there is deadlock
     */
    public final boolean isDeadlockElseWait(DeadlockNode ownerOfTheBlockingObject, Object objectToWaitFor, int timeInMS) {
        // A null owner skips detection and just waits.
        if (ownerOfTheBlockingObject != null) {
            if (isDeadlockOrPrepareForBlocking(ownerOfTheBlockingObject)) {
                return true; // I am forbidden to block as a deadlock will occur
            }
        }
        // CAREFUL: between the task of setting the blockingNode and invoking objectToWaitFor.wait(timeInMS), the system
        // might call our isDeadlockOrPrepareForBlocking() method to ask it if we deadlock.
        // So we better had have already setup our waiting node field BEFORE that method is called, i.e. here!
        try {
            assert ownerOfTheBlockingObject == null || this.blockingNode != null;
            // The caller must hold objectToWaitFor's monitor, or wait throws
            // IllegalMonitorStateException. Timing out or being notified both return false.
            objectToWaitFor.wait(timeInMS);
            return false; // as we successfully waited!
        } catch (InterruptedException e) {
            // An interrupt surfaces as an unchecked exception, and the blocking node is still
            // cleared by the finally block.
            throw new RuntimeException(e);
        } finally {
            // Cleared on every exit path so that a stale edge cannot make another thread report a
            // false deadlock.
            clearBlockingNode();
        }
    }

    /** Handles the wait for the legacy ResetableCountDownLatch. */
    @Deprecated
    public final boolean isDeadlockElseAwait(final DeadlockNode ownerOfTheBlockingObject, final ResetableCountDownLatch latch, final long timeoutMS) {
        if (ownerOfTheBlockingObject != null) {
            if (isDeadlockOrPrepareForBlocking(ownerOfTheBlockingObject)) {
                return true; // I am forbidden to block as a deadlock will occur
            }
        }
        // CAREFUL: between the task of setting the blockingNode and invoking latch.await(), the system
        // might call our isDeadlockOrPrepareForBlocking() method to ask it if we deadlock.
        // So we better had have already setup our waiting node field BEFORE that method is called, i.e. here!
        try {
            assert ownerOfTheBlockingObject == null || this.blockingNode != null;
            // A zero timeout means wait without limit. A timed-out await still returns false.
            if (timeoutMS == 0) {
                latch.await();
            } else {
                latch.await(timeoutMS, TimeUnit.MILLISECONDS);
            }
            return false; // as we successfully waited!
        } catch (final InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            clearBlockingNode();
        }
    }

    /**
     * Returns true if we detect a circular wait graph; otherwise leaves blockingNode set.
     */
    private boolean isDeadlockOrPrepareForBlocking(DeadlockNode blockingNode) {
        assert blockingNode != null;
        // A node may hold only one outstanding edge, so nested blocking calls from the same thread
        // fail this assertion.
        assert this.blockingNode == null;
        // The edge is set and the chain walked under one global lock. Of two threads closing a
        // cycle, the second always sees the first's edge.
        synchronized (waitGraphLock){
            this.blockingNode = blockingNode;
            // We implement Floyd's Algorithm to detect a cycle in the blockingNode graph.
            DeadlockNode rabbit = blockingNode, turtle = blockingNode;
            do {
                // The turtle moves one step per iteration and the rabbit two, so a chain that
                // reaches this node is found without extra memory.
                if (turtle == this) {
                    // The edge is removed before reporting deadlock so that this thread does not
                    // appear blocked.
                    clearBlockingNode();
                    return true;
                }
                rabbit = rabbit.blockingNode;
                if (rabbit == null) {
                    // The rabbit hit the end of the chain, so there is no cycle.
                    turtle = null; // to force us to exit the loop with 'false'
                } else {
                    rabbit = rabbit.blockingNode;
                    turtle = turtle.blockingNode;
                }
            }
            while (rabbit != turtle && turtle != null && rabbit != null);
            // Also reached when rabbit meets turtle on a cycle that excludes this node. The thread
            // then still blocks, since that cycle does not involve it.
            return false; // not a dead lock !
        }
    }

    private void clearBlockingNode() {
        this.blockingNode = null;
    }
}
