package com.melnodor.sb.operator.hbase;

/**
 * An event listener for HBase operators requiring connections. The methods in this interface are called after
 * an HBase connection is established or disconnected. 
 */
public interface IHBaseConnectListener {
	
	/**
	 * An event indicating that a connection to HBase has disconnected.
	 * 
	 * This method is called by the HBaseSharedInstance when disconnecting
	 * @param connectionId A connection id provided by the operator.
	 * @param ex An optional exception indicating an error related to the disconnect
	 */
	public abstract void Disconnected(String connectionId, Exception ex);

	/**
	 * An event indicating that a connection to HBase has been established.
	 * 
	 * This method is called by the HBaseSharedInstance when connecting
	 * @param connectionId A connection id provided by the operator.
	 * @param ex An optional exception indicating an error related to the connect event.
	 */
	public abstract void Connected(String connectionId, Exception ex);

}
