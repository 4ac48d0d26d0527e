// Stand-in for com.tibco.tibrv.TibrvQueue of the Rendezvous Java API: holds the message events of its listeners
// until a thread dispatches them.
package com.tibco.tibrv;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TibrvQueue {
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private volatile boolean valid = true;

    public TibrvQueue() throws TibrvException {
        Tibrv.register(this);
    }

    void post(TibrvListener listener, TibrvMsg msg) {
        if (valid) {
            events.add(new Object[] { listener, msg });
        }
    }

    /**
     * Dispatches one event, waiting up to timeout seconds for it (a negative timeout waits until one comes).
     *
     * @return whether an event was dispatched
     */
    public boolean timedDispatch(double timeout) throws TibrvException, InterruptedException {
        long deadline = timeout < 0 ? Long.MAX_VALUE : System.nanoTime() + (long) (timeout * 1e9);
        while (true) {
            check();
            long wait = Math.min(deadline - System.nanoTime(), TimeUnit.MILLISECONDS.toNanos(100));
            if (wait <= 0) {
                return false;
            }
            Object[] event = events.poll(wait, TimeUnit.NANOSECONDS);
            if (event != null) {
                TibrvListener listener = (TibrvListener) event[0];
                if (listener.isValid()) {
                    listener.getCallback().onMsg(listener, (TibrvMsg) event[1]);
                }
                return true;
            }
        }
    }

    public void dispatch() throws TibrvException, InterruptedException {
        timedDispatch(-1);
    }

    public int getCount() throws TibrvException {
        check();
        return events.size();
    }

    public boolean isValid() {
        return valid;
    }

    public void destroy() {
        valid = false;
        events.clear();
        Tibrv.unregister(this);
    }

    private void check() throws TibrvException {
        if (!valid) {
            throw new TibrvException("Queue has been destroyed", TibrvException.INVALID_QUEUE);
        }
    }
}
