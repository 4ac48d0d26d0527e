/*
 * Describes the configurable properties of DataPointToSchemaOperator to the StreamBase property
 * framework. Each property gets a display label and a description, and each one is marked
 * optional. getPropertyDescriptorsChecked builds the descriptors in a fixed order and returns them
 * as an array. The name mapping appears as a two-column table on its own tab, and the log level is
 * offered as a choice among the Operator.LogLevel constants.
 */
package com.melnodor.sb.adapter.dataprep.datapoint;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

public class DataPointToSchemaOperatorBeanInfo extends SBSimpleBeanInfo {
	/**
	 * Each *_PROPERTY_NAME value is passed, together with DataPointToSchemaOperator.class, to a
	 * descriptor constructor that can throw IntrospectionException. It must therefore name a
	 * property that class exposes, and renaming only one side would break introspection.
	 */
	public static final String NAME_FIELD_PROPERTY_NAME = "nameFieldName";
	public static final String NAME_FIELD_DISPLAY_NAME = "Name Field";
	public static final String NAME_FIELD_DESCRIPTION = "The field in the input tuple that contains the name(s) to match against the field names in the output schema.";

	public static final String VALUE_FIELD_PROPERTY_NAME = "valueFieldName";
	public static final String VALUE_FIELD_DISPLAY_NAME = "Value Field";
	public static final String VALUE_FIELD_DESCRIPTION = "The field in the input tuple that contains the value(s) to use.";

	public static final String NAME_MAP_FIELD_NAME_PROPERTY_NAME = "nameMapFieldName";
	public static final String NAME_MAP_FIELD_NAME_DISPLAY_NAME = "Name Map Field";
	public static final String NAME_MAP_FIELD_NAME_DESCRIPTION = "Optionally the field in the input tuple that contains the name to schema field mapping.";

	public static final String ENABLE_PASS_THROUGH_FIELD_PROPERTY_NAME = "enablePassThrough";
	public static final String ENABLE_PASS_THROUGH_FIELD_DISPLAY_NAME = "Enable Pass Through";
	public static final String ENABLE_PASS_THROUGH_FIELD_DESCRIPTION = "If enabled the input tuple will be copied entirely to the output tuple.";

	public static final String NAME_MAPPING_PROPERTY_NAME = "nameMapping";
	public static final String NAME_MAPPING_DISPLAY_NAME = "Name Mapping";
	/**
	 * The text contains an embedded CRLF, so anywhere the description is rendered verbatim it
	 * shows as two lines.
	 */
	public static final String NAME_MAPPING_DESCRIPTION = "Entries in this table will map the input name fields to a schema field.\r\n" + 
			"This should be used if incoming name fields contain characters that are not allowed by StreamBase schema fields.";
	
	public static final String OUTPUT_SCHEMA_PROPERTY_NAME = "outputSchema";
	public static final String OUTPUT_SCHEMA_DISPLAY_NAME = "Output Schema";
	public static final String OUTPUT_SCHEMA_DESCRIPTION = "The output schema to use which the input name fields will match against to output a tuple.";
	
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
	public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
	public static final String LOG_LEVEL_DESCRIPTION = "The log level used by the operator. Operates independently of the top-level StreamBase log level value.";

	/**
	 * These three labels are used only by the name-mapping table hint below. It gets its own tab,
	 * and its columns are the input name on the left and the schema field it maps to on the right.
	 */
	private static final String TAB_NAME_MAPPING = "Name Mapping";

	private static final String COL_INPUT_NAME = "Input Name";

	private static final String COL_SCHEMA_FIELD = "Schema Field";

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		// Descriptors are collected in a list and converted once at the end, so the order of the
		// add calls becomes the order of the returned array.
		List<SBPropertyDescriptor> descriptors = new ArrayList<>();
		descriptors.add(new SBPropertyDescriptor(NAME_FIELD_PROPERTY_NAME, DataPointToSchemaOperator.class)
				.displayName(NAME_FIELD_DISPLAY_NAME)
				.description(NAME_FIELD_DESCRIPTION)
				.optional());
		descriptors.add(new SBPropertyDescriptor(VALUE_FIELD_PROPERTY_NAME, DataPointToSchemaOperator.class)
				.displayName(VALUE_FIELD_DISPLAY_NAME)
				.description(VALUE_FIELD_DESCRIPTION)
				.optional());
		descriptors.add(new SBPropertyDescriptor(NAME_MAP_FIELD_NAME_PROPERTY_NAME, DataPointToSchemaOperator.class)
				.displayName(NAME_MAP_FIELD_NAME_DISPLAY_NAME)
				.description(NAME_MAP_FIELD_NAME_DESCRIPTION)
				.optional());
		descriptors.add(new SBPropertyDescriptor(ENABLE_PASS_THROUGH_FIELD_PROPERTY_NAME, DataPointToSchemaOperator.class)
				.displayName(ENABLE_PASS_THROUGH_FIELD_DISPLAY_NAME)
				.description(ENABLE_PASS_THROUGH_FIELD_DESCRIPTION)
				.optional());
		
		
		// Only this property carries UI hints. Each table row pairs an incoming name with the
		// schema field it should be matched to, for names that cannot be used directly as schema
		// fields.
		descriptors.add(new SBPropertyDescriptor(NAME_MAPPING_PROPERTY_NAME, DataPointToSchemaOperator.class)
				.displayName(NAME_MAPPING_DISPLAY_NAME)
				.description(NAME_MAPPING_DESCRIPTION)
				.optional()
				.setUIHints(UIHints.create()
						.setTab(TAB_NAME_MAPPING)
						.setTableColumnNames(new String[] { COL_INPUT_NAME, COL_SCHEMA_FIELD })));
		
		descriptors.add(new SBPropertyDescriptor(OUTPUT_SCHEMA_PROPERTY_NAME, DataPointToSchemaOperator.class)
				.displayName(OUTPUT_SCHEMA_DISPLAY_NAME)
				.description(OUTPUT_SCHEMA_DESCRIPTION)
				.optional());

		// The enum-aware descriptor receives Operator.LogLevel, so the available values are that
		// enum's constants rather than free text.
		descriptors.add(new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, DataPointToSchemaOperator.class,
				Operator.LogLevel.class)
						.displayName(LOG_LEVEL_DISPLAY_NAME)
						.description(LOG_LEVEL_DESCRIPTION)
						.optional());


		// Passing a zero-length array lets toArray allocate a result array of exactly the right
		// size.
		return descriptors.toArray(new SBPropertyDescriptor[0]);
	}
	
}
