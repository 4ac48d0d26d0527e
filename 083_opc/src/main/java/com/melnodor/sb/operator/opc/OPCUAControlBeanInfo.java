package com.melnodor.sb.operator.opc;

/**
 * Bean info for the OPCUAControl operator.
 * 
 */
public class OPCUAControlBeanInfo extends OPCBaseBeanInfo
{
	/**
	 * Among these operators, only the control operator's bean info overrides this to true.
	 */
	@Override
	protected boolean shouldAddConnectOnStartup()
	{
		return true;
	}

	@Override
	protected Class<?> getBeanInfoClass()
	{
		return OPCUAControl.class;
	}
}
