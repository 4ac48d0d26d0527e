/*
 * Describes the adapter's six configurable properties to the framework. Under the JavaBeans naming
 * rule, each property name maps to a getter and setter pair on DigitecD3Adapter, for example
 * ServerPort to getServerPort and setServerPort. Each descriptor also supplies a display name and
 * a description.
 */
package com.melnodor.sb.adapter.digitec;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class DigitecD3AdapterBeanInfo extends SBSimpleBeanInfo 
{
	/**
	 * These names match the property strings the adapter passes to PropertyTypecheckException,
	 * such as "ServerPort", "ReconnectInterval" and "Schema".
	 */
	public static final String SERVER_ADDR_PROPERTY_NAME = "ServerAddr";

	public static final String SERVER_PORT_PROPERTY_NAME = "ServerPort";

	public static final String FIELD_WARN_PROPERTY_NAME = "FieldWarn";
	
	public static final String RECONNECT_INTERVAL_PROPERTY_NAME = "ReconnectInterval";
	
	public static final String SCHEMA_PROPERTY_NAME = "Schema";
	
	public static final String LOG_LEVEL_PROPERTY_NAME ="logLevel";

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
	{
		// FieldWarn and logLevel are marked optional. logLevel uses an enum descriptor, so its
		// allowed values are those of Operator.LogLevel.
		SBPropertyDescriptor[] p ={
				new SBPropertyDescriptor(SERVER_ADDR_PROPERTY_NAME,DigitecD3Adapter.class)
					.displayName("Digitec D3 Server Name")
					.description("Digitec D3 Streaming server name, or IP address"),
					
				new SBPropertyDescriptor(SERVER_PORT_PROPERTY_NAME,DigitecD3Adapter.class)
					.displayName("Digitec D3 Server Port")
					.description("Digitec D3 Streaming server port number"),

				new SBPropertyDescriptor(FIELD_WARN_PROPERTY_NAME,DigitecD3Adapter.class)
					.displayName("Warn if Field Absent")
					.optional()
					.description("Emit a warning if the D3 message does not contain a requested field name"),

				new SBPropertyDescriptor(RECONNECT_INTERVAL_PROPERTY_NAME,DigitecD3Adapter.class)
					.displayName("Reconnect Interval")
					.description("When a connection fails, the number of seconds to wait before trying to connect again"),

				new SBPropertyDescriptor(SCHEMA_PROPERTY_NAME,DigitecD3Adapter.class)
					.displayName("Message Output Schema")
					.description("Fields to include from Message Updates"),
					
				new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME,
				    	DigitecD3Adapter.class,Operator.LogLevel.class)
			    	.optional()
					.displayName("Log Level")
					.description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")

		};
		return p;
	}
}
