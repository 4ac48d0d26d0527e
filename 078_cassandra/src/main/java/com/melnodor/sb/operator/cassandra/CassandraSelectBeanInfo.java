package com.melnodor.sb.operator.cassandra;

import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CassandraSelectBeanInfo extends CassandraCRUDBeanInfo {

	protected final String ORDERBY_PROPERTY_NAME = "orderBy";
	protected final String ORDER_PROPERTY_NAME = "order";
	protected final String LIMIT_PROPERTY_NAME = "limit";
	protected final String ALLOWFILTERING_PROPERTY_NAME = "allowFiltering";

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();

		// Arrays.asList returns a fixed-size list, and add() on it would throw. Copying it into an
		// ArrayList allows the inserts below.
		List<SBPropertyDescriptor> props = Arrays.asList(p);
		ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(props);

		// Find the position where the tableName property occurs in the list
		// of properties
		int idx = propList.size(); //Appending to the end, if the tableName property doesn't exist
		// Only the first tableName descriptor found is used.
		for (SBPropertyDescriptor pd : propList) {
			if (pd.getName().equals("tableName")) {
				idx = propList.indexOf(pd) + 1;
				break;
			}
		}

		//Insert properties starting from the end of the list to preserve their desired order in the final version

		// Add Allow Filtering property after the Table Name property
		propList.add(idx,
			new SBPropertyDescriptor(ALLOWFILTERING_PROPERTY_NAME, CassandraSelect.class)
				.displayName("Allow Filtering").description("Add an ALLOW FILTERING clause to this query").optional()
		);

		// Add Limit property after the Table Name property
		propList.add(idx,
			new SBPropertyDescriptor(LIMIT_PROPERTY_NAME, CassandraSelect.class)
				.displayName("Limit").description("If non-zero, add a LIMIT clause to the query with this as the value").optional()
		);

		// Add Order property after the Table Name property
		propList.add(idx,
			new JavaEnumPropertyDescriptor(ORDER_PROPERTY_NAME, CassandraSelect.class, CassandraSelect.Order.class)
				.displayName("    Order").description("Order to use with the ORDER BY clause of this query").optional()
		);

		// Add Order By property after the Table Name property
		propList.add(idx,
			new SBPropertyDescriptor(ORDERBY_PROPERTY_NAME, CassandraSelect.class)
				.displayName("Order By").description("Comma-separated list of fields to use in the ORDER BY clause of this query").optional()
		);

		return propList.toArray(new SBPropertyDescriptor[0]);
	}
}
