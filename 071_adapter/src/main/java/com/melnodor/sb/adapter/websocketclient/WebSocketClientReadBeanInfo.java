/*
 * Describes the editor-facing properties of the WebSocketClientRead operator: connection URI,
 * timeouts, data type, startup behaviour, the control and status port switches, SSL store settings
 * and log level. getPropertyDescriptorsChecked builds one descriptor per property. Each descriptor
 * binds a name constant to WebSocketClientRead and adds a display name, and where given, help
 * text, Advanced tab placement, masking or the optional flag. The constants are public so other
 * code can use the same property strings instead of repeating them.
 */
package com.melnodor.sb.adapter.websocketclient;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * Each property-name constant must name a bean property of WebSocketClientRead, because every
 * descriptor below is built against that class. The matching *_DISPLAY_NAME constant is only the
 * label shown to the user.
 */
public class WebSocketClientReadBeanInfo extends SBSimpleBeanInfo {

	//Connection settings
	public static final String URI_PROPERTY_NAME = "Uri";
	/**
	 * The label says "Default" because, per its description below, this URI is a fallback: it is
	 * used at startup or when an input tuple's URI field is null.
	 */
	public static final String URI_DISPLAY_NAME = "Default Uri";
	public static final String CONNECT_TIMEOUT_MS_PROPERTY_NAME = "connectTimeoutMS";
	public static final String CONNECT_TIMEOUT_MS_DISPLAY_NAME = "Connect Timeout (MS)";
	public static final String WRITE_TIMEOUT_MS_PROPERTY_NAME = "asyncWriteTimeoutMS";
	public static final String WRITE_TIMEOUT_MS_DISPLAY_NAME = "Write Timeout (MS)";
	public static final String IDLE_TIMEOUT_MS_PROPERTY_NAME = "idleTimeoutMS";
	public static final String IDLE_TIMEOUT_MS_DISPLAY_NAME = "Idle Timeout (MS)";
	public static final String DATA_TYPE_PROPERTY_NAME = "dataType";
	public static final String DATA_TYPE_DISPLAY_NAME = "Data Type";

	/**
	 * Connect At Startup depends on the Uri property, since the startup connection targets that
	 * default URI.
	 */
	public static final String CONNECT_AT_STARTUP_PROPERTY_NAME = "connectAtStartup";
	public static final String CONNECT_AT_STARTUP_DISPLAY_NAME = "Connect At Startup";

	//Enable ports
	public static final String ENABLE_CONTROL_PORT_PROPERTY_NAME = "enableControlPort";
	public static final String ENABLE_CONTROL_PORT_DISPLAY_NAME = "Enable Control Port";
	public static final String ENABLE_STATUS_PORT_PROPERTY_NAME = "enableStatusPort";
	public static final String ENABLE_STATUS_PORT_DISPLAY_NAME = "Enable Status Port";

	//SSL settings
	public static final String SSL_TRUST_ALL = "trustAllCertificates";
	/**
	 * The SSL_* names drop the _PROPERTY_NAME suffix used elsewhere but still serve as bean
	 * property names, each paired with a *_DISPLAY_NAME label.
	 */
	public static final String SSL_TRUST_ALL_DISPLAY_NAME = "Trust All Certificates";
	public static final String SSL_KEYSTORE_PATH = "sslKeyStorePath";
	public static final String SSL_KEYSTORE_PATH_DISPLAY_NAME = "SSL KeyStore Path";
	/**
	 * The keystore, key manager and truststore passwords are the only descriptors below that call
	 * mask().
	 */
	public static final String SSL_KEYSTORE_PWD = "sslKeyStorePassword";
	public static final String SSL_KEYSTORE_PWD_DISPLAY_NAME = "SSL KeyStore Password";
	public static final String SSL_KEYSTORE_MANAGER_PWD = "sslKeyStoreManagerPassword";
	public static final String SSL_KEYSTORE_MANAGER_PWD_DISPLAY_NAME = "SSL KeyStore Manager Password";
	public static final String SSL_TRUSTSTORE_PATH = "sslTrustStorePath";
	public static final String SSL_TRUSTSTORE_PATH_DISPLAY_NAME = "SSL TrustStore Path";
	public static final String SSL_TRUSTSTORE_PWD = "sslTrustStorePassword";
	public static final String SSL_TRUSTSTORE_PWD_DISPLAY_NAME = "SSL TrustStore Password";

	//Logging
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
	/**
	 * Log level is bound to the Operator.LogLevel enum in its descriptor, so its choices come from
	 * that enum's values.
	 */
	public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";

	//Tabs
	public static final String TAB_ADVANCED = "Advanced";

	/**
	 * Keeps no state: each call builds and returns a new array of fifteen descriptors.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {

		// Only the six SSL entries and the log level call optional(); the first eight entries, Uri
		// through Enable Status Port, do not. The two enum-backed entries take the enum class as a
		// third argument: data type uses WebSocketClientRead.ReadDataType and log level uses
		// Operator.LogLevel.
		final SBPropertyDescriptor descriptors[] =
			{	new SBPropertyDescriptor (URI_PROPERTY_NAME, WebSocketClientRead.class)
					.displayName(URI_DISPLAY_NAME).description("The default URI to be used if connect at startup is enabled or if the input tuples URI field is null."),
				new SBPropertyDescriptor (CONNECT_TIMEOUT_MS_PROPERTY_NAME, WebSocketClientRead.class)
					.displayName(CONNECT_TIMEOUT_MS_DISPLAY_NAME).description("The connection timeout in milliseconds.  A value of zero mean indefinite."),
				new SBPropertyDescriptor (WRITE_TIMEOUT_MS_PROPERTY_NAME, WebSocketClientRead.class)
					.displayName(WRITE_TIMEOUT_MS_DISPLAY_NAME).description("The amount of time before the system times out a write operation in milliseconds.  A value of zero mean indefinite."),
				new SBPropertyDescriptor (IDLE_TIMEOUT_MS_PROPERTY_NAME, WebSocketClientRead.class)
					.displayName(IDLE_TIMEOUT_MS_DISPLAY_NAME).description("The amount of time before the system times out a read operation in milliseconds.  A value of zero mean indefinite."),
				new JavaEnumPropertyDescriptor(DATA_TYPE_PROPERTY_NAME, WebSocketClientRead.class, WebSocketClientRead.ReadDataType.class).displayName(DATA_TYPE_DISPLAY_NAME).description("Type of data that is to be read and written, either String or Blob."),
				new SBPropertyDescriptor (CONNECT_AT_STARTUP_PROPERTY_NAME, WebSocketClientRead.class)
					.displayName(CONNECT_AT_STARTUP_DISPLAY_NAME).description("If enabled the adapter will try to connect to the default URI on startup."),
				new SBPropertyDescriptor (ENABLE_CONTROL_PORT_PROPERTY_NAME, WebSocketClientRead.class)
					.displayName(ENABLE_CONTROL_PORT_DISPLAY_NAME).description("If enabled the control port will be available for the end user to send in commands."),
				new SBPropertyDescriptor (ENABLE_STATUS_PORT_PROPERTY_NAME, WebSocketClientRead.class)
					.displayName(ENABLE_STATUS_PORT_DISPLAY_NAME).description("If enabled the status port will be available to output any status information."),
				new SBPropertyDescriptor (SSL_TRUST_ALL, WebSocketClientRead.class)
					.displayName(SSL_TRUST_ALL_DISPLAY_NAME).setUIHints(UIHints.create().setTab(TAB_ADVANCED)).optional(),
				new SBPropertyDescriptor (SSL_KEYSTORE_PATH, WebSocketClientRead.class)
					.displayName(SSL_KEYSTORE_PATH_DISPLAY_NAME).setUIHints(UIHints.create().setTab(TAB_ADVANCED)).optional(),
				new SBPropertyDescriptor (SSL_KEYSTORE_PWD, WebSocketClientRead.class)
					.displayName(SSL_KEYSTORE_PWD_DISPLAY_NAME).setUIHints(UIHints.create().setTab(TAB_ADVANCED)).mask().optional(),
				new SBPropertyDescriptor (SSL_KEYSTORE_MANAGER_PWD, WebSocketClientRead.class)
					.displayName(SSL_KEYSTORE_MANAGER_PWD_DISPLAY_NAME).setUIHints(UIHints.create().setTab(TAB_ADVANCED)).mask().optional(),
				new SBPropertyDescriptor (SSL_TRUSTSTORE_PATH, WebSocketClientRead.class)
					.displayName(SSL_TRUSTSTORE_PATH_DISPLAY_NAME).setUIHints(UIHints.create().setTab(TAB_ADVANCED)).optional(),
				new SBPropertyDescriptor (SSL_TRUSTSTORE_PWD, WebSocketClientRead.class)
					.displayName(SSL_TRUSTSTORE_PWD_DISPLAY_NAME).setUIHints(UIHints.create().setTab(TAB_ADVANCED)).mask().optional(),
				new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, WebSocketClientRead.class, Operator.LogLevel.class).displayName(LOG_LEVEL_DISPLAY_NAME).optional().description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value."),
			};

		return descriptors;
	}

}
