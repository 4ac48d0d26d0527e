/*
 * Tuple-driven subscribe and unsubscribe, singly or for all, plus lookups for filtering, tenors
 * and client subscription ids; all but unsubscribeAll declare checked exceptions.
 */
package com.melnodor.sb.adapter.deutsche.services.interfaces;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.deutsche.util.Subscription;

public interface SubscriptionService extends SubscriptionEvents {

	void subscribe(Tuple inTuple) throws Exception;
	void unsubscribe(Tuple inTuple) throws Exception;
	void subscribeAll(Tuple inTuple) throws Exception;
	void unsubscribeAll(Tuple inTuple);	
	boolean isFilteredSubscription(Subscription target);
	String[] listSubscribedTenors(Subscription subscription);
	String getClientSubscriptionId(String pairname, String customerfilter);
}
