package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

/**
 * Meta-data class for {@link HBaseDeleteOperator}.
 * 
 */
public class HBaseDeleteOperatorBeanInfo extends HBaseCommonCRUDOperatorBeanInfo {

	public static final String ROW_ID_FIELD_NAME_PARAMETER_NAME = "rowIdFieldName";
	public static final String ROW_ID_FIELD_NAME_DISPLAY_NAME = "Row Id Field Name";

	/**
	 * Define the parameters used for this operator.
	 * 
	 * @throws IntrospectionException
	 * @return array of parameters to shown for the operator.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		return super.getPropertyDescriptorsChecked();
	}

	/**
	 *
	 * @return the HBaseDeleteOperator class
	 */
	@Override
	protected Class<?> getPropertyClass() {
		return HBaseDeleteOperator.class;
	}

	/**
	 *
	 * @return the tab/category which shows the parameters.
	 * @throws IntrospectionException
	 */
	@Override
	protected List<SBPropertyDescriptor> getMainProperties() throws IntrospectionException {
		final List<SBPropertyDescriptor> properties = new ArrayList<SBPropertyDescriptor>();
		properties.addAll(super.getMainProperties());
		properties.add(new SBPropertyDescriptor(ROW_ID_FIELD_NAME_PARAMETER_NAME, getPropertyClass())
				    .displayName(ROW_ID_FIELD_NAME_DISPLAY_NAME)
			        .description("The field in the inbound schema which represents the field which contains the Row Id to delete."));
		return properties;
	}

}
