/*
 * Extends the inherited property descriptors of CitiFXInput with an optional "product" property
 * whose choices come from CitiFXInput.SupportedProduct, positioned next to the FIX config file
 * entry.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CitiFXInputBeanInfo extends FIXInputBaseBeanInfo {

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();
		List<SBPropertyDescriptor> props = Arrays.asList(p);
		
		// Arrays.asList gives a fixed-size view, so the elements are copied into an ArrayList
		// before the insert.
		ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(props);
		
		// If no fixConfigFile descriptor exists, idx stays at the list size and product is
		// appended at the end.
		int idx = propList.size();
		
		// place the product property right after the FIX config file property
		for (SBPropertyDescriptor pd : propList) {
			if (pd.getName().equals("fixConfigFile")) {
				idx = propList.indexOf(pd) + 1;
				break;
			}
		}
		
		propList.add(idx, new JavaEnumPropertyDescriptor("product", CitiFXInput.class, CitiFXInput.SupportedProduct.class)
						.displayName("Product")
						.description("Citi FX product for which connectivity is desired.")
						.optional());
		
		return propList.toArray(new SBPropertyDescriptor[0]);
	}

}
