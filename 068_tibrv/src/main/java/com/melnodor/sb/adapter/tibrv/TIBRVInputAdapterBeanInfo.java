/*
 * Describes the configurable properties of the TIBRVInputAdapter operator.
 * getPropertyDescriptorsChecked pairs each name constant with the adapter class, a display name
 * and a description, and marks most entries optional. The connection, subject, message-mapping,
 * reconnect and cache-request settings are plain descriptors. schema is the one named property
 * left required, and the capture transform strategy descriptor comes from an inherited helper.
 * logLevel is limited to the values of Operator.LogLevel.
 */
package com.melnodor.sb.adapter.tibrv;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * Declares only the name constants and getPropertyDescriptorsChecked; all other bean-info
 * behaviour comes from SBSimpleBeanInfo.
 */
public class TIBRVInputAdapterBeanInfo extends SBSimpleBeanInfo {
	// Property name definitions
	public static final String SERVICE_PROPERTY_NAME = "Service";
	/**
	 * Each constant is the exact property name passed to one descriptor below, so changing a value
	 * changes the key of that property for TIBRVInputAdapter.
	 */
	public static final String NETWORK_PROPERTY_NAME = "Network";
	public static final String DAEMON_PROPERTY_NAME = "Daemon";
	public static final String USE_UNIQUE_QUEUE_PROPERTY_NAME = "UseUniqueQueue";
	/**
	 * Its description tells users to separate several subjects with spaces, as in "subject1
	 * subject2"; this class does no splitting.
	 */
	public static final String SUBJECT_PROPERTY_NAME = "Subject";
	public static final String SUBJECT_FIELD_NAME_PROPERTY_NAME = "SubjectFieldName";
	/**
	 * Per its description, enabling this skips messages starting with "_RV".
	 */
	public static final String IGNORE_ADVISORY_MESSAGES_PROPERTY_NAME = "IgnoreAdvisoryMessages";
	public static final String RAW_MESSAGE_FIELD_NAME_PROPERTY_NAME = "RawMessageFieldName";
	/**
	 * Per its description, a Tibrv field published with ID 123 would be matched to a StreamBase
	 * field named _123.
	 */
	public static final String FIND_FIELDS_BY_ID_PROPERTY_NAME = "FindFieldsByID";
	/**
	 * Per their descriptions, these two flags each add an input port: one for dynamic subscription
	 * tuples and one for controlling the connection.
	 */
	public static final String ENABLE_DYNAMIC_SUBSCRIPTIONS_PORT_PROPERTY_NAME = "EnableDynamicSubscriptionsPort";
	public static final String ENABLE_CONTROL_PORT_PROPERTY_NAME = "EnableControlPort";
	/**
	 * From here on the names begin in lower case, unlike the capitalized names above; the case is
	 * part of the key.
	 */
	public static final String AUTO_CONNECT_AT_STARTUP_PROPERTY_NAME = "autoConnectAtStartup";
	public static final String AUTO_RECONNECT_PROPERTY_NAME = "autoReconnect";
	/**
	 * Holds the wait, in milliseconds, between a failed connection attempt and the next one.
	 */
	public static final String AUTO_RECONNECT_WAIT_MS_PROPERTY_NAME = "autoReconnectWaitMS";
	/**
	 * The three cache-request settings are all optional: whether to request cached values, the
	 * timeout in milliseconds, and the thread cap.
	 */
	public static final String REQUEST_CACHED_VALUES_PROPERTY_NAME = "RequestCachedValues";
	public static final String CACHE_REQUEST_TIMEOUT_PROPERTY_NAME = "CacheRequestTimeout";
	public static final String CACHE_REQUEST_MAX_THREAD_COUNT_PROPERTY_NAME = "CacheRequestMaxThreadCount";
	/**
	 * The only named property whose descriptor is not marked optional.
	 */
	public static final String SCHEMA_PROPERTY_NAME = "schema";
	/**
	 * Bound through JavaEnumPropertyDescriptor to Operator.LogLevel, so its choices are that
	 * enum's constants; per its description it works apart from the top-level StreamBase log
	 * level.
	 */
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

	/**
	 * Builds a new array on every call with twenty descriptors: seventeen optional settings, then
	 * schema, the inherited capture transform strategy descriptor and logLevel.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {

		// Every entry except schema and the capture transform strategy is marked optional.
		SBPropertyDescriptor descriptors[] = {
				new SBPropertyDescriptor(SERVICE_PROPERTY_NAME, TIBRVInputAdapter.class)
				.displayName("Service")
				.description("Rendezvous service. Leave blank to use the default value of 7500")
				.optional(),
				new SBPropertyDescriptor(NETWORK_PROPERTY_NAME, TIBRVInputAdapter.class)
				.displayName("Network")
				.description("Network interface. Leave blank to use the primary network interface for the host computer")
				.optional(),
				new SBPropertyDescriptor(DAEMON_PROPERTY_NAME, TIBRVInputAdapter.class)
				.displayName("Daemon")
				.description("Rendezvous daemon. Leave blank to use the daemon on the local computer listening on the default port")
				.optional(),
				new SBPropertyDescriptor(USE_UNIQUE_QUEUE_PROPERTY_NAME, TIBRVInputAdapter.class)
				.displayName("Use Unique Queue")
				.description("Use a unique event queue for this adapter instance rather than the default Tibrv event queue")
				.optional(),
				new SBPropertyDescriptor(SUBJECT_PROPERTY_NAME, TIBRVInputAdapter.class)
				.displayName("Subject(s)")
				.description("Subject(s) to subscribe to. Separate multiple subjects with spaces, e.g., \"subject1 subject2\"")
				.optional(),
				new SBPropertyDescriptor(SUBJECT_FIELD_NAME_PROPERTY_NAME, TIBRVInputAdapter.class)
				.displayName("Subject Field Name")
				.description("Name of subject field in output port")
				.optional(),
				new SBPropertyDescriptor(IGNORE_ADVISORY_MESSAGES_PROPERTY_NAME, TIBRVInputAdapter.class)
				.displayName("Ignore Advisory Messages")
				.description("Ignore messages starting with \"_RV\"")
				.optional(),
				new SBPropertyDescriptor(RAW_MESSAGE_FIELD_NAME_PROPERTY_NAME, TIBRVInputAdapter.class)
				.displayName("Raw Message Field Name")
				.description("Name of raw message field in output port")
				.optional(),
				new SBPropertyDescriptor(FIND_FIELDS_BY_ID_PROPERTY_NAME, TIBRVInputAdapter.class)
				.displayName("Find Fields By ID")
				.description("Attempt to match Tibrv field published with ID nnn with StreamBase field named _nnn")
				.optional(),
				new SBPropertyDescriptor(ENABLE_DYNAMIC_SUBSCRIPTIONS_PORT_PROPERTY_NAME, TIBRVInputAdapter.class)
				.displayName("Enable Dynamic Subscriptions Port")
				.description("Create input port for receiving dynamic subscription tuples")
				.optional(),
				new SBPropertyDescriptor(ENABLE_CONTROL_PORT_PROPERTY_NAME, TIBRVInputAdapter.class)
				.displayName("Enable Control Port")
				.description("If enabled, the adapter will enable an input port for controlling connection")
				.optional(),
				new SBPropertyDescriptor(AUTO_CONNECT_AT_STARTUP_PROPERTY_NAME, TIBRVInputAdapter.class)
				.displayName("Auto Connect At Startup")
				.description("If enabled the adapter will automatically try to connect at startup")
				.optional(),
				new SBPropertyDescriptor(AUTO_RECONNECT_PROPERTY_NAME, TIBRVInputAdapter.class)
				.displayName("Auto Reconnect")
				.description("If enabled the adapter will automatically try reconnect if a failure occurs")
				.optional(),
				new SBPropertyDescriptor(AUTO_RECONNECT_WAIT_MS_PROPERTY_NAME, TIBRVInputAdapter.class)
				.displayName("Auto Reconnect Wait")
				.description("The number of milliseconds to wait after a failed connection attempt before trying to connect again")
				.optional(),
				new SBPropertyDescriptor(REQUEST_CACHED_VALUES_PROPERTY_NAME, TIBRVInputAdapter.class)
				.displayName("Request Cached Values")
				.description("Request cached value when subscribing to a subject")
				.optional(),
				new SBPropertyDescriptor(CACHE_REQUEST_TIMEOUT_PROPERTY_NAME, TIBRVInputAdapter.class)
				.displayName("Cache Request Timeout")
				.description("Time, in milliseconds, to wait for a response to a request sent to the cache server")
				.optional(),
				new SBPropertyDescriptor(CACHE_REQUEST_MAX_THREAD_COUNT_PROPERTY_NAME, TIBRVInputAdapter.class)
				.displayName("Cache Request Max Thread Count")
				.description("Maximum number of threads available for processing of cache requests")
				.optional(),

				new SBPropertyDescriptor(SCHEMA_PROPERTY_NAME, TIBRVInputAdapter.class),
				createCaptureTransformStrategyDescriptor(),
				new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, TIBRVInputAdapter.class, Operator.LogLevel.class)
				.displayName("Log Level")
				.description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")
				.optional()
		};

		// An IntrospectionException raised while the array is built propagates out, so callers
		// never receive a partly filled array.
		return descriptors;
	}
}
