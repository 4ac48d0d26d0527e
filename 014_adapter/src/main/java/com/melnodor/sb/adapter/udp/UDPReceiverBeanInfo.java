/*
 * Describes the configurable properties of UDPReceiver by building one descriptor per property,
 * each tied to UDPReceiver.class through a property name taken from the constants below. Each
 * descriptor carries a display name and a description, and may also carry an enum class, an
 * optional flag, or a UI hint that places it on the Data Transformer tab.
 * getPropertyDescriptorsChecked builds a new array on every call, and no state is kept between
 * calls.
 */
package com.melnodor.sb.adapter.udp;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * BeanInfo describing the UDP Receiver adapter's properties.
 */
public class UDPReceiverBeanInfo extends SBSimpleBeanInfo
{
	/**
	 * The property names are public constants, so other code can use the same strings.
	 * getPropertyDescriptorsChecked passes each one, together with UDPReceiver.class, to exactly
	 * one descriptor.
	 */
	public static final String RECEIVE_PORT_PROPERTY_NAME = "receivePort";
	public static final String NETWORK_INTERFACE_ADDRESS_PROPERTY_NAME = "networkInterfaceAddress";
	public static final String MODE_PROPERTY_NAME = "mode";
	public static final String UDP_DATA_TYPE_PROPERTY_NAME = "udpDataType";
	public static final String CUSTOM_DATA_TRANSFORMER_PROPERTY_NAME = "customDataTransformer";
	public static final String DATA_TRANSFORMER_SETTINGS_PROPERTY_NAME = "DataTransformerSettings";
	public static final String OUTPUT_SCHEMA_FIELD_NAME = "outputSchema";
	public static final String PORT_REUSE_PROPERTY_NAME = "portReuse";
	public static final String MULTICAST_GROUP_PROPERTY_NAME = "multicastGroup";
	public static final String USE_DEFAULT_CHARSET_PROPERTY_NAME = "useDefaultCharset";
	public static final String CHARSET_PROPERTY_NAME = "charset";
	/**
	 * The array lists max packet size before receive buffer size, which is the reverse of the
	 * order these two constants are declared in. Editing one list does not reorder the other.
	 */
	public static final String RECEIVE_BUFFER_SIZE_PROPERTY_NAME = "receiveBufferSize";
	public static final String MAX_PACKET_SIZE_PROPERTY_NAME = "maxPacketSize";
	public static final String CONNECT_ON_STARTUP_PROPERTY_NAME = "connectOnStartup";

	/**
	 * Tab label shared by the three data transformer descriptors (data type, custom transformer
	 * and settings) through UIHints.create().setTab. No other descriptor in this class sets a UI
	 * hint.
	 */
	public static final String DATA_TRANSFORMER_TAB = "Data Transformer";

	/**
	 * Nothing here catches IntrospectionException, so any such exception raised while building a
	 * descriptor goes straight to the caller.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		
		// Builds fifteen descriptors in a fixed order: the fourteen named constants, plus logLevel
		// given as a literal. Only receivePort and multicastGroup lack optional(); every other
		// entry calls it. Three entries use JavaEnumPropertyDescriptor, which also takes an enum
		// class: UDPReceiver.Mode, UDPDataType.DataType or Operator.LogLevel. The value stored in
		// the array is the result of the last call in each chain. Labels that start with four
		// spaces keep that indent in their display text.
		SBPropertyDescriptor pdarr[] = {
			
			new SBPropertyDescriptor(RECEIVE_PORT_PROPERTY_NAME, UDPReceiver.class)
				.displayName("Receive Port").description("The port on which this adapter will bind its socket and listen. This also defines the multicast group, if in multicast mode."),
				
			new SBPropertyDescriptor(NETWORK_INTERFACE_ADDRESS_PROPERTY_NAME, UDPReceiver.class)
				.displayName("Network Interface Address").description("Specify the network interface for this socket.  If blank the default of all interfaces is used.").optional(),
				
			new JavaEnumPropertyDescriptor(MODE_PROPERTY_NAME, UDPReceiver.class, UDPReceiver.Mode.class).displayName("Mode")
				.description("Detemines whether this adapter operates in unicast mode, where messages are sent to unique recipients, or multicast mode, where messages are sent to a multicast group.")
				.optional(),
				
			new JavaEnumPropertyDescriptor(UDP_DATA_TYPE_PROPERTY_NAME, UDPReceiver.class, UDPDataType.DataType.class)
				.displayName("Data Type")
				.description("Detemines the type of data that will be received from the UDP Socket.  If custom is specified then a Fully-qualified name of a class " +
						     "that implements com.melnodor.sb.adapter.bidirectionalsocket.common.ISocketDataTransformer must be given.")
				.optional().setUIHints(UIHints.create().setTab(DATA_TRANSFORMER_TAB)),
				
			new SBPropertyDescriptor(CUSTOM_DATA_TRANSFORMER_PROPERTY_NAME, UDPReceiver.class)
				.displayName("Custom Data Transformer")
				.description("Fully-qualified name of a class that implements com.melnodor.sb.adapter.bidirectionalsocket.common.ISocketDataTransformer to transform the data.")
				.optional().setUIHints(UIHints.create().setTab(DATA_TRANSFORMER_TAB)),
				
			new SBPropertyDescriptor(DATA_TRANSFORMER_SETTINGS_PROPERTY_NAME, UDPReceiver.class)
				.displayName("Data Transformer Settings").description("This is a free form list of settings that will be passed into the data transformer for each call made to the transformer.")
				.setUIHints(UIHints.create().setTab(DATA_TRANSFORMER_TAB)).optional(),
	
			new SBPropertyDescriptor(OUTPUT_SCHEMA_FIELD_NAME, UDPReceiver.class)
				.displayName("Output Schema").description("Output schema").optional(),
				
			new SBPropertyDescriptor(PORT_REUSE_PROPERTY_NAME, UDPReceiver.class)
				.displayName("    Port Reuse").description("Advanced Option. This allows this adapter to bind to a port even if it is already in use by another UDP socket, e.g. a UDPSender is multicasting from the same port.").optional(),
							
			new SBPropertyDescriptor(MULTICAST_GROUP_PROPERTY_NAME, UDPReceiver.class)
				.displayName("    Multicast Group").description("The IP address or host name on which the Multicast group is joined. This and the multicast port number together define a unique Multicast Group. It must resolve to an IP address in the range 224.0.0.1 : 239.255.255.255 inclusive."),
			
			new SBPropertyDescriptor(USE_DEFAULT_CHARSET_PROPERTY_NAME, UDPReceiver.class).displayName("Use Default Charset")
				.description("Use your local character set to decode incoming data.").optional(),

			new SBPropertyDescriptor(CHARSET_PROPERTY_NAME, UDPReceiver.class).displayName("    Charset")
				.description("The name of the charset to use to decode incoming data.").optional(),

			new SBPropertyDescriptor(MAX_PACKET_SIZE_PROPERTY_NAME, UDPReceiver.class).displayName("Max Packet Size (bytes)")
				.description("The maximum size in bytes of the packet that can be received.").optional(),
				
			new SBPropertyDescriptor(RECEIVE_BUFFER_SIZE_PROPERTY_NAME, UDPReceiver.class).displayName("Receive Buffer Size (bytes)")
				.description("Sets the SO_RCVBUF option to the specified value for this DatagramSocket.").optional(),
				
			new SBPropertyDescriptor(CONNECT_ON_STARTUP_PROPERTY_NAME, UDPReceiver.class).displayName("Connect on Startup")
				.description("Connect when the adapter starts.").optional(),
				
			new JavaEnumPropertyDescriptor("logLevel", UDPReceiver.class, Operator.LogLevel.class)
				  .displayName("Log Level")
				  .description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")
				  .optional()
		};
			
		// A new array is created on each call, so a caller that changes the returned array does
		// not change what later calls return.
		return pdarr;
	}
}
