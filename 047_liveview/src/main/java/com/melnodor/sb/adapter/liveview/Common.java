package com.melnodor.sb.adapter.liveview;

import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewConnectionFactory;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

/**
 * What the LiveView adapters share: the server URI, the connection (one per URI for the adapters that share
 * it: the first of them, the leader, opens it, the others take it up), the status port and logging.
 */
class Common {
    /** Where an adapter inside a LiveView server finds the server hosting it. */
    static final String ENCAPSULATING_URI_PROPERTY = "liveview.server.uri";
    private static final long INLINE_RETRY_MS = Util.getIntSystemProperty("streambase.adapter.lv.inlineretryms", 1000);

    /** The shared connection of a URI and the adapters using it; the first of them leads. */
    private static final class Shared {
        LiveViewConnection connection;
        final List<Common> users = new ArrayList<Common>();
    }

    private static final Map<String, Shared> SHARED = new HashMap<String, Shared>();

    private final Operator operator;
    Logger logger;
    String uri;
    boolean isSharedConnection;
    /** True for the sharing adapter that opens the shared connection. */
    boolean leader;
    Schema statusSchema;
    /** The port of the status tuples. */
    int statusPort = 0;
    final AtomicReference<LiveViewConnection> lvServerRef = new AtomicReference<LiveViewConnection>();
    private volatile long lastFailure;
    private String lastError;

    Common(Operator operator) {
        this.operator = operator;
    }

    /**
     * The status schema: Type, Action and Object strings, followed by the fields of the given schema (the
     * adapter's input, so a status can be matched to what it reports on).
     */
    void setStatusSchema(Schema extra) {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add(new Schema.Field("Type", CompleteDataType.forString()));
        fields.add(new Schema.Field("Action", CompleteDataType.forString()));
        fields.add(new Schema.Field("Object", CompleteDataType.forString()));
        if (extra != null) {
            for (Schema.Field f : extra.getFields()) {
                if (!f.getName().equals("Type") && !f.getName().equals("Action") && !f.getName().equals("Object")) {
                    fields.add(new Schema.Field(f.getName(), f.getCompleteDataType()));
                }
            }
        }
        statusSchema = new Schema(null, fields);
    }

    /**
     * Sends a status tuple on the status port; a failure to send is logged.
     */
    void sendStatusTuple(String type, String action, String object) {
        try {
            Tuple t = statusSchema.createTuple();
            t.setString("Type", type);
            t.setString("Action", action);
            t.setString("Object", object);
            // asynchronously: listeners report from the connection's thread while the adapter may be waiting for them
            operator.sendOutputAsync(statusPort, t);
        } catch (StreamBaseException e) {
            logger.debug(Msg.format("Cannot send status {0} {1} {2}: {3}", type, action, object, e.getMessage()), e);
        }
    }

    void warn(String msg) {
        logger.warn(Msg.format("{0}: {1}", operator.getName(), msg));
    }

    void info(String msg) {
        logger.info(Msg.format("{0}: {1}", operator.getName(), msg));
    }

    void debug(String msg) {
        logger.debug(Msg.format("{0}: {1}", operator.getName(), msg));
    }

    /**
     * The URI of the LiveView server hosting this application.
     */
    String getEncapsulatingURI() throws LiveViewException {
        String u = Util.getSystemProperty(ENCAPSULATING_URI_PROPERTY);
        if (Util.isEmpty(u)) {
            throw LiveViewExceptionType.GENERAL_ERROR.error(Msg.format(
                    "Not running inside a LiveView server: system property {0} is not set", ENCAPSULATING_URI_PROPERTY));
        }
        return u;
    }

    /**
     * Joins the connection sharing of the URI when sharing.
     */
    void init(boolean share) {
        isSharedConnection = share;
        if (share) {
            synchronized (SHARED) {
                Shared s = SHARED.get(uri);
                if (s == null) {
                    s = new Shared();
                    SHARED.put(uri, s);
                }
                s.users.add(this);
                leader = s.users.get(0) == this;
            }
        }
    }

    /**
     * Opens a connection to the URI; a shared one becomes the URI's shared connection.
     */
    void connectImpl() throws StreamBaseException {
        try {
            LiveViewConnection c = null;
            LiveViewException failure = null;
            // a comma-separated list is tried in order (fail-over)
            for (String u : uri.split(",")) {
                try {
                    c = LiveViewConnectionFactory.getConnection(u.trim());
                    break;
                } catch (LiveViewException e) {
                    failure = e;
                }
            }
            if (c == null) {
                throw failure;
            }
            if (isSharedConnection) {
                synchronized (SHARED) {
                    SHARED.get(uri).connection = c;
                }
            }
            lvServerRef.set(c);
            lastError = null;
        } catch (LiveViewException e) {
            lastFailure = System.currentTimeMillis();
            throw new StreamBaseException(e.getMessage(), e);
        }
    }

    /**
     * Connects: an adapter of its own connection, or the leader of a shared one, opens it; the others take
     * up the shared connection once it is open. The first failure after a connection (or the start) is
     * reported: a CONNECTION FAILED status and a warning; the retries that fail after it are not.
     * 
     * @return true when connected
     */
    boolean connect() {
        if (isSharedConnection && !leader) {
            checkSharedConnection();
            return isConnected(false);
        }
        try {
            connectImpl();
            return true;
        } catch (StreamBaseException e) {
            if (lastError == null) {
                String msg = Msg.format("Connection to {0} failed: {1}", uri, e.getMessage());
                sendStatusTuple("CONNECTION", "FAILED", msg);
                warn(msg);
            }
            lastError = e.getMessage();
            return false;
        }
    }

    /**
     * Whether there is a connection; when checked, one whose server no longer answers is dropped.
     */
    boolean isConnected(boolean check) {
        if (isSharedConnection && lvServerRef.get() == null) {
            checkSharedConnection();
        }
        LiveViewConnection c = lvServerRef.get();
        if (c == null) {
            return false;
        }
        if (!c.isConnected() || check && !isConnectionOK()) {
            closeConnection();
            return false;
        }
        return true;
    }

    /**
     * Pings the server; a connection whose server does not answer is closed.
     */
    boolean isConnectionOK() {
        LiveViewConnection c = lvServerRef.get();
        if (c == null) {
            return false;
        }
        try {
            c.ping();
            return true;
        } catch (LiveViewException e) {
            debug(Msg.format("Connection to {0} is not OK: {1}", uri, e.getMessage()));
            closeConnection();
            return false;
        }
    }

    /**
     * Whether connecting while handling a tuple is worth it: not again within a short time of a failure.
     */
    boolean isConnectionGoodEnough() {
        return System.currentTimeMillis() - lastFailure > INLINE_RETRY_MS;
    }

    /**
     * Drops the connection (a shared one is closed by its leader, or when it is lost).
     * 
     * @return true when there was a connection
     */
    boolean closeConnection() {
        LiveViewConnection c = lvServerRef.getAndSet(null);
        if (c == null) {
            return false;
        }
        if (!isSharedConnection || leader || !c.isConnected()) {
            c.close();
            if (isSharedConnection) {
                synchronized (SHARED) {
                    Shared s = SHARED.get(uri);
                    if (s != null && s.connection == c) {
                        s.connection = null;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A sharing adapter takes up the URI's shared connection when it opens, and lets it go when it closes.
     */
    void checkSharedConnection() {
        if (!isSharedConnection) {
            return;
        }
        LiveViewConnection shared;
        synchronized (SHARED) {
            Shared s = SHARED.get(uri);
            shared = s == null ? null : s.connection;
        }
        LiveViewConnection mine = lvServerRef.get();
        if (shared != null && shared.isConnected()) {
            lvServerRef.set(shared);
        } else if (mine != null && !mine.isConnected()) {
            lvServerRef.compareAndSet(mine, null);
        }
    }

    /**
     * Leaves the sharing (the next user leads) and closes a connection no other adapter uses.
     */
    void shutdown() {
        LiveViewConnection c = lvServerRef.getAndSet(null);
        if (!isSharedConnection) {
            if (c != null) {
                c.close();
            }
            return;
        }
        synchronized (SHARED) {
            Shared s = SHARED.get(uri);
            if (s == null) {
                return;
            }
            s.users.remove(this);
            if (s.users.isEmpty()) {
                if (s.connection != null) {
                    s.connection.close();
                }
                SHARED.remove(uri);
            } else {
                s.users.get(0).leader = true;
            }
        }
    }
}
