/*
 * Describes the two editor properties of the WebSocketClientWrite operator: whether its status
 * port is enabled and which log level it uses. getPropertyDescriptorsChecked builds a new
 * two-entry array on each call and binds each name to WebSocketClientWrite.
 */
package com.melnodor.sb.adapter.websocketclient;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class WebSocketClientWriteBeanInfo extends SBSimpleBeanInfo {
	
	public static final String ENABLE_STATUS_PORT_PROPERTY_NAME = "enableStatusPort";
	public static final String ENABLE_STATUS_PORT_DISPLAY_NAME = "Enable Status Port";
	
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
	public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
	
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		
		// Only the log level is optional; it is bound to the Operator.LogLevel enum, so its
		// choices are that enum's values.
		final SBPropertyDescriptor descriptors[] =
			{
				new SBPropertyDescriptor (ENABLE_STATUS_PORT_PROPERTY_NAME, WebSocketClientWrite.class)
					.displayName(ENABLE_STATUS_PORT_DISPLAY_NAME).description("If enabled the status port will be available to output any status information."),
				new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, WebSocketClientWrite.class, Operator.LogLevel.class).displayName(LOG_LEVEL_DISPLAY_NAME).optional().description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value."),
			};
		
		return descriptors;
	}

}
