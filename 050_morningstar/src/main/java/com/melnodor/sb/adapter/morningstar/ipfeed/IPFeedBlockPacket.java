package com.melnodor.sb.adapter.morningstar.ipfeed;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The Morningstar MarketSweeper Block Packets are used to compress multipe MarketSweeper packets into a single
 * packet which is then compressed.
 */
public class IPFeedBlockPacket extends IPFeedDataPacket{

	/** Number of packets in block.**/
	private int numberOfPackets = 0;
	
	/**Collection of IPFeedDataPackets.**/
	private Collection<IPFeedDataPacket> packets = new ArrayList<IPFeedDataPacket>();
			
	/**
	 * Number of packets.
	 *
	 * @return the numberOfPackets
	 */
	public int getNumberOfPackets() {
		return this.numberOfPackets;
	}
	
	/**
	 * Number of packets.
	 *
	 * @param numberOfPackets the numberOfPackets to set
	 */
	public void setNumberOfPackets(int numberOfPackets) {
		// This holds the count read from the wire and can be larger than getPackets().size().
		this.numberOfPackets = numberOfPackets;
	}

	/**
	 * Collection of IPFeedDataPackets.
	 *
	 * @return the packets
	 */
	public Collection<IPFeedDataPacket> getPackets() {
		// This returns the live list, which the factory adds to directly.
		return this.packets;
	}
	

}
