package com.melnodor.sb.adapter.rabbitmq;

/**
 * BeanInfo for the adapter.
 * This allows our "friendly" names of the properties for the operator
 * parameters view
 */
public class RabbitMQNackBeanInfo extends RabbitMQAckBaseBeanInfo {

	@Override
	protected Class<?> getBeanInfoClass() {
		// Property descriptors are resolved against RabbitMQNack.
		return RabbitMQNack.class;
	}
}
