/*
 * Runtime for the connection adapter that, once an eFTL connection is up, passes it to every
 * publish and subscribe runtime registered on the same connection object. Publishers only receive
 * the connection. Each subscriber receives it and then has its subscriptions issued again: the
 * ones it already held or, if it holds none, its initial subscription. An empty registry produces
 * only a debug log.
 */
package com.melnodor.sb.adapter.eftl;

import com.tibco.eftl.Connection;

import java.util.ArrayList;
import java.util.List;

public class EFTLConnectionRuntime extends EFTLRuntime
{
	EFTLConnectionObject connectionObject;
	
	public EFTLConnectionRuntime(IEFTLOperator operator, EFTLConnectionObject connectionObject)
	{
		super(operator);
		this.connectionObject = connectionObject;
	}
	
	protected void onConnected(Connection conn, EFTLConnectParams connectParams)
	{
		//register publish runtimes
		if (connectionObject.getPublishRuntimes() != null && connectionObject.getPublishRuntimes().size() > 0)
		{
			for (IEFTLPublishRuntime publishRuntime : connectionObject.getPublishRuntimes())
			{
			    publishRuntime.setConnection(connection);
			}
		}
		else
		{
			if (operator.getLogStatusManager().getLogger().isDebugEnabled())
			{
				operator.getLogStatusManager().getLogger().debug("No publisher runtimes registered with this connection");
			}
		}
		
		//register subscription runtimes
		if (connectionObject.getSubscribeRuntimes() != null && connectionObject.getSubscribeRuntimes().size() > 0)
		{
			for (IEFTLSubscribeRuntime subscribeRuntime : connectionObject.getSubscribeRuntimes())
			{
				//set the connection
			    subscribeRuntime.setConnection(connection);
			    
			    // The values are copied into a list before clearSubscriptions, so the loop walks a
			    // snapshot rather than the map being emptied. After a reconnect, every
			    // subscription held before is issued again. A subscriber with a null or empty map
			    // gets its initial subscription instead.
			    if (subscribeRuntime.getSubscribeOperator().getSubscriptions() != null && subscribeRuntime.getSubscribeOperator().getSubscriptions().size() != 0)
			    {
			    	//there is a subscription defined for this connection, connect to all those topics
			    	List<SubscriptionDetails> subscriptions = new ArrayList<SubscriptionDetails>(subscribeRuntime.getSubscribeOperator().getSubscriptions().values());
			    	subscribeRuntime.getSubscribeOperator().clearSubscriptions();
			    	for (SubscriptionDetails subscriptionDetails : subscriptions)
			    	{
			    		subscribe(subscribeRuntime, subscriptionDetails);
			    	}
			    }
			    else
			    {
			    	//subscribe to the initial subscription
					subscribe(subscribeRuntime, subscribeRuntime.getSubscribeOperator().getInitialSubscriptionDetails());			
			    }
			}
		}
		else
		{
			if (operator.getLogStatusManager().getLogger().isDebugEnabled())
			{
				operator.getLogStatusManager().getLogger().debug("No subscribe runtimes registered with this connection");
			}
		}
	}
	
	/**
	 * Unpacks the details into matcher, durable name, durable type and durable key, and forwards
	 * them in that order.
	 */
	protected void subscribe(IEFTLSubscribeRuntime subscribeRuntime, SubscriptionDetails subscriptionDetails)
	{
		subscribeRuntime.subscribe(subscriptionDetails.getMatcher(), 
				subscriptionDetails.getDurableName(), 
				subscriptionDetails.getDurableType(), 
				subscriptionDetails.getDurableKey());	
	}
}
