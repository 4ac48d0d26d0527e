/*
 * Points the property tool at ServerCapabilities as the operator class.
 */
package com.melnodor.sb.adapter.witsml;

/**
 * BeanInfo for {@link ServerCapabilities}
 */
public class ServerCapabilitiesBeanInfo extends WitsmlInputBaseBeanInfo
{
	@Override
	protected Class<?> getPropertyClass() {
		return (ServerCapabilities.class);
	}
}
