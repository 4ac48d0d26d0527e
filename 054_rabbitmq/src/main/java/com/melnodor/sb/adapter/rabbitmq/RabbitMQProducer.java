/*
 * Publishes each tuple that arrives on the data input port (port 0) to a RabbitMQ exchange, and
 * may also take a control input port and a status output port. typecheck checks the input schema,
 * resolves the required "message" field and, for tuple messages, can load a pluggable serializer.
 * init then builds the fixed AMQP properties for the CUSTOM property type. processTuple reads
 * optional per-tuple routing and property overrides, turns the message field into bytes, and
 * publishes on a channel that createChannel registered. The messageField and
 * messageSerializerInstance set in typecheck, and the customMessageProperties built in init, are
 * read on every publish, so typecheck and init must run before the first tuple.
 */
package com.melnodor.sb.adapter.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.MessageProperties;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RabbitMQProducer
        extends RabbitMQOperatorConnectionBase
{
    private final static String ADAPTER_DISPLAY_NAME = "TIBCO StreamBase Adapter For RabbitMQ Producer";
    private final static String ADAPTER_SHORT_DISPLAY_NAME = "RabbitMQ Producer";
    private final static String ADAPTER_DESCRIPTION = "The RabbitMQ producer adapter connects to a RabbitMQ broker "
            + "and sends messages to a queue or topic";

    /**
     * An enum for the types of publish message property types
     */
    public enum RabbitMQPublishMessagePropertyType
    {
        /**
         * DEFAULT carries no preset, so messages go out with null properties unless a tuple
         * supplies replyTo, correlationId, expiration or priority.
         */
        DEFAULT("Default", null),
        BASIC("Basic", MessageProperties.BASIC),
        MINIMAL_BASIC("Minimal Basic", MessageProperties.MINIMAL_BASIC),
        MINIMAL_PERSISTENT_BASIC("Minimal Persistent Basic", MessageProperties.MINIMAL_PERSISTENT_BASIC),
        PERSISTENT_BASIC("Persistent Basic", MessageProperties.PERSISTENT_BASIC),
        PERSISTENT_TEXT_PLAIN("Persistent Text Plain", MessageProperties.PERSISTENT_TEXT_PLAIN),
        TEXT_PLAIN("Text Plain", MessageProperties.TEXT_PLAIN),
        /**
         * CUSTOM also has no preset here: its properties are built in init from the content type,
         * encoding, delivery mode and priority fields.
         */
        CUSTOM("Custom", null),
        ;

        private final String rep;
        /**
         * The preset property set that getPublishMessageProperties returns for every type other
         * than CUSTOM; it is never changed, because per-tuple overrides are applied to a copy made
         * by its builder.
         */
        private final AMQP.BasicProperties properties;

        RabbitMQPublishMessagePropertyType(String rep, AMQP.BasicProperties properties)
        {
            this.rep = rep;
            this.properties = properties;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Enum#toString()
         */
        @Override
        public String toString()
        {
            return rep;
        }

        public AMQP.BasicProperties getBasicProperties()
        {
            return properties;
        }
    }

    /**
     * An enum for the publish message delivery modes (AMQP: 1 is non-persistent, 2 is persistent)
     */
    public enum RabbitMQPublishMessageDeliveryMode
    {
        /**
         * The ints are the AMQP delivery-mode codes that init passes to the properties builder
         * when the property type is CUSTOM.
         */
        PERSISTENT("Persistent", 2),
        NON_PERSISTENT("Non-Persistent", 1),
        ;

        private final String rep;
        private final int mode;

        RabbitMQPublishMessageDeliveryMode(String rep, int mode)
        {
            this.rep = rep;
            this.mode = mode;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Enum#toString()
         */
        @Override
        public String toString()
        {
            return rep;
        }

        /**
         * @return the mode
         */
        public int getMode()
        {
            return mode;
        }

    }

    /**
     * An empty name means no serializer is loaded, so tuple-typed messages fall back to the
     * tuple's own binary serialization.
     */
    private String messageSerializerClassName = "";
    private Class<?> messageSerializerClass;
    private IRabbitMQSerializer messageSerializerInstance;
    /**
     * The resolved "message" field of the input schema, set in typecheck; processTuple branches on
     * its type (string, blob or tuple).
     */
    private Field messageField;
    private RabbitMQPublishMessagePropertyType publishMessagePropertyType = RabbitMQPublishMessagePropertyType.DEFAULT;
    /**
     * Stays null unless the property type is CUSTOM when init runs.
     */
    private AMQP.BasicProperties customMessageProperties;
    private String publishMessageContentEncoding = "";
    private String publishMessageContentType = "";
    private RabbitMQPublishMessageDeliveryMode publishMessageDeliveryMode = RabbitMQPublishMessageDeliveryMode.NON_PERSISTENT;
    /**
     * Checked to be >= 0 in typecheck only when the property type is CUSTOM, since the other types
     * never read it.
     */
    private int publishMessagePriority = 0;

    /**
     * The default constructor that sets the display string on the producer adapter
     */
    public RabbitMQProducer()
    {
        setDisplayName(ADAPTER_DISPLAY_NAME);
        setShortDisplayName(ADAPTER_SHORT_DISPLAY_NAME);
        setDisplayDescription(ADAPTER_DESCRIPTION);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnodor.sb.operator.AbstractOperator#getNumInputPorts()
     */
    @Override
    public int getNumInputPorts()
    {
        // Port layout is data input on port 0 and, when enabled, the control port on port 1.
        return getEnableControlPort() ? 2 : 1;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnodor.sb.operator.AbstractOperator#getNumOutputPorts()
     */
    @Override
    public int getNumOutputPorts()
    {
        return getEnableStatusPort() ? 1 : 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnodor.sb.adapter.common.AdapterOperator#getControlPortNumber()
     */
    @Override
    public int getControlPortNumber()
    {
        return getEnableControlPort() ? 1 : -1;
    }

    /**
     * @return the statusPortNumber
     */
    @Override
    public int getStatusPortNumber()
    {
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnodor.sb.adapter.rabbitmq.RabbitMQOperatorConnectionBase#getDataInPortNumber()
     */
    @Override
    public int getDataInPortNumber()
    {
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnodor.sb.adapter.rabbitmq.RabbitMQOperatorConnectionBase#setDataOutputSchema()
     */
    @Override
    protected void setDataOutputSchema() throws TypecheckException
    {
    }

    /**
     * Adds the data port schema fields to the given list
     */
    protected void addDataSchemaFields(List<Field> fields, boolean includeMessageField)
    {
        // Field order matters for the proposed schema: with the message field included, "message"
        // sits fourth, after channel, exchangeName and routingKey.
        fields.add(new Field("channel", CompleteDataType.forInt()));
        fields.add(new Field("exchangeName", CompleteDataType.forString()));
        fields.add(new Field("routingKey", CompleteDataType.forString()));
        // typecheck passes false so the reference schema has no message field; that field may be
        // string, blob or tuple and is checked by hand afterwards.
        if (includeMessageField)
        {
            fields.add(new Field("message", CompleteDataType.forString()));
        }
        fields.add(new Field("mandatory", CompleteDataType.forBoolean()));
        fields.add(new Field("immediate", CompleteDataType.forBoolean()));
        fields.add(new Field("replyTo", CompleteDataType.forString()));
        fields.add(new Field("correlationId", CompleteDataType.forString()));
        fields.add(new Field("expiration", CompleteDataType.forInt()));
        fields.add(new Field("priority", CompleteDataType.forInt()));
    }

    /**
     * @return the names of the data port fields that may be omitted
     */
    protected Set<String> getOptionalDataPortFields()
    {
        // Every data field except "message" is listed here, so "message" is the only field the
        // input schema must have.
        Set<String> optionalFields = new HashSet<String>();
        optionalFields.add("channel");
        optionalFields.add("exchangeName");
        optionalFields.add("routingKey");
        optionalFields.add("mandatory");
        optionalFields.add("immediate");
        optionalFields.add("replyTo");
        optionalFields.add("correlationId");
        optionalFields.add("expiration");
        optionalFields.add("priority");
        return optionalFields;
    }

    /**
     * Creates the data schema including the message field
     */
    protected Schema createDataSchema(String mainName)
    {
        return createDataSchema(mainName, true);
    }

    /**
     * Creates the data schema with the given parameters
     * 
     * @param mainName
     *            The name of the operator
     * @param includeMessageField
     *            If the message field should be included
     * @return The created schema
     */
    protected Schema createDataSchema(String mainName, boolean includeMessageField)
    {
        List<Field> fields = new ArrayList<Field>();
        addDataSchemaFields(fields, includeMessageField);
        // A non-empty operator name gives a named schema, e.g. "Pub" gives "PubDataSchema"; the
        // empty name that typecheck passes gives an unnamed schema.
        return new Schema(mainName.length() > 0 ? mainName + "DataSchema" : "", fields);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnodor.sb.operator.AbstractOperator#getProposedInputSchemas()
     */
    @Override
    public Schema[] getProposedInputSchemas(String mainName)
    {
        // The base class's proposed schemas are copied in their order, and the data schema is
        // appended last; e.g. one base schema yields an array of two with the data schema at index
        // 1.
        Schema[] superSchemas = super.getProposedInputSchemas(mainName);
        Schema[] schemas = new Schema[superSchemas.length + 1];
        for (int x = 0; x < superSchemas.length; x++)
        {
            schemas[x] = superSchemas[x];
        }
        schemas[superSchemas.length] = createDataSchema(mainName);
        return schemas;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnodor.sb.operator.AbstractOperator#typecheck()
     */
    @Override
    public void typecheck() throws PropertyTypecheckException, TypecheckException
    {
        // Base validation runs first so that connection settings fail before the data schema is
        // checked.
        super.typecheck();
        Schema inputSchema = getInputSchema(getDataInPortNumber());

        // The reference schema omits "message", and the optional-field set lets any of the other
        // nine fields be absent from the input.
        AdapterUtil.validateSchema(this, createDataSchema("", false), inputSchema, true, getDataInPortNumber(), "Data",
                getOptionalDataPortFields(), false, null);

        // Reached only when "message" is missing, which the optional-field check above does not
        // catch.
        if (!inputSchema.hasField("message"))
        {
            throw new TypecheckException("The input schema must contain a field named 'message' and it "
                    + "must have a datatype of " + DataType.STRING.toString() + ", " + DataType.BLOB.toString()
                    + ", or " + DataType.TUPLE.toString() + ".");
        }
        try
        {
            messageField = inputSchema.getField("message");
        }
        catch (TupleException e)
        {
            // should never be thrown
        }

        // Only string, blob and tuple are accepted, matching the three conversion branches in
        // processTuple.
        if (messageField.getDataType() != DataType.STRING && messageField.getDataType() != DataType.BLOB
                && messageField.getDataType() != DataType.TUPLE)
        {
            throw new TypecheckException("The input schema field named 'message must have a datatype of "
                    + DataType.STRING.toString() + ", " + DataType.BLOB.toString() + ", or " + DataType.TUPLE.toString()
                    + ".");
        }

        // The serializer is loaded only for tuple messages with a non-empty class name; otherwise
        // messageSerializerInstance is left as it was, and processTuple uses native tuple
        // serialization whenever it is null.
        if (messageField.getDataType() == DataType.TUPLE && !Util.isEmpty(messageSerializerClassName))
        {
            // Validate the tuple serializer class
            try
            {
                // The class is looked up through the class loader that loaded this operator, so
                // the serializer must be visible to it.
                messageSerializerClass = this.getClass().getClassLoader().loadClass(messageSerializerClassName);
            }
            catch (ClassNotFoundException e)
            {
                throw new PropertyTypecheckException(this, "messageSerializerClassName",
                        Msg.format("Could not load serializer {0} - exception {1}", messageSerializerClassName,
                                e.getMessage()));
            }

            // A class that loads but does not implement IRabbitMQSerializer is rejected here,
            // before the cast below could fail.
            if (!IRabbitMQSerializer.class.isAssignableFrom(messageSerializerClass))
            {
                throw new PropertyTypecheckException(this, "messageSerializerClassName", Msg.format(
                        "Load serializer {0}, but it is not assignable from IRabbitMQSerializer", messageSerializerClass));
            }

            try
            {
                // newInstance needs an accessible no-argument constructor; any failure, including
                // one thrown by that constructor, is reported against the serializer property.
                messageSerializerInstance = (IRabbitMQSerializer) messageSerializerClass.newInstance();
            }
            catch (Exception e)
            {
                throw new PropertyTypecheckException(this, "messageSerializerClassName",
                        Msg.format("Could not instanciate serializer {0} - exception {1}", messageSerializerClass,
                                e.getMessage()));
            }
        }

        // Priority is checked only for CUSTOM because only that type copies publishMessagePriority
        // into the message properties in init.
        if (publishMessagePropertyType == RabbitMQPublishMessagePropertyType.CUSTOM
                && publishMessagePriority < 0)
        {
            throw new PropertyTypecheckException(this, "publishMessagePriority",
                    "The priority must be greater than or equal to 0");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnodor.sb.adapter.rabbitmq.RabbitMQOperatorConnectionBase#init()
     */
    @Override
    public void init() throws StreamBaseException
    {
        // The base class initialises first; the custom properties are built once here, not per
        // tuple.
        super.init();
        if (publishMessagePropertyType == RabbitMQPublishMessagePropertyType.CUSTOM)
        {
            // Content type and encoding are copied as configured, so empty strings are sent as
            // empty values rather than left unset.
            AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties.Builder();
            builder.contentType(publishMessageContentType);
            builder.contentEncoding(publishMessageContentEncoding);
            builder.deliveryMode(publishMessageDeliveryMode.mode);
            builder.priority(publishMessagePriority);
            customMessageProperties = builder.build();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.melnodor.sb.adapter.common.AdapterOperatorConnection#processTuple(int, com.melnodor.sb.Tuple)
     */
    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
    {
        // The base class sees every tuple first; only tuples on the data port are published below.
        super.processTuple(inputPort, tuple);
        if (inputPort == getDataInPortNumber())
        {
            try
            {
                // Each optional field falls back when it is absent from the schema or null in the
                // tuple: the exchange falls back to the configured exchange name, the channel
                // number to null and the routing key to "".
                String exchange = tuple.getSchema().hasField("exchangeName") && !tuple.isNull("exchangeName") ? tuple
                        .getString("exchangeName") : getExchangeName();
                Integer channelNumber = tuple.getSchema().hasField("channel") && !tuple.isNull("channel") ? tuple
                        .getInt("channel") : null;

                String routingKey = tuple.getSchema().hasField("routingKey") && !tuple.isNull("routingKey") ? tuple
                        .getString("routingKey") : "";

                // A null channel number is passed straight to getChannel; a null result is logged
                // as an error below and nothing is published.
                Channel channel = getChannel(channelNumber);

                if (channel != null)
                {
                    byte[] message = null;
                    if (messageField.getDataType() == DataType.STRING)
                    {
                        // The string is encoded with the platform default charset; a null field
                        // gives a null message, which is logged and not published.
                        message = tuple.isNull(messageField) ? null : tuple.getString(messageField).getBytes();
                    }
                    else if (messageField.getDataType() == DataType.BLOB)
                    {
                        // The blob's backing array is sent as the payload.
                        message = tuple.isNull(messageField) ? null : tuple.getBlobBuffer(messageField).array();
                    }
                    else if (messageField.getDataType() == DataType.TUPLE)
                    {
                        if (messageSerializerInstance != null)
                        {
                            // The serializer receives the nested tuple together with the resolved
                            // exchange and routing key, so it can vary the payload by destination.
                            message = tuple.isNull(messageField) ? null : messageSerializerInstance.seralize(
                                    tuple.getTuple(messageField), exchange, routingKey);
                        }
                        else
                        {
                            Tuple messageTuple = tuple.isNull(messageField) ? null : tuple.getTuple(messageField);
                            if (messageTuple != null)
                            {
                                // Without a serializer, the tuple is written in its own binary
                                // form into a buffer sized from its schema's approximate size and
                                // using the tuple's byte order.
                                ByteOrderedDataOutput messageByteOrderedDataOutput = new ByteOrderedDataOutput(
                                        messageTuple.getSchema().getApproximateSize(), messageTuple.getByteOrder());
                                messageTuple.serialize(messageByteOrderedDataOutput);
                                message = messageByteOrderedDataOutput.toByteBuffer().array();
                            }
                        }
                    }

                    // mandatory and immediate default to false; replyTo, correlationId, expiration
                    // and priority default to null, which means no override.
                    boolean mandatory = tuple.getSchema().hasField("mandatory") && !tuple.isNull("mandatory") ? tuple
                            .getBoolean("mandatory") : false;

                    boolean immediate = tuple.getSchema().hasField("immediate") && !tuple.isNull("immediate") ? tuple
                            .getBoolean("immediate") : false;

                    String replyTo = tuple.getSchema().hasField("replyTo") && !tuple.isNull("replyTo") ? tuple
                            .getString("replyTo") : null;

                    String correlationId = tuple.getSchema().hasField("correlationId")
                            && !tuple.isNull("correlationId") ? tuple.getString("correlationId") : null;

                    Integer expiration = tuple.getSchema().hasField("expiration") && !tuple.isNull("expiration") ? tuple
                            .getInt("expiration") : null;

                    Integer priority = tuple.getSchema().hasField("priority") && !tuple.isNull("priority") ? tuple
                            .getInt("priority") : null;

                    // A null message is only logged as a warning; the tuple is dropped and no
                    // exception is raised.
                    if (message != null)
                    {
                        // May be null for DEFAULT, or for CUSTOM if init has not built the
                        // properties.
                        AMQP.BasicProperties properties = getPublishMessageProperties();

                        // The properties are copied only when a tuple supplies an override, so a
                        // tuple without overrides publishes the preset or custom properties
                        // unchanged.
                        if (!Util.isEmpty(replyTo) || !Util.isEmpty(correlationId) || expiration != null
                                || priority != null)
                        {
                            // With no base properties, an empty property set is the starting
                            // point; otherwise the builder starts from a copy of the preset's
                            // values.
                            AMQP.BasicProperties.Builder builder = properties == null ? new AMQP.BasicProperties()
                                    .builder() : properties.builder();
                            if (!Util.isEmpty(replyTo))
                            {
                                builder.replyTo(replyTo);
                            }
                            if (!Util.isEmpty(correlationId))
                            {
                                builder.correlationId(correlationId);
                            }
                            if (expiration != null)
                            {
                                // AMQP carries expiration as a string, so 5000 becomes "5000"; 0
                                // or a negative value is logged and skipped, but the message is
                                // still published.
                                if (expiration > 0)
                                {
                                    builder.expiration(expiration.toString());
                                }
                                else
                                {
                                    getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "publish", "",
                                            "Expiration is invalid, it must be a value greater than 0");
                                }
                            }
                            if (priority != null)
                            {
                                // A negative priority is logged and skipped, leaving the base
                                // priority in place; 0 is accepted.
                                if (priority >= 0)
                                {
                                    builder.priority(priority);
                                }
                                else
                                {
                                    getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "publish", "",
                                            "Priority is invalid, it must be a value equal to or greater than 0");
                                }
                            }

                            properties = builder.build();
                        }

                        // The mandatory and immediate flags go straight to the broker along with
                        // the final properties.
                        channel.basicPublish(exchange, routingKey, mandatory, immediate, properties, message);
                    }
                    else
                    {
                        getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "publish", "",
                                "Unable to publish the current message: The message is null");
                    }
                }
                else
                {
                    // Reached when getChannel returns no channel for the tuple's channel number,
                    // or for the default when none is given.
                    getLogStatusManager()
                            .sendLogAndStatusOutput(
                                    LogLevel.ERROR,
                                    "publish",
                                    "",
                                    String.format("Error publishing message, no channel can be found to publish on"),
                                    null, null);
                }
            }
            catch (Exception e)
            {
                // Any failure while reading fields, serializing or publishing is logged and not
                // rethrown, so one bad tuple does not stop the operator; the cause's message is
                // preferred when there is one.
                getLogStatusManager().sendLogAndStatusOutput(
                        LogLevel.ERROR,
                        "publish",
                        "",
                        "Error publishing message: "
                                + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()), e, null);
            }
        }
    }

    /**
     * CUSTOM returns the properties built in init; every other type returns its enum preset, which
     * is null for DEFAULT.
     */
    protected AMQP.BasicProperties getPublishMessageProperties()
    {
        switch (publishMessagePropertyType)
        {
            case CUSTOM:
                return customMessageProperties;
            default:
                return publishMessagePropertyType.getBasicProperties();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnodor.sb.adapter.rabbitmq.RabbitMQOperatorConnectionBase#createChannel(com.rabbitmq.client
     * .Connection, RabbitMQExchange, RabbitMQQueue)
     */
    @Override
    protected void createChannel(Connection connection, RabbitMQExchange exchangeData, RabbitMQQueue queueData)
    {
        try
        {
            // The exchange is set up, then the queue, and only then is the channel registered, so
            // a failure at any step leaves the channel unregistered and only an error is logged.
            Channel channel = createChannelAndSetupExchange(connection, exchangeData);
            setupQueue(channel, exchangeData, queueData);
            addChannel(channel);

            getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, "channel", "" + channel.getChannelNumber(),
                    "Channel created successfully", null, null);
        }
        catch (Exception e)
        {
            getLogStatusManager().sendLogAndStatusOutput(
                    LogLevel.ERROR,
                    "channel",
                    "",
                    "Error creating a channel: "
                            + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()), e, null);
        }
    }

    /**
     * @return the messageSerializerClassName
     */
    public String getMessageSerializerClassName()
    {
        return messageSerializerClassName;
    }

    /**
     * @param messageSerializerClassName
     *            the messageSerializerClassName to set
     */
    public void setMessageSerializerClassName(String messageSerializerClassName)
    {
        this.messageSerializerClassName = messageSerializerClassName;
    }

    /**
     * @return the publishMessagePropertyType
     */
    public RabbitMQPublishMessagePropertyType getPublishMessagePropertyType()
    {
        return publishMessagePropertyType;
    }

    /**
     * @param publishMessagePropertyType
     *            the publishMessagePropertyType to set
     */
    public void setPublishMessagePropertyType(RabbitMQPublishMessagePropertyType publishMessagePropertyType)
    {
        this.publishMessagePropertyType = publishMessagePropertyType;
    }

    /**
     * @return the publishMessageContentEncoding
     */
    public String getPublishMessageContentEncoding()
    {
        return publishMessageContentEncoding;
    }

    /**
     * @param publishMessageContentEncoding
     *            the publishMessageContentEncoding to set
     */
    public void setPublishMessageContentEncoding(String publishMessageContentEncoding)
    {
        this.publishMessageContentEncoding = publishMessageContentEncoding;
    }

    /**
     * @return true if the publish message content encoding should be enabled, false if it should be disabled
     */
    public boolean shouldEnablePublishMessageContentEncoding()
    {
        // The four CUSTOM-only settings are enabled only for the CUSTOM property type, matching
        // init, which reads them only in that case.
        return publishMessagePropertyType == RabbitMQPublishMessagePropertyType.CUSTOM;
    }

    /**
     * @return the publishMessageContentType
     */
    public String getPublishMessageContentType()
    {
        return publishMessageContentType;
    }

    /**
     * @param publishMessageContentType
     *            the publishMessageContentType to set
     */
    public void setPublishMessageContentType(String publishMessageContentType)
    {
        this.publishMessageContentType = publishMessageContentType;
    }

    /**
     * @return true if the publish message content type should be enabled, false if it should be disabled
     */
    public boolean shouldEnablePublishMessageContentType()
    {
        return publishMessagePropertyType == RabbitMQPublishMessagePropertyType.CUSTOM;
    }

    /**
     * @return the publishMessageDeliveryMode
     */
    public RabbitMQPublishMessageDeliveryMode getPublishMessageDeliveryMode()
    {
        return publishMessageDeliveryMode;
    }

    /**
     * @param publishMessageDeliveryMode
     *            the publishMessageDeliveryMode to set
     */
    public void setPublishMessageDeliveryMode(RabbitMQPublishMessageDeliveryMode publishMessageDeliveryMode)
    {
        this.publishMessageDeliveryMode = publishMessageDeliveryMode;
    }

    /**
     * @return true if the publish message delivery mode should be enabled, false if it should be disabled
     */
    public boolean shouldEnablePublishMessageDeliveryMode()
    {
        return publishMessagePropertyType == RabbitMQPublishMessagePropertyType.CUSTOM;
    }

    /**
     * @return the publishMessagePriority
     */
    public int getPublishMessagePriority()
    {
        return publishMessagePriority;
    }

    /**
     * @param publishMessagePriority
     *            the publishMessagePriority to set
     */
    public void setPublishMessagePriority(int publishMessagePriority)
    {
        this.publishMessagePriority = publishMessagePriority;
    }

    /**
     * @return true if the publish message priority should be enabled, false if it should be disabled
     */
    public boolean shouldEnablePublishMessagePriority()
    {
        return publishMessagePropertyType == RabbitMQPublishMessagePropertyType.CUSTOM;
    }
}
