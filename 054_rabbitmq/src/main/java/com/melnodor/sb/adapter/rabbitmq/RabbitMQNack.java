/*
 * Sends a negative acknowledgement to RabbitMQ for one delivered message, using the shared ack
 * base class. It adds a boolean requeue field to the control schema, lists requeue as an optional
 * data port field and names its operation Nack. When performAckOperation receives a tuple, a
 * channel and a delivery tag, it calls basicNack with the requeue flag read from that tuple.
 */
package com.melnodor.sb.adapter.rabbitmq;

import com.rabbitmq.client.Channel;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Parameterizable;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class RabbitMQNack extends RabbitMQAckBase implements Parameterizable {

	private static final String ADAPTER_DISPLAY_NAME = "TIBCO StreamBase Adapter For RabbitMQ Nack";
	private static final String ADAPTER_SHORT_DISPLAY_NAME = "RabbitMQ Nack";	
	private static final String ADAPTER_DESCRIPTION = "The RabbitMQ nack adapter will allow a nack to be sent for a specific message";

	
	public RabbitMQNack() {
		this.setDisplayName(ADAPTER_DISPLAY_NAME);
		this.setShortDisplayName(ADAPTER_SHORT_DISPLAY_NAME);
		this.setDisplayDescription(ADAPTER_DESCRIPTION);
	}
	
	
	/**
	 * Adds control fields if necessary.
	 */
	@Override
	protected void addControlSchemaFields(List<Schema.Field> fields) {
		// The base fields are added first, so requeue is appended after them in the control
		// schema.
		super.addControlSchemaFields(fields);
		
		fields.add(new Schema.Field("requeue", CompleteDataType.forBoolean()));
	}
	
	@Override
	protected void addOptionalDataPortFields(Set<String> optionalFields) {
		super.addOptionalDataPortFields(optionalFields);
		optionalFields.add("requeue");
	}
	
	@Override
	protected String getOperationName() {
		return "Nack";
	}


	@Override
	protected void performAckOperation(Tuple tuple, Channel channel, Long deliveryTag, boolean multiple) throws IOException,
	StreamBaseException {
		// A missing requeue field and a null value both give false. For example, a data tuple
		// whose schema has no requeue field nacks the message without putting it back on the
		// queue.
		boolean requeue = tuple.getSchema().hasField("requeue") && !tuple.isNull("requeue") ?
				tuple.getBoolean("requeue") : false;
		
		// When multiple is true, the client nacks every unacknowledged delivery on this channel up
		// to and including this tag.
		channel.basicNack(deliveryTag, multiple, requeue);
	}
}
