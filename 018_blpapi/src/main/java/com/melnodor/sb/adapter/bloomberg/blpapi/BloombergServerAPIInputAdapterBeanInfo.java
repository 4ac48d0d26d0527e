/*
 * Adds the uuid property to the security properties described by the base bean info, shown as
 * "UUID", so the adapter's UUID can be set.
 */
package com.melnodor.sb.adapter.bloomberg.blpapi;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.List;

public class BloombergServerAPIInputAdapterBeanInfo extends BloombergBLPAPIInputAdapterBeanInfo{
	/**
	 * Must match the uuid bean property backed by setUuid and getUuid on the adapter.
	 */
	final static String UUID_PROPERTY_NAME = "uuid";
	@Override
	protected void addSecurityPropertyDescriptors(List<SBPropertyDescriptor> propList) throws IntrospectionException

	{
		propList.add(new SBPropertyDescriptor(UUID_PROPERTY_NAME,BloombergServerAPIInputAdapter.class)
			.displayName("UUID")
			.description("User identity used to log in to Bloomberg service"));
	}
}
