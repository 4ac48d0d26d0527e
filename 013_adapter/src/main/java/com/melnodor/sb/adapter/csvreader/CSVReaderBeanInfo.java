/*
 * Describes every configurable property of the CSVReader adapter as an array of property
 * descriptors. Each property name is a public constant; most read their string from a shared names
 * object, and four are written as literals. getPropertyDescriptorsChecked pairs each constant with
 * a display name and description, and puts parsing and emit settings on their own tabs through
 * shared UI hint objects. Some entries come from static factories on CSVReaderCommon, and the
 * charset helpers are passed CSVReaderCommon.class. Those properties therefore bind to the common
 * base class rather than to CSVReader.
 */
package com.melnodor.sb.adapter.csvreader;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.internal.SharedPropertyNames;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * Only getPropertyDescriptorsChecked is overridden here, so all other bean-info behavior comes
 * from SBSimpleBeanInfo.
 */
public class CSVReaderBeanInfo extends SBSimpleBeanInfo {
    /**
     * This must stay above the constants that read it. Static fields initialize in text order, so
     * a constant placed earlier would see a null names field and fail class initialization.
     */
    private static final SharedPropertyNames.CSVReader names = new SharedPropertyNames.CSVReader();

	/**
	 * Reading the shared entry's name keeps this constant spelled the same as every other user of
	 * that shared FileName entry.
	 */
	public static final String FILE_NAME_PROPERTY_NAME = names.FileName.name;
	/**
	 * This is one of four names written as literals rather than taken from the shared names
	 * object; the others are tailMode, ignoreExistingRecords and tailUpdateInterval. Renaming one
	 * changes the property its descriptor below is built for.
	 */
	public static final String READ_AS_RESOURCE_PROPERTY_NAME = "readAsResource";
	public static final String START_CONTROL_PORT_PROPERTY_NAME = names.StartControlPort.name;
	public static final String START_EVENT_PORT_PROPERTY_NAME = names.StartEventPort.name;
	public static final String MAP_CONTROL_PORT_PROPERTY_NAME = names.MapControlPort.name;
	public static final String TAIL_MODE_PROPERTY_NAME = "tailMode";
	public static final String IGNORE_EXISTING_RECORDS_PROPERTY_NAME = "ignoreExistingRecords";
	public static final String TAIL_UPDATE_INTERVAL_PROPERTY_NAME = "tailUpdateInterval";
	public static final String DELIMITER_PROPERTY_NAME = names.Delimiter.name;
	public static final String QUOTE_CHAR_PROPERTY_NAME = names.QuoteChar.name;
	public static final String TIMESTAMP_FORMAT_PROPERTY_NAME = names.TimestampFormat.name;
	public static final String NULL_STRING_PROPERTY_NAME = names.NullString.name;
	public static final String PRESERVE_WHITESPACE_PROPERTY_NAME = names.PreserveWhitespace.name;
	public static final String HEADER_TYPE_OPTION_PROPERTY_NAME = names.HeaderTypeOption.name;
    /**
     * The descriptor built for this name is marked deprecated, yet the constant itself stays
     * public and is still used to build it.
     */
    public static final String DISPLAY_ALL_TRUNCATION_WARNINGS_PROPERTY_NAME = names.DisplayAllTruncationWarnings.name;
	public static final String REPEAT_PROPERTY_NAME = names.Repeat.name;
	public static final String EMIT_TIMING_PROPERTY_NAME = names.EmitTiming.name;
	public static final String PERIOD_PROPERTY_NAME = names.Period.name;
	public static final String TIME_BASED_EMIT_MODE_PROPERTY_NAME = names.TimeBasedEmitMode.name;
	public static final String TIME_BASED_EMIT_FIELD_PROPERTY_NAME = names.TimeBasedEmitField.name;

	/**
	 * Among the descriptors built inline below, Schema's is the only one not marked optional().
	 */
	public static final String SCHEMA_PROPERTY_NAME = names.Schema.name;
    public static final String LOG_LEVEL_PROPERTY_NAME = names.LogLevel.name;

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		// Each hint is created once and shared by all descriptors on its tab. parsingTab covers
		// the delimiter through the capture strategy, including the CSVReaderCommon factory
		// entries. emitTab covers Repeat through Time Field. Descriptors given neither hint have
		// no tab set here.
		final UIHints parsingTab = UIHints.create().setTab("Parsing Options");
		final UIHints emitTab = UIHints.create().setTab("Emit Options");
		// All descriptors are built in one array literal and none of the constructors or factories
		// is wrapped in a try. An IntrospectionException from any one of them therefore ends the
		// whole call, and no partial array is returned.
		final SBPropertyDescriptor[] descriptors = {
			new ResourceFilePropertyDescriptor(FILE_NAME_PROPERTY_NAME, CSVReader.class)
				.optional()
				.displayName("File Name")
				.description("The name of the CSV file to read, without any path"),
			new SBPropertyDescriptor(READ_AS_RESOURCE_PROPERTY_NAME, CSVReader.class)
				.displayName("Read As Resource")
				.description("If enabled and the path given is not absolute then the file will be resolved as a resource file")
				.optional(),
			createUseDefaultCharsetPropertyDesc(null, CSVReaderCommon.class),
			createCharsetPropertyDesc(null,
			"Character set encoding that should be used to read from the input file", CSVReaderCommon.class),
			new SBPropertyDescriptor(START_CONTROL_PORT_PROPERTY_NAME, CSVReader.class)
				.optional()
				.displayName("Start Control Port")
				.description("Enables a control input port that receives tuples containing the names of files to be processed"),
			new SBPropertyDescriptor(START_EVENT_PORT_PROPERTY_NAME, CSVReader.class)
				.optional()
				.displayName("Start Event Port")
				.description("Whether to have an event output port that indicates when each file is opened and closed"),
			new SBPropertyDescriptor(MAP_CONTROL_PORT_PROPERTY_NAME, CSVReader.class)
				.optional()
				.displayName("Map Control Port to Event Port")
				.description("Whether to pass Control Port field values to the Event Port"),
			new SBPropertyDescriptor(TAIL_MODE_PROPERTY_NAME, CSVReader.class)
				.optional()
				.displayName("Tail Mode")
				.description("If enabled, process records as they are appended to the CSV file"),
			new SBPropertyDescriptor(IGNORE_EXISTING_RECORDS_PROPERTY_NAME, CSVReader.class)
				.optional()
				.displayName("Ignore Existing Records")
				.description("If enabled, existing records in the CSV file are ignored when in tail mode"),
			new SBPropertyDescriptor(TAIL_UPDATE_INTERVAL_PROPERTY_NAME, CSVReader.class)
				.optional()
				.displayName("Tail Update Interval")
				.description("The time, in milliseconds, between checks for updates to the CSV file when in tail mode"),
            new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, CSVReader.class, Operator.LogLevel.class)
                .optional()
                .displayName("Log Level")
                .description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value."),
			new SBPropertyDescriptor(DELIMITER_PROPERTY_NAME, CSVReader.class)
				.optional()
				.displayName("Field Delimiter")
				.setUIHints(parsingTab)
				.description("The delimiter used to separate tokens. Enter control characters as &&&#ddd; where ddd is the character's ASCII value, e.g.," +
					"& &" + " " +
					"&&&#9; or \\t for tab"),
			new SBPropertyDescriptor(QUOTE_CHAR_PROPERTY_NAME, CSVReader.class)
				.optional()
				.displayName("String Quote Character")
				.setUIHints(parsingTab)
				.description("Quote character to delimit string constants"),
			new SBPropertyDescriptor(TIMESTAMP_FORMAT_PROPERTY_NAME, CSVReader.class)
				.optional()
				.displayName("Timestamp Format")
				.setUIHints(parsingTab)
				.description("The string format used to represent timestamp values"),
            CSVReaderCommon.createLenientTimestampParsingPropertyDesc(parsingTab),
			new SBPropertyDescriptor(NULL_STRING_PROPERTY_NAME, CSVReader.class)
				.optional()
				.displayName("NULL String")
				.setUIHints(parsingTab)
				.description("The string used to recognize the data item as NULL"),
			new SBPropertyDescriptor(PRESERVE_WHITESPACE_PROPERTY_NAME, CSVReader.class)
				.optional()
				.displayName("Preserve Whitespace")
				.setUIHints(parsingTab)
				.description("Preserve leading and trailing whitespace in string fields"),
			new JavaEnumPropertyDescriptor(HEADER_TYPE_OPTION_PROPERTY_NAME, CSVReader.class, CSVReader.HeaderType.class)
				.optional()
				.displayName("Header Type")
				.setUIHints(parsingTab)
				.description("Determines the use of the CSV file header"),
			CSVReaderCommon.createIncompleteRecordsModePropertyDesc(parsingTab),
			CSVReaderCommon.createDiscardEmptyRecordsPropertyDesc(parsingTab),
			CSVReaderCommon.createLogWarningForIncompletePropertyDesc(parsingTab),
            new SBPropertyDescriptor(DISPLAY_ALL_TRUNCATION_WARNINGS_PROPERTY_NAME, CSVReader.class)
                .optional()
                .displayName("All Truncation Warnings")
                .setUIHints(parsingTab)
                .description("Display all truncation warnings or just the first per field")
            .deprecated(),
            createCaptureTransformStrategyDescriptor()
                .setUIHints(parsingTab),
			new SBPropertyDescriptor(REPEAT_PROPERTY_NAME, CSVReader.class)
				.optional()
				.displayName("Repeat")
				.setUIHints(emitTab)
				.description("The number of times to iterate over the CSV file, or 0 to iterate indefinitely"),
			new JavaEnumPropertyDescriptor(EMIT_TIMING_PROPERTY_NAME, CSVReader.class, CSVReader.EmitType.class)
				.optional()
				.displayName("Emit Policy")
				.setUIHints(emitTab)
				.description("Whether to emit tuples with a regular period or based on a field in the data"),
			new SBPropertyDescriptor(PERIOD_PROPERTY_NAME, CSVReader.class)
				.optional()
				.displayName("Period(ms)")
				.setUIHints(emitTab)
				.description("The time in milliseconds to wait between the processing of records"),
			new JavaEnumPropertyDescriptor(TIME_BASED_EMIT_MODE_PROPERTY_NAME, CSVReader.class, CSVReader.TimeBasedModes.class)
				.optional()
				.displayName("Time Field Meaning")
				.setUIHints(emitTab)
				.description("How to interpret the time fields"),
			new SBPropertyDescriptor(TIME_BASED_EMIT_FIELD_PROPERTY_NAME, CSVReader.class)
				.optional()
				.displayName("Time Field")
				.setUIHints(emitTab)
				.description("If Emit Policy is \"Field based\", the field that controls tuple emission"),
			new SBPropertyDescriptor(SCHEMA_PROPERTY_NAME, CSVReader.class)
				.displayName("Schema")
				.description("The output schema of this adapter"),
		};

		// A new array is created on every call, so a caller that modifies the returned array does
		// not affect later calls.
		return descriptors;
	}
}
