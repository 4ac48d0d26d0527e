/*
 * Describes the SNMP input adapter's five configurable properties to StreamBase, with a display
 * name, a description and an optional flag for each. Each string constant names a property that
 * SNMPInputAdapter exposes through get and set methods of the matching name, such as getUdpPort
 * and setUdpPort. The adapter's typecheck also reports errors under the names "udpPort" and
 * "addCommandPort", so a rename here has to be made in both places.
 */
package com.melnodor.sb.adapter.snmp;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * SNMPInputAdapterBeanInfo class exposes to StreamBase property schemas
 */
public class SNMPInputAdapterBeanInfo extends SBSimpleBeanInfo {
	
	/**
	 * The UDP port to bind; the adapter's typecheck rejects values outside 1 to 65535.
	 */
	public static final String UDP_PORT_PROPERTY_NAME = "udpPort";
	public static final String CONNECT_ON_STARTUP_PROPERTY_NAME = "connectOnStartup";
	public static final String CMDPORT_PROPERTY_NAME = "addCommandPort";
	public static final String STATUSPORT_PROPERTY_NAME = "addStatusPort";
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

	/**
	 * Only the UDP port descriptor lacks optional(); the other four properties have defaults set
	 * in the adapter's constructor.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		// The log level uses an enum descriptor over Operator.LogLevel, the type of the adapter's
		// getLogLevel and setLogLevel.
		SBPropertyDescriptor[] descriptors = {
				new SBPropertyDescriptor(UDP_PORT_PROPERTY_NAME, SNMPInputAdapter.class)
				.displayName("UDP Port")
				.description("UDP port to use when connecting to SNMP. Standard port is 162."),
				
				new SBPropertyDescriptor(CONNECT_ON_STARTUP_PROPERTY_NAME, SNMPInputAdapter.class)
				.displayName("Connect On Startup")
				.description("When checked, the adapter will try to connect to the specified UDP port on startup")
				.optional(),
				 
				new SBPropertyDescriptor(CMDPORT_PROPERTY_NAME, SNMPInputAdapter.class)
				.displayName("Add Command Input Port")
				.description("Add an input port to the adapter to send commands to it, such as 'Connect' or 'Disconnect'")
				.optional(),
				
				new SBPropertyDescriptor(STATUSPORT_PROPERTY_NAME, SNMPInputAdapter.class)
				.displayName("Add Status Output Port")
				.description("Add an output port to the adapter to issue status tuples for interesting events, such as 'Connected' or 'Disconnected'")
				.optional(),
				
				new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, SNMPInputAdapter.class, Operator.LogLevel.class)
				.displayName("Log Level")
				.description("Sets the log level used by the adapter. This setting operates independently of the top-level StreamBase log level value.")
				.optional()
		};
		return descriptors;
	}
}
