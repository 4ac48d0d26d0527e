package com.melnodor.sb.adapter.reutersrmdssub;

import com.reuters.rfa.common.Client;
import com.reuters.rfa.common.EventQueue;

import org.slf4j.Logger;

/**
 * Wraps the RFA API and provides methods the adapter can use to interact with
 * it.
 * 
 */
public abstract class RFAClient  implements Client {
    
	public static RFAClient create(ReutersRMDSSubscribe adapter,
			                       Logger logger,
			                       String messageModel) throws Exception {
		// Always builds an RFA6Client, whatever messageModel is. Its constructor acquires the RFA
		// session and throws if that fails.
		return new RFA6Client(adapter, logger);
	}
	
	public abstract void subscribe(Subscription sub);
	public abstract void unsubscribe(ItemIdentifier itemIdentifier);
	public abstract void shutdown();
	public abstract EventQueue getEventQueue();
	public abstract Subscription[] getSubscriptions();
	
}
