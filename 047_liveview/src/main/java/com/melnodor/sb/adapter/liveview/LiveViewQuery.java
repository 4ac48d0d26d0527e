/*
 * Runs snapshot-and-continuous LiveView queries and turns each row event into an output tuple on
 * port 0, with status on port 1. typecheck checks the properties and builds the data port's
 * schema; init copies the initial queries into the registered map and then starts run on its own
 * thread. run keeps the connection up and, whenever a different connected LiveViewConnection
 * appears, registers every entry of the map on it. processTuple adds, replaces or closes entries
 * from the query port and registers new ones at once when connected. register is synchronized and
 * records the connection of each entry, so the two threads never register one entry twice on the
 * same connection.
 */
package com.melnodor.sb.adapter.liveview;

import com.melnodor.liveview.client.AbstractQueryListener;
import com.melnodor.liveview.client.BeginSnapshotEvent;
import com.melnodor.liveview.client.EndSnapshotEvent;
import com.melnodor.liveview.client.LiveResult;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.Query;
import com.melnodor.liveview.client.QueryClosedEvent;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.QueryExceptionEvent;
import com.melnodor.liveview.client.QueryListener;
import com.melnodor.liveview.client.TupleAddedEvent;
import com.melnodor.liveview.client.TupleRemovedEvent;
import com.melnodor.liveview.client.TupleUpdatedEvent;
import com.melnodor.liveview.client.util.QueryUtil;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A LiveView Query adapter: runs snapshot-and-continuous queries against LiveView tables and emits their rows
 * as they are added, updated and removed. The initial queries (pairs of query ID and query: a predicate on the
 * target table, or a whole "select ... from ..." query) run from the start; with a query port, tuples of
 * QueryID and Query register more (a Command "close" closes the query of the ID). Output port 0 carries
 * QueryID, Action (ADD, UPDATE, REMOVE), Row (of the output schema, fields taken by name), the old row
 * (include old), the registering tuple (include input tuple); port 1 reports status. Queries are registered
 * again when the connection comes back.
 */
public class LiveViewQuery extends InputAdapter implements Parameterizable, Runnable {
    private static final long serialVersionUID = 1L;
    public static final int DATA_PORT = 0;
    public static final int STATUS_PORT = 1;
    public static final String QUERYID_FIELD = "QueryID";
    public static final String QUERY_FIELD = "Query";
    public static final String COMMAND_FIELD = "Command";
    /**
     * Milliseconds to wait between connection attempts, read once at class load from a system
     * property with 1000 as default; a value that is not an integer makes class initialisation
     * fail with NumberFormatException.
     */
    private static final int RECONNECT_SLEEP = Integer.parseInt(Util.getSystemProperty(
            "streambase.adapter.lvquery.reconnectms", "1000"));

    private final Common common;
    /**
     * When set, typecheck takes the URI from the encapsulating LiveView instead of the uri
     * property.
     */
    private boolean encapulatingLV;
    /**
     * Table that predicate queries run against; select queries don't need it.
     */
    private String lvTableName;
    private boolean includeOld;
    private boolean hasQueryPort;
    private boolean includeInputTuple;
    /**
     * Initial queries as rows of {query ID, query}; setQueries turns null into this empty array,
     * so loops over it need no null check.
     */
    private String[][] queries = new String[0][];
    /**
     * Schema of the Row and OldRow fields; typecheck rejects it when null or without fields.
     */
    private Schema schema0;
    private LogLevel logLevel;

    /**
     * Data port schema, cached by init for the listeners.
     */
    private Schema outSchema;
    /** The queries to run: by ID, with the tuple that registered it (null for an initial one). */
    private final Map<String, Registered> registered = new ConcurrentHashMap<String, Registered>();
    /**
     * Connection on which run last registered all entries; a connected connection that differs
     * from this one makes run register every entry again.
     */
    private volatile LiveViewConnection registeredOn;

    /**
     * One query entry: id, query text and registering tuple are fixed, while query_ and on are set
     * by register; on lets register skip a connection the entry already runs on.
     */
    private final class Registered {
        final String id;
        final String query;
        final Tuple input;
        Query query_;
        LiveViewConnection on;

        Registered(String id, String query, Tuple input) {
            this.id = id;
            this.query = query;
            this.input = input;
        }
    }

    public LiveViewQuery() {
        setPortHints(0, 2);
        setDisplayName("LiveView Query");
        setShortDisplayName("LiveView Query");
        common = new Common(this);
        common.logger = getLogger();
        common.statusPort = STATUS_PORT;
        setShareConnection(true);
        setUri("lv://localhost");
        setLogLevel(LogLevel.INFO);
    }

    @Override
    public void typecheck() throws TypecheckException {
        // One input port with the query port, none otherwise.
        requireInputPortCount(hasQueryPort ? 1 : 0);
        if (schema0 == null || schema0.getFieldCount() == 0) {
            throw new PropertyTypecheckException(this, "schema0", "The output schema must be specified");
        }
        boolean needsTable = false;
        for (String[] q : queries) {
            // Since && binds tighter than ||, a row fails when it has fewer than two entries, an
            // empty ID, or an empty query while no table name is set.
            if (q.length < 2 || Util.isEmpty(q[0]) || Util.isEmpty(q[1]) && Util.isEmpty(lvTableName)) {
                throw new PropertyTypecheckException(this, "queries", "Each initial query needs a query ID and a query");
            }
            // Any row whose query is not a select, an empty one included, counts as a predicate
            // that needs the table.
            needsTable |= !isSelect(q[1]);
        }
        // Fails only when needsTable holds and no table name is set; queries from the port are
        // checked per tuple in processTuple instead.
        if ((needsTable || hasQueryPort) && Util.isEmpty(lvTableName) && needsTable) {
            throw new PropertyTypecheckException(this, "lvTableName", "Queries that are predicates need the target table name");
        }
        Schema in = hasQueryPort ? getInputSchema(0) : null;
        // The port's schema must carry QueryID and Query as strings; a Command field is optional
        // and read only when present.
        if (in != null && (!in.hasField(QUERYID_FIELD) || !in.hasField(QUERY_FIELD)
                || type(in, QUERYID_FIELD) != DataType.STRING || type(in, QUERY_FIELD) != DataType.STRING)) {
            throw new TypecheckException(Msg.format("The query port needs string fields {0} and {1}", QUERYID_FIELD, QUERY_FIELD));
        }
        // With encapulatingLV the URI is replaced by the encapsulating server's, and a failure to
        // find it fails the typecheck.
        if (encapulatingLV) {
            try {
                common.uri = common.getEncapsulatingURI();
            } catch (LiveViewException e) {
                throw new TypecheckException(e);
            }
        } else if (Util.isEmpty(common.uri)) {
            throw new PropertyTypecheckException(this, "uri", "Must specify URI, or encapulated LiveView");
        }
        // Example: with include old and include input tuple set on a query port, port 0 gets
        // QueryID, Action, Row, OldRow and Input, in that order; without the port, Input is left
        // out even when requested.
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add(new Schema.Field(QUERYID_FIELD, CompleteDataType.forString()));
        fields.add(new Schema.Field("Action", CompleteDataType.forString()));
        fields.add(new Schema.Field("Row", CompleteDataType.forTuple(schema0)));
        if (includeOld) {
            fields.add(new Schema.Field("OldRow", CompleteDataType.forTuple(schema0)));
        }
        if (includeInputTuple && in != null) {
            fields.add(new Schema.Field("Input", CompleteDataType.forTuple(in)));
        }
        setOutputSchema(DATA_PORT, new Schema(null, fields));
        common.setStatusSchema(null);
        setOutputSchema(STATUS_PORT, common.statusSchema);
    }

    /**
     * Reads a field's type, turning a TupleException into a TypecheckException.
     */
    private static DataType type(Schema in, String field) throws TypecheckException {
        try {
            return in.getField(field).getDataType();
        } catch (com.melnodor.sb.TupleException e) {
            throw new TypecheckException(e);
        }
    }

    /**
     * True when the trimmed text starts with "select " in any case: "  SELECT * FROM Orders" runs
     * as written, while "Qty > 10" is treated as a predicate on the target table. Null counts as a
     * predicate.
     */
    private static boolean isSelect(String query) {
        return query != null && query.trim().toLowerCase().startsWith("select ");
    }

    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        // Follows hasQueryPort as typecheck does.
        return new PortCounts(hasQueryPort ? 1 : 0, 2);
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        // Cached so the listener threads read the final schemas from fields.
        outSchema = getOutputSchema(DATA_PORT);
        common.statusSchema = getOutputSchema(STATUS_PORT);
        try {
            // A failure to set the level only warns; the adapter goes on at the current level.
            Operator.setLogLevel(common.logger, getLogLevel());
        } catch (StreamBaseException e) {
            common.logger.warn(Msg.format("{0}: Failed to set the log level to {1}, most likely because a logging backend other than the default is being used. The current log level will be used instead.",
                    getName(), getLogLevel()));
        }
        // Filled before registerRunnable starts run, so run's first registration pass sees the
        // initial queries; a later row with the same ID replaces an earlier one.
        for (String[] q : queries) {
            registered.put(q[0], new Registered(q[0], q[1], null));
        }
        common.init(getShareConnection());
        registerRunnable(this, true);
    }

    @Override
    public void shutdown() {
        // Closes each query that register created; entries never registered have query_ null and
        // are skipped.
        for (Registered r : registered.values()) {
            if (r.query_ != null) {
                r.query_.close();
            }
        }
        common.shutdown();
    }

    @Override
    public void run() {
        // Each pass reconnects when needed, reporting CONNECTED on success, and then compares the
        // current connection with registeredOn.
        while (shouldRun()) {
            if (!common.isConnected(false) && common.connect()) {
                common.sendStatusTuple("CONNECTION", "CONNECTED", getUri());
            }
            common.checkSharedConnection();
            LiveViewConnection c = common.lvServerRef.get();
            // After a reconnect the connection object differs, so every entry, initial or from the
            // port, is registered on it; register skips the entries that processTuple has already
            // put on c.
            if (c != null && c.isConnected() && c != registeredOn) { // (again) on this connection
                registeredOn = c;
                for (Registered r : registered.values()) {
                    register(c, r);
                }
            }
            // Polls every 100 ms while connected and every RECONNECT_SLEEP ms while not.
            Util.sleep(common.isConnected(false) ? 100 : RECONNECT_SLEEP);
        }
    }

    /**
     * Called from run's thread and from processTuple's; synchronized so the test of r.on and its
     * update happen together. Example: processTuple registers an entry on c, then run's pass over
     * c returns here at once for that entry.
     */
    private synchronized void register(LiveViewConnection c, Registered r) {
        if (r.on == c) { // already registered on this connection
            return;
        }
        // A select runs as written; a predicate becomes a query on lvTableName through QueryUtil.
        String queryString = isSelect(r.query) ? r.query : QueryUtil.getQueryString(lvTableName, r.query);
        QueryConfig qc = new QueryConfig().setQueryString(queryString).setQueryType(LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS);
        QueryListener l = new RowListener(r);
        // With include old the listener is wrapped in LiveResult before it is registered.
        r.query_ = c.registerQuery(qc, includeOld ? new LiveResult(l) : l);
        r.on = c;
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // A null ID gets an ERROR status and nothing else.
        if (tuple.isNull(QUERYID_FIELD)) {
            common.sendStatusTuple("QUERY", "ERROR", Msg.format("{0} can not be null: {1}", QUERYID_FIELD, tuple));
            return;
        }
        String id = tuple.getString(QUERYID_FIELD);
        // A Command of "close", in any case, ends the query of the ID when the port has that
        // field.
        if (tuple.getSchema().hasField(COMMAND_FIELD) && !tuple.isNull(COMMAND_FIELD)
                && "close".equalsIgnoreCase(tuple.getString(COMMAND_FIELD))) {
            // Removed from the map first so a later reconnect does not register it again; an entry
            // not yet registered has no query to close.
            Registered r = registered.remove(id);
            if (r == null) {
                common.sendStatusTuple("QUERY", "ERROR", Msg.format("No query {0}", id));
            } else if (r.query_ != null) {
                r.query_.close();
            }
            return;
        }
        // Reads as: query null, or a predicate while no table name is set.
        if (tuple.isNull(QUERY_FIELD) || !isSelect(tuple.getString(QUERY_FIELD)) && Util.isEmpty(lvTableName)) {
            common.sendStatusTuple("QUERY", "ERROR", Msg.format("No query to run: {0}", tuple));
            return;
        }
        // Reusing an ID replaces the query: the old one is closed before the new entry takes its
        // place.
        Registered old = registered.get(id);
        if (old != null && old.query_ != null) {
            old.query_.close();
        }
        Registered r = new Registered(id, tuple.getString(QUERY_FIELD), tuple);
        registered.put(id, r);
        // When connected, the entry is registered now; otherwise only PENDING is reported and run
        // registers it with the rest on the next connection.
        LiveViewConnection c = common.lvServerRef.get();
        if (c != null && c.isConnected()) {
            register(c, r);
        } else {
            common.sendStatusTuple("QUERY", "PENDING", Msg.format("Query {0} runs once connected to {1}", id, common.uri));
        }
    }

    /** Turns a query's events into output tuples and status. */
    private final class RowListener extends AbstractQueryListener {
        private final Registered r;

        RowListener(Registered r) {
            this.r = r;
        }

        /**
         * Builds one data tuple. OldRow is set only with include old and a non-null old row, so
         * ADD and REMOVE leave it null; Input is set when the entry came from the query port and
         * the schema has the field. A failure is logged as a warning and the event is dropped, so
         * the event thread goes on.
         */
        private void emit(String action, Tuple row, Tuple old) {
            try {
                Tuple t = outSchema.createTuple();
                t.setString(QUERYID_FIELD, r.id);
                t.setString("Action", action);
                t.setTuple("Row", project(row));
                if (includeOld && old != null) {
                    t.setTuple("OldRow", project(old));
                }
                if (r.input != null && outSchema.hasField("Input")) {
                    t.setTuple("Input", r.input);
                }
                // asynchronously: the connection's event thread must not wait for the module, which may be waiting for it
                sendOutputAsync(DATA_PORT, t);
            } catch (StreamBaseException e) {
                common.warn(Msg.format("Query {0}: cannot emit {1}: {2}", r.id, action, e.getMessage()));
            }
        }

        /**
         * Copies by name each field of the Row schema that the LiveView row has and holds
         * non-null; others stay null and extra row fields are dropped. Example: row {Id, Sym, Qty}
         * into Row {Sym, Px} sets Sym and leaves Px null.
         */
        private Tuple project(Tuple row) throws StreamBaseException {
            Schema rowSchema = outSchema.getField("Row").getSchema();
            Tuple t = rowSchema.createTuple();
            for (Schema.Field f : rowSchema.getFields()) {
                if (row.getSchema().hasField(f.getName()) && !row.isNull(f.getName())) {
                    t.setField(f.getName(), row.getField(f.getName()));
                }
            }
            return t;
        }

        @Override
        public void tupleAdded(TupleAddedEvent event) {
            emit("ADD", event.getTuple(), null);
        }

        @Override
        public void tupleUpdated(TupleUpdatedEvent event) {
            emit("UPDATE", event.getTuple(), event.getOldTuple());
        }

        @Override
        public void tupleRemoved(TupleRemovedEvent event) {
            emit("REMOVE", event.getTuple(), null);
        }

        @Override
        public void snapshotBegin(BeginSnapshotEvent event) {
            // Begin and end bracket the rows that already matched at registration; the status
            // Object is the query ID.
            common.sendStatusTuple("QUERY", "SNAPSHOT_BEGIN", r.id);
        }

        @Override
        public void snapshotEnd(EndSnapshotEvent event) {
            common.sendStatusTuple("QUERY", "SNAPSHOT_END", r.id);
        }

        @Override
        public void exceptionRaised(QueryExceptionEvent event) {
            // Reported on the status port and in the log; the entry stays in the map and is not
            // closed here.
            String msg = Msg.format("Query {0} got exception: {1}", r.id, event.getException().getMessage());
            common.sendStatusTuple("QUERY", "ERROR", msg);
            common.warn(msg);
            common.isConnectionOK();
        }

        @Override
        public void queryClosed(QueryClosedEvent event) {
            common.sendStatusTuple("QUERY", "CLOSED", r.id);
        }
    }

    public void setUri(String uri) {
        common.uri = uri;
    }

    public String getUri() {
        return common.uri;
    }

    /**
     * The URI property can be edited only when the encapsulating LiveView is not used.
     */
    public boolean shouldEnableUri() {
        return !encapulatingLV;
    }

    public boolean getEncapsulatingLV() {
        return encapulatingLV;
    }

    public void setEncapsulatingLV(boolean encapsulating) {
        encapulatingLV = encapsulating;
    }

    public String getLvTableName() {
        return lvTableName;
    }

    public void setLvTableName(String lvTableName) {
        this.lvTableName = lvTableName;
    }

    public boolean getIncludeOld() {
        return includeOld;
    }

    public void setIncludeOld(boolean includeOld) {
        this.includeOld = includeOld;
    }

    public boolean getHasQueryPort() {
        return hasQueryPort;
    }

    public void setHasQueryPort(boolean hasQueryPort) {
        this.hasQueryPort = hasQueryPort;
    }

    public boolean getIncludeInputTuple() {
        return includeInputTuple;
    }

    public void setIncludeInputTuple(boolean includeInputTuple) {
        this.includeInputTuple = includeInputTuple;
    }

    /**
     * Kept in common, which init passes on to common.init.
     */
    public boolean getShareConnection() {
        return common.isSharedConnection;
    }

    public void setShareConnection(boolean shareConnection) {
        common.isSharedConnection = shareConnection;
    }

    public String[][] getQueries() {
        return queries;
    }

    public void setQueries(String[][] queries) {
        this.queries = queries == null ? new String[0][] : queries;
    }

    public Schema getSchema0() {
        return schema0;
    }

    public void setSchema0(Schema schema0) {
        this.schema0 = schema0;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }
}
