/*
 * Adds an optional enum property, operation, shown as 'Get or Take Tuple', to the properties
 * inherited from ASOperatorBaseBeanInfo, placed directly after spaceName.
 */
package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ASGetOperatorBeanInfo extends ASOperatorBaseBeanInfo {

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
		SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();
		List<SBPropertyDescriptor> props = Arrays.asList(p);
		// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before the
		// insert.
		List<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(props);

		// Defaults to the end. With [a, spaceName, b], idx becomes 2 and operation lands between
		// spaceName and b; with no spaceName it is appended.
		int idx = propList.size();
		for (SBPropertyDescriptor pd : propList) {
			if (pd.getName().equals("spaceName")) {
				idx = propList.indexOf(pd) + 1;
				break;
			}
		}

		propList.add(idx, 
				new JavaEnumPropertyDescriptor("operation", ASGetOperator.class,
						ASGetOperator.SupportedOperations.class)
				.displayName("Get or Take Tuple")
				.description("Whether to get or take the tuple from the ActiveSpaces space.")
				.optional());

		return propList.toArray(new SBPropertyDescriptor[0]);
	}
}
