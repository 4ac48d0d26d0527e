/*
 * Takes response tuples from one input port and passes each one to the web server object that
 * holds the matching pending request. In typecheck, it checks that each configured field name
 * exists in the input schema with the required type. When the data field is a tuple, it also
 * builds one response data transformer per accept-type regex, each with its own settings taken
 * from class-prefixed keys. At run time, processTuple reads the request id, looks up the WebServer
 * for that id in a shared instance, and calls processWebResponse with this adapter and the tuple.
 * The IWebServerResponseAdapter methods below read data, status code, content type, headers and
 * cookies out of a tuple. The transformer map and the per-transformer settings are only filled
 * once typecheck has run.
 */
package com.melnodor.sb.adapter.webserver.output;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.webserver.common.AdapterCookie;
import com.melnodor.sb.adapter.webserver.common.IWebServerResponseAdapter;
import com.melnodor.sb.adapter.webserver.common.WebServer;
import com.melnodor.sb.adapter.webserver.common.WebServerSharedInstance;
import com.melnodor.sb.adapter.webserver.data.IResponseDataTransformer;
import com.melnodor.sb.adapter.webserver.data.ResponseDataTransformerFactory;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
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

import org.slf4j.Logger;

public class WebServerResponse extends OutputAdapter implements IWebServerResponseAdapter, Parameterizable, Comparable<IWebServerResponseAdapter> {

	/**
	 * The cookie tuple has exactly nine fields when fully specified; typecheck and
	 * getCookiesFromTuple treat a tuple of this width as carrying all optional attributes.
	 */
	private static final int COOKIE_MAX_FIELDS = 9;
	/**
	 * Positions of each attribute inside a cookie tuple, in the same order createCookieSchema
	 * declares them: name and value first, then the optional maxAge, then the six extended
	 * attributes.
	 */
	private static final int COOKIE_NAME_FIELD = 0;
	private static final int COOKIE_VALUE_FIELD = 1;
	private static final int COOKIE_MAX_AGE_FIELD = 2;
	private static final int COOKIE_COMMENT_FIELD = 3;
	private static final int COOKIE_DOMAIN_FIELD = 4;
	private static final int COOKIE_HTTP_ONLY_FIELD = 5;
	private static final int COOKIE_PATH_FIELD = 6;
	private static final int COOKIE_SECURE_FIELD = 7;
	private static final int COOKIE_VERSION_FIELD = 8;

	/**
	 * The only input port read by typecheck and the schema lookups; it is a mutable static, so
	 * changing it affects every instance.
	 */
	public static short DATA_INPUT_PORT = 0;

	public static final long serialVersionUID = 1407423181805L;

	private Logger logger;
	protected Operator.LogLevel logLevel = Operator.LogLevel.INFO;

	private String displayName = "TIBCO StreamBase Web Server Response Adapter";
	/**
	 * Names of input fields read from each response tuple; an empty string means the feature is
	 * not used, except for the request id, which typecheck requires.
	 */
	private String requestIdField = "RequestId";
	private String dataField = "Data";
	private String httpHeadersField = "";
	private String statusCodeField = "";
	private String contentTypeField = "";
	private String cookiesField = "";

	/**
	 * Headers configured as properties; setDefaultHeaders adds into this map, and
	 * getDefaultHeadersMap hands out the live map.
	 */
	private Map<String, String> defaultHeaders = new HashMap<String, String>();
	/**
	 * Keyed by the accept-type regex and filled by typecheckResponseTransformers, so it is empty
	 * until typecheck has run with a tuple data field.
	 */
	private Map<String, IResponseDataTransformer> responseDataTransformers = new LinkedHashMap<String, IResponseDataTransformer>();
	/**
	 * Maps an accept-type regex to a transformer class name; as a LinkedHashMap, the default keeps
	 * its insertion order during iteration.
	 */
	private Map<String, String> responseDataTransformerAcceptTypeMap = new LinkedHashMap<String, String>();
	/**
	 * Flat settings whose keys are prefixed with a transformer's simple class name and a dot, for
	 * example "JSONResponseDataTransformer.x".
	 */
	private Map<String, String> responseDataTransformerSettings = new HashMap<String, String>();
	/**
	 * Settings split per transformer, keyed by simple class name with the prefix stripped from
	 * each key.
	 */
	private Map<String, HashMap<String, String>> responseDataTransformerSettingsPerTransformer = new HashMap<String, HashMap<String, String>>();

	public WebServerResponse() {
		logger = getLogger();
		setPortHints(1, 0);
		setDisplayName(displayName);
		setShortDisplayName(this.getClass().getSimpleName());
		setDisplayDescription("The Web Server Response Adapter allows the system to handle HTTP and web socket requests from a client, this adapter should be used along side the Web Server Request Adapter.");

		// The specific json and xml patterns are inserted before the catch-all ".*", so they come
		// first when the map is iterated; ".*" matches any accept string, including an empty one.
		responseDataTransformerAcceptTypeMap.put(".*json.*", "com.melnodor.sb.adapter.webserver.data.JSONResponseDataTransformer");
		responseDataTransformerAcceptTypeMap.put(".*xml.*", "com.melnodor.sb.adapter.webserver.data.XMLResponseDataTransformer");
		responseDataTransformerAcceptTypeMap.put(".*", "com.melnodor.sb.adapter.webserver.data.JSONResponseDataTransformer");
	}

	public String[] getSearchKeywords() {
		return new String[]{"web", "output", "http", "rest"};
	}

	@Override
	public String getAdapterName() {
		return getName();
	}

	public URL getIconResource(IconKind iconType) {
		switch (iconType) {
		case CANVAS_OVERLAY_ICON:
			return this.getClass().getResource("web_server_response_adapter_48x48.png");
		case PALETTE_ICON_LARGE:
			return this.getClass().getResource("web_server_response_adapter_32x32.png");
		case PALETTE_ICON_SMALL:
			return this.getClass().getResource("web_server_response_adapter_16x16.png");
		default:
			return null;
		}
	}

	/**
	 * Throws on the first field that fails its check. Request id is mandatory and must be a
	 * string; data is optional but must be string, blob or tuple; headers, status code, content
	 * type and cookies are checked only when their field name is non-empty.
	 */
	public void typecheck() throws TypecheckException {
		try {
			// Check the request Id field
			if (Util.isEmpty(requestIdField) || !getInputSchema(DATA_INPUT_PORT).hasField(requestIdField) || getInputSchema(DATA_INPUT_PORT).getField(requestIdField).getCompleteDataType() != CompleteDataType.forString())
				throw new PropertyTypecheckException(this, "RequestIdField", String.format("The %s field must have a value and the field must exist in the incoming control tuple and its type must be String.", "Request Id Field Name"));

			if (!Util.isEmpty(dataField) && (!getInputSchema(DATA_INPUT_PORT).hasField(dataField) || (!getInputSchema(DATA_INPUT_PORT).getField(dataField).getDataType().equals(DataType.STRING) && !getInputSchema(DATA_INPUT_PORT).getField(dataField).getDataType().equals(DataType.BLOB) && !getInputSchema(DATA_INPUT_PORT).getField(dataField).getDataType().equals(DataType.TUPLE))))
				throw new PropertyTypecheckException(this, "DataField", String.format("The %s field must exist in the incoming tuple and have a data type of string, blob, or tuple.", "Data Field Name"));

			// Headers must be a list of tuples with exactly two string fields, read later by
			// position as key then value.
			if (!Util.isEmpty(httpHeadersField)) {
				String httpHeadersFieldError = String.format("If the %s field exists in the incoming tuple it must have a type of list<tuple<string,string>>.", "Http Headers Field Name");

				Schema dataSchema = getInputSchema(DATA_INPUT_PORT);
				if (!dataSchema.hasField(httpHeadersField))
					throw new PropertyTypecheckException(this, "HttpHeadersField", httpHeadersFieldError);

				Schema.Field headersField = dataSchema.getField(httpHeadersField);
				if (headersField.getDataType() != DataType.LIST || headersField.getCompleteDataType().getElementType().getDataType() != DataType.TUPLE)
					throw new PropertyTypecheckException(this, "HttpHeadersField", httpHeadersFieldError);

				Schema subSchema = headersField.getCompleteDataType().getElementType().getSchema();
				if (subSchema.getFieldCount() != 2 || subSchema.getField(0).getDataType() != DataType.STRING || subSchema.getField(1).getDataType() != DataType.STRING)
					throw new PropertyTypecheckException(this, "HttpHeadersField", httpHeadersFieldError);
			}

			if (!Util.isEmpty(statusCodeField) && (!getInputSchema(DATA_INPUT_PORT).hasField(statusCodeField) || getInputSchema(DATA_INPUT_PORT).getField(statusCodeField).getCompleteDataType() != CompleteDataType.forInt()))
				throw new PropertyTypecheckException(this, "StatusCodeField", String.format("If the %s field exists in the incoming tuple it must have a type of int.", "Status Code Field Name"));

			if (!Util.isEmpty(contentTypeField) && (!getInputSchema(DATA_INPUT_PORT).hasField(contentTypeField) || getInputSchema(DATA_INPUT_PORT).getField(contentTypeField).getCompleteDataType() != CompleteDataType.forString()))
				throw new PropertyTypecheckException(this, "ContentTypeField", String.format("If the %s field exists in the incoming tuple it must have a type of string.", "Content Type Field Name"));

			// Three cookie layouts are accepted: two fields (name, value), three fields (adding an
			// int maxAge), or all nine. For example, a four-field tuple fails, because any count
			// above three must equal COOKIE_MAX_FIELDS.
			if (!Util.isEmpty(cookiesField)) {
				String httpHeadersFieldError = String.format("If the %s field exists in the incoming tuple it must have a type of list<tuple<sting name,string value>>, or list<tuple<sting name,string value, int maxAge>>, or list<tuple<sting name,string value,int maxAge,string comment,string domain,boolean httpOnly,string path,boolean secure,int version>>.", "Cookies Field Name");

				Schema dataSchema = getInputSchema(DATA_INPUT_PORT);
				if (!dataSchema.hasField(cookiesField))
					throw new PropertyTypecheckException(this, "CookiesField", httpHeadersFieldError);

				Schema.Field headersField = dataSchema.getField(cookiesField);
				if (headersField.getDataType() != DataType.LIST || headersField.getCompleteDataType().getElementType().getDataType() != DataType.TUPLE)
					throw new PropertyTypecheckException(this, "CookiesField", httpHeadersFieldError);

				Schema subSchema = headersField.getCompleteDataType().getElementType().getSchema();
				// Must have name/value pair at a minimum
				if (subSchema.getFieldCount() < 2 || subSchema.getField(COOKIE_NAME_FIELD).getDataType() != DataType.STRING || subSchema.getField(COOKIE_VALUE_FIELD).getDataType() != DataType.STRING)
					throw new PropertyTypecheckException(this, "CookiesField", httpHeadersFieldError);

				// With exactly three fields, only the maxAge position needs checking; the name and
				// value positions were already checked above.
				if (subSchema.getFieldCount() == 3 && subSchema.getField(COOKIE_MAX_AGE_FIELD).getDataType() != DataType.INT)
					throw new PropertyTypecheckException(this, "CookiesField", httpHeadersFieldError);

				// The first clause rejects widths between four and eight; the second checks the
				// type of every extended attribute for the nine-field layout.
				if ((subSchema.getFieldCount() > 3 && subSchema.getFieldCount() != COOKIE_MAX_FIELDS) || (subSchema.getFieldCount() > 3 && (subSchema.getField(COOKIE_MAX_AGE_FIELD).getDataType() != DataType.INT || subSchema.getField(COOKIE_COMMENT_FIELD).getDataType() != DataType.STRING || subSchema.getField(COOKIE_DOMAIN_FIELD).getDataType() != DataType.STRING || subSchema.getField(COOKIE_HTTP_ONLY_FIELD).getDataType() != DataType.BOOL || subSchema.getField(COOKIE_PATH_FIELD).getDataType() != DataType.STRING || subSchema.getField(COOKIE_SECURE_FIELD).getDataType() != DataType.BOOL || subSchema.getField(COOKIE_VERSION_FIELD).getDataType() != DataType.INT)))
					throw new PropertyTypecheckException(this, "CookiesField", httpHeadersFieldError);
			}

		} catch (TupleException t) {
		}

		// Runs outside the try, so its own TypecheckExceptions reach the caller directly.
		typecheckResponseTransformers();
	}

	/**
	 * Builds the transformer for each accept-type entry and validates its settings against the
	 * schema of the tuple-typed data field. Entries are processed in map iteration order, and the
	 * first bad entry stops the loop with an error naming that entry's transformer class.
	 */
	protected void typecheckResponseTransformers() throws TypecheckException {

		// Data transformers are only checked when the data field carries a tuple
		try {
			// String or blob data goes out without a transformer, so there is nothing to build or
			// validate.
			if (Util.isEmpty(getDataField()) || !getInputSchema(DATA_INPUT_PORT).hasField(getDataField()) || !getInputSchema(DATA_INPUT_PORT).getField(getDataField()).getDataType().equals(DataType.TUPLE)) {
				return;
			}
		} catch (TupleException e1) {
			throw new PropertyTypecheckException(this, "DataField", "Error checking data input field");
		}

		// Holds the current entry's class name so that the regex and creation errors can name the
		// transformer that failed.
		String errorTransformer = "";
		for (Map.Entry<String, String> entry : responseDataTransformerAcceptTypeMap.entrySet()) {
			errorTransformer = entry.getValue();
			if (Util.isEmpty(entry.getValue()))
				throw new PropertyTypecheckException(this, "responseDataTransformerAcceptTypeMap", "If the Data Transformer field must have a value");

			if (Util.isEmpty(entry.getKey()))
				throw new PropertyTypecheckException(this, "responseDataTransformerAcceptTypeMap", "If the Accept Type Regex field must have a value.  Using '.*' will match all even if there is no accept type header available.");

			try {
				// Compiled only to reject a malformed regex at typecheck time; the compiled
				// pattern is discarded.
				Pattern.compile(entry.getKey());
			} catch (PatternSyntaxException ex) {
				throw new PropertyTypecheckException(this, "responseDataTransformerAcceptTypeMap", "Error compiling the accept type regex for '" + errorTransformer + "': " + ex.getMessage(), ex);
			}

			try {
				IResponseDataTransformer responseDataTransformer = ResponseDataTransformerFactory.create(entry.getValue());
				// The settings must be split out before validateSettings, because validation looks
				// them up by the transformer's simple class name.
				addResponseDataTransformerSettingsToMap(responseDataTransformer);
				responseDataTransformer.validateSettings(responseDataTransformerSettingsPerTransformer.get(responseDataTransformer.getClass().getSimpleName()), getInputSchema(DATA_INPUT_PORT).getField(getDataField()).getSchema());
				// If two regexes name the same class, each gets its own instance, while both share
				// the one settings entry under that class name.
				responseDataTransformers.put(entry.getKey(), responseDataTransformer);
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | TupleException e) {
				throw new PropertyTypecheckException(this, "responseDataTransformerAcceptTypeMap", "Error creating response transformer '" + errorTransformer + "': " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Collects the flat settings whose key starts with the transformer's simple class name plus a
	 * dot, and strips that prefix. For example, "XMLResponseDataTransformer.root" → "root" for an
	 * XMLResponseDataTransformer. The stored map replaces any earlier one for the same class.
	 */
	protected void addResponseDataTransformerSettingsToMap(IResponseDataTransformer responseDataTransformer) {
		String className = responseDataTransformer.getClass().getSimpleName();
		HashMap<String, String> settings = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : responseDataTransformerSettings.entrySet()) {
			if (entry.getKey().startsWith(className + ".")) {
				settings.put(entry.getKey().replace(className + ".", ""), entry.getValue());
			}
		}

		responseDataTransformerSettingsPerTransformer.put(responseDataTransformer.getClass()
				.getSimpleName(), settings);
	}

	/**
	 * The full nine-field cookie layout, in COOKIE_* index order. A non-empty mainName gets a
	 * suffix, so "WebServerResponse" becomes "WebServerResponseCookieSchema"; an empty mainName
	 * gives an empty schema name.
	 */
	private Schema createCookieSchema(String mainName) {
		return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "CookieSchema"),
				new Schema.Field("Name", CompleteDataType.forString()),
				new Schema.Field("Value", CompleteDataType.forString()),
				new Schema.Field("MaxAge", CompleteDataType.forInt()),
				new Schema.Field("Comment", CompleteDataType.forString()),
				new Schema.Field("Domain", CompleteDataType.forString()),
				new Schema.Field("HttpOnly", CompleteDataType.forBoolean()),
				new Schema.Field("Path", CompleteDataType.forString()),
				new Schema.Field("Secure", CompleteDataType.forBoolean()),
				new Schema.Field("Version", CompleteDataType.forInt()));
	}

	/**
	 * Wraps the cookie tuple schema in a single list field, the shape typecheck expects for the
	 * cookies field.
	 */
	private Schema createCookieListSchema(String mainName) {
		return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "CookiesSchema"),
				new Schema.Field("Cookies",  CompleteDataType.forList(CompleteDataType.forTuple(createCookieSchema(mainName)))));
	}

	/**
	 * Two string fields, key then value, matching the two-field layout typecheck requires for
	 * headers.
	 */
	private Schema createHttpHeaderSchema(String mainName) {
		return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "HttpHeaderSchema"),
				new Schema.Field("Key", CompleteDataType.forString()),
				new Schema.Field("Value", CompleteDataType.forString()));
	}

	private Schema createHttpHeaderListSchema(String mainName) {
		return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "HttpHeadersSchema"),
				new Schema.Field("HttpHeaders",  CompleteDataType.forList(CompleteDataType.forTuple(createHttpHeaderSchema(mainName)))));
	}

	/**
	 * Offers the cookie and header element schemas plus their list wrappers; an empty name falls
	 * back to "WebServerResponse", so every proposed schema gets a suffixed name.
	 */
	public Schema[] getProposedInputSchemas(String mainName) {
		if (Util.isEmpty(mainName))
			mainName = "WebServerResponse";

		return new Schema[] {
				createCookieSchema(mainName),
				createCookieListSchema(mainName),
				createHttpHeaderSchema(mainName),
				createHttpHeaderListSchema(mainName)
		};
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();

		logger = AdapterUtil.getLogger(this, getLogLevel());
	}

	@Override
	public void resume() throws StreamBaseException {
	}

	public void shutdown(){
	}

	@Override
	public String getRequestIdFromResponseTuple(Tuple responseTuple) {
		Exception failEx = null;
		if (!Util.isEmpty(getRequestIdField()) && responseTuple.getSchema().hasField(getRequestIdField())) {
			try {
				if (!responseTuple.isNull(getRequestIdField()))
					return responseTuple.getString(getRequestIdField());
			} catch (NullValueException e) {
				failEx = e;
			} catch (TupleException e) {
				failEx = e;
			}
			getLogger().warn("Unable to get the request Id for the incoming tuple", failEx);
		}
		return "";
	}

	@Override
	public DataType getDataTypeFromResponseTuple(Tuple responseTuple) {
		Schema schema = responseTuple.getSchema();
		if (!Util.isEmpty(getDataField()) && schema.hasField(getDataField())) {
			try {
				return schema.getField(getDataField()).getDataType();
			} catch (TupleException e) {

			}
		}
		return null;

	}

	@Override
	public String getStringDataFromResponseTuple(Tuple responseTuple) {
		if (!Util.isEmpty(getDataField()) && responseTuple.getSchema().hasField(getDataField())) {
			try {
				if (responseTuple.isNull(getDataField()))
					return "";

				return responseTuple.getString(getDataField());
			} catch (NullValueException e) {
				getLogger().warn("Unable to get the data to send from the incoming tuple", e);
			} catch (TupleException e) {
				getLogger().warn("Unable to get the data to send from the incoming tuple", e);
			}
		}
		return "";
	}

	@Override
	public byte[] getBinaryDataFromResponseTuple(Tuple responseTuple) {
		if (!Util.isEmpty(getDataField()) && responseTuple.getSchema().hasField(getDataField())) {
			try {
				if (responseTuple.isNull(getDataField()))
					return null;

				return responseTuple.getBlobBuffer(getDataField()).array();
			} catch (NullValueException e) {
				getLogger().warn("Unable to get the binary data to send from the incoming tuple", e);
			} catch (TupleException e) {
				getLogger().warn("Unable to get the binary data to send from the incoming tuple", e);
			}
		}
		return null;
	}

	@Override
	public Integer getWebServerStatusCode(Tuple responseTuple) {
		if (!Util.isEmpty(getStatusCodeField()) && responseTuple.getSchema().hasField(getStatusCodeField())) {
			try {
				if (responseTuple.isNull(getStatusCodeField()))
					return null;

				return responseTuple.getInt(getStatusCodeField());
			} catch (NullValueException e) {
				getLogger().warn("Unable to get the status code to use from the incoming tuple", e);
			} catch (TupleException e) {
				getLogger().warn("Unable to get the status code to use from the incoming tuple", e);
			}
		}
		return null;
	}

	@Override
	public String getContentType(Tuple responseTuple) {
		if (!Util.isEmpty(getContentTypeField()) && responseTuple.getSchema().hasField(getContentTypeField())) {
			try {
				if (responseTuple.isNull(getContentTypeField()) || Util.isEmpty(responseTuple.getString(getContentTypeField())))
					return null;

				return responseTuple.getString(getContentTypeField());
			} catch (NullValueException e) {
				getLogger().warn("Unable to get the content-type to use from the incoming tuple", e);
			} catch (TupleException e) {
				getLogger().warn("Unable to get the content-type to use from the incoming tuple", e);
			}
		}
		return null;
	}

	@Override
	public Map<String, String> getExtraHttpHeadersFromTuple(Tuple responseTuple) {
		if (!Util.isEmpty(getHttpHeadersField()) && responseTuple.getSchema().hasField(getHttpHeadersField())) {
			try {
				if (responseTuple.isNull(getHttpHeadersField()))
					return null;

				Map<String, String> headers = new HashMap<String, String>();
				// The elements are read by position (0 = key, 1 = value), relying on the
				// two-string layout that typecheck enforces.
				List<?> extraHeaders = responseTuple.getList(getHttpHeadersField());
				for (Object objHeader : extraHeaders) {
					if (objHeader == null) {
						continue;
					}

					Tuple extraHeaderTuple = (Tuple)objHeader;
					String key = extraHeaderTuple.isNull(0) ? "" : extraHeaderTuple.getString(0);
					String value = extraHeaderTuple.isNull(1) ? "" : extraHeaderTuple.getString(1);
					headers.put(key, value);
				}
				return headers;

			} catch (NullValueException e) {
				getLogger().warn("Unable process the extra http headers from the incoming tuple", e);
			} catch (TupleException e) {
				getLogger().warn("Unable process the extra http headers from the incoming tuple", e);
			}
		}
		return null;
	}

	@Override
	public ArrayList<AdapterCookie> getCookiesFromTuple(Tuple responseTuple) {
		if (!Util.isEmpty(getCookiesField()) && responseTuple.getSchema().hasField(getCookiesField())) {
			try {
				if (responseTuple.isNull(getCookiesField()))
					return null;

				ArrayList<AdapterCookie> cookies = new ArrayList<AdapterCookie>();
				List<?> extraCookies = (List<?>)responseTuple.getList(getCookiesField());
				for (Object objCookie : extraCookies) {
					if (objCookie == null) {
						continue;
					}

					Tuple extraCookieTuple = (Tuple)objCookie;
					String key = extraCookieTuple.isNull(COOKIE_NAME_FIELD) ? "" : extraCookieTuple.getString(COOKIE_NAME_FIELD);
					String value = extraCookieTuple.isNull(COOKIE_VALUE_FIELD) ? "" : extraCookieTuple.getString(COOKIE_VALUE_FIELD);

					Integer maxAge = null;
					// Any width above two carries maxAge at index 2. Under typecheck's rules that
					// means the three-field or nine-field layout.
					if (extraCookieTuple.getSchema().fields().size() > 2)
						maxAge = extraCookieTuple.isNull(COOKIE_MAX_AGE_FIELD) ? null : extraCookieTuple.getInt(COOKIE_MAX_AGE_FIELD);

					String comment = null;
					String domain = null;
					Boolean httpOnly = null;
					String path = null;
					Boolean secure = null;
					Integer version = null;

					// The extended attributes are read only from a full nine-field tuple; a
					// three-field tuple leaves them null.
					if (extraCookieTuple.getSchema().fields().size() == COOKIE_MAX_FIELDS) {
						comment = extraCookieTuple.isNull(COOKIE_COMMENT_FIELD) ? null : extraCookieTuple.getString(COOKIE_COMMENT_FIELD);
						domain = extraCookieTuple.isNull(COOKIE_DOMAIN_FIELD) ? null : extraCookieTuple.getString(COOKIE_DOMAIN_FIELD);
						httpOnly = extraCookieTuple.isNull(COOKIE_HTTP_ONLY_FIELD) ? null : extraCookieTuple.getBoolean(COOKIE_HTTP_ONLY_FIELD);
						path = extraCookieTuple.isNull(COOKIE_PATH_FIELD) ? null : extraCookieTuple.getString(COOKIE_PATH_FIELD);
						secure = extraCookieTuple.isNull(COOKIE_SECURE_FIELD) ? null : extraCookieTuple.getBoolean(COOKIE_SECURE_FIELD);
						version = extraCookieTuple.isNull(COOKIE_VERSION_FIELD) ? null : extraCookieTuple.getInt(COOKIE_VERSION_FIELD);
					}
					cookies.add(new AdapterCookie(key, value, maxAge, comment, domain, httpOnly, path, secure, version));
				}
				return cookies;

			} catch (NullValueException e) {
				getLogger().warn("Unable process the extra cookies from the incoming tuple", e);
			} catch (TupleException e) {
				getLogger().warn("Unable process the extra cookies from the incoming tuple", e);
			}
		}
		return null;
	}

	/**
	 * Drops the tuple without logging when no request id can be read. Otherwise it finds the
	 * WebServer registered for that id under a fixed shared-object key and lets it handle the
	 * tuple.
	 */
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		String requestId = getRequestIdFromResponseTuple(tuple);
		if (!Util.isEmpty(requestId)) {

			WebServer webServer = ((WebServerSharedInstance)getRuntimeEnvironment().getSharedObjectManager().getSharedObject("704B6BAD-3690-4DFF-9229-3040127B0ADD")).get(requestId);

			// No server for the id means the request is unknown here or has already been completed
			// and removed; the tuple is logged and discarded.
			if (webServer == null) {
				logger.error(String.format("Unable to find linked web server request adapter for requestid %s, the incoming tuple will not be processed", requestId));
				return;
			}

			// When processWebResponse returns true, the id's entry is removed, so any later tuple
			// with the same id takes the not-found path above.
			if (webServer.processWebResponse(this, requestId, tuple))
				((WebServerSharedInstance)getRuntimeEnvironment().getSharedObjectManager().getSharedObject("704B6BAD-3690-4DFF-9229-3040127B0ADD")).remove(requestId);
		}
	}

	@Override
	public String getRequestIdField() {
		return requestIdField;
	}

	public void setRequestIdField(String requestIdField) {
		this.requestIdField = requestIdField;
	}

	@Override
	public String getDataField() {
		return dataField;
	}

	public void setDataField(String dataField) {
		this.dataField = dataField;
	}

	@Override
	public String getHttpHeadersField() {
		return httpHeadersField;
	}

	public void setHttpHeadersField(String httpHeadersField) {
		this.httpHeadersField = httpHeadersField;
	}

	@Override
	public String getStatusCodeField() {
		return statusCodeField;
	}

	public void setStatusCodeField(String statusCodeField) {
		this.statusCodeField = statusCodeField;
	}

	public String getContentTypeField() {
		return contentTypeField;
	}

	public void setContentTypeField(String contentTypeField) {
		this.contentTypeField = contentTypeField;
	}

	public String getCookiesField() {
		return cookiesField;
	}

	public void setCookiesField(String cookiesField) {
		this.cookiesField = cookiesField;
	}

	@Override
	public Map<String, String> getDefaultHeadersMap() {
		return defaultHeaders;
	}

	/**
	 * Flattens the map into n rows of key and value for the property editor; the row order follows
	 * HashMap iteration and is not stable.
	 */
	public String[][] getDefaultHeaders() {
		String[][] headers = new String[defaultHeaders.size()][2];
		int position = 0;
		for (Map.Entry<String, String> kvp : defaultHeaders.entrySet()) {
			headers[position][0] = kvp.getKey();
			headers[position][1] = kvp.getValue();
			position++;
		}
		return headers;
	}

	/**
	 * Adds each row into the existing map without clearing it, so keys not present in the array
	 * stay; a repeated key keeps the last row's value. A null array is ignored.
	 */
	public void setDefaultHeaders(String[][] defaultHeaders) {
		if (defaultHeaders != null) {
			for (int x = 0; x < defaultHeaders.length; x++) {
				this.defaultHeaders.put(defaultHeaders[x][0], defaultHeaders[x][1]);
			}
		}
	}

	public Map<String, String> getResponseDataTransformerAcceptTypeMap() {
		return responseDataTransformerAcceptTypeMap;
	}

	public void setResponseDataTransformerAcceptTypeMap(Map<String, String> responseDataTransformerContentTypeMap) {
		// Replaces the default accept-type map as a whole; typecheck then iterates the new map in
		// that map's own order.
		this.responseDataTransformerAcceptTypeMap = responseDataTransformerContentTypeMap;
	}

	@Override
	public Map<String, String> getResponseDataTransformerSettings(String name) {
		return responseDataTransformerSettingsPerTransformer.get(name);
	}

	public Map<String, String> getResponseDataTransformerSettings() {
		return responseDataTransformerSettings;
	}

	public void setResponseDataTransformerSettings(Map<String, String> responseDataTransformerSettings) {
		this.responseDataTransformerSettings = responseDataTransformerSettings;
	}

	@Override
	public Map<String, IResponseDataTransformer> getResponseDataTransformers() {
		return responseDataTransformers;
	}

	public Operator.LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Operator.LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public int compareTo(IWebServerResponseAdapter adapter) {
		return Integer.compare(this.hashCode(), adapter.hashCode());
	}
}
