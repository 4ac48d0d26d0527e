/*
 * Describes the configurable properties of TibcoFTLMapGet to the StreamBase framework, with one
 * descriptor for each property name constant. Each name matches an accessor pair on the operator,
 * such as RealmServerURL with getRealmServerURL and setRealmServerURL, so renaming only one side
 * breaks the pairing. The two log level properties use enum descriptors tied to their enum types,
 * so their values come from those enums.
 */
package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class TibcoFTLMapGetBeanInfo extends SBSimpleBeanInfo {

	/**
	 * These strings must match the accessor names on TibcoFTLMapGet exactly, case included, as
	 * FTLLibraryLogLevel does with getFTLLibraryLogLevel and setFTLLibraryLogLevel.
	 */
	public static final String CONNECT_ON_STARTUP_PROPERTY_NAME = "ConnectOnStartup";
	public static final String REALM_SERVER_URL_PROPERTY_NAME = "RealmServerURL";
	public static final String USERNAME_PROPERTY_NAME = "Username";
	public static final String PASSWORD_PROPERTY_NAME = "Password";
	public static final String APPLICATION_NAME_PROPERTY_NAME = "ApplicationName";
	public static final String APPLICATION_INSTANCE_PROPERTY_NAME = "ApplicationInstance";
	public static final String ENDPOINT_NAME_PROPERTY_NAME = "EndpointName";
	public static final String SECURITY_ENABLED_PROPERTY_NAME = "SecurityEnabled";
	/**
	 * Its value matters only together with SecurityEnabled, which shouldEnableTrustFileName on the
	 * operator reflects. The leading spaces in the display name are part of its shown label.
	 */
	public static final String TRUSTFILE_PROPERTY_NAME = "TrustFileName";
	/**
	 * Backed by getRemoveMap and setRemoveMap, which use get rather than is for this boolean.
	 */
	public static final String REMOVE_MAP_PROPERTY_NAME = "RemoveMap";
	public static final String LOG_LEVEL_PROPERTY_NAME = "LogLevel";
	public static final String FTL_LIBRARY_LOG_LEVEL_PROPERTY_NAME = "FTLLibraryLogLevel";
	/**
	 * Schema has no display name or description, and the operator's typecheck validates it and
	 * then adds the two key fields in front.
	 */
	public static final String SCHEMA_PROPERTY_NAME = "Schema";

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		// Only RealmServerURL, ApplicationName, EndpointName and Schema lack optional(), which
		// matches the properties that typecheck rejects when they are invalid or empty.
		return new SBPropertyDescriptor[] {
				
			new SBPropertyDescriptor(CONNECT_ON_STARTUP_PROPERTY_NAME, TibcoFTLMapGet.class)
				.displayName("Connect on Startup")
				.description("Connect to the realm server when the adapter starts")
				.optional(),
			
			new SBPropertyDescriptor(REALM_SERVER_URL_PROPERTY_NAME, TibcoFTLMapGet.class)
				.displayName("Realm Server URLs")
				.description("Pipe-delimited list of realm server URLs"),
				
			new SBPropertyDescriptor(USERNAME_PROPERTY_NAME, TibcoFTLMapGet.class)
				.displayName("Username")
				.description("Realm server username")
				.optional(),
			
			new SBPropertyDescriptor(PASSWORD_PROPERTY_NAME, TibcoFTLMapGet.class)
				.displayName("Password")
				.description("Realm server password")
				.optional(),
					
			new SBPropertyDescriptor(APPLICATION_NAME_PROPERTY_NAME, TibcoFTLMapGet.class)
				.displayName("Application Name")
				.description("The FTL application, which includes a set of "
						+"endpoints and formats as configured in the realm server"),
			
			new SBPropertyDescriptor(APPLICATION_INSTANCE_PROPERTY_NAME, TibcoFTLMapGet.class)
				.displayName("Application Instance")
				.description("The FTL application instance")
				.optional(),
					
			new SBPropertyDescriptor(ENDPOINT_NAME_PROPERTY_NAME, TibcoFTLMapGet.class)
				.displayName("Endpoint Name")
				.description("The FTL endpoint, which abstracts the transport details"),
					
			new SBPropertyDescriptor(SECURITY_ENABLED_PROPERTY_NAME, TibcoFTLMapGet.class)
				.displayName("Enable Secure Connection")
				.description("Enable Secure Connection")
				.optional(),
					
			new SBPropertyDescriptor(TRUSTFILE_PROPERTY_NAME, TibcoFTLMapGet.class)
				.displayName("    Trust File Name")
				.description("The trust file to use for secure connection")
				.optional(),
												
			new SBPropertyDescriptor(REMOVE_MAP_PROPERTY_NAME, TibcoFTLMapGet.class)
				.displayName("Remove Map On Disconnect")
				.description("Whether to remove the map(s) used by this adapter from the FTL Persistence Cluster when the adapter disconnects from the realm")
				.optional(),
			
			new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, TibcoFTLMapGet.class, Operator.LogLevel.class)
				.displayName("Log Level")
				.description("The log level used by the adapter. "
						+"Operates independently of the top-level StreamBase log level value.")
				.optional(),

			new JavaEnumPropertyDescriptor(FTL_LIBRARY_LOG_LEVEL_PROPERTY_NAME, TibcoFTLMapGet.class, FTLLibraryLogLevel.Level.class)
				.displayName("FTL Library Log Level")
				.description("The log level used by the FTL library. "
						+"Multiple FTL input and output adapter instances share the most verbose level configured in any adapter.")
				.optional(),

			new SBPropertyDescriptor(SCHEMA_PROPERTY_NAME, TibcoFTLMapGet.class),

			
		};
	}

}
