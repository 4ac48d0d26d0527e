/*
 * Extends the base operator's property list with a market enum property, inserting it right after
 * the fixConfigFile property, or at the end of the list when that property is absent.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UBSInputBeanInfo extends FIXInputBaseBeanInfo {
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();
		// Arrays.asList is fixed-size, so it is copied into an ArrayList before the insertion
		// below.
		List<SBPropertyDescriptor> props = Arrays.asList(p);
		ArrayList<SBPropertyDescriptor> propList = new ArrayList<>(props);
		int idx = propList.size(); // By default, append to end of list.
		for (SBPropertyDescriptor pd : propList)
		{
		    if (pd.getName().equals("fixConfigFile")) { 
		        // The index points just past the first descriptor named fixConfigFile. Example: if
		        // fixConfigFile sits at index 2 of 10 descriptors, market goes in at index 3 and
		        // the list grows to 11.
		        idx = propList.indexOf(pd)+1; break;
		    }
		}
		// Its choices come from UBSInput.supportedMarketsArray, and it is marked optional, which
		// agrees with UBSInput.getMarket() defaulting an unset market.
		propList.add(idx,
				new EnumPropertyDescriptor("market", UBSInput.class, UBSInput.supportedMarketsArray)
				.displayName("Market")
				.description("Market for which connectivity to UBS is desired. Choose FX for foreign currency trading via Fx2B, or Equities for algo-based trading using DSA, DMA and/or ATS.")
				.optional());
		// The zero-length array only supplies the element type; toArray allocates an array of the
		// right size.
		return propList.toArray(new SBPropertyDescriptor[0]);
	}
}
