/*
 * Extends the base property descriptors with a pricing type enum, placed directly after the FIX
 * config file entry.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.output.GSOutput;
import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BeanInfo for the Goldman Sachs adapter
 */
public class GSInputBeanInfo extends FIXInputBaseBeanInfo {
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
		SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();
		// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList so that the
		// later insertion does not fail.
		List<SBPropertyDescriptor> props = Arrays.asList(p);
		ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(
				props);
		try {
			// Defaults to the end of the list, so the new property is appended if no
			// "fixConfigFile" entry exists.
			int idx = propList.size();
			for (PropertyDescriptor pd : propList) {
				if (pd.getName().equals("fixConfigFile")) {
					// Example: if "fixConfigFile" sits at index 3, the pricing type is inserted at
					// index 4 and later entries move down by one.
					idx = propList.indexOf(pd) + 1;
					break;
				}
			}
			// The allowed values come from the output operator's pricingTypes, so the input and
			// output operators offer the same choices.
			propList.add(idx, new EnumPropertyDescriptor("pricingType",
					GSInput.class, GSOutput.pricingTypes)
					.displayName("Pricing Type")
					.description(
							"Goldman Sachs pricing type: request for quote or streaming.")
					.optional());

		} catch (IntrospectionException e) {
			System.err.println("Failed to create property descriptors");
			e.printStackTrace();
			// If the descriptor cannot be built, this returns null instead of the base
			// descriptors, after printing the error.
			return null;
		}
		return propList.toArray(new SBPropertyDescriptor[0]);
	}
}
