/*
 * Describes the configurable settings of the CSV socket writer adapter through bean-info. Each
 * descriptor ties a property name to CSVSocketWriter and adds a display label and help text, and
 * some descriptors are marked optional. The public name constants let other code use the same keys
 * that the descriptors are built from. getPropertyDescriptorsChecked builds the full descriptor
 * array and returns it. Three of its entries come from inherited helper methods rather than
 * explicit constructors, and the rest follow the order written in the array literal.
 */
package com.melnodor.sb.adapter.csvsocketwriter;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * Extends SBSimpleBeanInfo and overrides only the checked descriptor method. Every other bean-info
 * behaviour, including the charset and capture-transform helpers called below, comes from the
 * superclass.
 */
public class CSVSocketWriterBeanInfo extends SBSimpleBeanInfo {
    /**
     * Each constant is passed unchanged as the first constructor argument of one descriptor, so
     * its string must match the property as CSVSocketWriter exposes it. Renaming a value changes
     * which property the descriptor binds to.
     */
    public static final String SERVER_MODE_PROPERTY_NAME = "ServerMode";
    public static final String MAX_CONNECTION_COUNT_PROPERTY_NAME = "MaxConnectionCount";
    public static final String HOST_PROPERTY_NAME = "Host";
    public static final String PORT_PROPERTY_NAME = "Port";
    public static final String FIELD_DELIMITER_PROPERTY_NAME = "FieldDelimiter";
    public static final String STRING_QUOTE_CHARACTER_PROPERTY_NAME = "StringQuoteCharacter";
    public static final String FLUSH_INTERVAL_PROPERTY_NAME = "FlushInterval";
    public static final String NULL_VALUE_REPRESENTATION_PROPERTY_NAME = "NullValueRepresentation";
    public static final String THROTTLE_ERROR_MESSAGES_PROPERTY_NAME = "ThrottleErrorMessages";
    public static final String STRING_QUOTE_OPTION_PROPERTY_NAME = "StringQuoteOption";
    public static final String RECONNECT_COUNT_PROPERTY_NAME = "ReconnectCount";
    public static final String PERIOD_PROPERTY_NAME = "Period";
    /**
     * Unlike the capitalised keys above, this key and the three below start with a lowercase
     * letter. They are used exactly as written, so keep the case when editing.
     */
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
    /**
     * The constant's Java name says IP, but its value is hostFieldName. The descriptor, and any
     * code that looks the property up, uses the value.
     */
    public static final String IP_IDENTIFIER_NAME = "hostFieldName";
    public static final String PORT_IDENTIFIER_NAME = "portFieldName";
    /**
     * Enables per-connection targeting. According to its help text, when this is on, the two
     * fields named by hostFieldName and portFieldName choose the connection and are left out of
     * the CSV output.
     */
    public static final String TARGET_ENABLED_NAME = "targetEnabled";

    /**
     * Declared to throw IntrospectionException, so any descriptor constructor or helper that fails
     * to bind its property ends the whole call. No partial array is returned.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Holds 19 entries: 16 built here and 3 from inherited helpers, with both charset helpers
        // given null as their first argument. Eight explicit entries are marked optional:
        // MaxConnectionCount, Host, StringQuoteOption, ReconnectCount, logLevel, targetEnabled,
        // hostFieldName and portFieldName. The other eight are not: ServerMode, Port,
        // FieldDelimiter, StringQuoteCharacter, FlushInterval, NullValueRepresentation,
        // ThrottleErrorMessages and Period. StringQuoteOption uses EnumPropertyDescriptor, which
        // limits it to the three quote constants defined on CSVSocketWriter. logLevel uses
        // JavaEnumPropertyDescriptor with Operator.LogLevel, so its choices come from that enum.
        // The two identifier-field labels begin with four spaces, and those spaces are part of the
        // label text. The Period entry's label reads Poll Frequency even though its key is Period.
        SBPropertyDescriptor[] p = new SBPropertyDescriptor[] { 
                new SBPropertyDescriptor(SERVER_MODE_PROPERTY_NAME, CSVSocketWriter.class)
                    .displayName("Server Mode")
                    .description("Listen for incoming connections"),
                    
                 new SBPropertyDescriptor(MAX_CONNECTION_COUNT_PROPERTY_NAME, CSVSocketWriter.class)
                     .optional()
                     .displayName("Max Connecton Count")
                     .description("The maximum number of simultaneous connections when in server mode"),
                     
                 new SBPropertyDescriptor(HOST_PROPERTY_NAME, CSVSocketWriter.class)
                     .optional()
                     .displayName("Host Name")
                     .description("Host name or IP address to connect to when not in server mode"),
                     
                 new SBPropertyDescriptor(PORT_PROPERTY_NAME, CSVSocketWriter.class)
                     .displayName("Port")
                     .description("The TCP port to connect to or, when in server mode, to listen on"),
                     
                 createUseDefaultCharsetPropertyDesc( null, CSVSocketWriter.class),
                 
                 createCharsetPropertyDesc( null, "Character set encoding that should be " +
                         "used to write to the output socket" , CSVSocketWriter.class),
                 
                 createCaptureTransformStrategyDescriptor(),
                  
                 new SBPropertyDescriptor(FIELD_DELIMITER_PROPERTY_NAME, CSVSocketWriter.class)
                     .displayName("Field Delimiter")
                     .description("The delimiter used to separate tokens"),
                     
                 new SBPropertyDescriptor(STRING_QUOTE_CHARACTER_PROPERTY_NAME, CSVSocketWriter.class)
                     .displayName("String Quote Character")
                     .description("Quote character to delimit string constants"),
                     
                 new SBPropertyDescriptor(FLUSH_INTERVAL_PROPERTY_NAME, CSVSocketWriter.class)
                     .displayName("Flush Interval")
                     .description("How often, in seconds, controls flushing tuples to the network"),
                     
                 new SBPropertyDescriptor(NULL_VALUE_REPRESENTATION_PROPERTY_NAME, CSVSocketWriter.class)
                     .displayName("Null Value Representation")
                     .description("String to write when a field is null"),
                     
                 new SBPropertyDescriptor(THROTTLE_ERROR_MESSAGES_PROPERTY_NAME, CSVSocketWriter.class)
                     .displayName("Throttle Error Messages")
                     .description("Show a given error message only once"),
                     
                 new EnumPropertyDescriptor( STRING_QUOTE_OPTION_PROPERTY_NAME, CSVSocketWriter.class,
                         new String[] { CSVSocketWriter.QUOTE_IF_NECESSARY, CSVSocketWriter.QUOTE_ALWAYS,
                                 CSVSocketWriter.QUOTE_NEVER })
                     .displayName("String Quote Option")
                     .description("Determines when string fields are quoted")
                     .optional(),
                     
                 new SBPropertyDescriptor(RECONNECT_COUNT_PROPERTY_NAME, CSVSocketWriter.class)
                     .optional()
                     .displayName("Reconnect Count")
                     .description("Number of times the adapter should try to reconnect to socket " +
                             "when not in server mode"),
                     
                 new SBPropertyDescriptor(PERIOD_PROPERTY_NAME, CSVSocketWriter.class)
                     .displayName("Poll Frequency")
                     .description("The time, in seconds, to wait between reconnect attempts"),
                     
                 new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, 
                         CSVSocketWriter.class, Operator.LogLevel.class)
                     .optional()
                     .displayName("Log Level")
                     .description("The log level used by the adapter. Operates independently " +
                     		"of the top-level StreamBase log level value."),
                     
                 new SBPropertyDescriptor(TARGET_ENABLED_NAME, CSVSocketWriter.class)
                     .displayName("Connection Target Enabled")
                     .description("Checking this box will allow this adapter, when in server mode, to " +
                    		 "write tuples to only one of its connections (instead of all of them, which " +
                    		 "is the default behavior). Two fields in the incoming tuple will identify " +
                    		 "which connection to write to; these two fields will not be written as part " +
                    		 "of the CSV data.")
                    .optional(),
                            
                 new SBPropertyDescriptor(IP_IDENTIFIER_NAME, CSVSocketWriter.class)
                     .displayName("    Remote Hostname Identifier Field Name")
                     .description("The name of the field used to contain the IP Address or Hostname, " +
                    		 "identifying which connection to write to, when in server mode; this field must " +
                    		 "be of type: string. If this property is left empty, all connections will be written to.")
                     .optional(),

                     
                 new SBPropertyDescriptor(PORT_IDENTIFIER_NAME, CSVSocketWriter.class)
                    .displayName("    Remote Port Identifier Field Name")
                    .description("The name of the field used to contain the Port number, " +
                            "identifying which connection to write to, when in server mode; this field must " +
                            "be of type: int. If this property is left empty, all connections will be written to.")
                    .optional()

        };

    // Returns a new array on every call, because the literal above is evaluated each time. A
    // caller that changes the returned array does not affect what later calls get.
    return p;
    }
}
