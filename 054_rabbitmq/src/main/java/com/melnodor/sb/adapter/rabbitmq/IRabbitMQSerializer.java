package com.melnodor.sb.adapter.rabbitmq;

import com.melnodor.sb.Tuple;

/**
 * Turns one tuple into the message body bytes to publish to an exchange.
 */
public interface IRabbitMQSerializer {
	/**
	 * Used to Serialize a tuple into a byte array
	 * @param t
	 * @param exchange
	 * @param translatedExchange
	 * @return The resulting byte array
	 * @throws Exception
	 */
	public byte[] seralize(Tuple t, String exchange, String translatedExchange)
			throws Exception;
}
