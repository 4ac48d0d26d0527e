package com.melnodor.sb.ha;

import com.melnodor.sb.Constants;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

import java.nio.ByteBuffer;

/**
 * Object to hold JSB HA Heartbeat network message data
 * Used only for Hello, Ack, Heartbeat messages
 * 
 * Heartbeat message format
 *   4bytes - message type
 *   4bytes - message size (56)
 *   8bytes - sequence number
 *   2bytes - leadership status
 *   2bytes - endpointId size
 *  32bytes - endpointId
 *   2bytes - protocol version
 *   2bytes - cookie
 */
public class HeartbeatMessage implements HAEndpointInfo {
	/**
	 * Both values are checked on every unpack. A peer sending any other value is rejected.
	 */
	private static final short MAGIC_COOKIE = (short) 0xA55A;
	private static final short HEARTBEAT_PROTOCOL_VERSION = 52;
	
	/** heartbeat message (from server) */
	public static final int HEARTBEAT_MESSAGE = 0x01;
	/** ack message (from client) */
	public static final int ACK_MESSAGE = 0x02;
	/** first message from client */
	public static final int HELLO_MESSAGE = 0x03;
	/** maximum size of an endpointId in bytes */
	public static final int ENDPOINT_ID_MAXSIZE = 32;

	// positions in buffer for message components
	private static final int MESSAGE_TYPE_OFFSET = 0;
	/**
	 * Layout: the endpoint field spans bytes 20–51, protocol sits at 20 + 32 = 52, cookie at 54,
	 * and the total is 56. Changing ENDPOINT_ID_MAXSIZE moves the protocol, cookie and size,
	 * breaking peers that use the old layout.
	 */
	private static final int SIZE_OFFSET = 4;
	private static final int SEQNUM_OFFSET = 8;
	private static final int LEADERSHIP_OFFSET = 16;
	private static final int ENDPOINT_SIZE_OFFSET = 18;
	private static final int ENDPOINT_ID_OFFSET = 20;
	private static final int PROTOCOL_OFFSET = ENDPOINT_ID_OFFSET + ENDPOINT_ID_MAXSIZE;
	private static final int MAGIC_COOKIE_OFFSET = PROTOCOL_OFFSET + 2;

	/** total size of message */
	public static final int MESSAGE_SIZE = MAGIC_COOKIE_OFFSET + 2;
	
	/**
	 * One fixed buffer per message. unpack() and update() overwrite it in place, so one object is
	 * reused for every read. ByteBuffer's default big-endian order defines the wire byte order.
	 */
	private final ByteBuffer buffer = ByteBuffer.allocate(MESSAGE_SIZE);

	/**
	 * Default constructor
	 */
	public HeartbeatMessage() {}
	
	/**
	 * Construct a message of the given type carrying the endpoint's information
	 * @param endpoint Endpoint with server information
	 * @param messageType HEARTBEAT_MESSAGE, ACK_MESSAGE or HELLO_MESSAGE
	 */
	public HeartbeatMessage(HAEndpointInfo endpoint, int messageType) {
		// ByteBuffer.allocate zero-fills the buffer. If the endpoint's leadership status is null,
		// that field stays 0.
		setMessageType(messageType);
		setSize(HeartbeatMessage.MESSAGE_SIZE);
		//Rest of the bits are initialized to 0
		setSeqNum(0);
		setProtocol(HEARTBEAT_PROTOCOL_VERSION);
		setMagicCookie(MAGIC_COOKIE);
		setLeadershipStatus(endpoint.getLeadershipStatus());
		setEndpointId(endpoint.getEndpointId());
	}
	
	/**
	 * Unpack message into HeartbeatMessage object
	 * @param other ByteBuffer containing JSB HA Heartbeat network message
	 * @throws HeartbeatMessageException
	 */
	public void unpack(final ByteBuffer other) throws HeartbeatMessageException {
		// Needs at least 56 bytes remaining. Exactly 56 are consumed from the source, advancing
		// its position; any extra bytes stay unread.
		if(other.remaining() < HeartbeatMessage.MESSAGE_SIZE)
			throw new HeartbeatMessageException(Msg.format("Invalid buffer.  Expected at least {0} bytes remaining, got {1}", HeartbeatMessage.MESSAGE_SIZE, other.remaining()));

		buffer.clear();
		
		//Read the message, and checked it was valid
		for(int i = 0; i < HeartbeatMessage.MESSAGE_SIZE; i++)
			buffer.put(other.get());
		
		// Validation happens after copying, so a rejected message has still replaced the previous
		// contents.
		checkMessage();
	}

	/**
	 * Update HeartbeatMessage with new sequence number and heartbeat information
	 * @param endpoint Endpoint with server information
	 * @param seqnum Sequence number of message
	 */
	public void update(HAEndpointInfo endpoint, long seqnum) {
		setSeqNum(seqnum);
		setLeadershipStatus(endpoint.getLeadershipStatus());
		setEndpointId(endpoint.getEndpointId());
	}
	
	//Check if we have a valid message
	private void checkMessage() throws HeartbeatMessageException {
		int messageType = getMessageType();
		if (messageType != HEARTBEAT_MESSAGE &&
			messageType != ACK_MESSAGE &&
			messageType != HELLO_MESSAGE)
			throw new HeartbeatMessageException(Msg.format("Invalid message type {0}", messageType));

		int size = getSize();
		if(size != HeartbeatMessage.MESSAGE_SIZE)
			throw new HeartbeatMessageException(Msg.format("Invalid message size.  Expected {0}, got {1}", HeartbeatMessage.MESSAGE_SIZE, size));
		
		short protocol = getProtocol();
		if (protocol != HEARTBEAT_PROTOCOL_VERSION)
			throw new HeartbeatMessageException(Msg.format("Invalid heartbeat protocol version, got: {0}, expected {1}", protocol, HEARTBEAT_PROTOCOL_VERSION));
		
		short cookie = getCookie();
		if (cookie != MAGIC_COOKIE)
			throw new HeartbeatMessageException(Msg.format("Invalid magic cookie, got: {0}, expected {1}", cookie, MAGIC_COOKIE));

		// Limiting the size to 0–32 keeps getEndpointId() inside the 32-byte field.
		short endpointIdSize = buffer.getShort(ENDPOINT_SIZE_OFFSET);
		if (endpointIdSize < 0 || endpointIdSize > ENDPOINT_ID_MAXSIZE)
			throw new HeartbeatMessageException(Msg.format("Invalid endpointId size.  Expected no more than {0} bytes, got {1}", ENDPOINT_ID_MAXSIZE, endpointIdSize));
	}
	
	/**
	 * Message type in ByteBuffer
	 * @return Message type (HEARTBEAT_MESSAGE, ACK_MESSAGE or HELLO_MESSAGE)
	 */
	public int getMessageType() {
		return buffer.getInt(MESSAGE_TYPE_OFFSET);
	}

	/**
	 * Sequence number of HeartbeatMessage
	 * @return long Sequence number
	 */
	public long getSeqNum() {
		return buffer.getLong(SEQNUM_OFFSET);
	}

	/**
	 * Set sequence number of message
	 * @param seqnum long Sequence number to set in the message
	 */
	public void setSeqNum(long seqnum) {
		buffer.putLong(SEQNUM_OFFSET, seqnum);
	}

	/**
	 * Magic cookie in HeartbeatMessage
	 * @return short cookie value
	 */
	public short getCookie() {
		return buffer.getShort(MAGIC_COOKIE_OFFSET);
	}

	/**
	 * JSB HA Heartbeat protocol version
	 * @return short protocol version
	 */
	public short getProtocol() {
		return buffer.getShort(PROTOCOL_OFFSET);
	}

	/**
	 * Message size stored in the message
	 * @return int message size
	 */
	public int getSize() {
		return buffer.getInt(SIZE_OFFSET);
	}

	/**
	 * Return buffer containing HeartbeatMessage
	 * @return buffer containing JSB HeartbeatMessage
	 */
	public ByteBuffer getBuffer() {
		//Make sure the buffer is fully readable when sent back to the client
		buffer.position(0);
		// setEndpointId() leaves the position after the endpoint field. Without this reset, a
		// write would send only the tail of the message.
		buffer.limit(buffer.capacity());
		return buffer;
	}

	/**
	 * Leadership status stored in the HeartbeatMessage
	 * @return leadership status of the sender
	 */
	@Override
	public Constants.LeadershipStatus getLeadershipStatus() {
		try {
			// Rethrown unchecked because the interface method declares no checked exception.
			return Constants.LeadershipStatus.decode(buffer.getShort(LEADERSHIP_OFFSET));
		} catch(StreamBaseException sbe) {
			throw new RuntimeException(sbe);
		}
	}

	/**
	 * JSB HA Endpoint ID
	 * @return String with endpoint ID
	 */
	@Override
	public String getEndpointId() {
		// Uses the platform default charset, as setEndpointId() does, so both peers must share it.
		return new String(buffer.array(), ENDPOINT_ID_OFFSET, buffer.getShort(ENDPOINT_SIZE_OFFSET));
	}
	
	/**
	 * Return String representing a message type
	 * @param messageType (HEARTBEAT_MESSAGE, ACK_MESSAGE or HELLO_MESSAGE)
	 * @return string representing message type
	 */
	public String toMessageType(int messageType) {
		switch(messageType) {
		case HEARTBEAT_MESSAGE:
			return "HEARTBEAT";
		case ACK_MESSAGE:
			return "ACK";
		case HELLO_MESSAGE:
			return "HELLO";
		default:
			return "<unknown>";
		}
	}
	
	//Set message type in buffer
	private void setMessageType(int messageType) {
		buffer.putInt(MESSAGE_TYPE_OFFSET, messageType);
	}
	
	//Set endpointId in buffer
	private void setEndpointId(String endpointId) {
		int bytesLength = 0;
		if(endpointId != null) {
			// The 32 limit counts encoded bytes, not characters. Multibyte characters reach the
			// limit sooner.
			byte[] bytes = endpointId.getBytes();
			bytesLength = bytes.length;
			if(bytes.length > ENDPOINT_ID_MAXSIZE)
				throw new IllegalArgumentException(Msg.format("EndpointId is too large.  Expected no more than {0} bytes, got {1}", ENDPOINT_ID_MAXSIZE, bytes.length));
			
			buffer.putShort(ENDPOINT_SIZE_OFFSET, (short) bytes.length);
			buffer.position(ENDPOINT_ID_OFFSET);
			buffer.put(bytes);
		} else {
			buffer.putShort(ENDPOINT_SIZE_OFFSET, (short) 0);
		}
		// Zero-pads the rest of the field so a shorter id leaves no bytes from a previous longer
		// one.
		buffer.position(ENDPOINT_ID_OFFSET + bytesLength);
		for(int i = bytesLength; i < ENDPOINT_ID_MAXSIZE; i++)
			buffer.put( (byte) 0);
	}

	//Set leadership status in buffer
	private void setLeadershipStatus(Constants.LeadershipStatus leadershipStatus) {
		// A null status leaves the previously written value in place.
		if(leadershipStatus != null) {
			buffer.putShort(LEADERSHIP_OFFSET, (short) leadershipStatus.toInt());
		}
	}

	//Set message size in buffer
	private void setSize(int messageSize) {
		buffer.putInt(SIZE_OFFSET, messageSize);
	}

	//Set magic cookie in buffer
	private void setMagicCookie(short magicCookie) {
		buffer.putShort(MAGIC_COOKIE_OFFSET, magicCookie);
	}
	
	//Set JSB HA protocol version
	private void setProtocol(short heartbeatProtocolVersion) {
		buffer.putShort(PROTOCOL_OFFSET, heartbeatProtocolVersion);
	}
	
	/**
	 * Return string representing HeartbeatMessage
	 * @return string representing HeartbeatMessage
	 */
	@Override
	public String toString() {
		return Msg.format("type={0}; size={1}; seqNum={2}; leadershipStatus={3}; endpointId={4}", 
			toMessageType(getMessageType()), getSize(), getSeqNum(), getLeadershipStatus(), getEndpointId());
	}
	
	
}
