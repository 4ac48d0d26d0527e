/*
 * Describes the configurable properties of the TIBRVOutputAdapter operator.
 * getPropertyDescriptorsChecked pairs each name constant with the adapter class, a display name
 * and a description, and marks every one of them optional. The type overrides file uses
 * ResourceFilePropertyDescriptor, and the list-of-tuples flag is also marked deprecated. logLevel
 * is limited to Operator.LogLevel values, and the capture transform strategy descriptor comes from
 * an inherited helper. Unlike the input adapter's descriptors, none is declared for a schema.
 */
package com.melnodor.sb.adapter.tibrv;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * Declares only the name constants and getPropertyDescriptorsChecked; all other bean-info
 * behaviour comes from SBSimpleBeanInfo.
 */
public class TIBRVOutputAdapterBeanInfo extends SBSimpleBeanInfo {
	// Property name definitions
	public static final String SERVICE_PROPERTY_NAME = "Service";
	public static final String NETWORK_PROPERTY_NAME = "Network";
	public static final String DAEMON_PROPERTY_NAME = "Daemon";
	/**
	 * Per its description, batching raises throughput at the cost of latency.
	 */
	public static final String BATCH_MODE_PROPERTY_NAME = "BatchMode";
	/**
	 * The subject field is read from the input port; per its description, the default subject is
	 * used for tuples that carry no subject.
	 */
	public static final String SUBJECT_FIELD_NAME_PROPERTY_NAME = "SubjectFieldName";
	public static final String DEFAULT_SUBJECT_PROPERTY_NAME = "DefaultSubject";
	/**
	 * Per its description, a StreamBase field _nnn, with nnn decimal, is published under Tibrv
	 * field ID nnn; the next flag adds the field name alongside the ID.
	 */
	public static final String PUBLISH_BY_FIELD_ID_PROPERTY_NAME = "PublishByFieldID";
	public static final String INCLUDE_FIELD_NAME_AND_ID_PROPERTY_NAME = "IncludeFieldNameAndID";
	/**
	 * Per its description, a field named _123 is published as a field named 123; unlike its
	 * neighbours, this key starts in lower case.
	 */
	public static final String CONVERT_UNDERSCORE_NUMERIC_TO_NUMERIC_PROPERTY_NAME = "convertUnderscoreNumericToNumeric";
	/**
	 * Its descriptor is optional and also deprecated; its description names one nested message per
	 * tuple, called <listfieldname>_0, <listfieldname>_1 and so on.
	 */
	public static final String ENABLE_PUBLISHING_LIST_OF_TUPLES_PROPERTY_NAME = "EnablePublishingListOfTuples";
	/**
	 * Declared with ResourceFilePropertyDescriptor, so its value names a resource file; per its
	 * description, that file overrides the Tibrv type used for int, long and double fields.
	 */
	public static final String PUBLISH_TYPE_OVERRIDES_FILE_PROPERTY_NAME = "PublishTypeOverridesFile";
	/**
	 * Uses the same <listfieldname>_0, <listfieldname>_1 naming as the deprecated list-of-tuples
	 * flag, here for several Tibrv fields made from one list field.
	 */
	public static final String GENERATE_UNIQUE_TIBRV_FIELD_NAMES_PROPERTY_NAME = "GenerateUniqueTibrvFieldNames";
	/**
	 * This name and the three reconnect names below match the input adapter's names exactly;
	 * autoReconnectWaitMS is in milliseconds.
	 */
	public static final String ENABLE_CONTROL_PORT_PROPERTY_NAME = "EnableControlPort";
	public static final String AUTO_CONNECT_AT_STARTUP_PROPERTY_NAME = "autoConnectAtStartup";
	public static final String AUTO_RECONNECT_PROPERTY_NAME = "autoReconnect";
	public static final String AUTO_RECONNECT_WAIT_MS_PROPERTY_NAME = "autoReconnectWaitMS";
	/**
	 * Restricted to Operator.LogLevel constants by JavaEnumPropertyDescriptor.
	 */
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

	/**
	 * Returns a freshly built array of eighteen descriptors: sixteen named settings, then the
	 * capture transform strategy and logLevel.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {

		// The array follows the order of the constants above, with the capture transform strategy
		// placed just before logLevel.
		SBPropertyDescriptor descriptors[] = {
				new SBPropertyDescriptor(SERVICE_PROPERTY_NAME, TIBRVOutputAdapter.class)
				.displayName("Service")
				.description("Rendezvous service. Leave blank to use the default value of 7500")
				.optional(),
				new SBPropertyDescriptor(NETWORK_PROPERTY_NAME, TIBRVOutputAdapter.class)
				.displayName("Network")
				.description("Network interface. Leave blank to use the primary network interface for the host computer")
				.optional(),
				new SBPropertyDescriptor(DAEMON_PROPERTY_NAME, TIBRVOutputAdapter.class)
				.displayName("Daemon")
				.description("Rendezvous daemon. Leave blank to use the daemon on the local computer listening on the default port")
				.optional(),
				new SBPropertyDescriptor(BATCH_MODE_PROPERTY_NAME, TIBRVOutputAdapter.class)
				.displayName("Batch Mode")
				.description("Send outbound messages in batches for higher throughput (increases latency)")
				.optional(),
				new SBPropertyDescriptor(SUBJECT_FIELD_NAME_PROPERTY_NAME, TIBRVOutputAdapter.class)
				.displayName("Subject Field Name")
				.description("Name of subject field in input port")
				.optional(),
				new SBPropertyDescriptor(DEFAULT_SUBJECT_PROPERTY_NAME, TIBRVOutputAdapter.class)
				.displayName("Default Subject")
				.description("Subject value used when no subject is availabe in input tuple")
				.optional(),
				new SBPropertyDescriptor(PUBLISH_BY_FIELD_ID_PROPERTY_NAME, TIBRVOutputAdapter.class)
				.displayName("Publish By Field ID")
				.description("Publish Tibrv field by field ID for StreamBase field _nnn, where nnn is a decimal number")
				.optional(),
				new SBPropertyDescriptor(INCLUDE_FIELD_NAME_AND_ID_PROPERTY_NAME, TIBRVOutputAdapter.class)
				.displayName("Include Field Name And ID")
				.description("When publishing Tibrv field by field ID, include field name as well")
				.optional(),
				new SBPropertyDescriptor(CONVERT_UNDERSCORE_NUMERIC_TO_NUMERIC_PROPERTY_NAME, TIBRVOutputAdapter.class)
				.displayName("Convert Underscore Numeric To Numeric")
				.description("If enabled, any field which starts with an underscore and then a numeric will be publish" +
						" as a field name with the underscore removed.\nFor example _123 would be simply published to a field named 123")
				.optional(),
				new SBPropertyDescriptor(ENABLE_PUBLISHING_LIST_OF_TUPLES_PROPERTY_NAME, TIBRVOutputAdapter.class)
				.displayName("Enable Publishing Lists Of Tuples")
				.description("Enable publishing lists of tuples by including a nested Tibrv message per tuple and assigning " +
						"names <listfieldname>_0, <listfieldname>_1, ...")
						.optional()
						.deprecated(),
						new ResourceFilePropertyDescriptor(PUBLISH_TYPE_OVERRIDES_FILE_PROPERTY_NAME, TIBRVOutputAdapter.class)
						.displayName("Publish Type Overrides File")
						.description("File to override the default Tibrv type used to publish tuple int, long, and double fields")
						.optional(),
						new SBPropertyDescriptor(GENERATE_UNIQUE_TIBRV_FIELD_NAMES_PROPERTY_NAME, TIBRVOutputAdapter.class)
						.displayName("Generate Unique Tibrv Field Names")
						.description("When publishing multiple Tibrv fields per StreamBase list field, generate unique Tibrv " + 
								"field names <listfieldname>_0, <listfieldname>_1, ...")
								.optional(),
								new SBPropertyDescriptor(ENABLE_CONTROL_PORT_PROPERTY_NAME, TIBRVOutputAdapter.class)
						.displayName("Enable Control Port")
						.description("If enabled, the adapter will enable an input port for controlling connection")
						.optional(),
						new SBPropertyDescriptor(AUTO_CONNECT_AT_STARTUP_PROPERTY_NAME, TIBRVOutputAdapter.class)
						.displayName("Auto Connect At Startup")
						.description("If enabled the adapter will automatically try to connect at startup")
						.optional(),
						new SBPropertyDescriptor(AUTO_RECONNECT_PROPERTY_NAME, TIBRVOutputAdapter.class)
						.displayName("Auto Reconnect")
						.description("If enabled the adapter will automatically try reconnect if a failure occurs")
						.optional(),
						new SBPropertyDescriptor(AUTO_RECONNECT_WAIT_MS_PROPERTY_NAME, TIBRVOutputAdapter.class)
						.displayName("Auto Reconnect Wait")
						.description("The number of milliseconds to wait after a failed connection attempt before trying to connect again")
						.optional(),
						createCaptureTransformStrategyDescriptor(),
						new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, TIBRVOutputAdapter.class, Operator.LogLevel.class)
						.displayName("Log Level")
						.description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")
						.optional()
		};

		// An IntrospectionException raised while the array is built propagates out instead of
		// yielding a partial array.
		return descriptors;
	}
}
