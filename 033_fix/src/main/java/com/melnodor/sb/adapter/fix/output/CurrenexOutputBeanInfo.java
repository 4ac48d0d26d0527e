/*
 * Builds the Currenex output adapter's settings from the base FIX output descriptors, plus an
 * optional Product choice among the two strings in CurrenexOutput.supportedProductsArray, placed
 * right after fixConfigFile.
 */
package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings for the Currenex Output adapter.
 */
@SuppressWarnings("nls")
public class CurrenexOutputBeanInfo extends FIXOutputBaseBeanInfo {
	
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		SBPropertyDescriptor[] descriptors = super.getPropertyDescriptorsChecked();
		List<SBPropertyDescriptor> props = Arrays.asList(descriptors);
		ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(props);
		// Starts at the list size, so Product is appended when no fixConfigFile descriptor exists.
		// The ArrayList copy is what allows the insertion.
		int idx = propList.size();
		for(SBPropertyDescriptor pd : propList){
			if(pd.getName().equals("fixConfigFile")){
				idx = propList.indexOf(pd) + 1;
				break;
			}		
		}
		// Product is marked optional. If the value stays null or blank, CurrenexOutput.getProduct
		// treats it as PROD_ORDERS.
		propList.add(idx,
				new EnumPropertyDescriptor("product",CurrenexOutput.class, CurrenexOutput.supportedProductsArray)
				    .displayName("Product")
				    .description("Currenex product for which connectivity is desired -- FIX Orders Executable Streaming Prices or FIX Maker Executable Streaming Prices.")
					.optional());
		return propList.toArray(new SBPropertyDescriptor[0]);
	}
	
}
