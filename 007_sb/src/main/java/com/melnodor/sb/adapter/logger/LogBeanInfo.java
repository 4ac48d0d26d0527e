/*
 * Describes the configurable properties of the Log operator for its properties editor: each
 * constant below is a property name, and getPropertyDescriptorsChecked pairs each name with
 * Log.class, a display name and a description in one ordered array. Properties for CSV and JSON
 * output are tagged with the CSV_TAB and JSON_TAB names through UIHints, so they are grouped apart
 * from the general settings. Display names with leading spaces belong to settings that only matter
 * together with an entry above them, as the descriptions of the custom format entries state.
 */
package com.melnodor.sb.adapter.logger;

import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBExpressionPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * Extends SBSimpleBeanInfo, whose createCaptureTransformStrategyDescriptor supplies the one array
 * entry that has no constant here.
 */
public class LogBeanInfo extends SBSimpleBeanInfo {

    /**
     * Offered as a choice of exactly five level names, Error, Warn, Info, Debug and Trace, taken
     * from the toString of the Log.LogLevel values.
     */
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
    /**
     * Names an input tuple field used to override the configured log level.
     */
    public static final String LOG_LEVEL_OVERRIDE_FIELD_NAME_PROPERTY_NAME = "logLevelOverrideFieldName";
    /**
     * Shown as "Display Tuple Field Names" on the CSV tab; the descriptor receives the string
     * value "verbose", not the constant's spelling.
     */
    public static final String VERVOSE_PROPERTY_NAME = "verbose";
    /**
     * CSV-tab switch between hex encoding blob contents and showing them as a String.
     */
    public static final String HEXBLOB_PROPERTY_NAME = "hexEncodeBlobs";
    /**
     * Picks a Log.LoggerFormatType value; AsyncLogger calls logFormatCSV when it is CSV and
     * logFormatJSON for any other value.
     */
    public static final String LOGGER_FORMAT_TYPE_PROPERTY_NAME = "loggerFormatType";

    /**
     * Chooses, from Log.MessageIdentifierType, which of the next two properties sets the logger
     * name.
     */
    public static final String MESSAGE_IDENTIFIER_TYPE_PROPERTY_NAME = "messageIdentifierType";
    /**
     * Fixed logger name, indented in its display name to sit under the name-format choice.
     */
    public static final String MESSAGE_IDENTIFIER_PROPERTY_NAME = "messageIdentifier";
    /**
     * Expression evaluated to set the logger name; its description says a null result falls back
     * to the name 'Logger'.
     */
    public static final String MESSAGE_IDENTIFIER_EXPRESSION_PROPERTY_NAME = "messageIdentifierExpression";

    /**
     * Turns on the queued path through AsyncLogger; the description warns that queued messages can
     * be lost if the server crashes.
     */
    public static final String ASYNC_ENABLED_PROPERTY_NAME = "asyncEnabled";
    /**
     * Adds an output port on which logged tuples are emitted.
     */
    public static final String EMIT_LOGGED_TUPLES_PROPERTY_NAME = "emitLoggedTuples";
    /**
     * Folds similar frequent messages into one message with a repetition count; per its
     * description, the tuple that opened the window is the one logged, and held messages can be
     * lost on a crash.
     */
    public static final String COMPRESS_FREQUENT_MESSAGES_PROPERTY_NAME = "compressFrequentMessages";
    /**
     * Upper bound, in seconds per its description, on how long compression waits for similar
     * messages; a larger value risks losing more on a crash.
     */
    public static final String COMPRESS_MAX_WINDOWS_SIZE_PROPERTY_NAME = "compressMaxWindowSize";
    /**
     * Marked deprecated yet still offered; it makes compression ignore timestamp fields when
     * matching messages.
     */
    public static final String COMPRESS_IGNORE_TIMESTAMP_FIELDS_PROPERTY_NAME = "compressIgnoreTimestampFields";

    /**
     * Tab name given to UIHints.setTab for every CSV-only property, from the message prefix
     * through the custom expression.
     */
    public static final String CSV_TAB = "CSV";
    /**
     * Text placed in front of each logged message.
     */
    public static final String MESSAGE_PREFIX_PROPERTY_NAME = "messagePrefix";
    /**
     * Quotes string fields whose value is null; indented under the field-names option.
     */
    public static final String QUOTE_NULL_STRINGS_PROPERTY_NAME = "quoteNullStrings";
    /**
     * Selects from Log.CustomFormatTypeCSV; the descriptions name 'Basic' and 'Expression' as the
     * values that enable the next two properties.
     */
    public static final String CUSTOM_FORMAT_TYPE_PROPERTY_NAME = "customFormatType";
    /**
     * A java.text.MessageFormat pattern in which each argument index is a zero-based tuple field
     * index, so "{0} at {2}" prints the first and third fields.
     */
    public static final String CUSTOM_FORMAT_PROPERTY_NAME = "customFormat";
    /**
     * StreamBase expression that builds the logged message when the custom format is 'Expression'.
     */
    public static final String CUSTOM_FORMAT_EXPRESSION_PROPERTY_NAME = "customFormatExpression";
    
    /**
     * Tab name for the four JSON-only properties that close the array.
     */
    public static final String JSON_TAB = "JSON";
    /**
     * Keeps null-valued fields in the JSON output.
     */
    public static final String INCLUDE_NULL_FIELDS_PROPERTY_NAME = "includeNullFields";
    /**
     * Writes timestamp fields as long values.
     */
    public static final String TIMESTAMP_AS_LONG_PROPERTY_NAME = "timestampAsLong";
    /**
     * Format used when timestamp values are converted to strings.
     */
    public static final String TIMESTAMP_FORMAT_PROPERTY_NAME = "timestampFormat";
    /**
     * Chooses from Log.EncodeSubTypeJSON how sub tuples are transformed.
     */
    public static final String ENCODE_SUB_TYPE_PROPERTY_NAME = "encodeSubType";
    
	/**
	 * Every descriptor built in this method is marked optional; the inherited capture-transform
	 * descriptor is placed right after the emit-tuples entry.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		  return new SBPropertyDescriptor[] {
	                new EnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, Log.class, new String[] {
	                        Log.LogLevel.Error.toString(), Log.LogLevel.Warn.toString(), Log.LogLevel.Info.toString(),
	                        Log.LogLevel.Debug.toString(), Log.LogLevel.Trace.toString() })
	                                .displayName("Log Level").optional(),
	                new SBPropertyDescriptor(LOG_LEVEL_OVERRIDE_FIELD_NAME_PROPERTY_NAME, Log.class)
	                        .displayName("Log Level Override Field")
	                        .description("Input tuple field to override the configured log level")
	                        .optional(),
	                new JavaEnumPropertyDescriptor(MESSAGE_IDENTIFIER_TYPE_PROPERTY_NAME, Log.class, Log.MessageIdentifierType.class)
	                        .optional()
	                        .displayName("Use Logger Name Format")
	                        .description("Determine which property to use when setting the loggers name.")
	                        .optional(),
	                new SBPropertyDescriptor(MESSAGE_IDENTIFIER_PROPERTY_NAME, Log.class)
	                        .displayName("    Logger Name")
	                        .description("Name of the logger used to log messages from this adapter instance")
	                        .optional(),
	                new SBExpressionPropertyDescriptor(MESSAGE_IDENTIFIER_EXPRESSION_PROPERTY_NAME, Log.class, 0)
	                                .displayName("    Logger Name Expression")
	                                .description("The expression which will set the name of the logger used to log messages from this adapter instance. The default name of 'Logger' will be used if the expression evaluates to null.")
	                                .optional(),
	                new JavaEnumPropertyDescriptor(LOGGER_FORMAT_TYPE_PROPERTY_NAME, Log.class, Log.LoggerFormatType.class)
	                        .optional()
	                        .displayName("Log Format")
	                        .description("Determine which format to use when logging tuples."),
	                new SBPropertyDescriptor(ASYNC_ENABLED_PROPERTY_NAME, Log.class)
	                        .displayName("Log Asynchronously")
	                        .description("Write messages asynchronously to the log. NOTE: messages can be lost if server crashes.")
	                        .optional(),
	                new SBPropertyDescriptor(EMIT_LOGGED_TUPLES_PROPERTY_NAME, Log.class)
	                        .displayName("Emit Logged Tuples")
	                        .description("Include an output port on which logged tuples are emitted.")
	                        .optional(),
	                createCaptureTransformStrategyDescriptor(),
	                new SBPropertyDescriptor(COMPRESS_FREQUENT_MESSAGES_PROPERTY_NAME, Log.class)
	                        .displayName("Compress Frequent Messages")
	                        .description("Compress similar frequent messages into a single message with a count of repetition over time.  Note that this may cause data loss on crash.  Also note the original tuple will be logged that started the window.")
	                        .optional(),
	                new SBPropertyDescriptor(COMPRESS_MAX_WINDOWS_SIZE_PROPERTY_NAME, Log.class)
	                        .displayName("    Max Window Size")
	                        .description("The maximum number of seconds to allow the logger to wait for similar messages.  Note that larger window sizes means more data can be lost if there is a crash.")
	                        .optional(),
	                new SBPropertyDescriptor(COMPRESS_IGNORE_TIMESTAMP_FIELDS_PROPERTY_NAME, Log.class)
	                        .displayName("    Ignore Timestamp Fields")
	                        .description("Ignore timestamp fields when looking for similar messages.")
	                        .deprecated()
	                        .optional(),
	                new SBPropertyDescriptor(MESSAGE_PREFIX_PROPERTY_NAME, Log.class)
	                        .displayName("Message Prefix")
	                        .description("Prefix on each logged message")
	                        .setUIHints(UIHints.create().setTab(CSV_TAB))
	                        .optional(),
	                new SBPropertyDescriptor(VERVOSE_PROPERTY_NAME, Log.class)
	                        .displayName("Display Tuple Field Names")
	                        .description("Display tuple field names in logged messages")
	                        .setUIHints(UIHints.create().setTab(CSV_TAB))
	                        .optional(),
	                new SBPropertyDescriptor(QUOTE_NULL_STRINGS_PROPERTY_NAME, Log.class)
	                        .displayName("    Quote Null Strings")
	                        .description("Place quotes around string fields when the field contains null")
	                        .setUIHints(UIHints.create().setTab(CSV_TAB))
	                        .optional(),
	                new SBPropertyDescriptor(HEXBLOB_PROPERTY_NAME, Log.class)
	                        .displayName("Hex encode blobs")
	                        .description("hex encode blob contents, otherwise display as String")
	                        .setUIHints(UIHints.create().setTab(CSV_TAB))
	                        .optional(),
	                new JavaEnumPropertyDescriptor(CUSTOM_FORMAT_TYPE_PROPERTY_NAME, Log.class, Log.CustomFormatTypeCSV.class)
	                        .optional()
	                        .displayName("Use Custom Format")
	                        .description("Which custom message format should be used.")
	                        .setUIHints(UIHints.create().setTab(CSV_TAB)),
	                new SBPropertyDescriptor(CUSTOM_FORMAT_PROPERTY_NAME, Log.class)
	                        .displayName("    Custom MessageFormat")
	                        .description("java.text.MessageFormat pattern where the ArgumentIndex is used as the zero based tuple field index.  Only used when Custom Format is set to 'Basic'")
	                        .setUIHints(UIHints.create().setTab(CSV_TAB))
	                        .optional(),
	                new SBExpressionPropertyDescriptor(CUSTOM_FORMAT_EXPRESSION_PROPERTY_NAME, Log.class, 0)
	                                .displayName("    Custom Expression MessageFormat")
	                                .description("The StreamBase expression to use when creating the message that will be sent to the log file.  Only used when Custom Format is set to 'Expression'")
	                                .setUIHints(UIHints.create().setTab(CSV_TAB))
	                                .optional(),
	                new SBPropertyDescriptor(INCLUDE_NULL_FIELDS_PROPERTY_NAME, Log.class)
	                        .displayName("Include Null Fields")
	                        .description("Include null fields in the JSON output.")
	                        .setUIHints(UIHints.create().setTab(JSON_TAB))
	                        .optional(),	                
	                new SBPropertyDescriptor(TIMESTAMP_AS_LONG_PROPERTY_NAME, Log.class)
	                	.displayName("Timestamps as long")
	                	.description("If enabled this will convert timestamp fields to a long value.")
	                	.setUIHints(UIHints.create().setTab(JSON_TAB))
	                    .optional(),
	                new SBPropertyDescriptor(TIMESTAMP_FORMAT_PROPERTY_NAME, Log.class)
	                	.displayName("Timestamp Format")
	                	.description("The format to use when converting timestamp values to a string.")
	                	.setUIHints(UIHints.create().setTab(JSON_TAB))
	                	.optional(),
	                new JavaEnumPropertyDescriptor(ENCODE_SUB_TYPE_PROPERTY_NAME, Log.class, Log.EncodeSubTypeJSON.class)
	                	.displayName("Encode Sub Type")
	                	.description("The type of transformation that should be used when there are sub tuples to process.")
	                	.setUIHints(UIHints.create().setTab(JSON_TAB))
	                	.optional()
	        };
	    }
}
