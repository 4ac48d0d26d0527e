/*
 * Checks that closing TupleConnections releases threads blocked while adding dequeued tuples to a
 * full queue. The test fills the queue to the client's tuple limit and starts three threads that
 * each try to add one more tuple. It waits until all three are waiting, closes, and expects each
 * thread to end within five seconds.
 */
package com.melnodor.sb.client;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.melnodor.sb.Constants;
import com.melnodor.sb.Tuple;

public class TupleConnectionsTest {

    /** A client that was never connected: only its properties are read by TupleConnections. */
    private static StreamBaseClient unconnectedClient() throws Exception {
        // allocateInstance builds the client without running a constructor, so no connection is
        // made. Reflection then sets only the client properties field.
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        StreamBaseClient client = (StreamBaseClient) ((sun.misc.Unsafe) f.get(null)).allocateInstance(StreamBaseClient.class);
        Field props = BaseClient.class.getDeclaredField("_clientProperties");
        props.setAccessible(true);
        props.set(client, new ClientProperties());
        return client;
    }

    /**
     * Makes a packet of the given number of null tuples, marked as coming from the leader. The
     * count is what fills the queue.
     */
    private static DequeueResult packet(int tuples) {
        return new SimpleDequeueResult(Collections.<Tuple>nCopies(tuples, null), null, null,
                Constants.LeadershipStatus.LEADER);
    }

    @Test
    public void closeWakesEveryPusherBlockedOnTheTupleCount() throws Exception {
        final TupleConnections conns = new TupleConnections(unconnectedClient(), false, ByteOrder.BIG_ENDIAN);
        // One packet of exactly MAX_TUPLES_IN_QUEUE, taken from default properties, fills the
        // queue, so each later add blocks.
        conns.addDequeuedTuples(packet(new ClientProperties().MAX_TUPLES_IN_QUEUE));
        List<Thread> pushers = new ArrayList<Thread>();
        for (int i = 0; i < 3; i++) {
            Thread t = new Thread(() -> {
                try {
                    conns.addDequeuedTuples(packet(1));
                } catch (InterruptedException e) {
                    // ends the thread
                }
            });
            // As daemon threads, pushers that stay blocked do not keep the JVM running.
            t.setDaemon(true);
            t.start();
            pushers.add(t);
        }
        // Each pusher is blocked, as the queue already holds the whole tuple limit.
        for (Thread t : pushers) {
            // Polls until each pusher is WAITING, so close runs only after all three are blocked.
            // Otherwise close could run first and the wake-up would not be tested.
            while (t.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
        }
        conns.close();
        for (Thread t : pushers) {
            t.join(5000);
            assertFalse("a pusher stayed blocked after close", t.isAlive());
        }
    }
}
