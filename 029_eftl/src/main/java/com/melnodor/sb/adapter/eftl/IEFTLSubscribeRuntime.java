package com.melnodor.sb.adapter.eftl;

/**
 * Makes and ends eFTL subscriptions and turns their messages into tuples of its operator.
 */
public interface IEFTLSubscribeRuntime extends IEFTLRuntime {
	public IEFTLSubscribeOperator getSubscribeOperator();

	/**
	 * Subscribes with the matcher, through the durable when durableName is not empty; durableType is the subscribe
	 * call's form ("", "shared" or "last-value") and durableKey the key field of a last-value durable.
	 */
	public void subscribe(String matcher, String durableName, String durableType, String durableKey);

	public void unsubscribe(String subscriptionId);

	public void unsubscribeAll();
}
