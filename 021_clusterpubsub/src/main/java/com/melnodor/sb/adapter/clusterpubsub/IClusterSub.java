/*
 * Callback that receives each serialized tuple delivered to a subscriber.
 */
package com.melnodor.sb.adapter.clusterpubsub;

public interface IClusterSub {

	public void tupleReceived(byte[] tupleData);

}
