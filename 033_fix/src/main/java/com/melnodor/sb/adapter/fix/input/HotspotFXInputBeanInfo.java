/*
 * Extends the base property descriptors with a product enum, inserted right after the FIX config
 * file entry.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BeanInfo for the HotspotFX adapter
 */
public class HotspotFXInputBeanInfo extends FIXInputBaseBeanInfo {
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();
		List<SBPropertyDescriptor> props = Arrays.asList(p);
		// The fixed-size list from Arrays.asList is copied so that the insertion below can work.
		ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(props);
		// If no "fixConfigFile" entry exists, the product property goes at the end.
		int idx = propList.size();
		for (SBPropertyDescriptor pd : propList) {
			if (pd.getName().equals("fixConfigFile")) {
				// Example: with "fixConfigFile" at index 2, the product is inserted at index 3.
				idx = propList.indexOf(pd) + 1;
				break;
			}
		}
		// The choices come straight from the nested enum, so adding a constant there adds a choice
		// here.
		propList.add(idx, new JavaEnumPropertyDescriptor("product", 
				HotspotFXInput.class, HotspotFXInput.HotspotFXProduct.class)
				.displayName("Product").description("Hotspot FX product for which connectivity is desired.")
				.optional());
		return propList.toArray(new SBPropertyDescriptor[0]);
	}
}
