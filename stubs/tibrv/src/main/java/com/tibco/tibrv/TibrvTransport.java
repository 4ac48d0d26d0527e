// Stand-in for com.tibco.tibrv.TibrvTransport of the Rendezvous Java API: sends messages to the listeners of its
// network (service and network) in this process, requests with inbox replies, and batching of outbound messages.
package com.tibco.tibrv;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public abstract class TibrvTransport {
    public static final int BATCH_DEFAULT = 0;
    public static final int BATCH_TIME_MODE = 1;

    /** Batched messages go out at this interval, or earlier once this many wait. */
    private static final long BATCH_INTERVAL_MS = 20;
    private static final int BATCH_MAX = 64;

    /** The listeners of each network, by service and network. */
    private static final Map<String, List<TibrvListener>> NETWORKS = new ConcurrentHashMap<>();
    private static final AtomicLong INBOXES = new AtomicLong();
    private static final ScheduledExecutorService FLUSHER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Rendezvous batch flusher");
        t.setDaemon(true);
        return t;
    });

    private final List<TibrvListener> network;
    private final List<TibrvListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean valid = true;
    private int batchMode = BATCH_DEFAULT;
    private final List<TibrvMsg> batch = new ArrayList<>();

    TibrvTransport(String networkKey) throws TibrvException {
        Tibrv.register(this);
        this.network = NETWORKS.computeIfAbsent(networkKey, k -> new CopyOnWriteArrayList<>());
    }

    void addListener(TibrvListener listener) throws TibrvException {
        check();
        listeners.add(listener);
        network.add(listener);
    }

    void removeListener(TibrvListener listener) {
        listeners.remove(listener);
        network.remove(listener);
    }

    public boolean isValid() {
        return valid;
    }

    public void setBatchMode(int mode) throws TibrvException {
        check();
        if (mode != BATCH_DEFAULT && mode != BATCH_TIME_MODE) {
            throw new TibrvException("Invalid batch mode " + mode, TibrvException.INVALID_ARG);
        }
        flush();
        synchronized (batch) {
            batchMode = mode;
        }
    }

    public void send(TibrvMsg msg) throws TibrvException {
        check();
        Subjects.check(msg.getSendSubject(), false);
        TibrvMsg copy = new TibrvMsg(msg);
        synchronized (batch) {
            if (batchMode == BATCH_TIME_MODE) {
                batch.add(copy);
                if (batch.size() == 1) {
                    FLUSHER.schedule(this::flush, BATCH_INTERVAL_MS, TimeUnit.MILLISECONDS);
                }
                if (batch.size() < BATCH_MAX) {
                    return;
                }
            }
        }
        if (batchMode == BATCH_TIME_MODE) {
            flush();
        } else {
            publish(copy);
        }
    }

    private void flush() {
        List<TibrvMsg> out;
        synchronized (batch) {
            out = new ArrayList<>(batch);
            batch.clear();
        }
        out.forEach(this::publish);
    }

    private void publish(TibrvMsg msg) {
        for (TibrvListener l : network) {
            l.deliver(msg);
        }
    }

    public String createInbox() throws TibrvException {
        check();
        return "_INBOX." + Integer.toHexString(System.identityHashCode(this)) + "." + INBOXES.incrementAndGet();
    }

    /**
     * Sends the request with a fresh inbox as its reply subject and waits up to timeout seconds for the reply.
     *
     * @return the reply, or null when none came in time
     */
    public TibrvMsg sendRequest(TibrvMsg msg, double timeout) throws TibrvException {
        check();
        LinkedBlockingQueue<TibrvMsg> replies = new LinkedBlockingQueue<>();
        TibrvQueue queue = new TibrvQueue();
        TibrvListener inbox = new TibrvListener(queue, (l, m) -> replies.add(m), this, createInbox(), null);
        try {
            TibrvMsg request = new TibrvMsg(msg);
            request.setReplySubject(inbox.getSubject());
            send(request);
            // A negative timeout leaves the deadline already passed, so no dispatch happens and
            // the call returns null at once, unlike Rendezvous, where a timeout of -1 waits
            // without limit for the reply.
            long deadline = System.nanoTime() + (long) (timeout * 1e9);
            while (replies.isEmpty() && System.nanoTime() < deadline) {
                queue.timedDispatch((deadline - System.nanoTime()) / 1e9);
            }
            return replies.poll();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            inbox.destroy();
            queue.destroy();
        }
    }

    public void sendReply(TibrvMsg reply, TibrvMsg request) throws TibrvException {
        if (request.getReplySubject() == null) {
            throw new TibrvException("The request has no reply subject", TibrvException.ARG_CONFLICT);
        }
        TibrvMsg m = new TibrvMsg(reply);
        m.setSendSubject(request.getReplySubject());
        send(m);
    }

    public void destroy() {
        if (!valid) {
            return;
        }
        flush();
        valid = false;
        for (TibrvListener l : listeners) {
            l.destroy();
        }
        Tibrv.unregister(this);
    }

    private void check() throws TibrvException {
        if (!valid) {
            throw new TibrvException("Transport has been destroyed", TibrvException.INVALID_TRANSPORT);
        }
    }
}
