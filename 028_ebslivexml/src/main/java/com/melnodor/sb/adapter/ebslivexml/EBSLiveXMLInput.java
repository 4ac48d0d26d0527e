/*
 * Implements an input operator that connects over TCP to a rates feed server and turns each
 * received XML message into a tuple on output port 0. It can also accept connect and disconnect
 * commands on an input port and report connection changes on a status output port. The framework
 * first calls typecheck, which validates the settings, builds the host:port string and creates the
 * status port. It then calls init, which builds the SessionManager and registers run as a worker
 * thread. run calls SessionManager.start once a second until a connection succeeds; the manager's
 * reader thread then pushes out tuples, while processTuple forwards commands to the same manager.
 */
package com.melnodor.sb.adapter.ebslivexml;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.adapter.ebslivexml.schema.RatesUpdateSchemaHelper;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.LicenseHolder;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EBSLiveXMLInput extends InputAdapter implements Parameterizable, Runnable {
	public static final long serialVersionUID = 1242669040803L;
    /**
     * Marks that no command port was assigned; getCommandPort returns it until typecheck assigns
     * index 0.
     */
    static final int INVALID_PORT_NUMBER = -1;
    static final int MESSAGE_PORT_NUMBER = 0;
    static final int STATUS_PORT_NUMBER = 1;
    
    static final String TARGET_COMPID = "EBSFixServer";

    private String serverHostname;
    private int serverPort;
    private int heartbeatIntervalInSeconds = 60;
    private boolean addCommandPort = false;
    private boolean addStatusPort = false;
    private Operator.LogLevel logLevel = Operator.LogLevel.INFO;
    
    private int commandPortNumber = INVALID_PORT_NUMBER;
    /**
     * Built as "host:port" by typecheck and read by run and SessionManager for log and status
     * messages; it stays null until typecheck runs.
     */
    String serverHostAndPort = null;
    
    private static final String FLD_NAME_COMMAND = "Command";
    private static final String CMD_CONNECT = "connect";
    private static final String CMD_DISCONNECT = "disconnect";
    
    private Schema ratesUpdateOutputSchema;

    private String fullDisplayName = "TIBCO StreamBase Adapter for ICAP/EBS Live XML";
    private String shortName = "EBS Live XML Input";
    
    /**
     * Public so SessionManager can log through it; init replaces it with a logger named after the
     * operator instance.
     */
    public Logger logger;
    private SessionManager sessionMgr;
    
    /**
     * Created in typecheck only when the status port is enabled and left null otherwise, which is
     * why each status call checks it first.
     */
    StatusPort statusPort = null;
    static final String STATUS_TYPE_CONNECTION = "Connection";	// Describes the 'status' param
    static final String STATUS_ACTION_CONNECTED = "Connected";
    static final String STATUS_ACTION_FAILED = "Failed";
    static final String STATUS_ACTION_DISCONNECTED = "Disconnected";
    
    
    /**
     * Maps each data type to whether ports may use it: the listed scalar and list types get true
     * by default, and the static block below marks blob, tuple, capture and function types false
     * before the registry is sealed.
     */
    private static DataType.Registry<DataType.Registry.Value<Boolean>> supportedDataTypes = new DataType.Registry<DataType.Registry.Value<Boolean>>(new DataType.Registry.Value<Boolean>(true),
            new DataType[] { DataType.BOOL, DataType.DOUBLE, DataType.INT, DataType.LIST, DataType.LONG, DataType.STRING, DataType.TIMESTAMP });
    static {
        supportedDataTypes.register(EnumSet.of(DataType.BLOB, DataType.TUPLE, DataType.CAPTURE, DataType.FUNCTION),
                new DataType.Registry.Value<Boolean>(false));
        supportedDataTypes.finishedRegistering();
    }
    
    /**
     * Used by validateSchemaDataTypes to reject command-port fields; for example, a BLOB field
     * yields false and fails typecheck.
     */
    public static boolean isSupportedDatatype(DataType type) {
        return supportedDataTypes.get(type).val;
    }
    
    /**
     * Creates the adapter with its default settings.
     */
    public EBSLiveXMLInput() {
        logger = getLogger();

        // No input ports and one output port by default.
        setPortHints(0, 1);
        setDisplayName(fullDisplayName);
        setShortDisplayName(shortName);
        setDisplayDescription("The Adapter for ICAP/EBS Live XML allows a StreamBase application to "
                + "connect to the ICAP/EBS Live data feed to receive XML-based market data. The EBS Live XML adapter is "
                + "an input-only adapter.");

        // Default endpoint; the parameter setters may replace both values before typecheck reads
        // them.
        setServerHostname("localhost");
        setServerPort(4002);  
    }

    /**
     * Returns the number of input and output ports used by this operator.
     * <p>
     * @see com.melnodor.sb.adapter.InputAdapter#getPortCounts()
     */
    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        // Counts follow the two optional flags: with the command port on and the status port off
        // this returns 1 input and 1 output, and with both on it returns 1 and 2.
        int inPorts = 0;
        int outPorts = 1;           // The message output port is always present
        if (getAddCommandPort())
            ++inPorts;
        if (isAddStatusPort())
            ++outPorts;
        logger.info(String.format("inPorts: %d, outPorts: %d", inPorts, outPorts));
        return new PortCounts(inPorts, outPorts);

    }

    /**
     * Checks the configuration parameters and port configurations for possible errors.
     * Examines the schemas of the ports and confirms that they use only the allowed datatypes.
     * <p>
     * @see com.melnodor.sb.adapter.InputAdapter#typecheck()
     */
    @Override
    public void typecheck() throws TypecheckException {
    	// The license check comes first, so no other setting is validated without the feature.
    	if (! LicenseHolder.allowFeature("EBS Live XML adapter")) {
    		throw new TypecheckException("A license is required to use the EBS Live XML adapter"); 
    	}

        AdapterUtil.validateIPPortNumber(serverPort, this, "serverPort");
        // Must be built here, before init, because the run loop and the disconnect messages read
        // it.
        serverHostAndPort = String.format("%s:%d", serverHostname, serverPort);

        int inPorts = 0;
        // The command port, when present, is the only input and so gets index 0.
        if (getAddCommandPort())
            commandPortNumber = inPorts++;
        if (getCommandPort() != INVALID_PORT_NUMBER) {
            Schema commandInputSchema = null;
            // getInputSchema can throw when the port has no schema yet; the null schema then
            // simply skips validation.
            try {
                commandInputSchema = getInputSchema(getCommandPort());
            } catch (IndexOutOfBoundsException e) {
                ;       // OK, an Exception is often thrown when the command port doesn't exist
            }
            if (commandInputSchema != null)
                validateCommandInputSchema(commandInputSchema);
        }
        // Forces the declared input count to match the flag, 0 or 1.
        requireInputPortCount(inPorts);

        createOutputSchemas();
        // The rates schema is fixed by the helper and is not derived from any input.
        ratesUpdateOutputSchema = setOutputSchema(MESSAGE_PORT_NUMBER, ratesUpdateOutputSchema);

        if (isAddStatusPort()) {
            // The status port uses output 1, after the message port at 0; its schema comes from
            // StatusPort.
            statusPort = new StatusPort(STATUS_PORT_NUMBER, this, logger, null);
            setOutputSchema(STATUS_PORT_NUMBER, statusPort.getSchema());
        }
    }

    private void validateCommandInputSchema(Schema schema) throws TypecheckException {
        String errMsg;

        // ensure a String typed field named FLD_NAME_COMMAND exists
        try {
            // The field must exist and be exactly STRING, so a field named Command of any other
            // type also fails.
            if (!schema.hasField(FLD_NAME_COMMAND) || !schema.getField(FLD_NAME_COMMAND).getDataType().equals(DataType.STRING)) {
                errMsg = String.format("Expected a string field named '%s' in the Command Input Port Schema", FLD_NAME_COMMAND);
                throw new TypecheckException(errMsg);
            }
        } catch (TupleException e) {
            // ignored; the field's presence was checked just before
        }

        // After the Command field passes, every field is also checked against the supported-type
        // registry.
        validateSchemaDataTypes(schema, true /* input */, getCommandPort());
    }

    private void validateSchemaDataTypes(Schema schema, boolean input, int port) throws TypecheckException {
        // Stops at the first unsupported field and names the schema, the field and the type in the
        // message.
        for(Schema.Field field : schema.getFields()) {
            DataType type = field.getDataType();
            
            if (!isSupportedDatatype(type)) {
                throw new TypecheckException(String.format("Schema '%s': field '%s' uses an unsupported data type for this adapter: '%s'", schema.getName(), field.getName(), type.getName()));
           }
        }
    }
    
    /**
     * Proposes the schema for the command input port.
     */
    @Override
    public Schema[] getProposedInputSchemas(String mainName) {
        Schema[] ret = new Schema[1];
        // Builds a single-field schema from the main name; for example, "Feed" gives
        // "FeedControlSchema" with one string field, Command, which is what
        // validateCommandInputSchema requires.
        ret[0] = new Schema(mainName + "ControlSchema", new Schema.Field[] { new Schema.Field(FLD_NAME_COMMAND, CompleteDataType.forString()) });
        return ret;
    }

    @Override
	public void init() throws StreamBaseException {
		try {
			super.init();
			// Rebinds the logger to the instance name so the configured log level applies to this
			// operator.
			this.logger = LoggerFactory.getLogger(getName());
            try {
                // A failure to set the level only produces a warning, and init goes on with the
                // logger's current level.
                setLogLevel(logger, getLogLevel());
            } catch (Exception e) {
                getLogger().warn(e.getLocalizedMessage());
            }
            
            // Set the logger on the StatusPort too, in case given logLevel is different than the current one.
            if (statusPort != null)
                statusPort.setLogger(logger);
            
            // The session manager is built only here, so shutdown, suspend and the commands all
            // rely on init having run.
            sessionMgr = new SessionManager(this);
            sessionMgr.init();
            // Starts run on a framework-managed thread, and run then drives the first connection.
            registerRunnable("EBSLiveRunThread", this, true);
        } catch (Exception e) {
            // Any failure, including one from SessionManager.init, is wrapped so the framework
            // sees a single exception type.
            throw new StreamBaseException(e);
        }
    }
    /**
     * Creates the output schemas
     */
    private void createOutputSchemas() {
        this.ratesUpdateOutputSchema = RatesUpdateSchemaHelper.SCHEMA;
    }

    /**
     * Shuts the adapter down.
     * <p>
     * @see com.melnodor.sb.adapter.InputAdapter#shutdown()
     */
    @Override
    public void shutdown() {
    	// Stops the reader thread and closes the socket; SessionManager.stop sets the order of
    	// these steps.
    	sessionMgr.stop();
    }
    
    /**
     * Stops the session when the adapter is suspended.
     * <p>
     * @see com.melnodor.sb.adapter.InputAdapter#suspend()
     */
    @Override
    public void suspend() {
    	// Does the same as shutdown: the session stops and the reader thread is joined.
    	sessionMgr.stop();
    }
    
    /**
     * Resumes operator after a suspension.
     * <p>
     * @see com.melnodor.sb.adapter.InputAdapter#resumed()
     */
    public void resumed() {
    }
    // This thread keeps trying to connect to the server until it succeeds
	    @Override
		public void run() {
	        // Once this is set, the loop only sleeps each second until shouldRun turns false; it
	        // does not call start again, so later reconnects come from the connect command.
	        boolean started = false;
	        while(shouldRun()) {
	            if (!started) {
	                try {
	                    sessionMgr.start();
	                    String msg = String.format("Connected to %s", serverHostAndPort);
	                    if (statusPort != null)
	                        statusPort.onStatus(STATUS_TYPE_CONNECTION, STATUS_ACTION_CONNECTED, serverHostAndPort, msg);
	                    logger.info(msg);
	                    started = true;
	                } catch (StreamBaseException e) {
	                    // A failure is reported on the status port and logged, and the loop
	                    // retries after the one-second sleep.
	                    String msg = String.format("Could not start connection: %s", e.getMessage());
	                    if (statusPort != null)
	                        statusPort.onStatus(STATUS_TYPE_CONNECTION, STATUS_ACTION_FAILED, serverHostAndPort, msg);
	                    logger.error(msg, e);
	                }
	            }

	            // Sets both the retry rate and the idle wait while the operator runs.
	            Util.sleep(1000);
	        }
	    }
	    
	    /**
	     * Convenience form that sends to the message port, 0.
	     */
	    public void outputTuple(Tuple t) {
	        outputTuple(t,MESSAGE_PORT_NUMBER);
	    }
	    
	    public void outputTuple(Tuple t, int port) {
	        if (logger.isDebugEnabled()) {
	            logger.debug("outputing tuple " + t);
	        }
	        // Send failures are logged and swallowed, so a caller never sees them.
	        try {
	            sendOutput(port, t);
	        } catch (StreamBaseException e) {
	            logger.error("Exception sending output to port " + port, e);
	        }
	    }
	    
	    
	    @Override
	    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
	    	// Tuples from any other port are ignored; with no command port this is every tuple,
	    	// since no port index equals -1.
	    	if (inputPort != commandPortNumber)
	    		return;
	    	String sCmd = tuple.getString(FLD_NAME_COMMAND);
	    	// Matching ignores case, so "CONNECT" also works; a null or any other value goes to
	    	// the error log and nothing changes.
	    	if (CMD_CONNECT.equalsIgnoreCase(sCmd))
	    		sessionMgr.processConnectCommand(tuple);	    		
	    	else if (CMD_DISCONNECT.equalsIgnoreCase(sCmd))
	    		sessionMgr.processDisconnectCommand(tuple);	    		
	    	else
	    		logger.error(String.format("Unrecognized value '%s' for the Command Input Stream's '%s' field", sCmd, FLD_NAME_COMMAND));
	    }
	
	    
	    /**
	     * Setter for 'Server Hostname' parameter
	     */
	    public void setServerHostname(String hostname) {
	        this.serverHostname = hostname;
	    }
	    
	    public String getServerHostname() {
	        return serverHostname;
	    }

	    /**
	     * Setter for 'Port' parameter
	     */
	    public void setServerPort(int port) {
	        this.serverPort = port;
	    }
	    
	    public int getServerPort() {
	        return serverPort;
	    }

	    
	    /**
	     * Setter for HeartbeatIntervalInSeconds parameter
	     */
	    public void setHeartbeatIntervalInSeconds(int interval) {
	        this.heartbeatIntervalInSeconds = interval;
	    }
	    
	    public int getHeartbeatIntervalInSeconds() {
	        return heartbeatIntervalInSeconds;
	    }

	    /**
	     * Getter for AddCommandPort parameter.
	     */
	    public boolean getAddCommandPort() {
	        return addCommandPort;
	    }
	    
	    public void setAddCommandPort(boolean add) {
	        addCommandPort = add;
	    }

	    /**
	     * Getter for AddStatusPort parameter
	     */
	    public boolean isAddStatusPort() {
	        return addStatusPort;
	    }
	    
	    public void setAddStatusPort(boolean addStatusPort) {
	        this.addStatusPort = addStatusPort;
	    }
	    
	    /**
	     * Returns 0 once typecheck has assigned the command port, and -1 otherwise.
	     */
	    public int getCommandPort() {
	        return commandPortNumber;
	    }

	    
	    public LogLevel getLogLevel() {
	        return logLevel;
	    }

	    public void setLogLevel(LogLevel level) {
	        logLevel = level;
	    }
	    
	    
	    @Override
	    public boolean shouldEnableConfigFile() {
	        return true;
	    }
}
