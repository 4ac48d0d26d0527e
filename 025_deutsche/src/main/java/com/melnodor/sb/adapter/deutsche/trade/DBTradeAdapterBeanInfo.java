/*
 * Describes the two configurable properties of DBTradeAdapter to StreamBase: the market data
 * adapter global ID and the log level. Both are marked optional, and the log level is offered as a
 * choice of Operator.LogLevel values.
 */
package com.melnodor.sb.adapter.deutsche.trade;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * Beaninfo class for TIBCO StreamBase Adapter for Deutsche Bank AutobahnFX Trade
 */
public class DBTradeAdapterBeanInfo extends SBSimpleBeanInfo
{
    /**
     * The same name appears as the property key in DBTradeAdapter's typecheck error for a missing
     * ID.
     */
    public static final String MARKET_DATA_ADAPTER_GLOBAL_ID_PROPERTY_NAME = "MarketDataAdapterGlobalId";
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
    {
        // Although it is marked optional here, DBTradeAdapter.typecheck rejects a null or empty
        // global ID, so a value must be set.
        return new SBPropertyDescriptor[] {

                new SBPropertyDescriptor(MARKET_DATA_ADAPTER_GLOBAL_ID_PROPERTY_NAME, DBTradeAdapter.class).displayName(
                        "Market Data Adapter Global ID").description(
                        "The ID that binds the market data and trade adapters").optional(),

                new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, DBTradeAdapter.class, Operator.LogLevel.class)
                        .displayName("Log Level")
                        .description(
                                "The log level used by the adapter. " + "Operates independently of the top-level "
                                        + "StreamBase log level value.").optional(),

        };
    }

}
