/*
 * Holds the parameter metadata shared by the JMX adapters: one optional LogLevel enum property on
 * JMXBase whose choices come from Operator.LogLevel. Subclasses append these descriptors after
 * their own.
 */
package com.melnodor.sb.adapter.jmx;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

public abstract class JMXBaseBeanInfo extends SBSimpleBeanInfo {

	public static final String LOG_LEVEL_PARAMETER_NAME = "LogLevel";
	public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
	public static final String LOG_LEVEL_DESC = "The log level used by the adapter. "
			+ "Operates independently of the top-level StreamBase log level value.";

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		// The name "LogLevel" binds through bean naming to JMXBase's getLogLevel and setLogLevel.
		SBPropertyDescriptor[] p = new SBPropertyDescriptor[] {
				new JavaEnumPropertyDescriptor(LOG_LEVEL_PARAMETER_NAME, JMXBase.class, Operator.LogLevel.class).optional()
						.displayName(LOG_LEVEL_DISPLAY_NAME).description(LOG_LEVEL_DESC) };

		return p;
	}

}
