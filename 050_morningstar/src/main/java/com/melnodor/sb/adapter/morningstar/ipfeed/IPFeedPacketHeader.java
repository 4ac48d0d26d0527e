package com.melnodor.sb.adapter.morningstar.ipfeed;

import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedTypes.TCPIP_PACKET_TYPE;

import java.nio.ByteBuffer;

/**
 * Fixed 8-byte little-endian header: size minus padding, type, low 32 bits of the sequence number.
 */
public final class IPFeedPacketHeader {
	/**
	 * <p>
	 * 2 bytes short size.
	 * </p>
	 * <p>
	 * 2 bytes uint16_t type.
	 * </p>
	 * <p>
	 * 4 bytes uint32_t sequence number.
	 * </p>
	 * <p>
	 * 8 bytes.
	 * </p>
	 * 
	 */
	public static final int PACKET_HEADER_SIZE = 8;

	/**
	 * The number of bytes subtracted from the packet size when it is written
	 * to the header.
	 */
	public static final int PACKET_PADDING = 2;

	/**
	 * The flag marking a compressed packet.
	 */
	public static final int COMPRESSION_ENABLED_BITMASK = 32768; // 2^15

	/**
	 * The packet number.
	 */
	private long packetSequenceNumber = 0;

	/**
	 * The type of packet.
	 */
	private TCPIP_PACKET_TYPE type = TCPIP_PACKET_TYPE.UNDEF;

	/** The size of the packet. */
	private int size = PACKET_HEADER_SIZE;

	/** Whether the packet is compressed */
	private boolean isCompressed = false;

	/**
	 * A bare header counts itself, 8 bytes, until the owning packet sets the full size.
	 */
	public IPFeedPacketHeader() {
		setSize(PACKET_HEADER_SIZE);
	}

	/**
	 * @return The packetSequenceNumber.
	 */
	public final long getPacketSequenceNumber() {
		return this.packetSequenceNumber;
	}

	/**
	 * @param packetSequenceNumber
	 *            The packetSequenceNumber.
	 */
	public final void setPacketSequenceNumber(long packetSequenceNumber) {
		this.packetSequenceNumber = packetSequenceNumber;
	}

	/**
	 * @return The type.
	 */
	public final TCPIP_PACKET_TYPE getType() {
		return this.type;
	}

	/**
	 * @param type
	 *            The type.
	 */
	public final void setType(TCPIP_PACKET_TYPE type) {
		this.type = type;
	}

	/**
	 * @return the size.
	 */
	public final int getSize() {
		return this.size;
	}

	/**
	 * @param size
	 *            The size of the packet.
	 */
	public final void setSize(int size) {
		// No range check here; the short cast on write keeps only the low 16 bits.
		this.size = size;
	}

	/**
	 * @return isCompressed.
	 */
	public final boolean isCompressed() {
		return this.isCompressed;
	}

	/**
	 * @param isCompressed
	 *            Whether the packet is compressed.
	 */
	public final void setIsCompressed(boolean isCompressed) {
		this.isCompressed = isCompressed;
	}

	public final ByteBuffer convertToByteBuffer() {
		ByteBuffer buffer = ByteBuffer.allocate(PACKET_HEADER_SIZE);
		buffer.order(IPFeedPacket.BYTE_ORDER);

		// The written size excludes the 2 size bytes themselves. A 20-byte packet writes 18 and a
		// 64-byte packet writes 62.
		buffer.putShort(Integer.valueOf(getSize() - PACKET_PADDING)
				.shortValue());
		buffer.putShort(getType().value());
		// Only the low 32 bits of the long sequence number are sent. 2^32 + 5 goes out as 5.
		buffer.putInt(Long.valueOf(getPacketSequenceNumber()).intValue());
		buffer.flip();
		return buffer;
	}

}
