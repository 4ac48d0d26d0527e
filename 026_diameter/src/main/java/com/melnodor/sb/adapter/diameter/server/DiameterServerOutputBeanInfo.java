/*
 * Points the shared output bean-info descriptions at DiameterServerOutput.
 */
package com.melnodor.sb.adapter.diameter.server;

import com.melnodor.sb.adapter.diameter.DiameterOutputBaseBeanInfo;

public class DiameterServerOutputBeanInfo extends DiameterOutputBaseBeanInfo {

	@Override
	protected Class<?> getBeanInfoClass() {
		return DiameterServerOutput.class;
	}
}
