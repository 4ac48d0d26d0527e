/*
 * Receives deliveries on one channel and turns each into a tuple on the consumer operator's data
 * output, filling the message, channel number, properties and envelope fields. The nested schemas
 * are taken once from the operator's runtime output schema at construction. Under manual
 * acknowledgement, each delivered tag is registered in the shared ack store, keyed by channel
 * number and tag, so another operator can acknowledge it later. Deliveries that fail conversion
 * are rejected. Confirm and return callbacks only log at debug level.
 */
package com.melnodor.sb.adapter.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConfirmListener;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ReturnListener;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RabbitMQDefaultConsumer extends DefaultConsumer implements ConfirmListener, ReturnListener {

	private RabbitMQExchange exchangeData;
	private RabbitMQQueue queueData;
	private RabbitMQConsumer rabbitMQConsumer;
	private Schema propertiesSchema;
	private Schema propertiesHeaderSchema;
	private Schema envelopeSchema;
	private Schema messageSchema;

	/**
	 * Requires the data output schema to be set already. The properties, header-element and
	 * envelope schemas are cached here, so each delivery only has to create tuples.
	 */
	public RabbitMQDefaultConsumer(RabbitMQConsumer rabbitMQConsumer, RabbitMQExchange exchangeData, RabbitMQQueue queueData, Channel channel) throws TupleException {
		super(channel);
		this.rabbitMQConsumer = rabbitMQConsumer;
		this.exchangeData = exchangeData;
		this.queueData = queueData;
		this.messageSchema = rabbitMQConsumer.getMessageSchema();
		Schema dataSchema = rabbitMQConsumer.getRuntimeOutputSchema(rabbitMQConsumer.getDataOutPort());
		this.propertiesSchema = dataSchema.getField("properties").getSchema();
		this.propertiesHeaderSchema = propertiesSchema.getField("headers").getElementType().getSchema();
		this.envelopeSchema = dataSchema.getField("envelope").getSchema();
	}
	
	public RabbitMQExchange getExchangeData() {
		return exchangeData;
	}

	public RabbitMQQueue getQueueData() {
		return queueData;
	}
	
	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
		Tuple tuple = rabbitMQConsumer.getRuntimeOutputSchema(rabbitMQConsumer.getDataOutPort()).createTuple();
		try {
			// Each branch fills "message" by the operator's type, e.g. in STRING mode a body
			// holding ASCII "hello" becomes the string "hello" via the platform default charset.
			switch (rabbitMQConsumer.getMessageDataType()) {
			case BLOB:
				tuple.setBlobBuffer("message", ByteArrayView.makeView(body));
				break;
			case CUSTOM:
				tuple.setTuple("message", rabbitMQConsumer.getMessageDeserializerInstance().deseralize(messageSchema, consumerTag, envelope, properties, body));
				break;
			case STRING:
				tuple.setString("message", new String(body));
				break;
			case TUPLE:
				// Reads the body as a serialized tuple of the message schema, starting at offset
				// 0.
				tuple.setTuple("message", rabbitMQConsumer.getMessageSchema().createTuple(body, 0));
				break;
			}
			tuple.setInt("channel", this.getChannel().getChannelNumber());
			setPropertyFields(tuple, properties);
			setEnvelopeFields(tuple, envelope);
		} catch (Exception e) {
			rabbitMQConsumer.getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Message", null, "Error converting message to tuple: " + e.getMessage(), e, null);
			// A failed conversion drops the delivery. Under manual acknowledgement it is also
			// rejected with requeue false, so the broker does not put it back on the queue.
			if (!rabbitMQConsumer.isEnableAutoAcknowledged()) {
				this.getChannel().basicReject(envelope.getDeliveryTag(), false);
			}
			return;
		}
		try {
			// Registration happens before sendOutput, so the entry already exists when a
			// downstream operator acts on the tuple.
			if (!rabbitMQConsumer.isEnableAutoAcknowledged()) {
				// Put in the ack map so downstream adapters can get to the channel to ack the message
				if (!rabbitMQConsumer.getSharedInstance().putMessageToAck(this.getChannel().getChannelNumber(), envelope.getDeliveryTag(), this.getChannel())) {
					// A false return means this channel-number and tag pair is already registered.
					// The tuple is still sent.
					rabbitMQConsumer.getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.WARN, "Message", null, "Error adding message to Ack queue, the channel and deliveryTag already exists!");
				}
			}
			rabbitMQConsumer.sendOutput(rabbitMQConsumer.getDataOutPort(), tuple);
		} catch (StreamBaseException e) {
			rabbitMQConsumer.getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "Message", null, "Error sending message tuple downstream: " + e.getMessage(), e, null);
		}
	}

	/**
	 * Copies each AMQP basic property into the properties tuple by field name, passing unset
	 * properties through as null.
	 */
	private void setPropertyFields(Tuple tuple, AMQP.BasicProperties properties) throws TupleException {
		Tuple propertiesTuple = propertiesSchema.createTuple();
		propertiesTuple.setField("appId", properties.getAppId());
		propertiesTuple.setField("bodySize", properties.getBodySize());
		propertiesTuple.setField("classId", properties.getClassId());
		propertiesTuple.setField("className", properties.getClassName());
		propertiesTuple.setField("clusterId", properties.getClusterId());
		propertiesTuple.setField("contentEncoding", properties.getContentEncoding());
		propertiesTuple.setField("contentType", properties.getContentType());
		propertiesTuple.setField("correlationId", properties.getCorrelationId());
		propertiesTuple.setField("deliveryMode", properties.getDeliveryMode());
		propertiesTuple.setField("expiration", properties.getExpiration());
		// Headers become a list of key/value tuples in the map's iteration order. A null header
		// map yields an empty list, not a null field.
		List<Tuple> headers = new ArrayList<Tuple>();
		if (properties.getHeaders() != null) {
			for (Map.Entry<String,Object> entry : properties.getHeaders().entrySet()) {
				Tuple headerTuple = propertiesHeaderSchema.createTuple();
				headerTuple.setField("key", entry.getKey());
				headerTuple.setField("value", entry.getValue());
				headers.add(headerTuple);
			}
		}
		propertiesTuple.setList("headers", headers);
		propertiesTuple.setField("messageId", properties.getMessageId());
		propertiesTuple.setField("priority", properties.getPriority());
		propertiesTuple.setField("replyTo", properties.getReplyTo());
		// The AMQP timestamp is wrapped in a Timestamp only when present, so a missing one stays
		// null.
		propertiesTuple.setField("timestamp", properties.getTimestamp() == null ? null : new Timestamp(properties.getTimestamp()));
		propertiesTuple.setField("type", properties.getType());
		propertiesTuple.setField("userId", properties.getUserId());
		tuple.setTuple("properties", propertiesTuple);
	}
	
	private void setEnvelopeFields(Tuple tuple, Envelope envelope) throws TupleException {
		// Falls back to the tuple's own schema when no envelope schema is cached.
		if (envelopeSchema == null) {
			envelopeSchema = tuple.getSchema().getField("envelope").getSchema();
		}
		Tuple envelopeTuple = envelopeSchema.createTuple();
		envelopeTuple.setField("deliveryTag", envelope.getDeliveryTag());
		envelopeTuple.setField("exchange", envelope.getExchange());
		envelopeTuple.setField("routingKey", envelope.getRoutingKey());
		envelopeTuple.setField("isRedeliver", envelope.isRedeliver());
		tuple.setTuple("envelope", envelopeTuple);
	}
	
	/**
	 * Acks, nacks and returns are only logged at debug level and change no state.
	 */
	@Override
	public void handleAck(long deliveryTag, boolean multiple) throws IOException {
		rabbitMQConsumer.getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.DEBUG, "Message", null, "Handling Ack for delivery tag: " + deliveryTag + " multiple: " + multiple);
	}

	@Override
	public void handleNack(long deliveryTag, boolean multiple) throws IOException {
		rabbitMQConsumer.getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.DEBUG, "Message", null, "Handling Nack for delivery tag: " + deliveryTag + " multiple: " + multiple);
	}

	@Override
	public void handleReturn(int replyCode, String replyText, String exchange, String routingKey, AMQP.BasicProperties properties,
			byte[] body) throws IOException {
		// The returned body is decoded with the platform default charset, only for the log text.
		rabbitMQConsumer.getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.DEBUG, "Message", null, "Handling return replyCode: " + replyCode 
				+ " replyText: " + replyText + " exchange: " + exchange + " routingKey: " + routingKey + " body: " + new String(body));
	}
	
}
