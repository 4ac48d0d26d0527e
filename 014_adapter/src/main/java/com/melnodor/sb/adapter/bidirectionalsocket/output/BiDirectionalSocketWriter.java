package com.melnodor.sb.adapter.bidirectionalsocket.output;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.bidirectionalsocket.common.ISocketWriterHandler;
import com.melnodor.sb.adapter.bidirectionalsocket.common.SocketCommon;
import com.melnodor.sb.adapter.bidirectionalsocket.common.SocketHandler;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.ISocketDataTransformer;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.SocketDataTransformerFactory;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.google.common.base.Joiner;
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

/**
 * Output adapter that writes the tuples of input port 0 to sockets through a SocketHandler. With
 * shared connections it writes on the connections of the named reader adapter; otherwise it opens
 * its own (client or server mode), with an optional control input port and status output port.
 */
public class BiDirectionalSocketWriter extends OutputAdapter implements
		Parameterizable, ISocketWriterHandler, Comparable<ISocketWriterHandler>
{

	public static final long serialVersionUID = 1381324201843L;

	/** Adapter Display Name */
	protected static String displayName = "Bi-Directional Socket Writer";

	protected static String shortDisplayName = "BiDirectional Socket Writer";

	/** Do not change this port number. */
	public static short DATA_INPUT_PORT = 0;

	/** Do not change this port number. */
	public static short CONTROL_INPUT_PORT = 1;

	/** Do not change this port number. */
	public static short STATUS_OUTPUT_PORT = 0;

	/** Control port enabled flag */
	protected boolean enableControlPort = SocketCommon.DEFAULT_ENABLE_CONTROL_PORT;

	/** Server mode is enabled flag */
	protected boolean serverMode = SocketCommon.DEFAULT_SERVER_MODE;

	/** Host */
	protected String host = SocketCommon.DEFAULT_HOST;

	/** Port */
	protected int port = SocketCommon.DEFAULT_PORT;

	/** Connection backlog */
	protected int connectionBacklog = SocketCommon.DEFAULT_CONNECTION_BACKLOG;

	/** Connect at startup flag */
	protected boolean connectAtStartup = SocketCommon.DEFAULT_CONNECT_AT_STARTUP;

	/** Maximum connection count */
	protected int maxConnectionCount = SocketCommon.DEFAULT_MAX_CONNECTION_COUNT;

	/** Start server at startup flag */
	protected boolean startServerAtStartup = SocketCommon.DEFAULT_START_SERVER_AT_STARTUP;

	/** Enable status port flag */
	protected boolean enableStatusPort = SocketCommon.DEFAULT_ENABLE_STATUS_PORT;

	/** Write on the connections of a reader adapter instead of opening its own */
	protected boolean sharedConnections = SocketCommon.DEFAULT_SHARED_CONNECTIONS;

	/** Name of the reader adapter whose connections are shared */
	protected String sharedConnectionsAdapter = SocketCommon.DEFAULT_SHARED_CONNECTIONS_ADAPTER;

	/** Write with each connection's read transformer */
	protected boolean shareDataTransformer = SocketCommon.DEFAULT_SHARE_DATA_TRANSFORMER;

	/** Close each connection after a tuple is written to it */
	protected boolean closeConnectionAfterWrite = SocketCommon.DEFAULT_CLOSE_CONNECTION_AFTER_WRITE;

	/** Status port */
	protected StatusPort statusPort = null;

	/** Input control schema */
	protected Schema controlSchema;

	/** Slf4j logger */
	protected Logger logger = null;

	/** Log level */
	protected LogLevel logLevel = LogLevel.INFO;

	/** Reconnect count */
	protected int reconnectCount = SocketCommon.DEFAULT_RECONNECT_COUNT;

	/** Timeout period */
	protected int timeoutPeriod = SocketCommon.DEFAULT_TIMEOUT_PERIOD;

	/** Name of the input field that names the connection to write a tuple to */
	protected String socketIdentifierFieldName = SocketCommon.DEFAULT_SOCKET_IDENTIFIER_FIELD_NAME;

	/** Data transformer class name */
	protected String dataTransformerClass = SocketCommon.DEFAULT_DATA_TRANSFORMER_CLASS_NAME;

	/** Data transformer settings */
	protected Map<String, String> dataTransformerSettings;

	protected SocketHandler socketHandler;

	public BiDirectionalSocketWriter()
	{
		// One data input and no output, the counts getPortCounts reports when both optional ports
		// are disabled.
		setPortHints(1, 0);

		setDisplayName(displayName);
		setShortDisplayName(shortDisplayName);
		setDisplayDescription("The Bi-Directional Socket Writer Adapter was created to allow for "
				+ "two-way socket communication using a pair of adapters, one for reading, and one for writing. "
				+ "The pair of adapters work together by sharing the connections that are made."
				+ " As the name implies, the writer allows for tuples to be converted and written"
				+ " out to one or more sockets.");
	}

	/**
	 * The control and status ports exist only when the writer has its own connections.
	 */
	protected boolean hasControlPort()
	{
		return enableControlPort && !sharedConnections;
	}

	protected boolean hasStatusPort()
	{
		return enableStatusPort && !sharedConnections;
	}

	/**
	 * This method returns the number of ports based on various properties.
	 */
	public PortCounts getPortCounts() throws TypecheckException
	{
		return new PortCounts(hasControlPort() ? 2 : 1, hasStatusPort() ? 1 : 0);
	}

	@Override
	public ISocketDataTransformer createDataTransformer() throws StreamBaseException
	{
		try
		{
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
		requireInputPortCount(hasControlPort() ? 2 : 1);

		if (sharedConnections)
		{
			if (Util.isEmpty(sharedConnectionsAdapter))
				throw new PropertyTypecheckException(this, SocketCommon.SHARE_CONNECTIONS_ADAPTER_PROPERTY_NAME,
						"The name of the reader adapter whose connections are shared must have a value.");
		}
		else
		{
			AdapterUtil.validateIPPortNumber(port, this, SocketCommon.PORT_PROPERTY_NAME);

			if (serverMode && maxConnectionCount < 1)
				throw new PropertyTypecheckException(this, SocketCommon.MAX_CONNECTION_COUNT_PROPERTY_NAME,
						"Max Connection Count must be at least 1");
		}

		if (hasControlPort())
		{
			controlSchema = SocketCommon.createInputControlSchema("");
			AdapterUtil.validateSchema(this, controlSchema, getInputSchema(CONTROL_INPUT_PORT), true,
					CONTROL_INPUT_PORT, "control port", new HashSet<String>(
							Arrays.asList(SocketCommon.SOCKET_IDENTIFIER_FIELD_NAME)), true, null);
		}

		if (hasStatusPort())
		{
			statusPort = new StatusPort(STATUS_OUTPUT_PORT, this, getLogger(),
					(hasControlPort() ? getInputSchema(CONTROL_INPUT_PORT) : null));
			setOutputSchema(STATUS_OUTPUT_PORT, statusPort.getSchema());
		}

		// A shared transformer is the reader's, checked by the reader.
		if (!sharedConnections || !shareDataTransformer)
			typecheckDataTransformer();
	}

	/**
	 * Invoked by Designer to get the proposed schemas of the input ports: none for the data port,
	 * the control schema for the control port.
	 */
	public Schema[] getProposedInputSchemas(String mainName)
	{
		return new Schema[] { null, SocketCommon.createInputControlSchema(mainName) };
	}

	/**
	 * Checks the data transformer class and its settings against the data input schema.
	 */
	protected void typecheckDataTransformer() throws TypecheckException
	{
		if (Util.isEmpty(dataTransformerClass))
		{
			throw new PropertyTypecheckException(this, SocketCommon.DATA_TRANSFORMER_PROPERTY_NAME,
					"The Data Transformer Class must have a value.");
		}

		ISocketDataTransformer dataTransformer = null;
		try
		{
			dataTransformer = createDataTransformer();
		}
		catch (Exception ex)
		{
			throw new PropertyTypecheckException(
					this,
					SocketCommon.DATA_TRANSFORMER_PROPERTY_NAME,
					"The Data Transformer Class must be a valid java class that implements com.melnodor.sb.adapter.bidirectionalsocket.transform.ISocketDataTransformer: "
							+ ex.getMessage(), ex);
		}

		Set<String> exceptions = dataTransformer.validateSettings(
				dataTransformerSettings, getInputSchema(DATA_INPUT_PORT), false);
		if (exceptions != null && exceptions.size() > 0)
		{
			throw new TypecheckException(Joiner.on("\n").join(exceptions));
		}

		if (dataTransformer.getBufferSize() <= 0)
			throw new TypecheckException(
					"The Data Transformer Class must return a value greater than 0 for method getBufferSize().");
	}

	@Override
	public void init() throws StreamBaseException
	{
		super.init();

		if (hasStatusPort() && hasControlPort())
		{
			statusPort.setSchema(getRuntimeOutputSchema(statusPort.getPortNumber()));
		}

		logger = AdapterUtil.getLogger(this, getLogLevel());

		socketHandler = SocketHandler.get(this);

		if (socketHandler == null)
		{
			throw new StreamBaseException(
					"Unable to find or create the socket handler and the adapter will be shutdown.");
		}
		logger.debug("Init Completed");
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
	{
		if (inputPort == DATA_INPUT_PORT)
		{
			socketHandler.processTuple(tuple);
		}
		else if (inputPort == CONTROL_INPUT_PORT)
		{
			socketHandler.processControlPortTuple(tuple, host, port);
		}
	}

	@Override
	public void resume()
	{
		// Shared connections are opened by the reader.
		if (sharedConnections)
			return;

		// With no control port nothing else could start the listener or client, so it starts at
		// resume even when the at-startup flag is off.
		if (serverMode && (startServerAtStartup || !enableControlPort))
		{
			socketHandler.startListener(port, connectionBacklog);
		}
		else if (!serverMode && (connectAtStartup || !enableControlPort))
		{
			socketHandler.startClient(host, port, "");
		}
	}

	@Override
	public void shutdown()
	{
		// Shared connections belong to the reader, which shuts its handler down.
		if (sharedConnections)
			SocketHandler.adaptersInLimbo.remove(this);
		else
			socketHandler.shutdown();
	}

	/**
	 * Orders writers by fully qualified name, as the handler registry keeps waiting writers
	 * sorted.
	 */
	@Override
	public int compareTo(ISocketWriterHandler other)
	{
		return String.valueOf(getFullyQualifiedName()).compareTo(String.valueOf(other.getFullyQualifiedName()));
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
	 * Host, connect at startup, reconnect count and timeout apply only to the writer's own client
	 * connections.
	 */
	public boolean shouldEnableHost()
	{
		return !serverMode && !sharedConnections;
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

	@Override
	public int getConnectionBacklog()
	{
		return connectionBacklog;
	}

	public void setConnectionBacklog(int connectionBacklog)
	{
		this.connectionBacklog = connectionBacklog;
	}

	/**
	 * Backlog, max connection count and start server at startup apply only to the writer's own
	 * listener.
	 */
	public boolean shouldEnableConnectionBacklog()
	{
		return serverMode && !sharedConnections;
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
		return !serverMode && !sharedConnections;
	}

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
		return serverMode && !sharedConnections;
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
		return serverMode && !sharedConnections;
	}

	public boolean isSharedConnections()
	{
		return sharedConnections;
	}

	public void setSharedConnections(boolean sharedConnections)
	{
		this.sharedConnections = sharedConnections;
	}

	/**
	 * Returns the name of the reader adapter whose connections are shared, or an empty string when
	 * the writer has its own connections.
	 */
	@Override
	public String getSharedConnectionsAdapter()
	{
		return sharedConnections ? sharedConnectionsAdapter : "";
	}

	public void setSharedConnectionsAdapter(String sharedConnectionsAdapter)
	{
		this.sharedConnectionsAdapter = sharedConnectionsAdapter;
	}

	public boolean shouldEnableSharedConnectionsAdapter()
	{
		return sharedConnections;
	}

	@Override
	public boolean getShareDataTransformer()
	{
		return shareDataTransformer;
	}

	public void setShareDataTransformer(boolean shareDataTransformer)
	{
		this.shareDataTransformer = shareDataTransformer;
	}

	public boolean shouldEnableShareDataTransformer()
	{
		return sharedConnections;
	}

	@Override
	public boolean isCloseConnectionAfterWrite()
	{
		return closeConnectionAfterWrite;
	}

	public void setCloseConnectionAfterWrite(boolean closeConnectionAfterWrite)
	{
		this.closeConnectionAfterWrite = closeConnectionAfterWrite;
	}

	@Override
	public String getSocketIdentifierFieldName()
	{
		return socketIdentifierFieldName;
	}

	public void setSocketIdentifierFieldName(String socketIdentifierFieldName)
	{
		this.socketIdentifierFieldName = socketIdentifierFieldName;
	}

	public String getDataTransformer()
	{
		return dataTransformerClass;
	}

	public void setDataTransformer(String dataTransformerClass)
	{
		this.dataTransformerClass = dataTransformerClass;
	}

	@Override
	public Map<String, String> getDataTransformerSettings()
	{
		return dataTransformerSettings;
	}

	public void setDataTransformerSettings(Map<String, String> dataTransformerSettings)
	{
		this.dataTransformerSettings = dataTransformerSettings;
	}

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
		return !serverMode && !sharedConnections;
	}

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
		return !serverMode && !sharedConnections;
	}

	public boolean isEnableStatusPort()
	{
		return enableStatusPort;
	}

	public void setEnableStatusPort(boolean enableStatusPort)
	{
		this.enableStatusPort = enableStatusPort;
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
