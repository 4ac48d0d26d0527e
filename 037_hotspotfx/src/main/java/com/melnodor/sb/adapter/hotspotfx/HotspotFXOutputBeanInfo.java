/*
 * Describes eight configurable properties for the property editor. The names, display names,
 * descriptions and optional marks match those in HotspotFXInputBeanInfo, but here every descriptor
 * is bound to HotspotFXOutput. Server, Port, Username and Password carry no optional() mark, while
 * ReconnectInterval, ConnectOnStartup, ReceiveBBOOnly and logLevel are optional. logLevel uses an
 * enum descriptor over Operator.LogLevel, so only its constants can be chosen. A change made to
 * one of the two lists has to be copied into the other for the two adapters to keep presenting
 * identical properties.
 */
package com.melnodor.sb.adapter.hotspotfx;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class HotspotFXOutputBeanInfo extends SBSimpleBeanInfo {
    /**
     * {@inheritDoc}
     */
    @Override
    public SBPropertyDescriptor [] getPropertyDescriptorsChecked()
        throws IntrospectionException {

        // Each name must have matching accessors on HotspotFXOutput. Building a descriptor may
        // throw IntrospectionException, which is why the method declares it.
        SBPropertyDescriptor [] p = new SBPropertyDescriptor [] {
                    new SBPropertyDescriptor("Server", HotspotFXOutput.class).displayName("Hotspot FX Server").
                        description(""),
                    new SBPropertyDescriptor("Port", HotspotFXOutput.class).displayName("Hotspot FX Port").
                            description(""),
                    new SBPropertyDescriptor("Username", HotspotFXOutput.class).displayName("User Name").
                            description(""),
                    new SBPropertyDescriptor("Password", HotspotFXOutput.class).displayName("Password").
                            description(""),
                    new SBPropertyDescriptor("ReconnectInterval", HotspotFXOutput.class).optional().
                            displayName("Reconnect Interval (secs)").
                            description("The period, in seconds, to wait between reconnect attempts"),
                    new SBPropertyDescriptor("ConnectOnStartup", HotspotFXOutput.class).optional().
                            displayName("Connect On Startup").
                            description("Set to true (default) to connect on start-up and false otherwise"),
                    new SBPropertyDescriptor("ReceiveBBOOnly", HotspotFXOutput.class).optional().
                            displayName("Receive BBO Only").
                            description("Set to true receive just the best bid and offer in the book"),
                    new JavaEnumPropertyDescriptor("logLevel", HotspotFXOutput.class, Operator.LogLevel.class).optional().
                            displayName("Log Level").
                            description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")
        };
        return p;

    }
}
