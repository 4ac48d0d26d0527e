/*
 * Describes the four settings the LiveViewReady adapter exposes: encapsulating-server mode, server
 * URI, connection sharing and log level. The only method returns them as optional descriptors
 * bound to LiveViewReady by property name.
 */
package com.melnodor.sb.adapter.liveview;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class LiveViewReadyBeanInfo extends SBSimpleBeanInfo {
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
    public static String SHARE_CONNECTION = "shareConnection";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // The names "encapsulatingLV", "uri", "shareConnection" and "logLevel" match the getter
        // and setter pairs defined on LiveViewReady; a name without matching accessors would break
        // this binding.
        SBPropertyDescriptor[] p = { new SBPropertyDescriptor("encapsulatingLV", LiveViewReady.class)
                .optional().displayName("Set Server URI to encapsulating LiveView")
                .description("If this adapter is running inside a LiveView application, connect to the encapulating LiveView server"),

                new SBPropertyDescriptor("uri", LiveViewReady.class)
                        .displayName("    LiveView Server URI").description("").optional(),

                new SBPropertyDescriptor(SHARE_CONNECTION, LiveViewReady.class)
                        .displayName("Share LiveView Connection")
                        .description("If checked, this adapter will share a LiveView connection with all other LiveView adapters connected to the same URI")
                        .optional(),

                new JavaEnumPropertyDescriptor<Operator.LogLevel>(LOG_LEVEL_PROPERTY_NAME, LiveViewReady.class, Operator.LogLevel.class)
                .displayName("Log Level")
                .description("Sets the log level used by the adapter. This setting operates independently of the top-level StreamBase log level value.")
                .optional(),

        };
        // All four entries are optional; LiveViewReady's constructor supplies defaults for the
        // URI, sharing and log level.
        return p;
    }
}
