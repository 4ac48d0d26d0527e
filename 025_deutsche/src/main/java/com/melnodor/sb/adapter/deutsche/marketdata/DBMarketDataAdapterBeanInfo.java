/*
 * Describes the configurable properties of DBMarketDataAdapter so that the operator framework can
 * list, label and explain them. Each public constant holds the short property name.
 * getPropertyDescriptorsChecked pairs every such name with DBMarketDataAdapter.class and attaches
 * a display name, a description and an optional flag. File-valued settings use resource-file
 * descriptors, and the log level uses an enum descriptor tied to Operator.LogLevel. Plain
 * descriptors cover the numeric, string and boolean settings.
 */
package com.melnodor.sb.adapter.deutsche.marketdata;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.ResourceFilePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * <p>Parameter descriptions for the FX Market Data adapter.
 */
public class DBMarketDataAdapterBeanInfo extends SBSimpleBeanInfo {

	/**
	 * The short (non-i18n) name of the autobahnPropertiesFileName property.
	 */
	public static final String AUTOBAHN_PROPERTIES_FILE_NAME_PROPERTY_NAME ="autobahnPropertiesFileName";	
	
	/**
	 * The short (non-i18n) name of the initialSubscriptionsFile property.
	 */
	public static final String INITIAL_SUBSCRIPTIONS_FILE_PROPERTY_NAME = "initialSubscriptionsFile" ;

	/**
	 * The short (non-i18n) name of the defaultTradableAmount property.
	 */
	public static final String DEFAULT_TRADABLE_AMOUNT_PROPERTY_NAME = "defaultTradableAmount" ;

	/**
	 * The short (non-i18n) name of the quoteCacheSize property.
	 */
	public static final String QUOTE_CACHE_SIZE_PROPERTY_NAME = "quoteCacheSize";

	/**
	 * The short (non-i18n) name of the quoteTimeout property.
	 */
	public static final String QUOTE_TIMEOUT_PROPERTY_NAME = "quoteTimeout";

	/**
	 * The short (non-i18n) name of the reconnectWaitInterval property.
	 */
	public static final String RECONNECT_WAIT_INTERVAL_PROPERTY_NAME = "reconnectWaitInterval" ;

	/**
	 * The short (non-i18n) name of the workerThreadCount property.
	 */
	public static final String WORKER_THREAD_COUNT_PROPERTY_NAME = "workerThreadCount";
	
	/**
	 * The short (non-i18n) name of the globalId property.
	 */
	public static final String GLOBAL_ID_PROPERTY_NAME = "globalId";
	
	/**
	 * The short (non-i18n) name of the logLevel property.
	 */
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
	
	/**
     * The short (non-i18n) name of the latency data property.
     */
    public static final String INCLUDE_LATENCY_DATA_PROPERTY_NAME = "includeLatencyData";
	
	/**
	 * Adapter Properties.
	 */
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
		
		// Builds ten descriptors, one per name constant, each marked optional. Renaming a constant
		// changes which property of DBMarketDataAdapter the descriptor refers to. The two
		// ResourceFilePropertyDescriptor entries treat their values as resource files. The
		// JavaEnumPropertyDescriptor limits the log level to Operator.LogLevel values. Quote
		// timeout and reconnect interval are described in seconds, and turning on latency data
		// changes the output schema, as its description warns.
		final SBPropertyDescriptor[] descriptors = {

				new ResourceFilePropertyDescriptor(AUTOBAHN_PROPERTIES_FILE_NAME_PROPERTY_NAME, DBMarketDataAdapter.class)
						.displayName("AutobahnFX Properties File")
						.description("The file containing the AutobahnFX API properties").optional(),

				new ResourceFilePropertyDescriptor(INITIAL_SUBSCRIPTIONS_FILE_PROPERTY_NAME, DBMarketDataAdapter.class)
						.displayName("Initial Subscriptions File")
						.description("A csv file containing a list of the securities "
								+ "which this adapter instance should automatically subscribe for at startup"
								).optional(),
								
				new SBPropertyDescriptor(WORKER_THREAD_COUNT_PROPERTY_NAME, DBMarketDataAdapter.class)
						.displayName("Worker Thread Count")
						.description("The number of worker threads that will process incoming Quotes").optional(),

				new SBPropertyDescriptor(DEFAULT_TRADABLE_AMOUNT_PROPERTY_NAME, DBMarketDataAdapter.class)
						.displayName("Default Tradable Amount")
						.description("The amount used to retrieve the quote when quote rungs are unavailable for a particular currency pair"
								).optional(),

				new SBPropertyDescriptor(QUOTE_CACHE_SIZE_PROPERTY_NAME, DBMarketDataAdapter.class)
						.displayName("Quote Cache Size")
						.description("The maximum number of elements to keep in the quote cache"
								).optional(),

				new SBPropertyDescriptor(QUOTE_TIMEOUT_PROPERTY_NAME, DBMarketDataAdapter.class)
						.displayName("Quote Timeout")
						.description("The time, in seconds, a quote remains in the cache and available for trading"
								).optional(),

				new SBPropertyDescriptor(RECONNECT_WAIT_INTERVAL_PROPERTY_NAME, DBMarketDataAdapter.class)
						.displayName("Reconnect Interval")
						.description("The number of seconds to wait between attempts to (re)connect to the AutobahnFX server"
								).optional(),
								
				new SBPropertyDescriptor(GLOBAL_ID_PROPERTY_NAME, DBMarketDataAdapter.class)
						.displayName("Global ID")
						.description(
							"The name of this instance of the adapter which can be used by other (trade) adapter(s) to use "
								+ "the same quote cache and server connection"
							).optional(),

				new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, DBMarketDataAdapter.class, Operator.LogLevel.class)
						.displayName("Log Level")
						.description("The log level used by the adapter. "
								+ "Operates independently of the top-level StreamBase log level value."
								).optional(),

                        new SBPropertyDescriptor(INCLUDE_LATENCY_DATA_PROPERTY_NAME, DBMarketDataAdapter.class)
                            .displayName("Include Latency Data ")
                            .description("Controls whether or not Quotes tuples include latency information. " +
                                                "Changes output schema - downstream named schema adjustments may be necessary.").optional(),

				};
						
			// A new array is built on every call, and nothing is cached between calls.
			return descriptors;
	}
}
