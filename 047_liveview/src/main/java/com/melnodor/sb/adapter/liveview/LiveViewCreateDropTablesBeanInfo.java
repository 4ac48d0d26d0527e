/*
 * Declares to the StreamBase tooling which properties of LiveViewCreateDropTables can be edited,
 * giving each a display label, help text and an optional flag. The public string constants hold
 * property names, and the descriptors pair those names with the adapter class. The log level entry
 * also binds its property to the Operator.LogLevel enum, which supplies its choices.
 */
package com.melnodor.sb.adapter.liveview;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * The BeanInfo file for the LiveViewCreateDropTables adapter
 */
public class LiveViewCreateDropTablesBeanInfo extends SBSimpleBeanInfo {

	/**
	 * Property names used as descriptor keys; by JavaBeans naming, "uri" maps to a getUri/setUri
	 * pair on the adapter class.
	 */
	public static String URI_NAME = "uri";
	public static String ENCAPSULATINGLV_NAME = "encapsulatingLV";
	public static String DYNAMIC_NAME = "dynamicTableName";
	public static String LVTABLE_NAME = "lvTableName";
	public static String DELETE_FIELD_NAME = "deleteField";
	public static String USE_STRICT = "strictSchema";
	public static String THROUGH_PORT = "throughPort";
	public static String CONNECT_IN_LINE = "connectInline";
	public static String SHARE_CONNECTION = "shareConnection";
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

	/**
	 * Builds a new array on each call, listing five properties in a fixed order, and marks every
	 * one optional so none has to be set.
	 */
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
			throws IntrospectionException {
		SBPropertyDescriptor[] descriptors = {
				new SBPropertyDescriptor(ENCAPSULATINGLV_NAME, LiveViewCreateDropTables.class).optional()
				.displayName("Set Server URI to encapsulating LiveView")
				.description("If this adapter is running inside a LiveView application, connect to the encapulating LiveView server"),
				new SBPropertyDescriptor(URI_NAME, LiveViewCreateDropTables.class).displayName("    LiveView Server URI").description(
						"").optional(),
				new SBPropertyDescriptor(SHARE_CONNECTION, LiveViewCreateDropTables.class).displayName("Share LiveView Connection").description(
						"If checked, this adapter will share a LiveView connection with all other LiveView adapters connected to the same URI").optional(),
				new SBPropertyDescriptor(CONNECT_IN_LINE, LiveViewCreateDropTables.class)
				.displayName("Connect Inline")
				.description("If not currently connected, try to connect each time a tuple is sent. This can cause long application hangs while the connection is attempted").optional(),
			new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, LiveViewCreateDropTables.class, Operator.LogLevel.class)
				.displayName("Log Level").description("Sets the log level used by the adapter. " +
						"This setting operates independently of the top-level StreamBase log level value.").optional()
	};
		return descriptors;
	}

}
