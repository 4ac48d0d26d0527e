/*
 * Describes the editable properties of PI operators to the property framework. Each descriptor
 * binds a property name to the class returned by getBeanInfoClass, so every name must match a
 * getter and setter pair there, such as piServer with getPiServer and setPiServer. Connection
 * properties sit on the Server tab with the password masked, and every property is optional. The
 * single-tuple option appears only when shouldAddQueryResultAsSingleTupleField returns true, and
 * the log level comes last as an enum choice. Subclasses supply the class and may append more
 * descriptors.
 */
package com.melnodor.sb.operator.osipi;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

/**
 * Parameter support for PI operators
 * 
 * 
 */
public abstract class OsiPiBaseBeanInfo extends SBSimpleBeanInfo {

	/**
	 * Tab label shared by the connection properties; the server subclass uses the same text as a
	 * literal for the authentication mode property.
	 */
	public static final String SERVER_TAB_NAME = "Server";

	/**
	 * Except for logLevel, these property names match the branches of getParameterAsString in the
	 * operator base, so a rename must be made in both places.
	 */
	public static final String SERVER_PROPERTY_NAME = "piServer";
	public static final String SERVER_PROPERTY_DISPLAY_NAME = "Pi Server";
	public static final String SERVER_PROPERTY_DESCRIPTION = "Network name or address of the Pi server to query, empty means default.";

	public static final String USER_PROPERTY_NAME = "piUser";
	public static final String USER_PROPERTY_DISPLAY_NAME = "User";
	public static final String USER_PROPERTY_DESCRIPTION = "User to authenticate on the server. Empty string means default user.";

	public static final String PASSWORD_PROPERTY_NAME = "piPassword";
	public static final String PASSWORD_PROPERTY_DISPLAY_NAME = "Password";
	public static final String PASSWORD_PROPERTY_DESCRIPTION = "Password to authenticate on server";

	public static final String DOMAIN_PROPERTY_NAME = "piDomain";
	public static final String DOMAIN_PROPERTY_DISPLAY_NAME = "Domain";
	public static final String DOMAIN_PROPERTY_DESCRIPTION = "Domain to authenticate against";

	public static final String ENABLE_STATUS_PROPERTY_NAME = "piStatus";
	public static final String ENABLE_STATUS_PROPERTY_DISPLAY_NAME = "Status output";
	public static final String ENABLE_STATUS_PROPERTY_DESCRIPTION = "Enable output of status tuples.";

	public static final String ENABLE_PASSTHROUGH_PROPERTY_NAME = "piPassthrough";
	public static final String ENABLE_PASSTHROUGH_PROPERTY_DISPLAY_NAME = "Enable passthrough";
	public static final String ENABLE_PASSTHROUGH_PROPERTY_DESCRIPTION = "Pass the original query with each output tuple.";

	public static final String ENABLE_STARTUP_CONNECTION_PROPERTY_NAME = "piConnectOnStartup";
	public static final String ENABLE_STARTUP_CONNECTION_PROPERTY_DISPLAY_NAME = "Connect on startup";
	public static final String ENABLE_STARTUP_CONNECTION_PROPERTY_DESCRIPTION = "Attempt a connection to the server on startup.";
	
	/**
	 * Retry count and wait are plain integers; the meanings of 0 and -1 given in these
	 * descriptions are not checked here.
	 */
	public static final String SERVER_RETRY_NUM_PROPERTY_NAME = "numRetry";
	public static final String SERVER_RETRY_NUM_PROPERTY_DISPLAY_NAME = "Number of connection retries";
	public static final String SERVER_RETRY_NUM_PROPERTY_DESCRIPTION = "How many times to retry connection attempts. 0 for none, -1 for infinite.";
	
	public static final String SERVER_RETRY_WAIT_PROPERTY_NAME = "waitRetry";
	public static final String SERVER_RETRY_WAIT_PROPERTY_DISPLAY_NAME = "Retry Sleep";
	public static final String SERVER_RETRY_WAIT_PROPERTY_DESCRIPTION = "Number of seconds to sleep between retries, 0 means no sleep.";
	
	/**
	 * Bound to the operator's logLevel field, which defaults to INFO.
	 */
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
	public static final String LOG_LEVEL_PROPERTY_DISPLAY_NAME = "Log Level";
	public static final String LOG_LEVEL_PROPERTY_DESCRIPTION = "Log level used by the operator. Operates independently of the top-level StreamBase log level value";
	
	public static final String QUERY_RESULT_SINGLE_TUPLE_PROPERTY_NAME = "queryResultAsSingleTuple";
	public static final String QUERY_RESULT_SINGLE_TUPLE_DISPLAY_NAME = "Result As Single Tuple";
	public static final String QUERY_RESULT_SINGLE_TUPLE_DESCRIPTION = "If enabled the output will be a single list<tuple> for all items found instead of one tuple per result.";
        
   /**
    * Class whose bean getters and setters the descriptors are bound to; called once per
    * descriptor.
    */
   protected abstract Class<?> getBeanInfoClass();
   
   /**
    * The default hides the single-tuple option; a subclass returns true to list it.
    */
   protected boolean shouldAddQueryResultAsSingleTupleField(){
	   return false;
   }
   
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		// Descriptors are returned in the order they are added here.
		final List<SBPropertyDescriptor> descriptors = new LinkedList<SBPropertyDescriptor>();

		// Each descriptor is marked optional, so none of these properties has to be set.
		descriptors.add(new SBPropertyDescriptor(SERVER_PROPERTY_NAME, getBeanInfoClass())
				.displayName(SERVER_PROPERTY_DISPLAY_NAME).description(SERVER_PROPERTY_DESCRIPTION)
				.setUIHints(UIHints.create().setTab(SERVER_TAB_NAME)).optional());

		descriptors.add(new SBPropertyDescriptor(USER_PROPERTY_NAME, getBeanInfoClass())
				.displayName(USER_PROPERTY_DISPLAY_NAME).description(USER_PROPERTY_DESCRIPTION)
				.setUIHints(UIHints.create().setTab(SERVER_TAB_NAME)).optional());

		// Marked for masked display so the editor does not show the password text.
		descriptors.add(new SBPropertyDescriptor(PASSWORD_PROPERTY_NAME, getBeanInfoClass())
				.displayName(PASSWORD_PROPERTY_DISPLAY_NAME).description(PASSWORD_PROPERTY_DESCRIPTION)
				.setUIHints(UIHints.create().setTab(SERVER_TAB_NAME).setMaskStringDisplay(true)).optional());

		descriptors.add(new SBPropertyDescriptor(DOMAIN_PROPERTY_NAME, getBeanInfoClass())
				.displayName(DOMAIN_PROPERTY_DISPLAY_NAME).description(DOMAIN_PROPERTY_DESCRIPTION)
				.setUIHints(UIHints.create().setTab(SERVER_TAB_NAME)).optional());

		// The flag and retry properties carry no UI hints, so unlike the connection properties
		// they get no tab assignment here.
		descriptors.add(new SBPropertyDescriptor(ENABLE_STATUS_PROPERTY_NAME, getBeanInfoClass())
				.displayName(ENABLE_STATUS_PROPERTY_DISPLAY_NAME).description(ENABLE_STATUS_PROPERTY_DESCRIPTION)
				.optional());

		descriptors.add(new SBPropertyDescriptor(ENABLE_PASSTHROUGH_PROPERTY_NAME, getBeanInfoClass())
				.displayName(ENABLE_PASSTHROUGH_PROPERTY_DISPLAY_NAME)
				.description(ENABLE_PASSTHROUGH_PROPERTY_DESCRIPTION).optional());

		descriptors.add(new SBPropertyDescriptor(ENABLE_STARTUP_CONNECTION_PROPERTY_NAME, getBeanInfoClass())
				.displayName(ENABLE_STARTUP_CONNECTION_PROPERTY_DISPLAY_NAME)
				.description(ENABLE_STARTUP_CONNECTION_PROPERTY_DESCRIPTION).optional());

		descriptors.add(new SBPropertyDescriptor(SERVER_RETRY_NUM_PROPERTY_NAME, getBeanInfoClass())
				.displayName(SERVER_RETRY_NUM_PROPERTY_DISPLAY_NAME).description(SERVER_RETRY_NUM_PROPERTY_DESCRIPTION)
				.optional());

		descriptors.add(new SBPropertyDescriptor(SERVER_RETRY_WAIT_PROPERTY_NAME, getBeanInfoClass())
				.displayName(SERVER_RETRY_WAIT_PROPERTY_DISPLAY_NAME)
				.description(SERVER_RETRY_WAIT_PROPERTY_DESCRIPTION).optional());
		// Inserted before the log level when enabled, so the log level stays the last base
		// property.
		if (shouldAddQueryResultAsSingleTupleField()){
				descriptors.add(new SBPropertyDescriptor(QUERY_RESULT_SINGLE_TUPLE_PROPERTY_NAME, getBeanInfoClass())
					.displayName(QUERY_RESULT_SINGLE_TUPLE_DISPLAY_NAME)
					.description(QUERY_RESULT_SINGLE_TUPLE_DESCRIPTION).optional());
		}
		// Offers the values of Operator.LogLevel as choices, bound to getLogLevel and setLogLevel.
		descriptors.add(new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, getBeanInfoClass(), Operator.LogLevel.class)
					.displayName(LOG_LEVEL_PROPERTY_DISPLAY_NAME)
					.description(LOG_LEVEL_PROPERTY_DESCRIPTION).optional());

		return descriptors.toArray(new SBPropertyDescriptor[0]);
	}

}
