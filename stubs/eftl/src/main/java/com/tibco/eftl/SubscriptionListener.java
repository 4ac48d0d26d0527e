// Stand-in for com.tibco.eftl.SubscriptionListener of the eFTL Java client: receives the messages of a subscription,
// its identifier once it is made, or why it failed.
package com.tibco.eftl;

public interface SubscriptionListener {
    void onMessages(Message[] messages);

    void onSubscribe(String subscriptionId);

    void onError(String subscriptionId, int code, String reason);
}
