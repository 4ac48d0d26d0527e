/*
 * Links the shared bean-info logic to ETPStreaming by returning that class from getBeanInfoClass.
 */
package com.melnodor.sb.adapter.etp;

public class ETPStreamingBeanInfo extends ETPBaseBeanInfo {
	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.etp.ETPBaseBeanInfo#getBeanInfoClass()
	 */
	@Override
	protected Class<?> getBeanInfoClass() {
		return ETPStreaming.class;
	}
}
