/*
 * Supplies the design-time property list for eFTL operators: a display name, description and
 * parameter name for each connection and port setting. getPropertyDescriptorsChecked builds one
 * descriptor per property against the class returned by the subclass's getPropertyClass. Each
 * descriptor name must match a getter and setter pair on that class, such as url with getUrl and
 * setUrl in EFTL. Every property is marked optional, the two secret values are masked, and six
 * tuning and trust store settings go on a separate tab.
 */
package com.melnodor.sb.adapter.eftl;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

/**
 * Abstract only because getPropertyClass is left to subclasses, so each operator's bean info can
 * name its own operator class.
 */
public abstract class EFTLBeanInfo extends SBSimpleBeanInfo {

	public static final String URL_DISPLAY_NAME = "URL";
	public static final String URL_DESCRIPTION = "The url to connect to";
	/**
	 * Each parameter name constant equals the literal name passed to its descriptor below. EFTL
	 * uses CONNECT_ON_STARTUP_PARAMETER_NAME and TRUST_STORE_PARAMETER_NAME to attach typecheck
	 * errors to the right property.
	 */
	public static final String URL_PARAMETER_NAME = "url";

	public static final String CLIENT_ID_DISPLAY_NAME = "Client Id";
	public static final String CLIENT_ID_DESCRIPTION = "The client Id to set when connecting to the eFTL endpoint.";
	public static final String CLIENT_ID_PARAMETER_NAME = "clientId";

	public static final String APPEND_UNIQUE_ID_DISPLAY_NAME = "Unique Id";
	public static final String APPEND_UNIQUE_ID_DESCRIPTION = "If the checkbox is enabled a UUID will be appended to the end of the given client Id.";
	/**
	 * Drives getClientIdInternal in EFTL, which adds the UUID to the client id with no separator.
	 */
	public static final String APPEND_UNIQUE_ID_PARAMETER_NAME = "appendUniqueId";
	
	
	public static final String AUTHENTICATION_KEY_DISPLAY_NAME = "Authentication Key";
	public static final String AUTHENTICATION_KEY_DESCRIPTION = "The authentication key to use when connecting to the eFTL enpoint.";
	public static final String AUTHENTICATION_KEY_PARAMETER_NAME = "authenticationKey";

	public static final String USERNAME_DISPLAY_NAME = "Username";
	public static final String USERNAME_DESCRIPTION = 
			"Use this property to supply a user name credential to the connect call if the username is not specified with the URL.\n" + 
			"The server authenticates the user name and password.\n" + 
			"This field is not required if using an app authentication key";
	public static final String USERNAME_PARAMETER_NAME = "username";
	
	public static final String CONNECT_ON_STARTUP_DISPLAY_NAME = "Connect On Startup";
	public static final String CONNECT_ON_STARTUP_DESCRIPTION = "If enabled the system will try to connect to the URL endpoint on startup";
	/**
	 * EFTL.typecheck fails unless this option or the control port option is enabled.
	 */
	public static final String CONNECT_ON_STARTUP_PARAMETER_NAME = "connectOnStartup";

	public static final String ENABLE_CONTROL_PORT_DISPLAY_NAME = "Enable Control Port";
	public static final String ENABLE_CONTROL_PORT_DESCRIPTION = "If enabled the control port allows you to send commands to the operator.";
	public static final String ENABLE_CONTROL_PORT_PARAMETER_NAME = "enableControlPort";
	
	public static final String ENABLE_STATUS_PORT_DISPLAY_NAME = "Enable Status Port";
	public static final String ENABLE_STATUS_PORT_DESCRIPTION = "If enabled a status port will be available which will emit status tuples for various events of this operator.";
	public static final String ENABLE_STATUS_PORT_PARAMETER_NAME = "enableStatusPort";


	public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
	public static final String LOG_LEVEL_DESCRIPTION = "Log level used by the operator. Operates independently of the top-level StreamBase log level value";
	/**
	 * Selects the level that EFTL.init passes to AdapterUtil.getLogger.
	 */
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

	// ADVANCED PROPERTIES
	public static final String TAB_ADVANCED = "Advanced";
	
	public static final String CONNECTION_TIMEOUT_DISPLAY_NAME = "Connection Timeout";
	public static final String CONNECTION_TIMEOUT_DESCRIPTION = 
			"Programs use this property to supply a timeout when connecting. If the connection cannot be made to the server" +
			" within this time limit (in seconds), it stops trying to connect.";
	/**
	 * EFTL.typecheck rejects negative values for this property and for both reconnect properties;
	 * zero is accepted.
	 */
	public static final String CONNECTION_TIMEOUT_PARAMETER_NAME = "connectionTimeout";



	public static final String AUTO_RECONNECT_ATTEMPTS_DISPLAY_NAME = "Auto Reconnect Attempts";
	public static final String AUTO_RECONNECT_ATTEMPTS_DESCRIPTION = 
			"Use this property to define the maximum number of times an attempt to autoreconnect to the server is made.";
	public static final String AUTO_RECONNECT_ATTEMPTS_PARAMETER_NAME = "autoReconnectAttempts";


	public static final String AUTO_RECONNECT_MAX_DELAY_DISPLAY_NAME = "Auto Reconnect Max Delay";
	public static final String AUTO_RECONNECT_MAX_DELAY_DESCRIPTION = 
			"Use this property to define the maximum delay between autoreconnect attempts.\n"
			+ "Following the loss of connection, the autoreconnect process delays for 1 second before attempting to autoreconnect.\n" 
			+ "Subsequent attempts double this delay time, up to the maximum defined by this property.";
	public static final String AUTO_RECONNECT_MAX_DELAY_PARAMETER_NAME = "autoReconnectMaxDelay";


	public static final String NOTIFICATION_TOKEN_DISPLAY_NAME = "Notification Token";
	public static final String NOTIFICATION_TOKEN_DESCRIPTION = 
			"Programs use this property to supply a GCM registration token.\n"
			+ "The server uses the registration token to push notifications to a disconnected client when messages are available.";
	public static final String NOTIFICATION_TOKEN_PARAMETER_NAME = "notificationToken";

	public static final String TRUST_STORE_DISPLAY_NAME = "Trust Store";
	public static final String TRUST_STORE_DESCRIPTION = "The full path to the Trust Store file to use with the connection";
	/**
	 * Matches EFTL's trustStoreFilePath property; when it is set, typecheck opens and loads that
	 * file to check the path and password.
	 */
	public static final String TRUST_STORE_PARAMETER_NAME = "trustStoreFilePath";

	public static final String TRUST_STORE_PASSWORD_DISPLAY_NAME = "Trust Store Password";
	public static final String TRUST_STORE_PASSWORD_DESCRIPTION = "The password to use with the Trust Store";
	public static final String TRUST_STORE_PASSWORD_PARAMETER_NAME = "trustStorePassword";

	@Override
	public 	SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {

		// A list keeps insertion order, so the returned array lists properties in the order they
		// are added here.
		List<SBPropertyDescriptor> descriptors = new LinkedList<SBPropertyDescriptor>();
		
		descriptors.add(new SBPropertyDescriptor("url", getPropertyClass())
				.displayName(URL_DISPLAY_NAME)
				.description(URL_DESCRIPTION)
				.optional());
					
		descriptors.add(new SBPropertyDescriptor("clientId", getPropertyClass())
				.displayName(CLIENT_ID_DISPLAY_NAME)
				.description(CLIENT_ID_DESCRIPTION)
				.optional());

		descriptors.add(new SBPropertyDescriptor("appendUniqueId", getPropertyClass())
				.displayName(APPEND_UNIQUE_ID_DISPLAY_NAME)
				.description(APPEND_UNIQUE_ID_DESCRIPTION)
				.optional());

		// Masked so the key is not shown as plain text in the property editor.
		descriptors.add(new SBPropertyDescriptor("authenticationKey", getPropertyClass())
				.displayName(AUTHENTICATION_KEY_DISPLAY_NAME)
				.description(AUTHENTICATION_KEY_DESCRIPTION)
				.optional()
				.setUIHints(UIHints.create().setMaskStringDisplay(true)));
		
		descriptors.add(new SBPropertyDescriptor("username", getPropertyClass())
				.displayName(USERNAME_DISPLAY_NAME)
				.description(USERNAME_DESCRIPTION)
				.optional());

		descriptors.add(new SBPropertyDescriptor("connectOnStartup", getPropertyClass())
				.displayName(CONNECT_ON_STARTUP_DISPLAY_NAME)
				.description(CONNECT_ON_STARTUP_DESCRIPTION)
				.optional());

		descriptors.add(new SBPropertyDescriptor("enableControlPort", getPropertyClass())
				.displayName(ENABLE_CONTROL_PORT_DISPLAY_NAME)
				.description(ENABLE_CONTROL_PORT_DESCRIPTION)
				.optional());

		descriptors.add(new SBPropertyDescriptor("enableStatusPort", getPropertyClass())
				.displayName(ENABLE_STATUS_PORT_DISPLAY_NAME)
				.description(ENABLE_STATUS_PORT_DESCRIPTION)
				.optional());

		// An enum descriptor, so the allowed values come from Operator.LogLevel.
		descriptors.add(new JavaEnumPropertyDescriptor("logLevel", getPropertyClass(), Operator.LogLevel.class )
				.displayName(LOG_LEVEL_DISPLAY_NAME)
				.description(LOG_LEVEL_DESCRIPTION)
				.optional());


		// From here on, each descriptor is placed on the advanced tab.
		descriptors.add(new SBPropertyDescriptor("connectionTimeout", getPropertyClass())
				.displayName(CONNECTION_TIMEOUT_DISPLAY_NAME)
				.description(CONNECTION_TIMEOUT_DESCRIPTION)
				.optional()
				.setUIHints(UIHints.create()
						.setTab(TAB_ADVANCED)));


		descriptors.add(new SBPropertyDescriptor("autoReconnectAttempts", getPropertyClass())
				.displayName(AUTO_RECONNECT_ATTEMPTS_DISPLAY_NAME)
				.description(AUTO_RECONNECT_ATTEMPTS_DESCRIPTION)
				.optional()
				.setUIHints(UIHints.create()
						.setTab(TAB_ADVANCED)));
		
		descriptors.add(new SBPropertyDescriptor("autoReconnectMaxDelay", getPropertyClass())
				.displayName(AUTO_RECONNECT_MAX_DELAY_DISPLAY_NAME)
				.description(AUTO_RECONNECT_MAX_DELAY_DESCRIPTION)
				.optional()
				.setUIHints(UIHints.create()
						.setTab(TAB_ADVANCED)));
		
		descriptors.add(new SBPropertyDescriptor("notificationToken", getPropertyClass())
				.displayName(NOTIFICATION_TOKEN_DISPLAY_NAME)
				.description(NOTIFICATION_TOKEN_DESCRIPTION)
				.optional()
				.setUIHints(UIHints.create()
						.setTab(TAB_ADVANCED)));

		descriptors.add(new SBPropertyDescriptor("trustStoreFilePath", getPropertyClass())
				.displayName(TRUST_STORE_DISPLAY_NAME)
				.description(TRUST_STORE_DESCRIPTION)
				.optional()
				.setUIHints(UIHints.create()
						.setTab(TAB_ADVANCED)));

		// Placed on the advanced tab and masked, by chaining both hints on one UIHints object.
		descriptors.add(new SBPropertyDescriptor("trustStorePassword", getPropertyClass())
				.displayName(TRUST_STORE_PASSWORD_DISPLAY_NAME)
				.description(TRUST_STORE_PASSWORD_DESCRIPTION)
				.optional()
				.setUIHints(UIHints.create()
						.setTab(TAB_ADVANCED)
						.setMaskStringDisplay(true)));
		
		// A zero-length array argument lets toArray allocate an array of the right size.
		return descriptors.toArray(new SBPropertyDescriptor[0]);
	}
	
	
	/**
	 * Returns the operator class whose getters and setters the descriptors bind to.
	 */
	protected abstract Class<?> getPropertyClass();

}
