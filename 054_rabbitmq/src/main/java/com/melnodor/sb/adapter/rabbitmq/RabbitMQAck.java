/*
 * Acknowledges received messages: the base class checks each input tuple and finds its channel,
 * then performAckOperation here sends the acknowledgement, with "Ack" labelling log and status
 * messages.
 */
package com.melnodor.sb.adapter.rabbitmq;

import com.rabbitmq.client.Channel;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Parameterizable;

import java.io.IOException;

public class RabbitMQAck extends RabbitMQAckBase implements Parameterizable {

	private static final String ADAPTER_DISPLAY_NAME = "TIBCO StreamBase Adapter For RabbitMQ Ack";
	private static final String ADAPTER_SHORT_DISPLAY_NAME = "RabbitMQ Ack";
	private static final String ADAPTER_DESCRIPTION = "The RabbitMQ ack adapter will allow an ack to be sent for a specific message";

	public RabbitMQAck() {
		setDisplayName(ADAPTER_DISPLAY_NAME);
		setShortDisplayName(ADAPTER_SHORT_DISPLAY_NAME);
		setDisplayDescription(ADAPTER_DESCRIPTION);
	}

	@Override
	protected String getOperationName() {
		return "Ack";
	}

	/**
	 * With multiple true, RabbitMQ acknowledges every unacknowledged delivery on that channel up
	 * to and including deliveryTag; with false, only that one delivery.
	 */
	@Override
	protected void performAckOperation(Tuple tuple, Channel channel, Long deliveryTag, boolean multiple) throws IOException, StreamBaseException {
		//perform ack operation
		channel.basicAck(deliveryTag, multiple);
	}

}
