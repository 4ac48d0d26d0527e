/*
 * Describes each configurable property of HTTPClient to the operator property framework. Every
 * property has a parameter-name constant that ties its descriptor to HTTPClient, a display-name
 * constant for the label and a description constant for the help text.
 * getPropertyDescriptorsChecked then builds one descriptor per property from those constants.
 * Enum-valued settings use JavaEnumPropertyDescriptor so their choices come from the enum's
 * constants, and settings outside the first group get a UIHints tab. Adding a property therefore
 * takes its three constants plus a matching entry in the descriptor array.
 */
package com.melnodor.sb.adapter.httpclient;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

import org.glassfish.jersey.uri.UriComponent;

/**
 * Extends SBSimpleBeanInfo, overriding its checked hook below and reusing its inherited charset
 * helpers. The constants are public, so code that refers to a parameter by name can share the
 * exact string instead of repeating it.
 */
public class HTTPClientBeanInfo extends SBSimpleBeanInfo {
    // Main Tab
    public static final String URL_PARAMETER_NAME = "url";
    /**
     * The url parameter is optional. Its description says a blank value means nothing is fetched
     * at startup and connections come later through the control port; this class only documents
     * that behaviour and does not enforce it.
     */
    public static final String URL_DISPLAY_NAME = "URL";
    public static final String URL_DESC = "The initial URL to connect to, or leave blank to not connect on startup and use the control port to connect";
    
    /**
     * Request method and request type are enum-backed, so their allowed values are exactly the
     * constants of HTTPClient.RequestMethod and HTTPClient.RequestType. Adding a constant there
     * adds a choice without touching this class.
     */
    public static final String REQUEST_METHOD_PARAMETER_NAME = "requestMethod";
    public static final String REQUEST_METHOD_DISPLAY_NAME = "Request Method";
    public static final String REQUEST_METHOD_DESC = "The HTTP method";
    
    public static final String REQUEST_TYPE_PARAMETER_NAME = "requestType";
    public static final String REQUEST_TYPE_DISPLAY_NAME = "Request Type";
    public static final String REQUEST_TYPE_DESC = "The type of request to make";
    
    /**
     * The download path is described as relevant only for the file-download request type, with an
     * empty value leaving it unused. No cross-field check between path and request type is made
     * here.
     */
    public static final String FILE_PATH_PARAMETER_NAME = "downloadPath";
    public static final String FILE_PATH_DISPLAY_NAME = "Download Path";
    public static final String FILE_PATH_DESC = "If the request type is set to file download and this value is not empty the file will be downloaded to this location.";
    
    /**
     * Asynchronous, like poll frequency, is described as having no effect for server-sent events
     * or chunked requests. The descriptor places no restriction on combining these settings.
     */
    public static final String ASYNCHRONOUS_PARAMETER_NAME = "asynchronous";
    public static final String ASYNCHRONOUS_DISPLAY_NAME = "Asynchronous";
    public static final String ASYNCHRONOUS_DESC = "If enabled the HTTP request will be done asynchronously, note this option has no effect when the request type is sever-sent events or chunked";
    
    /**
     * Choices come from Operator.LogLevel. This key, like the five proxy keys, begins with a
     * capital letter, unlike the camelCase keys elsewhere, and must be used exactly as written.
     */
    public static final String LOG_LEVEL_PARAMETER_NAME = "LogLevel";
    public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
    public static final String LOG_LEVEL_DESC = "The log level used by the adapter. Operates independently of the top-level StreamBase log level value.";
    
    // Proxy Tab
    public static final String TAB_PROXY = "Proxy";
    
    /**
     * ClientBuilderSettings gathers the values of these five proxy settings, along with the auth,
     * certificate and timeout settings, through HTTPClient getters that take the input tuple.
     */
    public static final String USE_PROXY_PARAMETER_NAME = "UseProxy";
    public static final String USE_PROXY_DISPLAY_NAME = "Use Proxy";
    public static final String USE_PROXY_DESC = "Use a proxy server to access the URL";
    
    public static final String PROXY_HOST_PARAMETER_NAME = "ProxyHost";
    public static final String PROXY_HOST_DISPLAY_NAME = "Proxy Host";
    public static final String PROXY_HOST_DESC = "Proxy server host name or IP address";
    
    /**
     * The port is stored as an int in ClientBuilderSettings. This descriptor declares no range or
     * default for it.
     */
    public static final String PROXY_PORT_PARAMETER_NAME = "ProxyPort";
    public static final String PROXY_PORT_DISPLAY_NAME = "Proxy Port";
    public static final String PROXY_PORT_DESC = "Proxy server port number";
    
    public static final String PROXY_USER_PARAMETER_NAME = "ProxyUser";
    public static final String PROXY_USER_DISPLAY_NAME = "Proxy User";
    public static final String PROXY_USER_DESC = "The username to use with the proxy if required";
    
    public static final String PROXY_PASS_PARAMETER_NAME = "ProxyPass";
    public static final String PROXY_PASS_DISPLAY_NAME = "Proxy Password";
    public static final String PROXY_PASS_DESC = "The password to use with the proxy if required";
    
    /**
     * Tab labels such as this one are passed to UIHints.setTab. The first six descriptors in the
     * array carry no tab hint and so are not placed on any of these named tabs.
     */
    public static final String TAB_ADVANCED = "Advanced";
    
    /**
     * Both timeouts are in milliseconds, and their descriptions give 0 as wait forever. They are
     * also collected as the connectTimeout and readTimeout fields of ClientBuilderSettings, so
     * changing either one produces unequal settings.
     */
    public static final String CONNECT_TIMEOUT_PARAMETER_NAME = "connectTimeout";
    public static final String CONNECT_TIMEOUT_DISPLAY_NAME = "Connect Timeout";
    public static final String CONNECT_TIMEOUT_DESC = "The time in milliseconds to wait for the connection to estabish, set to 0 to wait for ever.";

    public static final String READ_TIMEOUT_PARAMETER_NAME = "readTimeout";
    public static final String READ_TIMEOUT_DISPLAY_NAME = "Read Timeout";
    public static final String READ_TIMEOUT_DESC = "The time in milliseconds to wait for a read operation to complete, set to 0 to wait for ever";

    /**
     * The reconnect timeout is described only for server-sent events, and ClientBuilderSettings
     * does not collect it.
     */
    public static final String RECONNECT_TIMEOUT_PARAMETER_NAME = "reconnectTimeout";
    public static final String RECONNECT_TIMEOUT_DISPLAY_NAME = "Reconnect Timeout";
    public static final String RECONNECT_TIMEOUT_DESC = "The time in milliseconds to wait for reconnect attempts when using server-sent events";
    
	/**
	 * Poll frequency is the gap between repeated requests in milliseconds, with 0 turning polling
	 * off. ClientBuilderSettings does not collect it either.
	 */
	public static final String POLL_FREQUENCY_MS_PARAMETER_NAME = "pollFrequency";
	public static final String POLL_FREQUENCY_MS_DISPLAY_NAME = "Poll Frequency";
	public static final String POLL_FREQUENCY_MS_DESC = "The time in milliseconds to wait between requesting, set to 0 to disable polling, note this option has no effect when the request type is sever-sent events or chunked";
    
    /**
     * The flag is one of the fields of ClientBuilderSettings, so it takes part in that class's
     * equality and hash. Two otherwise identical tuples that differ here yield different settings.
     */
    public static final String IGNORE_CERTIFICATE_ERRORS_PARAMETER_NAME = "ignoreCertificateErrors";
    public static final String IGNORE_CERTIFICATE_ERRORS_DISPLAY_NAME = "Ignore Certificate Errors";
    public static final String IGNORE_CERTIFICATE_ERRORS_DESC = "If enabled any errors produced by invalid SSL certificates will be ignored and the website will be processed as normal.  Warning! This can lead to man in the middle attacks";
    
    /**
     * No default or bound for the thread count is declared here. The key string is excutorThreads,
     * and that string, not the constant name, identifies the parameter.
     */
    public static final String EXECUTOR_THREADS_PARAMETER_NAME = "excutorThreads";
    public static final String EXECUTOR_THREADS_DISPLAY_NAME = "Executor Threads";
    public static final String EXECUTOR_THREADS_DESC = "The number of threads to use";
    
    // Output Tab
    public static final String TAB_OUTPUT = "Output";
    
    /**
     * Output Input Tuple, Output Headers and Output Cookies are three separate boolean descriptors
     * on the Output tab, each adding its material to every data output tuple.
     */
    public static final String OUTPUT_INPUT_TUPLE_PARAMETER_NAME = "outputInputTuple";
    public static final String OUTPUT_INPUT_TUPLE_DISPLAY_NAME = "Output Input Tuple";
    public static final String OUTPUT_INPUT_TUPLE_DESC = "If enabled the input tuple will be output with every data output tuple";
    
    public static final String OUTPUT_HEADERS_PARAMETER_NAME = "outputHeaders";
    public static final String OUTPUT_HEADERS_DISPLAY_NAME = "Output Headers";
    public static final String OUTPUT_HEADERS_DESC = "If enabled the headers will be output with every data output tuple";
    
    public static final String OUTPUT_COOKIES_PARAMETER_NAME = "outputCookies";
    public static final String OUTPUT_COOKIES_DISPLAY_NAME = "Output Cookies";
    public static final String OUTPUT_COOKIES_DESC = "If enabled the cookies will be output with every data output tuple";
    
    /**
     * Output Tuple Per Line splits the response into one tuple per line. The next three options
     * have display names that begin with spaces; the spaces are part of the label text and set
     * those options off beneath this one.
     */
    public static final String OUTPUT_TUPLE_PER_LINE_PARAMETER_NAME = "outputTuplePerLine";
    public static final String OUTPUT_TUPLE_PER_LINE_DISPLAY_NAME = "Output Tuple Per Line";
    public static final String OUTPUT_TUPLE_PER_LINE_DESC = "If enabled response from the server will output a tuple per line received";

    public static final String OUTPUT_BLANK_LINES_PARAMETER_NAME = "outputBlankLines";
    public static final String OUTPUT_BLANK_LINES_DISPLAY_NAME = "    Output Blank Lines";
    public static final String OUTPUT_BLANK_LINES_DESC = "This option will send blank tuples when a blank line is received";

    /**
     * The description says the completion tuple has every field null. That differs from Output
     * Blank Lines, which sends a tuple for each blank line read.
     */
    public static final String OUTPUT_NULL_TUPLE_ON_COMPLETION_PARAMETER_NAME = "outputNullTupleOnCompletion";
    public static final String OUTPUT_NULL_TUPLE_ON_COMPLETION_DISPLAY_NAME = "    Output Null Tuple On Completion";
    public static final String OUTPUT_NULL_TUPLE_ON_COMPLETION_DESC = "This option will send a tuple with all fields set to null when reading is complete";

    public static final String OUTPUT_CONNECTING_STATUS_PARAMETER_NAME = "outputConnectingStatus";
    public static final String OUTPUT_CONNECTING_STATUS_DISPLAY_NAME = "    Output Connecting Status";
    public static final String OUTPUT_CONNECTING_STATUS_DESC = "If enabled a status message will be output for each attempt to connect for a request";

    /**
     * Decoding is described as applying to string data only, and the kind of decoding is chosen by
     * the next parameter.
     */
    public static final String URL_DECODE_DATA_PARAMETER_NAME = "urlDecodeData";
    public static final String URL_DECODE_DATA_DISPLAY_NAME = "URL Decode Data";
    public static final String URL_DECODE_DATA_DESC = "If enabled any string data returned will be URL decoded before being output";
    
    /**
     * Choices are the constants of Jersey's UriComponent.Type, which names URI components such as
     * PATH or QUERY_PARAM. The setting therefore selects a component rather than a free-form
     * decoding mode.
     */
    public static final String URL_DECODE_DATA_TYPE_PARAMETER_NAME = "urlDecodeDataType";
    public static final String URL_DECODE_DATA_TYPE_DISPLAY_NAME = "URL Decode Data Type";
    public static final String URL_DECODE_DATA_TYPE_DESC = "The type of URL Decode operation to perform";
    
    // Auth Tab
    public static final String TAB_AUTH = "Auth";
    
    /**
     * Auth type choices come from HTTPClient.AuthType. Username and password are separate optional
     * settings with indented labels, and the password descriptor asks the UI for masked display.
     */
    public static final String AUTH_TYPE_PARAMETER_NAME = "authType";
    public static final String AUTH_TYPE_DISPLAY_NAME = "Auth Type";
    public static final String AUTH_TYPE_DESC = "The authentication type to use with the request";
    
    public static final String AUTH_USERNAME_PARAMETER_NAME = "authUsername";
    public static final String AUTH_USERNAME_DISPLAY_NAME = "   Username";
    public static final String AUTH_USERNAME_DESC = "The username to use for authentication";
    
    public static final String AUTH_PASSWORD_PARAMETER_NAME = "authPassword";
    public static final String AUTH_PASSWORD_DISPLAY_NAME = "   Password";
    public static final String AUTH_PASSWORD_DESC = "The password to use for authentication";
    
    /**
     * Builds the descriptors on every call. An IntrospectionException raised while constructing
     * any one of them propagates to the caller, and no array is returned.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Entries appear in the same groups as the constants: six with no tab hint, then Proxy,
        // Advanced, Output and Auth. Each entry is a new descriptor configured by chained calls
        // with its own UIHints object. All entries call optional() except the two charset
        // descriptors from the inherited helpers, which only get a tab hint here.
        final SBPropertyDescriptor[] descriptors = new SBPropertyDescriptor[] {
            /* Main Tab */
            
            new SBPropertyDescriptor(URL_PARAMETER_NAME, HTTPClient.class)
                .displayName(URL_DISPLAY_NAME)
                .description(URL_DESC)
                .optional(),
            
            new JavaEnumPropertyDescriptor(REQUEST_METHOD_PARAMETER_NAME, HTTPClient.class, HTTPClient.RequestMethod.class)
                .optional()
                .displayName(REQUEST_METHOD_DISPLAY_NAME)
                .description(REQUEST_METHOD_DESC),
            
            new JavaEnumPropertyDescriptor(REQUEST_TYPE_PARAMETER_NAME, HTTPClient.class, HTTPClient.RequestType.class)
                .optional()
                .displayName(REQUEST_TYPE_DISPLAY_NAME)
                .description(REQUEST_TYPE_DESC),
            
            new SBPropertyDescriptor(FILE_PATH_PARAMETER_NAME, HTTPClient.class)
                .displayName(FILE_PATH_DISPLAY_NAME)
                .description(FILE_PATH_DESC)
                .optional(),
            
            new SBPropertyDescriptor(ASYNCHRONOUS_PARAMETER_NAME, HTTPClient.class)
                .displayName(ASYNCHRONOUS_DISPLAY_NAME)
                .description(ASYNCHRONOUS_DESC)
                .optional(),
            
            new JavaEnumPropertyDescriptor(LOG_LEVEL_PARAMETER_NAME, HTTPClient.class, Operator.LogLevel.class)
                .optional()
                .displayName(LOG_LEVEL_DISPLAY_NAME)
                .description(LOG_LEVEL_DESC),
            
            /* Proxy Tab */
            
            new SBPropertyDescriptor(USE_PROXY_PARAMETER_NAME, HTTPClient.class)
                .displayName(USE_PROXY_DISPLAY_NAME)
                .description(USE_PROXY_DESC)
                .setUIHints(UIHints.create().setTab(TAB_PROXY))
                .optional(),
            
            new SBPropertyDescriptor(PROXY_HOST_PARAMETER_NAME, HTTPClient.class)
                .displayName(PROXY_HOST_DISPLAY_NAME)
                .description(PROXY_HOST_DESC)
                .setUIHints(UIHints.create().setTab(TAB_PROXY))
                .optional(),
            
            new SBPropertyDescriptor(PROXY_PORT_PARAMETER_NAME, HTTPClient.class)
                .displayName(PROXY_PORT_DISPLAY_NAME)
                .description(PROXY_PORT_DESC)
                .setUIHints(UIHints.create().setTab(TAB_PROXY))
                .optional(),
            
            new SBPropertyDescriptor(PROXY_USER_PARAMETER_NAME, HTTPClient.class)
                .displayName(PROXY_USER_DISPLAY_NAME)
                .description(PROXY_USER_DESC)
                .setUIHints(UIHints.create().setTab(TAB_PROXY))
                .optional(),
            
            new SBPropertyDescriptor(PROXY_PASS_PARAMETER_NAME, HTTPClient.class)
                .displayName(PROXY_PASS_DISPLAY_NAME)
                .description(PROXY_PASS_DESC)
                .setUIHints(UIHints.create().setTab(TAB_PROXY))
                .optional(),
            
            /* Advanced Tab */
            
            new SBPropertyDescriptor(CONNECT_TIMEOUT_PARAMETER_NAME, HTTPClient.class)
                .displayName(CONNECT_TIMEOUT_DISPLAY_NAME)
                .description(CONNECT_TIMEOUT_DESC)
                .setUIHints(UIHints.create().setTab(TAB_ADVANCED))
                .optional(),
            new SBPropertyDescriptor(READ_TIMEOUT_PARAMETER_NAME, HTTPClient.class)
                .displayName(READ_TIMEOUT_DISPLAY_NAME)
                .description(READ_TIMEOUT_DESC)
                .setUIHints(UIHints.create().setTab(TAB_ADVANCED))
                .optional(),
            new SBPropertyDescriptor(RECONNECT_TIMEOUT_PARAMETER_NAME, HTTPClient.class)
                .displayName(RECONNECT_TIMEOUT_DISPLAY_NAME)
                .description(RECONNECT_TIMEOUT_DESC)
                .setUIHints(UIHints.create().setTab(TAB_ADVANCED))
                .optional(),
            new SBPropertyDescriptor(POLL_FREQUENCY_MS_PARAMETER_NAME, HTTPClient.class)
				.displayName(POLL_FREQUENCY_MS_DISPLAY_NAME)
				.description(POLL_FREQUENCY_MS_DESC)
				.setUIHints(UIHints.create().setTab(TAB_ADVANCED))
				.optional(),
			
            new SBPropertyDescriptor(IGNORE_CERTIFICATE_ERRORS_PARAMETER_NAME, HTTPClient.class)
                .displayName(IGNORE_CERTIFICATE_ERRORS_DISPLAY_NAME)
                .description(IGNORE_CERTIFICATE_ERRORS_DESC)
                .setUIHints(UIHints.create().setTab(TAB_ADVANCED))
                .optional(),
            
            new SBPropertyDescriptor(EXECUTOR_THREADS_PARAMETER_NAME, HTTPClient.class)
                .displayName(EXECUTOR_THREADS_DISPLAY_NAME)
                .description(EXECUTOR_THREADS_DESC)
                .setUIHints(UIHints.create().setTab(TAB_ADVANCED))
                .optional(),
            
            /* Output Tab */
            
            new SBPropertyDescriptor(OUTPUT_INPUT_TUPLE_PARAMETER_NAME, HTTPClient.class)
                .displayName(OUTPUT_INPUT_TUPLE_DISPLAY_NAME)
                .description(OUTPUT_INPUT_TUPLE_DESC)
                .setUIHints(UIHints.create().setTab(TAB_OUTPUT))
                .optional(),
            
            new SBPropertyDescriptor(OUTPUT_HEADERS_PARAMETER_NAME, HTTPClient.class)
                .displayName(OUTPUT_HEADERS_DISPLAY_NAME)
                .description(OUTPUT_HEADERS_DESC)
                .setUIHints(UIHints.create().setTab(TAB_OUTPUT))
                .optional(),
            
            new SBPropertyDescriptor(OUTPUT_COOKIES_PARAMETER_NAME, HTTPClient.class)
                .displayName(OUTPUT_COOKIES_DISPLAY_NAME)
                .description(OUTPUT_COOKIES_DESC)
                .setUIHints(UIHints.create().setTab(TAB_OUTPUT))
                .optional(),

            new SBPropertyDescriptor(OUTPUT_TUPLE_PER_LINE_PARAMETER_NAME, HTTPClient.class)
                .displayName(OUTPUT_TUPLE_PER_LINE_DISPLAY_NAME)
                .description(OUTPUT_TUPLE_PER_LINE_DESC)
                .setUIHints(UIHints.create().setTab(TAB_OUTPUT))
                .optional(),

            new SBPropertyDescriptor(OUTPUT_BLANK_LINES_PARAMETER_NAME, HTTPClient.class)
                .displayName(OUTPUT_BLANK_LINES_DISPLAY_NAME)
                .description(OUTPUT_BLANK_LINES_DESC)
                .setUIHints(UIHints.create().setTab(TAB_OUTPUT))
                .optional(),
            
            new SBPropertyDescriptor(OUTPUT_NULL_TUPLE_ON_COMPLETION_PARAMETER_NAME, HTTPClient.class)
                .displayName(OUTPUT_NULL_TUPLE_ON_COMPLETION_DISPLAY_NAME)
                .description(OUTPUT_NULL_TUPLE_ON_COMPLETION_DESC)
                .setUIHints(UIHints.create().setTab(TAB_OUTPUT))
                .optional(),
            
            new SBPropertyDescriptor(OUTPUT_CONNECTING_STATUS_PARAMETER_NAME, HTTPClient.class)
				.displayName(OUTPUT_CONNECTING_STATUS_DISPLAY_NAME)
				.description(OUTPUT_CONNECTING_STATUS_DESC)
				.setUIHints(UIHints.create().setTab(TAB_OUTPUT))
				.optional(),

            new SBPropertyDescriptor(URL_DECODE_DATA_PARAMETER_NAME, HTTPClient.class)
                .displayName(URL_DECODE_DATA_DISPLAY_NAME)
                .description(URL_DECODE_DATA_DESC)
                .setUIHints(UIHints.create().setTab(TAB_OUTPUT))
                .optional(),

            new JavaEnumPropertyDescriptor(URL_DECODE_DATA_TYPE_PARAMETER_NAME, HTTPClient.class, UriComponent.Type.class)
            .displayName(URL_DECODE_DATA_TYPE_DISPLAY_NAME)
            .description(URL_DECODE_DATA_TYPE_DESC)
            .setUIHints(UIHints.create().setTab(TAB_OUTPUT))
            .optional(),

            createUseDefaultCharsetPropertyDesc(null, HTTPClient.class)
            .setUIHints(UIHints.create().setTab(TAB_OUTPUT)),

            createCharsetPropertyDesc(null, "Character set encoding that should be used to read from the URL", HTTPClient.class)
            .setUIHints(UIHints.create().setTab(TAB_OUTPUT)),

            /* Auth Tab */
            
            new JavaEnumPropertyDescriptor(AUTH_TYPE_PARAMETER_NAME, HTTPClient.class, HTTPClient.AuthType.class)
                .optional()
                .displayName(AUTH_TYPE_DISPLAY_NAME)
                .description(AUTH_TYPE_DESC)
                .setUIHints(UIHints.create().setTab(TAB_AUTH))
                .optional(),
            new SBPropertyDescriptor(AUTH_USERNAME_PARAMETER_NAME, HTTPClient.class)
                .displayName(AUTH_USERNAME_DISPLAY_NAME)
                .description(AUTH_USERNAME_DESC)
                .setUIHints(UIHints.create().setTab(TAB_AUTH))
                .optional(),

            new SBPropertyDescriptor(AUTH_PASSWORD_PARAMETER_NAME, HTTPClient.class)
                .displayName(AUTH_PASSWORD_DISPLAY_NAME)
                .description(AUTH_PASSWORD_DESC)
                .setUIHints(UIHints.create().setTab(TAB_AUTH).setMaskStringDisplay(true))
                .optional(),
            
        };
        
        // The array is created inside this call, so each caller receives a new instance.
        return descriptors;
    }
}
