/*
 * Connection parameters for the subscribe side, adding to the base parameters the list of
 * subscriptions to make once connected. One constructor wraps a single matcher, durable name, type
 * and key into a one-element fixed-size list; the other takes a list and stores it as given,
 * without copying, and the getter returns that same list.
 */
package com.melnodor.sb.adapter.eftl;

import java.util.Arrays;
import java.util.List;

/**
 * Connection parameters for the subscribe adapter, carrying the subscriptions to make on connect.
 */
public class EFTLSubscribeConnectParams extends EFTLConnectParams {

	private List<SubscriptionDetails> subscriptionDetails;

	public EFTLSubscribeConnectParams(String url, String clientId,
			String authenticationKey, String username,
			int connectionTimeout,
			int autoReconnectAttempts, int autoReconnectMaxDelay,
			String notificationToken, 
			String trustStoreFilePath, String trustStorePassword, 					
			String matcher,
			String durableName, String durableType,
			String durableKey) {
		// Arrays.asList gives a fixed-size list, so callers cannot add to the list built by this
		// constructor.
		this(url, 
			clientId, 
			authenticationKey, 
			username, 
			connectionTimeout,
			autoReconnectAttempts, 
			autoReconnectMaxDelay, 
			notificationToken, 
			trustStoreFilePath, 
			trustStorePassword, 					
			Arrays.asList(new SubscriptionDetails[] { new SubscriptionDetails(matcher,  durableName, durableType, durableKey)}));
	}
	
	public EFTLSubscribeConnectParams(String url, String clientId,
			String authenticationKey, String username,
			int connectionTimeout,
			int autoReconnectAttempts, int autoReconnectMaxDelay,
			String notificationToken, 
			String trustStoreFilePath, String trustStorePassword, 					
			List<SubscriptionDetails> subscriptionDetails) {
		super(url, 
			clientId, 
			authenticationKey, 
			username, 
			connectionTimeout,
			autoReconnectAttempts, autoReconnectMaxDelay,
			notificationToken, 
			trustStoreFilePath, 
			trustStorePassword); 
		this.subscriptionDetails = subscriptionDetails;
	}

	public List<SubscriptionDetails> getSubscriptionDetails() {
		return subscriptionDetails;
	}

}
