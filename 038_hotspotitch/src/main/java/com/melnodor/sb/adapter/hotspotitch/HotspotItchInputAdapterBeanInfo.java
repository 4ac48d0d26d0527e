/*
 * Describes the configurable properties of HotspotItchInputAdapter to the designer. Each
 * descriptor ties a property name to that adapter class, gives it a label and help text, marks it
 * optional and puts it on one of three tabs. The name constants are public so other code can refer
 * to the same strings. java.beans raises the declared IntrospectionException when a descriptor's
 * name cannot be matched to accessors on the given class, so each constant must agree with the
 * adapter's property names.
 */
package com.melnodor.sb.adapter.hotspotitch;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * Silences missing-Javadoc warnings for the many public constants below.
 */
@SuppressWarnings("javadoc")
public class HotspotItchInputAdapterBeanInfo extends SBSimpleBeanInfo implements AdapterConstants {
    public static final String HOST_NAME_PROPERTY_NAME = "hostName";
    /**
     * Registered as "portNumberString", not "portNumber", so the adapter's accessors have to carry
     * that exact name.
     */
    public static final String PORT_NUMBER_PROPERTY_NAME = "portNumberString";
    public static final String USERNAME_PROPERTY_NAME = "username";
    public static final String PASSWORD_PROPERTY_NAME = "password";
    /**
     * The descriptor text gives this value in seconds.
     */
    public static final String RECONNECT_INTERVAL_PROPERTY_NAME = "reconnectInterval";
    
    /**
     * Each startup flag pairs with the currency-pair list after it. The list is described as
     * comma-delimited, or as the ALL_CURRENCIES keyword.
     */
    public static final String SUBSCRIBE_TO_MARKET_DATA_AT_STARTUP_PROPERTY_NAME = "subscribeToMarketDataAtStartup";
    public static final String INITIAL_MARKET_DATA_CURRENCY_PAIRS_PROPERTY_NAME = "initialMarketDataCurrencyPairs";
    public static final String SUBSCRIBE_TO_TICKER_DATA_AT_STARTUP_PROPERTY_NAME = "subscribeToTickerDataAtStartup";
    public static final String INITIAL_TICKER_DATA_CURRENCY_PAIRS_PROPERTY_NAME = "initialTickerDataCurrencyPairs";
    
    /**
     * One flag per optional output port.
     */
    public static final String ENABLE_INSTRUMENT_DIRECTORY_PROPERTY_NAME = "enableInstrumentDirectory";
    public static final String ENABLE_MARKET_SNAPSHOT_PROPERTY_NAME = "enableMarketSnapshot";
    public static final String ENABLE_NEW_ORDER_PROPERTY_NAME = "enableNewOrder";
    public static final String ENABLE_MODIFY_ORDER_PROPERTY_NAME = "enableModifyOrder";
    public static final String ENABLE_CANCEL_ORDER_PROPERTY_NAME = "enableCancelOrder";
    public static final String ENABLE_TICKER_PROPERTY_NAME = "enableTicker";
    
    /**
     * Backed by the Operator.LogLevel enum through a JavaEnumPropertyDescriptor, so its choices
     * come from that enum's constants.
     */
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
    
    /**
     * Builds and returns a new array on each call, in this order: connection properties, log level
     * (also on the connection tab), subscription properties, then output port flags.
     */
    @Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {

		// Grouping may be achieved by adding a 'tab' hint, as follows:
		UIHints connectionPropertiesTab = UIHints.create().setTab( "Connection Properties" );
		// Each UIHints object is built once and shared by every descriptor on its tab through
		// setUIHints.
		UIHints subscriptionPropertiesTab = UIHints.create().setTab( "Subscription Properties" );
		UIHints outputPortsTab = UIHints.create().setTab( "Output Ports" );
		
		// Each entry is a chain of builder calls. That only compiles because setUIHints,
		// displayName, description and optional each return a value assignable to
		// SBPropertyDescriptor. The leading spaces in the two currency-pair display names set
		// those labels in under their startup flags. String.format puts ALL_CURRENCIES into the
		// help text, so the text names whatever keyword the constant holds.
		SBPropertyDescriptor[] descriptors = new SBPropertyDescriptor[] {

			new SBPropertyDescriptor(HOST_NAME_PROPERTY_NAME, HotspotItchInputAdapter.class)
			.setUIHints( connectionPropertiesTab )
			.displayName("Host Name")
			.description("Host Name for logging in")
			.optional(),

			new SBPropertyDescriptor(PORT_NUMBER_PROPERTY_NAME, HotspotItchInputAdapter.class)
			.setUIHints( connectionPropertiesTab )
			.displayName("Port Number")
			.description("Port Number for logging in")
			.optional(),

			new SBPropertyDescriptor(USERNAME_PROPERTY_NAME, HotspotItchInputAdapter.class)
			.setUIHints( connectionPropertiesTab )
			.displayName("User Name")
			.description("User Name for logging in")
			.optional(),

			new SBPropertyDescriptor(PASSWORD_PROPERTY_NAME, HotspotItchInputAdapter.class)
			.setUIHints( connectionPropertiesTab )
			.displayName("Password")
			.description("Password for logging in")
			.optional(),

			new SBPropertyDescriptor(RECONNECT_INTERVAL_PROPERTY_NAME, HotspotItchInputAdapter.class)
			.setUIHints( connectionPropertiesTab )
			.displayName("Reconnect Interval")
			.description("Interval between reconnect attempts (in seconds)")
			.optional(),

			new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, HotspotItchInputAdapter.class, Operator.LogLevel.class)
			.setUIHints( connectionPropertiesTab )
			.displayName("Log Level")
			.description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")
			.optional(),

			new SBPropertyDescriptor(SUBSCRIBE_TO_MARKET_DATA_AT_STARTUP_PROPERTY_NAME, HotspotItchInputAdapter.class)
			.setUIHints( subscriptionPropertiesTab )
			.displayName("Subscribe to Market Data at Startup")
			.description("Enables subscribing to market data at start-up")
			.optional(),

			new SBPropertyDescriptor(INITIAL_MARKET_DATA_CURRENCY_PAIRS_PROPERTY_NAME, HotspotItchInputAdapter.class)
			.setUIHints( subscriptionPropertiesTab )
			.displayName("    Initial Market Data Currency Pairs")
			.description(String.format("Comma-delimited list of currency pairs, or '%s', to subscribe to for market data at start-up", ALL_CURRENCIES))
			.optional(),

			new SBPropertyDescriptor(SUBSCRIBE_TO_TICKER_DATA_AT_STARTUP_PROPERTY_NAME, HotspotItchInputAdapter.class)
			.setUIHints( subscriptionPropertiesTab )
			.displayName("Subscribe to Ticker Data at Startup")
			.description("Enables subscribing to ticker data at start-up")
			.optional(),

			new SBPropertyDescriptor(INITIAL_TICKER_DATA_CURRENCY_PAIRS_PROPERTY_NAME, HotspotItchInputAdapter.class)
			.setUIHints( subscriptionPropertiesTab )
			.displayName("    Initial Ticker Data Currency Pairs")
			.description(String.format("Comma-delimited list of currency pairs, or '%s', to subscribe to for ticker data at start-up", ALL_CURRENCIES))
			.optional(),
			
			new SBPropertyDescriptor(ENABLE_INSTRUMENT_DIRECTORY_PROPERTY_NAME, HotspotItchInputAdapter.class)
			.setUIHints( outputPortsTab )
			.displayName("Enable Instrument Directory")
			.description("Enable the instrument directory output port")
			.optional(),

			new SBPropertyDescriptor(ENABLE_MARKET_SNAPSHOT_PROPERTY_NAME, HotspotItchInputAdapter.class)
			.setUIHints( outputPortsTab )
			.displayName("Enable Market Snapshot")
			.description("Enable the market snapshot output port")
			.optional(),

			new SBPropertyDescriptor(ENABLE_NEW_ORDER_PROPERTY_NAME, HotspotItchInputAdapter.class)
			.setUIHints( outputPortsTab )
			.displayName("Enable New Order")
			.description("Enable the new order output port")
			.optional(),

			new SBPropertyDescriptor(ENABLE_MODIFY_ORDER_PROPERTY_NAME, HotspotItchInputAdapter.class)
			.setUIHints( outputPortsTab )
			.displayName("Enable Modify Order")
			.description("Enable the modify order output port")
			.optional(),

			new SBPropertyDescriptor(ENABLE_CANCEL_ORDER_PROPERTY_NAME, HotspotItchInputAdapter.class)
			.setUIHints( outputPortsTab )
			.displayName("Enable Cancel Order")
			.description("Enable the cancel order output port")
			.optional(),

			new SBPropertyDescriptor(ENABLE_TICKER_PROPERTY_NAME, HotspotItchInputAdapter.class)
			.setUIHints( outputPortsTab )
			.displayName("Enable Ticker")
			.description("Enable the ticker output port")
			.optional()
		};

		// All 16 descriptors, one per name constant above, end in optional(); none is marked
		// mandatory.
		return descriptors;
	}

}
