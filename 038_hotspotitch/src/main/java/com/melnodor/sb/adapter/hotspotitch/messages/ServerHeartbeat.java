package com.melnodor.sb.adapter.hotspotitch.messages;

import java.io.IOException;

/**
 * Heartbeat: type 'H' and no fields. Unlike the order and ticker records it appends its own '\n',
 * and main parses it directly rather than inside a SequencedDataPacket.
 */
public class ServerHeartbeat extends MessageBase {
	
	/**
	 * @see com.melnodor.sb.adapter.hotspotitch.messages.MessageBase#getType()
	 */
	@Override
	public final byte getType() {
		return (byte) 'H';
	}
	
	public static String getName() {
		return ServerHeartbeat.class.getSimpleName();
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
		| MessageTyp |  0 | Server       | H        | char(1)    | ASCII code  |
		|    e       |    | Heartbeat    |          |            | 0x48        |
		+------------+----+--------------+----------+------------+-------------+
	
		*/
		
		// Clear buffer & write MessageType
		clear();
		write(getType());
		write(TLF);
		return super.getBytes();
	}

	/**
	 * Parses the input and returns a ServerHeartbeat
	 * 
	 * @param messageAsString
	 * @return ServerHeartbeat
	 * @throws Exception
	 */
	public static ServerHeartbeat parse(String messageAsString) throws Exception {
		// The minimum of 2 is the 'H' plus '\n'. There are no fields, so only length and type are
		// checked.
		validateLength(messageAsString, 2, getName());
		validateMessageType(messageAsString, (byte)'H', getName());	
		return new ServerHeartbeat();
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			ServerHeartbeat message = new ServerHeartbeat();
			println(message.dump());
			String string = new String(message.getBytes());
			MessageBase parsedMessage = MessageBase.parse(string);
			println(parsedMessage.dump());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
