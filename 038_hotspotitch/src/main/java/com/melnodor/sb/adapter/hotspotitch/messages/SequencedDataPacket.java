package com.melnodor.sb.adapter.hotspotitch.messages;

import java.io.IOException;
import java.util.Date;

/**
 * Outer frame: 'S', a 9-character time, the embedded message's bytes, then '\n'. The payload is
 * not delimited; it runs up to that final '\n'.
 */
public class SequencedDataPacket extends MessageBase {

	/**
	 * @see com.melnodor.sb.adapter.hotspotitch.messages.MessageBase#getType()
	 */
	@Override
	public final byte getType() {
		return (byte) 'S';
	}

	public static final String getName() {
		return SequencedDataPacket.class.getSimpleName();
	}

	private String time;
	private MessageBase payload;

	/**
	 * @return the payload
	 */
	public MessageBase getPayload() {
		return payload;
	}

	/**
	 * @param time
	 * @param payload
	 * @throws Exception 
	 */
	public SequencedDataPacket(Date time, MessageBase payload) throws Exception {
		// The time is kept as formatted text, so a Date passed through parse comes back only at
		// the formatter's precision.
		this.time = timeWithMSFormatter.format(time);
		this.payload = payload;
	}

	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.hotspotitch.messages.MessageBase#getBytes()
	 */
	@Override
	public byte[] getBytes() throws IOException {

		/*
		-------------+----+----------------------------------------------------+
		|    Field   | No |                     Description                    |
		+------------+----+--------------+----------+------------+-------------+
		| MessageTyp |  0 | Sequenced    | S        | char(1)    | ASCII code  |
		|    e       |    | Data Packet  |          |            | 0x53        |
		+------------+----+--------------+----------+------------+-------------+
		| Time       |  1 | Data packet  | 122211.9 | char(9)    | Milliseconds|
		|            |    | timestamp.   | 35       |            | can be 3 or |
		|            |    |              |          |            | 6 decimals. |
		+------------+----+--------------+----------+------------+-------------+
		|  Payload % |  2 | StreamBase   | HTTP/MIM |            | Entire      |
		| whole app- |    | Data         | E/XML    |            | packet can  |
		| lication % |    | Packet       |          |            | be char or  |
		| protocol   |    | Payload      |          |            | binary. Not |
		| %          |    |              |          |            | delimited   |
		+------------+----+--------------+----------+------------+-------------+
		 */

		// Clear buffer & write MessageType + Message/End Of Packet
		clear();
		write((byte) 'S');

		// Time
		write(time);

		// Payload
		if (payload != null) {
			// The payload adds no terminator; the '\n' written next ends the whole packet. With a
			// null payload the packet is just 'S', time and '\n'.
			write(payload.getBytes());
		}

		// \n
		write(TLF);

		// Return message
		return super.getBytes();
	}

	/**
	 * Parses the input and returns a SequencedDataPacket
	 * 
	 * Assumes input ends with \n which is removed before
	 * attempting to parse the payload.
	 * 
	 * @param messageAsString
	 * @return SequencedDataPacket
	 * @throws Exception
	 */
	public static SequencedDataPacket parse(String messageAsString) throws Exception {

		// Validate message type
		validateMessageType(messageAsString, (byte)'S', getName());
		// The payload starts at offset 10, so the formatted time must be exactly 9 characters for
		// getBytes and parse to agree.
		Index index = new Index(1);

		// Time
		Date time = timeWithMSFormatter.parse(messageAsString.substring(index.get(),
				index.add(9)));

		// Payload, don't include initial S, time or trailing \n
		MessageBase payload = MessageBase.parse(
				messageAsString.substring(index.get(), messageAsString.length() -1), true);

		// Return new message
		return new SequencedDataPacket(time, payload);
	}

}
