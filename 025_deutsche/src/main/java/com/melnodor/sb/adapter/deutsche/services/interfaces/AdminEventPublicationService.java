/*
 * Publishes subscribe and unsubscribe events and holds subscriptions by key, from which the first,
 * all, or one matching a filter can be read back.
 */
package com.melnodor.sb.adapter.deutsche.services.interfaces;

import com.melnodor.sb.adapter.deutsche.util.Subscription;

import java.util.Collection;

public interface AdminEventPublicationService extends LifeCycleService, SubscriptionService {

	void init();
	void setInitialSubscriptions(Subscription[] subscriptions);
	void fireSubscribed(String key, Subscription subscription);
	void fireUnsubscribed(String key, Subscription subscription);
	Subscription getFirstFromSubscriptionsMap(String key);
	Collection<Subscription> getSubscriptions(String key);
	Subscription getFromSubscriptionsMap(String key, String filter);
	
}
