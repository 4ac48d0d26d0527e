/*
 * Adds an optional "connectionAdapter" property to the descriptors inherited for publish and
 * subscribe adapters. It is placed ahead of all of them, and subclasses supply the bean class
 * through getPropertyClass.
 */
package com.melnodor.sb.adapter.eftl;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class EFTLPubSubBaseBeanInfo extends EFTLBeanInfo {
	
    public static final String SHARED_CONNECTION_DISPLAY_NAME = "Connection Adapter";
    public static final String SHARED_CONNECTION_DESCRIPTION = "The name of the connection object to use to shared a connection between eFTL adapters. If empty this adapter will create its own connection.";
    public static final String SHARED_CONNECTION_PARAMETER_NAME = "connectionAdapter"; 
	
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        List<SBPropertyDescriptor> descriptors = new ArrayList<SBPropertyDescriptor>(Arrays.asList(super.getPropertyDescriptorsChecked()));
        
        // Inserting at index 0 puts the connection adapter first, ahead of the connection fields
        // it disables in EFTLPubSubBase.
        descriptors.add(0, new SBPropertyDescriptor(SHARED_CONNECTION_PARAMETER_NAME, getPropertyClass())
            .displayName(SHARED_CONNECTION_DISPLAY_NAME)
            .description(SHARED_CONNECTION_DESCRIPTION)
            .optional());

        return descriptors.toArray(new SBPropertyDescriptor[0]);
	}

}
