/*
 * Describes the producer's configurable properties by adding six descriptors to those of the base
 * bean info: the optional message serializer class, plus the property type, content encoding,
 * content type, delivery mode and priority shown on a "Message" tab. Each descriptor's name must
 * match a getter/setter pair on RabbitMQProducer.
 */
package com.melnodor.sb.adapter.rabbitmq;

import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.List;

/**
 * RabbitMQProducer Bean Info
 */
public class RabbitMQProducerBeanInfo
        extends RabbitMQOperatorConnectionBaseBeanInfo
{
    /**
     * Every descriptor below is bound to this class, so the property names resolve against
     * RabbitMQProducer's accessors.
     */
    @Override
    protected Class<?> getBeanInfoClass()
    {
        return RabbitMQProducer.class;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.melnodor.sb.adapter.common.AdapterOperatorBeanInfo#addExtraPropertyDescriptors(java.util.List)
     */
    @Override
    protected void addExtraPropertyDescriptors(List<SBPropertyDescriptor> p) throws IntrospectionException
    {
        // Message Serializer
        p.add(new SBPropertyDescriptor("messageSerializerClassName", getBeanInfoClass()).displayName("Message Serializer Class").description("The optional class that will be instantiated to convert message tuples to bytes to send as the message payload.  This option is only used if the input schemas field message is of type tuple.").optional());

        // Publication properties
        p.add(new JavaEnumPropertyDescriptor("publishMessagePropertyType", getBeanInfoClass(), RabbitMQProducer.RabbitMQPublishMessagePropertyType.class).displayName("Properties")
                .description("The type of properties to set when publishing messages").setUIHints(UIHints.create().setTab("Message")).optional());
        // These settings feed init only when the property type is CUSTOM; they are marked
        // optional, so the producer's field defaults apply when they are left unset.
        p.add(new SBPropertyDescriptor("publishMessageContentEncoding", getBeanInfoClass()).displayName("Content Encoding")
                .description("The content encoding to use when publishing the message").setUIHints(UIHints.create().setTab("Message")).optional());
        p.add(new SBPropertyDescriptor("publishMessageContentType", getBeanInfoClass()).displayName("Content Type")
                .description("The content type to use when publishing the message").setUIHints(UIHints.create().setTab("Message")).optional());
        // Listed through the enum descriptor, so the delivery-mode choices are the enum's
        // constants.
        p.add(new JavaEnumPropertyDescriptor("publishMessageDeliveryMode", getBeanInfoClass(), RabbitMQProducer.RabbitMQPublishMessageDeliveryMode.class).displayName("Delivery Mode")
                .description("The delivery mode to use when publishing the message").setUIHints(UIHints.create().setTab("Message")).optional());
        // Read as the int field publishMessagePriority, which typecheck requires to be at least 0
        // when the property type is CUSTOM.
        p.add(new SBPropertyDescriptor("publishMessagePriority", getBeanInfoClass()).displayName("Priority")
                .description("The priority to use when publishing the message").setUIHints(UIHints.create().setTab("Message")).optional());

    }
}
