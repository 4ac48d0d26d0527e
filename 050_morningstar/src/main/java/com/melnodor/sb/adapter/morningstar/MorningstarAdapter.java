/*
 * Acts as an input operator that checks its configuration at typecheck and then delivers market
 * data from one or more feed servers. Each enabled message type gets its own output port, and a
 * status port always comes last. getPortCounts packs the enabled types into consecutive ports in a
 * fixed order (admin, trade, quote, recap, close, static, news, chart) and records each type's
 * index, which the send and schema methods then use. init loads the field dictionary, warns about
 * output fields the dictionary does not know, and can open the connection. A registered runnable
 * repeatedly drives whatever connection is current, while commands on the single input port
 * create, stop or use that same shared connection.
 */
package com.melnodor.sb.adapter.morningstar;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.status.IStatusPort;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.adapter.morningstar.api.IPFeedConnection;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.internal.OperatorUtil;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.util.EnumSet;
import java.util.HashSet;

import org.slf4j.Logger;

/**
 * Holds the bean-style configuration properties, the port index assigned to each message type and
 * the current connection; every connection it creates is handed this adapter as its first
 * argument.
 */
public class MorningstarAdapter extends InputAdapter implements
		Parameterizable, Runnable, IMorningStarAdapter {

	private static final long serialVersionUID = -1451496903869668833L;

	private String ADAPTER_SHORT_NAME = "Morningstar Feed";

	private String ADAPTER_NAME = "TIBCO StreamBase Input Adapter for Morningstar Quotes Feed";

	public static final int MAX_APP_MESSAGE_PORTS = 8;

	private Schema outputSchema;

	/**
	 * Indexed by output port, not by message type: entry i holds the schema of whichever type was
	 * packed into port i. Only the first outputs-1 entries are used, and typecheck replaces each
	 * with the result of setOutputSchema.
	 */
	private Schema appMessageSchema[] = new Schema[MAX_APP_MESSAGE_PORTS];

	Logger logger = null;

	private Operator.LogLevel logLevel;

	private String listOfServerNames;

	private boolean useCompression = true;

	private int receiveBufferSize = 2048;

	private int sendBufferSize = 1048;

	private boolean connectOnStartup = true;

	private String userFieldDictionary = null;

	private String userName;

	private String userPassword;

	private int reconnectInterval;

	private String feedType;

	private boolean skipMissingFields;

	private StatusPort statusPort;

	/**
	 * Volatile because the command path replaces or clears it while the runnable reads it; run
	 * copies it into a local first so a concurrent reset to null cannot strike between the check
	 * and the call.
	 */
	private volatile IPFeedConnection ipFeedConnection;

	/**
	 * Always the last output port (outputs-1), set in typecheck.
	 */
	private int statusPortNumber;

	private boolean enableAdminMessages;

	/**
	 * This and the other port index fields are written only by getPortCounts; a disabled type
	 * keeps whatever index it last had, so its send method checks the enable flag before using it.
	 */
	private int adminPort;

	private boolean enableTradeMessages;

	private int tradePort;

	private boolean enableQuoteMessages;

	private int quotePort;

	private boolean enableRecapMessages;

	private int recapPort;

	private boolean enableCloseMessages;

	private int closePort;

	private boolean enableStaticMessages;

	private int staticPort;

	private boolean enableNewsMessages;

	private int newsPort;

	private boolean enableChartMessages;

	private int chartPort;

	private MSDictionary msFieldDictionary = null;

	/**
	 * Maps the data types allowed in schemas: double, int, long, timestamp, string and list map to
	 * true, and the static block maps bool, blob, tuple, capture and function to false; typecheck
	 * checks against it at the end.
	 */
	private static DataType.Registry<DataType.Registry.Value<Boolean>> supportedDataTypes =
		new DataType.Registry<DataType.Registry.Value<Boolean>>(
				new DataType.Registry.Value<Boolean>(true), new DataType[] {
						DataType.DOUBLE, DataType.INT, DataType.LONG,
						DataType.TIMESTAMP, DataType.STRING, DataType.LIST });
	static {
		supportedDataTypes.register(EnumSet.of(DataType.BOOL, DataType.BLOB,
				DataType.TUPLE, DataType.CAPTURE, DataType.FUNCTION),
				new DataType.Registry.Value<Boolean>(false));
		// Must follow the last register call; the registry is complete only after this.
		supportedDataTypes.finishedRegistering();
	}

	public MorningstarAdapter() {
		super();

		// There may be more "out" streams than defined by schemas. Set minimum
		// number.
		setPortHints(1, 1);

		setShortDisplayName(ADAPTER_SHORT_NAME);
		setDisplayName(ADAPTER_NAME);
		setDisplayDescription("" + "The Adapter for "
				+ "Morningstar Quotes Feed"
				+ " allows a StreamBase application to receive market "
				+ "data from Morningstar servers.");

		// Provisional logger; init replaces it with one built from the configured log level.
		logger = getLogger();

		// Default log level until a property setter changes it.
		setLogLevel(LogLevel.INFO);
	}

	/**
	 * Validates the command schema, the dictionary source, each server entry, the reconnect
	 * interval and that a message type is chosen, then fixes output schemas with message ports
	 * first and status last. Failures are thrown as typecheck exceptions naming the property.
	 */
	public void typecheck() throws TypecheckException {
		AdapterUtil.validateSchema(this, expectedCommandSchema,
				getInputSchema(0), true, 0, "commandPort");

		// Get the dictionary values to make sure we can load the dictionary
		// data.

		try {
			// With no dictionary path it only proves the bundled default CSV resource opens,
			// closing it at once; otherwise getResourceFile must resolve the given path.
			if (Util.isEmpty(getFieldDictionary())) {
				InputStream is = this.getClass().getResourceAsStream(
						"DefaultMSFieldDictionary" + ".csv");
				if (is == null) {
					throw new Operator.PropertyTypecheckException(this,
							"FieldDictionary", Msg
									.format("Can not open the default field dictionary"));
				}
				is.close();
			} else {
				getResourceFile(getFieldDictionary());
			}

		} catch (Exception e) {
			// Any failure above, including the exception thrown for a missing default resource, is
			// rewrapped here with the adapter name and dictionary path.
			throw new Operator.PropertyTypecheckException(this,
					"FieldDictionary", Msg.format(
							"{0}: Can not open the field dictionary: {1}",
							getName(), getFieldDictionary()), e);
		}

		// Check the Morningstar server names
		String[] msServers = getMSServerArray();

		// Every entry must be host:port, and the port is the text after the first colon. For
		// example "hostA:9000" yields 9000, "hostA" fails for having no colon, and "hostA:x" fails
		// to parse.
		for (String msServer : msServers) {
			int portNumber;

			if ((portNumber = msServer.indexOf(':')) == -1) {
				throw new Operator.PropertyTypecheckException(this,
						"MSServers", Msg.format(
								"{0}: Could not find port number in: {1}",
								getName(), msServer));
			}
			// Step past the colon so the substring starts at the port digits.
			portNumber++;

			try {
				int port = Integer.parseInt(msServer.substring(portNumber));
				if ((port < 0) || (port > 65535))
					throw new Operator.PropertyTypecheckException(
							this,
							"MSServers",
							Msg
									.format(
											"{0}: port number must be greater then 0 and less than 65535: {1}",
											getName(), port));
			} catch (NumberFormatException ex) {
				throw new Operator.PropertyTypecheckException(
						this,
						"MSServers",
						Msg
								.format(
										"{0}: Could not parse port number : {1}",
										getName(), msServer
												.substring(portNumber)), ex);
			}
		}

		// Only positive intervals pass.
		if (getReconnectInterval() <= 0) {
			throw new Operator.PropertyTypecheckException(this,
					"ReconnectInterval",
					"Reconnect interval must be greater then 0");
		}

		// The count includes the status port, so an output count of 1 means no message type is
		// enabled.
		if (getPortCounts().outputs == 1)
			throw new TypecheckException(
					"You must select at least one message type");

		// Message ports are 0..outputs-2. With trade and news enabled, outputs is 3: ports 0 and 1
		// take appMessageSchema[0] and [1], and status is port 2.
		for (int i = 0; i < (getPortCounts().outputs - 1); i++) {
			appMessageSchema[i] = setOutputSchema(i, appMessageSchema[i]);
		}

		statusPortNumber = getPortCounts().outputs - 1;
		// Created only here; init and every error path that uses getStatusPort depend on typecheck
		// having run first.
		statusPort = new StatusPort(statusPortNumber, this);
		setOutputSchema(statusPortNumber, getStatusPort().getSchema());

		requireInputPortCount(1);
		OperatorUtil.checkSchemaSupportedDataTypes(this, supportedDataTypes,
				this.getLocation());
	}

	/**
	 * Relies on typecheck having set statusPort, statusPortNumber and appMessageSchema; it
	 * registers the feed loop before any connection exists.
	 */
	public void init() throws StreamBaseException {
		super.init();

		registerRunnable("MorningStarIPFeed", this, true);

		logger = AdapterUtil.getLogger(this, getLogLevel());
		// Configure the status port
		statusPort.setLogger(logger);
		// The status port formats its tuples with the runtime schema of the last port.
		statusPort.setSchema(getRuntimeOutputSchema(statusPortNumber));

		if (Util.isEmpty(getFieldDictionary())) {
			// Create dictionary object using a default Morningstar dictionary.
			msFieldDictionary = new MSDictionary();
		} else {
			// Create dictionary object using the user defined Morningstar
			// dictionary.
			msFieldDictionary = new MSDictionary(getResourceContents(
					getFieldDictionary()));
		}

		// Accepted names are the dictionary's names plus the packet header field names, so header
		// fields never trigger the warning.
		HashSet<String> dicNames = new HashSet<String>();
		dicNames.addAll(msFieldDictionary.getNames());

		for (String name : MSDictionary.DataPacketHeaderFieldNames) {
			dicNames.add(name);
		}
		// Validate outputs to make sure they are in the dictionary
		for (int i = 0; i < (getPortCounts().outputs - 1); i++) {
			Schema schema = appMessageSchema[i];

			for (Schema.Field f : schema.getFields()) {
				String name = f.getName();
				if ((dicNames.contains(name) == false)) {
					// A name missing from the set still passes when it is "_" followed by an
					// integer, such as "_42". A lone "_" or "_x" falls through to the warning,
					// since the parse error is swallowed.
					if (name.length() > 1 && name.substring(0, 1).equals("_")) {
						try {
							// Fields named "_<number>" are accepted without a dictionary entry
							Integer.parseInt(name.substring(1));
							continue;
						} catch (Exception e) {

						}
					}
					// Unknown fields only warn; init still succeeds and the field is kept in the
					// schema.
					getLogger().warn(									Msg
							.format("{0}: Field {1} is present in output schema of port {2} but is not in the field dictionary.",
									new Object[] { getName(), name, i }));
				}
			}
		}
		// When connecting on startup is off, the connection is created later by a "connect"
		// command.
		if (getConnectOnStartup())
			createIPFeedConnection();
	}

	/**
	 * Loops until shouldRun turns false. Each pass calls run on the current connection, if any,
	 * then sleeps 100 ms, so with no connection it just polls. Exceptions are logged and followed
	 * by a 1000 ms pause, and the loop carries on. A buffer underflow is reported as a likely feed
	 * version mismatch.
	 */
	public void run() {
		while (shouldRun()) {
			try {
				IPFeedConnection conn = ipFeedConnection;
				if (conn != null)
					conn.run();
				sleep(100);
			} catch (BufferUnderflowException be) {
				getLogger()
						.error(
								"IPFeed connection error, please check the feed version: "
										+ be.getMessage(), be);
				sleep(1000);
			} catch (Exception e) {
				getLogger().error(
						"IPFeed connection error: " + e.getMessage(), e);
				sleep(1000);
			}
		}

	}

	/**
	 * Interruption is ignored; the loop in run ends only through shouldRun.
	 */
	private void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * Stops the current connection first if it reports connected, so a repeated connect replaces a
	 * live one. The boolean passed is true only when the feed type equals FEED_TYPE[1].
	 */
	private void createIPFeedConnection() {

		stopIPFeedConnection();

		ipFeedConnection = new IPFeedConnection(this, null, getReconnectInterval(),
				getMSServerArray(), getSendBufferSize(), getReceiveBufferSize(),
				getFeedType().equals(MorningstarAdapterBeanInfo.FEED_TYPE[1]),
				getUseCompression(), getUserName(), getPassword());

	}

	/**
	 * Stops and clears only when the connection reports connected; otherwise the reference is left
	 * as it is.
	 */
	private void stopIPFeedConnection() {
		if (isConnected() == true) {
			ipFeedConnection.stop();
			ipFeedConnection = null;
		}
	}

	/**
	 * False when no connection object exists.
	 */
	private boolean isConnected() {
		if (ipFeedConnection != null) {
			return ipFeedConnection.isConnected();
		}
		return false;
	}

	/**
	 * Counting has side effects: each enabled type is given the next port index in fixed order.
	 * With trade, quote and chart enabled, trade gets 0, quote 1 and chart 2, and the result is
	 * PortCounts(1, 4). There is always one input port.
	 */
	public PortCounts getPortCounts() throws TypecheckException {
		int totalPorts = 0;
		if (enableAdminMessages) {
			adminPort = totalPorts;
			totalPorts++;
		}
		if (enableTradeMessages) {
			tradePort = totalPorts;
			totalPorts++;
		}
		if (enableQuoteMessages) {
			quotePort = totalPorts;
			totalPorts++;
		}
		if (enableRecapMessages) {
			recapPort = totalPorts;
			totalPorts++;
		}
		if (enableCloseMessages) {
			closePort = totalPorts;
			totalPorts++;
		}
		if (enableStaticMessages) {
			staticPort = totalPorts;
			totalPorts++;
		}
		if (enableNewsMessages) {
			newsPort = totalPorts;
			totalPorts++;
		}
		if (enableChartMessages) {
			chartPort = totalPorts;
			totalPorts++;
		}
		// The extra port is the status port, always last.
		totalPorts++;

		return new PortCounts(1,totalPorts);
	}

	/**
	 * Returns 0 instead of propagating a typecheck failure, for use by the shouldEnable methods.
	 */
	private int getOutputPorts() {
		int totalOutputPorts = 0;
		try {
			totalOutputPorts = getPortCounts().outputs;
		} catch (TypecheckException e) {
			return 0;
		}
		return totalOutputPorts;
	}

	public boolean isAdminMessageEnabled() {
		return enableAdminMessages;
	}

	/**
	 * Indexes by the packed port position, so the result is meaningful only while admin messages
	 * are enabled.
	 */
	public Schema getAdminMessageSchema() {
		return appMessageSchema[adminPort];
	}

	/**
	 * Drops the tuple after shutdown or when the type is disabled. A send failure is logged
	 * through the status port's logger, not thrown, so the caller's feed processing continues. The
	 * other send methods follow the same pattern.
	 */
	public void sendAdminMessageTuple(Tuple tp) {
		try {
			if (isShutdown() == false && isAdminMessageEnabled()) {
				sendOutput(adminPort, tp);
			}
		} catch (StreamBaseException sbe) {
			getStatusPort().getLogger().error(
					"Failed to send tuple to Admin port", sbe);
		}
	}

	public boolean isTradeMessageEnabled() {
		return enableTradeMessages;
	}

	public Schema getTradeMessageSchema() {
		return appMessageSchema[tradePort];
	}

	public void sendTradeMessageTuple(Tuple tp) {
		try {
			if (isShutdown() == false && isTradeMessageEnabled()) {
				sendOutput(tradePort, tp);
			}
		} catch (StreamBaseException sbe) {
			getStatusPort().getLogger().error(
					"Failed to send tuple to Trade port", sbe);
		}
	}

	public boolean isQuoteMessageEnabled() {
		return enableQuoteMessages;
	}

	public Schema getQuoteMessageSchema() {
		return appMessageSchema[quotePort];
	}

	public void sendQuoteMessageTuple(Tuple tp) {
		try {
			if (isShutdown() == false && isQuoteMessageEnabled()) {
				sendOutput(quotePort, tp);
			}
		} catch (StreamBaseException sbe) {
			getStatusPort().getLogger().error(
					"Failed to send tuple to Quote port", sbe);
		}
	}

	public boolean isRecapMessageEnabled() {
		return enableRecapMessages;
	}

	public Schema getRecapMessageSchema() {
		return appMessageSchema[recapPort];
	}

	public void sendRecapMessageTuple(Tuple tp) {
		try {
			if (isShutdown() == false && isRecapMessageEnabled()) {
				sendOutput(recapPort, tp);
			}
		} catch (StreamBaseException sbe) {
			getStatusPort().getLogger().error(
					"Failed to send tuple to Recap port", sbe);
		}
	}

	public boolean isCloseMessageEnabled() {
		return enableCloseMessages;
	}

	public Schema getCloseMessageSchema() {
		return appMessageSchema[closePort];
	}

	public void sendCloseMessageTuple(Tuple tp) {
		try {
			if (isShutdown() == false && isCloseMessageEnabled()) {
				sendOutput(closePort, tp);
			}
		} catch (StreamBaseException sbe) {
			getStatusPort().getLogger().error(
					"Failed to send tuple to Close port", sbe);
		}
	}

	public boolean isStaticMessageEnabled() {
		return enableStaticMessages;
	}

	public Schema getStaticMessageSchema() {
		return appMessageSchema[staticPort];
	}

	public void sendStaticMessageTuple(Tuple tp) {
		try {
			if (isShutdown() == false && isStaticMessageEnabled()) {
				sendOutput(staticPort, tp);
			}
		} catch (StreamBaseException sbe) {
			getStatusPort().getLogger().error(
					"Failed to send tuple to Static port", sbe);
		}
	}

	public boolean isNewsMessageEnabled() {
		return enableNewsMessages;
	}

	public Schema getNewsMessageSchema() {
		return appMessageSchema[newsPort];
	}

	public void sendNewsMessageTuple(Tuple tp) {
		try {
			if (isShutdown() == false && isNewsMessageEnabled()) {
				sendOutput(newsPort, tp);
			}
		} catch (StreamBaseException sbe) {
			getStatusPort().getLogger().error(
					"Failed to send tuple to News port", sbe);
		}
	}

	public boolean isChartMessageEnabled() {
		return enableChartMessages;
	}

	public Schema getChartMessageSchema() {
		return appMessageSchema[chartPort];
	}

	public void sendChartMessageTuple(Tuple tp) {
		try {
			if (isShutdown() == false && isChartMessageEnabled()) {
				sendOutput(chartPort, tp);
			}
		} catch (StreamBaseException sbe) {
			getStatusPort().getLogger().error(
					"Failed to send tuple to Chart port", sbe);
		}
	}

	public IStatusPort getStatusPort() {
		return statusPort;
	}

	public IMSDictionary getDictionary() {
		return msFieldDictionary;
	}

	/**
	 * Stops the connection if it is connected; nothing else is released here.
	 */
	public void shutdown() {
		stopIPFeedConnection();
	}

	/**
	 * Commands are matched case-insensitively. Connect always works, disconnect warns when not
	 * connected, and every other command requires a live connection. Errors go to the status port
	 * at WARN and are never thrown.
	 */
	public void processTuple(int inputPort, Tuple tuple)
			throws StreamBaseException {

		// Only port 0 carries commands.
		if (inputPort != 0) {
			getStatusPort().getLogger().error(
					"Invalid port number {} for tuple {}", inputPort,
					tuple == null ? "null" : tuple.toString());
			return;
		}

		String cmd;

		// A null tuple or null Command is reported rather than allowed to fail later in getString.
		if (tuple == null || tuple.isNull(COMMAND_FIELD_NAME)) {
			getStatusPort().onStatus(LogLevel.WARN, "Command Error",
					new String[] { "Error", "Command can not be null" });
			return;
		}

		cmd = tuple.getString(COMMAND_FIELD_NAME);
		// Disconnect needs a live connection so it can report a pointless request.
		if ("disconnect".compareToIgnoreCase(cmd) == 0) {
			if (!isConnected()) {
				getStatusPort().onStatus(LogLevel.WARN,
						"Command Error", new String[] { "Error",
						"Received request while disconnected", "Tuple",
						tuple.toString() });
				return;
			}
			stopIPFeedConnection();
			return;
		}
		// Recreates the connection, stopping a connected one first.
		if ("connect".compareToIgnoreCase(cmd) == 0) {
			createIPFeedConnection();
			return;
		}

		if (!isConnected()) {
			getStatusPort().onStatus(LogLevel.WARN,
					"Command Error", new String[] { "Error",
					"Received request while disconnected", "Tuple",
					tuple.toString() });
			return;
		}

		boolean doCommand = false;
		boolean doFlag = false;

		// sendcommand forwards SubCommand unchanged. SetFlag needs non-null FieldId and Flag, plus
		// a SubCommand that picks the flag target.
		if ("sendcommand".compareToIgnoreCase(cmd) == 0) {
			doCommand = true;
		} else if ("SetFlag".compareToIgnoreCase(cmd) == 0) {
			doFlag = true;

			if (tuple.isNull("FieldId") || tuple.isNull("Flag")) {
				getStatusPort().onStatus(LogLevel.WARN,
						"Command Error", new String[] { "Error",
						"SetFlag command flag fields can not be null",
						"Tuple", tuple.toString() });
				return;
			}
		} else if ("RequestDoubles".compareToIgnoreCase(cmd) == 0) {
			// Sends true only when Flag is non-null and equals 1; a null or any other value sends
			// false. No SubCommand is needed.
			ipFeedConnection.sendRequestDouble((!tuple.isNull("Flag") && tuple
					.getInt("Flag") == 1));
			return;
		} else {
			getStatusPort().onStatus(LogLevel.WARN,
					"Command Error", new String[] { "Error", "Unknown command", "Tuple",
					tuple.toString(), "Command", cmd });

			return;
		}

		// Reached only by sendcommand and SetFlag, and both require SubCommand.
		if (tuple.isNull("SubCommand")) {
			getStatusPort().onStatus(LogLevel.WARN,
					"Command Error", new String[] { "Error",
					"Command/Flag parameter can not be null", "Tuple",
					tuple.toString(), "Command", cmd });
			return;
		}

		String param = tuple.getString("SubCommand");

		if (doCommand) {
			ipFeedConnection.sendCommand(param);
		} else if (doFlag) {

			// Picks the target case-insensitively: market, news, message, security or field. For
			// example, SubCommand "News" with FieldId 5 and Flag 1 calls SendSetNewsFlag(5, 1).
			if ("market".equalsIgnoreCase(param)) {
				ipFeedConnection.sendSetMarketFlag(tuple.getInt("FieldId"),
						tuple.getInt("Flag"));
			} else if ("news".equalsIgnoreCase(param)) {
				ipFeedConnection.SendSetNewsFlag(tuple.getInt("FieldId"), tuple
						.getInt("Flag"));
			} else if ("message".equalsIgnoreCase(param)) {
				ipFeedConnection.SendSetMessageFlag(tuple.getInt("FieldId"),
						tuple.getInt("Flag"));
			} else if ("security".equalsIgnoreCase(param)) {
				ipFeedConnection.SendSetSecurityFlag(tuple.getInt("FieldId"),
						tuple.getInt("Flag"));
			} else if ("field".equalsIgnoreCase(param)) {
				ipFeedConnection.SendSetFieldFlag(tuple.getInt("FieldId"), tuple
						.getInt("Flag"));
			} else {
				// An unknown target is reported together with the command and subcommand.
				getStatusPort().onStatus(LogLevel.WARN,
						"Command Error", new String[] { "Error",
						"SetFlag parameter not recognized", "Tuple",
						tuple.toString(), "Command", cmd, "SubCommand", param });

				return;
			}
		}
	}

	/**
	 * Field names of the required command schema, checked against input port 0 in typecheck:
	 * Command and SubCommand as strings, FieldId and Flag as ints.
	 */
	private final String COMMAND_FIELD_NAME = "Command";
	private final String SUB_COMMAND_FIELD_NAME = "SubCommand";
	private final String FIELD_ID_FIELD_NAME = "FieldId";
	private final String FLAG_FIELD_NAME = "Flag";

	private final Schema.Field[] EXPECTED_INPUT_FIELDS = {
			new Schema.Field(COMMAND_FIELD_NAME, CompleteDataType.forString()),
			new Schema.Field(SUB_COMMAND_FIELD_NAME, CompleteDataType
					.forString()),
			new Schema.Field(FIELD_ID_FIELD_NAME, CompleteDataType.forInt()),
			new Schema.Field(FLAG_FIELD_NAME, CompleteDataType.forInt()) };

	private final Schema expectedCommandSchema = new Schema(null,
			EXPECTED_INPUT_FIELDS);

	public Schema getSchema() {
		return outputSchema;
	}

	public void setSchema(Schema schema) {
		outputSchema = schema;
	}

	public void setConnectOnStartup(boolean connectOnStartup) {
		this.connectOnStartup = connectOnStartup;
	}

	public boolean getConnectOnStartup() {
		return connectOnStartup;
	}

	public void setMSServers(String addr) {
		listOfServerNames = addr;
	}

	public String getMSServers() {
		return listOfServerNames;
	}

	/**
	 * Splits on ';', so "a:9000;b:9001" gives two entries and a trailing ';' adds none; an empty
	 * string gives one empty entry, which typecheck rejects for lacking a colon.
	 */
	public String[] getMSServerArray() {
		return listOfServerNames.split(";");
	}

	public void setFeedType(String type) {
		feedType = type;
	}

	public String getFeedType() {
		return feedType;
	}

	public void setUseCompression(boolean useCompression) {
		this.useCompression = useCompression;
	}

	public boolean getUseCompression() {
		return useCompression;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	public void setFieldDictionary(String path) {
		userFieldDictionary = path;
	}

	public String getFieldDictionary() {
		return userFieldDictionary;
	}

	public void setUserName(String user) {
		userName = user;
	}

	public String getUserName() {
		return userName;
	}

	public void setPassword(String password) {
		userPassword = password;
	}

	public String getPassword() {
		return userPassword;
	}

	public void setReconnectInterval(int Secs) {
		reconnectInterval = Secs;
	}

	public int getReconnectInterval() {
		return reconnectInterval;
	}

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setSkipMissingField(boolean admin) {
		skipMissingFields = admin;
	}

	public boolean getSkipMissingField() {
		return skipMissingFields;
	}

	public void setEnableAdminMessages(boolean admin) {
		enableAdminMessages = admin;
	}

	public boolean getEnableAdminMessages() {
		return enableAdminMessages;
	}

	public void setEnableTradeMessages(boolean trade) {
		enableTradeMessages = trade;
	}

	public boolean getEnableTradeMessages() {
		return enableTradeMessages;
	}

	public void setEnableQuoteMessages(boolean enable) {
		enableQuoteMessages = enable;
	}

	public boolean getEnableQuoteMessages() {
		return enableQuoteMessages;
	}

	public void setEnableRecapMessages(boolean enable) {
		enableRecapMessages = enable;
	}

	public boolean getEnableRecapMessages() {
		return enableRecapMessages;
	}

	public void setEnableCloseMessages(boolean enable) {
		enableCloseMessages = enable;
	}

	public boolean getEnableCloseMessages() {
		return enableCloseMessages;
	}

	public void setEnableStaticMessages(boolean enable) {
		enableStaticMessages = enable;
	}

	public boolean getEnableStaticMessages() {
		return enableStaticMessages;
	}

	public void setEnableNewsMessages(boolean enable) {
		enableNewsMessages = enable;
	}

	public boolean getEnableNewsMessages() {
		return enableNewsMessages;
	}

	public void setEnableChartMessages(boolean enable) {
		enableChartMessages = enable;
	}

	public boolean getEnableChartMessages() {
		return enableChartMessages;
	}

	/**
	 * The numbered schema properties address appMessageSchema by port index, not by message type.
	 */
	public Schema getAppMessageSchema0() {
		return appMessageSchema[0];
	}

	public void setAppMessageSchema0(Schema appMessageSchema) {
		this.appMessageSchema[0] = appMessageSchema;
	}

	public Schema getAppMessageSchema1() {
		return appMessageSchema[1];
	}

	public void setAppMessageSchema1(Schema appMessageSchema) {
		this.appMessageSchema[1] = appMessageSchema;
	}

	/**
	 * The output count includes the status port, so schema N is enabled once at least N+1 types
	 * are. With two types, outputs is 3, so schema 1 is enabled and schema 2 is not.
	 */
	public boolean shouldEnableAppMessageSchema1() {
		return (getOutputPorts() > 2);
	}

	public Schema getAppMessageSchema2() {
		return appMessageSchema[2];
	}

	public void setAppMessageSchema2(Schema appMessageSchema) {
		this.appMessageSchema[2] = appMessageSchema;
	}

	public boolean shouldEnableAppMessageSchema2() {
		return (getOutputPorts() > 3);
	}

	public Schema getAppMessageSchema3() {
		return appMessageSchema[3];
	}

	public void setAppMessageSchema3(Schema appMessageSchema) {
		this.appMessageSchema[3] = appMessageSchema;
	}

	public boolean shouldEnableAppMessageSchema3() {
		return (getOutputPorts() > 4);
	}

	public Schema getAppMessageSchema4() {
		return appMessageSchema[4];
	}

	public void setAppMessageSchema4(Schema appMessageSchema) {
		this.appMessageSchema[4] = appMessageSchema;
	}

	public boolean shouldEnableAppMessageSchema4() {
		return (getOutputPorts() > 5);
	}

	public Schema getAppMessageSchema5() {
		return appMessageSchema[5];
	}

	public void setAppMessageSchema5(Schema appMessageSchema) {
		this.appMessageSchema[5] = appMessageSchema;
	}

	public boolean shouldEnableAppMessageSchema5() {
		return (getOutputPorts() > 6);
	}

	public Schema getAppMessageSchema6() {
		return appMessageSchema[6];
	}

	public void setAppMessageSchema6(Schema appMessageSchema) {
		this.appMessageSchema[6] = appMessageSchema;
	}

	public boolean shouldEnableAppMessageSchema6() {
		return (getOutputPorts() > 7);
	}

	public Schema getAppMessageSchema7() {
		return appMessageSchema[7];
	}

	public void setAppMessageSchema7(Schema appMessageSchema) {
		this.appMessageSchema[7] = appMessageSchema;
	}

	public boolean shouldEnableAppMessageSchema7() {
		return (getOutputPorts() > 8);
	}

}
