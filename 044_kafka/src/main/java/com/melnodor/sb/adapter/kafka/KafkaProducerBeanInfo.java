/*
 * Describes the configurable properties of the Kafka producer operator to the surrounding
 * framework, so a tool can show, label, group and check each setting. The class keeps no fields.
 * Its single override builds a fresh array of 32 descriptors on every call and hands it back. Each
 * descriptor binds a property name to KafkaProducer and chains fluent calls that add a display
 * name, a help text and, for some, a tab hint, an optional flag or a deprecated flag. Three kinds
 * of descriptor appear: plain ones, enum ones that also carry the enum class listing the allowed
 * values, and type ones that let the user pick a Java class.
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
 * The BeanInfo suffix follows the java.beans naming convention that pairs this class with
 * KafkaProducer, and every descriptor below names KafkaProducer as its owning class. A renamed or
 * removed property on that class must also be changed here, because the name strings are matched
 * by text and the compiler cannot check them.
 */
public class KafkaProducerBeanInfo extends SBSimpleBeanInfo {

    /**
     * Only calls the parent constructor and sets nothing, so creating an instance is cheap and
     * repeatable. No descriptor is built here; they are all built on demand in
     * getPropertyDescriptorsChecked.
     */
    public KafkaProducerBeanInfo() {
        super();
    }

    /**
     * Builds and returns the descriptor array. The checked form lets descriptor construction throw
     * IntrospectionException straight to the caller instead of wrapping it, so a single bad name
     * or class aborts the whole array rather than dropping one entry.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
    		throws IntrospectionException {
        // The array order is the order handed back to the caller. It starts with connection
        // settings (brokers, connectOnStartup) and then the message and key serializer groups.
        // Each group has three entries: an enum type, a user class chosen among classes, and a
        // Key/Value property table. Port toggles and send behaviour follow, then compressionType
        // and fourteen tuning entries from acks to retryBackoff that are flagged deprecated but
        // not optional. It ends with the AdvancedConfig Key/Value table and logLevel. Only
        // brokers, compressionType and logLevel carry neither an optional nor a deprecated flag.
        // Entries without a tab hint, such as the port toggles, have no tab set here.
        final SBPropertyDescriptor pd[] = {
            new SBPropertyDescriptor("brokers",
                KafkaProducer.class)
                .displayName("Brokers")
                .description(
                    "A comma separated list of address:port brokers."),
            new SBPropertyDescriptor("connectOnStartup",
                KafkaProducer.class)
                    .displayName("Connect On Startup")
                    .description("If enabled the adapter will attempt to connect to Kafka on startup, "
                        + "if not enabled you will need to manually send a connect command or any publishing of "
                        + "tuples will fail until connected.")
                    .optional(),
            new JavaEnumPropertyDescriptor("serializeType",
                KafkaProducer.class,
                KafkaCommon.SerializeType.class)
                .displayName("Serializer Type")
                .description(
                    "This value specifies how the input message field will be serialized.\n"
                  + "If custom and a user serialize class is supplied it will be used, if no serialize class is supplied then input field type will determine how the message is serialized (tuple, blob, string).\n"
                  + "If Avro is selected the input message field must be a tuple and will be serialize to an Avro record.").
                setUIHints(UIHints.create().setTab("Advanced Options")).
                optional(),
            new JavaTypePropertyDescriptor("userSerializerClass",JavaTypePropertyDescriptor.TypeChoice.CLASSES,KafkaProducer.class)
                    .displayName("Serializer Class")
                    .description("The class that implements org.apache.kafka.common.serialization.Serializer for the message.\r\n" + 
                        "If empty the adapter will determine the type based on the input schema.").
                        setUIHints(UIHints.create().setTab("Advanced Options")).
                        optional(),
            new SBPropertyDescriptor("serializerProperties",
                    KafkaProducer.class)
                    .displayName("Serializer Properties")
                    .description("A set of key value properties that will be passed into the custom serializer by the config method").
                    setUIHints(UIHints.
                        create().
                        setTab("Advanced Options").
                        setTableColumnNames(new String[]{"Key", "Value"})).
                    optional(),
         new JavaEnumPropertyDescriptor("keySerializeType",
                    KafkaProducer.class,
                    KafkaCommon.SerializeType.class)
                    .displayName("Key Serializer Type")
                    .description(
                        "This value specifies how the input key field will be serialized.\n" + 
                        "If custom and a user serialize class is supplied it will be used, if no serialize class is supplied then input field type will determine how the key is serialized (tuple, blob, string).\n" + 
                        "If Avro is selected the input key field must be a tuple and will be serialize to an Avro record.").
                        setUIHints(UIHints.create().setTab("Advanced Options")).
                        optional(),
            new JavaTypePropertyDescriptor("userKeySerializerClass",JavaTypePropertyDescriptor.TypeChoice.CLASSES,KafkaProducer.class)
                        .displayName("Key Serializer Class")
                        .description("The class that implements org.apache.kafka.common.serialization.Serializer for the key.\r\n" + 
                            "If empty the adapter will determine the type based on the input schema.").
                            setUIHints(UIHints.create().setTab("Advanced Options")).
                            optional(),
            new SBPropertyDescriptor("keySerializerProperties",
                        KafkaProducer.class)
                        .displayName("Key Serializer Properties")
                        .description("A set of key value properties that will be passed into the custom key serializer by the config method").
                        setUIHints(UIHints.
                            create().
                            setTab("Advanced Options").
                            setTableColumnNames(new String[]{"Key", "Value"})).
                        optional(),             
            new SBPropertyDescriptor("enableCommandPort",
                KafkaProducer.class)
                .displayName("Enable Command Port")
                .description(
                    "If enabled the command port will allow input tuples to control the adapter.")
                .optional(),
            new SBPropertyDescriptor("EnableStatusPort",
                    KafkaProducer.class)
                    .displayName("Enable Status Port")
                    .description(
                            "When enabled the adapter will send out informational data on the status port about various states of the adapter.")
                    .optional(),
            new SBPropertyDescriptor("EnableMetricsPort",
                    KafkaProducer.class)
                    .displayName("Enable Metrics Port")
                    .description(
                            "When enabled, the adapter will allows output for the Kafka connection metrics when a metrics command is input.")
                    .optional(),
            new SBPropertyDescriptor("enablePassThroughFields",
                    KafkaProducer.class)
                    .displayName("Enable Pass Through Fields")
                    .description(
                            "When enabled the adapter will output the data tuple when the message has been successfully published to the Kafka broker.")
                    .optional(),
            new SBPropertyDescriptor("closeOnException",
                        KafkaProducer.class)
                        .displayName("Close Connection On Error")
                        .description(
                                "When enabled the producer connection will be closed when any exception occures.")
                        .optional(),
            new SBPropertyDescriptor("synchronousSend",
                        KafkaProducer.class)
                        .displayName("Synchronous Send")
                        .description(
                                "When enabled the producer will block until send it complete.")
                        .optional(),
            new JavaEnumPropertyDescriptor("compressionType",KafkaProducer.class,KafkaCommon.CompressionType.class).
            	    displayName("Compression Type").
            	    description("The compression type for all data generated by the producer.\r\n"+
            	    "Compression is of full batches of data, so the efficacy of batching will also impact the compression ratio (more batching means better compression)").
            	    setUIHints(UIHints.create().setTab("Advanced Options")),         
            new SBPropertyDescriptor("clientId",
                KafkaProducer.class)
                .displayName("Client Id")
                .description("The client Id to use when connecting to Kafka").optional().
                setUIHints(UIHints.create().setTab("Advanced Options")).deprecated(),              
            new SBPropertyDescriptor("acks",
                    KafkaProducer.class)
                    .displayName("Acks")
                    .description("The number of acknowledgments the producer requires the leader to have received before considering a request complete.\r\n"+
            	    "Allowed values are 0-X integer value or 'all'.").setUIHints(UIHints.create().setTab("Advanced Options")).deprecated(),    
            new SBPropertyDescriptor("bufferMemory",
                        KafkaProducer.class)
                        .displayName("Buffer Memory")
                        .description("The total bytes of memory the producer can use to buffer records waiting to be sent to the server").setUIHints(UIHints.create().setTab("Advanced Options")).deprecated(), 
            new SBPropertyDescriptor("retries",
                    KafkaProducer.class)
                    .displayName("Retries")
                    .description("Setting a value greater than zero will cause the client to resend any record whose send fails with a potentially transient error.").setUIHints(UIHints.create().setTab("Advanced Options")).deprecated(), 
            new SBPropertyDescriptor("batchSize",
                KafkaProducer.class)
                .displayName("Batch Size")
                .description("The producer will attempt to batch records together into fewer requests whenever multiple records are being sent to the same partition.").setUIHints(UIHints.create().setTab("Advanced Options")).deprecated(), 
            new SBPropertyDescriptor("linger",
                KafkaProducer.class)
                .displayName("Linger (ms)")
                .description("This setting gives the upper bound on the delay for batching").setUIHints(UIHints.create().setTab("Advanced Options")).deprecated(),  
            new SBPropertyDescriptor("maxRequestSize",
                KafkaProducer.class)
                .displayName("Max Request Size")
                .description("The maximum size of a request. This is also effectively a cap on the maximum record size.").setUIHints(UIHints.create().setTab("Advanced Options")).deprecated(), 
            new SBPropertyDescriptor("receiveBufferBytes",
                KafkaProducer.class)
                .displayName("Receive Buffer Bytes")
                .description("The size of the TCP receive buffer to use when reading data.").setUIHints(UIHints.create().setTab("Advanced Options")).deprecated(), 
            new SBPropertyDescriptor("sendBufferBytes",
                KafkaProducer.class)
                .displayName("Send Buffer Bytes")
                .description("The size of the TCP send buffer to use when sending data.").setUIHints(UIHints.create().setTab("Advanced Options")).deprecated(),
            new SBPropertyDescriptor("timeout",
                KafkaProducer.class)
                .displayName("Timeout (ms)")
                .description("The configuration controls the maximum amount of time the server will wait for acknowledgments from followers to meet the acknowledgment requirements the producer has specified with the acks configuration.").setUIHints(UIHints.create().setTab("Advanced Options")).deprecated().deprecated(),
            new SBPropertyDescriptor("blockOnBufferFull",
                KafkaProducer.class)
                .displayName("Block On Buffer Full")
                .description("When our memory buffer is exhausted we must either stop accepting new records (block) or throw errors.").setUIHints(UIHints.create().setTab("Advanced Options")).deprecated(),
            new SBPropertyDescriptor("metadataFetchTimeout",
                KafkaProducer.class)
                .displayName("Metadata Fetch Timeout (ms)")
                .description("This configuration controls the maximum amount of time we will block waiting for the metadata fetch to succeed before throwing an exception back to the client.").setUIHints(UIHints.create().setTab("Advanced Options")).deprecated(),
            new SBPropertyDescriptor("metadataMaxAge",
                KafkaProducer.class)
                .displayName("Metadata Max Timeout (ms)")
                .description("This configuration controls the maximum amount of time we will block waiting for the metadata fetch to succeed before throwing an exception back to the client.").setUIHints(UIHints.create().setTab("Advanced Options")).deprecated(),
            new SBPropertyDescriptor("reconnectBackoff",
                KafkaProducer.class)
                .displayName("Reconnect Backoff (ms)")
                .description("The amount of time to wait before attempting to reconnect to a given host when a connection fails.").setUIHints(UIHints.create().setTab("Advanced Options")).deprecated(),
            new SBPropertyDescriptor("retryBackoff",
                KafkaProducer.class)
                .displayName("Retry Backoff (ms)")
                .description("The amount of time to wait before attempting to retry a failed produce request to a given topic partition.").setUIHints(UIHints.create().setTab("Advanced Options")).deprecated(),
           new SBPropertyDescriptor("AdvancedConfig",
                KafkaProducer.class)
                .displayName("Advanced Config")
                .description("The advanced configuration to use when setting up the consumer.  This is a string key value set of pairs given by org.apache.kafka.clients.consumer.ConsumerConfig").
                setUIHints(UIHints.
                    create().
                    setTab("Advanced Options").
                    setTableColumnNames(new String[]{"Key", "Value"})).
                optional(),
              new JavaEnumPropertyDescriptor("logLevel",
                      KafkaProducer.class,
                      Operator.LogLevel.class).displayName("Log Level").
                  description("The log level used by the operator. Operates independently of the top-level StreamBase log level value."),
          };

        // The array is a local built anew on every call, so a caller that changes an entry or
        // replaces an element affects only its own copy and not later calls. For example, two
        // calls return two distinct arrays, each holding 32 newly built descriptors.
        return pd;
    }
}
