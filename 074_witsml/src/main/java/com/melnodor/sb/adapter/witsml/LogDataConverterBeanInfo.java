/*
 * Describes the configurable properties of LogDataConverter: output shape, the schema and field
 * mapping used to turn log data into tuples, missing-value handling, date format, status port
 * options and log level. Each group of constants pairs a display label and description with a
 * parameter name. getPropertyDescriptorsChecked builds one descriptor per parameter against
 * LogDataConverter, in the order in which the properties are listed. Every descriptor is marked
 * optional.
 */
package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

public class LogDataConverterBeanInfo extends SBSimpleBeanInfo {

    // data schema
    public static final String DATA_SCHEMA_DISPLAY_NAME = "Data Schema";
    /**
     * The parameter name constants in this class are passed as property names on LogDataConverter,
     * so renaming a property there requires renaming its constant here.
     */
    public static final String DATA_SCHEMA_DESCRIPTION = "The data schema used when parsing data into tuples";
    public static final String DATA_SCHEMA_PARAMETER_NAME = "dataSchema";

    // data mapping
    public static final String DATA_MAPPING_DISPLAY_NAME = "Data Mapping";
    /**
     * The mapping is edited as a two-column table, each row pairing a log data name with a schema
     * field. An empty table leaves the match to the schema field names themselves.
     */
    public static final String DATA_MAPPING_DESCRIPTION = "The data mapping used when parsing data into tuples, this is used to"
            + " map the data to the schema fields.  If no fields are supplied here the data is mapped based on the schema field names.";
    public static final String DATA_MAPPING_PARAMETER_NAME = "dataMapping";

    // output type switch
    public static final String OUTPUT_TYPE_DISPLAY_NAME = "Output Type";
    public static final String OUTPUT_TYPE_DESCRIPTION = "The type of output the adapter will produce";
    /**
     * Offered as a choice list built from LogDataConverter.OutputTypeEnum rather than as free
     * text.
     */
    public static final String OUTPUT_TYPE_PARAMETER_NAME = "outputType";

    // output tuple per row
    public static final String OUTPUT_TUPLE_PER_ROW_DISPLAY_NAME = "Output Tuple Per Row";
    /**
     * When off, the row data arrives as a list inside a single tuple. When on, each row becomes
     * its own tuple.
     */
    public static final String OUTPUT_TUPLE_PER_ROW_DESCRIPTION = "If enabled a tuple will be output per log data row instead of one tuple with a list of data rows.";
    public static final String OUTPUT_TUPLE_PER_ROW_PARAMETER_NAME = "outputTuplePerRow";

    // missing data value
    public static final String MISSING_DATA_VALUE_DISPLAY_NAME = "Missing Data Value";
    /**
     * The description limits this value to the case where a data schema has been set.
     */
    public static final String MISSING_DATA_VALUE_DESCRIPTION = "The value to assign to each data field when no value was given, this"
            + " value is only used when the data schema is set.";
    public static final String MISSING_DATA_VALUE_PARAMETER_NAME = "missingDataValue";

    // missing field assigned missing data value
    public static final String MISSING_FIELD_ASSIGNED_MISSIG_DATA_VALUE_DISPLAY_NAME = "   Include Missing Fields";
    /**
     * Depends on the missing data value above and is listed directly after it. The leading spaces
     * in its display label make it appear indented under that entry.
     */
    public static final String MISSING_FIELD_ASSIGNED_MISSIG_DATA_VALUE_DESCRIPTION = "If enabled then fields in the schema which cannot be"
            + " matched to a Log Curve will also received the missing data value";
    public static final String MISSING_FIELD_ASSIGNED_MISSIG_DATA_VALUE_PARAMETER_NAME = "missingFieldAssignedMissingDataValue";

    // witsml date format switch
    public static final String WITSML_DATE_FORMAT_DISPLAY_NAME = "WITSML Date Format";
    public static final String WITSML_DATE_FORMAT_DESCRIPTION = "The date format used by the WITSML server.";
    public static final String WITSML_DATE_FORMAT_PARAMETER_NAME = "witsmlDateFormat";

    // enable status port
    public static final String ENABLE_STATUS_PORT_DISPLAY_NAME = "Enable Status Port";
    /**
     * Controls whether the operator exposes a status output port at all. The include-input option
     * below only affects the status tuples this port emits and the console messages.
     */
    public static final String ENABLE_STATUS_PORT_DESCRIPTION = "If enabled a status port will be available which will emit status tuples for various events of this operator.";
    public static final String ENABLE_STATUS_PORT_PARAMETER_NAME = "enableStatusPort";

    // include input schema in status switch
    public static final String INCLUDE_INPUT_IN_STATUS_DISPLAY_NAME = "Include Input Tuple In Status Tuples";
    public static final String INCLUDE_INPUT_IN_STATUS_DESCRIPTION = "If enabled, status tuples and console messages will include the input "
            + "tuple that triggered them.";
    public static final String INCLUDE_INPUT_IN_STATUS_PARAMETER_NAME = "includeInputSchemaInStatus";

    // Log Level
    public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
    /**
     * A per-operator setting, chosen from the constants of Operator.LogLevel.
     */
    public static final String LOG_LEVEL_DESCRIPTION = "Log level used by the operator. Operates independently of the top-level StreamBase log level value";
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

    
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // A LinkedList is used so that descriptors keep the order in which they are added. That
        // order is carried into the returned array.
        List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();

        // JavaEnumPropertyDescriptor takes the enum class as its third argument, which restricts
        // the property to that enum's constants.
        p.add(new JavaEnumPropertyDescriptor(LogDataConverterBeanInfo.OUTPUT_TYPE_PARAMETER_NAME, LogDataConverter.class, LogDataConverter.OutputTypeEnum.class)
        .displayName(LogDataConverterBeanInfo.OUTPUT_TYPE_DISPLAY_NAME)
        .description(LogDataConverterBeanInfo.OUTPUT_TYPE_DESCRIPTION)
        .optional());

        p.add(new SBPropertyDescriptor(LogDataConverterBeanInfo.OUTPUT_TUPLE_PER_ROW_PARAMETER_NAME, LogDataConverter.class)
        .displayName(LogDataConverterBeanInfo.OUTPUT_TUPLE_PER_ROW_DISPLAY_NAME)
        .description(LogDataConverterBeanInfo.OUTPUT_TUPLE_PER_ROW_DESCRIPTION)
        .optional());

        p.add(new SBPropertyDescriptor(LogDataConverterBeanInfo.DATA_SCHEMA_PARAMETER_NAME, LogDataConverter.class)
        .displayName(LogDataConverterBeanInfo.DATA_SCHEMA_DISPLAY_NAME)
        .description(LogDataConverterBeanInfo.DATA_SCHEMA_DESCRIPTION)
        .optional());

        // The UI hints put this property on a tab named Mapping and label its two table columns,
        // from log data and to schema field.
        p.add(new SBPropertyDescriptor(LogDataConverterBeanInfo.DATA_MAPPING_PARAMETER_NAME, LogDataConverter.class)
        .displayName(LogDataConverterBeanInfo.DATA_MAPPING_DISPLAY_NAME)
        .description(LogDataConverterBeanInfo.DATA_MAPPING_DESCRIPTION)
        .optional()
        .setUIHints(UIHints.create().setTab("Mapping").setTableColumnNames(new String[]{"Map From Data", "Map To Schema Field"})));

        p.add(new SBPropertyDescriptor(LogDataConverterBeanInfo.MISSING_DATA_VALUE_PARAMETER_NAME, LogDataConverter.class)
        .displayName(LogDataConverterBeanInfo.MISSING_DATA_VALUE_DISPLAY_NAME)
        .description(LogDataConverterBeanInfo.MISSING_DATA_VALUE_DESCRIPTION)
        .optional());

        // Added right after the missing data value descriptor, so the indented label sits beneath
        // the setting it depends on.
        p.add(new SBPropertyDescriptor(LogDataConverterBeanInfo.MISSING_FIELD_ASSIGNED_MISSIG_DATA_VALUE_PARAMETER_NAME, LogDataConverter.class)
        .displayName(LogDataConverterBeanInfo.MISSING_FIELD_ASSIGNED_MISSIG_DATA_VALUE_DISPLAY_NAME)
        .description(LogDataConverterBeanInfo.MISSING_FIELD_ASSIGNED_MISSIG_DATA_VALUE_DESCRIPTION)
        .optional());

        p.add(new SBPropertyDescriptor(LogDataConverterBeanInfo.WITSML_DATE_FORMAT_PARAMETER_NAME, LogDataConverter.class)
        .displayName(LogDataConverterBeanInfo.WITSML_DATE_FORMAT_DISPLAY_NAME)
        .description(LogDataConverterBeanInfo.WITSML_DATE_FORMAT_DESCRIPTION)
        .optional());

        p.add(new SBPropertyDescriptor(LogDataConverterBeanInfo.ENABLE_STATUS_PORT_PARAMETER_NAME, LogDataConverter.class)
        .displayName(LogDataConverterBeanInfo.ENABLE_STATUS_PORT_DISPLAY_NAME)
        .description(LogDataConverterBeanInfo.ENABLE_STATUS_PORT_DESCRIPTION)
        .optional());

        p.add(new SBPropertyDescriptor(LogDataConverterBeanInfo.INCLUDE_INPUT_IN_STATUS_PARAMETER_NAME, LogDataConverter.class)
        .displayName(LogDataConverterBeanInfo.INCLUDE_INPUT_IN_STATUS_DISPLAY_NAME)
        .description(LogDataConverterBeanInfo.INCLUDE_INPUT_IN_STATUS_DESCRIPTION)
        .optional());

        //Log Level

        p.add(new JavaEnumPropertyDescriptor(LogDataConverterBeanInfo.LOG_LEVEL_PROPERTY_NAME, LogDataConverter.class, Operator.LogLevel.class)
        .displayName(LogDataConverterBeanInfo.LOG_LEVEL_DISPLAY_NAME)
        .description(LogDataConverterBeanInfo.LOG_LEVEL_DESCRIPTION)
        .optional());

        // The returned array holds ten descriptors, the last being the log level enum added just
        // above this line.
        return p.toArray(new SBPropertyDescriptor[]{});
    }

}
