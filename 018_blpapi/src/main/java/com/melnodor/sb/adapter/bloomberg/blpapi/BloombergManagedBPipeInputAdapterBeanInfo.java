/*
 * Supplies the managed B-Pipe authentication properties by implementing the base class hook, which
 * places them after the server host and port. It adds the auth type as an enum choice plus the
 * application name and directory service text properties, all three marked optional.
 */
package com.melnodor.sb.adapter.bloomberg.blpapi;

import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.List;

/**
 * This class defines the properties and other details exposed in the Studio UI
 */
public class BloombergManagedBPipeInputAdapterBeanInfo extends BloombergBLPAPIInputAdapterBeanInfo {

    /**
     * Also named in the adapter's typecheck error, which rejects an empty application name even
     * though this descriptor marks the property optional.
     */
    static final String APPNAME_PROPERTY_NAME = "ApplicationName";
    static final String DIRECTORY_SERVICE_PROPERTY_NAME = "DirectoryService";
    static final String AUTHTYPE_PROPERTY_NAME = "AuthType";

    @Override
    protected void addSecurityPropertyDescriptors(List<SBPropertyDescriptor> propList) throws IntrospectionException {
        propList.add(new JavaEnumPropertyDescriptor(AUTHTYPE_PROPERTY_NAME, BloombergManagedBPipeInputAdapter.class, BloombergManagedBPipeInputAdapter.AuthType.class).
                displayName("Authentication Type").
                description("The mechanism by which the user is authenticated.").
                optional());
        propList.add(new SBPropertyDescriptor(APPNAME_PROPERTY_NAME, BloombergManagedBPipeInputAdapter.class).
                displayName("EMRS Application Name").
                description("EMRS Application Name set up for CEP server in Bloomberg terminal").
                optional());
        propList.add(new SBPropertyDescriptor(DIRECTORY_SERVICE_PROPERTY_NAME, BloombergManagedBPipeInputAdapter.class).
                displayName("Auth Directory Service").
                description("Auth Directory Service used to send credentials").
                optional());

    }
}
