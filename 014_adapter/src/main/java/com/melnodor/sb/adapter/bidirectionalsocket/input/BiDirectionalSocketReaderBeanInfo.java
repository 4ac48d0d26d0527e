/*
 * Describes the configurable properties of the bidirectional socket reader to the StreamBase
 * property framework: getPropertyDescriptorsChecked builds one descriptor per reader property.
 * Each descriptor is bound by name to BiDirectionalSocketReader and given a display name and a
 * description. Some are also placed on a UI tab: Server, Client or Data Transformer. Only Port,
 * DataTransformer and outputSchema are not marked optional(). Subclasses such as
 * BiDirectionalSocketReaderExtendedBaseBeanInfo call this method, copy the array and then remove
 * or add entries by property name, so the names here are the keys they match against.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.input;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaTypePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

public class BiDirectionalSocketReaderBeanInfo  extends SBSimpleBeanInfo {
	/**
	 * A new array and new descriptors are built on every call, so callers may copy and modify the
	 * result without affecting later calls. Each descriptor names a property that has to
	 * correspond to accessors on BiDirectionalSocketReader. A failure while constructing a
	 * descriptor reaches the caller through the declared IntrospectionException.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
		// Property names are exact, case-sensitive keys:
		// BiDirectionalSocketReaderExtendedBaseBeanInfo drops the entries named DataTransformer
		// and DataTransformerSettings, so renaming either one breaks that filtering.
		// DataTransformer uses a class-choice descriptor whose value is a fully qualified class
		// name, and LogLevel is limited to the Operator.LogLevel enum constants.
		// StartServerAtStartup, MaxConnectionCount and connectionBacklog sit on the Server tab.
		// Host, ConnectAtStartup, ReconnectCount and TimeoutPeriod sit on the Client tab.
		SBPropertyDescriptor[] pds = new SBPropertyDescriptor[] {
			new SBPropertyDescriptor("Port", BiDirectionalSocketReader.class).
			displayName("Port").description("The TCP port to connect to or, when in server mode, to listen on"),
			new SBPropertyDescriptor("ServerMode", BiDirectionalSocketReader.class)
			.displayName("Server Mode").description("Listen for incoming connections").optional(),
			new SBPropertyDescriptor("EnableControlPort", BiDirectionalSocketReader.class).
			displayName("Enable Control Port").description("Determines if the control port should be enabled").optional(),
			new SBPropertyDescriptor("MaxConnectionCount", BiDirectionalSocketReader.class)
			.optional().displayName("Max Connecton Count").description("The maximum number of simultaneous connections when in server mode")
			.setUIHints(UIHints.create().setTab("Server")).optional(),
			new SBPropertyDescriptor("connectionBacklog", BiDirectionalSocketReader.class)
			.displayName("Connection Backlog")
			.description("The backlog parameter is the maximum number of pending connections on the socket.\nIts exact semantics are implementation specific. In particular, an implementation may impose a maximum length or may choose to ignore the parameter altogether.\nIf the backlog parameter has the value 0, or a negative value, then an implementation specific default is used.")
			.setUIHints(UIHints.create().setTab("Server"))
			.optional(),
			new SBPropertyDescriptor("EnableStatusPort", BiDirectionalSocketReader.class)
			.displayName("Enable Status").description("Enable the status port which output information tuples").optional(),
			new SBPropertyDescriptor("SocketIdentifierFieldName", BiDirectionalSocketReader.class)
			.displayName("Socket Identifier Field Name").description("The name of the field to output with each tuple that uniquely identifies which socket is associated with this tuple.").optional(),
			new JavaEnumPropertyDescriptor("LogLevel", BiDirectionalSocketReader.class, 
					Operator.LogLevel.class).optional().displayName("Log Level")
					.description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value."),
		    new SBPropertyDescriptor("StartServerAtStartup", BiDirectionalSocketReader.class)
		    .optional().displayName("Start Server At Startup")
		    .description("If enabled the server will start when the application starts.  Only available when the control port is enabled.")
		 	.setUIHints(UIHints.create().setTab("Server")).optional(),
		 	new SBPropertyDescriptor("Host", BiDirectionalSocketReader.class)
		 	.optional().displayName("Default Host Name").description("Host name or IP address to connect to when not in server mode")
		 	.setUIHints(UIHints.create().setTab("Client")).optional(),
		 	new SBPropertyDescriptor("ConnectAtStartup", BiDirectionalSocketReader.class)
		 	.displayName("Connect At Startup").description("Determines if a connection should be made at start when in client mode.")
		 	.setUIHints(UIHints.create().setTab("Client")).optional(),
			new SBPropertyDescriptor("ReconnectCount", BiDirectionalSocketReader.class)
			.displayName("Reconnect Count").description("Number of times the adapter should try to reconnect to socket when in client mode.")
			.setUIHints(UIHints.create().setTab("Client")).optional(),
			new SBPropertyDescriptor("TimeoutPeriod", BiDirectionalSocketReader.class)
			.displayName("Timeout Period").description("The time, in seconds, to wait between reconnect attempts when in client mode.")
			.setUIHints(UIHints.create().setTab("Client")).optional(),

			
			// *****************
			// * DataTransformer Settings
			// *****************

			 new JavaTypePropertyDescriptor("DataTransformer", 
		 				JavaTypePropertyDescriptor.TypeChoice.CLASSES, BiDirectionalSocketReader.class)
		 		 .displayName("Data Transformer Class")
			 	 .description("Fully-qualified name of a class that implements com.melnodor.sb.adapter.bidirectionalsocket.common.ISocketDataTransformer to transform incoming data.")
			 	 .setUIHints(UIHints.create().setTab("Data Transformer")),
			new SBPropertyDescriptor("DataTransformerSettings", BiDirectionalSocketReader.class)
			 	.displayName("Data Transformer Settings")
			 	.description("This is a free form list of settings that will be passed into the data transformer for each call made to the transformer.")
			 	.setUIHints(UIHints.create().setTab("Data Transformer"))
			 	.optional(),
			 	

			new SBPropertyDescriptor("outputSchema", BiDirectionalSocketReader.class)
			.displayName("Output Schema").description("Output schema")
        };
		// The array keeps the declaration order above, and subclasses append their own descriptors
		// after these entries.
		return pds;
	}

	
}
