/*
 * Describes the configurable properties of UDPSender in the same way as the receiver's BeanInfo:
 * one descriptor per property, each tied to UDPSender.class by a name from the constants below.
 * The sender adds its own properties: a bind port kept separate from the destination, default
 * unicast host and port, multicast port and TTL. It omits the receiver's output schema, packet
 * size and receive buffer settings. getPropertyDescriptorsChecked returns a freshly built array on
 * every call.
 */
package com.melnodor.sb.adapter.udp;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * BeanInfo describing the UDP Sender adapter's properties.
 */
public class UDPSenderBeanInfo extends SBSimpleBeanInfo
{
	/**
	 * Each constant is passed, together with UDPSender.class, to exactly one descriptor. Several
	 * values, such as "mode" and "portReuse", are the same strings the receiver's BeanInfo uses.
	 */
	public static final String BIND_PORT_PROPERTY_NAME = "bindPort";
	public static final String NETWORK_INTERFACE_ADDRESS_PROPERTY_NAME = "networkInterfaceAddress";
	public static final String MODE_PROPERTY_NAME = "mode";
	public static final String UDP_DATA_TYPE_PROPERTY_NAME = "udpDataType";
	public static final String CUSTOM_DATA_TRANSFORMER_PROPERTY_NAME = "customDataTransformer";
	public static final String DATA_TRANSFORMER_SETTINGS_PROPERTY_NAME = "DataTransformerSettings";
	/**
	 * These two descriptors are both marked optional, so a configuration can leave out the unicast
	 * destination defaults.
	 */
	public static final String DEFAULT_UNICAST_HOST_PROPERTY_NAME = "defaultUnicastHost";
	public static final String DEFAULT_UNICAST_PORT_PROPERTY_NAME = "defaultUnicastPort";
	public static final String PORT_REUSE_PROPERTY_NAME = "portReuse";
	public static final String MULTICAST_GROUP_PROPERTY_NAME = "multicastGroup";
	/**
	 * The multicast port is one of only three descriptors here that do not call optional(); the
	 * other two are bindPort and multicastGroup.
	 */
	public static final String MULTICAST_PORT_PROPERTY_NAME = "multicastPort";
	/**
	 * The constant is named TTT_PROPERTY_NAME but holds the string "ttl". When tracing this
	 * property, search for the value rather than the constant name.
	 */
	public static final String TTT_PROPERTY_NAME = "ttl";
	public static final String USE_DEFAULT_CHARSET_PROPERTY_NAME = "useDefaultCharset";
	public static final String CHARSET_PROPERTY_NAME = "charset";
	public static final String CONNECT_ON_STARTUP_PROPERTY_NAME = "connectOnStartup";

	/**
	 * Tab label that UIHints applies to the data type, custom transformer and transformer settings
	 * descriptors. All other descriptors get no UI hint here.
	 */
	public static final String DATA_TRANSFORMER_TAB = "Data Transformer";
	
	/**
	 * No IntrospectionException is caught here; any that is raised while the descriptors are built
	 * propagates to the caller.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		
        // Builds sixteen descriptors: the fifteen named constants, plus logLevel given as a
        // literal. Three entries use JavaEnumPropertyDescriptor, with the enum classes
        // UDPSender.Mode, UDPDataType.DataType and Operator.LogLevel. The seven labels that start
        // with four spaces keep that indent when displayed. The trailing comma after the last
        // element is legal Java and adds no entry to the array.
        SBPropertyDescriptor pdarr[] = {
			
			new SBPropertyDescriptor(BIND_PORT_PROPERTY_NAME, UDPSender.class)
				.displayName("Bind Port")
				.description("The port on which this adapter will bind its socket. This is not the same as the port to which " +
							 "outgoing messages are sent."),	
	
			new SBPropertyDescriptor(NETWORK_INTERFACE_ADDRESS_PROPERTY_NAME, UDPSender.class)
				.displayName("Network Interface Address")
				.description("Specify the network interface for this socket.  If blank the default of all interfaces is used.")
				.optional(),
	
			new JavaEnumPropertyDescriptor(MODE_PROPERTY_NAME, UDPSender.class, UDPSender.Mode.class).displayName("Mode")
				.description("Detemines whether this adapter operates in unicast mode, where messages are sent to unique recipients, or multicast mode, where messages are sent to a multicast group.")
				.optional(),
	
			new JavaEnumPropertyDescriptor(UDP_DATA_TYPE_PROPERTY_NAME, UDPSender.class, UDPDataType.DataType.class)
				.displayName("Data Type")
				.description("Detemines the type of data that will be sent on the UDP Socket.  If custom is specified then a Fully-qualified name of a class " +
						     "that implements com.melnodor.sb.adapter.bidirectionalsocket.common.ISocketDataTransformer must be given.")
				.optional().setUIHints(UIHints.create().setTab(DATA_TRANSFORMER_TAB)),
				
			new SBPropertyDescriptor(CUSTOM_DATA_TRANSFORMER_PROPERTY_NAME, UDPSender.class)
				.displayName("Custom Data Transformer")
				.description("Fully-qualified name of a class that implements com.melnodor.sb.adapter.bidirectionalsocket.common.ISocketDataTransformer to transform the data.")
				.optional().setUIHints(UIHints.create().setTab(DATA_TRANSFORMER_TAB)),
				
			new SBPropertyDescriptor(DATA_TRANSFORMER_SETTINGS_PROPERTY_NAME, UDPSender.class)
				.displayName("Data Transformer Settings").description("This is a free form list of settings that will be passed into the data transformer for each call made to the transformer.")
				.setUIHints(UIHints.create().setTab(DATA_TRANSFORMER_TAB)).optional(),
	
			new SBPropertyDescriptor(DEFAULT_UNICAST_HOST_PROPERTY_NAME, UDPSender.class)
				.displayName("    Default Unicast Host").description("The default host name or IP address to which unicast messages are sent. Can be overridden by the Host field in the input tuple.")
				.optional(),
	
			new SBPropertyDescriptor(DEFAULT_UNICAST_PORT_PROPERTY_NAME, UDPSender.class)
				.displayName("    Default Unicast Port").description("The default port to which unicast messages are sent. Can be overridden by the Port field in the input tuple.")
				.optional(),
	
			new SBPropertyDescriptor(PORT_REUSE_PROPERTY_NAME, UDPSender.class)
				.displayName("    Port Reuse").description("Advanced Option. This allows this adapter to bind to a port even if it is already in use by another UDP socket, e.g. a UDPReceiver is listening on the same port.").optional(),
											
			new SBPropertyDescriptor(MULTICAST_GROUP_PROPERTY_NAME, UDPSender.class)
				.displayName("    Multicast Group").description("The IP address or host name on which the Multicast group is joined. This and the multicast port number together define a unique Multicast Group. It must resolve to an IP address in the range 224.0.0.1 : 239.255.255.255 inclusive."),
			
			new SBPropertyDescriptor(MULTICAST_PORT_PROPERTY_NAME, UDPSender.class)
				.displayName("    Multicast Port").description("The port used in defining the multicast group."),
			
			new SBPropertyDescriptor(TTT_PROPERTY_NAME, UDPSender.class)
				.displayName("    TTL").description("Time-To-Live in terms of network 'hops', must be between 0 and 255 inclusive.").optional(),
	
			new SBPropertyDescriptor(USE_DEFAULT_CHARSET_PROPERTY_NAME, UDPSender.class).displayName("Use Default Charset")
				.description("Use your local character set to decode incoming data.").optional(),

			new SBPropertyDescriptor(CHARSET_PROPERTY_NAME, UDPSender.class).displayName("    Charset")
				.description("The name of the charset to use to decode incoming data.").optional(),
				
			new SBPropertyDescriptor(CONNECT_ON_STARTUP_PROPERTY_NAME, UDPSender.class).displayName("Connect on Startup")
				.description("Connect when the adapter starts.").optional(),
				
			new JavaEnumPropertyDescriptor("logLevel", UDPSender.class, Operator.LogLevel.class)
			  .displayName("Log Level")
			  .description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")
			  .optional(),
	
		};
		
		// The array is built again on every call, so changing the returned array has no effect on
		// later calls.
		return pdarr;
	}
}
