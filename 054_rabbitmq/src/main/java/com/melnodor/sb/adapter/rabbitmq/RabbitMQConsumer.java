/*
 * Configures and runs an operator that consumes broker messages. User-set properties choose how
 * each message body is typed. setDataOutputSchema validates those properties, loads any custom
 * deserializer, and builds a four-field data output schema: message, channel, properties and
 * envelope. createChannel, given a connection, sets up the exchange and queue and attaches a
 * RabbitMQDefaultConsumer that turns each delivery into a tuple. That consumer reads back the
 * runtime output schema and the deserializer instance prepared here, so it relies on both already
 * being in place when the channel is created.
 */
package com.melnodor.sb.adapter.rabbitmq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

public class RabbitMQConsumer extends RabbitMQOperatorConnectionBase {
	private static final String ADAPTER_DISPLAY_NAME = "TIBCO StreamBase Adapter For RabbitMQ Consumer";
	private static final String ADAPTER_SHORT_DISPLAY_NAME = "RabbitMQ Consumer";
	private static final String ADAPTER_DESCRIPTION = "The RabbitMQ consumer adapter connects to a RabbitMQ broker and consumes messages from a queue or topic";

	/**
	 * Data tuples always leave on port 0. The status port, when enabled, is port 1, so there are 2
	 * outputs with status and 1 without.
	 */
	public static final int DATA_OUT_PORT = 0;

	/**
	 * Choices for how the message body becomes the "message" output field. toString returns the
	 * display label, e.g. TUPLE gives "Tuple".
	 */
	public static enum RabbitMQMessageType {
		STRING("String"), TUPLE("Tuple"), BLOB("Blob"), CUSTOM("Custom");

		private final String rep;
		private RabbitMQMessageType(String rep) {
			this.rep = rep;
		}

		@Override
		public String toString() {
			return rep;
		}
	}

	/**
	 * Passed as the autoAck flag to basicConsume. When false, each delivery is registered for a
	 * later explicit acknowledgement, and deliveries that fail conversion are rejected.
	 */
	private boolean enableAutoAcknowledged = true;
	private RabbitMQMessageType messageDataType = RabbitMQMessageType.STRING;
	/**
	 * Read only when messageDataType is CUSTOM. The class and instance fields below stay null
	 * until a CUSTOM typecheck fills them.
	 */
	private String messageDeserializerClassName = "";
	private Class<?> messageDeserializerClass;
	private IRabbitMQDeserializer messageDeserializerInstance;
	/**
	 * Required, with at least one field, for TUPLE and CUSTOM. Not used for STRING or BLOB.
	 */
	private Schema messageSchema;

	public RabbitMQConsumer() {
		setDisplayName(ADAPTER_DISPLAY_NAME);
		setShortDisplayName(ADAPTER_SHORT_DISPLAY_NAME);
		setDisplayDescription(ADAPTER_DESCRIPTION);
	}

	@Override
	public int getNumInputPorts() {
		// One control input at index 0 when enabled, otherwise no inputs at all. The operator
		// never has a data input, which is why getDataInPortNumber is -1.
		return getEnableControlPort() ? 1 : 0;
	}

	@Override
	public int getNumOutputPorts() {
		return getEnableStatusPort() ? 2 : 1;
	}

	@Override
	public int getControlPortNumber() {
		return getEnableControlPort() ? 0 : -1;
	}

	@Override
	public int getStatusPortNumber() {
		return 1;
	}

	@Override
	public int getDataInPortNumber() {
		return -1;
	}

	public int getDataOutPort() {
		return DATA_OUT_PORT;
	}

	/**
	 * Element schema for the headers list: each AMQP header becomes one key/value pair of strings.
	 */
	public Schema createPropertiesHeaderSchema() {
		return new Schema("", new Schema.Field[]
				{
						new Schema.Field("key", CompleteDataType.forString()),
						new Schema.Field("value", CompleteDataType.forString())
				});
	}

	/**
	 * These field names must match the names setPropertyFields in RabbitMQDefaultConsumer writes,
	 * because it sets fields by name.
	 */
	public Schema createBasicPropertiesSchema() {
		return new Schema("", new Schema.Field[]
				{
						new Schema.Field("appId", CompleteDataType.forString()),
						new Schema.Field("bodySize", CompleteDataType.forLong()),
						new Schema.Field("classId", CompleteDataType.forInt()),
						new Schema.Field("className", CompleteDataType.forString()),
						new Schema.Field("clusterId", CompleteDataType.forString()),
						new Schema.Field("contentEncoding", CompleteDataType.forString()),
						new Schema.Field("contentType", CompleteDataType.forString()),
						new Schema.Field("correlationId", CompleteDataType.forString()),
						new Schema.Field("deliveryMode", CompleteDataType.forInt()),
						new Schema.Field("expiration", CompleteDataType.forString()),
						new Schema.Field("headers", CompleteDataType.forList(CompleteDataType.forTuple(createPropertiesHeaderSchema()))),
						new Schema.Field("messageId", CompleteDataType.forString()),
						new Schema.Field("priority", CompleteDataType.forInt()),
						new Schema.Field("replyTo", CompleteDataType.forString()),
						new Schema.Field("timestamp", CompleteDataType.forTimestamp()),
						new Schema.Field("type", CompleteDataType.forString()),
						new Schema.Field("userId", CompleteDataType.forString())
				});
	}

	/**
	 * Filled by setEnvelopeFields in RabbitMQDefaultConsumer, also by field name.
	 */
	public Schema createEnvelopeSchema() {
		return new Schema("", new Schema.Field[]
				{
						new Schema.Field("deliveryTag", CompleteDataType.forLong()),
						new Schema.Field("exchange", CompleteDataType.forString()),
						new Schema.Field("routingKey", CompleteDataType.forString()),
						new Schema.Field("isRedeliver", CompleteDataType.forBoolean())
				});
	}

	/**
	 * TUPLE and CUSTOM both carry a nested tuple of messageSchema. STRING, and any value not
	 * listed, falls through to a string field.
	 */
	protected CompleteDataType getMessageCompleteDataType() {
		switch (messageDataType) {
			case BLOB: return CompleteDataType.forBlob();
			case TUPLE:
			case CUSTOM: return CompleteDataType.forTuple(messageSchema);
			case STRING:
			default: return CompleteDataType.forString();
		}
	}

	@Override
	protected void setDataOutputSchema() throws TypecheckException {
		// Runs before any deserializer loading, so a missing schema is reported first. A schema
		// with zero fields counts as missing.
		if ((messageDataType == RabbitMQMessageType.TUPLE || messageDataType == RabbitMQMessageType.CUSTOM) && (messageSchema == null || messageSchema.getFieldCount() <= 0)) {
			throw new Operator.PropertyTypecheckException(this, "messageDataType", "If the message data type is set as tuple or custom then a message schema must be defined.");
		}
		// CUSTOM checks run in order: non-empty class name, loadable class, implements
		// IRabbitMQDeserializer, constructible. The first failure aborts with a property error on
		// messageDeserializerClassName.
		if (messageDataType == RabbitMQMessageType.CUSTOM) {
			if (Util.isEmpty(messageDeserializerClassName)) {
				throw new Operator.PropertyTypecheckException(this, "messageDeserializerClassName", "If the message data type is set as custom then a message deserlizer class must be defined.");
			}
			// The class is resolved through the operator's own class loader, so it must be visible
			// to that loader.
			try {
				// Load the class.
				this.messageDeserializerClass = this.getClass().getClassLoader().loadClass(messageDeserializerClassName);
			} catch (ClassNotFoundException e) {
				throw new Operator.PropertyTypecheckException(this, "messageDeserializerClassName", Msg.format("Could not load deserializer {0} - exception {1}", messageDeserializerClassName, e.getMessage()));
			}
			if (!IRabbitMQDeserializer.class.isAssignableFrom(messageDeserializerClass)) {
				throw new Operator.PropertyTypecheckException(this, "messageDeserializerClassName", Msg.format("Load deserializer {0}, but it is not assignable from IRabbitMQDeserializer", messageDeserializerClass));
			}
			// newInstance needs an accessible no-argument constructor. This single instance is
			// what every channel's consumer gets from getMessageDeserializerInstance for each
			// delivery.
			try {
				// Create an instance of the deserializer
				this.messageDeserializerInstance = (IRabbitMQDeserializer)messageDeserializerClass.newInstance();
			} catch (Exception e) {
				throw new Operator.PropertyTypecheckException(this, "messageDeserializerClassName", Msg.format("Could not instanciate deserializer {0} - exception {1}", messageDeserializerClass, e.getMessage()));
			}
		}
		// Only the message field's type varies, e.g. BLOB yields message:blob, channel:int,
		// properties:tuple, envelope:tuple.
		setOutputSchema(DATA_OUT_PORT, new Schema("MessageSchema", new Schema.Field[]
						{
							new Schema.Field("message", getMessageCompleteDataType()),
							new Schema.Field("channel", CompleteDataType.forInt()),
							new Schema.Field("properties", CompleteDataType.forTuple(createBasicPropertiesSchema())),
							new Schema.Field("envelope", CompleteDataType.forTuple(createEnvelopeSchema()))
						}
				)
		);
	}

	@Override
	public void typecheck() throws Operator.PropertyTypecheckException, TypecheckException {
		super.typecheck();
		// A queue name is required only when channels are created on connect and the queue is not
		// declared by the adapter. With declaration on, an empty name passes.
		if (isCreateChannelOnConnect() && Util.isEmpty(getQueueName()) && !isQueueDeclare()) {
			throw new Operator.PropertyTypecheckException(this, "queueName", "If the queue is not set as declared then a queue name must be specified.");
		}
	}

	@Override
	protected void createChannel(Connection connection, RabbitMQExchange exchangeData, RabbitMQQueue queueData) {
		try {
			// Order matters: exchange first, then the queue, whose returned name is the one
			// consumed, then the listeners, then basicConsume. addChannel records the channel only
			// after consumption has started.
			Channel channel = createChannelAndSetupExchange(connection, exchangeData);
			String queueName = setupQueue(channel, exchangeData, queueData);
			RabbitMQDefaultConsumer consumer = new RabbitMQDefaultConsumer(this, exchangeData, queueData, channel);
			channel.addReturnListener(consumer);
			channel.addConfirmListener(consumer);
			channel.basicConsume(queueName, this.isEnableAutoAcknowledged(), consumer);
			addChannel(channel);
			getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.INFO, "channel", channel.getChannelNumber() + "", "Channel created successfully", null, null);
		} catch (Exception e) {
			// Failures are reported on the log/status output instead of being thrown, and the
			// channel is not added. The cause's message is preferred when one exists.
			getLogStatusManager().sendLogAndStatusOutput(Operator.LogLevel.ERROR, "channel", "", "Error creating a channel: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()), e, null);
		}
	}

	/*********************************
	 * Getters and Setters - This section contains all the getters and setters for the properties that can
	 * be configured for the RabbitMQ Consumer operator.
	 *********************************/

	public boolean isEnableAutoAcknowledged() {
		return enableAutoAcknowledged;
	}
	
	public void setEnableAutoAcknowledged(boolean enableAutoAcknowledged) {
		this.enableAutoAcknowledged = enableAutoAcknowledged;
	}
	
	public RabbitMQMessageType getMessageDataType() {
		return messageDataType;
	}
	
	public void setMessageDataType(RabbitMQMessageType messageDataType) {
		this.messageDataType = messageDataType;
	}

	public String getMessageDeserializerClassName() {
		return messageDeserializerClassName;
	}

	/**
	 * True only for CUSTOM, the one case in which setDataOutputSchema reads the class name.
	 */
	public boolean shouldEnableMessageDeserializerClassName() {
		return messageDataType == RabbitMQMessageType.CUSTOM;
	}
	
	public void setMessageDeserializerClassName(String messageDeserializerClassName) {
		this.messageDeserializerClassName = messageDeserializerClassName;
	}
	
	public IRabbitMQDeserializer getMessageDeserializerInstance() {
		return messageDeserializerInstance;
	}
	
	public Schema getMessageSchema() {
		return messageSchema;
	}
	
	public void setMessageSchema(Schema messageSchema) {
		this.messageSchema = messageSchema;
	}

	/**
	 * True for TUPLE and CUSTOM, the two types whose validation requires a message schema.
	 */
	public boolean shouldEnableMessageSchema() {
		return messageDataType == RabbitMQMessageType.CUSTOM || messageDataType ==  RabbitMQMessageType.TUPLE;
	}

}
