package com.melnodor.sb.operator.opc;

/**
 * Bean info for the OPCUASubscriber operator.
 * 
 */
public class OPCUASubscriberBeanInfo extends OPCBaseBeanInfo
{
	/**
	 * The Introspector pairs this class with OPCUASubscriber by name, so rename both together.
	 */
	@Override
	protected Class<?> getBeanInfoClass()
	{
		return OPCUASubscriber.class;
	}
}
