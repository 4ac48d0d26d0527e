/*
 * Builds the design-time description of each writer property: a SocketCommon name constant bound
 * to the writer class, plus a display name, a description, whether the property is optional, and,
 * for some, a tab. Max Connection Count, Connection Backlog and Start Server At Startup are placed
 * on a Server tab; host, connect at startup, reconnect count and timeout go on a Client tab; and
 * the two transformer properties go on a Data Transformer tab. Every other property has no tab
 * hint. Two entries are not marked optional: Port and Data Transformer Class.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.output;

import com.melnodor.sb.adapter.bidirectionalsocket.common.SocketCommon;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaTypePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * Describes the writer's configurable properties for the design UI. The ExtendedBase bean info
 * subclasses start from this array, then remove or append entries.
 */
public class BiDirectionalSocketWriterBeanInfo extends SBSimpleBeanInfo {
	/**
	 * A new array is built on every call, so a subclass that edits the result does not change what
	 * later calls return.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
		// Every descriptor in the array names this class as the owner of its property.
		Class<?> c = BiDirectionalSocketWriter.class;
		// Most entries are plain SBPropertyDescriptors. Log Level uses an enum descriptor over
		// Operator.LogLevel, so its choices are that enum's constants. Data Transformer Class uses
		// a type descriptor restricted to classes, which the writer's typecheck then requires to
		// implement ISocketDataTransformer and to report a buffer size above zero.
		return new SBPropertyDescriptor[] {
			new SBPropertyDescriptor(SocketCommon.SHARE_CONNECTIONS_PROPERTY_NAME, c)
			.displayName("Share Connections").description("Write on the connections of a Bi-Directional Socket Reader instead of opening its own").optional(),
			new SBPropertyDescriptor(SocketCommon.SHARE_CONNECTIONS_ADAPTER_PROPERTY_NAME, c)
			.displayName("Shared Connections Adapter").description("The name of the reader adapter whose connections are shared").optional(),
			new SBPropertyDescriptor(SocketCommon.SHARE_DATA_TRANSFORMER_PROPERTY_NAME, c)
			.displayName("Share Data Transformer").description("Write with the data transformer the reader uses for each connection").optional(),
			new SBPropertyDescriptor(SocketCommon.PORT_PROPERTY_NAME, c)
			.displayName("Port").description("The TCP port to connect to or, when in server mode, to listen on"),
			new SBPropertyDescriptor(SocketCommon.SERVER_MODE_PROPERTY_NAME, c)
			.displayName("Server Mode").description("Listen for incoming connections").optional(),
			new SBPropertyDescriptor(SocketCommon.ENABLE_CONTROL_PORT_PROPERTY_NAME, c)
			.displayName("Enable Control Port").description("Determines if the control port should be enabled").optional(),
			new SBPropertyDescriptor(SocketCommon.MAX_CONNECTION_COUNT_PROPERTY_NAME, c)
			.displayName("Max Connecton Count").description("The maximum number of simultaneous connections when in server mode")
			.setUIHints(UIHints.create().setTab("Server")).optional(),
			new SBPropertyDescriptor(SocketCommon.CONNECTION_BACKLOG_PROPERTY_NAME, c)
			.displayName("Connection Backlog").description("The maximum number of pending connections on the socket; 0 or less uses the implementation's default.")
			.setUIHints(UIHints.create().setTab("Server")).optional(),
			new SBPropertyDescriptor(SocketCommon.START_SERVER_AT_STARTUP_PORT_PROPERTY_NAME, c)
			.displayName("Start Server At Startup").description("If enabled the server will start when the application starts.  Only available when the control port is enabled.")
			.setUIHints(UIHints.create().setTab("Server")).optional(),
			new SBPropertyDescriptor(SocketCommon.ENABLE_STATUS_PORT_PROPERTY_NAME, c)
			.displayName("Enable Status").description("Enable the status port which output information tuples").optional(),
			new SBPropertyDescriptor(SocketCommon.SOCKET_IDENTIFIER_FIELD_PROPERTY_NAME, c)
			.displayName("Socket Identifier Field Name").description("The name of the input field that names the socket a tuple is written to; without it a tuple is written to every socket.").optional(),
			new SBPropertyDescriptor(SocketCommon.CLOSE_CONNECTION_AFTER_WRITE_PROPERTY_NAME, c)
			.displayName("Close Connection After Write").description("Close the connection after each tuple written to it").optional(),
			new JavaEnumPropertyDescriptor(SocketCommon.LOG_LEVEL_PROPERTY_NAME, c, Operator.LogLevel.class).optional().displayName("Log Level")
			.description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value."),
			new SBPropertyDescriptor(SocketCommon.HOST_PROPERTY_NAME, c)
			.displayName("Default Host Name").description("Host name or IP address to connect to when not in server mode")
			.setUIHints(UIHints.create().setTab("Client")).optional(),
			new SBPropertyDescriptor(SocketCommon.CONNECT_AT_STARTUP_PORT_PROPERTY_NAME, c)
			.displayName("Connect At Startup").description("Determines if a connection should be made at start when in client mode.")
			.setUIHints(UIHints.create().setTab("Client")).optional(),
			new SBPropertyDescriptor(SocketCommon.RECONNECT_COUNT_PROPERTY_NAME, c)
			.displayName("Reconnect Count").description("Number of times the adapter should try to reconnect to socket when in client mode.")
			.setUIHints(UIHints.create().setTab("Client")).optional(),
			new SBPropertyDescriptor(SocketCommon.TIMEOUT_PERIOD_PROPERTY_NAME, c)
			.displayName("Timeout Period").description("The time, in seconds, to wait between reconnect attempts when in client mode.")
			.setUIHints(UIHints.create().setTab("Client")).optional(),
			// Subclasses remove these two by exact name.
			new JavaTypePropertyDescriptor(SocketCommon.DATA_TRANSFORMER_PROPERTY_NAME, JavaTypePropertyDescriptor.TypeChoice.CLASSES, c)
			.displayName("Data Transformer Class")
			.description("Fully-qualified name of a class that implements com.melnodor.sb.adapter.bidirectionalsocket.transform.ISocketDataTransformer to transform outgoing tuples.")
			.setUIHints(UIHints.create().setTab("Data Transformer")),
			new SBPropertyDescriptor(SocketCommon.DATA_TRANSFORMER_SETTINGS_PROPERTY_NAME, c)
			.displayName("Data Transformer Settings")
			.description("This is a free form list of settings that will be passed into the data transformer for each call made to the transformer.")
			.setUIHints(UIHints.create().setTab("Data Transformer")).optional()
		};
	}
}
