/*
 * Adds the optional connection adapter name parameter to the log level parameter inherited from
 * the base descriptor class. It is bound to LDAPConnectedBase's connectionAdapter property. Its
 * description tells users to give a bare name for an adapter in the same application, or a
 * qualified name for one in another application, matching the dot rule used at runtime.
 */
package com.melnodor.sb.adapter.ldap.client;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class LDAPConnectedBaseBeanInfo extends LDAPBaseBeanInfo {

    public final static String CONNECTION_ADAPTER_PARAMETER_NAME = "connectionAdapter";
    public final static String CONNECTION_ADAPTER_DISPLAY_NAME = "Connection Adapter";
    public final static String CONNECTION_ADAPTER_DESC = "The name of the default connection adapter to use. " +
            "If the connection adapter is in same sbapp file the value can be just the connection adapter name. " +
            "If the connection adapter is located in a different sbapp this must be the fully " +
            "qualified name of the connection adapter.";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {

        // Starts from the inherited descriptors so the log level parameter is kept.
        ArrayList<SBPropertyDescriptor> props =
                new ArrayList<>(Arrays.asList(super.getPropertyDescriptorsChecked()));

        ArrayList<SBPropertyDescriptor> additionalProps =
                new ArrayList<>();
        
        additionalProps.add(new SBPropertyDescriptor(CONNECTION_ADAPTER_PARAMETER_NAME, LDAPConnectedBase.class)
                .optional()
                .displayName(CONNECTION_ADAPTER_DISPLAY_NAME)
                .description(CONNECTION_ADAPTER_DESC)
                .optional());

        // Inserting at index 0 places the connection adapter before the inherited log level
        // parameter.
        props.addAll(0, additionalProps);
        return props.toArray(new SBPropertyDescriptor[0]);
    }
}
