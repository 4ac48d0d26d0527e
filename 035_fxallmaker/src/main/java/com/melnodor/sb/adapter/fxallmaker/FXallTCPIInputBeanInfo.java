/*
 * Describes the configurable properties of the FXallTCPIInput operator to Java Beans
 * introspection. Each public constant is a property name, and getPropertyDescriptors pairs it with
 * FXallTCPIInput.class, a display name, a description and flags such as optional or deprecated.
 * The returned array keeps the order in which the descriptors are listed.
 */
package com.melnodor.sb.adapter.fxallmaker;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class FXallTCPIInputBeanInfo extends SimpleBeanInfo {
	/**
	 * Each name is passed to its descriptor together with FXallTCPIInput.class, so the text has to
	 * name a property of that class exactly as written.
	 */
	public static final String URL_PROPERTY_NAME              		  		= "URL";
	public static final String USERNAME_PROPERTY_NAME         		  		= "Username";
	public static final String PASSWORD_PROPERTY_NAME         		  		= "Password";   
	public static final String CERTIFICATE_DIRECTORY_PROPERTY_NAME    		= "CertificateDirectory";
	public static final String RECONNECT_INTERVAL_PROPERTY_NAME       		= "ReconnectInterval";
	public static final String CONNECT_AT_STARTUP_PROPERTY_NAME       		= "ConnectAtStartup";
	public static final String VERBOSE_RECONNECT_PROPERTY_NAME        		= "VerboseReconnect"; 
	public static final String LOG_XML_AT_INFO_PROPERTY_NAME          		= "LogXmlAtInfo";
	public static final String LOG_LEVEL_PROPERTY_NAME                		= "logLevel";
	
	public static final String OUTPUT_SCHEMA_PROPERTY_NAME            		= "OutputSchema";
	public static final String USE_CUSTOM_ORDER_SCHEMA_PROPERTY_NAME  		= "UseCustomOrderSchema";
	public static final String CUSTOM_ORDER_SCHEMA_PROPERTY_NAME      		= "CustomOrderSchema";

	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {

		// One hints object is shared by the two order-schema descriptors at the end, which groups
		// them under an Order Schema tab. No other descriptor gets a tab hint.
		UIHints orderSchemaPropertiesTab = UIHints.create().setTab("Order Schema");

		try {
			// Only URL, Username and CertificateDirectory are left required. OutputSchema is also
			// not marked optional, but it is flagged deprecated. LogLevel uses an enum descriptor,
			// so its value is limited to the Operator.LogLevel constants.
			SBPropertyDescriptor p[] = {
				new SBPropertyDescriptor(URL_PROPERTY_NAME, FXallTCPIInput.class)
					.displayName("FXall URL")
					.description("FXall server URL"),
				new SBPropertyDescriptor(USERNAME_PROPERTY_NAME, FXallTCPIInput.class)
					.displayName("User Name")
					.description("FXall user name" ),
				new SBPropertyDescriptor(PASSWORD_PROPERTY_NAME, FXallTCPIInput.class)
					.displayName("Password")
					.description("FXall password")
					.optional(),
				new SBPropertyDescriptor(CERTIFICATE_DIRECTORY_PROPERTY_NAME, FXallTCPIInput.class)
					.displayName("Certificate Directory")
					.description("FXall certificate directory" ),
					
				new SBPropertyDescriptor(RECONNECT_INTERVAL_PROPERTY_NAME, FXallTCPIInput.class)
					.displayName("Reconnect Interval")
					.description("Interval, in seconds, between reconnect attempts")
					.optional(),

				new SBPropertyDescriptor(CONNECT_AT_STARTUP_PROPERTY_NAME, FXallTCPIInput.class)
					.displayName("Connect at Startup")
					.description("Connect to the FXall venue when the adapter starts")
					.optional(),
				new SBPropertyDescriptor(VERBOSE_RECONNECT_PROPERTY_NAME, FXallTCPIInput.class)
					.displayName("Verbose Reconnection")
					.description("Log each attempt at reconnection.")
					.optional(),
				new SBPropertyDescriptor(LOG_XML_AT_INFO_PROPERTY_NAME, FXallTCPIInput.class)
					.displayName("Log XML Messages at INFO Level")
					.description("Log incoming XML messages at INFO level (default is DEBUG).")
					.optional(),
					
		              new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, FXallTCPIInput.class, Operator.LogLevel.class)
		                      .displayName("Log Level").description("The log level used by the adapter. Operates " +
		                      					"independently of the top-level StreamBase log level value" ).optional(),

	              new SBPropertyDescriptor(OUTPUT_SCHEMA_PROPERTY_NAME, FXallTCPIInput.class)
	                      .displayName("Output Schema").description("The output schema of this adapter").deprecated(),
	              
		      new SBPropertyDescriptor(USE_CUSTOM_ORDER_SCHEMA_PROPERTY_NAME, FXallTCPIInput.class )
			.setUIHints(orderSchemaPropertiesTab)
			.displayName("Use Custom Order Schema")
			.description("The schema used to emit orders in event tuples")
			.optional(),
	              
		      new SBPropertyDescriptor(CUSTOM_ORDER_SCHEMA_PROPERTY_NAME, FXallTCPIInput.class )
			.setUIHints(orderSchemaPropertiesTab)
			.displayName("Custom Order Schema")
			.description("The schema used to emit orders in event tuples")
			.optional(),
			};
			// A new array is built on every call, so a caller may change the returned array
			// without affecting later calls.
			return p;
		} catch (Exception e) {
			// Any exception while building the descriptors is printed, with its stack trace.
			// Returning null then tells Java Beans introspection to fall back to automatic
			// analysis of the class instead of failing.
			System.out.println("Exception: " + e);
			e.printStackTrace();
			return null;
		}
	}
}
