/*
 * Lists the configurable properties of the JMX control adapter for the operator's property editor,
 * each with a display name and a description. They are host, port, an optional connect-on-startup
 * flag, enableAuth, user name, password, an optional SecurityType choice and an optional log
 * level. The adapter's own descriptors come first, followed by those the parent bean info
 * supplies.
 */
package com.melnodor.sb.adapter.jmx;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * This class describes the property editor
 *
 */
public class JMXControlBeanInfo extends JMXBaseBeanInfo {
    /**
     * Property names, descriptions
     */
    public static final String CONNECT_AT_STARTUP_PARAMETER_NAME = "connectOnStartup";

    public static final String CONNECT_AT_STARTUP_DISPLAY_NAME = "Connect on Startup";

    public static final String CONNECT_AT_STARTUP_DESC = "If enabled the adapter will attempt to connect to the JMX server at system startup";

    public static final String HOST_PARAMETER_NAME = "host";

    public static final String HOST_DISPLAY_NAME = "Host";

    public static final String HOST_DESC = "Hostname for the JMX server";

    public static final String PORT_PARAMETER_NAME = "port";

    public static final String PORT_DISPLAY_NAME = "Port";

    public static final String PORT_DESC = "Port number for the JMX server";

    public static final String ENABLEAUTH_PARAMETER_NAME = "enableAuth";

    public static final String ENABLEAUTH_DISPLAY_NAME = "Enable Auth";

    public static final String ENABLEAUTH_DESC = "enable auth";

    public static final String USERNAME_PARAMETER_NAME = "userName";

    public static final String USERNAME_DISPLAY_NAME = "\tUserName";

    public static final String USERNAME_DESC = "The username for connecting to JMX server.";

    public static final String PASSWORD_PARAMETER_NAME = "password";

    public static final String PASSWORD_DISPLAY_NAME = "\tPassword";

    public static final String PASSWORD_DESC = "The password for connecting to JMX server.";

    public static final String SECURITY_TYPE_PARAMETER_NAME = "securityType";

    public static final String SECURITY_TYPE_DISPLAY_NAME = "Security Type";

    /**
     * The adapter itself sets only SSL socket factories, so keystore and truststore settings have
     * to come from system properties, as this text says.
     */
    public static final String SECURITY_TYPE_DESC = "If ssl is selected, make sure system properties are set in config";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Each name must match a readable and writable bean property of JMXControl, such as
        // connectOnStartup with getConnectOnStartup and setConnectOnStartup, or introspection
        // fails with IntrospectionException; securityType and LogLevel use enum descriptors bound
        // to their enum types.
        SBPropertyDescriptor[] p = {
                new SBPropertyDescriptor(HOST_PARAMETER_NAME, JMXControl.class).displayName(HOST_DISPLAY_NAME)
                        .description(HOST_DESC),
                new SBPropertyDescriptor(PORT_PARAMETER_NAME, JMXControl.class).displayName(PORT_DISPLAY_NAME)
                        .description(PORT_DESC),
                new SBPropertyDescriptor(CONNECT_AT_STARTUP_PARAMETER_NAME, JMXControl.class).optional()
                        .displayName(CONNECT_AT_STARTUP_DISPLAY_NAME).description(CONNECT_AT_STARTUP_DESC),
                new SBPropertyDescriptor(ENABLEAUTH_PARAMETER_NAME, JMXControl.class)
                        .displayName(ENABLEAUTH_DISPLAY_NAME).description(ENABLEAUTH_DESC),
                new SBPropertyDescriptor(USERNAME_PARAMETER_NAME, JMXControl.class).displayName(USERNAME_DISPLAY_NAME)
                        .description(USERNAME_DESC),
                new SBPropertyDescriptor(PASSWORD_PARAMETER_NAME, JMXControl.class).displayName(PASSWORD_DISPLAY_NAME)
                        .description(PASSWORD_DESC),
                new JavaEnumPropertyDescriptor(SECURITY_TYPE_PARAMETER_NAME, JMXControl.class,
                        JMXControl.SecurityType.class).optional().displayName(SECURITY_TYPE_DISPLAY_NAME)
                        .description(SECURITY_TYPE_DESC),
                // Standard StreamBase properties
                new JavaEnumPropertyDescriptor("LogLevel", JMXControl.class, Operator.LogLevel.class).optional()
                        .displayName("Log Level").description(
                                "The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")
        };

        // Copies the fixed array into a growable list so that the parent's descriptors can be
        // appended after it; toArray with a zero-length array returns a new array of the right
        // size.
        ArrayList<SBPropertyDescriptor> pDescriptors = new ArrayList<>(Arrays.asList(p));
        Collections.addAll(pDescriptors, super.getPropertyDescriptorsChecked());
        return pDescriptors.toArray(new SBPropertyDescriptor[0]);
    }
}
