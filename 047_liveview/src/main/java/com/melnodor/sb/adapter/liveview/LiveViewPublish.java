/*
 * Publishes each input tuple as a row of a LiveView table over a connection managed by Common.
 * processTuple publishes inline, while the registered run loop reconnects, flushes buffered
 * publishers and reports acknowledgements. Table handles and publishers are cached per table name
 * and tied to the connection they were made on; when Common hands out a different connection, both
 * caches are dropped and rebuilt on the next tuple. The acked counter is written by the publisher
 * listener and read by run, which sends an ACK status only when the value has changed.
 */
package com.melnodor.sb.adapter.liveview;

import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.PubListenerConfig;
import com.melnodor.liveview.client.PublisherListener;
import com.melnodor.liveview.client.Table;
import com.melnodor.liveview.client.TablePublisher;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.adapter.OutputAdapter;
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
import java.util.concurrent.atomic.AtomicLong;

/**
 * A LiveView Publish adapter: publishes its input tuples into a LiveView table. The table is a property or
 * the first input field (dynamic table name); a true delete field deletes the row of the tuple's key instead;
 * rows may be buffered (buffer size, flush interval); a reliable publisher sends each tuple's sequence number
 * under its publisher name so that the server drops resent tuples; in ad-hoc mode the row comes as JSON text.
 * Output port 0 reports status; with "copy input to output", port 1 gets every input tuple.
 */
public class LiveViewPublish extends OutputAdapter implements Parameterizable, Runnable {
    private static final long serialVersionUID = 1L;
    public static final int STATUS_PORT = 0;
    public static final int THROUGH_PORT = 1;
    /** The field holding the row as JSON text in ad-hoc mode. */
    public static final String JSON_FIELD = "JSON";
    /**
     * Pause between connection attempts in run while disconnected, read once when the class loads;
     * a non-numeric property value makes Integer.parseInt throw at that point.
     */
    private static final int RECONNECT_SLEEP = Integer.parseInt(Util.getSystemProperty(
            "streambase.adapter.lvpublish.reconnectms", "1000"));

    private final Common common;
    private boolean encapulatingLV;
    private String lvTableName;
    private boolean dynamicTableName;
    private String deleteField;
    private String seqField;
    private int ackPeriod;
    private String pubName;
    private boolean reliablePub;
    private boolean strictSchema;
    private boolean throughPort;
    private boolean connectInline;
    /**
     * 1 sends each row at once; typecheck rejects anything below 1.
     */
    private int bufferSize = 1;
    /**
     * Zero turns off timed flushing in run and also forces a publisher queue of 1 in publish, so
     * bufferSize only takes effect with a positive interval.
     */
    private int flushInterval;
    private boolean adHoc;
    private LogLevel logLevel;

    /**
     * Keyed by table name. ConcurrentHashMap lets flushAll iterate while publish adds or clears
     * entries without a ConcurrentModificationException.
     */
    private final Map<String, TablePublisher> publishers = new ConcurrentHashMap<String, TablePublisher>();
    private final Map<String, Table> tables = new ConcurrentHashMap<String, Table>();
    /**
     * The connection the cached publishers and tables were created on; compared by reference in
     * publish to notice a reconnect.
     */
    private volatile LiveViewConnection publishersConnection;
    /**
     * -1 until the first acknowledgement; ackReported holds the last value sent as an ACK status
     * and is only touched by run.
     */
    private final AtomicLong acked = new AtomicLong(-1);
    private long ackReported = -1;

    public LiveViewPublish() {
        setPortHints(1, 1);
        setDisplayName("LiveView Publish");
        setShortDisplayName("LiveView Publish");
        // Common needs its logger before any status or warning can be logged, so it is set right
        // after construction.
        common = new Common(this);
        common.logger = getLogger();
        setShareConnection(true);
        setUri("lv://localhost");
        setLogLevel(LogLevel.INFO);
    }

    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(1);
        Schema in = getInputSchema(0);
        // No extra fields, so status tuples from this adapter carry only Type, Action and Object.
        common.setStatusSchema(null);
        setOutputSchema(STATUS_PORT, common.statusSchema);
        if (throughPort) {
            setOutputSchema(THROUGH_PORT, in);
        }
        // With encapulatingLV the URI property is replaced by the hosting server's URI from a
        // system property; typecheck fails if that property is unset.
        if (encapulatingLV) {
            try {
                common.uri = common.getEncapsulatingURI();
            } catch (LiveViewException e) {
                throw new TypecheckException(e);
            }
        } else {
            if (Util.isEmpty(common.uri)) {
                throw new PropertyTypecheckException(this, LiveViewPublishBeanInfo.URI_NAME, "Must specify URI, or encapulated LiveView");
            }
            // A comma-separated list is rejected here, although Common.connectImpl would try its
            // entries in turn.
            if (common.uri.contains(",")) {
                throw new PropertyTypecheckException(this, LiveViewPublishBeanInfo.URI_NAME, "LiveViewMultiConnection not supported for publish");
            }
        }
        // publish reads the table name with getString(0), so the first field must be a string
        // whenever the name comes from the input.
        if (dynamicTableName) {
            if (in.getFieldCount() == 0 || in.getField(0).getDataType() != DataType.STRING) {
                throw new TypecheckException("With the table name from the input, the first input field must be a string");
            }
        } else if (Util.isEmpty(lvTableName)) {
            throw new PropertyTypecheckException(this, LiveViewPublishBeanInfo.LVTABLE_NAME, "Must specify the target table name");
        }
        if (adHoc && (!in.hasField(JSON_FIELD) || type(in, JSON_FIELD) != DataType.STRING)) {
            throw new TypecheckException(Msg.format("Ad-hoc mode needs a string input field {0} holding the row", JSON_FIELD));
        }
        // checkField returns at once for an empty name, so the delete field is optional, but when
        // named it must be a bool.
        checkField(in, deleteField, DataType.BOOL, LiveViewPublishBeanInfo.DELETE_FIELD_NAME);
        // Sequence numbers go to publisher.publish as long values, hence the LONG check on the
        // sequence field.
        if (reliablePub) {
            if (Util.isEmpty(pubName)) {
                throw new PropertyTypecheckException(this, LiveViewPublishBeanInfo.PUBLISHER_NAME, "A reliable publisher needs a publisher name");
            }
            if (Util.isEmpty(seqField)) {
                throw new PropertyTypecheckException(this, LiveViewPublishBeanInfo.SEQUENCE_FIELD_NAME, "A reliable publisher needs a sequence number field");
            }
            checkField(in, seqField, DataType.LONG, LiveViewPublishBeanInfo.SEQUENCE_FIELD_NAME);
        }
        if (bufferSize < 1) {
            throw new PropertyTypecheckException(this, "bufferSize", "The buffer size must be at least 1");
        }
        // Zero is allowed for both and disables the matching periodic step in run.
        if (flushInterval < 0 || ackPeriod < 0) {
            throw new PropertyTypecheckException(this, flushInterval < 0 ? "flushInterval" : LiveViewPublishBeanInfo.ACK_PERIOD_NAME,
                    "Must not be negative");
        }
    }

    private void checkField(Schema in, String name, DataType type, String property) throws TypecheckException {
        if (Util.isEmpty(name)) {
            return;
        }
        if (!in.hasField(name) || type(in, name) != type) {
            throw new PropertyTypecheckException(this, property, Msg.format("The input needs a {0} field {1}", type, name));
        }
    }

    /**
     * Callers check hasField first, so the TupleException wrap only guards the lookup itself.
     */
    private static DataType type(Schema in, String field) throws TypecheckException {
        try {
            return in.getField(field).getDataType();
        } catch (TupleException e) {
            throw new TypecheckException(e);
        }
    }

    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        // Output port 1 exists only with throughPort; port 0 is always the status port.
        return new PortCounts(1, throughPort ? 2 : 1);
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        // Takes the status schema from the runtime output port rather than relying on what
        // typecheck computed.
        common.statusSchema = getOutputSchema(STATUS_PORT);
        try {
            Operator.setLogLevel(common.logger, getLogLevel());
        } catch (StreamBaseException e) {
            // Failing to set the level only warns; the adapter keeps running at the current level.
            common.logger.warn(Msg.format("{0}: Failed to set the log level to {1}, most likely because a logging backend other than the default is being used. The current log level will be used instead.",
                    getName(), getLogLevel()));
        }
        // Must run before registerRunnable: joining the sharing sets leader, which decides in
        // connect whether this adapter opens the connection or waits to adopt the shared one.
        common.init(getShareConnection());
        registerRunnable(this, true);
    }

    @Override
    public void shutdown() {
        // Flushing before common.shutdown sends buffered rows while the connection is still open;
        // common.shutdown closes it only when no other sharing adapter remains.
        flushAll();
        common.shutdown();
    }

    @Override
    public void run() {
        // The first flush and ACK check fall one full interval after the loop starts.
        long nextFlush = System.currentTimeMillis() + flushInterval, nextAck = System.currentTimeMillis() + ackPeriod;
        while (shouldRun()) {
            // CONNECTED is reported on each successful connect; Common.connect reports only the
            // first failure in a row, so repeated retries do not flood the status port.
            if (!common.isConnected(false)) {
                if (common.connect()) {
                    common.sendStatusTuple("CONNECTION", "CONNECTED", getUri());
                }
            }
            // For sharing adapters this adopts the leader's connection once it is open, or drops a
            // connection that has been lost.
            common.checkSharedConnection();
            long now = System.currentTimeMillis();
            if (flushInterval > 0 && now >= nextFlush) {
                flushAll();
                nextFlush = now + flushInterval;
            }
            if (ackPeriod > 0 && now >= nextAck) {
                long a = acked.get();
                // Unchanged acknowledgements are not repeated: acks of 41 and then 41 again yield
                // one status whose Object is the publisher name, a colon and 41.
                if (a != ackReported) {
                    common.sendStatusTuple("PUBLISH", "ACK", Msg.format("{0}:{1}", pubName, String.valueOf(a)));
                    ackReported = a;
                }
                nextAck = now + ackPeriod;
            }
            // While connected, the sleep is the flush interval clamped to 10..100 ms (5 gives 10,
            // 50 gives 50, 0 or 500 give 100); while disconnected it is RECONNECT_SLEEP.
            Util.sleep(common.isConnected(false) ? Math.max(10, Math.min(100, flushInterval > 0 ? flushInterval : 100)) : RECONNECT_SLEEP);
        }
    }

    private void flushAll() {
        // Each table is flushed on its own, so one failing table does not stop the others.
        for (Map.Entry<String, TablePublisher> e : publishers.entrySet()) {
            try {
                e.getValue().flush();
            } catch (LiveViewException ex) {
                publishError(e.getKey(), ex);
            }
        }
    }

    private void publishError(String table, LiveViewException e) {
        String msg = Msg.format("Table: {0} publish failed: {1}", table, e.getMessage());
        common.sendStatusTuple("PUBLISH", "ERROR", msg);
        common.warn(msg);
        // The ping closes a connection whose server no longer answers, so run reconnects and
        // publish then rebuilds the caches.
        common.isConnectionOK();
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        try {
            publish(tuple);
        } finally {
            if (throughPort) {
                sendOutput(THROUGH_PORT, tuple);
            }
        }
    }

    private void publish(Tuple tuple) throws StreamBaseException {
        if (!common.isConnected(false)) {
            // Inline connecting is skipped within INLINE_RETRY_MS of the last failure, so a burst
            // of tuples does not retry on each one; the tuple is dropped with a warning and an
            // ERROR status.
            if (connectInline && common.isConnectionGoodEnough()) {
                common.connect();
            }
            if (!common.isConnected(false)) {
                String msg = Msg.format("Not connected to {0}, tuple dropped: {1}", common.uri, tuple);
                common.warn(msg);
                common.sendStatusTuple("CONNECTION", "ERROR", msg);
                return;
            }
        }
        String tableName = dynamicTableName ? tuple.getString(0) : lvTableName;
        // An empty or missing table name yields an ERROR status, not an exception.
        if (Util.isEmpty(tableName)) {
            common.sendStatusTuple("PUBLISH", "ERROR", Msg.format("No table name in {0}", tuple));
            return;
        }
        try {
            LiveViewConnection c = common.lvServerRef.get();
            // Comparing by reference means any new connection, even to the same URI, clears both
            // caches.
            if (c != publishersConnection) { // publishers belong to the connection they were made on
                publishers.clear();
                tables.clear();
                publishersConnection = c;
            }
            Table table = tables.get(tableName);
            if (table == null) {
                // The server is asked for a table only on first use per connection; a
                // strict-schema mismatch throws before the table is cached, so the check repeats
                // on the next tuple for that table.
                table = c.getTable(tableName);
                if (strictSchema && !adHoc) {
                    checkStrict(table);
                }
                tables.put(tableName, table);
            }
            TablePublisher publisher = publishers.get(tableName);
            if (publisher == null) {
                PublisherListener listener = new PublisherListener() {
                    public void acknowledged(String publisherName, long sequenceNumber) {
                        // Keeps only the latest sequence number acknowledged; run reports it at
                        // the ack period.
                        acked.set(sequenceNumber);
                    }

                    public void error(LiveViewException exception) {
                        common.debug(Msg.format("Publisher {0}: {1}", publisherName(), exception.getMessage()));
                    }
                };
                // Without a flush interval nothing would flush a partial buffer, so the queue is 1
                // and each row goes out at once.
                int queue = flushInterval == 0 ? 1 : bufferSize;
                publisher = reliablePub ? table.getTablePublisher(tableName, queue, 0, null, listener, new PubListenerConfig(pubName))
                        : table.getTablePublisher(tableName, queue, 0, null);
                publishers.put(tableName, publisher);
            }
            Tuple row = row(table, tuple);
            // A null or false delete field means publish; a true one deletes the row, taking
            // precedence over a reliable publish and sending no sequence number.
            if (!Util.isEmpty(deleteField) && !tuple.isNull(deleteField) && tuple.getBoolean(deleteField)) {
                publisher.delete(row);
            } else if (reliablePub) {
                publisher.publish(row, tuple.getLong(seqField));
            } else {
                publisher.publish(row);
            }
        } catch (LiveViewException e) {
            publishError(tableName, e);
        }
    }

    private String publisherName() {
        return pubName;
    }

    /** The table's row from the input: fields taken by name, or from the JSON text in ad-hoc mode. */
    private Tuple row(Table table, Tuple in) throws StreamBaseException {
        // A new schema and tuple are built from the table's fields for every input tuple.
        List<Schema.Field> fields = new ArrayList<Schema.Field>(table.getFields(true));
        Schema schema = new Schema(null, fields);
        Tuple row = schema.createTuple();
        if (adHoc) {
            // In ad-hoc mode the row is filled only from the JSON text; other input fields are
            // ignored.
            TupleJSONUtil.setTupleFromJSONLoose(row, in.getString(JSON_FIELD));
            return row;
        }
        for (Schema.Field f : fields) {
            // Only fields present in the input and not null are copied, by name; table fields
            // missing from the input stay null, and extra input fields are ignored.
            if (in.getSchema().hasField(f.getName()) && !in.isNull(f.getName())) {
                row.setField(f.getName(), in.getField(f.getName()));
            }
        }
        return row;
    }

    /** The input's data fields (all but the table name, delete and sequence fields) must be the table's. */
    private void checkStrict(Table table) throws LiveViewException {
        // Order matters: ordered lists of name:type strings are compared, so the same fields in
        // another order fail.
        List<String> in = new ArrayList<String>();
        Schema inSchema = getRuntimeInputSchema(0);
        // With a dynamic table name, field 0 holds the name and is skipped: an input of (table, id
        // int, price double) is compared as [id:int, price:double], the delete and sequence fields
        // excluded.
        for (int i = dynamicTableName ? 1 : 0; i < inSchema.getFieldCount(); ++i) {
            Schema.Field f = inSchema.getField(i);
            if (!f.getName().equals(deleteField) && !f.getName().equals(seqField)) {
                in.add(f.getName() + ":" + f.getDataType());
            }
        }
        List<String> tableFields = new ArrayList<String>();
        for (Schema.Field f : table.getFields()) {
            tableFields.add(f.getName() + ":" + f.getDataType());
        }
        if (!in.equals(tableFields)) {
            throw new LiveViewException(Msg.format("The input schema {0} does not match the schema {1} of table {2}",
                    in, tableFields, table.getName()));
        }
    }

    public void setUri(String uri) {
        common.uri = uri;
    }

    public String getUri() {
        return common.uri;
    }

    /**
     * The URI property can be edited only when the hosting server's URI is not used.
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

    public boolean getDynamicTableName() {
        return dynamicTableName;
    }

    public void setDynamicTableName(boolean dynamicTableName) {
        this.dynamicTableName = dynamicTableName;
    }

    public String getDeleteField() {
        return deleteField;
    }

    public void setDeleteField(String deleteField) {
        this.deleteField = deleteField;
    }

    public String getSeqField() {
        return seqField;
    }

    public void setSeqField(String seqField) {
        this.seqField = seqField;
    }

    public int getAckPeriod() {
        return ackPeriod;
    }

    public void setAckPeriod(int ackPeriod) {
        this.ackPeriod = ackPeriod;
    }

    public String getPubName() {
        return pubName;
    }

    public void setPubName(String pubName) {
        this.pubName = pubName;
    }

    public boolean getReliablePub() {
        return reliablePub;
    }

    public void setReliablePub(boolean reliablePub) {
        this.reliablePub = reliablePub;
    }

    public boolean getStrictSchema() {
        return strictSchema;
    }

    public void setStrictSchema(boolean strictSchema) {
        this.strictSchema = strictSchema;
    }

    public boolean getThroughPort() {
        return throughPort;
    }

    public void setThroughPort(boolean throughPort) {
        this.throughPort = throughPort;
    }

    public boolean getConnectInline() {
        return connectInline;
    }

    public void setConnectInline(boolean connectInline) {
        this.connectInline = connectInline;
    }

    public boolean getShareConnection() {
        return common.isSharedConnection;
    }

    public void setShareConnection(boolean shareConnection) {
        // Stored in Common; init later passes this value back to common.init, which joins the
        // sharing for the URI.
        common.isSharedConnection = shareConnection;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public int getFlushInterval() {
        return flushInterval;
    }

    public void setFlushInterval(int flushInterval) {
        this.flushInterval = flushInterval;
    }

    public boolean getAdHoc() {
        return adHoc;
    }

    public void setAdHoc(boolean adHoc) {
        this.adHoc = adHoc;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }
}
