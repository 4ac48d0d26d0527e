package com.melnodor.sb.adapter.activfeed;

import com.melnodor.org.apache.commons.io.FileUtils;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.ResourceOrFile;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Adapter for delivering events from ActivFinancial ActivFeed.
 */
public class ActivFeed extends InputAdapter implements Parameterizable,
		Runnable {

	private static final int TIMER_TIMEOUT = 30;
	private static final int TOTAL_OUTPUT_PORTS = 2;
	private static final int TOTAL_INPUT_PORTS = 1;

	public static final long serialVersionUID = 1189030986687L;

	public static final int ONE_SECOND = 1000;
	public static final int DEFAULT_WORKER_THREAD_COUNT = 2;
	public static final int MIN_WORKER_THREAD_COUNT = 0;
	public static final int MAX_WORKER_THREAD_COUNT = 10;
	private static final int MIN_RECONNECT_INTERVAL = 1;

	static final int INPUT_COMMAND_PORT = 0;
	static final int INPUT_COMMAND_PORT_COMMAND = 0;
	static final int INPUT_COMMAND_PORT_SYMBOL = 1;
	static final int INPUT_COMMAND_PORT_RELATIONSHIPS = 2;
	static final int INPUT_COMMAND_PORT_TABLES = 3;

	public static final String SERVICE_TYPE_CONTENT_GATEWAY = "ContentGateway";
	public static final String SERVICE_TYPE_WORKSTATION_SERVICE = "WorkstationService";

	// Non-class variables
	private Schema schema0;

	private String userID;
	private String password;
	private String serviceLocation;
	private String serviceType;
	private String universalFieldListFile;

	private int reconnectInterval = 15;
	private int workerThreadCount = DEFAULT_WORKER_THREAD_COUNT;
	private int maxReConnectionAttempts = 0;
	private boolean truncateFieldsSilently = false;
	private boolean undefinedNumericsSetToZero = false;
	private boolean cacheOldValuesInTuples = false;

	LogLevel logLevel = LogLevel.INFO;
	private Schema infoQueryOutputSchema;

	private IActivHelper helper = null;

	private static final String ADAPTER_SHORT_NAME = "ActivFeed Subscribe";
	private static final String ADAPTER_NAME = "TIBCO StreamBase Adapter for Activ Financial ActivFeed";

	static final int MARKET_DATA_OUTPUT_PORT = 0;
	private static final int INFO_QUERY_OUTPUT_PORT = 1;

	public int getInfoQueryOutputPort() {
		return INFO_QUERY_OUTPUT_PORT;
	}

	public Document configDocument = null;
	static List<String> subscribeFields = new ArrayList<String>();
	/**
	 * These static collections are shared by all instances in the JVM and are only ever added to.
	 */
	static Set<String> specialSchemaFields = new HashSet<String>();
	static Set<String> ActivTRationalFieldSuffixes = new HashSet<String>();

	// Timer that periodically resets the error countdown of the info port
	private Timer clearInfoPort;
	/**
	 * Error tuple budget per timer period, shared by every caller of sendInfoQueryTuple with
	 * infoTrueErrorFalse false.
	 */
	private static final int countDown = 10;
	private int errorCountDown = countDown;

	private String adapterPrefix = null; // includes operator name if there is
											// one

	// Debugging
	static boolean isDebug2Enabled = false;
	static boolean isDebugEnabled = false;
	Logger logger = getLogger();

	public static DataType.Registry<DataType.Registry.Value<Boolean>> supportedDataTypes = new DataType.Registry<DataType.Registry.Value<Boolean>>(
			new DataType.Registry.Value<Boolean>(true), new DataType[] {
					DataType.BLOB, DataType.BOOL, DataType.DOUBLE, DataType.INT,
					DataType.LONG, DataType.STRING, DataType.TIMESTAMP });

	static {
		// we don't support contained data types
		supportedDataTypes.register(EnumSet.of(DataType.LIST, DataType.TUPLE,
				DataType.CAPTURE, DataType.FUNCTION),
				new DataType.Registry.Value<Boolean>(false));
		// Registration must be closed before the registry is used. The list, tuple, capture and
		// function types are marked false.
		supportedDataTypes.finishedRegistering();
	}

	/**
	 * Creates the adapter with its default property values
	 */
	public ActivFeed() {
		super();

		// one input and two outputs
		setPortHints(TOTAL_INPUT_PORTS, TOTAL_OUTPUT_PORTS);

		// Set adapter help information
		setShortDisplayName(ADAPTER_SHORT_NAME);
		setDisplayName(ADAPTER_NAME);
		setWorkerThreadCount(2);

		// Initialize Non-class variables
		this.serviceLocation = null;
		// Defaults repeat the field initializers. ContentGateway is one of the two values
		// typecheck accepts.
		this.serviceType = SERVICE_TYPE_CONTENT_GATEWAY;
		this.reconnectInterval = 15;
		this.workerThreadCount = DEFAULT_WORKER_THREAD_COUNT;
		this.maxReConnectionAttempts = 0;
		this.truncateFieldsSilently = false;
		this.cacheOldValuesInTuples = false;
		this.userID = null;
		this.password = null;

		// Set description shown in help tab and new adapter wizard
		setDisplayDescription(
				"The Adapter for Activ Financial allows a StreamBase application to retrieve market data from an Activ Content Platform (ACP) via the Activ Content Gateway (ACG), using ActivFeed relationship subscriptions. The adapter uses ActivMiddleware facilities, is embedded within the StreamBase application, and provides access to equity, derivative, and index market data from many exchanges.");

	}

	/**
	 * Parses the embedded Activ configuration XML once and collects the
	 * special schema field names and rational field suffixes.
	 *
	 * @throws StreamBaseException
	 */
	private void processConfigFile() throws StreamBaseException {
		// The configuration is parsed only once per instance. Later typechecks reuse
		// configDocument and add nothing more to the static sets.
		if (configDocument != null)
			return;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		XPathFactory xpf = XPathFactory.newInstance();
		XPath xp = xpf.newXPath();
		String cfgFilePath = null;
		try {
			final DocumentBuilder builder = factory.newDocumentBuilder();
			configDocument = builder.parse(new ByteArrayInputStream(
					ActivCfgXML.configXML.getBytes("UTF-8")));
			// The path is relative to the document node. Each matched element contributes its name
			// attribute, and an element without one adds an empty string.
			NodeList nodes = (NodeList) xp.evaluate(
					"./configuration/SpecialSchemaFields/SpecialSchemaFieldName",
					configDocument, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); ++i) {
				if (isDebug2Enabled) {
					logger.debug("process a SpecialSchemaFieldName "
							+ "description node from config file");
				}
				Node anode = nodes.item(i);
				String fieldName = (String) xp.evaluate("./@name", anode,
						XPathConstants.STRING);

				specialSchemaFields.add(fieldName);
				if (isDebug2Enabled)
					logger.debug("  config file parsed SpecialSchemaFieldName: "
							+ fieldName);
			}

			// Each SuffixField contributes its suffix attribute to ActivTRationalFieldSuffixes.
			nodes = (NodeList) xp.evaluate(
					"./configuration/SuffixFields/SuffixField", configDocument,
					XPathConstants.NODESET);

			for (int i = 0; i < nodes.getLength(); ++i) {
				if (isDebug2Enabled)
					logger.debug("process a SuffixField " + "description node from config file");
				Node anode = nodes.item(i);

				String fieldName = (String) xp.evaluate("./@suffix", anode,
						XPathConstants.STRING);

				ActivTRationalFieldSuffixes.add(fieldName);
				if (isDebug2Enabled)
					logger.debug("  config file parsed suffix name: " + fieldName);

			}

		} catch (SAXException sxe) {
			// Error generated during parsing.
			Exception e = sxe;
			// A SAXException may wrap the real cause. When it does, that cause's message is
			// reported instead.
			if (sxe.getException() != null) {
				e = sxe.getException();
			}

			throw new StreamBaseException(String.format(
					"Error processing Activ config file '%s': %s", cfgFilePath,
					e.getMessage()));

		} catch (Exception ex) {
			throw new StreamBaseException(String.format(
					"Error processing Activ config file '%s': %s", cfgFilePath,
					ex.getMessage()));
		}

	}

	@Override
	public Schema[] getProposedInputSchemas(String mainName) {
		return new Schema[] { getControlSchema(mainName) };
	}

	private Schema getControlSchema(String mainName) {
		XPathFactory xpf = XPathFactory.newInstance();
		XPath xp = xpf.newXPath();
		// Every field in the control schema is a STRING, one per SubscribeField in the order they
		// appear in the configuration.
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		try {
			NodeList nodes = (NodeList) xp.evaluate(
					"./configuration/SubscribeFields/SubscribeField",
					configDocument, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); ++i) {
				if (isDebug2Enabled) {
					logger.debug("process a Subscribe "
							+ "description node from config file");
				}
				Node anode = nodes.item(i);
				String fieldName = (String) xp.evaluate("./@name", anode,
						XPathConstants.STRING);
				subscribeFields.add(fieldName);
				fields.add(Schema.createField(DataType.STRING, fieldName));
				if (isDebug2Enabled)
					logger.debug(" config file parsed input field: " + fieldName);
			}
		} catch (XPathExpressionException e) {
			logger.warn("config file processing error: " + e.getMessage());
		} catch (Exception e) {
			logger.warn("config file processing error: " + e.getMessage());
		}

		return new Schema(mainName + "ControlSchema", fields);
	}

	/**
	 * Has icons available in three sizes
	 */
	@Override
	public URL getIconResource(IconKind iconType) {
		switch (iconType) {
		case CANVAS_OVERLAY_ICON:
			return getClass().getResource("activfeed_24x24.png");
		case PALETTE_ICON_LARGE:
			return getClass().getResource("activfeed_32x32.png");
		case PALETTE_ICON_SMALL:
			return getClass().getResource("activfeed_16x16.png");
		}
		// Any icon kind not listed above gets no icon.
		return null;
	}

	/**
	 * Check the properties
	 *
	 * @throws TypecheckException
	 */
	@Override
	public void typecheck() throws TypecheckException {

		try {
			// This parse fills configDocument, which getControlSchema reads, and the static field
			// sets. A parse failure is turned into a typecheck error.
			processConfigFile();
		} catch (StreamBaseException sbe) {
			throw new TypecheckException(getLocation(),
					"Error building Activ field map: " + sbe.getMessage());
		}

		// abort the project compilation now if the user selected an
		// invalid service type; it has to be checked here by hand.

		if (this.serviceType == null
				|| (!this.serviceType.equals(SERVICE_TYPE_CONTENT_GATEWAY)
						&& !this.serviceType.equals(SERVICE_TYPE_WORKSTATION_SERVICE))) {

			throw new PropertyTypecheckException(this, "ServiceType", String.format(
					"Invalid Service Type: '%s'. "
							+ "Valid Service Types are: '%s' and '%s'",
					serviceType, SERVICE_TYPE_CONTENT_GATEWAY,
					SERVICE_TYPE_WORKSTATION_SERVICE));
		}

		String filename = getUniversalFieldListFile();

		if (filename != null && filename.trim().length() > 0) {
			try {
				// The file is opened only to prove it can be read. An empty or blank name skips
				// the check.
				ResourceOrFile.open(filename, this).getInputStream().close();
			} catch (Exception e) {
				throw new PropertyTypecheckException(this,
						"UniversalFieldListFile", String.format(
								"Error opening user-defined universal "
										+ "field list file: %s",
								e.getMessage()));
			}
		}

		// Output schemas are set before the property checks below, so they are in place even when
		// a later check fails.
		setOutputSchema(MARKET_DATA_OUTPUT_PORT, this.schema0);

		this.infoQueryOutputSchema = createInfoQueryOutputSchema();
		setOutputSchema(getInfoQueryOutputPort(), this.infoQueryOutputSchema);

		if (this.userID == null || this.userID.length() == 0)
			throw new PropertyTypecheckException(this, "UserID",
					"You must supply a User ID for "
							+ "connecting to the ActiveFeed server");
		if (this.password == null || this.password.length() == 0)
			throw new PropertyTypecheckException(this, "Password",
					"You must supply a Password for "
							+ "connecting to the ActiveFeed server");

		// The inclusive range is 0 to 10. The message hard-codes the lower bound rather than using
		// MIN_WORKER_THREAD_COUNT.
		if (this.workerThreadCount < MIN_WORKER_THREAD_COUNT
				|| this.workerThreadCount > MAX_WORKER_THREAD_COUNT)
			throw new PropertyTypecheckException(this, "WorkerThreadCount",
					"Worker thread count must be between " + "0" + " and "
							+ MAX_WORKER_THREAD_COUNT);
		if (this.serviceLocation == null || this.serviceLocation.length() == 0)
			throw new PropertyTypecheckException(this, "ServiceLocation",
					"You must provide the location for "
							+ "the ServiceLocation.xml file");
		// Must be at least 1. Zero and negative values are rejected.
		if (this.reconnectInterval < MIN_RECONNECT_INTERVAL)
			throw new PropertyTypecheckException(this, "ReconnectInterval",
					"Reconnect interval " + "cannot be less than "
							+ MIN_RECONNECT_INTERVAL);

		filename = getServiceLocation();

		if (filename != null && filename.trim().length() > 0) {
			try {
				// Only checks that the location can be resolved. init later copies it with
				// getResourceFile.
				ResourceOrFile.open(filename, this);
			} catch (Exception e) {
				throw new PropertyTypecheckException(this, "ServiceLocation",
						"Invalid Service Location File: " + e.getMessage());
			}
		}

	}

	@Override
	public void resume() throws Exception {
		sendInfoQueryTuple(true, "resume", "", "", "", "", "", "");
		if (isDebug2Enabled)
			logger.debug("resume");
		helper.resume();
		super.resume();
	}

	@Override
	public void suspend() throws Exception {
		sendInfoQueryTuple(true, "suspend", "", "", "", "", "", "");
		if (isDebug2Enabled)
			logger.debug("suspend");
		helper.suspend();
		super.suspend();
	}

	/**
	 * Called on instantiation, but AFTER typecheck before pipeline runs.
	 * Place initialization code here
	 */
	@Override
	public void init() throws StreamBaseException {
		super.init();
		logger = AdapterUtil.getLogger(this, getLogLevel());
		// These flags are static. The last instance to run init decides debug and trace output for
		// every instance.
		isDebugEnabled = logger.isDebugEnabled();
		isDebug2Enabled = logger.isTraceEnabled();

		// Each instance copies the service location file to its own name in the working directory,
		// e.g. "./ServiceLocation-" + full name + ".xml". This keeps several adapter instances
		// from sharing one file. The helper is given this copy, not the configured path.
		String newServLocFilename = "./ServiceLocation-"
				+ this.getFullyQualifiedName() + ".xml";
		Class<?> helperClass;
		try {
			File serviceLocFile = getResourceFile(getServiceLocation());
			FileUtils.copyFile(serviceLocFile, new File(newServLocFilename));

			helperClass = null;
		} catch (Throwable t) {
			throw new StreamBaseException(
					"Could not copy ServiceLocation file to "
							+ newServLocFilename,
					t);
		}

		try {
			// The helper is loaded by name at run time. Any failure in loading, creating or
			// initializing it is caught below, reported and rethrown, so init fails.
			helperClass = Class.forName(getHelperClassName());
			this.helper = (IActivHelper) helperClass.newInstance();
			this.helper.init(this, this.schema0, newServLocFilename);
		} catch (Throwable t) {
			// Report the failure on the error output and in the log, and
			// fail initialization.

			helper = null;
			final String message = String.format("Error initializing %s: %s",
					ADAPTER_NAME, t.getMessage());
			sendErrorOutput(message);

			if (logger.isDebugEnabled()) {
				logger.error(message, t);
			} else {
				logger.error(message);
			}
			// Throwing here skips scheduling the timer. After a failed helper start,
			// errorCountDown is never reset, so no more than 10 error tuples are ever sent.
			throw new StreamBaseException(message, t);
		}
		// Periodically reset the error countdown so error tuples can be sent again
		clearInfoPort = new Timer();
		// Resets errorCountDown every 1000 * TIMER_TIMEOUT = 30000 ms, with the first reset 30 s
		// after init. The effect is at most 10 error tuples per 30-second window.
		clearInfoPort.schedule(new TimerTask() {
			public void run() {
				clearInfoPort();
			}

			private void clearInfoPort() {
				synchronized (ActivFeed.this) {
					errorCountDown = countDown;
				}

			}
		}, 1000 * TIMER_TIMEOUT, 1000 * TIMER_TIMEOUT);

		if (isDebug2Enabled)
			logger.debug("return from INIT()");
	}

	/**
	 * Suspends the helper and disconnects it from the server
	 */
	public void shutdown() {
		sendInfoQueryTuple(true, "shutdown", "", "", "", "", "", "");
		if (isDebug2Enabled)
			logger.debug("shutdown");
		// Exceptions are swallowed so that shutdown always completes, even when suspend or
		// disconnect fails.
		if (clearInfoPort != null)
			clearInfoPort.cancel();
		try {
			helper.suspend();
			helper.clientDisconnect();
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// This thread only idles until the adapter stops. Market data and info tuples are produced
		// through the helper and sendInfoQueryTuple, not by this loop.
		while (shouldRun()) {
			try {
				Thread.sleep(ONE_SECOND);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Called when a tuple is received on any input port; the tuple is
	 * handed to the helper
	 */
	@Override
	public void processTuple(int inputPort, Tuple tuple) {
		// A null tuple is dropped before it reaches the helper.
		if (null == tuple)
			return;
		helper.processTuple(inputPort, tuple);
	}

	public void sendInfoQueryTuple(boolean infoTrueErrorFalse, String command,
			String tag, String info1, String info2, String info3, String info4,
			String info5) {
		// Only error tuples (false) use the countdown; info tuples always go out. With countDown
		// at 10, the first 10 errors are sent and the rest are dropped until the timer resets the
		// count.
		if (!infoTrueErrorFalse) {
			synchronized (this) {
				if (errorCountDown <= 0)
					return;
				else
					--errorCountDown;
			}
		}

		// Null arguments become empty strings, so every string field of the info tuple is always
		// set.
		if (info1 == null)
			info1 = "";
		if (info2 == null)
			info2 = "";
		if (info3 == null)
			info3 = "";
		if (info4 == null)
			info4 = "";
		if (info5 == null)
			info5 = "";
		if (tag == null)
			tag = "";
		if (command == null)
			command = "";
		// The fields are filled by position, not by name, so this order must match
		// createInfoQueryOutputSchema. Index 0 is the flag, 1 the command and 2 the tag, which
		// lands in the field named Info1; info1 to info5 fill Info2 to Info6.
		Tuple t = getOutputSchema(getInfoQueryOutputPort()).createTuple();
		try {
			t.clear();
			int fieldIndex = 0;
			t.setBoolean(fieldIndex++, infoTrueErrorFalse);
			t.setString(fieldIndex++, command);
			t.setString(fieldIndex++, tag);
			t.setString(fieldIndex++, info1);
			t.setString(fieldIndex++, info2);
			t.setString(fieldIndex++, info3);
			t.setString(fieldIndex++, info4);
			t.setString(fieldIndex++, info5);
			try {
				if (isDebug2Enabled)
					logger.debug("Sending " + command + " tuple downstream: "
							+ t.toString(',', '"', true));

				sendOutput(getInfoQueryOutputPort(), t);
			} catch (Exception e) {
				logger.warn("Error sending " + command + " tuple downstream: "
						+ e);
			}
		} catch (Exception e) {
			logger.warn("Error creating " + command + " tuple, " + e);
		}

	}

	private Schema createInfoQueryOutputSchema() {
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(Schema.createField(DataType.BOOL, "Done"));
		fields.add(Schema.createField(DataType.STRING, "Command"));
		// Builds Info1 to Info6, giving eight fields in all. sendInfoQueryTuple writes exactly
		// eight values by index.
		for (int i = 0; i < 6; ++i) {
			fields.add(Schema.createField(DataType.STRING, "Info" + (i + 1)));
		}
		return new Schema(null, fields);
	}

	public String getAdapterPrefix() {

		// Built once and cached, so a later name change is not reflected. For example, with the
		// name op1 the prefix is "ActivFeed Subscribe(op1): ", and with no name it is "ActivFeed
		// Subscribe: ".
		if (adapterPrefix == null) {
			final String instance = getName();
			adapterPrefix = ADAPTER_SHORT_NAME
					+ (instance == null ? "" : ("(" + instance + ")")) + ": ";
		}

		return adapterPrefix;
	}

	public void debug(String message) {
		logger.debug(message);
	}

	public void debug(String message, Throwable tf) {
		logger.debug(message, tf);
	}

	public boolean debug() {
		return isDebugEnabled;
	}

	public boolean trace() {
		return isDebug2Enabled;
	}

	public void error(String message) {
		logger.error(message);
	}

	public void warn(String message) {
		logger.warn(message);
	}

	public void notice(String message) {
		logger.info(message);
	}

	public void notice(String message, Throwable t) {
		logger.info(message, t);
	}

	public void debug2(String message) {
		if (isDebug2Enabled) {
			logger.debug(message);
		}
	}

	/**
	 * Gets the value of the property
	 *
	 * @return the schema0
	 */
	public Schema getSchema0() {
		return schema0;
	}

	/**
	 * Sets the value of the property
	 *
	 * @see #getSchema0()
	 */
	public void setSchema0(Schema schema0) {
		this.schema0 = schema0;
	}

	/**
	 * Gets the value of the property
	 *
	 * @return the workerThreadCount
	 */
	public int getWorkerThreadCount() {
		return workerThreadCount;
	}

	/**
	 * Sets the value of the property
	 *
	 * @see #getWorkerThreadCount()
	 */
	public void setWorkerThreadCount(int workerThreadCount) {
		this.workerThreadCount = workerThreadCount;
	}

	/**
	 * Gets the value of the property
	 *
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets the value of the property
	 *
	 * @see #getPassword()
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Gets the value of the property
	 *
	 * @return the userID
	 */
	public String getUserID() {
		return userID;
	}

	/**
	 * Sets the value of the property
	 *
	 * @see #getUserID()
	 */
	public void setUserID(String userID) {
		this.userID = userID;
	}

	/**
	 * Gets the value of the property
	 *
	 * @return the truncateFieldsSilently
	 */
	public boolean isTruncateFieldsSilently() {
		return truncateFieldsSilently;
	}

	/**
	 * Sets the value of the property
	 *
	 * @see #isTruncateFieldsSilently()
	 */
	public void setTruncateFieldsSilently(boolean truncateFieldsSilently) {
		this.truncateFieldsSilently = truncateFieldsSilently;
	}

	/**
	 * Gets the value of the property
	 *
	 * @return the undefinedNumericsSetToZero
	 */
	public boolean isUndefinedNumericsSetToZero() {
		return undefinedNumericsSetToZero;
	}

	public void setUndefinedNumericsSetToZero(boolean setToZero) {
		this.undefinedNumericsSetToZero = setToZero;
	}

	/**
	 * Gets the value of the property
	 *
	 * @return the serviceLocation
	 */
	public String getServiceLocation() {
		return serviceLocation;
	}

	/**
	 * Sets the value of the property
	 *
	 * @see #getServiceLocation()
	 */
	public void setServiceLocation(String serviceLocation) {
		this.serviceLocation = serviceLocation;
	}

	/**
	 * Sets the Activ Service Type property (ContentGateway vs
	 * WorkstationService)
	 *
	 * @param serviceType
	 */
	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	/**
	 * Gets the Activ Service Type property (ContentGateway vs
	 * WorkstationService)
	 *
	 */
	public String getServiceType() {
		return this.serviceType;
	}

	public String getUniversalFieldListFile() {
		return universalFieldListFile;
	}

	public void setUniversalFieldListFile(String universalFieldListFile) {
		this.universalFieldListFile = universalFieldListFile;
	}

	/**
	 * Gets the value of the property
	 *
	 * @return the reconnectInterval
	 */
	public int getReconnectInterval() {
		return reconnectInterval;
	}

	/**
	 * Sets the value of the property
	 *
	 * @see #getReconnectInterval()
	 */
	public void setReconnectInterval(int reconnectInterval) {
		this.reconnectInterval = reconnectInterval;
	}

	/**
	 * Gets the value of the property
	 *
	 * @return the maxReConnectionAttempts
	 */
	public int getMaxReConnectionAttempts() {
		return maxReConnectionAttempts;
	}

	/**
	 * Sets the value of the property
	 *
	 * @see #getMaxReConnectionAttempts()
	 */
	public void setMaxReConnectionAttempts(int maxReConnectionAttempts) {
		this.maxReConnectionAttempts = maxReConnectionAttempts;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(LogLevel level) {
		this.logLevel = level;
	}

	private String getHelperClassName() {
		return "com.melnodor.sb.adapter.activfeed.ActivHelper";
	}

	/**
	 * Gets the value of the property
	 *
	 * @return the cacheOldValuesInTuples
	 */
	public boolean isCacheOldValuesInTuples() {
		return cacheOldValuesInTuples;
	}

	/**
	 * Sets the value of the property
	 *
	 * @see #isCacheOldValuesInTuples()
	 */
	public void setCacheOldValuesInTuples(boolean cacheOldValuesInTuples) {
		this.cacheOldValuesInTuples = cacheOldValuesInTuples;
	}

	public static void main(String[] args) {
		try {
			final ActivFeed adapter = new ActivFeed();
			adapter.setLogLevel(LogLevel.TRACE);
			isDebug2Enabled = true;
			isDebugEnabled = true;

			adapter.setUniversalFieldListFile("UserDefinedUniversalFieldList.xml");
			adapter.typecheck();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
