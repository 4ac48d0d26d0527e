package com.melnodor.sb.adapter.morningstar.ipfeed;

import com.melnodor.sb.adapter.morningstar.api.MsPacket;

import java.nio.ByteBuffer;

/**
 * Carries an MsPacket and is the base for control and keep-alive packets.
 */
public class IPFeedDataPacket extends IPFeedPacket {

	/**
	 * The MsPacket containing the data.
	 */
	private MsPacket data = null;

	public IPFeedDataPacket() {
		super();
	}

	@Override
	public ByteBuffer convertToByteBuffer() {
		// Gives no bytes; subclasses that are written to the socket override this.
		return null;
	}

	/**
	 * @return the data
	 */
	public MsPacket getData() {
		return data;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(MsPacket data) {
		this.data = data;
	}

}
