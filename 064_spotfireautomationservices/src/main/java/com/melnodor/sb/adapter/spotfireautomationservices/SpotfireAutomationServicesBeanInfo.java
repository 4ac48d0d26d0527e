/*
 * Describes every configurable property of the SpotfireAutomationServices operator as a descriptor
 * that its property editor can show. Each descriptor ties a property name to that operator class
 * and adds a label, help text, a tab, whether the property is optional and, for enum-valued
 * settings, the enum that supplies the choices. The public name constants are the shared keys:
 * this class builds descriptors from them, and other code can use the same constants to refer to
 * each setting.
 */
package com.melnodor.sb.adapter.spotfireautomationservices;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * Bean info for SpotfireAutomationServices, built on SBSimpleBeanInfo, whose hook method returns
 * the descriptor list.
 */
public class SpotfireAutomationServicesBeanInfo extends SBSimpleBeanInfo {

	/**
	 * Connection settings shown on the Connection tab: the base URL, certificate checking, the
	 * connect timeout in milliseconds (0 disables it), the authentication enum, and the
	 * credentials that authentication uses.
	 */
	public static final String SPOTFIRE_URL_PROPERTY_NAME = "SpotfireURL";
	public static final String IGNORE_CERTIFICATE_ERRORS_PROPERTY_NAME = "IgnoreCertificateErrors";
	public static final String SPOTFIRE_TIMEOUT_PROPERTY_NAME = "ConnectionTimeout";
	public static final String SPOTFIRE_AUTHENTICATION_PROPERTY_NAME = "Authentication";
	public static final String SPOTFIRE_USERNAME_PROPERTY_NAME = "Username";
	public static final String SPOTFIRE_PASSWORD_PROPERTY_NAME = "Password";

	/**
	 * Client credentials, also on the Connection tab; the secret is set to display masked, as the
	 * password is.
	 */
	public static final String CLIENT_ID_PROPERTY_NAME = "ClientId";
	public static final String CLIENT_SECRET_PROPERTY_NAME = "ClientSecret";

	/**
	 * Proxy settings; the host and port labels carry extra leading spaces, which indents them
	 * under Use Proxy in the editor.
	 */
	public static final String USE_PROXY_PROPERTY_NAME = "UseProxy";
	public static final String PROXY_HOST_PROPERTY_NAME = "ProxyHost";
	public static final String PROXY_PORT_PROPERTY_NAME = "ProxyPort";

	/**
	 * Service Type chooses the automation service through an enum. Execute Timeout is in
	 * milliseconds, and the finished status code is the status value that marks an execution job
	 * as done.
	 */
	public static final String SERVICE_TYPE_PROPERTY_NAME = "ServiceType";
	public static final String EXECUTE_TIMEOUT_PROPERTY_NAME = "ExecuteTimeout";
	public static final String EXECUTE_FINISHED_STATUS_CODE_PROPERTY_NAME = "ExecuteFinishedStatusCode";

	/**
	 * Job Source is an enum that selects how the job XML is loaded. Job File Name uses a
	 * resource-file descriptor and Job XML a 20-line text field. All three job inputs other than
	 * Job Source are marked optional here.
	 */
	public static final String JOB_SOURCE_PROPERTY_NAME = "JobSource";
	public static final String JOB_CONTENT_TYPE_PROPERTY_NAME = "jobContentType";
	public static final String JOB_XML_PROPERTY_NAME = "JobXML";
	public static final String JOB_FILENAME_PROPERTY_NAME = "JobFileName";

	/**
	 * Library Source is a required enum; its value (an id or a path) is a separate optional
	 * string.
	 */
	public static final String LIBRARY_SOURCE_PROPERTY_NAME = "LibrarySource";
	public static final String LIBRARY_SOURCE_VALUE_PROPERTY_NAME = "LibrarySourceValue";

	/**
	 * Job Id is used for status check requests and is flagged deprecated in its descriptor.
	 */
	public static final String JOB_ID_PROPERTY_NAME = "JobId";

	/**
	 * Log level, taken from the operator's LogLevel enum, works independently of the top-level log
	 * level and has no tab set.
	 */
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

	/**
	 * Pre-7.5 compatibility switch, marked optional and deprecated and placed on no tab.
	 */
	public static final String OLD_VERSION_PROPERTY_NAME = "oldVersion";

	/**
	 * Tab names used in the UI hints; each descriptor that calls setTab with one of these is
	 * grouped under that tab.
	 */
	public static final String CONNECTION_TAB_NAME = "Connection";

	public static final String SPOTFIRE_TAB_NAME = "Spotfire Service";

	/**
	 * Selects the Automation Services API version enum. Per its help text, V0.1 targets Spotfire
	 * 7.4 and below, V0.2 targets 7.12 and below, and 1.0 targets 7.13 and up.
	 */
	public static final String API_VERSION_PROPERTY_NAME = "apiVersion";


	/**
	 * Builds the full descriptor list each time it is called. An IntrospectionException raised
	 * while a descriptor is being created for a name and class propagates to the caller, so every
	 * name constant used here has to resolve as a property of SpotfireAutomationServices.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
		throws IntrospectionException {

		// Each entry chains builder calls that return the descriptor, so label, help text, tab and
		// flags are set inline. The four enum selectors for Authentication, Service Type, Library
		// Source and Job Source are the only entries not marked optional. Client Secret and
		// Password turn on masked string display. Log Level, Previous Version Compatibility and
		// API Version set no tab. When adding a property, declare a name constant, add a
		// descriptor here and choose its tab.
		SBPropertyDescriptor p[] = {
				new SBPropertyDescriptor(SPOTFIRE_URL_PROPERTY_NAME,
						SpotfireAutomationServices.class)
				.setUIHints(UIHints.create().setTab(CONNECTION_TAB_NAME))
						.displayName("Spotfire URL")
						.description("The base HTTP URL to send the requests to.")
						.optional(),

				new SBPropertyDescriptor(
						IGNORE_CERTIFICATE_ERRORS_PROPERTY_NAME,
						SpotfireAutomationServices.class)
				.setUIHints(UIHints.create().setTab(CONNECTION_TAB_NAME))
						.displayName("Ignore certificate errors")
						.description("If enabled any errors produced by invalid SSL certificates will be ignored and the website will be processed as normal.  Warning! This can lead to man in the middle attacks.")
						.optional(),

				new SBPropertyDescriptor(SPOTFIRE_TIMEOUT_PROPERTY_NAME,
						SpotfireAutomationServices.class)
				.setUIHints(UIHints.create().setTab(CONNECTION_TAB_NAME))
						.displayName("Connection Timeout")
						.description("The time in milliseconds to wait until the operation aborts due to a timeout.  Set to 0 to disable the timeout.")
						.optional(),
				new SBPropertyDescriptor(CLIENT_ID_PROPERTY_NAME,
						SpotfireAutomationServices.class)
				.setUIHints(UIHints.create().setTab(CONNECTION_TAB_NAME))
						.displayName("Client Id")
						.description("The client id to use when connecting.")
						.optional(),
				new SBPropertyDescriptor(CLIENT_SECRET_PROPERTY_NAME,
						SpotfireAutomationServices.class)
				.setUIHints(UIHints.create().setTab(CONNECTION_TAB_NAME).setMaskStringDisplay(true))
						.displayName("Client Secret")
						.description("The client secret to use when connecting.")
						.optional(),
				new JavaEnumPropertyDescriptor(SPOTFIRE_AUTHENTICATION_PROPERTY_NAME,
						SpotfireAutomationServices.class,
						SpotfireAutomationServices.AuthenticationType.class)
				.displayName("Authentication")
				.setUIHints(UIHints.create().setTab(CONNECTION_TAB_NAME))
						.description("The type of authentication used when doing a request to the service."),

				new SBPropertyDescriptor(
						SPOTFIRE_USERNAME_PROPERTY_NAME,
						SpotfireAutomationServices.class)
				.setUIHints(UIHints.create().setTab(CONNECTION_TAB_NAME))
						.displayName("   Username")
						.description("The username to send when authentiation requires it.  This should also include the domain for windows authentication.")
						.optional(),

				new SBPropertyDescriptor(
						SPOTFIRE_PASSWORD_PROPERTY_NAME,
						SpotfireAutomationServices.class)
				.setUIHints(UIHints.create().setTab(CONNECTION_TAB_NAME).setMaskStringDisplay(true))
						.displayName("   Password")
						.description("The password to send when authentiation requires it.")
						.optional(),

				new SBPropertyDescriptor(
						USE_PROXY_PROPERTY_NAME,
						SpotfireAutomationServices.class)
				.setUIHints(UIHints.create().setTab(CONNECTION_TAB_NAME))
						.displayName("Use Proxy")
						.description("Use a proxy server to access the URL")
						.optional(),

				new SBPropertyDescriptor(
						PROXY_HOST_PROPERTY_NAME,
						SpotfireAutomationServices.class)
				.setUIHints(UIHints.create().setTab(CONNECTION_TAB_NAME))
						.displayName("    Proxy Host")
						.description("Proxy server host name or IP address")
						.optional(),

				new SBPropertyDescriptor(
						PROXY_PORT_PROPERTY_NAME,
						SpotfireAutomationServices.class)
				.setUIHints(UIHints.create().setTab(CONNECTION_TAB_NAME))
						.displayName("    Proxy Port")
						.description("Proxy server port number")
						.optional(),

				new JavaEnumPropertyDescriptor(SERVICE_TYPE_PROPERTY_NAME,
						SpotfireAutomationServices.class,
						SpotfireAutomationServices.ServiceType.class)
				.setUIHints(UIHints.create().setTab(SPOTFIRE_TAB_NAME))
						.displayName("Service Type")
						.description("The type of automation service you will call."),

				new SBPropertyDescriptor(EXECUTE_TIMEOUT_PROPERTY_NAME,
						SpotfireAutomationServices.class)
				.setUIHints(UIHints.create().setTab(SPOTFIRE_TAB_NAME))
						.displayName("Execute Timeout MS")
						.optional()
						.description("The time in MS to wait for a job execution to finish."),
				new SBPropertyDescriptor(EXECUTE_FINISHED_STATUS_CODE_PROPERTY_NAME,
						SpotfireAutomationServices.class)
				.setUIHints(UIHints.create().setTab(SPOTFIRE_TAB_NAME))
						.displayName("Execute Finished Status")
						.optional()
						.description("The status result that will determine if an execution job has finished."),


				new SBPropertyDescriptor(JOB_ID_PROPERTY_NAME,
						SpotfireAutomationServices.class)
				.setUIHints(UIHints.create().setTab(SPOTFIRE_TAB_NAME))
						.displayName("Job Id")
						.optional()
						.description("The job id used during a status check request.").deprecated(),

				new JavaEnumPropertyDescriptor(LIBRARY_SOURCE_PROPERTY_NAME,
						SpotfireAutomationServices.class,
						SpotfireAutomationServices.LibrarySource.class)
				.setUIHints(UIHints.create().setTab(SPOTFIRE_TAB_NAME))
						.displayName("Library Source")
						.description("The library source when launching from the library."),

				new SBPropertyDescriptor(LIBRARY_SOURCE_VALUE_PROPERTY_NAME,
						SpotfireAutomationServices.class)
				.setUIHints(UIHints.create().setTab(SPOTFIRE_TAB_NAME))
						.displayName("Library Source Value")
						.optional()
						.description("The value (id or path) for the library source").optional(),

				new JavaEnumPropertyDescriptor(JOB_SOURCE_PROPERTY_NAME,
						SpotfireAutomationServices.class,
						SpotfireAutomationServices.JobSource.class)
				.setUIHints(UIHints.create().setTab(SPOTFIRE_TAB_NAME))
						.displayName("Job Source")
						.description("The way the adapter will load the Job XML data to send to the automation server."),
				new ResourceFilePropertyDescriptor(JOB_FILENAME_PROPERTY_NAME,
						SpotfireAutomationServices.class)
				.setUIHints(UIHints.create().setTab(SPOTFIRE_TAB_NAME))
						.displayName("Job File Name")
						.optional()
						.description("The Job XML File that describes the job you will execute on the automation server."),
				new SBPropertyDescriptor(JOB_XML_PROPERTY_NAME,
						SpotfireAutomationServices.class)
				.setUIHints(UIHints.create().setNumLines(20).setTab(SPOTFIRE_TAB_NAME))
						.displayName("Job XML")
						.optional()
						.description("The Job XML that describes the job you will execute on the automation server."),
				new SBPropertyDescriptor(JOB_CONTENT_TYPE_PROPERTY_NAME,
						SpotfireAutomationServices.class)
				.setUIHints(UIHints.create().setTab(SPOTFIRE_TAB_NAME))
						.displayName("Job Content Type")
						.optional()
						.description("The MIME content type of the job you will execute on the automation server."),
				new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME,
						SpotfireAutomationServices.class, Operator.LogLevel.class)
							.optional()
							.displayName("Log Level")
							.description(
								"The log level used by the adapter. Operates independently of the top-level StreamBase log level value."),
				new SBPropertyDescriptor(OLD_VERSION_PROPERTY_NAME,
							SpotfireAutomationServices.class).optional()
							.displayName("Previous Version Compatibility")
							.description("Operate with pre-7.5 versions").deprecated(),
				new JavaEnumPropertyDescriptor(API_VERSION_PROPERTY_NAME,
							SpotfireAutomationServices.class,
							SpotfireAutomationServices.ApiVersion.class)
				.setUIHints(UIHints.create())
								.displayName("API Version")
								.description("The version of the Spotfire Automation Services API to work against.\r\n"
												 + "V0.1 works with Spotfire 7.4 and below\r\n"
												 + "V0.2 works with 7.12 and below\r\n"
												 + "1.0 work with 7.13 and up.")
								.optional()

		};
		// Returns the freshly built array; no descriptor is cached between calls.
		return p;
	}

}
