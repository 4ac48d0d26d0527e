/*
 * Supplies bean metadata for the server input adapter and marks it as the server variant of the
 * shared input base.
 */
package com.melnodor.sb.adapter.diameter.server;

import com.melnodor.sb.adapter.diameter.DiameterInputBaseBeanInfo;

public class DiameterServerInputBeanInfo extends DiameterInputBaseBeanInfo {

	@Override
	protected Class<?> getBeanInfoClass() {
		return DiameterServerInput.class;
	}

	@Override
	protected boolean isServer() {
		return true;
	}

}
