/*
 * Describes the adapter's five editor parameters (server host, username, password,
 * connect-on-startup flag and log level) as property descriptors. Each descriptor binds one
 * constant name to ExegyMonitoringAdapter and adds display text.
 */
package com.melnodor.sb.adapter.exegy;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * This is the BeanInfo class associated with the ExegyMonitoringAdapter.
 * <p>
 * It provides explicit naming and descriptions for the operator parameters, 
 * to be presented to the end-user in the EventFlow editor.
 */

public class ExegyMonitoringAdapterBeanInfo extends SBSimpleBeanInfo{

    /**
     * Each name matches a getter/setter pair on ExegyMonitoringAdapter, e.g. connectOnStartup
     * pairs with isConnectOnStartup and setConnectOnStartup, so renaming only one side breaks the
     * match.
     */
    public static final String SERVER_ADDRESS_ARG = "serverAddress";
    public static final String USERNAME_ARG = "username";
    public static final String PASSWORD_ARG = "password";
    public static final String CONNECT_ON_STARTUP_ARG = "connectOnStartup";
    public static final String LOG_LEVEL_ARG = "logLevel";
    
    @Override 
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException { 
        // The masking hint is attached only to the password descriptor, so only that value is
        // hidden in the editor.
        UIHints passwordHints = UIHints.create().setMaskStringDisplay(true);
    	// Log level is the only parameter marked optional, and its enum descriptor takes
    	// Operator.LogLevel so the editor can offer that enum's constants as the choices.
    	SBPropertyDescriptor[] p = new SBPropertyDescriptor[] { 
    	    	new SBPropertyDescriptor(SERVER_ADDRESS_ARG, ExegyMonitoringAdapter.class)
		    	.displayName("Exegy Server Host")
		    	.description("Exegy server host name or IP address"),
    	    	new SBPropertyDescriptor(USERNAME_ARG, ExegyMonitoringAdapter.class)
    	    	.displayName("Login Username"),
    	    	new SBPropertyDescriptor(PASSWORD_ARG, ExegyMonitoringAdapter.class)
    	    	.setUIHints(passwordHints)
    	    	.displayName("Login Password"),
    	    	new SBPropertyDescriptor(CONNECT_ON_STARTUP_ARG, ExegyMonitoringAdapter.class)
    	    	.displayName("Connect on Startup")
    	    	.description("Connect to the Exegy ticker plant when the adapter starts"),
    	    	new JavaEnumPropertyDescriptor(LOG_LEVEL_ARG, ExegyMonitoringAdapter.class, Operator.LogLevel.class)
    	    	.displayName("Log Level")
    	    	.description("Adapter Log Level")
    	    	.optional()
    	    };
        return p;
    }
}
