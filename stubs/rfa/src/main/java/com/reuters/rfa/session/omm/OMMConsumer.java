// Stand-in for the RFA Java client: an OMM consumer. Its login stream connects it to the provider listening on its
// session's port in this process (or, while none listens, reports the connection down and connects when one
// starts); each stream's request reaches the provider, the provider's answers come back as item events.
package com.reuters.rfa.session.omm;

import com.reuters.rfa.common.Client;
import com.reuters.rfa.common.EventQueue;
import com.reuters.rfa.common.Handle;
import com.reuters.rfa.omm.OMMMsg;
import com.reuters.rfa.omm.OMMPool;
import com.reuters.rfa.omm.OMMState;
import com.reuters.rfa.rdm.RDMMsgTypes;
import com.reuters.rfa.session.Session;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

public class OMMConsumer {
    private static final OMMPool POOL = OMMPool.create();

    private final Session session;
    private final String name;
    private final List<Stream> streams = new ArrayList<>();
    private ClientSession connection;
    private boolean destroyed;

    public OMMConsumer(Session session, String name) {
        this.session = session;
        this.name = name;
    }

    int getPort() {
        return session.getPort();
    }

    /** Whether the session's server list names this machine. */
    boolean serverIsLocal() {
        for (String host : session.getServerList().split("[, ]+")) {
            try {
                InetAddress a = InetAddress.getByName(host.replaceAll(":.*", ""));
                if (a.isLoopbackAddress() || NetworkInterface.getByInetAddress(a) != null) {
                    return true;
                }
            } catch (Exception e) {
                // not this machine
            }
        }
        return false;
    }

    public synchronized Handle registerClient(EventQueue queue, OMMItemIntSpec spec, Client client, Object closure) {
        if (destroyed) {
            throw new IllegalStateException("Consumer " + name + " is destroyed");
        }
        Stream s = new Stream(this, queue, client, closure, spec.getMsg().copy());
        streams.add(s);
        if (s.request.getMsgModelType() == RDMMsgTypes.LOGIN && connection == null) {
            if (!serverIsLocal()) {
                status(s, "Cannot connect to " + session.getServerList() + ":" + getPort() + ": not a host of this machine");
            } else if (!OMMProvider.connect(this)) {
                status(s, "Connection to port " + getPort() + " is down: no provider listening");
            }
        } else if (connection != null) {
            connection.request(s, s.request);
        } else {
            status(s, "No connection");
        }
        return s;
    }

    private void status(Stream s, String text) {
        OMMMsg m = POOL.acquireMsg();
        m.setMsgType(OMMMsg.MsgType.STATUS_RESP);
        m.setMsgModelType(s.request.getMsgModelType());
        m.setState(OMMState.Stream.OPEN, OMMState.Data.SUSPECT, OMMState.Code.NONE, text);
        if (s.request.getAttribInfo() != null) {
            m.setAttribInfo(s.request.getAttribInfo());
        }
        s.queue.post(s.client, new OMMItemEvent(s, s.closure, m));
    }

    /** A provider started listening on the port: connect if a login stream is open. */
    synchronized void reconnect() {
        if (!destroyed && connection == null && streams.stream().anyMatch(
            s -> s.active && s.request.getMsgModelType() == RDMMsgTypes.LOGIN)) {
            OMMProvider.connect(this);
        }
    }

    /** Connected to a provider: every open stream's request goes to it, in the order the streams were opened. */
    synchronized void connected(ClientSession c) {
        connection = c;
        for (Stream s : streams) {
            if (s.active) {
                c.request(s, s.request);
            }
        }
    }

    /** The provider went away: the open streams hear of it, and the consumer waits for a provider again. */
    synchronized void disconnected(ClientSession c) {
        if (connection != c) {
            return;
        }
        connection = null;
        for (Stream s : streams) {
            if (s.active) {
                status(s, "Connection to port " + getPort() + " is down");
            }
        }
        if (!destroyed) {
            OMMProvider.await(this);
        }
    }

    /** A provider's answer on one of this consumer's streams. */
    void answer(Stream s, OMMMsg msg) {
        if (!s.active) {
            return;
        }
        if (msg.getAttribInfo() == null && s.request.getAttribInfo() != null) {
            msg.setAttribInfo(s.request.getAttribInfo());
        }
        if (msg.isFinal()) {
            s.active = false;
        }
        s.queue.post(s.client, new OMMItemEvent(s, s.closure, msg));
    }

    public synchronized int submit(OMMHandleItemCmd cmd, Object closure) {
        Handle h = cmd.getHandle();
        if (!(h instanceof Stream) || ((Stream) h).consumer != this || !((Stream) h).active) {
            throw new IllegalStateException("Not an open stream of consumer " + name + ": " + h);
        }
        if (connection == null) {
            return 0;
        }
        connection.request((Stream) h, cmd.getMsg().copy());
        return ((Stream) h).id;
    }

    public synchronized void unregisterClient(Handle handle) {
        if (!(handle instanceof Stream) || ((Stream) handle).consumer != this || !((Stream) handle).active) {
            throw new IllegalStateException("Not an open stream of consumer " + name + ": " + handle);
        }
        Stream s = (Stream) handle;
        s.active = false;
        streams.remove(s);
        if (connection != null) {
            OMMMsg close = POOL.acquireMsg();
            close.setMsgType(OMMMsg.MsgType.CLOSE_REQ);
            close.setMsgModelType(s.request.getMsgModelType());
            if (s.request.getAttribInfo() != null) {
                close.setAttribInfo(s.request.getAttribInfo());
            }
            connection.request(s, close);
        }
    }

    public synchronized void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        for (Stream s : streams) {
            s.active = false;
        }
        streams.clear();
        OMMProvider.leave(this, connection);
        connection = null;
    }
}
