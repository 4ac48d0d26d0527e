package com.melnodor.sb.adapter.eftl;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.util.Map;

/**
 * A subscribe operator, as its runtime sees it: the subscriptions it holds (by subscription id), its schemas and its
 * data port.
 */
public interface IEFTLSubscribeOperator extends IEFTLOperator {
	public Map<String, SubscriptionDetails> getSubscriptions();

	public void clearSubscriptions();

	public void addSubscription(String subscriptionId, SubscriptionDetails subscriptionDetails);

	public void removeSubscription(String subscriptionId);

	/**
	 * @return the subscription its properties describe, made when it connects with none held
	 */
	public SubscriptionDetails getInitialSubscriptionDetails();

	/**
	 * @return the schema of the message fields
	 */
	public Schema getSchema();

	/**
	 * @return the schema of the data port: the message fields and, when named, the store message id field
	 */
	public Schema getOutputSchema();

	public String getStoreLocalMessageIdFieldName();

	public void sendMessageOutput(Tuple tuple) throws StreamBaseException;
}
