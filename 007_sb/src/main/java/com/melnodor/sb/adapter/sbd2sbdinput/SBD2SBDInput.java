/*
 * Connects to an upstream application through a StreamBaseClient kept by Common, subscribes to up
 * to ten of its streams and re-emits their tuples on this operator's output ports. Slot N of
 * allStreams holds the name, filter and schema of stream N and always emits on port N. typecheck
 * checks that named slots are contiguous and sets the output schemas. init registers Common's
 * Reconnector and this object's run loop as runnables. The connected and disconnected callbacks
 * fill and clear the subscriptions map, which run reads to route each dequeued batch to its slot.
 * Control-port tuples go to Common as commands.
 */
package com.melnodor.sb.adapter.sbd2sbdinput;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.sbd2sbdcommon.Common;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Subscribes to up to ten streams of an upstream application through {@link StreamBaseClient} (each
 * optionally filtered by a predicate) and emits the tuples of the stream configured as number N on output port N,
 * copied into the schema configured for it. The optional event port comes after the data ports; the optional
 * control port is the only input port.
 */
public class SBD2SBDInput extends InputAdapter implements Parameterizable, Runnable, Common.SBD2SBDAdapter {

    /**
     * Sizes allStreams and bounds both the typecheck and getStreams loops; it matches the ten
     * numbered property sets, suffixes none and 1 to 9.
     */
    private static final int MAX_STREAMS = 10;
    /**
     * Used as the dequeue wait and as the sleep while disconnected, so either way run gets back to
     * its shouldRun check after a bounded wait.
     */
    private static final int DEQUEUE_TIMEOUT_MS = 250;

    /**
     * Per-slot configuration; the empty default filter means subscribe without a predicate, and
     * configuredSchema becomes the port's output schema.
     */
    private class InputStreamInfo extends Common.StreamInfo {
        private String filterExpression = "";
        private Schema configuredSchema;

        InputStreamInfo(int port) {
            super(SBD2SBDInput.this, port, true);
        }

        @Override
        public Schema getTypecheckSchema() {
            return configuredSchema;
        }
    }

    private final Common common;
    /**
     * Every slot is created in the constructor, so entries are never null even for unused streams.
     */
    private final InputStreamInfo[] allStreams = new InputStreamInfo[MAX_STREAMS];
    /** The subscribed streams by the qualified name of their subscription, while connected */
    private final Map<String, InputStreamInfo> subscriptions = new ConcurrentHashMap<String, InputStreamInfo>();
    /**
     * Kept here rather than in Common; it changes only through setLowLatency and is reported by
     * isLowLatency.
     */
    private boolean lowLatency = false;
    /**
     * Replaced in init by a logger that honours the configured log level.
     */
    private Logger logger = getLogger();

    public SBD2SBDInput() {
        setShortDisplayName("SBD to SBD Input");
        setDisplayName("SBD-to-SBD Input (Downstream) Adapter");
        setDisplayDescription(
                "The SBD-to-SBD Input (Downstream) Adapter runs within a downstream application, receiving tuples from an upstream application.");
        common = new Common(this, true);
        // Each slot's port is its index, which ties stream N to output port N.
        for (int i = 0; i < MAX_STREAMS; i++) {
            allStreams[i] = new InputStreamInfo(i);
        }
        setPortHints(0, 1);
    }

    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        // Slot 0 is always counted, so there is at least one data port; with the control port on,
        // slots 0 to 2 named and the event port on, this yields 1 input and 4 outputs.
        return new PortCounts(isEnableControlPort() ? 1 : 0, getStreams().size() + (isEnableEventPort() ? 1 : 0));
    }

    @Override
    public void typecheck() throws TypecheckException {
        List<InputStreamInfo> streams = getStreams();
        // getStreams stops at the first unnamed slot, so any named slot at or after that index is
        // a gap; with slots 0 and 2 named the size is 1, i reaches 2 and the error reads "Stream 3
        // is set but stream 2 is not".
        for (int i = streams.size(); i < MAX_STREAMS; i++) {
            if (!Util.isEmpty(allStreams[i].streamName())) {
                throw new PropertyTypecheckException("UpStreamStream" + i, String.format(
                        "Stream %d is set but stream %d is not; streams must be given in order", i + 1, streams.size() + 1));
            }
        }
        common.typecheck(this);
        for (InputStreamInfo stream : streams) {
            // Each data port takes the schema configured for its slot, not the upstream stream's
            // schema.
            setOutputSchema(stream.port(), stream.configuredSchema);
        }
        // The event schema is handed to Common even when the event port is off; only the port's
        // output schema depends on the flag.
        Schema eventSchema = common.createEventOutputSchema();
        // Only the event schema is handed over here; the output port itself is assigned below when
        // the event port is enabled.
        common.setEventOutputSchema(eventSchema);
        if (isEnableEventPort()) {
            setOutputSchema(getEventOutputPort(), eventSchema);
        }
    }

    public Schema[] getProposedInputSchemas(String mainName) {
        // The single proposed schema is for the control port, built by Common from the given name.
        return new Schema[] { common.createControlPortSchema(mainName) };
    }

    @Override
    public void init() throws StreamBaseException {
        // The logger is swapped before super.init and common.init so both use the level-aware one.
        logger = AdapterUtil.getLogger(this, getLogLevel());
        common.setLogger(logger);
        super.init();
        common.init();
        // The reconnector is registered before the dequeue loop, and both with the same flag.
        registerRunnable(common.new Reconnector(), true);
        registerRunnable(this, true);
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // The port number is ignored because the control port is the only input port.
        common.doCommand(tuple);
    }

    /**
     * Dequeues the tuples of the subscribed streams and emits each on its port, while connected.
     */
    public void run() {
        while (shouldRun()) {
            StreamBaseClient client = common.connected();
            // No client yet: sleep briefly and loop again rather than spin.
            if (client == null) {
                try {
                    Thread.sleep(DEQUEUE_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    // shutdown; shouldRun says so
                }
                continue;
            }
            try {
                DequeueResult result = client.dequeue(DEQUEUE_TIMEOUT_MS);
                // null: the client closed
                if (result == null || result.getStatus() == DequeueResult.CLOSED) {
                    if (common.connected() == client) {
                        common.disconnect();
                    }
                    continue;
                }
                // Other statuses, and results without stream properties, carry nothing to route
                // and are skipped.
                if (result.getStatus() != DequeueResult.GOOD || result.getStreamProperties() == null) {
                    continue;
                }
                // Keys are the qualified names stored by connected; a miss, for example after
                // disconnected cleared the map, drops the batch.
                InputStreamInfo stream = subscriptions.get(result.getStreamProperties().getQualifiedName());
                if (stream == null) {
                    continue;
                }
                // A single dequeue result can hold several tuples, all for the same stream.
                for (Tuple t : result) {
                    emit(stream, t);
                }
            } catch (StreamBaseException e) {
                // As with a closed result, only the client that failed is disconnected and logged;
                // a newer connection is left alone.
                if (common.connected() == client) {
                    logger.warn("{}: caught exception during dequeue: {}", common.getUri(), e.getMessage());
                    common.disconnect();
                }
            }
        }
    }

    /**
     * Forwards the tuple untouched when the slot has no copier; otherwise it builds a new tuple of
     * the slot's runtime schema and copies fields into it from the upstream tuple.
     */
    private void emit(InputStreamInfo stream, Tuple t) throws StreamBaseException {
        if (stream.tupleCopier() == null) {
            sendOutput(stream.port(), t);
            return;
        }
        Tuple out = stream.runtimeSchema().createTuple();
        stream.tupleCopier().copyTuple(t, out);
        sendOutput(stream.port(), out);
    }

    @Override
    public void shutdown() {
        common.shutdown();
        super.shutdown();
    }

    @Override
    public int getEventOutputPort() {
        // The event port follows the data ports, so three configured streams put it on port 3.
        return getStreams().size();
    }

    @Override
    public Common.StreamInfo getControlPort() {
        // A new port-0 descriptor is built on each call, and null is returned when the control
        // port is disabled.
        return isEnableControlPort() ? new Common.StreamInfo(this, 0, false) : null;
    }

    @Override
    public boolean isLowLatency() {
        return lowLatency;
    }

    /**
     * Subscribes to each stream, with its filter when one is given.
     */
    @Override
    public void connected(StreamBaseClient client) throws StreamBaseException {
        // Clearing first drops keys left from a previous connection; if a subscribe throws, the
        // map keeps only the streams subscribed before it.
        subscriptions.clear();
        for (InputStreamInfo stream : getStreams()) {
            // A filtered subscription gets its own name of stream name, underscore and port, such
            // as "Trades_2" for stream Trades in slot 2, so each port's filtered subscription is
            // named apart.
            StreamProperties props = Util.isEmpty(stream.filterExpression) ? client.subscribe(stream.streamName())
                    : client.subscribe(stream.streamName(), stream.streamName() + "_" + stream.port(), stream.filterExpression);
            // The copier maps from the schema the upstream reports for the subscription to the
            // slot's runtime schema; emit relies on it.
            stream.setupTupleCopier(props.getSchema(), stream.runtimeSchema(), common);
            // The map key comes from the returned properties, the same value run looks up for each
            // dequeued batch.
            subscriptions.put(props.getQualifiedName(), stream);
        }
    }

    @Override
    public void disconnected() {
        // After the map is cleared, run drops any batch it dequeues, and each slot then resets its
        // per-connection state.
        subscriptions.clear();
        for (InputStreamInfo stream : getStreams()) {
            stream.disconnect();
        }
    }

    @Override
    public void connecting() {
        // Guarded so the message is only built when debug logging is on.
        if (logger.isDebugEnabled()) {
            logger.debug("{}: connecting", common.getUri());
        }
    }

    @Override
    public Operator getSBD2SBDOperator() {
        return this;
    }

    /**
     * @return the configured streams: the first one, and each following one that has a name
     */
    @Override
    public List<InputStreamInfo> getStreams() {
        // Slot 0 is included even when it has no name; later slots are added only up to the first
        // empty name.
        List<InputStreamInfo> streams = new ArrayList<InputStreamInfo>();
        streams.add(allStreams[0]);
        for (int i = 1; i < MAX_STREAMS && !Util.isEmpty(allStreams[i].streamName()); i++) {
            streams.add(allStreams[i]);
        }
        return streams;
    }

    /**
     * Connection settings are stored in Common, which does the connecting; these accessors only
     * delegate.
     */
    public String getUpStreamHost() { return common.getHostName(); }
    public void setUpStreamHost(String host) { common.setHostName(host); }
    public int getUpStreamPort() { return common.getPort(); }
    public void setUpStreamPort(int port) { common.setPort(port); }
    public String getUpStreamContainer() { return common.getContainerName(); }
    public void setUpStreamContainer(String container) { common.setContainerName(container); }
    public long getReconnectInterval() { return common.getReconnectIntervalSeconds(); }
    public void setReconnectInterval(long seconds) { common.setReconnectIntervalSeconds(seconds); }
    public boolean isUseSSL() { return common.isUseSSL(); }
    public void setUseSSL(boolean useSSL) { common.setUseSSL(useSSL); }
    public String getAuthnType() { return common.getAuthnType(); }
    public void setAuthnType(String authnType) { common.setAuthnType(authnType); }
    public String getUserName() { return common.getUserName(); }
    public void setUserName(String userName) { common.setUserName(userName); }
    public String getKeystore() { return common.getKeystore(); }
    public void setKeystore(String keystore) { common.setKeystore(keystore); }
    public String getPassword() { return common.getPassword(); }
    public void setPassword(String password) { common.setPassword(password); }
    public String getSchemaMatching() { return common.getSchemaMatching(); }
    public void setSchemaMatching(String schemaMatching) { common.setSchemaMatching(schemaMatching); }
    public String getExplicitURI() { return common.getExplicitURI(); }
    public void setExplicitURI(String explicitURI) { common.setExplicitURI(explicitURI); }
    public boolean isEnableEventPort() { return common.isEnableEventPort(); }
    public void setEnableEventPort(boolean enable) { common.setEnableEventPort(enable); }
    public boolean isConnectOnInit() { return common.isConnectOnInit(); }
    public void setConnectOnInit(boolean connectOnInit) { common.setConnectOnInit(connectOnInit); }
    public boolean isEnableControlPort() { return common.isEnableControlPort(); }
    public void setEnableControlPort(boolean enable) { common.setEnableControlPort(enable); }
    /**
     * Unlike its neighbours this setter writes the local field, not Common.
     */
    public void setLowLatency(boolean lowLatency) { this.lowLatency = lowLatency; }
    public LogLevel getLogLevel() { return common.getLogLevel(); }
    public void setLogLevel(LogLevel level) { common.setLogLevel(level); }

    /**
     * Stream 0's properties carry no numeric suffix; streams 1 to 9 use their slot index, which is
     * also their output port.
     */
    public String getUpStreamStream() { return allStreams[0].streamName(); }
    public void setUpStreamStream(String s) { allStreams[0].setStreamName(s); }
    public String getFilterExpression() { return allStreams[0].filterExpression; }
    public void setFilterExpression(String s) { allStreams[0].filterExpression = s; }
    public Schema getSchema() { return allStreams[0].configuredSchema; }
    public void setSchema(Schema s) { allStreams[0].configuredSchema = s; }
    public String getUpStreamStream1() { return allStreams[1].streamName(); }
    public void setUpStreamStream1(String s) { allStreams[1].setStreamName(s); }
    public String getFilterExpression1() { return allStreams[1].filterExpression; }
    public void setFilterExpression1(String s) { allStreams[1].filterExpression = s; }
    public Schema getSchema1() { return allStreams[1].configuredSchema; }
    public void setSchema1(Schema s) { allStreams[1].configuredSchema = s; }
    public String getUpStreamStream2() { return allStreams[2].streamName(); }
    public void setUpStreamStream2(String s) { allStreams[2].setStreamName(s); }
    public String getFilterExpression2() { return allStreams[2].filterExpression; }
    public void setFilterExpression2(String s) { allStreams[2].filterExpression = s; }
    public Schema getSchema2() { return allStreams[2].configuredSchema; }
    public void setSchema2(Schema s) { allStreams[2].configuredSchema = s; }
    public String getUpStreamStream3() { return allStreams[3].streamName(); }
    public void setUpStreamStream3(String s) { allStreams[3].setStreamName(s); }
    public String getFilterExpression3() { return allStreams[3].filterExpression; }
    public void setFilterExpression3(String s) { allStreams[3].filterExpression = s; }
    public Schema getSchema3() { return allStreams[3].configuredSchema; }
    public void setSchema3(Schema s) { allStreams[3].configuredSchema = s; }
    public String getUpStreamStream4() { return allStreams[4].streamName(); }
    public void setUpStreamStream4(String s) { allStreams[4].setStreamName(s); }
    public String getFilterExpression4() { return allStreams[4].filterExpression; }
    public void setFilterExpression4(String s) { allStreams[4].filterExpression = s; }
    public Schema getSchema4() { return allStreams[4].configuredSchema; }
    public void setSchema4(Schema s) { allStreams[4].configuredSchema = s; }
    public String getUpStreamStream5() { return allStreams[5].streamName(); }
    public void setUpStreamStream5(String s) { allStreams[5].setStreamName(s); }
    public String getFilterExpression5() { return allStreams[5].filterExpression; }
    public void setFilterExpression5(String s) { allStreams[5].filterExpression = s; }
    public Schema getSchema5() { return allStreams[5].configuredSchema; }
    public void setSchema5(Schema s) { allStreams[5].configuredSchema = s; }
    public String getUpStreamStream6() { return allStreams[6].streamName(); }
    public void setUpStreamStream6(String s) { allStreams[6].setStreamName(s); }
    public String getFilterExpression6() { return allStreams[6].filterExpression; }
    public void setFilterExpression6(String s) { allStreams[6].filterExpression = s; }
    public Schema getSchema6() { return allStreams[6].configuredSchema; }
    public void setSchema6(Schema s) { allStreams[6].configuredSchema = s; }
    public String getUpStreamStream7() { return allStreams[7].streamName(); }
    public void setUpStreamStream7(String s) { allStreams[7].setStreamName(s); }
    public String getFilterExpression7() { return allStreams[7].filterExpression; }
    public void setFilterExpression7(String s) { allStreams[7].filterExpression = s; }
    public Schema getSchema7() { return allStreams[7].configuredSchema; }
    public void setSchema7(Schema s) { allStreams[7].configuredSchema = s; }
    public String getUpStreamStream8() { return allStreams[8].streamName(); }
    public void setUpStreamStream8(String s) { allStreams[8].setStreamName(s); }
    public String getFilterExpression8() { return allStreams[8].filterExpression; }
    public void setFilterExpression8(String s) { allStreams[8].filterExpression = s; }
    public Schema getSchema8() { return allStreams[8].configuredSchema; }
    public void setSchema8(Schema s) { allStreams[8].configuredSchema = s; }
    public String getUpStreamStream9() { return allStreams[9].streamName(); }
    public void setUpStreamStream9(String s) { allStreams[9].setStreamName(s); }
    public String getFilterExpression9() { return allStreams[9].filterExpression; }
    public void setFilterExpression9(String s) { allStreams[9].filterExpression = s; }
    public Schema getSchema9() { return allStreams[9].configuredSchema; }
    public void setSchema9(Schema s) { allStreams[9].configuredSchema = s; }
}
