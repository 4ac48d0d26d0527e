/*
 * Describes the input adapter's eight configurable properties for the property editor, each named
 * after a bean property of HotspotFXInput. Server, Port, Username and Password have no optional()
 * mark, and typecheck checks all four of them. ReconnectInterval, ConnectOnStartup, ReceiveBBOOnly
 * and logLevel are optional, so an unset one keeps the value the adapter assigns itself, such as a
 * reconnect interval of 10 seconds or log level INFO. logLevel uses an enum descriptor over
 * Operator.LogLevel, so only its constants can be chosen. The four required properties have empty
 * descriptions.
 */
package com.melnodor.sb.adapter.hotspotfx;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class HotspotFXInputBeanInfo extends SBSimpleBeanInfo {
    @Override
    public SBPropertyDescriptor [] getPropertyDescriptorsChecked() throws IntrospectionException {


        // The array order is the order the descriptors are returned in, and each name must match
        // an accessor pair on the adapter, for example "ConnectOnStartup" with getConnectOnStartup
        // and setConnectOnStartup.
        SBPropertyDescriptor [] p = new SBPropertyDescriptor []
                                          {
                    new SBPropertyDescriptor("Server", HotspotFXInput.class).displayName("Hotspot FX Server").
                        description(""),
                    new SBPropertyDescriptor("Port", HotspotFXInput.class).displayName("Hotspot FX Port").
                            description(""),
                    new SBPropertyDescriptor("Username", HotspotFXInput.class).displayName("User Name").
                            description(""),
                    new SBPropertyDescriptor("Password", HotspotFXInput.class).displayName("Password").
                            description(""),
                    new SBPropertyDescriptor("ReconnectInterval", HotspotFXInput.class).optional().
                            displayName("Reconnect Interval (secs)").
                            description("The period, in seconds, to wait between reconnect attempts"),
                    new SBPropertyDescriptor("ConnectOnStartup", HotspotFXInput.class).optional().
                            displayName("Connect On Startup").
                            description("Set to true (default) to connect on start-up and false otherwise"),
                    new SBPropertyDescriptor("ReceiveBBOOnly", HotspotFXInput.class).optional().
                            displayName("Receive BBO Only").
                            description("Set to true receive just the best bid and offer in the book"),
                    new JavaEnumPropertyDescriptor("logLevel", HotspotFXInput.class, Operator.LogLevel.class).optional().
                            displayName("Log Level").
                            description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")
        };
        return p;
    }
}
