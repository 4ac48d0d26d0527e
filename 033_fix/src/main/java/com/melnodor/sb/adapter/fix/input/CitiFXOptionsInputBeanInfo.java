/*
 * Returns the base property descriptors for CitiFXOptionsInput, copied through a list into a new
 * array with the same entries in the same order and nothing added.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CitiFXOptionsInputBeanInfo extends FIXInputBaseBeanInfo {

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();
		List<SBPropertyDescriptor> props = Arrays.asList(p);
		ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(props);
		return propList.toArray(new SBPropertyDescriptor[0]);
	}

}
