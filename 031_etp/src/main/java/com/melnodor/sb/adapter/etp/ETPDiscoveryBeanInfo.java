/*
 * Binds the shared descriptors to ETPDiscovery, without the startup flag.
 */
package com.melnodor.sb.adapter.etp;

public class ETPDiscoveryBeanInfo extends ETPBaseBeanInfo {
	
	@Override
	protected Class<?> getBeanInfoClass() {
		return ETPDiscovery.class;
	}

}
