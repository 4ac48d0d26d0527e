/*
 * Sends one WITSML SOAP request for each input tuple and turns the server's reply into a data
 * tuple or a status message. typecheck checks the data input schema against optional connection
 * and settings subtuples and sets up the status port. init then resolves those subfields and
 * builds the SOAP connection factory, the XML-to-tuple converter and the deciphered passwords. For
 * each tuple, processTuple settles the date format and calls the subclass's performSOAPAction. The
 * shared overload of that method calls processSOAPRequest, which lays per-tuple connection values
 * over the operator properties, builds the request through createSOAPRequest and posts it; the
 * reply's result code then picks the output.
 */
package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.LogStatusManager;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.adapter.common.XMLTupleConverter;
import com.melnodor.sb.adapter.witsml.data.WitsmlQueryBase;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;

/**
 * Subclasses supply the query builder, the converter, the port numbers and the request body. The
 * fields below hold property values set through the accessors at the end of the class and, after
 * init, the schema fields resolved from the runtime input schema.
 */
public abstract class WitsmlBase extends Operator implements Parameterizable {
	/**
	 * Field names looked up in input, settings, metrics and output tuples; a subclass's output
	 * schema must use these names for passThrough and metrics to be filled.
	 */
	public static final String FIELD_WITSML = "witsml";
	public static final String FIELD_SETTINGS = "settings";
	public static final String FIELD_DATE_TIME_FORMAT = "datetimeFormat";
	public static final String FIELD_DATA_MAP = "dataMap";
	public static final String FIELD_UID_WELL = "uidWell";
	public static final String FIELD_UID_WELLBORE = "uidWellbore";
	public static final String FIELD_LOG_CURVE_INFO = "logCurveInfo";
	public static final String FIELD_LOG_CURVE_INFO_COLUMN_INDEX = "columnIndex";
	public static final String FIELD_LOG_CURVE_INFO_MNEMONIC = "mnemonic";
	public static final String FIELD_LOG_CURVE_INFO_TYPE_LOG_DATA = "typeLogData";
	public static final String FIELD_LOG_CURVE_INFO_CURVE_DESCRIPTION = "curveDescription";
	public static final String FIELD_LOG_DATA_MNEMONIC_LIST = "mnemonicList";
	public static final String FIELD_UID = "uid";
	public static final String FIELD_LOG = "log";
	public static final String FIELD_LOGS = "logs";
	public static final String FIELD_LOG_DATA = "logData";
	public static final String FIELD_DATA = "data";
	public static final String FIELD_KEY = "key";
	public static final String FIELD_VALUE = "value";
	public static final String FIELD_PASS_THROUGH = "passThrough";
	public static final String FIELD_METRICS = "metrics";
	public static final String FIELD_METRIC_CREATE_REQUEST_TIME_MS = "createRequestTimeMS";
	public static final String FIELD_METRIC_SEND_REQUEST_TIME_MS = "sendRequestTimeMS";
	public static final String FIELD_METRIC_PARSE_REQUEST_TIME_MS = "parseRequestTimeMS";
	public static final String FIELD_ADD_TO_STORE = "addToStore";

	/**
	 * Names of the subfields of the optional connection tuple, each of which may override the
	 * matching operator property for a single tuple.
	 */
	public static final String FIELD_CONNECTION = "connection";
	public static final String FIELD_SERVICE_URI = "serviceURI";
	public static final String FIELD_USERNAME = "username";
	public static final String FIELD_PASSWORD = "password";	
	public static final String FIELD_CONNECT_TIMEOUT = "connectTimeout";	
	public static final String FIELD_READ_TIMEOUT = "readTimeout";
	public static final String FIELD_WITSML_VERSION = "witsmlVersion";
	public static final String FIELD_WITSML_DATE_FORMAT = "witsmlDateFormat";
	public static final String FIELD_USE_AUTH = "useAuth";
	public static final String FIELD_USE_PROXY = "useProxy";
	public static final String FIELD_PROXY_SERVER = "proxyServer";
	public static final String FIELD_PROXY_PORT = "proxyPort";
	public static final String FIELD_PROXY_USERNAME = "proxyUsername";
	public static final String FIELD_PROXY_PASSWORD = "proxyPassword";
	
	/**
	 * Each constant carries the version string, the data namespace and the message and action URIs
	 * used to build the envelope, the query and the SOAPAction header.
	 */
	public enum WITSMLVersion { 
		NONE("NONE", "1.3.1.1", "http://www.witsml.org/schemas/131", "http://www.witsml.org/message/120", "http://www.witsml.org/action/120/", false),
		VERSION_1_3_1("1.3.1.1", "1.3.1.1", "http://www.witsml.org/schemas/131", "http://www.witsml.org/message/120", "http://www.witsml.org/action/120/", true), 
		VERSION_1_4_1_1("1.4.1.1", "1.4.1.1", "http://www.witsml.org/schemas/1series", "http://www.witsml.org/message/120", "http://www.witsml.org/action/120/", true);
		
	    private final String rep;
	    private final String version;
	    private final String namespace;
	    private final String messageURI;
	    private final String actionURI;
	    private final boolean sendVersionTag;

	    WITSMLVersion(String rep, String version, String namespace, String messageURI, String actionURI, boolean sendVersionTag) {
	      this.rep = rep;
	      this.version = version;
	      this.namespace = namespace;
	      this.messageURI = messageURI;
	      this.actionURI = actionURI;
	      this.sendVersionTag = sendVersionTag;
	    }

	    public String toString() {
	      return rep;
	    }
	    public String getVersion() {
	    	return version;
	    }
	    public String getNamespace() {
	    	return namespace;
	    }
	    public String getMessageURI() {
	    	return messageURI;
	    }
	    public String getActionURI() {
	    	return actionURI;
	    }
	    public boolean getSendVersionTag() {
	    	return this.sendVersionTag;
	    }
	  }

	/**
	 * Property defaults, in effect until the framework calls the matching setters; both timeouts
	 * are in milliseconds.
	 */
	protected String serviceURI = "";
	protected boolean enableStatusPort = false;
	protected boolean includeInputSchemaInStatus = true;
	protected boolean enableAuthentication = false;
	protected boolean enableMetrics = false;
	protected boolean enablePassthrough = false;
	protected String username = "";
	protected String password = "";
	/**
	 * Set by init from password through decipher, and used for the connection in place of the raw
	 * property value.
	 */
	protected String decryptedPassword = "";
	protected WITSMLVersion witsmlVersion = WITSMLVersion.VERSION_1_3_1;
	protected int readTimeoutMS = 30000;
	protected int connectTimeoutMS = 15000;
	protected String witsmlDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
	/**
	 * The date format the current xmlTuplePopulator was built with; processTuple and
	 * processSOAPRequest compare against it or reset it, and rebuild the converter when the format
	 * changes.
	 */
	protected String currentWitsmlDateFormat;
	protected boolean useProxy = false;
	protected String proxyHost = "";
	protected int proxyPort = 8080;
	protected String proxyUser = "";
	protected String proxyPass = "";
	protected String decryptedProxyPass = "";
	protected LogLevel logLevel = LogLevel.INFO;
	protected LogLevel xmlLogLevel = LogLevel.INFO;
	protected Logger logger;
	protected Logger xmlLogger;
	protected StatusPort statusPort = null;
	protected LogStatusManager logStatusManager;
	protected Schema inputSchema;
	/**
	 * Built by the subclass through createXMLTupleConvert and used in performSOAPAction to fill
	 * output tuples from the reply XML.
	 */
	protected XMLTupleConverter xmlTuplePopulator;

	protected Schema.Field witsmlField;
	protected Schema.Field settingsField;
	protected Schema.Field datetimeFormatField;

	/**
	 * Resolved in init from the runtime connection subtuple; each one stays null when the input
	 * schema lacks that subfield, and the null checks in processSOAPRequest rely on this.
	 */
	protected Schema.Field connectionField;
	protected Schema.Field serviceURIField;
	protected Schema.Field usernameField;
	protected Schema.Field passwordField;
	protected Schema.Field connectTimeoutField;
	protected Schema.Field readTimeoutField;
	protected Schema.Field witsmlVersionField;
	protected Schema.Field witsmlDateFormatField;
	protected Schema.Field useAuthField;
	protected Schema.Field useProxyField;
	protected Schema.Field proxyServerField;
	protected Schema.Field proxyPortField;
	protected Schema.Field proxyUsernameField;
	protected Schema.Field proxyPasswordField;

	protected WitsmlSchemas witsmlSchemas = new WitsmlSchemas();

	protected SOAPConnectionFactory soapConnectionFactory;
	
	/**
	 * Built by createQuery in the constructor and again at the start of typecheck; it supplies the
	 * proposed schemas and the query XML.
	 */
	protected WitsmlQueryBase query;

	/**
	 * Both loggers start as the operator's default logger; init swaps them for loggers at the
	 * configured levels.
	 */
	public WitsmlBase() {
		this.logger = getLogger();
		this.xmlLogger = getLogger();
		setPortHints(getNumInputPorts(), getNumOutputPorts());

		query = createQuery();
	}
	
	/**
	 * Resources are looked up relative to this class's runtime package; any other icon kind gets
	 * null.
	 */
	public URL getIconResource(IconKind iconType) {
		switch (iconType) {
			case CANVAS_OVERLAY_ICON:
				return this.getClass().getResource("witsml48.png");
			case PALETTE_ICON_LARGE:
				return this.getClass().getResource("witsml32.png");
			case PALETTE_ICON_SMALL:
				return this.getClass().getResource("witsml16.png");
			default:
				return null;
		}
	}
	
	/**
	 * Called in init with the property date format and again whenever a tuple brings a different
	 * format.
	 */
	protected abstract XMLTupleConverter createXMLTupleConvert(String dateTimeFormat);
	protected abstract int getDataInPortNumber();
	protected abstract int getDataOutPortNumber();
	protected abstract int getStatusOutputPortNumber();

	/**
	 * One input port; the output count follows getNumOutputPorts, so it is 1 with the status port
	 * on and 0 without.
	 */
	public PortCounts getPortCounts() throws TypecheckException {
		return new PortCounts(1, getNumOutputPorts());
	}

	/**
	 * Proposed schemas come in this order: settings, connection, the superclass's schemas, then an
	 * input schema holding a list of the query's WITSML tuples, then any extra schemas from the
	 * query.
	 */
	public Schema[] getProposedInputSchemas(String mainName) {
		List<Schema> schemas = new ArrayList<Schema>();
		schemas.add(getSettingsSchema(mainName));
		schemas.add(getConnectionSchema(mainName));
		schemas.addAll(Arrays.asList(super.getProposedInputSchemas(mainName)));
		
		Schema witsmlSchema = query.createWITSMLSchema(witsmlSchemas, mainName);
		
		// The witsml input schema is only proposed when the query yields a schema that has at
		// least one field.
		if (witsmlSchema != null && witsmlSchema.fields().size() > 0) {
			List<Schema.Field> fields = new ArrayList<Schema.Field>();
			fields.add(new Field(FIELD_WITSML, CompleteDataType.forList(CompleteDataType.forTuple(witsmlSchema))));
			if (shouldAddAddToStoreFieldToInputSchema()) 
				fields.add(new Field(FIELD_ADD_TO_STORE, CompleteDataType.forBoolean()));
			
			// With an empty mainName the schema is unnamed; otherwise it is named mainName +
			// "InputSchema", for example "LogInputSchema" for "Log".
			schemas.add(new Schema(mainName.length() > 0 ? mainName + "InputSchema" : "", fields));
		}
		
		// Extra schemas are appended only when the query returns a non-empty list; null is treated
		// like empty.
		List<Schema> extraSchemas = query.createExtraInputSchemas(witsmlSchemas, mainName);
		if (extraSchemas != null && extraSchemas.size() > 0)
			schemas.addAll(extraSchemas);

		return schemas.toArray(new Schema[0]);
	}

	/**
	 * Three long fields that performSOAPAction fills in milliseconds when metrics are on.
	 */
	protected Schema createMetricsSchema() {
		return new Schema("", new Schema.Field[] {
				new Field(FIELD_METRIC_CREATE_REQUEST_TIME_MS, CompleteDataType.forLong()),
				new Field(FIELD_METRIC_SEND_REQUEST_TIME_MS, CompleteDataType.forLong()),
				new Field(FIELD_METRIC_PARSE_REQUEST_TIME_MS, CompleteDataType.forLong())
		});
	}

	/**
	 * Subclasses return true to add the addToStore boolean beside the witsml list in the proposed
	 * input schema.
	 */
	protected boolean shouldAddAddToStoreFieldToInputSchema() {
		return false;
	}

	public int getNumInputPorts() {
		return 1;
	}

	public int getNumOutputPorts() {
		// The status port is the only output counted here.
		return getEnableStatusPort() ? 1 : 0;
	}

	public Schema getSettingsSchema(String mainName) {
		return new Schema(Util.isEmpty(mainName) ? "" : mainName + "SettingsSchema",
			new Schema.Field[] {
				new Field(FIELD_DATE_TIME_FORMAT, CompleteDataType.forString()),
			}
		);
	}

	/**
	 * The reference shape of the connection subtuple; typecheck treats each of its fields as
	 * optional, so inputs may carry any subset.
	 */
	public Schema getConnectionSchema(String mainName) {
		return new Schema(Util.isEmpty(mainName) ? "" : mainName + "ConnectionSchema",
			new Schema.Field[] {
				new Field(FIELD_SERVICE_URI, CompleteDataType.forString()),
				new Field(FIELD_USERNAME, CompleteDataType.forString()),
				new Field(FIELD_PASSWORD, CompleteDataType.forString()),
				new Field(FIELD_USE_AUTH, CompleteDataType.forBoolean()),
				new Field(FIELD_CONNECT_TIMEOUT, CompleteDataType.forInt()),
				new Field(FIELD_READ_TIMEOUT, CompleteDataType.forInt()),
				new Field(FIELD_WITSML_VERSION, CompleteDataType.forString()),
				new Field(FIELD_WITSML_DATE_FORMAT, CompleteDataType.forString()),
				new Field(FIELD_PROXY_SERVER, CompleteDataType.forString()),
				new Field(FIELD_PROXY_PORT, CompleteDataType.forInt()),
				new Field(FIELD_PROXY_USERNAME, CompleteDataType.forString()),
				new Field(FIELD_PROXY_PASSWORD, CompleteDataType.forString())
			}
		);
}

	
	/**
	 * Reference shape for the whole data input, used by typecheck as the schema to validate
	 * against; both subtuples are optional there.
	 */
	public Schema getCompleteInputSchema(String mainName) {
		return new Schema(Util.isEmpty(mainName) ? "" : mainName + "CompleteInputSchema",
			new Schema.Field[] {
				new Field(FIELD_CONNECTION, CompleteDataType.forTuple(getConnectionSchema(""))),
				new Field(FIELD_SETTINGS, CompleteDataType.forTuple(getSettingsSchema(""))),
			}
		);
	}

	/**
	 * Fails typecheck when authentication lacks credentials, when the witsml field is not
	 * list<tuple>, when the input does not match the optional connection/settings shape, or when a
	 * proxy has no host. The subclass hook runs before the status port schema is set.
	 */
	public void typecheck() throws TypecheckException {
		// The query is rebuilt so that property changes since construction are reflected in it.
		query = createQuery();

		requireInputPortCount(getNumInputPorts());
		
		// Only the property values are checked here; per-tuple credentials from the connection
		// subtuple are not seen at typecheck.
		if (enableAuthentication && Util.isEmpty(this.username)) {
			throw new PropertyTypecheckException(this, "username", "The Username must have a value if authentication is enabled");
		}
		if (enableAuthentication && Util.isEmpty(this.password)) {
			throw new PropertyTypecheckException(this, "password", "The Password must have a value if authentication is enabled");
		}
		
		inputSchema = getInputSchema(this.getDataInPortNumber());
		// The witsml field is optional; when present its type must be a list whose elements are
		// tuples, since createSOAPRequest reads the element schema from it.
		if (inputSchema.hasField(FIELD_WITSML)) {
			try {
				witsmlField = inputSchema.getField(FIELD_WITSML);
				// A TupleException from the field lookup is rethrown as a TypecheckException so
				// that it reaches the framework as a typecheck failure.
				if (!witsmlField.getDataType().equals(DataType.LIST) || !witsmlField.getCompleteDataType().getElementType().getDataType().equals(DataType.TUPLE)) {
					throw new TypecheckException("If the field " + FIELD_WITSML + " is used it must be of type list<tuple<>>");
				}
			} catch (TupleException e) {
				throw new TypecheckException("Failed to typecheck witsml schema: " + e.getMessage(), e);
			}
		}
		
		//Verify input schema
		Set<String> optionalFields = new HashSet<String>();
		// Listing a dotted path marks that subfield as optional, so a connection tuple with only
		// serviceURI, for example, still passes validation.
		optionalFields.add(FIELD_CONNECTION);
		optionalFields.add(FIELD_CONNECTION + "." + FIELD_SERVICE_URI);
		optionalFields.add(FIELD_CONNECTION + "." + FIELD_USERNAME);
		optionalFields.add(FIELD_CONNECTION + "." + FIELD_PASSWORD);
		optionalFields.add(FIELD_CONNECTION + "." + FIELD_CONNECT_TIMEOUT);
		optionalFields.add(FIELD_CONNECTION + "." + FIELD_READ_TIMEOUT);
		optionalFields.add(FIELD_CONNECTION + "." + FIELD_WITSML_VERSION);
		optionalFields.add(FIELD_CONNECTION + "." + FIELD_WITSML_DATE_FORMAT);
		optionalFields.add(FIELD_CONNECTION + "." + FIELD_USE_AUTH);
		optionalFields.add(FIELD_CONNECTION + "." + FIELD_USE_PROXY);
		optionalFields.add(FIELD_CONNECTION + "." + FIELD_PROXY_SERVER);
		optionalFields.add(FIELD_CONNECTION + "." + FIELD_PROXY_PORT);
		optionalFields.add(FIELD_CONNECTION + "." + FIELD_PROXY_USERNAME);
		optionalFields.add(FIELD_CONNECTION + "." + FIELD_PROXY_PASSWORD);
		optionalFields.add(FIELD_SETTINGS);
		AdapterUtil.validateSchema(this, getCompleteInputSchema(""), inputSchema, true, this.getDataInPortNumber(), "input", optionalFields, false, null);
		
		// Lets the subclass set its own output schemas before the status port schema is added.
		setTypecheckSchemaPriorToStatusPort();
		
		if (getEnableStatusPort()) {
			Schema inSch = null;
			// inSch stays null when the input schema is not to be included, so the status schema
			// then carries no copy of the input.
			if (getIncludeInputSchemaInStatus())
				inSch = getInputSchema(this.getDataInPortNumber());
			
			// The status port's schema is built here and registered on its output port; init later
			// replaces it with the runtime schema.
			statusPort = new StatusPort(getStatusOutputPortNumber(), this, getLogger(), inSch, true, false);
			setOutputSchema(getStatusOutputPortNumber(), statusPort.getSchema());
		}
		
		// The proxy host check runs after the schemas are set, so an earlier failure above takes
		// precedence.
		if (useProxy && Util.isEmpty(proxyHost)) {
			throw new PropertyTypecheckException(this, "proxyHost", "A Proxy Host must be specified when using a proxy");
		}
		
	}

	protected abstract void setTypecheckSchemaPriorToStatusPort() throws TypecheckException;

	@Override
	public void init() throws StreamBaseException {
		super.init();

		// The logger is rebuilt with the configured level before any field lookups, so later
		// failures are logged at that level.
		this.logger = AdapterUtil.getLogger(this, getLogLevel());
		// Runtime schemas are used because field handles taken from them must match the tuples
		// passed to processTuple.
		this.inputSchema = getRuntimeInputSchema(this.getDataInPortNumber());
		// The connection subtuple is optional; when it is absent every connection field handle
		// stays null and only property values are used.
		if (inputSchema.hasField(FIELD_CONNECTION)) {
			try {
				this.connectionField = inputSchema.getField(FIELD_CONNECTION);
				Schema connectionTypecheckSchema = connectionField.getSchema();
				// Each subfield is looked up only if present, so a partial connection tuple leaves
				// the missing handles null rather than failing.
				this.serviceURIField = connectionTypecheckSchema.hasField(FIELD_SERVICE_URI) ? connectionTypecheckSchema.getField(FIELD_SERVICE_URI) : null;
				this.usernameField = connectionTypecheckSchema.hasField(FIELD_USERNAME) ? connectionTypecheckSchema.getField(FIELD_USERNAME) : null;
				this.passwordField = connectionTypecheckSchema.hasField(FIELD_PASSWORD) ? connectionTypecheckSchema.getField(FIELD_PASSWORD) : null;
				this.connectTimeoutField = connectionTypecheckSchema.hasField(FIELD_CONNECT_TIMEOUT) ? connectionTypecheckSchema.getField(FIELD_CONNECT_TIMEOUT) : null;
				this.readTimeoutField = connectionTypecheckSchema.hasField(FIELD_READ_TIMEOUT) ? connectionTypecheckSchema.getField(FIELD_READ_TIMEOUT) : null;
				this.witsmlVersionField = connectionTypecheckSchema.hasField(FIELD_WITSML_VERSION) ? connectionTypecheckSchema.getField(FIELD_WITSML_VERSION) : null;
				this.witsmlDateFormatField = connectionTypecheckSchema.hasField(FIELD_WITSML_DATE_FORMAT) ? connectionTypecheckSchema.getField(FIELD_WITSML_DATE_FORMAT) : null;
				this.useAuthField = connectionTypecheckSchema.hasField(FIELD_USE_AUTH) ? connectionTypecheckSchema.getField(FIELD_USE_AUTH) : null;
				this.useProxyField = connectionTypecheckSchema.hasField(FIELD_USE_PROXY) ? connectionTypecheckSchema.getField(FIELD_USE_PROXY) : null;
				this.proxyServerField = connectionTypecheckSchema.hasField(FIELD_PROXY_SERVER) ? connectionTypecheckSchema.getField(FIELD_PROXY_SERVER) : null;
				this.proxyPortField = connectionTypecheckSchema.hasField(FIELD_PROXY_PORT) ? connectionTypecheckSchema.getField(FIELD_PROXY_PORT) : null;
				this.proxyUsernameField = connectionTypecheckSchema.hasField(FIELD_PROXY_USERNAME) ? connectionTypecheckSchema.getField(FIELD_PROXY_USERNAME) : null;
				this.proxyPasswordField = connectionTypecheckSchema.hasField(FIELD_PROXY_PASSWORD) ? connectionTypecheckSchema.getField(FIELD_PROXY_PASSWORD) : null;
			} catch (TupleException e) {
				throw new StreamBaseException("Failed to init connection schema: " + e.getMessage(), e);
			}
		}
		// When settings is present its datetimeFormat subfield is required; a missing one surfaces
		// as a StreamBaseException from this block.
		if (inputSchema.hasField(FIELD_SETTINGS)) {
			try {
				this.settingsField = inputSchema.getField(FIELD_SETTINGS);
				this.datetimeFormatField = settingsField.getSchema().getField(FIELD_DATE_TIME_FORMAT);
			} catch (TupleException e) {
				throw new StreamBaseException("Failed to init witsml schema: " + e.getMessage(), e);
			}
		}

		// The XML logger is named after the operator with an "_XML" suffix and has its own level.
		this.xmlLogger = AdapterUtil.getLogger(getName() + "_XML", getXmlLogLevel());
		// The status port exists only if typecheck built it; its schema is refreshed to the
		// runtime output schema.
		if (getEnableStatusPort() && statusPort != null) {
			statusPort.setSchema(this.getRuntimeOutputSchema(getStatusOutputPortNumber()));
		}
		// Created even without a status port, so log and status calls always have a target.
		this.logStatusManager = new LogStatusManager(logger, statusPort, false);
		// The converter starts with the property date format, and currentWitsmlDateFormat records
		// that format so processTuple can detect changes.
		xmlTuplePopulator = createXMLTupleConvert(getWitsmlDateFormat());
		currentWitsmlDateFormat = getWitsmlDateFormat();

		try
		{
			// SOAP factory failures are rethrown as TypecheckException so init fails instead of
			// failing later on each tuple.
			soapConnectionFactory = SOAPConnectionFactory.newInstance();
		}
		catch (UnsupportedOperationException ex) 
		{
			throw new TypecheckException(ex);
		}
		catch (SOAPException ex)
		{
			throw new TypecheckException(ex);
		}
		
		// Both passwords are deciphered once here; per-tuple passwords are deciphered in
		// processSOAPRequest for each request.
		decryptedPassword = decipher(password, "password");
		decryptedProxyPass = decipher(proxyPass, "proxyPass");
	}

	
	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		// The converter is rebuilt only when the format differs from the last one used; for
		// example, a tuple with "yyyy-MM-dd" after the default format causes one rebuild, and
		// later tuples with the same format reuse it.
		String tupleDateFormat = getCurrentDateTimeFormat(tuple);

		if (!tupleDateFormat.equals(currentWitsmlDateFormat)){
			xmlTuplePopulator = createXMLTupleConvert(tupleDateFormat);
			currentWitsmlDateFormat = tupleDateFormat;
		}
		
		performSOAPAction(tuple);
	}

	/**
	 * The format comes from the property unless the settings subtuple is present, non-null and
	 * holds a non-empty datetimeFormat; a null or empty value falls back to the property.
	 */
	private String getCurrentDateTimeFormat(Tuple tuple) throws StreamBaseException {
		String datetimeFormat = getWitsmlDateFormat();
		if (settingsField != null && datetimeFormatField != null) {
			Tuple settingsTuple = tuple.isNull(settingsField) ? null : tuple.getTuple(settingsField);
			if (settingsTuple != null) {
				String tupleFormat = settingsTuple.isNull(datetimeFormatField) ? "" : settingsTuple.getString(datetimeFormatField);
				if (!Util.isEmpty(tupleFormat))
					datetimeFormat = tupleFormat;
			}
		}
		return datetimeFormat;
	}
	
	/**
	 * Returns null when there is no connection field, when its value is null, or when the read
	 * fails; the failure is only logged at debug level.
	 */
	public Tuple getConnectionTuple(Tuple tuple) {
		try{
			if (connectionField == null) return null;
			return tuple.isNull(connectionField) ? null : tuple.getTuple(connectionField);
		} catch (TupleException e) {
			logger.debug("Error checking connection field value: " + e.getMessage(), e);
			return null;
		}
	}

	public WITSMLVersion getWitsmlVersion(Tuple tuple) throws StreamBaseException {
		Tuple connectionTuple = getConnectionTuple(tuple);
		WITSMLVersion currentWitsmlVersion = getWitsmlVersion();
		if (connectionTuple != null && witsmlVersionField != null && !connectionTuple.isNull(witsmlVersionField)) {
			String version = connectionTuple.getString(witsmlVersionField);
			if (version.equals("1.3.1.1"))
				currentWitsmlVersion = WITSMLVersion.VERSION_1_3_1;
			else if (version.equals("1.4.1.1"))
				currentWitsmlVersion = WITSMLVersion.VERSION_1_4_1_1;
		}
		return currentWitsmlVersion;
	}
	
	protected abstract void performSOAPAction(Tuple tuple);
	
	public abstract SOAPMessage createSOAPRequest(Tuple tuple) throws Exception;

	public String prettyPrintXML(String input) {
		return prettyPrintXML(input, true);
	}
	
	public String prettyPrintXML(String input, boolean xmlDeclaration) {
		try {
			InputSource src = new InputSource(new StringReader(input));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// SOAP messages carry no DTD, so refuse any to keep external entities out
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element document = factory.newDocumentBuilder().parse(src).getDocumentElement();
			DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
			DOMImplementationLS impl = (DOMImplementationLS) registry.getDOMImplementation("LS");
			LSSerializer writer = impl.createLSSerializer();
			writer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
			writer.getDomConfig().setParameter("xml-declaration", xmlDeclaration);
	
			return writer.writeToString(document);
		} catch (Exception e) {
			 e.printStackTrace();
			 return input;
		}
	}
	
	/**
	 * Returns the server's reply, or null after sending an error to the log and status output;
	 * callers must check for null.
	 */
	protected SOAPMessage processSOAPRequest(Tuple tuple, CreateRequestTimes createRequestTimes) {
		final WitsmlConnection witsmlConnection;
		try {
			// The connection starts from the operator properties, including the deciphered
			// passwords, and the connection subtuple then overrides it field by field.
			witsmlConnection = new WitsmlConnection(getServiceURI(), getEnableAuthentication(), getUsername(), 
					getDecryptedPassword(), getConnectTimeoutMS(), getReadTimeoutMS(), getUseProxy(),
					getProxyHost(), getProxyPort(), getProxyUser(), getDecryptedProxyPass(), getWitsmlVersion());
	
			// For string subfields, null and empty values keep the property value, while non-null
			// booleans and ints always replace it.
			Tuple connectionTuple = getConnectionTuple(tuple);
			if (connectionTuple != null) {
				if (serviceURIField != null && !connectionTuple.isNull(serviceURIField) && !Util.isEmpty(connectionTuple.getString(serviceURIField)))
					witsmlConnection.setServiceURI(connectionTuple.getString(serviceURIField));
				if (useAuthField != null && !connectionTuple.isNull(useAuthField))
					witsmlConnection.setEnableAuth(connectionTuple.getBoolean(useAuthField));
				if (usernameField != null && !connectionTuple.isNull(usernameField) && !Util.isEmpty(connectionTuple.getString(usernameField)))
					witsmlConnection.setUsername(connectionTuple.getString(usernameField));
				// A per-tuple password is deciphered for each request, since it may be stored
				// encrypted in the tuple.
				if (passwordField != null && !connectionTuple.isNull(passwordField) && !Util.isEmpty(connectionTuple.getString(passwordField)))
					witsmlConnection.setPassword(decipher(connectionTuple.getString(passwordField), passwordField.getName()));
				if (connectTimeoutField != null && !connectionTuple.isNull(connectTimeoutField))
					witsmlConnection.setConnectTimeoutMS(connectionTuple.getInt(connectTimeoutField));
				if (readTimeoutField != null && !connectionTuple.isNull(readTimeoutField))
					witsmlConnection.setReadTimeoutMS(connectionTuple.getInt(readTimeoutField));
				// The version is re-read through getWitsmlVersion(tuple), which applies the same
				// subfield rules as here.
				witsmlConnection.setWitsmlVersion(getWitsmlVersion(tuple));

				// A non-empty witsmlDateFormat in the connection tuple rebuilds the converter and
				// records that format as current.
				if (witsmlDateFormatField != null && !connectionTuple.isNull(witsmlDateFormatField) && !Util.isEmpty(connectionTuple.getString(witsmlDateFormatField))) {
					currentWitsmlDateFormat = connectionTuple.getString(witsmlDateFormatField);
					xmlTuplePopulator = createXMLTupleConvert(currentWitsmlDateFormat);
				}

				if (useProxyField != null && !connectionTuple.isNull(useProxyField))
					witsmlConnection.setUseProxy(connectionTuple.getBoolean(useProxyField));
				if (proxyServerField != null && !connectionTuple.isNull(proxyServerField) && !Util.isEmpty(connectionTuple.getString(proxyServerField)))
					witsmlConnection.setProxyHost(connectionTuple.getString(proxyServerField));
				if (proxyPortField != null && !connectionTuple.isNull(proxyPortField))
					witsmlConnection.setProxyPort(connectionTuple.getInt(proxyPortField));
				if (proxyUsernameField != null && !connectionTuple.isNull(proxyUsernameField) && !Util.isEmpty(connectionTuple.getString(proxyUsernameField)))
					witsmlConnection.setProxyUser(connectionTuple.getString(proxyUsernameField));
				if (proxyPasswordField != null && !connectionTuple.isNull(proxyPasswordField) && !Util.isEmpty(connectionTuple.getString(proxyPasswordField)))
					witsmlConnection.setProxyPass(decipher(connectionTuple.getString(proxyPasswordField), proxyPasswordField.getName()));
			}
			
			// Create SOAP Connection
			SOAPConnection soapConnection = soapConnectionFactory.createConnection();
		    // Create time is only measured when the caller passes a timing holder, which
		    // performSOAPAction does only with metrics on.
		    if (createRequestTimes != null) createRequestTimes.startCreate = System.currentTimeMillis();

		    SOAPMessage request = createSOAPRequest(tuple);
		    logSOAPMessage(request, true);
		    
		    if (createRequestTimes != null) createRequestTimes.endCreate = System.currentTimeMillis();
		    
			// Basic authentication sends username:password Base64-encoded from the platform
			// default charset; the header is added after the request has been built.
			if (witsmlConnection.isEnableAuth()) {
				request.getMimeHeaders().addHeader("Authorization", "Basic " + 
						Base64.getEncoder().encodeToString((witsmlConnection.getUsername() + ":" + witsmlConnection.getPassword()).getBytes()));
			}
			
			final Proxy proxy;
			// proxy stays null when no proxy is used; openConnection below only reads it when the
			// proxy is on.
			if (witsmlConnection.isUseProxy()) {
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(witsmlConnection.getProxyHost(), witsmlConnection.getProxyPort()));
			} else
				proxy = null;
			
			// Proxy credentials go through Authenticator.setDefault, which replaces the JVM-wide
			// default authenticator and leaves it in place after this call. Every later proxy
			// authentication request in the process is answered with these credentials until
			// another default is set; requests from servers get none.
			if (witsmlConnection.isUseProxy() && !Util.isEmpty(witsmlConnection.getProxyUser())) {
				Authenticator authenticator = new Authenticator() {
					public PasswordAuthentication getPasswordAuthentication() {
						if (getRequestorType() != RequestorType.PROXY)
							return null;
						return (new PasswordAuthentication(witsmlConnection.getProxyUser(), witsmlConnection.getProxyPass().toCharArray()));
					}
				};
				Authenticator.setDefault(authenticator);
			}

			// The custom handler is where the proxy and both timeouts get applied, since the SOAP
			// call only takes an endpoint URL. Each connection opens a fresh URL parsed from the
			// same string, through the proxy or directly.
			URL endpoint = new URL(null, witsmlConnection.getServiceURI(), new URLStreamHandler() {	
			    @Override
			    protected URLConnection openConnection(URL url) throws IOException {
			        URL clone = new URL(url.toString());
					URLConnection connection = witsmlConnection.isUseProxy() ? clone.openConnection(proxy) : clone.openConnection();
					connection.setConnectTimeout(witsmlConnection.getConnectTimeoutMS());
					connection.setReadTimeout(witsmlConnection.getReadTimeoutMS());
			        return connection;
			    }
			});
			// Blocks until the reply arrives or a timeout fires; the connection is closed only
			// after a successful call.
			SOAPMessage soapResponse = soapConnection.call(request, endpoint);
			soapConnection.close();

			logSOAPMessage(soapResponse, false);

			return soapResponse;
		} catch (Exception e) {
			// The input tuple's text goes into the status message only when the input schema is to
			// be included.
			String inputTupleStr = "";
			if (getIncludeInputSchemaInStatus() && tuple != null)
				inputTupleStr = tuple.toString(true);
			
			// A socket timeout is detected two cause levels down; its own message is then reported
			// in place of the wrapping exception's message.
			if (e.getCause() != null && e.getCause().getCause() != null && e.getCause().getCause() instanceof SocketTimeoutException) {
				Throwable innerCause = e.getCause().getCause();
				getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Request", inputTupleStr, 
						"Unable to process the request: " + innerCause.getMessage(), innerCause, tuple);
			} else if (getIncludeInputSchemaInStatus()) {
				// Otherwise the message joins the exception's message with the message of its
				// cause's cause, when one exists.
				getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Request", inputTupleStr, 
						"Unable to process the request: " + e.getMessage() + (e.getCause() != null && e.getCause().getCause() != null ? " : " + e.getCause().getCause().getMessage() : ""), e, tuple);
			} else {
				getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Request", inputTupleStr, 
						"Unable to process the request: " + e.getMessage() + (e.getCause() != null && e.getCause().getCause() != null ? " : " + e.getCause().getCause().getMessage() : ""), e);
			}
	        return null;
		}
	}

	/**
	 * Reads faultcode and faultstring from the first child of the body and reports them as an
	 * error; either value stays empty if its element is missing.
	 */
	protected void processFaultResponse(Tuple tuple, SOAPMessage soapResponse) {
		// process SOAP response
		try {
			SOAPPart soapPart = soapResponse.getSOAPPart();
			SOAPEnvelope envelope = soapPart.getEnvelope();
			SOAPBody body = envelope.getBody();
			
			String faultCode = "";
			String faultString = "";
			
			Iterator<?> iter = body.getChildElements();
			faultCode = "";
			faultString = "";
			// Only the first body child is inspected, and only its direct children are matched by
			// name.
			if (iter.hasNext()) {
				iter = ((SOAPElement)iter.next()).getChildElements();
				while (iter.hasNext()) {
					Node node = (Node)iter.next();
					if (node.getNodeName().equals("faultcode"))
						faultCode = node.getTextContent();
					if (node.getNodeName().equals("faultstring"))
						faultString = node.getTextContent();
				}
			}
			
			if (getIncludeInputSchemaInStatus()) {
				getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Request", "", "Unable to process the fault response from the server [" + faultCode + "]: " + faultString, tuple);
			} else {
				getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Request", "", "Unable to process the fault response from the server [" + faultCode + "]: " + faultString);
			}
		} catch (Exception e) {
			if (getIncludeInputSchemaInStatus()) {
				getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Request", "", "Unable to process the fault response from the server: " + e.getMessage(), e, tuple);
			} else {
				getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, "Request", "", "Unable to process the fault response from the server: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * The xsi prefix is declared here because createSOAPRequest writes literal xsi:type
	 * attributes; tns is bound to the version's message URI.
	 */
	protected SOAPEnvelope createSOAPEnvelope(SOAPPart soapPart, WITSMLVersion currentWitsmlVersion) throws SOAPException {
		SOAPEnvelope envelope = soapPart.getEnvelope();
		envelope.addNamespaceDeclaration("xsi","http://www.w3.org/2001/XMLSchema-instance");
		envelope.addNamespaceDeclaration("xsd","http://www.w3.org/2001/XMLSchema");
		envelope.addNamespaceDeclaration("types","http://www.witsml.org/wsdl/120/encodedTypes");
		envelope.addNamespaceDeclaration("tns",currentWitsmlVersion.getMessageURI());
		return envelope;
	}

	/**
	 * Whether the request is a write depends on whether this operator is a WriteBase. A new
	 * SimpleDateFormat is created on each call, so a bad pattern fails here for that tuple.
	 */
	public String getQueryXML(List<Tuple> tuples, Schema tupleSchema, String datetimeFormat, WITSMLVersion currentWitsmlVersion) throws StreamBaseException {
		return query.getQuery(this instanceof WriteBase, currentWitsmlVersion, tuples, tupleSchema, new SimpleDateFormat(datetimeFormat));
	}

	public abstract WitsmlQueryBase createQuery();

	/**
	 * Returns an empty list when the schema has no witsml field or the value is null; every list
	 * element is cast to Tuple.
	 */
	public List<Tuple> getWISTMLFromInputTuple(Tuple tuple) throws NullValueException, TupleException{
		List<Tuple> tuples = new ArrayList<Tuple>();
		
		if (inputSchema.hasField(FIELD_WITSML) && !tuple.isNull(FIELD_WITSML)) { 
			List<?> objectTuples = tuple.getList(FIELD_WITSML);
			for (Object objectTuple : objectTuples)
				tuples.add((Tuple)objectTuple);
		}
		return tuples;
	}

	/**
	 * Returns null when the connection field is missing from the schema or null in the tuple.
	 */
	public Tuple getConnectionFromInputTuple(Tuple tuple) throws NullValueException, TupleException{
		if (inputSchema.hasField(FIELD_CONNECTION) && !tuple.isNull(FIELD_CONNECTION)) { 
			return tuple.getTuple(FIELD_CONNECTION);
		}
		return null;
	}

	/**
	 * Builds the body element in the version's message namespace with prefix q1, holding
	 * WMLtypeIn, the query element and empty OptionsIn and CapabilitiesIn elements. The query XML
	 * is added as a text node, so it travels as an escaped string.
	 */
	public SOAPMessage createSOAPRequest(Tuple tuple, String mainElement, String readType, String queryType, String soapAction) throws Exception {
		MessageFactory messageFactory = MessageFactory.newInstance();
		SOAPMessage soapMessage = messageFactory.createMessage();

		SOAPPart soapPart = soapMessage.getSOAPPart();
		// The version is resolved per tuple so that the namespace, the query format and the
		// SOAPAction all match.
		WITSMLVersion currentWitsmlVersion = getWitsmlVersion(tuple);
		SOAPEnvelope envelope = createSOAPEnvelope(soapPart, currentWitsmlVersion);
		
		
		SOAPBody soapBody = envelope.getBody();
		SOAPElement element = soapBody.addChildElement(mainElement, "q1", currentWitsmlVersion.getMessageURI());
		SOAPElement elementWMLTypeIn = element.addChildElement("WMLtypeIn");
		elementWMLTypeIn.addAttribute(new QName("xsi:type"), "xsd:string");
		elementWMLTypeIn.addTextNode(readType);
		SOAPElement elementQueryIn = element.addChildElement(queryType);
		elementQueryIn.addAttribute(new QName("xsi:type"), "xsd:string");
		// Without a witsml field the query gets a null schema and an empty tuple list; the date
		// format is resolved again from the settings subtuple.
		String outputXML = getQueryXML(getWISTMLFromInputTuple(tuple), witsmlField == null ? null : witsmlField.getElementType().getSchema(), getCurrentDateTimeFormat(tuple), currentWitsmlVersion);
		if (logger.isDebugEnabled()) logger.debug("Request XML: \n" + outputXML);
		elementQueryIn.addTextNode(outputXML);
		SOAPElement elementOptionsIn = element.addChildElement("OptionsIn");
		elementOptionsIn.addAttribute(new QName("xsi:type"), "xsd:string");
		SOAPElement elementCapabilitiesIn = element.addChildElement("CapabilitiesIn");
		elementCapabilitiesIn.addAttribute(new QName("xsi:type"), "xsd:string");

		MimeHeaders headers = soapMessage.getMimeHeaders();
		// SOAPAction joins the version's action URI with the given action name.
		headers.addHeader("SOAPAction", currentWitsmlVersion.getActionURI() + soapAction);
		// saveChanges fixes the headers and content before the message is sent.
		soapMessage.saveChanges();
		
		return soapMessage;
	}
	
	/**
	 * The result element is matched by wmlsStoreResultType or "Result"; only a result code of 1
	 * counts as success, and a missing result leaves 0, which is treated as failure.
	 */
	protected void performSOAPAction(Tuple tuple, String wmlsStoreResponseType, String wmlsStoreResultType) {
		try{
			//Create PAT times to measure time to create the query and send the SOAP request
			CreateRequestTimes createRequestTimes = getEnableMetrics() ? new CreateRequestTimes() : null;
			long startSoap = getEnableMetrics() ? System.currentTimeMillis() : 0;
			SOAPMessage soapResponse = processSOAPRequest(tuple, createRequestTimes);
			long endSoap = getEnableMetrics() ? System.currentTimeMillis() : 0;
			// A null reply means processSOAPRequest has already reported the error, so nothing
			// more is sent.
			if (soapResponse == null) return;

			// process SOAP response
			long startParse = getEnableMetrics() ? System.currentTimeMillis() : 0;
			logSOAPMessage(soapResponse, false);

			SOAPBody body = soapResponse.getSOAPBody();
			WITSMLVersion currentWitsmlVersion = getWitsmlVersion(tuple);
			// The response element is first looked up in the message URI with a trailing slash,
			// then without one, so servers using either form are matched.
			Iterator<?> iter = body.getChildElements(new QName(currentWitsmlVersion.getMessageURI() + "/", wmlsStoreResponseType));
			if (iter == null || !iter.hasNext())
				iter = body.getChildElements(new QName(currentWitsmlVersion.getMessageURI(), wmlsStoreResponseType));
			
			int resultCode = 0;
			String xml = "";
			String suppMsgOut = "";
			
			if (iter.hasNext()) {
				iter = ((SOAPElement)iter.next()).getChildElements();
				while (iter.hasNext()) {
					Node node = (Node)iter.next();
					// A non-numeric result text makes parseInt throw, which the outer catch
					// reports as an error.
					if (node.getNodeName().equals(wmlsStoreResultType) || node.getNodeName().equals("Result"))
						resultCode = Integer.parseInt(node.getTextContent());
					else if (node.getNodeName().equals("XMLout"))
						xml = node.getTextContent();
					else if (node.getNodeName().equals("SuppMsgOut"))
						suppMsgOut = node.getTextContent();
				}
			}
			
			if (resultCode != 1) {
				if (getIncludeInputSchemaInStatus()) {
					logStatusManager.sendLogAndStatusOutput(LogLevel.ERROR, "Request", "", "Unable to process the request [" + resultCode + "]: " + suppMsgOut, tuple);
				} else {
					logStatusManager.sendLogAndStatusOutput(LogLevel.ERROR, "Request", "", "Unable to process the request [" + resultCode + "]: " + suppMsgOut);
				}
			}
			else {
				// A data tuple is sent only when the subclass has a data output port and a
				// converter; otherwise success is reported as "Action Complete".
				if (getDataOutPortNumber() >= 0 && xmlTuplePopulator != null) {
					Tuple outputTuple = getOutputSchema(getDataOutPortNumber()).createTuple();
					
					if (logger.isDebugEnabled()) logger.debug("Response XML:\n" + xml);
					
					xmlTuplePopulator.populateTuple(xml, outputTuple, this, 0);
					
					// The output schema must then have a passThrough tuple field matching the
					// input, or the set fails and is reported by the catch.
					if (getEnablePassthrough())
						outputTuple.setTuple(FIELD_PASS_THROUGH, tuple);

					postProcessOutputTuple(xml, outputTuple);
					
					long endParse = getEnableMetrics() ? System.currentTimeMillis(): 0;
				
					// Send time is the full request time minus the create time; for example, a
					// request from 1000 to 1250 with creation from 1002 to 1012 gives create 10
					// and send 240. Parse time runs from startParse to endParse.
					if (getEnableMetrics() && outputTuple.getSchema().hasField(FIELD_METRICS)) {
						Tuple metricsTuple = outputTuple.getAllocatedTuple(FIELD_METRICS);
						metricsTuple.setLong(FIELD_METRIC_CREATE_REQUEST_TIME_MS, createRequestTimes.endCreate - createRequestTimes.startCreate);
						metricsTuple.setLong(FIELD_METRIC_SEND_REQUEST_TIME_MS, endSoap - startSoap - metricsTuple.getLong(FIELD_METRIC_CREATE_REQUEST_TIME_MS));
						metricsTuple.setLong(FIELD_METRIC_PARSE_REQUEST_TIME_MS, endParse - startParse);
					}
					
					sendOutput(getDataOutPortNumber(), outputTuple);
				}
				else if (getIncludeInputSchemaInStatus()) {
					logStatusManager.sendLogAndStatusOutput(LogLevel.INFO, "Request", "", "Action Complete", tuple);
				} else {
					logStatusManager.sendLogAndStatusOutput(LogLevel.INFO, "Request", "", "Action Complete");
				}
			}
		} catch (Exception e) {
			if (getIncludeInputSchemaInStatus()) {
				logStatusManager.sendLogAndStatusOutput(LogLevel.ERROR, "Request", "", "Unable to process request: " + e.getMessage(), e, tuple);
			} else {
				logStatusManager.sendLogAndStatusOutput(LogLevel.ERROR, "Request", "", "Unable to process request: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Hook for subclasses to adjust the output tuple from the raw reply XML before metrics are
	 * added and the tuple is sent.
	 */
	protected void postProcessOutputTuple(String xml, Tuple outputTuple) {}

	/**
	 * Serializes and pretty-prints the message only when trace logging is on, so the cost is paid
	 * only then.
	 */
	protected void logSOAPMessage(SOAPMessage soapResponse, boolean req) throws SOAPException, IOException {
		if (logger.isTraceEnabled()) {
			ByteArrayOutputStream boas = new ByteArrayOutputStream();
			soapResponse.writeTo(boas);
			logger.trace("SOAP " + (req ? "Request:\n" : "Response:\n") + prettyPrintXML(boas.toString()));
		}
	}

	// Parameter Get/Set methods
	public String getServiceURI() {
		return serviceURI;
	}

	public void setServiceURI(String serviceURI) {
		this.serviceURI = serviceURI;
	}

	public boolean getEnableAuthentication() {
		return enableAuthentication;
	}

	public void setEnableAuthentication(boolean enableAuthentication) {
		this.enableAuthentication = enableAuthentication;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public boolean shouldEnableUsername() {
		return enableAuthentication;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean shouldEnablePassword() {
		return enableAuthentication;
	}

	public boolean getUseProxy() {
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
	
	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public boolean shouldEnableProxyUser() {
		return useProxy;
	}
	
	public String getProxyPass() {
		return proxyPass;
	}

	public void setProxyPass(String proxyPass) {
		this.proxyPass = proxyPass;
	}

	public boolean shouldEnableProxyPass() {
		return useProxy;
	}
	
	public int getReadTimeoutMS() {
		return readTimeoutMS;
	}

	public void setReadTimeoutMS(int readTimeoutMS) {
		this.readTimeoutMS = readTimeoutMS;
	}

	public int getConnectTimeoutMS() {
		return connectTimeoutMS;
	}

	public void setConnectTimeoutMS(int connectTimeoutMS) {
		this.connectTimeoutMS = connectTimeoutMS;
	}

	public String getWitsmlDateFormat() {
		return witsmlDateFormat;
	}

	public void setWitsmlDateFormat(String witsmlDateFormat) {
		this.witsmlDateFormat = witsmlDateFormat;
	}
	
	public WITSMLVersion getWitsmlVersion() {
		return witsmlVersion;
	}

	public void setWitsmlVersion(WITSMLVersion witsmlVersion) {
		this.witsmlVersion = witsmlVersion;
	}
	
	public boolean getEnableMetrics(){
		return enableMetrics;
	}

	public void setEnableMetrics(boolean enableMetrics){
		this.enableMetrics = enableMetrics;
	}

	public boolean getEnablePassthrough(){	return enablePassthrough; }

	public void setEnablePassthrough(boolean enablePT){	enablePassthrough = enablePT; }

	public boolean getEnableStatusPort() {
		return enableStatusPort;
	}
	public void setEnableStatusPort(boolean enableStatusPort) {
		this.enableStatusPort = enableStatusPort;
	}
	
	public boolean getIncludeInputSchemaInStatus() {
		return includeInputSchemaInStatus;
	}
	public void setIncludeInputSchemaInStatus(boolean includeInputSchemaInStatus) {
		this.includeInputSchemaInStatus = includeInputSchemaInStatus;
	}
	
	public LogLevel getLogLevel() {
		return logLevel;
	}
	public void setLogLevel(LogLevel level) {
		this.logLevel = level;
	}
	
	public LogLevel getXmlLogLevel() {
		return xmlLogLevel;
	}
	public void setXmlLogLevel(LogLevel xmlLogLevel) {
		this.xmlLogLevel = xmlLogLevel;
	}
	
	public LogStatusManager getLogStatusManager() {
		return logStatusManager;
	}
	
	/**
	 * Millisecond timestamps set by processSOAPRequest around request creation.
	 */
	private class CreateRequestTimes {
		public long startCreate;
		public long endCreate;
	}
	
	private String getDecryptedPassword() {
		return decryptedPassword;
	}
	
	private String getDecryptedProxyPass() {
		return decryptedProxyPass;
	}
	
	/**
	 * Null or blank values come back unchanged. A deciphering failure is logged and the value is
	 * returned unchanged, so it is then used as given.
	 */
	private final String decipher(String val, String prop) {
		if (val == null || val.trim().isEmpty()) {
			return val;
		}
		try {
			return MasterSecretManager.getInstance().decryptIfNeeded(val);
		} catch (SecurityRuntimeException e) {
			logger.error(String.format("Error deciphering %s string: %s", prop, e.getMessage()), e);
			return val;
		} 
	}
}
