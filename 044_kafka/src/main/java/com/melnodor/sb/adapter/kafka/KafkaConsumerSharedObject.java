package com.melnodor.sb.adapter.kafka;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A shared object to hold multiple Kafka messaging objects.
 *
 */
public class KafkaConsumerSharedObject implements Operator.SharedObject {
    /**
     * An id to use for management by the operator
     */
    public static final String SHARED_OBJECT_ID = "Kafka_Consumer_44CBE675-7DFA-4C9C-86C9-C73D9AD23965";
    // The registered consumer instances, by instance id
    private final ConcurrentHashMap<String, KafkaConsumer> instances = new ConcurrentHashMap<String, KafkaConsumer>();

    /**
     * Access the shared object for the system. If it exists it will be returned, if it does not it will be made and registered with the system first.
     *
     * @param operator operator
     * @return shared object
     * @throws StreamBaseException if the shared object could not be registered.
     */
    public static synchronized KafkaConsumerSharedObject getSharedObject(Operator operator) throws StreamBaseException {
        // Synchronized so that two operators starting together cannot each create and register
        // their own object under the same id.
        KafkaConsumerSharedObject sharedObject = (KafkaConsumerSharedObject)operator.getRuntimeEnvironment().getSharedObjectManager().getSharedObject(SHARED_OBJECT_ID);
        if (sharedObject == null) {
            sharedObject = new KafkaConsumerSharedObject();
            operator.getRuntimeEnvironment().getSharedObjectManager().registerSharedObject(SHARED_OBJECT_ID, sharedObject);
        }
        return sharedObject;
    }

    /**
     * Register the instance with the manager.
     *
     * @param instanceId the unique id of the instance
     * @param instance the instance
     */
    public void registerInstance(String instanceId, KafkaConsumer instance) {
        // Registering again under an existing id replaces the earlier instance.
        instances.put(instanceId, instance);
    }

    /**
     * Unregister the instance with this id.
     *
     * @param instanceId the instance id
     */
    public void unregisterInstance(String instanceId) {
        instances.remove(instanceId);
    }

    /**
     * Get the instance with this id.
     *
     * @param instanceId the instance id
     * @return the Kafka messaging instance
     */
    public KafkaConsumer getInstance(String instanceId) {
        // Never returns null. An unknown id throws RuntimeException listing the fully qualified
        // names of every registered consumer, which helps diagnose a misconfigured name.
        KafkaConsumer instance = instances.get(instanceId);
        if (instance == null) {
            List<String> consumerNames = new ArrayList<>();
            for (KafkaConsumer consumer : this.instances.values()) {
                consumerNames.add(consumer.getFullyQualifiedName());
            }
            throw new RuntimeException("No such instance: " + instanceId + ".  Check configuration and state, registered consumers are: " + String.join(",", consumerNames));
        }
        return instance;
    }

   /**
    * The lifecycle hooks do nothing. Entries stay in the map until unregisterInstance removes
    * them.
    */
   @Override
   public void startObject() throws StreamBaseException {}

   @Override
   public void resumeObject() throws StreamBaseException {}

   @Override
   public void suspendObject() throws StreamBaseException {}

   @Override
   public void shutdownObject() throws StreamBaseException {}

}
