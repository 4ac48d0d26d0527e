/*
 * Inherits the MQ input adapter's bean information without any change.
 */
package com.melnodor.sb.adapter.wss;

import com.melnodor.sb.adapter.ibmwebspheremq.IBMWebSphereMQInputBeanInfo;

public class WSSInputBeanInfo extends IBMWebSphereMQInputBeanInfo
{	
	public WSSInputBeanInfo()
	{
		super();
	}
}
