/*
 * Exposes two properties of the Slack real-time output adapter to the operator framework. The
 * first is the name of the input adapter whose real-time client it shares, and the second is an
 * optional log level limited to the Operator.LogLevel constants.
 */
package com.melnodor.sb.adapter.slack;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public class SlackRealTimeMessagingOutputAdapterBeanInfo extends SBSimpleBeanInfo {

	
    /**
     * This value is resolved at run time either as a sibling operator name or as a dotted full
     * path. Unlike the log level, its descriptor is not marked optional.
     */
    public static final String SHARED_INPUT_ADAPTER_NAME = "sharedInputAdapterName";
    public static final String SHARED_INPUT_ADAPTER_DISPLAY_NAME = "Shared Input Slack Realtime Messaging Adapter Name";
    public static final String SHARED_INPUT_ADAPTER_DESC = "This is the name of the real time input adapter, which will establish connection with a shared RTM client. "
    		+ "This can either be the name of the operator if in the same module or the full runtime path to the operator if it is located in another module";

	
	public static final String LOG_LEVEL_PARAMETER_NAME = "LogLevel";
    public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";   	
    public static final String LOG_LEVEL_DESC = "The log level used by the adapter. Operates independently of the top-level StreamBase log level value.";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
    {
        // Builds a new two-entry array on each call. The shared-adapter name comes first and the
        // enum-backed log level comes second.
        SBPropertyDescriptor propertyDescriptors[] = {
        		new SBPropertyDescriptor(SHARED_INPUT_ADAPTER_NAME, SlackRealTimeMessagingOutputAdapter.class).
        		displayName(SHARED_INPUT_ADAPTER_DISPLAY_NAME).
        		description(SHARED_INPUT_ADAPTER_DESC),

                new JavaEnumPropertyDescriptor( LOG_LEVEL_PARAMETER_NAME, SlackRealTimeMessagingOutputAdapter.class, Operator.LogLevel.class)
                .optional().displayName(LOG_LEVEL_DISPLAY_NAME).description( LOG_LEVEL_DESC ),
        };        
        return propertyDescriptors;
    }
}
