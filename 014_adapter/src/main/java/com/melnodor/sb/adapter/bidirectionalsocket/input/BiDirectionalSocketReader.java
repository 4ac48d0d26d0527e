/*
 * Input adapter that turns socket traffic into tuples. Typecheck validates the settings, and init
 * obtains a SocketHandler by passing the adapter itself as the reader callback. Resume then starts
 * either a listening server or an outbound client on that handler. Tuples arriving on the optional
 * control port are forwarded to the handler, and sendDataOutput is the callback that puts data
 * tuples on port 0, while an enabled status port uses port 1. setOutputSchema derives the
 * published data schema by appending a string socket identifier field to the user's schema.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.input;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.bidirectionalsocket.common.ISocketReaderHandler;
import com.melnodor.sb.adapter.bidirectionalsocket.common.SocketCommon;
import com.melnodor.sb.adapter.bidirectionalsocket.common.SocketHandler;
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

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class BiDirectionalSocketReader extends InputAdapter implements
		Parameterizable, ISocketReaderHandler
{

	public static final long serialVersionUID = 1381324201838L;

	/** Adapter Display Name */
	protected static String displayName = "TIBCO StreamBase Bi-Directional Socket Reader";

	protected static String shortDisplayName = "BiDirectional Socket Reader";

	/** Do not change this port number. */
	public static short DATA_OUTPUT_PORT = 0;

	/** Do not change this port number. */
	public static short STATUS_OUTPUT_PORT = 1;

	/** Do not change this port number. */
	public static short CONTROL_INPUT_PORT = 0;

	/** Control port enabled flag */
	protected boolean enableControlPort = false;

	/** Server mode is enabled flag */
	protected boolean serverMode = false;

	/** Host */
	protected String host = SocketCommon.DEFAULT_HOST;

	/** Port */
	protected int port = SocketCommon.DEFAULT_PORT;

	/** Connection backlog */
	protected int connectionBacklog = SocketCommon.DEFAULT_CONNECTION_BACKLOG;

	/** Connect at startup flag */
	protected boolean connectAtStartup = SocketCommon.DEFAULT_CONNECT_AT_STARTUP;

	/** Maximum connection count */
	protected int maxConnectionCount = 10;

	/** Start server at startup flag */
	protected boolean startServerAtStartup = true;

	/** Enable status port flag */
	protected boolean enableStatusPort = SocketCommon.DEFAULT_ENABLE_STATUS_PORT;

	/** Status port */
	protected StatusPort statusPort = null;

	/** Input control schema */
	protected Schema controlSchema;

	/** Slf4j logger */
	protected Logger logger = null;

	/** Log level */
	protected LogLevel logLevel = LogLevel.INFO;

	/** Output schema - provided by the user in the properties dialog */
	protected Schema outputSchema;

	/** Output schema - includes the socket identifier field */
	protected Schema outputSchemaWithSocketIdentifier;

	/** Reconnect count */
	protected int reconnectCount = SocketCommon.DEFAULT_RECONNECT_COUNT;

	/** Timeout period */
	protected int timeoutPeriod = SocketCommon.DEFAULT_TIMEOUT_PERIOD;

	/** Socket identifier field name */
	protected String socketIdentifierFieldName = SocketCommon.DEFAULT_SOCKET_IDENTIFIER_FIELD_NAME;

	/** Data transformer class name */
	protected String dataTransformerClass = SocketCommon.DEFAULT_DATA_TRANSFORMER_CLASS_NAME;

	/** Data transformer settings */
	protected Map<String, String> dataTransformerSettings;

	/**
	 * Assigned in init from SocketHandler.get and null until then; processTuple, shutdown and
	 * resume all delegate their socket work to it.
	 */
	protected SocketHandler socketHandler;

	public BiDirectionalSocketReader()
	{
		// Default hint of no inputs and one output, matching the control and status ports both
		// being off; getPortCounts gives the actual counts.
		setPortHints(0, 1);

		setDisplayName(displayName);
		setShortDisplayName(shortDisplayName);
		setDisplayDescription("The Bi-Directional Socket Reader Adapter was created to allow for "
				+ "two-way socket communication using a pair of adapters, one for reading, and one for writing. "
				+ "The pair of adapters work together by sharing the connections that are made."
				+ " As the name implies, the reader allows for data to be read in from one or more"
				+ " sockets and then converted and sent downstream as a tuple.");
	}

	/**
	 * This method returns the number of ports based on various properties.
	 */
	public PortCounts getPortCounts() throws TypecheckException
	{

		// Data output is always port 0, and the status port, when on, becomes port 1; for example,
		// status and control both enabled gives 1 input and 2 outputs.
		int outPorts = 1;
		if (isEnableStatusPort())
		{
			outPorts++;
		}

		int inputPorts = 0;
		if (isEnableControlPort())
		{
			inputPorts++;
		}

		return new PortCounts(inputPorts, outPorts);
	}

	@Override
	public ISocketDataTransformer createDataTransformer()
			throws StreamBaseException
	{

		try
		{
			// Any failure loading or instantiating the named class is wrapped, so callers only
			// need to catch StreamBaseException.
			return SocketDataTransformerFactory.create(dataTransformerClass);
		}
		catch (Exception e)
		{
			throw new StreamBaseException("Error creating data transformer", e);
		}
	}

	@Override
	public void typecheck() throws TypecheckException
	{

		// The number of control port incoming schemas should match the number
		// of control ports.
		requireInputPortCount(isEnableControlPort() ? 1 : 0);

		// The port is checked in both modes, since resume listens on it in server mode and
		// connects to it in client mode.
		AdapterUtil.validateIPPortNumber(port, this, "Port");

		// Only server mode uses the connection limit, so a value below 1 is accepted in client
		// mode.
		if (serverMode && maxConnectionCount < 1)
			throw new PropertyTypecheckException(this, "MaxConnectionCount",
					"Max Connection Count must be at least 1");

		// If the control port is enabled, we need to verify that the control
		// schema
		// matches what is configured by the user.
		if (isEnableControlPort())
		{

			// The expected control schema is rebuilt here with an empty name and stored in
			// controlSchema, and the schema actually connected to the control port is validated
			// against it.
			controlSchema = SocketCommon.createInputControlSchema("");
			Schema testSchema = getInputSchema(CONTROL_INPUT_PORT);
			AdapterUtil.validateSchema(this, controlSchema, testSchema, true,
					CONTROL_INPUT_PORT, "control port", new HashSet<String>(
							Arrays.asList("SocketIdentifier")), true, null);
		}

		// Publishes the schema derived by setOutputSchema, so the output carries the socket
		// identifier field; this relies on setOutputSchema having run before typecheck.
		setOutputSchema(DATA_OUTPUT_PORT, outputSchemaWithSocketIdentifier);

		// If status port is enabled we need to create it.
		if (isEnableStatusPort())
		{
			// The status port receives the control input schema only when a control port exists,
			// otherwise null; the logger passed here stays null until init assigns it.
			statusPort = new StatusPort(STATUS_OUTPUT_PORT, this, getLogger(),
					(isEnableControlPort() ? getInputSchema(CONTROL_INPUT_PORT)
							: null));

			setOutputSchema(STATUS_OUTPUT_PORT, statusPort.getSchema());
		}

		// Rejects a null schema, a null field list and an empty one alike.
		if (!(outputSchema != null && outputSchema.fields() != null && outputSchema
				.fields().size() > 0))
		{
			throw new PropertyTypecheckException(this, "outputSchema",
					"The output schema must have at least 1 field.");
		}

		// Matching ignores case: with the identifier name SocketId, a user field named socketid is
		// rejected here, even though setOutputSchema would simply skip appending a second field
		// for it.
		if (!Util.isEmpty(socketIdentifierFieldName))
		{
			for (Schema.Field field : outputSchema.getFields())
			{
				if (field.getName().toLowerCase()
						.equals(socketIdentifierFieldName.toLowerCase()))
				{
					throw new PropertyTypecheckException(
							this,
							"outputSchema",
							"The output schema may not contain the same field name as the socket identifier field.");
				}
			}
		}

		// The data transformer settings are validated against the output
		// schema, so this runs last.
		typecheckDataTransformer();
	}

	/**
	 * Invoked by Designer to get the control port's proposed schemas.
	 * 
	 * @param mainName
	 *            the name that needs to be unique
	 * 
	 * @return the proposed schemas
	 */
	public Schema[] getProposedInputSchemas(String mainName)
	{
		// Proposes the same control schema that typecheck validates against, named after mainName.
		return new Schema[]
		{ SocketCommon.createInputControlSchema(mainName) };
	}

	/**
	 * Methods to implement the Typecheck for the Data Transformer
	 * 
	 * @throws TypecheckException
	 */
	protected void typecheckDataTransformer() throws TypecheckException
	{
		// --------------------------------------------------
		// Validate the data transformer.
		// --------------------------------------------------
		if (Util.isEmpty(dataTransformerClass))
		{
			throw new PropertyTypecheckException(this, "DataTransformer",
					"The Data Transformer Class must have a value.");
		}

		ISocketDataTransformer dataTransformer = null;

		// createDataTransformer will throw some kind of exception if not valid
		try
		{
			// createDataTransformer wraps load failures, and that wrapper's message is appended to
			// the error shown to the user.
			dataTransformer = createDataTransformer();
		}
		catch (Exception ex)
		{
			throw new PropertyTypecheckException(
					this,
					"DataTransformer",
					"The Data Transformer Class must be a valid java class that implements com.melnodor.sb.adapter.bidirectionalsocket.transform.ISocketDataTransformer: "
							+ ex.getMessage(), ex);
		}

		// Validate the settings
		if (dataTransformer != null)
		{
			// Settings are checked against the user's schema, not the one with the socket
			// identifier appended; every returned message is joined with newlines into a single
			// TypecheckException.
			Set<String> exceptions = dataTransformer.validateSettings(
					dataTransformerSettings, outputSchema, true);
			if (exceptions != null && exceptions.size() > 0)
			{
				throw new TypecheckException(Joiner.on("\n").join(exceptions));
			}

			// Validate the getBufferSize method.
			if (dataTransformer.getBufferSize() <= 0)
				throw new TypecheckException(
						"The Data Transformer Class must return a value greater than 0 for method getBufferSize().");
		}
		else
		{
			// Reached only when createDataTransformer returns null without throwing.
			throw new PropertyTypecheckException(
					this,
					"DataTransformer",
					"The Data Transformer Class must be a valid java class that implements com.melnodor.sb.adapter.bidirectionalsocket.transform.ISocketDataTransformer.");
		}
	}

	@Override
	public void init() throws StreamBaseException
	{

		super.init();

		if (isEnableStatusPort() && isEnableControlPort())
		{
			// When both ports exist, the status port's schema is replaced with the runtime output
			// schema of its port number instead of the one set at typecheck.
			statusPort.setSchema(getRuntimeOutputSchema(statusPort
					.getPortNumber()));
		}

		// The adapter passes itself as the ISocketReaderHandler callback; a null result means no
		// handler could be found or created, and startup is aborted.
		socketHandler = SocketHandler.get(this);

		if (socketHandler == null)
		{
			throw new StreamBaseException(
					"Unable to find or create the socket handler and the adapter will be shutdown.");
		}

		// The logger exists only from here on, so getLogger returns null before init.
		logger = AdapterUtil.getLogger(this, getLogLevel());
		logger.debug("Init Completed");
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple)
			throws StreamBaseException
	{
		// Only control port tuples are acted on, and the configured host and port are passed along
		// with each one.
		if (inputPort == CONTROL_INPUT_PORT)
		{
			socketHandler.processControlPortTuple(tuple, host, port);
		}
	}

	@Override
	public void sendDataOutput(Tuple tuple) throws StreamBaseException
	{
		sendOutput(DATA_OUTPUT_PORT, tuple);
	}

	@Override
	public void shutdown()
	{

		// Shutdown delegates entirely to the handler.
		socketHandler.shutdown();
	}

	@Override
	public void resume()
	{

		// A server starts listening if StartServerAtStartup is set or there is no control port,
		// and a client connects if ConnectAtStartup is set or there is no control port. Without a
		// control port something always starts, since processTuple then never reaches the handler.
		// For example, server mode with StartServerAtStartup false and the control port on starts
		// nothing here.
		if (isServerMode()
				&& (startServerAtStartup || !enableControlPort))
		{
			socketHandler.startListener(port, connectionBacklog);
		}
		else if (!isServerMode()
				&& (connectAtStartup || !enableControlPort))
		{
			socketHandler.startClient(host, port, "");
		}
	}

	@Override
	public StatusPort getStatusPort()
	{
		return statusPort;
	}

	@Override
	public Logger getLogger()
	{
		return logger;
	}

	@Override
	public URL getIconResource(IconKind iconType)
	{

		// Resource names are resolved relative to the package of the runtime class; icon kinds not
		// listed get null.
		switch (iconType)
		{

		case CANVAS_OVERLAY_ICON:
			return getClass().getResource("../common/socket_24x24.png");

		case PALETTE_ICON_LARGE:
			return getClass().getResource("../common/socket_32x32.png");

		case PALETTE_ICON_SMALL:
			return getClass().getResource("../common/socket_16x16.png");

		default:
			return null;
		}
	}

	@Override
	public String getAdapterName()
	{
		// Reports the operator's instance name as the adapter name.
		return getName();
	}

	public boolean isEnableControlPort()
	{
		return enableControlPort;
	}

	public void setEnableControlPort(boolean enableControlPort)
	{
		this.enableControlPort = enableControlPort;
	}

	@Override
	public boolean isServerMode()
	{
		return serverMode;
	}

	public void setServerMode(boolean serverMode)
	{
		this.serverMode = serverMode;
	}

	@Override
	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * The shouldEnable methods split properties by mode. Host, connect at startup, reconnect count
	 * and timeout return true only for clients, while backlog, max connection count and start
	 * server at startup return true only in server mode.
	 */
	public boolean shouldEnableHost()
	{
		return !serverMode;
	}

	@Override
	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	/**
	 * Returns the connection backlog
	 */
	@Override
	public int getConnectionBacklog()
	{
		return connectionBacklog;
	}

	public void setConnectionBacklog(int connectionBacklog)
	{
		this.connectionBacklog = connectionBacklog;
	}

	public boolean shouldEnableConnectionBacklog()
	{
		return serverMode;
	}

	public boolean isConnectAtStartup()
	{
		return connectAtStartup;
	}

	public void setConnectAtStartup(boolean connectAtStartup)
	{
		this.connectAtStartup = connectAtStartup;
	}

	public boolean shouldEnableConnectAtStartup()
	{
		return !serverMode;
	}

	/**
	 * Gets the max connection count.
	 */
	@Override
	public int getMaxConnectionCount()
	{
		return maxConnectionCount;
	}

	public void setMaxConnectionCount(int maxConnectionCount)
	{
		this.maxConnectionCount = maxConnectionCount;
	}

	public boolean shouldEnableMaxConnectionCount()
	{
		return serverMode;
	}

	public boolean isStartServerAtStartup()
	{
		return startServerAtStartup;
	}

	public void setStartServerAtStartup(boolean startServerAtStartup)
	{
		this.startServerAtStartup = startServerAtStartup;
	}

	public boolean shouldEnableStartServerAtStartup()
	{
		return serverMode;
	}

	/**
	 * Gets the socketIdentifierFieldName.
	 */
	@Override
	public String getSocketIdentifierFieldName()
	{
		return socketIdentifierFieldName;
	}

	/**
	 * Sets the socketIdentifierFieldName.
	 */
	public void setSocketIdentifierFieldName(String socketIdentifierFieldName)
	{
		this.socketIdentifierFieldName = socketIdentifierFieldName;
	}

	/**
	 * Gets the dataTransformerClass.
	 */
	public String getDataTransformer()
	{
		return dataTransformerClass;
	}

	/**
	 * Sets the dataTransformerClass.
	 */
	public void setDataTransformer(String dataTransformerClass)
	{
		this.dataTransformerClass = dataTransformerClass;
	}

	/**
	 * Gets the data transformer settings
	 */
	@Override
	public Map<String, String> getDataTransformerSettings()
	{
		return dataTransformerSettings;
	}

	/**
	 * Sets the data transformer settings.
	 */
	public void setDataTransformerSettings(Map<String, String> dataTransformerSettings)
	{
		this.dataTransformerSettings = dataTransformerSettings;
	}

	/**
	 * Gets the reconnect count.
	 */
	@Override
	public int getReconnectCount()
	{
		return reconnectCount;
	}

	public void setReconnectCount(int reconnectCount)
	{
		this.reconnectCount = reconnectCount;
	}

	public boolean shouldEnableReconnectCount()
	{
		return !serverMode;
	}

	/**
	 * Gets the timeout period.
	 */
	@Override
	public int getTimeoutPeriod()
	{
		return timeoutPeriod;
	}

	public void setTimeoutPeriod(int timeoutPeriod)
	{
		this.timeoutPeriod = timeoutPeriod;
	}

	public boolean shouldEnableTimeoutPeriod()
	{
		return !serverMode;
	}

	public boolean isEnableStatusPort()
	{
		return enableStatusPort;
	}

	public void setEnableStatusPort(boolean enableStatusPort)
	{
		this.enableStatusPort = enableStatusPort;
	}

	/**
	 * Gets the output schema.
	 */
	@Override
	public Schema getOutputSchema()
	{
		// Returns the derived schema with the socket identifier field; getUserOutputSchema returns
		// the one the user entered.
		return outputSchemaWithSocketIdentifier;
	}

	@Override
	public Schema getUserOutputSchema()
	{
		return outputSchema;
	}

	/**
	 * Sets the output schema.
	 */
	public void setOutputSchema(Schema schema)
	{
		// The identifier field name must be set before this is called, because changing it
		// afterwards does not rebuild outputSchemaWithSocketIdentifier; a null name or a null
		// schema fails here with NullPointerException.
		outputSchema = schema;

		boolean socketIdentifierFieldExists = false;
		// Case-insensitive search for a user field that already carries the identifier name.
		for (int x = 0; x < outputSchema.getFields().length; x++)
		{
			if (outputSchema
					.getFields()[x]
					.getName()
					.toLowerCase()
					.equals(socketIdentifierFieldName.toLowerCase()))
			{
				socketIdentifierFieldExists = true;
				break;
			}
		}

		// Worked size: user fields a and b, with the name SocketId absent, give 3 slots, and the
		// last slot is filled with a string field SocketId; if the user already has socketid, or
		// the name is empty, the array keeps 2 slots.
		Schema.Field[] fields = new Schema.Field[(outputSchema.getFields().length + (socketIdentifierFieldName
				.length() > 0 && !socketIdentifierFieldExists ? 1 : 0))];
		for (int x = 0; x < outputSchema.getFields().length; x++)
		{
			fields[x] = outputSchema.getFields()[x];
		}

		if (!Util.isEmpty(socketIdentifierFieldName) && !socketIdentifierFieldExists)
		{
			fields[outputSchema.getFields().length] = new Schema.Field(socketIdentifierFieldName, CompleteDataType.forString());
		}

		// The derived schema is always named Output, whatever the user's schema was called.
		outputSchemaWithSocketIdentifier = new Schema("Output", fields);
	}

	public LogLevel getLogLevel()
	{
		return logLevel;
	}

	public void setLogLevel(LogLevel logLevel)
	{
		this.logLevel = logLevel;
	}
}
