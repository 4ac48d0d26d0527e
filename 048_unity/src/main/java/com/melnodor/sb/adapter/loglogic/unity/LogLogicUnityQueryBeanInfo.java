/*
 * Describes the configurable properties of the LogLogicUnityQuery operator as a list of
 * SBPropertyDescriptor objects. getPropertyDescriptorsChecked builds one descriptor per property
 * and binds each to the class returned by getPropertyClass, using a property name, display name
 * and description from the constants above it. Connection-related properties carry UI hints that
 * place them on the shared Connection tab, and the password is shown masked. The returned array
 * keeps the order in which the descriptors are added.
 */
package com.melnodor.sb.adapter.loglogic.unity;

import com.melnodor.sb.adapter.loglogic.unity.common.LogLogicUnityCommon;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

/**
 * Property metadata for the operator; each property is described by a display name, a description
 * and a property name that is passed to a descriptor.
 */
public class LogLogicUnityQueryBeanInfo extends SBSimpleBeanInfo {

	// Adapter property descriptions
	public static final String URL_DISPLAY_NAME = "URL";
	/**
	 * Display names and descriptions are text shown to the user; only the PROPERTY_NAME constants
	 * name the bound property, so renaming one of those changes which property the descriptor
	 * refers to.
	 */
	public static final String URL_DESCRIPTION = "The url endpoint to the Log Logic server";
	public static final String URL_PROPERTY_NAME = "url";

	public static final String CONNECT_TIMEOUT_DISPLAY_NAME = "Connect Timeout";
	public static final String CONNECT_TIMEOUT_DESCRIPTION = "Sets a specified timeout value, in milliseconds, to be used when opening. A timeout of zero is interpreted as an infinite timeout.";
	/**
	 * Property names are used exactly as written here, including their mixed capitalisation, so
	 * they must keep matching the names the operator class exposes.
	 */
	public static final String CONNECT_TIMEOUT_PROPERTY_NAME = "ConnectTimeout";

	public static final String READ_TIMEOUT_DISPLAY_NAME = "Read Timeout";
	public static final String READ_TIMEOUT_DESCRIPTION = "Sets a specified timeout value, in milliseconds, to be used when reading. A timeout of zero is interpreted as an infinite timeout.";
	public static final String READ_TIMEOUT_PROPERTY_NAME = "ReadTimeout";

	public static final String USE_PROXY_DISPLAY_NAME = "Use Proxy";
	public static final String USE_PROXY_DESCRIPTION = "Use a proxy server to access the URL";
	public static final String USE_PROXY_PROPERTY_NAME = "UseProxy";

	public static final String PROXY_HOST_DISPLAY_NAME = "Proxy Host";
	public static final String PROXY_HOST_DESCRIPTION = "Proxy server host name or IP address";
	public static final String PROXY_HOST_PROPERTY_NAME = "ProxyHost";

	public static final String PROXY_PORT_DISPLAY_NAME = "Proxy Port";
	public static final String PROXY_PORT_DESCRIPTION = "Proxy server port number";
	public static final String PROXY_PORT_PROPERTY_NAME = "ProxyPort";

	public static final String IGNORE_CERTIFICATE_ERRORS_DISPLAY_NAME = "Ignore Certificate Errors";
	public static final String IGNORE_CERTIFICATE_ERRORS_DESCRIPTION = "If enabled any errors produced by invalid SSL certificates will be ignored and the website will be processed as normal.  Warning! This can lead to man in the middle attacks.";
	public static final String IGNORE_CERTIFICATE_ERRORS_PROPERTY_NAME = "IgnoreCertificateErrors";

	public static final String AUTHENTICATION_DISPLAY_NAME = "Authentication";
	public static final String AUTHENTICATION_DESCRIPTION = "The type of authentication used when doing a request to the service.";
	public static final String AUTHENTICATION_PROPERTY_NAME = "Authentication";

	public static final String USERNAME_DISPLAY_NAME = "Username";
	public static final String USERNAME_DESCRIPTION = "The username to send when authentiation requires it.";
	public static final String USERNAME_PROPERTY_NAME = "Username";

	public static final String PASSWORD_DISPLAY_NAME = "Password";
	public static final String PASSWORD_DESCRIPTION = "The password to send when authentiation requires it.";
	public static final String PASSWORD_PROPERTY_NAME = "Password";

	public static final String POLL_INTERVAL_DISPLAY_NAME = "Poll Interval (ms)";
	public static final String POLL_INTERVAL_DESCRIPTION = "The number of milliseconds to wait between polling "
			+ "for new records of each query.  "
			+ "This option is used when the control tuple requests pollUntilComplete.";	
	/**
	 * The property name carries the unit, matching the display name, which also says the value is
	 * in milliseconds.
	 */
	public static final String POLL_INTERVAL_PROPERTY_NAME = "pollIntervalMS";

	public static final String ENABLE_PASS_THROUGH_FIELDS_DISPLAY_NAME = "Enable Pass Through Fields";
	public static final String ENABLE_PASS_THROUGH_FIELDS_DESCRIPTION = "If enabled fields of the incoming control tuple to be copied to the outgoing data tuple.";
	public static final String ENABLE_PASS_THROUGH_FIELDS_PROPERTY_NAME = "enablePassThroughFields";

	public static final String ENABLE_STATUS_PORT_DISPLAY_NAME = "Enable Status Port";
	public static final String ENABLE_STATUS_PORT_DESCRIPTION = "If enabled the status port will output related information to "
			+ "the input tuple commands and operations of the adapter.  For instance if the query command is entered a "
			+ "status message will be output with the action 'Query Started' and its action will be the query Id.";
	public static final String ENABLE_STATUS_PORT_PROPERTY_NAME = "enableStatusPort";

	public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
	public static final String LOG_LEVEL_DESCRIPTION = "Log level used by the operator. Operates independently of the top-level StreamBase log level value";
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

	/**
	 * Tab label shared by the UI hints of every connection descriptor, so changing it moves all of
	 * them together.
	 */
	public static final String CONNECTION_TAB_NAME = "Connection";
	

	public static final String QUERY_RESULTS_SCHEMA_DISPLAY_NAME = "Query Result Schema";
	public static final String QUERY_RESULTS_SCHEMA_DESCRIPTION = "The schema of the query result";
	public static final String QUERY_RESULTS_SCHEMA_PROPERTY_NAME = "queryResultsSchema";
	/**
	 * Every descriptor in getPropertyDescriptorsChecked is bound to the class returned here.
	 */
	protected Class<?> getPropertyClass() {
		return LogLogicUnityQuery.class;
	}

	/**
	 * Builds the descriptors in display order; any IntrospectionException raised while creating a
	 * descriptor is passed on to the caller.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
		// Descriptors are appended in sequence, and the list is copied to an array at the end, so
		// the order of the add calls is the order returned.
		List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();
		SBPropertyDescriptor d ;
		// URL and poll interval get no UI hints and are not marked optional, unlike the connection
		// settings that follow.
		d = 
		new SBPropertyDescriptor(URL_PROPERTY_NAME, getPropertyClass())
        .displayName(URL_DISPLAY_NAME)
        .description(URL_DESCRIPTION);
		p.add(d);

		d = new SBPropertyDescriptor(POLL_INTERVAL_PROPERTY_NAME, getPropertyClass())
        .displayName(POLL_INTERVAL_DISPLAY_NAME)
        .description(POLL_INTERVAL_DESCRIPTION);
		p.add(d);


		// The timeout descriptors only place the values on the Connection tab; nothing in this
		// class enforces a range on them.
		d = new SBPropertyDescriptor(CONNECT_TIMEOUT_PROPERTY_NAME, getPropertyClass())
        .setUIHints(UIHints.create()
        		.setTab(CONNECTION_TAB_NAME))
        .displayName(CONNECT_TIMEOUT_DISPLAY_NAME)
        .description(CONNECT_TIMEOUT_DESCRIPTION)
        .optional();

		p.add(d);

			d = new SBPropertyDescriptor(READ_TIMEOUT_PROPERTY_NAME, getPropertyClass())
	        .setUIHints(UIHints.create()
	        		.setTab(CONNECTION_TAB_NAME))
	        .displayName(READ_TIMEOUT_DISPLAY_NAME)
	        .description(READ_TIMEOUT_DESCRIPTION)
	        .optional();
			p.add(d);



		// The proxy switch precedes the proxy host and port, which are listed directly after it.
		d = new SBPropertyDescriptor(USE_PROXY_PROPERTY_NAME, getPropertyClass())
        	.setUIHints(UIHints.create()
        		.setTab(CONNECTION_TAB_NAME))
        	.displayName(USE_PROXY_DISPLAY_NAME)
        	.description(USE_PROXY_DESCRIPTION)
        	.optional();
		p.add(d);
		

		// Leading spaces in the display name offset the proxy host and port labels from the Use
		// Proxy label above them.
		d = new SBPropertyDescriptor(PROXY_HOST_PROPERTY_NAME, getPropertyClass())
		.setUIHints(UIHints.create()
				.setTab(CONNECTION_TAB_NAME))
		.displayName("    " + PROXY_HOST_DISPLAY_NAME)
		.description(PROXY_HOST_DESCRIPTION)
		.optional();
		p.add(d);

		d = new SBPropertyDescriptor(PROXY_PORT_PROPERTY_NAME, getPropertyClass())
	        .setUIHints(UIHints.create()
	        		.setTab(CONNECTION_TAB_NAME))
	        .displayName("    " + PROXY_PORT_DISPLAY_NAME)
	        .description(PROXY_PORT_DESCRIPTION )
	        .optional();			
		p.add(d);
		// Optional boolean switch placed on the Connection tab alongside the proxy settings.
		d = new SBPropertyDescriptor(IGNORE_CERTIFICATE_ERRORS_PROPERTY_NAME, getPropertyClass())
		.setUIHints(UIHints.create()
				.setTab(CONNECTION_TAB_NAME))
		.displayName(IGNORE_CERTIFICATE_ERRORS_DISPLAY_NAME)
		.description(IGNORE_CERTIFICATE_ERRORS_DESCRIPTION )
		.optional();			
		p.add(d);
		// An enum descriptor whose choices come from AuthenticationTypeEnum; unlike the other
		// connection settings it is not marked optional.
		d = new JavaEnumPropertyDescriptor(AUTHENTICATION_PROPERTY_NAME, getPropertyClass(), LogLogicUnityCommon.AuthenticationTypeEnum.class)
				.setUIHints(UIHints.create()
		        	.setTab(CONNECTION_TAB_NAME))
		        	.displayName(AUTHENTICATION_DISPLAY_NAME)
		        	.description(AUTHENTICATION_DESCRIPTION );
		p.add(d);	

		// Username and password labels are prefixed with three spaces, so they sit under
		// Authentication.
		d = new SBPropertyDescriptor(USERNAME_PROPERTY_NAME, getPropertyClass())
        .setUIHints(UIHints.create()
        		.setTab(CONNECTION_TAB_NAME))
        .displayName("   " + USERNAME_DISPLAY_NAME)
        .description(USERNAME_DESCRIPTION)
        .optional();			
		p.add(d);
		// The mask hint makes the password display hidden; it is placed on the same tab as the
		// other credentials.
		d = new SBPropertyDescriptor(PASSWORD_PROPERTY_NAME, getPropertyClass())
        .setUIHints(
        	UIHints.create()
        		.setMaskStringDisplay(true)
        		.setTab(CONNECTION_TAB_NAME))
        .displayName("   " + PASSWORD_DISPLAY_NAME)
        .description(PASSWORD_DESCRIPTION)
        .optional();			
		p.add(d);
		// The result schema has no UI hints and is not marked optional.
		d = new SBPropertyDescriptor(QUERY_RESULTS_SCHEMA_PROPERTY_NAME, getPropertyClass())
        .displayName(QUERY_RESULTS_SCHEMA_DISPLAY_NAME)
        .description(QUERY_RESULTS_SCHEMA_DESCRIPTION);			
		p.add(d);
		d = new SBPropertyDescriptor(ENABLE_PASS_THROUGH_FIELDS_PROPERTY_NAME, getPropertyClass())
        .displayName(ENABLE_PASS_THROUGH_FIELDS_DISPLAY_NAME)
        .description(ENABLE_PASS_THROUGH_FIELDS_DESCRIPTION)
        .optional();			
		p.add(d);
		d = new SBPropertyDescriptor(ENABLE_STATUS_PORT_PROPERTY_NAME, getPropertyClass())
        .displayName(ENABLE_STATUS_PORT_DISPLAY_NAME)
        .description(ENABLE_STATUS_PORT_DESCRIPTION)
        .optional();
		p.add(d);		
		// An enum descriptor whose choices come from Operator.LogLevel.
		d = new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, getPropertyClass(), Operator.LogLevel.class)
			.displayName(LOG_LEVEL_DISPLAY_NAME)
			.description(LOG_LEVEL_DESCRIPTION)
			.optional();
		p.add(d);	
		// Passing a presized array lets toArray fill that same array, so data holds every
		// descriptor in list order.
		SBPropertyDescriptor[] data = new SBPropertyDescriptor[p.size()];
		data = p.toArray(data);
		return data;

	}

}
