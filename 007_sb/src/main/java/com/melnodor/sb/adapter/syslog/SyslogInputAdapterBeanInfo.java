/*
 * Describes the syslog adapter's six editable properties to the StreamBase property framework,
 * giving each its display name, description and whether it is optional; the descriptors bind to
 * the adapter's getter and setter pairs by property name.
 */
package com.melnodor.sb.adapter.syslog;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class SyslogInputAdapterBeanInfo extends SBSimpleBeanInfo
{
    /**
     * Each name must match a get/set pair on SyslogInputAdapter under JavaBeans naming (for
     * example "udpPort" binds getUdpPort and setUdpPort), or building the descriptor raises
     * IntrospectionException.
     */
    public static final String UDP_PORT_PROPERTY_NAME = "udpPort";
    public static final String PARSE_MSG_PROPERTY_NAME = "parseIncomingMessages";
    public static final String CONNECT_ON_STARTUP_PROPERTY_NAME = "connectOnStartup";
    public static final String CMDPORT_PROPERTY_NAME = "addCommandPort";
    public static final String STATUSPORT_PROPERTY_NAME = "addStatusPort";
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
    {
        // Only the UDP port is left required; the others are marked optional. The log level uses
        // an enum descriptor, so its choices are the Operator.LogLevel constants.
        SBPropertyDescriptor[] p = new SBPropertyDescriptor[] {
                new SBPropertyDescriptor(UDP_PORT_PROPERTY_NAME, SyslogInputAdapter.class)
                        .displayName("UDP Port")
                        .description("UDP port to use to listen for syslog messages. Standard port is 514."),
                new SBPropertyDescriptor(PARSE_MSG_PROPERTY_NAME, SyslogInputAdapter.class)
                        .displayName("Parse Incoming Messages")
                        .description("Whether to attempt to parse incoming syslog messages according to RFC 5425 "
                                + "(or RFC 3164 as a fallback), or simply pass the entire string verbatim.").optional(),
                new SBPropertyDescriptor(CONNECT_ON_STARTUP_PROPERTY_NAME, SyslogInputAdapter.class)
                        .displayName("Connect On Startup")
                        .description("When checked, the adapter will try to connect to the specified UDP port on startup")
                        .optional(),
                new SBPropertyDescriptor(CMDPORT_PROPERTY_NAME, SyslogInputAdapter.class)
                        .displayName("Add Command Input Port")
                        .description("Add an input port to the adapter to send commands to it, such as 'Connect' or 'Disconnect'").optional(),
                new SBPropertyDescriptor(STATUSPORT_PROPERTY_NAME, SyslogInputAdapter.class)
                        .displayName("Add Status Output Port")
                        .description("Add an output port to the adapter to issue status tuples for interesting events, "
                                + "such as 'Connected' or 'Disconnected'").optional(),
                new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, SyslogInputAdapter.class, Operator.LogLevel.class)
                        .displayName("Log Level")
                        .description("Sets the log level used by the adapter. This setting operates independently of the "
                                + "top-level StreamBase log level value.").optional()
        };
        // The array is built anew on each call, in the order listed.
        return p;
    }

}
