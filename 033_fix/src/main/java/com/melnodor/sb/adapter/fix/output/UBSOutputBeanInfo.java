/*
 * Adds an optional "market" choice, limited to the markets UBSOutput lists, to the inherited
 * adapter properties, placing it right after the fixConfigFile property when that exists and at
 * the end otherwise.
 */
package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter pattern. Note additional PropertyDescriptors may be added here.
 */
public class UBSOutputBeanInfo extends FIXOutputBaseBeanInfo 
{
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
		SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();
		List<SBPropertyDescriptor> props = Arrays.asList(p);
		// Arrays.asList returns a fixed-size list, so the copy is what allows the insertion below.
		ArrayList<SBPropertyDescriptor> propList = new ArrayList<SBPropertyDescriptor>(
				props);
		// If no fixConfigFile property is found, this default appends market at the end.
		int idx = propList.size();
		for (SBPropertyDescriptor pd : propList) {
			if (pd.getName().equals("fixConfigFile")) {
				// For example, fixConfigFile at index 3 puts market at 4; breaking before the add
				// avoids changing the list mid-iteration.
				idx = propList.indexOf(pd) + 1;
				break;
			}
		}

		propList.add(idx,
			new EnumPropertyDescriptor("market", UBSOutput.class,
				UBSOutput.supportedMarketsArray)
				.displayName("Market")
				.description(
					"Market for which connectivity to UBS is desired. Choose "
							+ UBSOutput.FX_MARKET
							+ " for foreign currency trading via Fx2B, or "
							+ UBSOutput.EQUITIES_MARKET 
							+ " for algo-based trading using DSA, DMA and/or ATS.").optional());
		return propList.toArray(new SBPropertyDescriptor[0]);
	}

}
