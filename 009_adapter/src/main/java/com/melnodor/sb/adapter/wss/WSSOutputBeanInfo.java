/*
 * Inherits the MQ output adapter's bean information, adding nothing of its own.
 */
package com.melnodor.sb.adapter.wss;

import com.melnodor.sb.adapter.ibmwebspheremq.IBMWebSphereMQOutputBeanInfo;

public class WSSOutputBeanInfo extends IBMWebSphereMQOutputBeanInfo
{	
	public WSSOutputBeanInfo()
	{
		super();
	}
}
