/*
 * Describes the properties shown in the operator's property editor. The list is a
 * server-definition chooser filled from the configuration, an optional Connect On Startup flag
 * offered only when a subclass opts in, and an optional log-level choice built from
 * Operator.LogLevel. Each descriptor binds by property name to accessors on the class a subclass
 * returns from getBeanInfoClass(), so those names must match the getters and setters in OPCBase.
 */
package com.melnodor.sb.operator.opc;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.ConfigurationChooserPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

public abstract class OPCBaseBeanInfo extends SBSimpleBeanInfo {

    public static final String SERVER_TAB_NAME = "Server";

    /**
     * Must equal the OPCBase property backed by getOpcServerID/setOpcServerID.
     */
    public static final String SERVER_PROPERTY_NAME = "opcServerID";
    public static final String SERVER_PROPERTY_DISPLAY_NAME = "OPC Server definition";
    public static final String SERVER_PROPERTY_DESCRIPTION = "The name of the OPC server definition (as specified in StreamBase configuration) to which to connect.";

    public static final String AUTOCONNECT_PROPERTY_NAME = "connectOnStartup";
    public static final String AUTOCONNECT_PROPERTY_DISPLAY_NAME = "Connect On Startup";
    public static final String AUTOCONNECT_PROPERTY_DESC = "Connect to the OPC server when the application starts";

    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
    public static final String LOG_LEVEL_PROPERTY_DISPLAY_NAME = "Log Level";
    public static final String LOG_LEVEL_PROPERTY_DESCRIPTION = "Log level used by the operator. Operates independently of the top-level StreamBase log level value";

    /**
     * The operator class whose bean properties these descriptors bind to.
     */
    protected abstract Class<?> getBeanInfoClass();

    // a subclass can return true from this to add the "Connect On Startup" property
    protected boolean shouldAddConnectOnStartup() {
        return false;
    }

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Descriptors are appended in the order they are returned: server, then optionally Connect
        // On Startup, then log level.
        List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();

        // add the server property drop-down
        try {
            // The XPath collects the val attribute of each id setting in endpoint-definition
            // sections. These are the same ids that OPCConfigurationMgr.getClusterDefinition
            // matches against opcServerID.
            p.add((new ConfigurationChooserPropertyDescriptor(SERVER_PROPERTY_NAME,
                    "adapter-configuration/section[@name='endpoint-definition']/setting[@name='id']/@val", getBeanInfoClass()))
                    .displayName("OPC Server Definition")
                    .setUIHints(UIHints.create().setTextWidth(UIHints.TextWidthHint.LONG))
                    .description("The name of the OPC server definition to which to connect")
            );
        } catch (XPathExpressionException e) {
            // Only the message of the XPath error is kept, because the IntrospectionException is
            // built from the string alone.
            throw new IntrospectionException(e.getLocalizedMessage());
        }

        // add the "Connect On Startup" property
        if (shouldAddConnectOnStartup())
            p.add(new SBPropertyDescriptor(AUTOCONNECT_PROPERTY_NAME, getBeanInfoClass())
                    .displayName(AUTOCONNECT_PROPERTY_DISPLAY_NAME)
                    .description(AUTOCONNECT_PROPERTY_DESC)
                    .optional());

        // add the "Log Level" property
        p.add(new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, getBeanInfoClass(), Operator.LogLevel.class)
                .displayName(LOG_LEVEL_PROPERTY_DISPLAY_NAME)
                .description(LOG_LEVEL_PROPERTY_DESCRIPTION)
                .optional());

        // Passing a zero-length array lets toArray allocate one of the list's exact size.
        return p.toArray(new SBPropertyDescriptor[0]);
    }
}
