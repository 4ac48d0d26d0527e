/*
 * Adds the Lock/Unlock operation choice to the base operator properties. It is inserted right
 * after spaceName, or at the end when spaceName is absent. The list is copied first because
 * Arrays.asList has a fixed size.
 */
package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ASLockOperatorBeanInfo extends ASOperatorBaseBeanInfo {

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();
		List<SBPropertyDescriptor> props = Arrays.asList(p);
		List<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(props);
		int idx = propList.size();
		for (SBPropertyDescriptor pd : propList) {
			if (pd.getName().equals("spaceName")) {
				idx = propList.indexOf(pd)+1;
				break;
			}
		}
		// The name operation refers to the bean property behind getOperation and setOperation on
		// ASLockOperator.
		propList.add(idx, new JavaEnumPropertyDescriptor("operation", ASLockOperator.class, ASLockOperator.SupportedOperations.class).displayName("Lock or Unlock Tuple").description("Whether to lock or unlock the tuple in the ActiveSpaces space.").optional());
		return propList.toArray(new SBPropertyDescriptor[0]);
	}

}
