/*
 * Implements a stream operator that receives HTTP and web socket requests from a WebServer and
 * emits each one as a tuple on the data port. It can also have an optional status output port and
 * an optional control input port whose commands start and stop the server. At typecheck it reads
 * the chosen webserver section from the adapter configuration and builds the request output schema
 * from the property settings. When a request data schema has fields, it also creates one data
 * transformer per content-type regex. At init it reads the configuration again, gets a WebServer
 * from a WebServerSharedInstance kept in the runtime's shared object manager under a fixed key,
 * and registers itself with that server. The IWebServerRequestAdapter overrides give the WebServer
 * side the settings, the output and status paths, and request-id tracking in the shared instance.
 */
package com.melnodor.sb.adapter.webserver.input;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.adapter.webserver.common.IWebServerRequestAdapter;
import com.melnodor.sb.adapter.webserver.common.WebServer;
import com.melnodor.sb.adapter.webserver.common.WebServerSharedInstance;
import com.melnodor.sb.adapter.webserver.data.IRequestDataTransformer;
import com.melnodor.sb.adapter.webserver.data.RequestDataTransformerFactory;
import com.melnodor.sb.adapter.webserver.data.XMLRequestDataTransformer;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.w3c.dom.NodeList;

/**
 * This is web server input adapter that can handle web and web socket requests.  This adapter
 * works in conjunction with the web server output adapter to handle a single request.
 */
public class WebServerRequest extends InputAdapter implements IWebServerRequestAdapter, Parameterizable {
	/**
	 * Each constant carries display text, and toString returns that text in place of the constant
	 * name.
	 */
	public enum RequestDataLocation {
		BODY("Body"),
		PARAMETER("Parameter"),
		EMPTY_PARAMETER("Empty Parameter");

		private final String rep;

		RequestDataLocation(final String rep) {
			this.rep = rep;
		}

		@Override
		public String toString() {
			return rep;
		}
	};

	/**
	 * Picks the type of the outgoing data field for web socket requests: BLOB makes it a blob
	 * field and STRING makes it a string field, as createWebRequestSchema shows.
	 */
	public enum WebSocketReadDataType {
		STRING("String"),
		BLOB("Blob");

		private String type;

		WebSocketReadDataType(String type) {
			this.type = type;
		}

		@Override
		public String toString() {
			return type;
		}
	}

	/**
	 * Data tuples go out on port 0 and status tuples on port 1. The control input, when enabled,
	 * is the only input, so it is port 0.
	 */
	public static short DATA_OUTPUT_PORT = 0;
	public static short STATUS_OUTPUT_PORT = 1;

	public static short CONTROL_INPUT_PORT = 0;

	/**
	 * processTuple compares commands against these values ignoring case, so "Start" or "STOP" are
	 * accepted as well.
	 */
	public static String CONTROL_PORT_COMMAND_START = "start";

	public static String CONTROL_PORT_COMMAND_STOP = "stop";

	public static final long serialVersionUID = 1407423062466L;

	private Logger logger;

	/**
	 * Name of the request data field in the output schema. When this is empty,
	 * createWebRequestSchema adds neither a data field nor a tuple-typed one.
	 */
	private String requestDataOutgoingFieldName = "Data";

	private String requestParameterName = "";

	/**
	 * An empty name keeps the JSONP callback field out of the schema, and the field is only added
	 * for plain HTTP requests.
	 */
	private String jsonpCallbackName = "callback";

	protected LogLevel logLevel = LogLevel.INFO;

	private String displayName = "TIBCO StreamBase Web Server Request Adapter";

	/**
	 * Set in init from the shared instance, so resume and processTuple need init to have run
	 * first.
	 */
	private WebServer webServer;

	private boolean enableControlPort = false;

	private String commandField = "Command";

	private boolean enableStatusPort = false;

	/**
	 * Created in typecheck only when the status port is enabled. Every status send checks it for
	 * null.
	 */
	protected StatusPort statusPort = null;

	/**
	 * typecheck requires this to be non-empty. Segments written as {name} become path variable
	 * fields in the output schema.
	 */
	private String contextPath = "/";

	private String requestIdFieldName = "RequestId";

	/**
	 * Id of the webserver section to read. setupValuesFromConfig fails if no section in the
	 * webservers block has this id.
	 */
	private String webServerConfigElement = "";
	
	/**
	 * Stays -1 unless the configured section supplies Port, and typecheck rejects any value of 0
	 * or less.
	 */
	private int port = -1;
	
	private boolean isWebSocket = false;

	private WebSocketReadDataType webSocketReadDataType = WebSocketReadDataType.STRING;

	private boolean isMultipartFormData = false;

	private String fileStoragePath = "";

	/**
	 * Optional. A typed Parameters tuple field appears in the output only when this schema has at
	 * least one field.
	 */
	private Schema parametersSchema = null;

	private String parametersTimestampFormat = "yyyy-MM-dd HH:mm:ss.SSSZ";

	/**
	 * With fields, this makes the data field a tuple of this schema and makes typecheck build
	 * transformers. When null or empty, the data field is a string, or for multipart requests a
	 * Files list replaces it.
	 */
	private Schema requestDataSchema = null;

	// COMPLEX OBJECTS

	private Map<String, String> requestDataTransformerContentTypeMap = new LinkedHashMap<String, String>();

	/**
	 * Flat settings whose keys are prefixed by a transformer's simple class name and a dot.
	 * addRequestDataTransformerSettingsToMap splits them per transformer.
	 */
	private Map<String, String> requestDataTransformerSettings = new HashMap<String, String>();

	// NON PROPERTY VALUES
	private Map<String, HashMap<String, String>> requestDataTransformerSettingsPerTransformer = new HashMap<String, HashMap<String, String>>();

	/**
	 * Filled by typecheckRequestTransformers, keyed by content-type regex in the iteration order
	 * of the content type map.
	 */
	private Map<String, IRequestDataTransformer> requestDataTransformers = new LinkedHashMap<String, IRequestDataTransformer>();

	/**
	 * Server settings with defaults. setupValuesFromConfig overwrites each one when the configured
	 * section has the matching key, and init passes them all to the shared instance.
	 */
	int idleTimeoutMS = 30000;
	int outputBufferSize = 32768;
	int requestHeaderSize = 8192;
	int responseHeaderSize = 8192;
	boolean sendServerVersion = true;
	boolean sendDateHeader = false;

	int acceptorThreads = -1;
	int selectorThreads = -1;
	boolean reuseAddress = true;
	int lingerTime = -1;

	/**
	 * SSL settings read from the configuration and handed to WebServerSharedInstance.get in init.
	 */
	int securePort = -1;
	String sslKeyStorePath = "";
	String sslKeyStorePassword = "";
	String sslKeyStoreManagerPassword = "";
	String sslTrustStorePath = "";
	String sslTrustStorePassword = "";

	int webSocketAsyncWriteTimeoutMS = 5000;
	int webSocketIdleTimeoutMS = 30000;
	
	String GZipMimeTypes = "";
	/**
	 * resume starts the server only while both flags are true, and it clears initialResume on that
	 * first start.
	 */
	boolean startOnStartup = true;
	boolean initialResume = true;

	public WebServerRequest() {

		super();
		this.logger = getLogger();

		setPortHints(0, 1); // no input ports, 1 output port

		setDisplayName(displayName);

		setShortDisplayName(getClass().getSimpleName());
		setDisplayDescription("The Web Server Request adapter allows the system to handle HTTP and web socket requests from a client, this adapter should be used along side the Web Server Response Adapter.");

		// As a LinkedHashMap, the map keeps this insertion order: the json and xml patterns first,
		// and last the ".*" entry, which matches any content type string.
		requestDataTransformerContentTypeMap.put(".*json.*", "com.melnodor.sb.adapter.webserver.data.JSONRequestDataTransformer");
		requestDataTransformerContentTypeMap.put(".*xml.*", "com.melnodor.sb.adapter.webserver.data.XMLRequestDataTransformer");
		requestDataTransformerContentTypeMap.put(".*", "com.melnodor.sb.adapter.webserver.data.JSONRequestDataTransformer");
	}

	public String[] getSearchKeywords() {
		return new String[] { "web", "input", "http", "rest" };
	}

	/**
	 * One data output, plus one more when the status port is enabled, and one input only when the
	 * control port is enabled. For example, enabling both gives 1 input and 2 outputs.
	 */
	public PortCounts getPortCounts() throws TypecheckException {
		int outPorts = 1 + ((getEnableStatusPort()) ? 1 : 0);
		int inputPorts = ((getEnableControlPort()) ? 1 : 0);

		return new PortCounts(inputPorts, outPorts);
	}

	/**
	 * Resources resolve relative to this class's package, and any other icon kind gets null.
	 */
	public URL getIconResource(IconKind iconType) {
		switch (iconType) {
		case CANVAS_OVERLAY_ICON:
			return getClass().getResource("web_server_request_adapter_48x48.png");
		case PALETTE_ICON_LARGE:
			return getClass().getResource("web_server_request_adapter_32x32.png");
		case PALETTE_ICON_SMALL:
			return getClass().getResource("web_server_request_adapter_16x16.png");
		}
		return null;
	}

	@Override
	public String getAdapterName() {
		return getName();
	}

	/**
	 * An empty name falls back to WebServerRequest, so the proposed schemas get names such as
	 * WebServerRequestCookiesSchema rather than bare suffixes.
	 */
	public Schema[] getProposedOutputSchemas(String mainName) {
		if (Util.isEmpty(mainName))
			mainName = "WebServerRequest";

		List<Schema> schemas = new ArrayList<Schema>();

		schemas.add(createCookiesSchema(mainName));
		schemas.add(createHttpHeadersSchema(mainName));
		schemas.add(createParametersSchema(mainName));

		// createWebRequestSchema throws TypecheckException only from its web socket data type
		// switch. In that case the result holds just the three helper schemas.
		try {
			schemas.add(createWebRequestSchema(mainName));
		} catch (TypecheckException e) {
			// nothing to do here, just won't add one
		}

		return schemas.toArray(new Schema[0]);
	}

	public Schema[] getProposedInputSchemas(String mainName) {
		if (Util.isEmpty(mainName))
			mainName = "WebServerRequest";

		return new Schema[] { createInputControlSchema(mainName) };
	}

	/**
	 * Each schema helper names its schema mainName plus a suffix but drops the suffix when
	 * mainName is empty, so typecheck's call with "" yields unnamed schemas.
	 */
	private Schema createCookiesSchema(String mainName) {
		return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "CookiesSchema"), new Field[] { //
				new Field("Name", CompleteDataType.forString()), //
						new Field("Value", CompleteDataType.forString()), //
						new Field("MaxAge", CompleteDataType.forInt()), //
						new Field("Comment", CompleteDataType.forString()), //
						new Field("Domain", CompleteDataType.forString()), //
						new Field("HttpOnly", CompleteDataType.forBoolean()), //
						new Field("Path", CompleteDataType.forString()), //
						new Field("Secure", CompleteDataType.forBoolean()), //
						new Field("Version", CompleteDataType.forInt()) //
				});
	}

	private Schema createHttpHeadersSchema(String mainName) {
		return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "HttpHeadersSchema"), new Field[] { //
				new Field("Key", CompleteDataType.forString()), //
						new Field("Value", CompleteDataType.forString()) //
				});
	}

	private Schema createParametersSchema(String mainName) {
		return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "ParametersSchema"), new Field[] { //
				new Field("Key", CompleteDataType.forString()), //
						new Field("Value", CompleteDataType.forString()) //
				});
	}

	/**
	 * Adds a string field for each context path segment that starts with { and has a } after it,
	 * taking the text between them. For "/orders/{id}/items", the split gives "", "orders", "{id}"
	 * and "items", so one field, id. "{}" gives an empty name and is skipped, and "x{id}" is
	 * skipped because { is not first.
	 */
	private Schema createPathVariableSchema(String mainName) {
		String[] parts = getContextPath().split("/");

		List<Field> fields = new ArrayList<Field>();

		for (int x = 0; x < parts.length; x++) {
			String part = parts[x];
			if (part.indexOf('{') == 0 && part.indexOf('}') > 0) {
				String fieldName = part.substring(part.indexOf('{') + 1, part.indexOf('}'));
				if (fieldName.length() > 0) {
					fields.add(new Field(fieldName, CompleteDataType.forString()));
				}
			}

		}

		// Returning null tells createWebRequestSchema to leave out the PathVariables field.
		if (fields.size() <= 0)
			return null;

		return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "PathVariableSchema"), fields);
	}

	private Schema createFilesSchema(String mainName) {
		return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "FilesSchema"), new Field[] { //
				new Field("LocalFileName", CompleteDataType.forString()), //
						new Field("Name", CompleteDataType.forString()), //
						new Field("FieldName", CompleteDataType.forString()), //
						new Field("ContentType", CompleteDataType.forString()), //
						new Field("Size", CompleteDataType.forLong()) //
				});
	}
	

	/**
	 * Builds the data port schema in a fixed field order. The web socket, multipart, JSONP,
	 * parameters schema and request data settings decide which optional fields appear.
	 */
	public Schema createWebRequestSchema(String mainName) throws TypecheckException {
		ArrayList<Field> fields = new ArrayList<Field>();

		fields.add(new Field(requestIdFieldName, CompleteDataType.forString()));

		fields.add(new Field("HttpHeaders", CompleteDataType.forList(CompleteDataType.forTuple(createHttpHeadersSchema(mainName)))));

		fields.add(new Field("Cookies", CompleteDataType.forList(CompleteDataType.forTuple(createCookiesSchema(mainName)))));

		Schema pathVariableSchema = createPathVariableSchema(mainName);
		if (pathVariableSchema != null) {
			fields.add(new Field("PathVariables", CompleteDataType.forTuple(createPathVariableSchema(mainName))));
		}

		fields.add(new Field("RemoteHost", CompleteDataType.forString()));
		fields.add(new Field("RemotePort", CompleteDataType.forInt()));

		fields.add(new Field("URI", CompleteDataType.forString()));
		fields.add(new Field("URL", CompleteDataType.forString()));

		// Content type and length are added only for HTTP requests, never for web socket requests.
		if (!isWebSocket()) {
			fields.add(new Field("ContentType", CompleteDataType.forString()));
			fields.add(new Field("ContentLength", CompleteDataType.forLong()));
		}

		fields.add(new Field("Method", CompleteDataType.forString()));

		// Jsonp callback name filed should be added only if it is not empty and it is not Web socket or multipart request.
		if (!isWebSocket() && !isMultipartFormData() && jsonpCallbackName.length() > 0) {
			fields.add(new Field(jsonpCallbackName, CompleteDataType.forString()));
		}

		fields.add(new Field("ParametersList", CompleteDataType.forList(CompleteDataType.forTuple(createParametersSchema(mainName)))));

		if (parametersSchema != null && parametersSchema.fields().size() > 0) {
			fields.add(new Field("Parameters", CompleteDataType.forTuple(parametersSchema)));
		}

		// Body is added only for plain HTTP; multipart and web socket requests never get it.
		if (!isMultipartFormData() && !isWebSocket()) {
			fields.add(new Field("Body", CompleteDataType.forString()));
		}

		// Multipart requests without a request data schema get a Files list instead of the data
		// field. Multipart with a two-field request data schema gives addFilesField false and a
		// tuple-typed data field. Multipart with no schema gives a Files list and no data field.
		boolean addFilesField = isMultipartFormData() && (requestDataSchema == null || requestDataSchema.getFieldCount() == 0);
		if (!addFilesField && !Util.isEmpty(requestDataOutgoingFieldName)) {
			// For web sockets, the data field type follows webSocketReadDataType and ignores the
			// request data schema.
			if (isWebSocket) {
				switch (webSocketReadDataType) {
				case BLOB: {
					fields.add(new Field(requestDataOutgoingFieldName, CompleteDataType.forBlob()));
					break;
				}
				case STRING: {
					fields.add(new Field(requestDataOutgoingFieldName, CompleteDataType.forString()));
					break;
				}
				default:
					throw new TypecheckException("Invalid web socket data type selected");
				}
			} else {
				// For HTTP, the data field is a tuple when the request data schema has fields,
				// otherwise a string.
				if (requestDataSchema != null && requestDataSchema.getFieldCount() > 0)
					fields.add(new Field(requestDataOutgoingFieldName, CompleteDataType.forTuple(requestDataSchema)));
				else
					fields.add(new Field(requestDataOutgoingFieldName, CompleteDataType.forString()));
			}
		}

		if (addFilesField) {
			fields.add(new Field("Files", CompleteDataType.forList(CompleteDataType.forTuple(createFilesSchema(mainName)))));
		}

		return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "WebRequestSchema"), fields.toArray(new Schema.Field[0]));
	}

	/**
	 * Produces one string field named Command, while typecheck checks for the field named by
	 * commandField.
	 */
	public Schema createInputControlSchema(String mainName) {
		ArrayList<Field> fields = new ArrayList<Field>();

		fields.add(new Field("Command", CompleteDataType.forString()));

		return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "ControlSchema"), fields.toArray(new Schema.Field[0]));
	}

	/**
	 * Gets the webservers configuration block, picks the webserver section whose id equals
	 * webServerConfigElement, and copies its values into the fields. Each getter takes the current
	 * field value as its default, so a key missing from the section leaves that field unchanged.
	 * Both typecheck and init call this method.
	 */
	public void setupValuesFromConfig() throws StreamBaseException {
		NodeList settingsXML = null;
		try {
			settingsXML = getOperatorConfigurationAccessor().getConfigurationBlocksAsXML("adapter-configuration[@name='webservers']");
		} catch (XPathExpressionException e) {
		}

		AdapterConfigurationMgr adapterConfigurationManager = new AdapterConfigurationMgr();
		AdapterConfigurationMgr.Section webServersSection = null;

		try {
			webServersSection = adapterConfigurationManager.init(settingsXML);
		} catch (Exception e) {
			throw new StreamBaseException("Error reading adapter configuration", e);
		}

		// A missing webservers block and a missing matching section both end in an exception,
		// which typecheck reports against the webServerConfigElement property.
		if (webServersSection == null) {
			throw new StreamBaseException("Could not find webservers adapter configuration block");
		}

		AdapterConfigurationMgr.Section configuredSection = null;
		for (AdapterConfigurationMgr.Section section : webServersSection.getSections("webserver")) {
			if (section.getValAsString("id").equals(this.webServerConfigElement)) {
				configuredSection = section;
				break;
			}
		}

		if (configuredSection == null)
			throw new TypecheckException(String.format("Error reading adapter configuration, could not find %s", this.webServerConfigElement));

		port = configuredSection.getValAsInt("Port", port);
		securePort = configuredSection.getValAsInt("SecurePort", securePort);
		idleTimeoutMS = configuredSection.getValAsInt("IdleTimeoutMS", idleTimeoutMS);
		outputBufferSize = configuredSection.getValAsInt("OutputBufferSize", outputBufferSize);
		requestHeaderSize = configuredSection.getValAsInt("RequestHeaderSize", requestHeaderSize);
		responseHeaderSize = configuredSection.getValAsInt("ResponseHeaderSize", responseHeaderSize);
		acceptorThreads = configuredSection.getValAsInt("AcceptorThreads", acceptorThreads);
		selectorThreads = configuredSection.getValAsInt("SelectorThreads", selectorThreads);
		reuseAddress = configuredSection.getValAsBool("ReuseAddress", reuseAddress);
		lingerTime = configuredSection.getValAsInt("LingerTime", lingerTime);
		webSocketAsyncWriteTimeoutMS = configuredSection.getValAsInt("WebSocketAsyncWriteTimeoutMS", webSocketAsyncWriteTimeoutMS);
		webSocketIdleTimeoutMS = configuredSection.getValAsInt("WebSocketIdleTimeoutMS", webSocketIdleTimeoutMS);
		sendServerVersion = configuredSection.getValAsBool("SendServerVersion", sendServerVersion);
		sendDateHeader = configuredSection.getValAsBool("SendDateHeader", sendDateHeader);

		startOnStartup = configuredSection.getValAsBool("StartOnStartup", startOnStartup);
		GZipMimeTypes = configuredSection.getValAsString("GZipMimeTypes", GZipMimeTypes);

		sslKeyStorePath = configuredSection.getValAsString("SSLKeyStorePath", sslKeyStorePath);
		sslKeyStorePassword = configuredSection.getValAsString("SSLKeyStorePassword", sslKeyStorePassword);
		sslKeyStoreManagerPassword = configuredSection.getValAsString("SSLKeyStoreManagerPassword", sslKeyStoreManagerPassword);
		sslTrustStorePath = configuredSection.getValAsString("SSLTrustStorePath", sslTrustStorePath);
		sslTrustStorePassword = configuredSection.getValAsString("SSLTrustStorePassword", sslTrustStorePassword);
	}

	/**
	 * The configuration is read first because the port comes from it, and the port check follows.
	 * The data schema is set before the status and control checks, and transformers are built
	 * last.
	 */
	public void typecheck() throws TypecheckException {
		try {
			setupValuesFromConfig();
		} catch (StreamBaseException e) {
			throw new PropertyTypecheckException(this, "webServerConfigElement", "Selected choice (" + getWebServerConfigElement() + ") failed to get configuration: " + e.getMessage(), e);
		}

		if (port <= 0) {
			throw new PropertyTypecheckException(this, "webServerConfigElement", "Port setting must be a number greater than 0");
		}

		if (Util.isEmpty(requestIdFieldName))
			throw new PropertyTypecheckException(this, "RequestIdFieldName", String.format("The %s field must have a value", "Request Id Field Name"));

		// Passing "" gives the data port schema and its nested schemas empty names, following the
		// helper naming rule.
		setOutputSchema(DATA_OUTPUT_PORT, createWebRequestSchema(""));

		if (getEnableStatusPort()) {
			// The status port receives the control input schema when the control port is enabled,
			// and null otherwise.
			statusPort = new StatusPort(STATUS_OUTPUT_PORT, this, getLogger(), ((getEnableControlPort()) ? getInputSchema(CONTROL_INPUT_PORT) : null));
			setOutputSchema(STATUS_OUTPUT_PORT, statusPort.getSchema());
		}

		if (getEnableControlPort()) {
			try {
				// The field named by commandField must exist on the control input schema with
				// exactly the string type. A TupleException from the lookup is reported as a
				// property error too.
				if (Util.isEmpty(commandField) || !getInputSchema(CONTROL_INPUT_PORT).hasField(commandField) || getInputSchema(CONTROL_INPUT_PORT).getField(commandField).getCompleteDataType() != CompleteDataType.forString())
					throw new PropertyTypecheckException(this, "CommandField", String.format("The %s field must have a value and the field must exists in the incoming control tuple and be type String.", "Command Field Name"));
			} catch (TupleException e) {
				throw new PropertyTypecheckException(this, "CommandField", String.format("The %s field could not be validated.", "Command Field Name"));
			}
		}

		if (Util.isEmpty(contextPath))
			throw new PropertyTypecheckException(this, "ContextPath", String.format("%s must have a value.", "Context Path"));

		typecheckRequestTransformers();
	}

	/**
	 * Does nothing unless the request data schema has fields. For each content type entry in
	 * order, it checks that the transformer name and regex are non-empty and that the regex
	 * compiles. It then creates the transformer through the factory, gives it its own settings,
	 * validates them against the request data schema, and stores the transformer under its regex.
	 * The first failure stops the loop with a property error naming the transformer.
	 */
	protected void typecheckRequestTransformers() throws TypecheckException {
		if (requestDataSchema == null || requestDataSchema.getFieldCount() == 0)
			return;

		String errorTransformer = "";
		for (Map.Entry<String, String> entry : requestDataTransformerContentTypeMap.entrySet()) {
			errorTransformer = entry.getValue();
			if (Util.isEmpty(entry.getValue())) {
				throw new PropertyTypecheckException(this, "requestDataTransformerContentTypeMap", "If the Data Transformer field must have a value");
			}
			if (Util.isEmpty(entry.getKey())) {
				throw new PropertyTypecheckException(this, "requestDataTransformerContentTypeMap", "If the Content Type regex field must have a value.  Using '.*' will match all even if there is no content type in the request.");
			}
			try {
				Pattern.compile(entry.getKey());
			} catch (PatternSyntaxException e) {
				throw new PropertyTypecheckException(this, "requestDataTransformerContentTypeMap", "Error compiling the content type regex for '" + errorTransformer + "': " + e.getMessage(), e);
			}

			try {
				IRequestDataTransformer requestDataTransformer = RequestDataTransformerFactory.create(entry.getValue());

				// Add any settings to the Map<String, String>>
				addRequestDataTransformerSettingsToMap(requestDataTransformer);

				// XML transformers are also given this operator before validation.
				if (requestDataTransformer instanceof XMLRequestDataTransformer) {
					((XMLRequestDataTransformer) requestDataTransformer).setOperator(this);
				}

				// Settings are looked up by simple class name, the same key
				// addRequestDataTransformerSettingsToMap has just written.
				requestDataTransformer.validateSettings(requestDataTransformerSettingsPerTransformer.get(requestDataTransformer.getClass().getSimpleName()), requestDataSchema);
				requestDataTransformers.put(entry.getKey(), requestDataTransformer);
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				throw new PropertyTypecheckException(this, "requestDataTransformerContentTypeMap", "Error creating request transformer '" + errorTransformer + "': " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Keeps settings whose key starts with the transformer's simple class name and a dot, and
	 * strips that prefix, so XMLRequestDataTransformer.X becomes X. The result, possibly empty,
	 * replaces any earlier entry for that class name.
	 */
	protected void addRequestDataTransformerSettingsToMap(IRequestDataTransformer requestDataTransformer) {
		String className = requestDataTransformer.getClass().getSimpleName();

		HashMap<String, String> settings = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : requestDataTransformerSettings.entrySet()) {
			if (entry.getKey().startsWith(className + ".")) {
				settings.put(entry.getKey().replace(className + ".", ""), entry.getValue());
			}
		}

		requestDataTransformerSettingsPerTransformer.put(requestDataTransformer.getClass().getSimpleName(), settings);
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();

		// The configuration is read again here because the port and server settings passed to the
		// shared instance below come from it.
		setupValuesFromConfig();

		// Registers the shared instance under this key only if none exists yet; later adapters
		// find it and use it. addRequest and removeRequestId reach the same object through the
		// same key.
		if (getRuntimeEnvironment().getSharedObjectManager().getSharedObject("704B6BAD-3690-4DFF-9229-3040127B0ADD") == null) {
			getRuntimeEnvironment().getSharedObjectManager().registerSharedObject("704B6BAD-3690-4DFF-9229-3040127B0ADD", new WebServerSharedInstance());
		}
	
		// The shared instance supplies the WebServer for this adapter from the port, thread,
		// buffer, header and SSL settings.
		webServer = ((WebServerSharedInstance) getRuntimeEnvironment().getSharedObjectManager().getSharedObject("704B6BAD-3690-4DFF-9229-3040127B0ADD")).get(this, port, acceptorThreads, selectorThreads, reuseAddress, lingerTime, idleTimeoutMS, outputBufferSize, requestHeaderSize, responseHeaderSize, sendServerVersion, sendDateHeader, securePort, sslKeyStorePath, sslKeyStorePassword, sslKeyStoreManagerPassword, sslTrustStorePath, sslTrustStorePassword);
		// Registration passes the runtime data port schema along with the web socket timeouts and
		// the GZip MIME types.
		webServer.registerWebServerRequestAdapter(this, getRuntimeOutputSchema(DATA_OUTPUT_PORT), webSocketAsyncWriteTimeoutMS, webSocketIdleTimeoutMS, GZipMimeTypes);

		// The status port built in typecheck takes on the runtime status port schema.
		if (getEnableStatusPort() && statusPort != null) {
			statusPort.setSchema(getRuntimeOutputSchema(STATUS_OUTPUT_PORT));
		}

		// From here on, logging goes through a logger set to the configured log level.
		logger = AdapterUtil.getLogger(this, getLogLevel());

		if (logger.isDebugEnabled())
			logger.debug("Init Completed");
	}

	@Override
	public void resume() {
		if (initialResume && startOnStartup) {
			// Start the server
			initialResume = false;
			webServer.startServer(this, CONTROL_PORT_COMMAND_START);
		}		
	}
	
	/**
	 * Handles only control port tuples. A command is accepted when it equals start or stop
	 * ignoring case. A missing field or any other text is logged as a warning and, with the status
	 * port enabled, sent as an Error status. Exceptions from starting or stopping the server are
	 * logged instead of thrown.
	 */
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		// Control port is only processed if options selected
		if (inputPort == CONTROL_INPUT_PORT) {
			String command = ((tuple.getSchema().hasField(commandField)) ? tuple.getString(commandField) : "");
			if (Util.isEmpty(command) || !(command.toLowerCase().equals(CONTROL_PORT_COMMAND_START.toLowerCase()) || command.toLowerCase().equals(CONTROL_PORT_COMMAND_STOP.toLowerCase()))) {
				String warning = String.format("Invalid command sent on the control port '%s' valid values are '%s' and '%s'", command, CONTROL_PORT_COMMAND_START, CONTROL_PORT_COMMAND_STOP);
				if (getEnableStatusPort() && statusPort != null) {
					sendStatusOutput("WebServer", "Error", command, warning);
				}
				logger.warn(warning);
			} else {
				try {
					if (command.toLowerCase().equals(CONTROL_PORT_COMMAND_START.toLowerCase())) {
						webServer.startServer(this, CONTROL_PORT_COMMAND_START);
					} else if (command.toLowerCase().equals(CONTROL_PORT_COMMAND_STOP.toLowerCase())) {
						webServer.stopServer(this, CONTROL_PORT_COMMAND_STOP);
					}
				} catch (Exception e) {
					logger.error("Error getting command from control tuple", e);
				}
			}
		}
	}

	/**
	 * Emit failures are logged rather than thrown, because the interface method declares no
	 * exception. The async variant differs only in using sendOutputAsync.
	 */
	@Override
	public void sendWebRequestOutput(Tuple tuple) {
		try {
			sendOutput(DATA_OUTPUT_PORT, tuple);
		} catch (StreamBaseException e) {
			logger.error(String.format("Failed to send web request output on port %s", port), e);
		}
	}

	@Override
	public void sendWebRequestOutputAsync(Tuple tuple) {
		try {
			sendOutputAsync(DATA_OUTPUT_PORT, tuple);
		} catch (StreamBaseException e) {
			logger.error(String.format("Failed to send web request output on port %s", port), e);
		}
	}

	/**
	 * Does nothing unless the status port is enabled and was created in typecheck.
	 */
	@Override
	public void sendStatusOutput(String type, String action, String object, String message) {
		if (getEnableStatusPort() && statusPort != null) {
			statusPort.onStatus(type, action, object, message);
		}
	}

	/**
	 * Removes the id from the shared instance only while the adapter is running and not shut down;
	 * at other times the call is ignored.
	 */
	@Override
	public void removeRequestId(String requestId) {
		if (isRunning() && !isShutdown()) {
			((WebServerSharedInstance) getRuntimeEnvironment().getSharedObjectManager().getSharedObject("704B6BAD-3690-4DFF-9229-3040127B0ADD")).remove(requestId);
		}
	}

	/**
	 * Records in the shared instance which WebServer holds this request id; removeRequestId
	 * removes entries from that same object.
	 */
	@Override
	public void addRequest(String requestId, WebServer webServer) {
		((WebServerSharedInstance) getRuntimeEnvironment().getSharedObjectManager().getSharedObject("704B6BAD-3690-4DFF-9229-3040127B0ADD")).put(requestId, webServer);
	}

	public String getWebServerConfigElement() {
		return webServerConfigElement;
	}

	public void setWebServerConfigElement(String webServerConfigElement) {
		this.webServerConfigElement = webServerConfigElement;
	}

	public boolean getEnableControlPort() {
		return enableControlPort;
	}

	public void setEnableControlPort(boolean enableControlPort) {
		this.enableControlPort = enableControlPort;
	}

	public String getCommandField() {
		return commandField;
	}

	public void setCommandField(String commandField) {
		this.commandField = commandField;
	}

	/**
	 * Returns true only when the control port is enabled.
	 */
	public boolean shouldEnableCommandField() {
		return enableControlPort;
	}

	public boolean getEnableStatusPort() {
		return enableStatusPort;
	}

	public void setEnableStatusPort(boolean enableStatusPort) {
		this.enableStatusPort = enableStatusPort;
	}

	@Override
	public String getRequestIdFieldName() {
		return requestIdFieldName;
	}

	public void setRequestIdFieldName(String requestIdFieldName) {
		this.requestIdFieldName = requestIdFieldName;
	}

	@Override
	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	@Override
	public boolean isMultipartFormData() {
		return isMultipartFormData;
	}
	
	public void setMultipartFormData(boolean isMultipartFormData) {
		this.isMultipartFormData = isMultipartFormData;
	}
	
	/**
	 * Multipart and web socket each return false while the other is set, so both enable checks are
	 * never true together.
	 */
	public boolean shouldEnableMultipartFormData() {
		return !isWebSocket;
	}
	
	@Override
	public String getFileStoragePath() {
		return fileStoragePath;
	}

	public void setFileStoragePath(String fileStoragePath) {
		this.fileStoragePath = fileStoragePath;
	}
	
	/**
	 * Returns true only for multipart requests.
	 */
	public boolean shouldEnableFileStoragePath() {
		return isMultipartFormData;
	}
	
	@Override
	public boolean isWebSocket() {
		return isWebSocket;
	}

	public void setWebSocket(boolean isWebSocket) {
		this.isWebSocket = isWebSocket;
	}
	
	public boolean shouldEnableWebSocket() {
		return !isMultipartFormData;
	}
	
	@Override
	public WebSocketReadDataType getWebSocketReadDataType() {
		return webSocketReadDataType;
	}

	public void setWebSocketReadDataType(WebSocketReadDataType webSocketReadDataType) {
		this.webSocketReadDataType = webSocketReadDataType;
	}

	/**
	 * Returns true only when web socket mode is set.
	 */
	public boolean shouldEnableWebSocketReadDataType() {
		return isWebSocket;
	}
		
	@Override
	public String getRequestDataOutgoingFieldName() {
		return requestDataOutgoingFieldName;
	}

	public void setRequestDataOutgoingFieldName(String requestDataOutgoingFieldName) {
		this.requestDataOutgoingFieldName = requestDataOutgoingFieldName;
	}

	// No-op accessor; always returns null.
	public RequestDataLocation getRequestDataLocation() {
		return null;
	}

	// No-op mutator; the value is ignored.
	public void setRequestDataLocation(RequestDataLocation requestDataLocation) {
	}

	@Override
	public String getRequestParameterName() {
		return requestParameterName;
	}

	public void setRequestParameterName(String requestParameterName) {
		this.requestParameterName = requestParameterName;
	}

	/**
	 * The parameter name and the JSONP callback name both apply only to plain HTTP, neither web
	 * socket nor multipart.
	 */
	public boolean shouldEnableRequestParameterName() {
		return !isWebSocket && !isMultipartFormData;
	}		

	@Override
	public String getJsonpCallbackName() {
		return jsonpCallbackName;
	}

	public void setJsonpCallbackName(String jsonpCallbackName) {
		this.jsonpCallbackName = jsonpCallbackName;
	}

	public boolean shouldEnableJsonpCallbackName() {
		return !isWebSocket && !isMultipartFormData;
	}
	public Schema getParametersSchema() {
		return parametersSchema;
	}

	public void setParametersSchema(Schema parametersSchema) {
		this.parametersSchema = parametersSchema;
	}

	@Override
	public String getParametersTimestampFormat() {
		return parametersTimestampFormat;
	}

	public void setParametersTimestampFormat(String parametersTimestampFormat) {
		this.parametersTimestampFormat = parametersTimestampFormat;
	}

	@Override
	public Schema getRequestDataSchema() {
		return requestDataSchema;
	}

	public void setRequestDataSchema(Schema requestDataSchema) {
		this.requestDataSchema = requestDataSchema;
	}

	public Map<String, String> getRequestDataTransformerContentTypeMap() {
		return requestDataTransformerContentTypeMap;
	}

	/**
	 * Replacing the map means transformer creation then follows the iteration order of the map
	 * passed in.
	 */
	public void setRequestDataTransformerContentTypeMap(Map<String, String> requestDataTransformerContentTypeMap) {
		this.requestDataTransformerContentTypeMap = requestDataTransformerContentTypeMap;
	}

	/**
	 * Returns the settings collected by typecheckRequestTransformers for a transformer's simple
	 * class name, or null for a name not yet processed.
	 */
	@Override
	public Map<String, String> getRequestDataTransformerSettings(String name) {
		return requestDataTransformerSettingsPerTransformer.get(name);
	}

	public Map<String, String> getRequestDataTransformerSettings() {
		return requestDataTransformerSettings;
	}

	public void setRequestDataTransformerSettings(Map<String, String> requestDataTransformerSettings) {
		this.requestDataTransformerSettings = requestDataTransformerSettings;
	}

	/**
	 * Stays empty unless typecheckRequestTransformers ran with a request data schema that has
	 * fields.
	 */
	@Override
	public Map<String, IRequestDataTransformer> getRequestDataTransformers() {
		return requestDataTransformers;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	@Override
	public Operator getOperator() {
		return this;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}
}
