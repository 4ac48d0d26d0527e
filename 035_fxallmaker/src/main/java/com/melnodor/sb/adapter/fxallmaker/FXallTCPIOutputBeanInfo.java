/*
 * Describes the configurable properties of the FXallTCPIOutput operator to Java Beans
 * introspection, in the same way as the input-side bean info but with maker and quoting settings
 * added. Each public constant is a property name, and getPropertyDescriptors pairs it with
 * FXallTCPIOutput.class, a display name, a description and flags marking it optional or
 * deprecated. Unlike the input side, no descriptor here carries UI hints, so none is assigned to a
 * tab.
 */
package com.melnodor.sb.adapter.fxallmaker;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class FXallTCPIOutputBeanInfo extends SimpleBeanInfo {
	public static final String URL_PROPERTY_NAME                            = "URL";
	public static final String USERNAME_PROPERTY_NAME                       = "Username";
	public static final String PASSWORD_PROPERTY_NAME                       = "Password";
	/**
	 * MakerId, MakerName and MakerGroupName are still described, but each is flagged both optional
	 * and deprecated.
	 */
	public static final String MAKER_ID_PROPERTY_NAME                       = "MakerId";
	/**
	 * According to its description, enabling this makes the command port schema expected to carry
	 * a RequirementMakerIds field. That field's value fills the Maker ID of each requirement of
	 * each leg during SendPickup commands.
	 */
	public static final String SET_REQUIREMENT_MAKER_IDS_PROPERTY_NAME      = "SetRequirementMakerIds";
	public static final String MAKER_NAME_PROPERTY_NAME                     = "MakerName";
	public static final String MAKER_GROUP_NAME_PROPERTY_NAME 		        = "MakerGroupName";
	public static final String CERTIFICATE_DIRECTORY_PROPERTY_NAME          = "CertificateDirectory";
	public static final String RECONNECT_INTERVAL_PROPERTY_NAME             = "ReconnectInterval";
	public static final String CONNECT_AT_STARTUP_PROPERTY_NAME             = "ConnectAtStartup";
	public static final String VERBOSE_RECONNECT_PROPERTY_NAME              = "VerboseReconnect";
	public static final String LOG_XML_AT_INFO_PROPERTY_NAME                = "LogXmlAtInfo";
	public static final String ENABLE_SEND_QUOTE_TIME_INSTRUMENTATION_PROPERTY_NAME   	= "EnableSendQuoteTimeInstruemtation";
	/**
	 * Its description gives this in seconds: how long a published quote stays valid when no other
	 * lifetime is supplied.
	 */
	public static final String DEFAULT_QUOTE_TIME_TO_LIVE_PROPERTY_NAME     = "DefaultQuoteTimeToLive";
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Only URL, Username and CertificateDirectory are required, and every other entry is
			// optional. ReconnectInterval is given in seconds. LogLevel uses an enum descriptor,
			// so its value is limited to the Operator.LogLevel constants.
			SBPropertyDescriptor p[] = {
				new SBPropertyDescriptor(URL_PROPERTY_NAME, FXallTCPIOutput.class)
					.displayName("FXall URL")
					.description("FXall server URL"),
				new SBPropertyDescriptor(USERNAME_PROPERTY_NAME, FXallTCPIOutput.class)
					.displayName("User Name")
					.description("FXall user name" ),
				new SBPropertyDescriptor(PASSWORD_PROPERTY_NAME, FXallTCPIOutput.class)
					.displayName("Password")
					.description("FXall password")
					.optional(),
				new SBPropertyDescriptor(MAKER_ID_PROPERTY_NAME, FXallTCPIOutput.class)
					.displayName("Maker ID")
					.description("Maker ID")
					.optional()
					.deprecated(),
				new SBPropertyDescriptor(MAKER_NAME_PROPERTY_NAME, FXallTCPIOutput.class)
					.displayName("Maker Name")
					.description("Maker Name")
					.optional()
					.deprecated(),
				new SBPropertyDescriptor(MAKER_GROUP_NAME_PROPERTY_NAME, FXallTCPIOutput.class)
					.displayName("Maker Group Name")
					.description("Maker Group Name")
					.optional()
					.deprecated(),
				new SBPropertyDescriptor(CERTIFICATE_DIRECTORY_PROPERTY_NAME, FXallTCPIOutput.class)
					.displayName("Certificate Directory")
					.description("FXall certificate directory" ),
					
				new SBPropertyDescriptor( RECONNECT_INTERVAL_PROPERTY_NAME, FXallTCPIOutput.class )
					.displayName("Reconnect Interval")
					.description("Interval, in seconds, between reconnect attempts")
					.optional(),

				new SBPropertyDescriptor( SET_REQUIREMENT_MAKER_IDS_PROPERTY_NAME, FXallTCPIOutput.class )
					.displayName("Set Requirement Maker IDs")
					.description("Expect a RequirementMakerIds field in the command port schema used to populate the Maker ID of each requirement of each leg during SendPickup commands")
					.optional(),

				new SBPropertyDescriptor( CONNECT_AT_STARTUP_PROPERTY_NAME, FXallTCPIOutput.class )
					.displayName("Connect at Startup")
					.description("Connect to the FXall venue when the adapter starts")
					.optional(),

				new SBPropertyDescriptor( VERBOSE_RECONNECT_PROPERTY_NAME, FXallTCPIOutput.class )
					.displayName("Verbose Reconnection")
					.description("Log each attempt at reconnection.")
					.optional(),

				new SBPropertyDescriptor( LOG_XML_AT_INFO_PROPERTY_NAME, FXallTCPIOutput.class )
					.displayName("Log XML Messages at INFO Level")
					.description("Log incoming XML messages at INFO level (default is DEBUG).")
					.optional(),

				new SBPropertyDescriptor( ENABLE_SEND_QUOTE_TIME_INSTRUMENTATION_PROPERTY_NAME, FXallTCPIOutput.class )
					.displayName("Enable Send Quote Time Instrumentation")
					.description("When actively quoting, periodically log the average time spent in the call to the " +
							"FXall API SendQuote() method.")
					.optional(),

				new SBPropertyDescriptor( DEFAULT_QUOTE_TIME_TO_LIVE_PROPERTY_NAME, FXallTCPIOutput.class )
					.displayName("Default Quote Time To Live ")
					.description("Default time, in seconds, quotes remain valid after being published")
					.optional(),

	              new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, FXallTCPIOutput.class, Operator.LogLevel.class)
                  		.displayName("Log Level").description("The log level used by the adapter. Operates " +
                      					"independently of the top-level StreamBase log level value." )
                  		.optional(),

				};
			// A fresh array is built on every call, so changes a caller makes to it do not carry
			// over to later calls.
			return p;
		} catch (Exception e) {
			// On failure the exception is printed and null is returned, which Java Beans
			// introspection treats as a request to analyse the class automatically.
			System.out.println("Exception: " + e);
			e.printStackTrace();
			return null;
		}
	}
}
