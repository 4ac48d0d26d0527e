package com.melnodor.sb.adapter.sbd2sbdcommon;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCaptureTransformer;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.adapter.IInputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the SBD-to-SBD input and output adapters share: the location of and the credentials for the other
 * server, the connection to it through a {@link StreamBaseClient} (made at start-up or by a control tuple, and
 * remade every reconnect interval while it is down), the mapping of each local stream to the remote one it reads
 * from or writes to, the control port commands and the connection events.
 */
public class Common {

    public static final String NO_AUTHN = "None";
    public static final String BASIC_AUTHN = "Basic";
    public static final String CLIENT_CERT_AUTHN = "Client Certificate";

    /** Local and remote schemas must have the same field types */
    public static final String STRICTNESS_TYPES_EXACT_MATCH = "Types must match exactly";
    /** Fields are copied by name; fields only one side has are left out */
    public static final String STRICTNESS_LOOSE = "Match fields by name";

    /** Control port commands, in the command field */
    public static final String COMMAND_FIELD = "command";
    /** Optional control port field: the URI to connect to, overriding the properties */
    public static final String URI_FIELD = "uri";
    public static final String CONNECT = "connect";
    public static final String DISCONNECT = "disconnect";
    public static final String STATUS = "status";

    /**
     * The adapter that uses this: its streams, ports and the calls it gets when the connection changes.
     */
    public interface SBD2SBDAdapter {
        /** @return the output port of the connection events */
        int getEventOutputPort();

        /** @return the control port, or null when it is not enabled */
        StreamInfo getControlPort();

        boolean isLowLatency();

        /** The connection is made and the remote properties of the streams are known. */
        void connected(StreamBaseClient client) throws StreamBaseException;

        void disconnected();

        void connecting();

        Operator getSBD2SBDOperator();

        /** @return the streams, stream i on data port i */
        List<? extends StreamInfo> getStreams();
    }

    /**
     * One local stream (a port of the adapter) and the remote stream it maps to, with the copier of tuples from
     * one schema to the other once connected.
     */
    public static class StreamInfo {
        private final SBD2SBDAdapter adapter;
        private final int port;
        private final boolean validate;
        private String streamName = "";
        private Schema schema;
        private StreamProperties remote;
        private boolean sameFieldTypes;
        private TupleCopier copier;
        private Tuple cached;
        private TupleCaptureTransformer captureTransformer;

        /**
         * @param validate whether typecheck requires a stream name and a schema for the stream
         */
        public StreamInfo(SBD2SBDAdapter adapter, int port, boolean validate) {
            this.adapter = adapter;
            this.port = port;
            this.validate = validate;
        }

        public int port() {
            return port;
        }

        public String streamName() {
            return streamName;
        }

        public void setStreamName(String streamName) {
            this.streamName = streamName == null ? "" : streamName;
        }

        /** @return the schema of the stream's port at typecheck */
        public Schema getTypecheckSchema() {
            return schema;
        }

        public void setSchema(Schema schema) {
            this.schema = schema;
        }

        /** @return the schema of the stream's port at run time */
        public Schema runtimeSchema() {
            Operator op = adapter.getSBD2SBDOperator();
            return op instanceof IInputAdapter ? op.getRuntimeOutputSchema(port) : op.getRuntimeInputSchema(port);
        }

        /** @return the properties of the remote stream, or null while not connected */
        public StreamProperties remoteStreamProperties() {
            return remote;
        }

        void connect(StreamBaseClient client) throws StreamBaseException {
            remote = client.getStreamProperties(streamName);
        }

        /**
         * Prepares the copying of tuples of one schema (local for output, remote for input) to the other, as the
         * schema matching property allows.
         * @throws StreamBaseException when the schemas do not match
         */
        public void setupTupleCopier(Schema from, Schema to, Common common) throws StreamBaseException {
            Operator op = adapter.getSBD2SBDOperator();
            captureTransformer = hasCaptureFields(from) ? op.getTupleCaptureTransformer(from) : null;
            if (captureTransformer != null) {
                from = captureTransformer.getExpandedSchema();
            }
            sameFieldTypes = captureTransformer == null && from.sameFieldTypes(to);
            copier = null;
            cached = null;
            if (sameFieldTypes) {
                return;
            }
            if (!from.sameFieldTypes(to) && STRICTNESS_TYPES_EXACT_MATCH.equals(common.getSchemaMatching())) {
                throw new StreamBaseException(String.format("Stream %s: schema %s does not match %s",
                        streamName, from.toHumanString(), to.toHumanString()));
            }
            try {
                copier = new TupleCopier(from, to, false);
            } catch (IllegalArgumentException e) {
                throw new StreamBaseException(String.format("Stream %s: %s", streamName, e.getMessage()), e);
            }
            cached = to.createTuple();
        }

        private static boolean hasCaptureFields(Schema schema) {
            for (Schema.Field f : schema.getFields()) {
                if (f.getDataType() == DataType.CAPTURE
                        || (f.getDataType() == DataType.TUPLE && hasCaptureFields(f.getSchema()))) {
                    return true;
                }
            }
            return false;
        }

        public boolean haveSameFieldTypes() {
            return sameFieldTypes;
        }

        /** @return the copier, or null while not connected or when no copy is needed */
        public TupleCopier tupleCopier() {
            return copier;
        }

        /** @return the tuple the copier copies into, reused for each tuple */
        public Tuple cachedTuple() {
            return cached;
        }

        public TupleCaptureTransformer getTupleCaptureTransformer() {
            return captureTransformer;
        }

        public void disconnect() {
            remote = null;
            copier = null;
            cached = null;
            sameFieldTypes = false;
        }

        boolean isValidate() {
            return validate;
        }
    }

    private final SBD2SBDAdapter adapter;
    private final boolean isInput;
    private Logger logger = LoggerFactory.getLogger(Common.class);

    private String hostName = StreamBaseURI.DEFAULT_HOST;
    private int port = StreamBaseURI.DEFAULT_PORT;
    private String containerName = StreamBaseURI.DEFAULT_CONTAINER;
    private long reconnectIntervalSeconds = 10;
    private boolean useSSL = false;
    private String explicitURI = "";
    private String authnType = NO_AUTHN;
    private String keystore = "";
    private String userName = "";
    private String password = "";
    private String schemaMatching = STRICTNESS_TYPES_EXACT_MATCH;
    private boolean enableEventPort = false;
    private boolean connectOnInit = true;
    private boolean enableControlPort = false;
    private Operator.LogLevel logLevel = Operator.LogLevel.INFO;

    private Schema eventOutputSchema;
    private volatile StreamBaseClient client;
    /** Whether the adapter should be connected: reconnects happen only while it is */
    private volatile boolean wantConnected;
    private volatile boolean shutdown;
    private Reconnector reconnector;

    /**
     * @param isInput true for the input adapter, which reads from the other server
     */
    public Common(SBD2SBDAdapter adapter, boolean isInput) {
        this.adapter = adapter;
        this.isInput = isInput;
    }

    /**
     * Keeps the connection up while it is wanted: connects, and after a failure or a disconnect tries again
     * every reconnect interval (once only when the interval is zero). Woken by a notify on it.
     */
    public class Reconnector implements Runnable {
        public Reconnector() {
            reconnector = this;
        }

        public void run() {
            Operator op = adapter.getSBD2SBDOperator();
            while (!shutdown && op.shouldRun()) {
                if (wantConnected && client == null) {
                    try {
                        connect();
                    } catch (StreamBaseException e) {
                        logger.warn("{}: cannot connect: {}", getUri(), e.getMessage());
                        sendEventTuple("Connection", getUri(), "Failed", e.getMessage());
                        if (reconnectIntervalSeconds == 0) {
                            wantConnected = false;
                        }
                    }
                }
                synchronized (this) {
                    try {
                        wait(wantConnected && client == null ? Math.max(1, getReconnectIntervalIntMsec()) : 1000);
                    } catch (InterruptedException e) {
                        // shutdown or a command woke us
                    }
                }
            }
        }
    }

    private void wakeReconnector() {
        Reconnector r = reconnector;
        if (r != null) {
            synchronized (r) {
                r.notifyAll();
            }
        }
    }

    private synchronized void connect() throws StreamBaseException {
        if (client != null) {
            return;
        }
        adapter.connecting();
        StreamBaseClient c = new StreamBaseClient(createURI());
        try {
            for (StreamInfo stream : adapter.getStreams()) {
                stream.connect(c);
            }
            // published once set up: the input adapter's reader dequeues as soon as it sees a client
            adapter.connected(c);
            client = c;
        } catch (StreamBaseException e) {
            client = null;
            for (StreamInfo stream : adapter.getStreams()) {
                stream.disconnect();
            }
            c.close();
            throw e;
        }
        logger.info("{}: connected", getUri());
        sendEventTuple("Connection", getUri(), "Up", "Connected");
    }

    /**
     * @return the connected client, or null
     */
    public StreamBaseClient connected() {
        return client;
    }

    public StreamBaseClient getClient() {
        return client;
    }

    /**
     * Closes the connection, if any; it is made again after the reconnect interval while it is wanted.
     */
    public void disconnect() {
        StreamBaseClient c;
        synchronized (this) {
            c = client;
            client = null;
        }
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (StreamBaseException e) {
            logger.debug("Error closing the connection to " + getUri(), e);
        }
        adapter.disconnected();
        logger.info("{}: disconnected", getUri());
        sendEventTuple("Connection", getUri(), "Down", "Disconnected");
        wakeReconnector();
    }

    /**
     * Runs a control port command: connect (to the URI field when given), disconnect, or status, which emits
     * the connection state as an event.
     */
    public void doCommand(Tuple tuple) throws StreamBaseException {
        String command = tuple.isNull(COMMAND_FIELD) ? "" : tuple.getString(COMMAND_FIELD).trim();
        if (CONNECT.equalsIgnoreCase(command)) {
            if (tuple.getSchema().hasField(URI_FIELD) && !tuple.isNull(URI_FIELD)) {
                wantConnected = false;
                disconnect();
                setExplicitURI(tuple.getString(URI_FIELD));
            }
            wantConnected = true;
            wakeReconnector();
        } else if (DISCONNECT.equalsIgnoreCase(command)) {
            wantConnected = false;
            disconnect();
        } else if (STATUS.equalsIgnoreCase(command)) {
            sendEventTuple("Status", getUri(), client != null ? "Up" : "Down", client != null ? "Connected" : "Not connected");
        } else {
            sendEventTuple("Command", getUri(), "Unknown", "Unknown command: " + command);
        }
    }

    /**
     * Emits an event tuple, when the event port is enabled.
     */
    public void sendEventTuple(String type, String object, String action, String message) {
        if (!enableEventPort || eventOutputSchema == null) {
            return;
        }
        try {
            Tuple t = eventOutputSchema.createTuple();
            t.setString(0, type);
            t.setString(1, object);
            t.setString(2, action);
            t.setString(3, message);
            t.setTimestamp(4, Timestamp.now());
            adapter.getSBD2SBDOperator().sendOutput(adapter.getEventOutputPort(), t);
        } catch (StreamBaseException e) {
            logger.warn("Cannot send event tuple: {}", e.getMessage());
        }
    }

    public Schema createEventOutputSchema() {
        return new Schema(null, new Schema.Field[] { Schema.createField(DataType.STRING, "type"),
                Schema.createField(DataType.STRING, "object"), Schema.createField(DataType.STRING, "action"),
                Schema.createField(DataType.STRING, "message"), Schema.createField(DataType.TIMESTAMP, "time") });
    }

    public void setEventOutputSchema(Schema eventOutputSchema) {
        this.eventOutputSchema = eventOutputSchema;
    }

    public Schema createControlPortSchema(String mainName) {
        return new Schema(AdapterUtil.createProposedSchemaName(mainName, "Control"), new Schema.Field[] {
                Schema.createField(DataType.STRING, COMMAND_FIELD), Schema.createField(DataType.STRING, URI_FIELD) });
    }

    /**
     * @return the input port of the control tuples, or -1 when there is none
     */
    public int getControlPort() {
        StreamInfo control = adapter.getControlPort();
        return control == null ? -1 : control.port();
    }

    public void typecheck(Operator op) throws TypecheckException {
        if (reconnectIntervalSeconds < 0) {
            throw op.new PropertyTypecheckException("ReconnectInterval", "The reconnect interval may not be negative");
        }
        if (!Util.isEmpty(explicitURI)) {
            try {
                new StreamBaseURI(explicitURI);
            } catch (StreamBaseException e) {
                throw op.new PropertyTypecheckException("ExplicitURI", "Invalid URI: " + e.getMessage());
            }
        } else if (BASIC_AUTHN.equals(authnType) && Util.isEmpty(userName)) {
            throw op.new PropertyTypecheckException("UserName", "Basic authentication needs a user name");
        } else if (CLIENT_CERT_AUTHN.equals(authnType) && (Util.isEmpty(keystore) || !useSSL)) {
            throw op.new PropertyTypecheckException("Keystore", "Client certificate authentication needs SSL and a keystore");
        }
        if (!STRICTNESS_TYPES_EXACT_MATCH.equals(schemaMatching) && !STRICTNESS_LOOSE.equals(schemaMatching)) {
            throw op.new PropertyTypecheckException("SchemaMatching", "Unknown schema matching: " + schemaMatching);
        }
        String streamProperty = isInput ? "UpStreamStream" : "DownStreamStream";
        List<? extends StreamInfo> streams = adapter.getStreams();
        for (StreamInfo stream : streams) {
            if (!stream.isValidate()) {
                continue;
            }
            if (Util.isEmpty(stream.streamName())) {
                throw op.new PropertyTypecheckException(streamProperty, String.format("Stream %d has no name", stream.port() + 1));
            }
            if (stream.getTypecheckSchema() == null) {
                throw new TypecheckException(String.format("Stream %s (port %d) has no schema", stream.streamName(), stream.port() + 1));
            }
        }
        StreamInfo control = adapter.getControlPort();
        if (control != null) {
            Schema schema = op.getInputSchema(control.port());
            if (schema == null || !schema.hasField(COMMAND_FIELD)
                    || schema.getField(schema.getFieldIndex(COMMAND_FIELD)).getDataType() != DataType.STRING) {
                throw new TypecheckException(String.format("The control port schema needs a string field '%s'", COMMAND_FIELD));
            }
            if (schema.hasField(URI_FIELD) && schema.getField(schema.getFieldIndex(URI_FIELD)).getDataType() != DataType.STRING) {
                throw new TypecheckException(String.format("Field '%s' of the control port schema must be a string", URI_FIELD));
            }
        }
    }

    /**
     * At start-up: the connection is wanted if it is to be made at init.
     */
    public void init() {
        shutdown = false;
        wantConnected = connectOnInit;
    }

    public void shutdown() {
        shutdown = true;
        wantConnected = false;
        disconnect();
        wakeReconnector();
    }

    private StreamBaseURI createURI() throws StreamBaseException {
        if (!Util.isEmpty(explicitURI)) {
            return new StreamBaseURI(explicitURI);
        }
        Map<String, String> params = new HashMap<String, String>();
        if (BASIC_AUTHN.equals(authnType)) {
            params.put(StreamBaseURI.USER_PARAM, userName);
            params.put(StreamBaseURI.PASSWORD_PARAM, password);
        } else if (CLIENT_CERT_AUTHN.equals(authnType)) {
            params.put(StreamBaseURI.KEYSTORE_PARAM, keystore);
            params.put(StreamBaseURI.KEYSTORE_PASS_PARAM, password);
        }
        return new StreamBaseURI(hostName, containerName, port, useSSL, params);
    }

    /**
     * @return the URI connected to, without credentials
     */
    public String getUri() {
        if (!Util.isEmpty(explicitURI)) {
            try {
                return new StreamBaseURI(explicitURI).getBaseURI().toString();
            } catch (StreamBaseException e) {
                return explicitURI;
            }
        }
        return new StreamBaseURI(hostName, containerName, port, useSSL, new HashMap<String, String>()).toString();
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = Util.isEmpty(hostName) ? StreamBaseURI.DEFAULT_HOST : hostName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = Util.isEmpty(containerName) ? StreamBaseURI.DEFAULT_CONTAINER : containerName;
    }

    public long getReconnectIntervalSeconds() {
        return reconnectIntervalSeconds;
    }

    public void setReconnectIntervalSeconds(long reconnectIntervalSeconds) {
        this.reconnectIntervalSeconds = reconnectIntervalSeconds;
    }

    public int getReconnectIntervalIntMsec() {
        return (int) Math.min(Integer.MAX_VALUE, reconnectIntervalSeconds * 1000);
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public String getExplicitURI() {
        return explicitURI;
    }

    public void setExplicitURI(String explicitURI) {
        this.explicitURI = explicitURI == null ? "" : explicitURI.trim();
    }

    public String getAuthnType() {
        return authnType;
    }

    public void setAuthnType(String authnType) {
        this.authnType = authnType;
    }

    public String getKeystore() {
        return keystore;
    }

    public void setKeystore(String keystore) {
        this.keystore = keystore;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSchemaMatching() {
        return schemaMatching;
    }

    public void setSchemaMatching(String schemaMatching) {
        this.schemaMatching = schemaMatching;
    }

    public boolean isEnableEventPort() {
        return enableEventPort;
    }

    public void setEnableEventPort(boolean enableEventPort) {
        this.enableEventPort = enableEventPort;
    }

    public boolean isConnectOnInit() {
        return connectOnInit;
    }

    public void setConnectOnInit(boolean connectOnInit) {
        this.connectOnInit = connectOnInit;
    }

    public boolean isEnableControlPort() {
        return enableControlPort;
    }

    public void setEnableControlPort(boolean enableControlPort) {
        this.enableControlPort = enableControlPort;
    }

    public Operator.LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(Operator.LogLevel logLevel) {
        this.logLevel = logLevel;
    }
}
