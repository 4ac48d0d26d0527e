/*
 * Describes JSON2Tuple's configurable properties for the operator's properties UI. Each descriptor
 * ties a property name to JSON2Tuple's matching getter and setter and supplies a label and
 * description. Some descriptors also place the property on the JSON tab or mark it optional. The
 * JSON field name and output schema descriptors are the only ones not marked optional.
 */
package com.melnodor.sb.operator.jsontuple;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

public class JSON2TupleBeanInfo extends SBSimpleBeanInfo
{
	/**
	 * Each property name must match a getX/setX pair on JSON2Tuple. For example, "jsonFieldName"
	 * maps to getJsonFieldName and setJsonFieldName.
	 */
	public static final String JSON_FIELD_NAME_PROPERTY_NAME = "jsonFieldName";
    public static final String TIMESTAMP_FORMAT_PROPERTY_NAME = "timestampFormat";
    public static final String ENABLE_LOOSE_PARSING_PROPERTY_NAME = "enableLooseParsing";
    public static final String ENABLE_STATUS_PORT_PROPERTY_NAME = "enableStatusPort";
    public static final String ENABLE_PASS_THROUGH_FIELDS_PROPERTY_NAME = "enablePassThroughFields";
    public static final String PASS_THROUGH_FIELDS_FIELD_NAME_PROPERTY_NAME = "passThroughFieldsFieldName";
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
    /**
     * Maps to getOutputSchema/setOutputSchema, which hold the JSON schema rather than the final
     * port schema.
     */
    public static final String OUTPUT_SCHEMA_PROPERTY_NAME = "outputSchema";
    /**
     * Tab label shared by the timestamp format and loose parsing descriptors.
     */
    public static final String JSON_TAB = "JSON";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Only the timestamp format and loose parsing descriptors get UI hints that put them on
        // the JSON tab.
        SBPropertyDescriptor[] p = new SBPropertyDescriptor[] {
        		new SBPropertyDescriptor(JSON_FIELD_NAME_PROPERTY_NAME, JSON2Tuple.class)
                .displayName("JSON Field Name")
                .description("The name of the field in the inbound tuple which contains the JSON string to convert to a tuple."),
                new SBPropertyDescriptor(TIMESTAMP_FORMAT_PROPERTY_NAME, JSON2Tuple.class)
                .displayName("Timestamp Format")
                .description("The format to use when converting time string values to timestamps.")
                .setUIHints(UIHints.create()
                		.setTab(JSON_TAB))
                .optional(),
                new SBPropertyDescriptor(ENABLE_LOOSE_PARSING_PROPERTY_NAME, JSON2Tuple.class)
                .displayName("Enable Loose Parsing")
                .description("If enabled the parsing of the JSON string will ignore fields that do not match the schema.")
                .setUIHints(UIHints.create()
                        .setTab(JSON_TAB))
                .optional(),
                new SBPropertyDescriptor(ENABLE_STATUS_PORT_PROPERTY_NAME, JSON2Tuple.class)
                .displayName("Enable Status Port")
                .description("If enabled the status port will be available to receive output status messages")
                .optional(),
                new SBPropertyDescriptor(ENABLE_PASS_THROUGH_FIELDS_PROPERTY_NAME, JSON2Tuple.class)
                .displayName("Enable Pass Through Fields")
                .description("If enabled the inbound tuples will be copied to the outbound tuple")
                .optional(),
                new SBPropertyDescriptor(PASS_THROUGH_FIELDS_FIELD_NAME_PROPERTY_NAME, JSON2Tuple.class)
                .displayName("   Pass Through Fields Field Name")
                .description("The name of the field in the output tuple which will contains a tuple of all the inbound data")
                .optional(),                
                new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, JSON2Tuple.class, Operator.LogLevel.class)
                .displayName("Log Level")
                .description("The log level used by the operator. Operates independently of the top-level StreamBase log level value.")
                .optional(),
                new SBPropertyDescriptor(OUTPUT_SCHEMA_PROPERTY_NAME, JSON2Tuple.class)
                .displayName("JSON Output Schema")
                .description("The output schema to convert the JSON string")
        };
        // The array is rebuilt on every call. Nothing is cached between calls.
        return p;
    }
}
