/*
 * Describes to the operator framework the configurable properties of the ReutersRMDSPublish
 * adapter. Each descriptor binds one property name constant to ReutersRMDSPublish.class and adds a
 * display name, a description and, for some entries, an optional flag. The entries are chained
 * builder calls, so every descriptor is fully set up before it is placed in the returned array.
 */
package com.melnodor.sb.adapter.reutersrmdspub;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class ReutersRMDSPublishBeanInfo extends SBSimpleBeanInfo {

    /**
     * Each constant is the property name that a descriptor below pairs with
     * ReutersRMDSPublish.class, so it has to match the property that the operator class exposes
     * under that name.
     */
    public static final String SERVICE_NAME_PROPERTY_NAME = "ServiceName";
    public static final String REUTERS_MESSAGE_MODEL_PROPERTY_NAME = "ReutersMessageModel";
    public static final String RFA_CONFIGURATION_FILE_PROPERTY_NAME = "RFAConfigurationFile";
    public static final String RFA_SESSION_NAME_PROPERTY_NAME = "RFASessionName";
    public static final String FIELD_DICTIONARY_FILENAME_PROPERTY_NAME = "FieldDictionaryFilename";
    public static final String ENUM_DICTIONARY_FILENAME_PROPERTY_NAME = "EnumDictionaryFilename";
    public static final String DISPLAY_MESSAGES_SENT_PROPERTY_NAME = "DisplayMessagesSent";
    public static final String DISPLAY_MESSAGES_RECEIVED_PROPERTY_NAME = "DisplayMessagesReceived";
    public static final String MESSAGES_DISPLAY_FILTER_PROPERTY_NAME = "MessageDisplayFilter";
    public static final String OUTPUT_INFO_QUERY_AS_LIST_PROPERTY_NAME = "OutputInfoQueryAsList";
    /**
     * Bound to a JavaEnumPropertyDescriptor, so its choices come from Operator.LogLevel rather
     * than from a literal list.
     */
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
	
    @Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
	{
		// Five entries carry no optional() call: service name, message model, session name and the
		// two dictionary files. The message model takes its choices from a fixed four-string list.
		// The RFA configuration file and the display and info-query settings are marked optional.
		// For SBPropertyDescriptor entries optional() is chained before displayName, and for
		// ResourceFilePropertyDescriptor entries it is chained after description; each chain still
		// returns the configured descriptor.
		SBPropertyDescriptor p[] =
		{
			new SBPropertyDescriptor(SERVICE_NAME_PROPERTY_NAME, ReutersRMDSPublish.class)
				.displayName("Publish Service Name")
				.description("Publish service name"),
			new EnumPropertyDescriptor(REUTERS_MESSAGE_MODEL_PROPERTY_NAME, ReutersRMDSPublish.class, 
						new String[] {"Market Price","Market By Order","Market By Price","Market Maker"})
				.displayName("Message Model")
				.description("Thomson Reuters Message Model"),
			new ResourceFilePropertyDescriptor(RFA_CONFIGURATION_FILE_PROPERTY_NAME, ReutersRMDSPublish.class)
				.displayName("RFA Configuration File")
				.description("Optional RFA configuration file imported into the Java preferences database during adapter start-up")
				.optional(),
			new SBPropertyDescriptor(RFA_SESSION_NAME_PROPERTY_NAME, ReutersRMDSPublish.class)
				.displayName("RFA Session Name")
				.description("The RFA session name, including the namespace prefix (e.g., myNamespace::mySession)"),
			new ResourceFilePropertyDescriptor(FIELD_DICTIONARY_FILENAME_PROPERTY_NAME, ReutersRMDSPublish.class)
				.displayName("Field Dictionary File")
				.description("Thomson Reuters Data Model field dictionary file name, if not downloaded"),
			new ResourceFilePropertyDescriptor(ENUM_DICTIONARY_FILENAME_PROPERTY_NAME, ReutersRMDSPublish.class)
				.displayName("Enumeration Dictionary File")
				.description("Thomson Reuters enumeration dictionary file name, if not downloaded"),
			new SBPropertyDescriptor(DISPLAY_MESSAGES_SENT_PROPERTY_NAME, ReutersRMDSPublish.class).optional()
				.displayName("Display Messages Sent")
				.description("Display Thomson Reuters messages sent"),
			new SBPropertyDescriptor(DISPLAY_MESSAGES_RECEIVED_PROPERTY_NAME, ReutersRMDSPublish.class).optional()
				.displayName("Display Messages Received")
				.description("Display Thomson Reuters messages received"),
			new SBPropertyDescriptor(MESSAGES_DISPLAY_FILTER_PROPERTY_NAME, ReutersRMDSPublish.class).optional()
				.displayName("Message Display Filter")
				.description("Display messages matching message model filter, e.g., 'LOGIN|DICTIONARY|MARKET_FEED|MARKET_PRICE|MARKET_BY_ORDER'"),
			new SBPropertyDescriptor(OUTPUT_INFO_QUERY_AS_LIST_PROPERTY_NAME, ReutersRMDSPublish.class).optional()
				.displayName("Output Info Query as List")
				.description("When set the Info Query stream will emit a single output tuple for each query info input tuple."),
			new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, ReutersRMDSPublish.class, Operator.LogLevel.class).optional()
				.displayName("Log Level")
				.description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")
		};
		// A new array and new descriptors are built on every call, so callers never share
		// descriptor objects between calls.
		return p;
	}
}
