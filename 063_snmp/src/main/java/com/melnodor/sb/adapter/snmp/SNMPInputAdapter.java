package com.melnodor.sb.adapter.snmp;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.snmp.schemas.StatusOutputSchema;
import com.melnodor.sb.adapter.snmp.schemas.TrapsOutputSchema;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.io.IOException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An input adapter that acts as an SNMP manager and receives traps/notifications
 * from an SNMP agent and emits them as tuples to the app.
 */
public class SNMPInputAdapter extends InputAdapter 
		implements Parameterizable, Runnable {

	public static final long serialVersionUID = 1255465286854l;
	public Logger logger;
	public final int OUTPUT_PORT_TRAPS = 0;
	
	public static final String CMD_CONNECT = "connect";
	public static final String CMD_DISCONNECT = "disconnect";
	
	public static final String STATUSTYPE_EVENT = "event";
	public static final String EVENT_CONNECTED = "connected";
	public static final String EVENT_DISCONNECTED = "disconnected";
	
	private int udpPort;
	private LogLevel logLevel;
	private boolean connectOnStartup;
	private boolean addCommandPort;
	private boolean addStatusPort;
	
	private int inPorts = 0;
	private int outPorts = 1;
	/**
	 * -1 means no status output port. typecheck sets it to 1 only when addStatusPort is on, and
	 * SNMPManager.sendStatusTuple drops status tuples while it stays -1.
	 */
	private int statusPort = -1;  // indicates no Status port
	
	public static String ADAPTER_SHORT_NAME = "SNMP Input";
	public static String ADAPTER_NAME = "TIBCO StreamBase SNMP Input Adapter";
	
	private ISNMPManager mgr = null;
	private Schema.Field commandStringField = null;
	private Schema.Field paramsStringField = null;
	
	/**
	 * Defaults give 0 inputs and 1 output (traps). The optional command and status ports are added
	 * in getPortCounts and typecheck, not here.
	 */
	public SNMPInputAdapter() {
		super();
		logger = getLogger();
		setPortHints(inPorts, outPorts);
		setDisplayName(ADAPTER_NAME);
		setShortDisplayName(ADAPTER_SHORT_NAME);
		setDisplayDescription("The SNMP Input Adapter allows a StreamBase application to act as an SNMP manager for receiving SNMP v1 and v2c traps.");
		
		// set properties with default values
		setUdpPort(162);
		setConnectOnStartup(true);
		setAddCommandPort(false);
		setAddStatusPort(false);
		setLogLevel(LogLevel.INFO);
	}

	/**
	 * The command port becomes input 0 and the status port becomes output 1. For example, with
	 * both enabled this returns 1 input and 2 outputs; with neither it returns 0 and 1.
	 */
	@Override
	public PortCounts getPortCounts() throws TypecheckException {
		int inputPorts = inPorts;
		int outputPorts = outPorts;
		
		if (this.getAddCommandPort()) {
			// add a single input port that receives connect/disconnect commands.
			inputPorts += 1;
		}
		
		if (this.getAddStatusPort()) {
			outputPorts++;
		}
		
		return new PortCounts(inputPorts, outputPorts);
	}
	
	@Override
	public URL getIconResource(IconKind iconType) {
		switch(iconType) {
		case CANVAS_OVERLAY_ICON:
			return this.getClass().getResource("/com/melnodor/sb/adapter/snmp/snmp_24x24.png");
		case PALETTE_ICON_LARGE:
			return this.getClass().getResource("/com/melnodor/sb/adapter/snmp/snmp_32x32.png");
		case PALETTE_ICON_SMALL:
			return this.getClass().getResource("/com/melnodor/sb/adapter/snmp/snmp_16x16.png");
		}
		return null;
	}

	/**
	 * Caches the command and params fields that processTuple reads, so processTuple relies on this
	 * having run with the command port enabled.
	 */
	@Override
	public void typecheck() throws TypecheckException {
		// Inclusive 1-65535, so 0 and negative ports are rejected here rather than at connect
		// time.
		if ((getUdpPort() < 1) || (getUdpPort() > 65535) )
			throw new PropertyTypecheckException(this, "udpPort", "Port number must be in the inclusive range 1-65535. The default SNMP port for traps is 162.");
		
		// the command port must contain the fields 'command' and 'params'
		if (getAddCommandPort()) {
			Schema inSchema = this.getInputSchema(0);
			// Names are tried in order, so a schema holding both 'command' and 'Command' uses the
			// lowercase one.
			commandStringField = getField(inSchema, new String[]{"command", "Command"});
			if (commandStringField == null) {
				throw new PropertyTypecheckException(this, "addCommandPort", "Expected a field in the input schema to contains a field named 'command' or 'Command'");
			}
			if (commandStringField.getDataType() != DataType.STRING) {
				throw new PropertyTypecheckException(this, "addCommandPort", String.format("Expected the '%s' field of the input schema to be of type STRING", commandStringField.getName()));
			}
			
			paramsStringField = getField(inSchema, new String[]{"params", "Params"});
			if (paramsStringField == null) {
				throw new PropertyTypecheckException(this, "addCommandPort", "Expected a field in the input schema to contains a field named 'params' or 'Params'");
			}
			// processTuple never reads params. This check only holds the schema to the declared
			// Command/Params contract.
			if (paramsStringField.getDataType() != DataType.LIST || paramsStringField.getCompleteDataType().getElementType().getDataType() != DataType.STRING) {
				throw new PropertyTypecheckException(this, "addCommandPort", String.format("Expected the '%s' field of the input schema to be of type LIST(STRING)", paramsStringField.getName()));
			}
		}
					
		setOutputSchema(this.OUTPUT_PORT_TRAPS, TrapsOutputSchema.SCHEMA);
		
		if (this.getAddStatusPort()) {
			// The status port is always the next index after the traps port.
			statusPort = OUTPUT_PORT_TRAPS + 1;
			setOutputSchema(statusPort, StatusOutputSchema.SCHEMA);
		}
	}
	
	@Override
	public Schema[] getProposedInputSchemas(String mainName) {
		// The proposed schema uses the capitalized names, which getField accepts as its second
		// choice.
		return new Schema[]{
				new Schema(mainName + "ControlSchema", new Schema.Field[]{
						new Schema.Field("Command", CompleteDataType.forString()),
						new Schema.Field("Params", CompleteDataType.forList(CompleteDataType.forString()))
				})
		};
	}
	
	/**
	 * Returns the first name present, or null if none are. A TupleException is treated as not
	 * found, and the next name is tried.
	 */
	private Schema.Field getField(Schema sch, String[] names) {
		for(String name : names) {
			try {
				if (!sch.hasField(name)) continue;
				return sch.getField(name);
			} catch (TupleException ignore) {
				// do nothing
			}
		}
		return null;
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();

		// Named after this operator instance, so the log level set below applies per adapter. If
		// setting the level fails, it only warns and init goes on.
		logger   = LoggerFactory.getLogger(getName());
		try {
			Operator.setLogLevel(logger, getLogLevel());
		} catch (StreamBaseException ignore) {
			logger.warn(String.format("Failed to set the log level to %s, most likely because a logging backend other than the default is being used. Current StreamBase log level will be used instead.", getLogLevel()));
		}
		
		try {
			// Loaded by name. Any failure, including a missing class or a throw from mgr.init,
			// fails init as a StreamBaseException.
			Class<?> mgrClass = Class.forName("com.melnodor.sb.adapter.snmp.SNMPManager");
			this.mgr = (ISNMPManager)mgrClass.newInstance();
			this.mgr.init(this);	
		} catch (Exception e) {
			throw new StreamBaseException("Could not instantiate SNMPManager class", e);
		}
				
		// run() becomes the adapter thread. Traps themselves arrive on SNMP4J dispatcher threads,
		// not this one.
		this.registerRunnable(this, true);
	}
	
	@Override
	public void shutdown() {
		// Disconnect errors are logged, not thrown, so shutdown always returns normally.
		try {
			if (mgr != null) {
				mgr.disconnect();
			}
		} catch (Exception e) {
			logger.error("Could not stop the SNMP manager connection", e);
		}
	}
	
	@Override
	public void run() {
		
		// One connect attempt at startup. A failure is only logged and the thread keeps running,
		// so a later 'connect' command can still open the port.
		if (getConnectOnStartup()) {
			try {
				if (mgr != null) {
					mgr.connect();
				}
			} catch (Exception e) {
				logger.error("Could not start the SNMP manager connection", e);
			}
		}
		// Idles while the adapter runs, checking shouldRun every 500 ms.
		while(shouldRun()) {
			try {
				// An interrupt is ignored; only shouldRun ends the loop.
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
	}
	
	@Override
	public void resume() {
		this.mgr.resume();
	}
	
	@Override
	public void suspend() {
		this.mgr.suspend();
	}
	
	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		// Tuples arrive only on the command port. A null command produces error output and no
		// action.
		if (tuple.isNull(commandStringField)) {
			String msg = String.format("Field %s should not be null", commandStringField.getName());
			sendErrorOutput(msg);
			logger.error(msg);
			return;
		}
		
		String command = null;
		try {
			command = tuple.getString(commandStringField);
		} catch(StreamBaseException sbe) {
			String msg = String.format("Error getting value of %s field: %s", commandStringField.getName(), sbe.getLocalizedMessage());
			sendErrorOutput(msg);
			logger.error(msg);
			return;
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Received command '%s'...", command));
		}
		// Matching is case-insensitive, so 'Connect' and 'DISCONNECT' are accepted.
		if (command.equalsIgnoreCase(CMD_CONNECT)) {
			try {
				this.mgr.connect();
			} catch(IOException e) {
				String msg = String.format("Error executing '%s' command", command);
				sendErrorOutput(msg + ": " + e.getLocalizedMessage());
				logger.error(msg, e);
				return;
			}
		} else if (command.equalsIgnoreCase(CMD_DISCONNECT)) {
			try {
				this.mgr.disconnect();
			} catch(IOException e) {
				String msg = String.format("Error executing '%s' command", command);
				sendErrorOutput(msg + ": " + e.getLocalizedMessage());
				logger.error(msg, e);
				return;
			}
		} else {
			String msg = String.format("Unrecognized command: %s", command);
			sendErrorOutput(msg);
			logger.error(msg);
			return;
		}
	}
	
	/**
	 * SNMPManager builds trap tuples from this schema.
	 */
	public Schema getTrapsOutputSchema() {
		return this.getOutputSchema(OUTPUT_PORT_TRAPS);
	}
	
	/**
	 * property: udpPort
	 * Specifies the UDP port for receiving traps. The default, and SNMP standard,
	 * is port 162.
	 * @param port
	 */
	public void setUdpPort(int port) {
		this.udpPort = port;
	}
	public int getUdpPort() {
		return this.udpPort;
	}

	/**
	 * property: connectOnStartup
	 * When set to true, the adapter will try and open the UDP port to start receiving
	 * notifications at startup of the adapter.
	 * @param connect
	 */
	public boolean getConnectOnStartup() {
		return this.connectOnStartup;
	}
	public void setConnectOnStartup(boolean connect) {
		this.connectOnStartup = connect;
	}
	
	/**
	 * property: addCommandPort
	 * When set to true, an input port will be added to the adapter for receiving commands such
	 * as connect/disconnect.  The adapter requires a single input schema that contains a
	 * STRING field named "command" or "Command" and a LIST(STRING) field named "params" or
	 * "Params".  Supported commands (case-insensitive) are:<br>
	 * <b>connect</b> - has no parameters and will open a UDP port to start receiving 
	 * SNMP v1/v2c notifications<br>
	 * <b>disconnect</b> - has no parameters and will close the UDP port.
	 * @param addPort
	 */
	public boolean getAddCommandPort() {
		return this.addCommandPort;
	}
	public void setAddCommandPort(boolean addPort) {
		this.addCommandPort = addPort;
	}
	
	/**
	 * property: addStatusPort
	 * When set to true, an output port will be added to the adapter for status messages.
	 * An output schema will be applied that contains the fields:<br>
	 * <b>Type</b>:STRING - specifies the type of the status message: 'event'
	 * <b>Action</b>:STRING - specifies the particular status message: 'connected', 'disconnected'
	 * <b>Info</b>:LIST(STRING) - contains extra information about the status message
	 * @param addPort
	 */
	public boolean getAddStatusPort() {
		return this.addStatusPort;
	}
	public void setAddStatusPort(boolean addPort) {
		this.addStatusPort = addPort;
	}
	
	public int getStatusPort() {
		return this.statusPort;
	}
	
	/**
	 * property: logLevel
	 * The log level.
	 * @param logLevel
	 */
	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}
	public LogLevel getLogLevel() {
		return this.logLevel;
	}
}
