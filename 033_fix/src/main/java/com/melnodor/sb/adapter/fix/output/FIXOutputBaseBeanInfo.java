/*
 * Returns the common descriptors for FIXOutputBase, with the input flag false and no output-only
 * properties added.
 */
package com.melnodor.sb.adapter.fix.output;

import com.melnodor.sb.adapter.fix.FIXAdapterBaseBeanInfo;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;

/**
 * The properties of the FIX output adapters.
 */
public class FIXOutputBaseBeanInfo extends FIXAdapterBaseBeanInfo {

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		return getCommonDescriptors(FIXOutputBase.class, false).toArray(new SBPropertyDescriptor[0]);
	}
}
