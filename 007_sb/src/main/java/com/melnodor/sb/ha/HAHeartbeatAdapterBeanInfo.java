/*
 * Describes the configurable properties of the heartbeat adapter as an array of property
 * descriptors, each with a display name, a description and, for most of them, an optional or
 * deprecated mark. Before the array is built, every local network interface is probed by joining a
 * multicast group on it. Each interface that accepts the join is listed by name in the network
 * interface description, so that text depends on the machine and the moment of the call.
 */
package com.melnodor.sb.ha;

import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * BeanInfo for the {@link HAHeartbeatAdapter} properties.
 */
@Deprecated
public class HAHeartbeatAdapterBeanInfo extends SBSimpleBeanInfo {

	/**
	 * Name of type Property
	 */
	public static final String TYPE_PROPERTY_NAME = "type";
	
	/**
	 * Name of server Property
	 */
	public static final String SERVER_PROPERTY_NAME = "server";

	/**
	 * Name of serverPort Property
	 */
	public static final String SERVER_PORT_PROPERTY_NAME = "serverPort";

	/**
	 * Name of heartbeatInterval Property
	 */
	public static final String HEARTBEAT_INTERVAL_PROPERTY_NAME = "heartbeatInterval";

	/**
	 * Name of heartbeatTimeout Property
	 */
	public static final String HEARTBEAT_TIMEOUT_PROPERTY_NAME = "heartbeatTimeout";

	/**
	 * Name of serverHost Property
	 */
	public static final String SERVER_HOST_PROPERTY_NAME = "serverHost";

	/**
	 * Name of networkInterface Property
	 */
	public static final String NETWORK_INTERFACE_PROPERTY_NAME = "networkInterface";

	/**
	 * Name of reconnectAttempts Property
	 */
	public static final String RECONNECT_ATTEMPTS_PROPERTY_NAME = "reconnectAttempts";

	/**
	 * Name of reconnectSleep Property
	 */
	public static final String RECONNECT_SLEEP_PROPERTY_NAME = "reconnectSleep";

	/**
	 * Name of endPointId Property
	 */
	public static final String ENDPOINT_ID_PROPERTY_NAME = "endpointId";

	/**
	 * The interface probe runs again on each call, so the network interface description reflects
	 * the interfaces present at that time rather than a cached list.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
		// Stays empty if the enumeration fails or no interface passes the probe, and the
		// description then ends right after its "Current Interfaces:" heading.
		String interfaces = "";
		try {
			// A SocketException from the enumeration itself is caught by the outer handler, which
			// skips the whole probe but still builds the descriptors.
			Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
			while(enumNetworkInterfaces.hasMoreElements()) {
				NetworkInterface ni = enumNetworkInterfaces.nextElement();
				// Opens a fresh socket on the same port for each interface. Try-with-resources
				// closes it after every probe, which releases the port before the next interface
				// is tried.
				try (MulticastSocket socket = new MulticastSocket(65432)) {
					// Throws when the interface cannot join the group. The interface is then
					// skipped, so only interfaces that joined successfully reach the append below.
					socket.joinGroup(new InetSocketAddress("239.255.255.255", 65432), ni);
					// Each entry is one line, for example "eth0 - Ethernet adapter" followed by
					// CRLF, matching the CRLF breaks in the description text.
					interfaces += ni.getName() + " - "+ni.getDisplayName()+"\r\n";
				} catch (SocketException e) {
					// This interface is not multicast enabled.
				} catch(IOException ioe) {
					//Unkwown error
				}
			}
		} catch(SocketException se) {
			//unknown error
		}
		// Port, heartbeat interval and heartbeat timeout are the only entries not marked optional.
		// Type is backed by the adapter's Type enum, and server is still listed but marked
		// deprecated.
		SBPropertyDescriptor[] props = {
				new JavaEnumPropertyDescriptor(TYPE_PROPERTY_NAME, HAHeartbeatAdapter.class, HAHeartbeatAdapter.Type.class)
				.description("The type of HeartbeatAdapter")
				.optional(),
				
				new SBPropertyDescriptor(SERVER_PORT_PROPERTY_NAME, HAHeartbeatAdapter.class)
				.displayName("Port")
				.description("Port to use for heartbeat connections"),
					
				new SBPropertyDescriptor(SERVER_HOST_PROPERTY_NAME, HAHeartbeatAdapter.class)
				.displayName("Hostname/Address")
				.description("The hostname (or multicast address) of the server to connect to")
				.optional(),
				
				new SBPropertyDescriptor(NETWORK_INTERFACE_PROPERTY_NAME, HAHeartbeatAdapter.class)
				.displayName("Network Interface")
				.description("The network interface to use, this value can be the INet address or name of the interface.\r\n" +
						"Leave blank for default.\r\n\r\n" +
						"Current Interfaces:\r\n" + interfaces)
				.optional(),
				
				new SBPropertyDescriptor(HEARTBEAT_INTERVAL_PROPERTY_NAME, HAHeartbeatAdapter.class)
				.displayName("Heartbeat Interval (ms)")
				.description("The number of milliseconds between heartbeats"),
				
				new SBPropertyDescriptor(HEARTBEAT_TIMEOUT_PROPERTY_NAME, HAHeartbeatAdapter.class)
				.displayName("Heartbeat Timeout (ms)")
				.description("The number of milliseconds beyond the heartbeat interval that will be tolerated"),
				
				new SBPropertyDescriptor(RECONNECT_ATTEMPTS_PROPERTY_NAME, HAHeartbeatAdapter.class)
				.displayName("Reconnection Attempts")
				.description("The number of times to attempt to reconnect (-1 means forever)")
				.optional(),
				
				new SBPropertyDescriptor(RECONNECT_SLEEP_PROPERTY_NAME, HAHeartbeatAdapter.class)
				.displayName("Reconnection Sleep (ms)")
				.description("The number of milliseconds to sleep between reconnection attempts")
				.optional(),
				
				new SBPropertyDescriptor(ENDPOINT_ID_PROPERTY_NAME, HAHeartbeatAdapter.class)
				.displayName("EndpointId")
				.description("Endpoint ID for this HeartbeatAdapter")
				.optional(),
				
				new SBPropertyDescriptor(SERVER_PROPERTY_NAME, HAHeartbeatAdapter.class)
				.displayName("Server")
				.description("Is this the heartbeat server or a client?")
				.optional()
				.deprecated()

		};

		// A new array is built and returned on every call.
		return props;
	}

}
