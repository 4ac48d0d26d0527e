package com.melnodor.sb.adapter.webreader;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;

/**
 * Reads WEB pages and outputs their contents as tuples for downstream processing.
 */
@Deprecated
public class WebReader extends InputAdapter implements Parameterizable, Runnable {

    private static final int READ_DATA_BUFFER_SIZE = 1024;
    private static String ADAPTER_SHORT_NAME = "Web Reader";
    private static String ADAPTER_NAME = "TIBCO StreamBase Web Reader Input Adapter";
    private static final int CONTROL_INPUT_PORT_NUMBER = 0;
    private static final int STATUS_OUTPUT_PORT_NUMBER = 0;
    private static final int DATA_OUTPUT_PORT_NUMBER = 1;
    private static final String CONTROL_OUTPUT_PORT_URL_FIELD_NAME = "URL";
    private static final String CONTROL_OUTPUT_PORT_REQUEST_TYPE_FIELD_NAME = "RequestType";
    private static final String CONTROL_OUTPUT_PORT_URL_PARAMS_FIELD_NAME = "URLParams";
    private static final String CONTROL_OUTPUT_PORT_POST_DATA_FIELD_NAME = "PostData";
    private static final String CONTROL_OUTPUT_PORT_URLENCODE_FIELD_NAME = "URLEncode";
    private static final String CONTROL_OUTPUT_PORT_URLENCODE_POST_DATA_FIELD_NAME = "URLEncodePostData";
    private static final String CONTROL_OUTPUT_PORT_HTTP_HEADERS_FIELD_NAME = "HTTPHeaders";
    private static final String CONTROL_OUTPUT_PORT_READ_TIMEOUT_FIELD_NAME = "ReadTimeout";
    private static final String CONTROL_OUTPUT_PORT_CONNECT_TIMEOUT_FIELD_NAME = "ConnectTimeout";
    private static final String DATA_OUTPUT_PORT_DATA_FIELD_NAME = "Data";
    private static final String HEADERS_OUTPUT_PORT_DATA_FIELD_NAME = "Headers";
    private static final String PASS_THROUGH_FIELDS_OUTPUT_PORT_DATA_FIELD_NAME = "PassThroughFields";
    private static final String HEADER_OUTPUT_PORT_DATA_FIELD_NAME = "Header";
    private static final String HEADER_VALUES_OUTPUT_PORT_DATA_FIELD_NAME = "Values";
    private static final String STATUS_PORT_TYPE_READ = "Read";
    private static final String STATUS_PORT_TYPE_USER_INPUT = "UserInput";
    private static final String STATUS_PORT_ACTION_ERROR = "Error";
    private static final String STATUS_PORT_ACTION_REJECTED = "Rejected";

    private static final String POST_PARAMS_SCHEMA_KEY = "Key";
    private static final String POST_PARAMS_SCHEMA_VALUE = "Value";
    private static final int TEN_SECONDS_IN_MS = 10 * 1000;
    private String url;
    private boolean useProxy;
    private String charset;
    private boolean URLEncode = false;
    private boolean URLEncodePostData = false;
    private String proxyHost;
    private String proxyPort;
    private String proxyUser;
    private String proxyPass;
    private boolean useDefaultCharset = true;
    private String pollFrequency;
    private boolean enableControlPort = false;
    private boolean enablePassThroughFields = false;
    private boolean ignoreCertificateErrors = false;
    private LogLevel logLevel = LogLevel.INFO;
    private boolean outputTuplePerLine = false;
    private boolean outputNullTupleOnCompletion = false;
    private boolean maintainLineSeparatorCharacters = false;
    private boolean outputBlankLines = false;
    private boolean basicAuthEnabled = false;
    private String basicAuthUsername = "";
    private String basicAuthPassword = "";
    private int connectTimeout = 0;
    private int readTimeout = 0;
    private boolean unescapeHtmlResults = false;

    private Logger logger = null;
    private Schema controlInputPortSchema = null;
    private Schema.Field controlInputPortURLField = null;
    private Schema.Field controlInputPortRequestTypeField = null;
    private Schema.Field controlInputPortURLParamsField = null;
    private Schema.Field controlInputPortPostDataField = null;
    private Schema.Field controlInputPortHTTPHeadersField = null;
    private Schema.Field controlInputPortURLEncodeField = null;
    private Schema.Field controlInputPortURLEncodePostDataField = null;
    private Schema.Field controlInputPortReadTimeoutField = null;
    private Schema.Field controlInputPortConnectTimeoutField = null;
    private StatusPort statusPort;
    private Schema dataOutputPortSchema = null;
    private Tuple dataOutputPortTuple = null;
    private Schema dataOutputHeaderSchema = null;
    private Proxy proxy = null;

    private int period;
    private boolean processAsFileDownload;

    private Map<String, String> defaultHeaders = new HashMap<String, String>();
    private boolean defaultURLEncode = false;
    private boolean defaultURLEncodePostData = false;
    private String defaultPostData = "";
    private Map<String, String> defaultURLParams = new HashMap<String, String>();
    private HTTPRequestType HTTPRequestTypeOption;

    public static enum HTTPRequestType
    {
        HTTP_REQUEST_TYPE_GET("GET"),
        HTTP_REQUEST_TYPE_HEAD("HEAD"),
        HTTP_REQUEST_TYPE_POST("POST"),
        HTTP_REQUEST_TYPE_PUT("PUT"),
        HTTP_REQUEST_TYPE_DELETE("DELETE");

        private final String request;

        private HTTPRequestType(String requestName) {
            request = requestName;
        }

        @Override
        public String toString() {
            return request;
        }
    };
    
    public WebReader() {
        setPortHints(CONTROL_INPUT_PORT_NUMBER, DATA_OUTPUT_PORT_NUMBER + 1);
        setHTTPRequestTypeOption(HTTPRequestType.HTTP_REQUEST_TYPE_GET);
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);
        setDisplayDescription("The Web Reader reads web pages via HTTP GET or POST requests and emits the page contents "
                + "in a string field of its Data output port.");
        setUseProxy(false);
        setEnableControlPort(false);
        setEnablePassThroughFields(false);
        setIgnoreCertificateErrors(false);
        setProcessAsFileDownload(false);
        setPollFrequency(Integer.toString(TEN_SECONDS_IN_MS));
        setOutputTuplePerLine(false);
        setOutputBlankLines(false);
        setBasicAuthEnabled(false);
        setBasicAuthUsername("");
        setBasicAuthPassword("");
        setConnectTimeout(0);
        setReadTimeout(0);
    }

    /**
     * Extra search words for the operator palette.
     */
    public String[] getSearchKeywords() {
        return new String[] { "web", "http", "output" };
    }

    /**
     * For the palette icon of this operator.
     */
    public URL getIconResource(IconKind iconType) {
        switch (iconType)
        {
            case CANVAS_OVERLAY_ICON:
                return getClass().getResource("WebReader24x24.png");
            case PALETTE_ICON_LARGE:
                return getClass().getResource("WebReader32x32.png");
            case PALETTE_ICON_SMALL:
                return getClass().getResource("WebReader16x16.png");
            default:
                return null;
        }
    }

    /**
     * @see com.melnodor.sb.operator.Operator#getPortCounts()
     */
    public PortCounts getPortCounts() {
        return new PortCounts(enableControlPort ? 1 : 0, 2);
    }

    /**
     * @see com.melnodor.sb.operator.Operator#typecheck()
     */
    public void typecheck() throws TypecheckException {
        if (!enableControlPort && Util.isEmpty(url)) {
            throw new PropertyTypecheckException(this, "Url", "An HTTP URL must be specified when the control port is disabled");
        }

        if (connectTimeout < 0) {
            throw new PropertyTypecheckException(this, "ConnectTimeout", "The connection timeout must be 0 or greater");
        }
        
        if (readTimeout < 0) {
            throw new PropertyTypecheckException(this, "ReadTimeout", "The read timeout must be 0 or greater");
        }

        if (useProxy) {
            if (Util.isEmpty(proxyHost)) {
                throw new PropertyTypecheckException(this, "ProxyHost", "A Proxy Host must be specified when using a proxy");
            }
            if (Util.isEmpty(proxyPort)) {
                throw new PropertyTypecheckException(this, "ProxyPort", "A Proxy Port must be specified when using a proxy");
            } else {
                try {
                    Integer.parseInt(proxyPort.trim());
                } catch (NumberFormatException e) {
                    throw new PropertyTypecheckException(this, "ProxyPort", String.format("Invalid Proxy Port: %s", e.getMessage()));
                }
            }
        }

        SBSimpleBeanInfo.checkCharsetProps(this, useDefaultCharset, charset);

        if (!isEnableControlPort()) {
            if (Util.isEmpty(pollFrequency)) {
                throw new PropertyTypecheckException(this, "PollFrequency", "Poll Frequency must be specified when control port is disabled");
            } else {
                try {
                    period = Integer.parseInt(pollFrequency);
                } catch (NumberFormatException e) {
                    throw new PropertyTypecheckException(this, "PollFrequency", "Invalid Poll Frequency value");
                }
                if (period < 0) {
                    throw new PropertyTypecheckException(this, "PollFrequency", "Poll Frequency property may not be negative");
                }
            }
        }
        
        for (Map.Entry<String, String> entry : defaultHeaders.entrySet()) {
            if (entry.getKey().length() <= 0) {
                throw new PropertyTypecheckException(this, "defaultHeaders", "Each default HTTP Header must have a key");
            }
        }

        for (Map.Entry<String, String> entry : defaultURLParams.entrySet()) {
            if (entry.getKey().length() <= 0) {
                throw new PropertyTypecheckException(this, "defaultURLParams", "Each default URL Param must have a key");
            }
        }

        requireInputPortCount(enableControlPort ? 1 : 0);

        if (enableControlPort) {
            controlInputPortSchema = debugging ? createControlPortSchema("") : getInputSchema(CONTROL_INPUT_PORT_NUMBER);
            Schema expectedSchema = createControlPortSchema("");
            Set<String> optionalFields = new HashSet<String>();
            optionalFields.add(CONTROL_OUTPUT_PORT_URL_PARAMS_FIELD_NAME);
            optionalFields.add(CONTROL_OUTPUT_PORT_POST_DATA_FIELD_NAME);
            optionalFields.add(CONTROL_OUTPUT_PORT_REQUEST_TYPE_FIELD_NAME);
            optionalFields.add(CONTROL_OUTPUT_PORT_URLENCODE_FIELD_NAME);
            optionalFields.add(CONTROL_OUTPUT_PORT_URLENCODE_POST_DATA_FIELD_NAME);
            optionalFields.add(CONTROL_OUTPUT_PORT_HTTP_HEADERS_FIELD_NAME);
            optionalFields.add(CONTROL_OUTPUT_PORT_READ_TIMEOUT_FIELD_NAME);
            optionalFields.add(CONTROL_OUTPUT_PORT_CONNECT_TIMEOUT_FIELD_NAME);
            AdapterUtil.validateSchema(this, expectedSchema, controlInputPortSchema, true, CONTROL_INPUT_PORT_NUMBER, "control port", optionalFields, !isEnablePassThroughFields(), null);
        }

        statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUMBER, this, logger, (isEnableControlPort() && isEnablePassThroughFields())? controlInputPortSchema : null, false,
                true);
        setOutputSchema(STATUS_OUTPUT_PORT_NUMBER, statusPort.getSchema());
        dataOutputPortSchema = createDataSchema("");
        setOutputSchema(DATA_OUTPUT_PORT_NUMBER, dataOutputPortSchema);
    }

    private Schema createDataSchema(String mainName) {
        dataOutputHeaderSchema = createHeadersSchema(mainName);

        List<Schema.Field> fields = new ArrayList<Schema.Field>();

        if (isProcessAsFileDownload()) {
            fields.add(new Schema.Field(DATA_OUTPUT_PORT_DATA_FIELD_NAME, CompleteDataType.forBlob()));
        } else {
            fields.add(new Schema.Field(DATA_OUTPUT_PORT_DATA_FIELD_NAME, CompleteDataType.forString()));
        }

        fields.add(new Schema.Field(HEADERS_OUTPUT_PORT_DATA_FIELD_NAME, CompleteDataType.forList(CompleteDataType.forTuple(dataOutputHeaderSchema))));

        if (isEnableControlPort() && isEnablePassThroughFields()) {
            fields.add(new Schema.Field(PASS_THROUGH_FIELDS_OUTPUT_PORT_DATA_FIELD_NAME, CompleteDataType.forTuple(getInputSchema(CONTROL_INPUT_PORT_NUMBER))));
        }
        return new Schema(mainName + (Util.isEmpty(mainName)? "" : "WebDataSchema"), fields.toArray(new Schema.Field[0]));
    }

    private Schema createHeadersSchema(String mainName) {
        return new Schema(mainName + (Util.isEmpty(mainName)? "" : "HeadersSchema"),
                            new Schema.Field(HEADER_OUTPUT_PORT_DATA_FIELD_NAME, CompleteDataType.forString()),
                            new Schema.Field(HEADER_VALUES_OUTPUT_PORT_DATA_FIELD_NAME, CompleteDataType.forList(CompleteDataType.forString())));
    }

    public Schema[] getProposedInputSchemas(String mainName) {
        if (Util.isEmpty(mainName)) {
            mainName = "WebReader";
        }
        return new Schema[] {
                createParamsSchema(mainName, "PostParams"),
                createParamsSchema(mainName, "HTTPHeaders"),
                createControlPortSchema(mainName),
        };
    }

    private Schema createParamsSchema(String mainName, String extendedName) {
        return new Schema(mainName + (Util.isEmpty(mainName)? "" : extendedName + "Schema"),
                            new Schema.Field(POST_PARAMS_SCHEMA_KEY, CompleteDataType.forString()),
                            new Schema.Field(POST_PARAMS_SCHEMA_VALUE, CompleteDataType.forString()));
    }

    private Schema createControlPortSchema(String mainName) {
        return new Schema(mainName + (Util.isEmpty(mainName)? "" : "ControlSchema"),
                new Schema.Field(CONTROL_OUTPUT_PORT_URL_FIELD_NAME, CompleteDataType.forString()),
                new Schema.Field(CONTROL_OUTPUT_PORT_URL_PARAMS_FIELD_NAME, CompleteDataType.forList(CompleteDataType.forTuple(createParamsSchema(mainName, "PostParams")))),
                new Schema.Field(CONTROL_OUTPUT_PORT_POST_DATA_FIELD_NAME, CompleteDataType.forString()),
                new Schema.Field(CONTROL_OUTPUT_PORT_REQUEST_TYPE_FIELD_NAME, CompleteDataType.forString()),
                new Schema.Field(CONTROL_OUTPUT_PORT_HTTP_HEADERS_FIELD_NAME, CompleteDataType.forList(CompleteDataType.forTuple(createParamsSchema(mainName, "HTTPHeaders")))),
                new Schema.Field(CONTROL_OUTPUT_PORT_URLENCODE_FIELD_NAME, CompleteDataType.forBoolean()),
                new Schema.Field(CONTROL_OUTPUT_PORT_URLENCODE_POST_DATA_FIELD_NAME, CompleteDataType.forBoolean()),
                new Schema.Field(CONTROL_OUTPUT_PORT_READ_TIMEOUT_FIELD_NAME, CompleteDataType.forInt()),
                new Schema.Field(CONTROL_OUTPUT_PORT_CONNECT_TIMEOUT_FIELD_NAME, CompleteDataType.forInt())
        );
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        logger = AdapterUtil.getLogger(this, getLogLevel());

        if (enableControlPort) {
            controlInputPortSchema = debugging ? controlInputPortSchema : getRuntimeInputSchema(CONTROL_INPUT_PORT_NUMBER);
            controlInputPortURLField = controlInputPortSchema.getField(CONTROL_OUTPUT_PORT_URL_FIELD_NAME);
            try {controlInputPortRequestTypeField = controlInputPortSchema.getField(CONTROL_OUTPUT_PORT_REQUEST_TYPE_FIELD_NAME);
            } catch (TupleException e) {}
            try {controlInputPortURLParamsField = controlInputPortSchema.getField(CONTROL_OUTPUT_PORT_URL_PARAMS_FIELD_NAME);
            } catch (TupleException e) {}
            try {controlInputPortPostDataField = controlInputPortSchema.getField(CONTROL_OUTPUT_PORT_POST_DATA_FIELD_NAME);
            } catch (TupleException e) {}
            try {controlInputPortHTTPHeadersField = controlInputPortSchema.getField(CONTROL_OUTPUT_PORT_HTTP_HEADERS_FIELD_NAME);
            } catch (TupleException e) {}
            try {controlInputPortURLEncodeField = controlInputPortSchema.getField(CONTROL_OUTPUT_PORT_URLENCODE_FIELD_NAME);
            } catch (TupleException e) {}
            try {controlInputPortURLEncodePostDataField = controlInputPortSchema.getField(CONTROL_OUTPUT_PORT_URLENCODE_POST_DATA_FIELD_NAME);
            } catch (TupleException e) {}
            try {controlInputPortReadTimeoutField = controlInputPortSchema.getField(CONTROL_OUTPUT_PORT_READ_TIMEOUT_FIELD_NAME);
            } catch (TupleException e) {}
            try {controlInputPortConnectTimeoutField = controlInputPortSchema.getField(CONTROL_OUTPUT_PORT_CONNECT_TIMEOUT_FIELD_NAME);
            } catch (TupleException e) {}
        }

        dataOutputPortSchema = debugging ? dataOutputPortSchema : getRuntimeOutputSchema(DATA_OUTPUT_PORT_NUMBER);
        dataOutputPortTuple = dataOutputPortSchema.createTuple();

        statusPort.setSchema(getRuntimeOutputSchema(STATUS_OUTPUT_PORT_NUMBER));

        if (!enableControlPort) {
            registerRunnable(this, true);
        }
    }

    @Override
    public void run() {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering run");
        }

        String params = getDefaultPostData().length() > 0? getDefaultPostData() : getURLParams(null, getDefaultURLEncode());
        HashMap<String, String> headers = getUserDefinedHTTPHeaders(null);
        boolean readOnce = false;

        // When debugging, keep reading the URL even if the adapter is quiescing/stopping
        while (debugging || shouldRun()) {
            if (!readOnce || period != 0) {
                readURL(url, params, headers, null, getConnectTimeout(), getReadTimeout());
                readOnce = true;
            }
            Util.sleep(period);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Leaving run");
        }
    }

    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        String url = null;

        if (tuple.isNull(controlInputPortURLField)) {
            if (Util.isEmpty(this.url)) {
                String message = String.format("Error processing control port tuple. Field '%s' may not be null when the configued HTTP URL property is null", controlInputPortURLField.getName());
                statusPort.onStatus(STATUS_PORT_TYPE_USER_INPUT, STATUS_PORT_ACTION_REJECTED, tuple.toString(true), message, tuple);
                logger.warn(message);
                return;
            }
            url = this.url;
        } else {
            url = tuple.getString(controlInputPortURLField);
        }

        if (controlInputPortRequestTypeField != null && !tuple.isNull(controlInputPortRequestTypeField)) {
            String overrideRequestType = tuple.getString(controlInputPortRequestTypeField);
            if (overrideRequestType.equals(HTTPRequestType.HTTP_REQUEST_TYPE_GET.toString())) {
                HTTPRequestTypeOption = HTTPRequestType.HTTP_REQUEST_TYPE_GET;
            } else if (overrideRequestType.equals(HTTPRequestType.HTTP_REQUEST_TYPE_POST.toString())) {
                HTTPRequestTypeOption = HTTPRequestType.HTTP_REQUEST_TYPE_POST;
            } else if (overrideRequestType.equals(HTTPRequestType.HTTP_REQUEST_TYPE_PUT.toString())) {
                HTTPRequestTypeOption = HTTPRequestType.HTTP_REQUEST_TYPE_PUT;
            } else if (overrideRequestType.equals(HTTPRequestType.HTTP_REQUEST_TYPE_DELETE.toString())) {
                HTTPRequestTypeOption = HTTPRequestType.HTTP_REQUEST_TYPE_DELETE;
            } else if (overrideRequestType.equals(HTTPRequestType.HTTP_REQUEST_TYPE_HEAD.toString())) {
                HTTPRequestTypeOption = HTTPRequestType.HTTP_REQUEST_TYPE_HEAD;
            }
        }

        URLEncode = getDefaultURLEncode();
        if (controlInputPortURLEncodeField != null &&  !tuple.isNull(controlInputPortURLEncodeField)) {
            URLEncode = tuple.getBoolean(controlInputPortURLEncodeField);
        }

        URLEncodePostData = getDefaultURLEncodePostData();
        if (controlInputPortURLEncodePostDataField != null &&  !tuple.isNull(controlInputPortURLEncodePostDataField)) {
            URLEncodePostData = tuple.getBoolean(controlInputPortURLEncodePostDataField);
        }

        int useReadTimeout = getReadTimeout();
        if (controlInputPortReadTimeoutField != null && !tuple.isNull(controlInputPortReadTimeoutField)) {
            useReadTimeout = tuple.getInt(controlInputPortReadTimeoutField);
        }
        
        int useConnectTimeout = getConnectTimeout();
        if (controlInputPortConnectTimeoutField != null && !tuple.isNull(controlInputPortConnectTimeoutField)) {
            useConnectTimeout = tuple.getInt(controlInputPortConnectTimeoutField);
        }
        
        String urlParams = defaultPostData;
        if (controlInputPortPostDataField != null && !tuple.isNull(controlInputPortPostDataField)) {
            try {
                urlParams = URLEncodePostData? URLEncoder.encode(tuple.getString(controlInputPortPostDataField), "UTF-8") : tuple.getString(controlInputPortPostDataField);
            } catch (UnsupportedEncodingException e) {
                throw new StreamBaseException("Unsupported Encoding error encoding post data: " + e.getMessage(), e);
            }
        } else {
            String urlParamsTmp = getURLParams(tuple, URLEncode);
            if (urlParamsTmp == null) {
                return;
            } else if (urlParamsTmp.length() > 0) {
                urlParams = urlParamsTmp;
            }
        }

        if (HTTPRequestTypeOption.equals(HTTPRequestType.HTTP_REQUEST_TYPE_GET) && urlParams.length() > 0) {
            url = url + "?" + urlParams;
        }

        HashMap<String, String> headers = getUserDefinedHTTPHeaders(tuple);

        if (headers == null) {
            return;
        }

        readURL(url, urlParams, headers, tuple, useConnectTimeout, useReadTimeout);
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, String> getUserDefinedHTTPHeaders(Tuple tuple) {
        HashMap<String, String> headers = new HashMap<String, String>(defaultHeaders);

        if (tuple != null && controlInputPortHTTPHeadersField != null && !tuple.isNull(controlInputPortHTTPHeadersField)) {
            try {
                List<Tuple> headerList = tuple.getList(controlInputPortHTTPHeadersField);

                for (Object keyValue : headerList) {
                    Tuple pair = (Tuple) keyValue;
                    // Key is always a non-null string so we don't support C style strings in this map.
                    String key = pair.getField(0) != null ? pair.getString(0) : "";

                    if (pair.getField(1) != null && !Util.isEmpty(key)) {
                        // We support C style null strings in the value, but not in the key.
                        headers.put(key, pair.getField(1).toString());
                    }
                }
            } catch (NullValueException e) {
                String message = String.format("Error processing control port tuple. The Field '%s' encoding failed because of a null value", controlInputPortHTTPHeadersField.getName());
                logger.warn(message);
                return null;

            } catch (TupleException e) {
                String message = String.format("Warning processing control port tuple. The Field '%s' encoding failed because of a tuple exception", controlInputPortHTTPHeadersField.getName());
                logger.warn(message);
                return null;
            }
        }
        return headers;
    }

    @SuppressWarnings("unchecked")
    private String getURLParams(Tuple tuple, boolean URLEncode) {
        try {
            HashMap<String, String> params = new HashMap<String, String>(defaultURLParams);

            if (controlInputPortURLParamsField != null && tuple != null && !tuple.isNull(controlInputPortURLParamsField)) {
                List<Tuple> paramList = tuple.getList(controlInputPortURLParamsField);

                for (Object keyValue : paramList) {
                    Tuple pair = (Tuple) keyValue;
                    // Key is always a non-null string so we don't support C style strings in this map.
                    String key = pair.getField(0) != null ? pair.getString(0) : "";

                    if (pair.getField(1) != null && !Util.isEmpty(key)) {
                        // We support C style null strings in the value, but not in the key.
                        params.put(key, pair.getField(1).toString());
                    }
                }
            }

            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {

                // Query param seperator
                if (first) {
                    first = false;
                } else {
                    sb.append("&");
                }

                // Encoded key
                sb.append(URLEncode ? URLEncoder.encode(entry.getKey(), "UTF-8") : entry.getKey());

                sb.append("=");

                // Encoded value
                sb.append(URLEncode ? URLEncoder.encode(entry.getValue(), "UTF-8") : entry.getValue());

            }

            return sb.toString();
        } catch (NullValueException e) {
            String message = String.format("Error processing control port tuple. The Field '%s' encoding failed because of a null value", controlInputPortURLParamsField.getName());
            logger.warn(message);
            return null;
        } catch (TupleException e) {
            String message = String.format("Warning processing control port tuple. The Field '%s' encoding failed because of a tuple exception", controlInputPortURLParamsField.getName());
            logger.warn(message);
            return null;
        } catch (UnsupportedEncodingException e) {
            String message = String.format("Warning processing control port tuple. The Field '%s' encoding failed because of a Unsupported Encoding Exception", controlInputPortURLParamsField.getName());
            logger.warn(message);
            return null;
        }
    }

    /** Set the BasicAuth header of connection.
     * @param connection
     */
    private void setAuthHeader(HttpURLConnection connection) {
        if (getBasicAuthEnabled()) {
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeBytes((basicAuthUsername + ":" + basicAuthPassword).getBytes()));
        }
    }

    /**
     * Disables certificate and host name checks for an HTTPS connection.
     * @param con
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     */
    private void makeIgnoreCertificate(HttpsURLConnection con) throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sc = SSLContext.getInstance("SSL");
        TrustManager[] tma = new TrustManager[1];
        tma[0] = new X509TrustManager() {

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        };
        sc.init(null, tma, null);
        con.setSSLSocketFactory(sc.getSocketFactory());
        con.setHostnameVerifier(new HostnameVerifier() {

            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return true;
            }
        });
    }

    /**
     * @param connection - HttpURLConnnection.
     * @param inputStream - The inputstream to be used for reading data.
     * @return the input stream for reader to use.
     * @throws IOException
     */
    private InputStream createEncodingInputStream(
                                                  HttpURLConnection connection,
                                                  InputStream inputStream) throws IOException {
        String encoding = connection.getContentEncoding();
        if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
            if (outputTuplePerLine) {
                return new StreamingGZIPInputStream(inputStream);
            } else {
                return new GZIPInputStream(inputStream);
            }
        } else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
            return new InflaterInputStream(inputStream, new Inflater(true));
        } else {
            return inputStream;
        }
    }

    private void readURL(String urlString, String urlParams, HashMap<String, String> httpHeaders, Tuple controlTuple, int useConnectTimeout, int useReadTimeout) {
        HttpURLConnection connection = null;
        BufferedReader reader = null;

        try {
            StringBuffer result = new StringBuffer();
            if (proxy == null && useProxy) {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort.trim())));

                if (!Util.isEmpty(proxyUser)) {
                    Authenticator authenticator = new Authenticator() {

                        @Override
                        public PasswordAuthentication getPasswordAuthentication() {
                            return (new PasswordAuthentication(proxyUser, proxyPass.toCharArray()));
                        }
                    };
                    Authenticator.setDefault(authenticator);
                }
            }

            URL url = new URL(urlString);
            connection = (HttpURLConnection) (useProxy? url.openConnection(proxy) : url.openConnection());

            if (isIgnoreCertificateErrors()) {
                makeIgnoreCertificate((HttpsURLConnection) connection);
            }
            
            connection.setConnectTimeout(useConnectTimeout);
            connection.setReadTimeout(useReadTimeout);
            
            connection.setRequestMethod(HTTPRequestTypeOption.toString());
            if (!getUseDefaultCharset()) {
                connection.setRequestProperty("charset", charset);
            }
            if (httpHeaders != null) {
                for (Map.Entry<String, String> headers : httpHeaders.entrySet()) {
                    if (headers.getKey() != null
                            && headers.getKey().length() > 0
                            && headers.getValue() != null
                            && headers.getValue().length() > 0) {
                        connection.setRequestProperty(headers.getKey(), headers.getValue());
                    }
                }
            }
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            setAuthHeader(connection);

            if ((HTTPRequestTypeOption.equals(HTTPRequestType.HTTP_REQUEST_TYPE_POST)
                    || HTTPRequestTypeOption.equals(HTTPRequestType.HTTP_REQUEST_TYPE_PUT)
                    || HTTPRequestTypeOption.equals(HTTPRequestType.HTTP_REQUEST_TYPE_DELETE))
                    && urlParams != null
                    && urlParams.length() > 0) {
                connection.setDoInput(true);
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                                                        getUseDefaultCharset() ? new OutputStreamWriter(os)
                                                        : new OutputStreamWriter(os, charset));
                writer.write(urlParams);
                writer.close();
            }

            int responseCode = connection.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {

                InputStream resultingInputStream = createEncodingInputStream(connection, connection.getInputStream());

                List<Tuple> outputHeaders = new ArrayList<Tuple>();
                for (Iterator<Map.Entry<String, List<String>>> headers = connection.getHeaderFields().entrySet().iterator(); headers.hasNext();) {
                    Map.Entry<String, List<String>> entry = headers.next();
                    if (entry != null && entry.getKey() != null && entry.getKey().length() > 0) {
                        Tuple header = dataOutputHeaderSchema.createTuple();
                        header.setField(0, entry.getKey());
                        header.setField(1, entry.getValue());
                        outputHeaders.add(header);
                    }
                }

                if (isProcessAsFileDownload()) {
                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    int bytesRead = -1;
                    byte[] buffer = new byte[READ_DATA_BUFFER_SIZE];
                    while ((bytesRead = resultingInputStream.read(buffer)) != -1) {
                        bs.write(buffer, 0, bytesRead);
                    }
                    ByteArrayView bav = ByteArrayView.makeView(bs.toByteArray());
                    dataOutputPortTuple.clear();
                    dataOutputPortTuple.setBlobBuffer(0, bav);
                    dataOutputPortTuple.setList(1, outputHeaders);
                    if (isEnableControlPort() && isEnablePassThroughFields()) {
                        dataOutputPortTuple.setTuple(2, controlTuple);
                    }
                    sendOutput(DATA_OUTPUT_PORT_NUMBER, dataOutputPortTuple);
                    if (logger.isTraceEnabled()) {
                        logger.trace(String.format("HTTP URL '%s' sending blob contents", urlString));
                    }
                } else {

                    reader = getUseDefaultCharset() ? new BufferedReader(new InputStreamReader(resultingInputStream))
                                                    : new BufferedReader(new InputStreamReader(resultingInputStream, getCharset()));

                    if (outputTuplePerLine) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            if (logger.isTraceEnabled()) {
                                logger.trace(String.format("HTTP URL '%s' line: %s", urlString, line));
                            }
                            String output = unescapeHtmlResults ? URLDecoder.decode(line, "UTF-8") : line;
                            if (output.length() > 0 || (output.length() <= 0 && outputBlankLines)) {
                                dataOutputPortTuple.clear();
                                dataOutputPortTuple.setString(0, output);
                                dataOutputPortTuple.setList(1, outputHeaders);
                                sendOutput(DATA_OUTPUT_PORT_NUMBER, dataOutputPortTuple);
                            }
                        }
                        reader.close();

                        if (outputNullTupleOnCompletion) {
                            dataOutputPortTuple.clear();
                            sendOutput(DATA_OUTPUT_PORT_NUMBER, dataOutputPortTuple);
                        }
                    } else {
                        readBufferedReader(result, reader);
                        reader.close();
                        String output = unescapeHtmlResults ? URLDecoder.decode(result.toString(), "UTF-8") : result.toString();

                        dataOutputPortTuple.clear();
                        dataOutputPortTuple.setString(0, output);
                        dataOutputPortTuple.setList(1, outputHeaders);
                        if (isEnableControlPort() && isEnablePassThroughFields()) {
                            dataOutputPortTuple.setTuple(2, controlTuple);
                        }
                        sendOutput(DATA_OUTPUT_PORT_NUMBER, dataOutputPortTuple);
                        if (logger.isTraceEnabled()) {
                            logger.trace(String.format("HTTP URL '%s' contents: %s", urlString, result.toString()));
                        }
                    }
                }
            } else {
                if (connection.getErrorStream() != null) {
                    reader = new BufferedReader(new InputStreamReader(createEncodingInputStream(connection, connection.getErrorStream())));
                    readBufferedReader(result, reader);
                    reader.close();
                } else {
                    result.append(connection.getResponseMessage() == null ? "" : connection.getResponseMessage());
                }
                String message = String.format("HTTP [" + responseCode + "] Error: %s", result.toString());
                statusPort.onStatus(STATUS_PORT_TYPE_READ, STATUS_PORT_ACTION_ERROR, urlString, message, controlTuple);
                logger.warn(message);
            }
        } catch (Exception e) {
            String message = String.format("Exception reading HTTP URL %s: %s", urlString, e.getMessage());
            statusPort.onStatus(STATUS_PORT_TYPE_READ, STATUS_PORT_ACTION_ERROR, urlString, message, controlTuple);
            logger.warn(message, logger.isDebugEnabled() ? e : null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the buffered reader and keeps skipping line separator but keeps it intact if parameter is set
     * @param result
     * @param reader
     * @throws IOException
     */
    private void readBufferedReader(StringBuffer result, BufferedReader reader) throws IOException {
        if (maintainLineSeparatorCharacters) {
            int character;
            while ((character = reader.read()) != -1) {
                result.append((char) character);
            }
        }
        else {
            String line = "";
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
        }
    }

    @Override
    public void sendOutput(int port, Tuple tuple) throws StreamBaseException {
        if (debugging || logger.isTraceEnabled()) {
            String message = String.format("Sending tuple downstream on port %d: %s", port, tuple.toString(true));
            if (logger.isTraceEnabled()) {
                logger.trace(message);
            }
            else {
                logger.info(message);
            }
        }

        super.sendOutput(port, tuple);
    }

    public void shutdown() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public HTTPRequestType getHTTPRequestTypeOption() {
        return HTTPRequestTypeOption;
    }

    public void setHTTPRequestTypeOption(HTTPRequestType HTTPRequestTypeOption) {
        this.HTTPRequestTypeOption = HTTPRequestTypeOption;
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

    public boolean shouldEnableProxyHost() {
        return useProxy;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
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

    public boolean getUseDefaultCharset() {
        return useDefaultCharset;
    }

    public void setUseDefaultCharset(boolean useDefault) {
        this.useDefaultCharset = useDefault;
    }

    public boolean shouldEnableCharset() {
        return !useDefaultCharset;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public boolean isEnableControlPort() {
        return enableControlPort;
    }

    public void setEnableControlPort(boolean enableControlPort) {
        this.enableControlPort = enableControlPort;
    }

    public boolean isEnablePassThroughFields() {
        return enablePassThroughFields;
    }

    public void setEnablePassThroughFields(boolean enablePassThroughFields) {
        this.enablePassThroughFields = enablePassThroughFields;
    }

    public boolean shouldEnableEnablePassThroughFields() {
        return isEnableControlPort();
    }

    public boolean isIgnoreCertificateErrors() {
        return ignoreCertificateErrors;
    }

    public void setIgnoreCertificateErrors(boolean ignoreCertificateErrors) {
        this.ignoreCertificateErrors = ignoreCertificateErrors;
    }

    public String getPollFrequency() {
        return pollFrequency;
    }

    public void setPollFrequency(String pollFrequency) {
        this.pollFrequency = pollFrequency;
    }

    public boolean shouldEnablePollFrequency() {
        return !enableControlPort;
    }

    public boolean isProcessAsFileDownload() {
        return processAsFileDownload;
    }

    public void setProcessAsFileDownload(boolean processAsFileDownload) {
        this.processAsFileDownload = processAsFileDownload;
    }

    public boolean isUnescapeHtmlResults() {
        return unescapeHtmlResults;
    }

    public void setUnescapeHtmlResults(boolean unescapeHtmlResults) {
        this.unescapeHtmlResults = unescapeHtmlResults;
    }

    public boolean getOutputTuplePerLine() {
        return outputTuplePerLine;
    }

    public void setOutputTuplePerLine(boolean outputTuplePerLine) {
        this.outputTuplePerLine = outputTuplePerLine;
    }

    public boolean shouldEnableOutputTuplePerLine() {
        return !processAsFileDownload;
    }

    public boolean getOutputNullTupleOnCompletion() {
        return outputNullTupleOnCompletion;
    }

    public void setOutputNullTupleOnCompletion(boolean outputNullTupleOnCompletion) {
        this.outputNullTupleOnCompletion = outputNullTupleOnCompletion;
    }

    public boolean shouldEnableOutputNullTupleOnCompletion() {
        return !processAsFileDownload && outputTuplePerLine;
    }

    public boolean getMaintainLineSeparatorCharacters() {
        return maintainLineSeparatorCharacters;
    }

    public void setMaintainLineSeparatorCharacters(boolean maintainLineSeparatorCharacters) {
        this.maintainLineSeparatorCharacters = maintainLineSeparatorCharacters;
    }

    public boolean shouldEnableMaintainLineSeparatorCharacters() {
        return !processAsFileDownload && !outputTuplePerLine;
    }

    public boolean getOutputBlankLines() {
        return outputBlankLines;
    }

    public void setOutputBlankLines(boolean outputBlankLines) {
        this.outputBlankLines = outputBlankLines;
    }

    public boolean shouldEnableOutputBlankLines() {
        return outputTuplePerLine;
    }

    public boolean getBasicAuthEnabled() {
        return basicAuthEnabled;
    }

    public void setBasicAuthEnabled(boolean basicAuthEnabled) {
        this.basicAuthEnabled = basicAuthEnabled;
    }

    public String getBasicAuthUsername() {
        return basicAuthUsername;
    }

    public void setBasicAuthUsername(String basicAuthUsername) {
        this.basicAuthUsername = basicAuthUsername;
    }

    public boolean shouldEnableBasicAuthUsername() {
        return basicAuthEnabled;
    }

    public String getBasicAuthPassword() {
        return basicAuthPassword;
    }

    public void setBasicAuthPassword(String basicAuthPassword) {
        this.basicAuthPassword = basicAuthPassword;
    }

    public boolean shouldEnableBasicAuthPassword() {
        return basicAuthEnabled;
    }
    
    public int getConnectTimeout() {
        return connectTimeout;
    }
    
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout= connectTimeout;
    }
    
    public int getReadTimeout() {
        return readTimeout;
    }
    
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
    
    public Map<String, String> getDefaultHeadersMap() {
        return defaultHeaders;
    }

    /**
     * @return String[][]
     */
    public String[][] getDefaultHeaders() {
        String[][] headers = new String[defaultHeaders.size()][2];
        
        int position = 0;
        for (Map.Entry<String, String> kvp : defaultHeaders.entrySet()) {
            headers[position][0] = kvp.getKey();
            headers[position++][1] = kvp.getValue();
        }
        
        return headers;
    }

    /**
     * @param defaultHeaders
     */
    public void setDefaultHeaders(String[][] defaultHeaders) {
        if (defaultHeaders != null) {
            for (int x = 0; x < defaultHeaders.length; x++) {
                this.defaultHeaders.put(defaultHeaders[x][0], defaultHeaders[x][1]);
            }
        }
    }

    public boolean getDefaultURLEncode() {
        return defaultURLEncode;
    }

    public void setDefaultURLEncode(boolean defaultURLEncode) {
        this.defaultURLEncode = defaultURLEncode;
    }

    public boolean getDefaultURLEncodePostData() {
        return defaultURLEncodePostData;
    }

    public void setDefaultURLEncodePostData(boolean defaultURLEncodePostData) {
        this.defaultURLEncodePostData = defaultURLEncodePostData;
    }

    public Map<String, String> getDefaultURLParamsMap() {
        return defaultURLParams;
    }

    /**
     * @return String[][]
     */
    public String[][] getDefaultURLParams() {
        String[][] urlParams = new String[defaultURLParams.size()][2];

        int position = 0;
        for (Map.Entry<String, String> kvp : defaultURLParams.entrySet()) {
            urlParams[position][0] = kvp.getKey();
            urlParams[position++][1] = kvp.getValue();
        }

        return urlParams;
    }

    /**
     * @param defaultURLParams
     */
    public void setDefaultURLParams(String[][] defaultURLParams) {
        if (defaultURLParams != null) {
            for (int x = 0; x < defaultURLParams.length; x++) {
                this.defaultURLParams.put(defaultURLParams[x][0], defaultURLParams[x][1]);
            }
        }
    }

    public String getDefaultPostData() {
        return defaultPostData;
    }

    public void setDefaultPostData(String defaultPostData) {
        this.defaultPostData = defaultPostData;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * When true, the adapter runs standalone without a server (see main).
     */
    boolean debugging = false;

    public static void main(String[] args) {
        try {
            WebReader adapter = new WebReader();
            adapter.debugging = true;
            adapter.setHTTPRequestTypeOption(HTTPRequestType.HTTP_REQUEST_TYPE_GET);
            adapter.setCharset("utf-8");
            // the URL to read: the first argument, else the built-in one
            adapter.setUrl(args.length > 0 ? args[0] : "http://devhost.example:8080/ws/api/API_ID_PLACEHOLDER/artifact/PROJECT0/Applicant_Simple0.sbdt/-1 HTTP/1.1");
            adapter.typecheck();
            adapter.init();
            
            Thread adapterRunThread = new Thread(adapter);
            adapterRunThread.start();
            
            Thread.sleep(100000);
            adapter.shutdown();

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
