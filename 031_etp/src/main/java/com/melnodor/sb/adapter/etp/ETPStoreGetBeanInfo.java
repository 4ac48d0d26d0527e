/*
 * Binds the shared descriptors to ETPStoreGet; Connect On Startup stays hidden.
 */
package com.melnodor.sb.adapter.etp;

public class ETPStoreGetBeanInfo extends ETPBaseBeanInfo {
	
	@Override
	protected Class<?> getBeanInfoClass() {
		return ETPStoreGet.class;
	}

}
