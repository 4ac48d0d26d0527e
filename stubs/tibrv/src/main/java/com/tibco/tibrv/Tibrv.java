// Stand-in for com.tibco.tibrv.Tibrv of the Rendezvous Java API: opens and closes the library (reference counted)
// and holds the default queue. Closing the last reference destroys the queues and transports made since.
package com.tibco.tibrv;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the Rendezvous class, this stub has no processTransport() for the intra-process
 * transport.
 */
public final class Tibrv {
    private static final Object LOCK = new Object();
    private static int references;
    private static TibrvQueue defaultQueue;
    private static final List<TibrvQueue> queues = new ArrayList<>();
    private static final List<TibrvTransport> transports = new ArrayList<>();

    private Tibrv() {
    }

    public static void open() throws TibrvException {
        open(0);
    }

    /**
     * @param implementation the Java or native implementation; both are this process's bus here
     */
    public static void open(int implementation) throws TibrvException {
        synchronized (LOCK) {
            if (references++ == 0) {
                defaultQueue = null;
                defaultQueue = new TibrvQueue();
            }
        }
    }

    public static void close() throws TibrvException {
        List<TibrvQueue> q;
        List<TibrvTransport> t;
        synchronized (LOCK) {
            if (references == 0) {
                throw new TibrvException("Tibrv not initialized", TibrvException.NOT_INITIALIZED);
            }
            if (--references > 0) {
                return;
            }
            q = new ArrayList<>(queues);
            t = new ArrayList<>(transports);
            queues.clear();
            transports.clear();
            defaultQueue = null;
        }
        t.forEach(TibrvTransport::destroy);
        q.forEach(TibrvQueue::destroy);
    }

    public static TibrvQueue defaultQueue() {
        synchronized (LOCK) {
            return defaultQueue;
        }
    }

    static void register(TibrvQueue queue) throws TibrvException {
        synchronized (LOCK) {
            checkOpen();
            queues.add(queue);
        }
    }

    static void register(TibrvTransport transport) throws TibrvException {
        synchronized (LOCK) {
            checkOpen();
            transports.add(transport);
        }
    }

    static void unregister(Object o) {
        synchronized (LOCK) {
            queues.remove(o);
            transports.remove(o);
        }
    }

    private static void checkOpen() throws TibrvException {
        if (references == 0) {
            throw new TibrvException("Tibrv not initialized", TibrvException.NOT_INITIALIZED);
        }
    }
}
