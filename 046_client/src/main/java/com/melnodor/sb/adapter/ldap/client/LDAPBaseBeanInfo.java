/*
 * Describes the parameters that LDAP adapters expose for configuration. At this level there is one
 * optional enum parameter, bound to LDAPBase's log level property. Subclasses call this method and
 * add their own descriptors.
 */
package com.melnodor.sb.adapter.ldap.client;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class LDAPBaseBeanInfo extends SBSimpleBeanInfo {

    public static final String LOG_LEVEL_PARAMETER_NAME = "LogLevel";
    public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
    public static final String LOG_LEVEL_DESC = "The log level used by the adapter. Operates independently of the top-level StreamBase log level value.";

    @Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
    {
    	// Starts from an empty list, so the log level is the only descriptor this level
    	// contributes.
    	ArrayList<SBPropertyDescriptor> props =
			new ArrayList<>(Arrays.asList(new SBPropertyDescriptor[0]));

    	props.add(new JavaEnumPropertyDescriptor(LOG_LEVEL_PARAMETER_NAME,LDAPBase.class,
    			Operator.LogLevel.class)
                .optional()
                .displayName(LOG_LEVEL_DISPLAY_NAME)
                .description(LOG_LEVEL_DESC));

        // Subclasses receive this array from super and add to it.
        return props.toArray(new SBPropertyDescriptor[0]);
    }
}
