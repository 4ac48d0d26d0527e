/*
 * Describes the four configurable properties of the XML-over-HTTP output adapter: a URL, a flush
 * interval, a message cache limit and a log level. Each descriptor binds a property name to the
 * adapter class, so the names must match the adapter's accessors, such as getURL/setURL,
 * getFlushInterval/setFlushInterval and getLogLevel/setLogLevel.
 */
package com.melnodor.sb.adapter.xmloverhttp;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class XMLOverHTTPBeanInfo extends SBSimpleBeanInfo {

    public static final String URL_ARG = "URL";
    public static final String FLUSH_INTERVAL_ARG = "FlushInterval";
    public static final String MAX_MESSAGE_CACHE_ARG = "MaxMessageCache";
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
        throws IntrospectionException {

        // URL is the only descriptor not marked optional. The log level uses an enum descriptor
        // over Operator.LogLevel, so its choices come from that enum.
        SBPropertyDescriptor[] p = { new SBPropertyDescriptor(URL_ARG, XMLOverHTTP.class).displayName("URL")
                .description("The URL to HTTP post to"),

                new SBPropertyDescriptor(FLUSH_INTERVAL_ARG, XMLOverHTTP.class).optional()
                        .displayName("Flush Interval")
                        .description("How often, in milliseconds, to delivery messages"),
                new SBPropertyDescriptor(MAX_MESSAGE_CACHE_ARG, XMLOverHTTP.class).optional()
                        .displayName("Max Message Cache")
                        .description("Maximum number of messages to queue each interval"),
                new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, XMLOverHTTP.class, Operator.LogLevel.class)
                    .optional().displayName("Log Level")
                    .description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value."), };
        return p;
    }
}
