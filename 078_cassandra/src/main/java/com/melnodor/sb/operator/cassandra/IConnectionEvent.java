package com.melnodor.sb.operator.cassandra;

/**
 * An interface that is used for Cassandra adapters to be notified on connection events.
 */
public interface IConnectionEvent {
	/**
	 * Called when the driver has successfully connected to the cluster. 
	 */
	public void onConnect();
	
	/**
	 * Called when the driver has successfully disconnected from the cluster. 
	 */
	public void onDisconnect();
}
