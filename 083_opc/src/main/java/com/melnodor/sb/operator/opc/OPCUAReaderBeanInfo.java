package com.melnodor.sb.operator.opc;

/**
 * Bean info for the OPCUAReader operator.
 * 
 */
public class OPCUAReaderBeanInfo extends OPCBaseBeanInfo
{
	@Override
	protected Class<?> getBeanInfoClass()
	{
		return OPCUAReader.class;
	}
}
