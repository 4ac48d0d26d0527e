/*
 * Builds the list of parameter descriptors for an operator. Subclass properties come first through
 * addPropertyDescriptors, then the status port toggle and the log level enum are appended, so
 * these two always come last. getBeanInfoClass names the operator class whose bean properties the
 * descriptors bind to.
 */
package com.melnodor.sb.adapter.rabbitmq;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class used by all operators from this project.
 */
public abstract class RabbitMQOperatorBaseBeanInfo extends SBSimpleBeanInfo {

	@Override
	public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
		List<SBPropertyDescriptor> propertyList = new LinkedList<SBPropertyDescriptor>();
		
		addPropertyDescriptors(propertyList);
		
		propertyList.add(new SBPropertyDescriptor("enableStatusPort", getBeanInfoClass())
		.displayName("Enable Status Port").description("If enabled a status port will be available which will emit status tuples for various events of this operator.").optional()
		);
		
		// The log level choices are the Operator.LogLevel enum constants.
		JavaEnumPropertyDescriptor logLevelProp = new JavaEnumPropertyDescriptor("logLevel", getBeanInfoClass(), Operator.LogLevel.class);
		logLevelProp.displayName("Log Level").description("Log level used by the operator. Operates independently of the top-level StreamBase log level value").optional();
		propertyList.add(logLevelProp);			
		
		return propertyList.toArray(new SBPropertyDescriptor[] {});
	}
	
	protected abstract Class<?> getBeanInfoClass();
	
	/**
	 * Empty by default, so an operator that does not override this shows only the two common
	 * properties.
	 */
	protected void addPropertyDescriptors( List<SBPropertyDescriptor> descriptors) throws IntrospectionException {
	}
}
