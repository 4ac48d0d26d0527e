/*
 * Describes the adapter's configurable properties, with their display names, descriptions, which
 * are optional, and how they are grouped, so the properties view can show and edit them. Each
 * descriptor is built from a property name and the class that holds its accessors, and
 * getPropertyDescriptorsChecked returns them as one array in display order. Parsing-related
 * properties share a "Parsing Options" tab hint. Charset settings and other shared options come
 * from helper methods bound to the common CSV reader base class.
 */
package com.melnodor.sb.adapter.csvreader;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * BeanInfo property descriptions for CSVSocketReader. 
 */
public class CSVSocketReaderBeanInfo extends SBSimpleBeanInfo
{
    /**
     * Property names follow bean naming, so each one matches an accessor pair on the reader, for
     * example ServerMode to isServerMode/setServerMode and Port to getPort/setPort.
     */
    public static final String SERVER_MODE_PROPERTY_NAME = "ServerMode";
    public static final String MAX_CONNECTION_COUNT_PROPERTY_NAME = "MaxConnectionCount";
    public static final String HOSTNAME_PROPERTY_NAME = "Hostname";
    public static final String PORT_PROPERTY_NAME = "Port";
    public static final String DELIMITER_PROPERTY_NAME = "Delimiter";
    public static final String QUOTE_CHAR_PROPERTY_NAME = "QuoteChar";
    public static final String TIMESTAMP_FORMAT_PROPERTY_NAME = "TimestampFormat";
    public static final String SCHEMA_PROPERTY_NAME = "Schema";
    /**
     * Its descriptor is optional and marked deprecated.
     */
    public static final String DISPLAY_ALL_TRUNCTION_WARNINGS_PROPERTY_NAME = "DisplayAllTruncationWarnings";
    public static final String RECONNECT_COUNT_PROPERTY_NAME = "ReconnectCount";
    public static final String POLL_PERIOD_PROPERTY_NAME = "PollPeriod";
    /**
     * Lower case, unlike the others; it is paired with the operator's LogLevel enum so the editor
     * offers the enum's values.
     */
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

    /** 
     * Use SB utility classes to generate the descriptors.
     * @see com.melnodor.sb.operator.parameter.SBPropertyDescriptor
     * @see com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor
     * @exception IntrospectionException Indicates a problem generating a descriptor.
     **/
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
    {
        // the tab name we want to appear in the Properties view to identity "parsing" options 
        UIHints parsingTab = UIHints.create().setTab("Parsing Options");

        // Port, Delimiter and Schema are the only adapter-specific descriptors not marked
        // optional. The charset descriptors are bound to the common base class, where those
        // accessors live. Reconnect count and poll period are grouped as client-mode parameters,
        // matching the shouldEnable methods on the reader.
        SBPropertyDescriptor[] descriptors =
        { 
            // adapter-specific params
            new SBPropertyDescriptor(SERVER_MODE_PROPERTY_NAME, CSVSocketReader.class).optional()
                .displayName("Server Mode")
                .description("Listen for incoming connections"),
            new SBPropertyDescriptor(MAX_CONNECTION_COUNT_PROPERTY_NAME, CSVSocketReader.class).optional()
                .displayName("Max Connecton Count")
                .description("The maximum number of simultaneous connections when in server mode"),
            new SBPropertyDescriptor(HOSTNAME_PROPERTY_NAME, CSVSocketReader.class).optional()
                .displayName("Host Name")
                .description("Host name or IP address to connect to"),
            new SBPropertyDescriptor(PORT_PROPERTY_NAME, CSVSocketReader.class)
                .displayName("Port")
                .description("The TCP port to connect to"),

            // general params
            createUseDefaultCharsetPropertyDesc(parsingTab, CSVReaderCommon.class),
            createCharsetPropertyDesc(parsingTab, "Character set encoding that should be used to read from the input socket", CSVReaderCommon.class),
            createCaptureTransformStrategyDescriptor().setUIHints(parsingTab),
            new SBPropertyDescriptor(DELIMITER_PROPERTY_NAME, CSVSocketReader.class)
                .displayName("Field Delimiter")
                .description("The delimiter used to separate tokens. Enter control characters as &&&#ddd; where ddd is the character's ASCII value, e.g., &&&#9; or \\t for tab")
                .setUIHints(parsingTab),
            new SBPropertyDescriptor(QUOTE_CHAR_PROPERTY_NAME, CSVSocketReader.class).optional()
                .displayName("String Quote Character")
                .description("Quote character to delimit string constants")
                .setUIHints(parsingTab),
            new SBPropertyDescriptor(TIMESTAMP_FORMAT_PROPERTY_NAME, CSVSocketReader.class).optional()
                .displayName("Timestamp Format")
                .description("The string format used to represent timestamp values")
                .setUIHints(parsingTab),
            CSVReaderCommon.createLenientTimestampParsingPropertyDesc(parsingTab),
            CSVReaderCommon.createIncompleteRecordsModePropertyDesc(parsingTab),
            CSVReaderCommon.createDiscardEmptyRecordsPropertyDesc(parsingTab),
            CSVReaderCommon.createLogWarningForIncompletePropertyDesc(parsingTab),

            // Client Mode params
            new SBPropertyDescriptor(RECONNECT_COUNT_PROPERTY_NAME, CSVSocketReader.class).optional()
                .displayName("Reconnect Count")
                .description("Number of times the adapter should try to reconnect to socket when not in server mode"),

            new SBPropertyDescriptor(POLL_PERIOD_PROPERTY_NAME, CSVSocketReader.class).optional()
                .displayName("Poll Period")
                .description("The time, in seconds, to wait between reconnect attempts"),

            new SBPropertyDescriptor(SCHEMA_PROPERTY_NAME, CSVSocketReader.class)
                .displayName("Schema")
                .description("The output schema of this adapter"),

            new SBPropertyDescriptor(DISPLAY_ALL_TRUNCTION_WARNINGS_PROPERTY_NAME, CSVSocketReader.class).optional()
                .displayName("All Truncation Warnings")
                .description("Display all truncation warnings or just the first per field")
                .deprecated(),
            new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, CSVSocketReader.class, Operator.LogLevel.class).optional()
                .displayName("Log Level")
                .description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")
        };

        // The order of this array is the order in which the properties are listed.
        return descriptors;
    }
}
