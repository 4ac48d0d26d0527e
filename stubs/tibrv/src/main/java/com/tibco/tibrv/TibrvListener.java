// Stand-in for com.tibco.tibrv.TibrvListener of the Rendezvous Java API: listens on a transport for the messages
// whose subject matches its subject (wildcards allowed) and puts them on its queue for its callback.
package com.tibco.tibrv;

public class TibrvListener {
    private final TibrvQueue queue;
    private final TibrvMsgCallback callback;
    private final TibrvTransport transport;
    private final String subject;
    private final Object closure;
    private volatile boolean valid = true;

    public TibrvListener(TibrvQueue queue, TibrvMsgCallback callback, TibrvTransport transport, String subject,
        Object closure) throws TibrvException {
        if (queue == null || !queue.isValid()) {
            throw new TibrvException("Invalid queue", TibrvException.INVALID_QUEUE);
        }
        Subjects.check(subject, true);
        this.queue = queue;
        this.callback = callback;
        this.transport = transport;
        this.subject = subject;
        this.closure = closure;
        transport.addListener(this);
    }

    void deliver(TibrvMsg msg) {
        if (valid && Subjects.matches(subject, msg.getSendSubject())) {
            queue.post(this, new TibrvMsg(msg));
        }
    }

    TibrvMsgCallback getCallback() {
        return callback;
    }

    public String getSubject() {
        return subject;
    }

    public Object getClosure() {
        return closure;
    }

    public TibrvTransport getTransport() {
        return transport;
    }

    public boolean isValid() {
        return valid;
    }

    public void destroy() {
        valid = false;
        transport.removeListener(this);
    }
}
