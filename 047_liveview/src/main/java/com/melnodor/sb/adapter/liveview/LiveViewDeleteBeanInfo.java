/*
 * Declares the four editable properties of LiveViewDelete for the StreamBase tooling, each
 * optional and given a display label and help text. By JavaBeans naming the names map to
 * getter/setter pairs on the adapter, such as getEncapsulatingLV/setEncapsulatingLV. The log level
 * entry takes its choices from Operator.LogLevel.
 */
package com.melnodor.sb.adapter.liveview;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * The BeanInfo file for the LiveViewDelete adapter
 */
public class LiveViewDeleteBeanInfo extends SBSimpleBeanInfo {
	
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
	public static String SHARE_CONNECTION = "shareConnection";
	
	/**
	 * Builds a new array on each call. The first two names are written as literals and must match
	 * the adapter's accessors, because a changed name no longer maps to them.
	 */
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
		SBPropertyDescriptor[] descriptors = {
				new SBPropertyDescriptor("encapsulatingLV",LiveViewDelete.class).optional()
				.displayName("Set Server URI to encapsulating LiveView")
				.description("If this adapter is running inside a LiveView application, connect to the encapulating LiveView server"),
				new SBPropertyDescriptor("uri",LiveViewDelete.class).displayName("    LiveView Server URI").description(
						"").optional(),
				new SBPropertyDescriptor(SHARE_CONNECTION,LiveViewDelete.class).displayName("Share LiveView Connection").description(
				"If checked, this adapter will share a LiveView connection with all other LiveView adapters connected to the same URI").optional(),
			new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, LiveViewDelete.class, Operator.LogLevel.class)
				.displayName("Log Level").description("Sets the log level used by the adapter. " +
						"This setting operates independently of the top-level StreamBase log level value.").optional()
		};
		return descriptors;
	}

}
