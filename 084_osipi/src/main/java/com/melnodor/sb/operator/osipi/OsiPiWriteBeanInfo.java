/*
 * Bean info for the OsiPiWrite operator, naming its class.
 */
package com.melnodor.sb.operator.osipi;

public class OsiPiWriteBeanInfo extends OsiPiBaseServerBeanInfo {

	@Override protected Class<?> getBeanInfoClass() { return OsiPiWrite.class; }
}
