/*
 * Adds the optional enableStatusOnSuccess property for acknowledgement operators; each subclass
 * names its operator class through getBeanInfoClass.
 */
package com.melnodor.sb.adapter.rabbitmq;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.List;

public abstract class RabbitMQAckBaseBeanInfo extends RabbitMQOperatorBaseBeanInfo {

	@Override
	protected void addPropertyDescriptors(List<SBPropertyDescriptor> descriptors) throws IntrospectionException {
		// The name must match the getter and setter pair in RabbitMQAckBase for introspection to
		// find it.
		descriptors.add(new SBPropertyDescriptor("enableStatusOnSuccess", getBeanInfoClass())
			.displayName("Enable Status On Success").description("If enabled a status port will output a tuple for every successful input tuple.")
			.optional());
	}
}
