/*
 * Connects to a LiveView server over TCP and exchanges one JSON object per line with it. Each
 * request carries an id "rid" and waits for the answer with the same rid. Query events carry a
 * query id "qid"; the reader thread hands them to one event thread, which turns them into listener
 * events. The pending and queries maps and the connected flag are shared by caller threads, the
 * reader thread and the event thread. A lost connection fails every pending request and, once,
 * raises a connection-lost exception on each registered query.
 */
package com.melnodor.liveview.client.internal;

import com.melnodor.liveview.client.AbstractTable;
import com.melnodor.liveview.client.BeginDeleteEvent;
import com.melnodor.liveview.client.BeginSnapshotEvent;
import com.melnodor.liveview.client.ConnectionConfig;
import com.melnodor.liveview.client.EndDeleteEvent;
import com.melnodor.liveview.client.EndSnapshotEvent;
import com.melnodor.liveview.client.KeyValue;
import com.melnodor.liveview.client.LiveViewClientCapability;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryLanguage;
import com.melnodor.liveview.client.LiveViewTableCapability;
import com.melnodor.liveview.client.PubListenerConfig;
import com.melnodor.liveview.client.PublisherListener;
import com.melnodor.liveview.client.Query;
import com.melnodor.liveview.client.QueryClosedEvent;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.QueryExceptionEvent;
import com.melnodor.liveview.client.QueryListener;
import com.melnodor.liveview.client.Table;
import com.melnodor.liveview.client.TableAdminManager;
import com.melnodor.liveview.client.TablePublisher;
import com.melnodor.liveview.client.TupleAddedEvent;
import com.melnodor.liveview.client.TupleRemovedEvent;
import com.melnodor.liveview.client.TupleUpdatedEvent;
import com.melnodor.org.json.simple.JSONArray;
import com.melnodor.org.json.simple.JSONObject;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A connection to a LiveView server over TCP, speaking the line protocol of {@link Protocol}: requests are
 * answered in order of their ids, query events are handed to the queries' listeners by the connection's
 * reader thread. A lost connection fails the pending requests and raises an exception on every open query.
 */
public class LiveViewConnectionImpl implements LiveViewConnection
{
    /**
     * Read from the system property liveview.client.request.timeout.ms, with 30000 ms when it is
     * unset; request() waits this long for each answer.
     */
    private static final long REQUEST_TIMEOUT_MS = Long.getLong("liveview.client.request.timeout.ms", 30000);
    private final ConnectionConfig config;
    private final Socket socket;
    private final Writer out;
    /**
     * One counter gives both request ids and query ids: the hello request gets 1, and a query
     * registered right after it gets 2.
     */
    private final AtomicLong ids = new AtomicLong();
    /**
     * Futures of requests still waiting, by request id. The reader completes and removes an entry
     * when its answer arrives; lost() fails and clears them all.
     */
    private final Map<Long, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<Long, CompletableFuture<JSONObject>>();
    /**
     * Registered queries by id. An entry leaves on a server error or closed event, on a local
     * close, or when the connection is lost. Events for an id not in the map are dropped by
     * read().
     */
    private final Map<Long, QueryImpl> queries = new ConcurrentHashMap<Long, QueryImpl>();
    /**
     * volatile because the reader thread clears it while caller threads check it.
     */
    private volatile boolean connected;
    /** Query events go to the listeners on this thread, so a listener never holds up the answers. */
    private final java.util.concurrent.ExecutorService events = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        // A daemon thread, so pending listener work does not keep the JVM from exiting.
        Thread t = new Thread(r, "LiveView events");
        t.setDaemon(true);
        return t;
    });

    public LiveViewConnectionImpl(ConnectionConfig config) throws LiveViewException
    {
        this.config = config;
        try
        {
            socket = new Socket();
            // Gives up on connecting after 5000 ms.
            socket.connect(new InetSocketAddress(config.getHost(), config.getPort()), 5000);
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw LiveViewExceptionType.CONNECTION_FAILED.error(e, Util.getSanitizedURI(config.getUri()), e.getMessage());
        }
        connected = true;
        // The reader must run before the hello is sent, because only the reader completes the
        // future that request() waits on.
        Thread reader = new Thread(this::read, "LiveView reader " + config.getHost() + ":" + config.getPort());
        reader.setDaemon(true);
        reader.start();
        JSONObject hello = new JSONObject();
        hello.put("op", "hello");
        hello.put("user", config.getUsername());
        hello.put("password", config.getPassword());
        try
        {
            request(hello);
        }
        catch (LiveViewException e)
        {
            // A refused or unanswered hello closes the socket, which also ends the reader, before
            // the failure reaches the caller.
            close();
            throw e;
        }
    }

    private void read()
    {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)))
        {
            String line;
            // readLine returns null at end of stream, which ends the loop; the connection is then
            // treated as lost.
            while ((line = in.readLine()) != null)
            {
                JSONObject m = Protocol.parse(line);
                // Answers carry rid and events carry qid; a message with neither is ignored.
                if (m.get("rid") != null)
                {
                    CompletableFuture<JSONObject> f = pending.remove(((Number) m.get("rid")).longValue());
                    // A missing future means the request already timed out and removed its entry,
                    // so a late answer is dropped.
                    if (f != null)
                        f.complete(m);
                }
                else if (m.get("qid") != null)
                {
                    QueryImpl q = queries.get(((Number) m.get("qid")).longValue());
                    // Events run on the single event thread in arrival order. Each listener
                    // therefore sees its query's events in the server's order, and a slow listener
                    // never delays answers to requests.
                    if (q != null)
                        events.execute(() -> q.event(m));
                }
            }
        }
        catch (IOException | LiveViewException e)
        {
            // the connection is lost below
        }
        // Reached at end of stream, on a read error, or on a line that Protocol.parse rejects.
        lost();
    }

    private void lost()
    {
        // Only the call that still finds connected true notifies the queries; a later call still
        // fails whatever requests are pending.
        boolean was = connected;
        connected = false;
        LiveViewException e = LiveViewExceptionType.CONNECTION_LOST.error(Util.getSanitizedURI(config.getUri()));
        // Each waiting request() gets this exception back from its ExecutionException handler and
        // throws it.
        for (CompletableFuture<JSONObject> f : pending.values())
            f.completeExceptionally(e);
        pending.clear();
        if (was)
        {
            // Iterates over a copy, because entries are removed from the map during the loop.
            for (QueryImpl q : new ArrayList<QueryImpl>(queries.values()))
            {
                queries.remove(q.id);
                // The exception goes through the event thread, so it comes after any events of
                // that query that were already queued.
                events.execute(() -> new QueryExceptionEvent(q, e).dispatch(q.listener));
            }
        }
        // The thread ends once the tasks already queued, including these exception events, have
        // run.
        events.shutdown();
    }

    /**
     * synchronized so that lines written by callers, publishers and query closes never interleave;
     * the flush sends each message at once.
     */
    private synchronized void send(JSONObject message) throws IOException
    {
        out.write(message.toJSONString());
        out.write('\n');
        out.flush();
    }

    /**
     * Sends a request and waits for its answer; a refusal is thrown.
     */
    JSONObject request(JSONObject message) throws LiveViewException
    {
        if (!connected)
            throw LiveViewExceptionType.NOT_CONNECTED.error();
        long rid = ids.incrementAndGet();
        message.put("rid", rid);
        CompletableFuture<JSONObject> f = new CompletableFuture<JSONObject>();
        // The future is registered before the message is sent, so an answer that arrives at once
        // still finds it.
        pending.put(rid, f);
        try
        {
            send(message);
            JSONObject answer = f.get(REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            // Any answer without "ok": true becomes a SERVER_ERROR carrying the answer's error
            // text, or "null" when there is none.
            if (!Boolean.TRUE.equals(answer.get("ok")))
                throw LiveViewExceptionType.SERVER_ERROR.error(String.valueOf(answer.get("error")));
            return answer;
        }
        catch (IOException e)
        {
            // A failed write ends the connection for every caller and every query, not only for
            // this request.
            lost();
            throw LiveViewExceptionType.CONNECTION_LOST.error(e, Util.getSanitizedURI(config.getUri()));
        }
        catch (ExecutionException e)
        {
            // lost() completes futures with a LiveViewException, which is rethrown as it is; any
            // other cause is wrapped as GENERAL_ERROR.
            throw e.getCause() instanceof LiveViewException ? (LiveViewException) e.getCause()
                    : LiveViewExceptionType.error(e.getCause());
        }
        catch (InterruptedException | TimeoutException e)
        {
            // Removing the entry makes the reader drop an answer that arrives later.
            pending.remove(rid);
            throw LiveViewExceptionType.error(e);
        }
    }

    private static JSONObject op(String op)
    {
        JSONObject m = new JSONObject();
        m.put("op", op);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static JSONArray array(Collection<?> values)
    {
        JSONArray a = new JSONArray();
        a.addAll(values);
        return a;
    }

    @Override
    public Query registerQuery(QueryConfig config, QueryListener listener)
    {
        QueryImpl q = new QueryImpl(ids.incrementAndGet(), config, listener);
        // Registered before sending, so events the server sends right away are not dropped by
        // read().
        queries.put(q.id, q);
        JSONObject m = op("query");
        m.put("qid", q.id);
        m.put("query", config.getQueryString());
        m.put("type", config.getQueryType().name());
        try
        {
            if (!connected)
                throw LiveViewExceptionType.NOT_CONNECTED.error();
            send(m);
        }
        catch (IOException | LiveViewException e)
        {
            // A query that could not be sent is unregistered, and its listener gets the exception
            // at once on the calling thread. The method still returns the query and does not
            // throw.
            queries.remove(q.id);
            new QueryExceptionEvent(q, e instanceof LiveViewException ? (LiveViewException) e : LiveViewExceptionType.error(e))
                    .dispatch(listener);
        }
        return q;
    }

    @Override
    public Table getTable(String tableName) throws LiveViewException
    {
        JSONObject m = op("table");
        m.put("name", tableName);
        return table((JSONObject) request(m).get("table"));
    }

    @Override
    public Collection<Table> listTables() throws LiveViewException
    {
        List<Table> tables = new ArrayList<Table>();
        for (Object o : (JSONArray) request(op("tables")).get("tables"))
            tables.add(table((JSONObject) o));
        return tables;
    }

    private Table table(JSONObject t) throws LiveViewException
    {
        List<String> keys = new ArrayList<String>();
        for (Object k : (JSONArray) t.get("keys"))
            keys.add((String) k);
        // Name, schema text, key list, status and description come from the answer's fields of
        // those names.
        return new TableImpl((String) t.get("name"), Protocol.schemaFromText((String) t.get("schema")), keys,
                (String) t.get("status"), (String) t.get("description"));
    }

    @Override
    public TableAdminManager getTableAdminManager()
    {
        // Each call returns a new manager; it holds no state and sends every call through this
        // connection's request().
        return new TableAdminManager()
        {
            @Override
            public void createTable(String tableName, String description, Schema schema, List<List<String>> indices)
                    throws LiveViewException
            {
                JSONObject m = op("create");
                m.put("name", tableName);
                m.put("description", description);
                m.put("schema", Protocol.schemaToText(schema));
                // Only the first index is sent, as the key fields: [[id],[sym,ts]] sends ["id"],
                // and null or no indices send an empty list.
                m.put("keys", array(indices == null || indices.isEmpty() ? Collections.<String>emptyList() : indices.get(0)));
                request(m);
            }

            @Override
            public void createAggregateTable(String tableName, String description, QueryConfig query,
                    List<List<String>> indices) throws LiveViewException
            {
                JSONObject m = op("createQueryTable");
                m.put("name", tableName);
                m.put("description", description);
                m.put("query", query.getQueryString());
                m.put("keys", array(indices == null || indices.isEmpty() ? Collections.<String>emptyList() : indices.get(0)));
                request(m);
            }

            @Override
            public void startTables(String... tableNames) throws LiveViewException
            {
                JSONObject m = op("start");
                // All names go in one request, so one answer accepts or refuses the whole call.
                m.put("names", array(java.util.Arrays.asList(tableNames)));
                request(m);
            }

            @Override
            public void dropTables(String... tableNames) throws LiveViewException
            {
                JSONObject m = op("drop");
                m.put("names", array(java.util.Arrays.asList(tableNames)));
                request(m);
            }
        };
    }

    @Override
    public boolean isConnected()
    {
        return connected;
    }

    @Override
    public void ping() throws LiveViewException
    {
        // Succeeds only if an ok answer comes back within the request timeout.
        request(op("ping"));
    }

    @Override
    public void close()
    {
        try
        {
            // Closing the socket ends the reader's blocked read, which leads the reader into
            // lost().
            socket.close();
        }
        catch (IOException e)
        {
            // closing anyway
        }
        connected = false;
    }

    /**
     * A query of this connection: it turns the server's events into the listener's events.
     */
    private class QueryImpl implements Query
    {
        final long id;
        final QueryConfig config;
        final QueryListener listener;
        /**
         * Set by the server's "schema" event. Rows are parsed with it, so that event must arrive
         * before any row event.
         */
        Schema schema;
        /**
         * Empty until the schema event arrives; it is replaced as a whole on each schema event.
         */
        List<Schema.Field> keyFields = new ArrayList<Schema.Field>();

        QueryImpl(long id, QueryConfig config, QueryListener listener)
        {
            this.id = id;
            this.config = config;
            this.listener = listener;
        }

        @Override
        public long getId()
        {
            return id;
        }

        @Override
        public QueryConfig getConfig()
        {
            return config;
        }

        @Override
        public void close()
        {
            // While the query is registered and the connection is up, the close is only requested.
            // The server's closed event later unregisters the query and dispatches
            // QueryClosedEvent on the event thread.
            if (queries.containsKey(id) && connected)
            {
                JSONObject m = op("closeQuery");
                m.put("qid", id);
                try
                {
                    send(m);
                    return;
                }
                catch (IOException e)
                {
                    // closed here below
                }
            }
            // A query that was never sent, or whose close could not be sent, is closed here on the
            // calling thread. remove returns null for a query already closed, which keeps a second
            // closed event from being dispatched.
            if (queries.remove(id) != null)
                new QueryClosedEvent(this).dispatch(listener);
        }

        private Tuple row(JSONObject m, String name) throws LiveViewException
        {
            // A missing field gives null, so an update without "old" reports a null old tuple.
            return m.get(name) == null ? null : Protocol.rowFromText(schema, (String) m.get(name));
        }

        /**
         * Runs only on the event thread, one message at a time, so schema and keyFields need no
         * locking.
         */
        void event(JSONObject m)
        {
            try
            {
                String ev = (String) m.get("ev");
                switch (ev)
                {
                case "schema":
                    schema = Protocol.schemaFromText((String) m.get("schema"));
                    keyFields = new ArrayList<Schema.Field>();
                    for (Object k : (JSONArray) m.get("keys"))
                        keyFields.add(schema.getField((String) k));
                    break;
                case "begin":
                    new BeginSnapshotEvent(this).dispatch(listener);
                    break;
                case "end":
                    new EndSnapshotEvent(this).dispatch(listener);
                    break;
                case "add":
                    Tuple added = row(m, "row");
                    // The key in the result and the comparators are left null; the key value is
                    // computed from the row's key fields.
                    new TupleAddedEvent(this, null, added, KeyValue.of(added, keyFields), null).dispatch(listener);
                    break;
                case "update":
                    Tuple now = row(m, "row");
                    List<Schema.Field> changed = new ArrayList<Schema.Field>();
                    // Changed field names are looked up in the current schema.
                    for (Object f : (JSONArray) m.get("changed"))
                        changed.add(schema.getField((String) f));
                    new TupleUpdatedEvent(this, null, row(m, "old"), now, KeyValue.of(now, keyFields), changed, null)
                            .dispatch(listener);
                    break;
                case "remove":
                    Tuple removed = row(m, "row");
                    new TupleRemovedEvent(this, null, removed, KeyValue.of(removed, keyFields), null).dispatch(listener);
                    break;
                case "deleteBegin":
                    new BeginDeleteEvent(this).dispatch(listener);
                    break;
                case "deleteEnd":
                    new EndDeleteEvent(this).dispatch(listener);
                    break;
                case "error":
                    // The failed query is unregistered, so read() drops any later messages for its
                    // id.
                    queries.remove(id);
                    new QueryExceptionEvent(this, LiveViewExceptionType.SERVER_ERROR.error(String.valueOf(m.get("message"))))
                            .dispatch(listener);
                    break;
                case "closed":
                    queries.remove(id);
                    new QueryClosedEvent(this).dispatch(listener);
                    break;
                default:
                    // Event names this switch does not know are ignored.
                    break;
                }
            }
            catch (LiveViewException | TupleException e)
            {
                // A schema or row that cannot be parsed raises an exception event but leaves the
                // query registered, so later events still arrive.
                new QueryExceptionEvent(this, e instanceof LiveViewException ? (LiveViewException) e
                        : LiveViewExceptionType.error(e)).dispatch(listener);
            }
        }
    }

    /**
     * A table of the server as this connection described it when asked.
     */
    private class TableImpl extends AbstractTable
    {
        private final String name;
        private final List<String> keys;
        private final String status;
        private final String description;

        TableImpl(String name, Schema schema, List<String> keys, String status, String description) throws LiveViewException
        {
            super(schema, keys);
            this.name = name;
            this.keys = keys;
            this.status = status;
            this.description = description;
        }

        public String getName() { return name; }

        /**
         * Every table this connection returns reports the DYNAMIC group.
         */
        public String getGroup() { return TableGroup.DYNAMIC.name(); }

        public String getShortDescription() { return description; }

        public String getDescription() { return description; }

        public EnumSet<LiveViewQueryLanguage> getQueryLanguages() { return EnumSet.copyOf(LIVEVIEW_LANGUAGE_ONLY); }

        /**
         * Every table reports this same set of capabilities, whatever the server's description
         * says.
         */
        public EnumSet<LiveViewTableCapability> getTableCapabilities()
        {
            return EnumSet.of(LiveViewTableCapability.SNAPSHOT, LiveViewTableCapability.CONTINUOUS,
                    LiveViewTableCapability.DELETE, LiveViewTableCapability.PUBLISH, LiveViewTableCapability.RELIABLE_PUBLISH);
        }

        public TablePublisher getTablePublisher(String tableName)
        {
            // A queue limit of 1 sends each row as soon as it is published.
            return new Publisher(tableName, 1, null, null);
        }

        public TablePublisher getTablePublisher(String tableName, PublisherListener listener, PubListenerConfig config)
        {
            return new Publisher(tableName, 1, listener, config);
        }

        public TablePublisher getTablePublisher(String tableName, int queueLimit, long timeout, TimeUnit timeUnit)
        {
            return new Publisher(tableName, queueLimit, null, null);
        }

        public TablePublisher getTablePublisher(String tableName, int queueLimit, long timeout, TimeUnit timeUnit,
                PublisherListener listener, PubListenerConfig config)
        {
            // The publisher buffers up to queueLimit rows before sending them.
            return new Publisher(tableName, queueLimit, listener, config);
        }

        /**
         * The status string is compared by name with ENABLED, so a null status gives false.
         */
        public boolean isEnabled() { return TableStatus.ENABLED.name().equals(status); }

        public TableStatus getTableStatus() { return TableStatus.valueOf(status); }

        public Collection<String> getUnmetClientCapabilities() { return Collections.<String>emptyList(); }

        public List<List<String>> getIndices() { return Collections.singletonList(keys); }

        public String getTableSpaceRef() { return null; }

        /**
         * Quotes and joins the key names, so keys id and sym give "id", "sym".
         */
        public String getKeyFieldsCsv()
        {
            StringBuilder sb = new StringBuilder();
            for (String k : keys)
                sb.append(sb.length() == 0 ? "" : ", ").append('"').append(k).append('"');
            return sb.toString();
        }

        public String getTableStatusMessage() { return null; }

        /**
         * Tables whose names begin with "LV" count as system tables.
         */
        public boolean isSystemTable() { return name.startsWith("LV"); }

        public Timestamp getCreateTime() { return null; }

        public String getFilter() { return null; }
    }

    /**
     * Publishes into a table: rows wait until the buffer holds the queue limit or flush is called.
     */
    private class Publisher implements TablePublisher
    {
        private final String table;
        private final int queueLimit;
        private final PublisherListener listener;
        private final PubListenerConfig config;
        /**
         * Guarded by this publisher's lock, because add and flush are synchronized.
         */
        private final List<JSONObject> rows = new ArrayList<JSONObject>();
        /**
         * Stays -1 until a row with a sequence number is added; the last number added is sent with
         * the next flush.
         */
        private long lastSequence = -1;

        Publisher(String table, int queueLimit, PublisherListener listener, PubListenerConfig config)
        {
            this.table = table;
            // Limits below 1 become 1, so a limit of 0 sends every row at once.
            this.queueLimit = Math.max(1, queueLimit);
            this.listener = listener;
            this.config = config;
        }

        private synchronized void add(Tuple tuple, boolean delete, long seq) throws LiveViewException
        {
            JSONObject r = new JSONObject();
            r.put("row", Protocol.rowToText(tuple));
            r.put("delete", delete);
            rows.add(r);
            // Only publish with a sequence number passes seq >= 0; plain publish and delete pass
            // -1 and leave the value as it was.
            if (seq >= 0)
                lastSequence = seq;
            // With queueLimit 3, the third add sends all three rows in one request, on the
            // caller's thread.
            if (rows.size() >= queueLimit)
                flush();
        }

        public void publish(Tuple tuple) throws LiveViewException
        {
            add(tuple, false, -1);
        }

        public void publish(Tuple tuple, long sequenceNumber) throws LiveViewException
        {
            add(tuple, false, sequenceNumber);
        }

        public void delete(Tuple tuple) throws LiveViewException
        {
            add(tuple, true, -1);
        }

        @SuppressWarnings("unchecked")
        public synchronized void flush() throws LiveViewException
        {
            // An empty buffer sends nothing, so closing a publisher with no rows makes no request.
            if (rows.isEmpty())
                return;
            JSONObject m = op("publish");
            m.put("table", table);
            JSONArray a = new JSONArray();
            a.addAll(rows);
            m.put("rows", a);
            // The publisher name and sequence are sent only for publishers made with a
            // PubListenerConfig.
            if (config != null)
            {
                m.put("publisher", config.getPublisherName());
                m.put("seq", lastSequence);
            }
            // The buffer is cleared before the request, so rows of a failed request are not sent
            // again by a later flush.
            rows.clear();
            try
            {
                JSONObject answer = request(m);
                // An acknowledgment needs a listener, a config and a "seq" field in the answer.
                if (listener != null && config != null && answer.get("seq") != null)
                    listener.acknowledged(config.getPublisherName(), ((Number) answer.get("seq")).longValue());
            }
            catch (LiveViewException e)
            {
                if (listener != null)
                    listener.error(e);
                // The listener hears of the failure first; then the caller gets the same
                // exception.
                throw e;
            }
        }

        public void close()
        {
            try
            {
                // Closing only flushes what is buffered; the publisher holds nothing else to
                // release.
                flush();
            }
            catch (LiveViewException e)
            {
                // rows not yet written are lost with the connection
            }
        }
    }
}
