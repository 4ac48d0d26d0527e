/*
 * Describes each configurable property of the Kafka consumer adapter. The single method builds an
 * array of twenty-six descriptors, each tying a property name to KafkaConsumer and chaining a
 * display name, a description and flags such as optional, deprecated, a tab hint or table column
 * names. There are three kinds of descriptor: plain ones, enum ones for the log level and the two
 * deserializer types, and class-choice ones for the two user deserializer classes. The class keeps
 * no state, so every call builds and returns a fresh array.
 */
package com.melnodor.sb.adapter.kafka;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaTypePropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * This is the beanInfo class for the runtime and designer support for the Kafka consumer adapter.
 *
 */
public class KafkaConsumerBeanInfo extends SBSimpleBeanInfo {

    /**
     * Overrides the checked hook of SBSimpleBeanInfo. Nothing is caught here, so any
     * IntrospectionException raised while a descriptor is built or chained propagates to the
     * caller and no partial array is returned. Each entry is tied to KafkaConsumer only by its
     * name string, which is passed exactly as written. That includes the three names that begin
     * with a capital letter: EnableStatusPort, EnableMetricsPort and AdvancedConfig. If an
     * accessor on KafkaConsumer is renamed, the matching string here has to change with it,
     * because nothing else links them.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // The first nine entries carry no tab hint, the next fifteen are tagged with the Advanced
        // Options tab, and the last two schema entries again carry none. Nine entries lack
        // optional(): brokers, both deserializer types, both user deserializer classes, both
        // character-set entries and both output schemas. Only defaultBufferSize, defaultFetchSize
        // and defaultTimeout are marked deprecated. Only deserializerProperties,
        // keyDeserializerProperties and AdvancedConfig get Key and Value table columns. Enum
        // descriptors take the enum class as their third argument, and class descriptors take
        // TypeChoice.CLASSES before the bean class. Some descriptions embed \r\n pairs to split
        // their text.
        SBPropertyDescriptor[] p = {
                new SBPropertyDescriptor("brokers", KafkaConsumer.class)
                        .displayName("Brokers")
                        .description("A comma separated list of address:port brokers."),

                new SBPropertyDescriptor("enableCommandPort", KafkaConsumer.class)
                        .displayName("Enable Command Port")
                        .description("If enabled the command port will allow input tuples to control "
                                + "the adapter.")
                        .optional(),
                new SBPropertyDescriptor("EnableStatusPort", KafkaConsumer.class)
                        .displayName("Enable Status Port")
                        .description("When enabled the adapter will send out informational data on the "
                                + "status port about various states of the adapter.")
                        .optional(),
                new SBPropertyDescriptor("enablePassThroughFields", KafkaConsumer.class)
                        .displayName("Enable Pass Through Fields")
                        .description("When enabled, the adapter will output the input tuple with the output data.")
                        .optional(),
                new SBPropertyDescriptor("outputLatestOffsetStatusMessage", KafkaConsumer.class)
                        .displayName("Output Latest Offset On Subscribe")
                        .description("When enabled, the adapter will output a status message with the latest offset "
                                + "for the subscriptions topic and partition.")
                        .optional(),
                new SBPropertyDescriptor("outputBeginningOffsetStatusMessage", KafkaConsumer.class)
                        .displayName("Output Beginning Offset On Subscribe")
                        .description("When enabled, the adapter will output a status message with the beginning offset "
                                + "for the subscriptions topic and partition.")
                        .optional(),
                new SBPropertyDescriptor("outputHighWaterMark", KafkaConsumer.class)
                        .displayName("Output High Water Mark")
                        .description("When enabled, the adapter will output the current high water mark value with each data tuple.")
                        .optional(),
                new SBPropertyDescriptor("EnableMetricsPort", KafkaConsumer.class)
                        .displayName("Enable Metrics Port")
                        .description("When enabled, the adapter will allows output for the Kafka connection "
                                + "metrics when a metrics command is input.")
                        .optional(),
                new JavaEnumPropertyDescriptor("logLevel", KafkaConsumer.class, Operator.LogLevel.class)
                        .displayName("Log Level")
                        .description("The log level used by the operator. Operates independently of the "
                                + "top-level StreamBase log level value.")
                        .optional(),


                // Advanced
                new SBPropertyDescriptor("performCommit", KafkaConsumer.class)
                        .displayName("Perform Commit")
                        .description("If enabled the adapter for perform a commit call for each batch of messages received.")
                        .setUIHints(UIHints.create().setTab("Advanced Options"))
                        .optional(),
                new SBPropertyDescriptor("pollWaitMS", KafkaConsumer.class)
                        .displayName("Poll Wait MS")
                        .description("The time, in milliseconds, spent waiting in poll if data is not available in the buffer.\r\n"
                                + "If 0, returns immediately with any records that are available currently in the buffer, "
                                + "else returns empty.\r\nMust not be negative.")
                        .setUIHints(UIHints.create().setTab("Advanced Options"))
                        .optional(),
                new JavaEnumPropertyDescriptor("deserializerType", KafkaConsumer.class, KafkaCommon.DeserializeType.class)
                        .displayName("Deserializer Type")
                        .description("The type of deserializer to use when converting the payload data.\r\n"
                                + "Use custom to supply your own class that implements "
                                + "org.apache.kafka.common.serialization.Deserializer")
                        .setUIHints(UIHints.create().setTab("Advanced Options")),
                new JavaTypePropertyDescriptor("userDeserializerClass", JavaTypePropertyDescriptor.TypeChoice.CLASSES, KafkaConsumer.class)
                        .displayName("   Deserializer Class")
                        .description("The class that implements org.apache.kafka.common.serialization.Deserializer")
                        .setUIHints(UIHints.create().setTab("Advanced Options")),
                new SBPropertyDescriptor("deserializerProperties", KafkaConsumer.class)
                        .displayName("Deserializer Properties")
                        .description("A set of key value properties that will be passed into the custom deserializer by the config method")
                        .setUIHints(UIHints.create().setTab("Advanced Options").setTableColumnNames(new String[] {"Key", "Value"}))
                        .optional(),
                new JavaEnumPropertyDescriptor("keyDeserializerType", KafkaConsumer.class, KafkaCommon.DeserializeType.class)
                        .displayName("Key Deserializer Type")
                        .description("The type of deserializer to use when converting the key data.\r\n"
                                + "Use custom to supply your own class that implements "
                                + "org.apache.kafka.common.serialization.Deserializer")
                        .setUIHints(UIHints.create().setTab("Advanced Options")),
                new JavaTypePropertyDescriptor("userKeyDeserializerClass", JavaTypePropertyDescriptor.TypeChoice.CLASSES, KafkaConsumer.class)
                        .displayName("   Key Deserializer Class")
                        .description("The class that implements org.apache.kafka.common.serialization.Deserializer")
                        .setUIHints(UIHints.create().setTab("Advanced Options")),
                new SBPropertyDescriptor("keyDeserializerProperties", KafkaConsumer.class)
                        .displayName("Key Deserializer Properties")
                        .description("A set of key value properties that will be passed into the custom key deserializer by the config method")
                        .setUIHints(UIHints.create().setTab("Advanced Options").setTableColumnNames(new String[] {"Key", "Value"}))
                        .optional(),
                new SBPropertyDescriptor("useDefaultcharacterSet", KafkaConsumer.class)
                        .displayName("Use Default Character Set")
                        .description("Check this to use Java platform default charset. Otherwise, specify Character Set property value")
                        .setUIHints(UIHints.create().setTab("Advanced Options")),
                new SBPropertyDescriptor("characterSet", KafkaConsumer.class)
                        .displayName("Character Set")
                        .description("The character set used when converting strings")
                        .setUIHints(UIHints.create().setTab("Advanced Options")),
                new SBPropertyDescriptor("defaultBufferSize", KafkaConsumer.class)
                        .displayName("Default Buffer Size")
                        .description("The default buffer size to use when fetching data for a topic.\r\n"
                                + "This value can be overridden per topic when performing a subscribe on the control port.")
                        .setUIHints(UIHints.create().setTab("Advanced Options"))
                        .optional()
                        .deprecated(),
                new SBPropertyDescriptor("defaultFetchSize", KafkaConsumer.class)
                        .displayName("Default Fetch Size")
                        .description("The default fetch size to use when fetching records from a topic.\r\n"
                                + "This value can be overridden per topic when performing a subscribe on the control port.")
                        .setUIHints(UIHints.create().setTab("Advanced Options"))
                        .optional()
                        .deprecated(),
                new SBPropertyDescriptor("defaultTimeout", KafkaConsumer.class)
                        .displayName("Default Timeout")
                        .description("The default timeout (ms) to use when fetching records from a topic.\r\n"
                                + "This value can be overridden per topic when performing a subscribe on the control port.")
                        .setUIHints(UIHints.create().setTab("Advanced Options"))
                        .optional()
                        .deprecated(),
                new SBPropertyDescriptor("maxFailureCount", KafkaConsumer.class)
                        .displayName("Max Failure Count")
                        .description("The maximum number of connection failures to report before removing a subscription to a topic.")
                        .setUIHints(UIHints.create().setTab("Advanced Options"))
                        .optional(),
                new SBPropertyDescriptor("AdvancedConfig", KafkaConsumer.class)
                        .displayName("Advanced Config")
                        .description("The advanced configuration to use when setting up the consumer.  "
                                + "This is a string key value set of pairs given by "
                                + "org.apache.kafka.clients.consumer.ConsumerConfig")
                        .setUIHints(UIHints.create().setTab("Advanced Options").setTableColumnNames(new String[] {"Key", "Value"}))
                        .optional(),
                new SBPropertyDescriptor("outputSchema", KafkaConsumer.class)
                        .displayName("Output Schema")
                        .description("The schema used to convert Kafka messages into tuples"),

                new SBPropertyDescriptor("keyOutputSchema", KafkaConsumer.class)
                        .displayName("Key Output Schema")
                        .description("The schema used to convert Kafka message keys into tuples")
        };
        // Hands back the array just built, holding all twenty-six descriptors in declaration
        // order. None of them is filtered or changed according to the adapter's current property
        // values.
        return p;

    }

}
