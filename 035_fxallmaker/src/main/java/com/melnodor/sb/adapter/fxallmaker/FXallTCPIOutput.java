/*
 * Receives command tuples on its one input port, matches the Command field to an action without
 * regard to case, and turns each command into a call on a TCPI instance. Failed calls and rejected
 * tuples are reported through a StatusPort on the one output port. typecheck checks the license,
 * the required properties and the input schema; init builds the connection details and the TCPI,
 * and registers run() as a thread that starts TCPI once and then polls each second. Commands other
 * than Connect, Disconnect and Status are rejected while TCPI reports no connection, and output is
 * dropped while the adapter is suspended.
 */
package com.melnodor.sb.adapter.fxallmaker;

import com.fxall.constants.CInfoRequestType;
import com.fxall.constants.FxallMsg;
import com.fxall.coreOrder.ICOrder;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.license.LicenseHolder;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StreamBase output adapter for FXall Relationship Trading Provider. Command tuples on the input port are
 * translated into calls to the FXall API.
 */
public class FXallTCPIOutput extends OutputAdapter implements Parameterizable, Runnable {

	/**
	 * Display names of the adapter
	 */
	protected static String ADAPTER_SHORT_NAME = "FXall Relationship Trading Provider Output";
	/**
	 * The full name is also put into the license error message thrown by checkLicense.
	 */
	protected static String ADAPTER_NAME = "TIBCO StreamBase Adapter for FXall Relationship Trading Provider";

	/*
	 * Min and max values for the ReconnectInterval adapter parameter.
	 */
	private final static int MIN_RECONNECT_INTERVAL = 1;
	/**
	 * typecheck enforces this inclusive range in seconds, so 1 through 60 pass and 0 or 61 fail.
	 */
	private final static int MAX_RECONNECT_INTERVAL = 60; // 1 minute

	/*
	 * Defaults to use for adapter parameters.
	 */
	private final static int DEFAULT_RECONNECT_INTERVAL = 1; // seconds
	/**
	 * These defaults are applied by the constructor through the setters, so configured properties
	 * set later override them.
	 */
	private final static boolean DEFAULT_CONNECT_AT_STARTUP = true;
	private static final boolean DEFAULT_VERBOSE_RECONNECT = false;
	private static final boolean DEFAULT_ENABLE_SEND_QUOTE_TIME_INSTRUMENTATION = false;
	/**
	 * The run loop sleeps for this many milliseconds between its checks.
	 */
	private static final int ONE_SECOND = 1000; // one second in milliseconds
	/**
	 * typecheck rejects a DefaultQuoteTimeToLive below this value; there is no upper bound.
	 */
	private static final int MIN_QUOTE_TIME_TO_LIVE = 1; // seconds
	/**
	 * SendQuote uses the configured value of this property for any bid or ask whose TimeToLive is
	 * null.
	 */
	public static final int DEFAULT_QUOTE_TIME_TO_LIVE = 20; // seconds

	// The only input and output ports
	public final static int PORT_NUMBER_COMMAND = 0;
	/**
	 * Input and output ports are numbered apart, so the command input and the status output can
	 * both be port 0.
	 */
	public final static int PORT_NUMBER_STATUS = 0;

	// Properties (adapter parameters)
	private String url;
	private String username;
	private String password;
	private String makerId;
	private String MakerName;
	/**
	 * When true, createCommandInputSchema adds the RequirementMakerIds field, which SendPickup
	 * then reads.
	 */
	private boolean SetRequirementMakerIds;
	private String MakerGroupName;
	private String certificateDirectory;
	/**
	 * Handed to TCPI twice in init: once inside ConnectionInfo and once as its own argument.
	 */
	private int reconnectInterval;
	private boolean connectAtStartup;
	private boolean verboseReconnect;
	private boolean LogXmlAtInfo;
	private boolean enableSendQuoteTimeInstruemtation;
	/**
	 * Checked in typecheck and used as the fallback TimeToLive for price sides in SendQuote.
	 */
	private int defaultQuoteTimeToLive;
	private LogLevel logLevel = LogLevel.INFO;

	/** TCPI instance within this adapter instance */
	private TCPI tcpi;

	/** SLF4J (logging frontend) instance */
	private Logger logger = null;

	/** Indicates whether the adapter is currently suspended */
	private boolean suspended = false;

	/** StatusPort instance */
	private StatusPort statusPort = new StatusPort(PORT_NUMBER_STATUS, this, isDebugging(), createCommandInputSchema(""));

	private SimpleDateFormat dateValidator = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Constant names are the accepted values of the Command field, matched without regard to case.
	 */
	public enum CommandAction {
		Connect, Disconnect, Status, ControlCustomerQuote, CreateShareableStream, AbortQuote, AcceptDeal, SendChatMessage, SendInfoResponse, SendPickup, SendQuote, RejectDeal, WithdrawQuote;

		/**
		 * Maps each lowercased constant name to its exact name, for example "sendquote" to
		 * "SendQuote", so valueOf can be given the exact spelling.
		 */
		private static Map<String, String> lookup = new HashMap<String, String>();
		static {
			for (CommandAction s : EnumSet.allOf(CommandAction.class)) {
				String value = s.toString();
				String key = value.toLowerCase();
				lookup.put(key, value);
			}
		}

		/**
		 * For an unknown string the map yields null and valueOf(null) throws NullPointerException;
		 * processTuple catches this and reports the list of valid commands.
		 */
		private static CommandAction get(String s) {
			return valueOf(lookup.get(s.toLowerCase()));
		}
	}

	// These are populated below by reflection on FXall's FxallMsg class
	private static Map<String, Integer> standardMessageCodes = new HashMap<String, Integer>();
	/**
	 * Keeps the original spelling in sorted order, only for listing the valid codes in error
	 * messages.
	 */
	private static Set<String> validMessageCodes = new TreeSet<String>();
	static {
		FxallMsg fxallMsg = new FxallMsg();
		// getFields returns the public fields, inherited ones included, of FxallMsg.
		for (Field field : fxallMsg.getClass().getFields()) {
			try {
				String name = field.getName();
				// getInt throws for a field that cannot be read as an int, and the catch below
				// skips that field.
				Integer value = field.getInt(fxallMsg);
				standardMessageCodes.put(name.toLowerCase(), value);
				validMessageCodes.add(name);
			} catch (Exception e) {
				// Skip fields that aren't ints
			}
		}
	}

	/**
	 * Resolves a code name to its FxallMsg value regardless of case, throwing an exception that
	 * lists every valid name when no match exists. A null argument throws NullPointerException
	 * from toLowerCase, which processTuple also reports as a rejection.
	 */
	private int validateStandardMessageCode(String standardMsgCode) throws Exception {
		Integer code = standardMessageCodes.get(standardMsgCode.toLowerCase());
		if (code == null)
			throw new Exception(String.format("Invalid standard message code '%s'. Valid values are: %s", standardMsgCode,
					Util.join(", ", validMessageCodes)));
		return code;
	}

	/**
	 * url, username, password, certificateDirectory and the maker fields stay null until set as
	 * properties; typecheck requires url, username and certificateDirectory.
	 */
	public FXallTCPIOutput() {
		setShortDisplayName(ADAPTER_SHORT_NAME);
		setDisplayName(ADAPTER_NAME);

		setReconnectInterval(DEFAULT_RECONNECT_INTERVAL);
		setConnectAtStartup(DEFAULT_CONNECT_AT_STARTUP);
		setVerboseReconnect(DEFAULT_VERBOSE_RECONNECT);
		setEnableSendQuoteTimeInstruemtation(DEFAULT_ENABLE_SEND_QUOTE_TIME_INSTRUMENTATION);
		setDefaultQuoteTimeToLive(DEFAULT_QUOTE_TIME_TO_LIVE);
		setLogLevel(LogLevel.INFO);
		// Hints one input port and one output port, matching getPortCounts.
		setPortHints(1, 1);
	}

	/**
	 * Returns the number of input and output ports of the adapter.
	 */
	@Override
	public PortCounts getPortCounts() throws TypecheckException {
		return new PortCounts(1, 1);
	}

	/**
	 * Does validation checks on the schemas and properties.
	 * 
	 * @throws TypecheckException
	 */
	@Override
	public void typecheck() throws TypecheckException {

		// The license is checked before anything else, so an unlicensed adapter fails before its
		// properties are examined.
		checkLicense();

		// The logger is created here as well as in init, since typecheck runs first.
		logger = LoggerFactory.getLogger(getName());

		// Trimming makes a value of only whitespace count as missing.
		if (url == null || url.trim().length() == 0)
			throw new PropertyTypecheckException(this, "URL", "FXall URL is a required property");
		if (username == null || username.trim().length() == 0)
			throw new PropertyTypecheckException(this, "Username", "User Name is a required property");
		if (certificateDirectory == null || certificateDirectory.trim().length() == 0)
			throw new PropertyTypecheckException(this, "CertificateDirectory", "Certificate Directory is a required property");
		// This local shadows the field; the string field is reached through this.
		File certificateDirectory = new File(this.certificateDirectory);
		if (!certificateDirectory.exists() || !certificateDirectory.isDirectory())
			throw new PropertyTypecheckException(this, "CertificateDirectory",
					"The Certificate Directory property must point to a valid directory");
		// An interval outside 1..60 seconds fails typecheck.
		if (reconnectInterval < MIN_RECONNECT_INTERVAL || reconnectInterval > MAX_RECONNECT_INTERVAL)
			throw new PropertyTypecheckException(this, "ReconnectInterval", String.format(
					"Reconnect Interval must be a value between %d and %d", MIN_RECONNECT_INTERVAL, MAX_RECONNECT_INTERVAL));
		if (defaultQuoteTimeToLive < MIN_QUOTE_TIME_TO_LIVE)
			throw new PropertyTypecheckException(this, "DefaultQuoteTimeToLive", String.format(
					"Default Quote Time To Live must be at least %d", MIN_QUOTE_TIME_TO_LIVE));

		// This is getting the schema on port zero.
		Schema commandInputSchema = debugging ? createCommandInputSchema("") : getInputSchema(PORT_NUMBER_COMMAND);
		// Make a command input schema with no prefix on its name.
		Schema requiredSchema = createCommandInputSchema("");
		// The MidRate field of the price legs is optional.
		Set<String> optionalFields = new HashSet<String>(Arrays.asList(String.format("%s.%s", "PriceLegs", "MidRate")));
		// The expected schema is built with an empty name and compared to the schema on port 0,
		// with PriceLegs.MidRate allowed to be absent. When debugging there is no connected input,
		// so the generated schema is compared with an identical copy.
		AdapterUtil.validateSchema(this, requiredSchema, commandInputSchema, true, PORT_NUMBER_COMMAND, "Command",
				optionalFields, true, null);

		// The output schema registered on port 0 is stored back into statusPort so its tuples
		// match the port.
		statusPort.setSchema(setOutputSchema(PORT_NUMBER_STATUS, statusPort.getSchema()));
	}

	/**
	 * Returns an array of input schemas, this length must equal the number of input ports. Each schema is
	 * the input schema for the corresponding input port.
	 * 
	 * @see #getPortCounts()
	 */
	@Override
	public Schema[] getProposedInputSchemas(String mainName) {
		// One schema, because the adapter has exactly one input port.
		return new Schema[] { createCommandInputSchema(mainName) };
	}

	/**
	 * Price values are carried as strings. SendQuote reads Reference and SpotRate directly and
	 * lets TimeToLive, AllInRate and ForwardPoints be null.
	 */
	public Schema createPriceInfoSchema() {
		return new Schema(null, new Schema.Field[] { new Schema.Field("Reference", CompleteDataType.forString()),
				new Schema.Field("TimeToLive", CompleteDataType.forInt()), new Schema.Field("SpotRate", CompleteDataType.forString()),
				new Schema.Field("AllInRate", CompleteDataType.forString()), new Schema.Field("ForwardPoints", CompleteDataType.forString()), });
	}

	/**
	 * Bid and Ask share one nested schema; MidRate is the field that typecheck treats as optional.
	 */
	public Schema createPriceLegSchema() {
		Schema priceInfoSchema = createPriceInfoSchema();
		return new Schema(null, new Schema.Field[] { new Schema.Field("Bid", CompleteDataType.forTuple(priceInfoSchema)),
				new Schema.Field("Ask", CompleteDataType.forTuple(priceInfoSchema)), new Schema.Field("MidRate", CompleteDataType.forString()), });
	}

	/**
	 * Builds the command schema named mainName plus "ControlInputSchema", so an empty mainName
	 * gives "ControlInputSchema". A LinkedList is used so that RequirementMakerIds can be
	 * appended, and the result depends on that property's value at the time of the call.
	 */
	public Schema createCommandInputSchema(String mainName) {
		List<Schema.Field> fields = new LinkedList<Schema.Field>(Arrays.asList(new Schema.Field[] { new Schema.Field("Command", CompleteDataType.forString()),
				new Schema.Field("FXallId", CompleteDataType.forString()), new Schema.Field("MakerId", CompleteDataType.forString()),
				new Schema.Field("MakerName", CompleteDataType.forString()), new Schema.Field("MakerGroupName", CompleteDataType.forString()),
				new Schema.Field("SizeLimit", CompleteDataType.forString()), new Schema.Field("StandardMsgCode", CompleteDataType.forString()),
				new Schema.Field("ChatMessage", CompleteDataType.forString()),
				new Schema.Field("InfoRequestType", CompleteDataType.forString()),
				new Schema.Field("InfoRequestRejected", CompleteDataType.forBool()),
				new Schema.Field("OrderRejectReason", CompleteDataType.forString()),
				new Schema.Field("PriceLegs", CompleteDataType.forList(CompleteDataType.forTuple(createPriceLegSchema()))), }));
		if (isSetRequirementMakerIds())
			fields.add(new Schema.Field("RequirementMakerIds", CompleteDataType.forList(CompleteDataType.forList(CompleteDataType
					.forString()))));

		return new Schema(mainName + "ControlInputSchema", fields);
	}

	/**
	 * Checks if a license enables this adapter, unless debugging.
	 * 
	 * @throws TypecheckException
	 *           if no license is found for this adapter.
	 */
	protected void checkLicense() throws TypecheckException {
		// In debugging mode the license is not checked at all.
		if (!isDebugging() && !LicenseHolder.allowFeature("FXall Relationship Trading Provider adapter")) {
			throw new TypecheckException("A license is required to use the " + ADAPTER_NAME);
		}
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();

		logger = LoggerFactory.getLogger(getName());

		// A failure to apply the log level is only logged as a warning, and the adapter goes on
		// with the current level.
		try {
			// Apply the configured log level to the logger.
			Operator.setLogLevel(logger, getLogLevel());
		} catch (StreamBaseException e) {
			logger.warn(String
					.format(
							"Failed to set the log level to %s, most likely because a logging backend other than the default is being used. Current StreamBase log level will be used instead.",
							getLogLevel()));
		}

		// Kept in a field so that the Status command can describe the connection.
		connectionInfo = new TCPI.ConnectionInfo(url, username, password, certificateDirectory, reconnectInterval);

		// The TCPI is only created here; run() starts it on the adapter's own thread.
		tcpi = TCPI.createInstance(this, getName(), connectionInfo, null, logger, statusPort, reconnectInterval,
				enableSendQuoteTimeInstruemtation);

		// With ConnectAtStartup the adapter asks TCPI to connect without waiting for a Connect
		// command.
		if (isConnectAtStartup()) {
			// Don't wait for a Connect command
			tcpi.setShouldConnect(true);
		}

		if (isVerboseReconnect()) {
			tcpi.setVerboseReconnect(true);
		}

		// Run the run() method in its own thread, except when debugging
		if (!debugging) {
			// When debugging, run() is not registered here, so it runs only if it is called
			// directly.
			registerRunnable(this, true);
		}
	}

	@Override
	public void run() {

		if (logger.isDebugEnabled()) {
			logger.debug("In run method");
		}

		// Makes tcpi.start() run once, on the first pass of the loop.
		boolean firstPass = true;
		// In debugging mode the loop ignores shouldRun() and keeps going.
		while (debugging || shouldRun()) {
			if (firstPass) {
				tcpi.start();
				firstPass = false;
			}
			// While debugging, each pass that finds TCPI connected wakes one thread waiting on
			// connectionUpSignal.
			if (debugging && tcpi.isConnected()) {
				synchronized (connectionUpSignal) {
					connectionUpSignal.notify();
				}

			}
			try {
				// Polls once per second; an interrupt only ends the sleep early, and the loop
				// condition is checked again.
				Thread.sleep(1 * ONE_SECOND);
			} catch (InterruptedException e) {
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Leaving run method");
		}
	}

	/**
	 * Monitor on which the debugging run loop signals that the connection is up.
	 */
	Object connectionUpSignal = new Object();

	/**
	 * Set in init and used only to describe the connection in Status replies.
	 */
	TCPI.ConnectionInfo connectionInfo = null;

	/**
	 * Do the appropriate action for the sent command.
	 * 
	 */
	@Override
	public void processTuple(int port, Tuple tuple) throws StreamBaseException {
		// Tuples that arrive after shutdown are ignored without any status.
		if (super.isShutdown())
			return;
		try {
			CommandAction command;
			String commandString = null;
			try {
				// Get the Command as a string and compare it to the valid commands.
				commandString = tuple.getString("Command").trim();
				// The value is trimmed and matched without regard to case, so " connect " selects
				// Connect.
				command = CommandAction.get(commandString);

			} catch (Exception e) {
				// commandString is still null here if reading or trimming the field threw before
				// it was assigned.
				throw new Exception(String.format("Invalid command value: '%s'. Valid values are: %s", commandString, Util
						.join(", ", CommandAction.values())));
			}

			// Any command that needs a live session is rejected while TCPI reports it is not
			// connected; Connect, Disconnect and Status are allowed either way.
			if (command != CommandAction.Connect && command != CommandAction.Disconnect && command != CommandAction.Status
					&& !tcpi.isConnected())
				throw new Exception("Connection to FXall server is down");

			switch (command) {

			case Connect:
				tcpi.setShouldConnect(true);
				break;

			case Disconnect:
				tcpi.setShouldConnect(false);
				break;

			case Status:
				// Reports the current connection state on the status port, together with the
				// command tuple.
				String action = tcpi.isConnected() ? StatusPort.ACTION_CONNECTION_UP : StatusPort.ACTION_CONNECTION_DOWN;
				statusPort.onStatus(StatusPort.StatusType.ConnectionStatus, connectionInfo.toString(), action, String.format(
						"Connection to FXall server is %s", action), tuple);
				break;

			case ControlCustomerQuote: {
				String customerFXallId = tuple.getString("FXallId");
				String makerId = tuple.getString("MakerId");
				String makerName = tuple.getString("MakerName");
				String makerGroupName = tuple.getString("MakerGroupName");
				String sizeLimit = tuple.getString("SizeLimit");

				// A false return is reported as ACTION_FAILED, while an exception goes to the
				// catch below and is reported as ACTION_REJECTED.
				if (!tcpi.controlCustomerQuote(customerFXallId, makerId, makerName, makerGroupName, sizeLimit))
					statusPort.onStatus(StatusPort.StatusType.UserInput, tuple.toString(true), StatusPort.ACTION_FAILED,
							"Call to FXall API ControlCustomerQuote failed", tuple);
			}
			break;

			case CreateShareableStream: {
				String fxallId = tuple.getString("FXallId");
				String makerId = tuple.getString("MakerId");

				if (!tcpi.createShareableStream(fxallId, makerId))
					statusPort.onStatus(StatusPort.StatusType.UserInput, tuple.toString(true), StatusPort.ACTION_FAILED,
							"Call to FXall API CreateShareableStream failed", tuple);
			}
			break;

			case AbortQuote: {
				String fxallId = tuple.getString("FXallId");
				String standardMsgCode = tuple.getString("StandardMsgCode");

				// The code is checked before the call, so an unknown code rejects the tuple and
				// TCPI is never called.
				if (!tcpi.sendAbortQuote(fxallId, validateStandardMessageCode(standardMsgCode)))
					statusPort.onStatus(StatusPort.StatusType.UserInput, tuple.toString(true), StatusPort.ACTION_FAILED,
							"Call to FXall API SendAbortQuote failed", tuple);
			}
			break;

			case AcceptDeal: {
				String fxallId = tuple.getString("FXallId");

				if (!tcpi.sendAcceptDeal(fxallId))
					statusPort.onStatus(StatusPort.StatusType.UserInput, tuple.toString(true), StatusPort.ACTION_FAILED,
							"Call to FXall API SendAcceptDeal failed", tuple);
			}
			break;

			case SendChatMessage: {
				String fxallId = tuple.getString("FXallId");
				String message = tuple.getString("ChatMessage");

				if (!tcpi.sendChatMessage(fxallId, message))
					statusPort.onStatus(StatusPort.StatusType.UserInput, tuple.toString(true), StatusPort.ACTION_FAILED,
							"Call to FXall API SendChatMessage failed", tuple);
			}
			break;

				// Responds to a status info request from the FXall client.
			case SendInfoResponse: {
				String fxallId = tuple.getString("FXallId");
				String infoRequestType = tuple.getString("InfoRequestType");

				// Only the STATUS request type is accepted, compared without regard to case.
				if (!infoRequestType.toUpperCase().equals(TCPI.getInfoRequestTypeString(CInfoRequestType.STATUS).toUpperCase()))
					throw new Exception(String.format("Invalid InfoRequestType value: '%s': Valid value(s) are: %s",
							infoRequestType, TCPI.getInfoRequestTypeString(CInfoRequestType.STATUS)));

				boolean rejected = tuple.getBoolean("InfoRequestRejected");
				// A null reason is passed on as null.
				String rejectReason = tuple.isNull("OrderRejectReason") ? null : tuple.getString("OrderRejectReason");

				ICOrder order = null;
				// A rejected request sends no order, so no lookup is done; otherwise an unknown
				// FXallId rejects the tuple.
				if (!rejected) {
					order = tcpi.findOrder(fxallId);
					if (order == null)
						throw new Exception(String.format("No order exists with FxallId '%s'", fxallId));
				}

				if (!tcpi.sendInfoResponse(fxallId, CInfoRequestType.STATUS, order, rejectReason))
					statusPort.onStatus(StatusPort.StatusType.UserInput, tuple.toString(true), StatusPort.ACTION_FAILED,
							"Call to FXall API SendInfoResponse failed", tuple);

			}
			break;

			case SendPickup: {
				String fxallId = tuple.getString("FXallId");
				String makerId = tuple.getString("MakerId");
				String makerName = tuple.getString("MakerName");
				String makerGroupName = tuple.getString("MakerGroupName");
				// The field exists only when SetRequirementMakerIds was on when the schema was
				// built; if it is absent or null, null is passed.
				List<List<String>> requirementMakerIds = tuple.getSchema().hasField("RequirementMakerIds")
						&& !tuple.isNull("RequirementMakerIds") ? tuple.getList("RequirementMakerIds")
						: null;
				if (!tcpi.sendPickup(fxallId, makerId, makerName, makerGroupName, requirementMakerIds)) {
					statusPort.onStatus(StatusPort.StatusType.UserInput, tuple.toString(true), StatusPort.ACTION_FAILED,
							"Call to FXall API SendPickup failed", tuple);
				}
			}
			break;

			case SendQuote: {
				String fxallId = tuple.getString("FXallId");
				// A null MakerId is passed to TCPI as null.
				String makerId = (tuple.isNull("MakerId")) ? null : tuple.getString("MakerId");

				List<Tuple> priceLegTuples = tuple.isNull("PriceLegs") ? null : tuple.getList("PriceLegs");

				// A null list and an empty list are both rejected before any leg is built.
				if (priceLegTuples == null || priceLegTuples.size() == 0)
					throw new Exception("No price legs present");

				ArrayList<TCPI.PriceLegInfo> priceLegInfoArray = new ArrayList<TCPI.PriceLegInfo>();
				// Zero-based leg index used in error messages, so a fault in the first leg is
				// reported as leg 0.
				int legNumber = 0;
				for (Tuple priceLegTuple : priceLegTuples) {
					TCPI.PriceInfo bid = null;
					TCPI.PriceInfo ask = null;
					String midRate = null;

					if (!priceLegTuple.isNull("Bid")) {
						Tuple bidTuple = priceLegTuple.getTuple("Bid");
						// A null TimeToLive takes the configured default; for example, with the
						// default of 20 a bid with no TimeToLive is sent with 20.
						bid = new TCPI.PriceInfo(bidTuple.getString("Reference"), bidTuple.isNull("TimeToLive") ? getDefaultQuoteTimeToLive()
								: bidTuple.getInt("TimeToLive"), bidTuple.getString("SpotRate"), bidTuple.isNull("AllInRate") ? null
								: bidTuple.getString("AllInRate"), bidTuple.isNull("ForwardPoints") ? null : bidTuple
								.getString("ForwardPoints"));
					}

					if (!priceLegTuple.isNull("Ask")) {
						Tuple askTuple = priceLegTuple.getTuple("Ask");
						ask = new TCPI.PriceInfo(askTuple.getString("Reference"), askTuple.isNull("TimeToLive") ? getDefaultQuoteTimeToLive()
								: askTuple.getInt("TimeToLive"), askTuple.getString("SpotRate"), askTuple.isNull("AllInRate") ? null
								: askTuple.getString("AllInRate"), askTuple.isNull("ForwardPoints") ? null : askTuple
								.getString("ForwardPoints"));
					}

					// Each leg needs at least one of bid or ask; a leg with neither rejects the
					// whole tuple and sends nothing.
					if (bid == null && ask == null)
						throw new Exception(String.format("SendQuote tuple contains neither a bid nor ask in price leg %d", legNumber));

					// hasField is checked because typecheck lets MidRate be missing from the
					// schema.
					if (priceLegTuple.getSchema().hasField("MidRate") && !priceLegTuple.isNull("MidRate"))
						midRate = priceLegTuple.getString("MidRate");
					legNumber++;
					priceLegInfoArray.add(new TCPI.PriceLegInfo(bid, ask, midRate));
				}

				// The LogXmlAtInfo property is passed to TCPI with the quote.
				if (!tcpi.sendQuote(fxallId, makerId, priceLegInfoArray, isLogXmlAtInfo()))
					statusPort.onStatus(StatusPort.StatusType.UserInput, tuple.toString(true), StatusPort.ACTION_FAILED,
							"Call to FXall API SendQuote failed", tuple);
			}
			break;

			case RejectDeal: {
				String fxallId = tuple.getString("FXallId");
				String standardMsgCode = tuple.getString("StandardMsgCode");

				if (!tcpi.sendRejectDeal(fxallId, validateStandardMessageCode(standardMsgCode)))
					statusPort.onStatus(StatusPort.StatusType.UserInput, tuple.toString(true), StatusPort.ACTION_FAILED,
							"Call to FXall API SendRejectDeal failed", tuple);
			}
			break;

			case WithdrawQuote: {
				String fxallId = tuple.getString("FXallId");
				String makerId = (tuple.isNull("MakerId")) ? null : tuple.getString("MakerId");
				// A null code defaults to "QuoteWithdrawn", which is still looked up like any
				// given code.
				String standardMsgCode = tuple.isNull("StandardMsgCode") ? "QuoteWithdrawn" : tuple.getString("StandardMsgCode");

				if (!tcpi.sendWithdrawQuote(fxallId, makerId, validateStandardMessageCode(standardMsgCode)))
					statusPort.onStatus(StatusPort.StatusType.UserInput, tuple.toString(true), StatusPort.ACTION_FAILED,
							"Call to FXall API SendWithdrawQuote failed", tuple);
			}
			break;

			} // end switch

		} catch (Exception e) {
			// In debugging mode the tuple text is replaced by null, both in the log message and in
			// the status report.
			String message = String.format("Rejecting input tuple '%s': %s", debugging ? null : tuple.toString(true),
					e.getMessage());
			// The stack trace is logged only when debugging or when debug logging is on.
			if (debugging || logger.isDebugEnabled())
				logger.warn(message, e);
			else
				logger.warn(message);

			statusPort.onStatus(StatusPort.StatusType.UserInput, debugging ? null : tuple.toString(true),
					StatusPort.ACTION_REJECTED, e.getMessage(), tuple);

		} // end catch

	} // end processTuple

	/**
	 * Sends the output tuple, if not in suspend mode.
	 * 
	 */
	@Override
	public void sendOutput(int port, Tuple tuple) throws StreamBaseException {
		// While suspended, any tuple sent through this method is dropped without a trace.
		if (!suspended) {
			if (debugging)
				logger.info(String.format("Emitting tuple on port %d: %s", port, tuple.toString(true)));
			super.sendOutput(port, tuple);
		}
	}

	/**
	 * Suspends the adapter; output tuples are dropped while suspended.
	 */
	@Override
	public void suspend() {
		if (logger.isDebugEnabled())
			logger.debug("Suspending");
		String name = getFullyQualifiedName();
		statusPort.onStatus(StatusPort.StatusType.SuspendResume, name, StatusPort.ACTION_SUSPENDING, String.format(
				"Adapter '%s' is suspending", name));
		// The flag is set only after the suspending status has been reported.
		suspended = true;
	}

	/**
	 * The first call to resumed() sends no Resumed status and logs nothing; later calls do both.
	 */
	private boolean firstResume = true;

	/**
	 * Called when the adapter is about to resume.
	 */
	@Override
	public void resume() {
		if (!firstResume && logger.isDebugEnabled())
			logger.debug("Resuming");
	}

	@Override
	public void resumed() {
		// The flag is cleared before the Resumed status is emitted.
		suspended = false;
		String name = getFullyQualifiedName();
		if (!firstResume) {
			if (logger.isDebugEnabled())
				logger.debug("Resumed");
			statusPort.onStatus(StatusPort.StatusType.SuspendResume, name, StatusPort.ACTION_RESUMED, String.format(
					"Adapter '%s' has resumed", name));
		}
		firstResume = false;
	}

	@Override
	public void shutdown() {
		logger.info("Shutting down");
		// tcpi is null if init never ran, so shutdown then only logs.
		if (tcpi != null)
			tcpi.shutdown(this);
	}

	protected void logError(Exception e) {
		// Errors are not logged while debugging.
		if (!debugging)
			logger.error("Error: " + e.getMessage(), e);
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMakerId() {
		return makerId;
	}

	public void setMakerId(String makerId) {
		this.makerId = makerId;
	}

	public String getMakerName() {
		return MakerName;
	}

	public void setMakerName(String makerName) {
		MakerName = makerName;
	}

	public boolean isSetRequirementMakerIds() {
		return SetRequirementMakerIds;
	}

	/**
	 * Changes the schema that createCommandInputSchema builds on later calls.
	 */
	public void setSetRequirementMakerIds(boolean setRequirementMakerIds) {
		SetRequirementMakerIds = setRequirementMakerIds;
	}

	public void setMakerGroupName(String makerGroupName) {
		MakerGroupName = makerGroupName;
	}

	public String getMakerGroupName() {
		return MakerGroupName;
	}

	public String getCertificateDirectory() {
		return certificateDirectory;
	}

	public void setCertificateDirectory(String certificateDirectory) {
		this.certificateDirectory = certificateDirectory;
	}

	public int getReconnectInterval() {
		return reconnectInterval;
	}

	/**
	 * No range check here; typecheck enforces the 1..60 range.
	 */
	public void setReconnectInterval(int reconnectInterval) {
		this.reconnectInterval = reconnectInterval;
	}

	public boolean isConnectAtStartup() {
		return connectAtStartup;
	}

	public void setConnectAtStartup(boolean connectAtStartup) {
		this.connectAtStartup = connectAtStartup;
	}

	public boolean isVerboseReconnect() {
		return verboseReconnect;
	}

	public void setVerboseReconnect(boolean verboseReconnect) {
		this.verboseReconnect = verboseReconnect;
	}

	public boolean isLogXmlAtInfo() {
		return LogXmlAtInfo;
	}

	public void setLogXmlAtInfo(boolean logXmlAtInfo) {
		LogXmlAtInfo = logXmlAtInfo;
	}

	public boolean isEnableSendQuoteTimeInstruemtation() {
		return enableSendQuoteTimeInstruemtation;
	}

	public void setEnableSendQuoteTimeInstruemtation(boolean enableSendQuoteTimeInstruemtation) {
		this.enableSendQuoteTimeInstruemtation = enableSendQuoteTimeInstruemtation;
	}

	/**
	 * Values below MIN_QUOTE_TIME_TO_LIVE are accepted here but fail typecheck.
	 */
	public void setDefaultQuoteTimeToLive(int defaultQuoteTimeToLive) {
		this.defaultQuoteTimeToLive = defaultQuoteTimeToLive;
	}

	public int getDefaultQuoteTimeToLive() {
		return defaultQuoteTimeToLive;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(LogLevel level) {
		logLevel = level;
	}

	/**
	 * Debugging skips the license check, uses the generated input schema, runs no thread, logs
	 * each emitted tuple and hides tuple text in rejections.
	 */
	private boolean debugging = false;

	protected boolean isDebugging() {
		return debugging;
	}

	public void setDebugging(boolean debugging) {
		this.debugging = debugging;
	}

	/**
	 * Falls back to the short adapter name when no name is set.
	 */
	@Override
	public String getName() {
		String ret = super.getName();
		// An empty or null name falls back to the short display name, which also names the logger.
		return Util.isEmpty(ret) ? ADAPTER_SHORT_NAME : ret;
	}

	// Delegates to the input adapter's main method
	public static void main(String[] args) {
		// Runs FXallTCPIInput's main with the same arguments.
		FXallTCPIInput.main(args);
	}

}
