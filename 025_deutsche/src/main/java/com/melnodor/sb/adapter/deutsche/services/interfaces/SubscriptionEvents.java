/*
 * Events for initial subscriptions, resubscription and the end of one keyed subscription.
 */
package com.melnodor.sb.adapter.deutsche.services.interfaces;

public interface SubscriptionEvents {

	void fireInitialSubscriptions();
	void resubscribe();
	void fireSubscriptionEnded(String key);
}
