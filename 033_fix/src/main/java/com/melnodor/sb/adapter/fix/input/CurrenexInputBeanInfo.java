/*
 * Adds an optional "product" property to the inherited descriptors for CurrenexInput, offering the
 * two strings of CurrenexInput.supportedProductsArray. It goes after fixConfigFile when that
 * descriptor is present.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CurrenexInputBeanInfo extends FIXInputBaseBeanInfo {

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();
		// Arrays.asList returns a fixed-size view, so it is copied into an ArrayList before the
		// insert.
		List<SBPropertyDescriptor> props = Arrays.asList(p);
		
		ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(props);
		
		// The default insert point is the end of the list, used when no descriptor named
		// fixConfigFile is found.
		int idx = propList.size();
		
		// place the product property right after the FIX config file property
		for (SBPropertyDescriptor pd : propList) {
			if (pd.getName().equals("fixConfigFile")) {
				// indexOf finds the first equal element, and adding one inserts after it, so
				// fixConfigFile at index 3 puts product at 4.
				idx = propList.indexOf(pd) + 1;
				break;
			}
		}
		
		propList.add(idx, new EnumPropertyDescriptor("product", CurrenexInput.class,
				CurrenexInput.supportedProductsArray)
						.displayName("Product")
						.description(
								"Currenex product for which connectivity is desired -- FIX Orders Executable Streaming Prices or FIX Maker Executable Streaming Prices.")
						.optional());
		return propList.toArray(new SBPropertyDescriptor[0]);
	}

}
