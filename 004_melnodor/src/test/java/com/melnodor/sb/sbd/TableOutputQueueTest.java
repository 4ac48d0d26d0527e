/*
 * Loads an application that replaces rows of a memory table keyed by k from stream In, then
 * subscribes tuple queues to the table's output queue and measures each queue by the bytes of
 * events it receives. Each subscriber first gets its snapshot events, which the tests drain before
 * enqueueing, so later byte counts cover only the table's changes.
 */
package com.melnodor.sb.sbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.operators.AppTester;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Path;

import org.junit.Test;

/**
 * The output queue of a table stream: a snapshot, then the table's changes, per subscriber.
 */
public class TableOutputQueueTest extends AppTester {

    private final Path t = new Path("default.t");
    private OutputQueue q;

    private void loadTable() throws Exception {
        load("CREATE INPUT STREAM In (k int);\n"
            + "CREATE MEMORY TABLE t (k int PRIMARY KEY USING hash);\n"
            + "REPLACE INTO t SELECT k FROM In;\n");
        app.start();
        // The queue is fetched after start with the FLATTEN capture strategy; subscribe uses it,
        // so loadTable must run first.
        q = app.getModule().getOutputQueue(t, CaptureTransformStrategy.FLATTEN);
    }

    private OutputQueue.Subscription subscribe(TupleQueue queue, String connection) throws Exception {
        // Each subscriber here passes a distinct connection id, wrapped as a ByteString.
        return q.subscribe(app, t, q.info.getProps(), null, queue, new ByteString(connection));
    }

    /** Bytes of the events the queue receives until none arrives for waitMs. */
    private static int bytes(TupleQueue queue, long waitMs) throws InterruptedException {
        int n = 0;
        TupleQueueEvent e;
        // pop returns null once nothing arrives within waitMs, which ends the loop, so each call
        // blocks for at least waitMs.
        while ((e = queue.pop(waitMs)) != null) {
            n += e.bufferSize();
        }
        return n;
    }

    @Test
    public void aSubscriberGetsTheTableChanges() throws Exception {
        loadTable();
        TupleQueue queue = new TupleQueue(env, null);
        subscribe(queue, "0a");
        bytes(queue, 1000); // the snapshot markers
        enqueue("In", row(1));
        assertTrue("the subscriber gets the insert", bytes(queue, 2000) > 0);
    }

    @Test
    public void oneSubscriberLeavingKeepsTheOthersChanges() throws Exception {
        loadTable();
        TupleQueue first = new TupleQueue(env, null);
        TupleQueue second = new TupleQueue(env, null);
        OutputQueue.Subscription a = subscribe(first, "0a");
        subscribe(second, "0b");
        // Subscription a is closed before anything is drained or inserted; second must still
        // receive the insert while first gets zero bytes after its snapshot.
        a.close();
        bytes(first, 1000); // the snapshot markers
        bytes(second, 1000);
        enqueue("In", row(1));
        assertTrue("the second subscriber gets the insert", bytes(second, 2000) > 0);
        assertEquals("the first subscriber gets nothing more", 0, bytes(first, 500));
    }
}
