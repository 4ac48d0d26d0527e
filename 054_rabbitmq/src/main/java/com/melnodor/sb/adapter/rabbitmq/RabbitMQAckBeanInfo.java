/*
 * Binds the inherited property descriptors to RabbitMQAck.
 */
package com.melnodor.sb.adapter.rabbitmq;

public class RabbitMQAckBeanInfo extends RabbitMQAckBaseBeanInfo {

	@Override
	protected Class<?> getBeanInfoClass() {
		return RabbitMQAck.class;
	}

}
