/*
 * Describes the adapter's editable parameters to the framework as property descriptors, giving
 * each one a display name and help text. The property names must match the JavaBean getters and
 * setters in EBSLiveXMLInput; for example, serverHostname maps to getServerHostname and
 * setServerHostname, and addStatusPort maps to isAddStatusPort.
 */
package com.melnodor.sb.adapter.ebslivexml;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

public class EBSLiveXMLInputBeanInfo extends SBSimpleBeanInfo {

    public static final String SERVER_HOSTNAME_PROPERTY_NAME = "serverHostname";
    public static final String SERVER_PORT_PROPERTY_NAME = "serverPort";
    public static final String ADD_COMMAND_PORT_PROPERTY_NAME = "addCommandPort";
    public static final String ADD_STATUS_PORT_PROPERTY_NAME = "addStatusPort";
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
    
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();

        p.add(new SBPropertyDescriptor(SERVER_HOSTNAME_PROPERTY_NAME, EBSLiveXMLInput.class)
                .displayName("Server Hostname")
                .description("Host name of the server to which to connect."));

        p.add(new SBPropertyDescriptor(SERVER_PORT_PROPERTY_NAME, EBSLiveXMLInput.class)
                .displayName("Port Number")
                .description("Port number to which to connect on the server."));

        // Marked optional, as are the status port and the log level; the hostname and the port
        // carry no such mark.
        p.add(new SBPropertyDescriptor(ADD_COMMAND_PORT_PROPERTY_NAME, EBSLiveXMLInput.class)
            .displayName("Add Command Input Port")
            .description("Add an input port to the adapter to receive commands (logout, reset connection, etc).").optional());

        p.add(new SBPropertyDescriptor(ADD_STATUS_PORT_PROPERTY_NAME, EBSLiveXMLInput.class)
            .displayName("Add Status Output Port")
            .description("Add an output port to the adapter on which status tuples are emitted.").optional());

        // Uses the enum descriptor so the choices come from Operator.LogLevel; the chosen value
        // reaches the logger in init.
        p.add(new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, EBSLiveXMLInput.class, Operator.LogLevel.class)
                .displayName("Log Level")
                .description("Sets the log level used by the adapter. This setting operates independently of the top-level StreamBase log level value.").optional());
        
        
        // A zero-length array argument lets toArray allocate an array of the right size.
        return p.toArray(new SBPropertyDescriptor[0]);
    }
}
