/*
 * Describes the configurable properties of the HBase admin operator. It takes the base class's
 * main properties and appends three more: the control tuple field name, the pass-through switch
 * and the pass-through field name. Each is tied to the class returned by getPropertyClass.
 */
package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

public class HBaseAdminOperatorBeanInfo extends HBaseCommonOperatorBeanInfo {

	public static final String CONTROL_TUPLE_FIELD_NAME_PARAMETER_NAME = "controlTupleFieldName";
	public static final String CONTROL_TUPLE_FIELD_NAME_DISPLAY_NAME = "Control Tuple Field Name";
	public static final String ENABLE_PASS_THROUGH_FIELDS_PARAMETER_NAME = "enablePassThroughFields";
	public static final String ENABLE_PASS_THROUGH_FIELDS_DISPLAY_NAME = "Enable Pass Through Fields";
	public static final String PASS_THROUGH_FIELD_NAME_PARAMETER_NAME = "passThroughFieldName";
	public static final String PASS_THROUGH_FIELD_NAME_DISPLAY_NAME = "Pass Through Field Name";
	
	
	@Override
	protected Class<?> getPropertyClass() {
		// The descriptors below are built against this class, so each parameter name must match a
		// getter/setter pair on HBaseAdminOperator, such as getControlTupleFieldName and
		// setControlTupleFieldName.
		return HBaseAdminOperator.class;
	}
	

	@Override
	protected List<SBPropertyDescriptor> getMainProperties() throws IntrospectionException {
		List<SBPropertyDescriptor> properties = new ArrayList<SBPropertyDescriptor>();

		// Base properties are added first, so the admin properties are listed after them.
		properties.addAll(super.getMainProperties());
		
		// control tuple setup
		properties.add(
			new SBPropertyDescriptor(CONTROL_TUPLE_FIELD_NAME_PARAMETER_NAME, getPropertyClass())
				.displayName(CONTROL_TUPLE_FIELD_NAME_DISPLAY_NAME)
				.description("The field in the inbound schema which represents the control tuple which contains the control operation data.  Leave blank to use the complete inbound schema as the control tuple.")
		);
		
		// Only the two pass-through properties are marked optional. A blank control tuple field
		// name makes the operator treat the whole inbound tuple as the control tuple.
		properties.add(
				new SBPropertyDescriptor(ENABLE_PASS_THROUGH_FIELDS_PARAMETER_NAME, getPropertyClass())
					.displayName(ENABLE_PASS_THROUGH_FIELDS_DISPLAY_NAME)
					.description("If enabled the fields passed into the operator will be copied into a user defined field in the output schema.  See Pass Through Field Name below.")
					.optional()	
			);
			
		// Used only when pass-through is enabled: the operator adds this field to its output
		// schema and copies the inbound tuple into it.
		properties.add(
			new SBPropertyDescriptor(PASS_THROUGH_FIELD_NAME_PARAMETER_NAME, getPropertyClass())
				.displayName("   " + PASS_THROUGH_FIELD_NAME_DISPLAY_NAME)
				.description("The name of the field in the output schema which will hold the pass through fields.")
				.optional()
			);
		
		return properties;
	}
	
	
}
