/*
 * Describes the scan operator's settings for the property editor. Each descriptor is bound to
 * HBaseScanOperator through getPropertyClass. Its parameter name corresponds to that class's
 * accessors, so "startRowFieldName" pairs with getStartRowFieldName and setStartRowFieldName. The
 * per-row output and completion-tuple options are added to the main properties. The start and stop
 * row field names are added to the full descriptor list and placed on a "Range" tab.
 */
package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HBaseScanOperatorBeanInfo extends HBaseReadCommonOperatorBeanInfo
{
	public static final String START_ROW_FIELD_NAME_PARAMETER_NAME = "startRowFieldName";
	public static final String START_ROW_FIELD_NAME_DISPLAY_NAME = "Start Row Field Name";

	public static final String STOP_ROW_FIELD_NAME_PARAMETER_NAME = "stopRowFieldName";
	public static final String STOP_ROW_FIELD_NAME_DISPLAY_NAME = "Stop Row Field Name";
	
	public static final String OUTPUT_TUPLE_PER_ROW_PARAMETER_NAME = "outputTuplePerRow";
	public static final String OUTPUT_TUPLE_PER_ROW_DISPLAY_NAME = "Output Tuple Per Row";
	
	public static final String OUTPUT_NULL_ROW_ID_ON_SCAN_COMPLETE_PARAMETER_NAME = "outputNullRowIdOnScanComplete";
	public static final String OUTPUT_NULL_ROW_ID_ON_SCAN_COMPLETE_DISPLAY_NAME = "Output Null Row Tuple On Scan Complete";
	

	@Override
	protected Class<?> getPropertyClass()
	{
		return HBaseScanOperator.class;
	}

	@Override
	protected List<SBPropertyDescriptor> getMainProperties() throws IntrospectionException
	{
		List<SBPropertyDescriptor> properties = new ArrayList<SBPropertyDescriptor>();
		
		// The inherited main properties come first, so the two scan options are listed after them.
		properties.addAll(super.getMainProperties());

		properties.add(new SBPropertyDescriptor(OUTPUT_TUPLE_PER_ROW_PARAMETER_NAME, getPropertyClass())
				.displayName(OUTPUT_TUPLE_PER_ROW_DISPLAY_NAME)
				.description("If enabled the operator will send an output tuple for each row of the result set.  If not enabled the operator will output a single tuple with a list of rows when the query is complete.")
				.optional());
		
		properties.add(new SBPropertyDescriptor(OUTPUT_NULL_ROW_ID_ON_SCAN_COMPLETE_PARAMETER_NAME, getPropertyClass())
				.displayName(OUTPUT_NULL_ROW_ID_ON_SCAN_COMPLETE_DISPLAY_NAME)
				.description("If enabled the operator will send an output tuple with a null value for the rowId when the scan operation has completed.")
				.optional());

		return properties;
	}
	
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
	{
		// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before the
		// range descriptors are added.
		List<SBPropertyDescriptor> baseProperties = Arrays.<SBPropertyDescriptor> asList(super
				.getPropertyDescriptorsChecked());
		ArrayList<SBPropertyDescriptor> p = new ArrayList<SBPropertyDescriptor>(baseProperties);

		p.add(new SBPropertyDescriptor(START_ROW_FIELD_NAME_PARAMETER_NAME, getPropertyClass())
				.displayName(START_ROW_FIELD_NAME_DISPLAY_NAME)
				.description("The field name in the inbound schema which represents the row to start fetching data from.  If the field equates to a null the value will not be used.")
				.setUIHints(UIHints.create().setTab("Range"))
				.optional());

		p.add(new SBPropertyDescriptor(STOP_ROW_FIELD_NAME_PARAMETER_NAME, getPropertyClass())
				.displayName(STOP_ROW_FIELD_NAME_DISPLAY_NAME)
				.description("The field name in the inbound schema which represents the row to stop fetching data at.  If the field equates to a null the value will not be used.")
				.setUIHints(UIHints.create().setTab("Range"))
				.optional());

		// The two range descriptors end up after all inherited descriptors in the returned array.
		return p.toArray(new SBPropertyDescriptor[0]);
	}
}
