/*
 * Turns command tuples on its single input port into starting or stopping one heartbeat endpoint,
 * and turns that endpoint's callbacks into event tuples on its single output port. processTuple
 * reads a command and any optional setting overrides, then start picks a server, client or
 * multicast endpoint from the current type, and starting one mode first stops whatever endpoint is
 * running. The three endpoint references are assigned only under one mutex, and at most one is
 * non-null once a start or stop completes. suspend records whether an endpoint was running and
 * stops it, and resume restarts the current type in that case. The inner Listener builds each
 * output tuple from field handles taken from the output schema that typecheck declares.
 */
package com.melnodor.sb.ha;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Constants;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.internal.OperatorUtil;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@Deprecated
public class HAHeartbeatAdapter extends InputAdapter implements Parameterizable, HAEndpointInfo {

    /**
     * Read once at class load from the named system property, falling back to 2000 when the
     * property is not set.
     */
    final static long JOIN_TIMEOUT = Util.getLongSystemProperty("streambase.runtime.ha-adapter.join-timeout", 2000);

    private static final String EVENT_NAME = "eventName";
    private static final String HOST = "hostname";
    private static final String PORT = "port";
    private static final String RECEIVED_TIMESTAMP = "receivedTimestamp";
    private static final String SEQNUM = "seqnum";
    private static final String ENVIRONMENT = "environment";
    private static final String LEADERSHIP_STATUS = "leadershipStatus";
    private static final String COMMAND_FIELD_NAME = "command";
    private static final String SERVER_HOST_FIELD_NAME = "serverHost";
    private static final String SERVER_PORT_FIELD_NAME = "serverPort";
    private static final String HBINTERVAL_FIELD_NAME = "heartbeatInterval";
    private static final String HBTIMEOUT_FIELD_NAME = "heartbeatTimeout";
    private static final String RECONNECT_ATTEMPTS_FIELD_NAME = "reconnectAttempts";
    private static final String RECONNECT_SLEEP_FIELD_NAME = "reconnectSleep";

    /**
     * Set by typecheck to record which optional input fields exist with the expected type, so
     * processTuple only reads fields that are present.
     */
    private boolean hasCommandField = false;
    private boolean hasServerHostField = false;
    private boolean hasServerPortField = false;
    private boolean hasHeartbeatIntervalField = false;
    private boolean hasHeartbeatTimeoutField = false;
    private boolean hasReconnectAttemptsField = false;
    private boolean hasReconnectSleepField = false;

    /**
     * Selects which endpoint start creates; it is changed by the start* commands, setType and
     * setServer.
     */
    enum Type {
        SERVER, CLIENT, MULTICAST
    };

    private static final long serialVersionUID = -2309729706577350076L;
    private static String ADAPTER_SHORT_NAME = "HA Heartbeat";
    private static String ADAPTER_NAME = "TIBCO StreamBase HA Heartbeat Adapter";

    /**
     * Names written verbatim into the eventName output field; every error callback is reported as
     * timeout.
     */
    enum Events {
        connected, disconnected, reconnected, heartbeat, timeout
    }

    /**
     * Matched case-insensitively against the command string, so STARTSERVER and startserver both
     * select startServer.
     */
    enum Commands {
        start, startServer, startClient, startMulticast, stop
    }

    /**
     * These settings keep their defaults until a setter or a command tuple overrides them;
     * serverPort starts at -1 and goes through typecheck's port validation.
     */
    private Type type = Type.SERVER;
    private final boolean enableInputStream = true;
    private String serverHost = "localhost";
    private String networkInterface = "";
    private int serverPort = -1;
    private long heartbeatInterval = 1000;
    private long heartbeatTimeout = 3000;
    private int reconnectAttempts = 10;
    private long reconnectSleep = 500;
    /**
     * Assigned only while holding mutex; the start methods stop any other endpoint first, so at
     * most one of the three is non-null after a start completes.
     */
    private HeartbeatServer heartbeatServer;
    private HeartbeatClient heartbeatClient;
    private HeartbeatMulticast heartbeatMulticast;
    private Listener listener;

    /**
     * Set by suspend to whether any endpoint was running at that moment, and read by resume to
     * decide whether to start one again.
     */
    private boolean wasStartedDuringSuspend = false;
    private Object mutex = new Object();

    /**
     * Display prefix for log messages, built lazily by getAdapterPrefix and then reused.
     */
    private String adapterPrefix = null;

    private static boolean isDebugEnabled = Msg.debug();

    private String endpointId;

    /**
     * Declares one input and one output port and sets the names shown for the adapter.
     */
    public HAHeartbeatAdapter() {
        setPortHints(1, 1);
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);
    }

    @Override
    public URL getIconResource(IconKind iconType) {
        switch (iconType) {
        case PALETTE_ICON_SMALL:
            return getClass().getResource("/com/melnodor/sb/ha/ha_heartbeat_16x16.png");
        case PALETTE_ICON_LARGE:
            return getClass().getResource("/com/melnodor/sb/ha/ha_heartbeat_32x32.png");
        case CANVAS_OVERLAY_ICON:
            return getClass().getResource("/com/melnodor/sb/ha/ha_heartbeat_24x24.png");
        default:
            return null;
        }
    }

    /**
     * Validates the endpoint id, the single command input port and its optional override fields,
     * then declares the event output schema. Each checkField call records whether the named field
     * exists with the given type, and processTuple relies on those flags. validateSchema compares
     * the input against expectedSchema with every field except command listed as optional. The
     * output schema has to be set here because each Listener reads its field handles from it when
     * an endpoint is started.
     */
    @Override
    public void typecheck() throws TypecheckException {
        typecheckEndpointId();

        requireInputPortCount(1);
        Schema inputSchema = getInputSchema(0);

        String adapterName = getAdapterPrefix(false);
        hasCommandField = OperatorUtil.checkField(inputSchema, COMMAND_FIELD_NAME, DataType.STRING, adapterName, true,
                getLocation());

        Schema expectedSchema = new Schema(null, new Schema.Field[] {
                new Schema.Field(COMMAND_FIELD_NAME, CompleteDataType.forString()),
                new Schema.Field(SERVER_HOST_FIELD_NAME, CompleteDataType.forString()),
                new Schema.Field(SERVER_PORT_FIELD_NAME, CompleteDataType.forInt()),
                new Schema.Field(HBINTERVAL_FIELD_NAME, CompleteDataType.forLong()),
                new Schema.Field(HBTIMEOUT_FIELD_NAME, CompleteDataType.forLong()),
                new Schema.Field(RECONNECT_ATTEMPTS_FIELD_NAME, CompleteDataType.forInt()),
                new Schema.Field(RECONNECT_SLEEP_FIELD_NAME, CompleteDataType.forLong()), });

        Set<String> optionalFields = new HashSet<String>(Arrays.asList(new String[] { SERVER_HOST_FIELD_NAME,
                SERVER_PORT_FIELD_NAME, HBINTERVAL_FIELD_NAME, HBTIMEOUT_FIELD_NAME, RECONNECT_ATTEMPTS_FIELD_NAME,
                RECONNECT_SLEEP_FIELD_NAME }));

        AdapterUtil.validateSchema(this, expectedSchema, inputSchema, true
                , 0,
                "Command", optionalFields
                , true
                , null
        );

        hasServerHostField = OperatorUtil.checkField(inputSchema, SERVER_HOST_FIELD_NAME, DataType.STRING, adapterName,
                true, getLocation());
        hasServerPortField = OperatorUtil.checkField(inputSchema, SERVER_PORT_FIELD_NAME, DataType.INT, adapterName,
                true, getLocation());
        hasHeartbeatIntervalField = OperatorUtil.checkField(inputSchema, HBINTERVAL_FIELD_NAME, DataType.LONG,
                adapterName, true, getLocation());
        hasHeartbeatTimeoutField = OperatorUtil.checkField(inputSchema, HBTIMEOUT_FIELD_NAME, DataType.LONG,
                adapterName, true, getLocation());
        hasReconnectAttemptsField = OperatorUtil.checkField(inputSchema, RECONNECT_ATTEMPTS_FIELD_NAME, DataType.INT,
                adapterName, true, getLocation());
        hasReconnectSleepField = OperatorUtil.checkField(inputSchema, RECONNECT_SLEEP_FIELD_NAME, DataType.LONG,
                adapterName, true, getLocation());

        // communication port must be within a valid range
        AdapterUtil.validateIPPortNumber(getServerPort(), this, SERVER_PORT_FIELD_NAME);

        // build output schema
        Schema envSchema = new Schema(ENVIRONMENT, new Schema.Field[] { // nested
                Schema.createField(DataType.STRING, LEADERSHIP_STATUS) });

        // The endpointId field name is written inline here and again in Listener, so renaming it
        // needs both places changed; environment is a nested tuple holding leadershipStatus.
        Schema.Field[] fields = new Schema.Field[] { Schema.createField(DataType.STRING, EVENT_NAME),
                Schema.createField(DataType.STRING, HOST), Schema.createField(DataType.INT, PORT),
                Schema.createField(DataType.TIMESTAMP, RECEIVED_TIMESTAMP),
                Schema.createField(DataType.LONG, SEQNUM), Schema.createField(DataType.STRING, "endpointId"),
                Schema.createTupleField(ENVIRONMENT, envSchema) };
        Schema outputSchema = new Schema(null, fields);
        setOutputSchema(0, outputSchema);
    }

    /**
     * Rejects an endpointId whose encoded length in the platform default charset goes past 32
     * bytes, so a 33-byte id fails and multi-byte characters count by their encoded size. A
     * MULTICAST adapter is also rejected when Util.isEmpty reports the id as empty.
     */
    private void typecheckEndpointId() throws TypecheckException {
        if (endpointId != null && endpointId.getBytes().length > 32) {
            throw new TypecheckException(Msg.format("{0} string is too large. Must be less than {1} bytes long",
                    "endpointId", Integer.valueOf(32)));
        }
        if (type == Type.MULTICAST && Util.isEmpty(endpointId)) {
            throw new TypecheckException(Msg.format("{0} must be non-empty for {1} adapters", "endpointId",
                    Type.MULTICAST.toString()));
        }
    }

    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        return new PortCounts(1, 1);
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
    }

    /**
     * Reads the command, copies every present, non-null override field into the adapter settings,
     * then dispatches. Overrides are stored before dispatch, so a start in the same tuple uses
     * them; but when the chosen endpoint is already running the start only logs, and the new
     * settings take effect only after a stop and a new start. A null override field leaves the
     * current setting unchanged.
     */
    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {

        // Only port 0 exists, as declared by the constructor and getPortCounts.
        assert inputPort == 0;

        String command;
        if (hasCommandField) {
            command = tuple.getString(COMMAND_FIELD_NAME);
        } else {
            // Without a field named command, the first field of the tuple is taken as the command
            // string.
            command = tuple.getString(0);
        }

        if (hasServerHostField && !tuple.isNull(SERVER_HOST_FIELD_NAME)) {
            setServerHost(tuple.getString(SERVER_HOST_FIELD_NAME));
        }
        if (hasServerPortField && !tuple.isNull(SERVER_PORT_FIELD_NAME)) {
            setServerPort(tuple.getInt(SERVER_PORT_FIELD_NAME));
        }
        if (hasHeartbeatIntervalField && !tuple.isNull(HBINTERVAL_FIELD_NAME)) {
            setHeartbeatInterval(tuple.getLong(HBINTERVAL_FIELD_NAME));
        }
        if (hasHeartbeatTimeoutField && !tuple.isNull(HBTIMEOUT_FIELD_NAME)) {
            setHeartbeatTimeout(tuple.getLong(HBTIMEOUT_FIELD_NAME));
        }
        if (hasReconnectAttemptsField && !tuple.isNull(RECONNECT_ATTEMPTS_FIELD_NAME)) {
            setReconnectAttempts(tuple.getInt(RECONNECT_ATTEMPTS_FIELD_NAME));
        }
        if (hasReconnectSleepField && !tuple.isNull(RECONNECT_SLEEP_FIELD_NAME)) {
            setReconnectSleep(tuple.getLong(RECONNECT_SLEEP_FIELD_NAME));
        }

        if (isDebugEnabled)
            debug("Received command tuple {0}", tuple);

        // The start* commands fix the type before starting, so a later plain start reuses it:
        // startClient, then stop, then start runs a client again. A null or unmatched command
        // falls through to the exception, because equalsIgnoreCase returns false for null.
        if (Commands.startServer.toString().equalsIgnoreCase(command)) {
            type = Type.SERVER;
            start();
        } else if (Commands.startClient.toString().equalsIgnoreCase(command)) {
            type = Type.CLIENT;
            start();
        } else if (Commands.startMulticast.toString().equalsIgnoreCase(command)) {
            type = Type.MULTICAST;
            start();
        } else if (Commands.start.toString().equalsIgnoreCase(command)) {
            start();
        } else if (Commands.stop.toString().equalsIgnoreCase(command)) {
            shutdown();
        } else {
            throw new StreamBaseException(Msg.format("Unknown command: {0}", command));
        }
        if (isDebugEnabled)
            debug("Done processing command tuple {0}", tuple);
    }

    /**
     * Dispatches on the current type; SERVER and MULTICAST have explicit branches and CLIENT falls
     * to the else.
     */
    private void start() throws StreamBaseException {
        if (type == Type.SERVER)
            startServer();
        else if (type == Type.MULTICAST)
            startMulticast();
        else
            startClient();
    }

    @Override
    public void resume() throws Exception {
        super.resume();
        synchronized (mutex) {
            if (wasStartedDuringSuspend) {
                start();
            }
        }
    }

    @Override
    public void suspend() throws Exception {
        synchronized (mutex) {
            // Computed before stop clears the references; checking after stop would always give
            // false.
            wasStartedDuringSuspend = heartbeatServer != null || heartbeatClient != null || heartbeatMulticast != null;
            stop();
        }
        super.suspend();
    }

    /**
     * Stops any running client or multicast endpoint, then creates and starts a server on
     * serverPort if none is running. stop clears every reference, so after one stop the second
     * check finds nothing. An IOException is logged and the reference is reset to null, so a later
     * command can try again rather than the error reaching the caller.
     */
    private void startServer() throws StreamBaseException {
        synchronized (mutex) {
            if (heartbeatClient != null) {
                Msg.debug("{0}: Stopping HeartBeatClient because a {1} command has been received", getAdapterPrefix(),
                        Commands.startServer);
                stop();
            }
            if (heartbeatMulticast != null) {
                Msg.debug("{0}: Stopping HeartBeatMulticast because a {1} command has been received",
                        getAdapterPrefix(), Commands.startServer);
                stop();
            }
            if (heartbeatServer == null) {
                if (isDebugEnabled)
                    debug("starting server");
                try {
                    heartbeatServer = new HeartbeatServer(this, serverPort, heartbeatInterval, heartbeatTimeout,
                            Integer.MAX_VALUE);
                    // The Listener is registered before start, so it is in place when the endpoint
                    // begins running.
                    heartbeatServer.addListener(new Listener());
                    heartbeatServer.start();
                } catch (IOException e) {
                    getLogger().error("Error", e);
                    heartbeatServer = null;
                }
            } else {
                Msg.debug("{0}: unable to start HeartBeatServer, HeartBeatServer is already running", getAdapterPrefix());
            }
        }
    }

    /**
     * Same pattern as startServer for a client, which also receives serverHost and the reconnect
     * settings.
     */
    private void startClient() throws StreamBaseException {
        synchronized (mutex) {
            if (heartbeatServer != null) {
                Msg.debug("{0}: Stopping HeartBeatServer because a {1} command has been received", getAdapterPrefix(),
                        Commands.startClient);
                stop();
            }
            if (heartbeatMulticast != null) {
                Msg.debug("{0}: Stopping HeartBeatMulticast because a {1} command has been received",
                        getAdapterPrefix(), Commands.startClient);
                stop();
            }
            if (heartbeatClient == null) {
                if (isDebugEnabled)
                    debug("starting client");
                try {
                    heartbeatClient = new HeartbeatClient(this, serverHost, serverPort, heartbeatInterval,
                            heartbeatTimeout, reconnectAttempts, reconnectSleep);
                    heartbeatClient.addListener(new Listener());
                    heartbeatClient.start();
                } catch (IOException e) {
                    getLogger().error("Error", e);
                    heartbeatClient = null;
                }
            } else {
                Msg.debug("{0}: unable to start HeartBeatClient, HeartBeatClient is already running", getAdapterPrefix());
            }
        }
    }

    /**
     * Same pattern for a multicast endpoint, which receives serverHost, networkInterface,
     * serverPort, the heartbeat timings and the reconnect settings.
     */
    private void startMulticast() throws StreamBaseException {
        synchronized (mutex) {
            if (heartbeatServer != null) {
                Msg.debug("{0}: Stopping HeartBeatServer because a {1} command has been received", getAdapterPrefix(),
                        Commands.startMulticast);
                stop();
            }
            if (heartbeatClient != null) {
                Msg.debug("{0}: Stopping HeartBeatClient because a {1} command has been received", getAdapterPrefix(),
                        Commands.startMulticast);
                stop();
            }
            if (heartbeatMulticast == null) {
                if (isDebugEnabled)
                    debug("starting multicast");
                try {
                    heartbeatMulticast = new HeartbeatMulticast(this, serverHost, networkInterface, serverPort,
                            heartbeatInterval, heartbeatTimeout, reconnectAttempts, reconnectSleep);
                    heartbeatMulticast.addListener(new Listener());
                    heartbeatMulticast.start();
                } catch (IOException e) {
                    getLogger().error("Error", e);
                    heartbeatMulticast = null;
                }
            } else {
                Msg.debug("{0}: unable to start HeartBeatMulticast, HeartBeatMulticast is already running",
                        getAdapterPrefix());
            }
        }
    }

    @Override
    public void shutdown() {
        stop();
        super.shutdown();
    }

    /**
     * Clears each reference before shutting its endpoint down, so even if shutdown throws, the
     * field is already null and a later start can create a fresh endpoint. The start methods call
     * this while already holding mutex, which Java's reentrant monitors allow.
     */
    private void stop() {
        synchronized (mutex) {
            HeartbeatServer hbs = heartbeatServer;
            if (hbs != null) {
                heartbeatServer = null;
                hbs.removeListener(listener);
                hbs.shutdown();
            }
            HeartbeatClient hbc = heartbeatClient;
            if (hbc != null) {
                heartbeatClient = null;
                hbc.removeListener(listener);
                hbc.shutdown();
            }
            HeartbeatMulticast hbm = heartbeatMulticast;
            if (hbm != null) {
                heartbeatMulticast = null;
                hbm.removeListener(listener);
                hbm.shutdown();
            }
        }
    }

    /**
     * Prefix with a trailing colon and space, used by the logging helpers below.
     */
    public String getAdapterPrefix() {
        return getAdapterPrefix(true);
    }

    public boolean shouldEnableAdapterPrefix() {
        return false;
    }

    /**
     * Builds the prefix from the short name plus the instance name in parentheses when getName is
     * non-null, for example HA Heartbeat(hb1): with includeColon true. The value is stored on the
     * first call and returned unchanged on later calls.
     */
    public String getAdapterPrefix(boolean includeColon) {
        if (adapterPrefix == null) {
            String instance = getName(); // instance name
            adapterPrefix = ADAPTER_SHORT_NAME + (instance == null ? "" : "(" + instance + ")")
                    + (includeColon ? ": " : "");
        }
        return adapterPrefix;
    }

    public void debug(Exception e) {
        Msg.debug(getAdapterPrefix() + e.getMessage());
    }

    public void debug(String message) {
        Msg.debug(getAdapterPrefix() + message);
    }

    public void debug(String message, Object... args) {
        Msg.debug(getAdapterPrefix() + message, args);
    }

    public void debug2(String message, Object... args) {
        Msg.debug2(getAdapterPrefix() + message, args);
    }

    public void warn(String message, Object... args) {
        Msg.warn(getAdapterPrefix() + message, args);
    }

    public void info(String message) {
        Msg.info(getAdapterPrefix() + message);
    }

    /**
     * Logs the exception at debug level and the formatted message at error level, then passes the
     * exception to the error output.
     */
    public void error(Exception e, String message, Object... args) {
        Msg.debug(e);
        Msg.error(getAdapterPrefix() + message, args);
        sendErrorOutput(e);
    }

    /**
     * Same steps as above, using the exception's own message as the error text.
     */
    public void error(Throwable e) {
        Msg.debug(e);
        Msg.error(getAdapterPrefix() + e.getMessage());
        sendErrorOutput(e);
    }

    public long getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public void setHeartbeatInterval(long heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
    }

    public long getHeartbeatTimeout() {
        return heartbeatTimeout;
    }

    public void setHeartbeatTimeout(long heartbeatTimeout) {
        this.heartbeatTimeout = heartbeatTimeout;
    }

    public int getReconnectAttempts() {
        return reconnectAttempts;
    }

    public void setReconnectAttempts(int reconnectAttempts) {
        this.reconnectAttempts = reconnectAttempts;
    }

    /**
     * True for CLIENT and MULTICAST, the two modes whose endpoint constructors receive the
     * reconnect settings; the server constructor does not take them.
     */
    public boolean shouldEnableReconnectAttempts() {
        return (type == Type.CLIENT) || (type == Type.MULTICAST);
    }

    public long getReconnectSleep() {
        return reconnectSleep;
    }

    public void setReconnectSleep(long reconnectSleep) {
        this.reconnectSleep = reconnectSleep;
    }

    public boolean shouldEnableReconnectSleep() {
        return (type == Type.CLIENT) || (type == Type.MULTICAST);
    }

    public boolean isServer() {
        return type == Type.SERVER;
    }

    /**
     * Maps false to CLIENT, so MULTICAST can only be chosen through setType or a startMulticast
     * command.
     */
    public void setServer(boolean server) {
        this.type = server ? Type.SERVER : Type.CLIENT;
    }

    public String getServerHost() {
        return serverHost;
    }

    public boolean shouldEnableServerHost() {
        return (type == Type.CLIENT) || (type == Type.MULTICAST);
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public String getNetworkInterface() {
        return networkInterface;
    }

    public void setNetworkInterface(String networkInterface) {
        this.networkInterface = networkInterface;
    }

    /**
     * Only the multicast endpoint is given networkInterface.
     */
    public boolean shouldEnableNetworkInterface() {
        return (type == Type.MULTICAST);
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    @Override
    public Operator.RuntimeEnvironment getRuntimeEnvironment() {
        return super.getRuntimeEnvironment();
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public String getEndpointId() {
        return endpointId;
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    @Override
    public Constants.LeadershipStatus getLeadershipStatus() {
        if (getRuntimeEnvironment() != null) {
            return getRuntimeEnvironment().getLeadershipStatus();
        }
        return null;
    }

    public boolean shouldEnableLeadershipStatus() {
        return false;
    }

    /**
     * Converts endpoint callbacks into output tuples on port 0. The constructor resolves the field
     * handles once from the output schema; if a lookup throws, the error is logged and the
     * remaining handles stay null.
     */
    class Listener implements HeartbeatListener {

        Schema schema;
        Schema.Field eventNameField;
        Schema.Field hostField;
        Schema.Field portField;
        Schema.Field receivedTimestampField;
        Schema.Field seqNumField;
        Schema.Field leadershipField;
        Schema.Field endpointIdField;

        Listener() {
            schema = getOutputSchema(0);
            try {
                eventNameField = schema.getField(EVENT_NAME);
                hostField = schema.getField(HOST);
                portField = schema.getField(PORT);
                receivedTimestampField = schema.getField(RECEIVED_TIMESTAMP);
                seqNumField = schema.getField(SEQNUM);
                endpointIdField = schema.getField("endpointId");
                // Resolves the nested leadershipStatus field inside environment through its path
                // string.
                leadershipField = schema.getField(new Path(ENVIRONMENT, LEADERSHIP_STATUS).toString());
            } catch (TupleException e) {
                getLogger().error("Error", e);
            }
        }

        @Override
        public void connected(ServerInfo server) {
            if (isDebugEnabled) {
                debug("connected to {0}", server);
            }
            sendEvent(server, Events.connected);
        }

        @Override
        public void disconnected(ServerInfo server) {
            if (isDebugEnabled) {
                debug("disconnected from {0}", server);
            }
            sendEvent(server, Events.disconnected);
        }

        @Override
        public void reconnected(ServerInfo server) {
            sendEvent(server, Events.reconnected);
        }

        @Override
        public void error(ServerInfo server, ErrorType error, Throwable t) {
            sendEvent(server, Events.timeout);
        }

        @Override
        public void heartbeatSent(ServerInfo server) {
        }

        @Override
        public void heartbeatStarted() {
            if (isDebugEnabled) {
                debug("heartbeat started");
            }
        }

        @Override
        public void heartbeatStopped() {
            if (isDebugEnabled) {
                debug("heartbeat stopped");
            }
        }

        @Override
        public void heartbeatAckReceived(ServerInfo server) {
            if (isDebugEnabled) {
                debug("heartbeatack received: " + server);
            }
            // A server emits heartbeat events on acknowledgements, while heartbeatReceived covers
            // the other two modes, so each mode reports heartbeats through exactly one callback.
            if (type == Type.SERVER) {
                sendEvent(server, Events.heartbeat);
            }
        }

        @Override
        public void heartbeatReceived(ServerInfo server) {
            if (isDebugEnabled) {
                debug("heartbeat received: " + server);
            }
            if (type != Type.SERVER) {
                sendEvent(server, Events.heartbeat);
            }
        }

        /**
         * Fills the output fields from the ServerInfo except port, which always takes the
         * adapter's own serverPort, and receivedTimestamp, which is the local time when the tuple
         * is built. A null leadership status becomes a null field rather than a string. Tuple and
         * output errors are only logged, so a failed event is dropped without stopping the
         * endpoint.
         */
        private void sendEvent(final ServerInfo server, final Events event) {
            final Tuple t = schema.createTuple();
            try {
                t.setString(eventNameField, event.name());
                t.setString(hostField, server.getHost());
                t.setInt(portField, serverPort);
                t.setTimestamp(receivedTimestampField, Timestamp.now());
                t.setLong(seqNumField, server.getLastSeqNum());
                t.setString(endpointIdField, server.getEndpointId());
                if (server.getLeadershipStatus() == null) {
                    t.setNull(leadershipField);
                } else {
                    t.setString(leadershipField, server.getLeadershipStatus().toString());
                }
                sendOutput(0, t);
            } catch (TupleException e) {
                getLogger().error("Error", e);
            } catch (StreamBaseException e) {
                getLogger().error("Error", e);
            }
        }
    }

}
