/*
 * Describes the configurable properties of the CSV file writer adapter for the property editor,
 * mapping each property to a display name, a description, a tab and, for some, a fixed list of
 * allowed values. A static name holder supplies every property-name string, and the public
 * constants expose those strings to other code. Four UIHints instances stand for the editor tabs.
 * getPropertyDescriptorsChecked builds the option arrays first, then a single descriptor array
 * that references both the constants and the tab hints. The enum-valued properties take their
 * choices from those arrays, and most choices come from CSVWriter constants.
 */
package com.melnodor.sb.adapter.csvwriter;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.internal.SharedPropertyNames;
import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * CSV File Writer Adapter PropertyDescriptor definitions.
 */
public class CSVWriterBeanInfo extends SBSimpleBeanInfo {
    /**
     * Holds the shared name definitions that every constant below reads. Java runs static
     * initializers in textual order, so this field must stay above the constants. If it were moved
     * below them, names would still be null when they initialize and class loading would fail with
     * a NullPointerException.
     */
    private static SharedPropertyNames.CSVWriter names = new SharedPropertyNames.CSVWriter();

    /**
     * Each property-name constant is copied from a field of the shared holder rather than written
     * as a literal. These are therefore not compile-time constants, and Java does not inline them
     * into classes that use them. A change to a name in the shared holder reaches every user of
     * the constant without touching this file.
     */
    public static final String FILE_NAME_PROPERTY_NAME = names.FileName.name;
    public static final String INCLUDE_HEADER_IN_FILE_PROPERTY_NAME = names.IncludeHeaderInFile.name;
    public static final String IF_FILE_DOESNT_EXIST_PROPERTY_NAME = names.IfFileDoesntExist.name;
    public static final String IF_FILE_EXISTS_PROPERTY_NAME = names.IfFileExists.name;
    public static final String OPEN_OUTPUT_FILE_DURING_INIT_PROPERTY_NAME = names.OpenOutputFileDuringInit.name;
    public static final String COMPRESS_DATA_PROPERTY_NAME = names.CompressData.name;
    public static final String FIELD_DELIMITER_PROPERTY_NAME = names.FieldDelimiter.name;
    public static final String STRING_QUOTE_CHARACTER_PROPERTY_NAME = names.StringQuoteCharacter.name;
    public static final String STRING_QUOTE_OPTION_PROPERTY_NAME = names.StringQuoteOption.name;
    public static final String NULL_VALUE_REPRESENTATION_PROPERTY_NAME = names.NullValueRepresentation.name;
    /**
     * Backs the deprecated "Use formatted Timestamps" descriptor. The separate timestamp-format
     * string on the next line is the property that is not deprecated.
     */
    public static final String TS_PROPERTY_NAME = names.TsFormat.name;
    public static final String TIMESTAMP_FORMAT_PROPERTY_NAME = names.TimestampFormat.name;
    /**
     * Its allowed values come from timestampOptions: append, prepend or none.
     */
    public static final String ADD_TIMESTAMP_PROPERTY_NAME = names.AddTimestamp.name;
    public static final String MAX_FILE_SIZE_PROPERTY_NAME = names.MaxFileSize.name;
    /**
     * Max roll seconds and roll period are described to users as mutually exclusive. Nothing in
     * this class enforces that, so the check, if any, belongs to the adapter.
     */
    public static final String MAX_ROLL_SECONDS_PROPERTY_NAME = names.MaxRollSecs.name;
    public static final String ROLL_PERIOD_PROPERTY_NAME = names.RollPeriod.name;
    /**
     * The hour, minute and second properties set the time of day for a daily roll. Their
     * descriptions give the ranges 0-23, 0-59 and 0-59, but these plain descriptors do not limit
     * the values that can be entered.
     */
    public static final String ROLL_HOUR_PROPERTY_NAME = names.RollHour.name;
    public static final String ROLL_MINUTE_PROPERTY_NAME = names.RollMinute.name;
    public static final String ROLL_SECOND_PROPERTY_NAME = names.RollSecond.name;
    public static final String CHECK_FOR_ROLL_AT_STARTUP_PROPERTY_NAME = names.CheckForRollAtStartup.name;
    /**
     * Flush interval is given in seconds, and the description tells users that zero means flush
     * immediately.
     */
    public static final String FLUSH_INTERVAL_PROPERTY_NAME = names.FlushInterval.name;
    public static final String SYNC_ON_FLUSH_PROPERTY_NAME = names.SyncOnFlush.name;
    public static final String THROTTLE_ERROR_MESSAGES_PROPERTY_NAME = names.ThrottleErrorMessages.name;
    /**
     * The control port lets new output file paths be supplied at run time. The event port below
     * emits file management information.
     */
    public static final String START_CONTROL_PORT_PROPERTY_NAME = names.StartControlPort.name;
    public static final String START_EVENT_PORT_PROPERTY_NAME = names.StartEventPort.name;
    /**
     * The declaration is split across two lines only for length. Its descriptor is placed on the
     * file creation tab even though the setting concerns the event port.
     */
    public static final String PASSTHROUGH_DATA_TO_EVENT_PORT_PROPERTY_NAME =
        names.PassThroughDataToEventPort.name;
    /**
     * Unlike the other enum properties, log level is described with a JavaEnumPropertyDescriptor.
     * Its choices therefore come from the Operator.LogLevel enum rather than from a string array.
     */
    public static final String LOG_LEVEL_PROPERTY_NAME = names.LogLevel.name;

    /** ui hints for the "File Creation" tab */
    protected UIHints fileCreationTab = UIHints.create().setTab("File Creation");

    /** ui hints for the "Rolling and Flushing" tab */
    protected UIHints rollingAndFlushingTab = UIHints.create().setTab("Rolling and Flushing");

    /** ui hints for the "Record Formatting" tab */
    protected UIHints recordFormattingTab = UIHints.create().setTab("Record Formatting");

    /** ui hints for the "Miscellaneous" tab */
    protected UIHints miscellaneousTab = UIHints.create().setTab("Miscellaneous");

    /**
     * Builds a new descriptor array on every call from the constants, the option arrays and the
     * tab hints held by this instance. Every descriptor is created in the array initializer before
     * anything is returned, so an IntrospectionException thrown by any one of them means no array
     * is returned at all.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // These are the choices when the target file is absent: create it or fail. The array is
        // passed to an EnumPropertyDescriptor, so the editor offers exactly these values.
        String[] doesntExistOptions = { CSVWriter.CREATE, CSVWriter.FAIL };
        // These are the choices when the target file already exists: append, truncate or fail.
        // Fail appears in both arrays, so the same constant serves both properties.
        String[] doesExistOptions = { CSVWriter.APPEND, CSVWriter.TRUNCATE, CSVWriter.FAIL };
        // Quoting choices for string fields: quote only when needed, always, or never. The string
        // quote character property supplies the character that is used.
        String[] quoteOptions = { CSVWriter.QUOTE_IF_NECESSARY, CSVWriter.QUOTE_ALWAYS,
            CSVWriter.QUOTE_NEVER };
        // Choices for the Add Timestamp property: append, prepend or none. They are taken from the
        // same CSVWriter constants that define the styles.
        String[] timestampOptions = { CSVWriter.TIMESTAMP_STYLE_APPEND,
                                      CSVWriter.TIMESTAMP_STYLE_PREPEND,
                                      CSVWriter.TIMESTAMP_STYLE_NONE };
        // Unlike the other option arrays, the roll periods are literal strings, not CSVWriter
        // constants. The value the editor stores for Roll Period is exactly one of these
        // spellings, so changing a word here changes the stored value. The hour, minute and second
        // descriptions refer to the "Daily" entry.
        String[] fileRollingPeriods = {"None", "Weekly", "Daily", "Hourly" };

        // An entry's tab comes from its setUIHints call, not from its place in the array; the tab
        // comments only group the source. The pass-through flag sits on the file creation tab even
        // though it concerns the event port. Apart from the two charset descriptors built by
        // helpers, every entry is marked optional. In the field delimiter description, "&&&#9;" is
        // written that way to get the text "&#9;" into the description.
        SBPropertyDescriptor[] pds = {
            // tab 1: file creation
            new ResourceFilePropertyDescriptor(FILE_NAME_PROPERTY_NAME, CSVWriter.class)
                    .setUIHints(fileCreationTab)
                    .displayName("File Name")
                    .description("File name to write to").optional(),
            createUseDefaultCharsetPropertyDesc(fileCreationTab, CSVWriter.class),
            createCharsetPropertyDesc(fileCreationTab, "Character set encoding that should be used to write to the output file", CSVWriter.class),
            new SBPropertyDescriptor(INCLUDE_HEADER_IN_FILE_PROPERTY_NAME, CSVWriter.class)
                    .setUIHints(fileCreationTab)
                    .displayName("Include Header In File")
                    .description("Include a file header with column names").optional(),
            new EnumPropertyDescriptor(IF_FILE_DOESNT_EXIST_PROPERTY_NAME, CSVWriter.class, doesntExistOptions)
                    .setUIHints(fileCreationTab)
                    .displayName("If File Doesn't Exist")
                    .description("Action if specified file doesn't exist").optional(),
            new EnumPropertyDescriptor(IF_FILE_EXISTS_PROPERTY_NAME, CSVWriter.class, doesExistOptions)
                    .setUIHints(fileCreationTab)
                    .displayName("If File Exists")
                    .description("Action if the specified file exists").optional(),
            new SBPropertyDescriptor(OPEN_OUTPUT_FILE_DURING_INIT_PROPERTY_NAME, CSVWriter.class)
                    .setUIHints(fileCreationTab)
                    .displayName("Open File During Initialization")
                    .description("Open/create/truncate the output file even if the "
                                 +"adapter is not configued to start with the application "
                                 +"or the container in which the adapter is running has "
                                 +"not started")
                    .optional(),
            new SBPropertyDescriptor(COMPRESS_DATA_PROPERTY_NAME, CSVWriter.class)
                    .setUIHints(fileCreationTab)
                    .displayName("Compress Data")
                    .description("Data is GZ compressed. File name should end in .gz").optional(),
            new SBPropertyDescriptor(START_CONTROL_PORT_PROPERTY_NAME, CSVWriter.class)
                    .setUIHints(fileCreationTab)
                    .displayName("Start Control Port")
                    .description("Start a control port for specifying new output file paths").optional(),
            new SBPropertyDescriptor(START_EVENT_PORT_PROPERTY_NAME, CSVWriter.class)
                    .setUIHints(fileCreationTab)
                    .displayName("Start Event Port")
                    .description("Start an event port for emitting file management information").optional(),
            new SBPropertyDescriptor(PASSTHROUGH_DATA_TO_EVENT_PORT_PROPERTY_NAME, CSVWriter.class)
            .setUIHints(fileCreationTab)
            .displayName("Pass Through Data To Event Port")
            .description("If enabled, when data tuples are passed in and a status event occurs " +
                         "the data tuple will be passed to the status event.").optional(),
                    
            // tab 2: record formatting
            new SBPropertyDescriptor(FIELD_DELIMITER_PROPERTY_NAME, CSVWriter.class)
                    .setUIHints(recordFormattingTab)
                    .displayName("Field Delimiter")
                    .description("Character used to separate fields. Enter control characters as " +
                            "&&&#ddd; where ddd is the character's ASCII value, e.g., &&&#9; for " +
                            "tab").optional(),
            new SBPropertyDescriptor(STRING_QUOTE_CHARACTER_PROPERTY_NAME, CSVWriter.class)
                    .setUIHints(recordFormattingTab )
                    .displayName("String Quote Character")
                    .description("Character used to quote strings that contain the field delimiter").optional(),
            new EnumPropertyDescriptor(STRING_QUOTE_OPTION_PROPERTY_NAME, CSVWriter.class, quoteOptions)
                    .setUIHints(recordFormattingTab)
                    .displayName("String Quote Option")
                    .description("Determines when string fields are quoted").optional(),
            new SBPropertyDescriptor(NULL_VALUE_REPRESENTATION_PROPERTY_NAME, CSVWriter.class)
                    .setUIHints(recordFormattingTab)
                    .displayName("Null Value Representation")
                    .description("String to write when a field is null").optional(),
            new SBPropertyDescriptor(TS_PROPERTY_NAME, CSVWriter.class)
                    .setUIHints(recordFormattingTab)
                    .displayName("Use formatted Timestamps")
                    .description("Emit Timestamps as yyyy-mm-dd hh:mm:ss.mmm").optional().deprecated(),
            new SBPropertyDescriptor(TIMESTAMP_FORMAT_PROPERTY_NAME, CSVWriter.class)
                    .setUIHints(recordFormattingTab)
                    .displayName("Timestamp Format")
                    .description("The string format used to represent timestamp values").optional(),
            new EnumPropertyDescriptor(ADD_TIMESTAMP_PROPERTY_NAME, CSVWriter.class, timestampOptions)
                    .setUIHints(recordFormattingTab)
                    .displayName("Add Timestamp")
                    .description("Determines if and where to add a timestamp to the output").optional(),
            createCaptureTransformStrategyDescriptor().setUIHints(recordFormattingTab),

            // tab3: rolling and flushing
            new SBPropertyDescriptor(MAX_FILE_SIZE_PROPERTY_NAME, CSVWriter.class)
                    .setUIHints(rollingAndFlushingTab)
                    .displayName("Max File Size")
                    .description("Maximum file size, in bytes, before file is rolled over").optional(),
            new SBPropertyDescriptor(MAX_ROLL_SECONDS_PROPERTY_NAME, CSVWriter.class)
                    .setUIHints(rollingAndFlushingTab)
                    .displayName("Max Roll Seconds")
                    .description("The maximum number of seconds before files are rolled over. "
                            + "Cannot use with Roll Period.").optional(),
            new EnumPropertyDescriptor(ROLL_PERIOD_PROPERTY_NAME, CSVWriter.class, fileRollingPeriods)
                    .setUIHints(rollingAndFlushingTab)
                    .displayName("Roll Period")
                    .description("Select a time period for file name rollover. Cannot use with " +
                            "Max Roll Seconds.").optional(),
            new SBPropertyDescriptor(ROLL_HOUR_PROPERTY_NAME, CSVWriter.class)
                    .setUIHints(rollingAndFlushingTab)
                    .displayName("   Roll Hour")
                    .description("Allows for selecting which hour (0-23) to perform the file roll " +
                            "when daily is selected as the roll period.")
                    .optional(),
            new SBPropertyDescriptor(ROLL_MINUTE_PROPERTY_NAME, CSVWriter.class)
                    .setUIHints(rollingAndFlushingTab)
                    .displayName("   Roll Minute")
                    .description("Allows for selecting which minute (0-59) to perform the file roll " +
                            "when daily is selected as the roll period.")
                    .optional(),
            new SBPropertyDescriptor(ROLL_SECOND_PROPERTY_NAME, CSVWriter.class)
                    .setUIHints(rollingAndFlushingTab)
                    .displayName("   Roll Second")
                    .description("Allows for selecting which second (0-59) to perform the file roll " +
                            "when daily is selected as the roll period.")
                    .optional(),
            new SBPropertyDescriptor(CHECK_FOR_ROLL_AT_STARTUP_PROPERTY_NAME, CSVWriter.class)
                    .setUIHints(rollingAndFlushingTab)
                    .displayName("Check for Roll at Startup")
                    .description("Roll the file at startup if, based on its last modification time, "
                            + "it would have been rolled before the adapter was started").optional(),
            new SBPropertyDescriptor(FLUSH_INTERVAL_PROPERTY_NAME, CSVWriter.class)
                    .setUIHints(rollingAndFlushingTab)
                    .displayName("Flush Interval")
                    .description("How often, in seconds, to force tuples to disk. "
                            + "Use zero to flush immediately").optional(),
            new SBPropertyDescriptor(SYNC_ON_FLUSH_PROPERTY_NAME, CSVWriter.class)
                    .setUIHints(rollingAndFlushingTab)
                    .displayName("Sync on flush")
                    .description("Sync operating system buffers to filesystem on flush. Ensures "
                            + "changes are written. Incurs large performance penalty.")
                    .optional(),

            // tab 4: miscellaneous
            new SBPropertyDescriptor(THROTTLE_ERROR_MESSAGES_PROPERTY_NAME, CSVWriter.class)
                    .setUIHints(miscellaneousTab)
                    .displayName("Throttle Error Messages")
                    .description("Show a given error message only once").optional(),
            new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, CSVWriter.class, Operator.LogLevel.class)
                    .optional().setUIHints(miscellaneousTab)
                    .displayName("Log Level")
                    .description("The log level used by the adapter." +
                                 " Operates independently of the top-level StreamBase log level value."),
        };
        // Returns the freshly built array. Each call creates new descriptor objects, so a caller
        // that changes the result affects only its own copy.
        return pds;
    }
}
