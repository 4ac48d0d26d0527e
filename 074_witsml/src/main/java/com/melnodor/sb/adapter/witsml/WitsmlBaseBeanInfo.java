package com.melnodor.sb.adapter.witsml;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

/**
 * BeanInfo for {@link WitsmlBase}.
 */
public abstract class WitsmlBaseBeanInfo extends SBSimpleBeanInfo
{
	
	/** Parameter display name value <code>{@value}</code> */
	public static final String SERVICE_URI_DISPLAY_NAME = "Service URI";
	
	/** Parameter description value <code>{@value}</code> */
	public static final String SERVICE_URI_DESCRIPTION = "The URI that points to the WITSML service endpoint.";
	
	/** Parameter name value <code>{@value}</code> */
	public static final String SERVICE_URI_PARAMETER_NAME = "serviceURI";
	
	/** Parameter display name value <code>{@value}</code> */
	public static final String ENABLE_AUTH_DISPLAY_NAME = "Enable Authentication";
	
	/** Parameter description value <code>{@value}</code> */
	public static final String ENABLE_AUTH_DESCRIPTION = "If enabled the adapter will use the given username and password to authenticate with the server.";
	
	/** Parameter name value <code>{@value}</code> */
	public static final String ENABLE_AUTH_PARAMETER_NAME = "enableAuthentication";
	
	/** Parameter display name value <code>{@value}</code> */
	public static final String USERNAME_DISPLAY_NAME = "Username";
	
	/** Parameter description value <code>{@value}</code> */
	public static final String USERNAME_DESCRIPTION = "If authentication is enabled this is the username that will be sent as part of the credentials.";
	
	/** Parameter name value <code>{@value}</code> */
	public static final String USERNAME_PARAMETER_NAME = "username";

	/** Parameter display name value <code>{@value}</code> */
	public static final String PASSWORD_DISPLAY_NAME = "Password";
	
	/** Parameter description value <code>{@value}</code> */
	public static final String PASSWORD_DESCRIPTION = "If authentication is enabled this is the password that will be sent as part of the credentials.";
	
	/** Parameter name value <code>{@value}</code> */
	public static final String PASSWORD_PARAMETER_NAME = "password";

	/** Parameter display name value <code>{@value}</code> */
	public static final String WITSML_VERSION_DISPLAY_NAME = "Witsml Version";
	
	/** Parameter description value <code>{@value}</code> */
	public static final String WITSML_VERSION_DESCRIPTION = "The witsml version to encode with.";
	
	/** Parameter name value <code>{@value}</code> */
	public static final String WITSML_VERSION_PARAMETER_NAME = "witsmlVersion";
	
	/** Parameter display name value <code>{@value}</code> */
	public static final String READ_TIMEOUT_MS_DISPLAY_NAME = "Read Timeout (ms)";
	
	/** Parameter description value <code>{@value}</code> */
	public static final String READ_TIMEOUT_MS_DESCRIPTION = "The number of milliseconds to allow to pass before failing on a read.";
	
	/** Parameter name value <code>{@value}</code> */
	public static final String READ_TIMEOUT_MS_PARAMETER_NAME = "readTimeoutMS";

	/** Parameter display name value <code>{@value}</code> */
	public static final String CONNECT_TIMEOUT_MS_DISPLAY_NAME = "Connect Timeout (ms)";
	
	/** Parameter description value <code>{@value}</code> */
	public static final String CONNECT_TIMEOUT_MS_DESCRIPTION = "The number of milliseconds to allow to pass before failing on a connection.";
	
	/** Parameter name value <code>{@value}</code> */
	public static final String CONNECT_TIMEOUT_MS_PARAMETER_NAME = "connectTimeoutMS";
	
	/** Parameter display name value <code>{@value}</code> */
	public static final String WITSML_DATE_FORMAT_DISPLAY_NAME = "WITSML Date Format";
	
	/** Parameter description value <code>{@value}</code> */
	public static final String WITSML_DATE_FORMAT_DESCRIPTION = "The date format used by the WITSML server.";
	
	/** Parameter name value <code>{@value}</code> */
	public static final String WITSML_DATE_FORMAT_PARAMETER_NAME = "witsmlDateFormat";

	/** Parameter display name value <code>{@value}</code> */
	public static final String ENABLE_STATUS_PORT_DISPLAY_NAME = "Enable Status Port";
	
	/** Parameter description value <code>{@value}</code> */
	public static final String ENABLE_STATUS_PORT_DESCRIPTION = "If enabled a status port will be available which will emit status tuples for various events of this operator.";
	
	/** Parameter name value <code>{@value}</code> */
	public static final String ENABLE_STATUS_PORT_PARAMETER_NAME = "enableStatusPort";

	/** Parameter display name value <code>{@value}</code> */
	public static final String INCLUDE_INPUT_IN_STATUS_DISPLAY_NAME = "Include Input Tuple In Status And Traces";
	
	/** Parameter description value <code>{@value}</code> */
	public static final String INCLUDE_INPUT_IN_STATUS_DESCRIPTION = "If enabled, status tuples and console messages will include the input tuple that triggered them.";
	
	/** Parameter name value <code>{@value}</code> */
	public static final String INCLUDE_INPUT_IN_STATUS_PARAMETER_NAME = "includeInputSchemaInStatus";
	
	/**
	 * Parameter display name value <code>{@value}</code>
	 */
	public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";

	/**
	 * Parameter description value <code>{@value}</code>
	 */
	public static final String LOG_LEVEL_DESCRIPTION = "Log level used by the operator. Operates independently of the top-level StreamBase log level value";

	/**
	 * Parameter name value <code>{@value}</code>
	 */
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

	/**
	 * Parameter display name value <code>{@value}</code>
	 */
	public static final String XML_LOG_LEVEL_DISPLAY_NAME = "XML Log Level";

	/**
	 * Parameter description value <code>{@value}</code>
	 */
	public static final String XML_LOG_LEVEL_DESCRIPTION = "Log level used by the operator when doing XML data conversions. Operates independently of the top-level StreamBase log level value";

	/**
	 * Parameter name value <code>{@value}</code>
	 */
	public static final String XML_LOG_LEVEL_PROPERTY_NAME = "xmlLogLevel";
	
	// PROXY Props
	/** Parameter tab value <code>{@value}</code> */
	public static final String TAB_PROXY = "Proxy";
	
	/** Parameter display name value <code>{@value}</code> */
	public static final String USE_PROXY_DISPLAY_NAME = "Use Proxy";
	
	/** Parameter description value <code>{@value}</code> */
	public static final String USE_PROXY_DESCRIPTION = "Use a proxy server to access the URL";
	
	/** Parameter name value <code>{@value}</code> */
	public static final String USE_PROXY_PARAMETER_NAME = "useProxy";

	/** Parameter display name value <code>{@value}</code> */
	public static final String PROXY_HOST_DISPLAY_NAME = "Proxy Host";
	
	/** Parameter description value <code>{@value}</code> */
	public static final String PROXY_HOST_DESCRIPTION = "Proxy server host name or IP address";
	
	/** Parameter name value <code>{@value}</code> */
	public static final String PROXY_HOST_PARAMETER_NAME = "proxyHost";

	/** Parameter display name value <code>{@value}</code> */
	public static final String PROXY_PORT_DISPLAY_NAME = "Proxy Port";
	
	/** Parameter description value <code>{@value}</code> */
	public static final String PROXY_PORT_DESCRIPTION = "Proxy server port number";
	
	/** Parameter name value <code>{@value}</code> */
	public static final String PROXY_PORT_PARAMETER_NAME = "proxyPort";
	
	/** Proxy Property Name <code>{@value}</code> */
	public static final String PROXY_USER_DISPLAY_NAME = "Proxy User";
	
	/** Proxy Property Description <code>{@value}</code> */
	public static final String PROXY_USER_DESCRIPTION = "The username to use with the proxy if required";
	
	/** Proxy Property Name <code>{@value}</code> */
	public static final String PROXY_USER_PROPERTY_NAME = "proxyUser";
	
	/** Proxy Property Name <code>{@value}</code> */
	public static final String PROXY_PASS_DISPLAY_NAME = "Proxy Password";
	
	/** Proxy Property Description <code>{@value}</code> */
	public static final String PROXY_PASS_DESCRIPTION = "The password to use with the proxy if required";
	
	/** Proxy Property Name <code>{@value}</code> */
	public static final String PROXY_PASS_PROPERTY_NAME = "proxyPass";
	
	/**
	 * Defines the properties for the connection to the WITSML Service
	 * 
	 * @param p
	 *            Property list to add the parameters to
	 * @param wrapperPropertyClass
	 *            Class that defines the parent property class type, will be the actual operator in most cases
	 * @throws IntrospectionException if an exception happens in introspection
	 */
	protected void addConnectionProperties(List<SBPropertyDescriptor> p, Class<?> wrapperPropertyClass) throws IntrospectionException
	{
		// Every connection parameter is optional. Each name is resolved against
		// wrapperPropertyClass, so renaming a constant also means renaming the operator's matching
		// property.
		p.add(new SBPropertyDescriptor(WitsmlBaseBeanInfo.SERVICE_URI_PARAMETER_NAME, wrapperPropertyClass)
				.displayName(WitsmlBaseBeanInfo.SERVICE_URI_DISPLAY_NAME)
				.description(WitsmlBaseBeanInfo.SERVICE_URI_DESCRIPTION)
				.optional());
		p.add(new SBPropertyDescriptor(WitsmlBaseBeanInfo.ENABLE_AUTH_PARAMETER_NAME, wrapperPropertyClass)
				.displayName(WitsmlBaseBeanInfo.ENABLE_AUTH_DISPLAY_NAME)
				.description(WitsmlBaseBeanInfo.ENABLE_AUTH_DESCRIPTION)
				.optional());
		
		// The three leading spaces indent Username under Enable Authentication so it reads as
		// dependent on that setting.
		p.add(new SBPropertyDescriptor(WitsmlBaseBeanInfo.USERNAME_PARAMETER_NAME, wrapperPropertyClass)
				.displayName("   " + WitsmlBaseBeanInfo.USERNAME_DISPLAY_NAME)
				.description(WitsmlBaseBeanInfo.USERNAME_DESCRIPTION)
				.optional());
		// Password uses the same indent and is shown masked in the property editor.
		p.add(new SBPropertyDescriptor(WitsmlBaseBeanInfo.PASSWORD_PARAMETER_NAME, wrapperPropertyClass)
				.displayName("   " + WitsmlBaseBeanInfo.PASSWORD_DISPLAY_NAME)
				.description(WitsmlBaseBeanInfo.PASSWORD_DESCRIPTION)
				.optional()
				.setUIHints(UIHints.create().setMaskStringDisplay(true)));
		
		// The editor offers the WITSMLVersion enum constants as the choices for this parameter.
		p.add(new JavaEnumPropertyDescriptor(WITSML_VERSION_PARAMETER_NAME, wrapperPropertyClass, WitsmlBase.WITSMLVersion.class)
				.displayName(WITSML_VERSION_DISPLAY_NAME)
				.description(WITSML_VERSION_DESCRIPTION)
				.optional());

		p.add(new SBPropertyDescriptor(WitsmlBaseBeanInfo.READ_TIMEOUT_MS_PARAMETER_NAME, wrapperPropertyClass)
				.displayName(WitsmlBaseBeanInfo.READ_TIMEOUT_MS_DISPLAY_NAME)
				.description(WitsmlBaseBeanInfo.READ_TIMEOUT_MS_DESCRIPTION)
				.optional()
				.setUIHints(UIHints.create().setMaskStringDisplay(false)));
		
		p.add(new SBPropertyDescriptor(WitsmlBaseBeanInfo.CONNECT_TIMEOUT_MS_PARAMETER_NAME, wrapperPropertyClass)
				.displayName(WitsmlBaseBeanInfo.CONNECT_TIMEOUT_MS_DISPLAY_NAME)
				.description(WitsmlBaseBeanInfo.CONNECT_TIMEOUT_MS_DESCRIPTION)
				.optional()
				.setUIHints(UIHints.create().setMaskStringDisplay(false)));
		
		// The date format entered here is the one the server uses; WitsmlInputBase passes a format
		// string to XMLTupleConverter when building its converter.
		p.add(new SBPropertyDescriptor(WitsmlBaseBeanInfo.WITSML_DATE_FORMAT_PARAMETER_NAME, wrapperPropertyClass)
				.displayName(WitsmlBaseBeanInfo.WITSML_DATE_FORMAT_DISPLAY_NAME)
				.description(WitsmlBaseBeanInfo.WITSML_DATE_FORMAT_DESCRIPTION)
				.optional());
		
		// Proxy information
		p.add(new SBPropertyDescriptor(WitsmlBaseBeanInfo.USE_PROXY_PARAMETER_NAME, wrapperPropertyClass)
				.displayName(WitsmlBaseBeanInfo.USE_PROXY_DISPLAY_NAME)
				.description(WitsmlBaseBeanInfo.USE_PROXY_DESCRIPTION)
				.setUIHints(UIHints.create().setTab(WitsmlBaseBeanInfo.TAB_PROXY))
				.optional());
		
		p.add(new SBPropertyDescriptor(WitsmlBaseBeanInfo.PROXY_HOST_PARAMETER_NAME, wrapperPropertyClass)
				.displayName(WitsmlBaseBeanInfo.PROXY_HOST_DISPLAY_NAME)
				.description(WitsmlBaseBeanInfo.PROXY_HOST_DESCRIPTION)
				.setUIHints(UIHints.create().setTab(WitsmlBaseBeanInfo.TAB_PROXY))
				.optional());
		
		p.add(new SBPropertyDescriptor(WitsmlBaseBeanInfo.PROXY_PORT_PARAMETER_NAME, wrapperPropertyClass)
				.displayName(WitsmlBaseBeanInfo.PROXY_PORT_DISPLAY_NAME)
				.description(WitsmlBaseBeanInfo.PROXY_PORT_DESCRIPTION)
				.setUIHints(UIHints.create().setTab(WitsmlBaseBeanInfo.TAB_PROXY))
				.optional());
		
		p.add(new SBPropertyDescriptor(PROXY_USER_PROPERTY_NAME, wrapperPropertyClass)
				.displayName(PROXY_USER_DISPLAY_NAME)
				.description(PROXY_USER_DESCRIPTION)
				.setUIHints(UIHints.create().setTab(WitsmlBaseBeanInfo.TAB_PROXY))
				.optional());

		p.add(new SBPropertyDescriptor(PROXY_PASS_PROPERTY_NAME, wrapperPropertyClass)
				.displayName(PROXY_PASS_DISPLAY_NAME)
				.description(PROXY_PASS_DESCRIPTION)
				.setUIHints(UIHints.create().setTab(WitsmlBaseBeanInfo.TAB_PROXY))
				.optional());
	}
	
	/**
	 * Add the status port property.
	 * 
	 * @param p
	 *            Property list to add the parameters to
	 * @param wrapperPropertyClass
	 *            Class that defines the parent property class type, will be the actual operator in most cases
	 * @throws IntrospectionException if an exception happens in introspection
	 */
	protected void addStatusPortProperty(List<SBPropertyDescriptor> p, Class<?> wrapperPropertyClass) throws IntrospectionException
	{
		// Enabling this property changes the port layout. WitsmlInputBase then reports two output
		// ports, with status on port 1, and WitsmlInputBaseBeanInfo locates this descriptor by
		// name to place its own properties before it.
		p.add(new SBPropertyDescriptor(WitsmlBaseBeanInfo.ENABLE_STATUS_PORT_PARAMETER_NAME, wrapperPropertyClass)
				.displayName(WitsmlBaseBeanInfo.ENABLE_STATUS_PORT_DISPLAY_NAME)
				.description(WitsmlBaseBeanInfo.ENABLE_STATUS_PORT_DESCRIPTION).optional());
	}

	/**
	 * Adds the include-input-in-status and log level properties.
	 */
	protected void addLogLevelProperty(List<SBPropertyDescriptor> p, Class<?> wrapperPropertyClass) throws IntrospectionException
	{
		// Controls whether status tuples and console messages carry the triggering input tuple, as
		// in the error branch of ServerCapabilities.performSOAPAction.
		p.add(new SBPropertyDescriptor(WitsmlBaseBeanInfo.INCLUDE_INPUT_IN_STATUS_PARAMETER_NAME, wrapperPropertyClass)
				.displayName(WitsmlBaseBeanInfo.INCLUDE_INPUT_IN_STATUS_DISPLAY_NAME)
				.description(WitsmlBaseBeanInfo.INCLUDE_INPUT_IN_STATUS_DESCRIPTION).optional());

		// This operator log level is set independently of the server-wide log level.
		p.add(new JavaEnumPropertyDescriptor(WitsmlBaseBeanInfo.LOG_LEVEL_PROPERTY_NAME, wrapperPropertyClass,
				Operator.LogLevel.class).displayName(WitsmlBaseBeanInfo.LOG_LEVEL_DISPLAY_NAME).description(
				WitsmlBaseBeanInfo.LOG_LEVEL_DESCRIPTION).optional());
	}
	
	/**
	 * Adds the XML conversion log level property.
	 */
	protected void addXMLLogLevelProperty(List<SBPropertyDescriptor> p, Class<?> wrapperPropertyClass) throws IntrospectionException
	{
		// This separate level applies only to XML data conversion logging, so conversion detail
		// can be raised without raising general logging.
		p.add(new JavaEnumPropertyDescriptor(WitsmlBaseBeanInfo.XML_LOG_LEVEL_PROPERTY_NAME, wrapperPropertyClass,
				Operator.LogLevel.class).displayName(WitsmlBaseBeanInfo.XML_LOG_LEVEL_DISPLAY_NAME).description(
				WitsmlBaseBeanInfo.XML_LOG_LEVEL_DESCRIPTION).optional());
	}
	
	/**
	 * @return the top-level operator class
	 */
	protected abstract Class<?> getPropertyClass();

	/**
	 * Define properties shown in property tool for this operator. This includes WITSML Version, Service URI, Login Information
	 * and Log Level.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
	{
		// The order of these calls is the order shown in the property tool.
		// WitsmlInputBaseBeanInfo relies on addStatusPortProperty having run, since it inserts its
		// properties in front of the status-port descriptor.
		List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();
		addConnectionProperties(p, getPropertyClass());
		addStatusPortProperty(p, getPropertyClass());
		addLogLevelProperty(p, getPropertyClass());
		addXMLLogLevelProperty(p, getPropertyClass());
		// The descriptors are returned as an array in insertion order.
		return p.toArray(new SBPropertyDescriptor[] {});
	}
}
