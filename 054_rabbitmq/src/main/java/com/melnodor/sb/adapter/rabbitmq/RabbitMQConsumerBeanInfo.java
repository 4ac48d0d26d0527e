/*
 * Describes the consumer's four extra configurable properties on top of those supplied by the
 * connection base bean info. Each gets a display name, a description and the optional flag. Each
 * property name must correspond to accessors in RabbitMQConsumer.
 */
package com.melnodor.sb.adapter.rabbitmq;

import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.IntrospectionException;
import java.util.List;

public class RabbitMQConsumerBeanInfo extends RabbitMQOperatorConnectionBaseBeanInfo {

	@Override
	protected Class<?> getBeanInfoClass() {
		// The descriptors below are resolved against this class, so each property name needs
		// matching accessors in RabbitMQConsumer.
		return RabbitMQConsumer.class;
	}
	
	@Override
	protected void addExtraPropertyDescriptors(List<SBPropertyDescriptor> p) throws IntrospectionException {
		p.add(new SBPropertyDescriptor("enableAutoAcknowledged", getBeanInfoClass())
			.displayName("Enable Auto Acknowledge")
			.description("If enabled each message will be considered acknowledged once delivered.  If not enabled each "
			+ "message must be specifically acknowledged using the RabbitMQ Ack adapter.")
			.optional()
		);
		// Enum descriptor bound to RabbitMQMessageType, so the selectable values are its four
		// constants.
		p.add( new JavaEnumPropertyDescriptor("messageDataType", getBeanInfoClass(), RabbitMQConsumer.RabbitMQMessageType.class)
			.displayName("Message Data Type")
			.description("The type of data that is store in the message, this data type will effect the output schema.")
			.optional()
		);
		p.add(new SBPropertyDescriptor("messageDeserializerClassName", getBeanInfoClass())
			.displayName("Message Deserializer Class")
			.description("The class that implements the IRabbitMQDeserializer and will be instantiated to convert message bytes to the resulting message schema.")
			.optional()
		);
		p.add(new SBPropertyDescriptor("messageSchema", getBeanInfoClass())
			.displayName("Message Schema")
			.description("The schema of the message when the data type is set as a tuple or custom.")
			.optional()
		);
	}
}
