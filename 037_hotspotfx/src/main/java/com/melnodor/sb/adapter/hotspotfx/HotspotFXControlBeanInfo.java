/*
 * Declares the configuration properties of HotspotFXControl for the host's parameter editors.
 * Server, port, user name and password have no optional() marker. The reconnect interval,
 * connect-on-startup flag, best-bid-and-offer-only flag and log level are marked optional.
 */
package com.melnodor.sb.adapter.hotspotfx;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class HotspotFXControlBeanInfo extends SBSimpleBeanInfo {
    
    /*
     * This is the place where the descriptors for the parameters
     * are set up.
     * @see com.melnodor.sb.operator.parameter.SBSimpleBeanInfo#getPropertyDescriptorsChecked()
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // ReconnectInterval is given in seconds, matching the value the connection loop multiplies
        // by 1000 before sleeping. logLevel is described by JavaEnumPropertyDescriptor, so its
        // values come from Operator.LogLevel.
        SBPropertyDescriptor[] descriptors = new SBPropertyDescriptor[] { 
                new SBPropertyDescriptor("Server", HotspotFXControl.class).displayName("Hotspot FX Server").description(""), 
                new SBPropertyDescriptor("Port", HotspotFXControl.class).displayName("Hotspot FX Port").description(""),
                new SBPropertyDescriptor("Username", HotspotFXControl.class).displayName("User Name").description(""),
                new SBPropertyDescriptor("Password", HotspotFXControl.class).displayName("Password").description(""),
                new SBPropertyDescriptor("ReconnectInterval", HotspotFXControl.class).optional().displayName("Reconnect Interval (secs)").description("The period, in seconds, to wait between reconnect attempts"),
                new SBPropertyDescriptor("ConnectOnStartup", HotspotFXControl.class).optional().displayName("Connect On Startup").description("Set to true (default) to connect on start-up and false otherwise"),
                new SBPropertyDescriptor("ReceiveBBOOnly", HotspotFXControl.class).optional().displayName("Receive BBO Only").description("Set to true receive just the best bid and offer in the book"),

                new JavaEnumPropertyDescriptor("logLevel", HotspotFXControl.class, Operator.LogLevel.class)
                        .optional()
                        .displayName("Log Level")
                        .description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value."),
        };
        return descriptors;
    }
    
}
