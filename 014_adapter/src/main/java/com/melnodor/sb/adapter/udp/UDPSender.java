/*
 * Sends each tuple arriving on input port 0 as one UDP datagram, either to a per-tuple or default
 * unicast destination or to a fixed multicast group and port, and reports outcomes as tuples on
 * output port 0. Input port 1 takes "connect", "disconnect" and "status" commands, which only flip
 * volatile flags. A background thread registered in init reads those flags and opens or closes the
 * socket. typecheck must run first: it validates parameters, builds the optional data transformer
 * and its reusable buffer, parses the default port and creates the status port that the other
 * methods use. shutdown waits on a shared monitor until the thread has closed the socket.
 */
package com.melnodor.sb.adapter.udp;

import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.BLOBDataTransformer;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.ISocketDataTransformer;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.SocketDataTransformerFactory;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.google.common.base.Joiner;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Implements Runnable so that the adapter instance itself is the connection thread body that init
 * registers.
 */
public class UDPSender extends OutputAdapter implements Parameterizable, Runnable {
    public static final long serialVersionUID = 1369170232223L;

    /**
     * In Multicast mode every datagram goes to multicastGroup:multicastPort; in Unicast mode the
     * Host and Port fields of each tuple pick the destination, with the default host and port as
     * fallbacks.
     */
    public enum Mode {
        Unicast, Multicast
    }

    private Logger logger;
    // Start Engine Time Parameters
    private int bindPort;
    private String networkInterfaceAddress = "";
    private Mode mode = Mode.Unicast;
    /**
     * STRING sends the Payload string encoded with charsetEncode; any other type routes the tuple
     * through dataTransformer instead.
     */
    private UDPDataType.DataType udpDataType = UDPDataType.DataType.STRING;
    /**
     * Class name handed to SocketDataTransformerFactory; typecheck replaces it with the data
     * type's own transformer name whenever that name is non-empty.
     */
    private String customDataTransformer = "";
    private ISocketDataTransformer dataTransformer = null;
    /**
     * User overrides, applied last by getMergedDataTransformerSettings so they win over defaults
     * and over the Payload field-name substitution.
     */
    private Map<String, String> dataTransformerSettings;
    /**
     * Allocated in typecheck with the transformer's getBufferSize and reused for every tuple, so
     * processTuple clears it before each write; stays null for STRING.
     */
    private ByteBuffer writeBuffer;

    // Unicast Parameters
    private String defaultUnicastHost;
    /**
     * Kept as text so an empty value can mean "no default port"; typecheck parses it into
     * defaultUnicastPortVal only in unicast mode and only when it is non-empty.
     */
    private String defaultUnicastPort;
    /**
     * Otherwise left unchanged.
     */
    private int defaultUnicastPortVal;

    // Multicast Parameters
    private String multicastGroup;
    private int multicastPort;
    /**
     * When true, connect opens a MulticastSocket even in unicast mode.
     */
    private boolean portReuse;
    /**
     * Checked against 0..255 in typecheck and applied to the MulticastSocket in connect.
     */
    private int ttl;

    // Other Parameters
    private boolean useDefaultCharset = true;
    private String charset;
    /**
     * Resolved once in init from useDefaultCharset and charset; used only on the STRING path.
     */
    private java.nio.charset.Charset charsetEncode;
    /**
     * Copied into shouldBeConnected by init, so false leaves the socket closed until a "connect"
     * command arrives.
     */
    private boolean connectOnStartup = true;
    private LogLevel logLevel = LogLevel.INFO;

    // Display Parameters
    private String displayName = "TIBCO StreamBase Output Adapter for UDP";
    private String shortName = "UDP Sender";

    // Member Variables
    private DatagramSocket _socket = null;
    /**
     * Set true by the connection thread only after connect succeeds and the status tuple is
     * emitted; processTuple drops data tuples while it is false.
     */
    private volatile boolean connected = false;
    /**
     * Desired state set by the control commands; the run loop compares it with connected on each
     * pass and opens or closes the socket to match.
     */
    private volatile boolean shouldBeConnected = true;
    /**
     * While true the run loop makes no new connection attempts, but an open socket stays open and
     * data still flows.
     */
    private volatile boolean suspending = false;
    /**
     * Makes the run loop close an open socket regardless of shouldBeConnected, and suppresses the
     * Disconnected status tuple for that close.
     */
    private volatile boolean shuttingDown = false;
    /**
     * Monitor on which shutdown waits and the run loop notifies after clearing connected.
     */
    private final Object disconnectSync = new Object();
    private StatusPort statusPort;

    // Ports and fields
    private static final int DATA_INPUT_PORT = 0;
    private static final String CMD_FIELD = "command";
    private static final int CONTROL_PORT = 1;
    private static final int STATUS_PORT = 0;

    private static final int TOTAL_INPUT_PORTS = 2;
    private static final int TOTAL_OUTPUT_PORTS = 1;
    private static final String PAYLOAD_FIELD = "Payload";
    private static final String IP_FIELD = "Host";
    private static final String PORT_FIELD = "Port";

    private static final String TYPE_DATA = "Data Status";
    private static final String TYPE_CONNECTION = "Connection Status";
    private static final String TYPE_SR = "Suspend/Resume";
    private static final String TYPE_COMMAND = "Command Status";

    private static final String ACTION_CONNECTED = "Connected";
    private static final String ACTION_FAILED = "Failed";
    private static final String ACTION_DISCONNECTED = "Disconnected";
    private static final String ACTION_SUSPENDED = "Suspended";
    private static final String ACTION_RESUMING = "Resuming";
    private static final String ACTION_ERROR = "Error";

    // Other constant values
    private static final int MIN_IP_PORT = 0;
    private static final int MAX_IP_PORT = 65535;
    private static final int MIN_TTL = 0;
    private static final int MAX_TTL = 255;
    /**
     * Milliseconds the run loop sleeps per pass: 1000 while disconnected, 100 while connected,
     * which bounds how soon a "disconnect" command takes effect.
     */
    private static final int CONNECT_WAIT_TIME = 1000;
    private static final int CONNECTED_WAIT_TIME = 100;

    public UDPSender() {
        this.logger = getLogger();
        setLogLevel(LogLevel.INFO);
        setMode(Mode.Unicast);

        setDisplayName(displayName);
        setShortDisplayName(shortName);

        setDisplayDescription("The Output Adapter for UDP is an embedded adapter that writes string data through a socket to another machine or process.");
        setBindPort(9999);
        setMulticastPort(9000);
        setTtl(255);
        setMulticastGroup("239.0.0.0");
        setUseDefaultCharset(true);
        setCharset("");
        setPortReuse(false);

        setPortHints(TOTAL_INPUT_PORTS, TOTAL_OUTPUT_PORTS);
    }

    @Override
    public URL getIconResource(IconKind iconType) {
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return this.getClass().getResource("../bidirectionalsocket/common/socket_24x24.png");
            case PALETTE_ICON_LARGE:
                return this.getClass().getResource("../bidirectionalsocket/common/socket_32x32.png");
            case PALETTE_ICON_SMALL:
                return this.getClass().getResource("../bidirectionalsocket/common/socket_16x16.png");
            default:
                return null;
        }
    }

    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        return new PortCounts(TOTAL_INPUT_PORTS, TOTAL_OUTPUT_PORTS);
    }

    @Override
    public void typecheck() throws TypecheckException {
        if (bindPort > MAX_IP_PORT || bindPort < MIN_IP_PORT)
            throw new PropertyTypecheckException(this, "bindPort",
                    String.format("Bind Port must be an integer in the range %d <= port <= %d\n", MIN_IP_PORT, MAX_IP_PORT));

        if (ttl > MAX_TTL || ttl < MIN_TTL)
            throw new PropertyTypecheckException(this, "ttl",
                    String.format("TTL must be an integer in the range %d <= ttl <= %d\n", MIN_TTL, MAX_TTL));

        // Example: "5000" parses to 5000; "70000" parses but is out of range; "abc" raises
        // NumberFormatException, which is reported against defaultUnicastPort.
        if (!(isMulticastMode()) && !(Util.isEmpty(defaultUnicastPort))) {
            try {
                defaultUnicastPortVal = Integer.valueOf(defaultUnicastPort);
                if (defaultUnicastPortVal > MAX_IP_PORT || defaultUnicastPortVal < MIN_IP_PORT)
                    throw new PropertyTypecheckException(this, "bindPort",
                            String.format("Default Unicast Port must be an integer in the range %d <= port <= %d\n",
                                    MIN_IP_PORT, MAX_IP_PORT));

            } catch (NumberFormatException e) {
                throw new PropertyTypecheckException(this, "defaultUnicastPort",
                        String.format("Invalid Default Unicast Port number: %s", e.getMessage()));
            }
        }

        // validMulticastIP resolves the name, so a host name must be resolvable at typecheck time.
        if (isMulticastMode()) {
            if (!validMulticastIP(multicastGroup))
                throw new PropertyTypecheckException(this, "multicastGroup",
                        "Multicast Group must be a domain name or an IP address in the range 224.0.0.1 to 239.255.255.255, inclusive");
        }

        // The charset name is checked only when the platform default is not used; init later loads
        // it with Charset.forName.
        if (!(isUseDefaultCharset())) {
            if (!Charset.isSupported(charset)) {
                throw new PropertyTypecheckException(this, "charset",
                        String.format("The charset by the name %s is not supported.\n", charset));
            }
        }
        requireInputPortCount(TOTAL_INPUT_PORTS);

        // STRING needs no transformer; for other types a non-empty built-in transformer name from
        // the data type takes precedence over the user's class name.
        if (udpDataType == UDPDataType.DataType.STRING) {
            dataTransformer = null;
        } else {
            if (!Util.isEmpty(udpDataType.getDataTransformer()))
                customDataTransformer = udpDataType.getDataTransformer();

            if (Util.isEmpty(customDataTransformer)) {
                throw new PropertyTypecheckException(this, "customDataTransformer",
                        "The Data Transformer Class must have a value.");
            }

            try {
                dataTransformer = createDataTransformer();
            } catch (Exception e) {
                throw new PropertyTypecheckException(this, "customDataTransformer",
                        "The Data Transformer Class must be a valid java class that implements "
                                + "com.melnodor.sb.adapter.bidirectionalsocket.transform.ISocketDataTransformer: "
                                + e.getMessage(),
                        e);
            }

            // The transformer is initialized here, at typecheck time, with the merged settings so
            // that getBufferSize and validateSettings see the configured instance.
            dataTransformer.init(getMergedDataTransformerSettings(), logger, "", 0, "", true);
            writeBuffer = ByteBuffer.allocate(dataTransformer.getBufferSize());
        }

        // The data schema is passed to StatusPort; processTuple later hands the offending data
        // tuple to onStatus.
        Schema inputSchema = getInputSchema(DATA_INPUT_PORT);
        validateInputSchema(inputSchema, DATA_INPUT_PORT, "DATA");
        typecheckDataTransformer();
        statusPort = new StatusPort(DATA_INPUT_PORT, this, logger, inputSchema);
        setOutputSchema(STATUS_PORT, statusPort.getSchema());

        Schema cmdSchema = getInputSchema(CONTROL_PORT);
        validateInputSchema(cmdSchema, CONTROL_PORT, "CONTROL");

        // The address is resolved and matched to a local interface; a null result means no local
        // interface owns it.
        if (!Util.isEmpty(getNetworkInterfaceAddress())) {
            try {
                NetworkInterface nic = NetworkInterface
                        .getByInetAddress(InetAddress.getByName(getNetworkInterfaceAddress()));
                if (nic == null) {
                    throw new PropertyTypecheckException(this, "networkInterfaceAddress",
                            "Unable to local the specified network interface");
                }
            } catch (SocketException | UnknownHostException e) {
                throw new PropertyTypecheckException(this, "networkInterfaceAddress", e.getMessage(), e);
            }
        }
    }

    /**
     * Does nothing for STRING; otherwise validateSettings returns error messages, which are joined
     * one per line into a single TypecheckException, and a buffer size of zero or less is
     * rejected.
     */
    protected void typecheckDataTransformer() throws TypecheckException {
        if (dataTransformer != null) {
            Set<String> exceptions = dataTransformer.validateSettings(getMergedDataTransformerSettings(),
                    getInputSchema(DATA_INPUT_PORT), false);
            if (exceptions != null && exceptions.size() > 0) {
                throw new TypecheckException(Joiner.on("\n").join(exceptions));
            }

            if (dataTransformer.getBufferSize() <= 0) {
                throw new TypecheckException(
                        "The Data Transformer Class must return a value greater than 0 for method getBufferSize().");
            }
        }
    }

    /**
     * Wraps any factory failure in a StreamBaseException; typecheck rewraps it as a property error
     * on customDataTransformer.
     */
    public ISocketDataTransformer createDataTransformer() throws StreamBaseException {
        try {
            return SocketDataTransformerFactory.create(customDataTransformer);
        } catch (Exception e) {
            throw new StreamBaseException("Error creating data transformer", e);
        }
    }

    /**
     * Needs a non-null dataTransformer. Starts from its defaults, points an existing field-name
     * setting at Payload for BLOB or LENGTH_BASED, then applies user settings. Example: defaults
     * {BlobFieldName=Data} with BLOB gives Payload; a user entry BlobFieldName=X then gives X.
     */
    protected Map<String, String> getMergedDataTransformerSettings() {
        Map<String, String> merged = new HashMap<>(dataTransformer.getDefaultSettings());

        if (udpDataType == UDPDataType.DataType.BLOB && merged.containsKey("BlobFieldName"))
            merged.put("BlobFieldName", PAYLOAD_FIELD);

        if (udpDataType == UDPDataType.DataType.LENGTH_BASED && merged.containsKey("DataFieldName"))
            merged.put("DataFieldName", PAYLOAD_FIELD);

        if (getDataTransformerSettings() != null) {
            for (Map.Entry<String, String> entry : getDataTransformerSettings().entrySet()) {
                merged.put(entry.getKey(), entry.getValue());
            }
        }

        return merged;
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        logger = AdapterUtil.getLogger(this, getLogLevel());
        charsetEncode = isUseDefaultCharset() ? java.nio.charset.Charset.defaultCharset()
                : java.nio.charset.Charset.forName(charset);

        shouldBeConnected = connectOnStartup;
        registerRunnable("UDP_Sender_Connect_Thread", this, true);
    }

    // Connection management thread: opens and closes the socket as requested
    @Override
    public void run() {
        boolean logInitialConnectionFailure = true;
        while (shouldRun()) {
            if (!connected && shouldBeConnected && !suspending) {
                try {
                    connect();
                    String message = "Connection established";
                    statusPort.onStatus(TYPE_CONNECTION, ACTION_CONNECTED, getName(), message);
                    if (logger.isInfoEnabled())
                        logger.info(message);
                    // Set last, so processTuple keeps dropping tuples until the socket is open and
                    // Connected has been reported.
                    connected = true;
                } catch (Exception e) {
                    // Do not report the connection errors every loop, only the first failure.
                    if (logInitialConnectionFailure) {
                        String msg = String.format("Failed to establish connection: %s", e.getMessage());
                        statusPort.onStatus(TYPE_CONNECTION, ACTION_FAILED, getName(), msg);
                        if (logger.isWarnEnabled())
                            logger.warn(msg, logger.isDebugEnabled() ? e : null);

                        // Only try logging the first time.
                        logInitialConnectionFailure = false;
                    }
                }
            }

            // Shutdown forces the close even while shouldBeConnected is true.
            if (connected && (!shouldBeConnected || shuttingDown)) {
                disconnect();
                String message = "Connection closed";
                if (!shuttingDown) {
                    statusPort.onStatus(TYPE_CONNECTION, ACTION_DISCONNECTED, getName(), message);
                }
                if (logger.isInfoEnabled())
                    logger.info(message);
                // Clearing connected and notifying under the same lock that shutdown waits on lets
                // shutdown return as soon as the socket is closed.
                synchronized (disconnectSync) {
                    connected = false;
                    disconnectSync.notifyAll();
                }
            }

            // Wait longer between attempts while not connected.
            if (!connected) {
                // Longer pause between attempts while disconnected; shorter pause while connected
                // so commands and shutdown are noticed quickly.
                Util.sleep(CONNECT_WAIT_TIME);
            } else {
                Util.sleep(CONNECTED_WAIT_TIME);
            }
        }
    }

    @Override
    public void shutdown() {
        if (logger.isDebugEnabled())
            logger.debug("Shutting down");
        shuttingDown = true;
        synchronized (disconnectSync) {
            if (connected) {
                try {
                    disconnectSync.wait(2000);
                } catch (InterruptedException e) {
                }
            }
        }
        if (logger.isDebugEnabled())
            logger.debug("Done shutting down");
    }

    private boolean firstResume = true;

    @Override
    public void resume() {
        // The first resume comes at startup and is not logged; later ones are.
        if (!firstResume) {
            if (logger.isInfoEnabled())
                logger.info("Resuming");
        }
        firstResume = false;
        // Clearing the flag lets the run loop try to connect again on its next pass.
        suspending = false;
    }

    @Override
    public void resumed() {
        statusPort.onStatus(TYPE_SR, ACTION_RESUMING, getName(), "Resuming operation", Timestamp.now());
    }

    @Override
    public void suspend() {
        // Tell the thread that it should stop on its own.
        suspending = true;
        statusPort.onStatus(TYPE_SR, ACTION_SUSPENDED, getName(), "Operation is suspending", Timestamp.now());
    }

    @Override
    public void suspended() {
        // Do nothing for the synchronous suspend
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        if (logger.isTraceEnabled())
            logger.trace(String.format("Processing tuple at input port %d: %s", inputPort, tuple.toString(true)));

        if (inputPort == DATA_INPUT_PORT) {
            if (!connected) {
                statusPort.onStatus(TYPE_CONNECTION, ACTION_DISCONNECTED, getName(),
                        "This adapter is currently disconnected use the \"connect\" command to reconnect. This tuple was not sent.",
                        Timestamp.now(), tuple);
                return;
            }

            try {
                if (tuple.isNull(PAYLOAD_FIELD)) {
                    statusPort.onStatus(TYPE_DATA, ACTION_ERROR, getName(),
                            "No payload was provided, this message was not sent.", Timestamp.now(), tuple);
                    return;
                }

                String dest = isMulticastMode() ? multicastGroup
                        : tuple.getSchema().hasField(IP_FIELD) && !tuple.isNull(IP_FIELD)
                            ? tuple.getString(IP_FIELD)
                            : defaultUnicastHost;

                if (Util.isEmpty(dest)) {
                    statusPort.onStatus(TYPE_DATA, ACTION_ERROR, getName(),
                            "No destination host or IP address was specified, this message was not sent.",
                            Timestamp.now(), tuple);
                    return;
                }

                // The name is resolved for every tuple; a failure lands in the
                // UnknownHostException handler below.
                InetAddress destIP = InetAddress.getByName(dest);

                // Rejects only when there is neither a non-null Port field nor a default port
                // string.
                if (!isMulticastMode() && ((!tuple.getSchema().hasField(PORT_FIELD))
                        || (tuple.getSchema().hasField(PORT_FIELD) && tuple.isNull(PORT_FIELD)))) {
                    if (Util.isEmpty(defaultUnicastPort)) {
                        statusPort.onStatus(TYPE_DATA, ACTION_ERROR, getName(),
                                "No destination port was specified, this message was not sent.", Timestamp.now(),
                                tuple);
                        return;
                    }
                }

                // Example: Port null and default "5000" gives defaultUnicastPortVal 5000, parsed
                // in typecheck.
                int destPort = isMulticastMode() ? multicastPort
                        : (tuple.getSchema().hasField(PORT_FIELD) && !tuple.isNull(PORT_FIELD))
                            ? tuple.getInt(PORT_FIELD)
                            : defaultUnicastPortVal;

                // BLOB and LENGTH_BASED transformers get the whole input tuple and read the field
                // named in their settings; other types get the nested Payload tuple.
                if (dataTransformer != null) {
                    Tuple outputTuple = tuple;
                    if (udpDataType != UDPDataType.DataType.BLOB && udpDataType != UDPDataType.DataType.LENGTH_BASED)
                        outputTuple = tuple.getTuple(PAYLOAD_FIELD);

                    // Clearing resets position to 0; fromTuple writes and returns false to skip
                    // the tuple; the packet length is the final position, so only written bytes
                    // are sent.
                    writeBuffer.clear();
                    if (dataTransformer.fromTuple(outputTuple, writeBuffer)) {
                        DatagramPacket packet = new DatagramPacket(writeBuffer.array(), writeBuffer.position(),
                                destIP, destPort);
                        _socket.send(packet);
                    }
                } else {
                    // STRING path: e.g. "hi" in UTF-8 becomes a 2-byte datagram.
                    String msg = tuple.getString(PAYLOAD_FIELD);
                    byte[] msgBytes = msg.getBytes(charsetEncode);
                    DatagramPacket packet = new DatagramPacket(msgBytes, msgBytes.length, destIP,
                            destPort);
                    _socket.send(packet);
                }

            } catch (UnknownHostException unknownHostEx) {
                if (logger.isTraceEnabled())
                    logger.trace("Hostname could not be resolved or IP Address was not valid", unknownHostEx);
                if (isMulticastMode()) {
                    statusPort.onStatus(TYPE_CONNECTION, ACTION_DISCONNECTED, getName(),
                            "Connection failed due to invalid Multicast IP", Timestamp.now());
                } else {
                    statusPort.onStatus(TYPE_DATA, ACTION_ERROR, getName(),
                            "Hostname could not be resolved or IP Address was not valid", Timestamp.now(), tuple);
                }
            } catch (TupleException e) {
                if (logger.isErrorEnabled())
                    logger.error("Tuple must start with a Field of type String", e);
            } catch (IOException ioEx) {
                if (logger.isErrorEnabled())
                    logger.error("Send failed: " + ioEx.getMessage(), ioEx);
                statusPort.onStatus(TYPE_DATA, ACTION_FAILED, getName(),
                        "Data failed to send: " + ioEx.getMessage(), Timestamp.now());
            }
        }

        // A null command field raises NullValueException, which becomes processCommand(null) and
        // therefore an invalid-command status for "null".
        if (inputPort == CONTROL_PORT) {
            try {
                String cmd = tuple.getString(CMD_FIELD);
                processCommand(cmd);
            } catch (NullValueException nullEx) {
                processCommand(null);
            } catch (TupleException e) {
                if (logger.isErrorEnabled())
                    logger.error("Command must be a Field of type String", e);
            }
        }
    }

    /**
     * Single STRING field named command, matching what validateInputSchema expects on the control
     * port.
     */
    public Schema createCommandSchema() {
        Schema.Field command = Schema.createField(DataType.STRING, CMD_FIELD);
        return new Schema("CommandSchema", new Schema.Field[] { command });
    }

    /**
     * Single STRING Payload field, matching the default STRING data type.
     */
    public Schema createPayloadSchema() {
        Schema.Field command = Schema.createField(DataType.STRING, PAYLOAD_FIELD);
        return new Schema("PayloadSchema", new Schema.Field[] { command });
    }

    @Override
    public Schema[] getProposedInputSchemas() {
        // Proposes a string payload schema and the control command schema.
        return new Schema[] { createPayloadSchema(), createCommandSchema() };
    }

    /**
     * Range-checked in typecheck; used only by the DatagramSocket branch of connect.
     */
    public void setBindPort(int bindPort) {
        this.bindPort = bindPort;
    }

    public int getBindPort() {
        return bindPort;
    }

    public void setNetworkInterfaceAddress(String networkInterfaceAddress) {
        this.networkInterfaceAddress = networkInterfaceAddress;
    }

    public String getNetworkInterfaceAddress() {
        return networkInterfaceAddress;
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Unicast or Multicast; typecheck and processTuple both branch on this through
     * isMulticastMode.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public UDPDataType.DataType getUdpDataType() {
        return udpDataType;
    }

    /**
     * Changing this after typecheck has no effect until the next typecheck rebuilds the
     * transformer and buffer.
     */
    public void setUdpDataType(UDPDataType.DataType udpDataType) {
        this.udpDataType = udpDataType;
    }

    public void setCustomDataTransformer(String customDataTransformer) {
        this.customDataTransformer = customDataTransformer;
    }

    public String getCustomDataTransformer() {
        return customDataTransformer;
    }

    public void setDataTransformerSettings(Map<String, String> dataTransformerSettings) {
        this.dataTransformerSettings = dataTransformerSettings;
    }

    public Map<String, String> getDataTransformerSettings() {
        return dataTransformerSettings;
    }

    public String getDefaultUnicastHost() {
        return defaultUnicastHost;
    }

    public void setDefaultUnicastHost(String defaultUnicastHost) {
        this.defaultUnicastHost = defaultUnicastHost;
    }

    public String getDefaultUnicastPort() {
        return defaultUnicastPort;
    }

    /**
     * Typecheck re-parses this text into defaultUnicastPortVal.
     */
    public void setDefaultUnicastPort(String defaultUnicastPort) {
        this.defaultUnicastPort = defaultUnicastPort;
    }

    public boolean isMulticastMode() {
        return mode == Mode.Multicast;
    }

    public void setMulticastGroup(String multicastGroup) {
        this.multicastGroup = multicastGroup;
    }

    public String getMulticastGroup() {
        return multicastGroup;
    }

    public int getMulticastPort() {
        return multicastPort;
    }

    public void setMulticastPort(int multicastPort) {
        this.multicastPort = multicastPort;
    }

    public boolean isPortReuse() {
        return portReuse;
    }

    public void setPortReuse(boolean portReuse) {
        this.portReuse = portReuse;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public int getTtl() {
        return ttl;
    }

    public boolean isUseDefaultCharset() {
        return useDefaultCharset;
    }

    public void setUseDefaultCharset(boolean useDefaultCharset) {
        this.useDefaultCharset = useDefaultCharset;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public boolean isConnectOnStartup() {
        return connectOnStartup;
    }

    public void setConnectOnStartup(boolean connectOnStartup) {
        this.connectOnStartup = connectOnStartup;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    // These methods are used to enable or disable certain fields in the UI
    public boolean shouldEnableCustomDataTransformer() {
        return udpDataType == UDPDataType.DataType.CUSTOM;
    }

    public boolean shouldEnableDataTransformerSettings() {
        return !udpDataType.equals(UDPDataType.DataType.STRING);
    }

    public boolean shouldEnableDefaultUnicastHost() {
        return !isMulticastMode();
    }

    public boolean shouldEnableDefaultUnicastPort() {
        return !isMulticastMode();
    }

    public boolean shouldEnableMulticastPort() {
        return isMulticastMode();
    }

    public boolean shouldEnableCharset() {
        return !(isUseDefaultCharset());
    }

    public boolean shouldEnableMulticastGroup() {
        return isMulticastMode();
    }

    public boolean shouldEnableTtl() {
        return isMulticastMode();
    }

    /**
     * Offered only in unicast, since multicast mode always opens a MulticastSocket.
     */
    public boolean shouldEnablePortReuse() {
        return !isMulticastMode();
    }

    /**
     * Case-insensitive. "connect" and "disconnect" only set the desired state; the run loop opens
     * or closes the socket within its next sleep interval. "status" reports the current connected
     * flag; anything else yields an error status.
     */
    private void processCommand(String command) {
        if (command == null)
            command = "null";

        if (command.equalsIgnoreCase("connect")) {
            shouldBeConnected = true;
        } else if (command.equalsIgnoreCase("disconnect")) {
            shouldBeConnected = false;
        } else if (command.equalsIgnoreCase("status")) {
            String action = connected ? ACTION_CONNECTED : ACTION_DISCONNECTED;
            statusPort.onStatus(TYPE_CONNECTION, action, getName(), "The connection status is: " + action + ".", Timestamp.now());
        } else {
            statusPort.onStatus(TYPE_COMMAND, ACTION_ERROR, getName(),
                    String.format(
                            "%s is not a valid command. Valid commands are: connect, disconnect, and status",
                            command));
        }
    }

    /**
     * Closes any previous socket first. Unicast without port reuse binds a DatagramSocket to
     * bindPort, optionally on the given local address; otherwise a MulticastSocket is bound to
     * multicastPort, including in unicast mode with port reuse, with TTL and an optional outgoing
     * interface applied.
     */
    private void connect() throws IOException {
        if (_socket != null)
            _socket.close();

        if (!(isPortReuse()) && !(isMulticastMode())) {
            if (Util.isEmpty(getNetworkInterfaceAddress())) {
                _socket = new DatagramSocket(bindPort);
            } else {
                _socket = new DatagramSocket(bindPort, InetAddress.getByName(getNetworkInterfaceAddress()));
            }
        } else {
            _socket = new MulticastSocket(multicastPort);
            ((MulticastSocket)_socket).setTimeToLive(ttl);
            if (!Util.isEmpty(getNetworkInterfaceAddress())) {
                NetworkInterface nic = NetworkInterface
                        .getByInetAddress(InetAddress.getByName(getNetworkInterfaceAddress()));
                ((MulticastSocket)_socket).setNetworkInterface(nic);
            }
        }
    }

    /**
     * Leaves the reference in place; connect closes it again before replacing it, and closing an
     * already closed DatagramSocket has no effect.
     */
    private void disconnect() {
        if (_socket != null) {
            _socket.close();
        }
    }

    private boolean validMulticastIP(String name) {
        try {
            InetAddress testIP = InetAddress.getByName(name);
            return testIP.isMulticastAddress();
        } catch (UnknownHostException e) {
            if (logger.isErrorEnabled())
                logger.error("Given Multicast Group Hostname is invalid", e);
        }
        return false;
    }

    /**
     * Builds an expected schema and hands it to AdapterUtil.validateSchema. Tuple-based types
     * check Payload directly and add no fields; LENGTH_BASED accepts a string or blob Payload;
     * BLOB expects a blob field named by the transformer, which typecheck has already created;
     * STRING expects a string Payload.
     */
    private void validateInputSchema(Schema schemaIn, int portNum, String portName) throws TypecheckException {
        ArrayList<Schema.Field> fields = new ArrayList<>();
        Set<String> optionalFields = new HashSet<>();
        if (portNum == DATA_INPUT_PORT) {
            switch (getUdpDataType()) {
                case CSV:
                case SERIALIZE_TUPLE:
                case CUSTOM:
                case JSON:
                    // Validate that we have a tuple
                    try {
                        if (!schemaIn.hasField(PAYLOAD_FIELD)
                                || !schemaIn.getField(PAYLOAD_FIELD).getDataType().equals(DataType.TUPLE)) {
                            throw new TypecheckException("The input tuple is required to have a field name "
                                    + PAYLOAD_FIELD + " of type " + DataType.TUPLE.toString());
                        }
                    } catch (TupleException e) {
                        throw new TypecheckException("Error checking fields: " + e.getMessage(), e);
                    }
                    break;
                case LENGTH_BASED:
                    // Validate that we have a string or blob payload
                    try {
                        if (!schemaIn.hasField(PAYLOAD_FIELD)
                                || (!schemaIn.getField(PAYLOAD_FIELD).getDataType().equals(DataType.STRING) &&
                                        !schemaIn.getField(PAYLOAD_FIELD).getDataType().equals(DataType.BLOB))) {
                            throw new TypecheckException("The input tuple is required to have a field name "
                                    + PAYLOAD_FIELD + " of type " + DataType.STRING.toString() +
                                    " or " + DataType.BLOB.toString());
                        }
                    } catch (TupleException e) {
                        throw new TypecheckException("Error checking fields: " + e.getMessage(), e);
                    }
                    break;
                case BLOB:                    
                    fields.add(Schema.createField(DataType.BLOB, ((BLOBDataTransformer)dataTransformer).getBlobFieldName()));
                    break;    
                default:
                    fields.add(Schema.createField(DataType.STRING, PAYLOAD_FIELD));
            }

            // Host and Port are optional and are checked by type only when present; multicast mode
            // expects neither.
            if (isMulticastMode() == false) {
                optionalFields.add(IP_FIELD);
                optionalFields.add(PORT_FIELD);

                fields.add(Schema.createField(DataType.STRING, IP_FIELD));
                fields.add(Schema.createField(DataType.INT, PORT_FIELD));
            }

            Schema expected = new Schema(null, fields);
            AdapterUtil.validateSchema(this, expected, schemaIn, true, portNum, portName, optionalFields, false, null);
        } else if (portNum == CONTROL_PORT) {
            // The control port expects only a string command field.
            fields.add(Schema.createField(DataType.STRING, CMD_FIELD));
            Schema expected = new Schema(null, fields);
            AdapterUtil.validateSchema(this, expected, schemaIn, true, portNum, portName, optionalFields, true, null);
        }
    }
}
