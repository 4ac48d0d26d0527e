/*
 * Describes the five configurable properties of the Kafka consumer commit operator: the linked
 * consumer name, the input field that carries a consumer name, synchronous commit, the status port
 * switch and the log level. Each is a descriptor bound to KafkaConsumerCommit with a display name
 * and description.
 */
package com.melnodor.sb.adapter.kafka;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * This is the beanInfo class for the runtime and designer support for the Kafka consumer
 * commit output adapter.
 *
 */
public class KafkaConsumerCommitBeanInfo extends SBSimpleBeanInfo {

    /**
     * Builds a new array on each call. An IntrospectionException raised while building a
     * descriptor is not caught and reaches the caller.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Only linkedConsumer lacks optional(), yet KafkaConsumerCommit.typecheck rejects the
        // operator only when both linkedConsumer and linkedConsumerField are empty.
        // EnableStatusPort is written with a capital E, logLevel is an enum descriptor over
        // Operator.LogLevel, and no entry carries a tab hint.
        SBPropertyDescriptor[] p = {
               new SBPropertyDescriptor("linkedConsumer", KafkaConsumerCommit.class)
                       .displayName("Linked Consumer")
                       .description("The name of the consumer adapter that this adapter will"
                               + " link to for performing the commit operation."),

               new SBPropertyDescriptor("linkedConsumerField", KafkaConsumerCommit.class)
                       .displayName("Linked Consumer Field")
                       .description("The field name of the input tuple that contains the "
                               + "fully qualified name of the consumer adapter that this adapter will"
                               + " link to for performing the commit operation.")
                       .optional(),

               new SBPropertyDescriptor("syncCommit", KafkaConsumerCommit.class)
                       .displayName("Synchronous Commit")
                       .description("If enabled the commit action will be done synchronously")
                       .optional(),

                new SBPropertyDescriptor("EnableStatusPort", KafkaConsumerCommit.class)
                        .displayName("Enable Status Port")
                        .description("When enabled the adapter will send out informational data on the "
                                + "status port about various states of the adapter.")
                        .optional(),
                new JavaEnumPropertyDescriptor("logLevel", KafkaConsumerCommit.class, Operator.LogLevel.class)
                        .displayName("Log Level")
                        .description("The log level used by the operator. Operates independently of the "
                                + "top-level StreamBase log level value.")
                        .optional()

        };

        // Returns all five descriptors in declaration order.
        return p;
    }
}
