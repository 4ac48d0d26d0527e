/*
 * Describes the properties the adapter exposes for configuration: the credential descriptors
 * supplied by Twitter4jWrapper, then the optional status-port flag and the optional log level. The
 * property names must match the adapter's getter and setter pairs.
 */
package com.melnodor.sb.adapter.twitter;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

public class TwitterOutputAdapterBeanInfo extends SBSimpleBeanInfo {
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        final List<SBPropertyDescriptor> props = new LinkedList<SBPropertyDescriptor>();

        // The wrapper builds the credential descriptors against TwitterOutputAdapter.class, which
        // forwards those properties to the wrapper.
        props.addAll(Twitter4jWrapper.getSecurityPropertyDescriptors(TwitterOutputAdapter.class));

        // "enableStatusPort" binds to getEnableStatusPort and setEnableStatusPort on the adapter.
        props.add(new SBPropertyDescriptor("enableStatusPort", TwitterOutputAdapter.class)
                .displayName("Enable Status Port")
                .description("Enable the status output port.")
                .optional());
        
        // Limits the choices to the Operator.LogLevel enum values.
        props.add(
                new JavaEnumPropertyDescriptor("logLevel", TwitterOutputAdapter.class, Operator.LogLevel.class)
                    .displayName("Log Level")
                    .description("The log level used by the adapter. Operates "
                            + "independently of the top-level StreamBase "
                            + "log level value.")
                    .optional());

        // The list keeps insertion order, so credentials come first, then the status port, then
        // the log level.
        return props.toArray(new SBPropertyDescriptor[0]);
    }
}
