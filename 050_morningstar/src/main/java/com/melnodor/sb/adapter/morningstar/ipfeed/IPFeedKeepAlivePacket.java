package com.melnodor.sb.adapter.morningstar.ipfeed;

public class IPFeedKeepAlivePacket extends IPFeedDataPacket {
	/**
	 * The size of the timestamp in the keep-alive packet, in characters.
	 */
	public static final int PACKET_TIMESTAMP_SIZE = 20;

	private String timestamp = null;

	public IPFeedKeepAlivePacket() {
		super();
		// Size covers only the 8-byte header; the timestamp field adds nothing to it.
		this.setSize(IPFeedPacketHeader.PACKET_HEADER_SIZE);
	}

	/**
	 * @return the timestamp
	 */
	public String getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp
	 *            the timestamp to set
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

}
