package com.melnodor.sb.adapter.httpclient;

import com.melnodor.org.apache.commons.io.IOUtils;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ChunkedInput;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.logging.LoggingFeature.Verbosity;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.glassfish.jersey.media.multipart.file.StreamDataBodyPart;
import org.glassfish.jersey.media.sse.EventListener;
import org.glassfish.jersey.media.sse.EventSource;
import org.glassfish.jersey.media.sse.InboundEvent;
import org.glassfish.jersey.media.sse.SseFeature;
import org.glassfish.jersey.uri.UriComponent;
import org.glassfish.jersey.uri.UriComponent.Type;
import org.slf4j.Logger;

/**
 * The HTTP Client adapter takes input tuples containing information to perform
 * a HTTP request using various request methods, request types or connection
 * types (e.g., GET POST, and server-sent events), and outputs the response to
 * that query as tuples as well. As each input may contain the URL to query, a
 * single instance of the adapter is capable of querying multiple endpoints at
 * the same time.
 */
@SuppressWarnings("nls")
public class HTTPClient extends InputAdapter implements Parameterizable,
  Runnable {

  public static final String FIELD_INPUT_TUPLE = "inputTuple";

  public static final String FIELD_COMMAND = "command";

  public static final String FIELD_URL = "url";

  public static final String FIELD_SETTINGS = "settings";

  public static final String FIELD_TEXT = "text";

  public static final String FIELD_BINARY = "binary";

  public static final String FIELD_FILE_PATH = "filePath";

  public static final String FIELD_MEDIA_TYPE = "mediaType";

  public static final String FIELD_REQUEST_METHOD = "requestMethod";

  public static final String FIELD_DOWNLOAD_PATH = "downloadPath";

  public static final String FIELD_REQUEST_TYPE = "requestType";

  public static final String FIELD_ASYNCHRONOUS = "asynchronous";

  public static final String FIELD_PROXY = "proxy";

  public static final String FIELD_USE_PROXY = "useProxy";

  public static final String FIELD_HOST = "host";

  public static final String FIELD_PORT = "port";

  public static final String FIELD_USER = "user";

  public static final String FIELD_PASS = "pass";

  public static final String FIELD_HEADERS = "headers";

  public static final String FIELD_COOKIES = "cookies";

  public static final String FIELD_VALUE = "value";

  public static final String FIELD_URL_ENCODE = "urlEncode";

  public static final String FIELD_URL_DECODE = "urlDecode";

  public static final String FIELD_URL_DECODE_TYPE = "urlDecodeType";

  public static final String FIELD_URL_ENCODE_TYPE = "urlEncodeType";

  public static final String FIELD_VALUES = "values";

  private static final String FIELD_VERSION = "version";

  private static final String FIELD_DOMAIN = "domain";

  private static final String FIELD_EXPIRY = "expiry";

  private static final String FIELD_HTTP_ONLY = "httpOnly";

  private static final String FIELD_MAX_AGE = "maxAge";

  private static final String FIELD_NAME = "name";

  private static final String FIELD_PATH = "path";

  private static final String FIELD_SECURE = "secure";

  public static final String FIELD_QUERY_PARAMETERS = "queryParameters";

  public static final String FIELD_ADVANCED = "advanced";

  public static final String FIELD_CONNECT_TIMEOUT = "connectTimeout";

  public static final String FIELD_READ_TIMEOUT = "readTimeout";

  public static final String FIELD_RECONNECT_TIMEOUT = "reconnectTimeout";

  public static final String FIELD_POLL_FREQUENCY = "pollFrequency";

  public static final String FIELD_IGNORE_CERTIFICATE_ERRORS =
    "ignoreCertificateErrors";

  public static final String FIELD_OUTPUT = "output";

  public static final String FIELD_OUTPUT_TUPLE_PER_LINE = "outputTuplePerLine";

  public static final String FIELD_OUTPUT_BLANK_LINES = "outputBlankLines";

  public static final String FIELD_OUTPUT_NULL_TUPLE_ON_COMLETION =
    "outputNullTupleOnCompletion";

  public static final String FIELD_OUTPUT_CONNECTING_STATUS =
    "outputConnectingStatus";

  public static final String FIELD_USE_DEFAULT_CHARSET = "useDefaultCharset";

  public static final String FIELD_CHARSET = "charset";

  public static final String FIELD_AUTH = "auth";

  public static final String FIELD_AUTH_TYPE = "authType";

  public static final String FIELD_ID = "id";

  public static final String FIELD_TYPE = "type";

  public static final String FIELD_COMMENT = "comment";

  public static final String FIELD_DATA = "data";

  public static final String FIELD_STATUS_CODE = "statusCode";

  public static final String FIELD_LENGTH = "length";

  public static final String STATUS_INPUT_ERROR = "Input Error";

  public static final String STATUS_ERROR = "Error";

  public static final String STATUS_RESPONSE_ERROR = "Response Error";

  public static final String STATUS_FILE_NOT_FOUND = "File Not Found";

  public static final String STATUS_CONNECT_FAILED = "Connect Failed";

  public static final String STATUS_CONNECTING = "Connecting";

  public static final String STATUS_DISCONNECTED = "Disconnected";

  public static final String STATUS_CONNECTED = "Connected";

  public static final String STATUS_FIELD_MESSAGE = "Message";

  public static final String STATUS_FIELD_FILE = "File";

  public static final String STATUS_FIELD_RESPONSE = "Response";

  public static final String STATUS_FIELD_URL = "URL";

  public static final String STATUS_FIELD_INPUT_TUPLE = "Input Tuple";

  public static final String STATUS_FIELD_STATUS_CODE = "Status Code";

  /**
   * Enumerator for request methods, e.g., GET, POST, and HEAD.
   */
  public static enum RequestMethod {
    /**
     * Value for GET requests.
     */
    GET("GET"),
    /**
     * Value for POST requests.
     */
    POST("POST"),
    /**
     * Value for PUT requests.
     */
    PUT("PUT"),
    /**
     * Value for HEAD requests.
     */
    HEAD("HEAD"),
    /**
     * Value for DELETE requests.
     */
    DELETE("DELETE"),
    /**
     * Value for OPTIONS requests.
     */
    OPTIONS("OPTIONS");

    private final String request;

    RequestMethod(String request) {
      this.request = request;
    }

    @Override
    public String toString() {
      return request;
    }
  }

  /**
   * Enumerator for authentication types, e.g., Basic and Digest.
   */
  public static enum AuthType {
    /**
     * Value for no authentication.
     */
    NONE("None"),
    /**
     * Value for basic authentication.
     */
    BASIC("Basic"),
    /**
     * Value for non-preemptive basic authentication.
     */
    BASIC_NON_PREEMPTIVE("Basic Non-Preemptive"),
    /**
     * Value for digest authentication.
     */
    DIGEST("Digest");

    private final String request;

    AuthType(String request) {
      this.request = request;
    }

    @Override
    public String toString() {
      return request;
    }
  }


  /**
   * Enumerator for request types, e.g., Server-Sent Events.
   */
  public static enum RequestType {
    /**
     * Value for basic requests.
     */
    BASIC("Basic"),
    /**
     * Value for file download basic requests.
     */
    FILE_DOWNLOAD("File Download"),
    /**
     * Value for Server-Sent Event requests.
     */
    SERVER_SENT_EVENTS("Server-Sent Events"),
    /**
     * Value for chunked response requests.
     */
    CHUNKED("Chunked Response");

    private final String humanReadable;

    RequestType(String req) {
      humanReadable = req;
    }

    @Override
    public String toString() {
      return humanReadable;
    }

  }

  /**
   * Command constant for the "connect" command.
   */
  public static final String COMMAND_CONNECT = "connect";

  /**
   * Command constant for the "disconnect" command.
   */
  public static final String COMMAND_DISCONNECT = "disconnect";

  /**
   * The input port for control commands.
   */
  public static final int CONTROL_INPUT_PORT = 0;

  /**
   * The output port for receiving data responses.
   */
  public static final int DATA_OUTPUT_PORT = 0;

  /**
   * The output port for receiving status messages.
   */
  public static final int STATUS_OUTPUT_PORT = 1;

  /**
   * Default name for data being sent with HTTP requests, used in multi-part
   * messages.
   */
  public static final String DEFAULT_DATA_NAME = "data";

  /**
   * Default media type for multi-part messages.
   */
  public static final String MEDIA_TYPE_MULTIPART_MIXED = "multipart/mixed"; //$NON-NLS-1$

  private StatusPort statusPort;

  private BlockingQueue<Tuple> commandQueue = new LinkedBlockingQueue<Tuple>();

  private ExecutorService executorService;

  private Map<String, EventSource> eventSources =
    new HashMap<String, EventSource>();

  private Map<String, ChunkedResponseContainer> chunkedResponses =
    new ConcurrentHashMap<String, ChunkedResponseContainer>();

  private Map<String, HTTPPollingThread> pollingThreads =
    new HashMap<String, HTTPPollingThread>();

  private String url;

  private RequestMethod requestMethod;

  protected RequestType requestType;

  protected String downloadPath;

  protected boolean asynchronous;

  private Logger logger;

  protected LogLevel logLevel;

  private boolean useProxy;

  private String proxyHost;

  private int proxyPort;

  private String proxyUser;

  private String proxyPass;

  private int connectTimeout;

  private int readTimeout;

  private int reconnectTimeout;

  private int pollFrequency;

  private boolean ignoreCertificateErrors;

  private int excutorThreads;

  private boolean outputInputTuple;

  private boolean outputHeaders;

  private boolean outputCookies;

  private boolean outputTuplePerLine;

  private boolean outputBlankLines;

  private boolean outputNullTupleOnCompletion;

  private boolean outputConnectingStatus;

  private boolean useDefaultCharset;

  private String charset;

  private boolean urlDecodeData;

  private Type urlDecodeDataType;

  private AuthType authType;

  private String authUsername;

  private String authPassword;

  // Input fields

  private Field commandField;

  private Field urlField;

  // Data fields

  private Field dataField;

  private Field dataBinaryField;

  private Field dataTextField;

  private Field dataMediaTypeField;

  private Field dataFilePathField;

  private Field dataNameField;

  private Field dataURLEncodeField;

  private Field dataURLEncodeTypeField;

  // Settings fields

  private Field settingsField;

  private Field requestMethodField;

  private Field requestTypeField;

  private Field downloadPathField;

  private Field asynchronousField;

  // Settings / Proxy fields

  private Field proxyField;

  private Field useProxyField;

  private Field proxyHostField;

  private Field proxyPortField;

  private Field proxyUserField;

  private Field proxyPassField;

  // Settings / Headers fields

  private Field headersField;

  private Field headersNameField;

  private Field headersValuesField;

  // Settings / Cookies fields

  private Field cookiesField;

  private Field cookiesNameField;

  private Field cookiesValueField;

  // Settings / Query Parameters fields

  private Field queryParametersField;

  private Field queryParametersNameField;

  private Field queryParametersValueField;

  private Field queryParametersURLEncodeField;

  private Field queryParametersURLEncodeTypeField;

  // Settings / Advanced fields

  private Field advancedField;

  private Field connectTimeoutField;

  private Field readTimeoutField;

  private Field reconnectTimeoutField;

  private Field pollFrequencyField;

  private Field ignoreCertificateErrorsField;

  // Settings / Output fields

  private Field outputField;

  private Field outputOutputTuplePerLineField;

  private Field outputOutputBlankLinesField;

  private Field outputOutputNullTupleOnCompletionField;

  private Field outputOutputConnectingStatusField;

  private Field outputUseDefaultCharsetField;

  private Field outputCharsetField;

  private Field outputURLDecodeDataField;

  private Field outputURLDecodeDataTypeField;

  // Settings / Auth fields

  private Field authField;

  private Field authAuthTypeField;

  private Field authUserField;

  private Field authPassField;

  /**
   * Default constructor.
   */
  public HTTPClient() {
    logger = getLogger();
    setPortHints(1, 2);
    setDisplayName("TIBCO StreamBase HTTP Client Adapter");
    setShortDisplayName("HTTP Client");
    setUrl("");
    setRequestMethod(RequestMethod.GET);
    setRequestType(RequestType.BASIC);
    setDownloadPath("");
    setAsynchronous(true);
    setLogLevel(LogLevel.INFO);
    setUseProxy(false);
    setProxyHost("");
    setProxyPort(8080);
    setProxyUser("");
    setProxyPass("");
    setConnectTimeout(30000);
    setReadTimeout(30000);
    setReconnectTimeout(3000);
    setPollFrequency(0);
    setIgnoreCertificateErrors(false);
    setExcutorThreads(3);
    setOutputInputTuple(true);
    setOutputHeaders(true);
    setOutputCookies(true);
    setOutputTuplePerLine(false);
    setOutputBlankLines(true);
    setOutputNullTupleOnCompletion(true);
    setOutputConnectingStatus(true);
    setUseDefaultCharset(true);
    setCharset("");
    setUrlDecodeData(false);
    setUrlDecodeDataType(Type.QUERY_PARAM_SPACE_ENCODED);
    setAuthType(AuthType.NONE);
    setAuthUsername("");
    setAuthPassword("");
  }

  public String[] getSearchKeywords() {
    return new String[] {"web", "http", "input", "output", "rest", "soap",
      "sse", "chunked"};
  }

  public URL getIconResource(IconKind iconType) {
    switch (iconType) {
      case CANVAS_OVERLAY_ICON:
        return getClass().getResource("http_client_adapter_48x48.png"); //$NON-NLS-1$
      case PALETTE_ICON_LARGE:
        return getClass().getResource("http_client_adapter_32x32.png"); //$NON-NLS-1$
      case PALETTE_ICON_SMALL:
        return getClass().getResource("http_client_adapter_16x16.png"); //$NON-NLS-1$
      default:
        return null;
    }
  }

  public int[] getAsyncInputPorts() {
    if (getAsynchronous()) {
      return new int[] {0};
    } else {
      return null;
    }
  }

  private Schema createCookieSchema(String mainName, boolean isResponse) {
    List<Field> fields = new ArrayList<Field>();
    fields.add(new Field(FIELD_NAME, CompleteDataType.forString()));
    fields.add(new Field(FIELD_VALUE, CompleteDataType.forString()));
    if (isResponse) {
      fields.add(new Field(FIELD_COMMENT, CompleteDataType.forString()));
      fields.add(new Field(FIELD_DOMAIN, CompleteDataType.forString()));
      fields.add(new Field(FIELD_EXPIRY, CompleteDataType.forTimestamp()));
      fields.add(new Field(FIELD_HTTP_ONLY, CompleteDataType.forBoolean()));
      fields.add(new Field(FIELD_MAX_AGE, CompleteDataType.forInt()));
      fields.add(new Field(FIELD_PATH, CompleteDataType.forString()));
      fields.add(new Field(FIELD_SECURE, CompleteDataType.forBoolean()));
      fields.add(new Field(FIELD_VERSION, CompleteDataType.forInt()));
    }
    return new Schema(Util.isEmpty(mainName) ? "" : mainName+"CookieSchema", fields);
  }

  private Schema createHeadersSchema(String mainName) {
    return new Schema(Util.isEmpty(mainName) ? "" : mainName+"HeadersSchema", new Field[] {
      new Field(FIELD_NAME, CompleteDataType.forString()),
      new Field(FIELD_VALUES, CompleteDataType.forStringList())});
  }

  private Schema createQueryParametersSchema(String mainName) {
    return new Schema(Util.isEmpty(mainName) ? "" : mainName+"QueryParametersSchema", new Field[] {
      new Field(FIELD_NAME, CompleteDataType.forString()),
      new Field(FIELD_VALUE, CompleteDataType.forString()),
      new Field(FIELD_URL_ENCODE, CompleteDataType.forBoolean()),
      new Field(FIELD_URL_ENCODE_TYPE, CompleteDataType.forString())});
  }

  private Schema createProxySchema(String mainName) {
    return new Schema(Util.isEmpty(mainName) ? "" : mainName+"ProxySchema", new Field[] {
      new Field(FIELD_USE_PROXY, CompleteDataType.forBoolean()),
      new Field(FIELD_HOST, CompleteDataType.forString()),
      new Field(FIELD_PORT, CompleteDataType.forInt()),
      new Field(FIELD_USER, CompleteDataType.forString()),
      new Field(FIELD_PASS, CompleteDataType.forString())});
  }

  private Schema createAdvancedSchema(String mainName) {
    return new Schema(Util.isEmpty(mainName) ? "" : mainName+"AdvancedSchema", new Field[] {
      new Field(FIELD_CONNECT_TIMEOUT, CompleteDataType.forInt()),
      new Field(FIELD_READ_TIMEOUT, CompleteDataType.forInt()),
      new Field(FIELD_RECONNECT_TIMEOUT, CompleteDataType.forInt()),
      new Field(FIELD_POLL_FREQUENCY, CompleteDataType.forInt()),
      new Field(FIELD_IGNORE_CERTIFICATE_ERRORS, CompleteDataType.forBoolean())});
  }

  private Schema createAuthSchema(String mainName) {
    return new Schema(Util.isEmpty(mainName) ? "" : mainName+"AuthSchema", new Field[] {
      new Field(FIELD_AUTH_TYPE, CompleteDataType.forString()),
      new Field(FIELD_USER, CompleteDataType.forString()),
      new Field(FIELD_PASS, CompleteDataType.forString())});
  }

  private Schema createSettingsOutputSchema(String mainName) {
    return new Schema(Util.isEmpty(mainName) ? "" : mainName+"SettingsOutputSchema", new Field[] {
      new Field(FIELD_OUTPUT_TUPLE_PER_LINE, CompleteDataType.forBoolean()),
      new Field(FIELD_OUTPUT_BLANK_LINES, CompleteDataType.forBoolean()),
      new Field(FIELD_OUTPUT_NULL_TUPLE_ON_COMLETION,
        CompleteDataType.forBoolean()),
      new Field(FIELD_OUTPUT_CONNECTING_STATUS, CompleteDataType.forBoolean()),
      new Field(FIELD_USE_DEFAULT_CHARSET, CompleteDataType.forBoolean()),
      new Field(FIELD_CHARSET, CompleteDataType.forString()),
      new Field(FIELD_URL_DECODE, CompleteDataType.forBoolean()),
      new Field(FIELD_URL_DECODE_TYPE, CompleteDataType.forString())
    });
  }

  private Schema createSettingsSchema(String mainName) {
    return new Schema(Util.isEmpty(mainName) ? "" : mainName+"SettingsSchema", new Field[] {
      new Field(FIELD_REQUEST_METHOD, CompleteDataType.forString()),
      new Field(FIELD_REQUEST_TYPE, CompleteDataType.forString()),
      new Field(FIELD_DOWNLOAD_PATH, CompleteDataType.forString()),
      new Field(FIELD_ASYNCHRONOUS, CompleteDataType.forBoolean()),
      new Field(FIELD_PROXY, CompleteDataType.forTuple(createProxySchema(mainName))),
      new Field(FIELD_ADVANCED,
        CompleteDataType.forTuple(createAdvancedSchema(mainName))),
      new Field(FIELD_AUTH, CompleteDataType.forTuple(createAuthSchema(mainName))),
      new Field(FIELD_OUTPUT,
        CompleteDataType.forTuple(createSettingsOutputSchema(mainName)))});
  }

  private Schema createDataSchema(String mainName) {
    return new Schema(Util.isEmpty(mainName) ? "" : mainName+"DataSchema", new Field[] {
      new Field(FIELD_TEXT, CompleteDataType.forString()),
      new Field(FIELD_BINARY, CompleteDataType.forBlob()),
      new Field(FIELD_FILE_PATH, CompleteDataType.forString()),
      new Field(FIELD_MEDIA_TYPE, CompleteDataType.forString()),
      new Field(FIELD_NAME, CompleteDataType.forString()),
      new Field(FIELD_URL_ENCODE, CompleteDataType.forBoolean()),
      new Field(FIELD_URL_ENCODE_TYPE, CompleteDataType.forString())});
  }

  private Schema createControlSchema(String mainName) {
    return new Schema(Util.isEmpty(mainName) ? "" : mainName+"ControlSchema", new Field[] {
      new Field(FIELD_COMMAND, CompleteDataType.forString()),
      new Field(FIELD_URL, CompleteDataType.forString()),
      new Field(FIELD_DATA,
        CompleteDataType.forList(
          CompleteDataType.forTuple(createDataSchema(mainName)))),
      new Field(FIELD_HEADERS,
        CompleteDataType
        .forList(
          CompleteDataType.forTuple(createHeadersSchema(mainName)))),
      new Field(FIELD_QUERY_PARAMETERS, CompleteDataType.forList(
        CompleteDataType.forTuple(createQueryParametersSchema(mainName)))),
      new Field(FIELD_COOKIES,
        CompleteDataType
        .forList(
          CompleteDataType.forTuple(createCookieSchema(mainName, false)))),
      new Field(FIELD_SETTINGS,
        CompleteDataType.forTuple(createSettingsSchema(mainName)))});
  }

  public Schema[] getProposedInputSchemas(String mainName) {
    return new Schema[] {
        createQueryParametersSchema(mainName),
        createDataSchema(mainName),
        createHeadersSchema(mainName),
        createCookieSchema(mainName, false),
        createProxySchema(mainName),
        createAdvancedSchema(mainName),
        createAuthSchema(mainName),
        createSettingsOutputSchema(mainName),
        createSettingsSchema(mainName),
        createControlSchema(mainName)
    };
  }

  @Override
  public void typecheck() throws TypecheckException {
    Set<String> optionalFields = new HashSet<String>();
    optionalFields.add(FIELD_COMMAND);
    optionalFields.add(FIELD_DATA);
    optionalFields.add(FIELD_DATA+"."+FIELD_TEXT);
    optionalFields.add(FIELD_DATA+"."+FIELD_BINARY);
    optionalFields.add(FIELD_DATA+"."+FIELD_MEDIA_TYPE);
    optionalFields.add(FIELD_DATA+"."+FIELD_FILE_PATH);
    optionalFields.add(FIELD_DATA+"."+FIELD_NAME);
    optionalFields.add(FIELD_DATA+"."+FIELD_URL_ENCODE);
    optionalFields.add(FIELD_DATA+"."+FIELD_URL_ENCODE_TYPE);
    optionalFields.add(FIELD_HEADERS);
    optionalFields.add(FIELD_QUERY_PARAMETERS);
    optionalFields.add(FIELD_QUERY_PARAMETERS+"."+FIELD_URL_ENCODE);
    optionalFields.add(FIELD_QUERY_PARAMETERS+"."+FIELD_URL_ENCODE_TYPE);
    optionalFields.add(FIELD_COOKIES);
    optionalFields.add(FIELD_SETTINGS);
    optionalFields.add(FIELD_SETTINGS+"."+FIELD_REQUEST_METHOD);
    optionalFields.add(FIELD_SETTINGS+"."+FIELD_REQUEST_TYPE);
    optionalFields.add(FIELD_SETTINGS+"."+FIELD_DOWNLOAD_PATH);
    optionalFields.add(FIELD_SETTINGS+"."+FIELD_ASYNCHRONOUS);
    optionalFields.add(FIELD_SETTINGS+"."+FIELD_PROXY);
    optionalFields.add(FIELD_SETTINGS+"."+FIELD_ADVANCED);
    optionalFields.add(FIELD_SETTINGS+"."+FIELD_ADVANCED+"."+FIELD_CONNECT_TIMEOUT);
    optionalFields.add(FIELD_SETTINGS+"."+FIELD_ADVANCED+"."+FIELD_READ_TIMEOUT);
    optionalFields.add(FIELD_SETTINGS+"."+FIELD_ADVANCED+"."+FIELD_RECONNECT_TIMEOUT);
    optionalFields.add(FIELD_SETTINGS+"."+FIELD_ADVANCED+"."+FIELD_POLL_FREQUENCY);
    optionalFields.add(FIELD_SETTINGS+"."+FIELD_ADVANCED+"."+FIELD_IGNORE_CERTIFICATE_ERRORS);
    optionalFields.add(FIELD_SETTINGS+"."+FIELD_AUTH);
    optionalFields.add(FIELD_SETTINGS+"."+FIELD_OUTPUT);
    optionalFields.add(FIELD_SETTINGS+"."+FIELD_OUTPUT+"."+FIELD_OUTPUT_TUPLE_PER_LINE);
    optionalFields.add(FIELD_SETTINGS+"."+FIELD_OUTPUT+"."+FIELD_OUTPUT_BLANK_LINES);
    optionalFields.add(FIELD_SETTINGS+"."+FIELD_OUTPUT+"."+FIELD_OUTPUT_NULL_TUPLE_ON_COMLETION);
    optionalFields.add(FIELD_SETTINGS+"."+FIELD_OUTPUT+"."+FIELD_OUTPUT_CONNECTING_STATUS);
    optionalFields.add(FIELD_SETTINGS+"."+FIELD_OUTPUT+"."+FIELD_USE_DEFAULT_CHARSET);
    optionalFields.add(FIELD_SETTINGS+"."+FIELD_OUTPUT+"."+FIELD_CHARSET);
    optionalFields.add(FIELD_SETTINGS+"."+FIELD_OUTPUT+"."+FIELD_URL_DECODE);
    optionalFields.add(FIELD_SETTINGS+"."+FIELD_OUTPUT+"."+FIELD_URL_DECODE_TYPE);
    
    AdapterUtil.validateSchema(this,
      createControlSchema(""), getInputSchema(CONTROL_INPUT_PORT), true,
      CONTROL_INPUT_PORT, "control", optionalFields, false, null);

    Schema controlSchema = getInputSchema(CONTROL_INPUT_PORT);
    try {

      // Input fields
      commandField =
        controlSchema.hasField(FIELD_COMMAND) ? controlSchema
          .getField(FIELD_COMMAND) : null;

      urlField =
        controlSchema.hasField(FIELD_URL) ? controlSchema.getField(FIELD_URL)
          : null;

      // Data fields

      dataField =
        controlSchema.hasField(FIELD_DATA) ? controlSchema.getField(FIELD_DATA)
          : null;

      if (dataField != null) {
        Schema dataSchema = dataField.getElementType().getSchema();

        dataBinaryField =
          dataSchema.hasField(FIELD_BINARY) ? dataSchema.getField(FIELD_BINARY)
            : null;

        dataTextField =
          dataSchema.hasField(FIELD_TEXT) ? dataSchema.getField(FIELD_TEXT)
            : null;

        dataMediaTypeField =
          dataSchema.hasField(FIELD_MEDIA_TYPE) ? dataSchema
            .getField(FIELD_MEDIA_TYPE) : null;

        dataFilePathField =
          dataSchema.hasField(FIELD_FILE_PATH) ? dataSchema
            .getField(FIELD_FILE_PATH) : null;

        dataNameField =
          dataSchema.hasField(FIELD_NAME) ? dataSchema.getField(FIELD_NAME)
            : null;

        dataURLEncodeField = dataSchema.hasField(FIELD_URL_ENCODE) ? dataSchema
          .getField(FIELD_URL_ENCODE) : null;

        dataURLEncodeTypeField = dataSchema.hasField(FIELD_URL_ENCODE_TYPE) ? dataSchema
          .getField(FIELD_URL_ENCODE_TYPE) : null;
      }

      // Headers fields

      headersField =
        controlSchema.hasField(FIELD_HEADERS) ? controlSchema
          .getField(FIELD_HEADERS) : null;

      if (headersField != null) {
        Schema headersSchema = headersField.getElementType().getSchema();
        headersNameField =
          headersSchema.hasField(FIELD_NAME) ? headersSchema
            .getField(FIELD_NAME) : null;

        headersValuesField =
          headersSchema.hasField(FIELD_VALUES) ? headersSchema
            .getField(FIELD_VALUES) : null;
      }

      // Cookies fields

      cookiesField =
        controlSchema.hasField(FIELD_COOKIES) ? controlSchema
          .getField(FIELD_COOKIES) : null;

      if (cookiesField != null) {
        Schema cookiesSchema = cookiesField.getElementType().getSchema();
        cookiesNameField =
          cookiesSchema.hasField(FIELD_NAME) ? cookiesSchema
            .getField(FIELD_NAME) : null;

        cookiesValueField =
          cookiesSchema.hasField(FIELD_VALUE) ? cookiesSchema
            .getField(FIELD_VALUE) : null;
      }

      // Query Parameters fields

      queryParametersField =
        controlSchema.hasField(FIELD_QUERY_PARAMETERS) ? controlSchema
          .getField(FIELD_QUERY_PARAMETERS) : null;

      if (queryParametersField != null) {
        Schema parametersSchema = queryParametersField.getElementType().getSchema();
        queryParametersNameField =
          parametersSchema.hasField(FIELD_NAME) ? parametersSchema
            .getField(FIELD_NAME) : null;

        queryParametersValueField =
          parametersSchema.hasField(FIELD_VALUE) ? parametersSchema
            .getField(FIELD_VALUE) : null;

        queryParametersURLEncodeField = parametersSchema
          .hasField(FIELD_URL_ENCODE) ? parametersSchema
            .getField(FIELD_URL_ENCODE)
            : null;

        queryParametersURLEncodeTypeField = parametersSchema
          .hasField(FIELD_URL_ENCODE_TYPE) ? parametersSchema
            .getField(FIELD_URL_ENCODE_TYPE)
            : null;
      }

      // Settings fields

      settingsField = controlSchema.hasField(FIELD_SETTINGS) ?
          controlSchema.getField(FIELD_SETTINGS) : null;

      if (settingsField != null) {
        Schema settingsSchema = settingsField.getSchema();

        downloadPathField = settingsSchema.hasField(FIELD_DOWNLOAD_PATH) ?
          settingsSchema.getField(FIELD_DOWNLOAD_PATH) : null;

        requestMethodField = settingsSchema.hasField(FIELD_REQUEST_METHOD) ?
          settingsSchema.getField(FIELD_REQUEST_METHOD) : null;

        requestTypeField = settingsSchema.hasField(FIELD_REQUEST_TYPE) ?
          settingsSchema.getField(FIELD_REQUEST_TYPE) : null;

        asynchronousField = settingsSchema.hasField(FIELD_ASYNCHRONOUS) ?
          settingsSchema.getField(FIELD_ASYNCHRONOUS) : null;

        // Proxy fields

        proxyField =
          settingsSchema.hasField(FIELD_PROXY) ? settingsSchema
            .getField(FIELD_PROXY) : null;

        if (proxyField != null) {
          Schema proxySchema = proxyField.getSchema();

          useProxyField =
            proxySchema.hasField(FIELD_USE_PROXY) ? proxySchema
              .getField(FIELD_USE_PROXY) : null;

          proxyHostField =
            proxySchema.hasField(FIELD_HOST) ? proxySchema.getField(FIELD_HOST)
              : null;

          proxyPortField =
            proxySchema.hasField(FIELD_PORT) ? proxySchema.getField(FIELD_PORT)
              : null;

          proxyUserField =
            proxySchema.hasField(FIELD_USER) ? proxySchema.getField(FIELD_USER)
              : null;

          proxyPassField =
            proxySchema.hasField(FIELD_PASS) ? proxySchema.getField(FIELD_PASS)
              : null;
        }

        // Advanced fields

        advancedField =
          settingsSchema.hasField(FIELD_ADVANCED) ? settingsSchema
            .getField(FIELD_ADVANCED) : null;

        if (advancedField != null) {
          Schema advancedSchema = advancedField.getSchema();

          connectTimeoutField =
            advancedSchema.hasField(FIELD_CONNECT_TIMEOUT) ? advancedSchema
              .getField(FIELD_CONNECT_TIMEOUT) : null;

          readTimeoutField =
            advancedSchema.hasField(FIELD_READ_TIMEOUT) ? advancedSchema
              .getField(FIELD_READ_TIMEOUT) : null;

          reconnectTimeoutField =
            advancedSchema.hasField(FIELD_RECONNECT_TIMEOUT) ? advancedSchema
              .getField(FIELD_RECONNECT_TIMEOUT) : null;

          pollFrequencyField =
            advancedSchema.hasField(FIELD_POLL_FREQUENCY) ? advancedSchema
              .getField(FIELD_POLL_FREQUENCY) : null;

          ignoreCertificateErrorsField =
            advancedSchema
              .hasField(FIELD_IGNORE_CERTIFICATE_ERRORS) ? advancedSchema
                .getField(FIELD_IGNORE_CERTIFICATE_ERRORS) : null;

        }

        // Output fields

        outputField =
          settingsSchema.hasField(FIELD_OUTPUT) ? settingsSchema
            .getField(FIELD_OUTPUT) : null;

        if (outputField != null) {
          Schema outputSchema = outputField.getSchema();

          outputOutputTuplePerLineField =
            outputSchema.hasField(FIELD_OUTPUT_TUPLE_PER_LINE) ? outputSchema
              .getField(FIELD_OUTPUT_TUPLE_PER_LINE) : null;

          outputOutputBlankLinesField =
            outputSchema.hasField(FIELD_OUTPUT_BLANK_LINES) ? outputSchema
              .getField(FIELD_OUTPUT_BLANK_LINES) : null;

          outputOutputNullTupleOnCompletionField =
            outputSchema
              .hasField(FIELD_OUTPUT_NULL_TUPLE_ON_COMLETION) ? outputSchema
                .getField(FIELD_OUTPUT_NULL_TUPLE_ON_COMLETION) : null;

          outputOutputConnectingStatusField =
            outputSchema.hasField(FIELD_OUTPUT_CONNECTING_STATUS) ? outputSchema
              .getField(FIELD_OUTPUT_CONNECTING_STATUS) : null;

          outputUseDefaultCharsetField =
            outputSchema.hasField(FIELD_USE_DEFAULT_CHARSET) ? outputSchema
                .getField(FIELD_USE_DEFAULT_CHARSET) : null;

          outputCharsetField =
            outputSchema.hasField(FIELD_CHARSET) ? outputSchema
              .getField(FIELD_CHARSET) : null;
          
          outputURLDecodeDataField =
              outputSchema.hasField(FIELD_URL_DECODE) ? outputSchema
                  .getField(FIELD_URL_DECODE) : null;

            outputURLDecodeDataTypeField =
              outputSchema.hasField(FIELD_URL_DECODE_TYPE) ? outputSchema
                  .getField(FIELD_URL_DECODE_TYPE) : null;

        }

        // Auth fields
        authField =
          settingsSchema.hasField(FIELD_AUTH) ? settingsSchema
            .getField(FIELD_AUTH) : null;

        if (authField != null) {
          Schema authSchema = authField.getSchema();

          authAuthTypeField =
            authSchema.hasField(FIELD_AUTH_TYPE) ? authSchema
              .getField(FIELD_AUTH_TYPE) : null;

          authUserField =
            authSchema.hasField(FIELD_USER) ? authSchema.getField(FIELD_USER)
              : null;

          authPassField =
            authSchema.hasField(FIELD_PASS) ? authSchema.getField(FIELD_PASS)
              : null;
        }
      }

    } catch (TupleException e) {
      throw new TypecheckException("Failed checking input fields: " + e.getMessage(), e); //$NON-NLS-1$
    }

    // Data Port

    List<Field> outputFields = new ArrayList<Schema.Field>();
    outputFields.add(new Field(FIELD_ID, "Server-Sent Event Id", CompleteDataType //$NON-NLS-1$
      .forString()));
    
    outputFields.add(new Field(FIELD_TYPE, "Server-Sent Event Type", CompleteDataType //$NON-NLS-1$
        .forString()));
    
    outputFields.add(new Field(FIELD_DATA, CompleteDataType
      .forString()));
    
    outputFields.add(new Field(FIELD_BINARY, CompleteDataType
      .forBlob()));
    
    outputFields.add(new Field(FIELD_COMMENT, "Server-Sent Comment", CompleteDataType //$NON-NLS-1$
      .forString()));
    
    outputFields.add(new Field(FIELD_STATUS_CODE, CompleteDataType
      .forInt()));
    
    outputFields.add(new Field(FIELD_MEDIA_TYPE, CompleteDataType
      .forString()));
    
    outputFields.add(new Field(FIELD_LENGTH, CompleteDataType
      .forInt()));

    if (getOutputHeaders()) {
      outputFields.add(new Field(FIELD_HEADERS,
        CompleteDataType.forList(
          CompleteDataType.forTuple(createHeadersSchema("")))));
    }

    if (getOutputCookies()) {
      outputFields.add(
        new Field(FIELD_COOKIES,
          CompleteDataType.forList(CompleteDataType.forTuple(
            createCookieSchema("", true)))));
    }

    if (getOutputInputTuple()) {
      outputFields.add(new Field(FIELD_INPUT_TUPLE, CompleteDataType
        .forTuple(controlSchema)));
    }

    setOutputSchema(DATA_OUTPUT_PORT, new Schema("", outputFields));

    statusPort = new StatusPort(STATUS_OUTPUT_PORT, this, true, logger);
    setOutputSchema(STATUS_OUTPUT_PORT, statusPort.getSchema());
  }

  @Override
  public void init() throws StreamBaseException {
    super.init();
    logger = AdapterUtil.getLogger(this, getLogLevel());
    statusPort.setSchema(getOutputSchema(STATUS_OUTPUT_PORT));
    statusPort.setLogger(logger);

    executorService =
      getRuntimeEnvironment().createExecutor(getExcutorThreads());

    registerRunnable("HTTP Client", this, true); //$NON-NLS-1$
  }

  @Override
  public void resumed() throws Exception {
    super.resumed();
    if (!Util.isEmpty(getUrl())) {
      Schema inputSchema = getInputSchema(CONTROL_INPUT_PORT);
      Tuple tuple = inputSchema.createTuple();
      if (inputSchema.hasField(FIELD_COMMAND)) {
        tuple.setString(FIELD_COMMAND, COMMAND_CONNECT);
      }
      tuple.setString(FIELD_URL, getUrl());
      commandQueue.add(tuple);
    }
  }

  @Override
  public void shutdown() {
    super.shutdown();
    commandQueue.clear();
    eventSources.entrySet().stream()
      .forEach(entry -> entry.getValue().close(1000, TimeUnit.MILLISECONDS));
    eventSources.clear();

    chunkedResponses.entrySet().stream()
      .forEach(entry -> entry.getValue().cancel());
    chunkedResponses.clear();

    pollingThreads.entrySet().stream()
      .forEach(entry -> stopPollingThread(entry.getValue()));
    pollingThreads.clear();
    executorService.shutdown();
  }

  @Override
  public void processTuple(int inputPort, Tuple tuple)
    throws StreamBaseException {
    boolean async = getAsynchronousFromTuple(tuple);
    if (async) {
      commandQueue.add(tuple);
    } else {
      processTuple(tuple);
    }
  }

  @Override
  public void run() {
    while (shouldRun()) {
      try {
        Tuple tuple = commandQueue.poll(100, TimeUnit.MILLISECONDS);
        if (tuple != null) {
          processTuple(tuple);
        }
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Process the tuple for commands, requests, etc.
   * 
   * @param tuple
   *          The input tuple to process.
   */
  protected void processTuple(Tuple tuple) {
    String url = "";
    try {
      url = getURLFromTuple(tuple);
      if (!Util.isEmpty(url)) {

        RequestMethod requestMethod = getRequestMethodFromTuple(tuple);
        if (requestMethod == null) {
          getStatusPort().onStatus(LogLevel.ERROR, true, null,
            STATUS_INPUT_ERROR,
            new String[] {STATUS_FIELD_INPUT_TUPLE, tuple.toString(),
              STATUS_FIELD_MESSAGE, "Missing " + FIELD_REQUEST_METHOD});
          return;
        }

        RequestType requestType = getRequestTypeFromTuple(tuple);
        if (requestType == null) {
          getStatusPort().onStatus(LogLevel.ERROR, true, null,
            STATUS_INPUT_ERROR,
            new String[] {STATUS_FIELD_INPUT_TUPLE, tuple.toString(),
              STATUS_FIELD_MESSAGE, "Missing " + FIELD_REQUEST_TYPE});
          return;
        }

        // Send request by type
        switch (requestType) {

          case FILE_DOWNLOAD:
          case BASIC:
            performBasicRequest(tuple, url);
            break;
          case CHUNKED:
            performChunkedRequest(tuple, url);
            break;
          case SERVER_SENT_EVENTS:
            performSSERequest(tuple, url);
            break;
          default:
            break;
        }

      } else {
        getStatusPort().onStatus(LogLevel.ERROR, true, null, STATUS_INPUT_ERROR,
          new String[] {STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE,
            tuple.toString(), STATUS_FIELD_MESSAGE,
            "Missing " + FIELD_URL});
      }

    } catch (StreamBaseException e) {
      getStatusPort().onStatus(LogLevel.ERROR, true, e, STATUS_ERROR,
        new String[] {STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE,
          tuple.toString(), STATUS_FIELD_MESSAGE,
          "Failed to process tuple: " + e.getMessage()});
    }
  }

  /**
   * Perform a basic request. Tuple must contain a value for the URL. If there
   * is a command in the tuple, then it uses that command else it uses connect.
   * The type of requests are based on the settings of the operator and the
   * overall request type.
   * 
   * @param tuple
   *          The input tuple.
   * @param url
   *          The URL pulled from the tuple.
   */
  private void performBasicRequest(Tuple tuple, String url) {
    try {
      String command = getCommandFromTuple(tuple);
      if (command.equalsIgnoreCase(COMMAND_CONNECT)) {
        performBasicConnectRequest(tuple, url);

      } else if (command.equalsIgnoreCase(COMMAND_DISCONNECT)) {
        performBasicDisconnectRequest(tuple, url);
      }
    } catch (StreamBaseException e) {
      getStatusPort().onStatus(LogLevel.ERROR, true, e, STATUS_ERROR, new String[] {
        STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE, tuple.toString(),
        STATUS_FIELD_MESSAGE, "Failed performing request: " + e.getMessage()});
    }
  }

  /**
   * Perform a basic request according to the settings of the operator and the
   * tuple.
   * 
   * @param tuple
   *          The input tuple.
   * @param url
   *          The URL.
   */
  @SuppressWarnings({"rawtypes"})
  private void performBasicConnectRequest(Tuple tuple, String url) {
    try {
      Client client = createClientWithOptions(tuple, getRequestTypeFromTuple(tuple));
      WebTarget target = client.target(url);

      target = setQueryParametersFromTuple(tuple, target);

      if (getOutputConnectingStatusFromTuple(tuple)) {
        getStatusPort().onStatus(STATUS_CONNECTING, new String[] {
          STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE, tuple.toString()});
      }

      RequestMethod requestMethod = getRequestMethodFromTuple(tuple);
      boolean async = getAsynchronousFromTuple(tuple);
      CompletionStage<Response> completionStatgeResponse = null;
      switch (requestMethod) {
        case HEAD:
          completionStatgeResponse = target.request().rx().head();
          break;

        case OPTIONS:
          completionStatgeResponse = target.request().rx().options();
          break;

        case POST:
        case PUT:
          List<?> payloadTuples = getDataList(tuple);
          Entity<?> entity =
            payloadTuples != null && payloadTuples.size() > 0
              ? createEntity(payloadTuples, url, tuple)
              : null;
          completionStatgeResponse =
            requestMethod == RequestMethod.POST ? target.request().rx()
              .post(entity)
              : target.request().rx().put(entity);
          break;

        case DELETE:
          completionStatgeResponse = target.request().rx().delete();
          break;

        default:
          completionStatgeResponse = target.request().rx().get();
          break;
      }

      handleBasicCompletionStageResponse(completionStatgeResponse, async, url,
        tuple);

      // Check if we need to poll
      int pollFreqMS = getPollFrequencyFromTuple(tuple);
      if (pollFreqMS > 0 && !pollingThreads.containsKey(url)) {
        HTTPPollingThread httpPollingThread =
          new HTTPPollingThread(this, tuple, pollFreqMS);
        pollingThreads.put(url, httpPollingThread);
        Thread thread = new Thread(httpPollingThread);
        httpPollingThread.setThread(thread);
        httpPollingThread.getThread().start();
      }
    } catch (StreamBaseException e) {
      getStatusPort().onStatus(LogLevel.ERROR, true, e, STATUS_ERROR, new String[] {
        STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE, tuple.toString(),
        STATUS_FIELD_MESSAGE,
        "Failed performing basic request: " + e.getMessage()});
    } catch (Exception e) {
      getStatusPort().onStatus(LogLevel.ERROR, true, e, STATUS_ERROR, new String[] {
        STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE, tuple.toString(),
        STATUS_FIELD_MESSAGE,
        "Failed performing basic request: " + e.getMessage()});
    }
  }

  /**
   * Create an entity for the payload according to the data tuples from the
   * input tuple.
   * 
   * @param payloadTuples
   *          Tuples of payload.
   * @param url
   *          URL for the post/put.
   * @param tuple
   *          Input tuple which contains the data for payload.
   * @return  {@link Entity} of the payload.
   * @throws IOException IO exception when problems writing the output stream.
   * @throws StreamBaseException  General exception with reading fields from the tuples.
   */
  @SuppressWarnings("resource")
  private Entity<?> createEntity(List<?> payloadTuples, String url,
    Tuple tuple) throws IOException, StreamBaseException {
    if (payloadTuples.size() > 1) {
      return createMultiPartEntity(payloadTuples, url, tuple);
    }

    String data = getDataTextFromTuple((Tuple) payloadTuples.get(0));
    ByteArrayView binaryData =
      getDataBinaryFromTuple((Tuple) payloadTuples.get(0));
    String filePath = getDataFilePathFromTuple((Tuple) payloadTuples.get(0));

    int items = 0;
    items += binaryData != null ? 1 : 0;
    items += !Util.isEmpty(filePath) ? 1 : 0;
    items += data != null ? 1 : 0;

    Entity<?> entity = null;

    if (items <= 1 && Util.isEmpty(filePath)) {
      if (data != null) {

        data =
          getDataURLEncodeFromTuple((Tuple) payloadTuples.get(0))
            ? UriComponent.encode(data,
              getDataURLEncodeTypeTuple((Tuple) payloadTuples.get(0),
                Type.QUERY_PARAM_SPACE_ENCODED))
            : data;
            
        entity = Entity.entity(data, getDataMediaTypeFromTuple((Tuple) payloadTuples.get(0), MediaType.TEXT_PLAIN_TYPE));
        
      } else if (binaryData != null) {
        entity = Entity.entity(new ByteArrayInputStream(binaryData.copyBytes()), 
            getDataMediaTypeFromTuple((Tuple) payloadTuples.get(0), MediaType.APPLICATION_OCTET_STREAM_TYPE));
      }
    } else {
      entity =  createMultiPartEntity(payloadTuples, url, tuple);
    }

    return entity;
  }

  /**
   * Create a multi-part entity according to the list of tuples.
   * 
   * @param payloadTuples  List of tuples with data for the entity.
   * @param url  The URL for the request.
   * @param tuple The tuple with settings.
   * @return The {@link Entity} consisting of the payload.
   * @throws IOException IO exception.
   * @throws StreamBaseException General exception.
   */
  private Entity<?> createMultiPartEntity(List<?> payloadTuples, String url,
    Tuple tuple) throws IOException, StreamBaseException {

    try (MultiPart multiPart = new MultiPart()) {
      Entity<?> entity = Entity.entity(multiPart, MEDIA_TYPE_MULTIPART_MIXED);
      for (Object obj : payloadTuples) {
        String data = getDataTextFromTuple((Tuple) obj);
        ByteArrayView binaryData = getDataBinaryFromTuple((Tuple) obj);
        String filePath = getDataFilePathFromTuple((Tuple) obj);
        MediaType mediaType =
          getDataMediaTypeFromTuple((Tuple) obj, MediaType.APPLICATION_OCTET_STREAM_TYPE);
        if (!Util.isEmpty(filePath)) {
          File file = new File(filePath);
          if (!file.exists()) {
            getStatusPort().onStatus(LogLevel.WARN, true, null,
              STATUS_FILE_NOT_FOUND,
              new String[] {STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE,
                tuple.toString(), STATUS_FIELD_FILE, filePath,
                STATUS_FIELD_MESSAGE, "File not found"});
            continue;
          }

          FileDataBodyPart bodyPart =
            new FileDataBodyPart(filePath, file, mediaType);

          multiPart.getBodyParts().add(bodyPart);
        }
        if (binaryData != null) {
          String name = getDataNameFromTuple((Tuple) obj, DEFAULT_DATA_NAME);
          StreamDataBodyPart streamDataBodyPart =
            new StreamDataBodyPart(name, new ByteArrayInputStream(
              binaryData.copyBytes()));
          streamDataBodyPart.setMediaType(mediaType);
          multiPart.getBodyParts().add(streamDataBodyPart);
        }
        if (data != null) {

          String name = getDataNameFromTuple((Tuple) obj, DEFAULT_DATA_NAME);
          data =
            getDataURLEncodeFromTuple((Tuple) obj)
              ? UriComponent.encode(data,
                getDataURLEncodeTypeTuple((Tuple) obj,
                  Type.QUERY_PARAM_SPACE_ENCODED))
              : data;

          StreamDataBodyPart streamDataBodyPart =
            new StreamDataBodyPart(name, new ByteArrayInputStream(
              data.getBytes()));
          streamDataBodyPart.setMediaType(mediaType);
          multiPart.getBodyParts().add(streamDataBodyPart);
        }
      }
      return entity;
    }
  }

  /**
   * Stop the polling for the URL.
   * 
   * @param tuple
   *          Tuple with the request.
   * @param url
   *          The URL.
   */
  private void performBasicDisconnectRequest(Tuple tuple, String url)
    throws NullValueException, TupleException {
    if (pollingThreads.containsKey(url)) {
      stopPollingThread(pollingThreads.get(url));
      pollingThreads.remove(url);
      getStatusPort().onStatus(true, STATUS_DISCONNECTED, new String[] {
        STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE, tuple.toString()});
    }
  }

  /**
   * Stop the polling thread.
   * 
   * @param pollingThread
   *          The polling thread to stop.
   */
  private void stopPollingThread(HTTPPollingThread pollingThread) {
    pollingThread.stop();
    try {
      pollingThread.getThread().join(2000);
    } catch (InterruptedException e) {
      // Ignore if polling thread didn't finish
    }
  }

  /**
   * Process a basic response.
   * 
   * @param completionStatgeResponse
   *          The response.
   * @param async
   *          The flag to denote if the processing is being done asynchronously.
   * @param url
   *          The URL for the request.
   * @param tuple
   *          The input tuple of the request.
   */
  private void handleBasicCompletionStageResponse(
    CompletionStage<Response> completionStatgeResponse, boolean async,
    final String url, final Tuple tuple) {
    completionStatgeResponse = completionStatgeResponse
      .whenComplete(new BiConsumer<javax.ws.rs.core.Response, Throwable>() {
      @Override
      public void accept(Response response, Throwable ex) {
        if (ex != null) {
          getStatusPort().onStatus(LogLevel.ERROR, true, new Exception(ex), STATUS_CONNECT_FAILED,
            new String[] {STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE,
              tuple.toString(), STATUS_FIELD_MESSAGE,
              ex.getMessage()});
        } else {

          if (response.getStatus() >= 200 && response.getStatus() < 300) {
            try {
              RequestType requestType = getRequestTypeFromTuple(tuple);
              if (requestType == RequestType.FILE_DOWNLOAD) {
                Tuple outputTuple =
                  setStandardResponseFields(response, tuple, url);

                String downloadFile =
                  getDownloadPathFromTuple(tuple);
                try {
                  if (!Util.isEmpty(downloadFile)) {
                    Path path = Paths.get(downloadFile);
                    outputTuple.setString(FIELD_DATA, path.toAbsolutePath()
                      .toString());
                    try (InputStream inputStream =
                      response.readEntity(InputStream.class);
                      OutputStream outputStream =
                        new FileOutputStream(path.toAbsolutePath().toString())) {

                      byte[] buffer = new byte[1024];
                      int bytesRead;
                      while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                      }
                    }
                  } else {
                    try (InputStream inputStream =
                      response.readEntity(InputStream.class)) {
                      outputTuple.setBlobBuffer(FIELD_BINARY,
                        ByteArrayView.makeCopiedView(IOUtils
                          .toByteArray(inputStream)));
                    }
                  }

                  sendOutputAsync(DATA_OUTPUT_PORT, outputTuple);
                } catch (IOException e) {
                  getStatusPort().onStatus(LogLevel.ERROR, true, e,
                    STATUS_RESPONSE_ERROR,
                    new String[] {STATUS_FIELD_URL, url,
                      STATUS_FIELD_INPUT_TUPLE, tuple.toString(),
                      STATUS_FIELD_STATUS_CODE,
                      response.getStatus() + "",
                      STATUS_FIELD_MESSAGE,
                      "Failed downloading file: "
                        + e.getMessage(),
                      STATUS_FIELD_RESPONSE, ""});
                }

              } else if (getOutputTuplePerLineFromTuple(tuple)) {
                try (InputStream inputStream =
                  response.readEntity(InputStream.class)) {
                  try (
                    BufferedReader reader = getUseDefaultCharsetFromTuple(tuple) 
                    ? new BufferedReader(new InputStreamReader(inputStream)) :
                      new BufferedReader(new InputStreamReader(inputStream, getCharsetFromTuple(tuple)))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                      if (line.length() > 0
                        || (line.length() <= 0
                            && getOutputBlankLinesFromTuple(tuple))) {
                        Tuple outputTuple =
                          setStandardResponseFields(response, tuple, url);
                        outputTuple.setString(FIELD_DATA, getURLDecodeDataFromTuple(tuple) ? UriComponent.decode(line,
                            getURLDecodeDataTypeFromTuple(tuple, Type.QUERY_PARAM_SPACE_ENCODED)) : line);
                        sendOutputAsync(DATA_OUTPUT_PORT, outputTuple);
                      }
                    }
                  }
                  if (getOutputNullTupleOnCompletionFromTuple(tuple)) {
                    Tuple outputTuple = getOutputSchema(DATA_OUTPUT_PORT).createTuple();
                    sendOutputAsync(DATA_OUTPUT_PORT, outputTuple);
                  }
                } catch (IOException e) {
                  getStatusPort().onStatus(LogLevel.ERROR, true, e,
                    STATUS_RESPONSE_ERROR,
                    new String[] {STATUS_FIELD_URL, url,
                      STATUS_FIELD_INPUT_TUPLE, tuple.toString(),
                      STATUS_FIELD_STATUS_CODE,
                      response.getStatus() + "",
                      STATUS_FIELD_MESSAGE,
                      "Failed processing: " + e.getMessage(),
                      STATUS_FIELD_RESPONSE, ""});

                }
              } else {
                Tuple outputTuple =
                  setStandardResponseFields(response, tuple, url);
                String output = response.readEntity(String.class);
                outputTuple.setString(FIELD_DATA, getURLDecodeDataFromTuple(tuple) ? UriComponent.decode(output,
                    getURLDecodeDataTypeFromTuple(tuple, Type.QUERY_PARAM_SPACE_ENCODED)) : output);
                sendOutputAsync(DATA_OUTPUT_PORT, outputTuple);
              }
            } catch (StreamBaseException e) {
              getStatusPort().onStatus(LogLevel.ERROR, true, e,
                STATUS_RESPONSE_ERROR,
                new String[] {STATUS_FIELD_URL, url,
                  STATUS_FIELD_INPUT_TUPLE, tuple.toString(),
                  STATUS_FIELD_STATUS_CODE,
                  response.getStatus() + "",
                  STATUS_FIELD_MESSAGE,
                  "Failed sending output tuple: " + e.getMessage(),
                  STATUS_FIELD_RESPONSE, ""});
            }      
          } else {
            String errorBody = response.readEntity(String.class);
            getStatusPort().onStatus(LogLevel.ERROR, true, null,
              STATUS_RESPONSE_ERROR,
              new String[] {STATUS_FIELD_URL, url,
                STATUS_FIELD_INPUT_TUPLE, tuple.toString(),
                STATUS_FIELD_STATUS_CODE,
                response.getStatus() + "",
                STATUS_FIELD_MESSAGE, getReasonPhrase(response),
                STATUS_FIELD_RESPONSE, errorBody});
          }
        }
      }
    });

    if (!async) {
      completionStatgeResponse.toCompletableFuture().join();
    }
  }

  /**
   * Set the standard response fields.
   * 
   * @param response The response.
   * @param tuple The input tuple.
   * @param url The URL.
   * @return The output tuple.
   * @throws StreamBaseException General exception.
   */
  private Tuple setStandardResponseFields(Response response,
    Tuple tuple, String url)
    throws StreamBaseException {
    Tuple outputTuple = getOutputSchema(DATA_OUTPUT_PORT).createTuple();
    outputTuple.setInt(FIELD_STATUS_CODE, response.getStatus());
    outputTuple.setString(FIELD_MEDIA_TYPE,
      response.getMediaType() == null ? "" : response.getMediaType().toString());
    outputTuple.setInt(FIELD_LENGTH, response.getLength());
    setTupleCookiesField(tuple, url, outputTuple, response.getCookies());
    setTupleHeadersField(tuple, url, outputTuple, response.getHeaders());
    setTupleInputTupleField(outputTuple, tuple);
    return outputTuple;
  }

  /**
   * Perform a chunked request.
   * 
   * @param tuple
   *          The input tuple.
   * @param url
   *          The URL for the request.
   */
  private void performChunkedRequest(Tuple tuple, String url) {
    try {
      String command = getCommandFromTuple(tuple);
      if (command.equalsIgnoreCase(COMMAND_CONNECT)) {
        performChunkedConnectRequest(tuple, url);

      } else if (command.equalsIgnoreCase(COMMAND_DISCONNECT)) {
        performChunkedDisconnectRequest(tuple, url);
      }
    } catch (StreamBaseException e) {
      getStatusPort().onStatus(LogLevel.ERROR, true, e, STATUS_ERROR,
        new String[] {STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE,
          tuple.toString(), STATUS_FIELD_MESSAGE,
          "Failed performing request: " + e.getMessage()});
    }
  }

  /**
   * Perform the connection to a chunked response.
   * 
   * @param tuple
   *          THe input tuple.
   * @param url
   *          THe URL for the connection.
   */
  @SuppressWarnings("rawtypes")
  private void performChunkedConnectRequest(final Tuple tuple, final String url) {
    try {
      if (getOutputConnectingStatusFromTuple(tuple)) {
        getStatusPort().onStatus(true, STATUS_CONNECTING, new String[] {
          STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE, tuple.toString()});
      }

      Client client = createClientWithOptions(tuple, getRequestTypeFromTuple(tuple));
      WebTarget target = client.target(url);
      target = setQueryParametersFromTuple(tuple, target);

      // A plain request on the executor: Jersey cannot read a ChunkedInput from the response of an
      // asynchronous (rx) request, whose request scope lacks the request.
      final WebTarget chunkedTarget = target;
      CompletionStage<Response> response =
        CompletableFuture.supplyAsync(() -> chunkedTarget.request().get(), executorService);
      final ChunkedResponseContainer chunkedResponseContainer =
        new ChunkedResponseContainer(response);
      chunkedResponses.put(url, chunkedResponseContainer);
      response.whenComplete(new BiConsumer<javax.ws.rs.core.Response, Throwable>() {
        @Override
        public void accept(Response response, Throwable ex) {
          if (ex != null) {
            getStatusPort().onStatus(LogLevel.ERROR, true, new Exception(ex), STATUS_CONNECT_FAILED,
              new String[] {STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE,
                tuple.toString(), STATUS_FIELD_MESSAGE,
                ex.getMessage()});
            chunkedResponses.remove(url);
          } else {
            if (response.getStatus() >= 200 && response.getStatus() < 300) {

              getStatusPort().onStatus(true, STATUS_CONNECTED,
                new String[] {STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE,
                  tuple.toString()});

              ChunkedInput<String> chunkedInput =
                response
                  .readEntity(new GenericType<ChunkedInput<String>>() {
                  });

              String chunk;
              Integer lastLength = null;
              StringBuilder sb = new StringBuilder();

              while ((chunk = chunkedInput.read()) != null) {
                if (!chunkedResponseContainer.isRunning()) {
                  break;
                }

                if (lastLength == null) {
                  sb.setLength(0);
                  try {
                    lastLength = Integer.parseInt(chunk, 16);
                    continue;
                  } catch (NumberFormatException e) {
                    lastLength = chunk.length();
                  }
                }
                sb.append(chunk);
                lastLength -= chunk.length();
                if (lastLength <= 0) {
                  try {
                    Tuple outputTuple =
                      setStandardResponseFields(response, tuple, url);
                    outputTuple.setString(FIELD_DATA, sb.toString());
                    sendOutputAsync(DATA_OUTPUT_PORT, outputTuple);
                  } catch (StreamBaseException e) {
                    getStatusPort()
                      .onStatus(
                        LogLevel.ERROR,
                        true,
                        e,
                        STATUS_RESPONSE_ERROR,
                        new String[] {STATUS_FIELD_URL, url,
                          STATUS_FIELD_INPUT_TUPLE, tuple.toString(),
                          STATUS_FIELD_STATUS_CODE,
                          response.getStatus() + "",
                          STATUS_FIELD_MESSAGE,
                          "Failed sending output tuple: "
                            + e.getMessage(),
                          STATUS_FIELD_RESPONSE, ""});
                  }
                  lastLength = null;
                }
              }

              if (chunkedResponses.containsKey(url)) {
                chunkedResponses.remove(url);
                getStatusPort().onStatus(true, STATUS_DISCONNECTED,
                  new String[] {STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE,
                    tuple.toString()});
              }
            } else {
              String errorBody = response.readEntity(String.class);
              getStatusPort().onStatus(LogLevel.ERROR, true, null,
                STATUS_RESPONSE_ERROR,
                new String[] {STATUS_FIELD_URL, url,
                  STATUS_FIELD_INPUT_TUPLE, tuple.toString(),
                  STATUS_FIELD_STATUS_CODE,
                  response.getStatus() + "",
                  STATUS_FIELD_MESSAGE, getReasonPhrase(response),
                  STATUS_FIELD_RESPONSE, errorBody});
            }
          }
        }
      });

    } catch (StreamBaseException e) {
      getStatusPort().onStatus(LogLevel.ERROR, true, e, STATUS_CONNECT_FAILED,
        new String[] {STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE,
          tuple.toString(), STATUS_FIELD_MESSAGE,
          "Failed chunked response connect: " + e.getMessage()});
    }
  }

  /**
   * Stop a chunked response for the URL.
   * 
   * @param tuple
   *          The input tuple.
   * @param url
   *          The URL.
   */
  private void performChunkedDisconnectRequest(Tuple tuple, String url) {
    ChunkedResponseContainer response = chunkedResponses.remove(url);
    if (response != null) {
      response.cancel();
      getStatusPort().onStatus(true, STATUS_DISCONNECTED,
        new String[] {STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE,
          tuple.toString()});
    }
  }

  /**
   * Process a request type of SSE (server-sent event).
   * 
   * @param tuple
   *          The tuple.
   * @param url
   *          The URL for the request.
   */
  private void performSSERequest(Tuple tuple, String url) {
    try {
      String command = getCommandFromTuple(tuple);
      if (command.equalsIgnoreCase(COMMAND_CONNECT)) {
        performSSEConnectRequest(tuple, url);

      } else if (command.equalsIgnoreCase(COMMAND_DISCONNECT)) {
        performSSEDisconnectRequest(tuple, url);
      }
    } catch (StreamBaseException e) {
      getStatusPort().onStatus(LogLevel.ERROR, true, e, STATUS_ERROR, new String[] {
        STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE, tuple.toString(),
        STATUS_FIELD_MESSAGE,
        "Failed performing SSE request: " + e.getMessage()});
    }
  }

  /**
   * Perform the connect as a SSE.
   * 
   * @param tuple
   *          The input tuple.
   * @param url
   *          The URL.
   */
  private void performSSEConnectRequest(final Tuple tuple, final String url) {
    try {
      if (getOutputConnectingStatusFromTuple(tuple)) {
        getStatusPort().onStatus(true, STATUS_CONNECTING, new String[] {
          STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE, tuple.toString()});
      }

      Client client = createClientWithOptions(tuple, getRequestTypeFromTuple(tuple));
      WebTarget target = client.target(url);

      target = setQueryParametersFromTuple(tuple, target);

      EventSource.Builder source = EventSource.target(target);

      source.reconnectingEvery(getReconnectTimeoutFromTuple(tuple),
        TimeUnit.MILLISECONDS);

      EventSource eventSource = source.build();
      eventSource.register(new EventListener() {
        @Override
        public void onEvent(InboundEvent event) {
          if (event != null && !event.isEmpty()) {
            try {

              Tuple outputTuple =
                getOutputSchema(DATA_OUTPUT_PORT).createTuple();
              outputTuple.setString(FIELD_ID, event.getId());
              outputTuple.setString(FIELD_DATA, event.readData());
              outputTuple.setString(FIELD_COMMENT, event.getComment());
              outputTuple.setString(FIELD_TYPE, event.getName());
              setTupleInputTupleField(outputTuple, tuple);
              sendOutputAsync(DATA_OUTPUT_PORT, outputTuple);
            } catch (StreamBaseException e) {
              getStatusPort().onStatus(LogLevel.ERROR, true, e, STATUS_ERROR,
                new String[] {STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE,
                  tuple.toString(), STATUS_FIELD_MESSAGE,
                  "Failed setting output tuple: " + e.getMessage()});
            }
          }
        }
      });
      eventSource.open();
      if (eventSource.isOpen()) {
        eventSources.put(url, eventSource);
        getStatusPort().onStatus(true, STATUS_CONNECTED, new String[] {
          STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE, tuple.toString()});
      } else {
        getStatusPort().onStatus(LogLevel.ERROR, true, null,
          STATUS_CONNECT_FAILED,
          new String[] {STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE,
            tuple.toString(), STATUS_FIELD_MESSAGE, "Unknown"});
      }
    } catch (StreamBaseException e) {
      getStatusPort().onStatus(LogLevel.ERROR, true, e, STATUS_CONNECT_FAILED,
        new String[] {STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE,
          tuple.toString(), STATUS_FIELD_MESSAGE,
          "Failed server-sent events connect: " + e.getMessage()});
    }
  }

  /**
   * Stop the SSE.
   * 
   * @param tuple
   *          The input tuple.
   * @param url
   *          The URL.
   */
  private void performSSEDisconnectRequest(Tuple tuple, String url) {
    EventSource eventSource = eventSources.remove(url);
    if (eventSource != null) {
      eventSource.close();
      getStatusPort().onStatus(true, STATUS_DISCONNECTED, new String[] {
        STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE,
        tuple==null ? "" : tuple.toString()});
    }
  }


  private Map<ClientBuilderSettings, ClientCache> clients =
    new HashMap<ClientBuilderSettings, ClientCache>();

  /**
   * Create a new client according to the options set in the tuple and the
   * default options for the operator.
   * 
   * @param tuple
   *          The input tuple to pull options from.
   * @param buildRequestType The request type for building the client.
   * @return The {@link Client} object.
   * @throws StreamBaseException General exception pulling options from the tuple.
   */
  private Client createClientWithOptions(Tuple tuple, RequestType buildRequestType) 
    throws StreamBaseException {
    ClientBuilderSettings settings =
      new ClientBuilderSettings(this, tuple, buildRequestType);

    ClientCache clientStore = clients.get(settings);

    if (clientStore != null) {
      clientStore.getClientRequestFilter().setHeaders(getHeadersFromTuple(tuple));
      clientStore.getClientRequestFilter().setCookies(getCookiesFromTuple(tuple));
      
      return clientStore.getClient();
    }
    
    ClientBuilder builder = ClientBuilder.newBuilder();

    // Proxy Settings
    if (settings.getUseProxy()) {
      builder.property(ClientProperties.PROXY_URI, settings.getProxyHost() + ":" + settings.getProxyPort());
      builder.property(ClientProperties.PROXY_USERNAME, settings.getProxyUser());
      builder.property(ClientProperties.PROXY_PASSWORD, settings.getProxyPass());
    }

    // Auth settings
    AuthType authType = settings.getAuthType();
    switch (authType) {
      case BASIC:
        builder.register(HttpAuthenticationFeature.basic(
            settings.getAuthUsername(), settings.getAuthPassword()));
        break;

      case BASIC_NON_PREEMPTIVE:
        builder.register(HttpAuthenticationFeature.basicBuilder().nonPreemptive().
            credentials(settings.getAuthUsername(), settings.getAuthPassword()).build());
        break;

      case DIGEST:
        builder.register(HttpAuthenticationFeature.digest(
            settings.getAuthUsername(), settings.getAuthPassword()));
        break;
      default:
        break;
    }

    // Ignore certificate errors
    if (settings.getIgnoreCertificateErrors()) {
      try {
        SSLContext sslcontext = SSLContext.getInstance("TLS");
        sslcontext.init(null, new TrustManager[] {new X509TrustManager() {

          @Override
          public void checkClientTrusted(X509Certificate[] chain,
            String authType) throws CertificateException {
          }

          @Override
          public void checkServerTrusted(X509Certificate[] chain,
            String authType) throws CertificateException {
          }

          @Override
          public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
          }
        }}, new java.security.SecureRandom());
        builder = builder.sslContext(sslcontext).hostnameVerifier((s1, s2) -> true);

      } catch (KeyManagementException | NoSuchAlgorithmException e) {
        throw new StreamBaseException("Failed setting up SSL to ignore certificate errors: "
            + e.getMessage(), e);
      }
    }

    // Logging
    if (getLogLevel() == LogLevel.DEBUG || getLogLevel() == LogLevel.TRACE
      || getLogLevel() == LogLevel.ALL) {
      builder =
        builder.register(new LoggingFeature(java.util.logging.Logger
          .getLogger(LoggingFeature.DEFAULT_LOGGER_NAME), Level.INFO,
          Verbosity.PAYLOAD_ANY, 10000));
    }

    ClientRequestFilter clientRequestFilter =
        new ClientRequestFilter(getHeadersFromTuple(tuple), getCookiesFromTuple(tuple));
    // Client Request Filter (used for sending headers and cookies)
    builder.register(clientRequestFilter);
    
    // Executor Service
    builder = builder.executorService(executorService);

    // Timeouts
    builder =
      builder.readTimeout(settings.getReadTimeout(), TimeUnit.MILLISECONDS)
        .connectTimeout(settings.getConnectTimeout(), TimeUnit.MILLISECONDS);

    switch (settings.getRequestType()) {
      default:
        builder.register(MultiPartFeature.class).build();
        // falls through
      case CHUNKED:
        builder.build();
        break;
      case SERVER_SENT_EVENTS:
        break;
    }

    Client client = builder.register(SseFeature.class).build();

    clientStore = new ClientCache(client, clientRequestFilter);
    clients.put(settings, clientStore);

    return clientStore.getClient();
  }

  /**
   * Set the query parameters on the URL according to the tuple.
   * 
   * @param tuple
   *          The tuple.
   * @param target
   *          The current {@link WebTarget} for our URL.
   * @return The new {@link WebTarget} with the query parameters set.
   * @throws StreamBaseException General exception.
   */
  private WebTarget setQueryParametersFromTuple(Tuple tuple, WebTarget target)
    throws StreamBaseException {
    // Query parameters
    if (tuple != null && queryParametersField != null
      && queryParametersNameField != null && queryParametersValueField != null) {
      List<?> tupleQueryParams =
        tuple.isNull(queryParametersField) ? null : tuple
          .getList(queryParametersField);
      if (tupleQueryParams != null) {
        for (Object queryParamObj : tupleQueryParams) {
          if (queryParamObj != null) {
            Tuple queryParamTuple = (Tuple) queryParamObj;
            String name =
              queryParamTuple.isNull(queryParametersNameField) ? ""
                : queryParamTuple.getString(queryParametersNameField);

            String value =
              queryParamTuple.isNull(queryParametersValueField) ? ""
                : queryParamTuple.getString(queryParametersValueField);

            Boolean urlEncode = 
              (queryParametersURLEncodeField != null && !queryParamTuple.isNull(queryParametersURLEncodeField)) 
                ? queryParamTuple.getBoolean(queryParametersURLEncodeField) : true;
                
            if (!Util.isEmpty(name)) {
              String encoded =
                      urlEncode
                    ? UriComponent.encode(value, getQueryParameterURLEncodeTypeFromTuple(queryParamTuple,
                    Type.QUERY_PARAM_SPACE_ENCODED))
                        : value;
              target =
                target.queryParam(name, new Object[] {encoded});
            }
          }
        }
      }
    }
    return target;
  }

  /**
   * Pull the query parameter URL encoding type from the tuple.
   * @param tuple The input tuple.
   * @param defaultEncodeType The default encoding to use if not in the tuple.
   * @return The type to use for encoding.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  private Type getQueryParameterURLEncodeTypeFromTuple(Tuple tuple, Type defaultEncodeType) throws NullValueException, TupleException {
    String encodeType = 
        tuple != null && queryParametersURLEncodeTypeField != null 
          ? tuple.isNull(queryParametersURLEncodeTypeField) 
          ? null : tuple.getString(queryParametersURLEncodeTypeField) : null;

    if (encodeType == null) {
      return defaultEncodeType;
    }
    Type result;
    try {
      result = Type.valueOf(encodeType);
    } catch (IllegalArgumentException e) {
      result = null;
    }
    
    return result == null ? defaultEncodeType : result;
  }

  /**
   * Set the cookie fields in the tuple.
   * 
   * @param tuple
   *          The input tuple.
   * @param url
   *          The URL.
   * @param outputTuple
   *          The output tuple.
   * @param cookies
   *          The cookies.
   * @throws StreamBaseException General exception.
   */
  private void setTupleCookiesField(Tuple tuple, final String url, final Tuple outputTuple,
    Map<String, NewCookie> cookies) throws StreamBaseException {
    if (cookies != null && getOutputCookies()) {
      List<Tuple> cookieTuples = new ArrayList<Tuple>();

      final Schema cookieSchema =
        outputTuple.getSchema().getField(FIELD_COOKIES)
          .getElementType().getSchema();

      cookies.entrySet().stream().forEach(entry -> {
        Tuple cookieTuple = cookieSchema.createTuple();
        try {
          cookieTuple.setString(FIELD_COMMENT,
            entry.getValue().getComment());
          cookieTuple.setString(FIELD_DOMAIN,
            entry.getValue().getDomain());
          if (entry.getValue().getExpiry() != null) {
            cookieTuple.setTimestamp(FIELD_EXPIRY, new Timestamp(entry
              .getValue().getExpiry()));
          }
          cookieTuple.setBoolean(FIELD_HTTP_ONLY, entry.getValue()
            .isHttpOnly());
          cookieTuple
            .setInt(FIELD_MAX_AGE, entry.getValue().getMaxAge());
          cookieTuple.setString(FIELD_NAME, entry.getValue().getName());
          cookieTuple.setString(FIELD_PATH, entry.getValue().getPath());
          cookieTuple
            .setBoolean(FIELD_SECURE, entry.getValue().isSecure());
          cookieTuple.setString(FIELD_VALUE, entry.getValue().getValue());
          cookieTuple.setInt(FIELD_VERSION, entry.getValue().getVersion());
        } catch (TupleException e) {
          getStatusPort().onStatus(LogLevel.ERROR, true, e, STATUS_ERROR,
            new String[] {STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE,
              tuple.toString(), STATUS_FIELD_MESSAGE,
              "Failed setting cookie field: " + e.getMessage()});
        }
        cookieTuples.add(cookieTuple);
      });
      outputTuple.setList(FIELD_COOKIES, cookieTuples);
    }
  }

  /**
   * Set the headers in the tuple from the response.
   * 
   * @param tuple
   *          The input tuple.
   * @param url
   *          The URL.
   * @param outputTuple
   *          The output tuple with the headers in a field.
   * @param headers
   *          The headers from the response.
   * @throws StreamBaseException General exception.
   */
  private void setTupleHeadersField(Tuple tuple, final String url,
    final Tuple outputTuple, MultivaluedMap<String, Object> headers)
    throws StreamBaseException {
    if (headers != null && getOutputHeaders()) {
      List<Tuple> headerTuples = new ArrayList<Tuple>();

      final Schema headerSchema =
        outputTuple.getSchema().getField(FIELD_HEADERS).getElementType()
          .getSchema();

      headers.entrySet().stream().forEach(entry -> {
        Tuple headerTuple = headerSchema.createTuple();
        try {
          headerTuple.setString(FIELD_NAME, entry.getKey());
          if (entry.getValue() != null) {
            List<String> values = new ArrayList<String>();
            for (Object obj : entry.getValue()) {
              if (obj != null && obj instanceof String) {
                values.add((String) obj);
              }
            }
            headerTuple.setList(FIELD_VALUES, values);
          }
        } catch (TupleException e) {
          getStatusPort().onStatus(LogLevel.ERROR, true, e, STATUS_ERROR,
            new String[] {STATUS_FIELD_URL, url, STATUS_FIELD_INPUT_TUPLE,
              tuple.toString(), STATUS_FIELD_MESSAGE,
              "Failed setting header field: " + e.getMessage()});
        }
        headerTuples.add(headerTuple);
      });
      outputTuple.setList(FIELD_HEADERS, headerTuples);
    }
  }

  /**
   * Set the input tuple in the output tuple field.
   * 
   * @param tuple
   *          The output tuple.
   * @param inputTuple
   *          The input tuple.
   * @throws NullValueException
   *           Null value found in tuple field.
   * @throws TupleException
   *           General tuple exception.
   */
  private void setTupleInputTupleField(Tuple tuple, Tuple inputTuple)
    throws NullValueException, TupleException {
    if (getOutputInputTuple()) {
      tuple.setTuple(FIELD_INPUT_TUPLE, inputTuple);
    }
  }

  /**
   * Retrieve the reason phrase from the response.
   * 
   * @param response
   *          The response.
   * @return The reason phrase from the response.
   */
  protected String getReasonPhrase(Response response) {
    return response.getStatusInfo() != null 
        && response.getStatusInfo().getReasonPhrase() != null 
      ? response.getStatusInfo().getReasonPhrase() : "";
  }

  /**
   * Get the command from the tuple.
   * 
   * @param tuple
   *          The tuple.
   * @return The command from the tuple.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected String getCommandFromTuple(Tuple tuple) throws NullValueException,
    TupleException {
    return commandField == null ? COMMAND_CONNECT
        : tuple.isNull(commandField) ? COMMAND_CONNECT : tuple
            .getString(commandField);
  }

  /**
   * Get the URL from the tuple.
   * 
   * @param tuple
   *          The tuple.
   * @return The URL from the tuple.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected String getURLFromTuple(Tuple tuple) throws NullValueException,
    TupleException {
    return urlField == null ? getUrl()
        : tuple.isNull(urlField) ? getUrl()
            : Util.isEmpty(tuple.getString(urlField)) ? getUrl() : tuple
                .getString(urlField);
  }

  /**
   * Get the list of data tuples from the input tuple. Each tuple is a part to a multi-part entity.
   * 
   * @param tuple
   *          The tuple.
   * @return The list of data tuples.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected List<?> getDataList(Tuple tuple) throws NullValueException,
    TupleException {
    return dataField == null ? null
        : tuple.isNull(dataField) ? null : tuple.getList(dataField);

  }

  /**
   * Get the text data (part of data part of a list of tuples).
   * 
   * @param tuple
   *          The tuple.
   * @return The text data.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected String getDataTextFromTuple(Tuple tuple) throws NullValueException,
    TupleException {
    return dataField == null || dataTextField == null ? null
        : tuple.isNull(dataTextField) ? null : tuple.getString(dataTextField);

  }

  /**
   * Get the binary data (part of data list of tuples).
   * 
   * @param tuple
   *          The tuple.
   * @return The binary data.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected ByteArrayView getDataBinaryFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    return dataField == null || dataBinaryField == null ? null
        : tuple.isNull(dataBinaryField) ? null : tuple
            .getBlobBuffer(dataBinaryField);
  }

  /**
   * Get the file path to data (part of list of data tuples).
   * 
   * @param tuple
   *          The tuple.
   * @return The file path to data.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected String getDataFilePathFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    return dataField == null || dataFilePathField == null ? null
        : tuple.isNull(dataFilePathField) ? null : tuple
            .getString(dataFilePathField);

  }

  /**
   * Get the name for the data attachment to a multi-part. 
   * 
   * @param tuple
   *          The tuple.
   * @param defaultName
   *          The default if the value isn't part of the tuple.
   * @return
   *          The name for the data attachment to a multi-part.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected String getDataNameFromTuple(Tuple tuple, String defaultName)
    throws NullValueException, TupleException {
    return dataField == null || dataNameField == null ? defaultName
        : tuple.isNull(dataNameField) ? defaultName : tuple
            .getString(dataNameField);
  }

  /**
   * Get whether or not to URL encode data.
   * 
   * @param tuple
   *          The tuple.
   * @return  Whether or not to encode.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected boolean getDataURLEncodeFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    return dataField == null || dataURLEncodeField == null ? false
        : tuple.isNull(dataURLEncodeField) ? false : tuple
            .getBoolean(dataURLEncodeField);

  }

  /**
   * Get what type of URL encoding to use.
   * 
   * @param tuple
   * @param defaultEncodeType
   * @return The type of encoding to use.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected Type getDataURLEncodeTypeTuple(Tuple tuple, Type defaultEncodeType) throws NullValueException, TupleException {
    String encodeType = 
      dataField == null || dataURLEncodeTypeField == null ? null
        : tuple.isNull(dataURLEncodeTypeField) ? null : tuple.getString(dataURLEncodeTypeField);
    
    if (encodeType == null) {
      return defaultEncodeType;
    }
    Type result = Type.valueOf(encodeType);
    
    return result == null ? defaultEncodeType : result;
  }

  /**
   * Get the media type for data from the tuple.
   * 
   * @param tuple
   *          The tuple.
   * @param defaultMediaType
   *          The default media type that is not in the tuple.
   * @return  The media type.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected MediaType getDataMediaTypeFromTuple(Tuple tuple, MediaType defaultMediaType)
    throws NullValueException, TupleException {
    String tupleMediaType = 
        dataField == null || dataMediaTypeField == null ? null
          : tuple.isNull(dataMediaTypeField) ? null : tuple.getString(dataMediaTypeField);
    
    if (tupleMediaType == null) {
      return defaultMediaType;
    }
    MediaType result = MediaType.valueOf(tupleMediaType);
    
    return result == null ? defaultMediaType : result;
  }

  /**
   * Pull the settings tuple from the input tuple.
   * 
   * @param tuple
   *          The input tuple.
   * @return The settings tuple.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected Tuple getSettingsTupleFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    return settingsField == null ? null
        : tuple.isNull(settingsField) ? null : tuple.getTuple(settingsField);
  }

  /**
   * Get the request method from the settings tuple.
   * 
   * @param tuple
   *          The input tuple.
   * @return The request method.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected RequestMethod getRequestMethodFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    Tuple settingsTuple = getSettingsTupleFromTuple(tuple);

    String requestMethodFromTuple =
        requestMethodField == null || settingsTuple == null ? null
        : settingsTuple.isNull(requestMethodField) ? null
            : Util.isEmpty(settingsTuple.getString(requestMethodField)) ? null
                : settingsTuple.getString(requestMethodField);

    if (requestMethodFromTuple != null) {
      for (RequestMethod value : RequestMethod.values()) {
        if (value.toString().equalsIgnoreCase(requestMethodFromTuple)) {
          return value;
        }
      }
      return null;
    }

    return getRequestMethod();
  }

  /**
   * Get the request type from the settings.
   * 
   * @param tuple
   *          The input tuple.
   * @return  The request type.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected RequestType getRequestTypeFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    Tuple settingsTuple = getSettingsTupleFromTuple(tuple);
    String requestTypeFromTuple =
        requestTypeField == null || settingsTuple == null ? null
        : settingsTuple.isNull(requestTypeField) ? null
            : Util.isEmpty(settingsTuple.getString(requestTypeField)) ? null
                : settingsTuple.getString(requestTypeField);

    if (requestTypeFromTuple != null) {
      for (RequestType value : RequestType.values()) {
        if (value.toString().equalsIgnoreCase(requestTypeFromTuple)) {
          return value;
        }
      }
      return null;
    }

    return getRequestType();
  }

  /**
   * Get the download path from the settings.
   * @param tuple The input tuple.
   * @return The download path.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected String getDownloadPathFromTuple(Tuple tuple) throws NullValueException, TupleException {
    Tuple settingsTuple = getSettingsTupleFromTuple(tuple);

    return downloadPathField == null || settingsTuple == null ? getDownloadPath() :
            settingsTuple.isNull(downloadPathField) ? getDownloadPath() :
                Util.isEmpty(settingsTuple.getString(downloadPathField)) ? getDownloadPath() :
                    settingsTuple.getString(downloadPathField);
  }


  /**
   * Get whether or not requests are asynchronous.
   * 
   * @param tuple
   *          The input tuple.
   * @return  Whether or not requests are asynchronous.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected boolean getAsynchronousFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    Tuple settingsTuple = getSettingsTupleFromTuple(tuple);
    return asynchronousField == null || settingsTuple == null ? getAsynchronous()
        : settingsTuple.isNull(asynchronousField) ? getAsynchronous()
            : settingsTuple.getBoolean(asynchronousField);
  }

  /**
   * Get the advanced settings tuple from the input.
   * 
   * @param tuple The input tuple.
   * @return The advanced settings tuple.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected Tuple getAdvancedTupleFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    Tuple settingsTuple = getSettingsTupleFromTuple(tuple);
    return advancedField == null || settingsTuple == null ? null :
      settingsTuple.isNull(advancedField) ? null : settingsTuple.getTuple(advancedField);
  }

  /**
   * Get the connection timeout from the advanced settings.
   * 
   * @param tuple The input tuple.
   * @return The connection timeout.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected int getConnectionTimeoutFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    Tuple advancedTuple = getAdvancedTupleFromTuple(tuple);
    return connectTimeoutField == null || advancedTuple == null ? getConnectTimeout() :
            advancedTuple.isNull(connectTimeoutField) ? getConnectTimeout() :
              advancedTuple.getInt(connectTimeoutField);
  }

  /**
   * Read timeout from advanced settings.
   * 
   * @param tuple The input tuple.
   * @return The read timeout.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected int getReadTimeoutFromTuple(Tuple tuple) throws NullValueException, TupleException {
    Tuple advancedTuple = getAdvancedTupleFromTuple(tuple);
    return readTimeoutField == null || advancedTuple == null ? getReadTimeout() :
      advancedTuple.isNull(readTimeoutField) ? getReadTimeout() :
        advancedTuple.getInt(readTimeoutField);
  }

  /**
   * Reconnect timeout from advanced settings.
   * 
   * @param tuple
   *          The input tuple.
   * @return The reconnect timeout.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected int getReconnectTimeoutFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    Tuple advancedTuple = getAdvancedTupleFromTuple(tuple);
    return reconnectTimeoutField == null || advancedTuple == null ? getReconnectTimeout() :
      advancedTuple.isNull(reconnectTimeoutField) ? getReconnectTimeout() :
        advancedTuple.getInt(reconnectTimeoutField);
  }

  /**
   * Poll frequency from advanced settings.
   * 
   * @param tuple The input tuple.
   * @return The poll frequency.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected int getPollFrequencyFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    Tuple advancedTuple = getAdvancedTupleFromTuple(tuple);
    return pollFrequencyField == null || advancedTuple == null ? getPollFrequency() :
      advancedTuple.isNull(pollFrequencyField) ? getPollFrequency() :
        advancedTuple.getInt(pollFrequencyField);
  }

  /**
   * Ignore certificate errors from advanced settings.
   * @param tuple The input tuple.
   * @return Whether or not to ignore certificate errors.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected boolean getIgnoreCertErrorsFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    Tuple advancedTuple = getAdvancedTupleFromTuple(tuple);
    return ignoreCertificateErrorsField == null || advancedTuple == null ? getIgnoreCertificateErrors() :
      advancedTuple.isNull(ignoreCertificateErrorsField) ? getIgnoreCertificateErrors() :
        advancedTuple.getBoolean(ignoreCertificateErrorsField);
  }

  /**
   * Pull the output tuple from the settings.
   * 
   * @param tuple The input tuple.
   * @return The output tuple from the settings.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected Tuple getOutputTupleFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    Tuple settingsTuple = getSettingsTupleFromTuple(tuple);
    return outputField == null || settingsTuple == null ? null :
      settingsTuple.isNull(outputField) ? null : settingsTuple.getTuple(outputField);
  }
  
  /**
   * Pull output tuple per line setting.
   * 
   * @param tuple The input tuple.
   * @return Whether or not the output is in tuple per line.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected boolean getOutputTuplePerLineFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    Tuple outputTuple = getOutputTupleFromTuple(tuple);
    return outputOutputTuplePerLineField == null || outputTuple == null ? getOutputTuplePerLine() :
      outputTuple.isNull(outputOutputTuplePerLineField) ? getOutputTuplePerLine() :
        outputTuple.getBoolean(outputOutputTuplePerLineField);
  }

  /**
   * Pull output blank lines setting.
   * 
   * @param tuple The input tuple.
   * @return Whether or not to output blank lines.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected boolean getOutputBlankLinesFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    Tuple outputTuple = getOutputTupleFromTuple(tuple);
    return outputOutputBlankLinesField == null || outputTuple == null ? getOutputBlankLines() :
      outputTuple.isNull(outputOutputBlankLinesField) ? getOutputBlankLines() :
        outputTuple.getBoolean(outputOutputBlankLinesField);
  }

  /**
   * Pull null tuple on completion setting.
   * 
   * @param tuple
   *          The input tuple.
   * @return Whether or not to output a null tuple on completion.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected boolean getOutputNullTupleOnCompletionFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    Tuple outputTuple = getOutputTupleFromTuple(tuple);
    return outputOutputNullTupleOnCompletionField == null || outputTuple == null ? getOutputNullTupleOnCompletion() :
      outputTuple.isNull(outputOutputNullTupleOnCompletionField) ? getOutputNullTupleOnCompletion() :
        outputTuple.getBoolean(outputOutputNullTupleOnCompletionField);
  }

  /**
   * Pul output connecting status setting.
   * 
   * @param tuple
   *          The input tuple.
   * @return Whether or not to output a connecting status.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected boolean getOutputConnectingStatusFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    Tuple outputTuple = getOutputTupleFromTuple(tuple);
    return outputOutputConnectingStatusField == null || outputTuple == null ? getOutputConnectingStatus() :
      outputTuple.isNull(outputOutputConnectingStatusField) ? getOutputConnectingStatus() :
        outputTuple.getBoolean(outputOutputConnectingStatusField);
  }

  /**
   * Pull the use default setting.
   * 
   * @param tuple input tuple.
   * @return Whether or not to use the default character encoding.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected boolean getUseDefaultCharsetFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    Tuple outputTuple = getOutputTupleFromTuple(tuple);
    return outputUseDefaultCharsetField == null || outputTuple == null ? getUseDefaultCharset() :
      outputTuple.isNull(outputUseDefaultCharsetField) ? getUseDefaultCharset() :
        outputTuple.getBoolean(outputUseDefaultCharsetField);
  }
  
  /**
   * Pull the URL Decode data setting.
   * 
   * @param tuple
   *          input tuple.
   * @return Whether or not to URL decode data.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected boolean getURLDecodeDataFromTuple(Tuple tuple)
      throws NullValueException, TupleException {
      Tuple outputTuple = getOutputTupleFromTuple(tuple);
      return outputURLDecodeDataField == null || outputTuple == null ? getUrlDecodeData() :
        outputTuple.isNull(outputURLDecodeDataField) ? getUrlDecodeData() :
          outputTuple.getBoolean(outputURLDecodeDataField);
    }

  /**
   * Pull the type of encoding for the tuple.
   * @param tuple The input tuple.
   * @param defaultEncodeType The default encoding type.
   * @return Encoding type to use.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected Type getURLDecodeDataTypeFromTuple(Tuple tuple, Type defaultEncodeType)
      throws NullValueException, TupleException {
    Tuple outputTuple = getOutputTupleFromTuple(tuple);
    String encodeType = 
        outputURLDecodeDataTypeField == null || outputTuple == null ? null 
          : outputTuple.isNull(outputURLDecodeDataTypeField) ? null : outputTuple.getString(outputURLDecodeDataTypeField);
  
    if (encodeType == null) {
      return defaultEncodeType;
    }
    Type result = Type.valueOf(encodeType);
    
    return result == null ? defaultEncodeType : result;
  }
  
  /**
   * Get the character set to use when decoding data.
   * 
   * @param tuple
   *          The input tuple.
   * @return The character set to use when encoding data.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected String getCharsetFromTuple(Tuple tuple)
      throws NullValueException, TupleException {
      Tuple outputTuple = getOutputTupleFromTuple(tuple);
      return outputCharsetField == null || outputTuple == null ? getCharset() :
        outputTuple.isNull(outputCharsetField) ? getCharset() :
          outputTuple.getString(outputCharsetField);
    }

  /**
   * Pull the proxy tuple from the settings tuple.
   * @param tuple The input tuple.
   * @return The proxy tuple from the settings tuple.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  private Tuple getProxyTupleFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    Tuple settingsTuple = getSettingsTupleFromTuple(tuple);
    return proxyField == null || settingsTuple == null ? null :
      settingsTuple.isNull(proxyField) ? null : settingsTuple.getTuple(proxyField);
  }

  /**
   * Use proxy settings for the request.
   * 
   * @param tuple
   *          The input tuple.
   * @return  Whether or not to use a proxy for the request.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected boolean getUseProxyFromTuple(Tuple tuple) throws NullValueException, TupleException {
    Tuple proxyTuple = getProxyTupleFromTuple(tuple);
    return useProxyField == null || proxyTuple == null ? isUseProxy() :
      proxyTuple.isNull(useProxyField) ? isUseProxy() : proxyTuple.getBoolean(useProxyField);
  }

  /**
   * Proxy host for the request.
   * @param tuple The input tuple.
   * @return  The proxy host.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected String getProxyHostFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    Tuple proxyTuple = getProxyTupleFromTuple(tuple);
    return proxyHostField == null || proxyTuple == null ? getProxyHost() :
      proxyTuple.isNull(proxyHostField) ? getProxyHost() : proxyTuple.getString(proxyHostField);
  }

  /**
   * Proxy port for the request.
   * @param tuple The input tuple.
   * @return  The proxy port for the request.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected int getProxyPortFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    Tuple proxyTuple = getProxyTupleFromTuple(tuple);
    return proxyPortField == null || proxyTuple == null ? getProxyPort() :
      proxyTuple.isNull(proxyPortField) ? getProxyPort() : proxyTuple.getInt(proxyPortField);
  }

  /**
   * Proxy username for the request.
   * @param tuple The input tuple.
   * @return  The proxy username for the request.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected String getProxyUserFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    Tuple proxyTuple = getProxyTupleFromTuple(tuple);
    return proxyUserField == null || proxyTuple == null ? getProxyUser() :
      proxyTuple.isNull(proxyUserField) ? getProxyUser() : proxyTuple.getString(proxyUserField);
  }

  /**
   * Proxy password for the request.
   * @param tuple The input tuple.
   * @return The proxy password for the request.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected String getProxyPassFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    Tuple proxyTuple = getProxyTupleFromTuple(tuple);
    return proxyPassField == null || proxyTuple == null ? getProxyPass() :
      proxyTuple.isNull(proxyPassField) ? getProxyPass() : proxyTuple.getString(proxyPassField);
  }

  /**
   * Authentication settings in the tuple.
   * @param tuple The input tuple.
   * @return  The auth tuple from the settings tuple.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  private Tuple getAuthTupleFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    Tuple settingsTuple = getSettingsTupleFromTuple(tuple);
    return authField == null || settingsTuple == null ? null :
      settingsTuple.isNull(authField) ? null : settingsTuple.getTuple(authField);
  }

  /**
   * Authentication type for the request
   * @param tuple The input tuple.
   * @return  The authentication type to use for the request.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected AuthType getAuthTypeFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    Tuple authTuple = getAuthTupleFromTuple(tuple);
    
    String authTypeFromTuple =
      authAuthTypeField == null || authTuple == null ? null :
        authTuple.isNull(authAuthTypeField) ? null :
        Util.isEmpty(authTuple.getString(authAuthTypeField)) ? null :
          authTuple.getString(authAuthTypeField);
    
    if (authTypeFromTuple != null) {
      for (AuthType value : AuthType.values()) {
        if (value.toString().equalsIgnoreCase(authTypeFromTuple)) {
          return value;
        }
      }
      return null;
    }

    return getAuthType();
  }

  /**
   * Authentication user for the request
   * @param tuple The input tuple.
   * @return The authentication user for the request.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected String getAuthUserFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    Tuple authTuple = getAuthTupleFromTuple(tuple);
    return authUserField == null || authTuple == null ? getAuthUsername() :
      authTuple.isNull(authUserField) ? getAuthUsername() : authTuple.getString(authUserField);
  }

  /**
   * Authentication password for the request
   * @param tuple The input tuple.
   * @return The password for the authentication for the request.
   * @throws NullValueException Exception thrown when no value can be found.
   * @throws TupleException General tuple exception.
   */
  protected String getAuthPassFromTuple(Tuple tuple)
    throws NullValueException, TupleException {
    Tuple authTuple = getAuthTupleFromTuple(tuple);
    return authPassField == null || authTuple == null ? getAuthPassword() :
      authTuple.isNull(authPassField) ? getAuthPassword() : authTuple.getString(authPassField);
  }

  /**
   * The headers for the request.
   * @param tuple The input tuple.
   * @return The headers tuple from the input tuple.
   * @throws StreamBaseException General exception.
   */
  protected Map<String, List<String>> getHeadersFromTuple(Tuple tuple)
    throws StreamBaseException {
    Map<String, List<String>> headers = new HashMap<String, List<String>>();
    
    // Headers
    if (tuple != null && headersField != null && headersNameField != null && headersValuesField != null) {
      List<?> tupleHeaders =
        tuple.isNull(headersField) ? null : tuple.getList(headersField);
      if (tupleHeaders != null) {
        for (Object headerObj : tupleHeaders) {
          if (headerObj != null) {
            Tuple headerTuple = (Tuple) headerObj;
            String name =
              headerTuple.isNull(headersNameField) ? "" : headerTuple
                .getString(headersNameField);
            List<?> values =
              headerTuple.isNull(headersValuesField) ? null : headerTuple
                .getList(headersValuesField);

            if (!Util.isEmpty(name) && values != null && values.size() > 0) {
              headers.put(name, Arrays.asList(
                values.toArray(new String[values.size()])));
            }
          }
        }
      }
    }

    return headers;
  }

  /**
   * Cookies for the request.
   * @param tuple The input tuple.
   * @return The cookies for the request.
   * @throws StreamBaseException General exception.
   */
  protected Map<String, Cookie> getCookiesFromTuple(Tuple tuple)
    throws StreamBaseException {
    Map<String, Cookie> cookies = new HashMap<String, Cookie>();

    // Cookies
    if (tuple != null && cookiesField != null && cookiesValueField != null && cookiesNameField != null) {
      List<?> tupleCookies =
        tuple.isNull(cookiesField) ? null : tuple.getList(cookiesField);
      if (tupleCookies != null) {
        for (Object cookieObj : tupleCookies) {
          if (cookieObj != null) {
            Tuple cookieTuple = (Tuple) cookieObj;
            String name =
              cookieTuple.isNull(cookiesNameField) ? ""
                : cookieTuple.getString(cookiesNameField);

            String value =
              cookieTuple.isNull(cookiesValueField) ? ""
                : cookieTuple.getString(cookiesValueField);
                       
            if (!Util.isEmpty(name)) {
              cookies.put(name, new Cookie(name, value));
            }
          }
        }
      }
    }

    return cookies;
  }

  // Getters and Setters

  /**
   * Get to the status port.
   * @return  The {@link StatusPort} for the adapter.
   */
  public StatusPort getStatusPort() {
    return statusPort;
  }

  /**
   * Set the URL.
   * @param url
   */
  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * Get the URL.
   * @return  The URL.
   */
  public String getUrl() {
    return url;
  }

  /**
   * The default request method for the operator.
   * @return The default request method.
   */
  public RequestMethod getRequestMethod() {
    return requestMethod;
  }

  /**
   * Set the default request method.
   * @param requestMethod The default request method.
   */
  public void setRequestMethod(RequestMethod requestMethod) {
    this.requestMethod = requestMethod;
  }

  /**
   * The default request type for the operator.
   * @return The default request type.
   */
  public RequestType getRequestType() {
    return requestType;
  }

  /**
   * Set the default request type.
   * @param requestType The new default.
   */
  public void setRequestType(RequestType requestType) {
    this.requestType = requestType;
  }

  /**
   * Set the download path.
   * @param downloadPath The download path for the operator.
   */
  public void setDownloadPath(String downloadPath) {
    this.downloadPath = downloadPath;
  }

  /**
   * Get the download path.
   * @return The download path.
   */
  public String getDownloadPath() {
    return downloadPath;
  }


  /**
   * Set the asynchronous flag for the operator.
   * @param asynchronous The default asynchronous flag.
   */
  public void setAsynchronous(boolean asynchronous) {
    this.asynchronous = asynchronous;
  }

  /**
   * Get the default asynchronous flag for the operator.
   * @return The default asynchronous flag for the operator.
   */
  public boolean getAsynchronous() {
    return asynchronous;
  }

  /**
   * Get the log level.
   * @return The log level for the operator.
   */
  public LogLevel getLogLevel() {
    return logLevel;
  }

  /**
   * Set the log level.
   * @param logLevel The log level for the operator.
   */
  public void setLogLevel(LogLevel logLevel) {
    this.logLevel = logLevel;
  }

  /**
   * Get the default flag to use a proxy.
   * @return The default flag to use a proxy.
   */
  public boolean isUseProxy() {
    return useProxy;
  }

  /**
   * Set the default flag to use a proxy.
   * @param useProxy  The default flag to use a proxy.
   */
  public void setUseProxy(boolean useProxy) {
    this.useProxy = useProxy;
  }


  /**
   * Get the proxy host.
   * @return  The proxy host.
   */
  public String getProxyHost() {
    return proxyHost;
  }

  /**
   * Set the proxy host.
   * @param proxyHost The new proxy host.
   */
  public void setProxyHost(String proxyHost) {
    this.proxyHost = proxyHost;
  }

  
  public boolean shouldEnableProxyHost() {
    return useProxy;
  }

  /**
   * Get the proxy port.
   * @return  The proxy port.
   */
  public int getProxyPort() {
    return proxyPort;
  }

  /**
   * Set the proxy port.
   * @param proxyPort  The new proxy port.
   */
  public void setProxyPort(int proxyPort) {
    this.proxyPort = proxyPort;
  }

  
  public boolean shouldEnableProxyPort() {
    return useProxy;
  }

  /**
   * Get the default proxy user.
   * @return  The default proxy user.
   */
  public String getProxyUser() {
    return proxyUser;
  }

  /**
   * Set the default proxy user.
   * @param proxyUser The proxy user.
   */
  public void setProxyUser(String proxyUser) {
    this.proxyUser = proxyUser;
  }

  
  public boolean shouldEnableProxyUser() {
    return useProxy;
  }

  /**
   * Get the default proxy password.
   * @return  The proxy password.
   */
  public String getProxyPass() {
    return proxyPass;
  }

  /**
   * Set the proxy password.
   * @param proxyPass The default proxy password.
   */
  public void setProxyPass(String proxyPass) {
    this.proxyPass = proxyPass;
  }

  
  public boolean shouldEnableProxyPass() {
    return useProxy;
  }

  /**
   * Set the default connect timeout.
   * @param connectTimeout  The default connect timeout in milliseconds.
   */
  public void setConnectTimeout(int connectTimeout) {
    this.connectTimeout = connectTimeout;
  }

  /**
   * Get the connect timeout.
   * @return  The connect timeout in milliseconds.
   */
  public int getConnectTimeout() {
    return connectTimeout;
  }

  /**
   * Set the read timeout.
   * @param readTimeout The default read timeout.
   */
  public void setReadTimeout(int readTimeout) {
    this.readTimeout = readTimeout;
  }

  /**
   * Get the default read timeout.
   * @return  The read timeout.
   */
  public int getReadTimeout() {
    return readTimeout;
  }

  /**
   * Set the reconnect timeout.
   * @param reconnectTimeout  The reconnection timeout for SSE (server-sent events).
   */
  public void setReconnectTimeout(int reconnectTimeout) {
    this.reconnectTimeout = reconnectTimeout;
  }

  /**
   * Get the reconnect timeout for SSE.
   * @return  The reconnect timeout.
   */
  public int getReconnectTimeout() {
    return reconnectTimeout;
  }

  /**
   * Set the poll frequency.
   * @param pollFrequency The frequency to poll the URL.
   */
  public void setPollFrequency(int pollFrequency) {
    this.pollFrequency = pollFrequency;
  }

  /**
   * The poll frequency.
   * @return  The poll frequency.
   */
  public int getPollFrequency() {
    return pollFrequency;
  }

  /**
   * Set the ignore certificate errors flag.
   * @param ignoreCertificateErrors Set the flag to ignore certificate errors.
   */
  public void setIgnoreCertificateErrors(boolean ignoreCertificateErrors) {
    this.ignoreCertificateErrors = ignoreCertificateErrors;
  }

  /**
   * Get ignore certificate errors.
   * @return  The flag to ignore certificate errors.
   */
  public boolean getIgnoreCertificateErrors() {
    return ignoreCertificateErrors;
  }

  /**
   * Set the number of execution threads.
   * @param excutorThreads  The number of execution threads.
   */
  public void setExcutorThreads(int excutorThreads) {
    this.excutorThreads = excutorThreads;
  }

  /**
   * The number of execution threads.
   * @return  The number of execution threads.
   */
  public int getExcutorThreads() {
    return excutorThreads;
  }

  /**
   * Set the output input tuple flag.
   * @param outputInputTuple Set the flag to output the input tuple.
   */
  public void setOutputInputTuple(boolean outputInputTuple) {
    this.outputInputTuple = outputInputTuple;
  }

  /**
   * Get the output input tuple flag.
   * @return  The flag to output input tuple.
   */
  public boolean getOutputInputTuple() {
    return outputInputTuple;
  }

  /**
   * Set the output headers flag.
   * @param outputHeaders Set the flag to output the headers.
   */
  public void setOutputHeaders(boolean outputHeaders) {
    this.outputHeaders = outputHeaders;
  }

  /**
   * Get the output headers flag.
   * @return  The flag to output headers.
   */
  public boolean getOutputHeaders() {
    return outputHeaders;
  }

  /**
   * Set the output cookies flag.
   * @param outputCookies Set the flag to output the cookies.
   */
  public void setOutputCookies(boolean outputCookies) {
    this.outputCookies = outputCookies;
  }

  /**
   * Get the output cookies flag.
   * @return  The flag to output the cookies.
   */
  public boolean getOutputCookies() {
    return outputCookies;
  }


  /**
   * Set the flag to output tuple per line of output from the response.
   * @param outputTuplePerLine The flag to output tuple per line of output from the response.
   */
  public void setOutputTuplePerLine(boolean outputTuplePerLine) {
    this.outputTuplePerLine = outputTuplePerLine;
  }

  /**
   * Get the flag to output tuple per line of output from the response.
   * @return The flag to output tuple per line of output from the response.
   */
  public boolean getOutputTuplePerLine() {
    return outputTuplePerLine;
  }

  /**
   * The flag to output blank lines.
   * @param outputBlankLines The flag to output blank lines.
   */
  public void setOutputBlankLines(boolean outputBlankLines) {
    this.outputBlankLines = outputBlankLines;
  }

  /**
   * The flag to output blank lines.
   * @return The flag to output blank lines.
   */
  public boolean getOutputBlankLines() {
    return outputBlankLines;
  }

  /**
   * Set the flag for outputing a null tuple on completion of a response.
   * @param outputNullTupleOnCompletion The flag to output a null tuple on completion of a response.
   */
  public void setOutputNullTupleOnCompletion(boolean outputNullTupleOnCompletion) {
    this.outputNullTupleOnCompletion = outputNullTupleOnCompletion;
  }

  /**
   * Get the flag to output a null tuple on completion of a response.
   * @return The flag to output a null tuple on completion of a response.
   */
  public boolean getOutputNullTupleOnCompletion() {
    return outputNullTupleOnCompletion;
  }

  /**
   * Set the flag to output connecting status.
   * @param outputConnectingStatus The flag to output connecting status.
   */
  public void setOutputConnectingStatus(boolean outputConnectingStatus) {
    this.outputConnectingStatus = outputConnectingStatus;
  }

  /**
   * Get the flag to output connecting status.
   * @return  The flag to output connecting status.
   */
  public boolean getOutputConnectingStatus() {
    return outputConnectingStatus;
  }
  
  /**
   * Get the flag to use the default character set on output.
   * @return The flag to use the default character set on output.
   */
  public boolean getUseDefaultCharset() {
    return useDefaultCharset;
  }

  /**
   * Set the flag to use the default character set on output.
   * @param useDefault The flag to use the default character set on output.
   */
  public void setUseDefaultCharset(boolean useDefault) {
    this.useDefaultCharset = useDefault;
  }
  
  public boolean shouldEnableCharset() {
    return !useDefaultCharset;
  }
  
  /**
   * Get the character encoding to use if the default isn't being used.
   * @return The character encoding to use if the default isn't being used.
   */
  public String getCharset() {
    return charset;
  }

  /**
   * Set the character encoding to use if the default isn't being used.
   * @param charset The character encoding to use if the default isn't being used.
   */
  public void setCharset(String charset) {
    this.charset = charset;
  }

  /**
   * Get the flag to URL decode data coming out.
   * @return The flag to URL decode data coming out.
   */
  public boolean getUrlDecodeData() {
    return urlDecodeData;
  }

  /**
   * Set the flag to URL decode data coming out.
   * @param urlDecodeData The flag to URL decode data coming out.
   */
  public void setUrlDecodeData(boolean urlDecodeData) {
    this.urlDecodeData = urlDecodeData;
  }

  /**
   * Get the type of URL decoding.
   * @return The type of URL decoding.
   */
  public Type getUrlDecodeDataType() {
    return urlDecodeDataType;
  }

  /**
   * Set the type of URL decoding.
   * @param urlDecodeDataType The type of URL decoding.
   */
  public void setUrlDecodeDataType(Type urlDecodeDataType) {
    this.urlDecodeDataType = urlDecodeDataType;
  }

  /**
   * Get the type of authentication.
   * @return  The type of authentication.
   */
  public AuthType getAuthType() {
    return authType;
  }

  /**
   * The type of authentication.
   * @param authType  The type of authentication.
   */
  public void setAuthType(AuthType authType) {
    this.authType = authType;
  }

  /**
   * The username for the authentication.
   * @return  The username for the authentication.
   */
  public String getAuthUsername() {
    return authUsername;
  }

  /**
   * The username for the authentication.
   * @param authUsername  The username for the authentication.
   */
  public void setAuthUsername(String authUsername) {
    this.authUsername = authUsername;
  }

  /**
   * The password for the authentication.
   * @return  The password for the authentication.
   */
  public String getAuthPassword() {
    return authPassword;
  }

  /**
   * The password for the authentication.
   * @param authPassword  The password for the authentication.
   */
  public void setAuthPassword(String authPassword) {
    this.authPassword = authPassword;
  }
}
