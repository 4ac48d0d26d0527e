/*
 * Receives UDP datagrams on one local port, in unicast or multicast mode, and emits each one as a
 * tuple holding the payload plus the sender's IP and port. typecheck validates the properties,
 * builds an optional data transformer and derives the data and status output schemas. init
 * resolves the charset and registers the receive loop. run then loops on a worker thread: it
 * connects, waits for packets with a 2-second timeout, converts them and sends them out.
 * Control-port commands and suspend/resume only flip volatile flags that this loop reads, and
 * connection, command and data problems go out on the status port.
 */
package com.melnodor.sb.adapter.udp;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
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
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * One control input port carries a string "command" field; output port 0 carries data and output
 * port 1 carries status.
 */
public class UDPReceiver extends InputAdapter implements Parameterizable, Runnable {
    public static final long serialVersionUID = 1369170758415L;

    public enum Mode {
        Unicast,
        Multicast
    }

    private Logger logger = getLogger();
    private int receivePort;
    private String networkInterfaceAddress = "";
    private Mode mode = Mode.Unicast;
    private UDPDataType.DataType udpDataType = UDPDataType.DataType.STRING;
    private String customDataTransformer = "";
    /**
     * Null when the data type is STRING, in which case payload bytes are decoded straight into a
     * string with charsetEncode; otherwise typecheck builds and initialises it.
     */
    private ISocketDataTransformer dataTransformer = null;
    /**
     * User-supplied transformer settings; getMergedDataTransformerSettings applies them last, so
     * they override both the transformer's defaults and the Payload field-name substitutions.
     */
    private Map<String,String> dataTransformerSettings;
    /**
     * User-set schema used for the nested Payload tuple by every type except STRING and BLOB, and
     * the schema non-BLOB transformers parse packets against.
     */
    protected Schema outputSchema;

    private boolean portReuse;
    private String multicastGroup;
    private boolean useDefaultCharset;
    private String charset;
    /**
     * Resolved in init, not typecheck, from either the platform default or the named charset.
     */
    private Charset charsetEncode;
    /**
     * Size of the single receive buffer; a datagram longer than this is truncated to this many
     * bytes by DatagramSocket.receive.
     */
    private int maxPacketSize = 1024;
    private int receiveBufferSize = 1024;
    private boolean connectOnStartup = true;
    private LogLevel logLevel = LogLevel.INFO;
    private Schema dataOutputSchema = null;
    private String displayName = "TIBCO StreamBase Input Adapter for UDP";
    private String shortName = "UDP Receiver";

    /**
     * Owned by the run thread through connect and disconnect; it is a MulticastSocket whenever
     * port reuse or multicast mode is on, and connect and disconnect both cast it on that basis.
     */
    private DatagramSocket _socket = null;
    /**
     * Receive timeout in milliseconds, so the loop rechecks shouldRun and shouldBeConnected at
     * least this often even when no packets arrive.
     */
    private static final int RECEIVE_TIMEOUT = 2000;
    /**
     * Written only by the run thread but read by processTuple for the "status" command, hence
     * volatile.
     */
    private volatile boolean connected = false;
    /**
     * Set by the connect and disconnect commands on the input thread and read by the run loop;
     * init overwrites it with connectOnStartup.
     */
    private volatile boolean shouldBeConnected = true;
    /**
     * Only blocks opening a new connection in run; an existing connection stays open while this is
     * set.
     */
    private volatile boolean suspending = false;

    /**
     * Created in typecheck, so any status call made before typecheck has run would find it null.
     */
    private StatusPort statusPort;

    private static final int TOTAL_INPUT_PORTS = 1;
    private static final int TOTAL_OUTPUT_PORTS = 2;

    private static final int DATA_OUTPUT_PORT = 0;
    private static final int STATUS_PORT = 1;

    private static final String DATA_OUTPUT_FIELD_NAME = "Payload";
    private static final String IP_OUTPUT_FIELD_NAME = "SenderIP";
    private static final String PORT_OUTPUT_FIELD_NAME = "SenderPort";
    private static final String CMD_FIELD = "command";

    // Status port types and actions.
    private static final int CONTROL_PORT = 0;
    private static final String TYPE_DATA = "Data Status";
    private static final String TYPE_CONNECTION = "Connection Status";
    private static final String TYPE_SR = "Suspend/Resume";
    private static final String TYPE_COMMAND = "Command Status";
    private static final String ACTION_CONNECTED = "Connected";
    private static final String ACTION_DISCONNECTED = "Disconnected";
    private static final String ACTION_SUSPENDED = "Suspended";
    private static final String ACTION_RESUMING = "Resuming";
    private static final String ACTION_FAILED = "Failed";
    private static final String ACTION_ERROR = "Error";

    private static final int MIN_IP_PORT = 0;
    private static final int MAX_IP_PORT = 65535;

    /**
     * Pause in milliseconds between loop passes while not connected, which also spaces out
     * reconnection attempts.
     */
    private static final int CONNECT_WAIT_TIME = 1000;

    public UDPReceiver() {
        setMode(Mode.Unicast);
        setLogLevel(LogLevel.INFO);
        setDisplayName(displayName);
        setShortDisplayName(shortName);
        setDisplayDescription("The Input Adapter for UDP is an embedded adapter that receives raw string data by listening on a UDP port.");
        setReceivePort(9000);
        setMulticastGroup("239.0.0.0");
        setUseDefaultCharset(true);
        setCharset("");
        setPortReuse(false);
        setPortHints(TOTAL_INPUT_PORTS, TOTAL_OUTPUT_PORTS);
    }

    /*
     * (non-Javadoc)
    * @see com.melnodor.sb.operator.Operator#getIconResource(com.melnodor.sb.operator.Operator.IconKind)
    */
    public URL getIconResource(IconKind iconType) {
       // Resource paths are relative, so Class.getResource resolves them against this class's
       // package directory.
       switch (iconType)
       {
          case CANVAS_OVERLAY_ICON:
             return getClass().getResource("../bidirectionalsocket/common/socket_24x24.png");
          case PALETTE_ICON_LARGE:
             return getClass().getResource("../bidirectionalsocket/common/socket_32x32.png");
          case PALETTE_ICON_SMALL:
             return getClass().getResource("../bidirectionalsocket/common/socket_16x16.png");
          default:
             return null;
       }
    }

    /*
     * (non-Javadoc)
     * @see com.melnodor.sb.operator.ResizableInput#getPortCounts()
     */
    public PortCounts getPortCounts() throws TypecheckException {
       return new PortCounts(TOTAL_INPUT_PORTS, TOTAL_OUTPUT_PORTS);
    }

    /*
     * (non-Javadoc)
     * @see com.melnodor.sb.ComponentTypechecker#typecheck()
     */
    public void typecheck() throws TypecheckException {

        // Port 0 passes this check; binding a DatagramSocket to port 0 lets the system pick a free
        // port.
        if (receivePort > MAX_IP_PORT || receivePort < MIN_IP_PORT) {
            throw new PropertyTypecheckException(this, "receivePort", String.format(
                    "Receive Port must be an integer in the range %d <= port <= %d\n", 0, 65535));
        }
        // The group is resolved through InetAddress, so a host name is accepted if it resolves to
        // a multicast address.
        if (isMulticastMode()) {
            if (!validMulticastIP(multicastGroup)) {
                throw new PropertyTypecheckException(this,
                        "multicastGroup",
                        "Multicast Group must be a domain name or an IP address in the range 224.0.0.1 to 239.255.255.255, inclusive");
            }
        }

        // Charset.isSupported runs only when a named charset is in use; an empty name with the
        // default charset is never checked.
        if(!isUseDefaultCharset() && !Charset.isSupported(charset)) {
            throw new PropertyTypecheckException(this, "charset", String.format(
                    "The charset by the name %s is not supported.\n", charset));
        }

        if(maxPacketSize <= 0) {
            throw new PropertyTypecheckException(this, "maxPacketSize", String.format(
                    "The max packet size must be greater than or equal to 1 %s", maxPacketSize));
        }

        if(receiveBufferSize <= 0) {
            throw new PropertyTypecheckException(this, "receiveBufferSize", String.format(
                    "The receive buffer size must be greater than or equal to 1 %s", receiveBufferSize));
        }

        requireInputPortCount(TOTAL_INPUT_PORTS);

        // STRING needs no transformer; every other type must end up with a transformer class name,
        // either supplied by the data type or taken from customDataTransformer.
        if (udpDataType == UDPDataType.DataType.STRING) {
            this.dataTransformer = null;
        }
        else {
            // When the data type carries its own transformer class name, it replaces whatever the
            // user put in customDataTransformer.
            if (!Util.isEmpty(this.udpDataType.getDataTransformer())) {
                this.customDataTransformer = this.udpDataType.getDataTransformer();
            }

            if (Util.isEmpty(this.customDataTransformer)) {
                throw new PropertyTypecheckException(this, "customDataTransformer", "The Data Transformer Class must have a value.");
            }
            try {
                this.dataTransformer = createDataTransformer();
            } catch (Exception e) {
                throw new PropertyTypecheckException(this, "customDataTransformer", "The Data Transformer Class must be a valid java class that implements com.melnodor.sb.adapter.bidirectionalsocket.transform.ISocketDataTransformer: " + e.getMessage(), e);
            }
            // Initialised with the merged settings and a placeholder host and port 0 before
            // createOutputSchema asks a BLOB transformer for its field name and before
            // typecheckDataTransformer validates it.
            this.dataTransformer.init(getMergedDataTransformerSettings(), this.logger, "", 0, "", true);
        }

        // Must follow transformer creation, because the BLOB case of createOutputSchema casts
        // dataTransformer to read the blob field name.
        this.dataOutputSchema = createOutputSchema();
        setOutputSchema(DATA_OUTPUT_PORT, dataOutputSchema);

        // Runs after setOutputSchema so that getOutputSchema(DATA_OUTPUT_PORT) returns the schema
        // just built.
        typecheckDataTransformer();

        statusPort = new StatusPort(STATUS_PORT, this, logger, dataOutputSchema);
        Schema cmdSchema = getInputSchema(CONTROL_PORT);
        Schema expected = createCommandSchema();
        // Checks the control port's input schema against the single string "command" field schema.
        AdapterUtil.validateSchema(this, expected, cmdSchema, true, CONTROL_PORT, "CONTROL", null, true, null);
        setOutputSchema(STATUS_PORT, statusPort.getSchema());

        // An interface address is accepted only if it resolves and belongs to a local interface;
        // NetworkInterface.getByInetAddress returns null for a foreign address.
        if (!Util.isEmpty(this.getNetworkInterfaceAddress())) {
            try {
                NetworkInterface nic = NetworkInterface.getByInetAddress(InetAddress
                        .getByName(this.getNetworkInterfaceAddress()));
                if (nic == null) {
                    throw new PropertyTypecheckException(this, "networkInterfaceAddress",
                            "Unable to local the specified network interface");
                }
            }
            catch (SocketException | UnknownHostException e) {
                throw new PropertyTypecheckException(this, "networkInterfaceAddress", e.getMessage(), e);
            }
        }

        if (this.udpDataType == UDPDataType.DataType.CUSTOM) {
            if (Util.isEmpty(this.customDataTransformer)) {
                throw new PropertyTypecheckException(this, "customDataTransformer", "A custom data transformer must be specified when the data type is set to custom");
            }
        }
    }

    /**
     * LENGTH_BASED transformers are validated against the schema nested in the Payload field; the
     * other transformer types are validated against the whole data output schema. Any validation
     * messages are joined with newlines into one exception.
     */
    protected void typecheckDataTransformer() throws TypecheckException {
        if (this.dataTransformer != null) {
            Schema checkSchema = getOutputSchema(DATA_OUTPUT_PORT);
            if (this.udpDataType == UDPDataType.DataType.LENGTH_BASED) {
                try {
                    checkSchema = checkSchema.getField(DATA_OUTPUT_FIELD_NAME).getSchema();
                } catch (TupleException e) {
                    throw new TypecheckException("Error getting sub schema.");
                }
            }
            Set<String> exceptions = this.dataTransformer.validateSettings(getMergedDataTransformerSettings(), checkSchema, true);
            if (exceptions != null && exceptions.size() > 0) {
                throw new TypecheckException(Joiner.on("\n").join(exceptions));
            }
            // A transformer reporting a buffer size of zero or less is rejected here, at typecheck
            // time.
            if (this.dataTransformer.getBufferSize() <= 0) {
                throw new TypecheckException("The Data Transformer Class must return a value greater than 0 for method getBufferSize().");
            }
        }
    }

    /**
     * Wraps any failure from the factory, such as a class that cannot be loaded or instantiated,
     * in a StreamBaseException; typecheck turns that into a property error on
     * customDataTransformer.
     */
    public ISocketDataTransformer createDataTransformer() throws StreamBaseException {
        // create the data transformer
        try {
            return SocketDataTransformerFactory.create(customDataTransformer);
        }
        catch (Exception e) {
            throw new StreamBaseException("Error creating data transformer", e);
        }
    }

    /**
     * Needs dataTransformer to be non-null, since it starts from a copy of that transformer's
     * defaults. Example: defaults {BlobFieldName=X} in BLOB mode become {BlobFieldName=Payload},
     * but a user setting BlobFieldName=Y still ends as Y because user entries are applied last.
     */
    protected Map<String,String> getMergedDataTransformerSettings() {
        Map<String,String> merged = new HashMap<String,String>(this.dataTransformer.getDefaultSettings());
        // The substitution happens only when the default map already has the key, so settings a
        // transformer does not declare are never added here.
        if (this.udpDataType == UDPDataType.DataType.BLOB && merged.containsKey("BlobFieldName")) {
            merged.put("BlobFieldName", DATA_OUTPUT_FIELD_NAME);
        }
        if (this.udpDataType == UDPDataType.DataType.LENGTH_BASED && merged.containsKey("DataFieldName")) {
            merged.put("DataFieldName", DATA_OUTPUT_FIELD_NAME);
        }
        if (this.getDataTransformerSettings() != null) {
            for (Map.Entry<String,String> entry : this.getDataTransformerSettings().entrySet()) {
                merged.put(entry.getKey(), entry.getValue());
            }
        }
        return merged;
    }

    /**
     * Single string field named "command"; processTuple reads only this field.
     */
    public Schema createCommandSchema() {
        Schema.Field command = Schema.createField(DataType.STRING, CMD_FIELD);
        return new Schema("CommandSchema", new Schema.Field[] { command });
    }

    public Schema[] getProposedInputSchemas() {
        return new Schema[] { createCommandSchema() };
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        logger = AdapterUtil.getLogger(this, getLogLevel());
        // Charset.forName runs only when typecheck has already confirmed the named charset is
        // supported.
        charsetEncode = isUseDefaultCharset() ? Charset.defaultCharset() : Charset.forName(charset);
        // Copies the startup preference into the flag the run loop reads, so a false value keeps
        // the adapter idle until a connect command arrives.
        shouldBeConnected = connectOnStartup;
        registerRunnable(this, true);
        if (this.dataTransformer != null) {
            // Initialised again, now with the configured receive port; run also re-initialises it
            // for every packet with that packet's sender.
            this.dataTransformer.init(getMergedDataTransformerSettings(), this.logger, "", getReceivePort(), "", true);
        }
    }

    /**
     * Each pass through the loop first reconciles the connection with the flags, then, if
     * connected, receives at most one packet, converts it and sends it.
     */
    @Override
    public void run() {
        // Only the first failed connection attempt in this thread's lifetime is reported; later
        // failures retry silently every CONNECT_WAIT_TIME, even after a connection has succeeded
        // in between.
        boolean logInitialConnectionFailure = true;
        // Allocated once and reused for every packet, so each packet's data must be copied or
        // consumed before the next receive.
        final byte[] buffer = new byte[getMaxPacketSize()];

        while (shouldRun()) {
            if (!connected && shouldBeConnected && !suspending) {
                try {
                    // connect closes any socket left over from a receive failure before opening a
                    // new one.
                    connect();
                    String message = "Connection established";

                    if (shouldRun())
                       statusPort.onStatus(TYPE_CONNECTION, ACTION_CONNECTED, getName(), message);

                    if (logger.isInfoEnabled()) {
                        logger.info(message);
                    }
                    // Set only after the status tuple is sent, so a "status" command arriving
                    // mid-connect still reports disconnected.
                    connected = true;
                }
                catch (Exception e) {
                    if (logInitialConnectionFailure && shouldRun()) {
                        String msg = String.format("Failed to establish connection: %s", e.getMessage());

                        if (shouldRun())
                           statusPort.onStatus(TYPE_CONNECTION, ACTION_FAILED, getName(), msg);

                        if (logger.isWarnEnabled()) {
                            logger.warn(msg, (logger.isDebugEnabled() ? e : null));
                        }
                        logInitialConnectionFailure = false;
                    }
                }
            }

            // Closes the socket both when a disconnect command clears shouldBeConnected and when
            // the adapter is stopping.
            if (connected && (!shouldBeConnected || !shouldRun())) {
                disconnect();
                String message = "Connection closed";

                if (shouldRun())
                    statusPort.onStatus(TYPE_CONNECTION, ACTION_DISCONNECTED, getName(), message);

                if (logger.isInfoEnabled()) {
                    logger.info(message);
                }
                connected = false;
            }

            // The sleep keeps a failing or idle loop from spinning; it also runs once right after
            // a disconnect.
            if (!connected) {
                Util.sleep(CONNECT_WAIT_TIME);
                continue;
            }

            // A new packet per receive resets its length to the full buffer; reusing a packet
            // would cap the next receive at the previous datagram's length.
            DatagramPacket dataBuffer = new DatagramPacket(buffer, buffer.length);

            try {
                _socket.receive(dataBuffer);
            }
            catch (SocketTimeoutException e) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Timeout waiting for packet, continuing with run loop");
                }
                continue;
            }
            catch (IOException e) {
                // Marks the connection lost without closing the socket; the next pass reconnects,
                // and connect closes the old socket first.
                connected = false;
                continue;
            }

            Tuple tuple = null;
            String ip = dataBuffer.getAddress().getHostAddress();
            int port = dataBuffer.getPort();

            try {
                if (dataTransformer != null) {
                    // Re-initialised before every packet so the transformer sees this packet's
                    // sender address and port.
                    dataTransformer.init(getMergedDataTransformerSettings(), logger, ip, port, "", true);
                    // BLOB transformers fill the whole data output schema directly; every other
                    // transformer parses into outputSchema, and its result is nested under the
                    // Payload field.
                    if (udpDataType == UDPDataType.DataType.BLOB) {
                        tuple = dataTransformer.toTuple(ByteBuffer.wrap(dataBuffer.getData(), 0, dataBuffer.getLength()), getOutputSchema(DATA_OUTPUT_PORT));
                    }
                    else {
                        // ByteBuffer.wrap shares the reused receive buffer and is limited to this
                        // datagram's length, so only bytes from the current packet are visible.
                        Tuple payloadTuple = dataTransformer.toTuple(ByteBuffer.wrap(dataBuffer.getData(), 0, dataBuffer.getLength()), outputSchema);
                        if (payloadTuple != null) {
                            tuple = getRuntimeOutputSchema(DATA_OUTPUT_PORT).createTuple();
                            tuple.setTuple(DATA_OUTPUT_FIELD_NAME, payloadTuple);
                        }
                    }
                }
                else {
                    // STRING mode decodes exactly getLength() bytes with the configured charset;
                    // for example, a 5-byte datagram in a 1024-byte buffer yields a 5-character
                    // ASCII string.
                    tuple = getRuntimeOutputSchema(DATA_OUTPUT_PORT).createTuple();
                    tuple.setString(DATA_OUTPUT_FIELD_NAME, new String(dataBuffer.getData(), 0, dataBuffer.getLength(), charsetEncode));
                }

                // A transformer returning null leaves tuple null, so the packet produces no output
                // and no sender fields are set.
                if (tuple != null) {
                    tuple.setString(IP_OUTPUT_FIELD_NAME, ip);
                    tuple.setInt(PORT_OUTPUT_FIELD_NAME, port);
                }
            }
            catch (TupleException e) {
                if (logger.isErrorEnabled()) {
                    logger.error(String.format("Error processing message: %s", e.getMessage()), e);
                }
                continue;
            }

            try {
                // shouldRun is rechecked so no tuple is sent once shutdown has begun during
                // conversion.
                if (shouldRun() && tuple != null)
                   sendOutput(DATA_OUTPUT_PORT, tuple);
            }
            catch (StreamBaseException e) {
                if (logger.isErrorEnabled()) {
                    logger.error(String.format("Exception sending output to port %d", DATA_OUTPUT_PORT), e);
                }

                // The failed tuple goes out with the status so downstream can see what was lost.
                if (shouldRun())
                    statusPort.onStatus(TYPE_DATA, ACTION_ERROR, getName(), "There was an error outputing this tuple.",
                        Timestamp.now(), tuple);
            }
        }
        // Reached once shouldRun turns false, and it closes the socket even if the in-loop
        // disconnect branch did not run.
        disconnect();
        connected = false;
    }

    /*
     * (non-Javadoc)
     * @see com.melnodor.sb.adapter.InputAdapter#resume()
     */
    @Override
    public void resume() {
        // Clearing the flag lets the run loop open a connection again on its next pass.
        suspending = false;
    }

    /*
     * (non-Javadoc)
     * @see com.melnodor.sb.adapter.InputAdapter#resumed()
     */
    @Override
    public void resumed() {
       statusPort.onStatus(TYPE_SR, ACTION_RESUMING, getName(), "Resuming operation", Timestamp.now());
    }

    /*
     * (non-Javadoc)
     * @see com.melnodor.sb.adapter.InputAdapter#suspend()
     */
    @Override
    public void suspend() {
        // Only stops new connections from being opened; it neither closes the socket nor stops
        // packets on an open one.
        suspending = true;
        statusPort.onStatus(TYPE_SR, ACTION_SUSPENDED, getName(), "Operation is suspending", Timestamp.now());
    }

    /*
     * (non-Javadoc)
     * @see com.melnodor.sb.adapter.InputAdapter#suspended()
     */
    @Override
    public void suspended() {
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple)
            throws StreamBaseException {
        if (logger.isTraceEnabled()) {
            logger.trace("processing a tuple at input port " + inputPort);
        }

        // A null command field is turned into the text "null" so it falls through to the
        // invalid-command status message.
        String command = tuple.isNull(CMD_FIELD) ? null : tuple.getString(CMD_FIELD);

        if (command == null) {
            command = "null";
        }

        // "connect" and "disconnect" match in any letter case, while "status" must be exactly
        // lower case; "Status" is reported as an invalid command.
        if (command.equalsIgnoreCase("connect")) {
            shouldBeConnected = true;
        }
        else if (command.equalsIgnoreCase("disconnect")) {
            shouldBeConnected = false;
        }
        else if (command.equals("status")) {
            // Reads the volatile flag set by the run thread, so the answer reflects the last
            // completed connect or disconnect.
            String action = connected ? ACTION_CONNECTED : ACTION_DISCONNECTED;
            statusPort.onStatus(TYPE_CONNECTION, action, getName(), "The connection status is: " + action + ".", Timestamp.now());
        }
        else {
           statusPort.onStatus(TYPE_COMMAND, ACTION_ERROR, getName(), String.format(
                 "%s is not a valid command. Valid commands are: connect, disconnect, and status",
                 command));
        }
    }

    //Getters/Setters and accessors for parameterizable fields

    public void setReceivePort(int receivePort) {
        this.receivePort = receivePort;
    }

    public int getReceivePort(){
        return receivePort;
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

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public UDPDataType.DataType getUdpDataType() {
        return udpDataType;
    }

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

    public Schema getOutputSchema() {
        return outputSchema;
    }

    public void setOutputSchema(Schema outputSchema) {
        this.outputSchema = outputSchema;
    }

    public boolean isPortReuse() {
        return portReuse;
    }

    public void setPortReuse(boolean portReuse) {
        this.portReuse = portReuse;
    }

    /**
     * Mode drives the socket type, group join and leave, and which properties are enabled.
     */
    public boolean isMulticastMode() {
        return mode == Mode.Multicast;
    }

    public void setMulticastGroup(String multicastGroup) {
        this.multicastGroup = multicastGroup;
    }

    public String getMulticastGroup() {
        return multicastGroup;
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

    public int getMaxPacketSize() {
        return maxPacketSize;
    }

    public void setMaxPacketSize(int maxPacketSize) {
        this.maxPacketSize = maxPacketSize;
    }

    public int getReceiveBufferSize() {
        return receiveBufferSize;
    }

    public void setReceiveBufferSize(int receiveBufferSize) {
        this.receiveBufferSize = receiveBufferSize;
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

    public Schema getDataOutputSchema() {
        return dataOutputSchema;
    }

    public void setDataOutputSchema(Schema dataOutputSchema) {
        this.dataOutputSchema = dataOutputSchema;
    }

    /**
     * Each shouldEnable method reports, from the current property values, whether a dependent
     * property applies.
     */
    public boolean shouldEnableCustomDataTransformer() {
        return udpDataType == UDPDataType.DataType.CUSTOM;
    }

    /**
     * True for every data type except STRING, matching the types that typecheck requires a
     * transformer for.
     */
    public boolean shouldEnableDataTransformerSettings() {
        return !udpDataType.equals(UDPDataType.DataType.STRING);
    }

    /**
     * True for every type except STRING and BLOB, the two cases in createOutputSchema whose
     * payload field is not built from outputSchema.
     */
    public boolean shouldEnableOutputSchema() {
        return !udpDataType.equals(UDPDataType.DataType.STRING) && !udpDataType.equals(UDPDataType.DataType.BLOB);
    }

    public boolean shouldEnableMulticastGroup() {
        return isMulticastMode();
    }

    public boolean shouldEnableCharset() {
        return !isUseDefaultCharset();
    }

    /**
     * Multicast mode already uses a MulticastSocket, so port reuse has no separate meaning there.
     */
    public boolean shouldEnablePortReuse() {
        return !isMulticastMode();
    }

    /**
     * Throws IOException on bind, resolution or group-join failure; run catches it and retries
     * after CONNECT_WAIT_TIME.
     */
    private void connect() throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Connecting in %s mode to port %d",
                    this.mode.name(), this.receivePort));
        }
        // Closing first releases the port from a socket left open by a receive error, which the
        // new bind needs.
        if (_socket != null) {
            _socket.close();
        }

        // MulticastSocket is used for port reuse because its constructor enables address reuse
        // before binding, which a plain DatagramSocket does not.
        if (isPortReuse() || isMulticastMode()) {
            _socket = new MulticastSocket(receivePort);
            if (!Util.isEmpty(getNetworkInterfaceAddress())) {
                NetworkInterface nic = NetworkInterface.getByInetAddress(InetAddress
                        .getByName(getNetworkInterfaceAddress()));
                ((MulticastSocket) _socket).setNetworkInterface(nic);
            }
        }
        else {
            // Without an interface address the unicast socket binds on all local addresses; with
            // one it binds only to that address.
            if (Util.isEmpty(getNetworkInterfaceAddress())) {
                _socket = new DatagramSocket(receivePort);
            }
            else {
                _socket = new DatagramSocket(receivePort, InetAddress.getByName(getNetworkInterfaceAddress()));
            }
        }

        // joinGroup happens after the socket is bound and its interface set, so the join uses the
        // chosen interface.
        if (isMulticastMode()) {
            InetAddress group = InetAddress.getByName(this.multicastGroup);
            ((MulticastSocket) _socket).joinGroup(group);
        }

        // Without this timeout receive would block indefinitely, and the loop could never notice a
        // disconnect command or shutdown while no packets arrive.
        _socket.setSoTimeout(RECEIVE_TIMEOUT);

        // This value is a request to the operating system, which may apply a different actual
        // size.
        _socket.setReceiveBufferSize(getReceiveBufferSize());
    }

    /**
     * Leaves the group whenever the socket is a MulticastSocket, then always closes and clears it;
     * any error while leaving is ignored so the close still happens.
     */
    private void disconnect() {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Disconnecting", this.mode.name(), this.receivePort));
        }
        if (_socket != null) {
            if (isPortReuse() || isMulticastMode()) {
                try {
                    InetAddress group = InetAddress.getByName(this.multicastGroup);
                    ((MulticastSocket) _socket).leaveGroup(group);
                }
                catch (Exception e) {
                }
            }
            // Setting _socket to null stops a later connect or disconnect from closing it a second
            // time.
            _socket.close();
            _socket = null;
        }
    }

    /**
     * Resolves the name, possibly through DNS, and accepts it only if the result is in the
     * multicast range; an unresolvable name is logged and rejected.
     */
    private boolean validMulticastIP(String name) {
        {
            try {
                InetAddress testIP = InetAddress.getByName(name);
                return testIP.isMulticastAddress();
            }
            catch (UnknownHostException e) {
                if (logger.isErrorEnabled()) {
                    logger.error("Given Multicast Group Hostname is invalid");
                }
                return false;
            }
        }
    }

    /**
     * Builds the data output schema as Payload, SenderIP (string), SenderPort (int) in that order;
     * only the Payload field's type and, for BLOB, its name depend on the data type.
     */
    private Schema createOutputSchema() {
        Schema.Field payload = null;
        switch(getUdpDataType()) {
        case CSV:
        case SERIALIZE_TUPLE:
        case CUSTOM:
        case JSON:
        case LENGTH_BASED:
            payload = Schema.createTupleField(DATA_OUTPUT_FIELD_NAME, outputSchema);
            break;
        case BLOB:
            // The blob field name comes from the transformer, which the merged settings set to
            // Payload unless the user overrides BlobFieldName.
            payload = Schema.createField(DataType.BLOB, ((BLOBDataTransformer)dataTransformer).getBlobFieldName());
            break;
        default:
            payload = Schema.createField(DataType.STRING, DATA_OUTPUT_FIELD_NAME);
        }
        Schema.Field ip = Schema.createField(DataType.STRING, IP_OUTPUT_FIELD_NAME);
        Schema.Field port = Schema.createField(DataType.INT, PORT_OUTPUT_FIELD_NAME);
        // The schema is left unnamed.
        return new Schema(null, new Schema.Field[] { payload, ip, port });
    }
}
