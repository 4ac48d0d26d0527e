/*
 * Describes the adapter's configurable properties to the bean-info framework. The public string
 * constants name each property, and getPropertyDescriptorsChecked builds one descriptor per
 * property against ExegyInputAdapter. Each descriptor gets a display name, and some also get help
 * text, an optional mark or a tab placement. Three UIHints objects group the connection and
 * subscription settings and mask the password, and the constants are public so other code can
 * refer to a property by the same name.
 */
package com.melnodor.sb.adapter.exegy;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

public class ExegyInputAdapterBeanInfo extends SBSimpleBeanInfo {
    /**
     * The constant's value, not its Java name, is the property name bound to the adapter, and
     * several differ. For example, ADD_ADAPTER_LATENCY is "addPerformanceTrace" and
     * INCLUDE_CALLBACK_NANOTIME is "includeReceiptNanotime", so search by value when tracing a
     * setting.
     */
    public static final String PRICE_BOOK_DEPTH_ARG=  "bookDepth";
    public static final String ENABLE_KEYLIST_DEF=    "enableKeyListDefinition";
    public static final String ENABLE_BASKETS=        "enableBaskets";
    /**
     * The value is spelt "enabledOrderImbalance", unlike the enableKeyListDefinition and
     * enableBaskets pattern, so refer to this constant instead of retyping the string.
     */
    public static final String ENABLE_ORDER_IMBALANCE = "enabledOrderImbalance";
    public static final String INCLUDE_BASKET_PASS_THRU_FIELD= "includeBasketPassThruField";
    public static final String DICTIONARY_DUMP_ON_STARTUP_ARG= "dumpDictionaryOnStartup";
    /**
     * These three switches, per their descriptions below, concern the three timing fields
     * Dictionary treats as performance fields: XC_ADAPTER_LATENCY_NANOS,
     * XC_ADAPTER_CALLBACK_NANOTIME and XC_TICKER_PLANT_LATENCY_NANOS.
     */
    public static final String ADD_ADAPTER_LATENCY=            "addPerformanceTrace";
    public static final String INCLUDE_CALLBACK_NANOTIME=      "includeReceiptNanotime";
    public static final String INCLUDE_TICKER_PLANT_LATENCY=   "includeTickerPlantLatency";
    public static final String INCLUDE_SUBSCRIBE_PASS_THRU_FIELD= "includeSubscribePassThruField";
    public static final String MAX_QUOTE_RATE_FIELD = "maxQuoteRate";
    public static final String LOG_LEVEL_ARG =          "logLevel";
    /**
     * The keys from serverAddress through maxSymbols are the only ones whose descriptors are built
     * without optional(), so they are the properties not marked optional.
     */
    public static final String SERVER_ADDRESS_ARG =     "serverAddress";
    public static final String USERNAME_ARG =           "username";
    public static final String PASSWORD_ARG =           "password";
    public static final String CONNECT_ON_STARTUP_ARG=  "connectOnStartup";
    public static final String MAX_SYMBOLS_ARG=         "maxSymbols";
    public static final String THROTTLE_SUBSCRIPTIONS_ARG=         "throttleSubscriptions";
    public static final String THROTTLE_SUBSCRIPTIONS_PER_SECOND_ARG= "throttleSubscriptionsPerSecond";
    public static final String REFRESH_ONLY_ARG=        "refreshOnly";
    /**
     * Schema properties; their labels come from the public display-name constants that follow, so
     * the same label text is available to other code by constant.
     */
    public static final String LEVEL_ONE_EQUITY_SCHEMA_ARG= "levelOneEqtySchema";
    public static final String LEVEL_ONE_COMMODITY_SCHEMA_ARG= "levelOneCmtySchema";
    public static final String PRICE_LEVEL_SCHEMA_ARG=  "singlePriceLevelSchema";
    public static final String LEVEL_ONE_EQUITY_SCHEMA_DISPLAY_NAME = "Level 1 Equity Schema";
    public static final String LEVEL_ONE_COMMODITY_SCHEMA_DISPLAY_NAME = "Level 1 Commodity Schema";
    public static final String PRICE_LEVEL_SCHEMA_DISPLAY_NAME = "Price Level Schema";
    
    /** 
     * Define the UI presentation of the adapter parameters.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Hint objects are created once and shared by several descriptors; tabConnProps covers the
        // host, username and connect-on-startup settings.
        UIHints tabConnProps = UIHints.create().setTab("Connection Properties");
        // Same tab as tabConnProps but with masked string display, used only by the password
        // descriptor so its value is not shown in clear.
        UIHints tabPassword = UIHints.create().setTab("Connection Properties").setMaskStringDisplay(true);
        // Used by maxSymbols, the two throttle settings and refreshOnly. Descriptors given no
        // hints at all, such as the schema and timing options, keep the framework's default
        // placement.
        UIHints tabSubscribe = UIHints.create().setTab("Subscription Properties");
        
        // Descriptors are returned in this array order. LOG_LEVEL_ARG is the one entry built as a
        // JavaEnumPropertyDescriptor, which ties its choices to Operator.LogLevel.
        // throttleSubscriptions and throttleSubscriptionsPerSecond are separate optional
        // properties, so this class lets either be set without the other.
        SBPropertyDescriptor[] descriptors = {
            new SBPropertyDescriptor(PRICE_BOOK_DEPTH_ARG, ExegyInputAdapter.class)
                   .displayName("Price Book Depth")
                   .optional(),
            new SBPropertyDescriptor(ENABLE_KEYLIST_DEF, ExegyInputAdapter.class)
                   .displayName("Enable Dynamic Key List Definition")
                   .optional(),
            new SBPropertyDescriptor(ENABLE_BASKETS, ExegyInputAdapter.class)
                   .displayName("Enable Baskets")
                   .optional(),
            new SBPropertyDescriptor(ENABLE_ORDER_IMBALANCE, ExegyInputAdapter.class)
                   .displayName("Enable Order Imbalance")
                   .description("If enabled (not the default), the adapter will output order imbalance information on the order imbalance port when received.")
                   .optional(),
            new SBPropertyDescriptor(INCLUDE_BASKET_PASS_THRU_FIELD, ExegyInputAdapter.class)
                   .displayName("Include Basket Pass-Thru Field")
                   .description("A tuple field named PassThru in the dynamic basket input port is included in the BasketUpdates data output port.")
                   .optional(),
            new SBPropertyDescriptor(DICTIONARY_DUMP_ON_STARTUP_ARG, ExegyInputAdapter.class)
                   .displayName("Dump Dictionary on Startup")
                   .description("Dump dictionary to an output port when the adapter starts")
                   .optional(),
            new SBPropertyDescriptor(INCLUDE_CALLBACK_NANOTIME, ExegyInputAdapter.class)
                   .displayName("Include Callback Nanotime")
                   .description("Include XC_ADAPTER_CALLBACK_NANOTIME field containing the nanotime at which the adapter received the message from the XCAPI library")
                   .optional(),
            new SBPropertyDescriptor(ADD_ADAPTER_LATENCY, ExegyInputAdapter.class)
                   .displayName("Include Adapter Latency")
                   .description("Include XC_ADAPTER_LATENCY_NANOS field containing nanoseconds spent in adapter processing message")
                   .optional(),
            new SBPropertyDescriptor(INCLUDE_TICKER_PLANT_LATENCY, ExegyInputAdapter.class)
                   .displayName("Include Ticker Plant Latency")
                   .description("Include XC_TICKER_PLANT_LATENCY_NANOS field containing the latency in nanoseconds between the receipt of a message by the ticker plant from the exchange and the receipt of the message by the adapter from the ticker plant")
                   .optional(),
            new SBPropertyDescriptor(INCLUDE_SUBSCRIBE_PASS_THRU_FIELD, ExegyInputAdapter.class)
                   .displayName("Include Subscribe Pass-Thru Field")
                   .description("A tuple field named PassThru in the dynamic subscribe input port is included in the Equities, PriceBook, And Commodities output port.")
                   .optional(),
            
            new SBPropertyDescriptor(MAX_QUOTE_RATE_FIELD, ExegyInputAdapter.class)
                   .displayName("Maximum quote rate")
                   .description("The maximum rate, in quotes per second, for 'metered quote delivery' for subscribed equity and commodity symbols if no maximum quote rate is defined in the subscription stream.  0 means default (unlimited)")
                   .optional(),
            new JavaEnumPropertyDescriptor(LOG_LEVEL_ARG, ExegyInputAdapter.class, Operator.LogLevel.class)
                   .displayName("Log Level")
                   .description("Adapter Log Level")
                   .optional(),
            new SBPropertyDescriptor(SERVER_ADDRESS_ARG, ExegyInputAdapter.class)
                   .displayName("Exegy Server Host")
                   .description("Exegy server host name or IP address")
                   .setUIHints(tabConnProps),
            new SBPropertyDescriptor(USERNAME_ARG, ExegyInputAdapter.class)
                   .displayName("Login Username")
                   .setUIHints(tabConnProps),
            new SBPropertyDescriptor(PASSWORD_ARG, ExegyInputAdapter.class)
                   .displayName("Login Password")
                   .setUIHints(tabPassword),
            new SBPropertyDescriptor(CONNECT_ON_STARTUP_ARG, ExegyInputAdapter.class)
                   .displayName("Connect on Startup")
                   .description("Connect to the Exegy ticker plant when the adapter starts")
                   .setUIHints(tabConnProps),
            new SBPropertyDescriptor(MAX_SYMBOLS_ARG, ExegyInputAdapter.class)
                   .displayName("Maximum Subscription Symbols")
                   .setUIHints(tabSubscribe),
            new SBPropertyDescriptor(THROTTLE_SUBSCRIPTIONS_ARG, ExegyInputAdapter.class)
                   .displayName("Thottle Subscriptions")
                   .setUIHints(tabSubscribe)
                   .optional(),
            new SBPropertyDescriptor(THROTTLE_SUBSCRIPTIONS_PER_SECOND_ARG, ExegyInputAdapter.class)
                   .displayName("    Symbols Per Second")
                   .setUIHints(tabSubscribe)
                   .optional(),
            new SBPropertyDescriptor(REFRESH_ONLY_ARG, ExegyInputAdapter.class)
                   .displayName("Refresh/Snapshot Only - No Updates")
                   .setUIHints(tabSubscribe)
                   .optional(),
            new SBPropertyDescriptor(LEVEL_ONE_EQUITY_SCHEMA_ARG, ExegyInputAdapter.class)
                   .displayName(LEVEL_ONE_EQUITY_SCHEMA_DISPLAY_NAME)
                   .optional(),
            new SBPropertyDescriptor(LEVEL_ONE_COMMODITY_SCHEMA_ARG, ExegyInputAdapter.class)
                   .displayName(LEVEL_ONE_COMMODITY_SCHEMA_DISPLAY_NAME)
                   .optional(),
            new SBPropertyDescriptor(PRICE_LEVEL_SCHEMA_ARG, ExegyInputAdapter.class)
                   .displayName(PRICE_LEVEL_SCHEMA_DISPLAY_NAME)
                   .optional()
        };
        // Nothing here catches IntrospectionException, so a failure while building any descriptor
        // reaches the caller rather than producing a partial array.
        return descriptors;
    }
    
} // ExegyInputAdapterBeanInfo
