package com.melnodor.sb.operator.opc;

/**
 * Defines the custom info for the opc adapter operator.  This is the glue that allows studio to show the configuration panels, etc.
 */
public class OPCUAWriterBeanInfo extends OPCBaseBeanInfo{
	/**
	 * Points the shared OPC bean info at this operator class so its configuration panels apply
	 * here.
	 */
	@Override
	protected Class<?> getBeanInfoClass() { return OPCUAWriter.class; }
}
