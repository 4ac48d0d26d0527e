package com.melnodor.sb.adapter.morningstar.ipfeed;

import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedTypes.TCPIP_CONTROL_CODE;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * The control reply packet is what the server answers to a control packet: the number of the packet it
 * answers, a reply code and a text.
 *
 */
public class IPFeedControlReplyPacket extends IPFeedControlPacket{

	/**
	 * The 2-byte control code, the 4-byte packet number and the 4-byte value; the text follows.
	 */
	public final static int PACKET_SIZE = 0xA; //Packet Size = 10;

	/** The sequence number of the packet this reply answers.**/
	private long packetNumber = 0;

	/** The reply code.**/
	private long value = 0;

	/** The reply text.**/
	private String text = null;

	/**
	 * Constructor for the control reply packet.
	 */
	public IPFeedControlReplyPacket(){
		super(TCPIP_CONTROL_CODE.REPLY);
	}

	/**
	 * @return the number of the packet answered
	 */
	public long getPacketNumber() {
		return packetNumber;
	}

	/**
	 * @param packetNumber the number of the packet answered
	 */
	public void setPacketNumber(long packetNumber) {
		this.packetNumber = packetNumber;
	}

	/**
	 * @return the reply code
	 */
	public long getValue() {
		return value;
	}

	/**
	 * @param value the reply code
	 */
	public void setValue(long value) {
		this.value = value;
	}

	/**
	 * @return the reply text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param text the reply text
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Converts the IPFeedControlReplyPacket to a bytebuffer: header, control code, packet number, value and
	 * the zero-terminated text.
	 * @return ByteBuffer The byte buffer representation.
	 */
	@Override
	public ByteBuffer convertToByteBuffer(){
		int textSize = (text != null) ? text.length() + 1 : 0;
		setSize(IPFeedPacketHeader.PACKET_HEADER_SIZE + PACKET_SIZE + textSize);
		getHeader().setSize(getSize());

		ByteBuffer buffer = ByteBuffer.allocate(getSize());
		buffer.order(BYTE_ORDER);
		buffer.put(getHeader().convertToByteBuffer());
		buffer.putShort(getControlCode().value());
		buffer.putInt((int) getPacketNumber());
		buffer.putInt((int) getValue());
		if(textSize > 0){
			buffer.put(Charset.forName(STRING_ENCODING).encode(getText()));
			buffer.put(BYTE_ENDING);
		}
		buffer.flip();
		return buffer;
	}
}
