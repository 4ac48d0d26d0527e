/*
 * Builds the property list for the FIX input adapters. It starts from the common list for
 * FIXInputBase with the input flag true, then adds the linking, admin-port and schema properties.
 */
package com.melnodor.sb.adapter.fix.input;

import com.melnodor.sb.adapter.fix.FIXAdapterBaseBeanInfo;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.List;

/**
 * The properties of the FIX input adapters.
 */
public class FIXInputBaseBeanInfo extends FIXAdapterBaseBeanInfo {

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		// The list is changed in place below, so getCommonDescriptors must return a mutable list.
		List<SBPropertyDescriptor> p = getCommonDescriptors(FIXInputBase.class, true);
		// Indices 0 and 1 put the two linking properties at the head of the array, in that order,
		// while useAdminPort and appMessageSchema0 are appended after the common ones.
		p.add(0, new SBPropertyDescriptor("isLinkedToAdapter", FIXInputBase.class).displayName("Linked To Adapter")
				.description("Receive the messages of an output adapter's sessions").optional());
		p.add(1, new SBPropertyDescriptor("linkedAdapter", FIXInputBase.class).displayName("Linked Adapter")
				.description("Name of the FIX output adapter to link to").optional());
		p.add(new SBPropertyDescriptor("useAdminPort", FIXInputBase.class).displayName("Use Admin Port")
				.description("Emit admin messages on a second output port").optional());
		p.add(new SBPropertyDescriptor("appMessageSchema0", FIXInputBase.class)
				.displayName("Application Message Schema").description("Schema of the emitted messages").optional());
		return p.toArray(new SBPropertyDescriptor[0]);
	}
}
