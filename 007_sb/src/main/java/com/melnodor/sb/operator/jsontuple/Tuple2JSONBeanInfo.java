/*
 * Describes Tuple2JSON's configurable properties for the operator's properties UI. Each descriptor
 * binds a property name to Tuple2JSON's getter and setter and supplies a label and description.
 * Formatting options are grouped on the JSON tab. The output field name descriptor is the only one
 * not marked optional.
 */
package com.melnodor.sb.operator.jsontuple;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

public class Tuple2JSONBeanInfo extends SBSimpleBeanInfo
{
	/**
	 * These names resolve to accessor pairs on Tuple2JSON. For example, "tupleField" maps to
	 * getTupleField and setTupleField.
	 */
	public static final String TUPLE_FIELD_PROPERTY_NAME = "tupleField";
	public static final String OUTPUT_FIELD_NAME_PROPERTY_NAME = "outputFieldName";
	public static final String INCLUDE_NULL_FIELDS_PROPERTY_NAME = "includeNullFields";
    public static final String TIMESTAMP_AS_LONG_PROPERTY_NAME = "timestampAsLong";
    public static final String TIMESTAMP_FORMAT_PROPERTY_NAME = "timestampFormat";
    public static final String ENABLE_STATUS_PORT_PROPERTY_NAME = "EnableStatusPort";
    /**
     * Bound to getEncodeSubType/setEncodeSubType, which take an EncodeSubTypeEnum value.
     */
    public static final String ENCODE_SUB_TYPE_PROPERTY_NAME = "encodeSubType";
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
    /**
     * Tab label shared by the null-field, timestamp and sub-type options.
     */
    public static final String JSON_TAB = "JSON";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // The output field name is listed first and is the only descriptor without an optional()
        // call.
        SBPropertyDescriptor[] p = new SBPropertyDescriptor[] {
        		new SBPropertyDescriptor(OUTPUT_FIELD_NAME_PROPERTY_NAME, Tuple2JSON.class)
                .displayName("Output Field Name")
                .description("The name of the field to add to the outbound tuple which contains the JSON data."),
                new SBPropertyDescriptor(TUPLE_FIELD_PROPERTY_NAME, Tuple2JSON.class)
                .displayName("Tuple Field")
                .description("The field in the inbound tuple which contains the tuple to convert to JSON.  Leave blank to convert the entire inbound tuple.")
                .optional(),
                new SBPropertyDescriptor(INCLUDE_NULL_FIELDS_PROPERTY_NAME, Tuple2JSON.class)
                .displayName("Include Null Fields")
                .description("Include null fields in the JSON output.")
                .setUIHints(UIHints.create()
                        .setTab(JSON_TAB))
                .optional(),
                new SBPropertyDescriptor(TIMESTAMP_AS_LONG_PROPERTY_NAME, Tuple2JSON.class)
                .displayName("Timestamps as long")
                .description("If enabled this will convert timestamp fields to a long value.")
                .setUIHints(UIHints.create()
                        .setTab(JSON_TAB))
                        .optional(),
                new SBPropertyDescriptor(TIMESTAMP_FORMAT_PROPERTY_NAME, Tuple2JSON.class)
                .displayName("Timestamp Format")
                .description("The format to use when converting timestamp values to a string.")
                .setUIHints(UIHints.create()
                        .setTab(JSON_TAB))
                .optional(),
                new JavaEnumPropertyDescriptor(ENCODE_SUB_TYPE_PROPERTY_NAME, Tuple2JSON.class,
                        Tuple2JSON.EncodeSubTypeEnum.class)
                .displayName("Encode Sub Type")
                .description("The type of transformation that should be "
                        + "used when there are sub tuples to process.")
                .setUIHints(UIHints.create()
                        .setTab(JSON_TAB))
                        .optional(),
                new SBPropertyDescriptor(ENABLE_STATUS_PORT_PROPERTY_NAME, Tuple2JSON.class)
                .displayName("Enable Status Port")
                .description("If enabled the status port will be available to receive output status messages")
                .optional(),
                new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, Tuple2JSON.class, Operator.LogLevel.class)
                .displayName("Log Level")
                .description("The log level used by the operator. Operates independently of the top-level StreamBase log level value.")
                .optional(),
        };
        // A new array is created on each call.
        return p;
    }
}
