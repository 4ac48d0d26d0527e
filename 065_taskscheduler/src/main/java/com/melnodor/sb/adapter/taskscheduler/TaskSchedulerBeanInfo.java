/*
 * Declares the TaskScheduler operator's three optional settings: whether a status port is enabled,
 * the operator's own log level, and the Quartz scheduler's initialization properties.
 * getPropertyDescriptorsChecked builds one descriptor per setting and binds each to TaskScheduler
 * by property name. It chains a display name, a description and the optional flag onto each
 * descriptor, then returns them in the order they were added.
 */
package com.melnodor.sb.adapter.taskscheduler;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

public class TaskSchedulerBeanInfo extends SBSimpleBeanInfo {

	/**
	 * Each setting has a display name, a description and a property name constant, and the
	 * property name is what ties its descriptor to TaskScheduler.
	 */
	public static final String ENABLE_STATUS_PORT_DISPLAY_NAME = "Enable Status Port";
	public static final String ENABLE_STATUS_PORT_DESCRIPTION = "If enabled a status port will be enabled with status events that relate to the task scheduler";
	public static final String ENABLE_STATUS_PORT_PROPERTY_NAME = "enableStatusPort";

	public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
	public static final String LOG_LEVEL_DESCRIPTION = "Log level used by the operator. Operates independently of the top-level StreamBase log level value";
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
	
	public static final String ADVANCED_TAB = "Advanced";
	public static final String PROPERTY_KEY_HEADER = "Property Key";
	public static final String PROPERTY_VALUE_HEADER = "Property Value";
	public static final String SCHEDULER_PROPERTIES_DISPLAY_NAME = "Scheduler Properties";
	public static final String SCHEDULER_PROPERTIES_DESCRIPTION = "These settings give you direct access to set the Quartz schedulers initialization properties";
	public static final String SCHEDULER_PROPERTIES_PROPERTY_NAME = "schedulerProperties";
	
	@SuppressWarnings("rawtypes")
	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		List<SBPropertyDescriptor> propList = new ArrayList<>();	
		
		SBPropertyDescriptor enableStatusPortProp = new SBPropertyDescriptor(ENABLE_STATUS_PORT_PROPERTY_NAME, TaskScheduler.class);
		enableStatusPortProp.displayName(ENABLE_STATUS_PORT_DISPLAY_NAME)
			.description(ENABLE_STATUS_PORT_DESCRIPTION)
			.optional();
		propList.add(enableStatusPortProp);
		
		// Log level uses an enum descriptor, unlike the other two settings, so its choices come
		// from the values of Operator.LogLevel.
		JavaEnumPropertyDescriptor logLevelprop = new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, TaskScheduler.class, Operator.LogLevel.class);
		logLevelprop.displayName(LOG_LEVEL_DISPLAY_NAME)
			.description(LOG_LEVEL_DESCRIPTION)
			.optional();
		propList.add(logLevelprop);
				
		// Scheduler properties are placed on the Advanced tab and edited as a two-column key/value
		// table, with headers taken from PROPERTY_KEY_HEADER and PROPERTY_VALUE_HEADER.
		SBPropertyDescriptor schedulerPropertiesProp = new SBPropertyDescriptor(SCHEDULER_PROPERTIES_PROPERTY_NAME, TaskScheduler.class);
		schedulerPropertiesProp.displayName(SCHEDULER_PROPERTIES_DISPLAY_NAME)
			.description(SCHEDULER_PROPERTIES_DESCRIPTION)
			.optional()
			.setUIHints(UIHints.create()
				.setTab(ADVANCED_TAB)
				.setTableColumnNames(new String[]{PROPERTY_KEY_HEADER, PROPERTY_VALUE_HEADER}));
		propList.add(schedulerPropertiesProp);
		
		// The empty array only fixes the element type, and toArray allocates a correctly sized
		// array, here holding three descriptors.
		return propList.toArray(new SBPropertyDescriptor[0]);
	}
}
