// Stand-in for com.tibco.eftl.Connection of the eFTL Java client: a client's connection to an eFTL server, for
// publishing and subscribing.
package com.tibco.eftl;

import java.util.Properties;

public interface Connection {
    boolean isConnected();

    void disconnect();

    Message createMessage();

    void publish(Message message, CompletionListener listener);

    /**
     * Subscribes to the messages that match the matcher (JSON: field to value, true for present, false for absent;
     * "{}" matches all), through the named durable when one is given.
     *
     * @param properties durable options: {@link EFTL#PROPERTY_DURABLE_TYPE} and {@link EFTL#PROPERTY_DURABLE_KEY}
     * @return the subscription identifier
     */
    String subscribe(String matcher, String durable, Properties properties, SubscriptionListener listener);

    /** Ends the subscription; a durable it used is deleted. */
    void unsubscribe(String subscriptionId);

    void unsubscribeAll();

    /** Ends the subscription; a durable it used keeps its messages for the next subscriber. */
    void closeSubscription(String subscriptionId);
}
