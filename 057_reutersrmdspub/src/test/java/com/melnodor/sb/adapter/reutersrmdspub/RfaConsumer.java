/*
 * Acts as an RFA consumer for the tests. The constructor acquires the named session, creates a
 * consumer event source and starts a thread that dispatches the event queue in 100 ms rounds.
 * Requests made with open() call back processEvent on that thread, which hands the messages of
 * type 121 events to a blocking queue. The test thread reads that queue with next() and poll().
 * shutdown() releases the session and deactivates the queue, which ends the dispatcher.
 */
package com.melnodor.sb.adapter.reutersrmdspub;

import com.reuters.rfa.common.Client;
import com.reuters.rfa.common.DispatchException;
import com.reuters.rfa.common.Event;
import com.reuters.rfa.common.EventQueue;
import com.reuters.rfa.common.Handle;
import com.reuters.rfa.omm.OMMMsg;
import com.reuters.rfa.omm.OMMPool;
import com.reuters.rfa.session.Session;
import com.reuters.rfa.session.omm.OMMConsumer;
import com.reuters.rfa.session.omm.OMMItemEvent;
import com.reuters.rfa.session.omm.OMMItemIntSpec;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The test as an RFA consumer application: opens streams on a session and collects the messages that come back. */
final class RfaConsumer implements Client {
    private final Session session;
    private final EventQueue queue = EventQueue.create("test consumer");
    private final OMMConsumer consumer;
    private final OMMPool pool = OMMPool.create();
    /**
     * Passes messages from the dispatcher thread to the test thread in arrival order, mixed across
     * all open streams.
     */
    private final BlockingQueue<OMMMsg> received = new LinkedBlockingQueue<>();
    private final Thread dispatcher;

    RfaConsumer(String sessionName) {
        session = Session.acquire(sessionName);
        consumer = (OMMConsumer) session.createEventSource(108, "test consumer", true);
        dispatcher = new Thread(() -> {
            try {
                while (true) {
                    // dispatch throws DispatchException once the queue is deactivated, which is
                    // how shutdown ends this loop.
                    queue.dispatch(100);
                }
            } catch (DispatchException e) {
                // closed
            }
        });
        dispatcher.start();
    }

    @Override
    public void processEvent(Event event) {
        if (event.getType() == 121) {
            received.add(((OMMItemEvent) event).getMsg());
        }
    }

    /** Opens a stream: a request (1 streaming, 2 snapshot) of the model for the service's item. */
    Handle open(short model, byte type, String service, String item) {
        OMMMsg m = pool.acquireMsg();
        m.setMsgType(type);
        m.setMsgModelType(model);
        // Service and item go into the attribute info with name type 1; a login passes a null
        // service and the user name as the item.
        m.setAttribInfo(service, item, (short) 1);
        OMMItemIntSpec spec = new OMMItemIntSpec();
        spec.setMsg(m);
        return consumer.registerClient(queue, spec, this, null);
    }

    void close(Handle handle) {
        consumer.unregisterClient(handle);
    }

    OMMMsg next() throws InterruptedException {
        // Fails the test when nothing arrives within 10 s, where poll would return null instead.
        OMMMsg m = received.poll(10, TimeUnit.SECONDS);
        if (m == null) {
            throw new AssertionError("no message");
        }
        return m;
    }

    OMMMsg poll(long ms) throws InterruptedException {
        return received.poll(ms, TimeUnit.MILLISECONDS);
    }

    void shutdown() throws InterruptedException {
        // The queue is deactivated after the session is released, and the join waits for the
        // dispatcher to leave its loop.
        session.release();
        queue.deactivate();
        dispatcher.join();
    }
}
