package com.melnodor.sb.adapter.morningstar.ipfeed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class IPFeedPacket {

	/**
	 * The byte order used in data packets. All data packets use little endian
	 * byte order.
	 */
	public static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

	/**
	 * The byte used to end a string in morningstar ipfeed.
	 */
	public static final byte BYTE_ENDING = 0;

	/**
	 * The encoding used to send character instance variables over the datafeed.
	 */
	public static final String STRING_ENCODING = "US-ASCII";

	/**
	 * The maximum data packet size in TcpIP implementations of Morningstar
	 * feed.
	 */
	public static final int MAX_PACKET_SIZE = Short.MAX_VALUE;

	/**
	 * The minimum packet size.
	 */
	public static final int MIN_PACKET_SIZE = 1;

	private IPFeedPacketHeader header = null;

	/**
	 * The size used by the morningstar feed in order to correctly parse the
	 * struct.
	 */
	private int size = 0;

	/**
	 * @return the header
	 */
	public IPFeedPacketHeader getHeader() {
		return header;
	}

	/**
	 * @param header
	 *            the header to set
	 */
	public void setHeader(IPFeedPacketHeader header) {
		this.header = header;
		// A null header leaves the previous size unchanged.
		if (header != null)
			this.setSize(header.getSize());
	}

	/**
	 * Returns the ByteBuffer representation of this object to be written to the
	 * socket output stream.
	 */
	public abstract ByteBuffer convertToByteBuffer();

	/**
	 * @return the size
	 */
	public final int getSize() {
		return size;
	}

	/**
	 * @param size
	 *            the size to set
	 */
	public final void setSize(int size) {
		// The upper bound keeps the size within the signed 16-bit field the header writes. Values
		// outside 1 to 32767 throw instead of being stored.
		if (size < MIN_PACKET_SIZE || size > MAX_PACKET_SIZE) {
			throw new IllegalArgumentException("Size must be between "
					+ MIN_PACKET_SIZE + " and " + MAX_PACKET_SIZE + " bytes.");
		}
		this.size = size;
	}
}
