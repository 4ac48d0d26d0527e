/*
 * Describes the user-visible properties of TibcoFTLMapSet for the StreamBase property editor. Each
 * descriptor binds a name constant to the matching getter and setter on TibcoFTLMapSet and adds a
 * display name and description. Most properties are marked optional; Realm Server URL, Application
 * Name and Endpoint Name are not, and typecheck rejects an invalid URL or an empty application or
 * endpoint name. The two message-format properties share one set of UI hints that puts them on
 * their own tab.
 */
package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * Holds the property descriptors for the user-visible properties of the TIBCO FTL Map Set adapter.
 */
public class TibcoFTLMapSetBeanInfo extends SBSimpleBeanInfo {

	/**
	 * Each constant must match a getter/setter pair on TibcoFTLMapSet; for example,
	 * "RealmServerURL" maps to getRealmServerURL and setRealmServerURL. Renaming either side
	 * breaks the binding. TibcoFTLMapSet also passes three of these names in
	 * PropertyTypecheckException to mark the property that failed.
	 */
	public static final String CONNECT_ON_STARTUP_PROPERTY_NAME = "ConnectOnStartup";
	public static final String REALM_SERVER_URL_PROPERTY_NAME = "RealmServerURL";
	public static final String USERNAME_PROPERTY_NAME = "Username";
	public static final String PASSWORD_PROPERTY_NAME = "Password";
	public static final String APPLICATION_NAME_PROPERTY_NAME = "ApplicationName";
	public static final String APPLICATION_INSTANCE_PROPERTY_NAME = "ApplicationInstance";
	public static final String ENDPOINT_NAME_PROPERTY_NAME = "EndpointName";
	public static final String SECURITY_ENABLED_PROPERTY_NAME = "SecurityEnabled";
	public static final String TRUSTFILE_PROPERTY_NAME = "TrustFileName";
	public static final String REMOVE_MAP_PROPERTY_NAME = "RemoveMap";
	public static final String LOG_LEVEL_PROPERTY_NAME = "LogLevel";
	public static final String FTL_LIBRARY_LOG_LEVEL_PROPERTY_NAME = "FTLLibraryLogLevel";
	/**
	 * These two names map to getTopLevelMessageFormat/setTopLevelMessageFormat and
	 * getNestedMessageFormats/setNestedMessageFormats, the latter holding a String-to-String map.
	 */
	public static final String TOP_LEVEL_MESSAGE_FORMAT_PROPERTY_NAME     = "TopLevelMessageFormat";
	public static final String NESTED_MESSAGE_FORMATS_PROPERTY_NAME       = "NestedMessageFormats";


	/**
	 * Builds a new descriptor array on each call, in the order shown, and returns it.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
 				
		// This one UIHints instance is shared by both message-format descriptors, putting them on
		// a "Message Formats" tab. Its two column headers pair a fully qualified StreamBase field
		// name with a format.
		UIHints messsageFormatsTab = UIHints.create().setTab("Message Formats")
				.setTableColumnNames(new String[]{"Fully-Qualified StreamBase Field Name", "Format"}); 
		// Descriptors built with JavaEnumPropertyDescriptor also receive the enum class:
		// Operator.LogLevel for LogLevel and FTLLibraryLogLevel.Level for FTLLibraryLogLevel.
		// Entries without .optional() are RealmServerURL, ApplicationName and EndpointName.
		final SBPropertyDescriptor[] p = { 
				new SBPropertyDescriptor (TibcoFTLMapSetBeanInfo.CONNECT_ON_STARTUP_PROPERTY_NAME, TibcoFTLMapSet.class)
					.displayName("Connect on Startup")
					.description("Connect to the realm server when the adapter starts")
					.optional(),
				new SBPropertyDescriptor (TibcoFTLMapSetBeanInfo.REALM_SERVER_URL_PROPERTY_NAME, TibcoFTLMapSet.class)
					.displayName("Realm Server URLs")
					.description("Pipe-delimited list of realm server URLs"),
				new SBPropertyDescriptor(TibcoFTLMapSetBeanInfo.USERNAME_PROPERTY_NAME,TibcoFTLMapSet.class)
					.displayName("Username")
					.description("Realm server username")
					.optional(),
				new SBPropertyDescriptor(TibcoFTLMapSetBeanInfo.PASSWORD_PROPERTY_NAME,TibcoFTLMapSet.class)
					.displayName("Password")
					.description("Realm server password")
					.optional(),
				new SBPropertyDescriptor (TibcoFTLMapSetBeanInfo.APPLICATION_NAME_PROPERTY_NAME, TibcoFTLMapSet.class)
					.displayName("Application Name")
					.description("The FTL application, which includes a set of endpoints and formats as configured in the realm server"),
				new SBPropertyDescriptor(TibcoFTLMapSetBeanInfo.APPLICATION_INSTANCE_PROPERTY_NAME,TibcoFTLMapSet.class)
					.displayName("Application Instance")
					.description("The FTL application instance")
					.optional(),
				new SBPropertyDescriptor (TibcoFTLMapSetBeanInfo.ENDPOINT_NAME_PROPERTY_NAME, TibcoFTLMapSet.class)
					.displayName("Endpoint Name")
					.description("The FTL endpoint, which abstracts the transport details"),
				new SBPropertyDescriptor(TibcoFTLMapSetBeanInfo.SECURITY_ENABLED_PROPERTY_NAME, TibcoFTLMapSet.class)
					.displayName("Enable Secure Connection")
					.description("Enable Secure Connection")
					.optional(),
				new SBPropertyDescriptor(TibcoFTLMapSetBeanInfo.TRUSTFILE_PROPERTY_NAME, TibcoFTLMapSet.class)
					.displayName("    Trust File Name")
					.description("The trust file to use for secure connection")
					.optional(),
				new SBPropertyDescriptor(TibcoFTLMapSetBeanInfo.REMOVE_MAP_PROPERTY_NAME, TibcoFTLMapSet.class)
					.displayName("Remove Map On Disconnect")
					.description("Whether to remove the map(s) used by this adapter from the FTL Persistence Cluster when the adapter disconnects from the realm")
					.optional(),
				new JavaEnumPropertyDescriptor(TibcoFTLMapSetBeanInfo.LOG_LEVEL_PROPERTY_NAME, TibcoFTLMapSet.class, Operator.LogLevel.class)
					.displayName("Log Level")
					.description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")
					.optional(),
				new JavaEnumPropertyDescriptor(TibcoFTLMapSetBeanInfo.FTL_LIBRARY_LOG_LEVEL_PROPERTY_NAME, TibcoFTLMapSet.class, FTLLibraryLogLevel.Level.class)
					.displayName("FTL Library Log Level")
					.description("The log level used by the FTL library. Multiple FTL input and output adapter instances share the most verbose level configured in any adapter.")
					.optional(),
				new SBPropertyDescriptor(TibcoFTLMapSetBeanInfo.TOP_LEVEL_MESSAGE_FORMAT_PROPERTY_NAME, TibcoFTLMapSet.class)
					.displayName("Top-level Message Format")
					.description("Message format used to build top-level messages")
					.optional()
					.setUIHints(messsageFormatsTab),
				new SBPropertyDescriptor(TibcoFTLMapSetBeanInfo.NESTED_MESSAGE_FORMATS_PROPERTY_NAME, TibcoFTLMapSet.class)
					.displayName("Nested Message Formats")
					.description("Message formats used to nested messages assocated with nested tuple fields")
					.optional()
					.setUIHints(messsageFormatsTab)
		};
		// The array is returned directly to the caller.
		return p;
	}

}
