/*
 * Describes the configurable properties of the WebReader adapter to the bean-info layer it
 * extends. A single override builds an array of descriptors, one per WebReader property. Each
 * descriptor carries a display name and a help description. Some also carry UI hints that put them
 * on a named tab or show them as a multi-line table. The public string constants below are the
 * first argument of each descriptor, tying every entry to a property of WebReader.class, and the
 * method keeps no state between calls.
 */
package com.melnodor.sb.adapter.webreader;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * Marked deprecated, so the compiler warns where other non-deprecated code uses this class. It
 * still extends SBSimpleBeanInfo and supplies its descriptors through the checked override below.
 */
@Deprecated
public class WebReaderBeanInfo extends SBSimpleBeanInfo {

    /**
     * Property names passed with WebReader.class to each descriptor. The values are used exactly
     * as written, so their mixed capitalisation must be kept when editing: Url and ConnectTimeout
     * sit beside unescapeHtmlResults, logLevel and defaultHeaders.
     */
    public static final String HTTP_URL_PROPERTY_NAME = "Url";
    /**
     * Backs the request-method choice, which is built as a JavaEnumPropertyDescriptor bound to
     * WebReader.HTTPRequestType rather than as a plain descriptor.
     */
    public static final String HTTP_REQUEST_METHOD_PROPERTY_NAME = "HTTPRequestTypeOption";
    /**
     * Both timeouts are described as milliseconds. Zero is described as an infinite timeout, so a
     * value of 0 means wait without limit rather than fail at once.
     */
    public static final String CONNECT_TIMEOUT_PROPERTY_NAME = "ConnectTimeout";
    public static final String READ_TIMEOUT_PROPERTY_NAME = "ReadTimeout";
    /**
     * Use Proxy and the four proxy settings after it are the only entries given the TAB_PROXY tab.
     * Their descriptors sit together in the array in the same order as these constants.
     */
    public static final String USE_PROXY_PROPERTY_NAME = "UseProxy";
    public static final String PROXY_HOST_PROPERTY_NAME = "ProxyHost";
    public static final String PROXY_PORT_PROPERTY_NAME = "ProxyPort";
    public static final String PROXY_USER_PROPERTY_NAME = "ProxyUser";
    public static final String PROXY_PASS_PROPERTY_NAME = "ProxyPass";
    /**
     * The control-port option is described as triggering HTTP GET requests from an input port. The
     * pass-through option copies fields of that port's incoming tuple to the output, so it only
     * has meaning alongside this one.
     */
    public static final String ENABLE_CONTROL_PORT_PROPERTY_NAME = "EnableControlPort";
    public static final String ENABLE_PASS_THROUGH_FIELDS_PROPERTY_NAME = "EnablePassThroughFields";
    public static final String IGNORE_CERTIFICATE_ERRORS_PROPERTY_NAME = "IgnoreCertificateErrors";
    /**
     * This name and the next lack the PROPERTY_NAME suffix but are used as property names in
     * exactly the same way as the others.
     */
    public static final String PROCESS_AS_FILE_DOWNLOAD = "ProcessAsFileDownload";
    public static final String UNESCAPE_HTML_RESULTS = "unescapeHtmlResults";
    /**
     * Per its description, the wait between re-reads is in milliseconds, with 0 disabling polling.
     * For example, 5000 re-reads the URL every five seconds.
     */
    public static final String POLL_FREQUENCY_PROPERTY_NAME = "PollFrequency";
    /**
     * Backs the last descriptor in the array, an enum descriptor over Operator.LogLevel. Its
     * description says this level works independently of the top-level log level.
     */
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
    /**
     * The per-line output options. Blank-line output and the all-null completion tuple are listed
     * right after this one, with indented display names.
     */
    public static final String OUTPUT_TUPLE_PER_LINE_PROPERTY_NAME = "OutputTuplePerLine";
    public static final String OUTPUT_NULL_TUPLE_ON_COMPLETION_PROPERTY_NAME = "OutputNullTupleOnCompletion";
    public static final String MAINTAIN_LINE_SEPARATOR_CHARACTERS_PROPERTY_NAME = "MaintainLineSeparatorCharacters";
    public static final String OUTPUT_BLANK_LINES_PROPERTY_NAME = "OutputBlankLines";
    /**
     * Basic auth is one switch plus a username and a password. The two credential descriptors
     * follow the switch in the array and use indented display names.
     */
    public static final String BASIC_AUTH_ENABLED_PROPERTY_NAME = "BasicAuthEnabled";
    public static final String BASIC_AUTH_USERNAME_PROPERTY_NAME = "BasicAuthUsername";
    public static final String BASIC_AUTH_PASSWORD_PROPERTY_NAME = "BasicAuthPassword";
    /**
     * The five defaults properties are all placed with UI hints. Headers and URL params appear as
     * two-column tables of five lines, post data as a five-line field on the Data tab, and the two
     * encode flags sit on the Data tab.
     */
    public static final String DEFAULT_HEADERS_PARAMETER_NAME = "defaultHeaders";
    public static final String DEFAULT_URL_PARAMS = "defaultURLParams";
    public static final String DEFAULT_POST_DATA = "defaultPostData";
    public static final String DEFAULT_URL_ENCODE = "defaultURLEncode";
    public static final String DEFAULT_URL_ENCODE_POST_DATA = "defaultURLEncodePostData";

    /**
     * The only tab name held in a constant. The HTTP Headers and Data tab names are repeated as
     * literals in the descriptors, so renaming either tab means editing each occurrence.
     */
    public static final String TAB_PROXY = "Proxy";

    /**
     * Builds a new array on every call, since the initializer runs each time. A caller that
     * changes the returned array therefore does not affect later calls. Any IntrospectionException
     * raised while building descriptors is not caught here and passes to the caller through the
     * throws clause.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Each builder chain must yield a value assignable to SBPropertyDescriptor, as the array
        // type requires. That includes the two enum entries and the two charset entries from the
        // inherited create helpers. Array order is the returned order. Entries whose display names
        // start with four spaces come right after the option they refine: Output blank lines and
        // Output null tuple follow the per-line option, Username and Password follow Use basic
        // auth, and Poll Frequency follows Enable Control Port. Keep those groups adjacent when
        // reordering.
        final SBPropertyDescriptor[] props = {
                new SBPropertyDescriptor(HTTP_URL_PROPERTY_NAME, WebReader.class)
                        .displayName("HTTP URL")
                        .description("HTTP URL")
                        .optional(),
                new JavaEnumPropertyDescriptor(HTTP_REQUEST_METHOD_PROPERTY_NAME, WebReader.class, WebReader.HTTPRequestType.class)
                        .optional()
                        .displayName("HTTP request method")
                        .description("The type of request to use with the http url"),
                new SBPropertyDescriptor(CONNECT_TIMEOUT_PROPERTY_NAME, WebReader.class)
                        .displayName("Connect timeout")
                        .description("Sets a specified timeout value, in milliseconds, to be used when opening. A timeout of zero is interpreted as an infinite timeout.")
                        .optional(),
                new SBPropertyDescriptor(READ_TIMEOUT_PROPERTY_NAME, WebReader.class)
                        .displayName("Read timeout")
                        .description("Sets a specified timeout value, in milliseconds, to be used when reading. A timeout of zero is interpreted as an infinite timeout.")
                        .optional(),
                new SBPropertyDescriptor(USE_PROXY_PROPERTY_NAME, WebReader.class)
                        .displayName("Use Proxy")
                        .description("Use a proxy server to access the URL")
                        .setUIHints(UIHints.create().setTab(TAB_PROXY))
                        .optional(),
                new SBPropertyDescriptor(PROXY_HOST_PROPERTY_NAME, WebReader.class)
                        .displayName("Proxy Host")
                        .description("Proxy server host name or IP address")
                        .setUIHints(UIHints.create().setTab(TAB_PROXY))
                        .optional(),
                new SBPropertyDescriptor(PROXY_PORT_PROPERTY_NAME, WebReader.class)
                        .displayName("Proxy Port")
                        .description("Proxy server port number")
                        .setUIHints(UIHints.create().setTab(TAB_PROXY))
                        .optional(),
                new SBPropertyDescriptor(PROXY_USER_PROPERTY_NAME, WebReader.class)
                        .displayName("Proxy User")
                        .description("The username to use with the proxy if required")
                        .setUIHints(UIHints.create().setTab(TAB_PROXY))
                        .optional(),
                new SBPropertyDescriptor(PROXY_PASS_PROPERTY_NAME, WebReader.class)
                        .displayName("Proxy Password")
                        .description("The password to use with the proxy if required")
                        .setUIHints(UIHints.create().setTab(TAB_PROXY))
                        .optional(),
                createUseDefaultCharsetPropertyDesc(null, WebReader.class),
                createCharsetPropertyDesc(null, "Character set encoding that should be used to read from the URL", WebReader.class),
                new SBPropertyDescriptor(OUTPUT_TUPLE_PER_LINE_PROPERTY_NAME, WebReader.class)
                        .displayName("Output a tuple for each line received")
                        .description("Used mainly for streaming applications this option will output a tuple for each line of data received from the server.")
                        .optional(),
                new SBPropertyDescriptor(OUTPUT_BLANK_LINES_PROPERTY_NAME, WebReader.class)
                        .displayName("    Output blank lines")
                        .description("This option will send blank tuples when a blank line is received")
                        .optional(),
                new SBPropertyDescriptor(OUTPUT_NULL_TUPLE_ON_COMPLETION_PROPERTY_NAME, WebReader.class)
                        .displayName("    Output null tuple on completion")
                        .description("This option will send a tuple with all fields set to null when reading is complete")
                        .optional(),
                new SBPropertyDescriptor(MAINTAIN_LINE_SEPARATOR_CHARACTERS_PROPERTY_NAME, WebReader.class)
                        .displayName("Maintain Line Separator")
                        .description("If enabled this will maintain the new line and carriage return characters produced by the server in the output result.")
                        .optional(),
                new SBPropertyDescriptor(BASIC_AUTH_ENABLED_PROPERTY_NAME, WebReader.class)
                        .displayName("Use basic auth")
                        .description("Enabled basic authentication.")
                        .optional(),
                new SBPropertyDescriptor(BASIC_AUTH_USERNAME_PROPERTY_NAME, WebReader.class)
                        .displayName("    Username")
                        .description("The username to use for basic authentication.")
                        .optional(),
                new SBPropertyDescriptor(BASIC_AUTH_PASSWORD_PROPERTY_NAME, WebReader.class)
                        .displayName("    Password")
                        .description("The password to use for basic authentication.")
                        .optional(),
                new SBPropertyDescriptor(ENABLE_CONTROL_PORT_PROPERTY_NAME, WebReader.class)
                        .displayName("Enable Control Port")
                        .description("Enable control input port for triggering HTTP GET requests")
                        .optional(),
                new SBPropertyDescriptor(POLL_FREQUENCY_PROPERTY_NAME, WebReader.class)
                        .displayName("    Poll Frequency")
                        .description("The time, in milliseconds, to wait between re-reading the URL, or 0 to disable polling.")
                        .optional(),
                new SBPropertyDescriptor(ENABLE_PASS_THROUGH_FIELDS_PROPERTY_NAME, WebReader.class)
                        .displayName("Enable Pass-Through Fields")
                        .description("Enable the pass-through fields to allow all fields of the incoming control tuple to be copied to the outgoing data tuple.")
                        .optional(),
                new SBPropertyDescriptor(IGNORE_CERTIFICATE_ERRORS_PROPERTY_NAME, WebReader.class)
                        .displayName("Ignore certificate errors")
                        .description("If enabled any errors produced by invalid SSL certificates will be ignored and the website will be processed as normal.  Warning! This can lead to man in the middle attacks.")
                        .optional(),
                new SBPropertyDescriptor(PROCESS_AS_FILE_DOWNLOAD, WebReader.class)
                        .displayName("Process As File Download")
                        .description("If enabled the web page will be processed as a binary file download and the data output will be changed to a blob field.")
                        .optional(),
                new SBPropertyDescriptor(DEFAULT_HEADERS_PARAMETER_NAME, WebReader.class)
                        .displayName("Default HTTP Headers")
                        .description("These HTTP headers will always be sent with the web request.\n" +
                                "If the HTTPHeaders input is used on the control port then if a key matches it will replace the default, otherwise the defaults are appended to the control ports list.")
                        .setUIHints(UIHints.create()
                                .setTableColumnNames(new String[]{"Header", "Value"})
                                .setNumLines(5).setTab("HTTP Headers"))
                        .optional(),
                new SBPropertyDescriptor(UNESCAPE_HTML_RESULTS, WebReader.class)
                        .displayName("Decode HTML results")
                        .description("If enabled the adapter will decode strings before output.")
                        .setUIHints(UIHints.create().setTab("Data"))
                        .optional(),
                new SBPropertyDescriptor(DEFAULT_URL_ENCODE, WebReader.class)
                        .displayName("URL Encode")
                        .description("If set to true the Value portion of the URLParams will be URL encoded.\n" +
                                "If false is no encoding is performed.\n" +
                                "The control ports options URLEncode value will override this value if present.")
                        .setUIHints(UIHints.create().setTab("Data"))
                        .optional(),
                new SBPropertyDescriptor(DEFAULT_URL_ENCODE_POST_DATA, WebReader.class)
                        .displayName("URL Encode Post Data")
                        .description("If set to true the entire PostData value will be URL encoded.\n" +
                                "If false is no encoding is performed.\n" +
                                "The control ports options URLEncodePostData value will override this value if present.")
                        .setUIHints(UIHints.create().setTab("Data"))
                        .optional(),
                new SBPropertyDescriptor(DEFAULT_URL_PARAMS, WebReader.class)
                        .displayName("Default URL Params")
                        .description("A list of key value param pairs to send to the server along with this request.\n" +
                                "If the request type is GET this list will be added to the end of the URL field and a '?' will be appended between the URL and params.\n" +
                                "If the URLParams input is used on the control port then if a key matches it will replace the default, otherwise the defaults are appended to the control ports list.")
                        .setUIHints(UIHints.create()
                                .setTableColumnNames(new String[]{"Param", "Value"})
                                .setNumLines(5).setTab("Data"))
                        .optional(),
                new SBPropertyDescriptor(DEFAULT_POST_DATA, WebReader.class)
                        .displayName("Default Post Data")
                        .description("If this value is set it will be sent to the server directly and the HTTPParams value will be ignored.\n" +
                                "Control port values will override these values, if the control port contains URLParams they will be used and this value is ignored.")
                        .setUIHints(UIHints.create()
                                .setNumLines(5).setTab("Data"))
                        .optional(),
                new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, WebReader.class, Operator.LogLevel.class)
                        .optional()
                        .displayName("Log Level")
                        .description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")
        };
        // Returned as built, with nothing filtered, so all 30 descriptors reach the caller. The 28
        // constructed directly in this method are each marked optional; the two charset entries
        // come from helper methods.
        return props;
    }
}
