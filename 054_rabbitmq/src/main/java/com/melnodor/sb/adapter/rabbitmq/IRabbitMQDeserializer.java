package com.melnodor.sb.adapter.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

/**
 * Turns one delivered RabbitMQ message, with its consumer tag, envelope and properties, into a
 * tuple of the given schema.
 */
public interface IRabbitMQDeserializer {
	/**
	 *  Used to Deseralize a message into a StreamBase tuple
	 * @param schema
	 * @param consumerTag
	 * @param envelope
	 * @param properties
	 * @param body
	 * @return The resulting tuple
	 * @throws Exception
	 */

	public Tuple deseralize(Schema schema, String consumerTag,
			Envelope envelope, AMQP.BasicProperties properties, byte[] body)
			throws Exception;

}
