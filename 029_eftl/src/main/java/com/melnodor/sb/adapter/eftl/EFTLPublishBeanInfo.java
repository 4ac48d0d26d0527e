/*
 * Adds the outputPublishCompleteStatus property to the publish and subscribe descriptors, placing
 * it immediately before connectOnStartup. Descriptors are bound to EFTLPublish.
 */
package com.melnodor.sb.adapter.eftl;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EFTLPublishBeanInfo extends EFTLPubSubBaseBeanInfo {
    public static final String OUTPUT_PUBLISH_COMPLETE_STATUS_DISPLAY_NAME = "Output Publish Complete Status";
    public static final String OUTPUT_PUBLISH_COMPLETE_STATUS_DESCRIPTION = "If enabled the operator will output a status message for each message that has been successfully published.";
    public static final String OUTPUT_PUBLISH_COMPLETE_STATUS_PARAMETER_NAME = "outputPublishCompleteStatus"; 
	
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        List<SBPropertyDescriptor> descriptors = new ArrayList<SBPropertyDescriptor>(Arrays.asList(super.getPropertyDescriptorsChecked()));

        SBPropertyDescriptor connectOnStartupProperty = null;
        // Finds the first descriptor named connectOnStartup so the new property can go just ahead
        // of it.
        for( SBPropertyDescriptor pd : descriptors)
        {
        	if( pd.getName().equals( "connectOnStartup" ))
        	{
        		connectOnStartupProperty = pd;
        		break;
        	}
        }
        
        // This requires connectOnStartup in the inherited list. Otherwise indexOf(null) returns -1
        // and add throws IndexOutOfBoundsException.
        descriptors.add(descriptors.indexOf(connectOnStartupProperty), new SBPropertyDescriptor(OUTPUT_PUBLISH_COMPLETE_STATUS_PARAMETER_NAME, getPropertyClass())
            .displayName(OUTPUT_PUBLISH_COMPLETE_STATUS_DISPLAY_NAME)
            .description(OUTPUT_PUBLISH_COMPLETE_STATUS_DESCRIPTION)
            .optional());       
        
        return descriptors.toArray(new SBPropertyDescriptor[0]);
    }
    
    @Override
    protected Class<?> getPropertyClass() {
    	// Binds the descriptors, including connectionAdapter from the parent, to EFTLPublish's
    	// getters and setters.
    	return EFTLPublish.class;
    }		
}
