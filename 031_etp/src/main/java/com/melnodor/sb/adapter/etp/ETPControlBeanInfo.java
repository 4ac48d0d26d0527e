/*
 * Binds the shared descriptors to ETPControl and turns on the Connect On Startup property.
 */
package com.melnodor.sb.adapter.etp;

public class ETPControlBeanInfo extends ETPBaseBeanInfo {
	
	@Override
	protected boolean shouldAddConnectOnStartup()
	{
		return true;
	}

	@Override
	protected Class<?> getBeanInfoClass() {
		return ETPControl.class;
	}

}
