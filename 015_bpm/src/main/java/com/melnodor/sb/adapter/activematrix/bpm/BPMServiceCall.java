/*
 * Calls a REST web service for each input tuple and turns the JSON reply into an output tuple.
 * processTuple reads an optional per-tuple poll interval. With none or zero, processCurrentTuple
 * runs at once on the caller's thread. With a positive value, the tuple is stored and the
 * background run loop resends it each interval. processCurrentTuple builds the URL, query list and
 * body in performServiceCall, hands them to BPMWebServiceManager, rewrites the reply with
 * cleanBPMResults and emits it through processServiceResults. typecheck must run before init: it
 * fixes the output schema from the user-set outputSchema and creates the optional status port,
 * which init then binds to a LogStatusManager for error reporting.
 */
package com.melnodor.sb.adapter.activematrix.bpm;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.LogStatusManager;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Serves both as the tuple handler and, once init registers it, as its own polling task; the two
 * paths meet in the synchronized processCurrentTuple.
 */
public class BPMServiceCall extends Operator implements Parameterizable, Runnable {
	public static final int INPUT_PORT_NUMBER = 0;
	public static final int DATA_PORT_NUMBER = 0;
	public static final int STATUS_PORT_NUMBER = 1;

	/**
	 * toString returns the display label, so NONE prints as "None" rather than the constant name.
	 */
	public enum AuthenticationTypeEnum {
		NONE("None"), BASIC_AUTHENTICATION("Basic Authentication");

		private final String rep;

		private AuthenticationTypeEnum(String text) {
			rep = text;
		}

		public String toString() {
			return rep;
		}
	}

	// Field names
	public static final String PATH_PARAMETERS_FIELD_NAME = "pathParameters";
	public static final String QUERY_PARAMETERS_FIELD_NAME = "queryParameters";
	public static final String PASS_THROUGH_FIELD_NAME = "passThroughFields";
	public static final String BODY_FIELD_NAME = "body";
	public static final String KEY_FIELD_NAME = "key";
	public static final String VALUE_FIELD_NAME = "value";
	public static final String POLL_INTERVAL_FIELD_NAME = "pollInterval";

	protected Logger logger = getLogger();
	// Properties
	private String url = "http://localhost:8080/bpm/rest";
	protected AuthenticationTypeEnum authenticationType = AuthenticationTypeEnum.NONE;
	protected String username = "";
	protected String password = "";
	protected int pollInterval = 0;
	/**
	 * Effective interval in milliseconds, rewritten by every processTuple call and read by the run
	 * thread; volatile so the polling thread sees each change.
	 */
	protected volatile int currentPollInterval = 0;
	protected boolean useProxy = false;
	protected String proxyHost = "";
	protected int proxyPort = 0;
	protected int connectTimeout = 0;
	protected int readTimeout = 0;
	protected boolean ignoreCertificateErrors = false;
	protected boolean enablePassThroughFields = false;
	protected boolean enableStatusPort;
	protected StatusPort statusPort;
	protected LogLevel logLevel = LogLevel.INFO;

	protected BPMWebServiceManager bpmWebServiceManager;

	/**
	 * Stays -1 until typecheck enables the status port and sets it to 1.
	 */
	protected int statusPortNumber = -1;

	/**
	 * Last tuple received with a positive interval. It is not cleared when a later tuple turns
	 * polling off; run ignores it while the interval is 0.
	 */
	protected volatile Tuple currentPollingTuple = null;

	private Schema outputSchema;
	private BPMWebServiceManager.HttpRequestTypeEnum httpRequestType = BPMWebServiceManager.HttpRequestTypeEnum.REQUEST_TYPE_GET;
	private LogStatusManager logStatusManager;

	public BPMServiceCall() {
		setDisplayName("TIBCO Streambase Adapter for TIBCO ActiveMatrix BPM");
		setShortDisplayName("ActiveMatrix BPM");
		setDisplayDescription("The ActiveMatrix BPM operator wraps ActiveMatrix BPM REST APIs to allow for any of "
				+ "the REST methods to be easily called from within a StreamBase " + "application.");

		setPortHints(1, 1);
	}

	@Override
	public URL getIconResource(IconKind iconType) {

		switch (iconType) {
		case PALETTE_ICON_LARGE:
			return getClass().getResource("/com/melnodor/sb/adapter/activematrix/bpm/icons/TIBCO-icon-32x32.png");
		case PALETTE_ICON_SMALL:
			return getClass().getResource("/com/melnodor/sb/adapter/activematrix/bpm/icons/TIBCO-icon-16x16.png");
		case CANVAS_OVERLAY_ICON:
			return getClass().getResource("/com/melnodor/sb/adapter/activematrix/bpm/icons/TIBCO-icon-48x48.png");
		default:
			// Other icon kinds have no image.
			return null;
		}
	}

	@Override
	public PortCounts getPortCounts() throws TypecheckException {
		// The second output exists only with the status port enabled, which matches the index
		// typecheck assigns to that port.
		return new PortCounts(1, getEnableStatusPort() ? 2 : 1);
	}

	/**
	 * Creates a schema named $mainName$KeyValuePairSchema containing a Key(string)
	 * and Value(string)
	 */
	public Schema createKeyValuePairSchema(String mainName) {
		// The suffix is appended only when mainName is non-empty; otherwise the name is mainName
		// unchanged.
		return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "KeyValuePairSchema"),
				new Schema.Field[] { new Schema.Field(KEY_FIELD_NAME, CompleteDataType.forString()),
						new Schema.Field(VALUE_FIELD_NAME, CompleteDataType.forString()) });

	}

	/**
	 * Creates a Schema named $mainName$ControlSchema that contains a
	 * PathParameters(List<KeyValuePairSchema>),
	 * QueryParameters(List<KeyValuePairSchema>), and a Body(string)
	 */
	public Schema createControlSchema(String mainName) {
		// Both list fields reuse the key/value schema built from the same mainName, so they share
		// the one element shape that typecheck later checks for.
		return new Schema(
				mainName + (Util.isEmpty(mainName) ? "" : "ControlSchema"), new Schema.Field[] { new Schema.Field(
						PATH_PARAMETERS_FIELD_NAME,
						CompleteDataType.forList(CompleteDataType
								.forTuple(createKeyValuePairSchema(mainName)))),
						new Schema.Field(QUERY_PARAMETERS_FIELD_NAME, CompleteDataType.forList(CompleteDataType
								.forTuple(createKeyValuePairSchema(mainName)))),
						new Schema.Field(BODY_FIELD_NAME, CompleteDataType.forString()) });
	}

	@Override
	public Schema[] getProposedInputSchemas(String mainName) {
		if (Util.isEmpty(mainName)) {
			// A default stem ensures both proposed schemas get their suffixed names.
			mainName = "ActiveMatrixBPMServiceCall";
		}
		return new Schema[] { createKeyValuePairSchema(mainName), createControlSchema(mainName) };
	}

	@Override
	public void typecheck() throws TypecheckException {
		Schema inputSchema = getInputSchema(INPUT_PORT_NUMBER);

		// Create the output schema based on Response Payload
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		// Fails early, since the data port's fields come only from this user-set schema.
		if (outputSchema == null) {
			throw new TypecheckException("The output schema must be set.");
		}
		for (Schema.Field field : outputSchema.getFields()) {
			fields.add(field);
		}
		if (enablePassThroughFields) {
			// The whole input tuple rides along as a nested field, so this field's type follows
			// the input schema at typecheck time.
			fields.add(new Schema.Field(PASS_THROUGH_FIELD_NAME, CompleteDataType.forTuple(inputSchema)));
		}
		setOutputSchema(DATA_PORT_NUMBER, new Schema("ServiceResultsSchema", fields));

		try {
			// If queryParameters field is present, it must be list<tuple<key,value>>
			if (inputSchema.hasField(QUERY_PARAMETERS_FIELD_NAME)) {
				// Each clause rejects one shape error: not a list, elements not tuples, or a
				// missing or non-string key or value. performServiceCall casts each list element
				// to Tuple on the strength of this shape.
				if (inputSchema.getField(QUERY_PARAMETERS_FIELD_NAME).getDataType() != DataType.LIST
						|| inputSchema.getField(QUERY_PARAMETERS_FIELD_NAME).getElementType()
								.getDataType() != DataType.TUPLE
						|| !inputSchema.getField(QUERY_PARAMETERS_FIELD_NAME).getElementType().getSchema()
								.hasField(KEY_FIELD_NAME)
						|| inputSchema.getField(QUERY_PARAMETERS_FIELD_NAME).getElementType().getSchema()
								.getField(KEY_FIELD_NAME).getDataType() != DataType.STRING
						|| !inputSchema.getField(QUERY_PARAMETERS_FIELD_NAME).getElementType().getSchema()
								.hasField(VALUE_FIELD_NAME)
						|| inputSchema.getField(QUERY_PARAMETERS_FIELD_NAME).getElementType().getSchema()
								.getField(VALUE_FIELD_NAME).getDataType() != DataType.STRING)
					throw new TypecheckException("The " + QUERY_PARAMETERS_FIELD_NAME
							+ " field must be a valid field in the incoming tuple" + " with a schmea of"
							+ " list<tuple<string " + KEY_FIELD_NAME + ", string " + VALUE_FIELD_NAME + ">>");
			}
			// If pathParameters field is present, it must be list<tuple<key,value>>
			if (inputSchema.hasField(PATH_PARAMETERS_FIELD_NAME)) {
				// Same shape rule as the query list, since path entries are read through the same
				// key/value lookup.
				if (inputSchema.getField(PATH_PARAMETERS_FIELD_NAME).getDataType() != DataType.LIST
						|| inputSchema.getField(PATH_PARAMETERS_FIELD_NAME).getElementType()
								.getDataType() != DataType.TUPLE
						|| !inputSchema.getField(PATH_PARAMETERS_FIELD_NAME).getElementType().getSchema()
								.hasField(KEY_FIELD_NAME)
						|| inputSchema.getField(PATH_PARAMETERS_FIELD_NAME).getElementType().getSchema()
								.getField(KEY_FIELD_NAME).getDataType() != DataType.STRING
						|| !inputSchema.getField(PATH_PARAMETERS_FIELD_NAME).getElementType().getSchema()
								.hasField(VALUE_FIELD_NAME)
						|| inputSchema.getField(PATH_PARAMETERS_FIELD_NAME).getElementType().getSchema()
								.getField(VALUE_FIELD_NAME).getDataType() != DataType.STRING)
					throw new TypecheckException("The " + PATH_PARAMETERS_FIELD_NAME
							+ " field must be a valid field in the incoming tuple" + " with a schmea of"
							+ " list<tuple<string " + KEY_FIELD_NAME + ", string " + VALUE_FIELD_NAME + ">>");
			}
			// The body must be a string
			if (inputSchema.hasField(BODY_FIELD_NAME)
					&& inputSchema.getField(BODY_FIELD_NAME).getDataType() != DataType.STRING)
				throw new TypecheckException(
						"The " + BODY_FIELD_NAME + " field must be a valid field in the incoming tuple" + " and be of "
								+ "type string");
			// The pollInterval must be an int if supplied
			if (inputSchema.hasField(POLL_INTERVAL_FIELD_NAME)
					&& inputSchema.getField(POLL_INTERVAL_FIELD_NAME).getDataType() != DataType.INT)
				throw new TypecheckException("The " + POLL_INTERVAL_FIELD_NAME
						+ " field must be a valid field in the incoming tuple" + " and be of " + "type int");
		} catch (TupleException e) {
			// Do nothing
		}
		// Only the property is checked here; a negative per-tuple value is clamped to 0 in
		// processTuple instead.
		if (pollInterval < 0) {
			throw new PropertyTypecheckException(this, "PollInterval",
					"The poll interval must be 0 or greater.  If set to 0 polling will be disabled.");
		}

		// Handle status port
		if (getEnableStatusPort()) {
			statusPortNumber = 1;
			// Built from the design-time input schema; init later swaps in the runtime output
			// schema of this port.
			statusPort = new StatusPort(statusPortNumber, this, getLogger(), getInputSchema(0));
			setOutputSchema(statusPortNumber, statusPort.getSchema());
		}
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();
		// The logger is rebuilt with the configured level before LogStatusManager captures it, so
		// it must come first.
		logger = AdapterUtil.getLogger(this, getLogLevel());

		if (getEnableStatusPort() && statusPort != null) {
			statusPort.setSchema(getRuntimeOutputSchema(statusPortNumber));
		}
		// statusPort is still null here when the port is disabled, and the manager receives it as
		// is.
		logStatusManager = new LogStatusManager(logger, statusPort, false);

		bpmWebServiceManager = new BPMWebServiceManager(this);
		// Seeds the effective interval from the property; no poll happens until a tuple is stored
		// in currentPollingTuple.
		currentPollInterval = pollInterval;

		// Registers run as this operator's background task.
		registerRunnable(this, true);
	}

	@Override
	public void run() {
		while (shouldRun()) {
			try {
				// Calls only when polling is on and a tuple is stored; the call comes before the
				// sleep, so the first poll follows on the next loop pass.
				if (currentPollInterval > 0 && currentPollingTuple != null) {
					processCurrentTuple(currentPollingTuple);
				}
				// Sleeps the interval in milliseconds between polls, or 100 ms when polling is
				// off, so a newly stored tuple or changed interval is seen within that pause.
				// Example: an interval of 5000 gives a request about every 5 s plus the call's own
				// time.
				Thread.sleep((currentPollInterval > 0) ? currentPollInterval : 100);
			} catch (InterruptedException e) {
				// Do nothing
			}
		}
	}

	/**
	 * Applies textual rewrites to the reply string in turn, with no JSON parsing, and returns the
	 * result; callers pass only non-empty text.
	 */
	public String cleanBPMResults(String result) {
		// If xml-fragment appears, remove it and the trailing character
		if (result.indexOf("{\"xml-fragment\":") != -1) {
			// Drops the last character, taken to be the wrapper's closing brace, then the opening
			// key: {"xml-fragment":{"a":1}} becomes {"a":1}.
			result = result.substring(0, result.length() - 1);
			result = result.replace("{\"xml-fragment\":", "");
		}
		// Remove any leading @ on attributes
		result = result.replaceAll("\"[@]", "\"");
		// Remove the namespace prefix on the element or attribute name
		result = result.replaceAll("(\"[a-zA-Z]*)[-]([^\"\\\\]*?)([a-zA-Z]*\"\\s*:)", "$1$3");
		return result;
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		// If pollInterval is a field in the incoming stream, it will override any
		// pollInterval set in this operators parameters
		currentPollInterval = tuple.getSchema().hasField(POLL_INTERVAL_FIELD_NAME)
				? (tuple.isNull(POLL_INTERVAL_FIELD_NAME) ? pollInterval : tuple.getInt(POLL_INTERVAL_FIELD_NAME))
				: pollInterval;

		// Example: a pollInterval field of -5 is clamped to 0, and a null field falls back to the
		// property, so a tuple can turn polling off by sending 0.
		if (currentPollInterval < 0)
			currentPollInterval = 0;
		if (currentPollInterval <= 0) {
			// Zero means one call on the caller's thread; this also halts polling, because run
			// sees the interval at 0 even though the stored tuple is kept.
			processCurrentTuple(tuple);
		} else {
			// A positive interval replaces the polled tuple; no call is made now, and the run
			// thread makes the first one.
			currentPollingTuple = tuple;
		}
	}

	/**
	 * Synchronized so a direct call from processTuple and a poll from run never send two requests
	 * at once.
	 */
	protected synchronized void processCurrentTuple(Tuple tuple) {
		try {
			String result = "";
			Schema inputSchema = getRuntimeInputSchema(DATA_PORT_NUMBER);
			result = performServiceCall(tuple, inputSchema);
			// Only pass through the result if it returned something. If it did not,
			// then nothing will get output, but the query will keep running.
			if (!Util.isEmpty(result)) {
				// An empty reply emits nothing and is not treated as an error, so polling
				// continues.
				result = cleanBPMResults(result);
				processServiceResults(tuple, result, DATA_PORT_NUMBER);
			}
		} catch (StreamBaseException e) {
			// Failures are reported through LogStatusManager with the base URL and the tuple text,
			// and are not rethrown, so the stream and the poll loop keep going.
			getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, url, tuple.toString(true),
					"Error calling BPM services: " + e.getMessage(), e);
		}
	}

	/**
	 * Builds the request from the tuple: encoded key=value strings for the query, the URL with
	 * markers filled in, and an optional body, then returns the service's reply text. Each part is
	 * read only when its field exists and is not null.
	 */
	private String performServiceCall(Tuple tuple, Schema inputSchema) throws StreamBaseException, NullValueException {
		String workingUrl = url;

		// Handle translation of query parameters, they go on the end of the URL in the
		// form ?param1=value1&param2=value2
		ArrayList<String> params = new ArrayList<String>();
		if (tuple.getSchema().hasField(QUERY_PARAMETERS_FIELD_NAME)
				&& !tuple.isNull(QUERY_PARAMETERS_FIELD_NAME)) {
			List<?> queryParameters = tuple.getList(QUERY_PARAMETERS_FIELD_NAME);

			Tuple queryTuple;
			for (Object queryTupleObject : queryParameters) {
				queryTuple = (Tuple) queryTupleObject;
				if (queryTuple.getSchema().hasField(KEY_FIELD_NAME)
						&& !queryTuple.isNull(KEY_FIELD_NAME)
						&& queryTuple.getSchema().hasField(VALUE_FIELD_NAME)
						&& !queryTuple.isNull(VALUE_FIELD_NAME)) {
					// Only the value is encoded; the key goes in as given. Entries with a null or
					// absent key or value are skipped.
					params.add(queryTuple.getString(KEY_FIELD_NAME) + "=" + //$NON-NLS-1$
							URLEncodeForBPM(queryTuple.getString(VALUE_FIELD_NAME)));
				}
			}
		}

		// Handle translation of path parameters, they replace <param> markers in the
		// URL with their supplied value
		if (tuple.getSchema().hasField(PATH_PARAMETERS_FIELD_NAME)
				&& !tuple.isNull(PATH_PARAMETERS_FIELD_NAME)) {
			List<?> pathParameters = tuple.getList(PATH_PARAMETERS_FIELD_NAME);

			Tuple pathTuple;
			for (Object pathTupleObject : pathParameters) {
				pathTuple = (Tuple) pathTupleObject;
				if (pathTuple.getSchema().hasField(KEY_FIELD_NAME)
						&& !pathTuple.isNull(KEY_FIELD_NAME)
						&& pathTuple.getSchema().hasField(VALUE_FIELD_NAME)
						&& !pathTuple.isNull(VALUE_FIELD_NAME)) {
					// Every occurrence of <key> is replaced. Example: a URL ending in
					// /processes/<id> with key id and value "a b" becomes /processes/a%20b.
					// Markers with no matching entry stay in the URL.
					workingUrl = workingUrl.replace("<" + pathTuple.getString(KEY_FIELD_NAME) + ">",
							URLEncodeForBPM(pathTuple.getString(VALUE_FIELD_NAME)));
				}
			}
		}

		// If a body field is present, its json is wrapped in an XML payload and sent
		// to the REST web service
		String body = null;
		String contentType = "application/json";
		// The body text is placed between the tags as given, and its presence switches the content
		// type from JSON to XML.
		if (tuple.getSchema().hasField(BODY_FIELD_NAME) && !tuple.isNull(BODY_FIELD_NAME)) {
			body = "<payload payloadMode=\"JSON\"><serializedPayload>"
							+ tuple.getString(BODY_FIELD_NAME) + "</serializedPayload></payload>";
			contentType = "application/xml";
		}

		// Passes both the filled-in URL and the configured base url; the query strings go as a
		// list for the manager to attach.
		return bpmWebServiceManager.processWebRequest(workingUrl, params, body, contentType, httpRequestType, url,
				logger);
	}

	/**
	 * Starts from an empty tuple of the runtime output schema, fills it from the cleaned JSON and,
	 * when enabled, adds the input tuple as passThroughFields; each reply yields one output tuple.
	 */
	protected void processServiceResults(Tuple tuple, String json, int portNumber) throws StreamBaseException {
		Schema outputSchema = getRuntimeOutputSchema(portNumber);

		Tuple outputTuple = outputSchema.createTuple();
		TupleJSONUtil.setTupleFromJSONLoose(outputTuple, json);

		if (enablePassThroughFields) {
			outputTuple.setTuple(PASS_THROUGH_FIELD_NAME, tuple);
		}
		sendOutput(portNumber, outputTuple);
	}

	/**
	 * Use the standard Java URL Encoder, then go back and remove the character sets
	 * that Active Matrix BPM does not URL encode
	 * 
	 * @param input : Pre-encoded string
	 * @return URL encoded string
	 * @throws StreamBaseException
	 */
	protected String URLEncodeForBPM(String input) throws StreamBaseException {
		try {
			// Example: "a b(c)" encodes to "a+b%28c%29", then becomes "a%20b(c)". A literal plus
			// is already %2B from the encoder, so only spaces turn into %20.
			return URLEncoder.encode(input, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!")
					.replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")")
					.replaceAll("\\%7E", "~");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new StreamBaseException("Error URL encoding string: " + input, e);
		}
	}

	/**************************************************/
	/* Getters and setters for Operator Properties */
	/**************************************************/
	public AuthenticationTypeEnum getAuthentication() {
		return authenticationType;
	}

	public void setAuthentication(AuthenticationTypeEnum authenticationType) {
		this.authenticationType = authenticationType;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Username and password are enabled only under basic authentication; this check and
	 * shouldEnablePassword are identical.
	 */
	public boolean shouldEnableUsername() {
		return authenticationType == AuthenticationTypeEnum.BASIC_AUTHENTICATION;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getPollInterval() {
		return pollInterval;
	}

	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
	}

	public boolean shouldEnablePassword() {
		return authenticationType == AuthenticationTypeEnum.BASIC_AUTHENTICATION;
	}

	public boolean isUseProxy() {
		return useProxy;
	}

	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	/**
	 * Proxy host and port are enabled only when useProxy is set.
	 */
	public boolean shouldEnableProxyHost() {
		return useProxy;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public boolean shouldEnableProxyPort() {
		return useProxy;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public boolean getIgnoreCertificateErrors() {
		return ignoreCertificateErrors;
	}

	public void setIgnoreCertificateErrors(boolean ignoreCertificateErrors) {
		this.ignoreCertificateErrors = ignoreCertificateErrors;
	}

	public boolean getEnablePassThroughFields() {
		return enablePassThroughFields;
	}

	public void setEnablePassThroughFields(boolean enablePassThroughFields) {
		this.enablePassThroughFields = enablePassThroughFields;
	}

	public boolean shouldEnablePassThroughFieldName() {
		return enablePassThroughFields;
	}

	/**
	 * Read by getPortCounts, typecheck and init, so changing it changes the number of output
	 * ports.
	 */
	public boolean getEnableStatusPort() {
		return enableStatusPort;
	}

	public void setEnableStatusPort(boolean enableStatusPort) {
		this.enableStatusPort = enableStatusPort;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	/**
	 * This controls the URL that the BPM REST APIs are set to point to
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * This controls the type of HTTP Request to be sent to the BPM REST APIs
	 */
	public BPMWebServiceManager.HttpRequestTypeEnum getHttpRequestType() {
		return httpRequestType;
	}

	public void setHttpRequestType(BPMWebServiceManager.HttpRequestTypeEnum httpRequestType) {
		this.httpRequestType = httpRequestType;
	}

	public Schema getOutputSchema() {
		return outputSchema;
	}

	/**
	 * Unlike the inherited setOutputSchema(int, Schema), this only stores the user schema whose
	 * fields typecheck copies into the data port's schema.
	 */
	public void setOutputSchema(Schema outputSchema) {
		this.outputSchema = outputSchema;
	}

	/**
	 * Null until init runs.
	 */
	public LogStatusManager getLogStatusManager() {
		return logStatusManager;
	}
}
