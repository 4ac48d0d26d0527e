package com.melnodor.sb.adapter.morningstar.ipfeed;

import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedTypes.TCPIP_CONTROL_CODE;
import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedTypes.TCPIP_PACKET_TYPE;

public abstract class IPFeedControlPacket extends IPFeedDataPacket {
	/**
	 * Two bytes for the control code field.
	 */
	protected static final int PACKET_SIZE = 2;
	private TCPIP_CONTROL_CODE controlCode = TCPIP_CONTROL_CODE.UNDEF;
	
	/**
	 * One counter is shared by every control packet. Pre-increment makes the first sequence number
	 * 1.
	 */
	protected static long nextPacketNumber = 0;

	/**
	 * Creates a control packet with a control header carrying the next
	 * sequence number.
	 */
	public IPFeedControlPacket(TCPIP_CONTROL_CODE controlCode) {
		IPFeedPacketHeader header = new IPFeedPacketHeader();
		header.setType(TCPIP_PACKET_TYPE.CONTROL);
		header.setPacketSequenceNumber(++nextPacketNumber);
		// setHeader also copies the header's size (8) into this packet's size.
		this.setHeader(header);
		this.setControlCode(controlCode);
	}

	/**
	 * @return the controlCode
	 */
	public TCPIP_CONTROL_CODE getControlCode() {
		return controlCode;
	}

	/**
	 * @param controlCode the controlCode to set
	 */
	private void setControlCode(TCPIP_CONTROL_CODE controlCode) {
		this.controlCode = controlCode;
	}

}
